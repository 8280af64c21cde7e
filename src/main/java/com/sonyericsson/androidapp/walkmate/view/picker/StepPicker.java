package com.sonyericsson.androidapp.walkmate.view.picker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.androidapp.walkmate.activity.R;
import com.sonyericsson.androidapp.walkmate.utils.MarketHelper;

import java.text.NumberFormat;

/**
 * Picker that is used for wheel step setting
 */
public class StepPicker extends RelativeLayout {

    private PickerView mPickerView;

    private String[] mItemsArray;
    private int mArraySize = 50;
    private int mItemGap = 1;

    /**
     * Constructor for the content view in Dialog.
     *
     * @param context the context in which the dialog is running on
     * @param arraySize picker max value
     * @param intervalSize picker value step
     */
    public StepPicker(Context context, int arraySize, int intervalSize) {
        super(context);

        mArraySize = arraySize;
        mItemGap = intervalSize;

        inflate(context, R.layout.dialog_measure_picker, this);

        mPickerView = (PickerView)findViewById(R.id.picker);

        mPickerView.setViewAdapter(new NumberAdapter(context));
        mPickerView.setCyclic(true);

        // Set layout directionality/auto
        MarketHelper.setAutoDirectionality(findViewById(R.id.dialog_titlebox));
        MarketHelper.setAutoDirectionality(findViewById(R.id.dialog_contentbox));
    }

    /**
     * Get step picker selected value
     * 
     * @return the step value set in the picker
     */
    public int getSelectedValue() {
        // Index i maps to (i + 1) * gap * 1000. With gap 1, index 0 is 1000 and index 4 is 5000.
        return (mPickerView.getSelectedItem() + 1) * mItemGap * 1000;
    }

    /**
     * Set the target step picker value to passed value
     *
     * @param value target picker value
     */
    public void setSelectedValue(int value) {
        // This truncates: 5500 with gap 1 selects index 4 (5000). Values below one step give -1,
        // which the cyclic picker wraps to the last item.
        int itemIndex = (value / 1000) / mItemGap;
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
     * Sets title for the dialog
     *
     * @param text target text
     */
    public void setTitle(String text) {
        ImageView icon = (ImageView)findViewById(R.id.dialog_icon);
        icon.setImageResource(R.drawable.dialog_icon_goal);

        TextView view = (TextView)findViewById(R.id.dialog_title);
        view.setText(text);
    }

    /**
     * Number adapter for generating pickers items. The item texts are built once and cached.
     */
    private class NumberAdapter extends AbstractPickerTextAdapter {

        /**
         * Constructor
         */
        protected NumberAdapter(Context context) {
            super(context, R.layout.picker_item);
            // mItemsArray belongs to the outer picker, so the labels are built once per
            // StepPicker. There are arraySize / gap of them, e.g. 50 / 5 = 10 labels from 5000 to
            // 50000, formatted in the default locale. An intervalSize of 0 throws
            // ArithmeticException here.
            if (mItemsArray == null) {
                mItemsArray = new String[mArraySize / mItemGap];

                NumberFormat nf = NumberFormat.getInstance();
                nf.setMinimumIntegerDigits(2);

                for (int i = 1; i <= mItemsArray.length; i++) {
                    mItemsArray[i - 1] = nf.format(i * mItemGap * 1000);
                }
            }
            setItemTextResource(R.id.picker_item);
        }

        @Override
        public View getItem(int index, View convertView, ViewGroup parent) {
            return super.getItem(index, convertView, parent);
        }

        @Override
        public int getItemsCount() {
            // The count follows the cached labels, so the value range is fixed when the picker is
            // constructed.
            return mItemsArray.length;
        }

        @Override
        protected CharSequence getTextViewText(int index) {
            return mItemsArray[index];
        }

    }

}
