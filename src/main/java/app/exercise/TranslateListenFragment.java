/*
 * Runs a listening exercise in which the learner hears three audio options and picks the image
 * that matches a shown native word. The per-slot ids (correctIds) and states (answerStates) come
 * from TranslateListenGameLogic on a fresh start, or from the saved Bundle after recreation, and
 * the slot listeners index both lists through indexOfViewId. A correct tap, the hint button, or an
 * event-bus value of 1 marks the right slot, plays feedback and schedules the game's end. On
 * resume the options auto-play in order through a Handler chain, and stopPlayback cancels that
 * chain before any user-started audio.
 */
package app.exercise;

import achievements.AlphaTouchListener;
import achievements.GameResultCallback;
import achievements.IntValueHolder;
import achievements.ScreenTracker;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.game.WordGameFragment;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.linearLayout.imageView.ImageViewer;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import tracing.PerformanceTracer;

import java.util.ArrayList;
import java.util.Iterator;

import androidx.core.content.ContextCompat;

import org.greenrobot.eventbus.ThreadMode;

/**
 * currentPair, gameType, mode, appId, circleGameId and activityRef are used throughout but not
 * declared here, so they are inherited; activityRef.get() is always cast to wpActivity for audio
 * and feedback.
 */
public class TranslateListenFragment extends WordGameFragment {

    /**
     * Null until onViewCreated, so anything that calls helper (event handler,
     * playFeedbackIfAllAnswered, highlightCurrentAnswer) relies on the view having been created
     * first.
     */
    public TranslateListenGameLogic helper;
    /**
     * One id per slot. The ids are compared with
     * currentPair.getProgressID() and passed to playSound.
     */
    public ArrayList<Integer> correctIds = new ArrayList<>();
    // 1 marks a correct pick, 2 a wrong one
    public ArrayList<Integer> answerStates = new ArrayList<>();
    /**
     * Restored from the Bundle and cleared by stopPlayback or by the end of the auto-play
     * sequence, so after either of these a later onResume no longer replays the options.
     */
    public Boolean autoPlay = true;
    /**
     * One-shot guard shared by the hint button and handleAnswerEvent: once either reveals the
     * answer, both stop acting. It is not saved, so it returns to true after recreation.
     */
    public boolean showAnswerAllowed = true;

    /**
     * Filled by setupViews in slot order, so position i matches the index indexOfViewId returns
     * for that slot.
     */
    public ArrayList<View> optionViews = new ArrayList<>();
    public ArrayList<View> replayViews = new ArrayList<>();

    /**
     * Bundle keys used by onSaveInstanceState and read back in onViewCreated.
     */
    public final String keyCorrectIndexes = "TranslateListenArgument_1";
    public final String keyAnswerStates = "TranslateListenArgument_2";
    public final String keyAutoPlay = "TranslateListenArgument_3";

    /**
     * A view is dimmed while its audio plays and set back to full alpha when playback completes,
     * fails or is stopped.
     */
    public final float dimAlpha = 0.6f;
    public final float fullAlpha = 1.0f;

    /**
     * Created lazily by playFromIndex; hideRunnable holds only the most recent pending auto-play
     * step, which is what onPause and stopPlayback remove.
     */
    public Handler handler;
    public Runnable hideRunnable;

    public TextViewCustom questionText;
    /**
     * Raw list of the three answer ImageViews, rebuilt on each setupViews call, which is why reads
     * cast their elements.
     */
    public ArrayList answerViews;

    public TranslateListenFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(ResourceIdsMain.translateListenLayout, container, false);

        int languageId = AppUtils.getLanguageId(getActivity());
        // The layout direction is changed only for right-to-left languages; otherwise it stays as
        // inflated.
        if (AppUtils.isRtlLanguage(getActivity(), languageId)) {
            root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        return root;
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IntValueHolder message) {
        // Only the value 1 triggers anything; null messages and other values are ignored.
        if (message != null) {
            int val = message.getValue();
            switch (val) {
                case 1: {
                    handleAnswerEvent();
                    break;
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the pending auto-play step so it cannot fire while paused. autoPlay is left
        // unchanged here, so an unfinished sequence restarts from index 0 on the next onResume.
        if (handler != null && hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
        }
        ((wpActivity) activityRef.get()).stopPlayback();
        // Resets both button rows so no option or replay button stays dimmed after audio is
        // stopped.
        resetOptionAlpha();
        resetReplayAlpha();
    }

    @Override
    public void onResume() {
        super.onResume();
        new ScreenTracker().logScreenView(getActivity(), "screen_phrases_translate_listen");
        autoPlayIfEnabled();

        if (getView() != null) {
            // The root view must hold focus to receive key events. Acting only on ACTION_UP opens
            // one dialog per back press, and returning true consumes the key.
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only ids, states and autoPlay survive recreation; helper is rebuilt and
        // showAnswerAllowed restarts as true.
        outState.putIntegerArrayList(keyCorrectIndexes, correctIds);
        outState.putIntegerArrayList(keyAnswerStates, answerStates);
        outState.putBoolean(keyAutoPlay, autoPlay);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Started before super.onViewCreated and stopped after setupViews, so the trace covers the
        // whole view setup.
        Trace myTrace = PerformanceTracer.startTrace("TranslateListenGamesFragment");

        super.onViewCreated(view, savedInstanceState);

        helper = new TranslateListenGameLogic(getActivity());

        // A missing key leaves that field at its initializer, an empty list or true.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(keyCorrectIndexes)) {
                correctIds = savedInstanceState.getIntegerArrayList(keyCorrectIndexes);
            }
            if (savedInstanceState.containsKey(keyAnswerStates)) {
                answerStates = savedInstanceState.getIntegerArrayList(keyAnswerStates);
            }
            if (savedInstanceState.containsKey(keyAutoPlay)) {
                autoPlay = savedInstanceState.getBoolean(keyAutoPlay);
            }
        } else {
            // Only a fresh start asks the helper to build choices and scores for currentPair and
            // gameType.
            helper.prepareInitData(currentPair, gameType);
            correctIds = helper.getChoices();
            answerStates = helper.getScores();
        }

        setupViews(view);
        // With restored state that already contains a correct pick, the feedback replays and the
        // end is scheduled again.
        playFeedbackIfAllAnswered();

        myTrace.stop();
    }

    private void setupViews(View contentView) {
        answerViews = new ArrayList();
        ((ImageViewer) contentView.findViewById(ViewIds.imageViewer)).showImageQuick(gameType != 10, mode, appId, currentPair.getImageID());

        questionText = contentView.findViewById(ViewIds.translationText);
        questionText.setText(currentPair.getNativeWord());

        // Shared by all three answer images. Once the helper reports a correct answer, further
        // taps do nothing. It returns false in every case.
        AlphaTouchListener.AlphaTouchCallback alphaTouchCallback = new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                if (helper.hasNoCorrectAnswer(answerStates)) {
                    stopPlayback();

                    int touchedIndex = indexOfViewId(v.getId());

                    if (touchedIndex > -1) {
                        // A correct pick sets state 1 and runs playFeedbackSound, which ends the
                        // game. A wrong pick sets state 2 and points at the right image, but the
                        // player may keep tapping until one is correct. For example, a wrong tap
                        // on slot 1 followed by a correct tap on slot 0 leaves a 2 in the list, so
                        // the result is reported as not all correct.
                        if (correctIds.get(touchedIndex) == currentPair.getProgressID()) {
                            answerStates.set(touchedIndex, 1);
                            v.setBackground(ContextCompat.getDrawable(getActivity(), ResourceIds.correctBackground));
                            closeTutorial(1);
                            ((wpActivity) activityRef.get()).playFeedback(1);
                            playFeedbackSound();
                        } else {
                            answerStates.set(touchedIndex, 2);
                            v.setBackground(ContextCompat.getDrawable(getActivity(), ResourceIds.wrongBackground));
                            highlightCurrentAnswer(true);
                            ((wpActivity) activityRef.get()).playFeedback(0);
                        }
                    }
                }
                return false;
            }
        };

        ImageView firstAnswerView = contentView.findViewById(ViewIds.answerImage1);
        ImageView secondAnswerView = contentView.findViewById(ViewIds.answerImage2);
        ImageView thirdAnswerView = contentView.findViewById(ViewIds.answerImage3);

        answerViews.add(firstAnswerView);
        answerViews.add(secondAnswerView);
        answerViews.add(thirdAnswerView);

        // Every image whose id equals the pair's progress id gets the "correct" tag, so more than
        // one image is tagged if ids repeat.
        for (int i = 0; i < answerViews.size(); i++) {
            if (correctIds.get(i) == currentPair.getProgressID()) {
                ((ImageView) answerViews.get(i)).setTag("correct");
            }
        }

        for (int i = 0; i < answerViews.size(); i++) {
            ImageView currentView = (ImageView) answerViews.get(i);
            new AlphaTouchListener(currentView, true).setTouchListener(alphaTouchCallback);

            // Redraws restored states: 1 gets the correct background, any other positive value the
            // wrong one, and 0 or a missing entry keeps the default. A null or short list is
            // tolerated.
            if (answerStates != null && answerStates.size() > i) {
                int state = answerStates.get(i);
                if (state > 0) {
                    int background = (state == 1) ? ResourceIds.correctBackground : ResourceIds.wrongBackground;
                    currentView.setBackground(ContextCompat.getDrawable(getActivity(), background));
                }
            }
        }

        // Stops whatever is playing first, so only one clip runs at a time. The pressed replay
        // button stays dimmed until its clip completes or fails.
        View.OnClickListener replayListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlayback();

                int index = indexOfViewId(v.getId());

                if (index > -1) {
                    v.setAlpha(dimAlpha);
                    ((wpActivity) activityRef.get())
                            .playAudioWithDefault(mode, correctIds.get(index), true, 0)
                            .setListener(new GameResultCallback.RequestListener() {
                                @Override
                                public boolean onComplete(int delay) {
                                    resetReplayAlpha();
                                    return false;
                                }

                                @Override
                                public boolean onStart(int delay) {
                                    return false;
                                }

                                @Override
                                public boolean onError(int delay) {
                                    resetReplayAlpha();
                                    return false;
                                }
                            });
                }
            }
        };

        // Cleared before adding so the list holds exactly three buttons even if setupViews runs
        // again on this instance.
        replayViews.clear();
        replayViews.add(contentView.findViewById(ViewIds.replayButton1));
        replayViews.add(contentView.findViewById(ViewIds.replayButton2));
        replayViews.add(contentView.findViewById(ViewIds.replayButton3));

        Iterator<View> replayIterator = replayViews.iterator();
        while (replayIterator.hasNext()) {
            replayIterator.next().setOnClickListener(replayListener);
        }

        // Works like the replay listener but passes false as the third argument and restores the
        // option row instead.
        View.OnClickListener optionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlayback();

                int index = indexOfViewId(v.getId());

                if (index > -1) {
                    v.setAlpha(dimAlpha);
                    ((wpActivity) activityRef.get())
                            .playAudioWithDefault(mode, correctIds.get(index), false, 0)
                            .setListener(new GameResultCallback.RequestListener() {
                                @Override
                                public boolean onComplete(int delay) {
                                    resetOptionAlpha();
                                    return false;
                                }

                                @Override
                                public boolean onStart(int delay) {
                                    return false;
                                }

                                @Override
                                public boolean onError(int delay) {
                                    resetOptionAlpha();
                                    return false;
                                }
                            });
                }
            }
        };

        optionViews.clear();
        optionViews.add(contentView.findViewById(ViewIds.optionButton1));
        optionViews.add(contentView.findViewById(ViewIds.optionButton2));
        optionViews.add(contentView.findViewById(ViewIds.optionButton3));

        Iterator<View> optionIterator = optionViews.iterator();
        while (optionIterator.hasNext()) {
            optionIterator.next().setOnClickListener(optionListener);
        }

        View extraOption = contentView.findViewById(ViewIds.hintButton);

        // Game types 11 and 14 get no hint button, and highlightCurrentAnswer also returns early
        // for them.
        if (gameType == 11 || gameType == 14) {
            extraOption.setVisibility(View.GONE);
        } else {
            new AlphaTouchListener(extraOption, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    // The hint acts only while still allowed and before any correct pick.
                    if (!showAnswerAllowed || !helper.hasNoCorrectAnswer(answerStates)) {
                        return false;
                    }

                    // If the hint cannot be consumed nothing changes, and showAnswerAllowed stays
                    // true so the button can be tried again.
                    if (!consumeSecondHint(appId)) {
                        return false;
                    }

                    showAnswerAllowed = false;
                    stopPlayback();

                    // Follows the same reveal steps as handleAnswerEvent; only this path checks
                    // for an existing correct answer and spends a hint.
                    int correctSelectionIndex = helper.indexOfId(currentPair, correctIds);

                    if (correctSelectionIndex > -1) {
                        answerStates.set(correctSelectionIndex, 1);
                        ((wpActivity) activityRef.get()).playFeedback(1);
                        View correctView = (View) answerViews.get(correctSelectionIndex);
                        correctView.setBackground(ContextCompat.getDrawable(getActivity(), ResourceIds.correctBackground));
                        playCorrectAnswerFeedback();
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Callers invoke this only after indexOfId found the slot, since the index is used directly on
     * optionViews. The correct option is dimmed for the length of the word's audio, and the end is
     * scheduled from that same duration.
     */
    public final void playCorrectAnswerFeedback() {
        closeTutorial(2);
        launchExample(circleGameId, appId, currentPair.getProgressID(), 2);
        final long delayMs = ((wpActivity) activityRef.get()).playAudioWithDefault(3, currentPair.getProgressID(), false, 1).getDuration();

        View correctOption = optionViews.get(helper.indexOfId(currentPair, correctIds));
        correctOption.setAlpha(dimAlpha);

        // This Handler is separate from the handler field, so stopPlayback and onPause do not
        // remove this alpha restore.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                optionViews.get(helper.indexOfId(currentPair, correctIds)).setAlpha(fullAlpha);
            }
        }, delayMs);

        scheduleEndGame(AppUtils.computeSoundDuration(getContext(), delayMs, null, 2));
    }

    public final void playFeedbackIfAllAnswered() {
        // Runs only from onViewCreated, to resume a game that already had a correct pick before
        // recreation.
        if (helper.hasCorrectAnswer(answerStates)) {
            playFeedbackSound();
        }
    }

    public final void handleAnswerEvent() {
        // After the first reveal, later events with value 1 are ignored.
        if (!showAnswerAllowed) return;

        showAnswerAllowed = false;
        stopPlayback();

        int correctSelectionIndex = helper.indexOfId(currentPair, correctIds);

        if (correctSelectionIndex > -1) {
            answerStates.set(correctSelectionIndex, 1);
            ((wpActivity) activityRef.get()).playFeedback(1);
            View correctView = (View) answerViews.get(correctSelectionIndex);
            correctView.setBackground(ContextCompat.getDrawable(getActivity(), ResourceIds.correctBackground));
            playCorrectAnswerFeedback();
        }
    }

    /**
     * Answer image, option button and replay button of a slot all map to the same index 0..2, so
     * the shared listeners can index correctIds and answerStates. Any other view gives -1 and
     * is ignored.
     */
    public final int indexOfViewId(int viewId) {
        if (viewId == ViewIds.answerImage1 || viewId == ViewIds.optionButton1 || viewId == ViewIds.replayButton1) {
            return 0;
        } else if (viewId == ViewIds.answerImage2 || viewId == ViewIds.optionButton2 || viewId == ViewIds.replayButton2) {
            return 1;
        } else if (viewId == ViewIds.answerImage3 || viewId == ViewIds.optionButton3 || viewId == ViewIds.replayButton3) {
            return 2;
        }
        return -1;
    }

    /**
     * allCorrect becomes false on the first state of 2; a null or empty list counts as all
     * correct. For example, [0,1,0] passes 1 to launchExample and the duration calculation, while
     * [2,1,0] passes 0.
     */
    private void playFeedbackSound() {
        boolean allCorrect = true;

        if (answerStates != null && answerStates.size() > 0) {
            Iterator<Integer> stateIterator = answerStates.iterator();
            while (stateIterator.hasNext()) {
                if (stateIterator.next() == 2) {
                    allCorrect = false;
                    break;
                }
            }
        }

        launchExample(circleGameId, appId, currentPair.getProgressID(), allCorrect ? 1 : 0);

        long delayMs = ((wpActivity) activityRef.get()).playAudioWithDefault(3, currentPair.getProgressID(), false, 500).getDuration();
        scheduleEndGame(AppUtils.computeSoundDuration(getContext(), delayMs, null, allCorrect ? 1 : 0));
    }

    // Plays the options one after another, 250 ms apart, then shows the answer
    public final void playFromIndex(final int index) {
        // Ends the chain once index passes the last id: with three ids, steps 0, 1 and 2 play and
        // the call with 3 reaches here, disables auto-play and points at the answer.
        if (correctIds == null || correctIds.size() <= index) {
            resetOptionAlpha();
            autoPlay = false;
            highlightCurrentAnswer(true);
            return;
        }

        ((wpActivity) activityRef.get())
                .playAudioWithDefault(mode, correctIds.get(index), false, 1)
                .setListener(new GameResultCallback.RequestListener() {
                    @Override
                    public boolean onComplete(int delay) {
                        // Each finished clip resets the options and queues the next index after
                        // 250 ms. Storing the runnable lets onPause and stopPlayback cancel the
                        // step that has not run yet.
                        resetOptionAlpha();

                        if (handler == null) {
                            handler = new Handler();
                        }

                        hideRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // Skips the next step once the activity is gone or finishing.
                                boolean notFinished = getActivity() != null && !getActivity().isFinishing();
                                if (notFinished) {
                                    playFromIndex(index + 1);
                                }
                            }
                        };
                        handler.postDelayed(hideRunnable, 250);
                        return false;
                    }

                    @Override
                    public boolean onStart(int delay) {
                        // Dims the option whose clip is starting.
                        optionViews.get(index).setAlpha(dimAlpha);
                        return false;
                    }

                    @Override
                    public boolean onError(int delay) {
                        // A failed clip resets alpha but queues no next step, so the chain stops
                        // there with autoPlay still true.
                        resetOptionAlpha();
                        return false;
                    }
                });
    }

    public final void autoPlayIfEnabled() {
        // Called from each onResume and always restarts from the first option.
        if (autoPlay) {
            playFromIndex(0);
        }
    }

    public final void resetOptionAlpha() {
        if (optionViews != null && optionViews.size() > 0) {
            Iterator<View> iterator = optionViews.iterator();
            while (iterator.hasNext()) {
                iterator.next().setAlpha(fullAlpha);
            }
        }
    }

    public final void resetReplayAlpha() {
        if (replayViews != null && replayViews.size() > 0) {
            Iterator<View> iterator = replayViews.iterator();
            while (iterator.hasNext()) {
                iterator.next().setAlpha(fullAlpha);
            }
        }
    }

    /**
     * Any user-started playback goes through here, so a tap or click also turns auto-play off for
     * later resumes, unlike onPause.
     */
    public final void stopPlayback() {
        if (handler != null && hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
        }
        autoPlay = false;
        ((wpActivity) activityRef.get()).stopPlayback();
        resetOptionAlpha();
        resetReplayAlpha();
    }

    private void highlightCurrentAnswer(boolean playSound) {
        // No hint or tutorial highlight exists for these two game types.
        if (gameType == 11 || gameType == 14) {
            return;
        }

        int foundIndex = helper.indexOfId(currentPair, correctIds);

        // Returns early when the views are missing or the index is past the last view; -1 passes
        // this check and is filtered just below.
        if (answerViews == null || answerViews.isEmpty() || foundIndex >= answerViews.size()) {
            return;
        }

        if (foundIndex > -1) {
            ImageView selectedAnswer = (ImageView) answerViews.get(foundIndex);

            if (selectedAnswer != null && questionText != null) {
                int selectedId = -1;

                // selectedId stays -1 when foundIndex is outside correctIds.
                if (correctIds != null && !correctIds.isEmpty() && foundIndex < correctIds.size()) {
                    selectedId = correctIds.get(foundIndex);
                }

                // Shows the tutorial anchored on the correct image next to the question text, with
                // sound when playSound is true.
                showTutorialWithLabel(selectedAnswer, questionText, selectedId, playSound);
            }
        }
    }
}
