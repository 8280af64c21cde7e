/*
 * Shows a month-by-month history of walking steps: a chart of each day's steps, plus the selected
 * day's time, distance, CO2 and calories, and daily, weekly and monthly goal progress. On create
 * it opens the data sources, sets the shown month to today's and wires the views. It then starts a
 * background thread that reads which months have data, keeps the first and last as navigation
 * bounds, marks each month as not yet loaded and posts a zero-step month change to the UI thread.
 * Month changes call loadMonthData, which shows an empty month, starts a reader that caches the
 * month and calls back, or draws the cached month. The month map and cache are shared between
 * threads under the activity's lock.
 */
package com.sonyericsson.androidapp.walkmate.view.walkhistory;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.androidapp.walkmate.activity.R;
import com.sonyericsson.androidapp.walkmate.persistence.DailyData;
import com.sonyericsson.androidapp.walkmate.persistence.GoalsData;
import com.sonyericsson.androidapp.walkmate.persistence.MonthData;
import com.sonyericsson.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.sonyericsson.androidapp.walkmate.utils.CalculateData;
import com.sonyericsson.androidapp.walkmate.utils.DateUtils;
import com.sonyericsson.androidapp.walkmate.utils.ThemeSelector;
import com.sonyericsson.androidapp.walkmate.utils.WalkingTimer;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * This class is responsible to display the steps taken during the currently chosen month, together
 * with the details of the selected day.
 */
public class WalkHistoryActivity extends Activity {
    private TextView mTvDistance;
    private TextView mTvTime;
    private TextView mTvCo2Saved;
    private TextView mTvCaloriesBurned;
    private TextView mTvDailyCompletion;
    private TextView mTvMonthlyCompletion;
    private TextView mTvCurrentPeriod;
    private ImageButton mNextMonthButton;
    private ImageButton mPreviousMonthButton;
    /**
     * Every use calls get() and checks for null before touching the chart, so each chart step is
     * skipped once the reference is cleared.
     */
    private WeakReference<WalkHistoryChart> mChart;

    /**
     * Keys are the year digits followed by the 1-based month digits. A missing key means the month
     * has no data, -1 means it has data that is not read yet, and any other value is that month's
     * index in mMonthDataArray.
     */
    private final HashMap<String, Integer> mAvailableDataMonths = new HashMap<String, Integer>();
    /**
     * Cache of months read so far. It is only appended to, inside the activity's lock, so stored
     * indexes stay valid.
     */
    private final ArrayList<MonthData> mMonthDataArray = new ArrayList<MonthData>();
    private GregorianCalendar mCalendar;
    private MonthData mCurrentMonthData;

    private WalkProgressBar mDailyProgressBar;
    private WalkProgressBar mWeeklyProgressBar;
    private WalkProgressBar mMonthlyProgressBar;
    private TextView mTvWeeklyCompletion;

    /**
     * Zero-based day index into the month's day rows, as built in onCreate and taken from the
     * chart's selection.
     */
    private int mCurrentDay;
    /**
     * Zero-based like the Calendar month constants; loadMonthData adds one wherever a 1-based
     * month is needed.
     */
    private int mCurrentMonth;
    private int mCurrentYear;
    /**
     * Written by tLoadDataThread from the first and last available-month rows and read in
     * checkNavigationBoundaries.
     */
    private int mMinimumMonth;
    private int mMaximumMonth;
    private int mMinimumYear;
    private int mMaximumYear;
    private NumberFormat mNumberFormatter = NumberFormat.getInstance();
    /**
     * Both are read once in initialize and passed to CalculateData for the distance, CO2 and
     * calorie texts.
     */
    private float mUserWeight = 0;
    private float mStepSize = 0;

    private ImageView mIvLeftDivider;
    private ImageView mIvRightDivider;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Set the Theme
        ThemeSelector.setTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.walk_history);

        // Get the database connection for your data
        DailyData.getConnection(this);
        GoalsData.getConnection(this);
        SharedPreferencesHelper.prepare(this);
        int[] today = DateUtils.getDateToday();
        mCurrentYear = today[0];
        // DateUtils.getDateToday is treated as giving year, 1-based month and 1-based day; the
        // month and day are shifted to zero-based for the fields.
        mCurrentMonth = today[1] - 1;
        mCurrentDay = today[2] - 1;
        // GregorianCalendar takes a zero-based month but a 1-based day, so the unshifted today[2]
        // is passed here.
        mCalendar = new GregorianCalendar(mCurrentYear, mCurrentMonth, today[2]);
        initialize();

        // Started only after initialize, so the views exist when the thread's posted
        // changeMonth(0) reaches them. A Thread object can be started once, and onCreate runs once
        // per instance.
        tLoadDataThread.start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Can run again from onDestroy; interrupting a thread that has already finished has no
        // effect.
        freeResources();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        freeResources();
    }

    /**
     * Interrupting the loader stops it from posting its month refresh if it has not yet passed its
     * interrupted check; the chart is then released and told not to draw.
     */
    private void freeResources() {
        try {
            tLoadDataThread.interrupt();
        } catch (NullPointerException e) {
        }
        WalkHistoryChart chart = mChart.get();
        if (chart != null) {
            chart.releaseResources();
            chart.setWillNotDraw(true);
        }
    }

    private void initialize() {
        // Initialize the chart view.
        final WalkHistoryChart chart = (WalkHistoryChart) findViewById(R.id.history_chart);
        mChart = new WeakReference<WalkHistoryChart>(chart);
        // Each touch goes to the chart first, so getSelectedDay in showSelectedDayData already
        // reflects it. Returning true consumes every touch event.
        chart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                chart.handleTouch(event);
                showSelectedDayData();
                return true;
            }
        });

        /*
         * Get the shared preferences values for currentWeight and stepSize. This is required to
         * calculate distance and Calorie values.
         */
        mUserWeight = SharedPreferencesHelper.getUserWeight();
        mStepSize = SharedPreferencesHelper.getStepSize();

        // Initialize the calendar component and its views (buttons, text)

        mTvCurrentPeriod = (TextView) findViewById(R.id.history_current_period);
        // Shows only the month and year of mCalendar; changeMonth sets the same text again after
        // each move.
        mTvCurrentPeriod.setText(android.text.format.DateUtils.formatDateTime(this, mCalendar.getTimeInMillis(),
                android.text.format.DateUtils.FORMAT_SHOW_YEAR | android.text.format.DateUtils.FORMAT_NO_MONTH_DAY));
        mNextMonthButton = (ImageButton) findViewById(R.id.history_next_month_button);
        mPreviousMonthButton = (ImageButton) findViewById(R.id.history_previous_month_button);
        mIvLeftDivider = (ImageView) findViewById(R.id.history_header_left_divider);
        mIvRightDivider = (ImageView) findViewById(R.id.history_header_right_divider);
        mNextMonthButton.setOnClickListener(mOnClickListener);
        mPreviousMonthButton.setOnClickListener(mOnClickListener);

        mTvDistance = (TextView) findViewById(R.id.history_tv_distance);
        mTvTime = (TextView) findViewById(R.id.history_tv_time);
        mTvCo2Saved = (TextView) findViewById(R.id.history_tv_co2_saved);
        mTvCaloriesBurned = (TextView) findViewById(R.id.history_tv_calories_burned);
        mTvDailyCompletion = (TextView) findViewById(R.id.history_tv_daily_completion);
        mTvWeeklyCompletion = (TextView) findViewById(R.id.history_tv_weekly_completion);
        mTvMonthlyCompletion = (TextView) findViewById(R.id.history_tv_month_completion);
        mDailyProgressBar = (WalkProgressBar) findViewById(R.id.history_daily_achievement_progressbar);
        mWeeklyProgressBar = (WalkProgressBar) findViewById(R.id.history_weekly_achievement_progressbar);
        mMonthlyProgressBar = (WalkProgressBar) findViewById(R.id.history_month_achievement_progressbar);
        int accentColor = ThemeSelector.getAccentColor(this);
        mTvCurrentPeriod.setTextColor(accentColor);
        ((TextView) findViewById(R.id.history_distance_label)).setTextColor(accentColor);
        ((TextView) findViewById(R.id.history_time_label)).setTextColor(accentColor);
        ((TextView) findViewById(R.id.history_co2saved_label)).setTextColor(accentColor);
        ((TextView) findViewById(R.id.history_calories_label)).setTextColor(accentColor);
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves both arrows, told apart by comparing the clicked view.
            if (v == mPreviousMonthButton) {
                changeMonth(-1);
            } else if (v == mNextMonthButton) {
                changeMonth(1);
            }
        }
    };

    /**
     * Adds value to the zero-based month and wraps the year, so December (11) plus 1 becomes
     * January (0) of the next year and January minus 1 becomes December of the previous year.
     * mCalendar is set to the first of the new month before loadMonthData, because its empty-month
     * branch sizes the chart from mCalendar. A value of 0 reloads the current month.
     */
    private void changeMonth(final int value) {
        mCurrentMonth += value;
        if (mCurrentMonth > Calendar.DECEMBER) {
            mCurrentMonth = Calendar.JANUARY;
            mCurrentYear++;
        } else if (mCurrentMonth < Calendar.JANUARY) {
            mCurrentMonth = Calendar.DECEMBER;
            mCurrentYear--;
        }
        mCalendar.set(mCurrentYear, mCurrentMonth, 1);
        loadMonthData(mCurrentYear, mCurrentMonth);

        mTvCurrentPeriod.setText(android.text.format.DateUtils.formatDateTime(this, mCalendar.getTimeInMillis(),
                android.text.format.DateUtils.FORMAT_SHOW_YEAR | android.text.format.DateUtils.FORMAT_NO_MONTH_DAY));

        checkNavigationBoundaries();
    }

    private void checkNavigationBoundaries() {
        // The bound fields are passed to GregorianCalendar as its month argument exactly as
        // stored.
        final GregorianCalendar maxCalendar = new GregorianCalendar(mMaximumYear, mMaximumMonth, 1);
        final GregorianCalendar minCalendar = new GregorianCalendar(mMinimumYear, mMinimumMonth, 1);
        final GregorianCalendar baseCalendar = new GregorianCalendar(mCurrentYear, mCurrentMonth, 1);
        baseCalendar.add(Calendar.MONTH, 1);
        // The next arrow and its divider stay visible only while the first day of the following
        // month compares strictly before maxCalendar; Calendar.compareTo returns -1, 0 or 1.
        if (baseCalendar.compareTo(maxCalendar) == -1) {
            mNextMonthButton.setVisibility(View.VISIBLE);
            mIvRightDivider.setVisibility(View.VISIBLE);
        } else {
            mNextMonthButton.setVisibility(View.INVISIBLE);
            mIvRightDivider.setVisibility(View.INVISIBLE);
        }
        // Steps back to the shown month so the previous arrow is visible while that month is at or
        // after minCalendar.
        baseCalendar.add(Calendar.MONTH, -1);
        if (baseCalendar.compareTo(minCalendar) >= 0) {
            mPreviousMonthButton.setVisibility(View.VISIBLE);
            mIvLeftDivider.setVisibility(View.VISIBLE);
        } else {
            mPreviousMonthButton.setVisibility(View.INVISIBLE);
            mIvLeftDivider.setVisibility(View.INVISIBLE);
        }
        baseCalendar.set(mCurrentYear, mCurrentMonth, 1);
    }

    /**
     * Runs on the UI thread. It holds this activity's lock, which the month readers also take,
     * while it reads mAvailableDataMonths and mMonthDataArray.
     */
    private synchronized void loadMonthData(final int year, final int month) {
        // The keys use 1-based months, so zero-based month 11 looks up the year digits followed by
        // "12".
        final int realMonth = month + 1;
        final Integer availableDataIndex = mAvailableDataMonths.get(String.valueOf(year)
                + String.valueOf(realMonth));
        if (availableDataIndex == null) {
            mCurrentMonthData = null;
            final WalkHistoryChart chart = mChart.get();
            if (chart != null) {
                // With no data, the chart gets one zeroed row per day of mCalendar's month, so its
                // length matches the month shown.
                final int[][] monthData = new int[mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)][2];
                chart.setMonthData(monthData, mCurrentYear, mCurrentMonth + 1);
            }
            mMonthlyProgressBar.setCompletion(0);
            mTvMonthlyCompletion.setText("0 / 0 " + getString(R.string.WM_UNIT_STEPS));
            showSelectedDayData();
        } else if (availableDataIndex == -1) {
            // Month data not loaded yet: read it in the background and reload once cached
            final Thread readDataByMonth = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The database read runs outside the lock, so loadMonthData on the UI thread
                    // is not blocked while it runs.
                    final MonthData monthData = DailyData.getHistoryDataByMonth(year, realMonth);
                    // The index of the appended entry is stored so the next call can find it.
                    // When the month was asked for twice, only the first reader to finish
                    // appends its entry.
                    synchronized (WalkHistoryActivity.this) {
                        final String key = String.valueOf(year) + String.valueOf(realMonth);
                        if (mAvailableDataMonths.get(key) == -1) {
                            mMonthDataArray.add(monthData);
                            mAvailableDataMonths.put(key, mMonthDataArray.indexOf(monthData));
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Calling again on the UI thread now finds an index and takes the
                            // display branch, unless the user has moved on to another month.
                            if (year == mCurrentYear && month == mCurrentMonth) {
                                loadMonthData(year, month);
                            }
                        }
                    });
                }
            });
            // The call returns at once; the month is drawn when the posted callback calls
            // loadMonthData again.
            readDataByMonth.start();
        } else {
            // Cached month: the monthly bar and text come from its totals, then each day row is
            // reduced to steps and a goal-met flag for the chart.
            mCurrentMonthData = mMonthDataArray.get(availableDataIndex);
            final int monthCompletion = mCurrentMonthData.getMonthCompletion();
            // getPercentage returns 0 for a zero monthly goal, so an empty goal shows an empty
            // bar.
            mMonthlyProgressBar.setCompletion(getPercentage(mCurrentMonthData.getMonthlyGoal(), monthCompletion));
            mTvMonthlyCompletion.setText(mNumberFormatter.format(monthCompletion) + " / "
                    + mNumberFormatter.format(mCurrentMonthData.getMonthlyGoal()) + " "
                    + getString(R.string.WM_UNIT_STEPS));
            final int[][] valuesArray = mCurrentMonthData.getDayData();
            final int[][] stepsArray = new int[valuesArray.length][2];

            final int[] weekNumberArray = new int[valuesArray.length];

            for (int i = 0; i < valuesArray.length; i++) {
                stepsArray[i][0] = valuesArray[i][MonthData.STEPS];
                // The flag is 1 when steps reach the daily goal. For example, 8000 steps against a
                // goal of 8000 gives 1, while 7999 gives 0.
                stepsArray[i][1] =
                        valuesArray[i][MonthData.STEPS] >= valuesArray[i][MonthData.DAILY_GOAL] ? 1 : 0;
                weekNumberArray[i] = valuesArray[i][MonthData.WEEK_NUMBER];
            }
            final WalkHistoryChart chart = mChart.get();
            if (chart != null) {
                chart.setMonthData(stepsArray, mCurrentYear, mCurrentMonth + 1);
                // The previous day index is reapplied to the newly loaded month before the day
                // details are shown.
                chart.setSelectedDay(mCurrentDay);
            }
            showSelectedDayData();

        }
    }

    /**
     * Float division; for example, a goal of 10000 with 2500 steps gives 25. A zero maximum
     * returns 0 instead of dividing.
     */
    private float getPercentage(final float maximum, final float completion) {

        return maximum == 0 ? 0 : completion * 100 / maximum;

    }

    private void showSelectedDayData() {
        final WalkHistoryChart chart = mChart.get();
        if (chart != null) {
            // If the chart has been cleared, the last stored day index is kept.
            mCurrentDay = chart.getSelectedDay();
        }
        if (mCurrentMonthData != null) {
            // mCurrentDay indexes the month's day rows directly, so it must be below that month's
            // row count.
            final int[] dayData = mCurrentMonthData.getDayData()[mCurrentDay];
            final int seconds = dayData[MonthData.TIME];
            mTvTime.setText(WalkingTimer.getWalkingTimeStamp(seconds));
            final int steps = dayData[MonthData.STEPS];
            mTvDistance.setText(CalculateData.getDistance(this, steps, mStepSize));
            mTvCo2Saved.setText(CalculateData.getCO2(this, steps, mStepSize));
            mTvCaloriesBurned.setText(CalculateData.getCaloriesBurned(this, seconds, mUserWeight));

            // Column 3 of the day row is used as the daily goal, column 4 as the weekly goal and
            // column 6 as the steps counted so far that week.
            final int dailyGoal = dayData[3];
            mTvDailyCompletion.setText(mNumberFormatter.format(steps) + " / "
                    + mNumberFormatter.format(dailyGoal) + " " + getString(R.string.WM_UNIT_STEPS));
            try {
                mDailyProgressBar.setCompletion(getPercentage(dailyGoal, steps));
            } catch (ArithmeticException e) {
                mDailyProgressBar.setCompletion(0);
            }

            int weeklyGoal = dayData[4];
            int weekCompletion = dayData[6];
            // A negative weekly goal is shown as 0, and getPercentage then gives an empty bar.
            if (weeklyGoal < 0) {
                weeklyGoal = 0;
            }

            mTvWeeklyCompletion.setText(mNumberFormatter.format(weekCompletion) + " / "
                    + mNumberFormatter.format(weeklyGoal) + " " + getString(R.string.WM_UNIT_STEPS));
            try {
                mWeeklyProgressBar.setCompletion(getPercentage(weeklyGoal, weekCompletion));
            } catch (ArithmeticException e) {
                mWeeklyProgressBar.setCompletion(0);
            }
        } else {
            // No month data: every field shows zero with its unit, and both bars are emptied.
            mTvTime.setText("00:00:00");
            mTvDistance.setText("0 " + getString(R.string.WM_UNIT_SHORT_METERS));
            mTvCo2Saved.setText("0 " + getString(R.string.WM_UNIT_SHORT_GRAMS));
            mTvCaloriesBurned.setText("0 " + getString(R.string.WM_UNIT_SHORT_CALORIES));
            mTvDailyCompletion.setText("0 / 0 " + getString(R.string.WM_UNIT_STEPS));
            mDailyProgressBar.setCompletion(0);
            mTvWeeklyCompletion.setText("0 / 0 " + getString(R.string.WM_UNIT_STEPS));
            mWeeklyProgressBar.setCompletion(0);
        }
    }

    /**
     * Created with the activity and started once in onCreate; freeResources interrupts it.
     */
    private final Thread tLoadDataThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // At least one row is expected. Each row holds the year and a 1-based month, in
            // ascending order, so the first and last rows are the bounds.
            final Integer[][] monthData = DailyData.getDataAvailableMonths();

            mMinimumYear = monthData[0][0];
            mMinimumMonth = monthData[0][1];
            mMaximumYear = monthData[monthData.length - 1][0];
            mMaximumMonth = monthData[monthData.length - 1][1];

            // The map is filled under the activity's lock, which readers started by loadMonthData
            // also take.
            synchronized (WalkHistoryActivity.this) {
                for (int i = 0; i < monthData.length; i++) {
                    // Builds the same key format as loadMonthData, and -1 marks the month as
                    // available but not yet read.
                    mAvailableDataMonths.put("" + monthData[i][0] + monthData[i][1], -1);
                }
            }

            // Thread.interrupted also clears the flag; when freeResources has interrupted the
            // thread before this point, nothing is posted to the UI.
            if (!Thread.interrupted()) {
                // Load the shown month and refresh the displayed period
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A zero step keeps the month but refreshes the calendar, title, data and
                        // buttons once the bounds are known. It runs on the UI thread, because
                        // loadMonthData updates views.
                        changeMonth(0);
                    }
                });
            }
        }
    });
}
