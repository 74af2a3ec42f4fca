/*
 * Shows lesson progress cards whose look and tap behaviour depend on ProgressData.getScore. Score
 * 1 is fully opaque, full height, shows a progress badge and reacts through an AlphaTouchListener.
 * Score 2 is half transparent at 85% height and uses a plain click listener. Score 3 is invisible
 * at 15% height, and any other score is invisible at 85% height; only scores 1 and 2 respond to
 * taps, both sending the bound item to the single OnLessonClickListener. Alpha and size are set in
 * onCreateViewHolder and again on every bind, so both rule sets must stay in step. setItems diffs
 * old against new and updates the shared list in place.
 */
package app.listadapters;

import achievements.AlphaTouchListener;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.model3.ProgressData;
import app.resources.LayoutResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

public class LessonCardAdapter extends RecyclerView.Adapter<LessonCardAdapter.LessonViewHolder> {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Mutated in place by setItems, so the list the caller passed in changes as well.
     */
    private final ArrayList<ProgressData> items;
    private OnLessonClickListener listener;
    /**
     * Used as a colour resource id for ContextCompat.getColor.
     */
    private final int colorIndex;
    private final boolean isTablet;

    public interface OnLessonClickListener {
        void onItemClick(ProgressData item);
    }

    public LessonCardAdapter(Context context, ArrayList<ProgressData> items, int colorIndex) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.colorIndex = colorIndex;
        this.isTablet = context.getResources().getInteger(LayoutResourceIds.tabletLayout) == 1;
    }

    @NonNull
    @Override
    public LessonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type is the item position, see getItemViewType
        ProgressData item = items.get(viewType);

        View itemView = inflater.inflate(ResourceIdsMain.lessonCardItem, parent, false);

        float targetAlpha;
        if (item.getScore() == 1) {
            targetAlpha = 1;
        } else if (item.getScore() == 2) {
            targetAlpha = 0.5f;
        } else {
            targetAlpha = 0;
        }
        itemView.setAlpha(targetAlpha);
        ViewGroup.LayoutParams linearParams = itemView.getLayoutParams();
        // Width always comes from getInitialValue, whatever the score.
        linearParams.width = item.getInitialValue();
        // Same object as linearParams, so both edits land on one params instance.
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();

        // Example with getStartValue 200: score 1 gives height 200, score 3 gives 30, and score 2
        // or any other gives 170.
        if (item.getScore() == 1) {
            layoutParams.height = item.getStartValue();
        } else if (item.getScore() == 3) {
            // The cast truncates, so a start value of 205 gives 30.75, stored as 30.
            layoutParams.height = (int) (item.getStartValue() * 0.15f);
        } else {
            layoutParams.height = (int) (item.getStartValue() * 0.85f);
        }

        return new LessonViewHolder(itemView);
    }

    public void bindItem(@NonNull LessonViewHolder holder, int position) {
        // The bound position is used to index items, so it matches the adapter's current list.
        int index = position;

        ProgressData item = items.get(index);

        holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, colorIndex));
        holder.image.setImageResource(item.getLevel());
        holder.titleText.setTextHtml(item.getTitle());
        // Repeats the alpha and size rules from onCreateViewHolder so a rebound holder always
        // matches its current item.
        holder.itemView.setAlpha(item.getScore() == 1 ? 1 : item.getScore() == 2 ? 0.5f : 0);
        ViewGroup.LayoutParams itemParams = holder.itemView.getLayoutParams();
        itemParams.width = item.getInitialValue();
        itemParams.height = item.getScore() == 1 ? item.getStartValue()
                : (int) (item.getStartValue() * (item.getScore() == 3 ? 0.15f : 0.85f));
        // setLayoutParams requests a new layout so the changed size takes effect.
        holder.itemView.setLayoutParams(itemParams);

        if (item.getScore() == 1) {
            holder.badge.setVisibility(View.VISIBLE);
            // Progress is only written for score 1, so a hidden badge keeps whatever value it last
            // had.
            holder.progressBar.setProgress(item.getCount());
        } else {
            holder.badge.setVisibility(View.GONE);
        }
        ((ConstraintLayout.LayoutParams) holder.image.getLayoutParams()).verticalBias = isTablet ? 0.6f : 0.5f;
        if (AppUtils.hasHingeAngleSensor(context)) {
            ((ConstraintLayout.LayoutParams) holder.image.getLayoutParams()).verticalBias = 0.45f;
        }
        // Both listeners are cleared first so a holder rebound with a new score does not keep a
        // handler from its earlier state.
        holder.itemView.setOnTouchListener(null);
        holder.itemView.setOnClickListener(null);
        if (item.getScore() == 1) {
            new AlphaTouchListener(holder.itemView, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    if (getListener() != null) {
                        getListener().onItemClick(item);
                    }
                    return false;
                }
            });
        } else  if (item.getScore() == 2) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getListener() != null) {
                        getListener().onItemClick(item);
                    }
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(@NonNull LessonViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public void setItems(ArrayList<ProgressData> newItems) {
        // The diff must run before clear, because the callback holds this.items itself as its old
        // list; calculateDiff runs synchronously, so old entries are read before the list is
        // emptied.
        LessonDiffCallback diffCallback = new LessonDiffCallback(this.items, newItems);
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);

        this.items.clear();
        this.items.addAll(newItems);

        // Dispatched after the swap, so RecyclerView rebinds against the new contents.
        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, which is what lets onCreateViewHolder look up the
        // item by viewType.
        return position;
    }

    public class LessonViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView image;
        View badge;
        ProgressBar progressBar;
        TextViewCustom titleText;

        public LessonViewHolder(@NonNull View itemView) {
            super(itemView);

            this.cardView = itemView.findViewById(ViewIds.lessonCard);
            this.image = itemView.findViewById(ViewIds.lessonImage);
            this.badge = itemView.findViewById(ViewIds.lessonProgressContainer);
            this.progressBar = itemView.findViewById(ViewIds.lessonProgressBar);
            this.titleText = itemView.findViewById(ViewIds.lessonTitle);
        }
    }

    public void setListener(OnLessonClickListener listener) {
        this.listener = listener;
    }

    private OnLessonClickListener getListener() {
        return this.listener;
    }

    // --- DiffUtil Callback ---
    public class LessonDiffCallback extends DiffUtil.Callback {
        private final ArrayList<ProgressData> oldList;
        private final ArrayList<ProgressData> newList;

        public LessonDiffCallback(ArrayList<ProgressData> oldList, ArrayList<ProgressData> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Identity rests on getItemId, so an entry keeping its id is treated as moved or
            // changed rather than removed and re-added.
            return oldList.get(oldItemPosition).getItemId() == newList.get(newItemPosition).getItemId();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // Relies on ProgressData.equals; when it returns true the row is not rebound.
            return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
        }
    }
}
