/*
 * Robolectric harness that finds the app's launcher activity through the package manager and takes
 * it through its lifecycle until it is visible. It runs the main looper in real time for three
 * seconds, then draws the window's decor view into a PNG. NATIVE graphics mode makes the draw
 * produce real pixels, and the qualifiers fix the screen at 360x640 dp, hdpi.
 */
package com.sonyericsson.androidapp.walkmate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way the launcher does and writes its window to target/screen.png. Not a
 * test: it is left out of the normal test run and started by name (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp {

    /** How long the main looper runs, so the app's loader threads post their results. */
    private static final long RUN_MILLIS = 3000;

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        // The activity class comes from the launch intent's component, so whichever activity the
        // manifest marks as the launcher is started, with that intent.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
                launch).create().start().resume().visible().get();

        long end = System.currentTimeMillis() + RUN_MILLIS;
        // The looper is idled again and again rather than once, because results posted by
        // background threads arrive over time. The 50 ms sleeps give those threads time to run.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // for the stream to open.
        File out = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // Quality 100 has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Wrote " + out.getAbsolutePath());
    }
}
