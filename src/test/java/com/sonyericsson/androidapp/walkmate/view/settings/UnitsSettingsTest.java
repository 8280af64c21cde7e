/*
 * Walks from the main screen into Settings and back, checking that the unit and body values chosen
 * there reach the main screen's distance, CO2 and calories tiles. Today's 4000 steps over 1800
 * seconds are seeded first, and the metric tiles are checked with the default body values.
 * Settings is then opened on top of the main controller, which stays alive throughout. There the
 * test switches to feet and pounds, drags the step-size wheel and sets the weight wheel. After
 * settings pauses, it waits for the tiles to show the new values and checks the stored
 * preferences. Finally both controllers are torn down.
 */
package com.sonyericsson.androidapp.walkmate.view.settings;

import static com.sonyericsson.androidapp.walkmate.view.settings.Screens.description;
import static com.sonyericsson.androidapp.walkmate.view.settings.Screens.ok;
import static com.sonyericsson.androidapp.walkmate.view.settings.Screens.open;
import static com.sonyericsson.androidapp.walkmate.view.settings.Screens.pick;
import static com.sonyericsson.androidapp.walkmate.view.settings.Screens.tile;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sonyericsson.androidapp.walkmate.TestSupport;
import com.sonyericsson.androidapp.walkmate.activity.R;
import com.sonyericsson.androidapp.walkmate.persistence.DailyData;
import com.sonyericsson.androidapp.walkmate.utils.DateUtils;
import com.sonyericsson.androidapp.walkmate.view.main.MainActivity;
import com.sonyericsson.androidapp.walkmate.view.picker.PickerView;
import com.sonyericsson.androidapp.walkmate.view.picker.PickerViewTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Job 9: distance and mass units, step size and weight chosen in Settings, opened from the main
 * screen's menu; the main screen's distance, CO2 and calories tiles follow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class UnitsSettingsTest {

    @Before
    public void setUp() {
        TestSupport.resetAppState();
    }

    /** Miles, pounds, a dragged step size and a picked weight are saved and shown in the tiles. */
    @Test
    public void unitsAndBodyReachTheTiles() {
        // The connection is opened before the static setter below writes today's row.
        DailyData.getConnection(RuntimeEnvironment.getApplication());
        int[] today = DateUtils.getDateToday();
        // 4000 steps in 1800 seconds, half an hour of walking, on today's date.
        DailyData.setStepsForToday(4000, today[0], today[1], today[2], 1800);
        // Walking time in the middle: calories, CO2 and distance are in sight.
        ActivityController<MainActivity> main = Screens.startMain(2);
        // With the default 60 kg, half an hour of walking gives 105 cal.
        assertEquals("105 cal", tile(main.get(), 0));
        // 3000 m at the 0.12 g per metre that both CO2 figures imply (395 g for 3292 m) gives 360
        // g.
        assertEquals("360 g", tile(main.get(), 1));
        // 4000 steps * 0.75 m = 3000 m, shown as 3 km.
        assertEquals("3 km", tile(main.get(), 3));

        ActivityController<SettingsActivity> settings = Screens.openSettings(main);
        Activity activity = settings.get();
        // Index 1 selects feet for distance and pounds for mass, as the later summaries and stored
        // values confirm.
        pick(activity, R.id.settings_configure_distance_unit, 1);
        pick(activity, R.id.settings_configure_mass_unit, 1);
        // 0.75 m is 2.46 ft, nearest row 15 (2.4 ft) of the 0.15 ft wheel; a drag up by two rows
        // gives 2.70 ft.
        assertEquals("2.46 ft", description(activity, R.id.settings_configure_step_size));
        AlertDialog dialog = open(activity, R.id.settings_configure_step_size);
        PickerView wheel = (PickerView)dialog.findViewById(R.id.picker);
        // The drag distance is a fraction of the wheel's height, so the wheel must be laid out
        // first or the drag would be zero.
        TestSupport.waitFor("wheel laid out", () -> wheel.getHeight() > 0);
        PickerViewTest.drag(wheel, -2 * wheel.getHeight() / 3);
        ok(dialog);
        // Two rows of 0.15 ft up from 2.4 ft gives 2.4 + 2 * 0.15 = 2.70 ft.
        assertEquals("2.70 ft", description(activity, R.id.settings_configure_step_size));
        // 60 kg is 132.28 lb, nearest row 65 of the 2 lb wheel; the wheel stops at row 74, 150 lb.
        assertEquals("132.28 lb", description(activity, R.id.settings_configure_weight));
        dialog = open(activity, R.id.settings_configure_weight);
        ((PickerView)dialog.findViewById(R.id.picker)).setCurrentItem(74);
        ok(dialog);

        // Pausing settings saves the values. The tiles are updated without blocking, so the test
        // waits for the distance tile before checking the others.
        settings.pause();
        // 10800 ft walked; 3292 m by car emit 395 g of CO2; 68 kg walking for half an hour.
        TestSupport.waitFor("tiles", () -> "2.05 mi".equals(tile(main.get(), 3)));
        // 3292 m * 0.12 g = 395 g, and 395 g is about 0.87 lb.
        assertEquals("0.87 lb", tile(main.get(), 1));
        // Calories scale with weight: 150 lb is 68 kg, and 105 cal * 68 / 60 = 119 cal.
        assertEquals("119 cal", tile(main.get(), 0));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The default of 0 makes a missing key fail the checks against 1.
        assertEquals(1, preferences.getInt("distance_unit", 0));
        assertEquals(1, preferences.getInt("mass_unit", 0));
        assertEquals(2.7f, preferences.getFloat("step_size", 0), 0.001f);
        assertEquals(150f, preferences.getFloat("user_weight", 0), 0.001f);
        settings.stop().destroy();
        // The main controller is brought through restart and resume, so that it ends with an
        // ordinary pause, stop and destroy.
        main.restart().resume().pause().stop().destroy();
    }
}
