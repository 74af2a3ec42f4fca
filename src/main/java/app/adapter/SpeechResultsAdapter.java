/*
 * Binds one plain TextView per entry of one of two raw lists. When phonemes is non-null every row
 * shows a phoneme label and results is ignored; otherwise the rows show results. Both lists are
 * held by reference, so whoever changes them must call the adapter's notify methods. getItemCount
 * and onBindViewHolder choose the list by the same phonemes != null test, which keeps positions
 * within the list being shown.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import model2.IndexedLabel;
import model4.SpeechResult;

import java.util.ArrayList;

/**
 * The results panel of the word practice: either the phonemes of the word (a null entry is a word
 * gap) or the spoken attempts, newest first, green when correct and red when not.
 */
public class SpeechResultsAdapter extends RecyclerView.Adapter<SpeechResultsAdapter.RowHolder> {
    public final Context context;
    /**
     * Raw lists whose elements are cast on bind: phonemes must hold IndexedLabel or null and
     * results SpeechResult, or a ClassCastException is thrown.
     */
    public final ArrayList phonemes, results;
    public ItemListener itemListener;

    public SpeechResultsAdapter(Context context, ArrayList phonemes, ArrayList results) {
        this.context = context;
        this.phonemes = phonemes;
        this.results = results;
    }

    public void setItemListener(ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Rows are built in code with no layout inflated. The padding converts 8 dp to pixels
        // using the screen density, e.g. density 2.75 gives (int) 22.0 = 22 px.
        TextView row = new TextView(context);
        row.setTextSize(18);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        return new RowHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        TextView row = (TextView) holder.itemView;
        // Phoneme mode wins whenever phonemes is non-null, even when it is empty.
        if (phonemes != null) {
            IndexedLabel label = (IndexedLabel) phonemes.get(position);
            // A null entry gets a single space, so the row still takes one line of text height.
            row.setText(label == null ? " " : label.getLabel());
        } else {
            SpeechResult result = (SpeechResult) results.get(position);
            row.setText(result.getHeard());
            // The colour is set on every bind in results mode, so a recycled row never keeps the
            // colour of the result it showed before.
            row.setTextColor(result.isCorrect() ? Color.rgb(46, 160, 67) : Color.rgb(208, 48, 48));
        }
    }

    @Override
    public int getItemCount() {
        // Falls back to results only when phonemes is null; with both lists null the count is 0
        // and no row is bound.
        ArrayList list = phonemes != null ? phonemes : results;
        return list == null ? 0 : list.size();
    }

    public static class RowHolder extends RecyclerView.ViewHolder {
        public RowHolder(@NonNull TextView itemView) {
            super(itemView);
        }
    }

    public interface ItemListener {
    }
}
