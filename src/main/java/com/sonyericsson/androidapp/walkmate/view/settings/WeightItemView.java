/*
 * A settings row for body weight that opens a MeasurePicker dialog, in kilograms when the mass
 * unit type is 0 and in pounds otherwise, and sets the unit label to match. mWeight holds the
 * committed value: OK copies the picker's value into it and reports it to OnWeightChangedListener,
 * while Cancel or back resets the picker to it. The title above the picker shows the current value
 * formatted in the device locale, and it is rewritten on each picker change.
 */
package com.sonyericsson.androidapp.walkmate.view.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import com.sonyericsson.androidapp.walkmate.activity.R;
import com.sonyericsson.androidapp.walkmate.view.picker.MeasurePicker;
import com.sonyericsson.androidapp.walkmate.view.picker.OnPickerChangedListener;
import com.sonyericsson.androidapp.walkmate.view.picker.PickerView;

import java.text.NumberFormat;

public class WeightItemView extends SettingsItemView {
    private OnWeightChangedListener mWeightChangedListener;
    /**
     * The committed weight, starting at 1, which is handed to the picker as is without rounding.
     */
    private float mWeight = 1;
    private int mMassUnitType = -1;
    private MeasurePicker mMeasurePicker;
    /**
     * Overwritten by createDialog according to mMassUnitType, so the label always matches the
     * picker that was built last.
     */
    private String mMassUnit;

    public WeightItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public WeightItemView(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        mMassUnit = getResources().getString(R.string.WM_UNIT_SHORT_KILOGRAMS);
        setOnClickListener(this);
    }

    public void setWeight(float weight) {
        mWeight = weight;
    }

    public void setMassUnitType(int massUnitType) {
        mMassUnitType = massUnitType;
    }

    public int getMassUnitType() {
        return mMassUnitType;
    }

    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // Unit type 0 means kilograms. Anything else, including the default -1, means pounds, with
        // 2 lb steps up to 396 lb, the row nearest the kilogram picker's top of 180 kg (396.8 lb).
        if (mMassUnitType == 0) {
            // A kilogram picker with 1 kg steps up to 180 kg.
            mMeasurePicker = new MeasurePicker(getContext(), 180F, 1f, false);
            mMassUnit = getResources().getString(
                    R.string.WM_UNIT_SHORT_KILOGRAMS);
        } else {
            mMeasurePicker = new MeasurePicker(getContext(), 396F, 2f, false);
            mMassUnit = getResources().getString(R.string.WM_UNIT_SHORT_POUNDS);
        }
        // Pre-selects the committed weight, so the dialog opens on the last saved value.
        mMeasurePicker.setSelectedValue(mWeight);

        builder.setView(mMeasurePicker);

        // Uses the device locale with no minimum number of decimals and NumberFormat's default
        // maximum of three, so 70 shows as "70" and 70.5 as "70.5".
        final NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(0);

        builder.setPositiveButton(getResources()
                .getString(R.string.WM_BUTTON_OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The picked weight is committed and reported only when a listener is set;
                        // otherwise OK changes nothing.
                        if (mWeightChangedListener != null) {
                            mWeight = mMeasurePicker.getSelectedValue();
                            mWeightChangedListener.onWeightChanged(mWeight);
                        }
                    }
                })
                .setNegativeButton(
                        getResources().getString(R.string.WM_BUTTON_CANCEL),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                // Cancel returns the picker to the last committed weight, so a
                                // re-shown dialog does not keep the abandoned choice.
                                restoreLastState();

                            }
                        });
        // Back-key or outside-touch cancellation resets the picker in the same way.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                restoreLastState();
            }
        });

        // Unlike the step-size row, the opening title is formatted through nf as well, so it looks
        // the same before and after the picker moves.
        mMeasurePicker.setTitle(R.drawable.dialog_icon_mass,
                nf.format(mWeight) + " " + mMassUnit);
        mMeasurePicker.setOnPickerChangedListener(new OnPickerChangedListener() {

            @Override
            public void onChanged(PickerView wheel, int oldVal, int newVal) {
                // Reads the picker's value on every change, not newVal, so the title shows the
                // measured value rather than the wheel index.
                mMeasurePicker.setTitle(R.drawable.dialog_icon_mass,
                        nf.format(mMeasurePicker.getSelectedValue()) + " "
                                + mMassUnit);
            }
        });

        return builder.create();
    }

    private void restoreLastState() {
        // Acts on the picker created by the most recent createDialog call.
        mMeasurePicker.setSelectedValue(mWeight);
    }

    public void setOnWeightChangedListener(OnWeightChangedListener listener) {
        mWeightChangedListener = listener;
    }


    public interface OnWeightChangedListener {
        void onWeightChanged(float newWeight);
    }
}
