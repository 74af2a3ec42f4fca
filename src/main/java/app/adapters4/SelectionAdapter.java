/*
 * Lists selectable items with an icon, label and checkbox, keeping each item's selected flag equal
 * to its checkbox and reporting each accepted change with the new selected count. Unchecking while
 * at most one item is selected is reverted, so the last selected item stays selected. A touch
 * anywhere on the row toggles the checkbox, which runs the same check-change path.
 */
package app.adapters4;

import achievements.AlphaTouchListener;
import app.data.SelectableItem;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class SelectionAdapter extends RecyclerView.Adapter<SelectionAdapter.SelectionHolder> {

    public interface OnItemCheckedListener {
        /**
         * count is the number of selected items after the change; position is the holder's current
         * binding position.
         */
        void onItemChecked(SelectableItem item, int count, int position);
    }

    private final ArrayList<SelectableItem> items;
    private final LayoutInflater inflater;
    /**
     * Created on the first setOnItemCheckedListener call; while it or its listener is null,
     * changes still update the model but nothing is reported.
     */
    private SelectionListenerHolder listenerHolder;

    public SelectionAdapter(LayoutInflater inflater, ArrayList<SelectableItem> items) {
        this.items = items;
        this.inflater = inflater;
    }

    public void setOnItemCheckedListener(OnItemCheckedListener listener) {
        getOrCreateListenerHolder().listener = listener;
    }

    private SelectionListenerHolder getOrCreateListenerHolder() {
        if (listenerHolder != null) return listenerHolder;
        listenerHolder = new SelectionListenerHolder();
        return listenerHolder;
    }

    private static final class SelectionListenerHolder {
        OnItemCheckedListener listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the position itself, so every row is its own view type and a holder is only
        // reused for the position it was created for.
        return position;
    }

    @NonNull
    @Override
    public SelectionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(ResourceIdsMain.itemSelection, parent, false);
        return new SelectionHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectionHolder holder, int position) {
        SelectableItem item = items.get(holder.getBindingAdapterPosition());

        if (holder.imageView != null) {
            holder.imageView.setImageResource(item.getIconRes());
        }
        if (holder.titleView != null) {
            holder.titleView.setText(item.getLabel());
        }

        if (holder.checkBox != null) {
            // The old listener is detached first so setting the bound state does not run it and
            // treat the bind as a user change.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(item.isSelected());
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Counts selected items before this change is written. Example: one item
                    // selected and the user unchecks it gives a count of 1 with isChecked false,
                    // which takes the else branch.
                    int numberOfCheckedCheckbox = 0;
                    for (SelectableItem entry : items) {
                        if (entry.isSelected()) {
                            numberOfCheckedCheckbox++;
                        }
                    }

                    // Accepts any check, and an uncheck only while more than one item is selected.
                    // Re-checking the box in the else branch fires this listener again with
                    // isChecked true, which writes true back and reports it.
                    if(numberOfCheckedCheckbox > 1 || isChecked){

                        // The new state is the value isChecked, so the model always matches what the
                        // box reports.
                        items.get(holder.getBindingAdapterPosition()).setSelected(isChecked);

                        if (listenerHolder != null && listenerHolder.listener != null){
                            // Recounted after the write, so the count passed on includes this
                            // change.
                            int selectedItem = 0;
                            for(int i = 0; i < items.size(); i++) {
                                if (items.get(i).isSelected()) {
                                    selectedItem++;
                                }
                            }

                            listenerHolder.listener.onItemChecked(items.get(holder.getBindingAdapterPosition()), selectedItem, holder.getBindingAdapterPosition());
                        }
                    }else{
                        // The last checked item cannot be unchecked
                        holder.checkBox.setChecked(true);
                    }
                }
            });

            // Row touches toggle the box rather than the model, so they go through the same limit
            // check above.
            AlphaTouchListener alphaTouchListener = new AlphaTouchListener(holder.itemView, true);
            alphaTouchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    holder.checkBox.toggle();
                    return false;
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Any of these views may be absent from the layout; bind checks each for null before use.
     */
    public static class SelectionHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView titleView;
        private CheckBox checkBox;

        public SelectionHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(ViewIds.itemIcon);
            titleView = itemView.findViewById(ViewIds.itemTitle);
            checkBox = itemView.findViewById(ViewIds.itemCheck);
        }
    }

}
