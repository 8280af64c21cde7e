/*
 * Supplies PickerView with item views whose only changing part is a text. getItem reuses or
 * inflates the item layout and finds the text view by the id given to setItemTextResource. It then
 * fills that view with getTextViewText for the item's value, which is its index shifted by
 * getMinimumValue. Subclasses supply the text and the item count.
 */
package com.sonyericsson.androidapp.walkmate.view.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base adapter for {@link PickerView} items that show a text. Each item is inflated from one
 * layout, and a text view in it shows the text that subclasses give for the item's value.
 */
public abstract class AbstractPickerTextAdapter implements PickerViewAdapter {

    /** Inflater for the item layout */
    private LayoutInflater mInflater;

    /** Layout resource of an item */
    private int mItemResourceId;

    /** Id of the text view in the item layout */
    private int mItemTextResourceId;

    /**
     * Constructor
     *
     * @param context the context the items are created in
     * @param itemLayout layout resource of an item
     */
    protected AbstractPickerTextAdapter(Context context, int itemLayout) {
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItemResourceId = itemLayout;
    }

    /**
     * Set the id of the text view in the item layout that shows the item text
     *
     * @param textViewId target text view id
     */
    public void setItemTextResource(int textViewId) {
        // Until this is called the id is 0, so it must be set before the first getItem call.
        mItemTextResourceId = textViewId;
    }

    /**
     * Get the item view for an index. The convertView is reused when given, otherwise the item
     * layout is inflated. The text view shows the text of the value index + minimum value.
     *
     * @param index the item index
     * @param convertView the old view to reuse if possible
     * @param parent the parent that this view will eventually be attached to
     * @return the wheel item View.
     */
    public View getItem(int index, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // attachToRoot is false: the parent only supplies layout params, and the view is
            // returned unattached for the caller to add.
            view = mInflater.inflate(mItemResourceId, parent, false);
        }

        TextView textView = (TextView)view.findViewById(mItemTextResourceId);
        // With a minimum value of 1, index 0 shows the text for 1. Overriding getMinimumValue
        // shifts every row without changing the indexes.
        textView.setText(getTextViewText(index + getMinimumValue()));

        return view;
    }

    /**
     * Get the value of the first item, which is added to an item index to give its value
     *
     * @return the minimum value, 0 unless overridden
     */
    public int getMinimumValue() {
        return 0;
    }

    /**
     * Get the text to show for a value
     *
     * @param index the item value, that is its index plus {@link #getMinimumValue()}
     * @return the item text
     */
    protected abstract CharSequence getTextViewText(int index);
}
