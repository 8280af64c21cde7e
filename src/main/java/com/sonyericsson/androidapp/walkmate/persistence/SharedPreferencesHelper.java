/*
 * Wraps one SharedPreferences object in static getters and setters, so any class can read and
 * write settings without a Context. prepare stores that object in a volatile static field, and
 * every other method reads the field, so calling any of them before prepare throws a
 * NullPointerException. The writers commit on the calling thread. The named getters fix the keys
 * and defaults for the step counter state, the disclaimer, the step size and the weight.
 */
package com.sonyericsson.androidapp.walkmate.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static access to the application's preferences. prepare must run before any other call.
 */
public final class SharedPreferencesHelper {

    /**
     * The preferences of the context given to the latest prepare call.
     */
    private static volatile SharedPreferences mPreferences;

    /**
     * Takes the default preferences of the given context; each call takes them again, so a new
     * application context is picked up.
     *
     * @param context any context of the application
     */
    public static void prepare(Context context) {
        // getDefaultSharedPreferences returns the package's default file, so any context of the
        // app leads to the same stored values.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Stores a boolean value; it can be read back as soon as this returns.
     *
     * @param key the preference key
     * @param value the value to store
     */
    public static void editPreferences(String key, boolean value) {
        // commit writes to storage synchronously, so this call blocks the calling thread while the
        // write happens. The int, float and String writers below work the same way.
        mPreferences.edit().putBoolean(key, value).commit();
    }

    /**
     * Stores an int value; it can be read back as soon as this returns.
     *
     * @param key the preference key
     * @param value the value to store
     */
    public static void editPreferences(String key, int value) {
        mPreferences.edit().putInt(key, value).commit();
    }

    /**
     * Stores a float value; it can be read back as soon as this returns.
     *
     * @param key the preference key
     * @param value the value to store
     */
    public static void editPreferences(String key, float value) {
        mPreferences.edit().putFloat(key, value).commit();
    }

    /**
     * Stores a String value; it can be read back as soon as this returns.
     *
     * @param key the preference key
     * @param value the value to store
     */
    public static void editPreferences(String key, String value) {
        mPreferences.edit().putString(key, value).commit();
    }

    /**
     * Reads an int value.
     *
     * @param key the preference key
     * @param defValue returned when the key has no value
     * @return the stored value or defValue
     */
    public static int getInt(String key, int defValue) {
        // If the key holds a value of another type, for example a float, this throws
        // ClassCastException instead of returning defValue. The same holds for the other readers.
        return mPreferences.getInt(key, defValue);
    }

    /**
     * Reads a float value.
     *
     * @param key the preference key
     * @param defValue returned when the key has no value
     * @return the stored value or defValue
     */
    public static float getFloat(String key, float defValue) {
        return mPreferences.getFloat(key, defValue);
    }

    /**
     * Reads a boolean value.
     *
     * @param key the preference key
     * @param defValue returned when the key has no value
     * @return the stored value or defValue
     */
    public static boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    /**
     * Reads a String value.
     *
     * @param key the preference key
     * @param defValue returned when the key has no value
     * @return the stored value or defValue
     */
    public static String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    /**
     * Tells whether the step counter is on, as stored under "step_counter_status".
     *
     * @return the stored status, false when none is stored
     */
    public static boolean getStepCounterStatus() {
        // This returns false until true is written under the key, so a fresh install starts with
        // the counter off.
        return getBoolean("step_counter_status", false);
    }

    /**
     * Tells whether the disclaimer dialog is still to be shown, as stored under
     * "show_disclaimer".
     *
     * @return the stored flag, true when none is stored
     */
    public static boolean isShowDisclaimer() {
        // The default is true, so a fresh install shows the disclaimer until false is stored under
        // this key.
        return getBoolean("show_disclaimer", true);
    }

    /**
     * Returns the step size stored under "step_size": meters while distance_unit is 0, feet
     * while it is 1.
     *
     * @return the step size, 0.75 when none is stored
     */
    public static float getStepSize() {
        // The number is returned exactly as stored, with no conversion. CalculateData reads
        // distance_unit to decide whether it means meters or feet.
        return getFloat("step_size", 0.75f);
    }

    /**
     * Returns the weight stored under "user_weight": kilograms while mass_unit is 0, pounds
     * while it is 1.
     *
     * @return the weight, 60 when none is stored
     */
    public static float getUserWeight() {
        // The number is returned as stored. CalculateData.getCaloriesBurned divides it by
        // POUNDS_PER_KILOGRAM when mass_unit is not 0, so 132 becomes about 59.9 kg.
        return getFloat("user_weight", 60f);
    }
}
