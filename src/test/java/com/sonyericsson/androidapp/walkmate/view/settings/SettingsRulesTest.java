/*
 * Robolectric tests that drive SettingsActivity through the Screens helpers (description, pick,
 * open, ok) and check both the summary each row shows and what ends up stored in GoalsData,
 * DailyData and the default SharedPreferences. Each test seeds its state, builds the activity with
 * setup(), changes rows, and then calls pause() followed by Screens.waitForSave() before it reads
 * anything back, because the checks expect saving to follow the pause. The first test follows the
 * chain of goal conversions between the three goal types. The second checks that a unit is
 * converted once when it changes and is left alone when the same unit is picked again.
 */
package com.sonyericsson.androidapp.walkmate.view.settings;

import static com.sonyericsson.androidapp.walkmate.view.settings.Screens.description;
import static com.sonyericsson.androidapp.walkmate.view.settings.Screens.ok;
import static com.sonyericsson.androidapp.walkmate.view.settings.Screens.open;
import static com.sonyericsson.androidapp.walkmate.view.settings.Screens.pick;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sonyericsson.androidapp.walkmate.TestSupport;
import com.sonyericsson.androidapp.walkmate.activity.R;
import com.sonyericsson.androidapp.walkmate.persistence.DailyData;
import com.sonyericsson.androidapp.walkmate.persistence.GoalsData;
import com.sonyericsson.androidapp.walkmate.utils.DateUtils;
import com.sonyericsson.androidapp.walkmate.view.picker.PickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The rules behind the settings: goals derived from the chosen type, and unit conversion. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    /**
     * The application's default preferences, the same store the activity reads for
     * "last_goal_type_set", the units, "step_size" and "user_weight".
     */
    private SharedPreferences mPreferences;

    /**
     * Today's date as DateUtils gives it, the key for every goal that is written and read here.
     */
    private int[] mToday;

    @Before
    public void setUp() {
        // The reset runs before the connections below are opened, so each test starts from
        // TestSupport's base state.
        TestSupport.resetAppState();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication());
        // Both connections are opened for their side effect, before the static goal setters and
        // finders are called directly.
        DailyData.getConnection(RuntimeEnvironment.getApplication());
        GoalsData.getConnection(RuntimeEnvironment.getApplication());
        mToday = DateUtils.getDateToday();
    }

    /** Weekly is monthly / 4, daily is weekly / 7 (truncated), monthly is daily * 7 * 4. */
    @Test
    public void goalsFollowTheChosenType() {
        // The monthly goal is seeded at 100000, so every derived figure below traces back to it.
        GoalsData.setMonthlyGoal(mToday, 100000);
        // Type 2 makes the screen open on the monthly goal, as the first assertion shows.
        mPreferences.edit().putInt("last_goal_type_set", 2).commit();
        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class).setup();
        Activity activity = settings.get();
        assertEquals("Monthly", description(activity, R.id.settings_type_of_goal));
        assertEquals("100,000 steps", description(activity, R.id.settings_walk_goal));
        // Picking weekly divides the monthly goal by 4: 100000 / 4 = 25000.
        pick(activity, R.id.settings_type_of_goal, 1);
        assertEquals("25,000 steps", description(activity, R.id.settings_walk_goal));
        // Picking daily divides the weekly goal by 7 and truncates: 25000 / 7 = 3571.4, which is
        // shown as 3,571.
        pick(activity, R.id.settings_type_of_goal, 0);
        assertEquals("3,571 steps", description(activity, R.id.settings_walk_goal));
        // Picking monthly again multiplies back: 3571 * 7 * 4 = 99988. The truncation makes the
        // round trip lossy, so the goal does not return to 100000.
        pick(activity, R.id.settings_type_of_goal, 2);
        assertEquals("99,988 steps", description(activity, R.id.settings_walk_goal));

        // The daily wheel counts 1000 steps a row: row 7 is 8000.
        pick(activity, R.id.settings_type_of_goal, 0);
        // The daily goal is set through the wheel dialog and only takes effect after ok().
        AlertDialog dialog = open(activity, R.id.settings_walk_goal);
        ((PickerView)dialog.findViewById(R.id.picker)).setCurrentItem(7);
        ok(dialog);
        // Picking weekly from the daily goal of 8000 gives 8000 * 7 = 56000.
        pick(activity, R.id.settings_type_of_goal, 1);
        assertEquals("56,000 steps", description(activity, R.id.settings_walk_goal));
        // The goals are read back only after the pause and the save wait.
        settings.pause();
        Screens.waitForSave();
        // All three goals are stored, not only the chosen type: monthly is 56000 * 4 = 224000, and
        // the daily and weekly goals stay consistent with it.
        assertEquals(224000, GoalsData.findMonthlyGoalByDate(mToday));
        assertEquals(8000, DailyData.findDailyGoalByDate(mToday));
        assertEquals(56000, GoalsData.findWeeklyGoalByDate(mToday));
        settings.stop().destroy();
    }

    /** Feet become metres by 3.28084, pounds kilograms by 2.20462, only when the unit changes. */
    @Test
    public void unitsConvertOnlyWhenChanged() {
        // Unit 1 is feet and pounds, as the other settings test shows, so the seed is a 2.4 ft
        // step and a 150 lb weight.
        mPreferences.edit().putInt("distance_unit", 1).putFloat("step_size", 2.4f)
                .putInt("mass_unit", 1).putFloat("user_weight", 150f).commit();
        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class).setup();
        Activity activity = settings.get();
        // The summaries in feet and pounds are captured so they can be compared after the same
        // units are picked again.
        String feet = description(activity, R.id.settings_configure_step_size);
        String pounds = description(activity, R.id.settings_configure_weight);
        // Re-picking the unit already in use must convert nothing, so both summaries stay exactly
        // as captured.
        pick(activity, R.id.settings_configure_distance_unit, 1);
        pick(activity, R.id.settings_configure_mass_unit, 1);
        assertEquals(feet, description(activity, R.id.settings_configure_step_size));
        assertEquals(pounds, description(activity, R.id.settings_configure_weight));
        // Picking metres twice checks that only the first pick converts. A second conversion would
        // divide 0.7315 m by 3.28084 again.
        pick(activity, R.id.settings_configure_distance_unit, 0);
        pick(activity, R.id.settings_configure_distance_unit, 0);
        pick(activity, R.id.settings_configure_mass_unit, 0);
        pick(activity, R.id.settings_configure_mass_unit, 0);
        // 150 lb / 2.20462 = 68.039 kg, shown rounded to two places.
        assertEquals("68.04 kg", description(activity, R.id.settings_configure_weight));
        // The metre wheel counts 0.05 m a row: 2.4 ft, 0.73 m, is nearest row 14, 0.75 m.
        AlertDialog dialog = open(activity, R.id.settings_configure_step_size);
        // Opening the dialog only reads the wheel's position; ok() is never called, so the stored
        // value is not snapped to the row.
        assertEquals(14, ((PickerView)dialog.findViewById(R.id.picker)).getSelectedItem());
        settings.pause();
        Screens.waitForSave();
        // The stored step size is the exact conversion, 2.4 / 3.28084 = 0.7315, and not the
        // wheel's 0.75 m, because that dialog was never confirmed.
        assertEquals(0.7315f, mPreferences.getFloat("step_size", 0), 0.001f);
        assertEquals(68.039f, mPreferences.getFloat("user_weight", 0), 0.001f);
        // The default of 1 makes a missing key fail the check against 0.
        assertEquals(0, mPreferences.getInt("distance_unit", 1));
        assertEquals(0, mPreferences.getInt("mass_unit", 1));
        settings.stop().destroy();
    }
}
