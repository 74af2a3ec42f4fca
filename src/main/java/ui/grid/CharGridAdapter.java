/*
 * Feeds a RecyclerView with square cells, one per element of items, each showing that element's
 * text in a font loaded from the app assets, optionally upper-cased. onCreateViewHolder sizes each
 * cell and its inner container from itemSize and a padding dimension, and onBindViewHolder hands
 * the text to bindText. Each CellHolder watches touches on the inner container and dims it while
 * pressed. It reports a press as action 0 and a release as action 1, with the cell's adapter
 * position, to the OnCellActionListener last passed to setListener.
 */
package ui.grid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.DimenRes;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import java.util.ArrayList;

public class CharGridAdapter extends RecyclerView.Adapter {

    public final ArrayList items;
    public final int itemSize;
    public final int padding;
    public final Typeface typeface;
    public boolean upperCase;

    public final LayoutInflater inflater;

    public CharGridAdapter(Context context, ArrayList items, int itemSize, boolean upperCase) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.itemSize = itemSize;
        this.upperCase = upperCase;
        this.padding = context.getResources().getDimensionPixelSize(DimenRes.grid_cell_padding);
        // The typeface is created once here and shared by every holder, which reads it through the
        // enclosing adapter instance.
        this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoMono-Regular.ttf");
    }

    public void bindText(@NonNull final CellHolder holder, int position) {
        int holderPosition = holder.getBindingAdapterPosition();
        // built but never shown
        String text = ((Character) items.get(holderPosition)).toString() + " " + upperCase + " " + itemSize;
        // The label shows the element at the bound position through String.valueOf, upper-cased
        // with the default locale when upperCase is set.
        holder.label.setText(upperCase ? String.valueOf(items.get(position)).toUpperCase() : String.valueOf(items.get(position)));
    }

    @Override
    @NonNull
    public CellHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        final View view = inflater.inflate(ResourceIdsMain.item_char_grid, parent, false);

        view.getLayoutParams().width = itemSize;
        view.getLayoutParams().height = itemSize;

        // Worked example for the inner size below: itemSize 120 and padding 15 give 120 - 7 = 113,
        // because padding / 2 is integer division.
        final LinearLayout ll = view.findViewById(ViewIds.char_cell_container);

        // the inner cell is smaller than the item by half the padding
        ll.getLayoutParams().width = itemSize - padding / 2;
        ll.getLayoutParams().height = itemSize - padding / 2;

        return new CellHolder(view);

    }

    public OnCellActionListener listener;

    public void setListener(OnCellActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returning the position gives every position its own view type, so RecyclerView only reuses a
     * holder for that same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindText((CellHolder) holder, position);
    }

    public class CellHolder extends RecyclerView.ViewHolder implements View.OnTouchListener, View.OnClickListener {

        public final TextView label;

        public CellHolder(View itemView) {
            super(itemView);

            label = itemView.findViewById(ViewIds.char_cell_text);
            final LinearLayout ll = itemView.findViewById(ViewIds.char_cell_container);
            ll.setOnTouchListener(this);
            ll.setOnClickListener(this);

            label.setTypeface(typeface);
        }

        @Override
        public void onClick(View v) {
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            int action = event.getAction();
            int holderPosition = getBindingAdapterPosition();

            // built but never shown
            String message = "adater: " + action + " " + holderPosition;

            if (action == MotionEvent.ACTION_DOWN && listener != null) {
                // getBindingAdapterPosition can be RecyclerView.NO_POSITION (-1) while an adapter
                // update is pending, so the listener has to tolerate -1.
                listener.onCellAction(v, 0, getBindingAdapterPosition());
            }
            // MOVE keeps the dimmed look; UP, CANCEL and any other action restore full opacity,
            // but only UP reports a release.
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                v.setAlpha(0.666f);
            } else {
                v.setAlpha(1f);

                if (action == MotionEvent.ACTION_UP && listener != null) {
                    listener.onCellAction(v, 1, getBindingAdapterPosition());
                }
            }

            // Returning false leaves the event unconsumed, so the container's own touch handling,
            // including its click listener, still runs.
            return false;
        }
    }

    public interface OnCellActionListener {
        void onCellAction(View view, int action, int position);
    }

}
