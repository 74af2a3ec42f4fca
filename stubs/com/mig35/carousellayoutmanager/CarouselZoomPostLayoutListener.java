// Stand-in for CarouselLayoutManager's CarouselZoomPostLayoutListener (not served here): items shrink
// with their distance from the center and slide toward it to close the gap.
package com.mig35.carousellayoutmanager;

import android.view.View;

public class CarouselZoomPostLayoutListener implements CarouselLayoutManager.PostLayoutListener {
    private final float scaleMultiplier;

    public CarouselZoomPostLayoutListener() { this(0.17f); }
    public CarouselZoomPostLayoutListener(float scaleMultiplier) { this.scaleMultiplier = scaleMultiplier; }

    @Override
    public ItemTransformation transformChild(View child, float itemPositionToCenterDiff, int orientation) {
        float scale = 1f - scaleMultiplier * Math.abs(itemPositionToCenterDiff);
        if (scale < 0f) scale = 0f;
        float shift = Math.signum(itemPositionToCenterDiff) * (1f - scale) / 2f;
        if (orientation == CarouselLayoutManager.VERTICAL) return new ItemTransformation(scale, scale, 0, -shift * child.getMeasuredHeight());
        return new ItemTransformation(scale, scale, -shift * child.getMeasuredWidth(), 0);
    }
}
