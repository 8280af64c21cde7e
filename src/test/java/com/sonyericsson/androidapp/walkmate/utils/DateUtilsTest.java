/*
 * Checks that DateUtils reports the locale's first day of the week and that its today index picks
 * today's short name from the matching week-name array. The check runs in two time zones, each
 * under a US and then a German locale. tearDown restores the default locale and zone that the test
 * changes.
 */
package com.sonyericsson.androidapp.walkmate.utils;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.sonyericsson.androidapp.walkmate.TestSupport;
import com.sonyericsson.androidapp.walkmate.activity.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Today's index in the week, which places today's bar and day name on the main screen and the
 * widget.
 */
@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    /**
     * Saved with the zone below so tearDown can restore both JVM-wide defaults.
     */
    private final Locale mLocale = Locale.getDefault();
    private final TimeZone mTimeZone = TimeZone.getDefault();

    @Before
    public void setUp() {
        TestSupport.resetAppState();
    }

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
        TimeZone.setDefault(mTimeZone);
    }

    /** Today's index names today in Sunday-first and Monday-first weeks, on two dates. */
    @Test
    public void todayIndexFollowsTheLocalesFirstDay() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // Etc/GMT+12 is UTC-12 and Etc/GMT-14 is UTC+14, 26 hours apart, so at any moment the two
        // zones are on different calendar days and the index is checked for two weekdays.
        for (String zone : new String[] {"Etc/GMT+12", "Etc/GMT-14"}) {
            TimeZone.setDefault(TimeZone.getTimeZone(zone));
            // SimpleDateFormat takes the default zone just set, so this is today's English short
            // day name in that zone.
            String today = new SimpleDateFormat("EEE", Locale.US).format(new Date());

            // US weeks start on Sunday, so a Wednesday has index 3 in the Sunday-first array.
            Locale.setDefault(Locale.US);
            assertEquals(Calendar.SUNDAY, DateUtils.getFirstDayOfWeek());
            assertEquals(zone, today, resources.getStringArray(
                    R.array.su_sat_week_names_array)[DateUtils.getTodayIndex()]);

            // German weeks start on Monday, so the same Wednesday has index 2 in the Monday-first
            // array.
            Locale.setDefault(Locale.GERMANY);
            assertEquals(Calendar.MONDAY, DateUtils.getFirstDayOfWeek());
            assertEquals(zone, today, resources.getStringArray(
                    R.array.mo_su_week_names_array)[DateUtils.getTodayIndex()]);
        }
    }
}
