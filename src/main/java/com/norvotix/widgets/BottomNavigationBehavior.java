/*
 * Slides a bottom navigation bar in a CoordinatorLayout out of view as nested content scrolls down
 * and back as it scrolls up. CoordinatorLayout first asks onStartNestedScroll whether to follow a
 * scroll, then passes each pre-scroll delta to onNestedPreScroll, which clamps the bar's
 * translation. hide, show and hideWithoutAnimation move the bar directly.
 */
package com.norvotix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class BottomNavigationBehavior extends CoordinatorLayout.Behavior<BottomNavigationView> {
    public boolean hidden = false;

    public BottomNavigationBehavior () { }

    public BottomNavigationBehavior (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isFrameLayoutDependency (CoordinatorLayout parent, BottomNavigationView child, View dependency) {
        // Declaring FrameLayout siblings as dependencies makes CoordinatorLayout lay them out
        // before this bar.
        return dependency instanceof FrameLayout;
    }

    public void translateByScroll (CoordinatorLayout parent, BottomNavigationView child, View target, int dx, int dy, int[] consumed, int type) {
        // The translation is clamped to the range 0 to the bar's height. With height 150 and
        // translation 100, dy 80 gives 150 (fully hidden) and dy -120 gives 0. consumed is left
        // untouched, so the scrolling view still receives the whole delta.
        float translationY = Math.max(0, Math.min(child.getHeight(), child.getTranslationY() + dy));
        child.setTranslationY(translationY);
    }

    public boolean acceptsVerticalScroll (CoordinatorLayout coordinatorLayout, BottomNavigationView child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        // Exact equality also rejects a scroll that reports both axes.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public boolean layoutDependsOn (@NonNull CoordinatorLayout parent, @NonNull BottomNavigationView child, @NonNull View dependency) {
        return isFrameLayoutDependency(parent, child, dependency);
    }

    @Override
    public void onNestedPreScroll (CoordinatorLayout coordinatorLayout, @NonNull BottomNavigationView child, @NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
        translateByScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
    }

    @Override
    public boolean onStartNestedScroll (@NonNull CoordinatorLayout coordinatorLayout, @NonNull BottomNavigationView child, @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        return acceptsVerticalScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
    }

    public void hide(BottomNavigationView v){
        v.animate().translationY(v.getHeight());
    }

    public void show(BottomNavigationView v){
        v.animate().translationY(0);
    }

    public void hideWithoutAnimation (BottomNavigationView v){
        // A zero duration makes the bar jump to its hidden position rather than slide.
        v.animate().translationY(v.getHeight()).setDuration(0);
    }
}
