package com.sonyericsson.androidapp.walkmate.persistence;

/**
 * Class that contains the data for a month.
 */
public class MonthData {

    /**
     * Column indexes into each day's row of the day data. A row needs at least eight entries, 0 to
     * 7.
     */
    public static final int DAY = 0;
    public static final int STEPS = 1;
    public static final int TIME = 2;
    public static final int DAILY_GOAL = 3;
    public static final int WEEKLY_GOAL = 4;
    public static final int WEEK_NUMBER = 5;
    public static final int WEEK_COMPLETION = 6;
    public static final int MONTHLY_COMPLETION = 7;

    private int mYear;
    private int mMonth;
    private int[][] mDayData;
    private int mMonthlyGoal;

    /**
     * Get the year.
     * @return The year.
     */
    public int getYear() {
        return mYear;
    }

    /**
     * Store the year.
     * @param year
     *            The year.
     */
    public void setYear(int year) {
        this.mYear = year;
    }

    /**
     * Get the month.
     * @return The month.
     */
    public int getMonth() {
        return mMonth;
    }

    /**
     * Store the month.
     * @param month
     *            The month you want to store.
     */
    public void setMonth(int month) {
        this.mMonth = month;
    }

    /**
     * Return the data for all days in a month.
     * @return Data for all days in a month (formatted as int[day][0-7]).
     */
    public int[][] getDayData() {
        // clone copies only the outer array. The day rows are shared, so writing into a returned
        // row changes this object's data.
        return mDayData.clone();
    }

    /**
     * Store the data for all days in a month.
     * @param dayData Data for all the days in a month.
     */
    public void setDayData(int[][] dayData) {
        // Same shallow copy: the caller's day rows stay shared. A null argument throws.
        this.mDayData = dayData.clone();
    }

    /**
     * Get the monthly goal.
     * @return The monthly goal.
     */
    public int getMonthlyGoal() {
        return mMonthlyGoal;
    }

    /**
     * Set the monthly goal.
     * @param monthlyGoal
     *            The monthly goal you want to store.
     */
    public void setMonthlyGoal(int monthlyGoal) {
        this.mMonthlyGoal = monthlyGoal;
    }

    /**
     * Gets the monthly percentage from the last day of this month.
     * @return percentage.
     */
    public int getMonthCompletion() {
        // Reads the last day's row. It throws if the day data was never set or is empty.
        return mDayData[mDayData.length - 1][MONTHLY_COMPLETION];
    }

}
