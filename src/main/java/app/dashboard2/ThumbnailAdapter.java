/*
 * Shows fixed-width achievement tiles, each with a name and an icon that starts as a claimed or
 * locked placeholder and is swapped for a bitmap loaded on a background thread. updateItems
 * refills the list and uses DiffUtil, matching items by id and comparing them with equals, to send
 * change notifications. Items with id 0 keep their slot but are hidden. Taps go to an optional
 * listener that is read through the lazily created ListenerHolder when the tap happens.
 */
package app.dashboard2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import achievements.AchievementManager.AchievementItem;
import achievements.AlphaTouchListener;
import app.holders.IconTextViewHolder;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

public class ThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * updateItems clears and refills this same list object rather than assigning a new one.
     */
    public ArrayList<AchievementItem> items;
    public final LayoutInflater inflater;
    public final int itemWidth;
    /**
     * Resolved once in the constructor and applied with SRC_IN to icons of unclaimed items.
     */
    public final int accentColor;

    public ListenerHolder listenerHolder;

    public ThumbnailAdapter(Context context, ArrayList<AchievementItem> items, int itemWidth) {
        this.items = items;
        inflater = LayoutInflater.from(context);
        this.itemWidth=itemWidth;
        accentColor = ContextCompat.getColor(context, ColorRes.lockedIconTint);

    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        getOrCreateListenerHolder().setListener(listener);
    }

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
        void onItemClick(AchievementItem achievementItem);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public @NonNull IconTextViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                          int viewType) {
        View view = inflater.inflate(ResourceIdsMain.achievementItem, parent, false);
        // The width is fixed to itemWidth, while the height wraps the content.
        view.setLayoutParams(new ViewGroup.LayoutParams(itemWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new IconTextViewHolder(view);
    }

    /**
     * Copies of both lists go to the callback, so clearing and refilling items afterwards does not
     * change what the diff compared; the diff is computed before the list changes and dispatched
     * only after it holds the new contents.
     */
    public void updateItems(ArrayList<AchievementItem> newItems) {
        // Diff to arrays
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(
                new ListDiffCallback(new ArrayList<>(items), new ArrayList<>(newItems)));

        // Apply changes to the list
        items.clear();
        items.addAll(newItems);

        // Dispatch changes to RecyclerView
        diffResult.dispatchUpdatesTo(this);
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
        bindItem((IconTextViewHolder) holder, position);
    }

    public void bindItem(@NonNull IconTextViewHolder holder, int position) {
        // The item is looked up by the holder's binding position; the position argument is not
        // used.
        AchievementItem item = items.get(holder.getBindingAdapterPosition());

        // Items with id 0 are made invisible but still occupy their slot, because INVISIBLE keeps
        // their layout space.
        if (item.id == 0) {
            holder.itemView.setVisibility(View.INVISIBLE);
        } else {
            // Visibility is set explicitly because a recycled holder may have been hidden for an
            // id-0 item.
            holder.itemView.setVisibility(View.VISIBLE);
            final ImageView icon = holder.itemView.findViewById(ViewIds.achievementIcon);
            final TextViewCustom title = holder.itemView.findViewById(ViewIds.titleText);
            title.setText(item.name);
            icon.setImageResource(item.isClaimed ? ResourceIds.achievementClaimedPlaceholder : ResourceIds.achievementLockedPlaceholder);
            // Tagging the icon with its item lets the UI-thread callback detect whether the holder
            // was rebound to another item while the bitmap was loading.
            icon.setTag(item);

            //Applying async image load
            new Thread(){
                @Override
                public void run() {
                    // Runs off the UI thread; a null result leaves the placeholder in place.
                    Bitmap bitmap = item.loadLockedIcon(icon.getContext());
                    // The UI update below casts the view's context to Activity, so the tile must
                    // be inflated from an Activity context.
                    if (bitmap != null) {
                        ((Activity) icon.getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The identity check drops stale results: if the holder was
                                // rebound in the meantime, its tag is a different item and this
                                // bitmap is discarded.
                                if (icon.getTag() != item) return;
                                icon.setImageBitmap(bitmap);
                                // Claimed items show the bitmap's own colors; the others are
                                // filled with accentColor, and SRC_IN keeps only the bitmap's
                                // opaque shape.
                                if (item.isClaimed) {
                                    icon.clearColorFilter();
                                } else {
                                    icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                                }
                            }
                        });
                    }
                }
            }.start();

            AlphaTouchListener alphaTouch = new AlphaTouchListener(holder.itemView,true);
            alphaTouch.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    // Checked at tap time, so taps made before a listener is set do nothing.
                    if(listenerHolder!=null && listenerHolder.getListener()!=null){
                        listenerHolder.getListener().onItemClick(item);
                    }
                    return false;
                }
            });

        }
    }

    /**
     * Items count as the same when their ids match and have the same contents when equals holds,
     * so an item that keeps its id but changes fields is reported as a change rather than as a
     * removal and an insertion.
     */
    public class ListDiffCallback extends DiffUtil.Callback {

        public final ArrayList<AchievementItem> oldItems;
        public final ArrayList<AchievementItem> newItems;

        public ListDiffCallback(ArrayList<AchievementItem> oldItems, ArrayList<AchievementItem> newItems) {
            this.oldItems = oldItems;
            this.newItems = newItems;
        }

        @Override
        public int getOldListSize() {
            return oldItems.size();
        }

        @Override
        public int getNewListSize() {
            return newItems.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return oldItems.get(oldItemPosition).id==newItems.get(newItemPosition).id;
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldItems.get(oldItemPosition).equals(newItems.get(newItemPosition));
        }
    }
}
