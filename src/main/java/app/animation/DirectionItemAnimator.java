package app.animation;

import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Item animator whose added rows slide in from the left (direction 1) or the right (direction 2)
 * while fading in, one after another.
 */
public class DirectionItemAnimator extends DefaultItemAnimator {
    public final int direction;

    public DirectionItemAnimator(int direction) {
        this.direction = direction;
    }

    @Override
    public boolean animateAdd(final RecyclerView.ViewHolder holder) {
        View view = holder.itemView;
        int width = view.getRootView().getWidth();
        view.animate().cancel();
        view.setTranslationX(direction == 1 ? -width : width);
        view.setAlpha(0f);
        dispatchAddStarting(holder);
        view.animate().translationX(0f).alpha(1f).setDuration(getAddDuration())
                .setStartDelay(Math.max(0, holder.getLayoutPosition()) * 40L)
                .withEndAction(() -> dispatchAddFinished(holder)).start();
        return false;
    }
}
