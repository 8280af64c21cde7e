/*
 * Checks the strings CalculateData formats for distance, CO2 and calories, first under the default
 * metric preferences and then after both unit preferences are switched. Each test runs under
 * Locale.US, so decimals use a point and thousands a comma, and tearDown brings back the locale
 * the JVM had before.
 */
package com.sonyericsson.androidapp.walkmate.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sonyericsson.androidapp.walkmate.TestSupport;
import com.sonyericsson.androidapp.walkmate.persistence.SharedPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/**
 * Distance, CO2 and calories as the main screen, the walk history and the share message show
 * them, in each unit the settings offer (3.28084 ft a meter, 2.20462 lb a kilogram).
 */
@RunWith(RobolectricTestRunner.class)
public class CalculateDataTest {

    /**
     * Kept so tearDown can restore it; Locale.setDefault changes the whole JVM, and later tests
     * would otherwise format under US rules.
     */
    private final Locale mLocale = Locale.getDefault();
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetAppState();
        // Set before any assertion because expected strings such as "2,500 ft" depend on the US
        // grouping and decimal signs.
        Locale.setDefault(Locale.US);
        SharedPreferencesHelper.prepare(mContext);
    }

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
    }

    /** Meters, kilometers, grams, kilograms and calories. */
    @Test
    public void metricUnits() {
        // 600 steps of 0.75 m give 450 m, and 2000 steps give 1500 m, shown as 1.5 km; 1000 steps
        // cover 750 m and yield 90 g, and 20000 steps cover 15000 m and yield 1800 g, shown as 1.8
        // kg.
        assertEquals("450 m", CalculateData.getDistance(mContext, 600, 0.75f));
        assertEquals("1.5 km", CalculateData.getDistance(mContext, 2000, 0.75f));
        assertEquals("90 g", CalculateData.getCO2(mContext, 1000, 0.75f));
        assertEquals("1.8 kg", CalculateData.getCO2(mContext, 20000, 0.75f));
        assertEquals("210 cal", CalculateData.getCaloriesBurned(mContext, 3600, 60f));
    }

    /** Feet, miles and pounds, with a step size in feet and a weight in pounds. */
    @Test
    public void imperialUnits() {
        // A value of 1 for both keys selects feet, miles and pounds, as the asserts below show.
        SharedPreferencesHelper.editPreferences("distance_unit", 1);
        SharedPreferencesHelper.editPreferences("mass_unit", 1);
        // 1000 steps of 2.5 ft give 2500 ft; 4224 steps give 10560 ft, exactly 2 miles of 5280 ft;
        // 1.8 kg times 2.20462 is 3.968, rounded to 3.97 lb.
        assertEquals("2,500 ft", CalculateData.getDistance(mContext, 1000, 2.5f));
        assertEquals("2 mi", CalculateData.getDistance(mContext, 4224, 2.5f));
        // 20000 steps of 2.46 ft are 15 km: 1.8 kg of CO2.
        assertEquals("3.97 lb", CalculateData.getCO2(mContext, 20000, 2.4606f));
        // 132.28 lb are 60 kg.
        assertEquals("210 cal", CalculateData.getCaloriesBurned(mContext, 3600, 132.28f));
    }
}
