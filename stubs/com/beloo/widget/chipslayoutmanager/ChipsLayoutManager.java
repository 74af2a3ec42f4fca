// Stand-in for ChipsLayoutManager (not served here): a small RecyclerView layout manager that lays its
// children in rows, left to right, wrapping to the next row when a row is full, and scrolls vertically.
package com.beloo.widget.chipslayoutmanager;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;

public class ChipsLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 1, VERTICAL = 2;
    public static final int STRATEGY_DEFAULT = 1, STRATEGY_FILL_VIEW = 2, STRATEGY_FILL_SPACE = 4, STRATEGY_CENTER = 5, STRATEGY_CENTER_DENSE = 6;

    private int childGravity = Gravity.CENTER_VERTICAL;
    private IChildGravityResolver gravityResolver;
    private boolean scrollingEnabled = true;
    private int maxViewsInRow = Integer.MAX_VALUE;
    /**
     * Stored but never read: children are always laid out in rows and scrolled vertically, whereas
     * the library's VERTICAL orientation lays them in columns that scroll horizontally.
     */
    private int orientation = HORIZONTAL;
    private int rowStrategy = STRATEGY_DEFAULT;
    private boolean lastRowStrategy;
    private int scrollOffset, contentHeight;

    ChipsLayoutManager() { }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static class Builder {
        private final ChipsLayoutManager m = new ChipsLayoutManager();
        public Builder setChildGravity(int gravity) { m.childGravity = gravity; return this; }
        public Builder setGravityResolver(IChildGravityResolver resolver) { m.gravityResolver = resolver; return this; }
        public Builder setScrollingEnabled(boolean enabled) { m.scrollingEnabled = enabled; return this; }
        public Builder setMaxViewsInRow(int max) { m.maxViewsInRow = max > 0 ? max : Integer.MAX_VALUE; return this; }
        public Builder setOrientation(int orientation) { m.orientation = orientation; return this; }
        public Builder setRowStrategy(int strategy) { m.rowStrategy = strategy; return this; }
        public Builder withLastRow(boolean withLastRow) { m.lastRowStrategy = withLastRow; return this; }
        public ChipsLayoutManager build() { return m; }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() { return true; }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Each pass binds and lays out every item of the adapter, not only those in view as the
        // library does.
        detachAndScrapAttachedViews(recycler);
        int count = state.getItemCount();
        int left = getPaddingLeft(), width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width <= 0) width = Integer.MAX_VALUE / 2;
        int top = getPaddingTop(), start = 0;
        while (start < count) {
            // collect one row
            int end = start, rowWidth = 0, rowHeight = 0;
            while (end < count && end - start < maxViewsInRow) {
                View v = recycler.getViewForPosition(end);
                addView(v);
                measureChildWithMargins(v, 0, 0);
                int w = getDecoratedMeasuredWidth(v) + margins(v, true);
                if (end > start && rowWidth + w > width) { removeAndRecycleView(v, recycler); break; }
                rowWidth += w;
                rowHeight = Math.max(rowHeight, getDecoratedMeasuredHeight(v) + margins(v, false));
                end++;
            }
            boolean last = end >= count;
            // STRATEGY_FILL_VIEW is treated like STRATEGY_FILL_SPACE and widens only the gaps
            // between views, whereas the library's FILL_VIEW stretches the views themselves to
            // fill the row.
            boolean spread = (rowStrategy == STRATEGY_FILL_VIEW || rowStrategy == STRATEGY_FILL_SPACE) && (!last || lastRowStrategy) && end - start > 1;
            boolean center = (rowStrategy == STRATEGY_CENTER || rowStrategy == STRATEGY_CENTER_DENSE) && (!last || lastRowStrategy || rowStrategy == STRATEGY_CENTER_DENSE);
            int gap = spread ? (width - rowWidth) / (end - start - 1) : 0;
            int x = left + (center ? Math.max(0, (width - rowWidth) / 2) : 0);
            for (int i = start; i < end; i++) {
                View v = findViewByPosition(i);
                if (v == null) continue;
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
                int w = getDecoratedMeasuredWidth(v), h = getDecoratedMeasuredHeight(v);
                int g = (gravityResolver != null ? gravityResolver.getItemGravity(i) : childGravity) & Gravity.VERTICAL_GRAVITY_MASK;
                int free = rowHeight - h - margins(v, false);
                int y = top + lp.topMargin + (g == Gravity.BOTTOM ? free : g == Gravity.TOP ? 0 : free / 2) - scrollOffset;
                layoutDecorated(v, x + lp.leftMargin, y, x + lp.leftMargin + w, y + h);
                x += w + margins(v, true) + gap;
            }
            top += rowHeight;
            start = end;
        }
        contentHeight = top + getPaddingBottom();
        int max = Math.max(0, contentHeight - getHeight());
        if (scrollOffset > max) { int d = scrollOffset - max; scrollOffset = max; offsetChildrenVertical(d); }
    }

    private static int margins(View v, boolean horizontal) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
        return horizontal ? lp.leftMargin + lp.rightMargin : lp.topMargin + lp.bottomMargin;
    }

    @Override
    public boolean canScrollVertically() { return scrollingEnabled && contentHeight > getHeight(); }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int target = Math.max(0, Math.min(scrollOffset + dy, Math.max(0, contentHeight - getHeight())));
        int moved = target - scrollOffset;
        scrollOffset = target;
        offsetChildrenVertical(-moved);
        return moved;
    }

    @Override
    public void scrollToPosition(int position) {
        View v = findViewByPosition(position);
        if (v != null) scrollOffset = Math.max(0, Math.min(scrollOffset + getDecoratedTop(v) - getPaddingTop(), Math.max(0, contentHeight - getHeight())));
        requestLayout();
    }
}
