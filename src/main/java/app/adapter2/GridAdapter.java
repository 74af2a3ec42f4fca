/*
 * Shows CardItem objects in a RecyclerView, choosing each row's layout from the item's type and
 * the adapter's layout mode, then filling whichever views that layout contains. getItemViewType
 * returns the position itself, so onCreateViewHolder can use the view type as an index into items
 * to find which layout to inflate. Binding sets text, HTML, images and touch handlers. The sound
 * view plays media through one GameResultCallback shared by all rows, and the action view reports
 * taps to the ClickListener set through setListener.
 */
package app.adapter2;

import achievements.AlphaTouchListener;
import achievements.AlphaTouchListener.AlphaTouchCallback;
import achievements.GameResultCallback;
import achievements.MediaFiles;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.holders.CardViewHolder;
import app.models.CardItem;
import app.resources.ResourceIdsMain;

import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

public class GridAdapter extends RecyclerView.Adapter {

    public final ArrayList<CardItem> items;
    public final Context context;
    public final LayoutInflater inflater;
    /**
     * Picks the header layout in onCreateViewHolder, picks the sound path in the sound handler and
     * is passed to bitmap loading. Mode 1 plays language files, modes 2 and 3 have their own
     * header layouts, and any other value uses the defaults.
     */
    public final int layoutMode;

    /**
     * May stay null, in which case action taps do nothing.
     */
    public ClickListener listener;

    /**
     * Created once in the constructor and reused by the sound handler of every row.
     */
    public final GameResultCallback player;

    public GridAdapter(Context context, int layoutMode, ArrayList<CardItem> items) {
        this.context = context;
        this.layoutMode = layoutMode;
        this.items = items;
        inflater = LayoutInflater.from(context);
        player = new GameResultCallback(context);
    }

    public interface ClickListener {
        void onItemClick(int position, CardItem item);
    }

    public void setListener(ClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is its own view type, so a holder is only reused for the same position.
        // For example, position 4 yields type 4, and onCreateViewHolder inflates the layout that
        // the fifth item needs.
        return position;
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The view type is a position here, so it indexes items directly.
        int itemType = items.get(viewType).getType();
        View view = null;

        switch (itemType) {
            case 0:
                // Headers (type 0) change layout with the mode: 2 and 3 have their own, and every
                // other mode gets the default header.
                if (layoutMode == 2) {
                    view = inflater.inflate(ResourceIdsMain.headerLayoutMode2, parent, false);
                } else if (layoutMode == 3) {
                    view = inflater.inflate(ResourceIdsMain.headerLayoutMode3, parent, false);
                } else {
                    view = inflater.inflate(ResourceIdsMain.headerLayoutDefault, parent, false);
                }
                break;
            // Types 7, 11 and 14 share one card layout, as 9 and 15 do below. For example, an item
            // of type 11 gets cardLayoutType7.
            case 7:
            case 11:
            case 14:
                view = inflater.inflate(ResourceIdsMain.cardLayoutType7, parent, false);
                break;
            case 8:
                view = inflater.inflate(ResourceIdsMain.cardLayoutType8, parent, false);
                break;
            case 9:
            case 15:
                view = inflater.inflate(ResourceIdsMain.cardLayoutType9, parent, false);
                break;
            // Any type not listed, including new ones, falls back to the default card.
            default:
                view = inflater.inflate(ResourceIdsMain.cardLayoutDefault, parent, false);
                break;
        }

        return new CardViewHolder(view);
    }

    /**
     * Ignores the position argument and reads the holder's current binding position. Each step
     * runs only when the inflated layout has that view, so one method serves every layout.
     */
    public void bindItem(CardViewHolder holder, int position) {

        final int pos = holder.getBindingAdapterPosition();
        final CardItem item = items.get(pos);

        if (holder.getTextView() != null) {
            holder.getTextView().setText(item.getText());
        }
        if (holder.getSecondaryTextView() != null) {
            holder.getSecondaryTextView().setText(item.getSecondaryText());
        }
        if (holder.getLabelView() != null) {
            holder.getLabelView().setText(item.getLabel());
        }
        if (holder.getHtmlTextView() != null) {
            holder.getHtmlTextView().setTextHtml(item.getText());
            // The note container is shown only for a non-null note. Layouts with an HTML text view
            // are expected to carry the note container and note view too.
            if (item.getNote() == null) {
                holder.getNoteContainer().setVisibility(View.GONE);
            } else {
                holder.getNoteContainer().setVisibility(View.VISIBLE);
                holder.getNoteView().setText(item.getNote());
            }
        }
        if (holder.getCaptionView() != null) {
            holder.getCaptionView().setText(item.getCaption());
        }
        if (holder.getDescriptionView() != null) {
            holder.getDescriptionView().setTextHtml(item.getDescription());
        }
        if (holder.getSoundView() != null) {

            // A fresh handler is attached on every bind. It returns false, as the action handler
            // below does.
            new AlphaTouchListener(holder.getSoundView(), true).setTouchListener(new AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    // Mode 1 plays a language-specific file chosen by the stored language id and
                    // the "r_" prefix. Every other mode passes layoutMode straight to playFile.
                    if (layoutMode == 1) {
                        player.playLanguageFile(AppUtils.getStoredLanguageId(context), 1, "r_", item.getMediaName(), 1f, 0L);
                    } else {
                        player.playFile(layoutMode, item.getMediaName(), 1f);
                    }
                    return false;
                }
            });
        }
        if (holder.getImageView() != null) {
            // The media name is parsed as a decimal integer to select the bitmap, so a non-numeric
            // name throws NumberFormatException here.
            holder.getImageView().setImageBitmap(MediaFiles.loadBitmap(context, layoutMode, Integer.valueOf(item.getMediaName())));
        }
        if (holder.getActionView() != null) {
            new AlphaTouchListener(holder.getActionView(), true).setTouchListener(new AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    if (listener != null) {
                        // Position is read at tap time rather than bind time, so it reflects any
                        // move since binding.
                        listener.onItemClick(holder.getBindingAdapterPosition(), item);
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates CardViewHolder instances.
        bindItem((CardViewHolder) holder, position);
    }
}
