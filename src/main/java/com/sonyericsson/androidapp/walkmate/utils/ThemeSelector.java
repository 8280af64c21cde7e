/*
 * Keeps the Walkmate theme and accent colour in one place, so every activity and view gets them
 * the same way.
 */
package com.sonyericsson.androidapp.walkmate.utils;

import android.app.Activity;
import android.content.Context;

import com.sonyericsson.androidapp.walkmate.activity.R;

/**
 * Applies the application's theme and gives its accent colour.
 */
public final class ThemeSelector {

    /**
     * Applies the Walkmate theme; it has to run before setContentView.
     *
     * @param activity the activity to theme
     */
    public static void setTheme(Activity activity) {
        activity.setTheme(R.style.Walkmate);
    }

    /**
     * Returns the accent colour used for highlighted texts and bars.
     *
     * @param context for the colour resources
     * @return the colour as ARGB
     */
    public static int getAccentColor(Context context) {
        // This returns the packed ARGB int of the resource, not the resource id, so it can go
        // straight to setTextColor or a paint.
        return context.getResources().getColor(R.color.light_cyan);
    }
}
