/*
 * Shows ChoiceItem entries as icon-and-label rows with single selection, where each item's
 * selected flag picks a normal or a checked layout. A tap on a normal row clears all flags,
 * selects the tapped item, rebinds the list, and tells the listener whether any item is selected
 * along with the item's code. Checked rows only display their item and do not respond to taps.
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

import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import java.util.List;

public class IconAdapter extends RecyclerView.Adapter {
    /**
     * View-type codes used as switch case labels, so they must stay final with constant values.
     */
    public final int typeNormal = 0;
    public final int typeChecked = 1;
    /**
     * Each element must be a ChoiceItem because every access casts to it; a null list gives a
     * count of zero.
     */
    public final List items;
    public final LayoutInflater inflater;
    public final Context context;
    /**
     * Optional; when null, taps still change the selection but nothing is reported.
     */
    public IconClickListener listener;

    public IconAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Resets all flags without a notify; onItemClicked sets the new flag and refreshes afterwards.
     */
    private void clearChecked() {
        for (Object o : items) {
            ChoiceItem item = (ChoiceItem) o;
            item.setSelected(false);
        }
    }

    /**
     * Returns how many items are selected, for example 1 right after a tap; its result becomes the
     * isCheck argument.
     */
    private int countChecked() {
        int count = 0;
        for (Object o : items) {
            if (((ChoiceItem) o).isSelected()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Derived from the current flag each time, which is how a row moves to the other layout
        // after a selection change and a notify.
        ChoiceItem item = (ChoiceItem) items.get(position);
        return item.isSelected() ? typeChecked : typeNormal;
    }

    public interface IconClickListener {
        void onItemClick(boolean isCheck, int code);
    }

    public void setListener(IconClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ChoiceItem item = (ChoiceItem) items.get(position);
        // The holder was created for this type, so the casts below hold only while flags change
        // together with a notify.
        int viewType = getItemViewType(position);

        switch (viewType) {
            case typeNormal:
                IconViewHolder itemViewHolder = (IconViewHolder) holder;
                itemViewHolder.bind(item, position);
                break;
            case typeChecked:
                IconCheckedViewHolder checkedItemViewHolder = (IconCheckedViewHolder) holder;
                checkedItemViewHolder.bind(item, position);
                break;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any value other than typeChecked falls back to the normal layout.
        switch (viewType) {
            case typeChecked:
                View chosenItemsView = inflater.inflate(ResourceIdsMain.iconItemChecked, parent, false);
                return new IconCheckedViewHolder(chosenItemsView);
            default:
                View view = inflater.inflate(ResourceIdsMain.iconItem, parent, false);
                return new IconViewHolder(view);
        }
    }

    public class IconViewHolder extends RecyclerView.ViewHolder {
        public TextView label;
        public ImageView icon;

        public IconViewHolder(@NonNull View itemView) {
            super(itemView);
            label = itemView.findViewById(ViewIds.itemLabel);
            icon = itemView.findViewById(ViewIds.itemIcon);
        }

        public void bind(ChoiceItem item, int position) {
            label.setText(item.getLabel());
            icon.setImageResource(item.getIcon());
            // Captures this bind's position and item; each rebind installs a new listener with
            // current values.
            itemView.setOnClickListener(v -> onItemClicked(position, item, v));
        }

        public final void onItemClicked(int position, ChoiceItem item, View v) {
            clearChecked();
            ChoiceItem selectedItem = (ChoiceItem) items.get(position);
            selectedItem.setSelected(true);
            // Rebinding every row lets each one pick up its new view type before the listener
            // runs.
            notifyDataSetChanged();
            if (listener != null) listener.onItemClick(countChecked() > 0, item.getCode());
        }
    }

    /**
     * Sets label and icon but no click listener, so taps on a checked row are ignored.
     */
    public class IconCheckedViewHolder extends RecyclerView.ViewHolder {
        public TextView label;
        public ImageView icon;

        public IconCheckedViewHolder(@NonNull View itemView) {
            super(itemView);
            label = itemView.findViewById(ViewIds.itemLabel);
            icon = itemView.findViewById(ViewIds.itemIcon);
        }

        public void bind(ChoiceItem item, int position) {
            label.setText(item.getLabel());
            icon.setImageResource(item.getIcon());
        }
    }
}
