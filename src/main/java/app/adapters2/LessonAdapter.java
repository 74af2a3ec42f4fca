/*
 * Shows a list of ListItem entries in a RecyclerView. onCreateViewHolder inflates the lesson row
 * layout, LessonViewHolder caches the row's icon, title and subtitle views, and bindItem copies
 * one item's title, optional subtitle and icon into them. Each bound row also gets an
 * AlphaTouchListener whose callback passes that row's item to the listener registered through
 * setOnItemClickListener. The callback reads the listener holder when the touch happens, so a
 * listener set after rows were bound still receives their touches.
 */
package app.adapters2;

import achievements.AlphaTouchListener;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import game.model.ListItem;

import java.util.ArrayList;

public class LessonAdapter extends RecyclerView.Adapter<LessonAdapter.LessonViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(ListItem item);
    }

    private static class ListenerHolder {
        private OnItemClickListener listener;
    }

    /**
     * Raw list kept as passed in, not copied. bindItem casts each element to ListItem, so every
     * element must be a ListItem or binding throws ClassCastException.
     */
    private ArrayList lessons;

    private final Context context;
    /**
     * Stays null until setOnItemClickListener is first called; the touch callback checks for that.
     */
    private ListenerHolder listenerHolder;
    private LayoutInflater inflater;

    public LessonAdapter(Context context, ArrayList lessons) {
        this.context = context;
        this.lessons = lessons;
        this.inflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        // Passing null clears the listener but keeps the holder, and touches are then ignored.
        ensureListenerHolder().listener = listener;
    }

    private ListenerHolder ensureListenerHolder() {
        if (listenerHolder != null) return listenerHolder;
        listenerHolder = new ListenerHolder();
        return listenerHolder;
    }

    static class LessonViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title, subtitle;

        LessonViewHolder(@NonNull View itemView) {
            super(itemView);
            // findViewById gives null when the layout lacks an id, and bindItem checks each of
            // these three views before using it.
            icon = itemView.findViewById(ViewIds.itemIcon);

            title = itemView.findViewById(ViewIds.itemTitle);
            subtitle = itemView.findViewById(ViewIds.itemSubtitle);
        }
    }

    @NonNull
    @Override
    public LessonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(ResourceIdsMain.resLessonItem, parent, false);
        return new LessonViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        return lessons.size();
    }

    @Override
    public void onBindViewHolder(@NonNull LessonViewHolder holder, int position) {
        bindItem(holder, position);
    }

    private void bindItem(LessonViewHolder holder, int position) {
        final ListItem item = (ListItem) lessons.get(position);

        if (holder.title != null) {
            holder.title.setText(item.getTitle());
        }

        if (holder.subtitle != null) {
            if (item.getSubtitle() != null) {
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(item.getSubtitle());
            } else {
                // Rows are recycled, so the subtitle is hidden with GONE (it takes no space) and
                // must be made VISIBLE again explicitly when a later item has a subtitle.
                holder.subtitle.setVisibility(View.GONE);
            }
        }

        if (holder.icon != null) {
            // The icon resource is set as the view's background, not as its image content.
            holder.icon.setBackground(ContextCompat.getDrawable(context, item.getIconResId()));
        }

        // A new touch listener is created on every bind, and its callback captures the item bound
        // at this position.
        new AlphaTouchListener(holder.itemView, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                // Both null checks run at touch time: the holder may never have been created, and
                // the listener inside it may have been cleared.
                if (listenerHolder != null && listenerHolder.listener != null) {
                    listenerHolder.listener.onItemClick(item);
                }

                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return lessons.size();
    }
}
