/*
 * Shows ListItem texts in rows that, when tapped, fade their icon and animate their title colour
 * to a highlight, then animate both back after a delay. The delay is the duration of the object
 * returned by RulesActivity.playRecordAudio for the item's delay id. In any other context the
 * delay is zero, and the reverse animation is posted at once. The static accessors let the
 * anonymous listener and runnable reach the adapter's fields.
 */
package app.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ColorRes;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

import model2.ListItem;

public class ColoredItemAdapter extends RecyclerView.Adapter {
    public final Context context;
    public final ArrayList items;
    public final LayoutInflater inflater;

    public ColoredItemAdapter(Context context, ArrayList datasource) {
        this.context = context;
        this.items = datasource;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(inflater.inflate(ResourceIdsMain.coloredItem, parent, false));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is only recycled for the same position.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        bindItem((ItemViewHolder) holder, pos);
    }

    public void bindItem(ItemViewHolder holder, int pos) {
        ItemViewHolder.getTitleView(holder).setText(((ListItem) items.get(pos)).getText());
        // The listener captures holder and pos from this bind; pos is used at click time to read
        // the item's delay id.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon alpha goes from 1 to 0.358 and the title colour from itemTextDefault to
                // itemTextHighlight; the runnable below plays both animations in reverse.
                AppUtils.animateViewAlpha(ItemViewHolder.getIconView(holder), 1, 0.358f, false);
                final int start = ContextCompat.getColor(getContext(ColoredItemAdapter.this), ColorRes.itemTextDefault);
                final int end = ContextCompat.getColor(getContext(ColoredItemAdapter.this), ColorRes.itemTextHighlight);

                AppUtils.animateTextColor(ItemViewHolder.getTitleView(holder), start, end);
                // The delay is read at click time, after the forward animations have started.
                long delay = delayFor(ColoredItemAdapter.this, getContext(ColoredItemAdapter.this), ((ListItem) getItems(ColoredItemAdapter.this).get(pos)).getDelay());
                // A Handler created with no argument uses the looper of the calling thread, here
                // the main thread that delivers the click.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.animateViewAlpha(ItemViewHolder.getIconView(holder), 0.358f, 1, false);
                        AppUtils.animateTextColor(ItemViewHolder.getTitleView(holder), end, start);
                    }
                }, delay);
            }
        });
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final ImageView iconView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(ViewIds.itemText);
            iconView = itemView.findViewById(ViewIds.itemIcon);
        }

        public static ImageView getIconView(ItemViewHolder holder) {
            return holder.iconView;
        }

        public static TextView getTitleView(ItemViewHolder holder) {
            return holder.titleView;
        }
    }

    public static Context getContext(ColoredItemAdapter adapter) {
        return adapter.context;
    }

    public static ArrayList getItems(ColoredItemAdapter adapter) {
        return adapter.items;
    }

    public static long delayFor(ColoredItemAdapter adapter, Context context, int audioId) {
        return adapter.readDuration(context, audioId);
    }

    /**
     * Only a RulesActivity context yields a duration; any other context returns 0, so the colour
     * and alpha revert with no wait.
     */
    public final long readDuration(Context context, int audioId) {
        if (context instanceof RulesActivity) {
            return ((RulesActivity) context).playRecordAudio(audioId, false, 0L).getDuration();
        }
        return 0;
    }
}
