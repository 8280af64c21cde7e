/*
 * Runs invisibly when a walkmate widget is added and answers with an OK or cancelled result for
 * the widget id it was given. The widget is accepted only while at most one AppWalkmateWidget id
 * is registered. Otherwise it shows a toast, deletes one registered id and leaves the result
 * cancelled. Every path finishes inside onCreate.
 */
package com.sonyericsson.androidapp.walkmate.view.main;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.sonyericsson.androidapp.walkmate.activity.R;
import com.sonyericsson.androidapp.walkmate.view.widget.AppWalkmateWidget;

public class AppWidgetActivity extends Activity {

    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // A transparent blank view keeps the activity from showing anything while it decides.
        View blankView = new View(this);
        blankView.setBackgroundColor(Color.TRANSPARENT);
        setContentView(blankView);

        // Default to cancelled
        setResult(RESULT_CANCELED);

        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        AppWidgetManager widgetManager;
        int widgetIds[] = null;
        ComponentName widgetComponent = null;

        if (extras != null) {
            // Missing extras or a missing key both leave the id at INVALID_APPWIDGET_ID, which the
            // next check turns into an early finish.
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

        }
        // If no valid widget id was given
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

        // Check if any widget of this application already exists
        widgetManager = AppWidgetManager.getInstance(this);
        widgetComponent = new ComponentName(this, AppWalkmateWidget.class);
        widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
        AppWidgetHost appWidgetHost = new AppWidgetHost(this, 0);
        // A length of 0 or 1 takes the OK branch, while two or more registered ids trigger the
        // rejection.
        if (widgetComponent != null && widgetIds.length > 1) {
            Toast.makeText(this, getResources().getString(R.string.WM_TOAST_WIDGET),
                    Toast.LENGTH_SHORT).show();
            // Deletes the id at the end of the returned array through a host with id 0. The result
            // stays RESULT_CANCELED from the start of onCreate.
            appWidgetHost.deleteAppWidgetId(widgetIds[widgetIds.length - 1]);
        } else {
            // Pass back the original appWidgetId
            setResult(RESULT_OK, resultValue);
        }

        finish();
    }
}
