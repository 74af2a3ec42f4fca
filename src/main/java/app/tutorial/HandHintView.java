/*
 * Builds and animates a tutorial hint overlay: a hand pointer image drawn over a stack of
 * concentric dots that ripple outward when pulsed. initView sizes the view from the hand drawable.
 * ensureViews then lazily adds the dot container, a handSize square at the top-left, and the hand
 * image, aligned bottom-end. The three show methods position the view, fade it in and start the
 * hand animations; hideHand and resetViews tear the children down, so the next show rebuilds them.
 * The dot wave runs through pulseDotAt re-entering itself from animation end callbacks and shares
 * handler and runnable with resetViews; shakeHand either restarts itself or ends in hideHand.
 */
package app.tutorial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.norvotix.utils.AppUtils;

import app.resources.ColorRes;
import app.resources.DimenRes;
import resources.DrawableIds;

public class HandHintView extends RelativeLayout {

    /**
     * Resolved from color resources in initView; accentColor fills the innermost dot (index 4),
     * primaryColor the other four drawn dots.
     */
    public int primaryColor;
    public int accentColor;

    /**
     * Created lazily by buildDotContainer and set back to null by resetViews, so each show after a
     * reset builds fresh children.
     */
    public RelativeLayout dotContainer;
    public ImageView handImage;

    /**
     * Set in initView to the hand size plus 0.9 of handSize on each axis, giving room for the dot
     * container at the top-left and the hand at the bottom-end.
     */
    public int viewWidth;
    public int viewHeight;

    /**
     * handSize equals the hand drawable's intrinsic width and is the outer bound of the dot stack;
     * handInset is 30% of it and is the diameter step target for the dot at index 4.
     */
    public int handSize;
    public int handInset;

    /**
     * Base timing unit in milliseconds; showAtPosition and fadeInDots derive their durations and
     * offsets from it.
     */
    public final long duration = 800;

    public final int baseDotColor = primaryColor;
    public final int activeDotColor = accentColor;

    public final int handDrawableRes = DrawableIds.handPointer;

    /**
     * Counts shake repeats so that fadeInDots runs on every second repeat event; see shakeHand.
     */
    public int repeatCounter = 0;

    /**
     * The pending delayed shrink of the outermost dot, kept so resetViews can remove it from
     * handler.
     */
    public Runnable runnable;
    public Handler handler;

    public HandHintView(Context context) {
        this(context, null);
        initView(context);
    }

    public HandHintView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
        initView(context);
    }

    public HandHintView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Resets and rebuilds the view from the hand drawable: resolves colors, forces left-to-right
     * layout, clears old children, sizes the view and builds the dots.
     */
    public final void initView(Context context) {
        this.setTag("hand_parent_view");
        primaryColor = ContextCompat.getColor(context, ColorRes.handDot);
        accentColor = ContextCompat.getColor(context, ColorRes.handDotActive);
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        // Goes through resetViews, which removes all children and nulls dotContainer and
        // handImage, so buildDotContainer below starts from an empty view.
        hideHand(false);

        Drawable handDrawable = ContextCompat.getDrawable(context, handDrawableRes);
        // Without the drawable the method stops here: no layout params are set, the view is not
        // made invisible and no dots are built.
        if (handDrawable == null) return;

        int handWidth = handDrawable.getIntrinsicWidth();
        int handHeight = handDrawable.getIntrinsicHeight();

        setVisibility(INVISIBLE);

        // For a 100 px wide hand: handInset 30, handSize 100, viewWidth 100 + 90 = 190, viewHeight
        // = hand height + 90.
        handInset = Math.round(handWidth * 0.3f);
        handSize = Math.round(handWidth * 1f);

        viewWidth = handWidth + (int) (handSize * 0.9f);
        viewHeight = handHeight + (int) (handSize * 0.9f);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.width = viewWidth;
        params.height = viewHeight;
        setLayoutParams(params);

        buildDotContainer(context);
    }

    /**
     * Creates the dot container on first use and fills it with six centered ImageViews, then
     * starts a pulse wave; if the dots already exist it only starts the pulse.
     */
    public final void buildDotContainer(Context context) {

        if (null == dotContainer) {

            dotContainer = new RelativeLayout(context);
            LayoutParams params = new LayoutParams(handSize, handSize);
            dotContainer.setLayoutParams(params);
            dotContainer.setVisibility(INVISIBLE);
            addView(dotContainer);
        }

        if (null != dotContainer) {
            // Children are only generated into an empty container, so repeated calls do not stack
            // duplicate dots.
            if (dotContainer.getChildCount() <= 0) {
                try {
                    for (int i = 0; i < 6; i++) {
                        // Diameters shrink in equal integer steps of (handSize - handInset) / 5;
                        // with handSize 100 and handInset 30 the step is 14, giving 86, 72, 58,
                        // 44, 30 and 16 for i = 0 to 5.
                        int newSize = handSize - ((handSize - handInset) / 5) * (i + 1); // new diameter
                        int padding = newSize / 2;
                        int radius = newSize / 2;

                        ImageView img = new ImageView(context);
                        // The sixth view gets no bitmap; it stays an empty centered view that
                        // pulseDotAt animates alongside dot 4.
                        if (i < 5) {
                            Bitmap output = Bitmap.createBitmap(newSize, newSize, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(output);

                            final Paint paint = new Paint();
                            paint.setAntiAlias(true);
                            paint.setColor(i == 4 ? accentColor : primaryColor);
                            // Center and radius are both half the diameter, so each circle exactly
                            // fills its square bitmap.
                            canvas.drawCircle(padding, padding, radius, paint);
                            img.setImageBitmap(output);
                        }

                        LayoutParams params1 = new LayoutParams(newSize, newSize);
                        params1.addRule(CENTER_HORIZONTAL);
                        params1.addRule(CENTER_VERTICAL);
                        // Children are added in order of decreasing size, so each smaller dot is
                        // drawn on top of the larger ones behind it.
                        dotContainer.addView(img, i, params1);
                    }

                    pulseDotAt(dotContainer, 4);

                } catch (Exception e) {

                }
            } else {
                pulseDotAt(dotContainer, 4);
            }
        }
    }

    /**
     * Builds the dots before the hand, so the hand image is added last and draws above the dots.
     */
    public final void ensureViews(Context context) {
        buildDotContainer(context);
        ensureHandImage();
    }

    public final void ensureHandImage() {
        if (null == handImage) {

            handImage = new ImageView(getContext());
            handImage.setImageResource(handDrawableRes);

            // addView with width and height gives the child RelativeLayout params, which is why
            // the cast below holds; the rules then pin the hand to the bottom-end corner.
            addView(handImage, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) handImage.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            handImage.setLayoutParams(params);
        }
    }

    /**
     * Grows the dot at index and, when that grow ends, shrinks the previously grown dot and pulses
     * the next outer one, so a call with 4 ripples out through 3, 2, 1 and 0.
     */
    public final void pulseDotAt(RelativeLayout rLayout, int index) {
        if (handler == null) handler = new Handler();
        float maxScale = 1.15f;
        // With six children lastIndex is 5, so only indexes 0 to 4 pulse; the check also stops the
        // chain if the container holds one child or none.
        float lastIndex = rLayout.getChildCount() - 1;
        if (lastIndex <= 0) return;
        if (index >= lastIndex) return; // out of range
        // inner dots scale up more than outer ones
        float scale = 1.15f - (4f - index) * 0.025f; // 1.15 for the inner dot ... 1.05 for the outer one
        if (index == 4) {
            // When the wave starts at dot 4, the empty sixth view scales up and back once over 300
            // ms each way.
            ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, scale, 1.0f, scale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setRepeatCount(1);
            scaleAnimation.setRepeatMode(Animation.REVERSE);
            scaleAnimation.setDuration(300);
            scaleAnimation.setInterpolator(new AccelerateInterpolator());
            ImageView view = (ImageView) rLayout.getChildAt(5);
            if (view != null) {
                view.startAnimation(scaleAnimation);
            }
        }
        // pop the dot up to its scale
        ScaleAnimation pulse = new ScaleAnimation(
                1f, scale, 1f, scale,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        // fillAfter keeps each dot enlarged after its grow ends until a later step shrinks it
        // back.
        pulse.setFillAfter(true);
        if (index == 4) {
            pulse.setStartOffset(150); // delay for the center dot
        }
        // Dot 4 waits 150 ms and grows over 150 ms; outer dots grow over 100 ms with no delay, so
        // the wave speeds up as it moves outward.
        pulse.setDuration(index == 4 ? 150 : 100);
        pulse.setInterpolator(new LinearInterpolator());
        ImageView view = (ImageView) rLayout.getChildAt(index);
        if (view != null) {
            view.startAnimation(pulse);
        }
        // after finish, chain outward neighbor if exists
        pulse.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // shrink the previous dot back and chain the adjacent one
                switch (index) {
                    // Dot 4 shrinks back from 1.15 over 300 ms while dot 3 starts growing.
                    case 4:
                        ScaleAnimation scaleAnimation = new ScaleAnimation(scale, 1.0f, scale, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        scaleAnimation.setFillAfter(true);
                        scaleAnimation.setInterpolator(new DecelerateInterpolator());
                        scaleAnimation.setDuration(300);
                        ImageView view = (ImageView) rLayout.getChildAt(4);
                        if (view != null) {
                            view.startAnimation(scaleAnimation);
                        }
                        pulseDotAt(rLayout, 3);
                        break;
                    // Dot 3 is left enlarged here; it is shrunk in the case for 2, once dot 2 has
                    // finished growing.
                    case 3:
                        pulseDotAt(rLayout, 2);
                        break;
                    case 2:
                        // 1.15 - 0.025 = 1.125, which is dot 3's grown scale, so its shrink starts
                        // with no visible jump; cases 1 and 0 do the same for dots 2 (1.10) and 1
                        // (1.075).
                        float maxScaleToGo = maxScale - 0.025f;
                        ScaleAnimation scaleAnimation2 = new ScaleAnimation(maxScaleToGo, 1.0f, maxScaleToGo, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        scaleAnimation2.setFillAfter(true);
                        scaleAnimation2.setInterpolator(new LinearInterpolator());
                        scaleAnimation2.setDuration(100);
                        ImageView view2 = (ImageView) rLayout.getChildAt(3);
                        if (view2 != null) {
                            view2.startAnimation(scaleAnimation2);
                        }
                        pulseDotAt(rLayout, 1);
                        break;
                    case 1:
                        float maxScaleToGo1 = maxScale - 0.025f * 2;
                        ScaleAnimation scaleAnimation3 = new ScaleAnimation(maxScaleToGo1, 1.0f, maxScaleToGo1, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        scaleAnimation3.setFillAfter(true);
                        scaleAnimation3.setInterpolator(new LinearInterpolator());
                        scaleAnimation3.setDuration(100);
                        ImageView view3 = (ImageView) rLayout.getChildAt(2);
                        if (view3 != null) {
                            view3.startAnimation(scaleAnimation3);
                        }
                        pulseDotAt(rLayout, 0);
                        break;
                    case 0:
                        float maxScaleToGo2 = maxScale - 0.025f * 3;
                        ScaleAnimation scaleAnimation4 = new ScaleAnimation(maxScaleToGo2, 1.0f, maxScaleToGo2, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        scaleAnimation4.setFillAfter(true);
                        scaleAnimation4.setInterpolator(new LinearInterpolator());
                        scaleAnimation4.setDuration(100);
                        ImageView view4 = (ImageView) rLayout.getChildAt(1);
                        if (view4 != null) {
                            view4.startAnimation(scaleAnimation4);
                        }

                        // Dot 0 grew to 1.05, so its shrink starts there.
                        float maxScaleToGo3 = maxScale - 0.025f * 4;
                        runnable = () -> {
                            ScaleAnimation scaleAnimation5 = new ScaleAnimation(maxScaleToGo3, 1.0f, maxScaleToGo3, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            scaleAnimation5.setFillAfter(true);
                            scaleAnimation5.setInterpolator(new LinearInterpolator());
                            scaleAnimation5.setDuration(100);
                            ImageView view5 = (ImageView) rLayout.getChildAt(0);
                            if (view5 != null) {
                                view5.startAnimation(scaleAnimation5);
                            }
                        };
                        // The shrink of dot 0 runs 100 ms after dot 0 finished growing and is
                        // stored in runnable so resetViews can remove it from the queue.
                        handler.postDelayed(runnable, 100);

                        break;
                }
            }
        });
    }

    /**
     * Places the view so the dot container's center lands on (x, y), fades it in, presses the hand
     * in toward the dots and then glides the whole view to (xEnd, yEnd).
     */
    public void showAtTarget(int id, boolean animated, float x, float xEnd, float y, float yEnd) {

        // Everything below needs the Activity's content view; with any other context the call does
        // nothing.
        if (getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();

            View rootView = activity.findViewById(android.R.id.content);
            if (rootView == null) {
                return;
            }
            // While a view tagged popup_menu_games is present anywhere in the content view, the
            // hint is not shown.
            View menuView = rootView.findViewWithTag("popup_menu_games");
            if (menuView != null) return;

            int handPadding = 0;
            // Only for these two ids is the whole path shifted down by the handOffset dimension.
            if (id == 209 || id == 304) {
                handPadding = getResources().getDimensionPixelSize(DimenRes.handOffset);
            }
            ensureViews(getContext());

            // The dot container is a handSize square at the top-left, so moving the view by half
            // of handSize centers the dots on the point; with x 500 and handSize 100 the view's x
            // becomes 450.
            animate().x(x - handSize / 2.0f).y(y - handSize / 2.0f + handPadding).setDuration(0).start();

            if (animated) {
                setVisibility(View.VISIBLE);
                AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                fadeIn.setDuration(300);
                fadeIn.setFillAfter(true);
                startAnimation(fadeIn);

            } else {
                setVisibility(View.VISIBLE);
            }

            if (null != dotContainer) {
                AlphaAnimation dotContainerFadeIn = new AlphaAnimation(0f, 1f);
                dotContainerFadeIn.setDuration(300);
                // The dots appear 400 ms after the call, once the 300 ms fade of the whole view
                // has finished.
                dotContainerFadeIn.setStartOffset(400);
                dotContainerFadeIn.setFillAfter(true);
                dotContainer.startAnimation(dotContainerFadeIn);
            }

            if (handImage != null) {
                final int paddingY = handPadding;
                // Scaling to 0.8 around the hand's top-left corner, combined with the translate
                // below, moves the hand up and left over the dots like a press.
                ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                scaleAnimation.setFillAfter(true);
                scaleAnimation.setDuration(500);

                Animation transAnim;
                scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The glide starts only after the 500 ms press ends and uses the same
                        // handSize and padding offsets as the start position, so the dots stay
                        // centered on the path.
                        animate().x(xEnd - handSize / 2.0f).y(yEnd - handSize / 2.0f + paddingY).setDuration(1500).start();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                transAnim = new TranslateAnimation(0, -Math.round(handSize / 2.0f), 0f, -Math.round(handSize / 2.0f));

                transAnim.setDuration(500);
                AnimationSet set = new AnimationSet(true);

                set.addAnimation(scaleAnimation);
                set.addAnimation(transAnim);
                set.setFillAfter(true);
                handImage.startAnimation(set);
            }
        }
    }

    /**
     * Slides the hint across the screen at 28% of the given height, from the right edge to past
     * the left edge in left-to-right layouts, or from near the left edge to past the right edge
     * otherwise.
     */
    public void showAtPosition(boolean animated, int width, int height) {
        if (getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();

            View rootView = activity.findViewById(android.R.id.content);
            if (rootView == null) {
                return;
            }
            View menuView = rootView.findViewWithTag("popup_menu_games");
            if (menuView != null) return;

            // With width 1080, viewWidth 190 and height 2000 in a left-to-right layout: x 890,
            // xEnd -190 and y 560.
            float x = AppUtils.isRtl(getContext()) ? viewWidth / 2 : width - viewWidth;
            float xEnd = AppUtils.isRtl(getContext()) ? width : -viewWidth;
            float y = (int) (height * 0.28f);

            ensureViews(getContext());

            animate().x(x).y(y).setDuration(0).start();

            if (animated) {
                setVisibility(View.VISIBLE);
                AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                fadeIn.setDuration(300);
                fadeIn.setFillAfter(true);
                startAnimation(fadeIn);

            } else {
                setVisibility(View.VISIBLE);
            }

            // The slide lasts 800 * 5 / 2 = 2000 ms.
            animate().x(xEnd).y(y).setDuration(duration * 5 / 2).start();
            if (null != dotContainer) {
                dotContainer.setVisibility(View.VISIBLE);
                AlphaAnimation dotContainerFadeIn = new AlphaAnimation(0f, 1f);
                // The dots fade in over 800 * 9 / 16 = 450 ms after a 800 * 5 / 8 = 500 ms delay.
                dotContainerFadeIn.setDuration((duration * 9 / 16));
                dotContainerFadeIn.setStartOffset(duration * 5 / 8);
                dotContainerFadeIn.setFillAfter(true);
                dotContainer.startAnimation(dotContainerFadeIn);
            }

            if (handImage != null) {
                ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                scaleAnimation.setFillAfter(true);
                scaleAnimation.setDuration(500);

                Animation transAnim = new TranslateAnimation(0, -Math.round(handSize / 2.0f), 0f, -Math.round(handSize / 2.0f));

                transAnim.setDuration(500);
                AnimationSet set = new AnimationSet(true);

                set.addAnimation(scaleAnimation);
                set.addAnimation(transAnim);
                set.setFillAfter(true);
                handImage.startAnimation(set);
            }
        }
    }

    /**
     * Places the hand near (x, y) within a screen of the given height, turning it when there is
     * too little room below, fades it in and starts the shake loop.
     */
    public void showPopup(boolean animated, float x, float y, int height, boolean shake) {
        if (getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();
            View rootView = activity.findViewById(android.R.id.content);
            if (rootView == null) {
                return;
            }
            View menuView = rootView.findViewWithTag("popup_menu_games");
            if (menuView != null) return;
            ensureViews(getContext());

            int handCenterY = Math.round(handSize / 2.0f);
            float yTrans = y - handCenterY;
            float diff = height - y;
            // Rotation is reset first so a turn from an earlier call does not carry over when the
            // hand fits below the point.
            this.setRotation(0f);

            // too close to the bottom edge: rotate the hand and place it above the point
            if (diff <= viewHeight) {
                this.setRotation(-90.0f);
                // With height 2000, y 1900, viewHeight 190, viewWidth 190 and handSize 100, the
                // space below is 100, so the view rotates and its top moves to 1900 - 190 + 50 =
                // 1760.
                yTrans = ((y - Math.round(viewWidth)) + handSize / 2.0f);
            }

            animate().x(x - Math.round(handSize / 2.0f)).y(yTrans).setDuration(0).start();
            if (animated) {
                setVisibility(View.VISIBLE);
                AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                fadeIn.setDuration(500);
                fadeIn.setFillAfter(true);
                startAnimation(fadeIn);
            } else {
                setVisibility(View.VISIBLE);
            }

            // With shake true the shake restarts every time it ends; with false it ends by fading
            // the hand out.
            shakeHand(shake);
        }
    }

    /**
     * With fadeOut and an existing hand image, fades only the hand over 500 ms and resets
     * afterwards; otherwise resets at once.
     */
    public void hideHand(boolean fadeOut) {

        if (fadeOut) {
            if (handImage != null) {
                AlphaAnimation alphaAnim = new AlphaAnimation(1f, 0f);
                alphaAnim.setDuration(500);
                alphaAnim.setFillAfter(true);
                alphaAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        resetViews();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                handImage.startAnimation(alphaAnim);
            } else
                resetViews();

        } else {
            resetViews();
        }
    }

    /**
     * Cancels pending and running work, then drops every child so the next ensureViews builds a
     * fresh dot container and hand.
     */
    public final void resetViews() {

        // Removes the delayed shrink of the outermost dot if one is still queued.
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }

        // For this view, the hand and the dot container, the current animation is cancelled and
        // its listener removed, and the same is done to each child of an AnimationSet.
        if (this.getAnimation() != null) {
            this.getAnimation().cancel();
            this.getAnimation().setAnimationListener(null);
            if (this.getAnimation() instanceof AnimationSet) {
                AnimationSet animationSet = (AnimationSet) this.getAnimation();
                for (Animation animation : animationSet.getAnimations()) {
                    animation.cancel();
                    animation.setAnimationListener(null);
                }
            }
        }
        if (handImage != null && handImage.getAnimation() != null) {
            handImage.getAnimation().cancel();
            handImage.getAnimation().setAnimationListener(null);
            if (handImage.getAnimation() instanceof AnimationSet) {
                AnimationSet animationSet = (AnimationSet) handImage.getAnimation();
                for (Animation animation : animationSet.getAnimations()) {
                    animation.cancel();
                    animation.setAnimationListener(null);
                }
            }
        }

        if (dotContainer != null && dotContainer.getAnimation() != null) {
            dotContainer.getAnimation().cancel();
            dotContainer.getAnimation().setAnimationListener(null);
            if (dotContainer.getAnimation() instanceof AnimationSet) {
                AnimationSet animationSet = (AnimationSet) dotContainer.getAnimation();
                for (Animation animation : animationSet.getAnimations()) {
                    animation.cancel();
                    animation.setAnimationListener(null);
                }
            }
        }

        // Nulling the fields is what lets buildDotContainer and ensureHandImage create new views,
        // since both only create when the field is null.
        dotContainer = null;
        handImage = null;
        this.removeAllViews();
    }

    /**
     * Presses the hand in and out six times, flashing the dots on every second repeat, then
     * restarts itself when isRepeat is true or fades the hand out when it is false.
     */
    public final void shakeHand(boolean isRepeat) {

        if (handImage != null) {

            Animation scaleAnimation = new ScaleAnimation(1.0f, 0.75f, 1.0f, 0.75f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            scaleAnimation.setRepeatMode(Animation.REVERSE);
            // Five reverse repeats give six runs of 800 ms, about 4.8 s per shake cycle.
            scaleAnimation.setRepeatCount(5);
            scaleAnimation.setDuration(800);

            float scaleFactor = 0.55f;
            // The hand moves up and left by 55% of handSize, so 55 px for a 100 px hand.
            float handShake = Math.round(handSize * scaleFactor);

            Animation transAnim = new TranslateAnimation(0, -handShake, 0f, -handShake);

            transAnim.setRepeatMode(Animation.REVERSE);
            transAnim.setRepeatCount(5);

            transAnim.setDuration(800);
            transAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Starting at 1 makes the first repeat event reach 2 and flash the dots right
                    // away.
                    repeatCounter = 1;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (isRepeat)
                        shakeHand(true);
                    else
                        hideHand(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Counter trace: start 1, repeat 1 gives 2 and flashes, repeat 2 gives 1,
                    // repeat 3 flashes, repeat 4 gives 1, repeat 5 flashes; the flashes come at
                    // the repeat events that follow each forward press-in run.
                    repeatCounter = repeatCounter + 1;
                    // every second repeat pulses the dots again
                    if (repeatCounter >= 2) {
                        repeatCounter = 0;
                        fadeInDots();
                    }
                }
            });

            AnimationSet set = new AnimationSet(true);
            set.addAnimation(scaleAnimation);
            set.addAnimation(transAnim);
            set.setInterpolator(new AccelerateInterpolator());

            handImage.startAnimation(set);
        }
    }

    /**
     * Fades the dot container in and back out and starts a new pulse wave from dot 4; does nothing
     * while the container is absent.
     */
    public final void fadeInDots() {

        if (dotContainer != null) {

            dotContainer.setVisibility(VISIBLE);
            AlphaAnimation dotContainerFadeIn = new AlphaAnimation(0f, 1f);
            dotContainerFadeIn.setDuration(duration / 2);
            // One reverse repeat of a 400 ms fade shows the dots for about 800 ms in total before
            // they fade away.
            dotContainerFadeIn.setRepeatCount(1);
            dotContainerFadeIn.setRepeatMode(Animation.REVERSE);
            dotContainerFadeIn.setFillAfter(true);

            dotContainer.startAnimation(dotContainerFadeIn);

            pulseDotAt(dotContainer, 4);
        }
    }
}
