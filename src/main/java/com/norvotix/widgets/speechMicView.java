/*
 * Shows an animated microphone indicator inside a square layout: a hint text, five concentric
 * filled circles and a mic icon, all centered. show rebuilds every child, draws the circles into
 * bitmaps sized from animDuration, fades the view in and starts a loop of ring pulses. animateRing
 * drives that loop through animation listeners and Handler posts until clearAnimations cancels the
 * posted runnables and removes the views. hide fades out and clears after 300 ms; show cancels a
 * pending clear. Colors and sizes set by setStyle take effect only at the next show.
 */
package com.norvotix.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.norvotix.widgets.textview.TextViewCustom;

import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

public class speechMicView extends RelativeLayout {

    public int baseColor;
    public int activeColor;

    public final int defaultIconRes = ResourceIds.micIcon;
    /**
     * Initialised before loadColors runs, so they are still 0 here; the constructor then copies the
     * loaded colors into them, and setStyle replaces them.
     */
    public int circleColor = baseColor;
    public int highlightColor = activeColor;
    /**
     * Read only by show, as the base pixel size from which every ring's size is derived; the ring
     * animation timings are fixed constants.
     */
    public int animDuration = 500;
    public int iconRes = defaultIconRes;

    /**
     * Created lazily on first use; the no-argument constructor binds it to the calling thread's
     * Looper, so posted runnables run on that thread.
     */
    public Handler handler;
    /**
     * Kept so clearAnimations can cancel the pending steps of the pulse loop.
     */
    public Runnable pulseRunnable;
    public Runnable restartRunnable;
    /**
     * Pending delayed clear posted by hide; show cancels it before rebuilding.
     */
    private Runnable hideRunnable;

    public speechMicView(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadColors(context);
        circleColor = baseColor;
        highlightColor = activeColor;
    }

    /**
     * Scales one ring outward, given by its child index (1 is the largest circle, 5 the smallest).
     * Its end listener shrinks an enlarged ring back and starts the next larger ring, so one pass
     * runs 5, 4, 3, 2, 1. After ring 1 ends, the chain waits 100 ms, shrinks ring 1 and starts
     * again at 5 after another 450 ms.
     */
    public final void animateRing(final int ring) {
        if (handler == null)
            handler = new Handler();

        // Leaves out the hint text at index 0. With all six images present this is 6, so only
        // rings 1 to 5 are animated and the icon at index 6 is not. After clearAnimations it is
        // -1, which stops a chain whose views were removed.
        int childCount = getChildCount() - 1;

        if (childCount > 0 && ring < childCount) {
            // The outward scale grows with the ring index: 1 gives 1.075, 2 gives 1.1, 3 gives
            // 1.125, 4 gives 1.15, and 5 gives 1.15 + 0.025 = 1.175.
            float toXY = 1.15f - (4.0f - ring) * 0.025f;
            if (ring == 5) {
                // At ring 5 the mic icon also scales up and back once (one repeat in REVERSE
                // mode), 300 ms each way.
                Animation innerScale = new ScaleAnimation(1f, toXY, 1f, toXY, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                innerScale.setRepeatCount(1);
                innerScale.setRepeatMode(Animation.REVERSE);
                innerScale.setDuration(300);
                innerScale.setInterpolator(new AccelerateInterpolator());
                ImageView lastImage = (ImageView) getChildAt(6);

                if (lastImage != null) {
                    lastImage.startAnimation(innerScale);
                }
            }

            Animation scale = new ScaleAnimation(1f, toXY, 1f, toXY, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            // setFillAfter holds each ring at its enlarged scale until a later shrink animation
            // replaces it.
            scale.setFillAfter(true);
            if (ring == 5)
                scale.setStartOffset(150);
            scale.setDuration(ring == 5 ? 150 : 100);
            scale.setInterpolator(new LinearInterpolator());
            ImageView imageView = (ImageView) getChildAt(ring);
            if (imageView != null) {
                imageView.startAnimation(scale);
            }

            scale.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    switch (ring) {
                        case 1: {
                            Animation scale = new ScaleAnimation(1.0749999f, 1f, 1.0749999f, 1f,
                                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            scale.setFillAfter(true);
                            scale.setInterpolator(new LinearInterpolator());
                            scale.setDuration(100);
                            ImageView imageView = (ImageView) getChildAt(2);
                            if (imageView != null)
                                imageView.startAnimation(scale);


                            // Both runnables are stored in fields so clearAnimations can remove
                            // them before they run.
                            pulseRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    Animation scale = new ScaleAnimation(1.05f, 1f, 1.05f, 1f,
                                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                                    scale.setFillAfter(true);
                                    scale.setInterpolator(new LinearInterpolator());
                                    scale.setDuration(100);
                                    ImageView imageView = (ImageView) getChildAt(1);
                                    if (imageView != null)
                                        imageView.startAnimation(scale);

                                    restartRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            animateRing(5);
                                        }
                                    };
                                    handler.postDelayed(restartRunnable, 450);
                                }
                            };
                            handler.postDelayed(pulseRunnable, 100);
                        }
                        break;
                        case 2: {
                            Animation scale = new ScaleAnimation(1.1f, 1f, 1.1f, 1f,
                                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            scale.setFillAfter(true);
                            scale.setInterpolator(new LinearInterpolator());
                            scale.setDuration(100);
                            ImageView imageView = (ImageView) getChildAt(3);
                            if (imageView != null)
                                imageView.startAnimation(scale);
                            animateRing(1);
                        }
                        break;
                        case 3: {
                            Animation scale = new ScaleAnimation(1.125f, 1f, 1.125f, 1f,
                                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            scale.setFillAfter(true);
                            scale.setInterpolator(new LinearInterpolator());
                            scale.setDuration(100);
                            ImageView imageView = (ImageView) getChildAt(4);
                            if (imageView != null)
                                imageView.startAnimation(scale);
                            animateRing(2);
                        }
                        break;
                        // Ring 4 is not shrunk here; ring 3's end listener returns it to normal
                        // size.
                        case 4:
                            animateRing(3);
                            break;
                        case 5: {
                            // toXY here is the ring 5 value, 1.175, captured from the enclosing
                            // call.
                            Animation scale = new ScaleAnimation(toXY, 1f, toXY, 1f,
                                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            scale.setFillAfter(true);
                            scale.setInterpolator(new DecelerateInterpolator());
                            scale.setDuration(300);
                            ImageView imageView = (ImageView) getChildAt(5);
                            if (imageView != null)
                                imageView.startAnimation(scale);
                            animateRing(4);
                        }
                        break;
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    public final void loadColors(Context context) {
        baseColor = ContextCompat.getColor(context, ColorRes.micCircleColor);
        activeColor = ContextCompat.getColor(context, ColorRes.micCircleColor);
    }

    /**
     * Cancels only the two loop runnables. A ring animation already running still fires its
     * listener, but animateRing then finds no children and stops.
     */
    public final void clearAnimations() {
        setVisibility(INVISIBLE);
        setBackground(null);
        if (handler != null) {
            if (pulseRunnable != null) handler.removeCallbacks(pulseRunnable);
            if (restartRunnable != null) handler.removeCallbacks(restartRunnable);
        }
        this.removeAllViewsInLayout();
    }

    /**
     * The values are only stored; nothing is redrawn until the next show.
     */
    public void setStyle(int circleColor, int highlightColor, int animationDuration) {
        this.circleColor = circleColor;
        this.highlightColor = highlightColor;
        this.animDuration = animationDuration;
    }

    public void show() {
        if (getContext() == null)
            return;

        // Cancels a clear still pending from hide, which would otherwise remove the views built
        // below.
        if (handler != null && hideRunnable != null)
            handler.removeCallbacks(hideRunnable);

        clearAnimations();

        setBackground(ContextCompat.getDrawable(getContext(), ResourceIds.micBackground));

        TextViewCustom textView = new TextViewCustom(getContext());
        // Added first into the emptied layout, the hint text takes index 0, so the images below
        // land at indices 1 to 6.
        addView(textView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        textView.setText(this.getResources().getString(ResourceIds2.micHint));
        textView.setTextColor(ContextCompat.getColor(getContext(), ColorRes.micTextColor));
        textView.setBackground(ContextCompat.getDrawable(getContext(), ResourceIds.micTextBackground));
        textView.setNewTextSize(8);
        textView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(DimenRes.micTextPaddingBottom));
        textView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        int micSize = animDuration / 2;
        // If any child fails to build, for example a bitmap of size 0 or less from a small
        // animDuration, the remaining rings and the pulse loop are skipped, but the view is still
        // faded in.
        try {
            for (int i = 1; i < 7; i++) {
                // With the default 500, micSize is 250 and the step is (500 - 250) / 5 = 50. The
                // size is then 500 - 50 × (i + 1): 400, 350, 300, 250 and 200 for rings 1 to 5,
                // and 150 for the icon slot, whose view becomes 150 / 1.7 → 88 px.
                int size = (animDuration - micSize) / 5;
                size = animDuration - (size * (i + 1));
                int center = size / 2;
                int radius = size / 2;
                int resultSize = size;

                Bitmap bitmap;

                ImageView imageView = new ImageView(getContext());
                if (i == 6) {
                    imageView.setImageResource(iconRes);
                    resultSize = (int) (size / 1.7f);
                } else {
                    bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    // The innermost circle, ring 5, is drawn in highlightColor; the others use
                    // circleColor.
                    paint.setColor(i == 5 ? highlightColor : circleColor);

                    canvas.drawCircle(center, center, radius, paint);
                    imageView.setImageBitmap(bitmap);
                }

                LayoutParams layoutParams = new LayoutParams(resultSize, resultSize);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                addView(imageView, i, layoutParams);
            }
            // The pulse loop starts from the innermost ring.
            animateRing(5);
        } catch (OutOfMemoryError | Exception ignored) {
        }

        setVisibility(VISIBLE);
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(300);
        this.startAnimation(animation);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Shrinks the longer side to the shorter one, so a 300×200 measurement becomes 200×200.
        if (getMeasuredHeight() > getMeasuredWidth()) {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        } else if (getMeasuredWidth() > getMeasuredHeight()) {
            setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
        }
    }

    public void hide() {
        if (this.getVisibility() == VISIBLE) {
            Animation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(300);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            this.startAnimation(animation);
            // The fade and the delayed clear both last 300 ms, so the children are removed as the
            // view turns fully transparent; an earlier pending clear is replaced rather than left
            // to run twice.
            if (handler == null)
                handler = new Handler();
            if (hideRunnable != null)
                handler.removeCallbacks(hideRunnable);
            hideRunnable = new Runnable() {
                @Override
                public void run() {
                    clearAnimations();
                }
            };
            handler.postDelayed(hideRunnable, 300);
        } else {
            // A view that is not visible is cleared at once, without a fade.
            clearAnimations();
        }
    }
}
