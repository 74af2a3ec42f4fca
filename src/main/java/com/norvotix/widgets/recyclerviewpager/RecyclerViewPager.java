/*
 * A RecyclerView that shows one page at a time with a PagerSnapHelper and tracks which page is
 * current, telling registered listeners about each change. Page changes come from two sides:
 * scroll calls set the target position at once, and when scrolling stops the view the snap helper
 * settles on sets it again. Scroll calls lift a layout suppression for the duration of the move
 * and flag it with resuppress. The layout pass (after an instant jump) or the idle scroll state
 * (after a smooth scroll) then restores the suppression, with smoothPending keeping the layout
 * pass from acting while an animation is still running.
 */
package com.norvotix.widgets.recyclerviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * RecyclerView that pages one item at a time: a fling or drag settles on a single page, and page
 * listeners hear (old, new) whenever the shown page changes. A pager whose layout is suppressed
 * (no swiping) still moves when told to scroll to a page, and is suppressed again afterwards.
 */
public class RecyclerViewPager extends RecyclerView {
    public interface OnPageChangedListener {
        void onPageChanged(int oldPosition, int newPosition);
    }

    public final ArrayList<OnPageChangedListener> pageListeners = new ArrayList<>();
    public final PagerSnapHelper snapHelper = new PagerSnapHelper();
    public boolean singlePageFling;
    public int currentPosition;
    public boolean resuppress, smoothPending;

    public RecyclerViewPager(Context context) {
        this(context, null);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The snap helper settles a free drag or fling on one child, and onScrollStateChanged
        // later asks it which child that is.
        snapHelper.attachToRecyclerView(this);
    }

    public void setSinglePageFling(boolean singlePageFling) {
        this.singlePageFling = singlePageFling;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        if (singlePageFling) {
            // The larger velocity axis picks the direction, one page away. For example, with
            // currentPosition 2, velocityX -3000 and velocityY 500, the horizontal axis wins,
            // signum gives -1, and the target is 1.
            int target = currentPosition + (Math.abs(velocityX) > Math.abs(velocityY) ? Integer.signum(velocityX) : Integer.signum(velocityY));
            if (getAdapter() != null && target >= 0 && target < getAdapter().getItemCount()) smoothScrollToPosition(target);
            // The fling is consumed even when the target is outside the adapter range, so a fling
            // past the first or last page does not move the pager.
            return true;
        }
        return super.fling(velocityX, velocityY);
    }

    public void addOnPageChangedListener(OnPageChangedListener listener) {
        pageListeners.add(listener);
    }

    public void removeOnPageChangedListener(OnPageChangedListener listener) {
        pageListeners.remove(listener);
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void unsuppress() {
        if (isLayoutSuppressed()) {
            suppressLayout(false);
            // Only a suppression lifted here is restored later.
            resuppress = true;
        }
    }

    @Override
    public void scrollToPosition(int position) {
        unsuppress();
        super.scrollToPosition(position);
        setCurrentPosition(position);
    }

    @Override
    public void smoothScrollToPosition(int position) {
        unsuppress();
        // Set before the scroll starts so that a layout pass during the animation does not restore
        // suppression early.
        smoothPending = true;
        super.smoothScrollToPosition(position);
        // Listeners hear the target position now, before the animation ends.
        setCurrentPosition(position);
    }

    public void smoothScrollToPage(int page) {
        smoothScrollToPosition(page);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Restores suppression after an instant jump, which never sets smoothPending, once the
        // view is idle.
        if (resuppress && !smoothPending && getScrollState() == SCROLL_STATE_IDLE) {
            resuppress = false;
            suppressLayout(true);
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state != SCROLL_STATE_IDLE) return;
        if (getLayoutManager() != null) {
            View snapped = snapHelper.findSnapView(getLayoutManager());
            // Corrects currentPosition when the page the view snapped to differs from the one a
            // scroll call aimed at.
            if (snapped != null) setCurrentPosition(getChildAdapterPosition(snapped));
        }
        smoothPending = false;
        if (resuppress) {
            resuppress = false;
            suppressLayout(true);
        }
    }

    public void setCurrentPosition(int position) {
        if (position == NO_POSITION || position == currentPosition) return;
        int old = currentPosition;
        currentPosition = position;
        // Iterates over a copy so that a listener may remove itself during the callback.
        for (OnPageChangedListener l : new ArrayList<>(pageListeners)) l.onPageChanged(old, position);
    }
}
