package com.sonyericsson.androidapp.walkmate.pedometer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.sonyericsson.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.sonyericsson.androidapp.walkmate.service.PedometerService;

/**
 * Runs the accelerometer listener for PedometerService. With power saving on it cycles: listen,
 * check every second for steps, and when none were seen stop and sleep for a growing interval
 * before listening again.
 */
public class WalkmateSensorManager {
    private SensorManager mSensorManager;
    private PedometerService mUtilityPedometer;
    private PowerManager mPowerManager = null;
    private PowerManager.WakeLock mWakeLock = null;
    private Object mLock = new Object();
    /**
     * Tracks this class's own acquire so the wake lock is acquired and released at most once each;
     * guarded by mLock.
     */
    private boolean mWakeLockIsReleased = true;
    private boolean mIsPowerSavingEnable = false;
    private long mSleepTime = 0;
    private boolean mStepIdentified = false;
    private boolean mIsSensorStarted = false;

    public WalkmateSensorManager(PedometerService pedometer) {
        setUtilityPedometer(pedometer);

        mPowerManager = (PowerManager)getUtilityPedometer()
                .getSystemService(Context.POWER_SERVICE);
        // Created here but only acquired while power saving is on.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "Walkmate-UtilityPedometer");
    }

    /**
     * starts the sensor event listener
     */
    @SuppressWarnings("unchecked")
    public void startSensor() {
        if (isPowerSavingEnable()) {
            acquireWakeLock();
        }
        // Marked started before registration actually happens on the background task.
        setSensorState(true);
        // Registration runs on an AsyncTask, so mSensorManager may still be null after this method
        // returns.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                mSensorManager = (SensorManager)getUtilityPedometer()
                        .getSystemService(Context.SENSOR_SERVICE);
                // A stop that came before this task ran leaves the listener unregistered.
                if (isSensorStarted()) {
                    mSensorManager.registerListener(getUtilityPedometer(),
                            mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                            SensorManager.SENSOR_DELAY_GAME);
                }
                return null;
            }
        }.execute();
    }

    /**
     * stops the sensor event listener
     */
    public void stopSensor() {
        try {
            mSensorManager.unregisterListener(getUtilityPedometer());
        } catch (NullPointerException e) {
            /*
             * mSensorManager is null until startSensor has run.
             */
        }
        setSensorState(false);
        if (isPowerSavingEnable()) {
            releaseWakeLock();
        }
    }

    /**
     * Set the powerSavingState
     * @param state State of PowerSaving
     */
    private void setPowerSavingState(boolean state) {
        mIsPowerSavingEnable = state;
    }

    private boolean isPowerSavingEnable() {
        return mIsPowerSavingEnable;
    }

    public void enablePowerSaving() {
        // Only takes effect while the step counter is working and power saving was off.
        if (isPowerSavingEnable() == false && getUtilityPedometer().isStepCounterWorking()) {
            // Setting the flag first makes startSensor acquire the wake lock and keeps the sensor
            // state out of the preferences.
            setPowerSavingState(true);
            startSensor();
            scheduleNextIntent();
        }
    }

    public void disablePowerSaving() {
        if (isPowerSavingEnable()) {
            // With the flag cleared first, the start or stop below is written to preferences.
            setPowerSavingState(false);
            // The wake lock belongs to power saving, and the start or stop below no longer
            // releases it.
            releaseWakeLock();
            if (getUtilityPedometer().isStepCounterWorking()) {
                if (isSensorStarted() == false) {
                    startSensor();
                }
            } else {
                stopSensor();
            }
        }
    }

    /**
     * Acquires the Wake Lock if it is currently released
     */
    private void acquireWakeLock() {
        synchronized (mLock) {
            if (mWakeLockIsReleased) {
                mWakeLockIsReleased = false;
                mWakeLock.acquire();
            }
        }
    }

    /**
     * Releases the Wake Lock by application if not already released
     */
    private void releaseWakeLock() {
        synchronized (mLock) {
            // isHeld is checked as well so release is never called on a lock that is not held.
            if (!mWakeLockIsReleased && mWakeLock.isHeld()) {
                mWakeLock.release();
                mWakeLockIsReleased = true;
            }
        }
    }

    /**
     * Calculate next sleep interval
     * @return sleep time value
     */
    private long getSleepTime() {
        // Backoff from 0: 2, 4, ... 14, 16, then 21, 26, then 45 seconds, where it stays until
        // resetSleepTime.
        if (mSleepTime < 15000L) {
            mSleepTime = mSleepTime + 2000L;
        } else if (mSleepTime < 25000L) {
            mSleepTime = mSleepTime + 5000L;
        } else if (mSleepTime <= 45000L) {
            mSleepTime = 45000L;
        } else {
            mSleepTime = 0;
        }
        return mSleepTime;
    }

    public void resetSleepTime() {
        mSleepTime = 0;
    }

    /**
     * Sets the utility pedometer
     * @param pedometer The Utility Pedometer class instance
     */
    private void setUtilityPedometer(PedometerService pedometer) {
        mUtilityPedometer = pedometer;
    }

    /**
     * Returns the utility pedometer
     * @return UtilityPedometer The Utility Pedometer class instance
     */
    private PedometerService getUtilityPedometer() {
        return mUtilityPedometer;
    }

    public void notifyWakeUpReceived(String intentType) {
        if (isPowerSavingEnable()) {
            // Wake-ups are ignored unless power saving is on; types match case-insensitively and
            // unknown types do nothing.
            if (intentType.equalsIgnoreCase("check_steps")) {
                // A step seen since the last check keeps the sensor running: the flag is cleared,
                // the backoff reset and the next check set one second out.
                if (isStepIdentified()) {
                    setStepIdentified(false);
                    resetSleepTime();
                    scheduleNextIntent("check_steps");
                } else {
                    /*
                     * If steps are not identified, stop the sensor and set the
                     * intent to check sensor status after the sleep interval
                     * has passed.
                     */
                    stopSensor();
                    scheduleNextIntent("sleep_time");
                }
            } else if (intentType.equalsIgnoreCase("sleep_time")) {
                // After the sleep interval, listen again and check for steps one second later.
                startSensor();
                scheduleNextIntent("check_steps");
            }
        }
    }

    /**
     * Schedules timer to wake the sensor at 1 Second interval
     */
    private void scheduleNextIntent() {
        scheduleNextIntent("check_steps");
    }

    /**
     * Schedules the timer to wake the sensor at specific interval
     * @param action Type of intent.
     */
    private void scheduleNextIntent(String action) {

        synchronized (mLock) {
            long time;
            // Both kinds share this action; the intent_type extra tells notifyWakeUpReceived which
            // branch to take.
            Intent intent = new Intent(
                    "com.sonyericsson.androidapp.walkmate.action.NOTIFY_WAKE_UP_ACTION");
            if (action.equalsIgnoreCase("check_steps")) {
                intent.putExtra("intent_type", "check_steps");
                time = System.currentTimeMillis() + 1000L;
            } else {
                intent.putExtra("intent_type", "sleep_time");
                // Each sleep_time alarm advances the backoff, so consecutive sleeps get longer.
                time = System.currentTimeMillis() + getSleepTime();
            }
            PendingIntent alarmIntent = PendingIntent.getBroadcast(getUtilityPedometer(), 0,
                    intent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmManager = (AlarmManager)getUtilityPedometer().getSystemService(
                    Context.ALARM_SERVICE);
            // RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, alarmIntent);
        }
    }

    /**
     * Set whether step are identified or not.
     * @param status
     */
    public void setStepIdentified(boolean status) {
        // Read and cleared at each check_steps wake-up.
        mStepIdentified = status;
    }

    /**
     * Returns true if step is identified
     * @return if step is identified or not
     */
    private boolean isStepIdentified() {
        return mStepIdentified;
    }

    /**
     * Stores the sensor state; it is persisted unless power saving is on.
     * @param status
     */
    private void setSensorState(boolean status) {
        mIsSensorStarted = status;

        if (!isPowerSavingEnable()) {
            // Power-saving on/off cycling does not overwrite the stored step_counter_status.
            SharedPreferencesHelper.editPreferences("step_counter_status", status);
        }
    }

    /**
     * Returns true if sensor is started
     * @return true if sensor is started
     */
    private boolean isSensorStarted() {
        return mIsSensorStarted;
    }
}
