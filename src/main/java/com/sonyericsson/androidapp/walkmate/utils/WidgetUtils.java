/*
 * Asks AppWidgetManager whether any instance of the AppWalkmateWidget provider exists, so callers
 * can skip widget updates when none is placed.
 */
package com.sonyericsson.androidapp.walkmate.utils;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.sonyericsson.androidapp.walkmate.view.widget.AppWalkmateWidget;

/**
 * Helpers for the home screen widget.
 */
public final class WidgetUtils {

    /**
     * Tells whether any Walkmate widget is placed on a home screen.
     *
     * @param context any context of the application
     * @return true if at least one widget exists
     */
    public static boolean isWidgetEnabled(Context context) {
        int[] widgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, AppWalkmateWidget.class));
        // Each placed instance has its own id, so two widgets on the home screen give a length of
        // 2. Only whether any exist matters here.
        return widgetIds.length > 0;
    }
}
