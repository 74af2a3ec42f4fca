/*
 * Draws a horizontal progress bar with an icon that rides the edge of the fill, rebuilding all
 * child views on every createViews call. Progress is a fraction from 0 to 1, scaled to the bar's
 * max of 1000 and mirrored as the percent width of an invisible anchor view to which the icon is
 * constrained. setUpProgress stores a drawable and a target value and resets the display to zero;
 * showWithAnimation later rebuilds at the stored value, optionally animating over one second.
 */
package com.norvotix.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.norvotix.utils.AppUtils;

import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.resources.ResourceIdsBatch;

import app.anim.ProgressBarAnimation;

public class StarProgressView extends ConstraintLayout {

    public int progressDrawableRes = ResourceIds.progressDrawableDefault;
    public float progressValue = 0.3f;
    public boolean showIcon = true;

    public StarProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Builds the views immediately at a fixed 0.3 with no animation, before any setUpProgress
        // call.
        createViews(false, 0.3f);
    }

    public final void createViews(boolean needAnimation, float progressPoints) {
        // Each call discards the previous bar, anchor and icon, so progressDrawableRes and
        // showIcon must be set before calling this.
        this.removeAllViewsInLayout();
        // Forcing LTR makes start mean left and end mean right whatever the locale; the
        // right-to-left case is then handled by hand below.
        setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        ProgressBar progressBar = new ProgressBar(getContext(), null, ResourceIdsBatch.progressBarStyle);
        // A max of 1000 gives per-mille resolution: progress 0.42 becomes 420.
        progressBar.setMax(1000);
        progressBar.setProgress(0);
        if (AppUtils.isRtlLayout(getContext())) {
            // Rotating by 180 degrees makes the fill grow from the right in RTL locales.
            progressBar.setRotation(180);
        }

        progressBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), progressDrawableRes));
        ConstraintLayout.LayoutParams progressParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);
        progressParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        progressParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        progressParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        progressParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        addView(progressBar, progressParams);

        // Invisible view whose width follows the progress; the icon is pinned to its edge
        View anchorView = new View(getContext());
        anchorView.setId(ViewIds.progressAnchor);
        ConstraintLayout.LayoutParams anchorParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        anchorParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        anchorParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        if (AppUtils.isRtlLayout(getContext())) {
            anchorParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        } else {
            anchorParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        }
        // The anchor starts at a tiny non-zero fraction of the parent width. In the animated path
        // it keeps this width until the animator's value rises above 0.
        anchorParams.matchConstraintPercentWidth = 0.0001f;
        addView(anchorView, anchorParams);
        if (showIcon) {
            ImageView imageView = new ImageView(getContext());
            imageView.setImageResource(ResourceIds.progressIcon);
            ConstraintLayout.LayoutParams iconParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);
            iconParams.bottomToBottom = iconParams.topToTop = ViewIds.progressAnchor;
            // In RTL the icon's start is pinned to the anchor's left edge, which is where the fill
            // ends; in LTR its end is pinned to the anchor's right edge. Either way the 5 dp
            // margin keeps the icon just inside the filled part.
            if (AppUtils.isRtlLayout(getContext())) {
                iconParams.startToStart = ViewIds.progressAnchor;
                iconParams.leftMargin = AppUtils.dpToPixels(5);
            } else {
                iconParams.endToEnd = ViewIds.progressAnchor;
                iconParams.rightMargin = AppUtils.dpToPixels(5);
            }
            addView(imageView, iconParams);
        }
        if (needAnimation) {
            // Bar and anchor animate with the same one-second duration and interpolator, so the
            // icon stays level with the fill.
            ProgressBarAnimation anim = new ProgressBarAnimation(progressBar, 0, (1000 * progressPoints));
            anim.setDuration(1000);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            progressBar.startAnimation(anim);

            ValueAnimator animator = ValueAnimator.ofFloat(0f, progressPoints);
            animator.setDuration(1000);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(@NonNull ValueAnimator valueAnimator) {
                    float value = (float) valueAnimator.getAnimatedValue();
                    // Frames at 0 are skipped, so the anchor keeps its tiny starting width, and
                    // values above 1 are skipped, so it never exceeds the full width.
                    if (value > 0 && value <= 1) {
                        anchorParams.matchConstraintPercentWidth = value;
                        anchorView.setLayoutParams(anchorParams);
                    }
                }
            });
            animator.start();
        } else {
            // Rounds to the nearest per-mille, so 0.3 gives 300. This path applies progressPoints
            // to the anchor directly, including the 0 passed by setUpProgress.
            progressBar.setProgress(Math.round(1000f * progressPoints));
            anchorParams.matchConstraintPercentWidth = progressPoints;
            anchorView.setLayoutParams(anchorParams);
        }
    }

    public void setUpProgress(int id, float progress, boolean showIcon) {
        this.showIcon = showIcon;
        progressValue = progress;
        // Ids 2 to 6 select their own drawable; any other id, including 1, falls back to the
        // default.
        switch (id) {
            case 2:
                progressDrawableRes = ResourceIds.progressDrawable2;
                break;
            case 3:
                progressDrawableRes = ResourceIds.progressDrawable3;
                break;
            case 4:
                progressDrawableRes = ResourceIds.progressDrawable4;
                break;
            case 5:
                progressDrawableRes = ResourceIds.progressDrawable5;
                break;
            case 6:
                progressDrawableRes = ResourceIds.progressDrawable6;
                break;
            default:
                progressDrawableRes = ResourceIds.progressDrawableDefault;
                break;
        }
        // Resets the display to 0 rather than to progress; the stored value is applied only by
        // showWithAnimation.
        createViews(false, 0f);
    }

    public void showWithAnimation(boolean needAnimation) {
        createViews(needAnimation, progressValue);
        setVisibility(VISIBLE);
    }
}
