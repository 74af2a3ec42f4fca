package alphabet.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;
import app.alphabet.AbcGameFragment;
import app.model.quiz.QuestionDetail;
import com.norvotix.utils.AppUtils;
import resources.StringIds;

/**
 * Lesson opening (game 110): presents the letter in both cases with its name, sound and example
 * word, plays its recording, and moves on when the learner taps continue.
 */
public class AbcVocabularyFragment extends AbcGameFragment {
    public int wordId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = new LinearLayout(inflater.getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        return page;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        QuestionDetail detail = gameData != null ? gameData.getDetail() : null;
        if (activity == null || detail == null) return;
        LinearLayout page = (LinearLayout) view;
        TextView letterView = AppUtils.addText(page, detail.getLetter() + (detail.getSmallLetter() != ' ' ? " " + detail.getSmallLetter() : ""), 72);
        AppUtils.addText(page, detail.getText(), 24);
        if (detail.getHint() != null && !detail.getHint().isEmpty()) AppUtils.addText(page, "/" + detail.getHint() + "/", 18);
        if (detail.getNote() != null && !detail.getNote().isEmpty()) AppUtils.addText(page, detail.getNote(), 16);
        // The example word is the one the letter's media row points to, as in the review games.
        wordId = helper.getMediaFlag(getContext(), detail.getMediaId());
        String word = wordId > 0 ? helper.loadWordTranslation(getContext(), AppUtils.getStoredLanguageId(getContext()), wordId) : "";
        if (!word.isEmpty()) {
            String[] parts = helper.splitByLetters(word, detail.getLetter(), detail.getSmallLetter());
            TextView wordView = AppUtils.addText(page, parts != null ? AppUtils.toSpanned(helper.formatHighlighted(getContext(), word, detail.getLetter(), detail.getSmallLetter())) : word, 28);
            wordView.setOnClickListener(v -> activity.playWordAudio(wordId, 0L));
        }
        letterView.setOnClickListener(v -> activity.startLessonSound(itemId, 0L));
        TextView next = AppUtils.addText(page, getString(StringIds.continueButton), 20);
        next.setPadding(48, 64, 48, 24);
        new AlphaTouchListener(next, true).setTouchListener(v -> {
            // The opening is not a scored game: like the writing screens it moves on without a result.
            if (clickEnabled) { clickEnabled = false; activity.goToNextGame(-1, 0L); }
            return false;
        });
        if (savedInstanceState == null) activity.startLessonSound(itemId, 500L);
    }

    @Override
    public void onResume() {
        super.onResume();
        new ScreenTracker().logScreenView(getActivity(), "screen_alphabet_vocabulary");
    }
}
