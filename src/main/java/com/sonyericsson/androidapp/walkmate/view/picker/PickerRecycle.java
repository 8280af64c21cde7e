/*
 * Pools item views taken out of a picker's item layout so the wheel can reuse them. recycleItems
 * moves every child whose item index lies outside a range into a list. getItem hands the views
 * back one at a time, in the order they were removed, until clearAllViews empties the list.
 */
package com.sonyericsson.androidapp.walkmate.view.picker;

import android.view.View;
import android.widget.LinearLayout;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the item views that scrolled out of a {@link PickerView} so they can be handed to the
 * adapter again instead of being inflated anew.
 */
public class PickerRecycle {

    /** Views taken out of the items layout, waiting to be reused */
    private List<View> mItems = new LinkedList<View>();

    /**
     * Takes out of the layout the item views whose index lies outside the range and keeps them
     * for reuse. The child at position i of the layout is the item firstItem + i; indexes are
     * compared as they are, without wrapping, like the range's.
     *
     * @param layout the layout holding the item views
     * @param firstItem index of the item of the layout's first child
     * @param itemsCount the adapter's item count; not used, since the indexes are not wrapped
     * @param range the items to keep in the layout
     * @return the index of the first item left in the layout. It moves on by one for each
     *         leading item taken out, so with items 3..6 and the range 5..7 it is 5.
     */
    public int recycleItems(LinearLayout layout, int firstItem, int itemsCount,
            PickerItemsRange range) {
        int index = firstItem;
        int i = 0;
        // The child count is read again on each pass, because every removal shortens the layout. i
        // moves on only past a kept child, so after a removal the next child is examined at the
        // same position while index still moves on.
        while (i < layout.getChildCount()) {
            if (range.contains(index)) {
                i++;
            } else {
                mItems.add(layout.getChildAt(i));
                layout.removeViewAt(i);
                // Only removals at position 0 shift the first item, since they can only happen
                // before any child is kept. Once one child stays, later removals leave firstItem
                // as it is.
                if (i == 0) {
                    firstItem++;
                }
            }
            index++;
        }
        return firstItem;
    }

    /**
     * Hands back a kept view, which is then no longer kept.
     *
     * @return a view to reuse, or null if none is kept
     */
    public View getItem() {
        View view = null;
        if (!mItems.isEmpty()) {
            // Taken from the head, so views come back in the order they were kept: first in, first
            // out.
            view = mItems.remove(0);
        }
        return view;
    }

    /**
     * Drops every kept view.
     */
    public void clearAllViews() {
        mItems.clear();
    }
}
