/*
 * Drives StepDetector directly with synthetic accelerometer samples at 50 a second. One test
 * checks that walking at 2 Hz adds about two steps a second while noise and 4 Hz shaking add none.
 * The other checks that the buffered step count equals the steps flagged at the last 59 positions
 * of a 100-sample chunk. Every value first goes through raw, the service's scaling, before it
 * reaches the detector.
 */
package com.sonyericsson.androidapp.walkmate.pedometer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Random;

/**
 * The step detection rule, fed one sample at a time the way PedometerService feeds it.
 */
public class StepDetectorTest {

    private static final int SAMPLES_PER_SECOND = 50;

    private static final double GRAVITY = 9.81;

    /** Guards the count of a walk: jitter of a phone at rest adds no steps, a walk adds its own. */
    @Test
    public void countsTheStepsOfAWalkButNotJitter() {
        StepDetector detector = new StepDetector();
        // The fixed seed makes the jitter, and so the counts, the same on every run.
        Random random = new Random(7);

        jitter(detector, random, 5);
        // Only the step that a fresh detector counts at its first sample.
        assertEquals(1, detector.getNbrSteps());

        // Ten seconds at two steps a second.
        for (int i = 0; i < 10 * SAMPLES_PER_SECOND; i++) {
            double z = GRAVITY + 3.0 * Math.sin(2 * Math.PI * 2.0 * i / SAMPLES_PER_SECOND);
            feed(detector, 0, 0, z);
        }
        // Ten seconds at 2 Hz give 20 peaks. The delta of 2 allows for a step gained or lost at
        // the edges of the walk.
        assertEquals(1 + 20, detector.getNbrSteps(), 2);

        int afterWalk = detector.getNbrSteps();
        // Uses the same Random, so this jitter continues the seeded sequence instead of repeating
        // the first one.
        jitter(detector, random, 5);
        assertEquals(afterWalk, detector.getNbrSteps());

        // Shaking the phone four times a second, too fast for walking, adds no steps.
        for (int i = 0; i < 2 * SAMPLES_PER_SECOND; i++) {
            feed(detector, 0, 0,
                    GRAVITY + 10.0 * Math.sin(2 * Math.PI * 4.0 * i / SAMPLES_PER_SECOND));
        }
        assertEquals(afterWalk, detector.getNbrSteps());
    }

    /** The buffer keeps the steps of the last 60 samples, also when a chunk ages several out. */
    @Test
    public void buffersOnlyTheStepsOfTheLast60Samples() {
        StepDetector detector = new StepDetector();
        int samples = 2 * SAMPLES_PER_SECOND;
        double[] x = new double[samples];
        double[] y = new double[samples];
        double[] z = new double[samples];
        for (int i = 0; i < samples; i++) {
            x[i] = raw(0);
            y[i] = raw(0);
            z[i] = raw(GRAVITY + 3.0 * Math.sin(2 * Math.PI * 2.0 * i / SAMPLES_PER_SECOND));
        }
        // The whole 100 samples go in as one chunk, so the buffer must age out many samples in one
        // call. The returned array holds a step count for each sample.
        int[] steps = detector.stepDetection(x, y, z, null);

        int recent = 0;
        // Sums positions 41 to 99 of the 100.
        for (int j = samples - 59; j < samples; j++) {
            recent += steps[j];
        }
        assertEquals(recent, detector.getNbrBufferedSteps());
    }

    /** Sends a phone at rest whose axes jitter by up to 0.2 m/s2. */
    private static void jitter(StepDetector detector, Random random, int seconds) {
        for (int i = 0; i < seconds * SAMPLES_PER_SECOND; i++) {
            feed(detector, noise(random), noise(random), GRAVITY + noise(random));
        }
    }

    private static double noise(Random random) {
        // Uniform between -0.2 and 0.2.
        return (random.nextDouble() - 0.5) * 0.4;
    }

    /** Feeds one sample, transformed as PedometerService.dataReceived does. */
    private static void feed(StepDetector detector, double x, double y, double z) {
        detector.stepDetection(new double[] {raw(x)}, new double[] {raw(y)},
                new double[] {raw(z)}, null);
    }

    private static double raw(double value) {
        // Scaled in float arithmetic: 9.81 becomes -(981 + 9.81) = -990.81.
        return ((float)value * 100.0f + 9.81f) * -1.0f;
    }
}
