/*
 * Shows CheckableItem entries in a RecyclerView and keeps at most one of them selected through
 * taps. Each item's selected flag sets its view type, which picks a normal or a selected row
 * layout. A tap on a normal row clears every flag, sets the tapped one, rebinds the whole list so
 * rows switch layout, and then calls the listener. The items list is stored by reference and its
 * elements' flags are changed in place.
 */
package app.language;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import java.util.List;

public class ChoiceAdapter extends RecyclerView.Adapter {
    /**
     * Every element must be a CheckableItem, since each access casts to that type; a null list
     * gives a count of zero.
     */
    public final List items;
    public final LayoutInflater inflater;
    /**
     * Optional; when null, taps still change the selection but nothing is reported.
     */
    public ItemClickListener listener;

    /**
     * View-type codes returned by getItemViewType and used as switch case labels below, so they
     * must stay final with constant values.
     */
    public final int typeNormal = 0;
    public final int typeSelected = 1;

    public ChoiceAdapter(Context context, List items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Resets every flag without notifying the adapter; onItemClicked sets the new flag and
     * notifies right after.
     */
    public final void clearChecked() {
        for (Object o : items) {
            CheckableItem item = (CheckableItem) o;
            item.setSelected(false);
        }
    }

    /**
     * Counts the items whose flag is set; for example flags false, true, false give 1. Its result
     * becomes the isCheck argument.
     */
    private int countChecked() {
        int count = 0;
        for (Object o : items) {
            if (((CheckableItem) o).isSelected()) count++;
        }
        return count;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Recomputed from the current flag on every call, so a flag change only shows once a
        // notify makes RecyclerView ask again.
        CheckableItem item = (CheckableItem) items.get(position);
        return item.isSelected() ? typeSelected : typeNormal;
    }

    public interface ItemClickListener {
        /**
         * isCheck is whether any item is selected after the click; code is the tapped item's code.
         */
        void onItemClick(boolean isCheck, int code);
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CheckableItem item = (CheckableItem) items.get(position);
        // The holder was created for this same type, so the casts below hold only while every flag
        // change is followed by a notify.
        int viewType = getItemViewType(position);

        switch (viewType) {
            case typeNormal:
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                itemViewHolder.bind(item, position);
                break;
            case typeSelected:
                CheckedViewHolder checkedItemViewHolder = (CheckedViewHolder) holder;
                checkedItemViewHolder.bind(item, position);
                break;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any type other than typeSelected gets the normal layout and the clickable holder.
        switch (viewType) {
            case typeSelected:
                View chosenItemsView = inflater.inflate(ResourceIdsMain.choiceItemSelected, parent, false);
                return new CheckedViewHolder(chosenItemsView);
            default:
                View view = inflater.inflate(ResourceIdsMain.choiceItem, parent, false);
                return new ItemViewHolder(view);
        }
    }

    /**
     * Holder for unselected rows, and the only holder here that attaches a click listener.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView subtitle;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(ViewIds.choiceTitle);
            subtitle = itemView.findViewById(ViewIds.choiceSubtitle);
        }

        public void bind(CheckableItem item, int position) {
            title.setText(item.getTitle());
            subtitle.setText(item.getSubtitle());
            // Captures this bind's position and item; each rebind installs a new listener with
            // current values.
            itemView.setOnClickListener(v -> onItemClicked(position, item, v));
        }

        public final void onItemClicked(int position, CheckableItem item, View v) {
            // Only one item can be selected at a time
            clearChecked();
            CheckableItem selectedItem = (CheckableItem) items.get(position);
            selectedItem.setSelected(true);
            // Rebinds every row so each view type is recalculated: the tapped row moves to the
            // selected layout and the previous one back to normal.
            notifyDataSetChanged();
            // Runs after the new flag is set, so countChecked includes the tapped item.
            if (listener != null)
                listener.onItemClick(countChecked() > 0, item.getCode());
        }
    }

    /**
     * Sets text only and attaches no click listener, so a selected row does not react to taps.
     */
    public class CheckedViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView subtitle;

        public CheckedViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(ViewIds.choiceTitle);
            subtitle = itemView.findViewById(ViewIds.choiceSubtitle);
        }

        public void bind(CheckableItem item, int position) {
            title.setText(item.getTitle());
            subtitle.setText(item.getSubtitle());
        }
    }
}
