package app.dashboard2;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.holders.IconTextViewHolder;
import app.model.DayItem;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;

/**
 * Row of day cells; despite its name, textSize is applied as each cell's width in pixels.
 */
public class TextItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    public ArrayList<DayItem> items;
    public LayoutInflater inflater;
    public int textSize;
    public final boolean animate;
    public final boolean dark;

    public TextItemAdapter(Context context, ArrayList<DayItem> items, int textSize, boolean animate, boolean dark) {
        this.context=context;
        this.items=items;
        this.textSize=textSize;
        this.animate=animate;
        this.dark=dark;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Called by system when new data is available
     * of the view holder will be attached to the item view
     * of the view holder based on the arraylist at its
     * position
     *
     * @param holder   the view holder
     * @param position the position of the holder object in arraylist
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((IconTextViewHolder)holder,position);
    }

    public void bindItem(@NonNull IconTextViewHolder holder, int position) {
        DayItem item = items.get(holder.getBindingAdapterPosition());

        // The width is reset on every bind because recycled cells keep the layout params of their
        // earlier use.
        ViewGroup.LayoutParams params=holder.itemView.getLayoutParams();
        params.width = this.textSize;
        holder.itemView.setLayoutParams(params);

        holder.labelText.setTypeface(item.isSelected() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        holder.labelText.setText(item.getLabel());

        // Colours come from a fixed light or dark set chosen at construction, not from the current
        // theme.
        if(dark){
            holder.labelText.setTextColor(ContextCompat.getColor(context, item.isSelected() ? ColorRes.dayTextSelectedDark : ColorRes.dayTextDark));
            holder.iconView.setBackground(ContextCompat.getDrawable(context, item.isMarked() ? ResourceIds.dayBackgroundMarkedDark : ResourceIds.dayBackgroundDark));
        }else{
            holder.labelText.setTextColor(ContextCompat.getColor(context, item.isSelected() ? ColorRes.dayTextSelectedLight : ColorRes.dayTextLight));
            holder.iconView.setBackground(ContextCompat.getDrawable(context, item.isMarked() ? ResourceIds.dayBackgroundMarkedLight : ResourceIds.dayBackgroundLight));
        }

        // The selected day grows from 0 to 110% about its centre after a 500 ms delay over 500 ms,
        // and it stays at 110% afterwards.
        if (animate && item.isSelected()) {
            Animation animation = new ScaleAnimation(0f, 1.1f, 0f, 1.1f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(500);
            animation.setStartOffset(500);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            holder.iconView.startAnimation(animation);
        }
    }

    /**
     * Called by system as shaped viewholder is needed
     * a view holder object is created of same shape of
     * arraylist
     *
     * @param viewGroup the view group
     * @return ViewHolder object
     */
    @Override
    public @NonNull
    IconTextViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = inflater.inflate(ResourceIdsMain.dayItem, viewGroup, false);
        return new IconTextViewHolder(view);
    }
}
