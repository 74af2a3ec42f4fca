/*
 * Shows a grid of badges as square cells, each with an icon chosen by the badge's level and an
 * HTML label built from a string resource, the app language name and the badge's item count. Taps
 * go to an optional listener through the lazily created ListenerHolder, and touch callbacks read
 * it when the tap happens, so a listener set after binding still receives clicks.
 */
package app.dashboard2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import achievements.AlphaTouchListener;
import app.data.Badge;
import app.holders.IconTextViewHolder;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.StringIds;
import app.resources.ViewIds;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final Context context;
    /**
     * A mode of 2 selects the xp_above_word string for labels; any other value selects
     * xp_below_word.
     */
    public final int mode;
    public final ArrayList<Badge> items;
    public final LayoutInflater inflater;
    /**
     * Used as both the width and the height of every cell in onCreateViewHolder.
     */
    public final int itemWidth;
    public ListenerHolder listenerHolder;

    public CategoryAdapter(Context context,int mode, ArrayList<Badge> items, int itemWidth) {
        this.mode = mode;
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
        this.itemWidth=itemWidth;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        getOrCreateListenerHolder().setListener(listener);
    }

    /**
     * Returns the existing holder, or creates and stores one on the first call.
     */
    public final ListenerHolder getOrCreateListenerHolder(){
        if (listenerHolder!=null)
            return listenerHolder;

        listenerHolder = new ListenerHolder();
        return listenerHolder;
    }

    public static class ListenerHolder {
        public OnItemClickListener listener;

        private OnItemClickListener getListener(){
            return listener;
        }

        private void setListener(OnItemClickListener listener){
            this.listener=listener;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(Badge item);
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
        // The badge is looked up by the holder's binding position; the position argument is not
        // used.
        final Badge badge = items.get(holder.getBindingAdapterPosition());
        final ImageView icon = holder.itemView.findViewById(ViewIds.badgeIcon);
        final TextViewCustom label =  holder.itemView.findViewById(ViewIds.badgeText);

        // Levels 1, 2 and 3 have their own icons; any other level, such as 0 or 5, falls back to
        // the level-four icon.
        icon.setImageResource(badge.getLevel() == 1 ? ResourceIds.badgeLevelOne : badge.getLevel() == 2 ? ResourceIds.badgeLevelTwo : badge.getLevel() == 3 ? ResourceIds.badgeLevelThree : ResourceIds.badgeLevelFour);
        // The format arguments are the language name followed by the item count as text; for
        // example, a badge holding 12 items supplies "12".
        label.setTextHtml(context.getResources().getString(mode == 2 ? StringIds.xp_above_word : StringIds.xp_below_word, AppUtils.getLanguageName(context), String.valueOf(badge.getItems().size())));

        AlphaTouchListener alphaTouchListener = new AlphaTouchListener(holder.itemView, true);
        alphaTouchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                // Checked at tap time, so taps made before any listener is set do nothing.
                if(listenerHolder!=null && listenerHolder.getListener()!=null){
                    listenerHolder.getListener().onItemClick(badge);
                }
                return false;
            }
        });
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
    RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = inflater.inflate(ResourceIdsMain.badgeItem, viewGroup, false);
        // Replaces the inflated params so every cell is itemWidth square; for example, an
        // itemWidth of 120 gives a 120 by 120 pixel cell.
        view.setLayoutParams(new ViewGroup.LayoutParams(itemWidth,itemWidth));
        return new IconTextViewHolder(view);
    }
}
