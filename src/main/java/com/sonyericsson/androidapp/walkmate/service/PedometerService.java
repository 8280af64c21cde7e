/*
 * Runs as an Android service that feeds accelerometer events into a step detector, keeps today's
 * step total and walking time, and stores them through DailyData. onCreate starts the sensor, the
 * notification, a broadcast receiver and a widget refresh thread; onSensorChanged drives
 * dataReceived, which updates the step count, pauses or resumes the walking timer and derives a
 * moving or still flag from a rolling window of acceleration magnitudes. Loading and saving run on
 * short-lived threads, so fields such as mTotalStepsToday are read and written from the sensor
 * callback, these threads and the widget thread. onDestroy saves a final total, broadcasts it and
 * tears everything down.
 */
package com.sonyericsson.androidapp.walkmate.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.IBinder;

import com.sonyericsson.androidapp.walkmate.pedometer.StepDetector;
import com.sonyericsson.androidapp.walkmate.pedometer.WalkmateSensorManager;
import com.sonyericsson.androidapp.walkmate.persistence.DailyData;
import com.sonyericsson.androidapp.walkmate.persistence.GoalsData;
import com.sonyericsson.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.sonyericsson.androidapp.walkmate.utils.DateUtils;
import com.sonyericsson.androidapp.walkmate.utils.NotificationHelper;
import com.sonyericsson.androidapp.walkmate.utils.WalkingTimer;

/**
 * A service that tracks steps from the accelerometer and shows a
 * notification while it is running.
 */
public class PedometerService extends Service implements SensorEventListener {
    /**
     * Extra key for the moving flag in NOTIFYMOVEMENT and NOTIFYSTEPS broadcasts.
     */
    public static final String MOVEMENT = "movement";
    /**
     * Extra key for step totals in NOTIFYSTEPS and widget refresh broadcasts.
     */
    public static final String STEPS = "steps";
    public static final String WIDGETDATA = "widgetdata";
    /**
     * Size of the ring buffer of acceleration magnitudes; the running acceleration sum is reset
     * each time the pointer wraps, i.e. every 25 events.
     */
    private static final int ACC_DATA_SIZE = 25;
    /**
     * Minimum milliseconds between periodic saves in checkTimeAndDateToUpdateDataBase.
     */
    private static final long SAVE_INTERVAL = 500;
    /**
     * Seconds without a new step before the walking timer is paused; 600 ms gives 0.6 > 0.5 and
     * pauses it.
     */
    private static final float WALKING_TIME_TOLERANCE = 0.5f;
    private static final int WIDGET_UPDATE_THREAD_SLEEP_TIME = 2000;
    /**
     * Static so callers can query it without an instance; set in onCreate and cleared in
     * onDestroy.
     */
    private static boolean mIsUtilityPedometerRunning = false;
    private final StepDetector mStepDetector = new StepDetector();
    private int mTotalStepsToday;
    private final int[] mAccelerometerData = new int[ACC_DATA_SIZE];
    private int mAccelerometerDataPointer = 0;
    /**
     * -1 means no previous average yet, so the first event computes no delta.
     */
    private int mOldAcceleration = -1;
    private int mAccelerationDelta = 0;
    private int mAccelerationSum = 0;
    /**
     * Hysteresis counter kept between 0 and 20 by dataReceived.
     */
    private int mMovementCounter = 0;
    private boolean mIsMoving = false;
    private long mMillisLastSave;
    /**
     * initializeSteps sets this to -1, which never equals a real total, so the next periodic or
     * stop-time save always writes.
     */
    private int mStepsLastSave;
    /**
     * Start-of-day millis from DateUtils.getMillisToday; a different value later signals a day
     * rollover.
     */
    private long mMillisToday;
    /**
     * Time of the last detected step; dataReceived compares it against WALKING_TIME_TOLERANCE.
     */
    private long mLastStepDetected = 0;
    private WalkingTimer mWalkingTimer;
    private Thread tWalkingTimer;
    private WalkmateSensorManager mWalkmateSensorManager;
    /**
     * Set at the end of onCreate and consumed by the first run of updateSteps.
     */
    private boolean mStepCounterJustStarted = false;

    /**
     * One receiver is registered for every filter in onCreate and branches on the action.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Wake-ups are forwarded only while the stored step_counter_status preference is true.
            if (intent.getAction().equals("com.sonyericsson.androidapp.walkmate.action.NOTIFY_WAKE_UP_ACTION")) {
                if (isStepCounterWorking()) {
                    getWalkmateSensorManager().notifyWakeUpReceived(
                            intent.getStringExtra("intent_type"));
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                getWalkmateSensorManager().enablePowerSaving();
            } else if (intent.getAction()
                    .equals("com.sonyericsson.androidapp.walkmate.action.REQUEST_DAILY_DATA_REFRESH")) {
                // A refresh request pushes the current totals and turns power saving off.
                updateSteps();
                getWalkmateSensorManager().disablePowerSaving();
            } else if (action.equals(Intent.ACTION_DATE_CHANGED)
                    || action.equals(Intent.ACTION_TIME_CHANGED)) {
                // Saves under the old day's millis before initializeSteps reloads totals for the
                // new day.
                saveSteps(mMillisToday);
                initializeSteps();
                Intent dateChangeIntent =
                        new Intent("com.sonyericsson.androidapp.walkmate.action.NOTIFY_DATE_CHANGED");
                sendBroadcast(dateChangeIntent);
            } else if (action
                    .equals("com.sonyericsson.androidapp.walkmate.action.NOTIFY_STOP_COUNTER_ACTION")) {
                boolean counterStatus = intent.getBooleanExtra(
                        "step_counter_status", false);

                // A missing extra defaults to false, so the service also stops when the flag is
                // absent.
                if (!counterStatus) {
                    stopSelf();
                }
            }
        }
    };
    /**
     * Polls every two seconds and broadcasts only when the total changed since the last send; it
     * ends when interrupted, whether the interrupt lands during sleep or is seen by the loop
     * check.
     */
    private Thread tWidgetUpdateThread = new Thread(new Runnable() {
        private Intent mTimedUpdate =
                new Intent("com.sonyericsson.androidapp.walkmate.action.WIDGET_TIMED_REFRESH");

        // Starts at 0, so a total of 0 is never sent by this thread.
        private int mLastStepsSent = 0;

        @Override
        public void run() {
            while (!tWidgetUpdateThread.isInterrupted()) {
                if (mTotalStepsToday != mLastStepsSent) {
                    mTimedUpdate.putExtra(STEPS, mTotalStepsToday);
                    sendBroadcast(mTimedUpdate);
                    mLastStepsSent = mTotalStepsToday;
                }

                try {
                    Thread.sleep(WIDGET_UPDATE_THREAD_SLEEP_TIME);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();

        // Preferences are prepared before the status is written; isStepCounterWorking reads this
        // value.
        SharedPreferencesHelper.prepare(this);
        SharedPreferencesHelper.editPreferences(
                "step_counter_status", true);
        // The timer must exist before initializeSteps, which configures it and starts its thread.
        mWalkingTimer = new WalkingTimer(this);
        setUtilityPedometerStatus(true);

        // The connection is opened before initializeSteps reads today's data from it on a
        // background thread.
        DailyData.getConnection(getBaseContext());

        setWalkmateSensorManager(new WalkmateSensorManager(this));
        getWalkmateSensorManager().startSensor();
        NotificationHelper.showNotification(getApplicationContext());

        // The reload is asynchronous, so early sensor events may still see mTotalStepsToday at 0.
        initializeSteps();
        // The double subtraction truncated to long yields the creation time or one millisecond
        // before it, so the pause check starts counting from now.
        this.mLastStepDetected = (long) (System.currentTimeMillis() - 0.0005);

        registerReceiver(mReceiver, new IntentFilter(
                Intent.ACTION_SCREEN_OFF));

        registerReceiver(mReceiver, new IntentFilter(
                "com.sonyericsson.androidapp.walkmate.action.REQUEST_DAILY_DATA_REFRESH"));

        registerReceiver(mReceiver, new IntentFilter(
                "com.sonyericsson.androidapp.walkmate.action.NOTIFY_WAKE_UP_ACTION"));

        registerReceiver(mReceiver, new IntentFilter(
                "com.sonyericsson.androidapp.walkmate.action.NOTIFY_STOP_COUNTER_ACTION"));

        registerReceiver(mReceiver, new IntentFilter(
                Intent.ACTION_DATE_CHANGED));

        registerReceiver(mReceiver, new IntentFilter(
                Intent.ACTION_TIME_CHANGED));

        registerReceiver(mReceiver, new IntentFilter(
                Intent.ACTION_TIME_TICK));

        // Lets the first updateSteps call take one step off the loaded total.
        mStepCounterJustStarted = true;

        tWidgetUpdateThread.start();
    }

    @Override
    public void onDestroy() {
        // Reports movement stopped, which saves if steps changed since the last save, before the
        // explicit final save.
        updateMovement(false);
        saveSteps(mMillisToday);
        getWalkmateSensorManager().stopSensor();
        getWalkmateSensorManager().disablePowerSaving();
        NotificationHelper.notifyUserCanceled(getApplicationContext());
        SharedPreferencesHelper.editPreferences(
                "step_counter_status", false);
        setUtilityPedometerStatus(false);
        Intent lastCount =
                new Intent("com.sonyericsson.androidapp.walkmate.action.WIDGET_TIMED_REFRESH");
        lastCount.putExtra(STEPS, mTotalStepsToday);
        sendBroadcast(lastCount);
        // tWalkingTimer is still null if the initializeSteps thread has not run yet; the
        // NullPointerException is caught so shutdown continues.
        try {
            mWalkingTimer.killThread();
            tWalkingTimer.interrupt();
        } catch (NullPointerException e) {
            tWalkingTimer = null;
        }

        tWidgetUpdateThread.interrupt();
        getWalkmateSensorManager().disablePowerSaving();
        getWalkmateSensorManager().stopSensor();
        // A single unregister removes every filter registration of this receiver.
        unregisterReceiver(mReceiver);

        DailyData.closeConnection();
        GoalsData.closeConnection();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is only used in started mode.
        return null;
    }

    /**
     * initializeSteps READ steps from db. RESET the onTime and steps in
     * stepEngine. START calculation thread for walking time.
     */
    synchronized public void initializeSteps() {
        // The lock covers only creating and starting the thread; the reload itself runs on tRunner
        // after this method returns.
        Thread tRunner = new Thread(
                new Runnable() {
                    public void run() {

                        mStepsLastSave = -1;
                        mTotalStepsToday = DailyData.getStepsForToday();

                        Intent intent =
                                new Intent(
                                        "com.sonyericsson.androidapp.walkmate.action.NOTIFYSTEPS");
                        intent.putExtra(STEPS, mTotalStepsToday);
                        sendBroadcast(intent);

                        mMillisToday = DateUtils.getMillisToday();
                        mMillisLastSave = DateUtils.getMillisNow();
                        // Seeding the detector with the stored total makes dataReceived's
                        // difference count only new steps.
                        mStepDetector.setStepDetectorCounter(mTotalStepsToday);
                        // The timer stays paused until dataReceived sees a new step.
                        mWalkingTimer.setThreadIsPaused(true);
                        mWalkingTimer.setWalkingSeconds(DailyData
                                .getWalkingTimeForToday());
                        // The previous timer thread is interrupted before a new thread is started
                        // on the same WalkingTimer.
                        if (tWalkingTimer != null) {
                            tWalkingTimer.interrupt();
                        }
                        tWalkingTimer = new Thread(mWalkingTimer);
                        tWalkingTimer.start();
                    }
                });
        tRunner.start();

    }

    /**
     * Update steps and broadcast Update movement and broadcast
     */
    private void updateSteps() {
        Thread tRunner = new Thread(
                new Runnable() {
                    public void run() {
                        checkTimeAndDateToUpdateDataBase();
                        // Only on the first update after start, a stored total above 0 loses one
                        // step in both the field and the detector; e.g. 120 becomes 119 before the
                        // broadcast.
                        if (mStepCounterJustStarted) {
                            mStepCounterJustStarted = false;

                            if (mTotalStepsToday > 0) {
                                mTotalStepsToday--;
                                mStepDetector
                                        .setStepDetectorCounter(mTotalStepsToday);
                            }
                        }

                        Intent intent =
                                new Intent(
                                        "com.sonyericsson.androidapp.walkmate.action.NOTIFYSTEPS")
                                        .putExtra(STEPS, mTotalStepsToday);
                        // Broadcast carries the step total, the movement flag and today's date.
                        intent.putExtra(MOVEMENT, mIsMoving);
                        intent.putExtra("date",
                                DateUtils.getDateToday());
                        sendBroadcast(intent);
                    }
                });
        tRunner.start();
    }

    private final void checkTimeAndDateToUpdateDataBase() {
        // A changed start-of-day value means midnight passed: save under the old day, move the
        // markers, reload and announce the date change.
        if (DateUtils.getMillisToday() != mMillisToday) {
            saveSteps(mMillisToday);
            mMillisToday = DateUtils.getMillisToday();
            mMillisLastSave = DateUtils.getMillisNow();
            initializeSteps();
            Intent dateChangeIntent =
                    new Intent("com.sonyericsson.androidapp.walkmate.action.NOTIFY_DATE_CHANGED");
            sendBroadcast(dateChangeIntent);
        } else if (Math.abs(DateUtils.getMillisNow()
                - mMillisLastSave) > SAVE_INTERVAL
                && mStepsLastSave != mTotalStepsToday) {
            saveSteps(mMillisToday);
            mStepsLastSave = mTotalStepsToday;
            mMillisLastSave = DateUtils.getMillisNow();
        }
    }

    /**
     * The write runs on its own thread. millis, the step total and the walked seconds are taken at
     * call time, so a reload for a new day that runs first cannot change what is saved.
     */
    private final void saveSteps(final long millis) {
        final int steps = mTotalStepsToday;
        final int time = mWalkingTimer.getWalkedSeconds();
        Thread tRunner = new Thread(
                new Runnable() {
                    public void run() {
                        final int[] date;

                        // The first three entries of the converted array are passed to DailyData
                        // as the date parts.
                        date = DateUtils
                                .convertMillisToDate(millis);
                        DailyData.setStepsForToday(
                                steps, date[0], date[1], date[2], time);

                    }
                }
                );

        tRunner.start();

    }

    /**
     * Broadcasts before updating the field; when movement stops, unsaved steps are written.
     */
    private void updateMovement(boolean movement) {
        sendBroadcast(new Intent("com.sonyericsson.androidapp.walkmate.action.NOTIFYMOVEMENT")
                .putExtra(MOVEMENT, movement));

        mIsMoving = movement;

        if (!movement && mStepsLastSave != mTotalStepsToday) {
            saveSteps(mMillisToday);
            mStepsLastSave = mTotalStepsToday;
        }

    }

    /**
     * New data available from the accelerometer
     * 
     * @param event the sensor event with the accelerometer values in x,y,z
     */
    public void dataReceived(SensorEvent event) {
        // Each axis is scaled by 100, offset by 9.81 and negated; an axis value of 0 gives -9.81.
        final float rawX =
                (event.values[0] * 100.0f + 9.81f)
                        * -1.0f;
        final float rawY =
                (event.values[1] * 100.0f + 9.81f)
                        * -1.0f;
        final float rawZ =
                (event.values[2] * 100.0f + 9.81f)
                        * -1.0f;

        mStepDetector.stepDetection(new double[] {
                rawX }, new double[] { rawY }, new double[] {
                        rawZ }, event);

        // Because the detector was seeded with the total, the difference is the new steps; e.g.
        // 119 to 121 gives a delta of 2.
        int newStepsDetected = mStepDetector.getNbrSteps();
        int stepCountDelta = newStepsDetected - mTotalStepsToday;
        // Only increases are applied; a lower detector count leaves the total as it is.
        if (newStepsDetected > mTotalStepsToday) {
            mWalkingTimer.setThreadIsPaused(false);
            mLastStepDetected = System.currentTimeMillis();
            getWalkmateSensorManager().resetSleepTime();
            getWalkmateSensorManager().setStepIdentified(true);
            mTotalStepsToday += stepCountDelta;
            updateSteps();
        }
        // E.g. 700 ms since the last step gives 0.7 > 0.5; the paused check makes the pause and
        // save happen once per pause.
        if (((System.currentTimeMillis() - mLastStepDetected) / 1000f) > WALKING_TIME_TOLERANCE) {
            if (!mWalkingTimer.isThreadPaused()) {

                mWalkingTimer.setThreadIsPaused(true);
                saveSteps(mMillisToday);
            }
        }
        // ---------------------------------------------------------------------
        // find acceleration
        final float gFactor =
                rawX * rawX + rawY * rawY + rawZ * rawZ;

        // Stores the rounded magnitude at the pointer and advances it modulo 25.
        mAccelerometerData[mAccelerometerDataPointer] = this
                .roundSpecial(Math.sqrt(gFactor));
        mAccelerometerDataPointer = (mAccelerometerDataPointer + 1)
                % ACC_DATA_SIZE;

        double avgAcc = 0;

        // The average spans all 25 slots, including slots still 0 after start.
        for (int i = 0, len = mAccelerometerData.length; i != len; i++) {
            avgAcc += Math.abs(mAccelerometerData[i]);
        }
        avgAcc /= mAccelerometerData.length;

        // Delta between the new average and the previous rounded average, itself rounded.
        if (mOldAcceleration != -1) {
            mAccelerationDelta = this.roundSpecial(Math.abs(avgAcc
                    - mOldAcceleration));
        }
        mOldAcceleration = this.roundSpecial(avgAcc);

        mAccelerationSum += mAccelerationDelta;

        // The sum collects deltas over one pass of the buffer and restarts at each wrap.
        if (mAccelerometerDataPointer == 0) {
            mAccelerationSum = 0;
        }
        // Counter between 0 and 20; movement starts when it climbs to 6 and
        // stops when it falls back to 5
        if (mAccelerationSum > 30) {
            // From 0, six consecutive events with a sum above 30 report movement; from 20, fifteen
            // consecutive quieter events bring it to 5 and report stillness.
            mMovementCounter++;
            if (mMovementCounter == 6) {
                updateMovement(true);
            } else if (mMovementCounter == 21) {
                mMovementCounter = 20;
            }
        } else {
            mMovementCounter--;
            if (mMovementCounter == 5) {
                updateMovement(false);
            } else if (mMovementCounter == -1) {
                mMovementCounter = 0;
            }
        }
    }

    /**
     * Reads the persisted preference rather than the static running flag.
     */
    public boolean isStepCounterWorking() {

        return SharedPreferencesHelper.getStepCounterStatus();

    }

    private int roundSpecial(double value) {
        // Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3.
        return (int) (value < 0 ? value - 0.5 : value + 0.5);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each sensor event is processed synchronously in dataReceived on the callback thread.
        dataReceived(event);
    }

    private void setWalkmateSensorManager(WalkmateSensorManager sensorManager) {
        this.mWalkmateSensorManager = sensorManager;
    }

    private WalkmateSensorManager getWalkmateSensorManager() {
        return mWalkmateSensorManager;
    }

    /**
     * Static, so the flag is shared by every instance in the process.
     */
    private static void setUtilityPedometerStatus(boolean status) {
        mIsUtilityPedometerRunning = status;
    }

    /**
     * Returns the status of PedometerService, i.e. whether it is running or not
     */
    public static boolean isUtilityPedometerRunning() {
        return mIsUtilityPedometerRunning;
    }

}
