/*
 * Shows each LetterItem's letter as a centred TextView that spans the list's width. When animate
 * is set, binding the last position starts a half-second fade-in, so a letter appended to the end
 * appears gradually. The list is held by reference, so changes show only after the owner notifies
 * the adapter.
 */
package app.adapters3;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.model.quiz.LetterItem;

import java.util.ArrayList;

/**
 * The column of letters already sorted into a group (vowels, consonants, lower or upper case); the
 * newest letter fades in when animate is set.
 */
public class LetterAdapter extends RecyclerView.Adapter<LetterAdapter.LetterHolder> {
    public final Context context;
    public final ArrayList<LetterItem> items;
    public final boolean animate;

    public LetterAdapter(Context context, ArrayList<LetterItem> items, boolean animate) {
        this.context = context;
        this.items = items;
        this.animate = animate;
    }

    @NonNull
    @Override
    public LetterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(22);
        // The MATCH_PARENT width lets each letter centre across the whole column.
        text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new LetterHolder(text);
    }

    @Override
    public void onBindViewHolder(@NonNull LetterHolder holder, int position) {
        ((TextView) holder.itemView).setText(String.valueOf(items.get(position).getLetter()));
        // The test compares against the last index at bind time, so any rebind of the last row,
        // such as when it scrolls back into view, fades it in again.
        if (animate && position == items.size() - 1) {
            AlphaAnimation fade = new AlphaAnimation(0f, 1f);
            // 500 ms from fully transparent to fully opaque.
            fade.setDuration(500);
            holder.itemView.startAnimation(fade);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class LetterHolder extends RecyclerView.ViewHolder {
        public LetterHolder(@NonNull TextView itemView) {
            super(itemView);
        }
    }
}
