package com.sonyericsson.androidapp.walkmate.view.settings;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sonyericsson.androidapp.walkmate.activity.R;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A ScheduleItemView is an LinearLayout consisting of the schedule functions
 * description and a icon button showing the current status of the schedule
 * status and the possibility to set the time of the schedule.
 */
public class ScheduleItemView extends LinearLayout implements View.OnClickListener {

    /**
     * Interface definition for a callback to be invoked when notification time
     * is changed or when notification status is switched on/off.
     */
    public interface OnTimeChangedListener {
        /**
         * Called when any of the field values is changed and time is set. This
         * might be done either by setting a time in the dialog or by toggling
         * the switch to ON/OFF.
         *
         * @param selectedHours
         *            The selected hour value in 24-hour format (00-23).
         * @param selectedMinutes
         *            The selected minute value in 24-hour format (00-59).
         */
        void onTimeChanged(int selectedHours, int selectedMinutes);
    }

    /** Switch button toggling the schedule on and off. */
    private ImageButton mSwitch;

    /** Clickable body layout of the row. */
    private RelativeLayout mLayoutClickableBody;

    /** Icon for the dialog. */
    private Drawable mIcon;

    /**
     * Indicator of whether notification is turned ON or OFF.
     */
    private boolean mScheduleIsOn = false;

    /**
     * Selected time parameters.
     */
    private int mHours = 0;
    /**
     * mHours is kept in 24-hour form (0-23) whatever the display mode.
     */
    private int mMinutes = 0;
    /**
     * Stays false, meaning 12-hour display, until checkForConfigurationChanges() reads the system
     * setting.
     */
    private boolean mIs24Hours = false;
    /**
     * Passed to the item click listener when the row body is clicked, so the handler can tell
     * which dialog to open.
     */
    private int mDialogId = -1;
    // Listener interface to respond to events when notification time is
    // changed.
    private OnTimeChangedListener mOnTimeChangedListener;
    public IOnItemClickListener mOnItemClickListener;

    /**
     * Instantiates a new schedule item view.
     *
     * @param context
     *            the context
     */
    public ScheduleItemView(final Context context) {
        super(context);
        initialize();
    }

    /**
     * Instantiates a new schedule item view.
     *
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     */
    public ScheduleItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Initialize common parameters and setup for child views.
     */
    private void initialize() {
        // The layout must contain the switch, body, function, time and AM/PM views looked up by id
        // here and below.
        inflate(getContext(), R.layout.settings_schedule_row_layout, this);
        mSwitch = (ImageButton) findViewById(R.id.schedulerow_switch_icon);
        mLayoutClickableBody = (RelativeLayout) findViewById(R.id.schedulerow_layout);
        setClickable(true);
        mSwitch.setOnClickListener(this);
        // The switch, the body and the row all share onClick(). The switch toggles the status, and
        // the other two open the dialog.
        mLayoutClickableBody.setOnClickListener(this);
        setOnClickListener(this);
    }

    /**
     * Creates the time picker dialog for this schedule.
     *
     * @return the dialog
     */
    public Dialog createDialog() {
        // The dialog starts at the current time and uses the 12/24-hour mode in effect when it is
        // created.
        final TimePickerDialog dialog = new TimePickerDialog(getContext(),
                new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(final TimePicker view, final int hourOfDay,
                            final int minute) {
                        // set time
                        mHours = hourOfDay;
                        mMinutes = minute;
                        if (mOnTimeChangedListener != null) {
                            mOnTimeChangedListener.onTimeChanged(mHours, mMinutes);
                        }
                    }

                }, mHours, mMinutes, mIs24Hours);
        // The icon is loaded once per row and shared by the row's dialogs.
        if (mIcon == null) {
            mIcon = getResources().getDrawable(R.drawable.dialog_icon_schedule);
        }
        dialog.setIcon(mIcon);
        return dialog;
    }

    /**
     * @param title
     *            the title to set
     */
    public void setItemTitle(final String title) {
        final TextView textView = (TextView) findViewById(R.id.schedulerow_function);
        textView.setText(title);
    }

    /**
     * Set the time as a formatted string.
     *
     * @param time
     *            Time as a formatted string XX:XX (24-hour)
     */
    public void setTime(final String time) {
        final TextView timeDisplay = (TextView) findViewById(R.id.schedulerow_time);
        try {
            // save parameters to fields
            mHours = Integer.parseInt(time.substring(0, 2));
            mMinutes = Integer.parseInt(time.substring(3, time.length()));
            // display time
            timeDisplay.setText(getFormattedSelectedTime());
            if (!mIs24Hours) {
                final TextView amPm = (TextView) findViewById(R.id.schedulerow_time_ampm);
                // Hours 0-11 are labelled AM, and 12-23 PM.
                amPm.setText(DateUtils.getAMPMString(mHours < 12 ? Calendar.AM : Calendar.PM));
                amPm.setVisibility(VISIBLE);
            } else {
                findViewById(R.id.schedulerow_time_ampm).setVisibility(GONE);
            }
        } catch (IndexOutOfBoundsException e) {
            mHours = 0;
            mMinutes = 0;
            // This fallback text ignores the 12-hour setting and leaves the AM/PM label as it was.
            timeDisplay.setText("00:00");
        }
    }

    /**
     * Get the time as a formatted string (12 or 24 hour based on flag)
     *
     * @return Time as a formatted string XX:XX.
     */
    public String getFormattedSelectedTime() {
        // Locale.US keeps the digits ASCII. Two-digit padding turns 9:05 into "09:05".
        final NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMinimumIntegerDigits(2);
        int hours = mHours;
        if (!mIs24Hours) {
            // In 12-hour mode, 0 shows as 12, 13 as 01, and 12 stays 12.
            if (hours == 0) {
                // 00:00 in 24 hours...
                hours = 12;
            } else if (hours > 12) {
                // substract 12 from hours bigger than 12, a:m 12pm
                hours = hours - 12;
            }
        }
        return nf.format(hours) + ":" + nf.format(mMinutes);
    }

    /**
     * Get the hours (24-hour format) on which notifications will be send.
     *
     * @return Hours value.
     */
    public int getHours() {
        return mHours;
    }

    /**
     * Get the minutes on which notifications will be send.
     *
     * @return Minutes value.
     */
    public int getMinutes() {
        return mMinutes;
    }

    /**
     * Set the time as a single parameter pair of int/int. Parameter values will
     * be combined to a formatted string XX:XX
     *
     * @param notificationHours
     *            Hours value in 24-hour format (0-23).
     * @param notificationMinutes
     *            Minutes value in 24-hour format (0-59).
     */
    public void setTime(final int notificationHours, final int notificationMinutes) {
        // Goes through the "HH:MM" string so both setters share the same parsing and display path.
        setTime(makeTimeStamp(notificationHours, notificationMinutes));
    }

    /**
     * Get the time as a formatted string (24 hour).
     *
     * @return Time as a formatted string XX:XX.
     */
    public String getTime() {
        // Always 24-hour, unlike getFormattedSelectedTime(), so the result can be fed back into
        // setTime(String).
        return makeTimeStamp(mHours, mMinutes);
    }

    /**
     * Set the ON/OFF state of the schedule.
     *
     * @param isOn
     *            True if schedule is running, false otherwise.
     */
    public void setStatus(final boolean isOn) {
        mScheduleIsOn = isOn;
        if (isOn) {
            // Toggling the status also reports the unchanged time. Listeners read the on/off state
            // via scheduleIsOn().
            mSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_schedule_active));
        } else {
            mSwitch.setImageDrawable(getResources().getDrawable(
                    R.drawable.switch_schedule_inactive));
        }
        // if there is a change listener it will get the current selected time
        // from getHours() and getMinutes() method.,
        if (mOnTimeChangedListener != null) {
            mOnTimeChangedListener.onTimeChanged(mHours, mMinutes);
        }
    }

    /**
     * Create a formatted time string.
     *
     * @param hour
     *            Hour value in 24-hour format (0-23).
     * @param minute
     *            Minute value in 24-hour format (0-59).
     *
     * @return Formatted time string XX:XX.
     */
    private String makeTimeStamp(final int hour, final int minute) {
        // Pads values below 10 with a zero, e.g. (7, 5) becomes "07:05". This is the form
        // setTime(String) parses.
        return new StringBuilder().append(hour < 10 ? "0" + hour : hour).append(":")
                .append(minute < 10 ? "0" + minute : minute).toString();
    }

    /**
     * Return the ON/OFF status of schedule.
     *
     * @return True if scheduling is on, false otherwise.
     */
    public boolean scheduleIsOn() {
        return mScheduleIsOn;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View v) {
        // Only the switch toggles the status. Any other click is forwarded with the dialog id, and
        // nothing happens without a listener.
        if (v == mSwitch) {
            // Switch schedule status.
            setStatus(!mScheduleIsOn);
        } else {
            // Launch dialog.
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(getDialogId());
            }
        }
    }

    public void checkForConfigurationChanges() {
        // Reads the system 12/24-hour setting. Call this after configuration changes so the
        // display follows it.
        mIs24Hours = DateFormat.is24HourFormat(getContext());
        if (mIs24Hours) {
            findViewById(R.id.schedulerow_time_ampm).setVisibility(INVISIBLE);
        } else {
            findViewById(R.id.schedulerow_time_ampm).setVisibility(VISIBLE);
        }
        // Update the time every time if format changes
        setTime(makeTimeStamp(mHours, mMinutes));
    }

    /**
     * Gets the dialog id.
     *
     * @return the dialog id
     */
    public int getDialogId() {
        return mDialogId;
    }

    /**
     * Sets the dialog id.
     *
     * @param id the new dialog id
     */
    public void setDialogId(int id) {
        mDialogId = id;
    }
    /**
     * Sets the on item click listener.
     *
     * @param listener the new on item click listener
     */
    public void setOnItemClickListener(IOnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Sets the on time changed listener.
     *
     * @param listener
     *            the new on time changed listener
     */
    public void setOnTimeChangedListener(final OnTimeChangedListener listener) {
        mOnTimeChangedListener = listener;
    }
}
