/*
 * Shows one row per labelled list: a title wrapped in slashes and, under it, a nested RecyclerView
 * that lays out that list's words as wrapping chips through ChipsLayoutManager and a
 * WordListAdapter. Each bind builds a new layout manager and a new inner adapter for the holder's
 * row.
 */
package app.adapters3;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.WordListAdapter;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;

import model2.LabeledList;

import java.util.ArrayList;

public class ChipRowAdapter extends RecyclerView.Adapter<ChipRowAdapter.ChipRowViewHolder> {

    /**
     * Rows to show; each LabeledList supplies the title label and the word items for the inner
     * chip list.
     */
    private ArrayList<LabeledList> items;
    private final LayoutInflater inflater;
    private final Context context;

    public ChipRowAdapter(Context context, ArrayList<LabeledList> items) {
        this.items = items;
        this.context = context;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public ChipRowAdapter.ChipRowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ChipRowViewHolder(inflater.inflate(ResourceIdsMain.resN, parent, false));
    }

    /**
     * Returning the position gives every row its own view type, so RecyclerView reuses a holder
     * only for a row at that same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void bindItem(ChipRowAdapter.ChipRowViewHolder holder, int pos) {
        // The item is read at the holder's binding adapter position; for a label "nouns" the title
        // shows "/nouns/".
        holder.getTitle().setText("/" + items.get(holder.getBindingAdapterPosition()).getLabel() + "/");
        RecyclerView recyclerView = holder.itemView.findViewById(ViewIds.I6);
        // Drops the child views the inner list kept from an earlier bind before a new layout
        // manager and adapter are attached.
        recyclerView.removeAllViewsInLayout();
        // Chips run horizontally and wrap into new rows, each chip centred vertically, with
        // scrolling inside the inner list turned off.
        recyclerView.setLayoutManager(ChipsLayoutManager.newBuilder(context)
                .setChildGravity(Gravity.TOP)
                .setScrollingEnabled(false)
                .setGravityResolver(new IChildGravityResolver() {
                    @Override
                    public int getItemGravity(int position) {
                        // Every chip takes the same gravity, centred vertically in its row.
                        return Gravity.CENTER_VERTICAL;
                    }
                })
                .setOrientation(ChipsLayoutManager.HORIZONTAL)
                .setRowStrategy(ChipsLayoutManager.STRATEGY_DEFAULT)
                .withLastRow(true)
                .build());

        // While suppressed, the inner list defers layout requests and ignores scroll calls.
        recyclerView.suppressLayout(true);

        // The inner adapter gets this row's word items, read again at the binding adapter
        // position.
        recyclerView.setAdapter(new WordListAdapter(context, items.get(holder.getBindingAdapterPosition()).getItems()));
    }

    @Override
    public void onBindViewHolder(@NonNull ChipRowViewHolder holder, int pos) {
        bindItem(holder, pos);
    }

    /**
     * Finds the title view once, when the row is inflated; the inner list is looked up again on
     * each bind.
     */
    public static class ChipRowViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;

        public ChipRowViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(ViewIds.Ho);
        }

        public TextView getTitle() {
            return title;
        }
    }
}
