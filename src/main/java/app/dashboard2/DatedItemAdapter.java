package app.dashboard2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.history.PurchaseHistoryManager.PurchasePage;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

/**
 * Paged list of purchases, where an entry with page 0 is a loading row shown at the end.
 */
public class DatedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;

    public final ArrayList<PurchasePage> items;
    public final LayoutInflater inflater;

    public DatedItemAdapter(Context context, ArrayList<PurchasePage> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Merges a fetched page: a null or empty page is ignored, changed entries are replaced in
     * place, and unknown ones are appended.
     */
    public void mergeItems(ArrayList<PurchasePage> newItems) {
        if (newItems == null || newItems.isEmpty()) {
            return;
        }

        // Remove loading item as it cannot be mapped to a real one
        final int lastIndex = items.size() - 1;
        // The trailing loading row is dropped first so that new rows are appended after the real
        // data, not after the spinner.
        if (!items.isEmpty() && items.get(lastIndex).page == 0) {
            items.remove(lastIndex);
            notifyItemRemoved(lastIndex);
        }

        // Check differences
        final Map<Long, PurchasePage> oldIdPurchaseMap = new HashMap<>();

        for (PurchasePage oldItem : items) {
            // token is the identity key; if two old entries share a token, only the last one stays
            // in the map.
            oldIdPurchaseMap.put(oldItem.token, oldItem);
        }

        for (PurchasePage newItem : newItems) {
            final PurchasePage oldItem = oldIdPurchaseMap.get(newItem.token);

            if (oldItem != null) {
                // Handle changed
                if (!oldItem.equals(newItem)) {
                    // indexOf relies on equals, so it finds the first entry equal to the old one.
                    final int oldItemIndex = items.indexOf(oldItem);

                    items.set(oldItemIndex, newItem);
                    notifyItemChanged(oldItemIndex);
                }
            } else {
                // Handle added
                items.add(newItem);
                notifyItemInserted(items.size() - 1);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The page number doubles as the view type, so 0 selects the loading layout and every
        // other page uses the purchase layout.
        return items.get(position).page;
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
        final PurchasePage item = items.get(holder.getBindingAdapterPosition());
        final ItemViewHolder finalHolder = (ItemViewHolder) holder;

        // The loading layout is the one expected to have the animation view; if it is absent, the
        // row is bound as a purchase.
        if (item.page == 0 && finalHolder.loadingView != null) {
            finalHolder.loadingView.setAnimation(AppUtils.isDarkModeEnabled(context) ? "loading_data_general_dark.json" : "loading_data_general.json");
            finalHolder.loadingView.setRepeatCount(LottieDrawable.INFINITE);
            finalHolder.loadingView.playAnimation();
        } else {
            finalHolder.icon.setImageResource(item.status);
            finalHolder.title.setText(item.label);
            // token is formatted as a time in milliseconds, for example as 01.02.2024.
            finalHolder.date.setText(AppUtils.formatTimeMillis(item.token, "dd.MM.yyyy"));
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
    RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        if (viewType == 0) {
            return new ItemViewHolder(inflater.inflate(ResourceIdsMain.loadingItem, viewGroup, false));
        }

        return new ItemViewHolder(inflater.inflate(ResourceIdsMain.purchaseItem, viewGroup, false));
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public TextViewCustom title;
        public TextViewCustom date;
        public LottieAnimationView loadingView;

        public ItemViewHolder(@NonNull View view) {
            super(view);

            icon = view.findViewById(ViewIds.purchaseIcon);
            title = view.findViewById(ViewIds.purchaseLabel);
            date = view.findViewById(ViewIds.dateText);
            loadingView = view.findViewById(ViewIds.loadingAnimation);
        }
    }
}
