/*
 * Draws a square image, or a colour-filled placeholder when no resource is set, clipped to rounded
 * top corners and framed by a coloured border. onMeasure turns the measured sides into one
 * imageSize and reports a square of that size; onDraw reads imageSize on every draw. onDraw
 * decodes or builds a bitmap of imageSize minus twice borderWidth. It masks the bitmap with
 * applyRoundMask, whose outline comes from buildRoundedPath. For some shapeMode and imageType
 * pairs it passes the bitmap to showOverlayWithFade, which fills a tinted rounded bitmap into a
 * lazily created ImageView in the parent RelativeLayout. addBorder then grows the bitmap back to
 * imageSize before it is drawn centred, and setImage swaps the resource, drops the overlay view
 * and redraws.
 */
package com.norvotix.widgets.linearLayout.imageView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import app.resources.ColorRes;
import app.resources.LayoutResourceIds;

public class RoundedImageViewTop extends AppCompatImageView {
    public int borderWidth;
    public int cornerRadius;
    public int strokeColor;
    /**
     * Used only for the final drawBitmap in onDraw; the helper methods each build their own local
     * Paint.
     */
    public Paint paint = new Paint();
    public int placeholderColor;
    /**
     * Created on the first showOverlayWithFade call and reused after that, until setImage removes
     * it from the parent and sets it back to null.
     */
    public ImageView overlayView;
    public int imageType;
    public int shapeMode;
    public int imageResource;
    /**
     * Written by onMeasure and read by onDraw, so a draw before the first measure sees 0.
     */
    public int imageSize;
    public int measuredWidth;
    public int measuredHeight;

    public RoundedImageViewTop(Context context, AttributeSet attrs) {
        super(context, attrs);

        borderWidth = getResources().getInteger(LayoutResourceIds.thirdLayoutId);
        cornerRadius = getResources().getInteger(LayoutResourceIds.secondLayoutId);
        strokeColor = ContextCompat.getColor(getContext()
                , ColorRes.defaultBorder);
        placeholderColor = ContextCompat.getColor(getContext(), ColorRes.placeholderBackground);
        // With these defaults onDraw's placeholder branch fills with placeholderColor, because
        // shapeMode 202 and imageType 1 select that case.
        imageType = 1;
        shapeMode = 202;
        imageResource = -1;  // Значение по умолчанию: картинка не задана
    }

    public Path buildRoundedPath(float left, float top, float right, float bottom,
                                 float leftRadius, float rightRadius, boolean close) {
        Path path = new Path();
        // leftRadius acts as the horizontal corner radius and rightRadius as the vertical one;
        // negative values are clamped to 0.
        float horizontalRadius = leftRadius < 0 ? 0 : leftRadius;
        float verticalRadius = rightRadius < 0 ? 0 : rightRadius;

        final float width = right - left;
        final float height = bottom - top;

        // Each radius is capped at half its side, so opposite corners never overlap. For example,
        // a 100x40 box with both radii 30 keeps 30 across but 20 down.
        if (horizontalRadius > width / 2) {
            horizontalRadius = width / 2;
        }

        if (verticalRadius > height / 2) {
            verticalRadius = height / 2;
        }

        final float widthMinusCorners = width - 2 * horizontalRadius;
        final float heightMinusCorners = height - 2 * verticalRadius;

        // The path starts on the right edge just below the top-right corner and runs
        // counter-clockwise. With close true, only the two top corners are curved and the bottom
        // edge is a straight line across the full width.
        path.moveTo(right, top + verticalRadius);
        path.rQuadTo(0, -verticalRadius, -horizontalRadius, -verticalRadius);
        path.rLineTo(-widthMinusCorners, 0);
        path.rQuadTo(-horizontalRadius, 0, -horizontalRadius, verticalRadius);
        path.rLineTo(0, heightMinusCorners);

        if (close) {
            path.rLineTo(0, verticalRadius);
            path.rLineTo(width, 0);
            path.rLineTo(0, -verticalRadius);
        } else {
            path.rQuadTo(0, verticalRadius, horizontalRadius, verticalRadius);
            path.rLineTo(widthMinusCorners, 0);
            path.rQuadTo(horizontalRadius, 0, horizontalRadius, -verticalRadius);
        }
        // This returns to the starting point on the right edge, so close() only joins the end to
        // the start at zero length.
        path.rLineTo(0, -heightMinusCorners);

        path.close();//Given close, last lineto can be removed.

        return path;
    }


    public Bitmap addBorder(Bitmap bitmap, int radius, int borderColor) {
        // The stroke is centred on the path, which is inset by borderWidth. A stroke of double
        // width therefore reaches from the output edge to borderWidth inside the image area.
        int strokeWidth = borderWidth * 2;

        // The output is 2 * borderWidth larger on each side, which undoes the shrink made in
        // onDraw: 192 plus 2 * 4 gives 200.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth() + borderWidth * 2, bitmap.getHeight()  + borderWidth * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);

        float squareLeft = borderWidth;
        float squareTop = borderWidth;

        float squareRight = output.getWidth() - borderWidth;
        // The rectangle's bottom lies borderWidth below the output, so the bottom stroke falls
        // outside the bitmap and only the top and side strokes show.
        float squareBottom = output.getHeight() + borderWidth;

        Path customRoundRect = buildRoundedPath(squareLeft, squareTop, squareRight, squareBottom,
                radius, radius, true);
        canvas.drawPath(customRoundRect, paint);

        // The image is drawn after the stroke, so it covers the inner half of the stroke and
        // leaves a visible frame borderWidth wide.
        canvas.drawBitmap(bitmap, borderWidth, borderWidth, null);

        // The input bitmap is recycled here, so callers must use only the returned bitmap
        // afterwards.
        bitmap.recycle();

        return output;
    }

    public Bitmap showOverlayWithFade(Bitmap bitmap, int radius, int borderWidth) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Rect rect = new Rect(0, 0, output.getWidth(), output.getHeight());
        RectF rectF = new RectF(rect);

        // When imageType is not 1, 3 or 4, the paint keeps its initial colour.
        if (imageType == 1) {
            paint.setColor(ContextCompat.getColor(getContext(), ColorRes.placeholderBackground));
        }
        else if(imageType == 3){
            paint.setColor(ContextCompat.getColor(getContext(), ColorRes.overlayTypeThree));
        }
        else if(imageType == 4){
            paint.setColor(ContextCompat.getColor(getContext(), ColorRes.overlayTypeFour));
        }

        canvas.drawRoundRect(rectF, radius, radius, paint);
        canvas.drawBitmap(output, 0, 0, paint);


        // This casts the parent to RelativeLayout, so the view must sit directly inside one.
        if (overlayView == null) {
            overlayView = new ImageView(getContext());
            ((RelativeLayout) getParent()).addView(overlayView);
            ((RelativeLayout) getParent()).invalidate();

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            overlayView.setLayoutParams(params);

            // Fades the overlay in over 500 ms when it is added.
            Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.scaleCurrentDuration(500);
            fadeIn.setDuration(500);

            overlayView.startAnimation(fadeIn);
        }

        overlayView.setImageBitmap(output);

        return output;
    }

    public Bitmap applyRoundMask(Bitmap bitmap, int radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // The mask is inset by half a border on the left, top and right. Its bottom reaches past
        // the bitmap, so the bottom corners stay square.
        Path customRoundRect = buildRoundedPath(0 + borderWidth / 2.0f, 0 + borderWidth / 2.0f,
                bitmap.getWidth() - borderWidth / 2.0f, bitmap.getHeight() + borderWidth,
                radius, radius, true);
        canvas.drawPath(customRoundRect, paint);


        // SRC_IN keeps the source pixels only where the path was filled, so the paint colour does
        // not matter, only the filled area.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);

        bitmap.recycle();

        return output;
    }

    public int getImageSize() {
        return imageSize;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Bitmap bitmap = null;
        // imageSize must exceed 2 * borderWidth, because a size of 0 or less makes Bitmap creation
        // throw. With imageSize 200 and borderWidth 4, the size is 192.
        int size =  imageSize - borderWidth * 2;

        // Если картика в наличии
        if(imageResource != -1){
            // The resource is decoded again on every draw. If decoding returns null, an unfilled
            // bitmap of the same size is used instead.
            bitmap = BitmapFactory.decodeResource(this.getResources(), imageResource);
            if (bitmap != null) {
                bitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);
            } else {
                bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            }
        }
        else {
            // Если картинки нет, то присваем местозаполнитель
            Bitmap bitmapPlaceHolder = Bitmap.createBitmap(size,  size, Bitmap.Config.ARGB_8888);
            // The placeholder is filled only for shapeMode 202 with imageType 1, 2 or 4; every
            // other combination leaves the bitmap unfilled.
            if (shapeMode == 202) {
                switch (imageType) {
                    case 1: {
                        bitmapPlaceHolder.eraseColor(placeholderColor);
                        break;
                    }

                    case 2: {
                        bitmapPlaceHolder.eraseColor(ContextCompat.getColor(getContext(), ColorRes.placeholderBackground));
                        break;
                    }

                    case 4: {
                        bitmapPlaceHolder.eraseColor(ContextCompat.getColor(getContext(), ColorRes.placeholderTypeFour));
                        break;
                    }
                }
            }
            bitmap = Bitmap.createScaledBitmap(bitmapPlaceHolder, size, size, false);
        }
        // Указываем бордюр
        switch (imageType) {
            // strokeColor is reassigned on every draw, so the constructor's colour lasts only
            // while imageType is outside 1 to 4.
            case 1: {
                strokeColor = ContextCompat.getColor(getContext(), ColorRes.borderTypeOne);
                break;
            }
            case 2: {
                strokeColor = ContextCompat.getColor(getContext(), ColorRes.borderTypeTwo);
                break;
            }
            case 3: {
                strokeColor = ContextCompat.getColor(getContext(), ColorRes.borderTypeThree);
                break;
            }
            case 4: {
                strokeColor = ContextCompat.getColor(getContext(), ColorRes.borderTypeFour);
                break;
            }
        }

        // Masking happens before the overlay and the border, so the overlay gets the clipped
        // bitmap at the inner size.
        bitmap = applyRoundMask(bitmap, cornerRadius);
        // Подложка под изображением показывается отдельным view
        switch (shapeMode) {


            // Shape modes 201 and 301 show the overlay only when no image resource is set. Mode
            // 303 shows it only for imageType 3 or 4, mode 214 always shows it, and any other mode
            // shows none.
            case 201:
            case 301: {
                if (imageResource == -1) {
                    showOverlayWithFade(bitmap, cornerRadius, borderWidth);
                }
                break;
            }

            case 303: {
                switch (imageType) {
                    case 3:
                    case 4: {
                        showOverlayWithFade(bitmap, cornerRadius, borderWidth);
                        }
                    break;
                }
                break;
            }

            case 214: {
                showOverlayWithFade(bitmap, cornerRadius, borderWidth);
                break;
            }

        }


        // This reassignment swaps in the bordered copy, since addBorder recycles the masked
        // bitmap.
        bitmap = addBorder(bitmap, cornerRadius, strokeColor);

        // The centring below uses integer division, so a 205-pixel width with imageSize 200 gives
        // an offset of 2.
        paint.setAntiAlias(true);

        // Centres the image within the view's actual bounds.
        canvas.drawBitmap(bitmap, (getWidth() - imageSize )/2, (getHeight() - imageSize )/2, paint);
    }


    /**
     * Uses the smaller non-zero side as imageSize and falls back to the larger side when one side
     * is 0. For example, 0x200 gives 200. The raw size is kept in measuredWidth and
     * measuredHeight.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // The comparison picks the smaller side, and the checks against 0 fall back to the other
        // side. For example, 300x200 gives 200.
        if (width < height) {
            // Размер по ширине
            if (width > 0) {
                imageSize = width;
            }
            else {
                // Если желаемый размер изображения 0
                imageSize = height;
            }
        }
        else {
            // Размер по высоте
            if (height > 0) {
                imageSize = height;
            }
            else {
                // Если желаемый размер изображения 0
                imageSize = width;
            }
        }

        // на случа если будут нулевые значения
        if (imageSize == 0) {
            if (width > height) {
                imageSize = width;
            }
            else {
                imageSize = height;
            }

        }

        measuredWidth = width;
        measuredHeight = height;

        // Both sides are reported as imageSize, so onDraw's centring offsets are non-zero only if
        // the parent lays out a different size.
        setMeasuredDimension(imageSize, imageSize);
    }


    public void setImage(int image) {

        imageResource = image;

        // The overlay reference is cleared, so a later showOverlayWithFade creates a new view and
        // adds it to the parent.
        if (overlayView != null && getParent() != null) {
            ((RelativeLayout) getParent()).removeView(overlayView);
            overlayView = null;
        }

        // The redraw runs onDraw, which decodes the new resource and may create a fresh overlay
        // view.
        invalidate();
    }

}
