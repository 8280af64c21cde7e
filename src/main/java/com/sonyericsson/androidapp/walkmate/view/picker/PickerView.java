package com.sonyericsson.androidapp.walkmate.view.picker;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.LinkedList;
import java.util.List;

/**
 * Class that is 'wheel'-like picker.
 */
public class PickerView extends View {

    /**
     * Default count of visible items.
     */
    private static final int DEF_VISIBLE_ITEMS = 3;

    /**
     * Horizontal padding around the items layout.
     */
    private static final int PADDING = 10;

    /** Hold the index of item that is selected */
    private int mSelectedItem = 0;

    /** Number of visible items **/
    private int mVisibleItems = DEF_VISIBLE_ITEMS;

    /** Item height **/
    private int mItemHeight = 0;

    /** Height of wheel view in order to be attached to layout **/
    private int mHeight = 0;

    /** Define if the wheel view will rollback if reach begin or end items **/
    boolean mCyclic = false;

    /** Hold the offset between selection and scroll */
    private int mScrollingOffset;

    /** Timer scroller class that handle scroll/swipes/touches */
    private PickerScroller mScroller;

    /** Handler to recycle views to avoid extra allocation and garbage collector */
    private PickerRecycle mPickerRecycle = new PickerRecycle();

    /** Define if wheel is scrolling */
    private boolean mScrollingPerformed;

    /** Linear layout that hold the items */
    private LinearLayout mItemsLinearLayout;

    /** Index of first item in linear layout */
    private int mFirstItemIndex;

    /** Listeners notified when the selection changes */
    private List<OnPickerChangedListener> mChangingListeners = null;

    /**
     * The adapter that will be used to create the items views
     */
    private PickerViewAdapter mViewAdapter;

    /** Save biggest width calculate of each children view */
    private int mBiggestElementWidth = 0;

    /**
     * Default constructor.
     *
     * @param context context where it will be added
     * @param attrs style parameters to be used for rendering
     */
    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mChangingListeners = new LinkedList<OnPickerChangedListener>();

        // The scroller reports drags, flings and justification through mScrollingListener. That
        // field's initializer runs before this constructor body, so it is already non-null here.
        mScroller = new PickerScroller(getContext(), mScrollingListener);

    }

    /**
     * Set the view adapter. This can be called multiple times.
     *
     * @param viewAdapter target adapter that will be used to generate picker value items
     */
    public void setViewAdapter(PickerViewAdapter viewAdapter) {
        this.mViewAdapter = viewAdapter;

        // Passing true drops every recycled view and the items already in the layout, so no view
        // built by the previous adapter is reused. It also resets the scroll offset.
        clearCache(true);
    }

    /**
     * Add a changing listener that will listen for changes in wheel view
     *
     * @param listener target {@link OnPickerChangedListener}
     */
    public void addChangingListener(OnPickerChangedListener listener) {
        // Duplicates are ignored, so a listener added twice is still notified once per change.
        if ((mChangingListeners != null) && (!mChangingListeners.contains(listener))) {
            mChangingListeners.add(listener);
        }
    }

    /**
     * Remove a changing listener that will listen for changes in wheel view
     *
     * @param listener target {@link OnPickerChangedListener}
     */
    public void removeChangingListener(OnPickerChangedListener listener) {
        if ((mChangingListeners != null) && (mChangingListeners.contains(listener))) {
            mChangingListeners.remove(listener);
        }
    }

    /**
     * Notify picker value changed over combined weel view
     *
     * @param oldValue old selected value
     * @param newValue new selected value
     */
    private void notifyChangingListeners(int oldValue, int newValue) {
        if (mChangingListeners != null) {
            // Listeners are called in the order they were added; null entries are skipped.
            int size = mChangingListeners.size();
            for (int i = 0; i < size; i++) {
                OnPickerChangedListener listener = mChangingListeners.get(i);
                if (listener != null) {
                    listener.onChanged(this, oldValue, newValue);
                }
            }
        }
    }

    /**
     * @return the currently selected item value
     */
    public int getSelectedItem() {
        return mSelectedItem;
    }

    /**
     * Set the item selection to passed index
     *
     * @param index target picker index value
     */
    public void setCurrentItem(int index) {

        // With no adapter or an empty adapter, the selection stays as it is and no listener is
        // notified.
        if ((mViewAdapter == null) || (mViewAdapter.getItemsCount() == 0)) {
            return;
        }

        // stop scrolling
        forceScrollStop();

        int itemCount = mViewAdapter.getItemsCount();
        // Out-of-range indexes wrap only when cyclic. With 12 items, -1 becomes 11 and 13 becomes
        // 1. Non-cyclic pickers ignore them.
        if ((index < 0) || (index >= itemCount)) {
            if (mCyclic) {
                while (index < 0) {
                    index += itemCount;
                }
                index %= itemCount;
            } else {
                return;
            }
        }
        // Listeners fire only on an actual change. The scroll offset is zeroed so the new item is
        // drawn centred.
        if (index != mSelectedItem) {
            int old = mSelectedItem;
            mSelectedItem = index;
            mScrollingOffset = 0;

            // notify listeners new value is set
            notifyChangingListeners(old, mSelectedItem);
            invalidate();
        }
    }

    /**
     * Forces scroller to stop
     */
    public void forceScrollStop() {
        mScroller.forceScrollStop();
    }

    /**
     * Tells if wheel is cyclic. That means before the 1st item there is the last one.
     *
     * @return true if it is cyclic
     */
    protected boolean isCyclic() {
        return mCyclic;
    }

    /**
     * Set the wheel cyclic or not
     *
     * @param isCyclic true to set it cyclic
     */
    public void setCyclic(boolean isCyclic) {
        mCyclic = isCyclic;

        // Unlike setViewAdapter, the recycler's cached views are kept; only the items now in the
        // layout are handed back to it.
        clearCache(false);
    }

    /**
     * Clear whole cache layout
     *
     * @param clearCaches should the cache be cleared
     */
    private void clearCache(boolean clearCaches) {
        if (clearCaches) {
            mPickerRecycle.clearAllViews();
            if (mItemsLinearLayout != null) {
                mItemsLinearLayout.removeAllViews();
            }
            mScrollingOffset = 0;
        } else if ((mItemsLinearLayout != null) && (mViewAdapter != null)) {
            mPickerRecycle.recycleItems(mItemsLinearLayout, mFirstItemIndex,
                    mViewAdapter.getItemsCount(), new PickerItemsRange());
        }

        invalidate();
    }

    /**
     * Set the height of wheel view that is used when the parent does not give an exact height.
     *
     * @param height target height to be viewed
     */
    public void setHeight(int height) {
        // Used only when the parent's height spec is not EXACTLY. Under AT_MOST it is capped by
        // the parent's size.
        mHeight = height;
    }

    /**
     * Get items height
     *
     * @return the height of each item
     */
    private int getItemHeight() {
        int calculatedItemHeight = 0;

        // The first child's height is cached and reused for every row, so all items are assumed to
        // be equally tall. A child height of 0 leaves the cache empty, so it is retried on the
        // next call. With no child, the view height is split over the visible items, e.g. 300 / 3
        // = 100, without caching. The result is 0 when nothing is known.
        if (mItemHeight != 0) {
            calculatedItemHeight = mItemHeight;
        } else if ((mItemsLinearLayout != null) && (mItemsLinearLayout.getChildAt(0) != null)) {
            mItemHeight = mItemsLinearLayout.getChildAt(0).getHeight();
            calculatedItemHeight = mItemHeight;
        } else if (mVisibleItems != 0) {
            calculatedItemHeight = getHeight() / mVisibleItems;
        }

        return calculatedItemHeight;
    }

    /**
     * Calculates control new layout width
     *
     * @param widthSize dimensions to use for measuring the wheel control, based on spec
     * @param mode parent mode used to measure the view width
     * @return new control width
     */
    private int calculateLayoutWidth(int widthSize, int mode) {
        if (mItemsLinearLayout != null) {
            // The first pass measures the items' natural width with no constraint.
            mItemsLinearLayout.measure(View.MeasureSpec.makeMeasureSpec(widthSize,
                    View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            int width = mItemsLinearLayout.getMeasuredWidth();
            if (mode == View.MeasureSpec.EXACTLY) {
                width = widthSize;
            } else {
                width = Math.max(width, getSuggestedMinimumWidth());

                if ((mode == View.MeasureSpec.AT_MOST) && (widthSize < width)) {
                    width = widthSize;
                }
            }

            // The width only ever grows, so the picker does not shrink when narrower items scroll
            // in.
            if (width > mBiggestElementWidth) {
                mBiggestElementWidth = width;
            }

            // The second pass fixes the layout at the widest width seen, so every row is laid out
            // equally wide.
            mItemsLinearLayout.measure(
                    View.MeasureSpec.makeMeasureSpec(mBiggestElementWidth, View.MeasureSpec
                            .EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        }
        return mBiggestElementWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Get parent modes and sizes
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        // Calculate and set final height and width dimensions
        int addItems = mVisibleItems / 2;
        // Builds the rows around the selection for measuring. With 3 visible items and selection
        // 5, indexes 6, 5 and 4 are each inserted at the top, ending in the order 4, 5, 6. Indexes
        // outside the adapter range wrap in getItemView.
        int initialPosition = mSelectedItem + addItems;
        int finalPosition = mSelectedItem - addItems;

        if ((mItemsLinearLayout != null) && (mViewAdapter != null)) {

            mPickerRecycle.recycleItems(mItemsLinearLayout, mFirstItemIndex,
                    mViewAdapter.getItemsCount(), new PickerItemsRange());
        } else {
            initializePickerLayout();
        }

        // mFirstItemIndex ends as the last index successfully added, which is the topmost row.
        for (int i = initialPosition; i >= finalPosition; i--) {
            if (addViewItem(i, true)) {
                mFirstItemIndex = i;
            }
        }

        int width = calculateLayoutWidth(widthSize, widthMode);

        int height;
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else {
            height = mHeight;
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, heightSize);
            }
        }

        setMeasuredDimension(width, height);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int childWidth = r - l;
        final int childHeight = b - t;
        setLayoutDimension(childWidth, childHeight);
    }

    /**
     * Lays out the items layout, leaving a padding on both sides.
     *
     * @param width available width
     * @param height available height
     */
    private void setLayoutDimension(int width, int height) {
        // The layout is PADDING narrower on each side, e.g. 200 gives 180. It is placed at x = 0
        // and only shifted vertically when drawn. This relies on onMeasure having created
        // mItemsLinearLayout.
        int layoutWidth = width - PADDING * 2;
        mItemsLinearLayout.layout(0, 0, layoutWidth, height);
    }

    /**
     * Set draw V,S,H coordinates and draw linear layout inside it
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn without an adapter or items, which also keeps the modulo in getItemView
        // away from a zero count.
        if ((mViewAdapter != null) && (mViewAdapter.getItemsCount() > 0)) {
            updatePickerView();
            drawViews(canvas);
        }
    }

    /**
     * Set draw V,S,H coordinates and draw linear layout inside it
     *
     * @param canvas the canvas to draw the value on
     */
    private void drawViews(Canvas canvas) {
        // save/restore keeps the translation from affecting later drawing on this canvas.
        canvas.save();

        // Shifts the layout so the selected row is centred. With view height 300, item height 100,
        // selection 5 and first item 4, top = -100 and y = -(-100 + 100) = 0. The selected row is
        // the second child and spans 100..200. mScrollingOffset then moves it with the finger.
        int top = (getItemHeight() - getHeight()) / 2;
        int y = (top
                + (mSelectedItem - mFirstItemIndex)
                * getItemHeight())
                * -1;

        canvas.translate(0, y + mScrollingOffset);

        mItemsLinearLayout.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed even when disabled or without an adapter, so they do not reach
        // views underneath.
        if (!isEnabled() || (mViewAdapter == null)) {
            return true;
        }

        return mScroller.onTouchEvent(event);
    }

    /**
     * Scrolls the wheel
     *
     * @param scrollingValue offset value to be scrolled
     */
    private void performScroll(int scrollingValue) {

        if (mViewAdapter != null) {

            mScrollingOffset += scrollingValue;

            int itemHeight = getItemHeight();

            // Keeps the divisions below away from zero before any item height is known.
            if (itemHeight <= 0) {
                itemHeight = 1;
            }

            // Whole items scrolled past, e.g. offset 260 with item height 100 gives 2 with a
            // remainder of 60.
            int countOfVisibleItems = mScrollingOffset / itemHeight;

            int originItem = mSelectedItem - countOfVisibleItems;

            int itemCount = mViewAdapter.getItemsCount();

            int newValue = mScrollingOffset % itemHeight;

            // A remainder of at most half an item is dropped. A larger one counts one more item in
            // the scroll direction, so 260 moves the selection 3 items back.
            if (Math.abs(newValue) <= itemHeight / 2) {
                newValue = 0;
            }

            if (mCyclic && (itemCount > 0)) {

                if (newValue > 0) {
                    originItem--;
                    countOfVisibleItems++;
                } else if (newValue < 0) {
                    originItem++;
                    countOfVisibleItems--;
                }

                while (originItem < 0) {
                    originItem += itemCount;
                }

                originItem %= itemCount;
            } else {

                // Non-cyclic scrolling clamps at the first or last item. The count is set to the
                // distance actually moved, so the unused offset is kept.
                if (originItem < 0) {
                    countOfVisibleItems = mSelectedItem;
                    originItem = 0;
                } else if (originItem >= itemCount) {
                    countOfVisibleItems = mSelectedItem - itemCount + 1;
                    originItem = itemCount - 1;
                } else if ((originItem > 0) && (newValue > 0)) {
                    originItem--;
                    countOfVisibleItems++;
                } else if ((originItem < itemCount - 1) && (newValue < 0)) {
                    originItem++;
                    countOfVisibleItems--;
                }
            }

            // setCurrentItem zeroes mScrollingOffset, so the accumulated offset is saved first.
            // The consumed rows are then subtracted from it: 260 - 3 * 100 = -40 keeps the row
            // under the finger.
            int orig = mScrollingOffset;
            if (originItem != mSelectedItem) {

                setCurrentItem(originItem);

            } else {

                invalidate();
            }

            // update offset
            mScrollingOffset = orig - countOfVisibleItems * itemHeight;

            // For example, an offset of 700 with height 300 becomes 700 % 300 + 300 = 400.
            int height = getHeight();
            if (mScrollingOffset > height) {
                mScrollingOffset = mScrollingOffset % height + height;
            }
        }
    }

    /** Scrolling listener to be notified in scroller. */
    PickerScroller.ScrollingListener mScrollingListener =
            new PickerScroller.ScrollingListener() {

                public void onScrollStarted() {
                    mScrollingPerformed = true;
                }

                public void onScrollFinished() {

                    if (mScrollingPerformed) {
                        mScrollingPerformed = false;
                    }
                    // The offset is reset so the final selection is drawn centred.
                    mScrollingOffset = 0;
                    invalidate();
                }

                public void onScroll(int distance) {

                    PickerView.this.performScroll(distance);

                    // After each step the offset is clamped to one view height in either
                    // direction, and the scroller is stopped when a clamp applies.
                    int height = getHeight();
                    int minOffset = height * -1;
                    int maxOffset = height;

                    if (mScrollingOffset > maxOffset) {
                        mScrollingOffset = maxOffset;
                        mScroller.stopScrolling();
                    } else {
                        if (mScrollingOffset < minOffset) {
                            mScrollingOffset = minOffset;
                            mScroller.stopScrolling();
                        }
                    }
                }

                public void onJustify() {
                    // Offsets of one pixel or less are left as they are; larger ones are handed to
                    // the scroller to settle.
                    if (Math.abs(mScrollingOffset) > 1) {
                        mScroller.performScroll(mScrollingOffset);
                    }
                }
            };

    /**
     * Returns range of items positions that are visible in the linear layout
     *
     * @return the item range (first, last)
     */
    private PickerItemsRange getItemsRange() {
        // Starting from the selection, one row is added above and one below until the rows cover
        // the view. Height 300 with item height 100 gives first = selected - 1 and count 3; height
        // 350 gives selected - 2 and count 5. The result is null when no item height is known.
        PickerItemsRange result;
        int first = mSelectedItem;

        int height = getHeight();
        int count = 1;

        int itemHeight = getItemHeight();

        if (itemHeight <= 0) {
            result = null;
        } else {

            do {
                first--;
                count += 2; // top + bottom items
            } while ((count * itemHeight) < height);

            // While scrolling, one extra row is kept, placed above for a positive offset. Each
            // whole row of offset, which a non-cyclic wheel dragged past its end keeps, moves the
            // first row by one and adds one row.
            if (mScrollingOffset != 0) {
                if (mScrollingOffset > 0) {
                    first--;
                }
                count++;

                int emptyItems = mScrollingOffset / itemHeight;
                first -= emptyItems;
                count += Math.abs(emptyItems);
            }

            result = new PickerItemsRange(first, count);
        }
        return result;
    }

    /**
     * Rebuilds linear layout items if necessary. Caches all of the viewed items to avoid excessive
     * allocation.
     *
     * @return true if linear layout items were rebuilt.
     */
    private boolean rebuildItems() {

        PickerItemsRange range = getItemsRange();
        boolean hasChanged = false;

        if ((mItemsLinearLayout != null) && (mViewAdapter != null)) {

            // Rows outside the new range go back to the recycler, and the returned index becomes
            // the new first index.
            int first = mPickerRecycle.recycleItems(mItemsLinearLayout, mFirstItemIndex,
                    mViewAdapter.getItemsCount(), range);
            hasChanged = mFirstItemIndex != first;
            mFirstItemIndex = first;

        } else {

            initializePickerLayout();
            hasChanged = true;
        }

        if (!hasChanged) {
            hasChanged =
                    !((mFirstItemIndex == range.getFirstIndex()) && (mItemsLinearLayout
                            .getChildCount() == range.getCount()));
        }

        // If the kept rows start inside the range, rows are prepended above them down to the range
        // start. Otherwise the range start is taken as is.
        if ((mFirstItemIndex > range.getFirstIndex()) &&
                (mFirstItemIndex <= range.getLastIndex())) {

            for (int i = mFirstItemIndex - 1; i >= range.getFirstIndex(); i--) {
                if (addViewItem(i, true)) {
                    mFirstItemIndex = i;
                } else {
                    break;
                }
            }

        } else {
            mFirstItemIndex = range.getFirstIndex();
        }

        int first = mFirstItemIndex;
        // Rows are then appended below until the layout holds range.getCount() children. A failed
        // add while the layout is still empty moves the first index down by one.
        for (int i = mItemsLinearLayout.getChildCount(); i < range.getCount(); i++) {
            if (!addViewItem(mFirstItemIndex + i, false)
                    && (mItemsLinearLayout.getChildCount() == 0)) {
                first++;
            }
        }
        mFirstItemIndex = first;

        return hasChanged;
    }

    /**
     * Rebuilds linear layout, adds new items or caches if necessary.
     */
    private void updatePickerView() {
        // Width and layout are recomputed only when the set of rows changed.
        if (rebuildItems()) {
            calculateLayoutWidth(getWidth(), MeasureSpec.EXACTLY);
            setLayoutDimension(getWidth(), getHeight());
        }
    }

    /**
     * Initiate the linear layout that will hold items
     */
    private void initializePickerLayout() {

        // Created once; later calls keep the existing layout and its children.
        if (mItemsLinearLayout == null) {

            mItemsLinearLayout = new LinearLayout(getContext());
            mItemsLinearLayout.setOrientation(LinearLayout.VERTICAL);
            mItemsLinearLayout.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Adds view for item to layout.
     *
     * @param index the item index
     * @param isFirst what side the item should be added
     * @return true if corresponding item exists and is added
     */
    private boolean addViewItem(int index, boolean isFirst) {
        View view = getItemView(index);
        boolean result = false;

        if (view != null) {
            if (isFirst) {
                mItemsLinearLayout.addView(view, 0);
            } else {
                mItemsLinearLayout.addView(view);
            }

            result = true;
        }
        return result;
    }

    /**
     * Get item view for passed index. If there is no adapter the view will not be created
     *
     * @param index item index
     * @return item view, or null if there is no adapter or it has no items
     */
    private View getItemView(int index) {
        if ((mViewAdapter == null) || (mViewAdapter.getItemsCount() == 0)) {
            return null;
        }
        int count = mViewAdapter.getItemsCount();

        // Any index maps into the adapter, even for non-cyclic pickers: with 60 items, -1 gives 59
        // and 61 gives 1.
        while (index < 0) {
            index = count + index;
        }
        index %= count;

        // The view taken from the recycler is offered to the adapter for reuse.
        return mViewAdapter.getItem(index, mPickerRecycle.getItem(), mItemsLinearLayout);
    }
}
