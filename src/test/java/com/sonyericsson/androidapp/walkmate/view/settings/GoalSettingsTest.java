/*
 * Checks that choosing the weekly goal type and a weekly value in Settings reaches every place it
 * is shown, on a 360x640 dp hdpi screen drawn with native graphics. The run records 9000 steps for
 * today, creates a home-screen widget and its WidgetService, opens the main screen, goes to
 * Settings through the menu and sets 56000 on the weekly wheel. Pausing Settings triggers the
 * save; the main screen's tiles and the widget update asynchronously, so both are polled with
 * TestSupport.waitFor. Then the stored daily, weekly and monthly goals, the saved goal type, the
 * week chart's goal line and the widget's colour for today are checked.
 */
package com.sonyericsson.androidapp.walkmate.view.settings;

import static com.sonyericsson.androidapp.walkmate.view.settings.Screens.description;
import static com.sonyericsson.androidapp.walkmate.view.settings.Screens.ok;
import static com.sonyericsson.androidapp.walkmate.view.settings.Screens.open;
import static com.sonyericsson.androidapp.walkmate.view.settings.Screens.pick;
import static com.sonyericsson.androidapp.walkmate.view.settings.Screens.tile;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.sonyericsson.androidapp.walkmate.TestSupport;
import com.sonyericsson.androidapp.walkmate.activity.R;
import com.sonyericsson.androidapp.walkmate.persistence.DailyData;
import com.sonyericsson.androidapp.walkmate.persistence.GoalsData;
import com.sonyericsson.androidapp.walkmate.service.WidgetService;
import com.sonyericsson.androidapp.walkmate.utils.DateUtils;
import com.sonyericsson.androidapp.walkmate.view.main.MainActivity;
import com.sonyericsson.androidapp.walkmate.view.main.WeekChart;
import com.sonyericsson.androidapp.walkmate.view.picker.PickerView;
import com.sonyericsson.androidapp.walkmate.view.widget.AppWalkmateWidget;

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
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Job 10: the goal type and its value chosen in Settings are stored for today and announced; the
 * main screen's goal tiles and goal line and the home-screen widget follow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
// The week chart is drawn here; under the legacy graphics its own drawing cache recurses.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoalSettingsTest {

    /** The widget's day labels, Sunday first, as WidgetService indexes them by today's index. */
    private static final int[] DAY_LABELS = {R.id.widget_weekday_sunday,
            R.id.widget_weekday_monday, R.id.widget_weekday_tuesday,
            R.id.widget_weekday_wednesday, R.id.widget_weekday_thursday,
            R.id.widget_weekday_friday, R.id.widget_weekday_saturday};

    @Before
    public void setUp() {
        // Clears stored app state before each run so data saved by another test cannot change the
        // expected numbers.
        TestSupport.resetAppState();
    }

    /** A weekly goal of 56000 makes 8000 a day and 224000 a month, everywhere it is shown. */
    @Test
    public void weeklyGoalReachesMainScreenAndWidget() {
        // The connection is opened on the application before the static DailyData calls that
        // follow.
        DailyData.getConnection(RuntimeEnvironment.getApplication());
        int[] today = DateUtils.getDateToday();
        // 9000 steps is under the starting daily goal of 10,000 but over the new 8000, which is
        // why today's widget colour changes later.
        DailyData.setStepsForToday(9000, today[0], today[1], today[2], 3600);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(
                RuntimeEnvironment.getApplication()));
        // The returned id is what the widget's views are looked up by.
        int widgetId = widgets.createWidget(AppWalkmateWidget.class, R.layout.new_widget);
        ServiceController<WidgetService> widgetService =
                Robolectric.buildService(WidgetService.class).create();
        // DAY_LABELS is indexed by today's index, so this is today's label in the widget.
        TextView todayLabel = (TextView)widgets.getViewFor(widgetId)
                .findViewById(DAY_LABELS[DateUtils.getTodayIndex()]);
        // The first colour is the one shown before today's steps reach the goal.
        TestSupport.waitFor("widget", () -> todayLabel.getCurrentTextColor()
                == Color.parseColor("#AAAAAA"));
        // The weekly goal tile in the middle: distance, daily, weekly, monthly in sight.
        ActivityController<MainActivity> main = Screens.startMain(5);
        // Tile 4 holds the daily goal, 10,000 before any change.
        assertEquals("10,000", tile(main.get(), 4));

        ActivityController<SettingsActivity> settings = Screens.openSettings(main);
        Activity activity = settings.get();
        // Option 1 of the goal-type dialog is Weekly; the same 1 is later read back as
        // last_goal_type_set.
        pick(activity, R.id.settings_type_of_goal, 1);
        assertEquals("Weekly", description(activity, R.id.settings_type_of_goal));
        assertEquals("70,000 steps", description(activity, R.id.settings_walk_goal));
        // The weekly wheel counts 7000 steps a row: row 9 is 70000, row 7 is 56000.
        AlertDialog dialog = open(activity, R.id.settings_walk_goal);
        PickerView wheel = (PickerView)dialog.findViewById(R.id.picker);
        // The wheel opens on row 9, which matches the 70,000 shown in the row.
        assertEquals(9, wheel.getSelectedItem());
        // Row 7 is (7 + 1) × 7000 = 56000.
        wheel.setCurrentItem(7);
        // ok() runs the looper, so the listener has updated the row's description before it is
        // read.
        ok(dialog);
        assertEquals("56,000 steps", description(activity, R.id.settings_walk_goal));

        // Leaving Settings is what saves the goal; the main screen refreshes later, hence the
        // wait.
        settings.pause();
        // 56000 / 7 = 8000 a day.
        TestSupport.waitFor("goal tiles", () -> "8,000".equals(tile(main.get(), 4)));
        assertEquals("56,000", tile(main.get(), 5));
        // 4 × 56000 = 224000 for the month.
        assertEquals("224,000", tile(main.get(), 6));
        WeekChart chart = (WeekChart)main.get().findViewById(R.id.main_weekchart);
        // A delta of 0 demands the goal line sit exactly at the height the chart computes for
        // 8000.
        assertEquals(chart.calculateLineHeigth(8000), goalLineY(chart), 0);
        assertEquals(8000, DailyData.findDailyGoalByDate(today));
        assertEquals(56000, GoalsData.findWeeklyGoalByDate(today));
        assertEquals(224000, GoalsData.findMonthlyGoalByDate(today));
        // The default of 0 makes a missing key fail, since the expected type is 1.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt("last_goal_type_set", 0));
        // 9000 steps today reach the new daily goal: the widget shows today in green.
        TestSupport.waitFor("widget", () -> todayLabel.getCurrentTextColor()
                == Color.parseColor("#65BB10"));

        settings.stop().destroy();
        // Main was stopped by openSettings, so it is restarted before being taken through to
        // destroy.
        main.restart().resume().pause().stop().destroy();
        // The widget takes the main screen's last status broadcast before it goes.
        TestSupport.runFor(0);
        // The service is destroyed only after the final broadcast has been delivered.
        widgetService.destroy();
    }

    /** The height at which the chart draws its goal line. */
    private static float goalLineY(WeekChart chart) {
        // A one-slot array lets the anonymous Canvas report back; -1 remains if no goal line is
        // drawn.
        float[] y = {-1};
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(),
                Bitmap.Config.ARGB_8888);
        // Only drawLine is overridden; every other drawing call still goes to the bitmap.
        chart.draw(new Canvas(bitmap) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY,
                    Paint paint) {
                // The goal line is picked out by its paint colour; if several lines match, the
                // last one drawn wins.
                if (paint.getColor() == Color.argb(50, 0, 255, 0)) {
                    y[0] = startY;
                }
            }
        });
        return y[0];
    }
}
