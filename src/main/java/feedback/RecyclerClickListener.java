/*
 * Turns raw touches on a RecyclerView into press and release callbacks keyed by adapter position.
 * The score scale uses it, so a finger sliding across the items reports each item it passes.
 */
package feedback;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerClickListener implements RecyclerView.OnItemTouchListener {

    public interface ItemSelectionListener {
        void onItemPressed(int index);
        void onItemReleased(int index);
    }

    public ItemSelectionListener listener;
    /**
     * Adapter position of the item last reported under the finger, or -1 when none.
     */
    public int pressedPosition = -1;

    public RecyclerClickListener(ItemSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        // Intercepting every gesture means the item views never receive touches themselves.
        return true;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        View childView = rv.findChildViewUnder(e.getX(), e.getY());

        if (listener != null) {
            if (childView != null) {
                pressedPosition = rv.getChildAdapterPosition(childView);

                // A move over an item reports a press. Any other action over an item, such as
                // down, up or cancel, reports a release and clears the position. Moving off all
                // items releases the last pressed one.
                if (e.getAction() == MotionEvent.ACTION_MOVE)
                    listener.onItemPressed(pressedPosition);
                else {
                    listener.onItemReleased(pressedPosition);
                    pressedPosition = -1;
                }

            } else if (pressedPosition != -1) {
                listener.onItemReleased(pressedPosition);
                pressedPosition = -1;
            }
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

}
