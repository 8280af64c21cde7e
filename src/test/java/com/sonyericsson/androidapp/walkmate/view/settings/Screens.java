/*
 * Static helpers shared by the settings tests: starting the main screen and moving to Settings,
 * waiting for Settings to save, clicking rows, and reading text from rows and main-screen tiles.
 * The dialog helpers assume that clicking a row makes its dialog the latest one ShadowAlertDialog
 * has seen. ok() runs the main looper so the dialog's listener has acted before anything is read
 * back. Every wait goes through TestSupport.waitFor.
 */
package com.sonyericsson.androidapp.walkmate.view.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.sonyericsson.androidapp.walkmate.TestSupport;
import com.sonyericsson.androidapp.walkmate.activity.R;
import com.sonyericsson.androidapp.walkmate.view.main.IconsGallery;
import com.sonyericsson.androidapp.walkmate.view.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the settings tests do on the screens: open rows and dialogs, read rows and tiles. */
final class Screens {

    /**
     * The private constructor means the class is never instantiated.
     */
    private Screens() {
    }

    /** The launcher starts the main screen (disclaimer already accepted); its tiles fill. */
    static ActivityController<MainActivity> startMain(int tile) {
        // commit() writes the flag before the activity is built, so its first read already sees
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("show_disclaimer", false).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        // Tile 1 reads "0g" until the tiles have filled, so the wait ends once it shows anything
        // else.
        TestSupport.waitFor("tiles", () -> !"0g".equals(tile(main.get(), 1)));
        // The user swipes the tile gallery so the wanted tile is in the middle.
        ((IconsGallery)main.get().findViewById(R.id.main_icons_gallery)).setSelection(tile);
        // The chosen tile can be briefly out of sight after setSelection, and tile() returns null
        // until it is present.
        TestSupport.waitFor("tile " + tile, () -> tile(main.get(), tile) != null);
        return main;
    }

    /** Menu Settings on the main screen, which then stops; Settings opens. */
    static ActivityController<SettingsActivity> openSettings(
            ActivityController<MainActivity> main) {
        // Menu item 2 opens Settings, and the intent it started is used to build the Settings
        // activity.
        shadowOf(main.get()).clickMenuItem(2);
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        // Main is paused and stopped as it would be when Settings covers it.
        main.pause().stop();
        return Robolectric.buildActivity(SettingsActivity.class, started).setup();
    }

    /** Waits until Settings, left, has saved everything and announced the goals. */
    static void waitForSave() {
        TestSupport.waitFor("settings saved", () -> {
            // Every broadcast recorded since the last clear counts, so a NOTIFY_GOAL_CHANGED from
            // an earlier save also ends the wait.
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication())
                    .getBroadcastIntents()) {
                if (intent.getAction().endsWith(".NOTIFY_GOAL_CHANGED")) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Clicks a settings row and returns the dialog it opens. */
    static AlertDialog open(Activity activity, int row) {
        activity.findViewById(row).performClick();
        // The result is whatever dialog the click made the latest one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks a row and picks an option of its single-choice dialog. */
    static void pick(Activity activity, int row, int option) {
        // The option is chosen by its position in the dialog's single-choice list.
        shadowOf(open(activity, row)).clickOnItem(option);
    }

    /** Clicks OK; the dialog hands the click to its listener through the main looper. */
    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's listener is posted, so idle() runs it before the caller reads results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String description(Activity activity, int row) {
        return text(activity.findViewById(row), R.id.setting_description);
    }

    /** The text of a main screen tile, or null while the tile is out of sight. */
    static String tile(Activity main, int index) {
        // Tiles are found by a tag equal to their index; a tile that is out of sight has no view
        // to find.
        View tile = main.findViewById(R.id.main_icons_gallery).findViewWithTag(index);
        return tile == null ? null : text(tile, R.id.tv_icondetails);
    }

    static String text(View parent, int id) {
        // The id must name a TextView inside parent; otherwise the cast or the call fails.
        return ((TextView)parent.findViewById(id)).getText().toString();
    }
}
