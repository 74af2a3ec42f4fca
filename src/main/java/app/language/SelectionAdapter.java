/*
 * Shows OptionItem entries as rows that can each be toggled, so any number may be selected at
 * once. Each item's selected flag decides its view type: a tap on a normal row sets the flag and a
 * tap on a checked row clears it. Both taps go through notifySelectionChanged, which rebinds the
 * list and sends the listener the indices of all selected items.
 */
package app.language;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.options.OptionItem;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import java.util.ArrayList;
import java.util.List;

public class SelectionAdapter extends RecyclerView.Adapter {
    /**
     * View-type codes also used as switch case labels, so they must stay final with constant
     * values.
     */
    public final int typeNormal = 0;
    public final int typeChecked = 1;
    /**
     * Every element must be an OptionItem, since each access casts to it; a null list gives a
     * count of zero.
     */
    public final List items;
    public final LayoutInflater inflater;

    /**
     * Optional; without it, toggles still change flags and the view but nothing is reported.
     */
    public SelectionListener listener;

    public SelectionAdapter(Context context, List items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Scans the list in order and collects each selected item's index as an Integer, so the result
     * is ascending; with items 0 and 2 selected it returns [0, 2], and with none selected it
     * returns an empty list. A new list is built on every call.
     */
    public final ArrayList getCheckedItems() {
        ArrayList checkedItemList = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            OptionItem option = (OptionItem) items.get(i);
            if (option.isSelected()) {
                checkedItemList.add(i);
            }
        }
        return checkedItemList;
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Refreshes all rows first so each one picks the layout for its new flag, then reports the
     * whole current selection rather than just the single change.
     */
    public final void notifySelectionChanged() {
        notifyDataSetChanged();
        if (listener != null) {
            listener.onSelectionChanged(getCheckedItems());
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        OptionItem item = (OptionItem) items.get(position);
        // Flag-driven type, so a toggle followed by the refresh moves the row to the other layout.
        return item.isSelected() ? typeChecked : typeNormal;
    }

    public interface SelectionListener {
        /**
         * selectedIndices holds Integer positions in ascending order.
         */
        void onSelectionChanged(ArrayList selectedIndices);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        OptionItem item = (OptionItem) items.get(position);
        int viewType = getItemViewType(position);

        switch (viewType) {
            case typeNormal:
                OptionViewHolder optionViewHolder = (OptionViewHolder) holder;
                optionViewHolder.bind(item, position);
                break;
            case typeChecked:
                CheckedOptionViewHolder checkedOptionViewHolder = (CheckedOptionViewHolder) holder;
                checkedOptionViewHolder.bind(item, position);
                break;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any value other than typeChecked uses the unchecked layout.
        switch (viewType) {
            case typeChecked:
                View checkedView = inflater.inflate(ResourceIdsMain.optionItemChecked, parent, false);
                return new CheckedOptionViewHolder(checkedView);
            default:
                View view = inflater.inflate(ResourceIdsMain.optionItem, parent, false);
                return new OptionViewHolder(view);
        }
    }

    public class OptionViewHolder extends RecyclerView.ViewHolder {
        /**
         * In both holders, clicks are taken on the optionRoot child view rather than on itemView.
         */
        public View root;
        public TextView label;
        public ImageView icon;


        public OptionViewHolder(@NonNull View itemView) {
            super(itemView);
            root = itemView.findViewById(ViewIds.optionRoot);
            label = itemView.findViewById(ViewIds.itemLabel);
            icon = itemView.findViewById(ViewIds.itemIcon);
        }

        public void bind(OptionItem item, int position) {
            label.setText(item.getLabel());
            icon.setImageResource(item.getIconRes());
            // Captures the bind-time position; each rebind installs a new listener.
            root.setOnClickListener(v -> toggleOption(position, v));
        }

        /**
         * Only sets the flag; after the refresh a selected item is bound to
         * CheckedOptionViewHolder, whose tap clears it.
         */
        private void toggleOption(int position, View v) {
            OptionItem option = (OptionItem) items.get(position);
            option.setSelected(true);
            notifySelectionChanged();
        }
    }

    public class CheckedOptionViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public TextView label;
        public ImageView icon;

        public CheckedOptionViewHolder(@NonNull View itemView) {
            super(itemView);
            root = itemView.findViewById(ViewIds.optionRoot);
            label = itemView.findViewById(ViewIds.itemLabel);
            icon = itemView.findViewById(ViewIds.itemIcon);
        }

        public void bind(OptionItem item, int position) {
            label.setText(item.getLabel());
            icon.setImageResource(item.getIconRes());
            root.setOnClickListener(v -> toggleOption(position, v));
        }

        /**
         * Clearing the flag and refreshing sends the row back to the normal layout and drops its
         * index from the reported list.
         */
        private void toggleOption(int position, View v) {
            OptionItem option = (OptionItem) items.get(position);
            option.setSelected(false);
            notifySelectionChanged();
        }
    }
}
