/*
 * Creates and opens the SQLite file that holds the daily step history and the goals, through one
 * helper shared by the whole process. prepare builds the helper once and returns the same object
 * to every later caller. SQLiteOpenHelper calls onCreate when the file is new, and onUpgrade when
 * the stored schema version is lower than DATABASE_VERSION.
 */
package com.sonyericsson.androidapp.walkmate.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database that holds walkmate_daily_data and walkmate_goals_data. DailyData and
 * GoalsData share one instance; after either of them closes it, the next getWritableDatabase or
 * getReadableDatabase opens it again.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "walkmate.db";

    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on the next open, and that deletes
     * every stored day and goal.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * One row per day: the steps, the daily goal and the walking time in seconds of that date.
     */
    private static final String CREATE_DAILY_DATA = "CREATE TABLE walkmate_daily_data ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "year INTEGER, "
            + "month INTEGER, "
            + "day INTEGER, "
            + "steps INTEGER, "
            + "daily_goal INTEGER, "
            + "walking_time INTEGER)";

    /**
     * Weekly (data_type 1) and monthly (data_type 2) goals, keyed by the text in value.
     */
    private static final String CREATE_GOALS_DATA = "CREATE TABLE walkmate_goals_data ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "data_type INTEGER, "
            + "value TEXT, "
            + "goal INTEGER)";

    /**
     * Created lazily by prepare. Because prepare is synchronized, two threads cannot build two
     * helpers for the same file.
     */
    private static DataBaseHelper mInstance;

    private DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Returns the shared helper, made on the first call with the application context of the
     * given context.
     *
     * @param context any context of the application
     * @return the shared helper
     */
    public static synchronized DataBaseHelper prepare(Context context) {
        if (mInstance == null) {
            // The application context is kept so that this static helper never holds an Activity
            // alive after that Activity is destroyed.
            mInstance = new DataBaseHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Creates both tables.
     *
     * @param db the new database
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside a transaction, so if the second statement fails,
        // neither table is left behind.
        db.execSQL(CREATE_DAILY_DATA);
        db.execSQL(CREATE_GOALS_DATA);
    }

    /**
     * Drops both tables and creates them again; version 1 is the only version so far.
     *
     * @param db the database
     * @param oldVersion the version on the device
     * @param newVersion the version of this helper
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS walkmate_daily_data");
        db.execSQL("DROP TABLE IF EXISTS walkmate_goals_data");
        // Both tables are dropped first because these CREATE TABLE statements have no IF NOT
        // EXISTS and would fail on a table that already exists.
        onCreate(db);
    }
}
