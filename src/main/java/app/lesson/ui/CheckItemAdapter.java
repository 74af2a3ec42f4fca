/*
 * Shows ReviewItem rows in a RecyclerView, each with one line of text and a check box.
 * onCreateViewHolder inflates a row, and CheckItemHolder finds its two child views once. bindItem
 * fills those views from the item and attaches a touch handler to the whole row. A touch flips the
 * check box on screen and then reports the row's current position to the listener kept in the
 * lazily created ClickHolder. The adapter never writes the new state back into the ReviewItem.
 */
package app.lesson.ui;

import achievements.AlphaTouchListener;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.ReviewItem;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import java.util.ArrayList;

public class CheckItemAdapter extends RecyclerView.Adapter {

    public final LayoutInflater inflater;
    public final ArrayList items;
    /**
     * Stays null until setItemClickListener is first called. The touch handler reads it only when
     * a touch happens, so rows bound before a listener was set still report to it later.
     */
    public CheckItemAdapter.ClickHolder clickHolder;

    public CheckItemAdapter(Context context, ArrayList items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    public interface OnItemClickListener {
        boolean onItemClick(int position);
    }

    public static class ClickHolder {
        public OnItemClickListener listener;

        public static OnItemClickListener getListener(ClickHolder holder) {
            return holder.listener;
        }

        public static void setListener(ClickHolder holder, OnItemClickListener handler) {
            holder.listener = handler;
        }
    }

    public static ClickHolder getClickHolder(CheckItemAdapter adapter) {
        return adapter.clickHolder;
    }

    public void setItemClickListener(OnItemClickListener clickListener) {
        ClickHolder.setListener(getOrCreateClickHolder(), clickListener);
    }

    /**
     * Creates the holder only on first use. Later listener changes replace the listener inside
     * this one holder rather than creating a new holder.
     */
    public final ClickHolder getOrCreateClickHolder() {
        if (clickHolder == null) {
            clickHolder = new ClickHolder();
        }
        return clickHolder;
    }

    /**
     * Creates a new row view for this adapter.
     */
    @Override
    public CheckItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(ResourceIdsMain.itemCheck, parent, false);
        return new CheckItemHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((CheckItemHolder) holder, position);
    }

    public void bindItem(final CheckItemHolder holder, int position) {
        // Fetches the item by the holder's binding position rather than by the position argument.
        ReviewItem object = (ReviewItem) items.get(holder.getBindingAdapterPosition());

        // Title and subtitle are joined with no separator. For example, "Unit" and "One" are shown
        // as "UnitOne".
        holder.text.setText(object.getTitle() + object.getSubtitle());
        holder.checkBox.setChecked(object.isSelected());

        // A new AlphaTouchListener is created and attached to the whole row view on every bind.
        AlphaTouchListener alphaCustomSupport = new AlphaTouchListener(holder.itemView, true);
        alphaCustomSupport.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                // The box is flipped before the listener is called, so the listener sees the row
                // already showing its new state. The ReviewItem itself is left unchanged.
                holder.checkBox.setChecked(!holder.checkBox.isChecked());
                if (getClickHolder(CheckItemAdapter.this) != null) {
                    // The position is read when the touch happens, not captured at bind time, so
                    // it follows moves made after the row was bound.
                    ClickHolder.getListener(getClickHolder(CheckItemAdapter.this)).onItemClick(holder.getBindingAdapterPosition());
                }
                return false;
            }
        });
    }



    /**
     * ViewHolder for a row with a text and a check box.
     */
    public static class CheckItemHolder extends RecyclerView.ViewHolder {

        public TextView text;
        public CheckBox checkBox;

        public CheckItemHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(ViewIds.titleText);
            checkBox = itemView.findViewById(ViewIds.itemCheckBox);
        }
    }

}
