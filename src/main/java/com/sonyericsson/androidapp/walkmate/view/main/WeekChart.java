package com.sonyericsson.androidapp.walkmate.view.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.sonyericsson.androidapp.walkmate.activity.R;
import com.sonyericsson.androidapp.walkmate.utils.DateUtils;
import com.sonyericsson.androidapp.walkmate.utils.MarketHelper;

import java.text.NumberFormat;
import java.util.Calendar;

public class WeekChart extends View {

    private static final int SCALE_STROKE_WIDTH = 5;

    private static final int SCALE_LINES_NUMBER = 5;

    /**
     * Set of integers representing guy perspective angles.
     */
    private int[] mPerspectiveAngle = {8, 6, 4, 0, -4, -6, -8};

    /** Week day names array. */
    private String[] mWeekDayNames;

    /** Pixels per step on scale. */
    private float mStepSize = 0.025f;

    /** Array for normal color types of reflection. */
    private String[] mColorNormalReflect;

    /** Array for goal reached color types of reflection. */
    private String[] mColorGoalReachedReflect;

    /** Current color types for reflection. */
    private String[] mColorReflection;

    /** Colors for past days and today when goal has not been reached. */
    private int[] mColorNormal;

    /** Color for normal day when goal has been reached. */
    private int[] mColorGoalReached;

    /** Colors for future days. */
    private int[] mColorFuture;

    /** Paint with scale default attributes. */
    private final Paint mScalePaint = new Paint();

    /** Paint with week days default attributes. */
    private final Paint mWeekDaysPaint = new Paint();

    private final int mColorWhite30T = Color.argb(75, 255, 255, 255);

    /**
     * Color for scale color that need be used on parts below base line.
     */
    private final int mColorScaleTextLineGray = Color.argb(255, 159, 159, 159);

    /**
     * color used for bevels on day bars.
     */
    private final int mBevelLightColor = Color.argb(55, 255, 255, 255);

    /**
     * color used for bevels on day bars.
     */
    private final int mBevelShadowColor = Color.argb(55, 0, 0, 0);

    /** Vertical padding on the top of the screen to display scale values. */
    private int mPaddingTop = 105;

    /** Length of scale lines. */
    private int mScaleLinesLenght = 46;

    /** Vertical distance between scale lines. */
    private int mSpaceBetweenLines = 45;

    /** Area of visible part of view. */
    private int mChartArea = mSpaceBetweenLines * SCALE_LINES_NUMBER;

    /** Height of baseline for guy footprint. */
    private float mDistanceFromBaseline = 3;

    /** Font size for scale. */
    private float mScaleFontSize = 14;

    /** Font size for day names. */
    private float mDayNamesFontSize;

    /** shadow default radius. */
    private float mShadowRadius = 2;

    /** Scale line adjust coefficient pixels. */
    private int mBarAdjustCoeficient = 10;

    /** Vertical position of Baseline (HAS TO BE LOWEST POSITION). */
    private int mBaseline;

    /** Vertical position of the bars baseline. */
    private int mBarBaseline;

    /** Font size for week day names. */
    private float mWeekDaysFontSize = 24;

    /** Space between steps bars. */
    private int mSpaceBetweenBars;

    /** Width of steps bar on chart. */
    private int mBarWidth;

    /** Position on X axe to start drawing Bars. */
    private int mXPosToDrawBars;

    /** Mirror reflection fx. */
    private LinearGradient mReflectionFx;

    /** Paint defines shadow attributes. */
    private Paint mShadowPaint;

    /** Paint defines bevel attributes. */
    private Paint mBevelEdgePaint;

    /** Paint defines goal line attributes. */
    private Paint mGoalLinePaint;

    /** Buffered set of current week guy position. */
    private final int[] mBarsXPositionToDrawGuy = new int[7];

    /** Steps of today at the last drawing, used to restrict redraws. */
    private int mLastGivenSteps = (int) (1.0f / mStepSize);

    /** Max value of scale on chart. */
    private int mScaleMax;

    /** Min value step on chart. */
    private int mScaleMin;

    /** Whether the chart is laid out from right to left. */
    private boolean mIsRightToLeftLanguage;

    /** Cached chart. */
    private boolean mCacheBuilt;

    /** Bar heights in pixels, recalculated from the week data. */
    private int[] mWeekBarHeights = new int[7];

    /** data retained from call to setWeekData(). */
    private int[][] mWeekData;

    /** Width of the window. */
    private int mWindowWidth;

    /**
     * Today's goal, retained from call to setWeekData().
     */
    private int mTodaysGoal = 10000;

    /**
     * Constructor.
     *
     * @param context (Used for resources access)
     * @param attrs (View attributes)
     */
    public WeekChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must be known before initializeAttributes, which mirrors the bar positions for
        // right-to-left layouts.
        mIsRightToLeftLanguage = MarketHelper.isRightToLeftLanguage();
        // Needed for the bitmap path in onDraw.
        this.setDrawingCacheEnabled(true);
        initializeAttributes();
        // Runs after initializeAttributes because the paints take font sizes from it, and
        // calculateScale needs mChartArea.
        initialize();
    }

    /**
     * Initialize additional attributes, after construction and auxiliary to it.
     */
    public void initializeAttributes() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(metrics);

        mWindowWidth = manager.getDefaultDisplay().getWidth();

        // Compound assignment truncates toward zero. On extra-high density 46 becomes 69 and 45
        // becomes 67, so the chart area is 335. The angles become 12, 9, 6, 0, -6, -9, -12. The
        // baseline is 335 + 190.5, truncated to 525. Densities above extra-high take its sizes,
        // those between high and extra-high the high ones, and those below high the medium ones
        // with the bars, gaps and start scaled to the density.
        if (metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
            // scale up the defaults for this density and above.
            mPaddingTop = 127;
            mScaleLinesLenght *= 1.5f;
            mSpaceBetweenLines *= 1.5f;
            mChartArea = mSpaceBetweenLines * SCALE_LINES_NUMBER;
            mBaseline = (int) (mSpaceBetweenLines * SCALE_LINES_NUMBER + mPaddingTop * 1.5f);
            mBarAdjustCoeficient *= 1.5f;
            mBarBaseline = mBaseline + mBarAdjustCoeficient;
            mBarWidth = 60;
            mSpaceBetweenBars = 30;
            mXPosToDrawBars = 90;
            mScaleFontSize *= 1.5f;
            mDayNamesFontSize = 37.5f;
            mWeekDaysFontSize *= 1.5f;
            mDistanceFromBaseline *= 1.5f;
            mShadowRadius *= 1.5f;

            for (int i = 0; i < mPerspectiveAngle.length; i++) {
                mPerspectiveAngle[i] *= 1.5f;
            }
        } else if (metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH) {
            // defaults are right for high density, up to extra-high.
            mBaseline = mSpaceBetweenLines * SCALE_LINES_NUMBER + mPaddingTop;
            mBarBaseline = mBaseline + mBarAdjustCoeficient;
            mSpaceBetweenBars = 20;
            mXPosToDrawBars = 60;
            mDayNamesFontSize = 25.0f;
            // Bars share the width left after the left offset and seven gaps. For example, a width
            // of 480 gives (480 - 60 - 140) / 7 = 40 px.
            mBarWidth = (mWindowWidth - mXPosToDrawBars - mSpaceBetweenBars * 7) / 7;
        } else {
            // scale down the regular sizes for medium density and below:
            mPaddingTop = 56;
            // Dividing also truncates toward zero. 46 becomes 30, 45 becomes 30 (chart area 150),
            // and 10 becomes 6. The angles become 5, 4, 2, 0, -2, -4, -5.
            mScaleLinesLenght /= 1.5f;
            mSpaceBetweenLines /= 1.5f;
            mChartArea = mSpaceBetweenLines * SCALE_LINES_NUMBER;
            mBaseline = (int) (mSpaceBetweenLines * SCALE_LINES_NUMBER + mPaddingTop / 1.5f);
            mBarAdjustCoeficient /= 1.5f;
            mBarBaseline = mBaseline + mBarAdjustCoeficient;
            // 26 px bars on medium density, 19 px on low density (120 dpi).
            mBarWidth = 26 * metrics.densityDpi / DisplayMetrics.DENSITY_MEDIUM;
            mSpaceBetweenBars = 13 * metrics.densityDpi / DisplayMetrics.DENSITY_MEDIUM;
            mXPosToDrawBars = 40 * metrics.densityDpi / DisplayMetrics.DENSITY_MEDIUM;
            mScaleFontSize /= 1.5f;
            mDayNamesFontSize = 16.666666f;
            mWeekDaysFontSize /= 1.5f;
            mDistanceFromBaseline /= 1.5f;
            mShadowRadius /= 1.5f;

            for (int i = 0; i < mPerspectiveAngle.length; i++) {
                mPerspectiveAngle[i] /= 1.5f;
            }
        }

        // The guy position is each bar's centre, moved by the day's angle only when it is
        // negative. For example, left-to-right with start 60 and width 40 gives centres 80, 140,
        // 200, 260, and day 4 is 320 - 4 = 316. Right-to-left mirrors the start and steps
        // leftward.
        if (mIsRightToLeftLanguage) {
            // bars are laid out from the right edge.
            mXPosToDrawBars = mWindowWidth - mXPosToDrawBars;
            int currentX = mXPosToDrawBars - mBarWidth / 2;

            for (int i = 0; i < mBarsXPositionToDrawGuy.length; ++i) {
                int perspectiveAngleActivator = 0;

                if (mPerspectiveAngle[i] < 0) {
                    perspectiveAngleActivator = mPerspectiveAngle[i];
                }

                mBarsXPositionToDrawGuy[i] = currentX - perspectiveAngleActivator;
                currentX -= mBarWidth + mSpaceBetweenBars;
            }

        } else {
            int currentX = mXPosToDrawBars + mBarWidth / 2;

            for (int i = 0; i < mBarsXPositionToDrawGuy.length; ++i) {
                int perspectiveAngleActivator = 0;

                if (mPerspectiveAngle[i] < 0) {
                    perspectiveAngleActivator = mPerspectiveAngle[i];
                }

                mBarsXPositionToDrawGuy[i] = currentX + perspectiveAngleActivator;
                currentX += mBarWidth + mSpaceBetweenBars;
            }
        }
    }

    /**
     * Initialize all paint attributes.
     */
    private void initialize() {
        Resources r = getContext().getResources();

        WindowManager manager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        mWindowWidth = manager.getDefaultDisplay().getWidth();

        // The order of day names has to match the row order of the week data.
        if (DateUtils.getFirstDayOfWeek() == Calendar.SUNDAY) {
            mWeekDayNames = r.getStringArray(R.array.su_sat_week_names_array);
        } else {

            mWeekDayNames = r.getStringArray(R.array.mo_su_week_names_array);
        }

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

        // Create a new paint with default settings.
        mScalePaint.setAntiAlias(true);
        mScalePaint.setTextSize(mScaleFontSize);
        mScalePaint.setColor(android.graphics.Color.WHITE);
        // Labels end at the tick's end in left-to-right and start at it in right-to-left.
        mScalePaint.setTextAlign(mIsRightToLeftLanguage ? Paint.Align.LEFT : Paint.Align.RIGHT);

        mWeekDaysPaint.setAntiAlias(true);
        mWeekDaysPaint.setTextSize(mDayNamesFontSize);
        mWeekDaysPaint.setTextAlign(Paint.Align.CENTER);

        // components for graphic bar and effects
        mShadowPaint = new Paint();
        mShadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mShadowPaint.setColor(Color.TRANSPARENT);
        mShadowPaint.setShadowLayer(3, 0, 0, Color.BLACK);

        mBevelEdgePaint = new Paint();
        mBevelEdgePaint.setStyle(Paint.Style.FILL);
        mBevelEdgePaint.setColor(Color.TRANSPARENT);
        mBevelEdgePaint.setShadowLayer(1.5f, 1, 1, Color.WHITE);

        mGoalLinePaint = new Paint();
        mGoalLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mGoalLinePaint.setStrokeWidth(2);
        mGoalLinePaint.setColor(Color.argb(50, 0, 255, 0));
        mGoalLinePaint.setShadowLayer(3, 0, 0, Color.argb(150, 0, 255, 0));

        mColorGoalReachedReflect = new String[] {
                "#5065BB10", "#5047830B"
        };

        mColorNormalReflect = new String[] {
                "#70AAAAAA", "#70777777"
        };

        // Default week: 0 steps and a 10000 goal per day. The scale then tops at 10000 until real
        // data arrives.
        mWeekData = new int[7][2];
        for (int i = 0; i < 7; i++) {
            mWeekData[i][0] = 0;
            mWeekData[i][1] = 10000;
        }

        // mLastGivenSteps was fixed at field setup from the initial 0.025 step size, giving 40.
        this.calculateScale(10000);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Mode is ignored; the view always takes the full size offered.
        int wantedWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int wantedHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        // The measured height replaces the density-based layout: 65% of the height is split into 6
        // intervals, and the baseline sits at 75%. For example, a height of 400 gives 43 px
        // between lines, baseline 300, and chart area 215. The scale is recalculated so that
        // mStepSize follows the new chart area.
        mSpaceBetweenLines = (int)((wantedHeight - wantedHeight * 0.35f) / 6.0f);
        mBaseline = (int)(wantedHeight * 0.75f);
        mChartArea = mSpaceBetweenLines * SCALE_LINES_NUMBER;
        mBarBaseline = mBaseline + mBarAdjustCoeficient;
        calculateScale(mTodaysGoal);
        setMeasuredDimension(wantedWidth, wantedHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Once mCacheBuilt is set and a cache bitmap exists, only the bitmap is drawn, so a plain
        // invalidate() shows the old picture. Only forceRedraw clears the flag and makes the chart
        // be painted again.
        if (mCacheBuilt && this.getDrawingCache() != null) {
            canvas.drawBitmap(this.getDrawingCache(), 0.0f, 0.0f, null);
        } else {
            // Order matters because later layers paint over earlier ones: background and scale,
            // goal line, bars, then day names.
            drawChart(canvas);
            drawGoalLine(canvas);
            drawBars(canvas);
            drawWeekDays(canvas);
            this.buildDrawingCache();
            mCacheBuilt = true;
        }
    }

    /**
     * Gets value of bar height, whose index is passed.
     *
     * @param barIndex (int - bar index)
     * @return (int - heightInPixels)
     */
    public int getBarHeight(int barIndex) {
        int heightInPixels = 0;
        try {
            // Equals mBarBaseline minus the bar height, that is, the y of the bar's top. An index
            // outside 0..6 returns 0.
            heightInPixels = mBaseline - mWeekBarHeights[barIndex] + mBarAdjustCoeficient;
        } catch (IndexOutOfBoundsException e) {
            // do nothing.
        }

        return heightInPixels;
    }

    /**
     * Returns baseline.
     *
     * @return (int - Baseline coordinate)
     */
    public int getBarBaseline() {
        return mBarBaseline;
    }

    /**
     * returns given bar xPosition.
     *
     * @param barIndex (Index of bar number needed).
     * @return (int - screen x - position of the bar)
     */
    public int getBarXPosition(int barIndex) {
        // Index must be 0..6; others throw.
        return mBarsXPositionToDrawGuy[barIndex];
    }

    public void setWillNotDrawBar(Boolean b) {
        this.setWillNotDraw(b);
        this.invalidate();
    }

    public void drawBars(Canvas canvas) {
        int dayHeight = 0;
        int currentX = mXPosToDrawBars;
        // heightX2 is the bottom of the front face, one mBarAdjustCoeficient below the footprint
        // line.
        int heightX2 = (int)(mBaseline + mDistanceFromBaseline + mBarAdjustCoeficient);
        float bndBaseline = mBarBaseline + mDistanceFromBaseline;

        // height from number of steps
        mLastGivenSteps = mWeekData[DateUtils.getTodayIndex()][0];
        int todayIndex = DateUtils.getTodayIndex();

        for (int i = 0; i < mWeekData.length; i++) {
            // getColorSchema also sets mColorReflection as a side effect. It must be called before
            // the reflection gradients below read it. Future days never change it, but they never
            // draw reflections.
            int[] colorSet = getColorSchema(i);
            Path path;

            mScalePaint.setColor(colorSet[2]); // This (Dark set !)
            // Today and past days with steps rise from mBarBaseline. Past days with 0 steps and
            // all future days stay flat at bndBaseline, so only their shadow and top face are
            // drawn.
            if (todayIndex >= i) {
                if (todayIndex == i || mWeekData[i][0] > 0) {
                    dayHeight = mBarBaseline
                            - convertStepsToPixels(mWeekData[i][0]);
                } else {
                    dayHeight = (int)bndBaseline;
                }
            } else {
                // no day height for bars in the future.
                dayHeight = (int)bndBaseline; 
            }

            if (mIsRightToLeftLanguage) {
                // shadow
                path = new Path();
                path.moveTo(currentX - mShadowRadius, mShadowRadius + bndBaseline);
                path.lineTo(currentX - mBarWidth - mShadowRadius, mBarBaseline
                        + mDistanceFromBaseline + mShadowRadius);
                path.lineTo(currentX - mBarWidth - mPerspectiveAngle[i] - mShadowRadius, mBarBaseline
                                + mDistanceFromBaseline - mBarAdjustCoeficient - mShadowRadius);
                path.lineTo(currentX - mPerspectiveAngle[i] + mShadowRadius, mBarBaseline + mDistanceFromBaseline
                        - mBarAdjustCoeficient - mShadowRadius);
                path.close();
                canvas.drawPath(path, mShadowPaint);
                mScalePaint.setColor(colorSet[1]); // This (Top set)
                Path upperFace = new Path();
                upperFace.moveTo(currentX, dayHeight);
                upperFace.lineTo(currentX - mBarWidth, dayHeight);
                upperFace.lineTo(currentX - mBarWidth - mPerspectiveAngle[i],
                                dayHeight - mBarAdjustCoeficient);
                upperFace.lineTo(currentX - mPerspectiveAngle[i], dayHeight - mBarAdjustCoeficient);
                upperFace.close();
                canvas.drawPath(upperFace, mScalePaint);

                // && binds before ||. Bodies are drawn for today, and for past days only when they
                // have steps. This matches the height rule above.
                if (todayIndex == i || todayIndex > i && mWeekData[i][0] > 0) {

                    // Front face...
                    Rect facePart = new Rect(currentX, dayHeight, currentX - mBarWidth, heightX2);
                    mScalePaint.setColor(colorSet[0]); // This (Main set !)
                    canvas.drawRect(facePart, mScalePaint);

                    // and its reflection
                    int reflectionMiddleSecond = mBarBaseline + (mBaseline - dayHeight) + mBarAdjustCoeficient;
                    // The reflection mirrors the bar's height below the baseline and is clipped to
                    // the view's bottom edge. For example, a bar 100 px tall ends its reflection
                    // about 100 px below mBarBaseline.
                    if (reflectionMiddleSecond > this.getHeight()) {
                        reflectionMiddleSecond = this.getHeight();
                    }

                    // The gradient fades from the reflection colour to fully transparent (0)
                    // across the reflection's height.
                    mReflectionFx = new LinearGradient(currentX, heightX2, currentX, reflectionMiddleSecond,
                            Color.parseColor(mColorReflection[0]), 0, Shader.TileMode.CLAMP);
                    mScalePaint.setShader(mReflectionFx);
                    facePart = new Rect(currentX, reflectionMiddleSecond, currentX - mBarWidth, heightX2);
                    canvas.drawRect(facePart, mScalePaint);
                    // mScalePaint is shared by all drawing steps, so its shader has to be cleared
                    // or it would tint the next fills.
                    mScalePaint.setShader(null);

                    // Side face
                    Path bottom = new Path();
                    mScalePaint.setColor(colorSet[2]); // This (Dark set !)

                    // A negative angle puts the side face on the bar's first edge and slants it
                    // toward smaller x (larger x in right-to-left). Otherwise it sits on the far
                    // edge. With angle 0 the side face has no width.
                    if (mPerspectiveAngle[i] < 0) {
                        bottom.moveTo(currentX, mBaseline + mDistanceFromBaseline + mBarAdjustCoeficient);
                        bottom.lineTo(currentX - mPerspectiveAngle[i], mBaseline + mDistanceFromBaseline);
                        bottom.lineTo(currentX - mPerspectiveAngle[i], dayHeight
                                        - mBarAdjustCoeficient);
                        bottom.lineTo(currentX, dayHeight);
                        bottom.close();
                        canvas.drawPath(bottom, mScalePaint);

                        // the side face reflection
                        bottom = new Path();
                        bottom.moveTo(currentX, mBaseline + mDistanceFromBaseline + mBarAdjustCoeficient);
                        bottom.lineTo(currentX - mPerspectiveAngle[i], mBaseline + mDistanceFromBaseline);
                        bottom.lineTo(currentX - mPerspectiveAngle[i], reflectionMiddleSecond
                                                - mBarAdjustCoeficient);
                        bottom.lineTo(currentX, reflectionMiddleSecond);
                        bottom.close();
                    } else {
                        bottom.moveTo(currentX - mBarWidth, mBaseline + mDistanceFromBaseline
                                        + mBarAdjustCoeficient);
                        bottom.lineTo(currentX - mBarWidth - mPerspectiveAngle[i], mBaseline
                                + mDistanceFromBaseline);
                        bottom.lineTo(currentX - mBarWidth - mPerspectiveAngle[i], dayHeight
                                        - mBarAdjustCoeficient);
                        bottom.lineTo(currentX - mBarWidth, dayHeight);
                        bottom.close();
                        canvas.drawPath(bottom, mScalePaint);

                        // the side face reflection
                        bottom = new Path();
                        bottom.moveTo(currentX - mBarWidth, mBaseline + mDistanceFromBaseline + mBarAdjustCoeficient);
                        bottom.lineTo(currentX - mBarWidth - mPerspectiveAngle[i], mBaseline
                                + mDistanceFromBaseline);
                        bottom.lineTo(currentX - mBarWidth - mPerspectiveAngle[i], reflectionMiddleSecond
                                        - mBarAdjustCoeficient);
                        bottom.lineTo(currentX - mBarWidth, reflectionMiddleSecond);
                        bottom.close();
                    }

                    mReflectionFx = new LinearGradient(currentX, heightX2, currentX, reflectionMiddleSecond,
                            Color.parseColor(mColorReflection[1]), 0, Shader.TileMode.CLAMP);
                    mScalePaint.setShader(mReflectionFx);
                    canvas.drawPath(bottom, mScalePaint);
                    mScalePaint.setShader(null);
                    drawBevel(canvas, currentX - mBarWidth, dayHeight, currentX, bndBaseline);
                }
            } else {
                // shadow
                path = new Path();
                // The shadow paint fills with a transparent colour, so only its blurred shadow
                // layer shows, offset by mShadowRadius around the bar's footprint.
                path.moveTo(currentX - mShadowRadius, mShadowRadius + bndBaseline);
                path.lineTo(mBarWidth + currentX + mShadowRadius, mBarBaseline + mDistanceFromBaseline + mShadowRadius);
                path.lineTo(mBarWidth + currentX + mPerspectiveAngle[i] + mShadowRadius, mBarBaseline
                                + mDistanceFromBaseline - mBarAdjustCoeficient - mShadowRadius);
                path.lineTo(mPerspectiveAngle[i] + currentX - mShadowRadius, mBarBaseline + mDistanceFromBaseline
                                - mBarAdjustCoeficient - mShadowRadius);
                path.close();
                canvas.drawPath(path, mShadowPaint);
                mScalePaint.setColor(colorSet[1]); // This (Top set !)
                Path upperFace = new Path();
                upperFace.moveTo(currentX, dayHeight);
                upperFace.lineTo(mBarWidth + currentX, dayHeight);
                upperFace.lineTo(mBarWidth + currentX + mPerspectiveAngle[i],
                                dayHeight - mBarAdjustCoeficient);
                upperFace.lineTo(mPerspectiveAngle[i] + currentX, dayHeight - mBarAdjustCoeficient);
                upperFace.close();
                canvas.drawPath(upperFace, mScalePaint);

                if (todayIndex == i || todayIndex > i && mWeekData[i][0] > 0) {

                    // Front face...
                    Rect facePart = new Rect(currentX, dayHeight, mBarWidth + currentX, heightX2);
                    mScalePaint.setColor(colorSet[0]); // This (Main set !)
                    canvas.drawRect(facePart, mScalePaint);

                    // and its reflection
                    int reflectionMiddleSecond = mBarBaseline + (mBaseline - dayHeight) + mBarAdjustCoeficient;
                    if (reflectionMiddleSecond > this.getHeight()) {
                        reflectionMiddleSecond = this.getHeight();
                    }

                    mReflectionFx = new LinearGradient(currentX, heightX2, currentX, reflectionMiddleSecond,
                            Color.parseColor(mColorReflection[0]), 0, Shader.TileMode.CLAMP);
                    mScalePaint.setShader(mReflectionFx);
                    facePart = new Rect(currentX, reflectionMiddleSecond, currentX + mBarWidth, heightX2);
                    canvas.drawRect(facePart, mScalePaint);
                    mScalePaint.setShader(null);

                    // Side face
                    Path bottom = new Path();
                    mScalePaint.setColor(colorSet[2]); // This (Dark set !)

                    if (mPerspectiveAngle[i] < 0) {
                        bottom.moveTo(currentX, mBaseline + mDistanceFromBaseline + mBarAdjustCoeficient);
                        bottom.lineTo(mPerspectiveAngle[i] + currentX, mBaseline + mDistanceFromBaseline);
                        bottom.lineTo(mPerspectiveAngle[i] + currentX, dayHeight - mBarAdjustCoeficient);
                        bottom.lineTo(currentX, dayHeight);
                        bottom.close();
                        canvas.drawPath(bottom, mScalePaint);

                        // the side face reflection
                        bottom = new Path();
                        bottom.moveTo(currentX, mBaseline + mDistanceFromBaseline + mBarAdjustCoeficient);
                        bottom.lineTo(mPerspectiveAngle[i] + currentX, mBaseline + mDistanceFromBaseline);
                        bottom.lineTo(mPerspectiveAngle[i] + currentX, reflectionMiddleSecond
                                        - mBarAdjustCoeficient);
                        bottom.lineTo(currentX, reflectionMiddleSecond);
                        bottom.close();
                    } else {
                        bottom.moveTo(mBarWidth + currentX, mBaseline + mDistanceFromBaseline + mBarAdjustCoeficient);
                        bottom.lineTo(mBarWidth + currentX + mPerspectiveAngle[i], mBaseline
                                + mDistanceFromBaseline);
                        bottom.lineTo(mBarWidth + currentX + mPerspectiveAngle[i], dayHeight
                                        - mBarAdjustCoeficient);
                        bottom.lineTo(mBarWidth + currentX, dayHeight);
                        bottom.close();
                        canvas.drawPath(bottom, mScalePaint);

                        // the side face reflection
                        bottom = new Path();
                        bottom.moveTo(mBarWidth + currentX, mBaseline + mDistanceFromBaseline + mBarAdjustCoeficient);
                        bottom.lineTo(mBarWidth + currentX + mPerspectiveAngle[i], mBaseline
                                + mDistanceFromBaseline);
                        bottom.lineTo(mBarWidth + currentX + mPerspectiveAngle[i], reflectionMiddleSecond
                                        - mBarAdjustCoeficient);
                        bottom.lineTo(mBarWidth + currentX, reflectionMiddleSecond);
                        bottom.close();
                    }

                    mReflectionFx = new LinearGradient(currentX, heightX2, currentX, reflectionMiddleSecond,
                                    Color.parseColor(mColorReflection[1]), 0, Shader.TileMode.CLAMP);
                    mScalePaint.setShader(mReflectionFx);
                    canvas.drawPath(bottom, mScalePaint);
                    mScalePaint.setShader(null);
                    drawBevel(canvas, currentX, dayHeight, mBarWidth + currentX, bndBaseline);
                }
            }

            if (mIsRightToLeftLanguage) {
                currentX -= mBarWidth + mSpaceBetweenBars;
            } else {
                currentX += mBarWidth + mSpaceBetweenBars;
            }
        }
    }

    private void drawBevel(Canvas canvas, float left, float top, float right,
            float bottom) {
        // The bevel is half the bar's perspective depth. A bar shorter than that gets half its own
        // height instead. For example, depth 10 gives 5, and a 6 px bar gets 3.
        float bevelSize = mBarAdjustCoeficient / 2.0f;

        if (mBarBaseline - top < bevelSize) {
            bevelSize = (mBarBaseline - top) / 2; // smaller for bars shorter than the bevel.
        }

        // Each trapezoid is filled with a transparent colour, so only its shadow shows. It is dark
        // on the right and bottom edges and light on the top and left edges.
        mBevelEdgePaint.setShadowLayer(1, 1, 0, mBevelShadowColor);
        Path rightSide = new Path();
        rightSide.moveTo(right, bottom);
        rightSide.lineTo(right, top);

        rightSide.lineTo(right - bevelSize, top + bevelSize);
        rightSide.lineTo(right - bevelSize, bottom - bevelSize);

        rightSide.close();
        canvas.drawPath(rightSide, mBevelEdgePaint);

        mBevelEdgePaint.setShadowLayer(1, 0, 1, mBevelShadowColor);
        Path mainSide = new Path();
        mainSide.moveTo(left, bottom);
        mainSide.lineTo(right, bottom);
        mainSide.lineTo(right - bevelSize, bottom - bevelSize);
        mainSide.lineTo(left + bevelSize, bottom - bevelSize);

        mainSide.close();
        canvas.drawPath(mainSide, mBevelEdgePaint);

        mBevelEdgePaint.setShadowLayer(1, 0, 0, mBevelLightColor);
        Path frontSide = new Path();
        frontSide.moveTo(left + bevelSize, top + bevelSize);
        frontSide.lineTo(right - bevelSize, top + bevelSize);
        frontSide.lineTo(right, top);
        frontSide.lineTo(left, top);
        frontSide.close();
        canvas.drawPath(frontSide, mBevelEdgePaint);
        mBevelEdgePaint.setShadowLayer(1, 0, 0, mBevelLightColor);

        Path leftSide = new Path();
        leftSide.moveTo(left, bottom);
        leftSide.lineTo(left + bevelSize, bottom - bevelSize);
        leftSide.lineTo(left + bevelSize, top + bevelSize);
        leftSide.lineTo(left, top);
        leftSide.close();
        canvas.drawPath(leftSide, mBevelEdgePaint);
    }

    /**
     * Returns a light, medium, dark triple. Index 0 is the front face, 1 the top face and day
     * name, 2 the side face. Steps at or above the goal count as reached, so a goal of 0 is always
     * reached. Future days always get the future set, whatever their data.
     */
    private int[] getColorSchema(int dayIndex) {
        int[] colorSet = null;
        int todayIndex = DateUtils.getTodayIndex();

        if (mWeekData[dayIndex][0] >= mWeekData[dayIndex][1]) {
            // current day goal has been reached!
            if (dayIndex <= todayIndex) {
                // past days and today.
                mColorReflection = mColorGoalReachedReflect;
                colorSet = mColorGoalReached;
            } else {
                // future days with goal reached status.
                colorSet = mColorFuture;
            }
        } else if (dayIndex <= todayIndex) {
            // past days and today.
            mColorReflection = mColorNormalReflect;
            colorSet = mColorNormal;
        } else {
            // future days with goal status not reached.
            colorSet = mColorFuture;
        }

        return colorSet;
    }

    private void drawGoalLine(Canvas canvas) {
        // Measured from mBaseline, not mBarBaseline, across the full window width.
        int goalLineY = calculateLineHeigth(mTodaysGoal);
        canvas.drawLine(0, goalLineY, mWindowWidth, goalLineY, mGoalLinePaint);
    }

    private void drawChart(Canvas canvas) {
        float w = mWindowWidth / 2.0f;

        // background scale color overlay
        // A white glow centred at the bottom middle, with radius equal to the baseline height,
        // fading to transparent.
        RadialGradient shader = new RadialGradient(w, mBaseline, mBaseline,
                Color.argb(70, 255, 255, 255), 0, Shader.TileMode.CLAMP);

        mScalePaint.setShader(shader);
        canvas.drawRect(0, 0, mWindowWidth, mBaseline, mScalePaint);
        mScalePaint.setShader(null);

        mScalePaint.setColor(mColorScaleTextLineGray);
        // Integer division: 5 / 2 gives a 2 px stroke.
        mScalePaint.setStrokeWidth(SCALE_STROKE_WIDTH / 2);
        // Off for scale lines and back on for text below.
        mScalePaint.setAntiAlias(false);

        // scale
        for (int i = SCALE_LINES_NUMBER; i >= 0; i--) {

            // Line 0 is the baseline and spans the full width. The others are short ticks at the
            // label side.
            if (mIsRightToLeftLanguage) {
                canvas.drawLine(mWindowWidth, mBaseline - mSpaceBetweenLines
                        * i, (i != 0 ? mWindowWidth - mScaleLinesLenght : 0),
                        mBaseline - mSpaceBetweenLines * i, mScalePaint);
            } else {
                canvas.drawLine(0, mBaseline - mSpaceBetweenLines * i,
                        (i != 0 ? mScaleLinesLenght : mWindowWidth),
                        mBaseline - mSpaceBetweenLines * i, mScalePaint);
            }
        }

        mScalePaint.setAntiAlias(true);
        mScalePaint.setColor(mColorScaleTextLineGray);
        mScalePaint.setTextSize(mScaleFontSize);
        // Label i is mScaleMin * i * 1000. mScaleMax is a multiple of 5000, so line 5 equals
        // mScaleMax exactly.
        NumberFormat nf = NumberFormat.getInstance();

        for (int i = 0; i <= SCALE_LINES_NUMBER; i++) {
            if (mIsRightToLeftLanguage) {
                canvas.drawText(nf.format(mScaleMin * i * 1000), mWindowWidth - mScaleLinesLenght,
                        mBaseline - mSpaceBetweenLines * i - SCALE_STROKE_WIDTH, mScalePaint);
            } else {
                canvas.drawText(nf.format(mScaleMin * i * 1000), mScaleLinesLenght,
                        mBaseline - mSpaceBetweenLines * i - SCALE_STROKE_WIDTH, mScalePaint);
            }
        }

        Matrix matrix = new Matrix();
        matrix.preScale(1.0f, -1.0f);

        // shade below the baseline
        Paint negativePaint = new Paint();
        // Shade below the baseline over three line intervals, fading from translucent white to
        // transparent.
        LinearGradient negativeShader = new LinearGradient(0, mBaseline, 0,
                mBaseline + mSpaceBetweenLines * 3, mColorWhite30T, 0, Shader.TileMode.REPEAT);
        negativePaint.setShader(negativeShader);
        canvas.drawRect(0, mBaseline, mWindowWidth,
                        mBaseline + mSpaceBetweenLines * 3, negativePaint);
    }

    /**
     * method for drawing week days under steps columns.
     *
     * @param canvas (canvas to draw on)
     */
    private void drawWeekDays(Canvas canvas) {
        int currentX;

        if (mIsRightToLeftLanguage) {
            currentX = mXPosToDrawBars - mBarWidth / 2;
        } else {
            currentX = mXPosToDrawBars + mBarWidth / 2;
        }

        // Names sit one font height, plus the bar depth and footprint offset, below the bar
        // baseline.
        int dayNamesYPosition = (int)(mBarBaseline + mDayNamesFontSize + mBarAdjustCoeficient + mDistanceFromBaseline);
        mWeekDaysPaint.setFakeBoldText(true);
        // This overrides the size set in initialize, so mWeekDaysFontSize is the one in effect.
        mWeekDaysPaint.setTextSize(mWeekDaysFontSize);
        mWeekDaysPaint.setShadowLayer(2, 0f, 0f, Color.BLACK);

        // mWeekData needs at least as many rows as there are day names.
        for (int i = 0; i < mWeekDayNames.length; i++) {
            // days of week can have various colours depending on how the steps compare to their goal.
            mWeekDaysPaint.setColor(getColorSchema(i)[1]);
            canvas.drawText(mWeekDayNames[i], currentX, dayNamesYPosition, mWeekDaysPaint);

            if (mIsRightToLeftLanguage) {
                currentX -= mSpaceBetweenBars + mBarWidth;
            } else {
                currentX += mSpaceBetweenBars + mBarWidth;
            }
        }
    }

    /**
     * Get the value of stepSize.
     *
     * @return the value of stepSize
     */
    public float getStepSize() {
        return mStepSize;
    }

    public void setBarHeights(int[] newBarHeights) {
        // The next setWeekData or calculateScale overwrites these heights.
        mWeekBarHeights = newBarHeights.clone();
    }

    /**
     * Set the value of weekData.
     *
     * @param newWeekData the value of weekData
     */
    public void setWeekData(int[][] newWeekData) {
        // clone() copies only the outer array, so the rows stay shared with the caller. The data
        // is assigned before calculateScale, which reads it. At most 7 rows fit mWeekBarHeights
        // and mPerspectiveAngle.
        mWeekData = newWeekData.clone();
        // recalculate bar heights.
        for (int i = 0; i < newWeekData.length; ++i) {
            mWeekBarHeights[i] = this.convertStepsToPixels(newWeekData[i][0]);
        }

        // Today's goal drives the goal line and the scale.
        mTodaysGoal = newWeekData[DateUtils.getTodayIndex()][1];
        int stepsToday = newWeekData[DateUtils.getTodayIndex()][0];

        // check for a scale change and recalculate if needed.
        this.calculateScale(mTodaysGoal);

        // stepDiff compares today's steps with the count recorded by the last drawBars, not the
        // previous call. A redraw happens once the change is worth at least one whole pixel. For
        // example, at 0.0225 px per step that takes 45 steps (44 steps give 0.99 px, which
        // truncates to 0). A drop in steps gives a negative pixel value. The goal test also passes
        // every time once today's steps reach or pass the goal, so each update then redraws.
        int stepDiff = stepsToday - mLastGivenSteps;

        // draw 1 for at least every pixel change or if goal close.
        if (this.convertStepsToPixels(stepDiff) >= 1 || mTodaysGoal - stepsToday <= 10) {
            // invalidate again for next redraw
            this.forceRedraw();
        }
    }

    /**
     * Truncates, so any step count below 1 / mStepSize maps to 0 px.
     */
    private int convertStepsToPixels(int steps) {
        return (int)(steps * mStepSize);
    }

    /**
     * Get line height in pixels, given a step value.
     * The equivalent of converting a value (steps) to a pixel height.
     *
     * @param lineData (int - number of steps on the scale)
     * @return (int - overall line heigth)
     */
    public int calculateLineHeigth(int lineData) {
        // length of the line.
        return mBaseline - this.convertStepsToPixels(lineData);
    }

    private int calculateBiggestNumberOfSteps() {
        // returns the max between the daily goal and ... highest number of steps on this week.
        int biggest = mTodaysGoal;

        // Only today and earlier count; future days' values never stretch the scale.
        for (int i = 0; i <= DateUtils.getTodayIndex(); ++i) {
            if (mWeekData[i][0] > biggest) {
                biggest = mWeekData[i][0];
            }
        }

        return biggest;
    }

    /**
     * Calculates new scale values.
     *
     * @param dailyGoal (the daily goal of steps... that will be checked against the biggest number of steps).
     */
    public void calculateScale(int dailyGoal) {
        // step 1: decide max value.
        int oldMax = mScaleMax;
        // Rounds the largest value up to a multiple of 5000 and derives the scale from it. For
        // example, biggest 12345 gives mScaleMax 15000. With mChartArea 225 that makes mStepSize
        // 225 / 15000 = 0.015 px per step. mScaleMin is 3, so the labels read 0, 3000, 6000 ...
        // 15000. If the goal and all counted days are 0, mScaleMax stays 0 and the division has no
        // finite result.
        mScaleMax = 0;
        int biggestNumberOfSteps = calculateBiggestNumberOfSteps();
        mTodaysGoal = dailyGoal;

        // round up to nearest 5000, starting from 0 and get scale max - might not be max steps & may be bigger than the max.
        while (mScaleMax < biggestNumberOfSteps) {
            mScaleMax += 5000;
        }

        // scale max is equal to Chart area; steps reached need to be converted to same scale.
        mStepSize = (float)mChartArea / mScaleMax;

        // setting the scale interval measure for Y axis.
        mScaleMin = mScaleMax / 5000;

        // Heights are recomputed with the new step size. Values set by setBarHeights are replaced.
        for (int i = 0; i < mWeekData.length; i++) {
            // convert and save in memory to speed up redraw.
            mWeekBarHeights[i] = this.convertStepsToPixels(mWeekData[i][0]);
        }

        // An unchanged max causes no invalidate here; callers still control cached redraws.
        if (oldMax != mScaleMax) {
            // the scale max has changed so redraw needed
            this.invalidate();
        }
    }

    /**
     * Forces the chart to be rebuilt and redrawn.
     */
    public void forceRedraw() {
        // this value is used as base criteria to check if any redraw should be invoked
        this.mLastGivenSteps = 0;
        // Resetting the steps makes the next setWeekData compare against 0.
        this.mCacheBuilt = false;
        // Recomputes the scale with today's goal from the data, which updates mTodaysGoal too.
        this.calculateScale(mWeekData[DateUtils.getTodayIndex()][1]);
        this.invalidate();
    }

    /** Frees memory. */
    public void free() {
        // onDraw checks the cache for null, so the chart can be painted again after this.
        this.destroyDrawingCache();
    }
}
