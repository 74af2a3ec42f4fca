/*
 * Shows lessons as checkable rows in one of two modes fixed at construction. In selectable mode
 * the constructor marks only lessons with id 2 as completed, such a lesson gets its own layout,
 * and subtitle and caption appear only on completed rows; otherwise every row uses a simple layout
 * showing the caption. Taps are reported to the listener with the lesson bound to the row.
 */
package app.adapters4;

import achievements.AlphaTouchListener;
import app.adapter.CheckableItemHolder;
import app.data.Lesson;
import app.resources.ResourceIdsMain;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ToggleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(Lesson item, int position);
    }

    private final ArrayList<Lesson> items;
    private final LayoutInflater inflater;
    private final boolean selectable;
    private OnItemClickListener listener;

    public ToggleAdapter(Context context, ArrayList<Lesson> items, boolean selectable) {

        this.items = items;
        this.selectable = selectable;
        this.inflater = LayoutInflater.from(context);

        // Overwrites the completed flag of every lesson in the caller's list, leaving only lessons
        // with id 2 completed.
        if(selectable){
            for(Lesson p : items){
                p.setCompleted(p.getId() == 2);
            }
        }
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 2 marks an id-2 lesson in selectable mode and selects the highlighted layout; all
        // other rows are type 1.
        if (selectable && items.get(position).getId() == 2) {
            return 2;
        }
        return 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Non-selectable mode ignores viewType and always inflates the simple layout.
        if (selectable) {
            if (viewType == 1) {
                View view = inflater.inflate(ResourceIdsMain.itemToggle, parent, false);
                return new CheckableItemHolder(view, viewType);
            } else {
                View view = inflater.inflate(ResourceIdsMain.itemToggleSelected, parent, false);
                return new CheckableItemHolder(view, viewType);
            }
        } else {
            View view = inflater.inflate(ResourceIdsMain.itemToggleSimple, parent, false);
            return new CheckableItemHolder(view, viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final CheckableItemHolder itemHolder = (CheckableItemHolder) holder;
        Lesson item = items.get(holder.getBindingAdapterPosition());
        itemHolder.icon.setImageResource(item.getLevel());
        // Completed lessons show the icon fully opaque, others at 60% opacity.
        itemHolder.icon.setAlpha(item.isCompleted() ? 1f : 0.6f);
        itemHolder.title.setText(item.getTitle());
        itemHolder.checkBox.setChecked(item.isCompleted());
        AlphaTouchListener alphaTouchListener = new AlphaTouchListener(itemHolder.itemView, true);
        alphaTouchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                if (listener != null){
                    // item is fixed at bind time, while the position is read when the tap happens.
                    listener.onItemClick(item, itemHolder.getBindingAdapterPosition());
                }
                return false;
            }
        });
        if (selectable) {
            itemHolder.subtitle.setVisibility(item.isCompleted() ? View.VISIBLE : View.GONE);
            itemHolder.subtitle.setText(item.getSubtitle());
            itemHolder.caption.setVisibility(item.isCompleted() ? View.VISIBLE : View.GONE);
            itemHolder.caption.setText(item.getText());
        } else {
            // The simple layout only has its caption set; subtitle visibility is not touched in
            // this mode.
            itemHolder.caption.setText(item.getText());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
