/*
 * Backs the settings screen for units, step size, body weight, walking goals and automatic counter
 * start and stop times. onCreate applies the theme, opens the daily and goals data connections and
 * prepares the preferences helper. initialize then reads stored values into fields, and
 * initializeLabels gives each item view its texts, a listener and a numeric dialog id that
 * onCreateDialog maps back to that item. The change listeners update the fields, convert values
 * when a unit changes and set mHasChanges. On pause, if that flag is set, savePreferences runs on
 * a background task: it writes the preferences, arms or cancels two daily alarms, and stores and
 * broadcasts the goals.
 */
package com.sonyericsson.androidapp.walkmate.view.settings;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ScrollView;

import com.sonyericsson.androidapp.walkmate.activity.R;
import com.sonyericsson.androidapp.walkmate.persistence.DailyData;
import com.sonyericsson.androidapp.walkmate.persistence.GoalsData;
import com.sonyericsson.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.sonyericsson.androidapp.walkmate.service.CounterSchedule;
import com.sonyericsson.androidapp.walkmate.utils.CalculateData;
import com.sonyericsson.androidapp.walkmate.utils.DateUtils;
import com.sonyericsson.androidapp.walkmate.utils.MarketHelper;
import com.sonyericsson.androidapp.walkmate.utils.ThemeSelector;

import java.text.NumberFormat;
import java.util.Calendar;

/**
 * This activity contains several settings, such as distance and mass unit, step size and weight
 * of a user and also walking goals and others.
 */
public class SettingsActivity extends Activity {

    /**
     * Item views looked up from the settings layout in initialize; each one builds its own dialog
     * when onCreateDialog is asked for its id.
     */
    private SingleSelectionItemView mSetDistanceItem;
    private SingleSelectionItemView mSetMassUnitItem;
    private StepSizeItemView mSetStepSizeItem;
    private WeightItemView mSetWeightItem;
    private GoalSetItemView mSetGoalValueItem;
    private SingleSelectionItemView mSetGoalTypeItem;
    private ScheduleItemView mStartCounterItem;
    private ScheduleItemView mStopCounterItem;

    /**
     * Formatter shared by changeStepSize and changeWeight; each call changes its fraction-digit
     * limits, and those limits stay in effect for later calls.
     */
    private NumberFormat mNumberFormatter;

    /**
     * Unit index 0 selects the metric labels (kilometers, kilograms). mStepSize and mWeight are
     * held in whichever unit is currently selected, and they are saved in that unit.
     */
    private int mDistanceUnit = 0;
    private int mMassUnit = 0;
    private float mStepSize = 0;
    private float mWeight = 0;

    /**
     * mSettingGoalType selects which goal the goal item edits: 0 daily, 1 weekly, 2 monthly.
     * recalculateGoals derives the other two goals from the one being edited.
     */
    private int mSettingGoalType = 0;
    private int mDailyGoal = 0;
    private int mWeeklyGoal = 0;
    private int mMonthlyGoal = 0;

    // it has changes ?
    private boolean mHasChanges = false;

    /**
     * Shared by the distance, mass and goal type items; the source view is told apart by
     * reference, so a view not matched here only sets mHasChanges.
     */
    private SingleSelectionItemView.OnOptionChangedListener mOnOptionChangedListener =
            new SingleSelectionItemView.OnOptionChangedListener() {

                @Override
                public void onOptionChanged(int newSelection, SingleSelectionItemView slider) {
                    if (slider == mSetDistanceItem) {
                        changeDistanceUnit(newSelection);
                    } else if (slider == mSetMassUnitItem) {
                        changeMassUnit(newSelection);
                    } else if (slider == mSetGoalTypeItem) {
                        changeSettingGoal(newSelection);
                    }
                    // Every listener sets this flag and nothing in this class clears it, so after
                    // the first change each later pause saves again.
                    mHasChanges = true;
                }
            };

            private StepSizeItemView.OnStepSizeChangedListener mOnStepSizeChangedListener =
                    new StepSizeItemView.OnStepSizeChangedListener() {

                        @Override
                        public void onStepSizeChanged(float stepSize) {
                            // Drops the cached step size dialog so the next showDialog(3) builds a
                            // fresh one rather than reusing the old instance.
                            removeDialog(3);
                            changeStepSize(stepSize);
                            mHasChanges = true;
                        }
                    };

                    private WeightItemView.OnWeightChangedListener mOnWeightChangedListener =
                            new WeightItemView.OnWeightChangedListener() {

                                @Override
                                public void onWeightChanged(float weight) {
                                    // Same as for step size: the cached weight dialog is dropped
                                    // before the new value is applied.
                                    removeDialog(4);
                                    changeWeight(weight);
                                    mHasChanges = true;
                                }
                            };

                            private GoalSetItemView.OnGoalChangedListener mOnGoalChangedListener =
                                    new GoalSetItemView.OnGoalChangedListener() {

                                        @Override
                                        public void onGoalChanged(int newGoal) {
                                            // The entered number is taken as a goal of the current
                                            // type; recalculateGoals derives the other two and
                                            // refreshes the labels.
                                            recalculateGoals(newGoal);
                                            mHasChanges = true;
                                        }
                                    };

                                    private ScheduleItemView.OnTimeChangedListener mOnStartCounterTimeChangedListener =
                                            new ScheduleItemView.OnTimeChangedListener() {

                                                @Override
                                                public void onTimeChanged(final int hour, final int minute) {
                                                    // The time is written back into the item, whose
                                                    // getTime, getHours and getMinutes savePreferences
                                                    // later reads.
                                                    mStartCounterItem.setTime(hour, minute);
                                                    mHasChanges = true;
                                                }
                                            };

                                            private ScheduleItemView.OnTimeChangedListener mOnStopCounterTimeChangedListener =
                                                    new ScheduleItemView.OnTimeChangedListener() {

                                                        @Override
                                                        public void onTimeChanged(final int hour, final int minute) {
                                                            mStopCounterItem.setTime(hour, minute);
                                                            mHasChanges = true;
                                                        }
                                                    };

                                                    /**
                                                     * All items share this listener and pass the id they
                                                     * were given through setDialogId; showDialog calls
                                                     * onCreateDialog the first time for an id and reuses
                                                     * the cached dialog afterwards.
                                                     */
                                                    private IOnItemClickListener mOnItemClickListener = new IOnItemClickListener() {

                                                        @Override
                                                        public void onItemClick(final int dialogId) {
                                                            showDialog(dialogId);
                                                        }
                                                    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated views use it.
        ThemeSelector.setTheme(this);

        super.onCreate(savedInstanceState);
        this.setTitle(getString(R.string.WM_HEADER_SETTINGS));
        this.setTitleColor(ThemeSelector.getAccentColor(this));

        // set content view
        setContentView(R.layout.settings);

        ScrollView parent = (ScrollView)findViewById(R.id.settings_parent_layout);
        MarketHelper.setAutoDirectionality(parent);

        // initialize the connection of Daily data, Goals data and Preferences helper
        DailyData.getConnection(this);
        GoalsData.getConnection(this);
        SharedPreferencesHelper.prepare(this);

        // initialize must come after these calls, since it reads preferences and goal records
        // through the same helpers.
        initialize();
    }

    @Override
    protected void onResume() {
        if (mStartCounterItem != null) {
            mStartCounterItem.checkForConfigurationChanges();
        }

        if (mStopCounterItem != null) {
            mStopCounterItem.checkForConfigurationChanges();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        // save changes if available
        if (mHasChanges) {
            // Saving runs off the UI thread because it writes preferences and goal records and
            // sets alarms; the task is started before super.onPause, and the activity does not
            // wait for it to finish.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(final Void... params) {
                    savePreferences();
                    return null;
                }
            }.execute();
        }

        super.onPause();
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs before any managed dialog is shown: the cached start and stop time dialogs are
        // discarded, so a later request for id 6 or 7 goes through onCreateDialog again.
        removeDialog(6);
        removeDialog(7);

        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        // Ids 1 to 8 match the setDialogId calls in initializeLabels; any other id falls to the
        // default Activity handling, which returns null.
        switch (id) {
        case 1:
            dialog = mSetDistanceItem.createDialog();
            break;

        case 2:
            dialog = mSetMassUnitItem.createDialog();
            break;

        case 3:
            dialog = mSetStepSizeItem.createDialog();
            break;

        case 4:
            dialog = mSetWeightItem.createDialog();
            break;

        case 5:
            dialog = mSetGoalTypeItem.createDialog();
            break;

        case 6:
            dialog = mStartCounterItem.createDialog();
            break;

        case 7:
            dialog = mStopCounterItem.createDialog();
            break;

        case 8:
            dialog = mSetGoalValueItem.createDialog();
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Save all the preferences to appropriate keys.
     */
    private void savePreferences() {
        // All three goals are stored against today's date, taken once here so they share the same
        // day.
        int[] today = DateUtils.getDateToday();

        // Units, weight and step size are written as held, so mWeight and mStepSize are stored in
        // the units saved next to them; initialize reads the same keys back.
        SharedPreferencesHelper.editPreferences("distance_unit",
                mDistanceUnit);
        SharedPreferencesHelper.editPreferences("mass_unit", mMassUnit);
        SharedPreferencesHelper.editPreferences("user_weight", mWeight);
        SharedPreferencesHelper.editPreferences("step_size", mStepSize);
        SharedPreferencesHelper.editPreferences("schedule_start_counter",
                mStartCounterItem.scheduleIsOn());
        SharedPreferencesHelper.editPreferences("schedule_stop_counter",
                mStopCounterItem.scheduleIsOn());
        SharedPreferencesHelper.editPreferences(
                "schedule_start_counter_time", mStartCounterItem.getTime());
        SharedPreferencesHelper.editPreferences(
                "schedule_stop_counter_time", mStopCounterItem.getTime());
        SharedPreferencesHelper.editPreferences("last_goal_type_set",
                mSettingGoalType);

        // Each schedule either arms a daily repeating RTC_WAKEUP alarm at the chosen hour and
        // minute or cancels it.
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);

        // Current time with seconds cleared, compared against each scheduled time to decide
        // whether today's slot has already passed.
        Calendar actualCal = Calendar.getInstance();
        actualCal.clear(Calendar.SECOND);

        PendingIntent pi;
        Intent startCounterIntent;

        /* set schedule for auto start-counter */
        if (mStartCounterItem.scheduleIsOn()) {
            // Today's date with the item's hour and minute and the seconds cleared; the
            // milliseconds of the current time remain.
            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(System.currentTimeMillis());

            startCal.set(Calendar.HOUR_OF_DAY, mStartCounterItem.getHours());
            startCal.set(Calendar.MINUTE, mStartCounterItem.getMinutes());
            startCal.clear(Calendar.SECOND);

            startCounterIntent = new Intent(getApplicationContext(), CounterSchedule.class);
            startCounterIntent.putExtra(
                    "com.sonyericsson.androidapp.walkmate.action.COUNTER_SCHEDULE_EVENT",
                    "start_counter");

            // Request code 80010 keeps this PendingIntent apart from the stop alarm's 80011;
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent
            // instead of creating a second one.
            pi = PendingIntent.getBroadcast(getApplicationContext(),
                    80010, startCounterIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            /*
             *  Setting schedule alarm:
             *  If current date is after assigned schedule date,
             * add 1 day to assigned date, otherwise simple provide
             * schedule date to alarm.
             */
            if ((actualCal.compareTo(startCal)) == 1) {
                // Calendar.compareTo returns 1 when actualCal is later, that is, when the time has
                // already passed today. Example: at 18:30 with a start time of 07:00, the first
                // alarm is set for 07:00 tomorrow and then repeats daily; at 06:00 it fires at
                // 07:00 today.
                startCal.add(Calendar.DAY_OF_YEAR, 1);
                am.setRepeating(AlarmManager.RTC_WAKEUP, startCal.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY, pi);
            } else {
                am.setRepeating(AlarmManager.RTC_WAKEUP, startCal.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY, pi);
            }
        } else {

            /* set alarm to cancel */
            startCounterIntent = new Intent(getApplicationContext(), CounterSchedule.class);
            // Cancelling needs a PendingIntent that matches the armed one: same component and
            // request code. Intent matching ignores extras, so the extra only mirrors the armed
            // intent.
            startCounterIntent.putExtra(
                    "com.sonyericsson.androidapp.walkmate.action.COUNTER_SCHEDULE_EVENT",
                    "start_counter");

            pi = PendingIntent.getBroadcast(getApplicationContext(),
                    80010, startCounterIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Removes any alarm registered with that PendingIntent; if none is set, the call has
            // no effect.
            am.cancel(pi);
        }

        /* set schedule for auto stop-counter */
        if (mStopCounterItem.scheduleIsOn()) {

            // Same steps as the start schedule, with the stop_counter extra and request code
            // 80011, so the two alarms are set or cancelled independently.
            Calendar stopCal = Calendar.getInstance();
            stopCal.setTimeInMillis(System.currentTimeMillis());

            stopCal.set(Calendar.HOUR_OF_DAY, mStopCounterItem.getHours());
            stopCal.set(Calendar.MINUTE, mStopCounterItem.getMinutes());
            stopCal.clear(Calendar.SECOND);

            Intent stopCounterIntent = new Intent(getApplicationContext(), CounterSchedule.class);
            stopCounterIntent.putExtra(
                    "com.sonyericsson.androidapp.walkmate.action.COUNTER_SCHEDULE_EVENT",
                    "stop_counter");

            pi = PendingIntent.getBroadcast(getApplicationContext(),
                    80011, stopCounterIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            /*
             * Setting schedule alarm:
             * If current date is after assigned schedule date,
             * add 1 day to assigned date, otherwise simple provide
             * schedule date to alarm.
             */
            if ((actualCal.compareTo(stopCal)) == 1) {
                // Same rule as above: a stop time that has already passed today is moved to the
                // same time tomorrow.
                stopCal.add(Calendar.DAY_OF_YEAR, 1);
                am.setRepeating(AlarmManager.RTC_WAKEUP, stopCal.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY, pi);
            } else {
                am.setRepeating(AlarmManager.RTC_WAKEUP, stopCal.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY, pi);
            }
        } else {
            /* set alarm to cancel */
            Intent stopCounterIntent = new Intent(getApplicationContext(), CounterSchedule.class);
            stopCounterIntent.putExtra(
                    "com.sonyericsson.androidapp.walkmate.action.COUNTER_SCHEDULE_EVENT",
                    "stop_counter");

            pi = PendingIntent.getBroadcast(getApplicationContext(),
                    80011, stopCounterIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            am.cancel(pi);
        }

        // The goals are written after the preferences and alarms, each stored for today's date.
        DailyData.setDailyGoal(today, mDailyGoal);
        GoalsData.setWeeklyGoal(today, mWeeklyGoal);
        GoalsData.setMonthlyGoal(today, mMonthlyGoal);

        /* notify about the goal change */
        Intent broadcastIntent = new Intent("com.sonyericsson.androidapp.walkmate.action.NOTIFY_GOAL_CHANGED");
        // The broadcast carries all three goals, so a receiver gets the full set whichever type
        // was edited.
        broadcastIntent.putExtra("daily_goal", mDailyGoal);
        broadcastIntent.putExtra("weekly_goal", mWeeklyGoal);
        broadcastIntent.putExtra("monthly_goal", mMonthlyGoal);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Initialize activity with values from Preferences.
     * And setting String values to views.
     */
    private void initialize() {

        // Default-locale formatter capped at two fraction digits; changeStepSize and changeWeight
        // adjust the minimum later.
        mNumberFormatter = NumberFormat.getInstance();
        mNumberFormatter.setMaximumFractionDigits(2);

        // The goal lookups below use today's date, the same date savePreferences writes to.
        int[] currentDate = DateUtils.getDateToday();

        /* retrieve data from preferences */
        mDistanceUnit = SharedPreferencesHelper.getInt("distance_unit",
                0);
        mSetDistanceItem = (SingleSelectionItemView)findViewById(R.id.settings_configure_distance_unit);

        mMassUnit = SharedPreferencesHelper.getInt("mass_unit", 0);
        mSetMassUnitItem = (SingleSelectionItemView)findViewById(R.id.settings_configure_mass_unit);

        // The fallbacks 60 here and 0.75 below apply only when no value is stored; each stored
        // value is read in whatever unit the stored unit index selects.
        mWeight = SharedPreferencesHelper.getFloat("user_weight", 60);
        mSetWeightItem = (WeightItemView)findViewById(R.id.settings_configure_weight);

        mStepSize = SharedPreferencesHelper.getFloat("step_size",
                0.75F);
        mSetStepSizeItem = (StepSizeItemView)findViewById(R.id.settings_configure_step_size);

        mSettingGoalType = SharedPreferencesHelper.getInt(
                "last_goal_type_set", 0);
        mSetGoalValueItem = (GoalSetItemView)findViewById(R.id.settings_walk_goal);
        mSetGoalTypeItem = (SingleSelectionItemView)findViewById(R.id.settings_type_of_goal);

        mStartCounterItem = (ScheduleItemView)findViewById(R.id.settings_startcounter);
        // Only the on or off state is set here; the time is set in initializeLabels.
        mStartCounterItem.setStatus(SharedPreferencesHelper.getBoolean(
                "schedule_start_counter", false));

        mStopCounterItem = (ScheduleItemView)findViewById(R.id.settings_stopcounter);
        mStopCounterItem.setStatus(SharedPreferencesHelper.getBoolean(
                "schedule_stop_counter", false));

        /* retrieve the present values of daily, weekly, monthly goals */
        mDailyGoal = DailyData.findDailyGoalByDate(currentDate);
        mWeeklyGoal = GoalsData.findWeeklyGoalByDate(currentDate);
        mMonthlyGoal = GoalsData.findMonthlyGoalByDate(currentDate);

        // setting the default values
        mDailyGoal = (mDailyGoal == -1 ? 10000 : mDailyGoal);
        // A lookup result of -1 means no goal is stored for today. The fallbacks 10000, 70000 and
        // 280000 follow the ratios recalculateGoals uses: 10000 × 7 = 70000 and 70000 × 4 =
        // 280000.
        mWeeklyGoal = (mWeeklyGoal == -1 ? 70000 : mWeeklyGoal);
        mMonthlyGoal = (mMonthlyGoal == -1 ? 280000 : mMonthlyGoal);

        // Labels are built last, after every field has its value, because initializeLabels
        // converts and displays those values.
        initializeLabels();
    }

    /**
     * Wires each item with a title, its current value, a listener and a dialog id. Each id set
     * here must match a case in onCreateDialog.
     */
    private void initializeLabels() {
        String[] optionItems;
        String distanceUnitItem;

        /* setting the distance unit label */
        if (mDistanceUnit == 0) {
            distanceUnitItem = getString(R.string.WM_SLIDER_ITEM_KILOMETERS);
        } else {
            distanceUnitItem = getString(R.string.WM_SLIDER_ITEM_MILES);
        }
        mSetDistanceItem.setItemTitle(getString(R.string.WM_SLIDER_TITLE_DISTANCE));
        mSetDistanceItem.setItemDescription(distanceUnitItem);
        mSetDistanceItem.setDialogTitle(getString(R.string.WM_SLIDER_TITLE_DISTANCE));
        mSetDistanceItem
        .setOptionsArray(getResources().getStringArray(R.array.distance_unit_types_array));
        // The selection is the stored unit index, which must be a valid position in the distance
        // options array.
        mSetDistanceItem.setSelection(mDistanceUnit);
        mSetDistanceItem.setOnOptionChangedListener(mOnOptionChangedListener);
        mSetDistanceItem.setDialogId(1);
        mSetDistanceItem.setOnItemClickListener(mOnItemClickListener);

        /* setting the mass unit label */
        optionItems = getResources().getStringArray(R.array.mass_unit_types_array);
        String massUnitItem = (mMassUnit == 0) ? getString(R.string.WM_SLIDER_ITEM_KILOGRAMS)
                : getString(R.string.WM_SLIDER_ITEM_POUNDS);

        mSetMassUnitItem.setItemTitle(getString(R.string.WM_SETTINGS_MASS));
        mSetMassUnitItem.setItemDescription(massUnitItem);
        mSetMassUnitItem.setDialogTitle(getString(R.string.WM_SLIDER_TITLE_MASS));
        mSetMassUnitItem.setOptionsArray(optionItems);
        mSetMassUnitItem.setSelection(mMassUnit);
        mSetMassUnitItem.setOnOptionChangedListener(mOnOptionChangedListener);
        mSetMassUnitItem.setDialogId(2);
        mSetMassUnitItem.setOnItemClickListener(mOnItemClickListener);

        /* setting the step size value */
        mSetStepSizeItem.setItemTitle(getString(R.string.WM_SETTINGS_STEP_SIZE));
        mSetStepSizeItem.setOnStepSizeChangedListener(mOnStepSizeChangedListener);
        mSetStepSizeItem.setStepSize(mStepSize);
        mSetStepSizeItem.setDialogId(3);
        mSetStepSizeItem.setOnItemClickListener(mOnItemClickListener);
        // Runs the step size through the unit rule once, so the label and the item's unit follow
        // mDistanceUnit. Whether a conversion happens depends on the unit type the item reports
        // before this call.
        changeStepSize(mStepSize);

        /* setting the weight value */
        mSetWeightItem.setItemTitle(getString(R.string.WM_SETTINGS_WEIGHT));
        mSetWeightItem.setOnWeightChangedListener(mOnWeightChangedListener);
        mSetWeightItem.setWeight(mWeight);
        mSetWeightItem.setDialogId(4);
        mSetWeightItem.setOnItemClickListener(mOnItemClickListener);
        // Same as for step size: the weight label and the item's mass unit are brought in line
        // with mMassUnit.
        changeWeight(mWeight);

        /* setting the goal type label */
        optionItems = getResources().getStringArray(R.array.goal_types_array);
        mSetGoalTypeItem.setItemTitle(getString(R.string.WM_SETTINGS_GOAL_TYPE));
        // Indexes the options array with the stored type, so that type must be a valid position in
        // goal_types_array. changeSettingGoal below replaces this description straight away
        // through updateWalkGoalLabel.
        mSetGoalTypeItem.setItemDescription(optionItems[mSettingGoalType]);
        mSetGoalTypeItem.setDialogTitle(getString(R.string.WM_SLIDER_TITLE_GOAL_TYPE));
        mSetGoalTypeItem.setOptionsArray(optionItems);
        mSetGoalTypeItem.setSelection(mSettingGoalType);
        mSetGoalTypeItem.setOnOptionChangedListener(mOnOptionChangedListener);
        mSetGoalTypeItem.setDialogId(5);
        mSetGoalTypeItem.setOnItemClickListener(mOnItemClickListener);

        /* setting the goal label */
        mSetGoalValueItem.setItemTitle(getString(R.string.WM_SETTINGS_WALK_GOAL));
        mSetGoalValueItem.setGoalChangedListener(mOnGoalChangedListener);
        mSetGoalValueItem.setDialogId(8);
        mSetGoalValueItem.setOnItemClickListener(mOnItemClickListener);
        // Sets the goal item's type, derives the other two goals from the goal of this type, and
        // writes both labels.
        changeSettingGoal(mSettingGoalType);

        /* set counter schedule */
        mStartCounterItem.setItemTitle(getString(R.string.WM_SETTINGS_START_COUNTER));
        // Stored as a text time and read with "00:00" as the fallback; savePreferences writes
        // getTime() back to the same key.
        mStartCounterItem.setTime(SharedPreferencesHelper.getString(
                "schedule_start_counter_time", "00:00"));
        mStartCounterItem.setOnTimeChangedListener(mOnStartCounterTimeChangedListener);
        mStartCounterItem.setDialogId(6);
        mStartCounterItem.setOnItemClickListener(mOnItemClickListener);

        mStopCounterItem.setItemTitle(getString(R.string.WM_SETTINGS_STOP_COUNTER));
        mStopCounterItem.setTime(SharedPreferencesHelper.getString(
                "schedule_stop_counter_time", "00:00"));
        mStopCounterItem.setOnTimeChangedListener(mOnStopCounterTimeChangedListener);
        mStopCounterItem.setDialogId(7);
        mStopCounterItem.setOnItemClickListener(mOnItemClickListener);
    }

    /**
     * Called from the options listener with the chosen index, which must be a valid position in
     * distance_unit_types_array.
     */
    private void changeDistanceUnit(final int newUnit) {
        String[] items = getResources().getStringArray(R.array.distance_unit_types_array);
        mSetDistanceItem.setItemDescription(items[newUnit]);

        mDistanceUnit = newUnit;

        /* update step size */
        changeStepSize(mStepSize);
        // The held step size is converted to the new unit before the cached step size dialog is
        // dropped, so a reopened dialog shows the converted value.
        removeDialog(3);
    }

    private void changeMassUnit(final int newUnit) {
        String[] items = getResources().getStringArray(R.array.mass_unit_types_array);
        mSetMassUnitItem.setItemDescription(items[newUnit]);

        mMassUnit = newUnit;

        /* update weight */
        changeWeight(mWeight);
        // Same as for distance: the weight is converted first, then the cached weight dialog is
        // dropped.
        removeDialog(4);

    }

    /**
     * The step size is converted only when the item's current unit differs from mDistanceUnit. The
     * item is then set to that unit, so repeated calls with an unchanged unit leave the value
     * alone. Example: 0.75 m becomes 0.75 × 3.28084 = 2.46 ft, and 2.46 ft becomes 0.75 m again.
     */
    private void changeStepSize(final float newStepLength) {
        mStepSize = newStepLength;

        if (mDistanceUnit == 0) {
            // convert from feet to meters
            if (mSetStepSizeItem.getStepUnitType() == 1) {
                mStepSize = mStepSize / CalculateData.FEET_PER_METER;
            }

            mSetStepSizeItem.setItemDescription(mNumberFormatter.format(mStepSize) + " "
                    + getString(R.string.WM_UNIT_SHORT_METERS));
            mDistanceUnit = 0;
            mSetStepSizeItem.setStepUnitType(0);
            mSetStepSizeItem.setMeasureUnit(getString(R.string.WM_UNIT_SHORT_METERS));
        } else {
            // convert from meters to feet
            if (mSetStepSizeItem.getStepUnitType() == 0) {
                mStepSize = mStepSize * CalculateData.FEET_PER_METER;
            }

            // Feet are shown with at least two fraction digits, so 2.5 shows as 2.50. This minimum
            // stays set on the shared formatter until changeWeight sets it back to 0.
            mNumberFormatter.setMinimumFractionDigits(2);

            mSetStepSizeItem.setItemDescription(mNumberFormatter.format(mStepSize) + " "
                    + getString(R.string.WM_UNIT_SHORT_FEET));
            // Any nonzero unit lands in this branch and is normalized to 1, the value
            // savePreferences later stores.
            mDistanceUnit = 1;
            mSetStepSizeItem.setStepUnitType(1);
            mSetStepSizeItem.setMeasureUnit(getString(R.string.WM_UNIT_SHORT_FEET));
        }

        // The item gets the value in the unit just applied, and the cached dialog is dropped so it
        // is rebuilt with that value.
        mSetStepSizeItem.setStepSize(mStepSize);
        removeDialog(3);
    }

    /**
     * Same pattern as changeStepSize with a factor of 2.20462: the weight is converted only when
     * the item's unit differs from mMassUnit. Example: the default 60 kg shows as 132.28 lb.
     */
    private void changeWeight(final float newWeight) {
        mWeight = newWeight;

        if (mMassUnit == 0) {
            // convert from pounds to kilograms
            if (mSetWeightItem.getMassUnitType() == 1) {
                mWeight = mWeight / CalculateData.POUNDS_PER_KILOGRAM;
            }

            // A minimum of zero fraction digits, so 60 kg shows as 60 rather than 60.00, and any
            // minimum left by changeStepSize is cleared.
            mNumberFormatter.setMinimumFractionDigits(0);
            mSetWeightItem.setItemDescription(mNumberFormatter.format(mWeight) + " "
                    + getString(R.string.WM_UNIT_SHORT_KILOGRAMS));
            mSetWeightItem.setMassUnitType(0);
        } else {
            // convert from kilograms to pounds
            if (mSetWeightItem.getMassUnitType() == 0) {
                mWeight = mWeight * CalculateData.POUNDS_PER_KILOGRAM;
            }

            // Only the maximum is set here; the minimum keeps whatever value the shared formatter
            // last received.
            mNumberFormatter.setMaximumFractionDigits(2);

            mSetWeightItem.setItemDescription(mNumberFormatter.format(mWeight) + " "
                    + getString(R.string.WM_UNIT_SHORT_POUNDS));
            // Any nonzero mass unit counts as pounds, but unlike changeStepSize, this method
            // leaves mMassUnit itself unchanged.
            mSetWeightItem.setMassUnitType(1);
        }

        mSetWeightItem.setWeight(mWeight);
        removeDialog(4);
    }

    /**
     * Maps 0 to daily, 1 to weekly and any other value to monthly, so an out-of-range type is
     * stored as 2.
     */
    private void changeSettingGoal(final int newGoalType) {
        int goal;
        int type;

        if (newGoalType == 0) {
            goal = mDailyGoal;
            type = 0;
        } else if (newGoalType == 1) {
            goal = mWeeklyGoal;
            type = 1;
        } else {
            goal = mMonthlyGoal;
            type = 2;
        }

        mSettingGoalType = type;
        mSetGoalValueItem.setGoalType(type);

        // Passing the stored goal of the chosen type re-derives the other two from it. Example:
        // with daily 10000 and weekly 80000 stored, switching to weekly sets daily to 80000 / 7 =
        // 11428 and monthly to 320000.
        recalculateGoals(goal);
        // Drops the cached goal value dialog so it is rebuilt for the new type.
        removeDialog(8);
    }

    private void updateWalkGoalLabel() {
        // A fresh default-locale formatter, so goal numbers keep the locale's grouping (70000
        // shows as 70,000 in English) and are not affected by the digit limits set on
        // mNumberFormatter.
        NumberFormat nf = NumberFormat.getInstance();

        // Writes both the goal type label and the goal value label; a type outside 0 to 2 changes
        // neither.
        switch (mSettingGoalType) {
        case 0:
            mSetGoalTypeItem.setItemDescription(getString(R.string.WM_SLIDER_ITEM_DAILY));
            mSetGoalValueItem.setItemDescription(nf.format(mDailyGoal) + " "
                    + getString(R.string.WM_UNIT_STEPS));
            break;

        case 1:
            mSetGoalTypeItem.setItemDescription(getString(R.string.WM_SLIDER_ITEM_WEEKLY));
            mSetGoalValueItem.setItemDescription(nf.format(mWeeklyGoal) + " "
                    + getString(R.string.WM_UNIT_STEPS));
            break;

        case 2:
            mSetGoalTypeItem.setItemDescription(getString(R.string.WM_SLIDER_ITEM_MONTHLY));
            mSetGoalValueItem.setItemDescription(nf.format(mMonthlyGoal) + " "
                    + getString(R.string.WM_UNIT_STEPS));
            break;
        default:
            break;
        }
    }

    /**
     * Stores newGoal as the goal of the current type and derives the others with integer
     * arithmetic, so derived values round down.
     */
    private void recalculateGoals(final int newGoal) {
        // a week has 7 days, a month is counted as 4 weeks
        switch (mSettingGoalType) {
        case 0:
            mDailyGoal = newGoal;
            // Example: daily 10000 gives weekly 70000 and monthly 280000. Multiplying by 28 stays
            // within int only for daily goals up to 76,695,844.
            mWeeklyGoal = mDailyGoal * 7;
            mMonthlyGoal = mDailyGoal * 7 * 4;

            mSetGoalValueItem.setSelectedGoal(mDailyGoal);

            break;

        case 1:
            mWeeklyGoal = newGoal;
            // Example: weekly 75000 gives daily 10714 (75000 / 7 = 10714.28, truncated) and
            // monthly 300000.
            mDailyGoal = mWeeklyGoal / 7;
            mMonthlyGoal = mWeeklyGoal * 4;

            mSetGoalValueItem.setSelectedGoal(mWeeklyGoal);
            break;

        case 2:
            mMonthlyGoal = newGoal;
            // Example: monthly 100000 gives weekly 25000 and daily 25000 / 7 = 3571; dividing by 4
            // and then by 7 truncates at each step.
            mDailyGoal = mMonthlyGoal / 4 / 7;
            mWeeklyGoal = mMonthlyGoal / 4;

            mSetGoalValueItem.setSelectedGoal(mMonthlyGoal);
            break;
        default:
            break;
        }

        // Labels are refreshed only after all three fields are set, so the shown value matches the
        // goal just stored for the current type.
        updateWalkGoalLabel();
    }

}
