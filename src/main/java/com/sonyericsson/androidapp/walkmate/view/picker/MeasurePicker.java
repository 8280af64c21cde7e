/*
 * Dialog content that lets the user pick a measurement from a wheel whose rows are step, 2 times
 * step, and so on up to the maximum. The inner MeasureAdapter takes the row count from max divided
 * by step and each row's text from getValue. The selected index maps back to a value through the
 * same getValue, and setSelectedValue maps a value to the nearest row.
 */
package com.sonyericsson.androidapp.walkmate.view.picker;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.androidapp.walkmate.activity.R;
import com.sonyericsson.androidapp.walkmate.utils.MarketHelper;

import java.text.NumberFormat;

/**
 * Picker that is used for wheel measure setting, such as step size or weight. Its rows are the
 * multiples of a step up to a maximum value.
 */
public class MeasurePicker extends RelativeLayout {

    private PickerView mPickerView;

    private float mMaxValue;
    private float mStep;
    private boolean mDecimals;

    /**
     * Constructor for the content view in Dialog.
     *
     * @param context the context in which the dialog is running on
     * @param maxValue picker max value
     * @param step picker value step, which is also the first value
     * @param decimals true to show the values with two decimals, false for whole numbers
     */
    public MeasurePicker(Context context, float maxValue, float step, boolean decimals) {
        super(context);

        mMaxValue = maxValue;
        mStep = step;
        mDecimals = decimals;

        // Attaches the layout to this view. It must run before the findViewById calls, which
        // search the inflated children.
        inflate(context, R.layout.dialog_measure_picker, this);

        mPickerView = (PickerView)findViewById(R.id.picker);

        mPickerView.setViewAdapter(new MeasureAdapter(context));
        mPickerView.setCyclic(true);

        // Set layout directionality/auto
        MarketHelper.setAutoDirectionality(findViewById(R.id.dialog_titlebox));
        MarketHelper.setAutoDirectionality(findViewById(R.id.dialog_contentbox));
    }

    /**
     * Get measure picker selected value
     *
     * @return the value of the selected row
     */
    public float getSelectedValue() {
        // getSelectedItem is a row index, and getValue turns it into the measure. For example, row
        // 0 gives the step itself.
        return getValue(mPickerView.getSelectedItem());
    }

    /**
     * Select the row nearest to the passed value
     *
     * @param value target picker value
     */
    public void setSelectedValue(float value) {
        // Rounds, so 0.8 with step 0.05 selects index 15 even when 0.8 / 0.05 is 15.999999.
        // Values below half a step give -1, which the cyclic picker wraps to the last row.
        int itemIndex = Math.round(value / mStep);
        // Rows start at the value step, not 0, so a value's row is its quotient minus one. For
        // example, 0.75 with step 0.05 gives 15, which is row 14.
        mPickerView.setCurrentItem(itemIndex - 1);
    }

    /**
     * Adds listening for changes to the selected value
     *
     * @param listener target changed listener
     */
    public void setOnPickerChangedListener(OnPickerChangedListener listener) {
        mPickerView.addChangingListener(listener);
    }

    /**
     * Sets icon and title for the dialog
     *
     * @param iconResource target icon drawable
     * @param text target text
     */
    public void setTitle(int iconResource, String text) {
        ImageView icon = (ImageView)findViewById(R.id.dialog_icon);
        icon.setImageResource(iconResource);

        TextView view = (TextView)findViewById(R.id.dialog_title);
        view.setText(text);
    }

    /**
     * Get the value of a row
     *
     * @param index row index
     * @return (index + 1) * step, rounded to hundredths so float error does not show, e.g. 0.75
     *         rather than 0.75000006
     */
    private float getValue(int index) {
        // Row 14 with step 0.05 gives 15 * 0.05 * 100 = 75. Rounding and dividing by 100 then
        // gives 0.75.
        return Math.round((index + 1) * mStep * 100) / 100F;
    }

    /**
     * Measure adapter for generating pickers items.
     */
    private class MeasureAdapter extends AbstractPickerTextAdapter {

        /** Formatter of the row values in the default locale */
        private NumberFormat mNumberFormat = NumberFormat.getInstance();

        /**
         * Constructor
         */
        protected MeasureAdapter(Context context) {
            super(context, R.layout.picker_item);
            setItemTextResource(R.id.picker_item);

            // The minimum and maximum fraction digits are set equal, so with decimals 0.7 shows as
            // "0.70", and without decimals no fraction shows.
            int fractionDigits = mDecimals ? 2 : 0;
            mNumberFormat.setMinimumFractionDigits(fractionDigits);
            mNumberFormat.setMaximumFractionDigits(fractionDigits);
        }

        @Override
        public int getItemsCount() {
            // Rounds, so 1.5 / 0.05 gives 30 rows even when the quotient is 29.999998.
            return Math.round(mMaxValue / mStep);
        }

        @Override
        protected CharSequence getTextViewText(int index) {
            // This index already includes getMinimumValue, which this adapter leaves at 0, so it
            // is the row index that getValue expects.
            return mNumberFormat.format(getValue(index));
        }

    }

}
