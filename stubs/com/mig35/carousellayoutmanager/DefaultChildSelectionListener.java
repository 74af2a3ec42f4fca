// Stand-in for CarouselLayoutManager's DefaultChildSelectionListener (not served here): a tap on the
// centred item goes to the listener, a tap on another item scrolls that item to the centre.
package com.mig35.carousellayoutmanager;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

public class DefaultChildSelectionListener implements RecyclerView.OnChildAttachStateChangeListener {
    public interface OnCenterItemClickListener { void onCenterItemClicked(RecyclerView recyclerView, CarouselLayoutManager carouselLayoutManager, View v); }

    private final OnCenterItemClickListener listener;
    private final RecyclerView recyclerView;
    private final CarouselLayoutManager layoutManager;
    private final View.OnClickListener click;

    private DefaultChildSelectionListener(OnCenterItemClickListener listener, RecyclerView recyclerView, CarouselLayoutManager layoutManager) {
        this.listener = listener; this.recyclerView = recyclerView; this.layoutManager = layoutManager;
        click = v -> {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
            int position = holder.getAdapterPosition();
            if (position == layoutManager.getCenterItemPosition()) listener.onCenterItemClicked(recyclerView, layoutManager, v);
            else recyclerView.smoothScrollToPosition(position);
        };
        recyclerView.addOnChildAttachStateChangeListener(this);
    }

    public static DefaultChildSelectionListener initCenterItemListener(OnCenterItemClickListener listener, RecyclerView recyclerView, CarouselLayoutManager layoutManager) {
        return new DefaultChildSelectionListener(listener, recyclerView, layoutManager);
    }

    @Override
    public void onChildViewAttachedToWindow(View view) { view.setOnClickListener(click); }

    @Override
    public void onChildViewDetachedFromWindow(View view) { view.setOnClickListener(null); }
}
