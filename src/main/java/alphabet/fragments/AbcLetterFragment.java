/*
 * Reads a QuestionDetail from the arguments under the key "AlphabetLettersRep" and builds a
 * centered column of text views for it in code. Without arguments or a detail the page stays an
 * empty column.
 */
package alphabet.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.model.quiz.QuestionDetail;

/** Alphabet page of one letter: its first and last letter forms, then its text and note. */
public class AbcLetterFragment extends Fragment {
    public QuestionDetail detail;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            detail = (QuestionDetail) getArguments().getSerializable("AlphabetLettersRep");
        }
        LinearLayout page = new LinearLayout(inflater.getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        if (detail != null) {
            addText(page, detail.getFirstLetter() + " " + detail.getLastLetter(), 64);
            addText(page, detail.getText(), 24);
            // The two letter forms share one line, separated by a space; only the note is checked
            // for null and skipped when absent.
            if (detail.getNote() != null) addText(page, detail.getNote(), 16);
        }
        return page;
    }

    private static void addText(LinearLayout parent, CharSequence text, float size) {
        TextView view = new TextView(parent.getContext());
        view.setText(text);
        // Sizes are in scaled pixels, because setTextSize(float) uses SP.
        view.setTextSize(size);
        view.setGravity(Gravity.CENTER);
        parent.addView(view);
    }
}
