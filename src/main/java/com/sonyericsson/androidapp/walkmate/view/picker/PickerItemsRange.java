/*
 * Describes the window of wheel positions currently in view as a first index and a count. The last
 * index and membership are computed from these two on demand.
 */
package com.sonyericsson.androidapp.walkmate.view.picker;

/**
 * Range of item indexes shown by a {@link PickerView}: count items starting at the first index.
 * The indexes are not wrapped, so on a cyclic wheel they may lie below 0 or past the item count.
 */
public class PickerItemsRange {

    /** Index of the first item in the range */
    private int mFirstIndex;

    /** Number of items in the range */
    private int mCount;

    /**
     * Creates an empty range, which contains no index.
     */
    public PickerItemsRange() {
        this(0, 0);
    }

    /**
     * Creates a range of count items starting at first.
     *
     * @param first index of the first item
     * @param count number of items
     */
    public PickerItemsRange(int first, int count) {
        mFirstIndex = first;
        mCount = count;
    }

    /**
     * @return the index of the first item
     */
    public int getFirstIndex() {
        return mFirstIndex;
    }

    /**
     * @return the index of the last item; one below the first index for an empty range
     */
    public int getLastIndex() {
        // With first -2 and count 5, the last index is 2. The range holds indexes that a cyclic
        // wheel has not wrapped yet.
        return mFirstIndex + mCount - 1;
    }

    /**
     * @return the number of items in the range
     */
    public int getCount() {
        return mCount;
    }

    /**
     * Tells if an item index lies in the range.
     *
     * @param index the item index
     * @return true if first index <= index <= last index
     */
    public boolean contains(int index) {
        // With first 3 and count 5, both 3 and 7 are inside the range and 8 is not.
        return (index >= getFirstIndex()) && (index <= getLastIndex());
    }
}
