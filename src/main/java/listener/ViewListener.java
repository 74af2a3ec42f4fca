/*
 * Declares a single callback that receives a RecyclerView recycler and its current state.
 */
package listener;

import androidx.recyclerview.widget.RecyclerView;

public interface ViewListener {
    void onViewRecycled(RecyclerView.Recycler recycler, RecyclerView.State state);
}
