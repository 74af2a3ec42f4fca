/*
 * Lets list items be reordered by long-press drag and forwards the start and end of a drag to
 * holders that implement DragStateListener. onMove limits which view types may swap and asks the
 * adapter to move the item. Swiping is not started by touch, and swipe offsets are not drawn.
 */
package review;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import app.adapters2.WordListAdapter;

public class ReviewItemTouchCallback extends ItemTouchHelper.Callback {

    public final WordListAdapter adapter;

    public ReviewItemTouchCallback(WordListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Type 1 moves only among type 1, while types 2 and 3 move freely among each other.
        // Example: a type 2 item dragged over a type 3 item moves, but over a type 1 item it stays
        // put and onMove returns false.
        boolean canMove =
                (source.getItemViewType() == 1 && target.getItemViewType() == 1)
                        || (source.getItemViewType() == 2 && target.getItemViewType() == 2)
                        || (source.getItemViewType() == 3 && target.getItemViewType() == 3)
                        || (source.getItemViewType() == 2 && target.getItemViewType() == 3)
                        || (source.getItemViewType() == 3 && target.getItemViewType() == 2);

        if (canMove) {
            adapter.moveItem(source.getBindingAdapterPosition(), target.getBindingAdapterPosition());
            return true;
        }

        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Action state 1 is ItemTouchHelper.ACTION_STATE_SWIPE, so swipe offsets are skipped while
        // drag offsets are still drawn.
        if (actionState != 1) {
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // State 0 is ACTION_STATE_IDLE; any other state tells the holder it was picked up before
        // the default handling runs.
        if (actionState != 0 && (viewHolder instanceof DragStateListener)) {
            ((DragStateListener) viewHolder).onItemSelected(viewHolder);
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        if (viewHolder instanceof DragStateListener) {
            ((DragStateListener) viewHolder).onItemCleared(viewHolder);
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Grids allow drags in all four directions (15 = UP|DOWN|LEFT|RIGHT) and no swipe. Other
        // layouts allow vertical drags (3 = UP|DOWN) and declare START|END swipe flags (48), which
        // touch never starts because isItemViewSwipeEnabled returns false.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            return ItemTouchHelper.Callback.makeMovementFlags(15, 0);
        } else {
            return ItemTouchHelper.Callback.makeMovementFlags(3, 48);
        }
    }
}
