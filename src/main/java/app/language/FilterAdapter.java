/*
 * Shows FilterItem entries in a RecyclerView with single selection, using each entry's selected
 * flag as the view type to choose a normal or a selected layout. A tap on a normal row clears all
 * flags, selects the tapped entry, rebinds every row and passes the entry's code to the listener.
 * Both holders also show or hide an extra layout per entry and shift the card's top margin to fit
 * it, with the margin size depending on whether dark mode is enabled.
 */
package app.language;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.DimenRes;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppUtils;

import java.util.List;

public class FilterAdapter extends RecyclerView.Adapter {
    /**
     * View-type codes also used as switch case labels, so they must stay final with constant
     * values.
     */
    public final int typeNormal = 0;
    public final int typeSelected = 1;
    /**
     * Every element must be a FilterItem, since each access casts to it; a null list gives a count
     * of zero.
     */
    public final List items;
    public final LayoutInflater inflater;
    /**
     * Used while binding to resolve dimension resources and to check dark mode.
     */
    public final Context context;
    /**
     * May be null; the selection still changes and only the callback is skipped.
     */
    public FilterClickListener listener;

    public FilterAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Clears every flag without notifying; onItemClicked sets the new flag and notifies right
     * after.
     */
    private void clearChecked() {
        for (Object o : items) {
            FilterItem item = (FilterItem) o;
            item.setSelected(false);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Recomputed from the current flag, so any flag change needs a notify before rows switch
        // layout.
        FilterItem item = (FilterItem) items.get(position);
        return item.isSelected() ? typeSelected : typeNormal;
    }

    public interface FilterClickListener {
        /**
         * Receives only the tapped entry's code, with no selected state.
         */
        void onItemClick(int code);
    }

    public void setListener(FilterClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        FilterItem item = (FilterItem) items.get(position);
        // The holder was created for this same type, so the casts below hold only while flag
        // changes go together with a notify.
        int viewType = getItemViewType(position);

        switch (viewType) {
            case typeNormal:
                FilterViewHolder filterViewHolder = (FilterViewHolder) holder;
                filterViewHolder.bind(item, position);
                break;
            case typeSelected:
                FilterCheckedViewHolder checkedFilterViewHolder = (FilterCheckedViewHolder) holder;
                checkedFilterViewHolder.bind(item, position);
                break;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // typeSelected gets the selected layout; every other value falls back to the normal
        // layout.
        switch (viewType) {
            case typeSelected:
                View filterSelectedView = inflater.inflate(ResourceIdsMain.filterItemSelected, parent, false);
                return new FilterCheckedViewHolder(filterSelectedView);
            default:
                View view = inflater.inflate(ResourceIdsMain.filterItem, parent, false);
                return new FilterViewHolder(view);
        }
    }

    /**
     * Holder for unselected entries, and the only one here that attaches a click listener.
     */
    public class FilterViewHolder extends RecyclerView.ViewHolder {
        public final ConstraintLayout container;
        public final LinearLayout extraLayout;
        public final ImageView icon;
        public final TextView title;
        public final TextView subtitle;

        public FilterViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(ViewIds.filterContainer);
            extraLayout = itemView.findViewById(ViewIds.filterExtraLayout);
            icon = itemView.findViewById(ViewIds.itemIcon);
            title = itemView.findViewById(ViewIds.filterTitle);
            subtitle = itemView.findViewById(ViewIds.filterSubtitle);
        }

        public void bind(FilterItem item, int position) {
            icon.setImageResource(item.getIcon());
            title.setText(item.getTitle());
            subtitle.setText(item.getSubtitle());
            itemView.setOnClickListener(v -> onItemClicked(position, item, v));
            // Both visibilities are set explicitly because holders are recycled; without the GONE
            // branch a row could keep the extra layout of an earlier entry.
            extraLayout.setVisibility(item.isVisible() ? View.VISIBLE : View.GONE);
            // The card moves down to make room for the extra layout
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) container.getLayoutParams();
            // Uses the alternate margin dimension in dark mode and the regular one otherwise, as
            // whole pixels; entries without the extra layout get 0, which also clears a margin
            // left by a recycled holder.
            lp.topMargin = item.isVisible() ? context.getResources().getDimensionPixelSize(AppUtils.isDarkModeEnabled(context) ? DimenRes.filterTopMarginAlt : DimenRes.filterTopMargin) : 0;
            // Reassigning the params makes the view lay itself out again so the new margin takes
            // effect.
            container.setLayoutParams(lp);
        }

        public final void onItemClicked(int position, FilterItem item, View v) {
            clearChecked();
            FilterItem selectedItem = (FilterItem) items.get(position);
            selectedItem.setSelected(true);
            // Rebinds all rows so the tapped entry switches to the selected layout and the former
            // selection back to normal.
            notifyDataSetChanged();
            if (listener != null) listener.onItemClick(item.getCode());
        }
    }

    /**
     * Holder for the selected entry; it applies the same visibility and margin rules as
     * FilterViewHolder but attaches no click listener, so a tap on it does nothing.
     */
    public class FilterCheckedViewHolder extends RecyclerView.ViewHolder {
        public final ConstraintLayout container;
        public final LinearLayout extraLayout;
        public final ImageView icon;
        public final TextView title;
        public final TextView subtitle;

        public FilterCheckedViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(ViewIds.filterContainer);
            extraLayout = itemView.findViewById(ViewIds.filterExtraLayout);
            icon = itemView.findViewById(ViewIds.itemIcon);
            title = itemView.findViewById(ViewIds.filterTitle);
            subtitle = itemView.findViewById(ViewIds.filterSubtitle);
        }

        public void bind(FilterItem item, int position) {
            icon.setImageResource(item.getIcon());
            title.setText(item.getTitle());
            subtitle.setText(item.getSubtitle());
            extraLayout.setVisibility(item.isVisible() ? View.VISIBLE : View.GONE);
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) container.getLayoutParams();
            // Same margin rule as the normal holder, so both layouts get identical spacing for the
            // same entry.
            lp.topMargin = item.isVisible() ? context.getResources().getDimensionPixelSize(AppUtils.isDarkModeEnabled(context) ? DimenRes.filterTopMarginAlt : DimenRes.filterTopMargin) : 0;
            container.setLayoutParams(lp);
        }
    }
}
