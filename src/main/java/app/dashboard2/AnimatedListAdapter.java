/*
 * Shows a list of expandable rows whose body height is measured after layout and then either
 * collapsed to 1 pixel or left at wrap-content, depending on the item's status. Binding fills the
 * header, icon, status badge, divider and four values, then waits for a global layout pass to
 * record the body height, set the starting height and fade the row in with a delay that grows with
 * position. Tapping the header of a status-1 row animates its body between 1 and the recorded
 * height. Header taps on other statuses, and taps on the details button, go to an optional
 * listener through the lazily created ListenerHolder.
 */
package app.dashboard2;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import achievements.AlphaTouchListener;
import app.model.ExpandableItem;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

public class AnimatedListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final Context context;
    /**
     * Read by position in getItemCount and bindItem; the adapter itself never adds or removes
     * entries.
     */
    public final ArrayList<ExpandableItem> items;
    public final LayoutInflater inflater;

    /**
     * Shared by all rows: it holds the body height of whichever row was laid out most recently;
     * the toggle animation expands each row to its own measured body height.
     */
    public int expandedHeight = 0;
    /**
     * Null until setOnItemActionListener or getOrCreateListenerHolder runs; the touch callbacks
     * check both it and its listener at tap time, so taps made while no listener is set are
     * ignored.
     */
    public ListenerHolder listenerHolder;

    public AnimatedListAdapter(Context context, ArrayList<ExpandableItem> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        getOrCreateListenerHolder().setListener(listener);
    }

    /**
     * Creates the holder on the first call and returns that same instance afterwards, so a later
     * setOnItemActionListener replaces only the listener inside it.
     */
    public final ListenerHolder getOrCreateListenerHolder(){
        if (listenerHolder!=null)
            return listenerHolder;

        listenerHolder = new ListenerHolder();
        return listenerHolder;
    }

    /**
     * Because callbacks built during binding read the listener through this holder when a tap
     * happens, a listener set after a row was bound still receives that row's events.
     */
    public static class ListenerHolder {
        public OnItemActionListener listener;

        private OnItemActionListener getListener(){
            return listener;
        }

        private void setListener(OnItemActionListener listener){
            this.listener=listener;
        }
    }

    /**
     * Both methods are called with the item's id field as the argument.
     */
    public interface OnItemActionListener {
        void onExpand(int index);

        void onCollapse(int index);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position as the view type gives every position its own type, so a recycled
        // holder is only reused for the same position; onCreateViewHolder ignores the type and
        // inflates the same layout.
        return position;
    }

    /**
     * Called by system when new data is available
     * of the view holder will be attached to the item view
     * of the view holder based on the arraylist at its
     * position
     *
     * @param holder   the view holder
     * @param position the position of the holder object in arraylist
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ItemViewHolder instances.
        bindItem((ItemViewHolder) holder, position);
    }

    public void bindItem(@NonNull final ItemViewHolder holder, final int position) {
        // The item is looked up by the holder's binding position; the position parameter is never
        // read.
        final int adapterPosition = holder.getBindingAdapterPosition();
        final ExpandableItem item = items.get(adapterPosition);

        // The row starts fully transparent and becomes visible only through the delayed fade
        // posted after layout.
        holder.itemView.setAlpha(0);
        holder.backgroundView.setBackgroundColor(ContextCompat.getColor(context, item.colorRes));
        holder.titleView.setText(item.title);
        holder.subtitleView.setText(item.subtitle);
        holder.iconView.setImageResource(item.iconRes);
        // Status 1 gets the expandable icon, status 3 the locked icon, and any other value the
        // default icon.
        holder.badgeView.setImageResource(item.status == 1 ? ResourceIds.statusIconExpandable : item.status == 3 ? ResourceIds.statusIconLocked : ResourceIds.statusIconDefault);
        // Only the last row hides its divider.
        holder.divider.setVisibility(adapterPosition == items.size() - 1 ? View.GONE : View.VISIBLE);
        // The values array needs at least four entries; a shorter one throws here.
        holder.valueOne.setText(String.valueOf(item.values[0]));
        holder.valueTwo.setText(String.valueOf(item.values[1]));
        holder.valueThree.setText(String.valueOf(item.values[2]));
        holder.valueFour.setText(String.valueOf(item.values[3]));

        // The body's height is only known after measurement, so sizing and the fade-in wait for
        // the next global layout pass.
        holder.bodyView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the work runs once per bind; left in place, every later layout
                // pass would re-measure and reset the body height.
                holder.bodyView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Measured before the height is changed below, so it captures the full body height
                // that the expand animation later grows to.
                holder.bodyHeight = holder.bodyView.getMeasuredHeight();
                expandedHeight = holder.bodyHeight;
                final ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) holder.bodyView.getLayoutParams();
                // Status-1 rows start collapsed at 1 pixel rather than 0, which is what lets the
                // header tap use startHeight > 1 to tell an open body from a closed one; other
                // rows show their whole body.
                params.height = item.status == 1 ? 1 : ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.bodyView.setLayoutParams(params);
                // Collapsible rows get a header background at 60% opacity.
                holder.backgroundView.setAlpha(item.status == 1 ? 0.6f : 1);

                // Staggers the fade-in by position: row 0 starts at once and row 3 after 300 ms,
                // and each fade lasts 150 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        holder.itemView.animate().alpha(1).setDuration(150).start();
                    }
                }, 100 * adapterPosition);
            }
        });

        // The details button only reports a collapse to the listener; it does not animate the body
        // itself.
        AlphaTouchListener listener = new AlphaTouchListener(holder.expandArea, true);
        listener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                if(listenerHolder!=null && listenerHolder.getListener()!=null){
                    listenerHolder.getListener().onCollapse(item.id);
                }
                return false;
            }
        });

        AlphaTouchListener alphaListener = new AlphaTouchListener(holder.headerView, true);
        alphaListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                // Only status-1 rows animate in place; for any other status the tap is reported to
                // the listener as an expand request.
                if (item.status == 1) {
                    // Reading the height at tap time, rather than a stored flag, is how the row
                    // tells whether the body is currently open.
                    final int startHeight = holder.bodyView.getMeasuredHeight();
                    final ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) holder.bodyView.getLayoutParams();
                    // An open body shrinks to 1 and a collapsed one grows to its own measured height.
                    ValueAnimator animation = ValueAnimator.ofInt(startHeight, startHeight > 1 ? 1 : holder.bodyHeight);

                    animation.setDuration(250);
                    animation.setInterpolator(new DecelerateInterpolator());
                    animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {

                            int resultHeight = (Integer) animation.getAnimatedValue();
                            // Alpha follows the height ratio, for example 150/300 gives 0.5; an
                            // measured height of 0 would divide by zero and give infinite or NaN.
                            float resultAlpha = (float) resultHeight / holder.bodyHeight;
                            // Setting the layout params on every frame triggers a new layout pass,
                            // so the body's height follows the animated value.
                            params.height = resultHeight;
                            holder.bodyView.setLayoutParams(params);
                            holder.bodyView.setAlpha(resultAlpha);
                        }
                    });

                    animation.start();

                    // The icon pulses: it scales up to 1.1 after 200 ms over 120 ms, and the
                    // runnable posted for 300 ms scales it back over another 120 ms.
                    holder.iconView.animate().scaleX(1.1f).scaleY(1.1f).setStartDelay(200).setDuration(120).start();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            holder.iconView.animate().scaleX(1).scaleY(1).setDuration(120).start();
                        }
                    }, 300);
                } else {
                    if(listenerHolder!=null && listenerHolder.getListener()!=null){
                        listenerHolder.getListener().onExpand(item.id);
                    }
                }
                return false;
            }
        });
    }

    /**
     * Called by system as shaped viewholder is needed
     * a view holder object is created of same shape of
     * arraylist
     *
     * @param viewGroup the view group
     * @return ViewHolder object
     */
    @Override
    public @NonNull
    ItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // viewType is not used; every row inflates the same layout.
        return new ItemViewHolder(inflater.inflate(ResourceIdsMain.expandableItem, viewGroup, false));
    }

    /**
     * bodyHeight belongs to one row: the layout listener in bindItem sets it, and it stays 0 until
     * the first layout pass after binding.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        public View headerView;
        public View backgroundView;
        public TextViewCustom titleView;
        public TextViewCustom subtitleView;
        public View bodyView;
        public View expandArea;
        public ImageView iconView;
        public ImageView badgeView;
        public View divider;
        public TextViewCustom valueOne;
        public TextViewCustom valueTwo;
        public TextViewCustom valueThree;
        public TextViewCustom valueFour;
        public int bodyHeight = 0;

        public ItemViewHolder(@NonNull View view) {
            super(view);

            headerView = view.findViewById(ViewIds.headerLayout);
            backgroundView = view.findViewById(ViewIds.headerBackground);
            titleView = view.findViewById(ViewIds.titleText);
            subtitleView = view.findViewById(ViewIds.subtitleText);
            bodyView = view.findViewById(ViewIds.detailsLayout);
            expandArea = view.findViewById(ViewIds.detailsButton);
            iconView = view.findViewById(ViewIds.itemIcon);
            badgeView = view.findViewById(ViewIds.statusIcon);
            divider = view.findViewById(ViewIds.dividerLine);
            valueOne = view.findViewById(ViewIds.firstValueText);
            valueTwo = view.findViewById(ViewIds.secondValueText);
            valueThree = view.findViewById(ViewIds.thirdValueText);
            valueFour = view.findViewById(ViewIds.fourthValueText);
        }
    }
}
