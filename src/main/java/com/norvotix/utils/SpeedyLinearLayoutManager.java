/*
 * LinearLayoutManager whose smooth scrolls use a LinearSmoothScroller with its own timing. The
 * scroll direction comes from this manager's computeScrollVectorForPosition. The time for a scroll
 * is the distance in pixels divided by 100.
 */
package com.norvotix.utils;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class SpeedyLinearLayoutManager extends LinearLayoutManager {

    /**
     * Both constructors pass straight to LinearLayoutManager; the attribute form lets RecyclerView
     * create the manager from layout XML.
     */
    public SpeedyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public SpeedyLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int position) {
        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(
                recyclerView.getContext()) {

            //This controls the direction in which smoothScroll looks for your view
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return SpeedyLinearLayoutManager.this
                        .computeScrollVectorForPosition(targetPosition);
            }

            //This returns the milliseconds it takes to scroll one pixel.
            @Override
            public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return 100f;
            }

            @Override
            public int calculateTimeForScrolling(int dx) {
                // Integer truncation applies here: a 1000 px scroll gets 10 ms, and any distance
                // under 100 px gets 0 ms.
                return (int)(dx / 100f);
            }
        };

        // The target must be set before startSmoothScroll, which then drives the scroller toward
        // that adapter position.
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
