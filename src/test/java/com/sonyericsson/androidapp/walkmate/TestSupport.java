/*
 * Static helpers for Robolectric tests. resetAppState clears, by reflection, the database helpers
 * that the persistence classes cache. The sensor helpers install a shadow accelerometer and feed
 * it synthetic samples at 50 a second in real time. waitFor and runFor idle the main looper
 * between short real sleeps, so work the app posts from its own threads gets run. Tests call
 * resetAppState before touching the persistence classes, and addAccelerometer before the pedometer
 * service looks for its sensor.
 */
package com.sonyericsson.androidapp.walkmate;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.sonyericsson.androidapp.walkmate.persistence.DailyData;
import com.sonyericsson.androidapp.walkmate.persistence.DataBaseHelper;
import com.sonyericsson.androidapp.walkmate.persistence.GoalsData;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Helpers shared by the tests: a clean app state for each test and waiting for the app's own
 * threads, whose results reach the main looper.
 */
public final class TestSupport {

    /**
     * Upper bound for waitFor, in milliseconds.
     */
    private static final long TIMEOUT_MILLIS = 10000;

    /** Accelerometer samples per second, about what SENSOR_DELAY_GAME gives. */
    private static final int SAMPLES_PER_SECOND = 50;

    /** Earth's gravity in m/s2, which a phone at rest measures on its z axis. */
    private static final double GRAVITY = 9.81;

    private TestSupport() {
    }

    /**
     * Drops the database helpers that the app keeps in static fields, which would otherwise
     * outlive the application of the previous test.
     */
    public static void resetAppState() {
        // All three are cleared together, so no class keeps a helper tied to an earlier test's
        // application.
        clearStatic(DataBaseHelper.class, "mInstance");
        clearStatic(DailyData.class, "mDataBaseHelper");
        clearStatic(GoalsData.class, "mDataBaseHelper");
    }

    private static void clearStatic(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            // The receiver is null because the fields are static.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test at once instead of leaving stale state
            // behind.
            throw new AssertionError(e);
        }
    }

    /** Gives the phone an accelerometer; the app's listener registers on it. */
    public static Sensor addAccelerometer() {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Registered with the shadow sensor manager, which is how the app's lookup finds an
        // accelerometer.
        accelerometerShadow().addSensor(sensor);
        return sensor;
    }

    public static ShadowSensorManager accelerometerShadow() {
        // The shadow of the application's sensor manager, through which samples reach the
        // registered listeners.
        SensorManager manager = (SensorManager)RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        return shadowOf(manager);
    }

    /**
     * Sends the listeners the samples of a walk, in real time: gravity on the z axis with a
     * swing of 3 m/s2 at two steps a second, the left and right steps differing as in a real
     * walk (a pure swing cancels out of the service's movement average).
     *
     * @return the number of steps walked
     */
    public static int walk(Sensor sensor, int seconds) {
        shake(sensor, seconds, 3.0);
        // The step swing peaks twice a second, so 4 seconds of walking give 8 steps.
        return seconds * 2;
    }

    /** Sends the listeners the samples of a phone lying still, in real time. */
    public static void standStill(Sensor sensor, int seconds) {
        shake(sensor, seconds, 0);
    }

    private static void shake(Sensor sensor, int seconds, double amplitude) {
        long start = System.currentTimeMillis();
        for (int i = 0; i < seconds * SAMPLES_PER_SECOND; i++) {
            double t = (double)i / SAMPLES_PER_SECOND;
            double z = GRAVITY
                    + amplitude * (Math.sin(4 * Math.PI * t) + Math.sin(2 * Math.PI * t) / 3);
            accelerometerShadow().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor)
                    .setValues(new float[] {0f, 0f, (float)z})
                    .build());
            // Idles after each sample, so anything the listener posts runs before the next sample.
            shadowOf(Looper.getMainLooper()).idle();
            // Paced by the clock, so a slow sample does not stretch the walk's steps apart.
            sleep(Math.max(0,
                    start + (i + 1) * 1000L / SAMPLES_PER_SECOND - System.currentTimeMillis()));
        }
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true) {
            // The condition is checked after idling, so work posted just before is seen. The
            // timeout is checked after the condition, so a condition that holds at the deadline
            // still passes.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    /** Lets real time pass while the main looper runs. */
    public static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        // A last idle runs whatever was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again instead of throwing, so the caller goes on with a
            // shorter sleep.
            Thread.currentThread().interrupt();
        }
    }
}
