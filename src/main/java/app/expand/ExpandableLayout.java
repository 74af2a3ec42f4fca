/*
 * Animates this layout's height between 0 and the measured height of its first child, a
 * LinearLayout of rows, and fades rows in or out as the moving height passes them. The content
 * height becomes known only in onSizeChanged, so expand or collapse requests made earlier are
 * parked in pendingAction and replayed there. The expanded flag changes only when a height
 * animation ends, or through setExpanded and the styled attributes. toggle cancels any running
 * animation first, so it branches on that animation's target state. Duration, initial state and
 * interpolator come from the attributes read in the constructor.
 */
package app.expand;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.resources.StyleableIds;

public class ExpandableLayout
        extends RelativeLayout {
    /**
     * The state the next toggle reverses; an animation writes it only in its end listener, so it
     * keeps the old value while running.
     */
    public boolean expanded;
    public int duration;
    public TimeInterpolator interpolator = new LinearInterpolator();
    public boolean measured;
    public int contentHeight = 0;
    public int animatedHeight = 0;
    /**
     * Deferred request: -1 none, 0 collapse, 1 expand; set when no animator could be built yet.
     */
    public int pendingAction = -1;
    /**
     * Row last faded by the update listener, so each row is handled once per crossing; -1 means
     * none and is restored when an animation ends.
     */
    public int lastRevealedIndex = -1;
    private ValueAnimator runningAnimator;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    // Static accessors used by the animator listeners.
    public static boolean readExpanded(ExpandableLayout layout) {
        return layout.expanded;
    }

    public static void writeExpanded(ExpandableLayout layout, boolean value) {
        layout.expanded = value;
    }

    public static void revealChild(ExpandableLayout layout, int index, boolean show) {
        layout.animateChild(index, show);
    }

    private void setLayoutSize(int height) {
        getLayoutParams().height = height;
    }

    public final void animateChild(int index, boolean show) {
        LinearLayout container = (LinearLayout) getChildAt(0);
        if (container != null) {
            View child = container.getChildAt(index);
            if (child != null) {
                ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                // The INVISIBLE state below keeps the row's space while it is hidden.
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                child.setLayoutParams(layoutParams);
                child.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                child.animate().setDuration(0L).alpha(show ? 0.0F : 1.0F);
                child.animate().setDuration(200L).setStartDelay(show ? 50L : 0L).alpha(show ? 1.0F : 0.0F).start();
            }
        }
    }

    public void collapse() {
        // Every row starts visible and opaque so the update listener can fade them out one at a
        // time as the height shrinks.
        setAllChildrenVisible(true);
        ValueAnimator valueAnimator = createHeightAnimator(contentHeight, 0, duration, interpolator, false);
        if (valueAnimator != null) {
            runningAnimator = valueAnimator;
            valueAnimator.start();
        } else {
            // No animator means the content is not measured yet; onSizeChanged runs collapse again
            // once it is.
            pendingAction = 0;
        }
    }

    public final ValueAnimator createHeightAnimator(int start, int end, long duration, TimeInterpolator interpolator, boolean isExpand) {
        LinearLayout container = (LinearLayout) getChildAt(0);
        final int children;
        // Returns null when there is no container, no measured height, or a negative end point,
        // which is the signal expand and collapse turn into pendingAction.
        if ((container != null) && (contentHeight > 0) && (start >= 0) && (end >= 0)) {
            children = container.getChildCount();
            ValueAnimator valueAnimator = ValueAnimator.ofInt(new int[]{start, end});
            valueAnimator.setDuration(duration);
            valueAnimator.setInterpolator(interpolator);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    int progress = ((Integer) animation.getAnimatedValue()).intValue();
                    animatedHeight = progress;
                    // Writes the height straight into the existing params and relies on
                    // requestLayout to apply it.
                    ExpandableLayout.this.getLayoutParams().height = progress;
                    requestLayout();
                    // Maps the current height to a row index. Example: height 150 of 600 with 4
                    // rows gives 0.25 * 4 = 1. At the full height the index equals the row count
                    // and fails the range check, so no row is touched.
                    int animatedIndex = (int) (((float) animatedHeight / contentHeight) * children);
                    if ((animatedIndex >= 0) && (animatedIndex < children) && (lastRevealedIndex != animatedIndex)) {
                        lastRevealedIndex = animatedIndex;
                        // When toggle drives a collapse, expanded is still true and each crossed
                        // row is hidden. During an expand it is still false, so the row below the
                        // crossed index is revealed, plus the last row when the top index is
                        // reached.
                        if (readExpanded(ExpandableLayout.this)) {
                            revealChild(ExpandableLayout.this, animatedIndex, isExpand);
                        } else {
                            if (animatedIndex == children - 1) {
                                revealChild(ExpandableLayout.this, animatedIndex, isExpand);
                            }
                            if (animatedIndex - 1 >= 0) {
                                revealChild(ExpandableLayout.this, animatedIndex - 1, isExpand);
                            }
                        }
                    }
                }
            });
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                }

                public void onAnimationEnd(Animator animation) {
                    lastRevealedIndex = -1;
                    // Written only at the end; cancel also ends here. toggle() cancels a running
                    // animation first, so it sees that animation's target state.
                    ExpandableLayout.writeExpanded(ExpandableLayout.this, isExpand);
                }

                public void onAnimationStart(Animator animation) {
                }
            });
            return valueAnimator;
        }
        return null;
    }

    public void expand() {
        // Rows start hidden and transparent so they can be revealed one by one as the height
        // grows.
        setAllChildrenVisible(false);
        ValueAnimator valueAnimator = createHeightAnimator(0, contentHeight, duration, interpolator, true);
        if (valueAnimator != null) {
            runningAnimator = valueAnimator;
            valueAnimator.start();
        } else {
            // Replayed by onSizeChanged once contentHeight is known.
            pendingAction = 1;
        }
    }

    public final void readAttributes(Context context, AttributeSet attributeSet, int defStyle) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, StyleableIds.expandableLayout, defStyle, 0);
        duration = typedArray.getInteger(StyleableIds.expandableLayoutDuration, 300);
        expanded = typedArray.getBoolean(StyleableIds.expandableLayoutExpanded, false);
        // The id, default 8, is handed to InterpolatorFactory to pick the interpolator.
        int interpolatorId = typedArray.getInteger(StyleableIds.expandableLayoutInterpolator, 8);
        interpolator = InterpolatorFactory.create(interpolatorId);
        // The TypedArray must be recycled after its values are read.
        typedArray.recycle();
    }

    public final void setAllChildrenVisible(boolean visible) {
        LinearLayout container = (LinearLayout) getChildAt(0);
        if (container != null) {
            int childCount = container.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = container.getChildAt(i);
                if (child != null) {
                    child.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                    child.setAlpha(visible ? 1.0F : 0.0F);
                    ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    child.setLayoutParams(layoutParams);
                }
            }
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void toggle() {
        if (runningAnimator != null && runningAnimator.isRunning()) {
            runningAnimator.cancel();
        }
        if (!expanded) {
            expand();
        } else {
            collapse();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!measured) {
            LinearLayout container = (LinearLayout) getChildAt(0);
            // contentHeight is reread on every size change until it is positive; after that
            // measured stays true and the value is frozen.
            if (container != null && (contentHeight = container.getMeasuredHeight()) > 0) {
                measured = true;
                // Run the expand/collapse that was requested before the content was measured.
                if (pendingAction != -1) {
                    if (pendingAction == 1) {
                        expand();
                    } else {
                        collapse();
                    }
                    pendingAction = -1;
                }
            }
        }
        // Pins the height to the current state's target; a running animation overrides it on its
        // next frame.
        if (expanded) {
            setLayoutSize(contentHeight);
        } else {
            setLayoutSize(0);
        }
        // A running animation requests its own layout on every frame.
        if (runningAnimator == null || !runningAnimator.isRunning()) {
            requestLayout();
        }
    }

    public void setDuration(int duration) {
        // ValueAnimator also rejects negative durations; this check catches the value when it is
        // set rather than when an animation starts.
        if (duration < 0) {
            throw new IllegalArgumentException("Animators cannot have negative duration: " + duration);
        }
        this.duration = duration;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // Before measurement only the flag changes; onSizeChanged applies the matching height
        // later.
        if (measured) {
            setAllChildrenVisible(expanded);
            setLayoutSize(expanded ? contentHeight : 0);
        }
        requestLayout();
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }
}
