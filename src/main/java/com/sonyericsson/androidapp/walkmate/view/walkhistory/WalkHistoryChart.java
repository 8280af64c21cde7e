/*
 * Draws one month of daily step counts as a bar chart, with a y-axis scale, mirrored bar
 * reflections and a highlighted selected day, and turns touches into day selections. The
 * constructor first scales sizes for screen density and layout direction, then builds paints and
 * color sets from those sizes. onMeasure later refits the line spacing, chart area and baseline to
 * the view height. setMonthData stores the per-day rows (steps and goal flag), classifies the
 * month as past, present or future, and calls calculateScale, which sets the pixels-per-step
 * factor behind every bar height. onDraw paints the background, scale and bars, then the
 * selection, and only after data has been set.
 */
package com.sonyericsson.androidapp.walkmate.view.walkhistory;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.sonyericsson.androidapp.walkmate.activity.R;
import com.sonyericsson.androidapp.walkmate.utils.DateUtils;
import com.sonyericsson.androidapp.walkmate.utils.MarketHelper;

import java.text.NumberFormat;
import java.util.Date;

/**
 * Custom chart
 */
public class WalkHistoryChart extends View {
    /** custom chart element size parameters */
    private int mPaddingTop = 30;
    private int mScaleLinesLenght = 46;
    private float mScaleFontSize = 14;
    private int mSelectedDayIndicatorLineHeight = 6;
    private float mSelectedDayFontSize = 24;
    private int mSpaceBetweenLines = 38;
    private int mScaleLinesCount = 5;
    /**
     * Default chart area is 38 × 5 = 190 px and the baseline is 190 + 30 = 220 px; both are
     * recomputed for density and again in onMeasure.
     */
    private int mChartArea = mSpaceBetweenLines * mScaleLinesCount;
    private int mBaseline = (mSpaceBetweenLines * mScaleLinesCount) + mPaddingTop;
    private int mXPosToDrawBars = 60;
    private int mSpaceBetweenBars = 2;
    /**
     * Width of one bar; a bar plus mSpaceBetweenBars forms one day slot, used both for drawing and
     * for touch hit tests.
     */
    private int mBarWidth;
    private int mWindowWidth;

    /** y axis values */
    private final Paint mScalePaint = new Paint();
    private final int mColorScaleTextLineGray = Color.argb(255, 159, 159, 159);
    private final int mColorTransparent = Color.TRANSPARENT;
    /**
     * Pixels per step; replaced by calculateScale and by onMeasure.
     */
    private float mStepSize = 0.025f;
    /**
     * Top of the y axis in steps, a multiple of mScaleLinesCount × 1000; 0 until calculateScale
     * runs.
     */
    private int mScaleMax = 0;
    /**
     * Steps per scale line in thousands; the label on line i is mScaleMin × i × 1000.
     */
    private int mScaleMin;

    /** Orientation */
    private boolean mIsRightToLeftLanguage = false;

    /** Chart bar colors (gradient and normal) */
    private Paint mBarPaint;
    private Paint mBarInnerShadowPaint;
    private Paint mHighlightPaint;
    private Paint mSelectedDayPaint;
    private LinearGradient mReflectionFx;
    private int[] mColorFuture;
    private int[] mColorNormal;
    private int[] mColorGoalReached;
    /**
     * One row per day: index 0 holds the step count and index 1 is 1 when the goal was reached.
     */
    private int[][] mDayStepsValues = new int[0][2];
    private WindowManager mWindowManager;
    private int[] mDateToday;
    /**
     * Zero-based day index of the selection; clamped to the data range each time the selection is
     * drawn.
     */
    private int mSelectedBarIndex = 1;
    /**
     * Holds PAST, PRESENT or FUTURE, set by setMonthData by comparing the shown month with today's
     * month.
     */
    private int mCurrentMonth = 1;
    private static final int PAST = -1;
    private static final int PRESENT = 0;
    private static final int FUTURE = 1;
    /**
     * Gates onDraw so nothing is drawn before setMonthData has supplied rows.
     */
    private boolean mDataReadyForUse = false;
    private static final int SCALE_STROKE_WIDTH = 5;

    public WalkHistoryChart(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // initializeAttributes must run first, because initialize reads the scaled font sizes and
        // the right-to-left flag that it sets.
        initializeAttributes();
        initialize();
    }

    public void initializeAttributes() {
        final DisplayMetrics metrics = new DisplayMetrics();
        mWindowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        mIsRightToLeftLanguage = MarketHelper.isRightToLeftLanguage();
        mWindowWidth = metrics.widthPixels;

        // int *= 1.5f truncates the result: padding 45, tick length 69, spacing 57, chart area
        // 285, baseline 330 and bar start 90. Densities above extra-high take these sizes, those
        // between medium and extra-high the high ones, and those up to medium the medium ones.
        if (metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
            mPaddingTop *= 1.5f;
            mScaleLinesLenght *= 1.5f;
            mSpaceBetweenLines *= 1.5f;
            mChartArea = mSpaceBetweenLines * mScaleLinesCount;
            mBaseline = mChartArea + mPaddingTop;
            mXPosToDrawBars *= 1.5f;

            mScaleFontSize *= 1.5f;
            mSpaceBetweenBars = 2;

            mSelectedDayFontSize *= 1.5f;
            mSelectedDayIndicatorLineHeight *= 1.5f;
            // The screen is split into 31 slots, one per possible day: a 720 px screen with bars
            // starting at 90 gives 630 / 31 = 20, minus 2, for an 18 px bar in a 20 px slot.
            mBarWidth = (mWindowWidth - mXPosToDrawBars) / 31 - mSpaceBetweenBars;
        } else if (metrics.densityDpi > DisplayMetrics.DENSITY_MEDIUM) {
            // Medium-to-high densities keep the default sizes and only derive the bar width.
            mBarWidth = (mWindowWidth - mXPosToDrawBars) / 31 - mSpaceBetweenBars;
        } else {
            // Low densities show 3 scale lines instead of 5. The line spacing stays 38, so the
            // chart area is 114 and the baseline 124, and the truncating divisions make the tick
            // length 30, the bar start 40 and the indicator height 4.
            mScaleLinesCount = 3;
            mPaddingTop = 10;
            mScaleLinesLenght /= 1.5f;
            mChartArea = mSpaceBetweenLines * mScaleLinesCount;
            mBaseline = mChartArea + mPaddingTop;
            mXPosToDrawBars /= 1.5f;

            mScaleFontSize = 9;
            mSpaceBetweenBars = 2;

            mSelectedDayFontSize /= 1.5f;
            mSelectedDayIndicatorLineHeight /= 1.5f;
            mBarWidth = (mWindowWidth - mXPosToDrawBars) / 31 - mSpaceBetweenBars;
        }

        if (mIsRightToLeftLanguage) {
            // Bars are then laid out from the right edge: on a 720 px screen a start of 60 puts
            // the first bar at 660, and later bars move leftwards.
            mXPosToDrawBars =  mWindowWidth - mXPosToDrawBars;
        }
    }

    /** Initializes ui view */
    private void initialize() {
        // The display width replaces the metrics width; all drawing and touch mapping use this
        // screen width rather than the view's own width.
        mWindowWidth = mWindowManager.getDefaultDisplay().getWidth();

        // Each color set runs light, medium, dark; drawBars fills bars with the third entry and
        // drawSelection colors future day labels with the first.
        mColorNormal = new int[] {
                getResources().getColor(R.color.light_gray),
                getResources().getColor(R.color.medium_gray),
                getResources().getColor(R.color.dark_gray)
            };

        mColorGoalReached = new int[] {
                getResources().getColor(R.color.light_green),
                getResources().getColor(R.color.medium_green),
                getResources().getColor(R.color.dark_green)
            };

        mColorFuture = new int[] {
                getResources().getColor(R.color.light_navy_blue),
                getResources().getColor(R.color.medium_navy_blue),
                getResources().getColor(R.color.dark_navy_blue)
            };

        mDateToday = DateUtils.getDateToday();

        mBarPaint = new Paint();
        mBarPaint.setTextAlign(Paint.Align.CENTER);

        mBarInnerShadowPaint = new Paint(); // shape indicator border
        mBarInnerShadowPaint.setColor(Color.TRANSPARENT);
        // A transparent fill with a faint white shadow gives bars a soft inner glow rather than a
        // visible edge.
        mBarInnerShadowPaint.setShadowLayer(2.5f, 0.0f, 0.0f, Color.argb(30, 255, 255, 255));
        mBarInnerShadowPaint.setStyle(Paint.Style.FILL);

        /** Selection styles */
        mHighlightPaint = new Paint(); // shape indicator
        mHighlightPaint.setAntiAlias(true);
        mHighlightPaint.setColor(Color.TRANSPARENT);

        // Only the shadow layer shows, so the selected bar gets a white glow over its normal fill.
        mHighlightPaint.setShadowLayer(5.0f, 0.0f, 0.0f, Color.argb(100, 255, 255, 255));

        mSelectedDayPaint = new Paint(); // shape indicator
        mSelectedDayPaint.setAntiAlias(true);
        mSelectedDayPaint.setFakeBoldText(true);
        // Uses the font size already scaled by initializeAttributes.
        mSelectedDayPaint.setTextSize(mSelectedDayFontSize);
        mSelectedDayPaint.setTextAlign(Paint.Align.CENTER);
        mSelectedDayPaint.setStrokeWidth(2);
        mSelectedDayPaint.setShadowLayer(3.0f, 0.0f, 0.0f, Color.BLACK);
        mSelectedDayPaint.setColor(Color.argb(160, 255, 255, 255));

        /** scale */
        mScalePaint.setAntiAlias(true);
        mScalePaint.setTextSize(mScaleFontSize);
        mScalePaint.setColor(Color.WHITE);
        // Right-aligned labels end at the tick end on the left; in right-to-left layouts,
        // left-aligned labels start at the tick end on the right.
        mScalePaint.setTextAlign((mIsRightToLeftLanguage) ? Paint.Align.LEFT : Paint.Align.RIGHT);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        // One extra line slot is kept below the baseline for the reflection and day label. A 300
        // px height with padding 30 and indicator 6 gives 264 / 6 = 44 px per line, a chart area
        // of 220 and a baseline of 256.
        mSpaceBetweenLines =
            (height - mPaddingTop - mSelectedDayIndicatorLineHeight)
            / (mScaleLinesCount + 1);

        mChartArea = mSpaceBetweenLines * mScaleLinesCount;
        // Pixels per step follow the new chart area. Before setMonthData runs calculateScale,
        // mScaleMax is 0 and nothing is drawn.
        mStepSize = (float) mChartArea / (float) mScaleMax;
        // Unlike the constructor's formula, this baseline also adds the indicator height, so the
        // top scale line sits at padding plus indicator height.
        mBaseline = mChartArea + mPaddingTop + mSelectedDayIndicatorLineHeight;

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (mDataReadyForUse) {
            // The selection is drawn after the chart so its glow lies over the bars; it also
            // reuses the reflection shader that drawBars left in mReflectionFx.
            drawChart(canvas);
            drawSelection(canvas);
        }
    }

    /**
     * Draws the chart with data
     * @param canvas
     */
    public void drawBars(final Canvas canvas) {
        // Bars start at mXPosToDrawBars and each day advances one slot, rightwards or leftwards by
        // layout direction; days with no bar still advance, so bar i always sits in slot i.
        int x1 = mXPosToDrawBars;
        int x2 = x1 + (mIsRightToLeftLanguage ? -mBarWidth : mBarWidth);
        final int y2 = mBaseline;
        final int reflectionMaxHeight = (int) (mBaseline + mSpaceBetweenLines * 1.5f);
        int[] colorSet;
        int y1;
        int reflectionHeight;

        for (int i = 1; i <= mDayStepsValues.length; i++) {
            // Days with zero or negative steps draw no bar.
            if (mDayStepsValues[i - 1][0] > 0) {
                // Also sets mReflectionFx to match this day's goal state, so this call must come
                // before the reflection is drawn below.
                colorSet = getColorSchema(i - 1);
                // Top edge in pixels. A count too small to reach one pixel gives y1 equal to the
                // baseline; for example, 50 steps at about 0.0147 px per step truncates to 0.
                y1 = calculateBarHeigth(mDayStepsValues[i - 1][0]);
                /**
                 * bars that do not rise above the baseline are not drawn
                 */
                if (y1 < mBaseline) {
                    // Draw indicator
                    mBarPaint.setColor(colorSet[2]);
                    canvas.drawRect(x1, y1, x2, y2, mBarPaint);

                    // Draw reflection
                    // reflection height below baseline, capped
                    reflectionHeight = y2 + (mBaseline - y1);
                    // The mirror is as tall as the bar but stops at 1.5 line spacings: with 44 px
                    // lines, a 100 px bar reflects only 66 px.
                    if (reflectionHeight > reflectionMaxHeight)
                        reflectionHeight = reflectionMaxHeight;
                    mBarPaint.setShader(mReflectionFx);
                    canvas.drawRect(x1, y2, x2, reflectionHeight, mBarPaint);
                    // Cleared so the next bar's solid fill is not painted with the gradient.
                    mBarPaint.setShader(null);

                    // Draw inner shadow
                    canvas.drawRect(x1 + 2, y1 + 2, x2 - 2, y2, mBarInnerShadowPaint);
                }
            }

            if (mIsRightToLeftLanguage) {
                x1 -= mBarWidth + mSpaceBetweenBars;
                x2 = x1 - mBarWidth;
            } else {
                x1 += mBarWidth + mSpaceBetweenBars;
                x2 = x1 + mBarWidth;
            }
        }
    }

    /**
     * Draws chart selection indicator on current selected day to chart.
     *
     * @param canvas
     */
    private void drawSelection(final Canvas canvas) {

        // Clamps the stored index to the data range before it is used to read mDayStepsValues.
        setSelectedDay(mSelectedBarIndex);

        // The slot arithmetic matches drawBars: with an 18 px bar, a 2 px gap and a start of 60,
        // index 3 spans 120 to 138.
        int x1 = mXPosToDrawBars + (mBarWidth + mSpaceBetweenBars) *  mSelectedBarIndex;
        int x2 = x1 + mBarWidth;

        final int y1 = calculateBarHeigth(mDayStepsValues[mSelectedBarIndex][0]);
        final int y2 = mBaseline;

        if (mIsRightToLeftLanguage) {
            x1 = mXPosToDrawBars - (mBarWidth + mSpaceBetweenBars) *  mSelectedBarIndex;
            x2 = x1 - mBarWidth;
        }

        // Shape indicator
        if (y1 < mBaseline) {
            canvas.drawRect(x1, y1, x2, y2, mHighlightPaint);
            mHighlightPaint.setShader(mReflectionFx);
            // Unlike in drawBars, this mirror is not capped; it is as tall as the bar itself.
            canvas.drawRect(x1, y2, x2, y2 + (y2 - y1), mHighlightPaint);
        }

        mHighlightPaint.setShader(null);

        // Baseline indicator
        mSelectedDayPaint.setColor(Color.WHITE);

        // Centre of the selected bar, where the tick and the day number are placed.
        final float x = (x1 + x2) / 2.0f;
        canvas.drawLine(x, mBaseline, x,
                mBaseline + mSelectedDayIndicatorLineHeight,
                mSelectedDayPaint);

        // Day number
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumIntegerDigits(2);
        // Shows the one-based day with at least two digits, so index 4 prints as 05.
        final String day = nf.format(mSelectedBarIndex + 1);
        // Past months and earlier days of the current month keep white labels. In the current
        // month, an index at or beyond mDateToday[2] uses the first future color, as does every
        // day of a later month.
        if (mCurrentMonth == PAST) { /** Bars in past */
            mSelectedDayPaint.setColor(Color.WHITE);
        } else if ((mCurrentMonth == PRESENT && mSelectedBarIndex >= mDateToday[2]) /** Bars in future */
                || mCurrentMonth == FUTURE) {
            mSelectedDayPaint.setColor(mColorFuture[0]);
        } else {
            mSelectedDayPaint.setColor(Color.WHITE);
        }

        // The text baseline sits one font size below the indicator tick, so the digits hang under
        // it.
        canvas.drawText(day, x, mBaseline + mSelectedDayIndicatorLineHeight + mSelectedDayFontSize, mSelectedDayPaint);
    }

    /**
     * Returns the color schema
     * @param day
     *            day of month from data
     * @return int color code to be used
     */
    private int[] getColorSchema(final int day) {
        // Checks the goal flag in column 1; any value other than 1 counts as not reached.
        if (mDayStepsValues[day][1] == 1) {
            /** Day with goal reached */
            String color = getResources().getString(R.color.light_green);
            // Keeps the first character and replaces the next two with 30, which for a #AARRGGBB
            // color string sets the alpha to hex 30; the gradient then fades from that color to
            // transparent over 1.5 line spacings below the baseline.
            int baseColor = Color.parseColor(color.substring(0, 1) + "30" + color.substring(3));
            // The shader is stored in mReflectionFx as a side effect, and drawBars and
            // drawSelection then paint with it.
            mReflectionFx = new LinearGradient(0,
                    mBaseline,
                    0, mBaseline + mSpaceBetweenLines * 1.5f,
                    baseColor,
                    mColorTransparent,
                    Shader.TileMode.CLAMP);

            return mColorGoalReached;
        } else {
            /** Day in normal state */
            String color = getResources().getString(R.color.light_gray);
            int baseColor = Color.parseColor(color.substring(0, 1) + "30" + color.substring(3));
            mReflectionFx = new LinearGradient(0,
                    mBaseline,
                    0, mBaseline + mSpaceBetweenLines * 1.5f,
                    baseColor,
                    mColorTransparent,
                    Shader.TileMode.CLAMP);

            return mColorNormal;
        }
    }

    /** Draws the background of chart, scale and baseline */
    private void drawChart(final Canvas canvas) {
        // The glow is centered on the baseline in the middle of the screen, with a radius of 1.5 ×
        // baseline minus padding: a baseline of 256 and padding of 30 give 354 px.
        final RadialGradient radialGrad = new RadialGradient(mWindowWidth / 2.0f, mBaseline,
                (mBaseline + (mBaseline / 2) - mPaddingTop), Color.argb(70, 255, 255, 255),
                Color.TRANSPARENT, Shader.TileMode.CLAMP);

        mScalePaint.setShader(radialGrad);
        canvas.drawRect(0, 0, mWindowWidth , mBaseline, mScalePaint);
        mScalePaint.setShader(null);

        /** draw scale lines */
        mScalePaint.setColor(mColorScaleTextLineGray);
        mScalePaint.setStrokeWidth(2);
        mScalePaint.setAntiAlias(false);

        for (int i = mScaleLinesCount; i >= 0; i--) {
            if (mIsRightToLeftLanguage) {
                canvas.drawLine(mWindowWidth, mBaseline - mSpaceBetweenLines * i,
                        ((i != 0) ? mWindowWidth - mScaleLinesLenght : 0),
                        mBaseline - mSpaceBetweenLines * i, mScalePaint);
            } else {
                canvas.drawLine(0, mBaseline - mSpaceBetweenLines * i,
                        ((i != 0) ? mScaleLinesLenght : mWindowWidth),
                        mBaseline - mSpaceBetweenLines * i, mScalePaint);
            }
        }

        /** draw vertical scale */
        mScalePaint.setAntiAlias(true);
        mScalePaint.setColor(mColorScaleTextLineGray);
        mScalePaint.setTextSize(mScaleFontSize);
        if (mIsRightToLeftLanguage) {
            mScalePaint.setTextAlign(Paint.Align.LEFT);
        } else {
            mScalePaint.setTextAlign(Paint.Align.RIGHT);
        }

        NumberFormat nf = NumberFormat.getInstance();
        for (int i = 0; i <= mScaleLinesCount; i++) {
            if (mIsRightToLeftLanguage) {
                // Each label sits SCALE_STROKE_WIDTH px above its line and is formatted for the
                // locale; with mScaleMin 3 and 5 lines the labels run 0, 3000 and so on up to
                // 15000.
                canvas.drawText(nf.format(mScaleMin * i * 1000),
                        mWindowWidth - mScaleLinesLenght,
                        mBaseline - mSpaceBetweenLines * i - SCALE_STROKE_WIDTH,
                        mScalePaint);
            } else {
                canvas.drawText(nf.format(mScaleMin * i * 1000),
                        mScaleLinesLenght,
                        mBaseline - mSpaceBetweenLines * i - SCALE_STROKE_WIDTH,
                        mScalePaint);
            }
        }

        /** Draws reflection in instead of baseline */
        Paint scaleShade = new Paint();
        // A white fade over 1.5 line spacings below the baseline, across the full width, lying
        // under all bar reflections.
        LinearGradient reflectionShader = new LinearGradient(0,
                mBaseline,
                0,
                mBaseline + mSpaceBetweenLines * 1.5f,
                Color.argb(60, 255, 255, 255),
                mColorTransparent,
                Shader.TileMode.REPEAT);

        scaleShade.setShader(reflectionShader);
        canvas.drawRect(0, mBaseline, mWindowWidth, mBaseline + mSpaceBetweenLines * 1.5f, scaleShade);

        // Bars come last so they sit above the background, the scale and the baseline fade.
        drawBars(canvas);
    }

    /**
     * Converts the number of steps to length in pixels.
     * @param steps
     * @return converted steps value in pixels
     */
    private int convertStepsToPixels(final int steps) {
        // Truncates toward zero, so fractions of a pixel are dropped.
        return (int) (steps * mStepSize);
    }

    /**
     * Calculates the bar's top y coordinate from the steps value relative to the baseline.
     *
     * @param stepValue
     * @return y1 pixels
     */
    public int calculateBarHeigth(final int stepValue) {
        // Screen y grows downwards, so more steps give a smaller y. With a 220 px chart area over
        // a 15000-step scale, 10000 steps convert to 146 px, giving y 110 on a 256 baseline.
        return mBaseline - convertStepsToPixels(stepValue);
    }

    /**
     * Returns the highest value from mDayStepsValues
     * @return int biggestStepsValue
     */
    private int calculateBiggestNumberOfSteps() {
        // Starts at 0, so an empty month, or one with only non-positive counts, returns 0.
        int biggestStepsValue = 0;
        for (int i = 0; i < mDayStepsValues.length; i++) {
            if (mDayStepsValues[i][0] > biggestStepsValue) {
                biggestStepsValue = mDayStepsValues[i][0];
            }
        }
        return biggestStepsValue;
    }

    /**
     * Calculates the max value on the y axis on historical chart.
     * @param  targetSteps
     *              steps target
     */
    public void calculateScale(final int targetSteps) {
        int currentMaxSteps = mScaleMax;
        // One increment of the axis: 5 lines × 1000 = 5000 steps, or 3000 with 3 lines.
        final int step = mScaleLinesCount * 1000;
        final int biggestValue = calculateBiggestNumberOfSteps();

        // Rounds the target up to the next multiple of step: a target of 3 gives 5003 − 3 = 5000.
        if (targetSteps % step != 0) {
            /** target is not dividable by scale line count */
            mScaleMax = targetSteps + step;
            mScaleMax -= mScaleMax % step;
        } else {
            mScaleMax = targetSteps;
        }

        mScaleMin = mScaleMax / mScaleLinesCount / 1000;
        /** biggest value is larger than scale */
        while (mScaleMin * (mScaleLinesCount * 1000) < biggestValue) {
            mScaleMax = mScaleMax + step;
            mScaleMin = mScaleMax / mScaleLinesCount / 1000;
        }

        // Pixels per step for bar heights; uses the chart area from the last measure, or the
        // constructor default before that.
        mStepSize = (float) mChartArea / (float) mScaleMax;
        if (currentMaxSteps != mScaleMax) { // scale has been changed, redraw
            invalidate();
        }
    }

    /** Releases active resource in chart view */
    public void releaseResources() {
        // Drops the last reflection shader; getColorSchema builds a new one the next time a bar is
        // drawn.
        mReflectionFx = null;
    }

    /**
     * Sets month steps data to display in chart
     *
     * @param daySteps
     *            steps data of the month's days
     * @param year
     *            year to set data
     * @param month
     *            month to set data
     */
    public void setMonthData(final int[][] daySteps, final int year, final int month) {
        mDataReadyForUse = false;

        // Both dates come from the deprecated Date(year, month, day) constructor with day 1, so
        // only the year and month decide the comparison.
        Date dateComparator = new Date(year, month, 1);
        Date dateToday = new Date(mDateToday[0], mDateToday[1], 1);
        mCurrentMonth = dateComparator.compareTo(dateToday);
        // Maps the comparison to PAST, PRESENT or FUTURE, which drawSelection uses to color the
        // day labels.
        mCurrentMonth = (mCurrentMonth < 0) ? PAST : (mCurrentMonth > 0) ? FUTURE : PRESENT;

        // clone copies only the outer array; the per-day rows stay shared with the caller.
        mDayStepsValues = daySteps.clone();

        // Set before calculateScale, so the invalidate it issues when the axis changes draws real
        // data.
        mDataReadyForUse = true;

        calculateScale(3); // TODO calculate target value to use;
        forceRedraw();
    }

    /**
     * returns selected bars index
     *
     * @return selected day
     */
    public int getSelectedDay() {
        setSelectedDay(mSelectedBarIndex); // TODO do we need to verify value?
        return mSelectedBarIndex;
    }

    /**
     * Sets the bar selection point and draws it to chart
     *
     * @param selectionPoint
     *            bar postion to set selection
     */
    public void setSelectedDay(final int selectionPoint) {
        // Clamps into 0 to length − 1: with 30 days, 45 becomes 29 and −3 becomes 0; an empty
        // array gives −1.
        mSelectedBarIndex = (selectionPoint < 0) ? 0
                : (selectionPoint >= mDayStepsValues.length) ? mDayStepsValues.length - 1
                        : selectionPoint;
        invalidate();
    }

    /**
     * Process touch events and validates the selection index
     *
     * @param motionEvent
     */
    public void handleTouch(final MotionEvent motionEvent) {

        // Only touches above a band two line spacings below the baseline, which covers the chart,
        // the reflections and the day label, change the selection.
        if (motionEvent.getY() < mBaseline + mSpaceBetweenLines * 2) {
            if (mIsRightToLeftLanguage) {
                final float x = motionEvent.getX();
                // In right-to-left layouts, counting is done leftwards from the right-hand bar
                // start. With a start of 630 and 20 px slots, x 575 gives 2.75, so index 2.
                mSelectedBarIndex = (int) ((mXPosToDrawBars - x) / (mBarWidth + mSpaceBetweenBars));
                setSelectedDay(mSelectedBarIndex);
                invalidate();
            } else {
                // Touches are counted in slots from the bar start: a start of 60 and 20 px slots
                // map x 130 to 70 / 20 = 3.5, so index 3. The cast truncates toward zero, and
                // setSelectedDay clamps anything out of range.
                final float x = motionEvent.getX() - mXPosToDrawBars;
                mSelectedBarIndex = (int) (x / (mBarWidth + mSpaceBetweenBars));
                setSelectedDay(mSelectedBarIndex);
                invalidate();
            }
        }
    }

    /**
     * Invalidates the chart.
     */
    public void forceRedraw() {
        invalidate();
    }
}
