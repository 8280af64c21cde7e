/*
 * Shows seven stat tiles in a Gallery that seems endless and tilts, zooms and fades each tile by
 * its distance from the center. The adapter reports Integer.MAX_VALUE items and folds every
 * position onto 0..6, and setSelection offsets into the middle of that range. updateGallery fills
 * the shared galleryDetails array and pushes its texts into any tile views that exist, and getView
 * reads the same array when it builds a tile. mCenter, cached in onSizeChanged, is the reference
 * point for every transformation.
 */
package com.sonyericsson.androidapp.walkmate.view.main;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.androidapp.walkmate.activity.R;
import com.sonyericsson.androidapp.walkmate.persistence.SharedPreferencesHelper;
import com.sonyericsson.androidapp.walkmate.utils.CalculateData;
import com.sonyericsson.androidapp.walkmate.utils.ThemeSelector;
import com.sonyericsson.androidapp.walkmate.utils.WalkingTimer;

import java.text.NumberFormat;

public class IconsGallery extends Gallery {

    /**
     * The size of the gallery
     */
    private static final int GALLERY_SIZE = 7;

    /**
     * Read once in the constructor and used for tile values, faded by each tile's alpha in
     * transformImage.
     */
    private final int mAccentColor;

    /**
     * The center of the gallery that you are currently looking at
     */
    private int mCenter = 0;

    /**
     * Field initializers run after the Gallery super constructor returns, so getContext() is
     * already valid here. The index order matches galleryDetails and both drawable arrays in
     * ImageAdapter.
     */
    final String[] galleryTitles = {
            getContext().getResources().getString(R.string.WM_TILE_TITLE_CALORIES),
            getContext().getResources().getString(R.string.WM_TILE_TITLE_CO2),
            getContext().getResources().getString(R.string.WM_TILE_TITLE_WALKING_TIME),
            getContext().getResources().getString(R.string.WM_TILE_TITLE_WALKED_DISTANCE),
            getContext().getResources().getString(R.string.WM_TILE_TITLE_DAILY),
            getContext().getResources().getString(R.string.WM_TILE_TITLE_WEEKLY),
            getContext().getResources().getString(R.string.WM_TILE_TITLE_MONTHLY) };

    /**
     * Placeholder texts shown until updateGallery or setDetails replaces them.
     */
    String[] galleryDetails = { "0 cal", "0g", "00:00:00", "0m", "0", "0", "0" };

    public IconsGallery(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        final DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager winMan = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        winMan.getDefaultDisplay().getMetrics(metrics);
        mAccentColor = ThemeSelector.getAccentColor(context);
        setAdapter(new ImageAdapter(getContext()));
    }

    /**
     * A fresh adapter is installed after the superclass restores its state, so tiles are requested
     * again through getView.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        setAdapter(new ImageAdapter(getContext()));
    }

    /**
     * To give the illusion of an infinite adapter, we set the initial position 1073741823
     * (Integer.MAX_VALUE / 2). Additionally, we do the new position modulo the length of the
     * gallery. Note that for this to work properly, the gallery must have a size that is nicely
     * divided with 1073741823.
     * 
     * @param position
     *            the wanted position
     */
    @Override
    public void setSelection(int position) {
        // 1073741823 is 7 × 153391689, so adding the offset keeps the tile index under modulo 7.
        // For example, setSelection(2) selects item 1073741825, which checkPosition folds back to
        // 2.
        super.setSelection(1073741823 + position);
    }

    /**
     * Update the details of the gallery tiles
     * 
     * @param stepsToday
     *            today's steps
     * @param walkedTime
     *            walked time for the walker session
     * @param goals
     *            goals
     */
    public void updateGallery(int stepsToday, int walkedTime, int[] goals) {
        // Calories come from walked time and user weight, and CO2 and distance come from today's
        // steps and the stored step size. Slots 4 to 6 take goals[0..2] in the default locale's
        // number format.
        float stepSize = SharedPreferencesHelper.getStepSize();
        galleryDetails[0] = CalculateData.getCaloriesBurned(getContext(), walkedTime,
                SharedPreferencesHelper.getUserWeight());
        galleryDetails[1] = CalculateData.getCO2(getContext(), stepsToday, stepSize);
        galleryDetails[2] = WalkingTimer.getWalkingTimeStamp(walkedTime);
        galleryDetails[3] = CalculateData.getDistance(getContext(), stepsToday, stepSize);
        galleryDetails[4] = NumberFormat.getInstance().format(goals[0]);
        galleryDetails[5] = NumberFormat.getInstance().format(goals[1]);
        galleryDetails[6] = NumberFormat.getInstance().format(goals[2]);
        // Tiles are found by the Integer tag set in getView. A tile with no view yet makes the
        // lookup return null, and the resulting NullPointerException is swallowed, so that tile
        // shows the new text only when getView builds it.
        for (int i = 0; i < GALLERY_SIZE; i++) {
            try {
                ((TextView)findViewWithTag(i).findViewById(R.id.tv_icondetails))
                        .setText(galleryDetails[i]);
            } catch (NullPointerException e) {
                // Object not yet initialized (so not visible)
            }
        }

    }

    @Override
    protected void onSizeChanged(int width, int hight, int oldWidth, int oldHight) {
        // Until the first size change mCenter stays 0.
        mCenter = getGalleryCenter();
        super.onSizeChanged(width, hight, oldWidth, oldHight);
    }

    private int getGalleryCenter() {
        // Center of the content area: with width 480 and 10 px padding on each side, (480 − 10 −
        // 10) / 2 + 10 = 240.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
    }

    private static int getViewCenter(View view) {
        return view.getLeft() + view.getWidth() / 2;
    }

    @Override
    protected boolean getChildStaticTransformation(View view, Transformation transform) {
        float imageCenter = getViewCenter(view);
        float imageWidth = view.getWidth();

        transform.clear();
        transform.setTransformationType(Transformation.TYPE_MATRIX);
        if (imageCenter == mCenter) {
            transformImage(view, transform, 0, 0, 255);
        } else {
            float dist = mCenter - imageCenter;
            // The width cancels out, so zoom is half the distance: dist 80 pushes the tile 40
            // along the camera's z axis. In a 480 px gallery, yRotation is 100 × 80 / 480 ≈ 16.7
            // degrees.
            float zoom = (dist / imageWidth) * (0.5f * imageWidth); // Play
            // with
            // the
            // zoom,
            // not
            // really
            // important
            float yRotation = 100.0f * dist / getWidth(); // Play with the
            // rotation, not really
            // important

            int alphaStart = (getWidth() / 2) - (view.getWidth() / 2);
            // Opacity falls linearly with distance. With a 480 px gallery and 160 px tiles,
            // alphaStart is 160, so dist 80 gives 127.5, truncated to 127, and dist 160 or more
            // ends at 0 after the clamp.
            int alpha = (int)(255 - (255 * Math.abs(dist) / (alphaStart)));

            if (alpha > 255) {
                alpha = 255;
            } else if (alpha < 0) {
                alpha = 0;
            }

            transformImage(view, transform, Math.abs(zoom), yRotation, alpha);
        }
        return true;
    }

    /**
     * Transform the Image
     * 
     */
    private void transformImage(View view, Transformation transformation, float zoom,
            float yRotation, int alpha) {
        // A new Camera per call projects the zoom and y-rotation into the transformation's matrix,
        // and save and restore bracket its changes.
        Camera camera = new Camera();
        camera.save();

        Matrix imgMatrix = transformation.getMatrix();

        camera.translate(0.0f, 0.0f, zoom);

        // Rotation is capped at ±35 degrees, so far tiles stop turning.
        if (yRotation > 35.0f) {
            yRotation = 35.0f;
        } else if (yRotation < -35.0f) {
            yRotation = -35.0f;
        }

        camera.rotateY(yRotation);
        camera.getMatrix(imgMatrix);

        // Translating before and after moves the pivot of the camera matrix to xDimension: half
        // the tile's width plus half its offset from the gallery center.
        final float xDimension = (view.getWidth() / 2.0f) + (mCenter - getViewCenter(view)) / 2.0f;
        imgMatrix.preTranslate(-xDimension, 0);
        imgMatrix.postTranslate(xDimension, 0);

        TextView value = (TextView)view.findViewById(R.id.tv_icondetails);
        TextView title = (TextView)view.findViewById(R.id.tv_icontitle);

        final ImageView selected = (ImageView)view.findViewById(R.id.l_icon_background);
        // The detailed background and the simple icon cross-fade: alpha 255 shows only the
        // detailed image and 0 only the simple one.
        selected.setAlpha(alpha);
        final ImageView simple = (ImageView)view.findViewById(R.id.l_icon_simple);
        simple.setAlpha(255 - alpha);

        float[] hsvColor = new float[4];

        // The value text keeps the accent hue and the title turns gray, both faded by the same
        // alpha as the background.
        Color.colorToHSV(mAccentColor, hsvColor);

        value.setTextColor(Color.HSVToColor(alpha, hsvColor));

        Color.colorToHSV(Color.GRAY, hsvColor);

        title.setTextColor(Color.HSVToColor(alpha, hsvColor));

        camera.restore();
    }

    /**
     * Update the details of one of the tiles
     * 
     * @param position
     *            the position of the tile (from 0 to GALLERY_SIZE - 1)
     * @param value
     *            new value (the object value will be also converted to String)
     */
    public void setDetails(int position, Object value) {
        try {
            // An index outside 0..6 writes into slot 0 instead. Views already built are not
            // refreshed, since only updateGallery and a new getView read the array.
            galleryDetails[position] = String.valueOf(value);
        } catch (IndexOutOfBoundsException e) {
            galleryDetails[0] = String.valueOf(value);
        } catch (NullPointerException e) {
            galleryDetails[0] = String.valueOf(value);
        }
    }

    /**
     * Each tile view is built once and found again by its tag, and convertView is never used.
     */
    private class ImageAdapter extends BaseAdapter {

        private final int[] mDetailedIconsId = { R.drawable.tile_detailed_calories,
                R.drawable.tile_detailed_co2, R.drawable.tile_detailed_time,
                R.drawable.tile_detailed_distance, R.drawable.tile_detailed_day,
                R.drawable.tile_detailed_week, R.drawable.tile_detailed_month, };

        private final int[] mSimpleIconsId = { R.drawable.tile_simple_calories,
                R.drawable.tile_simple_co2, R.drawable.tile_simple_time,
                R.drawable.tile_simple_distance, R.drawable.tile_simple_day,
                R.drawable.tile_simple_week, R.drawable.tile_simple_month, };

        public ImageAdapter(Context context) {

        }

        @Override
        public int getCount() {

            return Integer.MAX_VALUE;
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId both return the tile index, so 1073741825 gives 2.
            position = position >= GALLERY_SIZE ? position % GALLERY_SIZE : position;
            return checkPosition(position);
        }

        @Override
        public long getItemId(int position) {
            position = position >= GALLERY_SIZE ? position % GALLERY_SIZE : position;
            return checkPosition(position);
        }

        /**
         * Correct the position of the icon without affecting it
         * 
         * @param position
         *            of the icon
         * @return corrected position of the icon
         */
        public int checkPosition(int position) {
            int temp = position % GALLERY_SIZE;
            // Java's % keeps the sign of the dividend, so −1 % 7 is −1, and adding 7 turns it into
            // 6.
            temp = (temp < 0) ? temp + GALLERY_SIZE : temp;
            return temp;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            position = checkPosition(position);
            // An existing child with this tag is returned as it stands, keeping the text that
            // updateGallery put on it.
            View v = findViewWithTag(position);
            if (v == null) {
                final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.gallery_item, null);
                v.setTag(position);

                ImageView simple = (ImageView)v.findViewById(R.id.l_icon_simple);
                simple.setImageDrawable(getContext().getResources().
                        getDrawable(mSimpleIconsId[position]));

                ImageView selected = (ImageView)v.findViewById(R.id.l_icon_background);
                selected.setImageDrawable(getContext().getResources().
                        getDrawable(mDetailedIconsId[position]));

                TextView title = (TextView)v.findViewById(R.id.tv_icontitle);
                title.setText(galleryTitles[position]);

                TextView details = (TextView)v.findViewById(R.id.tv_icondetails);
                details.setText(galleryDetails[position]);
                details.setTextColor(mAccentColor);
            }
            return v;
        }
    }

    @Override
    public int getSelectedItemPosition() {
        // Reports the tile index 0..6, not the raw position in the endless range.
        return super.getSelectedItemPosition() % GALLERY_SIZE;
    }

    /**
     * Release resources
     */
    public void releaseResources() {
        setAdapter(null);
    }

}
