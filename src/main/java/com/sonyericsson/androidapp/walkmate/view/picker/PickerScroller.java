/*
 * Turns touch input on a picker wheel into vertical scroll steps for a ScrollingListener. Moves
 * are reported directly. Flings found by the GestureDetector are animated by a Scroller, which
 * main-looper Handler messages step every 10 ms. Every gesture ends in justify, which calls
 * onJustify: if the listener then calls performScroll, a MESSAGE_JUSTIFY animation runs and the
 * scroll finishes when it ends; otherwise the scroll finishes at once. mIsScrollingPerformed pairs
 * each onScrollStarted with one onScrollFinished. mLastScrollY is reset to 0 before each animation
 * because every animation starts at y 0.
 */
package com.sonyericsson.androidapp.walkmate.view.picker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Scroller;

/**
 * Turns the touches on a {@link PickerView} into vertical scroll distances. A drag is reported
 * as it moves, a fling as an animated scroll; after either the wheel is asked to justify, and
 * when the justification has run the scroll is finished. Dragging the finger down by d pixels
 * reports a distance of +d.
 */
public class PickerScroller {

    /**
     * Listener of the scroller
     */
    public interface ScrollingListener {

        /**
         * Called once when a scroll begins.
         */
        void onScrollStarted();

        /**
         * Called for each step of a scroll.
         *
         * @param distance pixels scrolled since the last step, positive downwards
         */
        void onScroll(int distance);

        /**
         * Called when a scroll and its justification have ended.
         */
        void onScrollFinished();

        /**
         * Called when a scroll has ended and the rest may be settled with
         * {@link PickerScroller#performScroll(int)}.
         */
        void onJustify();
    }

    /** Duration of a justification scroll in milliseconds */
    private static final int SCROLLING_DURATION = 400;

    /** Milliseconds between two steps of an animation */
    private static final int STEP_DELAY = 10;

    /** Message stepping a fling, which is justified when it ends */
    private static final int MESSAGE_FLING = 0;

    /** Message stepping a justification, which finishes the scroll when it ends */
    private static final int MESSAGE_JUSTIFY = 1;

    /** Listener notified of the scroll */
    private ScrollingListener mListener;

    /** Detects flings */
    private GestureDetector mGestureDetector;

    /** Computes the animated scrolls */
    private Scroller mScroller;

    /** Position of the animation at its last step */
    private int mLastScrollY;

    /** Position of the finger at the last reported drag */
    private float mLastTouchedY;

    /** Define if a scroll has started and not finished */
    private boolean mIsScrollingPerformed;

    /** Steps the animations on the main thread */
    private Handler mAnimationHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            // Brings the animation to the current time. The listener receives the change since the
            // previous step, so positions 0, 12, 30 are reported as 12 and then 18.
            mScroller.computeScrollOffset();
            int currY = mScroller.getCurrY();
            int distance = currY - mLastScrollY;
            mLastScrollY = currY;
            if (distance != 0) {
                mListener.onScroll(distance);
            }

            // The listener may have stopped the scroller, which ends the animation here.
            if (!mScroller.isFinished()) {
                // Reposts the same message type, so a fling stays a fling and a justification
                // stays a justification until the scroller finishes.
                sendEmptyMessageDelayed(msg.what, STEP_DELAY);
            } else if (msg.what == MESSAGE_FLING) {
                // A fling that ended leads to justification, and a justification that ended
                // finishes the scroll.
                justify();
            } else {
                finishScrolling();
            }
        }
    };

    /** Starts a fling animation with the velocity of the finger */
    private GestureDetector.SimpleOnGestureListener mGestureListener =
            new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                        float velocityY) {
                    // The fling starts at y 0, as mLastScrollY does, so the handler's first
                    // difference is the first real movement.
                    mLastScrollY = 0;
                    // Velocity is the finger's vertical speed in pixels per second. The y bounds
                    // span the whole int range, so in practice friction alone ends the fling.
                    mScroller.fling(0, 0, 0, (int)velocityY, 0, 0, -Integer.MAX_VALUE,
                            Integer.MAX_VALUE);
                    setNextMessage(MESSAGE_FLING);
                    return true;
                }
            };

    /**
     * Constructor
     *
     * @param context the context the wheel runs in
     * @param listener the listener notified of the scroll
     */
    public PickerScroller(Context context, ScrollingListener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, mGestureListener);
        // With long press off, a finger held still before moving can still end in a detected
        // fling.
        mGestureDetector.setIsLongpressEnabled(false);
        mScroller = new Scroller(context);
    }

    /**
     * Handles a touch on the wheel. A touch down stops any animation, a move is reported as a
     * scroll, and a lift that is no fling justifies at once.
     *
     * @param event the touch event
     * @return true, the event is always consumed
     */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            mLastTouchedY = event.getY();
            // A new touch halts a running fling or justification and drops its pending steps, so
            // no late onScroll arrives while the finger is down. A scroll already started stays
            // started, with no onScrollFinished.
            forceScrollStop();
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Truncated to whole pixels, and mLastTouchedY moves on only by the reported whole
            // part, so fractions carry over: moves of 0.6 px and then 0.6 px report 0 and then 1.
            int distance = (int)(event.getY() - mLastTouchedY);
            if (distance != 0) {
                // Only the first nonzero move of a scroll notifies onScrollStarted; later moves
                // find the flag already set.
                startScrolling();
                mListener.onScroll(distance);
                mLastTouchedY += distance;
            }
        }

        // A fling goes on as an animation, which justifies when it ends.
        if (!mGestureDetector.onTouchEvent(event)
                && ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL))) {
            justify();
        }
        return true;
    }

    /**
     * Animates a scroll by minus the distance, so a wheel offset by that distance settles at 0.
     * The scroll is finished when the animation ends.
     *
     * @param distance pixels to scroll back
     */
    public void performScroll(int distance) {
        // Any running animation is stopped before the new one starts from y 0.
        mScroller.forceFinished(true);
        mLastScrollY = 0;
        // Scrolling by -distance undoes the offset: a wheel 20 px off scrolls by -20 over 400 ms,
        // reported in steps through onScroll.
        mScroller.startScroll(0, 0, 0, -distance, SCROLLING_DURATION);
        // Also drops any pending fling step, so only this justification goes on being stepped.
        setNextMessage(MESSAGE_JUSTIFY);
        // Marks the scroll as started even when no drag came first, so onScrollFinished still
        // follows when the animation ends.
        startScrolling();
    }

    /**
     * Stops the running animation. What follows it, justifying after a fling or finishing after
     * a justification, still happens.
     */
    public void stopScrolling() {
        // The pending message is kept, so the handler's next step finds the scroller finished and
        // goes on to justify or finish.
        mScroller.forceFinished(true);
    }

    /**
     * Stops the running animation and drops its pending steps.
     */
    public void forceScrollStop() {
        mScroller.forceFinished(true);
        clearMessages();
    }

    /**
     * Posts the first step of an animation, dropping the steps of any other.
     *
     * @param message the animation message
     */
    private void setNextMessage(int message) {
        // Only one animation is stepped at a time. The first step is posted with no delay.
        clearMessages();
        mAnimationHandler.sendEmptyMessage(message);
    }

    /**
     * Drops the pending animation steps
     */
    private void clearMessages() {
        mAnimationHandler.removeMessages(MESSAGE_FLING);
        mAnimationHandler.removeMessages(MESSAGE_JUSTIFY);
    }

    /**
     * Asks the listener to justify, and finishes the scroll if it started no justification.
     */
    private void justify() {
        mListener.onJustify();
        // The scroller is still finished only if onJustify started no performScroll.
        if (mScroller.isFinished()) {
            finishScrolling();
        }
    }

    /**
     * Notifies the start of a scroll, once per scroll
     */
    private void startScrolling() {
        if (!mIsScrollingPerformed) {
            mIsScrollingPerformed = true;
            mListener.onScrollStarted();
        }
    }

    /**
     * Notifies the end of a scroll if one was started
     */
    private void finishScrolling() {
        if (mIsScrollingPerformed) {
            mIsScrollingPerformed = false;
            mListener.onScrollFinished();
        }
    }
}
