/*
 * Binds ExpandItem rows into a RecyclerView and animates the height of each row's indicator.
 * bindItem sets the row's fixed width, color bar, title, end marker and indicator drawable. It
 * then calls animateHeight to move the indicator from the item's progress fraction to its height
 * fraction of maxHeight. A map from each view to its running animator is shared between calls.
 * When a recycled view is rebound, its older animation is cancelled before a new one starts, and
 * the cancelled animation's end callback does nothing.
 */
package expandlist;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;

import java.util.ArrayList;
import java.util.HashMap;

public class ExpandAdapter extends RecyclerView.Adapter {

    public Context context;
    public LayoutInflater inflater;

    /**
     * Raw list; every element must be an ExpandItem, since bindItem casts each one.
     */
    public ArrayList items;

    public int itemWidth;
    public int maxHeight;

    private final HashMap<View, ValueAnimator> heightAnimators = new HashMap<>();

    public ExpandAdapter(Context context, ArrayList items, int itemWidth) {
        this.context = context;
        this.items = items;

        inflater = LayoutInflater.from(context);
        this.itemWidth = itemWidth;

        // Indicator heights are fractions of 80% of this dimension; for example, a 200 px
        // dimension gives maxHeight 160, so a fraction of 0.5 means 80 px.
        maxHeight = (int) (context.getResources().getDimensionPixelSize(DimenRes.itemMaxHeight) * 0.8f);
    }

    // Sets the view's height from start to stop, both given as fractions of maxHeight
    public final void animateHeight(View view, float start, float stop) {


        // Removing the entry before cancelling matters: cancel still fires onAnimationEnd, and
        // with the entry gone that callback sees a mismatch and returns without touching the view.
        ValueAnimator previous = heightAnimators.remove(view);
        if (previous != null) {
            previous.cancel();
        }

        final int targetHeight = (int) (maxHeight * stop);

        // The view is shown up front so that expanding a previously collapsed, invisible view is
        // seen; only the end of a collapse to 0 hides it again.
        view.setVisibility(View.VISIBLE);

        // This is an exact float comparison: equal fractions skip the animator and set the final
        // height at once.
        if(start != stop) {

            ValueAnimator heightAnimator = ValueAnimator.ofInt((int) (maxHeight * start), targetHeight);

            heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (int) animation.getAnimatedValue();

                    // The view's parent must be a ConstraintLayout or this cast throws;
                    // setLayoutParams is what makes the new height relayout the view.
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
                    layoutParams.height = value;
                    view.setLayoutParams(layoutParams);

                }
            });

            heightAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) { }

                @Override
                public void onAnimationEnd(Animator animation) {

                    if (heightAnimators.get(view) != animation) {
                        return;
                    }
                    heightAnimators.remove(view);

                    // A collapse to 0 ends invisible; any other stop pins the height to
                    // targetHeight.
                    if (stop == 0f) {
                        view.setVisibility(View.INVISIBLE);
                    } else {
                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
                        layoutParams.height = targetHeight;
                        view.setLayoutParams(layoutParams);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) { }

                @Override
                public void onAnimationRepeat(Animator animation) { }
            });

            heightAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            heightAnimator.setDuration(300);

            // The animator is registered before start so that the end callback's identity check
            // finds it.
            heightAnimators.put(view, heightAnimator);
            heightAnimator.start();
        }
        else {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
            layoutParams.height = targetHeight;
            view.setLayoutParams(layoutParams);
        }
    }


    public void bindItem(ExpandItemHolder holder, int position) {

        // The item is looked up by getBindingAdapterPosition, not by the position argument.
        final ExpandItem item = (ExpandItem) items.get(holder.getBindingAdapterPosition());

        // Every row gets the width passed to the constructor; the cast holds only when itemLayout
        // is the row's root view.
        RecyclerView.LayoutParams rowParams = (RecyclerView.LayoutParams) holder.itemLayout.getLayoutParams();
        rowParams.width = itemWidth;
        holder.itemLayout.setLayoutParams(rowParams);

        holder.colorBar.setBackgroundColor(ContextCompat.getColor(context, (item.isHighlighted() ? ColorRes.highlightedColor : ColorRes.normalColor )));

        holder.titleView.setText(item.getTitle());

        // Only the last row shows the tail marker; INVISIBLE keeps its space in the other rows.
        holder.tailMarker.setVisibility((holder.getBindingAdapterPosition() == (items.size() - 1)) ? View.VISIBLE : View.INVISIBLE);

        holder.indicator.setBackground(ContextCompat.getDrawable(context, (item.isSelected() ? ResourceIds.selectedIndicator : ResourceIds.unselectedIndicator)));


        // Animates from progress to height; with progress at its default of 0, the indicator grows
        // from zero on each bind.
        this.animateHeight(holder.indicator, item.getProgress(), item.getHeight());
    }

    @Override
    public ExpandItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies the
        // layout params.
        View v = inflater.inflate(ResourceIdsMain.itemExpand, parent, false);

        return new ExpandItemHolder(v);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ExpandItemHolder) holder, position);
    }
}
