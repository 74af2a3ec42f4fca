/*
 * Lays out letter values as square cells of one fixed size and adds one extra, hidden cell after
 * the last item. The cell size is fixed once in the constructor from the screen orientation and a
 * layout flag. Each new holder's container is resized to that size, and binding then fills the
 * cell or hides it.
 */
package app.adapters3;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.model.quiz.LetterItem;
import app.resources.DimenRes;
import app.resources.LayoutResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import java.util.ArrayList;

public class NumberGridAdapter extends RecyclerView.Adapter<NumberGridAdapter.NumberViewHolder> {

    private final ArrayList<LetterItem> items;
    private final LayoutInflater inflater;
    /**
     * Width and height in pixels for every cell, set once here and applied in onCreateViewHolder.
     */
    private final int itemSize;

    /**
     * minSize is used only in landscape when the layout flag differs from 1; in every other case
     * the dimension resource C decides, so the caller's value has no effect in portrait.
     */
    public NumberGridAdapter(Context context, ArrayList<LetterItem> items, int minSize) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);

        // In landscape the caller's size is used unless the layout flag is 1
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                context.getResources().getInteger(LayoutResourceIds.tenthLayoutId) != 1)
            itemSize = minSize;
        else
            itemSize = context.getResources().getDimensionPixelSize(DimenRes.C);
    }

    @NonNull
    @Override
    public NumberGridAdapter.NumberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        NumberViewHolder numberViewHolder = new NumberViewHolder(inflater.inflate(ResourceIdsMain.resLowerX, parent, false));

        // Width and height get the same value, so each cell is square; an itemSize of 120 gives a
        // container 120 by 120 pixels.
        LinearLayout linearLayout = numberViewHolder.itemView.findViewById(ViewIds.B8);
        ViewGroup.LayoutParams params = linearLayout.getLayoutParams();
        params.width = itemSize;
        params.height = itemSize;
        linearLayout.setLayoutParams(params);

        return numberViewHolder;
    }

    @Override
    public int getItemCount() {
        // One more than the list: 5 items give 6 cells, and the last one is bound as hidden.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // A single view type lets any holder be reused for any cell, since all cells share one
        // size.
        return 1;
    }

    private void bindNumberCell(NumberGridAdapter.NumberViewHolder holder, int position) {
        // Position 5 with 5 items fails this check; INVISIBLE keeps the cell's space in the grid,
        // unlike GONE.
        if (items.size() > position) {
            holder.getContainer().setVisibility(View.VISIBLE);
            holder.getLabel().setText(String.valueOf(items.get(position).getValue()));
        } else
            holder.getContainer().setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBindViewHolder(@NonNull NumberViewHolder holder, int position) {
        bindNumberCell(holder, position);
    }

    /**
     * Caches the label and its container, the same container that onCreateViewHolder resizes.
     */
    public static class NumberViewHolder extends RecyclerView.ViewHolder {
        private final TextView label;
        private final LinearLayout container;

        public NumberViewHolder(@NonNull View itemView) {
            super(itemView);
            label = itemView.findViewById(ViewIds.T8);
            container = itemView.findViewById(ViewIds.B8);
        }

        public LinearLayout getContainer() {
            return container;
        }

        public TextView getLabel() {
            return label;
        }
    }
}
