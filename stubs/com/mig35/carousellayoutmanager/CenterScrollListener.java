// Stand-in for CarouselLayoutManager's CenterScrollListener (not served here): when a fling or drag
// ends, the nearest item is scrolled to the centre.
package com.mig35.carousellayoutmanager;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

public class CenterScrollListener extends RecyclerView.OnScrollListener {
    private boolean autoSet = true;

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (!(lm instanceof CarouselLayoutManager)) { autoSet = true; return; }
        CarouselLayoutManager carousel = (CarouselLayoutManager) lm;
        if (!autoSet && newState == RecyclerView.SCROLL_STATE_IDLE) {
            View center = carousel.findViewByPosition(carousel.getCenterItemPosition());
            int d = center == null ? 0 : carousel.getOffsetForCurrentView(center);
            if (d != 0) {
                if (carousel.getOrientation() == CarouselLayoutManager.VERTICAL) recyclerView.smoothScrollBy(0, d); else recyclerView.smoothScrollBy(d, 0);
            }
            autoSet = true;
        }
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) autoSet = false;
    }
}
