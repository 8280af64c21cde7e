/*
 * Follows the home-screen widget from placement to removal. Step rows are seeded for today,
 * yesterday and a day a week back. The shadow AppWidgetManager then places the widget, which
 * starts WidgetService, and AppWidgetActivity is run as the configure step. The service is built
 * from the captured start intent, and the widget's RemoteViews are read back with getViewFor to
 * check texts, bar drawables and the week labels. Broadcasts, clicks on the widget's views and a
 * second placement are then checked against the services and activities they start or stop. The
 * locale is chosen so that today is not the week's first day.
 */
package com.sonyericsson.androidapp.walkmate.view.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.androidapp.walkmate.TestSupport;
import com.sonyericsson.androidapp.walkmate.activity.R;
import com.sonyericsson.androidapp.walkmate.persistence.DailyData;
import com.sonyericsson.androidapp.walkmate.service.PedometerService;
import com.sonyericsson.androidapp.walkmate.service.WidgetService;
import com.sonyericsson.androidapp.walkmate.utils.DateUtils;
import com.sonyericsson.androidapp.walkmate.view.main.AppWidgetActivity;
import com.sonyericsson.androidapp.walkmate.view.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Locale;

/**
 * Job 13, the home-screen widget: placed and enabled by the home screen, filled by
 * WidgetService, its switch and its body tapped, a second widget refused and the last one removed.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Locale mLocale = Locale.getDefault();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager mWidgets;
    private int mWidgetId;

    @Before
    public void setUp() {
        TestSupport.resetAppState();
        // A week order (Sunday or Monday first, numbers as "3,000") in which today is not the
        // first day, so an earlier day shows too.
        Locale.setDefault(Locale.US);
        // Under US ordering, Sunday is index 0. UK ordering starts on Monday, which moves Sunday
        // to index 6, so today - 1 is always a day of this week.
        if (DateUtils.getTodayIndex() == 0) {
            Locale.setDefault(Locale.UK);
        }
        mWidgets = shadowOf(AppWidgetManager.getInstance(mApp));
    }

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
    }

    /** Guards the widget from its placing to its removal. */
    @Test
    public void widgetShowsTheWeekAndSwitchesTheCounter() {
        DailyData.getConnection(mApp);
        Calendar day = Calendar.getInstance();
        // Today gets 3000 steps, under its 10000 goal.
        store(day, 3000);
        day.add(Calendar.DATE, -1);
        // Yesterday gets 12000 steps, over its goal. This day sets the scale.
        store(day, 12000);
        // A week ago: outside this week, so it lifts no scale.
        day.add(Calendar.DATE, -6);
        store(day, 40000);

        // The home screen places the widget and runs its configure activity.
        mWidgetId = mWidgets.createWidget(AppWalkmateWidget.class, R.layout.new_widget);
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(WidgetService.class.getName(), started.getComponent().getClassName());
        ActivityController<AppWidgetActivity> configure = configure(mWidgetId);
        // The configure activity accepts this first widget and returns its id.
        assertEquals(Activity.RESULT_OK, shadowOf(configure.get()).getResultCode());
        assertEquals(mWidgetId, shadowOf(configure.get()).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        configure.destroy();

        ServiceController<WidgetService> service =
                Robolectric.buildService(WidgetService.class, started).create();
        int today = DateUtils.getTodayIndex();
        TestSupport.waitFor("steps", () -> "3,000".equals(text(R.id.steps_value)));
        // The goal of 10000 is lifted by yesterday's 12000, rounded up to the next multiple of
        // 5000: 15000, with 7500 at the halfway mark.
        assertScale("7,500", "15,000");
        assertBar(today - 1, R.drawable.green_06);
        assertBar(today, R.drawable.white_02);
        // Index 6 is a later day only when today is not the last; it is then checked as an empty
        // bar.
        if (today < 6) {
            assertBar(6, R.drawable.blue_00);
        }
        // US ordering starts on Sunday and UK ordering on Monday. The label views are positional,
        // so the "sunday" view shows "Mon" in UK order.
        boolean sundayFirst = Locale.getDefault().equals(Locale.US);
        assertEquals(sundayFirst ? "Sun" : "Mon", text(R.id.widget_weekday_sunday));
        assertEquals(sundayFirst ? "Sat" : "Sun", text(R.id.widget_weekday_saturday));

        // The counter's step broadcast: today passes its goal and lifts the scale.
        mApp.sendBroadcast(new Intent(
                "com.sonyericsson.androidapp.walkmate.action.WIDGET_TIMED_REFRESH")
                .putExtra("steps", 16000));
        TestSupport.waitFor("new steps", () -> "16,000".equals(text(R.id.steps_value)));
        assertScale("10,000", "20,000");
        assertBar(today, R.drawable.green_06);

        // The switch starts the counter, then stops it.
        view(R.id.widget_changedata_switch).performClick();
        // Running the looper for 100 ms lets the click's work start the service before it is
        // checked.
        TestSupport.runFor(100);
        assertEquals(PedometerService.class.getName(),
                shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        assertImage(R.id.widget_changedata_switch, R.drawable.widget_button_pause_normal);
        view(R.id.widget_changedata_switch).performClick();
        TestSupport.runFor(100);
        assertEquals(PedometerService.class.getName(),
                shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
        assertImage(R.id.widget_changedata_switch, R.drawable.widget_button_rec_normal);

        // Tapping the widget opens the main screen.
        view(R.id.widget_l_mainlayout).performClick();
        // Tapping the body sends an ACTION_MAIN intent for MainActivity.
        Intent main = shadowOf(mApp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, main.getAction());

        // A second widget is refused.
        int second = mWidgets.createWidget(AppWalkmateWidget.class, R.layout.new_widget);
        configure = configure(second);
        // Any widget after the first is refused with RESULT_CANCELED and a toast.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(configure.get()).getResultCode());
        assertEquals(mApp.getString(R.string.WM_TOAST_WIDGET), ShadowToast.getTextOfLatestToast());
        configure.destroy();

        // Removing the last widget stops the service.
        mWidgets.getAppWidgetProviderFor(mWidgetId).onReceive(mApp,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertEquals(WidgetService.class.getName(),
                shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }

    private static void store(Calendar day, int steps) {
        // The calendar's instant is turned into a date triple, stored with 0 walking seconds and
        // the 10000 goal used throughout.
        int[] date = DateUtils.convertMillisToDate(day.getTimeInMillis());
        DailyData.setStepsForToday(steps, date[0], date[1], date[2], 0);
        DailyData.setDailyGoal(date, 10000);
    }

    private ActivityController<AppWidgetActivity> configure(int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(AppWidgetActivity.class, intent).create();
    }

    private View view(int id) {
        return mWidgets.getViewFor(mWidgetId).findViewById(id);
    }

    private String text(int id) {
        return ((TextView)view(id)).getText().toString();
    }

    private void assertScale(String half, String maximum) {
        assertEquals("0", text(R.id.widget_zero_scale_value));
        assertEquals(half, text(R.id.widget_first_scale_value));
        assertEquals(maximum, text(R.id.widget_second_scale_value));
    }

    /**
     * Bar views by week position. The ids carry day names, but index 0 is the week's first day in
     * the current locale.
     */
    private static final int[] BARS = {R.id.widget_weekbar_sunday, R.id.widget_weekbar_monday,
        R.id.widget_weekbar_tuesday, R.id.widget_weekbar_wednesday,
        R.id.widget_weekbar_thursday, R.id.widget_weekbar_friday, R.id.widget_weekbar_saturday};

    private void assertBar(int index, int drawable) {
        assertImage(BARS[index], drawable);
    }

    private void assertImage(int id, int drawable) {
        ImageView image = (ImageView)view(id);
        // The drawable is identified by the resource id it was created from.
        assertEquals(drawable, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}
