/*
 * Holds the shared state and scoring for the alphabet game screens that extend it. onViewCreated
 * fills the question fields from the "AbcGamesData" argument, then overwrites the counters and
 * end-of-game flags from saved state, and finally wires the low-volume overlay. Subclasses report
 * taps through handleCorrectAnswer and handleWrongAnswer, which share lastWrongLetterId so that
 * repeated wrong taps on one item are counted once, and which send rewards to the hosting
 * AbcActivity. endGame saves correctAnswers and wrongAnswers and asks the activity for the next
 * game with answerGameEnd, which drops to 0 after the first counted mistake.
 */
package app.alphabet;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import com.norvotix.activities.baseGames.AbcActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import model.Token;
import app.quiz.BaseTutorialFragment;
import app.learning.MediaRepository;
import logging.Logger;
import org.greenrobot.eventbus.EventBus;
import app.progress.HintsRepository;
import app.model.quiz.Question;
import app.model.quiz.QuestionDetail;
import app.resources.ViewIds;

import java.util.ArrayList;

public abstract class AbcGameFragment extends BaseTutorialFragment {

    /**
     * gameType, row, column and questionIndex come from the Question argument. lastWrongLetterId
     * holds the id whose wrong tap was last scored, or -1 after a correct answer; its initial
     * value is 0.
     */
    public int index = 0, indexSize = 1, correctAnswers = 0, wrongAnswers = 0, gameIdToEnd, lastWrongLetterId, gameType = 1, itemId, answerGameEnd = 1, mode = 1, row, column, questionIndex;
    public boolean clickEnabled = true, shouldOpenNextGame = false, rtl, hintHidden;
    /**
     * Delay passed to goToNextGame. endGame sets it to the given sound duration plus 200 ms, so a
     * 1500 ms clip gives 1700.
     */
    public long soundDurationToEnd = 0;
    public String letter;
    public char firstChar, secondChar;
    public AbcActivity activity;
    public MediaRepository helper;
    public ArrayList<QuestionDetail> options = new ArrayList<>();
    public Question gameData;
    public View gameView;

    /**
     * Stops the audio sequence with 1 and closes the tutorial with the given action code. Unless
     * this id is the one whose wrong tap was last scored, it adds rewards computed from row,
     * column, questionIndex and action.
     */
    public void handleCorrectAnswer(int id, int action) {
        activity.stopAudioSequence(1);
        closeTutorial(action);

        // Resetting lastWrongLetterId to -1 after any right answer lets a later item with the same
        // id (the other case of the same letter) and a later wrong tap on it be scored again.
        if (lastWrongLetterId != id) {
            // Index 0 of the result goes to addFlowers and index 1 to addBeesIfAllowed; flowers
            // are added only when gameType is 1.
            int[] rewards = AppUtils.computeRewards(getActivity(), row, column, questionIndex, action);
            activity.addBeesIfAllowed(rewards[1]);

            if (gameType == 1) {
                activity.addFlowers(rewards[0]);
            }

            activity.updateCounterDefault(1, questionIndex, true);
            // correctAnswers grows only here, so a right answer straight after a scored wrong tap
            // on the same id adds no correct answer and no reward.
            correctAnswers++;
        }
        lastWrongLetterId = -1;
    }

    /** Marks an answered chip, by the player (1) or by a hint (2); it takes no more taps. */
    public void setItemState(android.widget.LinearLayout layout, com.norvotix.widgets.textview.TextViewCustom text, int state) {
        // A null layout is ignored. Otherwise the chip stops taking clicks and gets
        // answerCorrectBackground for state 2 or optionCorrectBackground for any other value; the
        // text argument is not touched.
        if (layout == null) return;
        layout.setClickable(false);
        layout.setBackground(ContextCompat.getDrawable(layout.getContext(), state == 2 ? app.resources.ResourceIds.answerCorrectBackground : app.resources.ResourceIds.optionCorrectBackground));
    }

    /**
     * With a duration of 0, the next game is requested after 200 ms.
     */
    public void endGameNow(int id) {
        endGame(id, 0);
    }

    public void endGame(int id, long duration) {
        Logger.getInstance().log("gamaCorrect", "EndGame " + id + " " + duration);

        // Taps are blocked first, so no further answer can change the counters between saving the
        // result and navigating.
        clickEnabled = false;
        shouldOpenNextGame = true;
        gameIdToEnd = id;
        soundDurationToEnd = duration + 200;

        // The result is saved before goToNextGame so the stored counters match the ones reached;
        // answerGameEnd is still 1 unless handleWrongAnswer counted a mistake.
        activity.saveGameResult(row, column, questionIndex, gameType, correctAnswers, wrongAnswers);

        shouldOpenNextGame = false;
        activity.goToNextGame(answerGameEnd, soundDurationToEnd);
    }

    /**
     * Counts a wrong answer once per id in a row: another tap on the same item only stops the
     * audio sequence with 0. Rewards use action 0, and answerGameEnd drops to 0, which nothing in
     * this class sets back to 1.
     */
    public void handleWrongAnswer(int id) {
        activity.stopAudioSequence(0);

        if (lastWrongLetterId != id) {
            wrongAnswers++;
            answerGameEnd = 0;
            int[] rewards = AppUtils.computeRewards(getActivity(), row, column, questionIndex, 0);
            activity.addBeesIfAllowed(rewards[1]);

            if (gameType == 1) {
                activity.addFlowers(rewards[0]);
            }

            activity.updateCounterDefault(1, questionIndex, true);
            // Remembering the id makes later wrong taps on it free until a correct answer resets
            // the id to -1.
            lastWrongLetterId = id;
        }
    }

    /**
     * Spends one hint when the first count loaded from HintsRepository is above 0 and returns
     * true. With none left, it opens billing with code 1 and returns false.
     */
    public boolean consumeHint() {
        if (new HintsRepository().loadHints(getActivity())[0] > 0) {
            new HintsRepository().addHints(getActivity(), -1, 0);
            return true;
        } else {
            activity.initBilling(1);
        }

        return false;
    }

    /**
     * Finds the volume overlay in the activity's decor view, removes its top margin, styles its
     * close button and makes that button hide it. The overlay's parent must give RelativeLayout
     * params, or the cast throws. gameView is kept for updateVolumeOverlay and onDestroyView.
     */
    public final void setupCloseOverlay() {
        if (getActivity() != null && getActivity().getWindow() != null) {
            gameView = getActivity().getWindow().getDecorView().findViewById(ViewIds.volumeOverlay);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gameView.getLayoutParams();
            params.topMargin = 0;
            gameView.setLayoutParams(params);

            ImageView closeOverlay = getActivity().getWindow().getDecorView().findViewById(ViewIds.volumeOverlayClose);
            AppUtils.styleCloseButton(getActivity(), closeOverlay, 2);
            closeOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gameView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Cross-fades from startDrawable to endDrawable over 700 ms. With reverse set, a Handler
     * posted for the same 700 ms fades back, so the whole flash takes about 1400 ms.
     */
    public void animateBackgroundTransition(final View background, int startDrawable, int endDrawable, final boolean reverse) {
        if (getActivity() != null) {
            Drawable startColor = ContextCompat.getDrawable(getActivity(), startDrawable);
            Drawable endColor = ContextCompat.getDrawable(getActivity(), endDrawable);

            final TransitionDrawable transition = new TransitionDrawable(new Drawable[]{
                    startColor,
                    endColor
            });

            background.setBackground(transition);
            transition.startTransition(700);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (reverse) {
                        transition.reverseTransition(700);
                    }
                }
            }, 700);
        }
    }

    /**
     * Shows the overlay only when volume is low and never hides it here. A missing AudioManager
     * counts as enough volume. With a maximum of 15, level 1 gives 0.067 and shows the overlay,
     * while level 2 gives 0.133 and does not.
     */
    public void updateVolumeOverlay() {
        if (getActivity() != null) {
            boolean noVolume;
            AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

            // Low volume means the music stream is at 10% of its maximum or less
            if (audioManager != null) {
                float volumePercent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                noVolume = !(volumePercent > 0.1F);
            } else {
                noVolume = false;
            }

            if (gameView != null && noVolume) {
                gameView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The overlay lives in the activity window, not in this fragment's view, so it is hidden
        // here or it would stay on screen after the view is gone.
        if (gameView != null) {
            gameView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // When shouldOpenNextGame was restored as true, the pending end is replayed with the saved
        // id and delay. Otherwise the root view takes focus so its key listener receives the Back
        // key.
        if (shouldOpenNextGame) {
            Logger.getInstance().log("gamaCorrect", "shouldOpenNextGame " + gameIdToEnd);
            endGame(gameIdToEnd, soundDurationToEnd);
        } else {
            if (getView() != null) {
                getView().setFocusableInTouchMode(true);
                getView().requestFocus();
                getView().setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Back is handled on key release only: it posts Token(1) on the default
                        // EventBus and consumes the event, while other keys pass through.
                        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                            EventBus.getDefault().post(new Token(1));
                            return true;
                        }

                        return false;
                    }
                });
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match those read in onViewCreated. "AnswerGameEnd" and
        // "soundDurationToEnd" are read back with defaults 1 and 0; the rest default to 0 or
        // false.
        outState.putInt("index", index);
        outState.putInt("indexSize", indexSize);
        outState.putBoolean("clickState", clickEnabled);
        outState.putInt("CorrectAnswers", correctAnswers);
        outState.putInt("WrongAnswers", wrongAnswers);
        outState.putInt("AnswerGameEnd", answerGameEnd);
        outState.putInt("lastWrongLetterId", lastWrongLetterId);
        outState.putBoolean("shouldOpenNextGame", shouldOpenNextGame);
        outState.putInt("gameIDtoEnd", gameIdToEnd);
        outState.putLong("soundDurationToEnd", soundDurationToEnd);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host must be an AbcActivity, or the cast throws. When it is null, argument and state
        // reading below is skipped.
        activity = (AbcActivity) getActivity();
        helper = new MediaRepository();
        // rtl takes the value of isAnimationsEnabled, and hintHidden is true when setting "dm"
        // equals 1.
        rtl = AppPreferences.isAnimationsEnabled(getContext());
        hintHidden = AppPreferences.getSettingValue(getContext(), 0, "dm") == 1;

        if (activity != null && getArguments() != null) {
            gameData = (Question) getArguments().getSerializable("AbcGamesData");

            if (gameData != null) {
                questionIndex = gameData.getIndex();
                row = gameData.getRow();
                column = gameData.getColumn();
                // gameType takes the question's getLength value. itemId and both chars keep their
                // defaults when the question has no detail.
                gameType = gameData.getLength();
                letter = gameData.getLabel();
                options = gameData.getOptions();

                if (gameData.getDetail() != null) {
                    itemId = gameData.getDetail().getItemId();
                    firstChar = gameData.getDetail().getFirstChar();
                    secondChar = gameData.getDetail().getSecondChar();
                }
            }

            // Saved state is applied after the argument fields, so on re-creation the counters and
            // flags resume instead of restarting from zero.
            if (savedInstanceState != null) {
                index = savedInstanceState.getInt("index");
                indexSize = savedInstanceState.getInt("indexSize");
                clickEnabled = savedInstanceState.getBoolean("clickState");
                correctAnswers = savedInstanceState.getInt("CorrectAnswers");
                wrongAnswers = savedInstanceState.getInt("WrongAnswers");
                answerGameEnd = savedInstanceState.getInt("AnswerGameEnd", 1);
                lastWrongLetterId = savedInstanceState.getInt("lastWrongLetterId");
                shouldOpenNextGame = savedInstanceState.getBoolean("shouldOpenNextGame");
                gameIdToEnd = savedInstanceState.getInt("gameIDtoEnd");
                soundDurationToEnd = savedInstanceState.getLong("soundDurationToEnd", 0);
            }

            setupCloseOverlay();
        }
    }
}
