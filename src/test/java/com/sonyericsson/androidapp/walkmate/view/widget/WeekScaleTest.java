/*
 * Checks that the widget chart and the main-screen WeekChart compute the same scale maximum for
 * the same sequence of week states. The scales() helper changes one shared int[7][2] week (column
 * 0 is steps, column 1 is the goal) step by step and asks a supplier for the scale after each
 * change. The widget chart keeps the array it was given and is recomputed with calculateScale().
 * WeekChart is given the array again each time, and its maximum is read back from its pixels per
 * step. setUp chooses a locale in which today's index is below 6.
 */
package com.sonyericsson.androidapp.walkmate.view.widget;

import static org.junit.Assert.assertEquals;

import com.sonyericsson.androidapp.walkmate.TestSupport;
import com.sonyericsson.androidapp.walkmate.utils.DateUtils;
import com.sonyericsson.androidapp.walkmate.view.main.WeekChart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.IntSupplier;

/**
 * The week charts' scale, on the widget and on the main screen: the goal rounded up to a
 * multiple of 5000, lifted by a bigger day up to today, never by a later day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class WeekScaleTest {

    private final Locale mLocale = Locale.getDefault();
    private int mToday;

    @Before
    public void setUp() {
        TestSupport.resetAppState();
        // A week order in which today is not the last day, so a later day exists.
        Locale.setDefault(Locale.US);
        // Under US ordering, Saturday is index 6. UK ordering starts on Monday, which moves
        // Saturday to index 5 and leaves index 6 as a later day.
        if (DateUtils.getTodayIndex() == 6) {
            Locale.setDefault(Locale.UK);
        }
        mToday = DateUtils.getTodayIndex();
    }

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
    }

    /** The widget's scale maximum. */
    @Test
    public void widgetScale() {
        WidgetWeekChart chart = new WidgetWeekChart();
        int[][] week = new int[7][2];
        chart.setWeekData(week);
        int[] scales = scales(week, () -> {
            chart.calculateScale();
            return chart.getScaleMaximum();
        });
        assertEquals("[10000, 10000, 15000, 15000]", Arrays.toString(scales));
    }

    /** The main screen chart's scale, read back from its pixels per step. */
    @Test
    public void mainScreenScale() {
        WeekChart chart = new WeekChart(RuntimeEnvironment.getApplication(), null);
        // A new chart has a 10000 goal on every day, so its scale tops at 10000.
        float chartArea = chart.getStepSize() * 10000;
        int[][] week = new int[7][2];
        int[] scales = scales(week, () -> {
            // The data is set again on every call, so the chart recomputes its scale from the
            // array's current contents.
            chart.setWeekData(week);
            return Math.round(chartArea / chart.getStepSize());
        });
        assertEquals("[10000, 10000, 15000, 15000]", Arrays.toString(scales));
    }

    /**
     * The scales for a goal of 7200, of 10000, with 13400 steps on the week's first day, and
     * with 40000 steps on a day after today. The week's rows are shared with the chart.
     */
    private int[] scales(int[][] week, IntSupplier scale) {
        int[] result = new int[4];
        // A 7200 goal rounds up to 10000; a 10000 goal stays 10000.
        week[mToday][1] = 7200;
        result[0] = scale.getAsInt();
        week[mToday][1] = 10000;
        result[1] = scale.getAsInt();
        // Index 0 is never after today, so 13400 steps there lift the scale to 15000.
        week[0][0] = 13400;
        result[2] = scale.getAsInt();
        // Index 6 is after today because of the locale chosen in setUp, so its 40000 steps leave
        // the scale at 15000.
        week[6][0] = 40000;
        result[3] = scale.getAsInt();
        return result;
    }
}
