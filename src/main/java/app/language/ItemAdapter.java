/*
 * Shows SimpleItem entries in a RecyclerView with one layout. Every row is forced to a fixed
 * width, and its text colour and icon background are chosen by whether the item is enabled.
 * onBindViewHolder hands each holder to bindItem, which looks the item up by the holder's binding
 * position.
 */
package app.language;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.holders.IconTextViewHolder;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;

import java.util.ArrayList;

public class ItemAdapter extends RecyclerView.Adapter {

    public final ArrayList<SimpleItem> items;
    public final LayoutInflater inflater;
    public final Context context;

    public final boolean enabled;

    /**
     * Written into each row's layout params, so it is a pixel width or one of the LayoutParams
     * size constants.
     */
    public final int itemWidth;

    public ItemAdapter(Context context, ArrayList<SimpleItem> items, int itemWidth, boolean enabled) {
        this.context = context;
        this.items = items;
        this.itemWidth = itemWidth;
        this.enabled = enabled;
        this.inflater = LayoutInflater.from(context);
    }

    public void bindItem(IconTextViewHolder holder, int position) {
        // Looks the item up by the holder's binding position rather than the position argument;
        // during a normal bind the two match.
        SimpleItem item = items.get(holder.getBindingAdapterPosition());

        // Rows are recycled, so the width is reassigned on every bind rather than once at
        // creation.
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        lp.width = itemWidth;
        holder.itemView.setLayoutParams(lp);

        holder.labelText.setText(item.getText());
        // Text colour and background switch on the same flag, so a disabled item gets the disabled
        // colour and the disabled background together.
        holder.labelText.setTextColor(ContextCompat.getColor(context, item.isEnabled() ? ColorRes.enabledText : ColorRes.disabledText));
        holder.iconView.setBackground(ContextCompat.getDrawable(context, item.isEnabled() ? ResourceIds.enabledBackground : ResourceIds.disabledBackground));
    }

    @NonNull
    @Override
    public IconTextViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(ResourceIdsMain.simpleItem, parent, false);
        return new IconTextViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // items must not be null, because the count reads it directly.
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((IconTextViewHolder) holder, position);
    }
}
