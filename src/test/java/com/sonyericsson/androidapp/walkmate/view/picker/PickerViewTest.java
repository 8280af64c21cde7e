/*
 * Drives a 30-row StepPicker wheel by setting its current item directly and by replaying touch
 * drags, then reads the picker's selected value, where row index i (taken modulo 30) is worth (i +
 * 1) × 1000 steps. layOut gives the wheel a real height, and drag and touch turn a pixel offset
 * into timed MotionEvents and then run the main looper so the settling scroll finishes. The tests
 * take one row to be a third of the wheel's laid-out height. The last test swaps in its own
 * adapter only to capture the ViewGroup the wheel builds its rows in and count them after a draw.
 */
package com.sonyericsson.androidapp.walkmate.view.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sonyericsson.androidapp.walkmate.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The wheel of the settings pickers: wrap-around, selection and rows while dragging. */
@RunWith(RobolectricTestRunner.class)
public class PickerViewTest {

    /** Rows past either end of a cyclic wheel wrap to the other end. */
    @Test
    public void cyclicWheelWraps() {
        // The daily goal wheel: 30 rows of 1000 steps.
        StepPicker picker = new StepPicker(RuntimeEnvironment.getApplication(), 30, 1);
        PickerView wheel = (PickerView)picker.findViewById(R.id.picker);
        // With 30 rows, index 30 wraps to 0 (1000), -1 to 29 (30000) and 32 to 2 (3000).
        wheel.setCurrentItem(30);
        assertEquals(1000, picker.getSelectedValue());
        wheel.setCurrentItem(-1);
        assertEquals(30000, picker.getSelectedValue());
        wheel.setCurrentItem(32);
        assertEquals(3000, picker.getSelectedValue());

        // The wheel must be laid out before dragging; with zero height, getHeight() / 3 would be a
        // zero drag.
        layOut(picker);
        wheel.setCurrentItem(0);
        // One row down from index 0 reaches index -1, which wraps to 29, worth 30000.
        drag(wheel, wheel.getHeight() / 3);
        assertEquals(30000, picker.getSelectedValue());
    }

    /** A drag moves the selection by the rows dragged, rounding to the nearest row. */
    @Test
    public void dragMovesTheSelection() {
        StepPicker picker = new StepPicker(RuntimeEnvironment.getApplication(), 30, 1);
        PickerView wheel = (PickerView)picker.findViewById(R.id.picker);
        layOut(picker);
        wheel.setCurrentItem(4);
        int row = wheel.getHeight() / 3;
        // A negative dy moves the finger up and the selection forward, so index 4 becomes 6, worth
        // 7000.
        drag(wheel, -2 * row);
        assertEquals(7000, picker.getSelectedValue());
        // 1.6 rows down count as two; the wheel then settles on that row.
        drag(wheel, row * 8 / 5);
        // From index 6, 1.6 rows down rounds to 2, so the wheel lands on index 4, worth 5000.
        assertEquals(5000, picker.getSelectedValue());
        // A third of a row rounds to zero rows, so the selection stays on 5000.
        drag(wheel, row / 3);
        assertEquals(5000, picker.getSelectedValue());
    }

    /** A non-cyclic wheel held over two rows past its first row still has rows to draw. */
    @Test
    public void dragPastTheEndKeepsTheRows() {
        StepPicker picker = new StepPicker(RuntimeEnvironment.getApplication(), 30, 1);
        PickerView wheel = (PickerView)picker.findViewById(R.id.picker);
        // A one-slot array lets the anonymous adapter hand the captured parent back out to the
        // test.
        ViewGroup[] rows = new ViewGroup[1];
        // The wheel hands the layout of its rows to the adapter.
        wheel.setViewAdapter(new PickerViewAdapter() {
            @Override
            public int getItemsCount() {
                return 30;
            }

            @Override
            public View getItem(int index, View convertView, ViewGroup parent) {
                // Keeps the parent the wheel passes in, the group its visible rows are added to.
                rows[0] = parent;
                // A new row is inflated on every call and convertView is never reused; the null
                // root leaves it to the wheel to attach.
                return View.inflate(parent.getContext(), R.layout.picker_item, null);
            }
        });
        // Without wrap-around there are no rows above the first, so a downward pull runs past the
        // end.
        wheel.setCyclic(false);
        layOut(picker);
        // The finger pulls the first row down by two and a half rows and stays.
        int y = 10 + wheel.getHeight() * 5 / 6;
        long down = SystemClock.uptimeMillis();
        touch(wheel, down, 0, MotionEvent.ACTION_DOWN, 10, 10);
        touch(wheel, down, 500, MotionEvent.ACTION_MOVE, 10, y);
        // Drawing while the finger is still down is what makes the wheel fill the captured group
        // with rows.
        wheel.draw(new Canvas(Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(),
                Bitmap.Config.ARGB_8888)));
        assertTrue("rows to draw", rows[0].getChildCount() > 3);
        // The finger is lifted only after the count, so the rows are checked mid-drag.
        touch(wheel, down, 1000, MotionEvent.ACTION_UP, 10, y);
    }

    private static void layOut(View view) {
        // Width is fixed at 400 px and height is unspecified, so the wheel measures its own
        // natural height.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * A slow drag of the finger by dy pixels (negative upwards) in two moves, ending without a
     * fling; the wheel's settling scroll runs to its end.
     */
    public static void drag(View wheel, int dy) {
        // All four events share one down time; each event time is offset from it.
        long down = SystemClock.uptimeMillis();
        float x = wheel.getWidth() / 2f;
        float y = wheel.getHeight() / 2f;
        touch(wheel, down, 0, MotionEvent.ACTION_DOWN, x, y);
        // Integer division: an odd dy splits unevenly, e.g. dy = 101 gives a first move of 50 px.
        touch(wheel, down, 500, MotionEvent.ACTION_MOVE, x, y + dy / 2);
        touch(wheel, down, 1000, MotionEvent.ACTION_MOVE, x, y + dy);
        // UP arrives at the same point as the last move, so there is no motion between them.
        touch(wheel, down, 1500, MotionEvent.ACTION_UP, x, y + dy);
        // Advancing the paused main looper by one second runs the scroll steps the wheel has
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void touch(View view, long down, long after, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, down + after, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
