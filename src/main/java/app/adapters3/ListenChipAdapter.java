package app.adapters3;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.model.quiz.Clue;
import app.resources.ViewIds;

import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

/**
 * Chips for the letter chips of the listen-and-find game; a chip already found is shown faded and takes no taps.
 */
public class ListenChipAdapter extends RecyclerView.Adapter<ListenChipAdapter.ChipHolder> {
    public final Context context;
    public final ArrayList<Clue> items;
    public ListenChipClickListener listener;

    public ListenChipAdapter(Context context, ArrayList<Clue> items) {
        this.context = context;
        this.items = items;
    }

    public void setOnItemClickListener(ListenChipClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ChipHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout layout = new LinearLayout(context);
        layout.setId(ViewIds.layoutLetter);
        layout.setGravity(Gravity.CENTER);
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
        Clue item = items.get(position);
        holder.itemView.setTag(position);
        ((TextViewCustom) holder.itemView.findViewById(ViewIds.textLetter)).setText(String.valueOf(item.getLetter()));
        holder.itemView.setClickable(item.solved);
        holder.itemView.setAlpha(item.solved ? 1f : 0.5f);
        holder.itemView.setOnClickListener(v -> {
            if (listener != null && holder.getBindingAdapterPosition() >= 0) listener.onItemClick(v, holder.getBindingAdapterPosition());
        });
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

    public interface ListenChipClickListener {
        void onItemClick(android.view.View view, int position);
    }
}
