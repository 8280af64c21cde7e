/*
 * A settings row for step length that opens a MeasurePicker dialog, using the metre scale when the
 * unit type is 0 and the feet scale otherwise. mStepSize holds the committed value: OK copies the
 * picker's value into it and reports it, while Cancel or back resets the picker to it. The
 * picker's title shows the live value plus the unit label and is rewritten on every picker change.
 * The unit label is set separately through setMeasureUnit and does not follow mStepUnitType.
 */
package com.sonyericsson.androidapp.walkmate.view.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;

import com.sonyericsson.androidapp.walkmate.activity.R;
import com.sonyericsson.androidapp.walkmate.view.picker.MeasurePicker;
import com.sonyericsson.androidapp.walkmate.view.picker.OnPickerChangedListener;
import com.sonyericsson.androidapp.walkmate.view.picker.PickerView;

import java.text.NumberFormat;
import java.util.Locale;

public class StepSizeItemView extends SettingsItemView {
    private OnStepSizeChangedListener mStepSizeChangedListener;
    /**
     * The committed step size, which starts at 1 and is also rounded in place each time
     * createDialog runs.
     */
    private float mStepSize = 1;
    /**
     * The default of -1 selects the feet picker, because only 0 selects metres.
     */
    private int mStepUnitType = -1;
    private MeasurePicker mMeasurePicker;
    /**
     * Defaults to the metres string even when the unit type selects feet, so callers must set the
     * type and the label together.
     */
    private String mStepMeasureUnit;

    public StepSizeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public StepSizeItemView(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        mStepMeasureUnit = getResources().getString(R.string.WM_UNIT_METERS);
        setOnClickListener(this);
    }

    public void setMeasureUnit(String measureUnit) {
        mStepMeasureUnit = measureUnit;
    }

    public void setStepSize(float stepSize) {
        mStepSize = stepSize;
    }

    public void setStepUnitType(int unitType) {
        mStepUnitType = unitType;
    }

    public int getStepUnitType() {
        return mStepUnitType;
    }

    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        NumberFormat nf;
        // The second picker's step is three times the first's, 0.15 ft versus 0.05 m; its top,
        // 4.95 ft, is the row nearest the first's top of 1.5 m (4.92 ft).
        if (mStepUnitType == 0) {
            mMeasurePicker = new MeasurePicker(getContext(), 1.5F, 0.05F, true);
        } else {
            mMeasurePicker = new MeasurePicker(getContext(), 4.95F, 0.15F, true);
        }

        // Formats the live title with exactly two decimals in the device locale, so 0.7 shows as
        // 0.70, with the locale's decimal separator.
        nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        // Rounds the value to NumberFormat's default of at most three decimals, using US
        // formatting so that Float.parseFloat can read the '.' separator. For example, 0.7142857
        // becomes "0.714" and then 0.714.
        mStepSize = Float.parseFloat(NumberFormat.getInstance(Locale.US).format(mStepSize));

        mMeasurePicker.setSelectedValue(mStepSize);
        mMeasurePicker.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);

        builder.setView(mMeasurePicker);

        // The opening title concatenates the float directly, so 0.7 first shows as "0.7" followed
        // by the unit; after the first picker change it is reformatted through nf as "0.70".
        mMeasurePicker.setTitle(R.drawable.dialog_icon_size, mStepSize + " "
                + mStepMeasureUnit);
        builder.setPositiveButton(getResources()
                .getString(R.string.WM_BUTTON_OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The picked value is committed to mStepSize only when a listener is set;
                        // without one, OK leaves mStepSize unchanged.
                        if (mStepSizeChangedListener != null) {
                            mStepSize = mMeasurePicker.getSelectedValue();
                            mStepSizeChangedListener.onStepSizeChanged(mStepSize);
                        }
                    }
                });
        builder.setNegativeButton(getResources().getString(
                R.string.WM_BUTTON_CANCEL),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        dialog.dismiss();
                        // Returns the picker to the last committed size, so that if the same
                        // dialog is shown again it does not still show the abandoned choice.
                        restoreLastState();
                    }
                });
        // Back-key or outside-touch cancellation takes the same reset path as the Cancel button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                restoreLastState();
            }

        });
        mMeasurePicker
                .setOnPickerChangedListener(new OnPickerChangedListener() {
                    @Override
                    public void onChanged(PickerView wheel, int oldVal,
                            int newVal) {
                        mMeasurePicker.setTitle(
                                R.drawable.dialog_icon_size,
                                nf.format(mMeasurePicker.getSelectedValue())
                                        + " " + mStepMeasureUnit);
                    }

                });

        return builder.create();
    }

    private void restoreLastState() {
        // Acts on the picker created by the most recent createDialog call.
        mMeasurePicker.setSelectedValue(mStepSize);
    }

    public void setOnStepSizeChangedListener(OnStepSizeChangedListener listener) {
        mStepSizeChangedListener = listener;
    }

    public interface OnStepSizeChangedListener {
        void onStepSizeChanged(float newStepSize);
    }
}
