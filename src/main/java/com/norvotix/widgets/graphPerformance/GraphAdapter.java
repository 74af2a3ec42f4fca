/*
 * Binds GraphPoint items to DateViewHolder rows of a RecyclerView. Each row shows a bar, a count,
 * a label, a note and a date label, and one row is marked as selected. updateItems diffs a copy of
 * the old list against the new one, dispatches the changes and then starts one shared 0-to-1
 * progress animator. Rebinds caused by the diff hook their bar height animations onto that
 * animator, and barTokens lets only the newest bind of a bar move it. A click moves
 * selectedPosition, rebinds the old and new rows and reports the position to the registered
 * ItemFilter.
 */
package com.norvotix.widgets.graphPerformance;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.history.ProgressDiffCallback;
import app.model.MeasurementRecord;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;

import com.norvotix.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import graph.DateViewHolder;
import graph.GraphPoint;

public class GraphAdapter extends RecyclerView.Adapter<DateViewHolder> {

    //used to get resources
    private Context context;

    /**
     * Chooses which singular/plural string pair getLabel uses; values 0 to 3 are handled, and any
     * other value gives an empty label.
     */
    private int labelType;
    /**
     * Target width in pixels for every row; each bind animates the row's width toward it.
     */
    private int itemWidth;
    /**
     * When 2, date labels use the year pattern; any other value uses the short month name.
     */
    private int dateStyle;
    private LayoutInflater inflater;

    /**
     * The adapter's own list: the constructor and updateItems copy elements into it, so later
     * changes to the caller's list are not seen.
     */
    private ArrayList<GraphPoint> items = new ArrayList<>();

    //interface for listen clicks
    private ClickListenerHolder listenerHolder;

    //current highlight item position
    private int selectedPosition = -1;

    /**
     * One animator shared by all bars that animate after the same update; it is replaced each time
     * startProgressAnimation runs.
     */
    private ValueAnimator progressAnimator;

    // Token of the latest animated bind of each bar. Listeners from older binds leave the bar alone.
    private final Map<View, Object> barTokens = new WeakHashMap<>();

    /**
     * The last item starts out selected, so an empty list leaves selectedPosition at -1.
     */
    public GraphAdapter(Context context, int labelType, ArrayList<GraphPoint> items, int dateStyle, int width) {
        this.context = context;
        this.labelType = labelType;
        this.items.addAll(items);
        this.dateStyle = dateStyle;
        this.itemWidth = width;
        if (selectedPosition == -1) {
            selectedPosition = items.size() - 1;
        }
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public DateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = inflater.inflate(ResourceIdsMain.item_graph_performance, parent, false);
        return new DateViewHolder(v);
    }

    /**
     * If the previous animator is still running, cancelling it fires onAnimationCancel and
     * onAnimationEnd on its listeners, so bars it still owns snap to their targets before the new
     * 500 ms run begins.
     */
    private void startProgressAnimation() {
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }

        progressAnimator = ValueAnimator.ofFloat(0, 1);
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        progressAnimator.setDuration(500); // 0.5 seconds
        progressAnimator.start();
    }

    @Override
    public void onBindViewHolder(@NonNull DateViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Partial rebinds carry a Bundle as their first payload; a GraphPoint stored under
        // "newData" is bound in place of the stored item, and if it is absent the code falls back
        // to items.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            Bundle bundle = (Bundle) payloads.get(0);
            GraphPoint newPoint = (GraphPoint) bundle.getSerializable("newData");

            if (newPoint == null) {
                newPoint = items.get(position);
            }

            bindItem(holder, newPoint, position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull DateViewHolder holder, final int position) {
        GraphPoint item = items.get(position);
        bindItem(holder, item, position);
    }

    /**
     * Runs for full and partial binds alike, so every part of the recycled holder is reset here,
     * including the click listener and the selection indicator.
     */
    private void bindItem(@NonNull DateViewHolder holder, GraphPoint item, final int position) {
        MeasurementRecord measurement = item.getRecord();
        // Width animates from whatever the recycled view last had; a fresh view reports 0 and gets
        // the target width at once.
        animateWidth(holder.itemView, holder.itemView.getWidth(), itemWidth, position);

        // Dropping the bar's token first stops any listener left from an earlier bind of this view
        // from touching it, whichever branch follows.
        barTokens.remove(holder.getBar());
        // Only bars with a positive count and a positive height animate. Otherwise the bar is
        // flattened: 0 px when the note contains "...", else 1 dp.
        if (measurement.count > 0 && item.getBarHeight() > 0) {
            if (item.getPreviousBarHeight() != item.getBarHeight()) {
                animateHeight(holder.getBar(), item.getPreviousBarHeight(), item.getBarHeight(), position);
            } else {
                setViewHeight(holder.getBar(), item.getBarHeight());
            }
        } else {
            int goal = item.getRecord().note.contains("...") ? 0 : AppUtils.dpToPx(1);
            setViewHeight(holder.getBar(), goal);
        }

        holder.getNoteText().setText(item.getRecord().note);
        holder.getDateText().setText(formatDateLabel(item.getRecord(), position));

        // The listener reads the holder's current adapter position. Rebinding both the old and the
        // new position moves the indicator.
        holder.itemView.setOnClickListener(view -> {
            int clicked = holder.getAdapterPosition();
            if (clicked == RecyclerView.NO_POSITION) {
                return;
            }
            int last = selectedPosition;
            selectedPosition = clicked;

            notifyItemChanged(last);
            notifyItemChanged(selectedPosition);

            // The boolean the listener returns is not read here.
            if (listenerHolder != null) {
                listenerHolder.listener.onPositionSelected(selectedPosition);
            }
        });

        // Only the row equal to selectedPosition shows its indicator; every other recycled row
        // must hide it explicitly.
        holder.getSelectionIndicator().setVisibility(position != selectedPosition ? View.INVISIBLE : View.VISIBLE);

        holder.getCountText().setText(String.valueOf(item.getRecord().count));
        holder.getLabelText().setText(getLabel(item.getRecord().count));
    }

    /**
     * Sets v2 directly when no progress animator has started, when the bar starts from 0 or when
     * the heights already match.
     */
    private void animateHeight(View view, int v1, int v2, int position) {
        if (progressAnimator == null || !progressAnimator.isStarted() || v1 == 0 || v1 == v2) {
            setViewHeight(view, v2);
            return;
        }
        // height follows the shared progress animator started in startProgressAnimation
        final Object token = new Object();
        // Each call gets a fresh token; a later bind of the same view replaces or removes it,
        // which silences this call's listeners.
        barTokens.put(view, token);
        progressAnimator.addUpdateListener(animation -> {
            if (barTokens.get(view) != token) {
                return;
            }
            float progress = (float) animation.getAnimatedValue();

            // Linear interpolation: for v1 = 40, v2 = 100 at progress 0.25, delta is 60 and the
            // height is 55; for v1 = 100, v2 = 40 it is 85.
            int delta = Math.max(v1, v2) - Math.min(v1, v2);

            int newHeight = (int) (v1 < v2 ? v1 + (delta * progress) : v1 - (delta * progress));
            setViewHeight(view, newHeight);
        });

        // Cancel or end pins the bar to v2 so an interrupted run does not leave it midway, but
        // only while this bind still owns the bar.
        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                if (barTokens.get(view) == token) {
                    setViewHeight(view, v2);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (barTokens.get(view) == token) {
                    setViewHeight(view, v2);
                }
            }
        });
    }

    /**
     * Casts to LinearLayout.LayoutParams, so the view passed in must sit inside a LinearLayout.
     */
    private void setViewHeight(View view, int newHeight) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.height = newHeight;
        view.setLayoutParams(params);
    }

    /**
     * A fromWidth of 0 means the view has not been laid out yet; that case and an unchanged width
     * are set at once. Otherwise, for example 120 to 80 px, a 300 ms linear animator updates the
     * row's RecyclerView.LayoutParams each frame.
     */
    private void animateWidth(View view, int fromWidth, int targetWidth, int position) {
        if (fromWidth == 0 || fromWidth == targetWidth) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            params.width = targetWidth;
            view.setLayoutParams(params);
            return;
        }

        ValueAnimator animator = ValueAnimator.ofInt(fromWidth, targetWidth);
        animator.addUpdateListener(animation -> {
            int value = (int) animation.getAnimatedValue();
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            params.width = value;
            view.setLayoutParams(params);
        });
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Sets new width to graph item
     * @param w new width
     */
    public void setItemWidth(int w){
        // notifyDataSetChanged rebinds every visible row, and each bind animates from its current
        // width to w.
        this.itemWidth = w;
        notifyDataSetChanged();
    }

    /**
     * Returns current string that need to show under level count
     * @param count current level count
     * @return could be empty string or word depending on level count
     */
    private String getLabel(int count){
        // Each labelType picks a resource pair, singular when count is exactly 1 and plural
        // otherwise, 0 included; the format argument is an empty string, and trim strips
        // whitespace around the result.
        switch (labelType){
            case 0: {
                return (context.getResources().getString(count == 1 ? ResourceIds2.graph_label_first_single : ResourceIds2.graph_label_first_plural, "")).trim();
            }
            case 1: {
                return (context.getResources().getString(count == 1 ? ResourceIds2.graph_label_second_single : ResourceIds2.graph_label_second_plural, "")).trim();
            }
            case 2: {
                return (context.getResources().getString(count == 1 ? ResourceIds2.graph_label_third_single : ResourceIds2.graph_label_third_plural, "")).trim();
            }
            case 3: {
                return (context.getResources().getString(count == 1 ? ResourceIds2.graph_label_fourth_single : ResourceIds2.graph_label_fourth_plural, "")).trim();
            }
        }

        return "";
    }

    /**
     * Creates or gets listener holder
     * @return listener holder
     */
    public ClickListenerHolder ensureListenerHolder() {
        if (listenerHolder != null) {
            return listenerHolder;
        }
        // Created once and reused, so setSelectionListener replaces only the listener inside it.
        listenerHolder = new ClickListenerHolder();
        return listenerHolder;
    }

    /**
     * Sets selection listener
     *
     * @param listener new listener to be set
     */
    public void setSelectionListener(ItemFilter listener) {
        ensureListenerHolder().listener = listener;
    }

    /**
     * Sets new items
     * @param newData new items to be set
     */
    public void updateItems(ArrayList<GraphPoint> newData){
        // The old list is copied before items is cleared, because the callback must compare
        // against the previous contents.
        ProgressDiffCallback diffCallback = new ProgressDiffCallback(new ArrayList<>(items), newData);
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);


        items.clear();
        items.addAll(newData);

        // Dispatching after the swap means rebinds read the new items. Those rebinds run on a
        // later layout pass, after the animator below has started, so animateHeight can attach
        // bars to it.
        diffResult.dispatchUpdatesTo(this);
        startProgressAnimation();
    }

    /**
     * Determines when and how to show label with given date
     * @param today current date object
     * @param pos current date position in list
     * @return empty text or the same value or month depending on connection with other data.
     */
    private String formatDateLabel(MeasurementRecord today, int pos) {
        // A record without a date gets no label.
        if (today.date == null) return "";
        String dateFormat;
        if(dateStyle == 2) {
            dateFormat = "yyyy";
        } else {
            dateFormat = "MMM"; // like Jan
        }
        SimpleDateFormat inputFormat = new SimpleDateFormat(dateFormat, Locale.getDefault());

        // rule 1: always show first item
        if (pos == 0) {
            return inputFormat.format(today.date);
        }

        // rule 2: always show when the note is "1" or the previous item has another formatted date
        if(today.note.equalsIgnoreCase("1")) {
            return inputFormat.format(today.date);
        }
        // A missing previous date, or a previous date that formats to a different month or year,
        // shows the label.
        if(pos - 1 >= 0) { //if that is not first item
            if(items.get(pos - 1).getRecord().date == null || !inputFormat.format(items.get(pos - 1).getRecord().date).equalsIgnoreCase(inputFormat.format(today.date)))
                return inputFormat.format(today.date);
        }

        // rule 3: compare notes and months with the previous items
        if(!items.get(pos - 1).getRecord().note.contains("...") && !today.note.contains("...")) {
            // Both dates format the same here and neither note contains "...", so both notes must
            // parse as integers. Example: previous note "5", current "3", both in month "03": 5 >
            // 3 and the months match, so the label is shown. A previous "3" with a current "5"
            // gives an empty string.
            if(Integer.parseInt(items.get(pos - 1).getRecord().note) > Integer.parseInt(today.note)) {
                if(DateFormat.format("MM", items.get(pos - 1).getRecord().date).toString().contains(DateFormat.format("MM", today.date))) {
                    return inputFormat.format(today.date);
                } else {
                    return "";
                }
            } else {
                return "";
            }
        } else {
            // When a note contains "...", the label is shown only if the previous note has "..."
            // and the item two back has the same month number; at position 1 no label is shown.
            if(pos - 2 >= 0) { //if that is not second item
                if(items.get(pos - 1).getRecord().note.contains("...")) {
                    if (DateFormat.format("MM", items.get(pos - 2).getRecord().date).toString().contains(DateFormat.format("MM", today.date))) {
                        return inputFormat.format(today.date);
                    } else {
                        return "";
                    }
                } else {
                    return "";
                }
            } else { //if that is second item
                return "";
            }
        }
    }

    /**
     * Receiver for graph item click
     */
    private static class ClickListenerHolder {
        /**
         * Null until setSelectionListener runs; until then a click only moves the selection.
         */
        private ItemFilter listener;
    }

    /**
     * Receives the newly selected position after each click.
     */
    public interface ItemFilter {
        boolean onPositionSelected(int position);
    }

}
