package com.sonyericsson.androidapp.walkmate.view.widget;

import com.sonyericsson.androidapp.walkmate.utils.DateUtils;

/**
 * <code>WidgetWeekChart</code> is the model of the weekly
 * step chart used in <code>AppWalkmateWidget</code>.
 */
public class WidgetWeekChart {
    /**
     * One row per weekday, indexed as DateUtils.getTodayIndex(); column 0 is steps, column 1 the
     * goal.
     */
    private int[][] mWeekData;
    private final static int STEP_INDEX = 0;
    private final static int GOAL_INDEX = 1;
    private final static int GOAL_MINIMUM = 5000;
    private int mScaleMax;

    /**
     * Constructor, creates the data structure and initiates the scale
     */
    public WidgetWeekChart() {
        mWeekData = new int[7][2];
        mScaleMax = 10;
    }

    /**
     * Set the week data to the supplied data
     *
     * @param weekData the new data
     */
    public void setWeekData(int[][] weekData) {
        // clone copies only the outer array; the day rows stay shared with the caller.
        mWeekData = weekData.clone();
    }

    /**
     * Update today's number of steps
     *
     * @param newSteps the new number of steps
     */
    public void updateStepsToday(int newSteps) {
        if (mWeekData != null) {
            mWeekData[DateUtils.getTodayIndex()][STEP_INDEX] = newSteps;
        }
    }

    /**
     * Calculate the biggest number of steps in the current data
     *
     * @return the number of steps
     */
    private int calculateBiggestNumberOfSteps() {
        int biggest = mWeekData[DateUtils.getTodayIndex()][GOAL_INDEX];
        // Only days up to today count.
        for (int index = 0; index <= DateUtils.getTodayIndex(); index++) {
            if (mWeekData[index][STEP_INDEX] > biggest) {
                biggest = mWeekData[index][STEP_INDEX];
            }
        }
        return biggest;
    }

    /**
     * Calculate a new scale for the chart
     */
    public void calculateScale() {
        int goal = mWeekData[DateUtils.getTodayIndex()][GOAL_INDEX];
        int max = calculateBiggestNumberOfSteps();
        // Round the goal up to a multiple of 5000, then add 5000 until the best day fits: goal
        // 7200 gives 10000; a 13400-step day lifts it to 15000.
        if (goal % GOAL_MINIMUM != 0) {
            mScaleMax = goal + GOAL_MINIMUM;
            mScaleMax = mScaleMax - mScaleMax % GOAL_MINIMUM;
        } else {
            mScaleMax = goal;
        }
        while (mScaleMax < max) {
            mScaleMax += GOAL_MINIMUM;
        }
    }

    /**
     * Get the maximum value of the scale
     *
     * @return value of the scale maximum
     */
    public int getScaleMaximum() {
        return mScaleMax;
    }
}
