/*
 * Runs a listen-and-choose game: three options, the current letter plus two wrong letters from
 * helper, are shuffled into letters. Each option gets a listen view that plays its sound and an
 * answer view that judges the tap, while svgView draws the current letter's strokes. startAutoPlay
 * plays each option's sound in order through GameResultCallback, moving autoPlayIndex forward in
 * onEnd. resetViews, called on every tap and on view teardown, stops that chain by setting
 * autoPlayIndex to letters.size(). letters and autoPlayIndex are saved, so a recreated fragment
 * keeps the same order and autoplay position. A correct answer or a used hint ends the game at
 * once with endGameNow(127).
 */
package app.alphabet;

import achievements.AlphaTouchListener;
import achievements.GameResultCallback;
import achievements.ScreenTracker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import app.learning.MediaRepository;
import app.model.quiz.ChoiceList;
import app.model.quiz.QuestionDetail;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.svg.CustomSvgView;
import com.google.firebase.perf.metrics.Trace;

import logging.Logger;
import tracing.PerformanceTracer;

import java.util.ArrayList;
import java.util.Collections;

public class AbcListenChooseFragment extends AbcGameFragment {

    /**
     * Options in display order: index 0, 1 and 2 map to the first, second and third listen and
     * answer views, so setupViews needs at least three entries.
     */
    public ArrayList<QuestionDetail> letters;

    public GameResultCallback autoPlayer;
    /**
     * Index of the option whose sound is autoplaying; a value equal to letters.size() means the
     * sequence is finished or stopped.
     */
    public int autoPlayIndex = 0;

    public CustomSvgView svgView;

    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.abcListenChoose, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Wrapping the list in ChoiceList lets it be stored as a Serializable, which keeps the
        // shuffled order across recreation.
        outState.putSerializable("listLetters", new ChoiceList(letters));
        // resetViews sets this index to the list size, so a stopped sequence stays stopped after
        // recreation.
        outState.putInt("autoPlayIndex", autoPlayIndex);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Trace myTrace = PerformanceTracer.startTrace("AbcListenChoose");

        super.onViewCreated(view, savedInstanceState);

        this.rootView = view;

        if (getContext() != null && getArguments() != null) {
            if (savedInstanceState == null) {
                // Two wrong letters plus the current one give three options, and shuffling places
                // the correct one at a random index.
                letters = helper.getWrongLetters(getContext(), gameData.getCurrentLetter(), 2);
                letters.add(gameData.getCurrentLetter());
                Collections.shuffle(letters);

            } else {
                ChoiceList choiceList = (ChoiceList) savedInstanceState.getSerializable("listLetters");
                if (choiceList != null) {
                    // letters is replaced only when the saved list is found.
                    letters = choiceList.getItems();
                }

                autoPlayIndex = savedInstanceState.getInt("autoPlayIndex", 0);
            }

            setupViews(view);

            helper.bindLetterViews(getContext(), view, gameData.getCurrentLetter());
        }

        myTrace.stop();
    }

    public void setupViews(View view) {

        if (getContext() == null)
            return;

        // prepare data
        MediaRepository svgMediaRepository = new MediaRepository();

        // view
        svgView = view.findViewById(ViewIds.letterSvg);
        View hint = view.findViewById(ViewIds.hintButton);

        View firstListen = view.findViewById(ViewIds.listenFirst);
        View secondListen = view.findViewById(ViewIds.listenSecond);
        View thirdListen = view.findViewById(ViewIds.listenThird);

        View firstOption = view.findViewById(ViewIds.answerFirst);
        View secondOption = view.findViewById(ViewIds.answerSecond);
        View thirdOption = view.findViewById(ViewIds.answerThird);


        // Two stroke sets for the current letter, keyed "c" and "s", are passed to the SVG view,
        // and refreshView redraws it.
        svgView.shapeDraw(svgMediaRepository.loadStrokes(getContext(), gameData.getCurrentLetter().getNumber(), "c"),
                svgMediaRepository.loadStrokes(getContext(), gameData.getCurrentLetter().getNumber(), "s"));
        svgView.refreshView();

        setupNext(firstListen, letters.get(0).getNumber());
        setupNext(secondListen, letters.get(1).getNumber());
        setupNext(thirdListen, letters.get(2).getNumber());

        setupOption(firstOption, gameData.getCurrentLetter().getNumber(), letters.get(0).getNumber());
        setupOption(secondOption, gameData.getCurrentLetter().getNumber(), letters.get(1).getNumber());
        setupOption(thirdOption, gameData.getCurrentLetter().getNumber(), letters.get(2).getNumber());

        startAutoPlay(view);

        // The correct answer view is found by comparing letter numbers and tagged
        // "alphabet_correct_btn".
        if (gameData.getCurrentLetter().getNumber() == letters.get(0).getNumber())
            firstOption.setTag("alphabet_correct_btn");

        if (gameData.getCurrentLetter().getNumber() == letters.get(1).getNumber())
            secondOption.setTag("alphabet_correct_btn");

        if (gameData.getCurrentLetter().getNumber() == letters.get(2).getNumber())
            thirdOption.setTag("alphabet_correct_btn");

        new AlphaTouchListener(hint, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                if (!clickEnabled || getActivity() == null)
                    return false;

                if (consumeHint()) {
                    // The loop finds the index of the current letter and paints the matching
                    // answer view; break stops at the first match.
                    for (int i = 0; i < letters.size(); i++) {
                        if (letters.get(i).getNumber() != gameData.getCurrentLetter().getNumber())
                            continue;

                        if (i == 0)
                            firstOption.setBackground(ContextCompat.getDrawable(getActivity(), ResourceIds.answerCorrectBackground));
                        else if (i == 1)
                            secondOption.setBackground(ContextCompat.getDrawable(getActivity(), ResourceIds.answerCorrectBackground));
                        else if (i == 2)
                            thirdOption.setBackground(ContextCompat.getDrawable(getActivity(), ResourceIds.answerCorrectBackground));
                        break;
                    }

                    // Hinted answers are recorded with 2, while direct correct taps pass 1.
                    handleCorrectAnswer(gameData.getCurrentLetter().getNumber(), 2);

                    endGameNow(127);

                    clickEnabled = false;

                    return false;
                }
                return false;
            }
        });
    }

    // Plays the sound of each option in turn, dimming the option that is playing
    public final void startAutoPlay(final View root) {

        // A restored index at or past the list size plays nothing.
        if (autoPlayIndex < letters.size()) {
            autoPlayer = new GameResultCallback(getContext());
            autoPlayer.setListener(new GameResultCallback.Listener() {
                @Override
                public boolean onEnd(int playId) {
                    Logger.getInstance().i("ljnvjreklvnerv", "onEnd " + autoPlayIndex);

                    // Index 0 maps to the first listen view, 1 to the second, and any other value
                    // to the third; its opacity is restored once its sound ends.
                    View v = root.findViewById(autoPlayIndex == 0 ? ViewIds.listenFirst : autoPlayIndex == 1 ? ViewIds.listenSecond : ViewIds.listenThird);
                    if (v != null)
                        v.animate().alpha(1.0f).setDuration(250).start();

                    // The chain advances one option per onEnd. For example, index 2 becomes 3, 3 <
                    // 3 is false, and playback stops after the third sound.
                    autoPlayIndex++;

                    if (autoPlayIndex < letters.size()) {
                        // The next sound is played with the same arguments as the first call; 1000
                        // is passed through as given.
                        autoPlayer.play(AppUtils.getStoredLanguageId(getContext()), 1, "l_", letters.get(autoPlayIndex).getNumber(), 1.0f, 1000);
                    }
                    return false;
                }

                @Override
                public boolean onStart(int playId) {
                    // The listen view of the sound that is playing is dimmed to 0.7 until onEnd
                    // restores it.
                    View v = root.findViewById(autoPlayIndex == 0 ? ViewIds.listenFirst : autoPlayIndex == 1 ? ViewIds.listenSecond : ViewIds.listenThird);
                    if (v != null)
                        v.animate().alpha(0.7f).setDuration(150).start();

                    Logger.getInstance().i("ljnvjreklvnerv", "onStart " + autoPlayIndex);
                    return false;
                }

                @Override
                public boolean onError(int playId) {
                    Logger.getInstance().i("ljnvjreklvnerv", "onError " + index);
                    return false;
                }
            });
            autoPlayer.play(AppUtils.getStoredLanguageId(getContext()), 1, "l_", letters.get(autoPlayIndex).getNumber(), 1.0f, 1000);
        }
    }

    public final void setupOption(final View option, final int targetId, final int optionId) {

        // The tutorial is shown only on the answer view whose option matches the target letter.
        if (targetId == optionId)
            showTutorialOnView(option, true);

        new AlphaTouchListener(option, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                if (!clickEnabled || getContext() == null)
                    return false;

                // Any answer tap first stops the autoplay and restores the listen views' opacity.
                resetViews();

                if (targetId == optionId) {
                    handleCorrectAnswer(targetId, 1);
                    endGameNow(127);
                    clickEnabled = false;
                } else {
                    // A wrong answer passes the current letter's number, not the tapped option's.
                    handleWrongAnswer(gameData.getCurrentLetter().getNumber());
                }

                // The tapped view gets the correct or wrong background even after a wrong tap, and
                // earlier wrong backgrounds stay in place.
                int backgroundId = targetId == optionId ? ResourceIds.answerCorrectBackground : ResourceIds.answerWrongBackground;
                option.setBackground(ContextCompat.getDrawable(getContext(), backgroundId));
                return false;
            }
        });
    }

    public final void setupNext(View option, final int numberId) {

        new AlphaTouchListener(option, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {

                // Tapping a listen view stops the autoplay even when clicks are disabled, but it
                // plays the sound, with no delay, only while clicks are enabled.
                resetViews();

                if (clickEnabled)
                    activity.startLessonSound(numberId, 0L);

                return false;
            }
        });
    }

    public final void resetViews() {
        if (rootView != null) {
            View one = rootView.findViewById(ViewIds.listenFirst);
            if(one != null)
                one.setAlpha(1f);

            View two = rootView.findViewById(ViewIds.listenSecond);
            if(two != null)
                two.setAlpha(1f);

            View three = rootView.findViewById(ViewIds.listenThird);
            if(three != null)
                three.setAlpha(1f);
        }

        // Setting the index to the list size makes the check in onEnd fail, so a callback that
        // still arrives does not start the next sound.
        if(letters != null)
            autoPlayIndex = letters.size();

        if(autoPlayer != null)
            autoPlayer.stop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Playback is stopped and the SVG view released when the view goes away; svgView is
        // checked for null because setupViews may never have run.
        resetViews();

        if (svgView != null)
            svgView.release();

        closeTutorial(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
        new ScreenTracker().logScreenView(getActivity(), "screen_alphabet_listen_choose");
    }
}
