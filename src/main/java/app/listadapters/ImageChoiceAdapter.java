/*
 * Binds a grid of GameItem choices into fixed-size cells, each showing an image plus a caption on
 * a coloured badge, and reports taps to one registered listener. Device facts (tablet flag and
 * orientation) are read once in the constructor and steer every bind. Portrait or tablet picks
 * circle badges, otherwise rectangles. Text cards use turquoise and image cards use orange.
 * Because getItemViewType returns the position, each position is its own view type, so a holder is
 * only recycled back into the same position. The listener sits in a lazily created holder, so taps
 * before setListener do nothing.
 */
package app.listadapters;

import achievements.AlphaTouchListener;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.items.GameItem;
import app.resources.LayoutResourceIds;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.linearLayout.imageView.ImageViewer;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

public class ImageChoiceAdapter extends RecyclerView.Adapter<ImageChoiceAdapter.ImageChoiceViewHolder> {
    private final Context context;
    private final LayoutInflater inflater;
    private final int spanCount;
    /**
     * Stays null until setListener first runs, and getListener returns this field directly, so
     * callers must null-check it.
     */
    private ListenerHolder listenerHolder;
    private final ArrayList<GameItem> items;
    /**
     * Compared against GameItem.getIndex, not the list position, to mark the correct choice.
     */
    private final int correctIndex;
    private final int itemWidth;
    private final int layoutMode;
    private final boolean isTablet;
    /**
     * Together with cellHeight, forced onto every inflated cell in onCreateViewHolder, overriding
     * the layout's own size.
     */
    private final int cellWidth;
    private final int cellHeight;
    /**
     * Captured once at construction, so a later rotation is only seen by a newly built adapter.
     */
    private final int orientation;

    public interface OnImageChoiceClickListener {
        void onItemClick(ImageViewer imageView, TextViewCustom textView, int position);
    }

    private static class ListenerHolder {
        private OnImageChoiceClickListener listener;
    }

    public ImageChoiceAdapter(Context context, int spanCount, ArrayList<GameItem> items, int correctIndex, int itemWidth, int layoutMode, int cellWidth, int cellHeight) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.spanCount = spanCount;
        this.items = items;
        this.correctIndex = correctIndex;
        this.itemWidth = itemWidth;
        this.layoutMode = layoutMode;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        // Tablet layout is signalled by the integer resource being 1, and any other value counts
        // as a phone.
        this.isTablet = context.getResources().getInteger(LayoutResourceIds.tabletLayout) == 1;
        orientation = context.getResources().getConfiguration().orientation;
    }

    @NonNull
    @Override
    public ImageChoiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(ResourceIdsMain.imageChoiceItem, parent, false);

        // Inflating with the parent and attachToRoot false gives the view the parent's layout
        // params, so they exist here and can be resized in place.
        itemView.getLayoutParams().width = cellWidth;

        itemView.getLayoutParams().height = cellHeight;

        return new ImageChoiceViewHolder(itemView);
    }

    public void bindItem(@NonNull ImageChoiceViewHolder holder, int position) {
        // Indexes by the holder's current binding position rather than the position argument, so
        // the two must agree when called from onBindViewHolder.
        int index = holder.getBindingAdapterPosition();

        GameItem item = items.get(index);
        int drawableRes;
        if (!item.isImageCard()) {
            // Portrait or tablet gives the circle badge, so only landscape phones get the
            // rectangle.
            drawableRes = orientation == Configuration.ORIENTATION_PORTRAIT || isTablet ? ResourceIds.circle_turquoise_background : ResourceIds.rectangle_turquoise_background;

            holder.getText().setText(item.getText());
            holder.getText().setBackground(ContextCompat.getDrawable(context, drawableRes));

            // Text cards draw the image twice: first through showImageQuick, then through
            // showImageWithDuration with the same width and item id.
            holder.getImage().showImageQuick(layoutMode != 10, spanCount, itemWidth, item.getId());
            holder.getImage().showImageWithDuration(itemWidth, 4, item.getId(), 0L);
        } else {
            drawableRes = orientation == Configuration.ORIENTATION_PORTRAIT || isTablet ? ResourceIds.circle_orange_background : ResourceIds.rectangle_orange_background;

            // When the language counts as similar, the caption is blanked to an empty string, but
            // the orange badge is still applied.
            holder.getText().setText(AppUtils.isSimilarLanguage(context) ? "" : item.getCaption());

            holder.getText().setBackground(ContextCompat.getDrawable(context, drawableRes));
            holder.getImage().showImageQuick(layoutMode != 10, spanCount, itemWidth, item.getId());
        }

        // Matches on the item's own index, so the tag follows the item rather than a fixed slot.
        if (item.getIndex() == correctIndex) {
            holder.getImage().setTag("test_correct_choose");
        }

        new AlphaTouchListener(holder.itemView, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                // The holder is null before any setListener call and its listener can be null too,
                // so both are checked before dispatch.
                if (getListener() != null && getListener().listener != null) {
                    // Position is read at touch time, so it reflects any moves since binding.
                    getListener().listener.onItemClick(holder.getImage(), holder.getText(), holder.getBindingAdapterPosition());
                }
                return false;
            }
        });
    }

    @Override
    public void onBindViewHolder(@NonNull ImageChoiceViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public class ImageChoiceViewHolder extends RecyclerView.ViewHolder {
        private final TextViewCustom textView;
        private final ImageViewer imageView;

        public ImageChoiceViewHolder(@NonNull View view) {
            super(view);

            this.textView = view.findViewById(ViewIds.textView);
            this.imageView = view.findViewById(ViewIds.imageView);
        }

        public ImageViewer getImage() {
            return imageView;
        }

        public TextViewCustom getText() {
            return textView;
        }
    }

    public void setListener(OnImageChoiceClickListener listener) {
        ListenerHolder holder = getListenerHolder();

        holder.listener = listener;
    }

    /**
     * Creates the holder on first use so setListener always has somewhere to store the listener,
     * and later calls reuse the same holder.
     */
    private ListenerHolder getListenerHolder() {
        if (listenerHolder != null) return listenerHolder;

        listenerHolder = new ListenerHolder();

        return listenerHolder;
    }

    private ListenerHolder getListener() {
        return this.listenerHolder;
    }
}
