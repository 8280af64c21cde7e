package com.sonyericsson.androidapp.walkmate.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;

import com.sonyericsson.androidapp.walkmate.utils.DateUtils;

import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Static access to walkmate_daily_data, with rows looked up by year, month and day. getConnection
 * must run before any other call, since every query goes through mDataBaseHelper.
 */
public final class DailyData {

    private static volatile DataBaseHelper mDataBaseHelper;

    /**
     * Opens the db connection if it is not open yet.
     *
     * @param context
     */
    public static synchronized void getConnection(Context context) {
        if (mDataBaseHelper == null) {
            mDataBaseHelper = DataBaseHelper.prepare(context);
        }
    }

    /**
     * Closes the db connection.
     */
    public static synchronized void closeConnection() {
        if (mDataBaseHelper != null) {
            mDataBaseHelper.close();
        }
    }

    /**
     * Gets number of steps taken with today's date taken from device clock.
     */
    public static synchronized int getStepsForToday() {
        // Get Today's date
        int[] date = DateUtils.convertMillisToDate(System.currentTimeMillis());

        int steps = getSteps(date[0], date[1], date[2]);
        // A missing row (-1) is created with 0 steps and 0 walking time, so today always has a row
        // afterwards.
        if (steps == -1) {
            setStepsForToday(0, date[0], date[1], date[2], 0);
            steps = 0;
        }
        return steps;
    }

    /**
     * Gets number of steps taken by date
     *
     * @param year date
     * @param month date
     * @param day of month date
     */
    private static synchronized int getSteps(int year, int month,
            int day) {
        String where = "(year=" + year
                + " AND month=" + month
                + " AND day="
                + day + ")";
        String[] colunsToReturn = {
                "_id",
                "steps", "year"
        };
        final Cursor cursor = mDataBaseHelper.getWritableDatabase()
                .query("walkmate_daily_data", colunsToReturn, where, null, null, null,
                        null);

        // -1 means no row for the date; if several match, the first returned is used.
        int stepsNumber = -1;
        if (cursor != null) {
            try {
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    cursor.getPosition();
                    stepsNumber = cursor.getInt(cursor
                            .getColumnIndex("steps"));
                }
            } finally {
                cursor.close();
            }
        }
        return stepsNumber;
    }

    /**
     * Sets number of steps taken for this day
     *
     * @param steps to add this day
     * @param year date
     * @param month date
     * @param day of month date
     * @param time secs
     */
    public static synchronized void setStepsForToday(int steps, int year, int month,
            int day, int time) {

        // Steps and time replace the stored values for the date rather than adding to them;
        // despite the name, any date can be written.
        int id = findByDate(year, month, day);
        if (id == -1) {
            insert(steps, year, month, day, time);
        } else {
            update(id, steps, year, month, day, time);
        }
    }

    /**
     * This function is used to update the Table
     *
     * @param rowId
     * @param steps
     * @param year
     * @param month
     * @param day
     */
    private static synchronized void update(int rowId, int steps,
            int year, int month, int day, int walkingDuration) {
        // daily_goal is left out of the values, so the row keeps its goal.
        String where = "_id=" + rowId;

        // Assign values for each row.
        ContentValues newRow = new ContentValues(); // setting up new row
        // values
        newRow.put("_id", rowId);
        newRow.put("year", year);
        newRow.put("month", month);
        newRow.put("day", day);
        newRow.put("steps", steps);
        newRow.put("walking_time", walkingDuration);

        mDataBaseHelper.getWritableDatabase().update("walkmate_daily_data",
                newRow, where, null);
    }

    /**
     * Finds the row id for a date.
     *
     * @return row id, or -1 if there is none
     */
    private static synchronized int findByDate(int year, int month, int day) {
        String where = "(year=" + year
                + " AND month=" + month
                + " AND day="
                + day + ")";
        String[] colunsToReturn = {
                "_id", "steps"
        };

        final Cursor cursor = mDataBaseHelper.getWritableDatabase()
                .query("walkmate_daily_data", colunsToReturn, where,
                        null, null, null, null);
        // -1 when the date has no row.
        int result = -1;
        if (cursor != null) {
            try {
                if (cursor.getCount() != 0) {
                    if (cursor.moveToFirst()) {
                        result = cursor.getInt(cursor
                                .getColumnIndex("_id"));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the daily goal of the most recent row of the daily table, or
     * 10000 when the table is empty.
     *
     * @return daily goal count.
     */
    public static synchronized int latestDailyGoal() {
        String[] colunsToReturn = {
                "_id", "daily_goal"
        };
        // In SQLite an ORDER BY of the constant 1 means the first result column, _id, so the row
        // with the highest id comes first.
        final Cursor cursor = mDataBaseHelper.getWritableDatabase().query(
                "walkmate_daily_data", colunsToReturn,
                null, null, null, null, "1 DESC");
        // Returned when the table is empty.
        int dailyGoal = 10000;
        if (cursor != null) {
            try {
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    cursor.getPosition();
                    dailyGoal = cursor.getInt(cursor
                            .getColumnIndex("daily_goal"));
                }
            } finally {
                cursor.close();
            }
        }
        return dailyGoal;
    }

    /**
     * Function is used to insert the data to table
     *
     * @param steps
     * @param year
     * @param month
     * @param day
     */
    private static synchronized void insert(int steps, int year, int month,
            int day, int walkingDuration) {
        ContentValues newRow = new ContentValues(); // setting up new row
        // values
        newRow.put("year", year);
        newRow.put("month", month);
        newRow.put("day", day);
        newRow.put("steps", steps);
        // Read before the insert, so a new day inherits the goal of the newest existing row.
        newRow.put("daily_goal", latestDailyGoal());
        newRow.put("walking_time", walkingDuration);

        mDataBaseHelper.getWritableDatabase().insertOrThrow(
                "walkmate_daily_data", null, newRow);
    }

    /**
     * Sets the daily goal for a date, creating the row if needed.
     *
     * @param date date
     * @param value for Daily Goal
     */
    public static synchronized void setDailyGoal(int[] date, int value) {

        String where = "year = " + date[0]
                + " and month = " + date[1]
                + " and day = " + date[2];

        ContentValues row = new ContentValues();
        row.put("daily_goal", value);
        // A missing day is first created with 0 steps and the latest goal, and the update then
        // overwrites that goal.
        if (getSteps(date[0], date[1], date[2]) == -1) {
            insert(0, date[0], date[1], date[2], 0);
            mDataBaseHelper.getWritableDatabase().update(
                    "walkmate_daily_data", row, where,
                    null);
        } else {
            mDataBaseHelper.getWritableDatabase().update(
                    "walkmate_daily_data", row, where,
                    null);
        }
    }

    /**
     * Returns the total walking time in secs
     *
     * @return total walking time in secs
     */
    public static synchronized int getWalkingTimeForToday() {
        // Get Today's date
        int data[] = DateUtils.convertMillisToDate(System.currentTimeMillis());
        // 0 when today has no row; unlike getStepsForToday, no row is created.
        int walkingTime = 0;

        String where = "(year=" + data[0]
                + " AND month=" + data[1]
                + " AND day=" + data[2]
                + ")";
        String[] colunsToReturn = {
                "_id",
                "walking_time"
        };

        final Cursor cursor = mDataBaseHelper.getWritableDatabase()
                .query("walkmate_daily_data", colunsToReturn, where, null,
                        null, null,
                        null);
        if (cursor != null) {
            try {
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    cursor.getPosition();
                    walkingTime = cursor.getInt(cursor
                            .getColumnIndex("walking_time"));
                }
            } finally {
                cursor.close();
            }
        }
        return walkingTime;
    }

    /**
     * Get Days Map for last week.
     *
     * @return the array of H x V
     */
    public static synchronized int[][] getStepsForLastWeek() {
        // 7 x 2 result: column 0 holds steps, column 1 the daily goal.
        int[] dimensions = new int[2];
        dimensions[0] = 7;
        dimensions[1] = 2;
        int[][] weekData = (int[][]) Array.newInstance(
                        int.class, dimensions);
        Calendar today = Calendar.getInstance();
        int dayOfWeek = DateUtils.getTodayIndex();
        int year;
        int month;
        int day;
        int[] data;
        int steps;
        int dailyGoal;
        // retrieve stored data
        year = today.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based while the table stores 1 to 12.
        month = today.get(Calendar.MONTH) + 1;
        day = today.get(Calendar.DATE);
        // Walks back from today for dayOfWeek + 1 days; slot (7 - position + dayOfWeek) % 7 equals
        // dayOfWeek - position, e.g. dayOfWeek 2 puts today in slot 2 and two days ago in slot 0.
        // Later slots stay 0.
        for (int position = 0; position <= dayOfWeek; position++) {
            data = new int[3];
            today.getTimeInMillis();
            steps = DailyData.getSteps(year, month, day);
            // Days without a row show 0 steps and fall back to the latest goal.
            if (steps == -1) {
                steps = 0;
            }
            data[0] = year;
            data[1] = month;
            data[2] = day;
            dailyGoal = DailyData.findDailyGoalByDate(data);
            if (dailyGoal == -1) {
                dailyGoal = DailyData.latestDailyGoal();
            }

            // Enter the data 0- steps. 1- daily goal.
            weekData[((7 - position + dayOfWeek) % 7)][0] = steps;
            weekData[((7 - position + dayOfWeek) % 7)][1] = dailyGoal;
            // Stepping by DAY_OF_YEAR rolls over month and year ends, e.g. 1 March goes to the
            // last day of February.
            today.add(Calendar.DAY_OF_YEAR, -1);
            year = today.get(Calendar.YEAR);
            month = today.get(Calendar.MONTH) + 1;
            day = today.get(Calendar.DATE);
        }

        return weekData;
    }

    /**
     * Returns the days daily goal based on date.
     *
     * @param date
     * @return the daily goal
     */
    public static synchronized int findDailyGoalByDate(int[] date) {
        String where = "(year=" + date[0]
                + " AND month=" + date[1]
                + " AND day=" + date[2]
                + ")";
        String[] colunsToReturn = {
                "_id",
                "daily_goal"
        };

        final Cursor cursor = mDataBaseHelper.getWritableDatabase()
                .query("walkmate_daily_data", colunsToReturn, where, null,
                        null, null, null);

        // -1 when the date has no row.
        int dailyGoal = -1;
        if (cursor != null) {
            try {
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    cursor.getPosition();
                    dailyGoal = cursor.getInt(cursor
                            .getColumnIndex("daily_goal"));
                }
            } finally {
                cursor.close();
            }
        }
        return dailyGoal;
    }

    /**
     * Returns every year and month that has data, in ascending order.
     *
     * @return the array of H x V
     */
    public static synchronized Integer[][] getDataAvailableMonths() {
        // An empty 0 x 2 array is returned if the query yields no cursor.
        int[] dimensions = new int[2];
        dimensions[0] = 0;
        dimensions[1] = 2;
        Integer[][] monthList = (Integer[][]) Array.newInstance(
                        Integer.class, dimensions);
        String[] columnToReturn = {
                "year", "month"
        };
        // Grouping gives one row per year and month that has any data.
        String groupBy = "year,month";
        String orderBy = groupBy + " ASC";

        final Cursor cursor = mDataBaseHelper.getReadableDatabase()
                .query("walkmate_daily_data", columnToReturn, null,
                        null, groupBy, null, orderBy);
        if (cursor != null) {
            try {
                // The array is sized from the row count, so every group gets a slot.
                dimensions[0] = cursor.getCount();
                dimensions[1] = 2;
                monthList = (Integer[][]) Array.newInstance(
                                Integer.class, dimensions);
                // Iterate through each month
                int i = 0;
                while (cursor.moveToNext()) {
                    monthList[i][0] = cursor.getInt(cursor
                            .getColumnIndex("year"));
                    monthList[i][1] = cursor.getInt(cursor
                            .getColumnIndex("month"));
                    i++;
                }
            } finally {
                cursor.close();
            }
        }
        return monthList;
    }

    /**
     * Get Days Map for a month and year.
     *
     * @return the array of H x V
     */
    public synchronized static MonthData getHistoryDataByMonth(int year, int month) {
        MonthData monthData = new MonthData();
        int monthTotal = 0;

        monthData.setYear(year);
        monthData.setMonth(month);
        monthData.setMonthlyGoal(GoalsData.findMonthlyGoalByDate(new int[] {
                year, month
        }));

        String where =
                "year=" + year + " AND "
                        + "month=" + month;
        String[] columnToReturn = {
        // 0
                "day",
                // 1
                "steps",
                // 2
                "walking_time",
                // 3
                "daily_goal"
        };
        // Make a query to the database to get all the requested values from
        // the db
        final Cursor cursor = mDataBaseHelper.getReadableDatabase().query(
                "walkmate_daily_data", columnToReturn,
                where, null, null, null, "day ASC");

        // month is 1-based here while GregorianCalendar expects 0-based.
        GregorianCalendar calendar = new GregorianCalendar(year, month - 1, 1);
        // There will be a maximum of 31 days, but most likely some less
        int[] dimensions = {
                calendar.getActualMaximum(Calendar.DAY_OF_MONTH), 8
        };
        // One row per calendar day, 28 to 31, with 8 columns: 0 day, 1 steps, 2 walking time, 3
        // daily goal, 4 weekly goal, 5 week of year, 6 steps so far in that week within this
        // month, 7 running month total.
        int[][] row = (int[][]) Array.newInstance(int.class, dimensions);

        // Only interact if there is a count of 1 or more
        if (cursor != null && cursor.getCount() > 0) {
            // Iterate through the rows by pointing to the first
            cursor.moveToFirst();
            // Get the first day in the dataset of the month
            int nextDay = cursor.getInt(0);
            // Parse all days of the month
            int weeklyGoal = 0;
            // Matching assumes at most one cursor row per day, in ascending day order; a repeated
            // day would leave later rows unmatched.
            int previousWeek = -1;
            int completionWeekly = 0;
            for (int i = 0; i < row.length; i++) {
                // Set the calendar for the specific day
                calendar.set(Calendar.DATE, i + 1);
                // What week is the current day
                int currentWeek = calendar.get(Calendar.WEEK_OF_YEAR);

                // If there is data available for the current day
                if (i + 1 == nextDay) {

                    // Position 0 is always the day (1-31, 1-30, 1-29 or 1-28)
                    row[i][MonthData.DAY] = cursor.getInt(0);
                    // Position 1 is the amount of steps for that day
                    row[i][MonthData.STEPS] = cursor.getInt(1);
                    // Position 2 is the walking time for the day
                    row[i][MonthData.TIME] = cursor.getInt(2);
                    // Position 3 is the daily goal for the day
                    row[i][MonthData.DAILY_GOAL] = cursor.getInt(3);
                    // Get the next positioned data
                    cursor.moveToNext();
                    // -1 when there are no more rows
                    nextDay = -1;
                    // Past the last row getInt throws, leaving nextDay at -1 so no later day
                    // matches.
                    try {
                        nextDay = cursor.getInt(0);
                    } catch (CursorIndexOutOfBoundsException exception) {
                        // No more rows
                    }
                } else {
                    // If there is no data for that day, set the necessary
                    // values to zero
                    row[i][MonthData.DAY] = i + 1;
                    row[i][MonthData.STEPS] = 0;
                    row[i][MonthData.TIME] = 0;
                    row[i][MonthData.DAILY_GOAL] = 0;

                }
                // Weeks follow Calendar.WEEK_OF_YEAR under the default locale; the weekly goal is
                // looked up once on the first day of each week in this month, and the weekly sum
                // restarts there.
                if (previousWeek == currentWeek) {
                    row[i][MonthData.WEEKLY_GOAL] = weeklyGoal;
                    completionWeekly += row[i][MonthData.STEPS];
                } else {
                    row[i][MonthData.WEEKLY_GOAL] =
                            GoalsData.findWeeklyGoalByDate(new int[] {
                                    year, month, row[i][MonthData.DAY]
                            });
                    weeklyGoal = row[i][MonthData.WEEKLY_GOAL];
                    previousWeek = currentWeek;
                    completionWeekly = row[i][MonthData.STEPS];
                }

                // E.g. 3000 then 4000 steps on days 1 and 2 give 3000 and 7000 in column 7.
                monthTotal += row[i][MonthData.STEPS];
                row[i][MonthData.MONTHLY_COMPLETION] = monthTotal;
                row[i][MonthData.WEEK_COMPLETION] = completionWeekly;
                row[i][MonthData.WEEK_NUMBER] = currentWeek;
            }
        } else {
            // Make and empty row
            for (int i = 0; i < row.length; i++) {
                row[i][MonthData.DAY] = i + 1;
                row[i][MonthData.STEPS] = 0;
                row[i][MonthData.TIME] = 0;
                row[i][MonthData.DAILY_GOAL] = 0;
                row[i][MonthData.WEEKLY_GOAL] = 0;
                // Columns 5 and 6 stay at the array default of 0 here.
                row[i][MonthData.MONTHLY_COMPLETION] = 0;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        monthData.setDayData(row);
        return monthData;
    }
}
