/*
 * Base adapter for letter chips. Subclasses supply an item's letter, whether it is active and what
 * a tap does; this class builds each chip and binds it. Each bind writes the position into the
 * chip's tag, sets the letter, fades an inactive chip to half opacity and turns clickability on or
 * off from the same isActive test. A tap reaches onChipClick with the holder's binding position as
 * read at the moment of the tap.
 */
package app.adapters3;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ViewIds;

import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

/**
 * Letter chips of the alphabet games; a chip that is not active is shown faded and takes no taps.
 */
abstract class ChipAdapter<T> extends RecyclerView.Adapter<ChipAdapter.ChipHolder> {
    public final Context context;
    public final ArrayList<T> items;

    ChipAdapter(Context context, ArrayList<T> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Called on every bind; the char is shown as a one-letter string.
     */
    abstract char letterOf(T item);

    abstract boolean isActive(T item);

    /**
     * Only called with a position of 0 or more, because the click lambda filters out unbound
     * holders.
     */
    abstract void onChipClick(android.view.View view, int position);

    @NonNull
    @Override
    public ChipHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout layout = new LinearLayout(context);
        // Fixed ids let the bind step find the letter view inside the chip with findViewById.
        layout.setId(ViewIds.layoutLetter);
        layout.setGravity(Gravity.CENTER);
        // 12 dp converted to pixels, e.g. density 3 gives 36 px on each side.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        TextViewCustom text = new TextViewCustom(context);
        text.setId(ViewIds.textLetter);
        text.setTextSize(22);
        layout.addView(text);
        return new ChipHolder(layout);
    }

    @Override
    public void onBindViewHolder(@NonNull ChipHolder holder, int position) {
        T item = items.get(position);
        // The tag holds the position as of this bind, for code that reads it off the view.
        holder.itemView.setTag(position);
        ((TextViewCustom) holder.itemView.findViewById(ViewIds.textLetter)).setText(String.valueOf(letterOf(item)));
        holder.itemView.setAlpha(isActive(item) ? 1f : 0.5f);
        // getBindingAdapterPosition returns -1 (NO_POSITION) when the holder is no longer bound,
        // for example while its row is being removed, so such taps are dropped.
        holder.itemView.setOnClickListener(v -> {
            if (holder.getBindingAdapterPosition() >= 0) onChipClick(v, holder.getBindingAdapterPosition());
        });
        // setOnClickListener makes the view clickable, so this line must come after it; in the
        // other order an inactive chip would still take taps.
        holder.itemView.setClickable(isActive(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ChipHolder extends RecyclerView.ViewHolder {
        public ChipHolder(@NonNull LinearLayout itemView) {
            super(itemView);
        }
    }

}
