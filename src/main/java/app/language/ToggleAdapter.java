/*
 * Shows ExtendedItem rows with a title, a subtitle and extra text, and taps leave at most one of
 * them checked. The checked flag picks the view type. Tapping an unchecked row clears all flags,
 * checks that row, rebinds the list and reports to the listener. Tapping the checked row clears
 * every flag and reports false with that row's code, so both holders attach click listeners and a
 * selection can be undone from the list.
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

public class ToggleAdapter extends RecyclerView.Adapter {
    /**
     * View-type codes used as switch case labels, so they must stay final with constant values.
     */
    public final int typeNormal = 0;
    public final int typeChecked = 1;

    /**
     * Every element must be an ExtendedItem, since each access casts to it; a null list gives a
     * count of zero.
     */
    public final List items;
    public final LayoutInflater inflater;
    /**
     * Optional; when null, taps still change the checked state.
     */
    public ToggleClickListener listener;

    public ToggleAdapter(Context context, List items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Unchecks all items without notifying; both click paths notify right after.
     */
    private void clearChecked() {
        for (Object o : items) {
            ExtendedItem item = (ExtendedItem) o;
            item.setChecked(false);
        }
    }

    /**
     * Counts checked items, for example 1 right after a normal row is tapped; its result becomes
     * the isCheck argument.
     */
    private int countChecked() {
        int count = 0;
        for (Object o : items) {
            if (((ExtendedItem) o).isChecked()) count++;
        }
        return count;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        ExtendedItem item = (ExtendedItem) items.get(position);
        // Recomputed from the flag, so changing the flag and notifying moves a row between the two
        // layouts.
        return item.isChecked() ? typeChecked : typeNormal;
    }

    public interface ToggleClickListener {
        /**
         * isCheck is whether any item ends up checked; code identifies the tapped item.
         */
        void onItemClick(boolean isCheck, int code);
    }

    public void setListener(ToggleClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ExtendedItem item = (ExtendedItem) items.get(position);
        int viewType = getItemViewType(position);

        switch (viewType) {
            case typeNormal:
                ToggleViewHolder itemViewHolder = (ToggleViewHolder) holder;
                itemViewHolder.bind(item, position);
                break;
            case typeChecked:
                ToggleCheckedViewHolder checkedItemViewHolder = (ToggleCheckedViewHolder) holder;
                checkedItemViewHolder.bind(item, position);
                break;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any value other than typeChecked uses the unchecked layout.
        switch (viewType) {
            case typeChecked:
                View checkedView = inflater.inflate(ResourceIdsMain.toggleItemChecked, parent, false);
                return new ToggleCheckedViewHolder(checkedView);
            default:
                View view = inflater.inflate(ResourceIdsMain.toggleItem, parent, false);
                return new ToggleViewHolder(view);
        }
    }

    public class ToggleViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView subtitle;
        public final TextView extra;

        public ToggleViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(ViewIds.toggleTitle);
            subtitle = itemView.findViewById(ViewIds.toggleSubtitle);
            extra = itemView.findViewById(ViewIds.toggleExtra);
        }

        public void bind(ExtendedItem item, int position) {
            title.setText(item.getTitle());
            subtitle.setText(item.getSubtitle());
            extra.setText(item.getExtra());
            // Captures position and item from this bind; a rebind installs a new listener with
            // current values.
            itemView.setOnClickListener(v -> onItemClicked(position, item, v));
        }

        public final void onItemClicked(int position, ExtendedItem item, View v) {
            clearChecked();
            ExtendedItem selectedItem = (ExtendedItem) items.get(position);
            selectedItem.setChecked(true);
            // Rebinding every row switches the tapped row to the checked layout and the previous
            // one back.
            notifyDataSetChanged();
            if (listener != null)
                listener.onItemClick(countChecked() > 0, item.getCode());
        }
    }

    public class ToggleCheckedViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView subtitle;
        public final TextView extra;

        public ToggleCheckedViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(ViewIds.toggleTitle);
            subtitle = itemView.findViewById(ViewIds.toggleSubtitle);
            extra = itemView.findViewById(ViewIds.toggleExtra);
        }

        public void bind(ExtendedItem item, int position) {
            title.setText(item.getTitle());
            subtitle.setText(item.getSubtitle());
            extra.setText(item.getExtra());
            // This listener needs no position, because the handler clears every flag instead of
            // selecting one.
            itemView.setOnClickListener(v -> onItemClicked(item, v));
        }

        // Tapping a checked item clears the selection
        public final void onItemClicked(ExtendedItem item, View v) {
            // Clears all flags, not only this item's, so nothing stays checked even if more than
            // one flag was set.
            clearChecked();
            notifyDataSetChanged();
            // Reports false directly instead of counting, since every flag was just cleared.
            if (listener != null) listener.onItemClick(false, item.getCode());
        }
    }

}
