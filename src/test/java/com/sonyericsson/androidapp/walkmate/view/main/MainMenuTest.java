/*
 * Drives the main screen's options menu through Robolectric: the Info item must open a dialog with
 * the info title and text, and the Share item a list of the installed apps that accept plain text.
 * Launching, closing, storing steps and reading views go through MainScreenTest's static helpers,
 * so both classes rely on the app state that setUp resets. The share test fakes two installed apps
 * in the shadow package manager and stores two days of steps. It then picks each list entry and
 * Cancel in turn, inspecting the intent the activity started each time.
 */
package com.sonyericsson.androidapp.walkmate.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListView;

import com.sonyericsson.androidapp.walkmate.TestSupport;
import com.sonyericsson.androidapp.walkmate.activity.R;
import com.sonyericsson.androidapp.walkmate.persistence.DailyData;
import com.sonyericsson.androidapp.walkmate.utils.CalculateData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The main screen's menu items Info and Share, chosen on the screen started from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuTest {

    /**
     * The application Robolectric created for the test, used for strings and the package manager.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetAppState();
        // Otherwise the disclaimer would open as dialog 1 on launch and sit above the menu dialogs
        // under test.
        MainScreenTest.skipDisclaimer();
    }

    /** Job 7: menu Info shows the info dialog. */
    @Test
    public void infoShowsTheInfoDialog() {
        ActivityController<MainActivity> controller = MainScreenTest.launch();
        // Menu item id 1 is the one that opens the info dialog.
        shadowOf(controller.get()).clickMenuItem(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.WM_MENU_INFO), shadowOf(dialog).getTitle().toString());
        assertEquals(mApp.getString(R.string.WM_MSG_INFO),
                shadowOf(dialog).getMessage().toString());
        MainScreenTest.close(controller);
    }

    /**
     * Job 8: menu Share lists the apps that take text; one gets today's figures, Facebook goes to
     * the web sharer, Cancel starts nothing.
     */
    @Test
    public void shareHandsTodaysFiguresToThePickedApp() {
        // Both apps register for ACTION_SEND with text/plain, so the share list shows them in this
        // order with these labels; the com.facebook.katana package is the one the app treats
        // apart.
        install("com.example.notes", "Notes");
        install("com.facebook.katana", "Facebook");
        // Opens the step database before storeSteps writes to it.
        DailyData.getConnection(mApp);
        // Yesterday's 3000 steps must stay out of the message; only today's 8000 steps and 4500
        // seconds count.
        MainScreenTest.storeSteps(1, 3000, 1800);
        MainScreenTest.storeSteps(0, 8000, 4500);
        ActivityController<MainActivity> controller = MainScreenTest.launch();
        MainActivity activity = controller.get();

        AlertDialog dialog = share(activity);
        assertEquals(mApp.getString(R.string.WM_SLIDER_TITLE_SHARE),
                shadowOf(dialog).getTitle().toString());
        ListView list = dialog.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Notes", MainScreenTest.text(
                list.getAdapter().getView(0, null, list).findViewById(R.id.app_title)));
        assertEquals("Facebook", MainScreenTest.text(
                list.getAdapter().getView(1, null, list).findViewById(R.id.app_title)));
        // Picking the first entry sends ACTION_SEND straight to that app's activity.
        shadowOf(dialog).clickOnItem(0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.notes", sent.getComponent().getPackageName());
        // The expected text is built from today's 8000 steps and 4500 seconds with 0.75 and 60,
        // the step size and weight the default settings must yield for this assert to hold.
        assertEquals(mApp.getString(R.string.WM_MSG_SHARE,
                CalculateData.getDistance(mApp, 8000, 0.75f),
                CalculateData.getCO2(mApp, 8000, 0.75f),
                CalculateData.getCaloriesBurned(mApp, 4500, 60f)),
                sent.getStringExtra(Intent.EXTRA_TEXT));

        // The Facebook entry opens a web page on m.facebook.com with ACTION_VIEW instead of
        // sending text.
        shadowOf(share(activity)).clickOnItem(1);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("m.facebook.com", web.getData().getHost());

        dialog = share(activity);
        // getNextStartedActivity removes each intent it returns, so after the two earlier reads a
        // null below means Cancel started nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the dismissal that the button click posts, before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        MainScreenTest.close(controller);
    }

    /**
     * Returns the dialog that clicking menu item 3 leaves as the latest AlertDialog.
     */
    private static AlertDialog share(MainActivity activity) {
        shadowOf(activity).clickMenuItem(3);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Installs an app with an activity that takes shared text. */
    private void install(String packageName, String label) {
        // nonLocalizedLabel gives the app a label without a string resource; it is what the list
        // shows as the app's title.
        ApplicationInfo application = new ApplicationInfo();
        application.packageName = packageName;
        application.nonLocalizedLabel = label;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = application;
        // installPackage makes the package known to the package manager; the resolve info below is
        // what makes it answer a text share.
        shadowOf(mApp.getPackageManager()).installPackage(packageInfo);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = packageName;
        // The activity name only needs to be distinct; the test checks only the package of the
        // started component.
        resolveInfo.activityInfo.name = packageName + ".ShareActivity";
        resolveInfo.activityInfo.applicationInfo = application;
        // Registered for exactly the ACTION_SEND text/plain intent, so a query for that intent
        // returns this activity.
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), resolveInfo);
    }
}
