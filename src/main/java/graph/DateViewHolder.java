/*
 * Holds the views of one graph column, looked up once when the holder is created so that binding a
 * recycled column does not search the view tree again.
 */
package graph;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.ViewIds;

/**
 * One column of the progress graph: the bar, its count, label, note and date, and the mark shown
 * on the selected column.
 */
public class DateViewHolder extends RecyclerView.ViewHolder {
    public final View bar;
    public final TextView countText;
    public final TextView labelText;
    public final TextView noteText;
    public final TextView dateText;
    public final View selectionIndicator;

    public DateViewHolder(View itemView) {
        super(itemView);
        // Any id missing from the item layout leaves its field null, because findViewById returns
        // null when nothing matches.
        bar = itemView.findViewById(ViewIds.graphBar);
        countText = itemView.findViewById(ViewIds.graphCount);
        labelText = itemView.findViewById(ViewIds.graphLabel);
        noteText = itemView.findViewById(ViewIds.graphNote);
        dateText = itemView.findViewById(ViewIds.graphDate);
        selectionIndicator = itemView.findViewById(ViewIds.graphSelection);
    }

    /**
     * The getters return the same views as the public final fields.
     */
    public View getBar() {
        return bar;
    }

    public TextView getCountText() {
        return countText;
    }

    public TextView getLabelText() {
        return labelText;
    }

    public TextView getNoteText() {
        return noteText;
    }

    public TextView getDateText() {
        return dateText;
    }

    public View getSelectionIndicator() {
        return selectionIndicator;
    }
}
