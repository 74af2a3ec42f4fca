// Stand-in for CarouselLayoutManager (not served here): a small RecyclerView layout manager that lines
// equal-sized items up along one axis with the selected item centred, scrolls along that axis and
// tells listeners which item is at the centre. (circleLayout is kept but the list does not wrap.)
package com.mig35.carousellayoutmanager;

import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;

public class CarouselLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0, VERTICAL = 1;

    public interface PostLayoutListener { ItemTransformation transformChild(View child, float itemPositionToCenterDiff, int orientation); }
    public interface OnCenterItemSelectionListener { void onCenterItemChanged(int adapterPosition); }

    private final int orientation;
    private final boolean circleLayout;
    private PostLayoutListener postLayoutListener;
    private final List<OnCenterItemSelectionListener> listeners = new ArrayList<>();
    private int itemW, itemH, scroll, itemCount, centerItem = -1, pending = -1;

    public CarouselLayoutManager(int orientation) { this(orientation, false); }
    public CarouselLayoutManager(int orientation, boolean circleLayout) { this.orientation = orientation; this.circleLayout = circleLayout; }

    public void setPostLayoutListener(PostLayoutListener listener) { postLayoutListener = listener; requestLayout(); }
    public void addOnItemSelectionListener(OnCenterItemSelectionListener l) { listeners.add(l); }
    public void removeOnItemSelectionListener(OnCenterItemSelectionListener l) { listeners.remove(l); }
    public int getOrientation() { return orientation; }
    public boolean isCircleLayout() { return circleLayout; }

    private int step() { return orientation == VERTICAL ? itemH : itemW; }

    public int getCenterItemPosition() {
        if (itemCount == 0 || step() == 0) return 0;
        return Math.max(0, Math.min(itemCount - 1, Math.round(scroll / (float) step())));
    }

    /** Distance in pixels still to scroll so that the given item is centred. */
    public int getOffsetForCurrentView(View view) { return getPosition(view) * step() - scroll; }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() { return orientation == HORIZONTAL; }
    @Override
    public boolean canScrollVertically() { return orientation == VERTICAL; }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        itemCount = state.getItemCount();
        detachAndScrapAttachedViews(recycler);
        if (itemCount == 0) { removeAndRecycleAllViews(recycler); return; }
        if (itemW == 0) {
            View v = recycler.getViewForPosition(0);
            addView(v);
            measureChildWithMargins(v, 0, 0);
            itemW = getDecoratedMeasuredWidth(v);
            itemH = getDecoratedMeasuredHeight(v);
            removeAndRecycleView(v, recycler);
        }
        if (pending >= 0) { scroll = Math.min(pending, itemCount - 1) * step(); pending = -1; }
        scroll = Math.max(0, Math.min(scroll, (itemCount - 1) * step()));
        fill(recycler);
    }

    private void fill(RecyclerView.Recycler recycler) {
        detachAndScrapAttachedViews(recycler);
        int cx = getWidth() / 2, cy = getHeight() / 2, size = step();
        if (size == 0) return;
        int span = (orientation == VERTICAL ? getHeight() : getWidth()) / size / 2 + 2;
        int center = getCenterItemPosition();
        for (int i = Math.max(0, center - span); i <= Math.min(itemCount - 1, center + span); i++) {
            View v = recycler.getViewForPosition(i);
            addView(v);
            measureChildWithMargins(v, 0, 0);
            float diff = (i * size - scroll) / (float) size;
            int off = Math.round(diff * size);
            int l = cx - itemW / 2 + (orientation == HORIZONTAL ? off : 0), t = cy - itemH / 2 + (orientation == VERTICAL ? off : 0);
            layoutDecorated(v, l, t, l + itemW, t + itemH);
            if (postLayoutListener != null) {
                ItemTransformation tr = postLayoutListener.transformChild(v, diff, orientation);
                v.setScaleX(tr.scaleX); v.setScaleY(tr.scaleY); v.setTranslationX(tr.translationX); v.setTranslationY(tr.translationY);
            }
        }
        List<RecyclerView.ViewHolder> scrap = new ArrayList<>(recycler.getScrapList());
        for (RecyclerView.ViewHolder h : scrap) recycler.recycleView(h.itemView);
        if (center != centerItem) {
            centerItem = center;
            for (OnCenterItemSelectionListener l : new ArrayList<>(listeners)) l.onCenterItemChanged(center);
        }
    }

    private int scrollBy(int d, RecyclerView.Recycler recycler) {
        int target = Math.max(0, Math.min(scroll + d, (itemCount - 1) * step()));
        int moved = target - scroll;
        scroll = target;
        fill(recycler);
        return moved;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) { return scrollBy(dx, recycler); }
    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) { return scrollBy(dy, recycler); }

    @Override
    public void scrollToPosition(int position) { pending = Math.max(0, position); requestLayout(); }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        int d = Math.max(0, Math.min(position, itemCount - 1)) * step() - scroll;
        if (orientation == VERTICAL) recyclerView.smoothScrollBy(0, d); else recyclerView.smoothScrollBy(d, 0);
    }
}
