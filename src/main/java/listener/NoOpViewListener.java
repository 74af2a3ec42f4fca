package listener;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Listener that ignores every recycle event.
 */
public class NoOpViewListener implements ViewListener {
    @Override
    public void onViewRecycled(RecyclerView.w_2 viewholder, RecyclerView.b0_2 state) {

    }
}
