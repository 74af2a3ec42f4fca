package com.norvotix.widgets.graphGoal;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import expandlist.ExpandAdapter;
import expandlist.ExpandItem;

/** The week goal bar graph: one bar per day, side by side across the full width. */
public class GoalGraphView extends RecyclerView {
    public ArrayList<ExpandItem> items = new ArrayList<>();

    public GoalGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, HORIZONTAL, false));
    }

    public void setItems(ArrayList<ExpandItem> items) {
        this.items = items;
        // Bars are sized once the view has its width.
        post(() -> setAdapter(new ExpandAdapter(getContext(), this.items, this.items.isEmpty() ? 0 : getWidth() / this.items.size())));
    }
}
