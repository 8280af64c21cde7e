/*
 * Robolectric end-to-end tests that start the pedometer service and the main screen and feed a
 * shadow accelerometer in real time through TestSupport. Results are checked where the user sees
 * them: the header, the week chart, the tiles, the widget and the daily table. Power saving is
 * checked through the wake-up alarms the service schedules, told apart by their intent_type extra
 * and fired by hand, and through whether the service is registered on the sensor. tearDown closes
 * the activity and the services and restores the time zone and locale the tests change.
 */
package com.sonyericsson.androidapp.walkmate.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sonyericsson.androidapp.walkmate.TestSupport;
import com.sonyericsson.androidapp.walkmate.activity.R;
import com.sonyericsson.androidapp.walkmate.persistence.DailyData;
import com.sonyericsson.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.sonyericsson.androidapp.walkmate.utils.CalculateData;
import com.sonyericsson.androidapp.walkmate.utils.DateUtils;
import com.sonyericsson.androidapp.walkmate.utils.WalkingTimer;
import com.sonyericsson.androidapp.walkmate.view.main.MainActivity;
import com.sonyericsson.androidapp.walkmate.view.main.WeekChart;
import com.sonyericsson.androidapp.walkmate.view.widget.AppWalkmateWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The pedometer's jobs from where the phone starts them: counting the steps of a walk, saving
 * battery while the screen is off, and a new day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class PedometerServiceTest {

    /**
     * Prefix of the app's broadcast actions; broadcasts() appends the short name.
     */
    private static final String ACTION = "com.sonyericsson.androidapp.walkmate.action.";

    /**
     * intent_type extra of the alarms that check for steps.
     */
    private static final String CHECK = "check_steps";

    /**
     * intent_type extra of the alarms that end a sensor sleep.
     */
    private static final String SLEEP = "sleep_time";

    private final Context mApp = RuntimeEnvironment.getApplication();

    private final TimeZone mZone = TimeZone.getDefault();

    private final Locale mLocale = Locale.getDefault();

    private ServiceController<PedometerService> mService;

    private ActivityController<MainActivity> mMain;

    private ServiceController<WidgetService> mWidget;

    @Before
    public void setUp() {
        TestSupport.resetAppState();
    }

    @After
    public void tearDown() {
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
        if (mService != null) {
            mService.destroy();
        }
        if (mWidget != null) {
            mWidget.destroy();
        }
        TimeZone.setDefault(mZone);
        Locale.setDefault(mLocale);
    }

    /** Job 4: a walk's steps reach the header, today's bar, the tiles and today's row. */
    @Test
    public void countsTheStepsOfAWalk() {
        DailyData.getConnection(mApp);
        int[] today = DateUtils.getDateToday();
        // Today's row starts at 1200 steps and 600 s, so counting must go on from the stored
        // values.
        DailyData.setStepsForToday(1200, today[0], today[1], today[2], 600);
        SharedPreferencesHelper.prepare(mApp);
        // The walking-time tile was the one last selected.
        SharedPreferencesHelper.editPreferences("gallery_last_selection", 2);
        Sensor sensor = TestSupport.addAccelerometer();
        startPedometer();
        MainActivity main = launchMain();
        TextView header = main.findViewById(R.id.main_header_steps_today_value);
        // The header can show the stored count only once the main screen has read today's row.
        TestSupport.waitFor("today's stored steps", () -> steps(header) >= 1199);

        TestSupport.standStill(sensor, 1);
        // Four seconds at two steps a second: 8 steps.
        int walked = TestSupport.walk(sensor, 4);
        // Read from the latest NOTIFYMOVEMENT broadcast.
        assertTrue("moving while walking", movement());
        TestSupport.standStill(sensor, 2);
        assertFalse("idle after standing still", movement());

        int counted = steps(header);
        // The delta of 2 allows for a step gained or lost at the edges of the walk.
        assertEquals(1200 + walked, counted, 2);
        // Today's slot in the chart holds the header's count in its steps column.
        assertEquals(counted, chartWeek(main)[DateUtils.getTodayIndex()][0]);
        // The walking timer sent the time each second, on from the stored 600 s.
        List<Integer> times = new ArrayList<>();
        for (Intent intent : broadcasts("POST_TIME_ON_UI_THREAD")) {
            times.add(intent.getIntExtra("walking_time", 0));
        }
        // Four walking seconds give between 3 and 6 ticks. Each tick is one second more than the
        // last, starting at 601.
        assertTrue(times.toString(), times.size() >= 3 && times.size() <= 6);
        for (int i = 0; i < times.size(); i++) {
            assertEquals(601 + i, (int)times.get(i));
        }
        int time = times.get(times.size() - 1);
        // Tile 2 shows the last time formatted by WalkingTimer; tile 3 shows the distance for the
        // counted steps at the stored step size.
        assertEquals(WalkingTimer.getWalkingTimeStamp(time), tile(main, 2));
        float stepSize = SharedPreferencesHelper.getStepSize();
        assertEquals(CalculateData.getDistance(mApp, counted, stepSize), tile(main, 3));
        // The saved row must match both the counted steps and the last time sent.
        TestSupport.waitFor("today's row saved", () -> DailyData.getStepsForToday() == counted
                && DailyData.getWalkingTimeForToday() == time);
    }

    /** Job 5: with the screen off the sensor sleeps longer and longer until steps or screen on. */
    @Test
    public void savesBatteryWhileTheScreenIsOff() {
        Sensor sensor = TestSupport.addAccelerometer();
        PedometerService pedometer = startPedometer();
        launchMain();
        TestSupport.waitFor("the main screen loaded",
                () -> !broadcasts("REQUEST_DAILY_DATA_REFRESH").isEmpty());

        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // Screen off schedules a step check one second ahead.
        ScheduledAlarm check = next(CHECK);
        assertEquals(1, seconds(check));
        // The check comes a second later, with the sensor listening again.
        TestSupport.runFor(1000);
        List<Long> sleeps = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            // No steps: the sensor goes off and sleeps, longer each time, then listens again.
            fire(check);
            // At a check with no steps the service unregisters from the sensor.
            assertFalse(listening(pedometer));
            // The sleep's delay is recorded before the alarm is fired; firing it registers the
            // listener again and schedules the next check.
            sleeps.add(fireNext(SLEEP));
            TestSupport.waitFor("listening again", () -> listening(pedometer));
            check = next(CHECK);
            assertEquals(1, seconds(check));
        }
        // The sleeps grow by 2 s up to 16, then by 5 s to 26, then reach 45 and stay there.
        assertEquals(Arrays.asList(2L, 4L, 6L, 8L, 10L, 12L, 14L, 16L, 21L, 26L, 45L, 45L), sleeps);

        // A step keeps the sensor on and starts the sleeps again at 2 s.
        TestSupport.walk(sensor, 2);
        // The steps walked since the last check keep the listener on.
        fire(check);
        assertTrue(listening(pedometer));
        // One second later a check with no steps turns the sensor off and starts the sleeps again
        // at 2 s.
        assertEquals(1, fireNext(CHECK));
        assertFalse(listening(pedometer));
        ScheduledAlarm sleep = next(SLEEP);
        assertEquals(2, seconds(sleep));

        // Screen on: the main screen asks for fresh data, which ends power saving.
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Screen on registers the listener again before the pending sleep alarm fires.
        TestSupport.waitFor("listening with the screen on", () -> listening(pedometer));
        fire(sleep);
        // Firing the old sleep alarm then schedules nothing more, and the listener stays on.
        assertNull(alarms().peekNextScheduledAlarm());
        assertTrue(listening(pedometer));

        // Screen on while listening between checks: power saving lets go of its wake lock.
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // Screen off while listening holds a wake lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        TestSupport.waitFor("the wake lock released",
                () -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** Job 6: the old day keeps its steps, the new one starts at 0, both screens reload a week. */
    @Test
    public void startsANewDay() {
        // Zones 3 h apart: it is 22:xx in the first and 01:xx of the next day in the second, and
        // the first zone's midnight is still the same date in the second.
        int east = Math.floorMod(22 - (int)(System.currentTimeMillis() / 3600000L % 24), 24);
        // Kept within -11 to +12, a valid GMT offset: 20 becomes -4.
        east = east > 11 ? east - 24 : east;
        // %+03d gives a signed two-digit hour, such as GMT+07:00 or GMT-04:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", east)));
        // Three hours further east the clock reads 01:xx of the next day.
        TimeZone nextDay = TimeZone.getTimeZone(String.format("GMT%+03d:00", east + 3));
        // A week order in which the new day follows the old one in the same week.
        boolean sunday = Calendar.getInstance(nextDay).get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
        // If the new day is Sunday, UK Monday-first weeks keep Saturday and Sunday in one week;
        // otherwise US Sunday-first weeks keep any day and the next one together.
        Locale.setDefault(sunday ? Locale.UK : Locale.US);
        // Today's index and date are read while the first zone is the default, so they belong to
        // the old day.
        int oldIndex = DateUtils.getTodayIndex();
        int[] oldDay = DateUtils.getDateToday();

        Sensor sensor = TestSupport.addAccelerometer();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(mApp));
        // A placed widget, whose views the test reads after the date change.
        int widgetId = widgets.createWidget(AppWalkmateWidget.class, R.layout.new_widget);
        mWidget = Robolectric.buildService(WidgetService.class).create();
        startPedometer();
        MainActivity main = launchMain();
        TestSupport.waitFor("the main screen loaded",
                () -> !broadcasts("REQUEST_DAILY_DATA_REFRESH").isEmpty());
        TextView header = main.findViewById(R.id.main_header_steps_today_value);
        int walked = TestSupport.walk(sensor, 3);
        // Lets the last step reach the header before it is read.
        TestSupport.runFor(200);
        int counted = steps(header);
        assertEquals(walked, counted, 2);

        // Switching the default zone moves today to the next date without the clock changing.
        TimeZone.setDefault(nextDay);
        int newIndex = DateUtils.getTodayIndex();
        assertEquals(oldIndex + 1, newIndex);
        // Sent by hand, since TimeZone.setDefault broadcasts nothing.
        mApp.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        // Waits until the old date's row in the month history holds the walked steps.
        TestSupport.waitFor("the old day saved", () -> stepsOn(oldDay) == counted);
        assertEquals(0, DailyData.getStepsForToday());
        assertEquals(1, broadcasts("NOTIFY_DATE_CHANGED").size());
        // The widget's week now runs to the new day, whose label turns from future to past.
        int[] labels = {R.id.widget_weekday_sunday, R.id.widget_weekday_monday,
                R.id.widget_weekday_tuesday, R.id.widget_weekday_wednesday,
                R.id.widget_weekday_thursday, R.id.widget_weekday_friday,
                R.id.widget_weekday_saturday};
        TestSupport.waitFor("the widget's week reloaded", () -> {
            View view = widgets.getViewFor(widgetId);
            return ((TextView)view.findViewById(labels[newIndex])).getCurrentTextColor()
                    == Color.parseColor("#AAAAAA")
                    && "0".equals(((TextView)view.findViewById(R.id.steps_value)).getText()
                            .toString());
        });

        // Sent before waiting for the main screen's week, which the test expects to be reloaded
        // for the new day.
        mApp.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        TestSupport.waitFor("the main screen's week reloaded", () -> {
            int[][] week = chartWeek(main);
            // The old day's slot keeps its count, while the new slot and the header start at 0.
            return week[oldIndex][0] == counted && week[newIndex][0] == 0 && steps(header) == 0;
        });

        // Counting goes on from 0 on the new day.
        int more = TestSupport.walk(sensor, 2);
        TestSupport.runFor(200);
        assertEquals(more, steps(header), 2);
        // The new walk leaves the old day's row unchanged.
        assertEquals(counted, stepsOn(oldDay));
    }

    private PedometerService startPedometer() {
        // Created but not started. The wait makes sure the service has registered on the
        // accelerometer before any sample is sent.
        mService = Robolectric.buildService(PedometerService.class).create();
        PedometerService service = mService.get();
        TestSupport.waitFor("the accelerometer listener", () -> listening(service));
        return service;
    }

    /** Opens the main screen as the launcher does. */
    private MainActivity launchMain() {
        // The same intent the launcher uses to open the app.
        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        mMain = Robolectric.buildActivity(MainActivity.class, launch).create().start().resume()
                .visible();
        return mMain.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Every broadcast the application sent, in order, kept only where the full action name
        // matches.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ((ACTION + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The movement of the latest NOTIFYMOVEMENT broadcast. */
    private boolean movement() {
        List<Intent> found = broadcasts("NOTIFYMOVEMENT");
        // The latest one wins, so earlier movement states are ignored. With none sent, the index
        // is -1 and get throws.
        return found.get(found.size() - 1).getBooleanExtra("movement", false);
    }

    private static int steps(TextView header) {
        try {
            // Parsed with the default locale's number format, so grouping such as 1,200 reads as
            // 1200. Text that cannot be parsed gives -1.
            return NumberFormat.getInstance().parse(header.getText().toString()).intValue();
        } catch (ParseException e) {
            return -1;
        }
    }

    /** The week data that the main screen's chart draws. */
    private static int[][] chartWeek(MainActivity activity) {
        try {
            // Read by reflection from the chart's private field; each row holds the steps in
            // column 0.
            Field field = WeekChart.class.getDeclaredField("mWeekData");
            field.setAccessible(true);
            return (int[][])field.get(activity.findViewById(R.id.main_weekchart));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String tile(MainActivity activity, int index) {
        // Tiles are found by tag, their index in the gallery; in the walk test 2 is the walking
        // time and 3 the distance.
        View tile = activity.findViewById(R.id.main_icons_gallery).findViewWithTag(index);
        return ((TextView)tile.findViewById(R.id.tv_icondetails)).getText().toString();
    }

    private static int stepsOn(int[] date) {
        // The month history's row for the date's day, whose column 1 holds the steps.
        return DailyData.getHistoryDataByMonth(date[0], date[1]).getDayData()[date[2] - 1][1];
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager)RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
    }

    private static boolean listening(PedometerService service) {
        return TestSupport.accelerometerShadow().hasListener(service);
    }

    /** Seconds from now until the alarm goes off. */
    private static long seconds(ScheduledAlarm alarm) {
        // Every alarm the service sets must wake the device.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // Rounded to whole seconds, since some time passes between scheduling and reading: 1980 ms
        // left reads 2.
        return Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 1000.0);
    }

    /** The next wake-up alarm, which must be of the given type. */
    private static ScheduledAlarm next(String type) {
        // Only looks at the next alarm, without firing it. Its pending intent must carry the
        // expected intent_type.
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        Intent wakeUp = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(type, wakeUp.getStringExtra("intent_type"));
        return alarm;
    }

    private static void fire(ScheduledAlarm alarm) {
        alarms().fireAlarm(alarm);
        // Idles so the service handles the alarm's intent before the test goes on.
        idle();
    }

    /** Fires the next wake-up alarm, which must be of the given type; returns its delay. */
    private static long fireNext(String type) {
        ScheduledAlarm alarm = next(type);
        // The delay is read before the alarm is fired, and it is what the caller gets back.
        long seconds = seconds(alarm);
        fire(alarm);
        return seconds;
    }
}
