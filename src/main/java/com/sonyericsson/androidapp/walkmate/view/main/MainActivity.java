/*
 * Shows today's step count, a week chart with an animated figure standing on today's bar, and a
 * gallery of goal progress, and lets the user start or stop step counting. Creation starts a
 * worker thread that loads goals and last week's steps, registers one broadcast receiver and then
 * hands the results to the UI thread. After that, most updates arrive through the receiver as
 * pedometer, goal, screen and clock broadcasts. updateSteps is the shared refresh path for the
 * counter text, today's chart entry, the gallery and the figure's margins.
 * checkAnimationBasedOnStateAndSteps chooses the figure's animation from movement and progress
 * toward the daily goal.
 */
package com.sonyericsson.androidapp.walkmate.view.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.androidapp.walkmate.activity.R;
import com.sonyericsson.androidapp.walkmate.persistence.DailyData;
import com.sonyericsson.androidapp.walkmate.persistence.GoalsData;
import com.sonyericsson.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.sonyericsson.androidapp.walkmate.service.PedometerService;
import com.sonyericsson.androidapp.walkmate.service.WidgetService;
import com.sonyericsson.androidapp.walkmate.utils.DateUtils;
import com.sonyericsson.androidapp.walkmate.utils.MarketHelper;
import com.sonyericsson.androidapp.walkmate.utils.NotificationHelper;
import com.sonyericsson.androidapp.walkmate.utils.ThemeSelector;
import com.sonyericsson.androidapp.walkmate.utils.WidgetUtils;
import com.sonyericsson.androidapp.walkmate.view.dialog.DialogHelper;
import com.sonyericsson.androidapp.walkmate.view.settings.SettingsActivity;
import com.sonyericsson.androidapp.walkmate.view.walkhistory.WalkHistoryActivity;

import java.text.NumberFormat;

/**
 * Main activity of the application: contains most important information - icons
 * gallery, weeks chart with walking guy and counter with steps number.
 */
public class MainActivity extends Activity {
    /**
     * Item ids given to menu.add and matched in onOptionsItemSelected.
     */
    private final int MENU_INFO_OPTION = 1;

    private final int MENU_SETTINGS = 2;

    private final int MENU_PUBLISH_OPTION = 3;

    /**
     * Names of the animation last shown, compared with mLastAnimation so a running animation is
     * not restarted; NO_ANIMATION matches none of the others, so the first check sets an image.
     */
    private static final String NO_ANIMATION = "no_animation";

    private static final String CELEBRATING = "celebrating";

    private static final String WHITE_WALKING = "white_walking";

    private static final String GREEN_WALKING = "green_walking";

    private static final String WHITE_IDLE = "white_idle";

    private static final String GREEN_IDLE = "green_idle";

    /**
     * Ids passed to showDialog and resolved in onCreateDialog.
     */
    private static final int DISCLAIMER_DIALOG = 1;

    private static final int INFO_DIALOG = 2;

    private static final int SHARE_DIALOG = 3;

    /**
     * Margins computed in updateWalkingGuyPosition: the figure is centred horizontally on today's
     * bar and its bottom is placed at the bar value.
     */
    private int mWalkingGuyXPosition = 0;

    private int mWalkingGuyYPosition = 0;

    /**
     * Last movement flag reported through a broadcast; cleared when the counter is switched.
     */
    private boolean mIsMoving = false;

    /**
     * Set while today's steps lie between the daily goal and 120% of it.
     */
    private boolean mIsCelebrating = false;

    private volatile TextView mStepsCounter = null;

    /**
     * Today's walking time, loaded from DailyData or taken from broadcasts, and passed to the
     * gallery and the share dialog.
     */
    private int mWalkingTime;

    private IconsGallery mIconsGallery = null;

    private volatile WeekChart mWeekChart = null;

    private volatile MirroredImageView mWalkingGuy = null;

    /**
     * One row per day, indexed like DateUtils.getTodayIndex; column 0 holds steps and column 1 the
     * daily goal. Null until the loader finishes.
     */
    private int[][] mWeekData;

    private String mLastAnimation = NO_ANIMATION;

    /**
     * Whether the pedometer is counting; selects the button icon and is announced to the widget on
     * pause.
     */
    private boolean mCounterStatus = false;

    private int mStepsToday = 0;

    /**
     * Index and DateUtils.getMillisToday value of the day shown; checkDateChange compares
     * mMillisToday with the current value to detect a new day.
     */
    private int mTodayIndex = 0;

    private long mMillisToday = 0;

    /**
     * Goals set by the loader thread or by NOTIFY_GOAL_CHANGED; 0 until one of them runs.
     */
    private int mDailyGoal = 0;

    private int mWeeklyGoal = 0;

    private int mMonthlyGoal = 0;

    /**
     * Current loader thread; loadDayData interrupts any previous one before starting another.
     */
    private Thread tLoadDayData;

    /**
     * Whether mReceiver is registered. Read and written under mReceiver's lock, because the loader
     * thread registers it and onDestroy unregisters it.
     */
    private boolean mReceiverRegistered = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Prepared before any other SharedPreferencesHelper call in this class.
        SharedPreferencesHelper.prepare(getApplicationContext());
        ThemeSelector.setTheme(this);
        // A window feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_main);

        super.onCreate(savedInstanceState);
        // Views are looked up before the load starts, because the loader's UI step uses the chart
        // and the figure.
        initializeViews();
        loadDayData();

        // Stored so checkDateChange can later notice that the day has changed.
        mMillisToday = DateUtils.getMillisToday();
        mTodayIndex = DateUtils.getTodayIndex();

        checkStepCounterStatus();

        if (WidgetUtils.isWidgetEnabled(this)) {
            startService(new Intent(this, WidgetService.class));
        }

        // The preference is read off the UI thread, and the dialog is then shown back on the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (SharedPreferencesHelper.isShowDisclaimer()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.this.showDialog(DISCLAIMER_DIALOG, null);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Adds one filter for each action the receiver handles; called from the loader while it holds
     * mReceiver's lock.
     */
    private void registerForBroadcasts() {
        registerReceiver(mReceiver, new IntentFilter(
                "com.sonyericsson.androidapp.walkmate.action.POST_TIME_ON_UI_THREAD"));
        registerReceiver(mReceiver, new IntentFilter(
                "com.sonyericsson.androidapp.walkmate.action.UPDATE_WALKING_GUY_POSITION"));
        registerReceiver(mReceiver, new IntentFilter("com.sonyericsson.androidapp.walkmate.action.NOTIFYMOVEMENT"));
        registerReceiver(mReceiver, new IntentFilter("com.sonyericsson.androidapp.walkmate.action.NOTIFYSTEPS"));
        registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(mReceiver, new IntentFilter("com.sonyericsson.androidapp.walkmate.action.NOTIFY_GOAL_CHANGED"));
        registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        registerReceiver(mReceiver, new IntentFilter(
                "com.sonyericsson.androidapp.walkmate.action.NOTIFY_STOP_COUNTER_ACTION"));
    }

    private void initializeViews() {
        mIconsGallery = (IconsGallery)findViewById(R.id.main_icons_gallery);
        mWeekChart = (WeekChart)findViewById(R.id.main_weekchart);
        mWalkingGuy = (MirroredImageView)findViewById(R.id.main_walking_guy_image);
        mStepsCounter = (TextView)findViewById(R.id.main_header_steps_today_value);
        // The step count is drawn in the theme's accent colour.
        mStepsCounter.setTextColor(ThemeSelector.getAccentColor(this));
        Button walkHistoryButton = (Button)findViewById(R.id.main_footer_walk_history_button);
        ImageButton startStopButton = (ImageButton)findViewById(
                R.id.main_header_switch_counter_status_button);

        startStopButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchCounterStatus();
            }

        });

        walkHistoryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent walkHistoryIntent = new Intent(MainActivity.this, WalkHistoryActivity.class);
                MainActivity.this.startActivity(walkHistoryIntent);
            }

        });
    }

    /**
     * When counting, broadcasts a stop request; when stopped, starts PedometerService. The local
     * flag is flipped at once, without waiting for the service to respond.
     */
    private void switchCounterStatus() {
        if (mCounterStatus) {

            // We tell the service to stop counting steps.
            Intent stopServiceIntent = new Intent(
                    "com.sonyericsson.androidapp.walkmate.action.NOTIFY_STOP_COUNTER_ACTION");
            stopServiceIntent.putExtra("step_counter_status", false);
            sendBroadcast(stopServiceIntent);
        } else {
            Intent intent = new Intent(this, PedometerService.class);
            startService(intent);
        }

        // Movement is cleared and the animation rechecked before the flag flips, so the figure
        // stops walking immediately.
        mIsMoving = false;
        checkAnimationBasedOnStateAndSteps();
        mCounterStatus = !mCounterStatus;
        changeCounterStatusIcon();
    }

    @Override
    protected void onDestroy() {
        // The loader may not have registered it yet; once this has run, it registers nothing.
        synchronized (mReceiver) {
            if (mReceiverRegistered) {
                unregisterReceiver(mReceiver);
            }
        }
        // The gallery releases its resources before the activity goes away.
        mIconsGallery.releaseResources();

        try {
            // Clearing the callback detaches the animation drawable from this view; a missing
            // drawable is ignored.
            mWalkingGuy.getDrawable().setCallback(null);
        } catch (NullPointerException npe) {
        }

        // A running loader returns at its next interrupt check.
        tLoadDayData.interrupt();
        // The chart is set to null after free, so receiver paths that test it for null skip it.
        mWeekChart.free();
        mWeekChart = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here and restored in onResume.
        SharedPreferencesHelper.editPreferences("gallery_last_selection",
                mIconsGallery.getSelectedItemPosition());

        // Announce the current step counter status to the widget.
        Intent updateWidgetIntent = new Intent(
                "com.sonyericsson.androidapp.walkmate.action.NOTIFY_WIDGET_COUNTER_STATUS_CHANGE_ACTION");
        updateWidgetIntent.putExtra("step_counter_status", mCounterStatus);
        sendBroadcast(updateWidgetIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
        mIconsGallery.setSelection(SharedPreferencesHelper.getInt(
                "gallery_last_selection", 0));
        // The counter state is reread from preferences, so a change made while paused appears in
        // the icon.
        mCounterStatus = SharedPreferencesHelper.getStepCounterStatus();

        changeCounterStatusIcon();
        // Reloads the data if the day has changed since the last check.
        checkDateChange();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        Resources resources = getApplicationContext().getResources();
        // For right-to-left languages the order values of Info and Settings are swapped; Share
        // stays in the middle.
        if (MarketHelper.isRightToLeftLanguage()) {
            menu.add(0, MENU_INFO_OPTION, 3, resources.getString(R.string.WM_MENU_INFO))
                    .setIcon(R.drawable.hwmenu_icon_info);
            menu.add(1, MENU_PUBLISH_OPTION, 2, resources.getString(R.string.WM_MENU_SHARE))
                    .setIcon(R.drawable.hwmenu_icon_share);
            menu.add(0, MENU_SETTINGS, 1, resources.getString(R.string.WM_MENU_SETTINGS))
                    .setIcon(R.drawable.hwmenu_icon_settings);
        } else {
            menu.add(0, MENU_INFO_OPTION, 1, resources.getString(R.string.WM_MENU_INFO))
                    .setIcon(R.drawable.hwmenu_icon_info);
            menu.add(1, MENU_PUBLISH_OPTION, 2, resources.getString(R.string.WM_MENU_SHARE))
                    .setIcon(R.drawable.hwmenu_icon_share);
            menu.add(0, MENU_SETTINGS, 3, resources.getString(R.string.WM_MENU_SETTINGS))
                    .setIcon(R.drawable.hwmenu_icon_settings);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_INFO_OPTION:
                showDialog(INFO_DIALOG);
                break;

            case MENU_SETTINGS:
                startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                break;

            case MENU_PUBLISH_OPTION:
                // The cached share dialog is removed first, so onCreateDialog rebuilds it with the
                // current steps and walking time.
                removeDialog(SHARE_DIALOG);
                showDialog(SHARE_DIALOG);
                break;

            default:
                return false;
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Steps and walking time survive recreation; the loader later also sets both from
        // DailyData.
        outState.putInt("steps", mStepsToday);
        outState.putInt("walking_time", mWalkingTime);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        mStepsToday = savedInstanceState.getInt("steps");
        mWalkingTime = savedInstanceState.getInt("walking_time");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
       // Maps each dialog id to its DialogHelper builder; any other id goes to the base class.
       return id == INFO_DIALOG ? DialogHelper.getInfoDialog(this) : id == SHARE_DIALOG ? DialogHelper
               .getPublishDialog(this, mStepsToday, mWalkingTime) : id == DISCLAIMER_DIALOG ? DialogHelper
               .getDisclaimerDialog(this) : super.onCreateDialog(id);
    }

    /**
     * On a new day the figure fades out, today's index is recomputed and a fresh load starts; the
     * loader fades the figure back in when it finishes.
     */
    private void checkDateChange() {
        if (mMillisToday != DateUtils.getMillisToday()) {
            mWalkingGuy.fadeOut();
            mMillisToday = DateUtils.getMillisToday();
            mTodayIndex = DateUtils.getTodayIndex();
            loadDayData();
        }
    }

    /**
     * Pause icon while counting, record icon while stopped.
     */
    private void changeCounterStatusIcon() {
        ImageButton startStopButton = (ImageButton)findViewById(
                R.id.main_header_switch_counter_status_button);
        if (mCounterStatus) {
            startStopButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.header_button_pause));
        } else {
            startStopButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.header_button_rec));
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the UI thread; it dispatches by action.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals("com.sonyericsson.androidapp.walkmate.action.NOTIFYMOVEMENT")) {
                updateMovement(intent);
            } else if (action.equals("com.sonyericsson.androidapp.walkmate.action.NOTIFYSTEPS")) {
                // NOTIFYSTEPS carries the step count and may carry the movement flag, which
                // defaults to false.
                updateSteps(intent.getIntExtra(PedometerService.STEPS, 0));
                updateMovement(intent);
            } else if (action.equals("com.sonyericsson.androidapp.walkmate.action.POST_TIME_ON_UI_THREAD")) {
                // The walking time is pushed to the gallery together with the current goals.
                mWalkingTime = intent.getIntExtra("walking_time", 0);
                mIconsGallery.updateGallery(mStepsToday, mWalkingTime, new int[] {
                        mDailyGoal, mWeeklyGoal, mMonthlyGoal
                });
            } else if (action.equals("com.sonyericsson.androidapp.walkmate.action.NOTIFY_GOAL_CHANGED")) {
                // Missing extras fall back to 10000, 70000 and 280000.
                mDailyGoal = intent.getIntExtra("daily_goal", 10000);
                mWeeklyGoal = intent.getIntExtra("weekly_goal", 70000);
                mMonthlyGoal = intent.getIntExtra("monthly_goal", 280000);
                // Today's goal column is updated so the chart draws the new target.
                mWeekData[mTodayIndex][1] =
                        intent.getIntExtra("daily_goal", mDailyGoal);
                // Example: with a goal of 10000, any count from 10000 to 12000 celebrates.
                mIsCelebrating = mStepsToday <= (mDailyGoal + mDailyGoal * 0.2f)
                        && mStepsToday >= mDailyGoal;
                if (mWeekChart != null) {
                    mWeekChart.setWeekData(mWeekData);
                    mWeekChart.forceRedraw();
                }

                mIconsGallery.updateGallery(mStepsToday, mWalkingTime, new int[] {
                        mDailyGoal, mWeeklyGoal, mMonthlyGoal
                });
                // Re-runs updateSteps with the same count, so the chart, gallery and figure
                // position pick up the new goals.
                updateSteps(mStepsToday);
                updateWalkingGuyPosition();
                checkAnimationBasedOnStateAndSteps();
            } else if (action.equals(Intent.ACTION_TIME_TICK)) {
                // TIME_TICK arrives each minute, so a day change is noticed within a minute.
                checkDateChange();
            } else if (action.equals("com.sonyericsson.androidapp.walkmate.action.NOTIFY_STOP_COUNTER_ACTION")) {
                // Keeps the icon in step with the broadcast status, whichever component sent the
                // stop request.
                mCounterStatus = intent.getBooleanExtra(
                        "step_counter_status", false);
                changeCounterStatusIcon();
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // When the screen turns on, fresh daily data is requested.
                sendBroadcast(new Intent("com.sonyericsson.androidapp.walkmate.action.REQUEST_DAILY_DATA_REFRESH"));
            } else if (action
                    .equals("com.sonyericsson.androidapp.walkmate.action.UPDATE_WALKING_GUY_POSITION")) {
                // Sent by MirroredImageView after its layout changes; re-placing the figure goes
                // through updateSteps.
                updateSteps(mStepsToday);
            }
        }
    };

    private void updateMovement(final Intent intent) {
        // A missing extra counts as not moving.
        mIsMoving = intent.getBooleanExtra(PedometerService.MOVEMENT, false);
        checkAnimationBasedOnStateAndSteps();
    }

    private void updateSteps(final int steps) {
        // Formatted with the default locale's grouping, for example 12345 becomes "12,345" in
        // English.
        mStepsCounter.setText(NumberFormat.getInstance().format(steps));
        mStepsToday = steps;
        // mWeekData stays null until the loader has finished, so only the text and gallery update
        // before then.
        if (mWeekData != null) {
            mWeekData[mTodayIndex][0] = mStepsToday;
        }
        if (mWeekChart != null) {
            mWeekChart.setWeekData(mWeekData);
        }
        if (mIconsGallery != null) {
            mIconsGallery.updateGallery(mStepsToday, mWalkingTime, new int[] {
                    mDailyGoal, mWeeklyGoal, mMonthlyGoal
            });
        }
        updateWalkingGuyPosition();
    }

    private void updateWalkingGuyPosition() {
        if (mWeekChart != null) {
            // Example: a bar at x = 120 and a figure 40 wide give leftMargin 100.
            mWalkingGuyXPosition = mWeekChart.getBarXPosition(mTodayIndex)
                    - mWalkingGuy.getWidth() / 2;
            mWalkingGuyYPosition = mWeekChart.getBarHeight(mTodayIndex) - mWalkingGuy.getHeight();

            RelativeLayout.LayoutParams guyParams = (RelativeLayout.LayoutParams)mWalkingGuy
                    .getLayoutParams();

            guyParams.leftMargin = mWalkingGuyXPosition;
            guyParams.topMargin = mWalkingGuyYPosition;
        }
    }

    /**
     * Priority order: celebrating between the goal and 120% of it, otherwise walking or idle;
     * green above 120%, white below. With a goal of 10000: 11000 steps celebrates, 13000 while
     * moving walks green, and 9000 while still stands white.
     */
    private void checkAnimationBasedOnStateAndSteps() {
        int animId;
        String animationType;
        if (mIsCelebrating) {
            // When already celebrating, the flag is recomputed for the next call, but this call
            // still shows the celebration.
            mIsCelebrating = mStepsToday <= (mDailyGoal + mDailyGoal * 0.2f)
                    && mStepsToday >= mDailyGoal;
            animId = R.anim.celebration_jumping;
            animationType = CELEBRATING;
        } else {
            // With a goal of 0 (before goals load) and 0 steps, this test passes and the figure
            // celebrates.
            if (mStepsToday >= mDailyGoal
                    && mStepsToday <= (mDailyGoal + mDailyGoal * 0.2f)) {
                mIsCelebrating = true;
                animId = R.anim.celebration_jumping;
                animationType = CELEBRATING;
            } else {
                if (mIsMoving) {
                    if (mStepsToday >= mDailyGoal + mDailyGoal * 0.2f) {
                        animId = R.anim.green_guy_walking;
                        animationType = GREEN_WALKING;
                    } else {
                        animId = R.anim.white_guy_walking;
                        animationType = WHITE_WALKING;
                    }
                } else {
                    if (mStepsToday > mDailyGoal + mDailyGoal * 0.2f) {
                        animId = R.anim.green_guy_idle;
                        animationType = GREEN_IDLE;
                    } else {
                        animId = R.anim.white_guy_idle;
                        animationType = WHITE_IDLE;
                    }
                }

            }
        }

        // The image is reset only when the animation type changes, so step broadcasts do not
        // restart the frames. Calling stop before start makes the sequence begin again.
        if (!mLastAnimation.equals(animationType)) {
            if (mWalkingGuy != null) {
                mWalkingGuy.setImageResource(animId);
                ((AnimationDrawable)mWalkingGuy.getDrawable()).stop();
                ((AnimationDrawable)mWalkingGuy.getDrawable()).start();
                mLastAnimation = animationType;
            }
        }
    }

    /**
     * Interrupting the previous loader makes it stop at its next interrupt check before this one
     * starts.
     */
    private void loadDayData() {
        if (tLoadDayData != null) {
            tLoadDayData.interrupt();
            tLoadDayData = null;
        }
        tLoadDayData = new Thread(mLoadDayDataRunner);
        tLoadDayData.start();
    }

    /**
     * Runs off the UI thread. It opens the stores, resolves each goal, reads last week's steps,
     * registers the receiver once, and then posts the UI update.
     */
    private Runnable mLoadDayDataRunner = new Runnable() {
        @Override
        public void run() {
            DailyData.getConnection(getApplicationContext());
            GoalsData.getConnection(getApplicationContext());

            int[] today = DateUtils.getDateToday();
            /* DAILY GOAL */
            mDailyGoal = DailyData.findDailyGoalByDate(today);

            // -1 means no daily goal is stored for today; the latest goal is copied forward and
            // saved for today.
            if (mDailyGoal == -1) {
                mDailyGoal = DailyData.latestDailyGoal();
                DailyData.setDailyGoal(today, mDailyGoal);
            }
            // Checked between stages so an interrupted load skips the remaining database work;
            // Thread.interrupted also clears the flag.
            if (Thread.interrupted()) {
                return;
            }

            /* WEEKLY GOAL */
            mWeeklyGoal = GoalsData.findWeeklyGoalByDate(today);

            // Same fallback as the daily goal, applied to the weekly goal.
            if (mWeeklyGoal == -1) {
                mWeeklyGoal = GoalsData.latestWeeklyGoal();
                GoalsData.setWeeklyGoal(today, mWeeklyGoal);
            }
            if (Thread.interrupted()) {
                return;
            }

            /* MONTHLY GOAL */
            mMonthlyGoal = GoalsData.findMonthlyGoalByDate(today);

            // Same fallback again, for the monthly goal.
            if (mMonthlyGoal == -1) {
                mMonthlyGoal = GoalsData.latestMonthlyGoal();
                GoalsData.setMonthlyGoal(today, mMonthlyGoal);
            }

            if (Thread.interrupted()) {
                return;
            }

            mWeekData = DailyData.getStepsForLastWeek();

            // Today's steps are taken from the week data rather than read separately.
            mStepsToday = mWeekData[DateUtils.getTodayIndex()][0];
            mWalkingTime = DailyData.getWalkingTimeForToday();

            // Registered once for the activity's life, and not once it is destroyed.
            synchronized (mReceiver) {
                if (!mReceiverRegistered && !isDestroyed()) {
                    registerForBroadcasts();
                    mReceiverRegistered = true;
                }
            }

            if (Thread.interrupted()) {
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // While counting, a refresh is requested instead of posting the stored values.
                    // Otherwise NOTIFYSTEPS carries the loaded values to this activity's receiver,
                    // which runs updateSteps and clears movement.
                    if (mCounterStatus) {
                        sendBroadcast(new Intent(
                                "com.sonyericsson.androidapp.walkmate.action.REQUEST_DAILY_DATA_REFRESH"));
                    } else {
                        Intent intent = new Intent("com.sonyericsson.androidapp.walkmate.action.NOTIFYSTEPS");
                        intent.putExtra(PedometerService.STEPS, mStepsToday);
                        intent.putExtra("walking_time", mWalkingTime);
                        sendBroadcast(intent);
                    }
                    // This runs on the UI thread, so the loader's interrupt flag is not visible
                    // here; a destroyed activity has already released the chart.
                    if (isDestroyed()) {
                        return;
                    }
                    mWeekChart.setWeekData(mWeekData);
                    mWeekChart.forceRedraw();
                    if (isDestroyed()) {
                        return;
                    }

                    // Posted as a later UI-thread message, so the update runs after the chart has
                    // been given the new data.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            updateSteps(mStepsToday);
                            mWalkingGuy.fadeIn();
                        }
                    });
                }
            });
        }
    };

    /**
     * Checks SharedPreference about step counter status and either starts the
     * counter service or notifies the user that counting is canceled, updating
     * the status icon in both cases.
     */
    public void checkStepCounterStatus() {
        if (SharedPreferencesHelper.getStepCounterStatus()) {
            Intent intent = new Intent(this, PedometerService.class);
            startService(intent);
            mCounterStatus = true;
            changeCounterStatusIcon();
        } else {
            mCounterStatus = false;
            changeCounterStatusIcon();
            NotificationHelper.notifyUserCanceled(getApplicationContext());
        }
    }
}
