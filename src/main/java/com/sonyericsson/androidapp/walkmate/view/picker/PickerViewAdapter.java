package com.sonyericsson.androidapp.walkmate.view.picker;

import android.view.View;
import android.view.ViewGroup;

/**
 * Class that should be implemented in order to feed {@link PickerView} with custom views and
 * adapter
 */
public interface PickerViewAdapter {

    /**
     * Gets items count of wheel view
     *
     * @return the count of wheel items
     */
    int getItemsCount();

    /**
     * Get a View that displays the data at the specified position in the data set.
     *
     * @param index the item index
     * @param convertView the old view to reuse if possible
     * @param parent the parent that this view will eventually be attached to
     * @return the wheel item View.
     */
    View getItem(int index, View convertView, ViewGroup parent);

}
