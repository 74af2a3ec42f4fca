/*
 * Binds the score labels into cells and draws the selected cell in one of two styles. The pressed
 * style applies while the finger is on the cell, and the selected style applies once it is
 * released. setSelection changes the index or the style and rebinds all rows. bindItem resets
 * label visibility and backgrounds on each bind, so recycled rows do not keep an old highlight.
 */
package feedback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

public class ScaleAdapter extends RecyclerView.Adapter {

    public final Context context;
    public final ArrayList items;
    public final LayoutInflater inflater;
    /**
     * Index of the highlighted cell, or -1 for none; useIcon picks the pressed style for it.
     */
    public int selected;
    public boolean useIcon = false;

    public ScaleAdapter(Context context, ArrayList items, int selected) {
        this.context = context;
        this.items = items;
        this.selected = selected;
        inflater = LayoutInflater.from(context);
    }

    public void bindItem(ScaleViewHolder row, int index) {
        // Both labels always carry the item's text and only their visibility changes; items must
        // be CharSequence values or the casts fail.
        ScaleViewHolder.getLabelStart(row).setText((CharSequence) items.get(index));
        ScaleViewHolder.getLabelEnd(row).setText((CharSequence) items.get(index));

        if (selected == index) {
            // Pressed style: the start label shows over the container's pressed drawable. The end
            // label is hidden, so its background is left as it was.
            if (useIcon) {
                ScaleViewHolder.getLabelStart(row).setVisibility(View.VISIBLE);
                ScaleViewHolder.getLabelEnd(row).setVisibility(View.INVISIBLE);
                ScaleViewHolder.getContainer(row).setBackground(ContextCompat.getDrawable(context, ResourceIds.scaleSelectedPressed));
            } else {
                ScaleViewHolder.getLabelStart(row).setVisibility(View.INVISIBLE);
                ScaleViewHolder.getLabelEnd(row).setVisibility(View.VISIBLE);

                // The container background is reset here, so a row that was pressed drops the
                // pressed drawable once it is released.
                ScaleViewHolder.getLabelEnd(row).setBackground(ContextCompat.getDrawable(context, ResourceIds.scaleSelected));
                ScaleViewHolder.getContainer(row).setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
            }
        } else {
            ScaleViewHolder.getLabelStart(row).setVisibility(View.INVISIBLE);
            ScaleViewHolder.getLabelEnd(row).setVisibility(View.VISIBLE);

            // startPos and endPos mark the two edge cells and are swapped in right-to-left
            // layouts. With 11 items they are 0 and 10 in LTR, and 10 and 0 in RTL. Those cells
            // get the first and last drawables, while inner cells get a flat color.
            int startPos = 0, endPos = items.size() - 1;

            if (AppUtils.isRtlLayout(context)) {
                startPos = items.size() - 1;
                endPos = 0;
            }

            if (index == startPos) {
                ScaleViewHolder.getLabelEnd(row).setBackground(ContextCompat.getDrawable(context, ResourceIds.scaleItemFirst));
            } else if (index == endPos) {
                ScaleViewHolder.getLabelEnd(row).setBackground(ContextCompat.getDrawable(context, ResourceIds.scaleItemLast));
            } else {
                ScaleViewHolder.getLabelEnd(row).setBackgroundColor(ContextCompat.getColor(context, ColorRes.scaleItemBackground));
            }

            ScaleViewHolder.getContainer(row).setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every position returns the same value, so all rows share one view type.
        return items.size();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ScaleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(ResourceIdsMain.itemScale, parent, false);
        return new ScaleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((ScaleViewHolder) holder, position);
    }

    public void setSelection(int position, boolean icon) {
        // Rebinding is skipped when neither index nor style changed, so repeated move events over
        // the same cell redraw nothing. Otherwise the whole set is rebound, because both the old
        // and new selected cells change.
        if (selected != position || useIcon != icon) {
            selected = position;
            useIcon = icon;

            notifyDataSetChanged();
        }
    }

    /**
     * Caches the container and both labels of one scale cell; the static getters return them from
     * a given holder.
     */
    public static class ScaleViewHolder extends RecyclerView.ViewHolder {

        public final LinearLayout container;
        public final TextViewCustom labelStart, labelEnd;

        public ScaleViewHolder(@NonNull View itemView) {
            super(itemView);

            container = itemView.findViewById(ViewIds.scaleItemContainer);
            labelStart = itemView.findViewById(ViewIds.scaleItemLabelStart);
            labelEnd = itemView.findViewById(ViewIds.scaleItemLabelEnd);
        }

        public static LinearLayout getContainer(ScaleViewHolder holder) {
            return holder.container;
        }

        public static TextViewCustom getLabelStart(ScaleViewHolder holder) {
            return holder.labelStart;
        }

        public static TextViewCustom getLabelEnd(ScaleViewHolder holder) {
            return holder.labelEnd;
        }
    }
}
