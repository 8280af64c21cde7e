/*
 * Robolectric tests of DailyData against a fresh database for each test. setUp clears the cached
 * helpers and opens DailyData and GoalsData on the current application; tearDown restores the
 * default locale that two tests change. Rows are stored through the public setters and read back
 * through the queries the screens use. Dates are year, month, day arrays, built relative to today
 * by date().
 */
package com.sonyericsson.androidapp.walkmate.persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sonyericsson.androidapp.walkmate.TestSupport;
import com.sonyericsson.androidapp.walkmate.utils.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Locale;

/**
 * The daily table as the main screen, the widget and the walk history read it: rows made on
 * first read, goals handed on to new days, the week by today's index and a month's sums.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyDataTest {

    private final Locale mLocale = Locale.getDefault();

    @Before
    public void setUp() {
        TestSupport.resetAppState();
        DailyData.getConnection(RuntimeEnvironment.getApplication());
        GoalsData.getConnection(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
    }

    /** Today's row is made on the first read and a new day takes the newest row's goal. */
    @Test
    public void newDaysTakeTheLatestDailyGoal() {
        // 10000 is read before any row exists. The 2011 row stored next becomes the newest row.
        assertEquals(10000, DailyData.latestDailyGoal());
        DailyData.setDailyGoal(new int[] {2011, 3, 5}, 8000);
        int[] today = DateUtils.getDateToday();
        // Before today's row exists the goal lookup gives -1. Reading today's steps makes the row,
        // and it takes 8000 from the 2011 row.
        assertEquals(-1, DailyData.findDailyGoalByDate(today));
        assertEquals(0, DailyData.getStepsForToday());
        assertEquals(8000, DailyData.findDailyGoalByDate(today));

        DailyData.setDailyGoal(today, 12000);
        DailyData.setStepsForToday(900, today[0], today[1], today[2], 120);
        assertEquals(900, DailyData.getStepsForToday());
        assertEquals(120, DailyData.getWalkingTimeForToday());
        assertEquals(12000, DailyData.findDailyGoalByDate(today));
        int[] tomorrow = date(1);
        DailyData.setStepsForToday(10, tomorrow[0], tomorrow[1], tomorrow[2], 5);
        // Tomorrow's row, made by a write, takes today's 12000 as the newest row's goal.
        assertEquals(12000, DailyData.findDailyGoalByDate(tomorrow));
    }

    /** The week's rows sit at their index from the locale's first day; later days stay 0. */
    @Test
    public void lastWeekIsIndexedFromTheFirstDayOfTheWeek() {
        // Days 0 to 7 back, two days back missing: steps 1000 * (days back + 1).
        for (int back = 7; back >= 0; back--) {
            // Two days back is skipped to check a missing row. Five days back, for example, stores
            // 6000 steps and a goal of 6500.
            if (back != 2) {
                int[] day = date(-back);
                DailyData.setStepsForToday(1000 * (back + 1), day[0], day[1], day[2], 0);
                DailyData.setDailyGoal(day, 6000 + 100 * back);
            }
        }
        // US weeks begin on Sunday and German ones on Monday, so the same days land in different
        // slots.
        for (Locale locale : new Locale[] {Locale.US, Locale.GERMANY}) {
            Locale.setDefault(locale);
            int today = DateUtils.getTodayIndex();
            int[][] week = DailyData.getStepsForLastWeek();
            for (int slot = 0; slot < 7; slot++) {
                // A negative back is a day after today, which reads 0 steps and goal 0. With today
                // at index 3, slot 1 is two days back, the missing day.
                int back = today - slot;
                // A missing day shows 0 steps and the newest row's goal, today's.
                int[] expected = back < 0 ? new int[] {0, 0}
                        : back == 2 ? new int[] {0, 6000}
                        : new int[] {1000 * (back + 1), 6000 + 100 * back};
                assertArrayEquals(locale + " slot " + slot, expected, week[slot]);
            }
        }
    }

    /** A month's rows carry the week's goal, the week's steps so far and the month's total. */
    @Test
    public void historyMonthSumsWeeksAndTheMonth() {
        // March 2011 starts on a Tuesday; with Sunday first, the 6th starts a new week.
        Locale.setDefault(Locale.US);
        // Pairs of day and steps; walking time is steps / 10 and every day's goal is 5000.
        int[][] days = {{3, 1000}, {5, 2000}, {6, 4000}, {8, 8000}};
        for (int[] day : days) {
            DailyData.setStepsForToday(day[1], 2011, 3, day[0], day[1] / 10);
            DailyData.setDailyGoal(new int[] {2011, 3, day[0]}, 5000);
        }
        // The goal stored on the 1st covers the week of the 3rd and the 5th; the one on the 6th
        // covers the week of the 6th and the 8th.
        GoalsData.setWeeklyGoal(new int[] {2011, 3, 1}, 30000);
        GoalsData.setWeeklyGoal(new int[] {2011, 3, 6}, 40000);
        GoalsData.setMonthlyGoal(new int[] {2011, 3, 1}, 150000);

        MonthData month = DailyData.getHistoryDataByMonth(2011, 3);
        int[][] rows = month.getDayData();
        assertEquals(31, rows.length);
        // Rows are indexed by day - 1. The columns are day, steps, time, daily goal, week goal,
        // week of the year, the week's steps so far and the month's steps so far. On the 8th: 4000
        // + 8000 = 12000 for the week and 1000 + 2000 + 4000 + 8000 = 15000 for the month.
        assertArrayEquals(new int[] {5, 2000, 200, 5000, 30000, 10, 3000, 3000}, rows[4]);
        assertArrayEquals(new int[] {6, 4000, 400, 5000, 40000, 11, 4000, 7000}, rows[5]);
        assertArrayEquals(new int[] {8, 8000, 800, 5000, 40000, 11, 12000, 15000}, rows[7]);
        // A week without a stored goal reads -1; its sum starts again from 0.
        assertArrayEquals(new int[] {13, 0, 0, 0, -1, 12, 0, 15000}, rows[12]);
        // Completion is the month's step total, the same 15000 as the last running sum.
        assertEquals(15000, month.getMonthCompletion());
        assertEquals(150000, month.getMonthlyGoal());
    }

    private static int[] date(int daysFromToday) {
        // Calendar arithmetic rolls over months and years, so one day after 31 December is 1
        // January. The default time zone is used.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysFromToday);
        return DateUtils.convertMillisToDate(day.getTimeInMillis());
    }
}
