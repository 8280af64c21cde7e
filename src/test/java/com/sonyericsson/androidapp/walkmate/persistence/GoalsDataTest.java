/*
 * Robolectric tests of the weekly and monthly goal tables. Each test starts from cleared helpers
 * with the US locale, stores goals by date and reads them back. They check the defaults, that the
 * latest goal is the one stored last, and that dates in the same week or month share one goal
 * while different weeks and months never mix.
 */
package com.sonyericsson.androidapp.walkmate.persistence;

import static org.junit.Assert.assertEquals;

import com.sonyericsson.androidapp.walkmate.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/**
 * Weekly and monthly goals as the main screen, the settings and the walk history store and read
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class GoalsDataTest {

    private final Locale mLocale = Locale.getDefault();

    @Before
    public void setUp() {
        TestSupport.resetAppState();
        // A fixed locale keeps weeks starting on Sunday, since which week a date falls in depends
        // on the first day of the week.
        Locale.setDefault(Locale.US);
        GoalsData.getConnection(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
    }

    /** The defaults until a goal is stored, then the goal stored last. */
    @Test
    public void latestGoalsAreTheLastStored() {
        // Defaults, read before any goal is stored.
        assertEquals(70000, GoalsData.latestWeeklyGoal());
        assertEquals(280000, GoalsData.latestMonthlyGoal());
        // Stored in date order, so the last store is also the latest date.
        GoalsData.setWeeklyGoal(new int[] {2011, 1, 28}, 50000);
        GoalsData.setWeeklyGoal(new int[] {2011, 4, 8}, 60000);
        GoalsData.setMonthlyGoal(new int[] {2011, 1, 28}, 200000);
        GoalsData.setMonthlyGoal(new int[] {2011, 4, 8}, 240000);
        assertEquals(60000, GoalsData.latestWeeklyGoal());
        assertEquals(240000, GoalsData.latestMonthlyGoal());
    }

    /** Weeks and months whose keys share digits keep their own goals; a second save updates. */
    @Test
    public void weekAndMonthKeysDoNotCollide() {
        // Weeks 1, 5, 11 and 15 of 2011 and week 1 of 2012 (Sunday-first weeks).
        int[][] weeks = {{2011, 1, 1}, {2011, 1, 28}, {2011, 3, 9}, {2011, 4, 8}, {2012, 1, 4}};
        // January, November and December 2011 and January 2012.
        int[][] months = {{2011, 1, 1}, {2011, 11, 1}, {2011, 12, 1}, {2012, 1, 1}};
        for (int i = 0; i < weeks.length; i++) {
            // Goals 1000 to 5000 in order, so each lookup shows which store it hit.
            GoalsData.setWeeklyGoal(weeks[i], 1000 * (i + 1));
        }
        for (int i = 0; i < months.length; i++) {
            GoalsData.setMonthlyGoal(months[i], 10000 * (i + 1));
        }
        // 29 January 2011 lies in the same Sunday-first week as the 28th, so this updates that
        // week to 5500; 30 November likewise updates November to 25000.
        GoalsData.setWeeklyGoal(new int[] {2011, 1, 29}, 5500);
        GoalsData.setMonthlyGoal(new int[] {2011, 11, 30}, 25000);

        int[] weekGoals = {1000, 5500, 3000, 4000, 5000};
        int[] monthGoals = {10000, 25000, 30000, 40000};
        for (int i = 0; i < weeks.length; i++) {
            assertEquals("week " + i, weekGoals[i], GoalsData.findWeeklyGoalByDate(weeks[i]));
        }
        for (int i = 0; i < months.length; i++) {
            assertEquals("month " + i, monthGoals[i], GoalsData.findMonthlyGoalByDate(months[i]));
        }
        // 1 February 2011 lies in the week of 30 January to 5 February, which has no stored goal.
        assertEquals(-1, GoalsData.findWeeklyGoalByDate(new int[] {2011, 2, 1}));
        // 31 December 2012 lies in week 1 of 2013, not in week 1 of 2012.
        GoalsData.setWeeklyGoal(new int[] {2012, 12, 31}, 6000);
        // Week 1 of 2012 keeps 5000 after the goal for the week of 31 December 2012 is stored.
        assertEquals(5000, GoalsData.findWeeklyGoalByDate(new int[] {2012, 1, 4}));
        // 2 January 2013 falls in the week of 30 December 2012 to 5 January 2013, so it reads
        // 6000.
        assertEquals(6000, GoalsData.findWeeklyGoalByDate(new int[] {2013, 1, 2}));
        assertEquals(-1, GoalsData.findMonthlyGoalByDate(new int[] {2011, 2, 1}));
    }
}
