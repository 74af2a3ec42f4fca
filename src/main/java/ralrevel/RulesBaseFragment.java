/*
 * Builds the page in code from the fragment arguments. The note and each word's rows are stacked
 * in a vertical column through AppUtils.addText, so the screen order follows the call order. The
 * column is then wrapped in a scroll view. Taps are wired in two places: word rows reach the host
 * activity to play audio, and the last row reaches the pager's current fragment.
 */
package ralrevel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.resources.ResourceIds2;
import app.rules.BaseGameFragment;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

import model2.SelectionList;
import model2.WordItem;

/**
 * Last rules page (style 120): the pronunciation note and the practice words (exceptions first),
 * each with its coloured spelling, phonetic text and translation; tapping a word plays it. Its
 * continue row ends the vocabulary game (101) that holds the pager.
 */
public class RulesBaseFragment extends Fragment {
    /**
     * Stays an empty list when the arguments hold no selection list or it has no selections, so
     * the loop below adds no word rows.
     */
    public ArrayList words = new ArrayList();
    public String pronunciation;
    public TextView continueRow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments, both values keep their defaults and the page shows only the continue
        // row.
        if (getArguments() != null) {
            pronunciation = getArguments().getString("pronun");
            SelectionList list = (SelectionList) getArguments().getSerializable("ExceptionsLearnObject");
            if (list != null && list.getSelections() != null) words = list.getSelections();
        }
        LinearLayout column = new LinearLayout(inflater.getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        // A missing or empty note adds nothing, so the first word then heads the column.
        if (pronunciation != null && !pronunciation.isEmpty()) {
            AppUtils.addText(column, AppUtils.fromHtml(pronunciation), 18);
        }
        for (Object o : words) {
            final WordItem word = (WordItem) o;
            // The large row shows the primary text parsed as HTML, or the plain word when the
            // primary text is null. The phonetic and secondary rows follow only when present.
            TextView row = AppUtils.addText(column, AppUtils.fromHtml(word.getPrimaryText() != null ? word.getPrimaryText() : word.getWord()), 24);
            if (word.getPhonetic() != null) AppUtils.addText(column, word.getPhonetic(), 16);
            if (word.getSecondaryText() != null) AppUtils.addText(column, word.getSecondaryText(), 16);
            // Each listener captures its own final word, so each row plays that word's media id.
            // Nothing plays when the host is not an AbstractActivity.
            row.setOnClickListener(v -> {
                if (getActivity() instanceof AbstractActivity) {
                    ((AbstractActivity) getActivity()).playRecordAudio(word.getMediaId(), false, 0);
                }
            });
        }
        // Added after the loop, so it sits below every word.
        continueRow = AppUtils.addText(column, getString(ResourceIds2.continueButton), 20);
        continueRow.setOnClickListener(v -> {
            // Both checks must hold; otherwise the tap does nothing.
            if (getActivity() instanceof RulesActivity && ((RulesActivity) getActivity()).currentFragment instanceof BaseGameFragment) {
                ((BaseGameFragment) ((RulesActivity) getActivity()).currentFragment).finishGame(101, 0);
            }
        });
        // The scroll view, not the column, is returned, so a long word list can scroll.
        ScrollView scroll = new ScrollView(inflater.getContext());
        scroll.addView(column);
        return scroll;
    }
}
