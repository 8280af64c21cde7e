package com.sonyericsson.androidapp.walkmate.view.picker;

import android.content.Context;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.androidapp.walkmate.activity.R;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Picker that is used for wheel alarm clock time setting
 */
public class ScheduleTimePicker extends RelativeLayout {

    private boolean mIs24HoursFormat = true;

    private PickerView mMinutesPickerView;

    private PickerView mHoursPickerView;

    private Button mAmPmButton;

    private int mAMPM = Calendar.AM;

    /**
     * Constructor for the content view in Dialog.
     *
     * @param context the context in which the dialog is running on
     */
    public ScheduleTimePicker(Context context) {
        super(context);
        try {
            // Any stored value other than 24 means 12-hour mode. A missing setting falls back to
            // 24 hours.
            mIs24HoursFormat =
                    Settings.System.getInt(getContext().getContentResolver(),
                            Settings.System.TIME_12_24) == 24;
        } catch (Settings.SettingNotFoundException e) {
            mIs24HoursFormat = true;
        }

        inflate(context, R.layout.dialog_time_picker, this);

        final View hoursLayout = findViewById(R.id.picker_hours);
        mHoursPickerView = (PickerView)hoursLayout.findViewById(R.id.picker);

        mAmPmButton = (Button)findViewById(R.id.picker_ampmbutton);
        mAmPmButton.setOnClickListener(mClickListener);

        // In 12-hour mode the wheel has 12 items and the index is the hour minus one, which
        // getFormattedSelectedTime and getHours add back.
        int start = 1;
        int iterations = 12;

        if (mIs24HoursFormat) {
            start = 0;
            iterations = 24;
            mAmPmButton.setVisibility(View.GONE);
        }

        mHoursPickerView.setViewAdapter(new NumberAdapter(context, start, iterations));
        mHoursPickerView.setCyclic(true);

        final View minuteLayout = findViewById(R.id.picker_minutes);
        mMinutesPickerView = (PickerView)minuteLayout.findViewById(R.id.picker);
        // Minutes are the indexes 0..59; the wheel wraps from 59 to 0.
        mMinutesPickerView.setViewAdapter(new NumberAdapter(context, 0, 60));
        mMinutesPickerView.setCyclic(true);

    }

    /**
     * @return AM/PM period
     */
    public int getPeriod() {
        return mAMPM;
    }

    /**
     * @return true if time format is 24 hour
     */
    public boolean is24HoursFormat() {
        return mIs24HoursFormat;
    }

    /**
     * Set the 24 hours format on or off. The hour wheel and the period button are set up for the
     * format as in the constructor, and the selected hour of day is kept.
     *
     * @param is24HoursFormat true if the time is set in a 24 hour format
     */
    public void set24HoursMode(boolean is24HoursFormat) {
        int hour = getHours();
        mIs24HoursFormat = is24HoursFormat;
        mHoursPickerView.setViewAdapter(new NumberAdapter(getContext(), is24HoursFormat ? 0 : 1,
                is24HoursFormat ? 24 : 12));
        mAmPmButton.setVisibility(is24HoursFormat ? View.GONE : View.VISIBLE);
        setSelectedTime(hour, getMinutes());
    }

    /**
     * Get time in a selected format
     *
     * @return the time in 12-24h format
     */
    public String getFormattedSelectedTime() {
        // Locale.US keeps ASCII digits whatever the device locale.
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMinimumIntegerDigits(2);

        // The result is two-digit, such as 07:05. In 12-hour mode the index is shifted back to
        // 1..12, and the period is not included.
        int hour = mHoursPickerView.getSelectedItem() + (mIs24HoursFormat ? 0 : 1);
        int minute = mMinutesPickerView.getSelectedItem();

        return nf.format(hour) + ":" + nf.format(minute);
    }

    /**
     * Set the time on time-pickers
     *
     * @param hour the target hour to set on hour picker
     * @param minute the target minute to set on minutes picker
     */
    public void setSelectedTime(int hour, int minute) {

        int selectedHour = hour;
        // In 12-hour mode, hours of 12 and above select PM, and the index passed on is the hour
        // minus one.
        if (!mIs24HoursFormat) {
            if (hour >= 12) {
                mAMPM = Calendar.PM;
            } else {
                mAMPM = Calendar.AM;
            }
            mAmPmButton.setText(DateUtils.getAMPMString(mAMPM));
            selectedHour--;
        }
        mHoursPickerView.forceScrollStop();
        mMinutesPickerView.forceScrollStop();

        mHoursPickerView.setCurrentItem(selectedHour);
        mMinutesPickerView.setCurrentItem(minute);
    }

    /**
     * Sets title for the scrolling view
     *
     * @param text target text
     */
    public void setTitle(String text) {
        TextView title = (TextView)findViewById(R.id.dialog_title);
        title.setText(text);
    }

    /**
     * @return the selected hour of day (0-23)
     */
    public int getHours() {
        int hour = mHoursPickerView.getSelectedItem();
        // Converts back to 0..23. Index 11 (12) with AM gives 0, index 0 (1) with PM gives 13, and
        // 12 with PM stays 12.
        if (!mIs24HoursFormat) {
            hour++;
            if ((hour == 12) && (mAMPM == Calendar.AM)) {
                hour = 0;
            } else if ((mAMPM == Calendar.PM) && (hour != 12)) {
                hour += 12;
            }
        }
        return hour;
    }

    /**
     * @return the selected minute
     */
    public int getMinutes() {
        return mMinutesPickerView.getSelectedItem();
    }

    /**
     * Adds listening for changes to date and time
     *
     * @param listener target changed listener
     */
    public void setOnPickerChangedListener(OnPickerChangedListener listener) {
        // The same listener is added to both wheels, so it fires for hour and minute changes
        // alike.
        mHoursPickerView.addChangingListener(listener);
        mMinutesPickerView.addChangingListener(listener);
    }

    /**
     * Number adapter for generating pickers items.
     */
    static class NumberAdapter extends AbstractPickerTextAdapter {

        /** The max number of items */
        private int mMaxValue = 0;

        /** The min number of items */
        private int mMinValue = 0;

        /** Formatter for the data object model text representation */
        private NumberFormat mNumberFormat = NumberFormat.getInstance(Locale.US);

        /**
         * Constructor
         */
        protected NumberAdapter(Context context, int minValue, int maxValue) {
            super(context, R.layout.picker_item);
            setItemTextResource(R.id.picker_item);

            mNumberFormat.setMinimumIntegerDigits(2);
            mMaxValue = maxValue;
            mMinValue = minValue;
        }

        @Override
        public View getItem(int index, View convertView, ViewGroup parent) {
            return super.getItem(index, convertView, parent);
        }

        @Override
        public int getItemsCount() {
            // The count is maxValue alone, so (0, 60) gives 60 items and (1, 12) gives 12.
            return mMaxValue;
        }

        @Override
        public int getMinimumValue() {
            return mMinValue;
        }

        @Override
        protected CharSequence getTextViewText(int index) {
            return mNumberFormat.format(index);
        }

    }

    /** Click listener */
    private OnClickListener mClickListener = new OnClickListener() {

        public void onClick(View v) {
            if (v == mAmPmButton) {

                // get new period
                mAMPM = (mAMPM == Calendar.AM) ? Calendar.PM : Calendar.AM;

                // update text
                mAmPmButton.setText(DateUtils.getAMPMString(mAMPM));

                // Only the period changes; the wheels keep their indexes.
                setTitle(getFormattedSelectedTime());
            }
        }
    };
}
