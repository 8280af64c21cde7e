/*
 * Counts walking seconds on a background thread and broadcasts each new total so that a receiver
 * can update the screen. Other threads steer it through volatile fields. setThreadIsPaused stops
 * the counting without ending the loop, killThread ends the loop, and setWalkingSeconds sets a
 * saved total before or during the run. The loop sleeps first and checks the flags afterwards, so
 * any change takes effect on the next tick.
 */
package com.sonyericsson.androidapp.walkmate.utils;

import android.content.Context;
import android.content.Intent;

import java.util.Locale;

/**
 * Counts the walking time. Run on its own thread, it adds one second for each second that it is
 * not paused and broadcasts the new total, until it is killed or its thread is interrupted.
 */
public class WalkingTimer implements Runnable {

    private static final String ACTION_POST_TIME =
            "com.sonyericsson.androidapp.walkmate.action.POST_TIME_ON_UI_THREAD";

    private static final long ONE_SECOND = 1000;

    private final Context mContext;

    /**
     * volatile so that a value written by the controlling thread is seen by the counting thread
     * without a lock. The kill flag and the seconds work the same way.
     */
    private volatile boolean mThreadIsPaused = false;

    private volatile boolean mThreadIsKilled = false;

    private volatile int mWalkingSeconds = 0;

    /**
     * Creates a timer that broadcasts through the given context.
     *
     * @param context the context that sends the broadcasts
     */
    public WalkingTimer(Context context) {
        mContext = context;
    }

    /**
     * Counts seconds until killThread is called or the running thread is interrupted.
     */
    @Override
    public void run() {
        // The interrupt check catches an interrupt that arrives outside the sleep. An interrupt
        // during the sleep is handled by the catch below.
        while (!mThreadIsKilled && !Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(ONE_SECOND);
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the thread.
                return;
            }
            // The kill flag is checked again after the sleep, so no tick is counted or broadcast
            // once killThread has run.
            if (!mThreadIsPaused && !mThreadIsKilled) {
                mWalkingSeconds++;
                Intent intent = new Intent(ACTION_POST_TIME);
                intent.putExtra("walking_time", mWalkingSeconds);
                // Each broadcast carries the full total under "walking_time" rather than an
                // increment, so a receiver that misses one still shows the correct time with the
                // next.
                mContext.sendBroadcast(intent);
            }
        }
    }

    /**
     * Pauses or resumes the counting.
     *
     * @param isPaused true to pause, false to count
     */
    public void setThreadIsPaused(boolean isPaused) {
        mThreadIsPaused = isPaused;
    }

    /**
     * Tells whether the counting is paused.
     *
     * @return true while paused
     */
    public boolean isThreadPaused() {
        return mThreadIsPaused;
    }

    /**
     * Sets the seconds that the counting goes on from.
     *
     * @param seconds the walking time so far
     */
    public void setWalkingSeconds(int seconds) {
        mWalkingSeconds = seconds;
    }

    /**
     * Returns the walking time counted so far.
     *
     * @return the walking time in seconds
     */
    public int getWalkedSeconds() {
        return mWalkingSeconds;
    }

    /**
     * Stops the counting for good; the running thread ends within a second.
     */
    public void killThread() {
        mThreadIsKilled = true;
    }

    /**
     * Formats a walking time as "HH:MM:SS". Hours are not wrapped at 24, so 90000 seconds give
     * "25:00:00".
     *
     * @param seconds the walking time in seconds
     * @return the time stamp, "00:00:00" for 0
     */
    public static String getWalkingTimeStamp(int seconds) {
        // 3725 seconds give 1 hour, 62 % 60 = 2 minutes and 5 seconds, so "01:02:05". Locale.US
        // keeps the digits ASCII whatever the default locale is.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60,
                seconds % 60);
    }
}
