/*
 * Keeps the content's natural height in fullHeight on every measure, and reports a smaller height
 * while closed or animating. animateTo drives currentHeight from the height on screen to the
 * target, requesting layout on each frame so onMeasure reports it.
 */
package com.norvotix.widgets.expendableLayoutExtends;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that opens to its content height and closes to zero height, animated.
 */
public class ExpandableRelativeLayout extends RelativeLayout {
    public boolean expanded = true;
    public long duration = 300L;
    public int fullHeight, currentHeight;
    public ValueAnimator animator;

    public ExpandableRelativeLayout(Context context) {
        super(context);
    }

    public ExpandableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        fullHeight = getMeasuredHeight();
        // While the animator runs, the animated height wins; afterwards expanded alone picks the
        // natural height or zero, and fullHeight stays known even when closed.
        if (animator != null && animator.isRunning()) setMeasuredDimension(getMeasuredWidth(), currentHeight);
        else if (!expanded) setMeasuredDimension(getMeasuredWidth(), 0);
    }

    public boolean isExpanded() {
        return expanded;
    }

    /** Opens or closes at once, without animation. */
    public void setExpanded(boolean expanded) {
        if (animator != null) animator.cancel();
        this.expanded = expanded;
        requestLayout();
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
        // Nothing to do when already in that state at rest; a running animation is restarted
        // toward the target instead.
        if (open == expanded && (animator == null || !animator.isRunning())) return;
        if (animator != null) animator.cancel();
        // Starting from the height on screen lets an interrupted animation reverse smoothly:
        // closing at 120 of 200 px and then reopening animates 120 to 200. expanded flips at once,
        // so isExpanded reports the target.
        int from = getHeight();
        expanded = open;
        currentHeight = from;
        animator = ValueAnimator.ofInt(from, open ? fullHeight : 0);
        animator.setDuration(duration);
        animator.addUpdateListener(a -> {
            currentHeight = (int) a.getAnimatedValue();
            requestLayout();
        });
        animator.start();
    }
}
