/*
 * Animates the weight in its LinearLayout.LayoutParams between the remembered open weight and
 * zero, requesting layout each frame so the parent LinearLayout shares out its space again.
 * Without LinearLayout params, open and close only flip the flag.
 */
package com.norvotix.widgets.expendableLayoutExtends;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * RelativeLayout inside a LinearLayout that opens to its layout weight and closes to weight zero,
 * animated.
 */
public class ExpandableWeightLayout extends RelativeLayout {
    public boolean expanded = true;
    public long duration = 300L;
    public float weight = -1f;
    public ValueAnimator animator;

    public ExpandableWeightLayout(Context context) {
        super(context);
    }

    public ExpandableWeightLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableWeightLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LinearLayout.LayoutParams params() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (!(lp instanceof LinearLayout.LayoutParams)) return null;
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) lp;
        // The open weight is captured once, on the first call: the params' weight if it is
        // positive, else 1, so a view first met at weight 0 opens to 1.
        if (weight < 0) weight = p.weight > 0 ? p.weight : 1f;
        return p;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /** Opens or closes at once, without animation. */
    public void setExpanded(boolean expanded) {
        if (animator != null) animator.cancel();
        this.expanded = expanded;
        LinearLayout.LayoutParams p = params();
        if (p != null) {
            // The params object is changed in place; requestLayout makes the parent read the new
            // weight.
            p.weight = expanded ? weight : 0f;
            requestLayout();
        }
    }

    public void expand() {
        animateTo(true);
    }

    public void collapse() {
        animateTo(false);
    }

    public void toggle() {
        animateTo(!expanded);
    }

    public void animateTo(boolean open) {
        final LinearLayout.LayoutParams p = params();
        if (p == null) {
            setExpanded(open);
            return;
        }
        if (animator != null) animator.cancel();
        expanded = open;
        // Starts from the current weight, so reversing mid-animation continues from there; with an
        // open weight of 2, collapse animates 2 to 0 over 300 ms. A call for the state already
        // held still animates, from the current weight to the same target.
        animator = ValueAnimator.ofFloat(p.weight, open ? weight : 0f);
        animator.setDuration(duration);
        animator.addUpdateListener(a -> {
            p.weight = (float) a.getAnimatedValue();
            requestLayout();
        });
        animator.start();
    }
}
