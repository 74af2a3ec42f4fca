/*
 * Runs a true/false quiz on the article of the current word: it shows the word's picture and a
 * title phrase made from a prefix with the word put in place of "#". A coin flip stored in
 * trueAnswer decides whether the prefix is the word's real one or a random other one from
 * OptionGenerator. setupChoiceButton tells each of the True and False buttons whether it is the
 * correct one. A correct tap or the show-answer hint marks that button and calls showResult, which
 * reports the example, plays the sound and schedules the end of the game. trueAnswer, article,
 * answerState and wrongWords are saved so a recreated view asks the same question.
 */
package app.game;

import achievements.AlphaTouchListener;
import achievements.PlacementTest;
import achievements.ScreenTracker;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tracing.PerformanceTracer;
import app.phrases.PhraseRepository;
import app.quiz.OptionGenerator;
import app.resources.Layouts;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ViewIds;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.linearLayout.imageView.ImageViewer;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Random;

import androidx.core.content.ContextCompat;

public class TrueOrFalseArticleFragment extends WordGameFragment {
    public Context context;
    public ArrayList wrongWords = null;
    /**
     * 1 at start, 0 after any wrong tap, and 2 when the hint reveals the answer while it is still
     * nonzero.
     */
    public int answerState = 1;
    /**
     * A prefix string in which each "#" is replaced by the learned word when the title is set.
     */
    public String article;
    /**
     * True when article holds the word's real prefix, which makes the True button the correct one.
     */
    public boolean trueAnswer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(Layouts.trueFalseArticleFragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        new ScreenTracker().logScreenView(getActivity(), "screen_words_true_false_article");

        if (getView() != null) {

            getView().setFocusableInTouchMode(true);

            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            onBackKey();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("listWrongWords", new app.model3.ItemList(wrongWords));
        outState.putInt("AnswerGame", answerState);
        outState.putBoolean("isTrueAnswer", trueAnswer);
        outState.putString("article", article);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Trace myTrace =  PerformanceTracer.startTrace("TrueOrFalseArticleFragment");

        super.onViewCreated(view, savedInstanceState);


        context = getActivity();

        if (savedInstanceState != null) {
            app.model3.ItemList wWords = (app.model3.ItemList) savedInstanceState.getSerializable("listWrongWords");
            if (wWords != null)
                wrongWords = wWords.getItems();

            answerState = savedInstanceState.getInt("AnswerGame");

            trueAnswer = savedInstanceState.getBoolean("isTrueAnswer");
            article = savedInstanceState.getString("article");

        } else {

            // Options come from PlacementTest for type 11, from PhraseRepository for type 14, and
            // otherwise from buildDistractors with a request for one distractor.
            if (gameType == 11)
            {
                wrongWords = new OptionGenerator(getContext(), mode, AppUtils.getLanguageId(getContext()), stageId).loadPresentationDetails(
                        PlacementTest.getInstance(context).pickOptions(mode, 1, -1));
            }
            else
            if (gameType == 14) {

                wrongWords = new OptionGenerator(getContext(), mode, AppUtils.getLanguageId(getContext()), stageId).loadPresentationDetails(PhraseRepository.getInstance(context).getPhrases());

            } else {

                wrongWords = new OptionGenerator(getContext(), mode, AppUtils.getLanguageId(getContext()), stageId).buildDistractors(appId, flags, code, gameType, gameName, currentPair.getProgressID(), currentPair.getLearnPosID(), currentPair.getLearnGenderID(), 1);
            }


            // The coin flip happens only on a fresh start; after recreation the saved value keeps
            // the question unchanged.
            trueAnswer = new Random().nextBoolean();

            // "#" marks where the word goes after the article
            if (trueAnswer)
                article = currentPair.getLearnPrefix() + "#";
            else
                article = new OptionGenerator(getContext(), mode, AppUtils.getLanguageId(getContext()), stageId).getRandomPrefix(currentPair.getLearnPrefix());
        }

        setupViews(view);

        myTrace.stop();
    }

    private void setupViews(View view) {

        ImageViewer imageViewer = view.findViewById(ViewIds.wordImage);

        TextView titleText = view.findViewById(ViewIds.title);
        TextViewCustom trueText = view.findViewById(ViewIds.trueLabel);
        TextViewCustom falseText = view.findViewById(ViewIds.falseLabel);

        ImageView showAnswerButton = view.findViewById(ViewIds.showAnswer);
        showAnswerButton.setBackground(ContextCompat.getDrawable(context, getHintIconRes(0)));

        // Delayed by 500 ms when the word's animation flag is 1, otherwise shown at once.
        imageViewer.showImageFor(gameType != 10, mode, appId, currentPair.getImageID(), currentPair.getAnimation() == 1 ? 500L : 0L);

        titleText.setText(article.replace("#", currentPair.getLearnWord()));

        LinearLayout trueLayout = view.findViewById(ViewIds.trueButton);
        LinearLayout falseLayout = view.findViewById(ViewIds.falseButton);

        int resId = ResourceIds.answerDefault;

        trueText.setText(getResources().getString(ResourceIds2.trueText));
        falseText.setText(getResources().getString(ResourceIds2.falseText));

        // Redraws an earlier wrong tap after restore. Since answerState becomes 0 only by tapping
        // the incorrect button, example: trueAnswer false with answerState 0 turns the True button
        // red.
        trueLayout.setBackground(ContextCompat.getDrawable(context, answerState == 0 && !trueAnswer ? ResourceIds.answerWrong : resId));
        falseLayout.setBackground(ContextCompat.getDrawable(context, answerState == 0 && trueAnswer ? ResourceIds.answerWrong : resId));

        // The False button gets the negated flag, so exactly one button is correct.
        setupChoiceButton(trueLayout, trueText, trueAnswer);
        setupChoiceButton(falseLayout, falseText, !trueAnswer);


        // The hint id passed to consumeFirstHint is 208 in mode 2 and 302 otherwise.
        int touchId = mode == 2 ? 208 : 302;

        if (gameType != 11 && gameType != 14) {


            LinearLayout finalTrueLayout = trueLayout;
            LinearLayout finalAnotherLayout = falseLayout;

            new AlphaTouchListener(showAnswerButton, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    if (isClickable && consumeFirstHint(touchId)) {

                        // Highlights whichever button is correct for this question.
                        LinearLayout layout = trueAnswer ? finalTrueLayout : finalAnotherLayout;

                        applyBackground(layout, ResourceIds.answerCorrect);

                        isClickable = false;
                        // The status sent to the activity is always 2, while answerState stays 0
                        // if an earlier tap was wrong.
                        answerState = (answerState != 0) ? 2 : answerState;

                        ((wpActivity) activityRef.get()).setAnswerStatus(2);

                        ((wpActivity) activityRef.get()).playFeedback(1);

                        showResult();
                    }

                    return false;
                }
            });
        } else
            showAnswerButton.setVisibility(View.GONE);

        // The tutorial points at the correct button, anchored to the title.
        LinearLayout layout = trueAnswer ? trueLayout : falseLayout;

        showTutorialWithTarget(layout, titleText, true);

    }

    /**
     * A wrong tap sets answerState to 0 but leaves input enabled, so the player can still choose
     * the other button. A correct tap sends status 1 to the activity, while showResult passes on
     * the current answerState.
     */
    private void setupChoiceButton(LinearLayout choiceLayout, TextViewCustom label, boolean correct) {

        new AlphaTouchListener(choiceLayout, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {

                if (isClickable) {

                    if (correct) {

                        ((wpActivity) activityRef.get()).playFeedback(1);

                        applyBackground(choiceLayout, ResourceIds.answerCorrect);

                        isClickable = false;

                        ((wpActivity) activityRef.get()).setAnswerStatus(1);

                        showResult();
                    } else {
                        ((wpActivity) activityRef.get()).playFeedback(0);

                        answerState = 0;

                        applyBackground(choiceLayout, ResourceIds.answerWrong);
                    }
                }

                return false;
            }
        });
    }

    /**
     * Unlike the picture quiz, this passes the learned word to computeSoundDuration along with the
     * sound length and answerState.
     */
    private void showResult() {
        launchExample(circleGameId, mode, currentPair.getProgressID(), answerState);
        long duration = ((wpActivity) activityRef.get()).playAudioWithDefault(mode, currentPair.getSoundID(), false, 500L).getDuration();
        scheduleEndGame(AppUtils.computeSoundDuration(getContext(), duration, currentPair.getLearnWord(), answerState));
    }
}
