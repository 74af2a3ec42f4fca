/*
 * Callbacks a view holder can implement to react when a drag selects it and when the drag releases
 * it.
 */
package review;

import androidx.recyclerview.widget.RecyclerView;

public interface DragStateListener {
    void onItemSelected(RecyclerView.ViewHolder viewHolder);
    void onItemCleared(RecyclerView.ViewHolder viewHolder);
}
