/*
 * Exercises MainActivity started from the launcher intent: stored steps and default goals must
 * reach the header, the week chart, the walking guy and the tiles. The disclaimer must keep coming
 * back until its box is checked, the header button must start and stop PedometerService, and the
 * activity must cope with being closed while its loader thread still runs. The static helpers
 * launch, close, skipDisclaimer, text and storeSteps are shared with MainMenuTest. Each test
 * begins from TestSupport.resetAppState with the daily and goals databases open. It writes
 * preferences and steps before launch, because the activity reads them while loading, and tearDown
 * undoes any locale change.
 */
package com.sonyericsson.androidapp.walkmate.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.androidapp.walkmate.TestSupport;
import com.sonyericsson.androidapp.walkmate.activity.R;
import com.sonyericsson.androidapp.walkmate.persistence.DailyData;
import com.sonyericsson.androidapp.walkmate.persistence.GoalsData;
import com.sonyericsson.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.sonyericsson.androidapp.walkmate.service.PedometerService;
import com.sonyericsson.androidapp.walkmate.utils.CalculateData;
import com.sonyericsson.androidapp.walkmate.utils.DateUtils;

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
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The main screen started from the launcher: week data and tiles, the first-start disclaimer,
 * the counter switch in the header and the walking guy's animations.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    /**
     * Broadcast action carrying the "steps" and "movement" extras; guyAfter sends it as the
     * service would, and launch waits for it when the counter is off.
     */
    static final String NOTIFYSTEPS = "com.sonyericsson.androidapp.walkmate.action.NOTIFYSTEPS";

    /**
     * Broadcast that launch waits for instead when the counter is on.
     */
    private static final String REFRESH =
            "com.sonyericsson.androidapp.walkmate.action.REQUEST_DAILY_DATA_REFRESH";

    private final Locale mLocale = Locale.getDefault();

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetAppState();
        // Opens both databases before any test stores steps or reads goals through their static
        // methods.
        DailyData.getConnection(mApp);
        GoalsData.getConnection(mApp);
    }

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
    }

    /** Job 1: goals, this week's steps, header, chart, guy and tiles; the tile survives a pause. */
    @Test
    public void mainScreenShowsTodayAndTheWeek() {
        // A locale whose week has begun some days ago, so that earlier days show on the chart.
        Locale.setDefault(Locale.US);
        // Under US rules today's index is 0 on a Sunday, which would leave no earlier day on the
        // chart; UK weeks start on Monday, so that Sunday becomes index 6.
        if (DateUtils.getTodayIndex() < 2) {
            Locale.setDefault(Locale.UK);
        }
        int today = DateUtils.getTodayIndex();
        int[] steps = new int[7];
        // Week day i lies today - i days back and gets 2000 × (i + 1) steps; with today at 3, the
        // days 3, 2 and 1 back get 2000, 4000 and 6000, and days after today stay at 0.
        for (int i = 0; i < today; i++) {
            steps[i] = 2000 * (i + 1);
            storeSteps(today - i, steps[i], 600);
        }
        steps[today] = 12345;
        storeSteps(0, steps[today], 3725);
        // today is at most 6, so seven days back always falls in the week before.
        storeSteps(7, 30000, 9000); // the week before: not on the chart
        skipDisclaimer();

        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        int[] date = DateUtils.getDateToday();
        // With no stored goal these are the defaults: 10,000 a day, seven times that a week and 28
        // times that a month.
        assertEquals(10000, DailyData.findDailyGoalByDate(date));
        assertEquals(70000, GoalsData.findWeeklyGoalByDate(date));
        assertEquals(280000, GoalsData.findMonthlyGoalByDate(date));
        assertEquals("12,345", text(activity.findViewById(R.id.main_header_steps_today_value)));

        WeekChart chart = (WeekChart)activity.findViewById(R.id.main_weekchart);
        for (int i = 0; i < 7; i++) {
            // Bar heights are y coordinates: the baseline minus the steps scaled by the chart's
            // step size and truncated to int, so a day with no steps sits on the baseline.
            assertEquals("bar " + i, chart.getBarBaseline()
                    - (int)(steps[i] * chart.getStepSize()), chart.getBarHeight(i));
        }
        RecordingCanvas canvas = new RecordingCanvas();
        chart.forceRedraw();
        chart.draw(canvas);
        // The goal line is a horizontal line from x 0 to the chart width at the height for 10,000
        // steps, in RecordingCanvas's "x,y-x2" form.
        assertTrue("goal line", canvas.mLines.contains(
                "0," + chart.calculateLineHeigth(10000) + "-" + chart.getWidth()));
        // getShortWeekdays holds Sunday to Saturday at 1 to 7, and (first - 1 + i) % 7 + 1 walks
        // them from the first day: with Monday first (2), i = 6 gives 1, Sunday. The day names are
        // the last seven texts drawn.
        String[] names = new DateFormatSymbols(Locale.ENGLISH).getShortWeekdays();
        int first = Calendar.getInstance().getFirstDayOfWeek();
        for (int i = 0; i < 7; i++) {
            assertEquals(names[(first - 1 + i) % 7 + 1], canvas.mTexts.get(
                    canvas.mTexts.size() - 7 + i));
        }

        View guy = activity.findViewById(R.id.main_walking_guy_image);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)guy.getLayoutParams();
        // The guy is centred on today's bar and stands on its top: his top margin is the bar's y
        // minus his own height.
        assertEquals(chart.getBarXPosition(today) - guy.getWidth() / 2, params.leftMargin);
        assertEquals(chart.getBarHeight(today) - guy.getHeight(), params.topMargin);

        IconsGallery gallery = (IconsGallery)activity.findViewById(R.id.main_icons_gallery);
        // 3725 seconds are 1 h 2 min 5 s, hence "01:02:05"; the other details come from today's
        // 12345 steps and 3725 seconds with 0.75 and 60, and from the default goals.
        String[] details = {
                CalculateData.getCaloriesBurned(mApp, 3725, 60f),
                CalculateData.getCO2(mApp, 12345, 0.75f), "01:02:05",
                CalculateData.getDistance(mApp, 12345, 0.75f), "10,000", "70,000", "280,000"
        };
        int[] titles = {
                R.string.WM_TILE_TITLE_CALORIES, R.string.WM_TILE_TITLE_CO2,
                R.string.WM_TILE_TITLE_WALKING_TIME, R.string.WM_TILE_TITLE_WALKED_DISTANCE,
                R.string.WM_TILE_TITLE_DAILY, R.string.WM_TILE_TITLE_WEEKLY,
                R.string.WM_TILE_TITLE_MONTHLY
        };
        for (int i = 0; i < 7; i++) {
            View tile = gallery.getAdapter().getView(i, null, gallery);
            assertEquals(mApp.getString(titles[i]), text(tile.findViewById(R.id.tv_icontitle)));
            assertEquals(details[i], text(tile.findViewById(R.id.tv_icondetails)));
        }

        // The selected tile must still be selected after a pause and a resume.
        gallery.setSelection(3);
        controller.pause().resume();
        assertEquals(3, gallery.getSelectedItemPosition());
        close(controller);
    }

    /** Job 2: the disclaimer stays due after OK unchecked and goes after OK with the box. */
    @Test
    public void disclaimerShowsUntilTheBoxIsChecked() {
        // No skipDisclaimer here, so the first launch shows the disclaimer as dialog 1.
        ActivityController<MainActivity> controller = launch();
        AlertDialog dialog = disclaimer(controller.get());
        assertEquals(mApp.getString(R.string.WM_SLIDER_TITLE_BATTERY),
                shadowOf(dialog).getTitle().toString());
        ViewGroup message = (ViewGroup)dialog.findViewById(R.id.disclaimer_messagebox);
        assertEquals(mApp.getString(R.string.WM_MSG_BATTERY), text(message.getChildAt(0)));
        CheckBox box = (CheckBox)dialog.findViewById(R.id.disclaimer_checkbox_askagain);
        assertEquals(mApp.getString(R.string.WM_MSG_NEVER), text(box));
        // OK with the box unchecked closes the dialog but leaves it due, as the next launch shows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        close(controller);

        controller = launch();
        // The disclaimer is back after the unchecked OK; this time the box is checked before OK.
        dialog = disclaimer(controller.get());
        ((CheckBox)dialog.findViewById(R.id.disclaimer_checkbox_askagain)).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        close(controller);

        controller = launch();
        // Waits 500 ms, the time the test allows for the disclaimer to appear, before checking
        // that dialog 1 was never created.
        TestSupport.runFor(500);
        assertNull(shadowOf(controller.get()).getDialogById(1));
        close(controller);
    }

    /**
     * Job 3: the header button starts and stops the counter; opening the app starts the service
     * or tells that the counter is off.
     */
    @Test
    public void headerButtonSwitchesTheCounter() {
        skipDisclaimer();
        // The wait below checks that the service registered a listener with this accelerometer.
        TestSupport.addAccelerometer();
        ActivityController<MainActivity> controller = launch();
        // Off at first: preference false, notification 1 says the counter stopped and is not
        // ongoing, and the button shows the record icon.
        assertCounter(controller.get(), false, R.string.WM_MSG_COUNTER_STOPPED);

        button(controller.get()).performClick();
        // Robolectric only records started services, so the test builds and creates the service
        // itself from the recorded intent.
        Intent start = shadowOf(mApp).getNextStartedService();
        assertEquals(PedometerService.class.getName(), start.getComponent().getClassName());
        ServiceController<PedometerService> service =
                Robolectric.buildService(PedometerService.class, start).create();
        // The counter counts as running only once the service has registered its accelerometer
        // listener.
        TestSupport.waitFor("listener",
                () -> TestSupport.accelerometerShadow().hasListener(service.get()));
        assertCounter(controller.get(), true, R.string.WM_MSG_NOTIFICATION);
        close(controller);

        // With the counter on, launching the app starts the service again, and launch waits for
        // REFRESH instead of NOTIFYSTEPS.
        controller = launch();
        assertEquals(PedometerService.class.getName(),
                shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        assertCounter(controller.get(), true, R.string.WM_MSG_NOTIFICATION);
        button(controller.get()).performClick();
        // The second click makes the service stop itself; destroy then calls its onDestroy before
        // the off state is checked.
        TestSupport.waitFor("the service to stop", () -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertCounter(controller.get(), false, R.string.WM_MSG_COUNTER_STOPPED);
        close(controller);
    }

    /** The guy is white below the goal, celebrates up to 20% above it and is green beyond. */
    @Test
    public void walkingGuyFollowsTheGoal() {
        skipDisclaimer();
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // The default daily goal is 10,000, so 12,000 is 20% above it; below the goal the guy
        // idles or walks in white, following the movement flag.
        assertEquals(R.anim.white_guy_idle, guyAfter(activity, 0, false));
        assertEquals(R.anim.white_guy_walking, guyAfter(activity, 5000, true));
        assertEquals(R.anim.white_guy_idle, guyAfter(activity, 5000, false));
        assertEquals(R.anim.celebration_jumping, guyAfter(activity, 10000, true));
        assertEquals(R.anim.celebration_jumping, guyAfter(activity, 12000, false));
        // The service reports every step; the guy turns green once past the celebration.
        guyAfter(activity, 12001, true);
        assertEquals(R.anim.green_guy_walking, guyAfter(activity, 12002, true));
        assertEquals(R.anim.green_guy_idle, guyAfter(activity, 12002, false));
        close(controller);
    }

    /**
     * Closing the app before its data has loaded: before the loader registers its receiver, and
     * after it has posted the data but before the main thread shows it.
     */
    @Test
    public void closesWhileTheDataLoads() throws Exception {
        skipDisclaimer();
        ActivityController<MainActivity> controller;
        // The loader waits for the database lock that the test holds.
        synchronized (DailyData.class) {
            // setup runs create through resume while the test holds the lock, so the loader is
            // still blocked when the activity closes.
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            close(controller);
        }
        // Leaving the block lets the loader go on against the destroyed activity; join waits for
        // it to end.
        loader(controller.get()).join();

        synchronized (DailyData.class) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
        }
        // The loaded data waits on the main looper while the app closes; neither step may throw.
        loader(controller.get()).join();
        close(controller);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Before any week data, the default goal of 10,000 steps is the top of the measured scale. */
    @Test
    public void chartScaleFollowsItsLayout() {
        // Built with no attributes and no week data, then measured and laid out at exactly 540 ×
        // 400 pixels.
        WeekChart chart = new WeekChart(mApp, null);
        chart.measure(View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 540, 400);
        RecordingCanvas canvas = new RecordingCanvas();
        chart.draw(canvas);
        // The first horizontal line starts at x 0 at the height of the 10,000 default goal; only
        // the part before '-' is compared, so its length is not checked.
        String top = canvas.mLines.get(0);
        assertEquals(top.substring(0, top.indexOf('-')), "0," + chart.calculateLineHeigth(10000));
    }

    /** On low and extra-extra-high density screens the bars stand side by side on the screen. */
    @Test
    public void chartSpreadsTheBarsOnOtherDensities() {
        for (String screen : new String[] {"w320dp-h426dp-ldpi", "w360dp-h640dp-xxhdpi"}) {
            // Each qualifier set changes the screen size and density for the chart built next.
            RuntimeEnvironment.setQualifiers(screen);
            WeekChart chart = new WeekChart(mApp, null);
            // Bar x positions must rise strictly from day to day, and the last one must lie left
            // of the screen's right edge.
            for (int i = 1; i < 7; i++) {
                assertTrue(screen + " bar " + i,
                        chart.getBarXPosition(i) > chart.getBarXPosition(i - 1));
            }
            assertTrue(screen, chart.getBarXPosition(6)
                    < mApp.getResources().getDisplayMetrics().widthPixels);
        }
    }

    /** Starts the app as the launcher does and waits until it has loaded today's data. */
    static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Clears earlier broadcasts so that one left by a previous launch cannot satisfy the wait
        // below.
        shadowOf(app).clearBroadcastIntents();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms that the launcher intent for the package points at MainActivity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The loader ends by announcing the stored steps, or asking the running counter for them.
        String last = SharedPreferencesHelper.getStepCounterStatus() ? REFRESH : NOTIFYSTEPS;
        TestSupport.waitFor("today's data", () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> last.equals(i.getAction())));
        return controller;
    }

    static void close(ActivityController<MainActivity> controller) {
        // Takes the activity through pause, stop and destroy, in the order Android does.
        controller.pause().stop().destroy();
    }

    static void skipDisclaimer() {
        // commit writes synchronously, so the flag is stored before the activity reads it at
        // launch.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("show_disclaimer", false).commit();
    }

    static String text(View view) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView)view).getText().toString();
    }

    /** Stores the steps and walking time of the day that lies the given days before today. */
    static void storeSteps(int daysAgo, int steps, int seconds) {
        Calendar day = Calendar.getInstance();
        // Adding a negative DAY_OF_YEAR rolls back across months and years: one day before January
        // 1 is December 31 of the year before.
        day.add(Calendar.DAY_OF_YEAR, -daysAgo);
        // Calendar months start at 0, so +1 gives the 1-based month passed on; the steps are
        // stored for the given date, whatever the method's name says.
        DailyData.setStepsForToday(steps, day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
                day.get(Calendar.DAY_OF_MONTH), seconds);
    }

    private static AlertDialog disclaimer(MainActivity activity) {
        // The disclaimer is dialog id 1 and may not exist right after launch, so the test polls
        // for it.
        TestSupport.waitFor("the disclaimer", () -> shadowOf(activity).getDialogById(1) != null);
        AlertDialog dialog = (AlertDialog)shadowOf(activity).getDialogById(1);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The activity's thread that loads the goals and the week. */
    private static Thread loader(MainActivity activity) throws ReflectiveOperationException {
        // MainActivity keeps its loader in the private field tLoadDayData; reflection reads it so
        // tests can join the thread.
        Field field = MainActivity.class.getDeclaredField("tLoadDayData");
        field.setAccessible(true);
        return (Thread)field.get(activity);
    }

    private static View button(MainActivity activity) {
        return activity.findViewById(R.id.main_header_switch_counter_status_button);
    }

    private void assertCounter(MainActivity activity, boolean on, int message) {
        assertEquals(on, SharedPreferencesHelper.getStepCounterStatus());
        // Notification id 1 is the counter's; its text, its ongoing flag and the button icon must
        // all match the on or off state.
        Notification notification = shadowOf((NotificationManager)mApp
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(mApp.getString(message),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(on, (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(on ? R.drawable.header_button_pause : R.drawable.header_button_rec,
                shadowOf(((ImageView)button(activity)).getDrawable()).getCreatedFromResId());
    }

    /** Sends the steps as the service does and returns the anim that the guy plays. */
    private static int guyAfter(MainActivity activity, int steps, boolean moving) {
        // Sent through the activity so its registered receiver gets it; idling the main looper
        // delivers it before the drawable is read.
        activity.sendBroadcast(new Intent(NOTIFYSTEPS).putExtra("steps", steps)
                .putExtra("movement", moving));
        shadowOf(Looper.getMainLooper()).idle();
        ImageView guy = (ImageView)activity.findViewById(R.id.main_walking_guy_image);
        // The resource id the guy's drawable was created from tells which animation plays.
        return shadowOf(guy.getDrawable()).getCreatedFromResId();
    }

    /** Keeps the texts and the lines drawn on it. */
    private static final class RecordingCanvas extends Canvas {
        /**
         * Every drawn text in drawing order, so the chart's day names are the last seven.
         */
        final List<String> mTexts = new ArrayList<>();

        /**
         * Horizontal lines only, as "x,y-x2" with coordinates truncated to int.
         */
        final List<String> mLines = new ArrayList<>();

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            mTexts.add(text);
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            // Only lines with equal start and end y are kept.
            if (startY == stopY) {
                mLines.add((int)startX + "," + (int)startY + "-" + (int)stopX);
            }
        }
    }
}
