/*
 * Posts the step counter's status bar notification in one of two states. Both methods build it
 * through getBuilder, which sets the icon, title, text and a PendingIntent to MainActivity. The
 * two methods then differ only in whether the notification is ongoing and auto-cancelling, and
 * both post it under the same id.
 */
package com.sonyericsson.androidapp.walkmate.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sonyericsson.androidapp.walkmate.activity.R;
import com.sonyericsson.androidapp.walkmate.view.main.MainActivity;

/**
 * Shows the status bar notification of the step counter. Both notifications share one id, so
 * each replaces the other.
 */
public final class NotificationHelper {

    /**
     * Calling notify with an id that is already shown updates that notification in place instead
     * of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Posts the ongoing notification shown while the step counter runs; tapping it opens the main
     * activity.
     *
     * @param context any context of the application
     */
    public static void showNotification(Context context) {
        Notification notification = getBuilder(context, R.string.WM_MSG_NOTIFICATION)
                .setOngoing(true)
                .build();
        // The user cannot swipe an ongoing notification away, so it stays until another notify
        // under this id replaces it.
        getNotificationManager(context).notify(NOTIFICATION_ID, notification);
    }

    /**
     * Replaces the ongoing notification with one that says the counter has stopped; the user can
     * clear it, and tapping it opens the main activity and clears it.
     *
     * @param context any context of the application
     */
    public static void notifyUserCanceled(Context context) {
        Notification notification = getBuilder(context, R.string.WM_MSG_COUNTER_STOPPED)
                .setOngoing(false)
                .setAutoCancel(true)
                .build();
        getNotificationManager(context).notify(NOTIFICATION_ID, notification);
    }

    /**
     * A builder with the icon, the application name as title, the given text and the intent that
     * opens the main activity.
     */
    private static Notification.Builder getBuilder(Context context, int textId) {
        Intent intent = new Intent(context, MainActivity.class);
        // Request code 0 with an equal intent gives the same PendingIntent on each call.
        // FLAG_UPDATE_CURRENT reuses it and replaces its extras, and this intent carries none.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return new Notification.Builder(context)
                .setSmallIcon(R.drawable.status_icon_small)
                .setContentTitle(context.getString(R.string.WM_APP_NAME))
                .setContentText(context.getString(textId))
                .setContentIntent(contentIntent);
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
