/*
 * Draws a square image loaded through MediaFiles with its top-left corner rounded by cornerRadius.
 * onMeasure shrinks the view to its smaller side. Every onDraw calls prepareBitmaps to rebuild a
 * blank mask and the scaled image at the measured width, passes each through roundBitmap and draws
 * them over the normal ImageView content. Failures while building or rounding bitmaps are caught,
 * and a null result is not drawn.
 */
package com.norvotix.widgets.linearLayout.imageView;

import achievements.MediaFiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageView;

import app.resources.DimenRes;

/**
 * Extend of imageView class for displaying rounded images on search 2 screen
 */
public class RoundedImageViewAllForSearchV2 extends AppCompatImageView {

    /**
     * Passed with imageId to MediaFiles.loadBitmap; setAppID changes it.
     */
    private int appId = 3;
    /**
     * -1 means no image, so prepareBitmaps makes an empty bitmap instead of loading one.
     */
    private int imageId = -1;

    //holds image to draw on canvas
    private Bitmap imageBitmap;

    //holds current drawer size
    private int imageSize = 0;

    //used for operations with bitmap
    private Paint paint = new Paint();

    //hold rounded border radius
    private int cornerRadius = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(DimenRes.rounded_image_corner_radius), getResources()
            .getDisplayMetrics()));

    //hold mask to save shape
    private Bitmap maskBitmap;


    /**
     * Destination rectangle for the mask, covering the whole square.
     */
    private Rect drawRect;

    public RoundedImageViewAllForSearchV2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds a closed outline that starts on the right edge just below the top and runs
     * counter-clockwise. A true flag turns its corner into a quadratic curve with the control
     * point at the corner; a false flag gives a square step of two lines. Radii are clamped to
     * between 0 and half the side: width 100 with radX 80 gives radX 50 and no straight top edge.
     */
    public static Path createRoundedPath(float left, float top, float right, float bottom, float radX, float radY, boolean top_left, boolean top_right, boolean bottom_right, boolean bottom_left) {

        Path path = new Path();
        if (radX < 0) radX = 0;
        if (radY < 0) radY = 0;
        float width = right - left;
        float height = bottom - top;
        if (radX > width / 2) radX = width / 2;
        if (radY > height / 2) radY = height / 2;
        float widthMinusCorners = (width - (2 * radX));
        float heightMinusCorners = (height - (2 * radY));

        path.moveTo(right, top + radY);
        if (top_right)
            path.rQuadTo(0, -radY, -radX, -radY);//top-right corner
        else {
            path.rLineTo(0, -radY);
            path.rLineTo(-radX, 0);
        }
        path.rLineTo(-widthMinusCorners, 0);
        if (top_left)
            path.rQuadTo(-radX, 0, -radX, radY); //top-left corner
        else {
            path.rLineTo(-radX, 0);
            path.rLineTo(0, radY);
        }
        path.rLineTo(0, heightMinusCorners);

        if (bottom_left)
            path.rQuadTo(0, radY, radX, radY);//bottom-left corner
        else {
            path.rLineTo(0, radY);
            path.rLineTo(radX, 0);
        }

        path.rLineTo(widthMinusCorners, 0);
        if (bottom_right)
            path.rQuadTo(radX, 0, radX, -radY); //bottom-right corner
        else {
            path.rLineTo(radX, 0);
            path.rLineTo(0, -radY);
        }

        path.rLineTo(0, -heightMinusCorners);

        path.close();//Given close, last lineto can be removed.

        return path;
    }

    /**
     * Fills the outline, then draws the bitmap with SRC_IN so only pixels inside the outline
     * remain; only the top-left corner is rounded. The input is recycled, and any failure,
     * including OutOfMemoryError, yields null.
     */
    private Bitmap roundBitmap(Bitmap bitmap, int radius) {
        try {
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            float width = bitmap.getWidth();
            float height = bitmap.getHeight();
            Path p = createRoundedPath(0, 0, width, height, radius, radius, true, false,
                    false, false); //rounds the top-left corner of passed bitmap
            canvas.drawPath(p, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, 0, 0, paint);
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return output;
        } catch (OutOfMemoryError | Exception e) {
        }
        return null;
    }

    /**
     * Prepares base mask to create shape
     */
    private void prepareBitmaps() {
        try {
            // Width is the square side. Before measuring, the width is 0, createBitmap rejects it,
            // and the catch leaves the earlier bitmaps in place.
            imageSize = getMeasuredWidth();

            maskBitmap = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);

            drawRect = new Rect(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight());

            if (imageId != -1) {
                Bitmap bm = MediaFiles.loadBitmap(getContext(), appId, imageId);

                if (bm != null) {
                    // Scaled to the square without keeping the aspect ratio; a failed load falls
                    // back to an empty bitmap.
                    imageBitmap = Bitmap.createScaledBitmap(bm, imageSize, imageSize, false);
                } else {
                    imageBitmap = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
                }
            } else {
                imageBitmap = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
                imageBitmap = Bitmap.createScaledBitmap(imageBitmap, imageSize, imageSize, false);
            }

        } catch (OutOfMemoryError | Exception e) {

        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setAntiAlias(true);

        prepareBitmaps();

        // The rounded copy replaces the field after the fresh mask is recycled; a null result
        // skips drawing it.
        maskBitmap = roundBitmap(maskBitmap, cornerRadius);

        if (maskBitmap != null) {
            canvas.drawBitmap(maskBitmap, null, drawRect, paint);
        }

        imageBitmap = roundBitmap(imageBitmap, cornerRadius);

        if (imageBitmap != null) {
            canvas.drawBitmap(imageBitmap, 0, 0, paint);
        }

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Squares the view to its smaller side, so 200 x 150 becomes 150 x 150; equal sides are
        // left as measured.
        if (getMeasuredHeight() < getMeasuredWidth()) {
            imageSize = getMeasuredHeight();
            setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
        } else if (getMeasuredWidth() < getMeasuredHeight()) {
            imageSize = getMeasuredWidth();
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }
    }

    /**
     * Sets app id
     *
     * @param id new value
     */
    public void setAppID(int id) {
        // Takes effect at the next prepareBitmaps, which runs on every draw.
        this.appId = id;
    }

    /**
     * Sets new image
     *
     * @param imgId image identifier
     */
    public void setImage(int imgId) {
        this.imageId = imgId;
        // Bitmaps are built now, and then invalidate schedules onDraw, which rebuilds them.
        prepareBitmaps();
        invalidate();
    }

}
