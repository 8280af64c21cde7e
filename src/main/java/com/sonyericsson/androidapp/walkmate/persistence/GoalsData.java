package com.sonyericsson.androidapp.walkmate.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Has methods to interact with the goals data table.
 */
public final class GoalsData {

    /**
     * Shared by every method and null until getConnection runs, so getConnection must be called
     * before any read or write here.
     */
    private static volatile DataBaseHelper mDataBaseHelper;

    /**
     * Prepares the database for accessing it.
     * This function has to be called before you start using
     * this class.
     *
     * @param appContext - the context of an application
     */
    public synchronized static void getConnection(Context appContext) {
        // Repeated calls keep the first helper. closeConnection does not clear this field, so a
        // later call after closing reuses the same helper.
        if (mDataBaseHelper == null) {
            mDataBaseHelper = DataBaseHelper.prepare(appContext);
        }
    }

    /**
     * Closes the Db. You should call this function when you want
     * to stop using this class.
     */
    public synchronized static void closeConnection() {
        if (mDataBaseHelper != null) {
            mDataBaseHelper.close();
        }
    }

    /**
     * Returns the year that the week of a date belongs to: late December can lie in week 1 of the
     * next year, early January in the last week of the year before.
     */
    private static int getWeekYear(int[] date, int weekNumber) {
        return date[0] + (weekNumber == 1 && date[1] == 12 ? 1 : 0)
                - (weekNumber > 50 && date[1] == 1 ? 1 : 0);
    }

    /**
     * Read weekly goal by date.
     * @param date
     *            The date [YEAR, MONTH(1-12), DAY OF MOUNTH] of the week one wants to get number for.
     * @return Returns the number of goals(steps) set for given week
     */
    public synchronized static int findWeeklyGoalByDate(int[] date) {
        // The array holds a 1-based month and Calendar months are 0-based, hence the -1.
        // WEEK_OF_YEAR follows the default locale's week rules.
        GregorianCalendar cal = new GregorianCalendar(date[0], date[1] - 1, date[2]);
        int weekNumber = cal.get(Calendar.WEEK_OF_YEAR);

        // The key is the week's year followed by the unpadded week number. For example, 2011 week 5
        // gives "20115" and 2011 week 15 gives "201115". setWeeklyGoal must build the same key.
        String sWeekNumber = Integer.toString(getWeekYear(date, weekNumber));
        sWeekNumber = sWeekNumber.concat(Integer.toString(weekNumber));

        // data_type 1 marks weekly rows. The key is spliced in as a bare numeric literal, which
        // works only because it is built from digits.
        String where = "data_type = 1 and value = " + sWeekNumber;

        String[] colunsToReturn = {
                "goal"
        };

        SQLiteDatabase db = mDataBaseHelper.getWritableDatabase();
        Cursor cursor = db.query("walkmate_goals_data", colunsToReturn, where, null, null, null,
                null);

        // -1 means "no goal stored". setWeeklyGoal relies on this to choose between insert and
        // update.
        if (cursor == null) {
            return -1;
        }

        try {
            if (cursor.getCount() == 0) {
                return -1;
            } else {
                cursor.moveToFirst();
                cursor.getPosition();
                return cursor.getInt(cursor.getColumnIndex("goal"));
            }
        } finally {
            // Runs on both return paths, so the cursor is closed whether or not a row was found.
            cursor.close();
        }
    }

    /**
     * Save the weekly goal.
     * @param date
     *            The date [YEAR, MONTH(1-12), DAY OF MOUNTH] of the week one wants to store the goal(steps).
     * @param goal
     *            The goal you want to save.
     */
    public synchronized static void setWeeklyGoal(int[] date, int goal) {

        GregorianCalendar cal = new GregorianCalendar(date[0], date[1] - 1, date[2]);
        int weekNumber = cal.get(Calendar.WEEK_OF_YEAR);

        String sWeekNumber = Integer.toString(getWeekYear(date, weekNumber));
        sWeekNumber = sWeekNumber.concat(Integer.toString(weekNumber));

        ContentValues values = new ContentValues();
        values.put("data_type", Integer.valueOf(1));
        values.put("value", sWeekNumber);
        values.put("goal", Integer.valueOf(goal));

        // A stored goal of -1 also reads as absent, so saving that week again inserts another row.
        if (findWeeklyGoalByDate(date) == -1) {
            SQLiteDatabase db = mDataBaseHelper.getWritableDatabase();

            db.insert("walkmate_goals_data", null, values);
        } else {
            String where = "data_type = 1 and value = " + sWeekNumber;
            SQLiteDatabase db = mDataBaseHelper.getWritableDatabase();

            // Rewrites all three columns. The key is rebuilt from the same date, so the row keeps
            // its key.
            db.update("walkmate_goals_data", values, where, null);
        }
    }

    /**
     * Returns the most recently stored weekly goal, or the default if none is stored.
     */
    public synchronized static int latestWeeklyGoal() {
        String where = "data_type = 1";

        String[] colunsToReturn = {
                "_id",
                "goal"
        };
        // Returned when no weekly row exists or the query yields no cursor.
        int weeklyGoal = 70000;
        SQLiteDatabase db = mDataBaseHelper.getWritableDatabase();
        // Newest _id first, so the result is the most recently inserted weekly row. An update
        // keeps its row's _id, so updating an older week does not make it the latest.
        Cursor cursor = db.query("walkmate_goals_data", colunsToReturn, where, null, null, null,
                "_id DESC");
        if (cursor != null) {
            try {
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    cursor.getPosition();
                    weeklyGoal = cursor.getInt(cursor.getColumnIndex("goal"));
                }
            } finally {
                cursor.close();
            }
        }
        return weeklyGoal;
    }

    /**
     * Returns the most recently stored monthly goal, or the default if none is stored.
     */
    public synchronized static int latestMonthlyGoal() {
        String where = "data_type = 2";

        String[] colunsToReturn = {
                "_id",
                "goal"
        };
        // The default is four times the weekly default: 4 × 70000 = 280000.
        int monthlyGoal = 280000;
        SQLiteDatabase db = mDataBaseHelper.getWritableDatabase();
        Cursor cursor = db.query("walkmate_goals_data", colunsToReturn, where, null, null, null,
                "_id DESC");
        if (cursor != null) {
            try {
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    cursor.getPosition();
                    monthlyGoal = cursor.getInt(cursor.getColumnIndex("goal"));
                }
            } finally {
                cursor.close();
            }
        }
        return monthlyGoal;
    }

    /**
     * Read monthly goal by date.
     * @param date
     *            The date [YEAR, MONTH(1-12), DAY OF MOUNTH] of the month one wants to get number for.
     * @return Returns the number of goals(steps) set for given month
     */
    public synchronized static int findMonthlyGoalByDate(int[] date) {
        // The key is the unpadded month followed by the year, and the day is ignored. March 2011
        // gives "32011" and November 2011 gives "112011". setMonthlyGoal must build the same key.
        String sDate = Integer.toString(date[1]) + Integer.toString(date[0]);

        // data_type 2 marks monthly rows.
        String where = "data_type = 2 and value = " + sDate;

        String[] colunsToReturn = {
                "goal"
        };

        SQLiteDatabase db = mDataBaseHelper.getWritableDatabase();

        Cursor cursor = db.query("walkmate_goals_data", colunsToReturn, where, null, null, null,
                null);

        if (cursor == null) {
            return -1;
        }

        try {
            if (cursor.getCount() == 0) {
                return -1;
            } else {

                cursor.moveToFirst();
                cursor.getPosition();
                return cursor.getInt(cursor.getColumnIndex("goal"));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Save the monthly goal.
     * @param date
     *            The date [YEAR, MONTH(1-12), DAY OF MOUNTH] of the month one wants to store the goal(steps).
     * @param goal
     *            The goal you want to save.
     */
    public synchronized static void setMonthlyGoal(int[] date, int goal) {

        // Must match the key built in findMonthlyGoalByDate, or the lookup below never finds the
        // row and every save inserts.
        String sDate = Integer.toString(date[1]) + Integer.toString(date[0]);

        ContentValues values = new ContentValues();
        values.put("data_type", Integer.valueOf(2));
        values.put("value", sDate);
        values.put("goal", Integer.valueOf(goal));

        if (findMonthlyGoalByDate(date) == -1) {
            SQLiteDatabase db = mDataBaseHelper.getWritableDatabase();

            db.insert("walkmate_goals_data", null, values);
        } else {
            String where = "data_type = 2 and value = " + sDate;
            SQLiteDatabase db = mDataBaseHelper.getWritableDatabase();

            db.update("walkmate_goals_data", values, where, null);
        }
    }
}
