/*
 * An image view for the walking figure. It mirrors its drawing horizontally in right-to-left
 * languages and broadcasts a repositioning request whenever its layout changes. It also provides
 * 250 ms fade-in and fade-out, each finished by setting the view's visibility.
 */
package com.sonyericsson.androidapp.walkmate.view.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.sonyericsson.androidapp.walkmate.utils.MarketHelper;

/**
 * Class created to draw animation in correct direction.
 */
public class MirroredImageView extends ImageView {
    public MirroredImageView(Context context) {
        super(context);
    }

    public MirroredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // MainActivity's receiver handles this by recomputing the figure's margins from the chart.
        if (changed) {
            getContext().sendBroadcast(
                    new Intent("com.sonyericsson.androidapp.walkmate.action.UPDATE_WALKING_GUY_POSITION"));
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (MarketHelper.isRightToLeftLanguage()) {
            // Scaling by -1 flips the drawing about x = 0, and translating by -width brings it
            // back inside the view.
            canvas.scale(-1, 1);
            canvas.translate(-getWidth(), 0);
        }
        super.onDraw(canvas);
    }

    public void fadeIn() {
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(250);
        // Fill-after is off, so the visibility set after the same 250 ms is what keeps the view
        // shown once the alpha animation ends.
        animation.setFillAfter(false);
        startAnimation(animation);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.VISIBLE);
            }
        }, 250);
    }

    public void fadeOut() {
        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setDuration(250);
        // The INVISIBLE state set after 250 ms keeps the view hidden once the fade has ended.
        animation.setFillAfter(false);
        startAnimation(animation);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.INVISIBLE);
            }
        }, 250);
    }
}
