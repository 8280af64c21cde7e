/*
 * Checks that the counter schedule chosen on Settings' start and stop rows becomes daily alarms,
 * and that those alarms start and stop the counter. setUp moves the default time zone so the local
 * hour is between 12 and 13; the chosen 10:00 and 14:30 therefore land on tomorrow and today, and
 * tearDown restores the zone. The test sets both times through the time dialog, lets Settings
 * save, reads the alarms from ShadowAlarmManager, and fires each one by handing its saved intent
 * straight to CounterSchedule. It then checks the started service, the status broadcasts and the
 * notification, switches the stop schedule off, and replays BOOT_COMPLETED after cancelling the
 * remaining alarm.
 */
package com.sonyericsson.androidapp.walkmate.view.settings;

import static com.sonyericsson.androidapp.walkmate.view.settings.Screens.ok;
import static com.sonyericsson.androidapp.walkmate.view.settings.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import com.sonyericsson.androidapp.walkmate.TestSupport;
import com.sonyericsson.androidapp.walkmate.activity.R;
import com.sonyericsson.androidapp.walkmate.service.CounterSchedule;
import com.sonyericsson.androidapp.walkmate.service.PedometerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Job 11: the counter schedule set on Settings' start and stop rows becomes daily alarms, which
 * start and stop the counter when they fire and are set again after a reboot.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleSettingsTest {

    /**
     * Extra on each alarm intent whose value, "start_counter" or "stop_counter", tells which
     * schedule fired.
     */
    private static final String EVENT =
            "com.sonyericsson.androidapp.walkmate.action.COUNTER_SCHEDULE_EVENT";

    /**
     * Read when the instance is created, before setUp replaces the zone, so tearDown can put it
     * back.
     */
    private final TimeZone mTimeZone = TimeZone.getDefault();

    private Application mApp;

    private ShadowAlarmManager mAlarms;

    @Before
    public void setUp() {
        TestSupport.resetAppState();
        mApp = RuntimeEnvironment.getApplication();
        // The shadow records every alarm the app sets or cancels on the system alarm manager.
        mAlarms = shadowOf((AlarmManager)mApp.getSystemService(Context.ALARM_SERVICE));
        // A zone where it is now between 12:00 and 13:00, so 10:00 has passed and 14:30 not.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is 12 minus the UTC hour: at 09 UTC this gives "GMT+03:00" and a local hour
        // of 12; the range runs from "GMT+12:00" at 00 UTC to "GMT-11:00" at 23 UTC.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
        // Forces 24-hour format, so row times read "10:00" and "14:30".
        Settings.System.putString(mApp.getContentResolver(), Settings.System.TIME_12_24, "24");
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mTimeZone);
    }

    /** Start at 10:00 (first tomorrow) and stop at 14:30 (first today); both fire; reboot. */
    @Test
    public void scheduleStartsAndStopsTheCounter() {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("schedule_start_counter_time", "7").commit();
        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class).setup();
        View start = settings.get().findViewById(R.id.settings_startcounter);
        View stop = settings.get().findViewById(R.id.settings_stopcounter);
        // Before any time is set, the start row reads 00:00.
        assertEquals("00:00", text(start, R.id.schedulerow_time));
        // Each row's switch is turned on before its time is set.
        start.findViewById(R.id.schedulerow_switch_icon).performClick();
        setTime(start, 10, 0);
        stop.findViewById(R.id.schedulerow_switch_icon).performClick();
        setTime(stop, 14, 30);
        assertEquals("10:00", text(start, R.id.schedulerow_time));
        settings.pause();
        // Saving happens on pause; the wait ends on the goals broadcast Settings sends once it has
        // saved.
        Screens.waitForSave();
        // One alarm per switched-on row.
        assertEquals(2, mAlarms.getScheduledAlarms().size());
        settings.stop().destroy();
        ScheduledAlarm startAlarm = alarm("start_counter");
        ScheduledAlarm stopAlarm = alarm("stop_counter");
        // Local time is past 10:00, so the start alarm is due tomorrow; 14:30 is still ahead
        // today.
        assertDaily(startAlarm, 10, 0, 1);
        assertDaily(stopAlarm, 14, 30, 0);

        fire(startAlarm);
        // getNextStartedService also consumes the recorded start, so a later check would not see
        // it again.
        assertEquals(PedometerService.class.getName(),
                shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        assertStatus(true, "Step counter running");
        fire(stopAlarm);
        assertStatus(false, "Step counter stopped");

        // The stop schedule is switched off: its alarm goes, the start alarm stays.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings.get().findViewById(R.id.settings_stopcounter)
                .findViewById(R.id.schedulerow_switch_icon).performClick();
        settings.pause();
        Screens.waitForSave();
        assertEquals(1, mAlarms.getScheduledAlarms().size());
        settings.stop().destroy();
        assertEquals("start_counter", savedIntent(mAlarms.getScheduledAlarms().get(0))
                .getStringExtra(EVENT));

        // A reboot loses the alarms; BOOT_COMPLETED sets the stored start schedule again.
        ((AlarmManager)mApp.getSystemService(Context.ALARM_SERVICE)).cancel(startAlarm.operation);
        new CounterSchedule().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, mAlarms.getScheduledAlarms().size());
        // The schedule set again after the reboot is still 10:00 tomorrow, daily.
        assertDaily(alarm("start_counter"), 10, 0, 1);
    }

    /** Clicks the row body and sets a time in the time dialog. */
    private static void setTime(View row, int hour, int minute) {
        // The row body opens the time dialog, while the switch icon only toggles the row.
        row.findViewById(R.id.schedulerow_layout).performClick();
        TimePickerDialog dialog = (TimePickerDialog)ShadowAlertDialog.getLatestAlertDialog();
        // The time is set on the dialog before OK, so the listener receives 10:00 or 14:30.
        dialog.updateTime(hour, minute);
        ok(dialog);
    }

    private ScheduledAlarm alarm(String event) {
        // Returns the first alarm whose intent names the event; with no match it fails with an
        // AssertionError.
        for (ScheduledAlarm alarm : mAlarms.getScheduledAlarms()) {
            if (event.equals(savedIntent(alarm).getStringExtra(EVENT))) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm for " + event);
    }

    private static Intent savedIntent(ScheduledAlarm alarm) {
        // The saved intent is the one the PendingIntent was created with, so it carries the EVENT
        // extra.
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /** The phone delivers the alarm's intent to the manifest receiver. */
    private void fire(ScheduledAlarm alarm) {
        // Clearing first means assertStatus sees only the broadcasts caused by this alarm.
        shadowOf(mApp).clearBroadcastIntents();
        new CounterSchedule().onReceive(mApp, savedIntent(alarm));
    }

    private static void assertDaily(ScheduledAlarm alarm, int hour, int minute, int daysAhead) {
        // The calendar uses the shifted default zone, so the hour set here is local time.
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // Adding to DAY_OF_YEAR carries over month and year ends.
        at.add(Calendar.DAY_OF_YEAR, daysAhead);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        // The trigger time is cut to whole seconds to match the expected value, which has 0 ms;
        // for example …1234 becomes …1000.
        assertEquals(at.getTimeInMillis(), alarm.triggerAtTime / 1000 * 1000);
    }

    /** The counter broadcast, the widget broadcast and the notification tell the status. */
    private void assertStatus(boolean on, String notificationText) {
        boolean counter = false;
        boolean widget = false;
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            // The default is !on, so a broadcast without the extra never counts as a match.
            boolean status = intent.getBooleanExtra("step_counter_status", !on);
            // The flags are ORed across all broadcasts, so one matching broadcast of each kind is
            // enough.
            counter |= intent.getAction().endsWith(".NOTIFY_STOP_COUNTER_ACTION") && status == on;
            widget |= intent.getAction().endsWith(".NOTIFY_WIDGET_COUNTER_STATUS_CHANGE_ACTION")
                    && status == on;
        }
        assertTrue(counter);
        assertTrue(widget);
        Notification notification = shadowOf((NotificationManager)mApp.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(notificationText,
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification is ongoing exactly while the counter is on.
        assertEquals(on, (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }
}
