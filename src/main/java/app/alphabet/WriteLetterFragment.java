/*
 * Shows one letter as an SVG that the player traces or watches being drawn, with repeat, skip,
 * hint and continue controls. onViewCreated picks the starting state and, one second later, either
 * starts the drawing animation for question index 2 or plays the item's lesson sound, showing the
 * hand hint once for index 3. In vocabulary-learn mode, setMenuVisibility does this instead each
 * time the page becomes visible. The SVG view's PaintListener drives the states: the first
 * onStarted brightens the repeat and continue rows, and a finish rewards bees when correct and
 * switches the repeat text. Continue asks for the next game once, skip jumps to the first playable
 * game, and onDestroyView cancels the pending start.
 */
package app.alphabet;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;
import achievements.ValueHolder;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.baseGames.AbcActivity;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.svg.CustomSvgView;
import com.google.firebase.perf.metrics.Trace;
import app.learning.MediaRepository;
import org.greenrobot.eventbus.EventBus;
import app.resources.ColorRes;
import app.resources.ResourceIdsMain;
import resources.StringIds;
import app.resources.ViewIds;
import tracing.PerformanceTracer;
import app.tutorial.TutorialOverlay;

public class WriteLetterFragment extends AbcGameFragment {

    /**
     * stateFirst means the letter has not been finished since the last repeat. stateSecond means
     * it has been finished, or the question is the watch-only index 2.
     */
    public final int stateFirst = 1;
    public final int stateSecond = 2;

    public int state = stateFirst;
    /**
     * wordPron records that the word and animation already played for the current visible period.
     * svgPainted records that onStarted has run since the last repeat, which also lets onFinished
     * stop the audio sequence.
     */
    public boolean wordPron = false, vocabularyLearn, svgPainted = false;
    public CustomSvgView svgView;

    public View rootView;

    /**
     * A dedicated Handler lets onDestroyView cancel the one-second start without touching other
     * callbacks.
     */
    private final Handler delayHandler = new Handler();

    public WriteLetterFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.writeLetterFragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The trace covers super.onViewCreated and initViews; the delayed work runs after it
        // stops.
        Trace trace = PerformanceTracer.startTrace("AbcLearnWriteLetter");
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        if (getContext() != null && getArguments() != null) {
            if (savedInstanceState != null) {
                // A restored state takes priority. A fresh page starts in stateSecond only for
                // question index 2, which skips the dimming and repeat-text handling in initViews.
                state = savedInstanceState.getInt("state", stateFirst);
            } else {
                state = (gameData.getIndex() == 2 ? stateSecond : stateFirst);
            }

            vocabularyLearn = getArguments().getBoolean("isVocabularyLearn", false);

            initViews(view);

            // Runs one second after creation unless onDestroyView cancels it first. In
            // vocabulary-learn mode it does nothing, because setMenuVisibility plays the word when
            // the page becomes visible.
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (svgView != null && !vocabularyLearn) {
                        // Index 2 only starts the drawing, with no sound. Other indexes play the
                        // item's lesson sound and, when the detail has words, pulse the word text
                        // colour for that sound's length.
                        if (gameData.getIndex() == 2) {
                            wordPron = true;
                            svgView.start();
                        } else {
                            TextView words = rootView.findViewById(ViewIds.wordText);
                            long wordDuration = activity.startLessonSound(gameData.getDetail().getItemId(), 0).getDuration();

                            if (gameData.getDetail().getWords() != null && !gameData.getDetail().getWords().isEmpty()) {
                                AppUtils.animateTextColorPulse(activity, words, ColorRes.pulseStart, ColorRes.pulseEnd, wordDuration);
                            }

                            if (gameData.getIndex() == 3) {
                                if (svgView != null) {
                                    // The hand hint shows only while the STAGE_DONE tutorial count
                                    // for this questionIndex is 0 or less and the tutorial
                                    // container exists. Incrementing the count afterwards keeps it
                                    // from showing again.
                                    if (AppPreferences.getTutorialCount(getContext(), TutorialOverlay.STAGE_DONE, questionIndex) <= 0) {
                                        if (view.findViewById(ViewIds.tutorialContainer) != null) {
                                            svgView.start();
                                            svgView.showHandHint();

                                            AppPreferences.incrementTutorialCount(getContext(), TutorialOverlay.STAGE_DONE, questionIndex);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }, 1000);
        }

        trace.stop();
    }

    /**
     * Used as a visibility signal in vocabulary-learn mode: becoming visible plays the word and
     * restarts the animation once, tracked by wordPron; becoming hidden clears wordPron and calls
     * closeTutorial(-1) so it replays on the next visit.
     */
    @Override
    public void setMenuVisibility(final boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        if (getActivity() != null && vocabularyLearn) {
            if (menuVisible) {
                if (!wordPron) {
                    // activity is fetched here when onViewCreated has not yet set it.
                    if (activity == null) {
                        activity = (AbcActivity) getActivity();
                    }

                    TextView words = rootView.findViewById(ViewIds.wordText);
                    long wordDuration = activity.startLessonSound(gameData.getDetail().getItemId(), 0).getDuration();

                    if (gameData.getDetail().getWords() != null && !gameData.getDetail().getWords().isEmpty()) {
                        AppUtils.animateTextColorPulse(getActivity(), words, ColorRes.pulseStart, ColorRes.pulseEnd, wordDuration);
                    }

                    if (svgView != null) {
                        svgView.resetCanvas();
                        svgView.start();
                    }

                    // Only index 2 points the tutorial at the continue row; hiding the page
                    // removes it through closeTutorial(-1).
                    if (rootView != null && gameData.getIndex() == 2) {
                        LinearLayout fourthState = rootView.findViewById(ViewIds.continueLayout);

                        if (fourthState != null) {
                            showTutorialOnView(fourthState, true);
                        }
                    }

                    wordPron = true;
                }
            } else {
                wordPron = false;
                closeTutorial(-1);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // state is restored in onViewCreated, with stateFirst as its default.
        outState.putBoolean("wordPron", wordPron);
        outState.putInt("state", state);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logged on every resume, so returning to this page counts as a new screen view.
        new ScreenTracker().logScreenView(getActivity(), "screen_alphabet_write_letter");
    }

    @Override
    public void onDestroyView() {
        // Pending callbacks are dropped first so the one-second start cannot run on a released
        // svgView.
        delayHandler.removeCallbacksAndMessages(null);

        if (svgView != null) {
            svgView.release();
        }

        super.onDestroyView();
    }

    /**
     * Binds the letter views and loads fill and stroke data for the item: fills with the label
     * plus "1", strokes with the label alone. Index 2 uses shapeDrawAnimation; other indexes use
     * shapeDraw with the layout type from getSvgLayoutType.
     */
    public void initViews(View view) {
        if (getContext() == null) {
            return;
        }

        MediaRepository repository = new MediaRepository();

        svgView = view.findViewById(ViewIds.letterSvg);
        LinearLayout firstState = view.findViewById(ViewIds.repeatLayout);
        LinearLayout thirdState = view.findViewById(ViewIds.continueLayout);
        TextView pressImage = view.findViewById(ViewIds.repeatText);
        LinearLayout buttonNext = view.findViewById(ViewIds.skipLayout);
        ImageView hint = view.findViewById(ViewIds.hintButton);

        setupBackButton(view);

        // For traceable questions, the text and dimming follow state. In stateFirst the repeat and
        // continue rows sit at 0.6 alpha until drawing starts; a restored stateSecond keeps them
        // bright and shows the done text.
        if (gameData.getIndex() != 2) {
            int textRes = state == stateSecond ? StringIds.repeatTextDone : StringIds.repeatTextInitial;

            if (state == stateFirst) {
                firstState.setAlpha(0.6f);
                thirdState.setAlpha(0.6f);
            }
            pressImage.setText(getResources().getString(textRes));
        }

        // INVISIBLE keeps the hint button's space in the layout, so the other controls do not
        // move.
        hint.setVisibility(hintHidden ? View.INVISIBLE : View.VISIBLE);

        repository.bindLetterViews(getContext(), view, gameData.getDetail());


        if (gameData.getIndex() == 2) {
            svgView.shapeDrawAnimation(repository.loadFills(getContext(), gameData.getDetail().getItemId(), gameData.getLabel() + "1"), repository.loadStrokes(getContext(), gameData.getDetail().getItemId(), gameData.getLabel() + ""));
        } else {
            svgView.shapeDraw(getSvgLayoutType(), repository.loadFills(getContext(), gameData.getDetail().getItemId(), gameData.getLabel() + "1"), repository.loadStrokes(getContext(), gameData.getDetail().getItemId(), gameData.getLabel() + ""));
        }

        svgView.refreshView();
        svgView.setPaintListener(new CustomSvgView.PaintListener() {
            @Override
            public void onStarted() {
                // Only the first onStarted after creation or a repeat brightens the rows;
                // svgPainted blocks the rest.
                if (!svgPainted) {
                    svgPainted = true;

                    // UI changes are posted with runOnUiThread and skipped when the context is not
                    // a BaseAuthActivity.
                    if (getContext() instanceof BaseAuthActivity) {
                        ((AbstractActivity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (gameData.getIndex() != 2) {
                                    //first
                                    firstState.animate().alpha(1f).setDuration(200).start();
                                    //third
                                    thirdState.animate().alpha(1f).setDuration(200).start();
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onFinished(boolean correct) {
                if (svgPainted) {
                    // The audio sequence is stopped with the result only when onStarted ran for
                    // this attempt.
                    activity.stopAudioSequence(correct ? 1 : 0);
                }

                //add points
                if (correct) {
                    // Bees per correct drawing depend on questionIndex: 2 for index 3, 4 for index
                    // 4, and 6 for any other index.
                    activity.addBees(questionIndex == 3 ? 2 : questionIndex == 4 ? 4 : 6);
                    activity.updateCounterDefault(1, questionIndex, true);
                }

                // Every finish sets clickEnabled back to true, whatever the result.
                clickEnabled = true;

                if (getContext() instanceof BaseAuthActivity) {
                    ((AbstractActivity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only the first finish after a repeat switches the text to done and
                            // moves to stateSecond. setupBackButton then binds the continue row
                            // again.
                            if (state == stateFirst) {
                                int textRes = StringIds.repeatTextDone;
                                pressImage.setText(getResources().getString(textRes));
                                state = stateSecond;
                            }

                            setupBackButton(view);
                        }
                    });
                }
            }
        });

        new AlphaTouchListener(firstState, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View target) {
                if (clickEnabled) {
                    // Repeat clears svgPainted so the next onStarted brightens the rows again,
                    // then restarts the drawing. For traceable questions it also returns to
                    // stateFirst with dimmed rows.
                    svgPainted = false;

                    if (svgView != null) {
                        svgView.resetCanvas();
                        svgView.start();
                    }

                    if (gameData.getIndex() != 2) {
                        int textRes = StringIds.repeatTextInitial;
                        pressImage.setText(getResources().getString(textRes));
                        firstState.animate().alpha(0.6f).setDuration(200).start();
                        thirdState.animate().alpha(0.6f).setDuration(200).start();
                        state = stateFirst;
                    }

                    setupBackButton(view);
                }

                return false;
            }
        });

        new AlphaTouchListener(buttonNext, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View target) {
                if (clickEnabled) {
                    // closeTutorial(-1) runs before skipping, as when the page is hidden.
                    closeTutorial(-1);
                    activity.skipToFirstPlayableGame();
                }

                return false;
            }
        });

        new AlphaTouchListener(hint, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View target) {
                if (getContext() != null) {
                    // The hint posts ValueHolder(1), replays the lesson sound and pulses the word
                    // text. It does not call consumeHint, so no hint count is spent.
                    EventBus.getDefault().post(new ValueHolder(1));
                    TextView words = rootView.findViewById(ViewIds.wordText);
                    long wordDuration = activity.startLessonSound(gameData.getDetail().getItemId(), 0).getDuration();

                    if (gameData.getDetail().getWords() != null && !gameData.getDetail().getWords().isEmpty()) {
                        AppUtils.animateTextColorPulse(getContext(), words, ColorRes.pulseStart, ColorRes.pulseEnd, wordDuration);
                    }
                }

                return false;
            }
        });
    }

    // Game types 4 and 5 use their own layout type, every other type uses 3
    public final int getSvgLayoutType() {
        int rowLayout = 3;

        switch (gameData.getIndex()) {
            case 4:
                rowLayout = 4;
                break;

            case 5:
                rowLayout = 5;
                break;
        }

        return rowLayout;
    }

    /**
     * Sets the continue text and attaches a touch listener to the continue row. It is called from
     * initViews, after each finish and after each repeat.
     */
    public final void setupBackButton(View view) {
        LinearLayout fourthState = view.findViewById(ViewIds.continueLayout);
        TextView continueText = view.findViewById(ViewIds.continueText);

        int textRes = StringIds.gotIt;
        continueText.setText(getResources().getString(textRes));

        new AlphaTouchListener(fourthState, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View target) {
                // closeTutorial(1) runs on every touch, but navigation happens once: clickEnabled is
                // cleared before goToNextGame so repeated taps cannot move on twice.
                closeTutorial(1);

                if (clickEnabled) {
                    clickEnabled = false;
                    activity.goToNextGame(-1, 0);
                }

                return false;
            }
        });
    }
}
