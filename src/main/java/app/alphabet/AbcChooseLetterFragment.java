/*
 * Runs a two-choice letter game: a letter is shown in one case, and the child picks the same
 * letter in the other case from a left and a right option, where the other option holds one wrong
 * letter from MediaRepository. onViewCreated either restores every choice from the saved Bundle or
 * rolls them at random, then setupViews binds the texts, tutorial and touch listeners from those
 * fields. randomId decides which side holds the correct letter, and all three listeners read it. A
 * correct tap or a used hint marks the correct option and ends the game after the lesson sound's
 * duration, while a wrong tap only records the mistake.
 */
package app.alphabet;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.learning.MediaRepository;
import app.model.quiz.QuestionDetail;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import tracing.PerformanceTracer;

import java.util.Random;

public class AbcChooseLetterFragment extends AbcGameFragment {

    /**
     * Holds 1 when the correct letter sits in the left option and 2 when it sits in the right;
     * while it is still 0, setupViews fills neither option and shows no tutorial.
     */
    public int randomId = 0;
    public String correctLetter;
    public String wrongLetter;
    /**
     * When true, the options use uppercase and the question letter lowercase; when false, the
     * reverse, unless the space rule below forces uppercase.
     */
    public boolean isUpperCase;
    public int correctLetterId;
    public int wrongLetterId;

    public LinearLayout leftOption;
    public LinearLayout rightOption;

    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.abcChooseLetter, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving every rolled value lets a recreated fragment show the same question instead of
        // new random ones; these keys must match the reads in onViewCreated.
        outState.putInt("randomID", randomId);
        outState.putString("correctLetter", correctLetter);
        outState.putInt("correctLetterID", correctLetterId);
        outState.putString("wrongLetter", wrongLetter);
        outState.putInt("wrongLetterID", wrongLetterId);
        outState.putBoolean("isUpperCase", isUpperCase);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The trace is stopped after setupViews, so it covers the restore-or-roll step and the
        // view binding.
        Trace myTrace = PerformanceTracer.startTrace("AbcRevChooseLetter");

        super.onViewCreated(view, savedInstanceState);

        this.rootView = view;

        if (savedInstanceState != null) {
            randomId = savedInstanceState.getInt("randomID");
            correctLetter = savedInstanceState.getString("correctLetter");
            correctLetterId = savedInstanceState.getInt("correctLetterID");
            wrongLetter = savedInstanceState.getString("wrongLetter");
            wrongLetterId = savedInstanceState.getInt("wrongLetterID");
            isUpperCase = savedInstanceState.getBoolean("isUpperCase");
        } else {
            isUpperCase = new Random().nextBoolean();
            MediaRepository svgMediaRepository = new MediaRepository();

            // nextInt(2) returns 0 or 1, so randomId becomes 1 or 2.
            randomId = new Random().nextInt(2) + 1;

            // The ternary binds as (isUpperCase || last letter is a space) ? upper : lower. For
            // example, with isUpperCase false and getLastLetter() == ' ', the option is still
            // uppercase.
            correctLetter = isUpperCase || gameData.getCurrentLetter().getLastLetter() == ' ' ? gameData.getCurrentLetter().getText().toUpperCase() : gameData.getCurrentLetter().getText().toLowerCase();
            correctLetterId = gameData.getCurrentLetter().getNumber();

            // Only one wrong letter is requested, and the first element of the returned list is
            // used.
            QuestionDetail wrongLetterQuestion = (QuestionDetail) svgMediaRepository.getWrongLetters(getContext(), gameData.getCurrentLetter(), 1).get(0);

            // The wrong letter uses the same case rule, so both options normally look alike in
            // case.
            wrongLetter = isUpperCase || wrongLetterQuestion.getLastLetter() == ' ' ? wrongLetterQuestion.getText().toUpperCase() : wrongLetterQuestion.getText().toLowerCase();
            wrongLetterId = wrongLetterQuestion.getNumber();
        }

        setupViews();

        myTrace.stop();
    }

    public void setupViews() {

        // Views prepare
        TextViewCustom questionLetter = rootView.findViewById(ViewIds.questionLetter);


        // The view found by leftLetterText gets the correct letter only when randomId is 1; for 2
        // it gets the wrong one, whatever the variable name says.
        TextView rightLetterTextView = rootView.findViewById(ViewIds.leftLetterText);
        TextView wrongLetterTextView = rootView.findViewById(ViewIds.rightLetterText);

        ImageView hintImageView = rootView.findViewById(ViewIds.hintImage);

        leftOption = rootView.findViewById(ViewIds.leftOption);
        rightOption = rootView.findViewById(ViewIds.rightOption);

        if (randomId == 1) {
            rightLetterTextView.setText(String.valueOf(correctLetter));
            wrongLetterTextView.setText(String.valueOf(wrongLetter));
            // The tutorial always targets the option that holds the correct letter.
            showTutorialWithTarget(leftOption, questionLetter, true);
        } else if (randomId == 2) {
            rightLetterTextView.setText(String.valueOf(wrongLetter));
            wrongLetterTextView.setText(String.valueOf(correctLetter));
            showTutorialWithTarget(rightOption, questionLetter, true);
        }
        // The question shows the opposite case of the options, so "A" gives "a". When the space
        // rule forced uppercase while isUpperCase was false, toUpperCase leaves the question in
        // the same case as the option.
        String questionText = isUpperCase ? correctLetter.toLowerCase() : correctLetter.toUpperCase();
        questionLetter.setText(String.valueOf(questionText));

        // Listeners setup
        new AlphaTouchListener(leftOption, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                // Taps are ignored once the round is over.
                if (!clickEnabled)
                    return false;

                if (randomId == 1) {
                    animateBackgroundTransition(leftOption, ResourceIds.optionDefaultBackground, ResourceIds.optionCorrectBackground, false);
                    handleCorrectAnswer(itemId, 1);
                    // The game ends after the duration of the lesson sound, which is started with
                    // a 500 ms delay; 111 is passed through as given.
                    endGame(111, activity.startLessonSound(itemId, 500L).getDuration());
                    clickEnabled = false;
                } else {
                    animateBackgroundTransition(leftOption, ResourceIds.optionDefaultBackground, ResourceIds.optionWrongBackground, false);
                    handleWrongAnswer(itemId);
                }

                return false;
            }
        });

        new AlphaTouchListener(rightOption, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                if (!clickEnabled)
                    return false;

                // Any value other than 1, in practice 2, means the right option is correct.
                if (randomId != 1) {
                    animateBackgroundTransition(rightOption, ResourceIds.optionDefaultBackground, ResourceIds.optionCorrectBackground, false);
                    handleCorrectAnswer(itemId, 1);
                    endGame(111, activity.startLessonSound(itemId, 500L).getDuration());
                } else {
                    animateBackgroundTransition(rightOption, ResourceIds.optionDefaultBackground, ResourceIds.optionWrongBackground, false);
                    handleWrongAnswer(itemId);
                }

                return false;
            }
        });

        new AlphaTouchListener(hintImageView, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                if (!clickEnabled) {
                    return false;
                }

                // Nothing happens unless consumeHint returns true. The hint highlights whichever
                // side holds the correct letter and records the answer with 2, where direct taps
                // pass 1.
                if (consumeHint()) {
                    animateBackgroundTransition(randomId == 1 ? leftOption : rightOption, ResourceIds.optionDefaultBackground, ResourceIds.optionCorrectBackground, false);

                    handleCorrectAnswer(itemId, 2);
                    endGame(111, activity.startLessonSound(itemId, 500L).getDuration());
                }

                return false;
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // The screen view is logged on every resume, not only on the first display.
        new ScreenTracker().logScreenView(getActivity(), "screen_alphabet_choose_letter");
    }
}
