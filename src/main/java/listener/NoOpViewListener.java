/*
 * Implements ViewListener by ignoring every recycle notification, so it can fill a slot that
 * requires a listener.
 */
package listener;

import androidx.recyclerview.widget.RecyclerView;

public class NoOpViewListener implements ViewListener {
    @Override
    public void onViewRecycled(RecyclerView.Recycler recycler, RecyclerView.State state) {

    }
}
