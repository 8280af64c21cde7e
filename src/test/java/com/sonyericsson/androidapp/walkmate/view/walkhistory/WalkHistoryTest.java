/*
 * Robolectric tests of the walk-history screen and its WalkHistoryChart. Native graphics mode lets
 * the chart paint real pixels, which barColor samples from a bitmap. The tests seed DailyData and
 * GoalsData with static setters and then read TextViews and ProgressBars. They also reach the
 * chart's private layout fields by reflection (mXPosToDrawBars, mBarWidth, mSpaceBetweenBars,
 * mBaseline) to work out where to touch and where to sample. The default locale is switched to US
 * in setUp, for number formats such as "12,000", and restored in tearDown. The last two tests
 * build a chart on its own with the chart() helper, without the activity.
 */
package com.sonyericsson.androidapp.walkmate.view.walkhistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sonyericsson.androidapp.walkmate.TestSupport;
import com.sonyericsson.androidapp.walkmate.activity.R;
import com.sonyericsson.androidapp.walkmate.persistence.DailyData;
import com.sonyericsson.androidapp.walkmate.persistence.GoalsData;
import com.sonyericsson.androidapp.walkmate.utils.DateUtils;
import com.sonyericsson.androidapp.walkmate.view.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Job 12, the walk history: opened from the main screen's Walk History button, it shows this
 * month's days, the touched day's details and lets the user step through the months with data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class WalkHistoryTest {

    /**
     * The locale in force before the test is captured at construction, so tearDown can restore it.
     */
    private final Locale mLocale = Locale.getDefault();
    private WalkHistoryActivity mHistory;

    @Before
    public void setUp() {
        TestSupport.resetAppState();
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
    }

    /** Guards the month chart, the touched day's details and the month navigation. */
    @Test
    public void showsMonthsWithDataAndTheTouchedDay() {
        DailyData.getConnection(RuntimeEnvironment.getApplication());
        GoalsData.getConnection(RuntimeEnvironment.getApplication());
        int[] today = DateUtils.getDateToday();
        // This month: today. The month before: nothing. Two months back: a Monday below its
        // goal and the Tuesday after it above. Last November (October when that is two months
        // back) is the first month with data, so the months with data cross a year's end.
        store(today, 12000, 5400, 10000);
        // The week and month goals for today's period give the 70,000 and 280,000 shown in today's
        // completions.
        GoalsData.setWeeklyGoal(today, 70000);
        GoalsData.setMonthlyGoal(today, 280000);
        // The month is 1-based in the date triples and 0-based in Calendar, hence the -1 here and
        // the +1 in date().
        GregorianCalendar back = new GregorianCalendar(today[0], today[1] - 1, 1);
        back.add(Calendar.MONTH, -2);
        // Two months back, the code moves forward to the first Monday. That Monday is at most the
        // 7th, so the Tuesday after it, day + 1, stays in the same month.
        while (back.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            back.add(Calendar.DATE, 1);
        }
        int[] monday = date(back);
        store(monday, 4000, 2400, 8000);
        store(new int[] {monday[0], monday[1], monday[2] + 1}, 9000, 4800, 8000);
        GoalsData.setWeeklyGoal(monday, 50000);
        GoalsData.setMonthlyGoal(monday, 200000);
        // Normally the first month with data is last year's November. If the Monday already falls
        // in last year's November (when today is in January), October is used instead, so the
        // first month stays strictly earlier. In that case monthsBack = 12 + 1 - 10 = 3.
        int[] first = {today[0] - 1, monday[0] == today[0] - 1 && monday[1] == 11 ? 10 : 11, 20};
        store(first, 3000, 1800, 8000);
        GoalsData.setMonthlyGoal(first, 100000);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // The button's intent is captured and reused to build the history activity, so the
        // activity starts with exactly the extras the main screen sends.
        main.get().findViewById(R.id.main_footer_walk_history_button).performClick();
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(WalkHistoryActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<WalkHistoryActivity> history =
                Robolectric.buildActivity(WalkHistoryActivity.class, started).setup();
        mHistory = history.get();
        View previous = mHistory.findViewById(R.id.history_previous_month_button);
        View next = mHistory.findViewById(R.id.history_next_month_button);

        // This month with today selected.
        waitForMonth("12,000 / 280,000 steps");
        // 12000 steps * 0.75 m = 9 km. 5400 s is 01:30:00. 9000 m * 0.12 g = 1.08 kg. At 105 cal
        // per 1800 s, 5400 s gives 315 cal.
        assertDay("9 km", "01:30:00", "1.08 kg", "315 cal");
        // 12000 / 10000 is 120 %, and the bar is capped at 100.
        assertCompletion(R.id.history_tv_daily_completion,
                R.id.history_daily_achievement_progressbar,
                "12,000 / 10,000 steps", 100);
        // 12000 / 70000 = 17.1 %, shown as 17.
        assertCompletion(R.id.history_tv_weekly_completion,
                R.id.history_weekly_achievement_progressbar, "12,000 / 70,000 steps", 17);
        assertCompletion(R.id.history_tv_month_completion,
                R.id.history_month_achievement_progressbar, "12,000 / 280,000 steps", 4);
        // This is the latest month, so next is hidden; earlier data exists, so previous is shown.
        assertEquals(View.INVISIBLE, next.getVisibility());
        assertEquals(View.VISIBLE, previous.getVisibility());

        // The month before has no data: zeros.
        previous.performClick();
        // A month with no rows shows zeros everywhere, and its goal also reads 0.
        assertDay("0 m", "00:00:00", "0 g", "0 cal");
        assertCompletion(R.id.history_tv_month_completion,
                R.id.history_month_achievement_progressbar, "0 / 0 steps", 0);
        assertCompletion(R.id.history_tv_weekly_completion,
                R.id.history_weekly_achievement_progressbar, "0 / 0 steps", 0);

        // Two months back: the Monday's bar is grey, the Tuesday's green; touching the Tuesday
        // shows its day, its week so far and the month.
        previous.performClick();
        // The month total is the Monday's 4000 plus the Tuesday's 9000.
        waitForMonth("13,000 / 200,000 steps");
        WalkHistoryChart chart = (WalkHistoryChart)mHistory.findViewById(R.id.history_chart);
        // Day indices are 0-based, so index monday[2] is the day after the Monday, that is, the
        // Tuesday.
        touch(chart, monday[2]);
        // 9000 * 0.75 m = 6.75 km. 4800 s is 01:20:00. 6750 m * 0.12 g = 810 g. 105 cal * 4800 /
        // 1800 = 280 cal.
        assertDay("6.75 km", "01:20:00", "810 g", "280 cal");
        assertCompletion(R.id.history_tv_daily_completion,
                R.id.history_daily_achievement_progressbar,
                "9,000 / 8,000 steps", 100);
        // The week so far is the Monday plus the Tuesday, 13000 steps, and 13000 / 50000 = 26 %.
        assertCompletion(R.id.history_tv_weekly_completion,
                R.id.history_weekly_achievement_progressbar, "13,000 / 50,000 steps", 26);
        // 13000 / 200000 = 6.5 %, shown as 6, so the percentage is truncated, not rounded.
        assertCompletion(R.id.history_tv_month_completion,
                R.id.history_month_achievement_progressbar, "13,000 / 200,000 steps", 6);
        // Index monday[2] - 1 is the Monday, whose 4000 steps fall short of its 8000 goal.
        int grey = barColor(chart, monday[2] - 1);
        int green = barColor(chart, monday[2]);
        // Grey is checked as red and green within 10 of each other; green is checked as the green
        // channel exceeding red by more than 20.
        assertTrue(Integer.toHexString(grey), Math.abs(Color.red(grey) - Color.green(grey)) < 10);
        assertTrue(Integer.toHexString(green), Color.green(green) > Color.red(green) + 20);

        // Back to the first month with data, across the year's end, and no further; then
        // forward to this month and no further.
        int monthsBack = 12 * (today[0] - first[0]) + today[1] - first[1];
        // Counting starts at 2 for the two clicks already made. The cap of 40 ends the loop if the
        // button never hides.
        int clicks = 2;
        while (previous.getVisibility() == View.VISIBLE && clicks < 40) {
            previous.performClick();
            clicks++;
        }
        // The count matches monthsBack only if each click moves exactly one month, empty months
        // included, and previous hides on the first month with data.
        assertEquals(monthsBack, clicks);
        waitForMonth("3,000 / 100,000 steps");
        // Moving forward subtracts clicks until next hides, which must happen back on this month,
        // at zero.
        while (next.getVisibility() == View.VISIBLE && clicks > -40) {
            next.performClick();
            clicks--;
        }
        assertEquals(0, clicks);
        assertText(R.id.history_tv_month_completion, "12,000 / 280,000 steps");

        history.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    /**
     * Guards opening the history when this month has no data, and stepping through the months
     * faster than a month with data is read: only the chosen month is shown, and read once.
     */
    @Test
    public void showsTheChosenMonthWhileMonthsLoad() {
        DailyData.getConnection(RuntimeEnvironment.getApplication());
        // A date two months before now, where the only steps are stored.
        GregorianCalendar back = new GregorianCalendar();
        back.add(Calendar.MONTH, -2);
        store(date(back), 4000, 2400, 8000);
        // A slow database: the months are scanned only once the screen is laid out.
        synchronized (DailyData.class) {
            mHistory = Robolectric.buildActivity(WalkHistoryActivity.class).setup().get();
        }
        View previous = mHistory.findViewById(R.id.history_previous_month_button);
        View next = mHistory.findViewById(R.id.history_next_month_button);
        // The bounds are known only once the month scan has run: next hides because this is the
        // latest month, and previous shows because earlier data exists.
        TestSupport.waitFor("the month bounds", () -> next.getVisibility() == View.INVISIBLE
                && previous.getVisibility() == View.VISIBLE);

        // Two months back is read in the background while the user moves on and back.
        previous.performClick();
        previous.performClick();
        next.performClick();
        previous.performClick();
        next.performClick();
        // The list is fetched once and then polled; the check relies on the activity adding to
        // this same list.
        List<?> read = ReflectionHelpers.getField(mHistory, "mMonthDataArray");
        TestSupport.waitFor("the month read", () -> !read.isEmpty());
        // A further 300 ms gives any second read of the same month time to appear before the size
        // check.
        TestSupport.runFor(300);
        assertEquals(1, read.size());
        // Only the month chosen last is shown: the empty one, not the month with data that was
        // read.
        assertText(R.id.history_tv_month_completion, "0 / 0 steps");
    }

    /** Guards the bars on a density other than medium, high and extra-high, scaled to the chart. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void drawsBarsScaledToTheMeasuredChart() {
        // Only day index 3 has steps; every other day is all zeros.
        int[][] days = new int[30][2];
        days[3] = new int[] {5000, 1};
        // The data comes before the first measure, as it may in the history screen.
        WalkHistoryChart chart = chart(days);
        int green = barColor(chart, 3);
        assertTrue(Integer.toHexString(green), Color.green(green) > Color.red(green) + 20);
        // 5,000 steps fill the five lines of the scale up to the top line.
        int baseline = ReflectionHelpers.getField(chart, "mBaseline");
        int spacing = ReflectionHelpers.getField(chart, "mSpaceBetweenLines");
        assertEquals(baseline - 5 * spacing, chart.calculateBarHeigth(5000), 1);
    }

    /** Guards touching a bar in a right-to-left language, whose bars run leftwards. */
    @Test
    public void touchSelectsTheTouchedBarRightToLeft() {
        // The language is set before the chart is built, so the chart's layout is made in it.
        Locale.setDefault(new Locale("he"));
        WalkHistoryChart chart = chart(new int[30][2]);
        int start = ReflectionHelpers.getField(chart, "mXPosToDrawBars");
        int width = ReflectionHelpers.getField(chart, "mBarWidth");
        int space = ReflectionHelpers.getField(chart, "mSpaceBetweenBars");
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                start - (width + space) * 10 - width / 2f, 10, 0);
        // handleTouch is called directly, unlike touch(), which dispatches through the view.
        chart.handleTouch(event);
        event.recycle();
        assertEquals(10, chart.getSelectedDay());
    }

    /** A chart given this month's days and then measured and laid out at 600 px high. */
    private static WalkHistoryChart chart(int[][] days) {
        // The data is set before the first measure. The width comes from the display and the
        // height is fixed at 600 px, both EXACTLY, so the chart takes exactly that size.
        WalkHistoryChart chart = new WalkHistoryChart(RuntimeEnvironment.getApplication(), null);
        int[] today = DateUtils.getDateToday();
        chart.setMonthData(days, today[0], today[1]);
        int width = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics()
                .widthPixels;
        chart.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, width, 600);
        return chart;
    }

    private static void store(int[] date, int steps, int seconds, int dailyGoal) {
        // Despite its name, the setter writes any date given to it, with its walking seconds.
        DailyData.setStepsForToday(steps, date[0], date[1], date[2], seconds);
        DailyData.setDailyGoal(date, dailyGoal);
    }

    private static int[] date(Calendar calendar) {
        // Converts to the 1-based year, month, day triple the persistence calls take.
        return new int[] {calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)};
    }

    private void waitForMonth(String completion) {
        // The month's completion text is the sign that the month has been loaded and shown.
        TestSupport.waitFor(completion, () -> completion.equals(text(
                R.id.history_tv_month_completion)));
    }

    /** Touches the bar of a day (0-based) where the chart draws it. */
    private static void touch(WalkHistoryChart chart, int dayIndex) {
        // Touches the middle of the bar horizontally, at y = 10 near the top, which still selects
        // the day.
        float x = barX(chart, dayIndex);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0);
        chart.dispatchTouchEvent(event);
        event.recycle();
    }

    private static float barX(WalkHistoryChart chart, int dayIndex) {
        int start = ReflectionHelpers.getField(chart, "mXPosToDrawBars");
        int width = ReflectionHelpers.getField(chart, "mBarWidth");
        int space = ReflectionHelpers.getField(chart, "mSpaceBetweenBars");
        // Left to right: bar i starts at mXPosToDrawBars + i * (bar width + gap), and half a width
        // is added to hit its middle.
        return start + (width + space) * dayIndex + width / 2f;
    }

    /** The colour the chart draws a day's bar in, just above its baseline. */
    private static int barColor(WalkHistoryChart chart, int dayIndex) {
        // Each call redraws the whole chart into a fresh bitmap. The pixel is sampled 4 px above
        // the baseline, inside the foot of any bar with steps.
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(),
                Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        int baseline = ReflectionHelpers.getField(chart, "mBaseline");
        return bitmap.getPixel((int)barX(chart, dayIndex), baseline - 4);
    }

    private void assertDay(String distance, String time, String co2, String calories) {
        assertText(R.id.history_tv_distance, distance);
        assertText(R.id.history_tv_time, time);
        assertText(R.id.history_tv_co2_saved, co2);
        assertText(R.id.history_tv_calories_burned, calories);
    }

    private void assertCompletion(int textId, int barId, String text, int percent) {
        assertText(textId, text);
        assertEquals(percent, ((ProgressBar)mHistory.findViewById(barId)).getProgress());
    }

    private void assertText(int id, String expected) {
        assertEquals(expected, text(id));
    }

    private String text(int id) {
        return ((TextView)mHistory.findViewById(id)).getText().toString();
    }
}
