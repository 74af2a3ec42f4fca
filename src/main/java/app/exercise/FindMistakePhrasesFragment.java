/*
 * Runs a two-step exercise where the learner finds the wrong word planted in a phrase and then
 * picks its replacement. buildViews runs once after the first layout. It builds word views from
 * FindMistakePhraseLogic, swaps one phrase word with one extra word, and tags those two with 32768
 * and 65536 so one click listener can tell them apart. `stage` moves from 0 to 1 when the planted
 * word is tapped and to 2 when the right replacement is tapped. buildResultText then writes the
 * corrected phrase and showResult plays audio and schedules the end. The stage, both chosen
 * indices and the answer mode are saved in the instance state, so a recreated view is rebuilt with
 * the same arrangement and stage.
 */
package app.exercise;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;
import app.game.WordGameFragment;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import tracing.PerformanceTracer;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;
import com.google.firebase.perf.metrics.Trace;
import com.nex3z.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Uses currentPair, activityRef, stageId and the tutorial, hint and end-game helpers from
 * WordGameFragment.
 */
public class FindMistakePhrasesFragment extends WordGameFragment {

    /**
     * Created in buildViews. buildResultText calls it, so the result text can only be built after
     * buildViews has run.
     */
    public FindMistakePhraseLogic dataHelper;

    public TextView titleText;
    public TextView resultText;
    public FlowLayout optionFlow;
    public FlowLayout answerFlow;
    public LayoutInflater inflater;

    /**
     * Words of the correct phrase, filled by buildResultText from splitPhrase.
     */
    public String[] phrases;
    /**
     * Trimmed text of the planted wrong word. buildResultText shows it struck through, just before
     * the correct word.
     */
    public String selectedPhrase;


    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onViewCreated.
     */
    public final String keyPhrases = "find_mistake_phrases_arg_1";
    public final String keySelectedPhrase = "find_mistake_phrases_arg_3";
    public final String keyMode = "find_mistake_phrases_arg_5";
    public final String keyCorrectIndex = "find_mistake_phrases_arg_6";
    public final String keyAnswerIndex = "find_mistake_phrases_arg_7";
    public final String keyStage = "find_mistake_phrases_arg_8";

    /**
     * The same values are reused for `answerMode`. It starts ACTIVE, drops to IDLE after any wrong tap,
     * and becomes DONE once a hint has been used.
     */
    public final int MODE_IDLE = 0;
    public final int MODE_ACTIVE = 1;
    public final int MODE_DONE = 2;

    /**
     * Position in the phrase where the wrong word is planted and the correct one is taken out. -1
     * means not chosen yet, so buildViews picks one at random; a restored value keeps the earlier
     * position.
     */
    public int optionIndex = -1;
    /**
     * Position among the extra words of the planted word, chosen the same way as optionIndex.
     */
    public int answerIndex = -1;
    /**
     * 0 while the wrong word must be found, 1 while its replacement must be chosen, and 2 once
     * finished. The last stage is written as the literal 2.
     */
    public int stage = MODE_IDLE;
    public int answerMode = MODE_ACTIVE;

    /**
     * Called once stage 2 is reached. Any `answerMode` other than DONE is passed to closeTutorial. It
     * then plays the phrase audio and schedules the end of the game from its duration.
     */
    private void showResult() {

        if (answerMode != MODE_DONE) {
            closeTutorial(answerMode);
        }

        ((wpActivity) activityRef.get()).stopAudioSequence(1);
        launchExample(circleGameId, appId, currentPair.getProgressID(), answerMode);
        // The duration of the returned clip is turned by computeSoundDuration into the delay
        // before the game ends.
        long sound = ((wpActivity) activityRef.get()).playAudioWithDefault(gameType, currentPair.getSoundID(), false, 500L).getDuration();
        scheduleEndGame(AppUtils.computeSoundDuration(getContext(), sound, null, answerMode));
    }

    /**
     * Points the tutorial at the view the learner must tap next: in stage 0 the planted word in
     * the phrase row, otherwise the correct word among the answers. The first match ends the
     * search, and nothing is shown when no child has the tag.
     */
    private void hintCorrect(boolean disableTutorial) {
        if (stage == MODE_IDLE) {
            if (optionFlow != null && optionFlow.getChildCount() > 0) {

                for (int i = 0; i < optionFlow.getChildCount(); i++) {
                    View view = optionFlow.getChildAt(i);

                    if (view instanceof TextView) {
                        continue;
                    }

                    if ((int) view.getTag() == 32768) {
                        showTutorialWithTarget(view, titleText, disableTutorial);
                        return;
                    }
                }
            }
        } else {

            if (answerFlow != null && answerFlow.getChildCount() > 0) {

                for (int i = 0; i < answerFlow.getChildCount(); i++) {
                    View view = answerFlow.getChildAt(i);

                    if (view == null) {
                        continue;
                    }

                    if ((int) view.getTag() == 65536) {
                        showTutorialOnView(view, true);
                        return;
                    }
                }
            }
        }
    }

    private void buildViews(View v) {

        // Returns early, leaving every row empty, when the host activity is gone or finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        dataHelper = new FindMistakePhraseLogic(getActivity());

        ImageView btnHint = v.findViewById(ViewIds.hintButton);
        TextView wordRevert = v.findViewById(ViewIds.directionLabel);
        // Shows the direction in brackets. A formal/informal state of 0 gives modeNormal; any
        // other value gives modeReversed.
        wordRevert.setText(new StringBuilder("(").append(currentPair.getFormalInformalState() == 0 ? getActivity().getString(ResourceIds2.modeNormal) : getActivity().getString(ResourceIds2.modeReversed)).append(")").toString());

        AlphaTouchListener touchListener = new AlphaTouchListener(btnHint, true);
        touchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {

                // A hint is ignored once finished. When accepted, `answerMode` keeps IDLE if a mistake
                // was already made, otherwise it becomes DONE.
                if (stage != 2 && consumeSecondHint(308)) {

                    answerMode = answerMode == MODE_IDLE ? answerMode : MODE_DONE;
                    closeTutorial(MODE_DONE);

                    // In stage 0 both steps are played. The planted word is clicked at once, which
                    // sets stage 1 and reveals the answers, and the correct answer is clicked 1500
                    // ms later. In stage 1 only the second click is needed.
                    if (stage == MODE_IDLE) {
                        autoSelectIncorrect();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The delayed click is dropped if the activity has gone in the
                                // meantime.
                                if (getActivity() == null || getActivity().isFinishing()) {
                                    return;
                                }

                                autoSelectCorrect();
                            }
                        }, 1500);
                    } else {
                        autoSelectCorrect();
                    }

                    // Set right after the synchronous click, so another hint tap during the 1500
                    // ms wait fails the stage check above.
                    stage = 2;
                }

                return false;
            }
        });


        resultText = v.findViewById(ViewIds.resultText);

        titleText = v.findViewById(ViewIds.titleText);
        titleText.setText(currentPair.getNativeWord());

        LinearLayout parent = v.findViewById(ViewIds.answerContainer);

        optionFlow = v.findViewById(ViewIds.optionFlow);

        ArrayList<View> options = new ArrayList<>();
        ArrayList<View> answers = new ArrayList<>();

        // Words of the correct phrase. Each one becomes an option view tagged with its own index.
        ArrayList<String> list = dataHelper.getSeparatedWords(currentPair);

        View mainOption = null;
        if (list.size() > 0) {

            // A one-word phrase starts at stage 1. The options are added without listeners and the
            // planted word already has the correct background, so only the replacement has to be
            // chosen.
            if (list.size() == 1) {
                stage = 1;
            }

            if (optionIndex == -1) {
                optionIndex = new Random().nextInt(list.size());
            }

            for (int i = 0; i < list.size(); i++) {
                View view = inflater.inflate(ResourceIdsMain.wordItem, null);
                TextView text = view.findViewById(ViewIds.wordText);
                text.setText(list.get(i));
                // Plain index tags let the shared click listener treat every word except the two
                // marked ones as a wrong tap.
                view.setTag(i);
                options.add(view);
            }

            // 65536 marks the correct word of the phrase
            mainOption = options.get(optionIndex);
            mainOption.setTag(65536);
        }

        answerFlow = v.findViewById(ViewIds.answerFlow);
        ArrayList<String> additionalWords = dataHelper.getAdditionalWords();

        // Font size in pixels fitted to the extra words. It is applied to each answer view below.
        int fontSize = AppUtils.fitTextSize(getActivity(), parent, answerFlow, additionalWords);

        View mainAnswer = null;

        // With a null or empty list there is no planted word, so no swap happens and
        // selectedPhrase is not set here.
        if (additionalWords != null && additionalWords.size() > 0) {

            if (answerIndex == -1) {
                answerIndex = new Random().nextInt(additionalWords.size());
            }

            for (int i = 0; i < additionalWords.size(); i++) {
                View view = inflater.inflate(ResourceIdsMain.wordItem, null);
                TextView text = view.findViewById(ViewIds.wordText);
                text.setText(additionalWords.get(i));
                view.setTag(i);
                answers.add(view);
            }

            // 32768 marks the wrong word shown inside the phrase
            mainAnswer = answers.get(answerIndex);
            mainAnswer.setTag(32768);
        }

        // Put the wrong word into the phrase and the correct one among the answers
        if (mainOption != null && mainAnswer != null) {
            // For example, with optionIndex 1 and answerIndex 2, the phrase row shows extra word 2
            // in position 1 and the answer row shows phrase word 1 in position 2.
            options.set(optionIndex, mainAnswer);
            answers.set(answerIndex, mainOption);
        }


        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every view given this listener has an Integer tag set above.
                int tag = (int) v.getTag();

                // Any other word is a mistake: it flashes and sets answerMode to IDLE.
                if (tag != 32768 && tag != 65536) {
                    flashWrongAnswer(v);
                    return;
                }

                // Finding the planted word reveals the answers, locks the phrase row and moves the
                // tutorial to the correct answer.
                if (tag == 32768) {
                    stage = 1;
                    highlightView(v);
                    showAnswers();
                    clearOptionListeners();
                    hintCorrect(true);
                } else {
                    // Choosing the correct answer ends the exercise. The phrase row is replaced by
                    // the result text and further answer taps do nothing.
                    stage = 2;
                    highlightView(v);
                    buildResultText();
                    clearAnswerListeners();

                    showResult();
                }
            }
        };

        if (mainAnswer != null && mainOption != null) {
            TextView answerText = mainAnswer.findViewById(ViewIds.wordText);
            selectedPhrase = answerText.getText().toString().trim();
        }

        // In stage 2 the option views are not added, because the result text takes the place of
        // the phrase row.
        if (stage != 2) {
            // For right-to-left languages the word views are added in reverse order. The tags
            // travel with the views, so the click checks are unaffected.
            if (options.size() > 0 && AppUtils.isRightToLeft(getActivity())) {
                Collections.reverse(options);
            }

            for (View view : options) {

                if (stage == MODE_IDLE) {
                    view.setOnClickListener(click);
                } else {
                    if ((int) view.getTag() == 32768) {
                        view.findViewById(ViewIds.wordBackground).setBackground(ContextCompat.
                                getDrawable(getActivity(), ResourceIds.wordBackgroundCorrect));
                    }
                }
                optionFlow.addView(view);
            }

        }

        // Answers stay hidden in stage 0, stay clickable until stage 2, and in stage 2 only the
        // correct one is highlighted.
        for (View view : answers) {
            if (stage == MODE_IDLE) {
                view.setVisibility(View.INVISIBLE);
            }

            if (stage < 2) {
                view.setOnClickListener(click);
            }

            if (stage == 2 && (int) view.getTag() == 65536) {
                view.findViewById(ViewIds.wordBackground).setBackground(ContextCompat.
                        getDrawable(getActivity(), ResourceIds.wordBackgroundCorrect));
            }

            TextView text = view.findViewById(ViewIds.wordText);
            if (text != null) {
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            }

            answerFlow.addView(view);
        }

        // A view restored in stage 2 rebuilds the result and runs showResult again.
        if (stage == 2) {
            buildResultText();
            showResult();
        }

        // Only the local lists are emptied; the views stay attached to the flows.
        options.clear();
        answers.clear();

        // Points the tutorial at the current target after 1000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hintCorrect(true);
            }
        }, 1000);
    }

    /**
     * Handles a tap on a wrong word. answerMode drops to IDLE and audio sequence 0 stops. The
     * background switches to the wrong style while alpha goes to 1 and then to 0.2, 150 ms each,
     * after which the default background and full alpha return.
     */
    public final void flashWrongAnswer(final View view) {
        answerMode = MODE_IDLE;

        final View bg = view.findViewById(ViewIds.wordBackground);
        ObjectAnimator show = ObjectAnimator.ofFloat(bg, "alpha", 0.2f);
        ObjectAnimator hide = ObjectAnimator.ofFloat(bg, "alpha", 1f);

        AnimatorSet animationSet = new AnimatorSet();
        animationSet.playSequentially(hide, show);
        animationSet.setInterpolator(new LinearInterpolator());
        animationSet.setDuration(150);

        animationSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                ((wpActivity) activityRef.get()).stopAudioSequence(0);

                if (getActivity() != null) {
                    bg.setBackground(ContextCompat.
                            getDrawable(getActivity(), ResourceIds.wordBackgroundWrong));
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                if (getActivity() != null) {
                    bg.setBackground(ContextCompat.
                            getDrawable(getActivity(), ResourceIds.wordBackgroundDefault));
                }

                bg.setAlpha(1f);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        animationSet.start();
    }

    /**
     * Clicks each answer tagged 65536 through the shared listener, so a hint takes the same
     * stage-2 path as a real tap.
     */
    public final void autoSelectCorrect() {

        if (answerFlow != null && answerFlow.getChildCount() > 0) {

            for (int i = 0; i < answerFlow.getChildCount(); i++) {
                View view = answerFlow.getChildAt(i);
                int tag = (int) view.getTag();

                if (tag == 65536) {
                    view.callOnClick();
                }
            }
        }
    }

    /**
     * Clicks the planted word through the shared listener, skipping TextView children as
     * hintCorrect does.
     */
    public final void autoSelectIncorrect() {

        if (optionFlow != null && optionFlow.getChildCount() > 0) {

            for (int i = 0; i < optionFlow.getChildCount(); i++) {
                View view = optionFlow.getChildAt(i);

                if (view instanceof TextView) {
                    continue;
                }

                int tag = (int) view.getTag();

                if (tag == 32768) {
                    view.callOnClick();
                }
            }
        }
    }

    /**
     * Replaces the word views in the phrase row with one styled sentence in resultText.
     */
    public final void buildResultText() {
        if (getContext() == null) {
            return;
        }

        if (optionFlow != null && optionFlow.getChildCount() > 0) {

            // Word views are collected first and removed afterwards, because removing while
            // indexing the children would skip views.
            ArrayList<View> list = new ArrayList<>();

            for (int i = 0; i < optionFlow.getChildCount(); i++) {
                View view = optionFlow.getChildAt(i);

                if (view instanceof TextView) {
                    continue;
                }

                list.add(view);
            }

            if (list.size() > 0) {
                for (View view : list) {
                    optionFlow.removeView(view);
                }

                list.clear();
            }
        }

        phrases = dataHelper.splitPhrase(currentPair);

        boolean hasSpaces = AppUtils.hasPhraseSpaces(getActivity(), super.stageId);

        int iStart = -1;
        int iEnd = 0;
        int eStart = 0;
        int eEnd = 0;
        String text = "";
        // When hasPhraseSpaces returns true the separator is empty; otherwise a single space
        // follows each word.
        String space = hasSpaces ? "" : " ";

        for (int i = 0; i < phrases.length; i++) {
            if (i != optionIndex) {
                text += (phrases[i] + space);
            } else {
                iStart = text.length();
                iEnd = iStart + dataHelper.countLetters(selectedPhrase);
                eStart = iEnd + (hasSpaces ? 0 : 1);
                eEnd = eStart + dataHelper.countLetters(phrases[i]);

                text += (selectedPhrase + space + phrases[i] + space);
            }
        }

        // iStart stays -1 when optionIndex is not a position in phrases, and then resultText is
        // left unchanged.
        if (iStart != -1) {
            SpannableString spanString = new SpannableString(text);
            // The planted word gets the mistake colour and a strikethrough, and the correct word
            // gets the correct colour. The ranges come from countLetters, so they line up with the
            // text only when it matches the string lengths.
            spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), ColorRes.mistakeColor)), iStart, iEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(new StrikethroughSpan(), iStart, iEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), ColorRes.correctColor)), eStart, eEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            resultText.setText(spanString, TextView.BufferType.SPANNABLE);
            resultText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the answer listeners, so neither a tap nor the hint's callOnClick reacts after the
     * exercise ends.
     */
    public final void clearAnswerListeners() {
        if (answerFlow != null && answerFlow.getChildCount() > 0) {

            for (int i = 0; i < answerFlow.getChildCount(); i++) {
                answerFlow.getChildAt(i).setOnClickListener(null);
            }
        }

    }

    /**
     * Locks the phrase row once the planted word has been found.
     */
    public final void clearOptionListeners() {
        if (optionFlow != null && optionFlow.getChildCount() > 0) {

            for (int i = 0; i < optionFlow.getChildCount(); i++) {
                optionFlow.getChildAt(i).setOnClickListener(null);
            }
        }
    }

    /**
     * Marks a found word with the correct background and fades its alpha from 0.35 to 1 over 300
     * ms.
     */
    public final void highlightView(View view) {

        final View bg = view.findViewById(ViewIds.wordBackground);
        bg.setBackground(ContextCompat.
                getDrawable(getActivity(), ResourceIds.wordBackgroundCorrect));
        bg.setAlpha(0.35f);

        ObjectAnimator hide = ObjectAnimator.ofFloat(bg, "alpha", 1f);

        AnimatorSet animationSet = new AnimatorSet();
        animationSet.play(hide);
        animationSet.setInterpolator(new LinearInterpolator());
        animationSet.setDuration(300);
        animationSet.start();
    }


    /**
     * Reveals the answer views that buildViews hides in stage 0.
     */
    public final void showAnswers() {
        if (answerFlow != null && answerFlow.getChildCount() > 0) {

            for (int i = 0; i < answerFlow.getChildCount(); i++) {
                answerFlow.getChildAt(i).setVisibility(View.VISIBLE);
            }
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(ResourceIdsMain.fragmentFindMistakePhrases, container, false);

        int langId = AppUtils.getLanguageId(getActivity());

        // The whole screen is laid out right to left when the chosen language is a right-to-left
        // one.
        if (AppUtils.isRtlLanguage(getActivity(), langId)) {
            v.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        // Kept for buildViews, which inflates every word view with it.
        this.inflater = inflater;

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        new ScreenTracker().logScreenView(getActivity(), "screen_phrases_find_mistake");


        if (getView() != null) {
            // The root view takes focus so its key listener receives the back key. Releasing back
            // opens the end-game dialog and consumes the event.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        showEndGameDialog();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stage, answer mode and both indices are enough for buildViews to rebuild the same layout
        // after recreation.
        bundle.putStringArray(keyPhrases, phrases);
        bundle.putString(keySelectedPhrase, selectedPhrase);
        bundle.putInt(keyMode, answerMode);
        bundle.putInt(keyCorrectIndex, optionIndex);
        bundle.putInt(keyAnswerIndex, answerIndex);
        bundle.putInt(keyStage, stage);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        // The trace covers only this method; buildViews runs later, in the layout callback.
        Trace myTrace = PerformanceTracer.startTrace("FindMistakePhrasesFragment");
        super.onViewCreated(view, savedInstanceState);
        // Restored values replace the initial -1 indices, stage 0 and ACTIVE mode, so buildViews
        // keeps the earlier positions and stage.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(keyPhrases)) {
                phrases = savedInstanceState.getStringArray(keyPhrases);
            }

            if (savedInstanceState.containsKey(keySelectedPhrase)) {
                selectedPhrase = savedInstanceState.getString(keySelectedPhrase);
            }

            if (savedInstanceState.containsKey(keyMode)) {
                answerMode = savedInstanceState.getInt(keyMode);
            }

            if (savedInstanceState.containsKey(keyCorrectIndex)) {
                optionIndex = savedInstanceState.getInt(keyCorrectIndex);
            }

            if (savedInstanceState.containsKey(keyAnswerIndex)) {
                answerIndex = savedInstanceState.getInt(keyAnswerIndex);
            }

            if (savedInstanceState.containsKey(keyStage)) {
                stage = savedInstanceState.getInt(keyStage);
            }
        }

        // buildViews waits for the first global layout. The listener removes itself first, so it
        // runs once per created view.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                buildViews(view);
            }
        });

        myTrace.stop();
    }

}
