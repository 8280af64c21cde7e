/*
 * Shows goal completion as a rounded progress bar whose accent-colored fill is clipped from the
 * left, covered by a dark gradient and a border, with the percentage centered as text.
 * Construction fixes the font size and corner radius for the screen density, builds the fill
 * drawable and sets the maximum to 100, so progress values equal percentages. setCompletion clamps
 * the value, stores the formatted label and sets the progress. onDraw paints the bar, turned half
 * a turn in right-to-left layouts so the fill grows from the right, then the overlay and the
 * label.
 */
package com.sonyericsson.androidapp.walkmate.view.walkhistory;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.sonyericsson.androidapp.walkmate.activity.R;
import com.sonyericsson.androidapp.walkmate.utils.MarketHelper;
import com.sonyericsson.androidapp.walkmate.utils.ThemeSelector;

import java.text.NumberFormat;

/**
 * <code>WalkProgressBar</code> class. </br>
 * Creates enhanced progress bar indicator with percentage of task completed.
 */
public class WalkProgressBar extends ProgressBar {
    /**
     * Eight radii, an x and y pair for each corner, all set to the same scaled value; onDraw also
     * reads them for the overlay and the border.
     */
    private float mRoundedCorners[];
    private Rect mTextBounds;
    private Paint mTextPaint;
    /**
     * Label drawn on the bar, such as 57.9%; written by setCompletion and read by onDraw.
     */
    private volatile String mCompletion = "0%";
    private float mFontSize = 20;
    private NumberFormat mNumberFormatter;

    /** Orientation */
    private boolean mIsRightToLeftLanguage = false;
    private WindowManager mWindowManager;

    public WalkProgressBar(final Context context) {
        super(context);
        initialize();
    }

    public WalkProgressBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public WalkProgressBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /** Initializes the ui element */
    private void initialize() {
        mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics metrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        mIsRightToLeftLanguage = MarketHelper.isRightToLeftLanguage();

        float decoratorCorners = 3;
        // Only exactly extra-high and medium densities rescale, giving 30 and 4.5, or about 13.3
        // and 2; any other density keeps 20 and 3.
        if (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
            mFontSize *= 1.5f;
            decoratorCorners *= 1.5f;
        } else if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            mFontSize /= 1.5f;
            decoratorCorners /= 1.5f;
        }
        mRoundedCorners = new float[8];
        for (int i = 0; i < mRoundedCorners.length; i++) {
            mRoundedCorners[i] = decoratorCorners;
        }

        mNumberFormatter = NumberFormat.getInstance();
        mNumberFormatter.setMaximumFractionDigits(1);

        setBackgroundDrawable(getResources().getDrawable(R.drawable.goal_completion_bar));
        final ShapeDrawable pgDrawable = new ShapeDrawable(
                new RoundRectShape(mRoundedCorners, null, mRoundedCorners));
        pgDrawable.getPaint().setColor(ThemeSelector.getAccentColor(getContext()));
        // ClipDrawable shows the fill from the left in proportion to its level, which ProgressBar
        // derives from progress over max.
        final ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT,
                ClipDrawable.HORIZONTAL);
        setProgressDrawable(progress);
        setMax(100); // maximum value of progress bar
        mTextPaint = new Paint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(mFontSize);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setShadowLayer(4.0f, 0.0f, 0.0f, Color.BLACK);
        mTextBounds = new Rect();

        // Starts the label from whatever progress the view already holds.
        mCompletion = getProgress() + "%";
    }

    /** Sets the completion percentage
     * @param completion completion percentage */
    public void setCompletion(final float completion) {
        // Clamps to 0–100: 120 becomes 100 and −5 becomes 0.
        float clampedCompletion = completion;

        if (completion < 0) {
            clampedCompletion = 0;
        } else if (completion > 100) {
            clampedCompletion = 100;
        }
        // The label keeps up to one fraction digit while the bar takes the truncated int: 57.96
        // shows as 58% and fills 57 of 100.
        mCompletion = mNumberFormatter.format(clampedCompletion) + "%";
        // setProgress is not overridden here, so both calls reach ProgressBar, and the later value
        // is the one kept.
        setProgress(100);
        super.setProgress((int) clampedCompletion);
        super.drawableStateChanged();
    }

    @Override
    protected synchronized void onDraw(final Canvas canvas) {
        // Drawing main progress bar
        if (mIsRightToLeftLanguage) {
            canvas.save();
            // The half turn about the centre mirrors the fill so it grows from the right; restore
            // comes before the overlay and text so they stay upright.
            canvas.rotate(180f, getWidth() / 2f, getHeight() / 2f);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }

        // Draw decorator rounded edge rectangle on view
        // round edges corner
        final float decoratorCorners = mRoundedCorners[0];

        // bound for drawable
        final RectF barBounds = new RectF(0, 0, getWidth(), getHeight());

        // round edges gradient
        final Paint decoratorPaint = new Paint();
        decoratorPaint.setAntiAlias(true);
        decoratorPaint.setStyle(Paint.Style.FILL);
        decoratorPaint.setColor(Color.BLACK);
        // Fades from transparent at the top to 100-alpha black at the bottom, shading the whole
        // bar.
        final LinearGradient gradient = new LinearGradient(0, 0, 0, getHeight(), Color.TRANSPARENT,
                Color.argb(100, 0, 0, 0), Shader.TileMode.REPEAT);
        decoratorPaint.setShader(gradient);
        canvas.drawRoundRect(barBounds, decoratorCorners, decoratorCorners, decoratorPaint);

        // rectangle border
        decoratorPaint.setStyle(Paint.Style.STROKE);
        decoratorPaint.setShader(null);
        // The border's stroke width equals the corner radius.
        decoratorPaint.setStrokeWidth(decoratorCorners);
        canvas.drawRoundRect(barBounds, decoratorCorners, decoratorCorners, decoratorPaint);

        // Draw text to middle of progress bar
        mTextPaint.getTextBounds(mCompletion, 0, mCompletion.length(), mTextBounds);
        // Centers the text bounds on the view. The bounds sit around the baseline with a negative
        // top, so a centerY of −7 in a 30 px view gives a baseline y of 22.
        final int x = getWidth() / 2 - mTextBounds.centerX();
        final int y = getHeight() / 2 - mTextBounds.centerY();
        canvas.drawText(mCompletion, x, y, mTextPaint);
    }
}
