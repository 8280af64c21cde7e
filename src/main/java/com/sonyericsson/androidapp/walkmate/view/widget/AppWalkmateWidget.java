/*
 * Starts the widget service when the widget becomes enabled or the host sends its ready action,
 * and stops it when the widget is disabled.
 */
package com.sonyericsson.androidapp.walkmate.view.widget;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.sonyericsson.androidapp.walkmate.service.WidgetService;

/**
 * {@link AppWalkmateWidget} is a widget for app access.
 */
public class AppWalkmateWidget extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {

        super.onReceive(context, intent);
        String action = intent.getAction();
        // A third-party host's ready broadcast is handled like the system enable broadcast, so the
        // service runs under either host.
        if (action.equals("mobi.intuitit.android.hpp.ACTION_READY")
                || action.equals("android.appwidget.action.APPWIDGET_ENABLED")) {
            Intent serviceIntent = new Intent(context, WidgetService.class);
            context.startService(serviceIntent);
        } else if (action.equals("android.appwidget.action.APPWIDGET_DISABLED")) {
            Intent serviceIntent = new Intent(context, WidgetService.class);
            context.stopService(serviceIntent);
        }

    }
}
