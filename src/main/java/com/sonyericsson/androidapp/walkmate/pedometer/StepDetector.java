package com.sonyericsson.androidapp.walkmate.pedometer;

import android.hardware.SensorEvent;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class implements the step detection algorithm. The stepDetection
 * method applies the threshold and uses the filters to count the number of
 * steps.
 */
public class StepDetector {

    private static final int BUFFER_SIZE = 60;

    /*
     * Threshold for the step_detect algorithm.
     */
    private double mThreshold = 60;
    private int mNumberOfSteps = 0;
    private double mLastDiffValue = 0.0;
    private int mLastStepValue = -1;
    private int mWaiting_mode = 1;

    private Filter mFirstLvlFilter = new Filter();
    private Filter mSecondLvlFilter = new Filter();

    /**
     * Samples elapsed since each recent step, oldest step first, so values decrease along the
     * vector.
     */
    private Vector<Integer> sample_since_step = new Vector<Integer>();

    private void addBufferSteps(int[] steps) {
        int timeshift = steps.length;
        int sampleSinceStepCount = sample_since_step.size();

        for (int i = 0; i < sampleSinceStepCount; i++) {
            int t = sample_since_step.elementAt(i);
            // Every buffered step is now one whole chunk further in the past.
            t += timeshift;
            sample_since_step.setElementAt(t, i);
        }

        for (int j = 0; j < steps.length; j++) {
            if (steps[j] == 1) {
                // Sample j of an n-sample chunk lies n - j samples back, e.g. j = 0 of 10 gives
                // 10.
                sample_since_step.addElement(timeshift - j);
            }
        }

        // A copy is enumerated, since removing from the vector itself would skip the next step.
        Enumeration<Integer> e = new Vector<Integer>(sample_since_step).elements();

        while (e.hasMoreElements()) {
            Integer temp = e.nextElement();
            // Steps 60 or more samples old fall out of the window.
            if (temp >= BUFFER_SIZE) {
                sample_since_step.removeElement(temp);
            }
        }

    }

    public int getNbrBufferedSteps() {
        return sample_since_step.size();
    }

    public int getCurrentStepsPerMinute() {
        // Fewer than 4 buffered steps give 0, which also keeps nbrDiffs at 3 or more.
        if (sample_since_step.size() < 4) {
            return 0;
        }
        int nbrDiffs = sample_since_step.size() - 1;
        float diffTotal = 0;

        for (int j = 0; j < nbrDiffs; j++) {
            Integer x = sample_since_step.elementAt(j);
            Integer y = sample_since_step.elementAt(j+1);
            // Because entries decrease along the vector, x - y is the positive gap in samples
            // between neighbouring steps.
            diffTotal = diffTotal + x - y;
        }
        // 20 is used as samples per second: an average gap of 10 samples gives 20 / 10 * 60 = 120
        // steps per minute, truncated to an int.
        return (int)(((20 / (diffTotal / nbrDiffs)) * 60));
    }

    public int getNbrSteps() {
        return mNumberOfSteps;
    }

    public void setStepDetectorCounter(int count) {
        mNumberOfSteps = count;
    }

    /*
     * stepDetection This method detects walking steps.
     * @param SensorEvent SensorEvent. did not uses
     */
    public int[] stepDetection(double[] x, double[] y, double[] z, SensorEvent event) {
        int tempNbrSteps = 0;
        int[] retval = new int[z.length];
        double[] filtereddata = threeDFilter(x, y, z);
        for (int i = 0; i < retval.length; i++) {
            retval[i] = 0;
            // A step counts only when the signal rises above +mThreshold after having fallen below
            // -mThreshold; the starting value -1 lets the first rise count.
            if (filtereddata[i] - mThreshold > 0) {
                if (mLastStepValue == -1) {
                    retval[i] = 1; // Set 1 when it detects step
                    tempNbrSteps++;
                }
                mLastStepValue = 1; // Last step was up
            } else if (filtereddata[i] + mThreshold < 0) {
                mLastStepValue = -1; // Last step was down
            }
        }

        // Add the step count to the step counter
        mNumberOfSteps += tempNbrSteps;

        /*
         * Too many steps in too short sequence, so we need to not count the
         * first sequence It usable to filter noise
         */

        addBufferSteps(retval);
        // More than 4 steps in the buffer is too fast for walking: while mWaiting_mode is 1 the
        // whole buffer, already counted above, is taken back and waiting ends; later steps are
        // taken back while the buffer stays that full, and waiting resumes once it is empty.
        if (getNbrBufferedSteps() > 4) {
            if (mWaiting_mode == 1) {
                mNumberOfSteps -= getNbrBufferedSteps();
                mWaiting_mode = 0;
            } else {
                mNumberOfSteps -= tempNbrSteps;
            }
        }

        if (getNbrBufferedSteps() == 0) {
            mWaiting_mode = 1;
        }

        return retval;
    }

    /*
     * threeDFilter This method calls functions as vectorNorm, First level
     * filter and second level filter to process sensor data.
     * @param double[] x x-axis data
     * @param double[] y y-axis data
     * @param double[] z z-axis data
     * @return double[] Filtered sample data
     */
    private double[] threeDFilter(double[] x, double[] y, double[] z) {
        // The axis arrays must have equal, non-zero length: vectorNorm returns null otherwise, and
        // an empty chunk fails on diffvect[0].
        double[] vecnorm = vectorNorm(x, y, z); // calculate Norm
        vecnorm = mFirstLvlFilter.filterData(vecnorm);
        double[] diffvect = new double[vecnorm.length];
        // The first difference uses the last filtered value of the previous chunk, 0 before the
        // first call, so the derivative runs on across chunk boundaries.
        diffvect[0] = vecnorm[0] - mLastDiffValue;
        for (int i = 1; i < diffvect.length; i++) {
            diffvect[i] = vecnorm[i] - vecnorm[i - 1];
        }
        mLastDiffValue = vecnorm[vecnorm.length - 1];

        return mSecondLvlFilter.filterData(diffvect);
    }

    /*
     * vectorNorm Calculates the norm of each 3D sample, or null when the
     * axis arrays differ in length.
     * @param double[] x x-axis data
     * @param double[] y y-axis data
     * @param double[] z z-axis data
     * @return double[] Calculated Norm
     */
    private double[] vectorNorm(double[] x, double[] y, double[] z) {

        double[] outdata = null;
        if (x.length == y.length && y.length == z.length) {
            outdata = new double[x.length];
            for (int i = 0; i < x.length; i++) {
                outdata[i] = Math.sqrt(x[i] * x[i] + y[i] * y[i] + z[i] * z[i]);
            }
        }
        return outdata;
    }
}
