package com.sonyericsson.androidapp.walkmate.view.picker;

/**
 * Interface definition for a callback to be invoked when the selected item of a
 * {@link PickerView} changes.
 */
public interface OnPickerChangedListener {

    /**
     * Called when the selected item of the wheel changes.
     *
     * @param wheel the picker whose selection changed
     * @param oldValue the index that was selected before
     * @param newValue the index that is selected now
     */
    void onChanged(PickerView wheel, int oldValue, int newValue);
}
