/*
 * Panel whose height is computed from its row count rather than measured: each row of the first
 * child LinearLayout counts as 92 dp, with an extra 40 dp when hasMoreLevels is set. show and hide
 * set the height at once; animateExpand and animateCollapse animate it over a capped distance at
 * 70 ms per row. Unlike the measured variant, expanded is set as soon as an animation starts.
 * toggle remeasures rows before choosing a direction.
 */
package app.expand;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norvotix.utils.AppUtils;

import app.resources.LayoutResourceIds;

public class ExpandableView extends RelativeLayout {
    public ValueAnimator animator;
    public boolean hasMoreLevels = false;
    public boolean expanded = false;
    public int fullHeight = 0;
    public int levelCount = 0;

    public ExpandableView(Context context) {
        super(context);
        // Does nothing if no layout params are attached yet at construction.
        resetHeight();
    }

    public static int getFullHeight(ExpandableView view) {
        return view.fullHeight;
    }

    public void hide() {
        this.expanded = false;
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = 0;
        setLayoutParams(layoutParams);
    }

    public void animateCollapse() {
        this.expanded = false;
        // Collapse always restarts; a half-collapsed panel starts again from the capped height,
        // not from its current one.
        if ((this.animator != null) && (this.animator.isRunning())) {
            this.animator.cancel();
        }
        int maxRows;
        // maxRows caps how many rows take part in the animation: 12 when the resource integer is 1,
        // otherwise 7.
        if (getResources().getInteger(LayoutResourceIds.tenthLayoutId) == 1) {
            maxRows = 12;
        } else {
            maxRows = 7;
        }
        // The start height is capped at maxRows rows. With rows of 276 px and maxRows = 7, a taller panel
        // starts collapsing from 1932 px. The duration is 70 ms per row, capped at maxRows, so 10 rows
        // with maxRows = 7 take 490 ms.
        this.animator = ValueAnimator.ofInt(new int[]{Math.min(AppUtils.dpToPixels(92.0F) * maxRows, this.fullHeight), 0});
        this.animator.setDuration(70L * Math.min(this.levelCount, maxRows));
        this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.height = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                setLayoutParams(layoutParams);
            }
        });
        this.animator.addListener(new Animator.AnimatorListener() {
            public void onAnimationCancel(Animator animation) {
            }

            public void onAnimationEnd(Animator animation) {
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                // Android also calls this after cancel(), so an interrupted collapse snaps to 0
                // before the next animation starts.
                layoutParams.height = 0;
                setLayoutParams(layoutParams);
            }

            public void onAnimationRepeat(Animator animation) {
            }

            public void onAnimationStart(Animator animation) {
            }
        });
        this.animator.start();
    }

    public void show() {
        measureLevels();
        this.expanded = true;
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = this.fullHeight;
        setLayoutParams(layoutParams);
    }

    public void animateExpand() {
        measureLevels();
        // Repeated calls while expanded only remeasure; they do not restart the animation.
        if (!this.expanded) {
            this.expanded = true;
            // Cancelling fires the old animator's end listener, so a cancelled collapse first sets
            // the height to 0, where this expand then starts.
            if ((this.animator != null) && (this.animator.isRunning())) {
                this.animator.cancel();
            }
            int maxRows;
            if (getResources().getInteger(LayoutResourceIds.tenthLayoutId) == 1) {
                maxRows = 12;
            } else {
                maxRows = 7;
            }
            // Uses the same 12-or-7 cap and 70 ms per row as animateCollapse.
            this.animator = ValueAnimator.ofInt(new int[]{0, Math.min(AppUtils.dpToPixels(92.0F) * maxRows, this.fullHeight)});
            this.animator.setDuration(70L * Math.min(this.levelCount, maxRows));
            this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    ViewGroup.LayoutParams layoutParams = getLayoutParams();
                    layoutParams.height = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                    setLayoutParams(layoutParams);
                }
            });
            this.animator.addListener(new Animator.AnimatorListener() {
                public void onAnimationCancel(Animator animation) {
                }

                public void onAnimationEnd(Animator animation) {
                    ViewGroup.LayoutParams layoutParams = getLayoutParams();
                    // Snaps to the uncapped fullHeight, so a panel taller than maxRows rows jumps at the
                    // end.
                    layoutParams.height = getFullHeight(ExpandableView.this);
                    setLayoutParams(layoutParams);
                }

                public void onAnimationRepeat(Animator animation) {
                }

                public void onAnimationStart(Animator animation) {
                }
            });
            this.animator.start();
        }
    }

    public final void resetHeight() {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = 0;
            setLayoutParams(layoutParams);
        }
    }

    public final void measureLevels() {
        // Without a first child, levelCount and fullHeight keep their previous values.
        if (getChildAt(0) != null) {
            this.levelCount = ((LinearLayout) getChildAt(0)).getChildCount();
            this.fullHeight = (AppUtils.dpToPixels(92.0F) * this.levelCount);
            if (this.hasMoreLevels) {
                // The last row counts as 132 dp instead of 92 dp. Example: three rows with
                // hasMoreLevels give the pixels for 3 × 92 dp plus the pixel difference between
                // 132 dp and 92 dp.
                this.fullHeight += AppUtils.dpToPixels(132.0F) - AppUtils.dpToPixels(92.0F);
            }
        }
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public void toggle() {
        // With no content child, toggle does nothing and expanded is unchanged.
        if (getChildAt(0) != null) {
            measureLevels();
            if (this.expanded) {
                animateCollapse();
            } else {
                animateExpand();
            }
        }
    }

    public void setMoreLevelsExist(boolean moreLevelsExist) {
        // Takes effect at the next measureLevels, which show, animateExpand and toggle call.
        this.hasMoreLevels = moreLevelsExist;
    }
}
