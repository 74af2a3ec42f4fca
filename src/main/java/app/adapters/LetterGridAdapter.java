/*
 * Lays out ChipItem letters as a grid of lower-cased tiles. A tile is clickable, with its text
 * fading in over 500 ms, only when both the adapter-wide enabled flag and the item's own flag are
 * true. Otherwise its text is hidden on a disabled background. An item whose text is a single
 * space hides its whole tile layout. Each holder sends clicks to the registered
 * OnLetterClickListener with its current adapter position.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import model2.ChipItem;

public class LetterGridAdapter extends RecyclerView.Adapter {
    public final Context context;
    public final LayoutInflater inflater;
    /**
     * This is set once at construction; when false, every tile is drawn disabled whatever the
     * item's own flag says.
     */
    public final boolean enabled;
    public final ArrayList items;
    public OnLetterClickListener listener;
    public LinearLayout layout;
    public TextViewCustom textView;

    public LetterGridAdapter(Context context, ArrayList datasource, boolean enabled) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.enabled = enabled;
        this.items = datasource;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per position means a holder is only recycled for the same index, so a tile
        // hidden at one position is not reused at another.
        return position;
    }

    @Override
    public LetterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        itemView = inflater.inflate(ResourceIdsMain.letterItem, parent, false);
        return new LetterViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        bindItem((LetterViewHolder) holder, pos);
    }

    /**
     * Like the other fields, textView and layout belong to the last created holder, so the views of
     * the one passed in are looked up here.
     */
    public void bindItem(LetterViewHolder holder, int pos) {
        TextViewCustom textView = holder.itemView.findViewById(ViewIds.letterText);
        LinearLayout layout = holder.itemView.findViewById(ViewIds.letterLayout);
        // The comparison is with exactly one space; an empty text does not take this branch and is
        // bound as a normal tile.
        if (!((ChipItem) items.get(pos)).getText().equals(" ")) {
            textView.setText(((ChipItem) items.get(pos)).getText().toLowerCase());
            // For enabled tiles, the text animates from alpha 0 to 1, and fillAfter keeps it at 1
            // once the animation ends.
            if (enabled && ((ChipItem) items.get(pos)).isEnabled()) {
                Animation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(500);
                anim.setFillAfter(true);
                textView.startAnimation(anim);
                layout.setBackground(ContextCompat.getDrawable(context, ResourceIds.chipEnabled));
                // Clickability is set in both branches, and it decides whether the holder's click
                // listener can fire.
                layout.setClickable(true);
            } else {
                textView.setAlpha(0f);
                layout.setBackground(ContextCompat.getDrawable(context, ResourceIds.chipDisabled));
                layout.setClickable(false);
            }
        } else {
            // Only the layout is hidden; the text and background are left as they were.
            layout.setVisibility(View.GONE);
        }
    }

    public class LetterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LetterViewHolder(View itemView) {
            super(itemView);
            LetterGridAdapter.setTextView(LetterGridAdapter.this, (TextViewCustom) itemView.findViewById(ViewIds.letterText));
            LetterGridAdapter.setLayout(LetterGridAdapter.this, (LinearLayout) itemView.findViewById(ViewIds.letterLayout));
            // The listener is attached once, and the holder itself looks up the position when a
            // click arrives.
            LetterGridAdapter.getLayout(LetterGridAdapter.this).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (LetterGridAdapter.getListener(LetterGridAdapter.this) != null) {
                // A holder that is not bound passes RecyclerView.NO_POSITION (-1) to the listener.
                LetterGridAdapter.getListener(LetterGridAdapter.this).onItemClick(v, getBindingAdapterPosition());
            }
        }
    }

    public static OnLetterClickListener getListener(LetterGridAdapter adapter) {
        return adapter.listener;
    }

    public static LinearLayout getLayout(LetterGridAdapter adapter) {
        return adapter.layout;
    }

    public static void setLayout(LetterGridAdapter adapter, LinearLayout layout) {
        adapter.layout = layout;
    }

    public static void setTextView(LetterGridAdapter adapter, TextViewCustom textView) {
        adapter.textView = textView;
    }

    public void setListener(OnLetterClickListener upgradeItemListener) {
        this.listener = upgradeItemListener;
    }

    public interface OnLetterClickListener {
        void onItemClick(View view, int position);
    }
}
