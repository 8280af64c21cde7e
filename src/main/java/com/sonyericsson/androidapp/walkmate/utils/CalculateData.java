/*
 * Converts a day's steps and walking time into the three figures shown to the user. Steps times
 * step size gives a distance in the unit that distance_unit selects. getCO2 first converts that
 * distance to meters, and getCaloriesBurned converts the weight to kilograms through mass_unit, so
 * the constants can stay metric. Every result then goes through format, which rounds the number in
 * the default locale and appends the unit string from resources.
 */
package com.sonyericsson.androidapp.walkmate.utils;

import android.content.Context;

import com.sonyericsson.androidapp.walkmate.activity.R;
import com.sonyericsson.androidapp.walkmate.persistence.SharedPreferencesHelper;

import java.text.NumberFormat;

/**
 * Turns steps and walking time into the display strings for distance, CO2 saved and calories
 * burned, each "<number> <unit>" in the units chosen in the settings. SharedPreferencesHelper
 * must be prepared first.
 */
public final class CalculateData {

    /**
     * Grams of CO2 that a car emits per kilometer, a figure for an average petrol car.
     */
    private static final float CO2_GRAMS_PER_KILOMETER = 120f;

    /**
     * Calories burned per kilogram of body weight and hour of walking: the MET of moderate
     * walking, 3.5, given as food calories (kilocalories).
     */
    private static final float CALORIES_PER_KILOGRAM_HOUR = 3.5f;

    /**
     * Feet per meter, the factor that the settings use to convert the step size.
     */
    public static final float FEET_PER_METER = 3.28084f;

    /**
     * Pounds per kilogram, the factor that the settings use to convert the weight.
     */
    public static final float POUNDS_PER_KILOGRAM = 2.20462f;

    private static final float FEET_PER_MILE = 5280f;

    /**
     * Returns the walked distance: meters below 1000 m and kilometers above while distance_unit
     * is 0, feet below one mile and miles above while it is 1.
     *
     * @param context for the unit names
     * @param steps the steps taken
     * @param stepSize the step size, in meters or feet by distance_unit
     * @return the distance with its unit, e.g. "850 m" or "1.25 km"
     */
    public static String getDistance(Context context, int steps, float stepSize) {
        // Both factors are in the user's unit, so this is meters or feet. For example, 1200 steps
        // of 0.75 give 900, shown as "900 m".
        float distance = steps * stepSize;

        if (SharedPreferencesHelper.getInt("distance_unit", 0) == 0) {
            if (distance < 1000f) {
                return format(distance, 0, context.getString(R.string.WM_UNIT_SHORT_METERS));
            }
            // 2000 steps of 0.75 give 1500 m, which becomes 1.5 and is shown as "1.5 km". Trailing
            // zeros are dropped because format sets only a maximum number of fraction digits.
            return format(distance / 1000f, 2,
                    context.getString(R.string.WM_UNIT_SHORT_KILOMETERS));
        }

        if (distance < FEET_PER_MILE) {
            return format(distance, 0, context.getString(R.string.WM_UNIT_SHORT_FEET));
        }
        // With 2.5 ft steps, 3000 steps give 7500 ft. Dividing by 5280 gives about 1.4205, which
        // rounds to "1.42" miles.
        return format(distance / FEET_PER_MILE, 2, context.getString(R.string.WM_UNIT_SHORT_MILES));
    }

    /**
     * Returns the CO2 that a car would have emitted over the walked distance: grams below
     * 1000 g and kilograms above while mass_unit is 0, pounds while it is 1.
     *
     * @param context for the unit names
     * @param steps the steps taken
     * @param stepSize the step size, in meters or feet by distance_unit
     * @return the CO2 with its unit, e.g. "102 g" or "1.5 kg"
     */
    public static String getCO2(Context context, int steps, float stepSize) {
        float meters = steps * stepSize;
        if (SharedPreferencesHelper.getInt("distance_unit", 0) != 0) {
            // In feet mode the step size is in feet, so the distance is converted back to meters
            // before the metric CO2 factor is applied.
            meters = meters / FEET_PER_METER;
        }
        // 750 m is 0.75 km, and 0.75 times 120 gives 90 g.
        float grams = meters / 1000f * CO2_GRAMS_PER_KILOMETER;

        if (SharedPreferencesHelper.getInt("mass_unit", 0) == 0) {
            if (grams < 1000f) {
                return format(grams, 0, context.getString(R.string.WM_UNIT_SHORT_GRAMS));
            }
            return format(grams / 1000f, 2, context.getString(R.string.WM_UNIT_SHORT_KILOGRAMS));
        }
        // In pounds there is no smaller unit below a threshold. For example, 90 g becomes 0.09 kg,
        // times 2.20462 is about 0.198, shown as "0.2" pounds.
        return format(grams / 1000f * POUNDS_PER_KILOGRAM, 2,
                context.getString(R.string.WM_UNIT_SHORT_POUNDS));
    }

    /**
     * Returns the calories burned while walking.
     *
     * @param context for the unit name
     * @param walkingSeconds the walking time in seconds
     * @param userWeight the user's weight, in kilograms or pounds by mass_unit
     * @return the calories with their unit, e.g. "210 cal"
     */
    public static String getCaloriesBurned(Context context, int walkingSeconds, float userWeight) {
        float kilograms = userWeight;
        if (SharedPreferencesHelper.getInt("mass_unit", 0) != 0) {
            kilograms = kilograms / POUNDS_PER_KILOGRAM;
        }
        // Dividing by 3600 turns seconds into hours. A 60 kg user walking 3600 s gives 3.5 * 60 *
        // 1 = 210.
        float calories = CALORIES_PER_KILOGRAM_HOUR * kilograms * walkingSeconds / 3600f;

        return format(calories, 0, context.getString(R.string.WM_UNIT_SHORT_CALORIES));
    }

    /**
     * Formats a value in the default locale, followed by a space and the unit.
     */
    private static String format(float value, int maximumFractionDigits, String unit) {
        NumberFormat numberFormat = NumberFormat.getInstance();
        // A new NumberFormat is made on every call because instances are not thread-safe, and
        // making it here picks up any change to the default locale.
        numberFormat.setMaximumFractionDigits(maximumFractionDigits);
        return numberFormat.format(value) + " " + unit;
    }
}
