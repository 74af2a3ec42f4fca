package app.adapters3;

import android.content.Context;
import android.view.View;

import app.model.quiz.Tile;

import java.util.ArrayList;

/**
 * Chips for the letter tiles of the write-letters game; a tile already placed is shown faded and takes no taps.
 */
public class LetterChipAdapter extends ChipAdapter<Tile> {
    public LetterChipClickListener listener;

    public LetterChipAdapter(Context context, ArrayList<Tile> items) {
        super(context, items);
    }

    public void setOnItemClickListener(LetterChipClickListener listener) {
        this.listener = listener;
    }

    @Override
    char letterOf(Tile item) {
        return item.getLetter();
    }

    @Override
    boolean isActive(Tile item) {
        return item.revealed;
    }

    @Override
    void onChipClick(View view, int position) {
        if (listener != null) listener.onItemClick(view, position);
    }

    public interface LetterChipClickListener {
        void onItemClick(View view, int position);
    }
}
