/*
 * Draws two same-size bitmaps stacked in one view. The first fills the whole view. The second is
 * drawn over it but clipped to a left-hand strip whose width is fraction times the view width.
 * setFraction moves the edge of that strip and redraws. onMeasure derives the height from the
 * width and the first bitmap's aspect ratio.
 */
package com.norvotix.fragments.startup.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class PartialOverlayView extends View {

    public Bitmap topImage;
    public Bitmap bottomImage;
    /**
     * Values of 1 or more show the whole second bitmap. Values where w * fraction truncates to 0
     * or below show none of it.
     */
    public float fraction = 0.3f;// активна частина
    public float aspectRatio = 1f;

    public PartialOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImages(Bitmap top, Bitmap bottom) {
        // Both bitmaps are required. If either is null the call is ignored and the previous pair
        // is kept.
        if (top == null || bottom == null) return;
        topImage = top;
        bottomImage = bottom;
        // onMeasure reads this ratio on its next pass. This method itself only invalidates, which
        // redraws without re-measuring.
        aspectRatio = (float) top.getWidth() / (float) top.getHeight();
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (topImage == null || bottomImage == null) return;

        int w = getWidth();
        int h = getHeight();

        // верхнє
        Rect topDst = new Rect(0, 0, w, h);
        canvas.drawBitmap(topImage, null, topDst, null);

        // For example, width 400 and fraction 0.3 give clipW = 120, so only the left 120 pixels of
        // the second bitmap are visible.
        int clipW = (int) (w * fraction);
        if (clipW > 0) {
            Rect clip = new Rect(0, 0, clipW, h);
            // save and restore limit the clip to this one drawBitmap call.
            canvas.save();
            canvas.clipRect(clip);
            Rect botDst = new Rect(0, 0, w, h);
            canvas.drawBitmap(bottomImage, null, botDst, null);
            canvas.restore();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxW = MeasureSpec.getSize(widthMeasureSpec);
        // For example, an available width of 600 and a ratio of 1.5 give a height of 400.
        // resolveSize then applies any EXACTLY or AT_MOST limit from the parent.
        int newH = (int) (maxW / aspectRatio);
        int finalW = resolveSize(maxW, widthMeasureSpec);
        int finalH = resolveSize(newH, heightMeasureSpec);
        setMeasuredDimension(finalW, finalH);
    }

    /** Виставити активну частину (0..1) */
    public void setFraction(float fraction) {
        this.fraction = fraction;
        invalidate();
    }
}
