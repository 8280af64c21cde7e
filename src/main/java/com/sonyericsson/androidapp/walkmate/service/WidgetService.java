/*
 * Keeps the app's home-screen widgets in line with today's step count, the week's per-day steps
 * and goals, and the step counter on/off state. One broadcast receiver, registered in onCreate,
 * updates the shared fields (mWeekData, mTodayIndex, mStepCounterStatus and the scale held in
 * mChart) for each action it knows, and then always asks for a widget refresh. updateAllWidgets
 * posts work to mHandler. That work builds one RemoteViews from the current fields through
 * getRemoteViews and pushes it to every widget instance. Touching the widget's switch also starts
 * or stops PedometerService.
 */
package com.sonyericsson.androidapp.walkmate.service;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.sonyericsson.androidapp.walkmate.activity.R;
import com.sonyericsson.androidapp.walkmate.persistence.DailyData;
import com.sonyericsson.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.sonyericsson.androidapp.walkmate.utils.DateUtils;
import com.sonyericsson.androidapp.walkmate.utils.ThemeSelector;
import com.sonyericsson.androidapp.walkmate.view.main.MainActivity;
import com.sonyericsson.androidapp.walkmate.view.widget.AppWalkmateWidget;
import com.sonyericsson.androidapp.walkmate.view.widget.WidgetWeekChart;

import java.text.NumberFormat;
import java.util.Calendar;

/**
 * Updates step data and step counter status shown in the widgets.
 */
public class WidgetService extends Service {

    /**
     * Extra set when the step counter switch is touched on the widget.
     * It makes the pedometer service start or stop.
     */
    public static final String FLAG_LAUNCH_SERVICE = "FLAG_LAUNCH_SERVICE";

    /**
     * Holds the week data and the scale maximum that the bar heights and scale labels are measured
     * against; onDestroy sets it to null.
     */
    private WidgetWeekChart mChart; // simple handling bar graph data
    /** Runs the delayed widget work; onDestroy drops what is still queued. */
    private final Handler mHandler = new Handler();
    /**
     * Positional view slots: index i pairs with row i of mWeekData and entry i of the week-name
     * array, so the day name shown in a slot comes from that array, not from the ID's name.
     */
    private final int[] mWeekDayLabels = { R.id.widget_weekday_sunday,
            R.id.widget_weekday_monday, R.id.widget_weekday_tuesday,
            R.id.widget_weekday_wednesday, R.id.widget_weekday_thursday,
            R.id.widget_weekday_friday, R.id.widget_weekday_saturday };
    /**
     * Bar image slots, indexed the same way as mWeekDayLabels.
     */
    private final int[] mWeekDayBars = { R.id.widget_weekbar_sunday,
            R.id.widget_weekbar_monday, R.id.widget_weekbar_tuesday,
            R.id.widget_weekbar_wednesday, R.id.widget_weekbar_thursday,
            R.id.widget_weekbar_friday, R.id.widget_weekbar_saturday };
    /**
     * One row per weekday slot: column 0 holds steps and column 1 holds that day's goal.
     * loadWeekData fills it, and onCreate calls that before any widget is built.
     */
    private int[][] mWeekData;
    private NumberFormat mNumberFormatter;

    /**
     * Chooses the pause or rec image on the switch, and decides whether a switch touch stops or
     * starts the pedometer.
     */
    private boolean mStepCounterStatus = false;
    /**
     * Also marks the last slot drawn with data; slots after it are painted as empty.
     */
    private int mTodayIndex = 0; // index of today in the week data
    /**
     * Builds the whole widget from the current fields. It runs only inside the runnable posted by
     * updateAllWidgets and needs mWeekData already loaded.
     */
    private RemoteViews getRemoteViews() {
        RemoteViews view = new RemoteViews(getPackageName(),
                R.layout.new_widget);

        // touch layout. will go MainActivity
        Intent onTouchIntent = new Intent(this, MainActivity.class);
        onTouchIntent.setAction(Intent.ACTION_MAIN);
        onTouchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent for this activity intent, so each
        // rebuild installs a fresh one.
        PendingIntent onTouchPendingIntent = PendingIntent.getActivity(this, 0,
                onTouchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        view.setOnClickPendingIntent(R.id.widget_l_mainlayout,
                onTouchPendingIntent);

        // touch button, It will turn on/off step counter.
        Intent changeDataIntent = new Intent(
                "com.sonyericsson.androidapp.walkmate.widget.action.WIDGET_STEP_COUNTER_STATUS_SWITCH_ACTION");
        // The receiver toggles the pedometer only when this extra is true; the same action without
        // it only flips the stored status.
        changeDataIntent.putExtra(FLAG_LAUNCH_SERVICE, true);
        PendingIntent changeDataSwitchPending = PendingIntent.getBroadcast(
                this, 0, changeDataIntent, 0);
        view.setOnClickPendingIntent(R.id.widget_changedata_switch,
                changeDataSwitchPending);

        // change text color
        view.setTextColor(R.id.steps_value,
                ThemeSelector.getAccentColor(this));
        // Today's count is column 0 of the row at mTodayIndex.
        view.setTextViewText(R.id.steps_value, mNumberFormatter
                .format(mWeekData[mTodayIndex][0]));

        // select today step counter status.
        if (mStepCounterStatus == true) {
            view.setInt(R.id.widget_changedata_switch, "setImageResource",
                    R.drawable.widget_button_pause_normal);
        } else {
            view.setInt(R.id.widget_changedata_switch, "setImageResource",
                    R.drawable.widget_button_rec_normal);
        }
        // update scale
        updateScale(view);
        // paint bar. width data
        paintWeekBars(view);
        // display day .
        paintWeekDays(view);

        return view;
    }

    /**
     * Every branch falls through to updateAllWidgets at the end. ACTION_APPWIDGET_UPDATE is
     * registered but has no branch, so it only triggers that refresh.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        /**
         * Handles intents arriving to this service
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {

            String currentAction = intent.getAction();
            if (currentAction.equals("com.sonyericsson.androidapp.walkmate.action.WIDGET_TIMED_REFRESH")) {
                int currentSteps = intent.getIntExtra(PedometerService.STEPS,
                        0);
                // Today's steps go into both mWeekData and the chart. The scale is recomputed only
                // once the count reaches the current maximum, so it grows with the steps without a
                // rescale on every refresh.
                mWeekData[mTodayIndex][0] = currentSteps;
                mChart.updateStepsToday(currentSteps);
                if (currentSteps >= mChart.getScaleMaximum()) {
                    mChart.calculateScale();
                }
            } else if (currentAction
                    .equals("com.sonyericsson.androidapp.walkmate.action.NOTIFY_GOAL_CHANGED")) {

                int[] todayDate = DateUtils.getDateToday();
                // Only today's goal is read again; other days keep the goals from the last load.
                // The chart then gets the data and a new scale, because goals live in the same
                // array.
                mWeekData[mTodayIndex][1] = DailyData
                        .findDailyGoalByDate(todayDate);
                mChart.setWeekData(mWeekData);
                mChart.calculateScale();
            } else if (currentAction
                    .equals(Intent.ACTION_CONFIGURATION_CHANGED)
                    || currentAction.equals("com.sonyericsson.androidapp.walkmate.action.NOTIFY_DATE_CHANGED")
                    || currentAction.equals(Intent.ACTION_DATE_CHANGED)) {
                // Full reload. loadWeekData itself sends a WIDGET_TIMED_REFRESH broadcast, which
                // comes back through the first branch with today's steps.
                loadWeekData();
            } else if (currentAction.equals(Intent.ACTION_TIME_TICK)
                    || currentAction.equals(Intent.ACTION_TIME_CHANGED)) {

                int todayIndex = DateUtils.getTodayIndex();

                // The minute tick reloads only when the weekday slot changes, for example when
                // midnight moves today from index 2 to 3.
                if (mTodayIndex != todayIndex) {
                    mTodayIndex = todayIndex;
                    loadWeekData();
                }
            } else if (currentAction
                    .equals("com.sonyericsson.androidapp.walkmate.action.NOTIFY_WIDGET_COUNTER_STATUS_CHANGE_ACTION")) {
                mStepCounterStatus = intent
                        .getBooleanExtra(
                                "step_counter_status",
                                false);
            } else if (currentAction
                    .equals("com.sonyericsson.androidapp.walkmate.widget.action.WIDGET_STEP_COUNTER_STATUS_SWITCH_ACTION")) {
                boolean flag = intent.getBooleanExtra(FLAG_LAUNCH_SERVICE,
                        false);
                if (flag) {
                    // Passes the status before it flips: true stops the pedometer and false starts
                    // it. The flag at 155 flips whether or not the extra was set.
                    changeCounterStatus(mStepCounterStatus);
                }
                mStepCounterStatus = !mStepCounterStatus;
            }
            updateAllWidgets();
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the formatter for the new locale, so the widget's numbers follow it, with the
        // same one fraction digit as in onCreate.
        mNumberFormatter = NumberFormat.getInstance(newConfig.locale);
        mNumberFormatter.setMaximumFractionDigits(1);
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                loadWeekData();

                updateAllWidgets();

            }
        }, 100);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before getStepCounterStatus, which reads through this helper.
        SharedPreferencesHelper.prepare(this);
        // The chart and the database connection are set up before loadWeekData at 213, which uses
        // both.
        mChart = new WidgetWeekChart();
        mNumberFormatter = NumberFormat.getInstance();
        mNumberFormatter.setMaximumFractionDigits(1);
        // get step counter status from sharedPreferences helper
        mStepCounterStatus = SharedPreferencesHelper.getStepCounterStatus();

        // get database
        DailyData.getConnection(getBaseContext());

        // Each action gets its own filter, all pointing to the same receiver. Registering before
        // loadWeekData lets the refresh broadcast it sends come back to mReceiver and paint the
        // widgets.
        registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));
        registerReceiver(mReceiver, new IntentFilter(
                "com.sonyericsson.androidapp.walkmate.action.NOTIFY_GOAL_CHANGED"));
        registerReceiver(mReceiver, new IntentFilter(
                AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        registerReceiver(mReceiver, new IntentFilter(
                "com.sonyericsson.androidapp.walkmate.action.NOTIFY_DATE_CHANGED"));
        registerReceiver(mReceiver, new IntentFilter(
                 Intent.ACTION_DATE_CHANGED));
        registerReceiver(
                mReceiver,
                new IntentFilter(
                        "com.sonyericsson.androidapp.walkmate.action.NOTIFY_WIDGET_COUNTER_STATUS_CHANGE_ACTION"));
        registerReceiver(
                mReceiver,
                new IntentFilter(
                        "com.sonyericsson.androidapp.walkmate.widget.action.WIDGET_STEP_COUNTER_STATUS_SWITCH_ACTION"));
        registerReceiver(mReceiver, new IntentFilter(
                "com.sonyericsson.androidapp.walkmate.action.WIDGET_TIMED_REFRESH"));

        loadWeekData();
        // the step counter is on, start the pedometer
        if (mStepCounterStatus == true) {
            // When the stored status says the counter is on, the pedometer is started so that the
            // service matches the switch image.
            startService(new Intent(this, PedometerService.class));
        }

    }

    @Override
    public  void onDestroy() {
        // Queued widget work would otherwise run against the released chart.
        mHandler.removeCallbacksAndMessages(null);
        mChart = null;
        // All registrations share this one receiver instance, so a single unregister removes every
        // filter.
        unregisterReceiver(mReceiver);

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent i) {
        // Returning null means the service cannot be bound; it is only started.
        return null;
    }

    /**
     * Stops the pedometer service if it is running, otherwise starts it.
     */
    private void changeCounterStatus(boolean isServiceRunning) {

        Intent service = new Intent(this, PedometerService.class);

        if (isServiceRunning) {
            stopService(service);
        } else {
            startService(service);
        }
    }

    /**
     * Reloads the last week from DailyData, recomputes the scale, then broadcasts today's steps.
     * Today's index is read again at 256 for that extra.
     */
    private void loadWeekData() {
        mTodayIndex = DateUtils.getTodayIndex();
        mWeekData = DailyData.getStepsForLastWeek();
        mChart.setWeekData(mWeekData);
        mChart.calculateScale();
        Intent intent = new Intent("com.sonyericsson.androidapp.walkmate.action.WIDGET_TIMED_REFRESH");
        intent.putExtra(PedometerService.STEPS,
                mWeekData[DateUtils.getTodayIndex()][0]);
        sendBroadcast(intent);
    }

    /**
     * Picks the week-name array by the first day of the week, then colours each label. Days up to
     * today whose steps reach the goal get one colour, days up to today below the goal get
     * another, and later days a third. For example, 8000 steps against a 7500 goal gets the first
     * colour.
     */
    private void paintWeekDays(RemoteViews currentView) {
        String[] weekNames = getResources().getStringArray(
                DateUtils.getFirstDayOfWeek() == Calendar.SUNDAY ? R.array.su_sat_week_names_array
                        : R.array.mo_su_week_names_array);
        // The chosen name array must have at least seven entries.
        for (int i = 0; i < 7; i++) {
            currentView.setTextViewText(mWeekDayLabels[i], weekNames[i]);
            if (i <= mTodayIndex) {
                if (mWeekData[i][0] >= mWeekData[i][1]) {
                    currentView.setTextColor(mWeekDayLabels[i],
                            Color.parseColor("#65BB10"));
                } else {
                    currentView.setTextColor(mWeekDayLabels[i],
                            Color.parseColor("#AAAAAA"));
                }
            } else {
                currentView.setTextColor(mWeekDayLabels[i],
                        Color.parseColor("#012832"));
            }
        }
    }

    private void paintWeekBars(RemoteViews currentView) {
        for (int i = 0; i < 7; i++) {
            // Days after today always get blue_00, whatever their row holds.
            if (i <= mTodayIndex) {
                currentView
                        .setImageViewResource(
                                mWeekDayBars[i],
                                getBarGraphicResource(mWeekData[i][0],
                                        mWeekData[i][0] >= mWeekData[i][1]));
            } else {
                currentView.setImageViewResource(mWeekDayBars[i],
                        R.drawable.blue_00);
            }
        }
    }

    /**
     * Turns steps into a percentage of the chart maximum and picks one of eight bar heights, in
     * the green set when the goal is reached and the white set when not. For example, a maximum of
     * 10000 with 3500 steps gives 35, which falls in the up-to-44 band and returns white_03 or
     * green_03. 150 steps give 1.5, below 2, so the result is the _00 image.
     */
    private int getBarGraphicResource(final int steps, boolean reachedGoal) {
        float perc = (((float) steps) * 100) / mChart.getScaleMaximum();
        return (perc < 2 ? (reachedGoal ? R.drawable.green_00
                : R.drawable.white_00)
                : (perc <= 16 ? (reachedGoal ? R.drawable.green_01
                        : R.drawable.white_01)
                        : (perc <= 30 ? (reachedGoal ? R.drawable.green_02
                                : R.drawable.white_02)
                                : (perc <= 44 ? (reachedGoal ? R.drawable.green_03
                                        : R.drawable.white_03)
                                        : (perc <= 58 ? (reachedGoal ? R.drawable.green_04
                                                : R.drawable.white_04)
                                                : (perc <= 72 ? (reachedGoal ? R.drawable.green_05
                                                        : R.drawable.white_05)
                                                        : (perc <= 86 ? (reachedGoal ? R.drawable.green_06
                                                                : R.drawable.white_06)
                                                                : (reachedGoal ? R.drawable.green_07
                                                                        : R.drawable.white_07))))))));
    }

    /**
     * Writes the three axis labels 0, half the maximum and the maximum through the locale
     * formatter. A maximum of 10000 gives 0, 5000 and 10000, with locale grouping.
     */
    private void updateScale(RemoteViews currentView) {
        float maxScale = mChart.getScaleMaximum();
        currentView.setTextViewText(R.id.widget_zero_scale_value,
                mNumberFormatter.format(0));

        currentView.setTextViewText(R.id.widget_second_scale_value,
                mNumberFormatter.format(maxScale));
        currentView.setTextViewText(R.id.widget_first_scale_value,
                mNumberFormatter.format(maxScale / 2));
    }

    /**
     * Update all widgets
     */
    private void updateAllWidgets() {

        final ComponentName widgetComponent = new ComponentName(this,
                AppWalkmateWidget.class);
        final AppWidgetManager manager = AppWidgetManager.getInstance(this);

        // the views are built and pushed on the handler's message queue
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                RemoteViews view = getRemoteViews();
                // One view object is sent to every widget. The IDs are read when the runnable
                // runs, so widgets added after the post are also updated.
                for (int widgetId : manager.getAppWidgetIds(widgetComponent)) {
                    manager.updateAppWidget(widgetId, view);
                }
            }
        });
    }
}
