package com.sonyericsson.androidapp.walkmate.view.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import com.sonyericsson.androidapp.walkmate.activity.R;
import com.sonyericsson.androidapp.walkmate.utils.MarketHelper;
import com.sonyericsson.androidapp.walkmate.view.picker.OnPickerChangedListener;
import com.sonyericsson.androidapp.walkmate.view.picker.PickerView;
import com.sonyericsson.androidapp.walkmate.view.picker.StepPicker;

import java.text.NumberFormat;

/**
 * A GoalSetItemView is a settings item for the step goal, offering the
 * possibility to change the goal value in a dialog with a scrollable
 * StepPicker.
 */

public class GoalSetItemView extends SettingsItemView {

    /**
     * Interface definition for a callback to be invoked when goal is change in the
     * dialog.
     */
    public interface OnGoalChangedListener {
        /**
         * Called when a goal is confirmed in the dialog.
         *
         * @param goal The selected goal
         */
        void onGoalChanged(int goal);
    }

    /**
     * Known goal types.
     */
    private static final int INDEX_DAILY = 0;
    private static final int INDEX_WEEKLY = 1;
    private static final int INDEX_MONTHLY = 2;

    /**
     * Picker config parameters.
     */
    private static final int INDEX_MAX_VALUE = 0;
    /**
     * Each PICKER_VALUES row is indexed by a goal type, so row order must match INDEX_DAILY,
     * INDEX_WEEKLY and INDEX_MONTHLY. Each row holds the size and gap given to StepPicker. For
     * example, weekly is 7 * 30 = 210 with gap 7, and monthly is 28 * 30 = 840 with gap 28.
     */
    private static final int INDEX_GAP = 1;
    private static final int[][] PICKER_VALUES = {
            { 30, 1 },
            { 7 * 30, 7 },
            { 28 * 30, 28 },
    };

    private StepPicker mStepPicker;
    // Listener interface to respond to event when goal is changed.
    private OnGoalChangedListener mGoalChangedListener;

    /**
     * Last confirmed goal. Each new picker starts from it, and cancelling resets the picker to it.
     */
    private int mLastGoalSet = 0;
    private int mGoalType = INDEX_DAILY;

    /**
     * These defaults are replaced by setGoalType(INDEX_DAILY) during construction.
     */
    private int mGapSize = 1;
    private int mArraySize = 1;

    /**
     * Instantiates a new goal set item view.
     *
     * @param context
     *            the context
     */
    public GoalSetItemView(final Context context) {
        super(context);
        initialize();
    }

    /**
     * Instantiates a new goal set item view.
     *
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     */
    public GoalSetItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        setGoalType(INDEX_DAILY);
        setOnClickListener(this);
    }

    /**
     * Sets the goal type, which can be daily, weekly or monthly
     * @param goalType - [int] type of goal
     */
    public void setGoalType(final int goalType) {
        // The type is stored even when it is unknown. In that case the default branch keeps the
        // gap and size from the previous call.
        mGoalType = goalType;
        switch (mGoalType) {
            case INDEX_DAILY:
                mGapSize = PICKER_VALUES[INDEX_DAILY][INDEX_GAP];
                mArraySize = PICKER_VALUES[INDEX_DAILY][INDEX_MAX_VALUE];
                break;
            case INDEX_WEEKLY:
                mGapSize = PICKER_VALUES[INDEX_WEEKLY][INDEX_GAP];
                mArraySize = PICKER_VALUES[INDEX_WEEKLY][INDEX_MAX_VALUE];
                break;
            case INDEX_MONTHLY:
                mGapSize = PICKER_VALUES[INDEX_MONTHLY][INDEX_GAP];
                mArraySize = PICKER_VALUES[INDEX_MONTHLY][INDEX_MAX_VALUE];
                break;
            default:
                break;

        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.sonyericsson.androidapp.walkmate.view.settings.SettingsItemView#
     * createDialog()
     */
    @Override
    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final String stepsUnit = getResources().getString(R.string.WM_UNIT_STEPS);

        // A new picker is built on every call, so a goal type changed after this only applies to
        // the next dialog.
        mStepPicker = new StepPicker(getContext(), mArraySize, mGapSize);
        mStepPicker.setSelectedValue(mLastGoalSet);

        builder.setView(mStepPicker);
        MarketHelper.setAutoDirectionality(mStepPicker);

        // Formats with the default locale, so the title uses that locale's digit grouping.
        final NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(0);

        builder.setPositiveButton(
                getResources().getString(R.string.WM_BUTTON_OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The pick is stored only when a listener is set. Without one, OK leaves
                        // mLastGoalSet unchanged.
                        if (mGoalChangedListener != null) {
                            mLastGoalSet = mStepPicker.getSelectedValue();
                            mGoalChangedListener.onGoalChanged(mLastGoalSet);
                            dialog.dismiss();
                        }
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.WM_BUTTON_CANCEL),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        // Cancel discards the scrolled value and returns the picker to the last
                        // confirmed goal.
                        restoreLastState();
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                dialog.dismiss();
                // Dismissing with back or an outside touch is treated the same as Cancel.
                restoreLastState();
            }
        });

        mStepPicker.setOnPickerChangedListener(new OnPickerChangedListener() {
            @Override
            public void onChanged(final PickerView wheel, final int oldVal, final int newVal) {
                // Rebuilds the title on every change so it always shows the value currently under
                // the picker.
                mStepPicker.setTitle(nf.format(mStepPicker.getSelectedValue()) + " " + stepsUnit);
            }
        });

        // Sets the initial title, since the change listener only covers later scrolling.
        mStepPicker.setTitle(nf.format(mStepPicker.getSelectedValue()) + " " + stepsUnit);
        mStepPicker.setSelectedValue(mLastGoalSet);

        return builder.create();
    }

    /**
     * Return picked value to previous state.
     */
    private void restoreLastState() {
        // Requires createDialog() to have run first, because mStepPicker is only assigned there.
        mStepPicker.setSelectedValue(mLastGoalSet);
    }

    /**
     * Gets the goal.
     *
     * @return the goal
     */
    public int getGoal() {
        return mLastGoalSet;
    }

    /**
     * Set the goal.
     *
     * @param value
     *            the new goal
     */
    public void setSelectedGoal(int value) {
        // Updates only the stored goal. A picker that is already built picks it up only on cancel
        // or the next createDialog().
        mLastGoalSet = value;
    }

    /**
     * Sets the on value changed listener.
     *
     * @param listener
     *            the new on value changed listener
     */
    public void setGoalChangedListener(final OnGoalChangedListener listener) {
        mGoalChangedListener = listener;
    }

}
