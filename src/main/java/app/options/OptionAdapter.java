/*
 * Shows a list of OptionItem rows in a RecyclerView using two layouts, one for unselected rows and
 * one for selected rows, chosen each time from the item's own flag. A tap on either kind of row
 * flips that flag in the shared options list and asks RecyclerView to rebind the row, which
 * switches it to the other layout. The new number of selected items is then reported to the
 * optional listener. Selection is multiple: selecting one row never clears another.
 */
package app.options;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import java.util.List;

public class OptionAdapter extends RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>{
    public final List<OptionItem> options;
    public final LayoutInflater inflater;

    /**
     * Final with literal values, which makes them compile-time constants usable as case labels in
     * the switches below.
     */
    public final int viewTypeItem = 0;
    public final int viewTypeSelected = 1;

    public OnOptionSelectedListener listener;

    public interface OnOptionSelectedListener {
        void onSelected(int selectedCount);
    }

    public OptionAdapter(Context context, List<OptionItem> options) {
        this.options = options;
        this.inflater = LayoutInflater.from(context);
    }

    public void setListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty.
        return options == null ? 0 : options.size();
    }

    public final int countSelected() {
        int count = 0;

        for (OptionItem item : options) {
            if (item.isSelected()) count++;
        }

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // The layout follows the selected flag, so changing the flag and calling notifyItemChanged
        // moves the row to the other layout.
        return options.get(position).isSelected() ? viewTypeSelected : viewTypeItem;
    }

    @Override
    public void onBindViewHolder(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position) {
        OptionItem item = options.get(position);
        // The type is recomputed from the item, so the casts below rely on the holder having been
        // created for the item's current state.
        int viewType = getItemViewType(position);

        switch (viewType){
            case viewTypeItem:
                OptionViewHolder optionViewHolder = (OptionViewHolder) holder;
                optionViewHolder.bind(item, position);

                break;
            case viewTypeSelected:
                SelectedViewHolder selectedViewHolder = (SelectedViewHolder) holder;
                selectedViewHolder.bind(item, position);

                break;
            default:
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutRes;

        switch (viewType) {
            case viewTypeSelected:
                layoutRes = ResourceIdsMain.optionItemSelected;
                View selectedView = inflater.inflate(layoutRes, parent, false);

                return new SelectedViewHolder(selectedView);
            default:
                layoutRes = ResourceIdsMain.optionItem;
                View itemView = inflater.inflate(layoutRes, parent, false);

                return new OptionViewHolder(itemView);
        }
    }

    public class OptionViewHolder extends RecyclerView.ViewHolder{
        public TextView labelView;
        public ImageView iconView;
        public OptionViewHolder(View itemView) {
            super(itemView);
            labelView = itemView.findViewById(ViewIds.optionLabel);
            iconView = itemView.findViewById(ViewIds.optionIcon);
        }

        public void bind(OptionItem item, int position) {
            labelView.setText(item.getLabel());
            iconView.setImageResource(item.getIconRes());

            itemView.setOnClickListener(v -> selectItem(position, v));
        }

        /**
         * Only adds to the selection, never removes. The count sent to the listener is taken after
         * the change, so with two rows already selected, this tap reports 3.
         */
        public final void selectItem(int position, View view) {
            options.get(position).setSelected(true);
            notifyItemChanged(position);

            if (listener != null) {
                listener.onSelected(countSelected());
            }
        }
    }

    public class SelectedViewHolder extends RecyclerView.ViewHolder{
        public TextView labelView;
        public ImageView iconView;
        public SelectedViewHolder(View itemView) {
            super(itemView);
            labelView = itemView.findViewById(ViewIds.optionLabel);
            iconView = itemView.findViewById(ViewIds.optionIcon);
        }

        public void bind(OptionItem item, int position) {
            labelView.setText(item.getLabel());
            iconView.setImageResource(item.getIconRes());

            itemView.setOnClickListener(v -> onSelectedItemClick(position, v));
        }

        private void onSelectedItemClick(int position, View view) {
            options.get(position).setSelected(false);

            // Keeps at least one row selected: if this click cleared the last selected row, the
            // final row in the list is selected instead. Example: with only row 0 of three
            // selected, tapping row 0 clears it, selects row 2, and the listener receives 1.
            // Tapping row 2 when it is the sole selection clears it and then reselects it.
            if (countSelected() == 0) {
                OptionItem updatedItem = options.get(getItemCount() - 1);
                updatedItem.setSelected(true);
                notifyItemChanged(getItemCount() - 1);
            }

            notifyItemChanged(position);

            if (listener != null) {
                listener.onSelected(countSelected());
            }
        }
    }
}
