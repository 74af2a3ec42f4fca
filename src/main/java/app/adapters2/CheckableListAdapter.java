/*
 * Shows a list of SelectableItem rows, each with an icon, a label and a check box, and keeps each
 * item's checked flag in the list given to the constructor. Binding copies the model state into
 * the views and attaches a check-change handler. That handler flips the model flag, counts the
 * checked items across the list and reports them to an optional listener. The listener sits in a
 * holder that is created on the first setListener call. A touch anywhere on the row toggles the
 * check box, which runs the same handler.
 */
package app.adapters2;

import achievements.AlphaTouchListener;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.data.SelectableItem;

import java.util.ArrayList;

public class CheckableListAdapter extends RecyclerView.Adapter<CheckableListAdapter.ItemViewHolder> {

    public interface OnItemCheckedListener {
        /**
         * count is the number of checked items in the whole list after the change; position is the
         * holder's binding adapter position at the time of the change.
         */
        void onItemChecked(SelectableItem item, int count, int position);
    }

    /**
     * The caller's own list, not a copy; checked flags are written into these same objects when
     * boxes change.
     */
    private ArrayList<SelectableItem> items;

    /**
     * Stays null until setListener is first called; while it is null, check changes still update
     * the model but nobody is notified.
     */
    private ListenerHolder helper;

    private static class ListenerHolder {

        private OnItemCheckedListener listener;
    }

    private LayoutInflater inflater;

    public CheckableListAdapter(Context context, ArrayList<SelectableItem> items) {

        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    public void setListener(OnItemCheckedListener listener) {

        getOrCreateHelper().listener = listener;
    }

    private ListenerHolder getOrCreateHelper() {

        if (helper != null)
            return helper;

        else {

            helper = new ListenerHolder();
            return helper;
        }
    }

    // Every position gets its own view type
    @Override
    public int getItemViewType(int position) {
        // Because each type is distinct, RecyclerView keeps recycled holders in a separate pool
        // per type, so a holder is not shared between rows through that pool.
        return position;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        final View view  = inflater.inflate(ResourceIdsMain.checkableListItem,parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {

        bindItem(holder, position);
    }

    public void bindItem(final ItemViewHolder holder, int position) {

        // Reads by the holder's binding adapter position rather than the position argument.
        final SelectableItem item = items.get(holder.getBindingAdapterPosition());

        // Each view may be missing from the inflated layout; a missing view is skipped instead of
        // failing.
        if(holder.icon != null){

            holder.icon.setImageResource(item.getIconRes());
        }

        if(holder.label != null){

            holder.label.setText(item.getLabel());
        }

        if(holder.checkBox != null){

            // The model state is pushed into the box before this bind attaches its handler.
            holder.checkBox.setChecked(item.isChecked());

            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Inverts the flag based on the bound item's current value and ignores
                    // isChecked, so each change event flips the model once.
                    items.get(holder.getBindingAdapterPosition()).setChecked(!item.isChecked());

                    if(helper != null && helper.listener != null){

                        // Counts across the whole list after the flip; for example, with three
                        // items and one of them checked, checking a second item reports a count of
                        // 2.
                        int checked = 0;
                        for (int i = 0;i<items.size();i++){

                            if(items.get(i).isChecked()){

                                checked ++;
                            }
                        }

                        helper.listener.onItemChecked(items.get(holder.getBindingAdapterPosition()), checked, holder.getBindingAdapterPosition());
                    }
                }
            });

            // A touch anywhere on the row toggles the box, and the toggle fires the handler above.
            AlphaTouchListener alphaTouchListener = new AlphaTouchListener(holder.itemView, true);
            alphaTouchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {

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

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        private TextView label;
        private CheckBox checkBox;

        public ItemViewHolder(View view) {

            super(view);

            // Any of these can be null if the layout lacks the id; bindItem allows for that.
            icon = view.findViewById(ViewIds.itemIcon);
            label = view.findViewById(ViewIds.itemLabel);
            checkBox = view.findViewById(ViewIds.itemCheckBox);
        }
    }
}
