package app.adapters3;

import android.content.Context;
import android.view.View;

import app.model.quiz.Clue;

import java.util.ArrayList;

/**
 * Chips for the letter chips of the listen-and-find game; a chip already found is shown faded and takes no taps.
 */
public class ListenChipAdapter extends ChipAdapter<Clue> {
    public ListenChipClickListener listener;

    public ListenChipAdapter(Context context, ArrayList<Clue> items) {
        super(context, items);
    }

    public void setOnItemClickListener(ListenChipClickListener listener) {
        this.listener = listener;
    }

    @Override
    char letterOf(Clue item) {
        return item.getLetter();
    }

    @Override
    boolean isActive(Clue item) {
        return item.solved;
    }

    @Override
    void onChipClick(View view, int position) {
        if (listener != null) listener.onItemClick(view, position);
    }

    public interface ListenChipClickListener {
        void onItemClick(View view, int position);
    }
}
