/*
 * Handles two kinds of broadcast: boot completed, on which it re-registers the daily start and
 * stop alarms from the stored schedule preferences, and the alarms themselves, which arrive with
 * no action and carry an event extra. A start event starts PedometerService, broadcasts the
 * running status and shows the notification; a stop event cancels the notification and broadcasts
 * the stopped status. Either way the widget is then told the new status. Preferences are prepared
 * on every receive, before anything reads them.
 */
package com.sonyericsson.androidapp.walkmate.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sonyericsson.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.sonyericsson.androidapp.walkmate.utils.NotificationHelper;

import java.util.Calendar;

/**
 * Restores the scheduled counter start/stop alarms when the phone boots and
 * starts or stops the step counter when a scheduled alarm fires.
 */

public class CounterSchedule extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The alarm intents built below carry no action, so a null action becomes the empty string
        // that selects the alarm branch and lets the equals calls run.
        if (action == null) {
            action = "";
        }
        // Prepared before loadCounterSchedules reads the schedule settings through it.
        SharedPreferencesHelper.prepare(context);

        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {

            loadCounterSchedules(context);

        } else if (action.equals("")) {

            String event = intent.getStringExtra("com.sonyericsson.androidapp.walkmate.action.COUNTER_SCHEDULE_EVENT");
            Intent i = new Intent(context, PedometerService.class);
            // Sent for every alarm; when the event is neither start nor stop it goes out without a
            // status extra.
            Intent widgetIntent = new Intent(
                    "com.sonyericsson.androidapp.walkmate.action.NOTIFY_WIDGET_COUNTER_STATUS_CHANGE_ACTION");

            if (event.equals("start_counter")) {
                context.startService(i);
                Intent intentBroadcast = new Intent("com.sonyericsson.androidapp.walkmate.action.NOTIFY_STOP_COUNTER_ACTION");
                intentBroadcast.putExtra(
                        "step_counter_status", true);
                context.sendBroadcast(intentBroadcast);
                NotificationHelper.showNotification(context);
                widgetIntent.putExtra("step_counter_status", true);
            } else if (event.equals("stop_counter")) {
                NotificationHelper.notifyUserCanceled(context);
                Intent intentBroadcast = new Intent("com.sonyericsson.androidapp.walkmate.action.NOTIFY_STOP_COUNTER_ACTION");
                intentBroadcast.putExtra(
                        "step_counter_status", false);
                context.sendBroadcast(intentBroadcast);
                NotificationHelper.notifyUserCanceled(context);
                widgetIntent.putExtra("step_counter_status", false);
            }

            context.sendBroadcast(widgetIntent);
        }
    }

    private void loadCounterSchedules(Context context) {

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar;

        // Now with seconds cleared; compared with each scheduled time to tell whether today's slot
        // has already passed.
        Calendar calendarToday = Calendar.getInstance();
        calendarToday.clear(Calendar.SECOND);

        if (SharedPreferencesHelper.getBoolean("schedule_start_counter", false)) {

            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());

            String scheduleTime = SharedPreferencesHelper.getString(
                    "schedule_start_counter_time", "00:00");

            // The stored time is hours and minutes split at the colon, for example "07:05" gives
            // hour 7 and minute 5; the default "00:00" means midnight.
            int hour = Integer.parseInt(scheduleTime.substring(0,
                    scheduleTime.indexOf(":")));

            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, Integer.parseInt(scheduleTime.substring(scheduleTime
                    .indexOf(":") + 1)));
            calendar.clear(Calendar.SECOND);

            Intent i = new Intent(context,
                    CounterSchedule.class);
            i.putExtra("com.sonyericsson.androidapp.walkmate.action.COUNTER_SCHEDULE_EVENT", "start_counter");

            // The start and stop intents differ only in their extra, which PendingIntent matching
            // ignores, so the separate request codes 80010 and 80011 keep them as two alarms;
            // FLAG_UPDATE_CURRENT replaces the extra of an existing matching one.
            PendingIntent sender = PendingIntent.getBroadcast(context, 80010, i,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // compareTo returns 1 when now is later than today's scheduled time, and the first
            // firing then moves to tomorrow. For example, at 14:30 a schedule of 08:15 first fires
            // at 08:15 the next day, then every day after.
            if (calendarToday.compareTo(calendar) == 1) {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY, sender);
            } else {
                am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY, sender);
            }

        }

        if (SharedPreferencesHelper.getBoolean("schedule_stop_counter", false)) {

            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());

            String scheduleTime = SharedPreferencesHelper.getString(
                    "schedule_stop_counter_time", "00:00");

            int hour = Integer.parseInt(scheduleTime.substring(0,
                    scheduleTime.indexOf(":")));

            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, Integer.parseInt(scheduleTime.substring(scheduleTime
                    .indexOf(":") + 1)));
            calendar.clear(Calendar.SECOND);

            Intent i = new Intent(context,
                    CounterSchedule.class);
            i.putExtra("com.sonyericsson.androidapp.walkmate.action.COUNTER_SCHEDULE_EVENT", "stop_counter");

            // Same steps as the start alarm, with its own request code so it does not overwrite
            // the start alarm.
            PendingIntent sender = PendingIntent.getBroadcast(context, 80011, i,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Same today-or-tomorrow choice as for the start alarm: a stop time already passed
            // today first fires tomorrow.
            if (calendarToday.compareTo(calendar) == 1) {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY, sender);
            } else {
                am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY, sender);
            }

        }

    }
}
