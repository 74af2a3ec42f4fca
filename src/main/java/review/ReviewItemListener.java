/*
 * A single callback for reacting once a view holder has been bound.
 */
package review;

import androidx.recyclerview.widget.RecyclerView;

public interface ReviewItemListener {
    void onItemBound(RecyclerView.ViewHolder viewHolder);
}
