/*
 * A timed spelling game: the word is shown during a countdown, then hidden as blanks that the
 * player rebuilds by tapping shuffled letter keys in order. onViewCreated restores or creates the
 * state. It splits the word into wordLetters, fills keyboardLetters with the first chunk through
 * buildKeyboard, and calls startTimer. When the countdown ends or the timer area is tapped,
 * showState(false) switches to the spelling phase. onLetterPicked advances through the word, loads
 * the next chunk of keys when the current one is used up, and finishes the game at the last
 * letter. The hint button fills in the whole word at once.
 */
package app.rules;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.adapters.LetterGridAdapter;
import app.resources.AnimRes;
import app.resources.LayoutResourceIds;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import tracing.PerformanceTracer;

import model2.ChipItem;
import model2.StopList;

import java.util.ArrayList;
import java.util.Collections;

import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;

public class RulesWriteWordFragment extends BaseGameFragment {
    public TextViewCustom wordHintText;
    public TextViewCustom timerText;
    public RelativeLayout timerLayout;
    public ImageView actionImage;
    public ImageView timerIcon;
    public RecyclerView keyboardRecyclerView;
    public View rootView;

    /**
     * Target word; each character, spaces included, becomes one ChipItem in wordLetters.
     */
    public String word = "";
    /**
     * Position in wordLetters of the next letter to find; it equals wordLetters.size() once the
     * word is complete.
     */
    public int currentIndex = 0;
    public int wordId = 0;
    public boolean timerRunning = false;
    /**
     * Countdown length in seconds, derived from the word length; each timer tick decrements it, so
     * the saved value is the time remaining.
     */
    public int timeLimit = 0;

    public Context activity;

    /**
     * Current chunk of keys, shuffled; a chip that is not available has already been used.
     */
    public ArrayList<ChipItem> keyboardLetters = new ArrayList<>();
    /**
     * One chip per character of word, in order; an available chip is still shown as a blank.
     */
    public ArrayList<ChipItem> wordLetters = new ArrayList<>();
    /**
     * Read from resources in onViewCreated; it sets the keys per row and, doubled, the chunk size
     * in buildKeyboard.
     */
    public int maxRows = 5;
    /**
     * Stays 1 until any wrong key is tapped, then becomes 0; only an error-free run saves answer 1
     * on completion, and the hint saves 2.
     */
    public int localAnswer = 1;

    /**
     * Count of keys used in the current chunk; reaching keyboardLetters.size() triggers the next
     * chunk.
     */
    public int keyboardIndex = 0;
    /**
     * Position in word where the next chunk starts; buildKeyboard advances it once per letter it
     * adds.
     */
    public int fromIndex = 0;

    private CountDownTimer countDownTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentRulesWriteWord, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        new ScreenTracker().logScreenView(getActivity(), "screen_alpha_rules_write_word");
    }

    @Override
    public void onDestroyView() {
        // Cancelling first stops pending ticks and onFinish from writing to views after they are
        // destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read back in onViewCreated; the chip lists are wrapped in
        // StopList so they can be stored as Serializable.
        outState.putInt("index_word_write", currentIndex);
        outState.putSerializable("wordsListWriteKeyboard", new StopList(keyboardLetters));
        outState.putSerializable("wordsListWriteAll", new StopList(wordLetters));
        outState.putString("WordWrite", word);
        outState.putInt("timeWord", timeLimit);
        outState.putBoolean("timestateWord", timerRunning);
        outState.putInt("findWordID", wordId);

        outState.putInt("FromIndex", fromIndex);
        outState.putInt("KeyboardIndex", keyboardIndex);
        outState.putInt("localAnswer", localAnswer);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Trace myTrace = PerformanceTracer.startTrace("RulesWriteWord");

        super.onViewCreated(view, savedInstanceState);

        activity = getActivity();
        rootView = view;

        // Must be read before buildKeyboard runs, because the chunk size depends on it.
        maxRows = this.getResources().getInteger(LayoutResourceIds.rulesKeyboardRows);

        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("index_word_write");

            StopList temp = (StopList) savedInstanceState.getSerializable("wordsListWriteKeyboard");
            if (temp != null) {
                keyboardLetters = temp.getStops();
            }

            temp = (StopList) savedInstanceState.getSerializable("wordsListWriteAll");
            if (temp != null) {
                wordLetters = temp.getStops();
            }

            word = savedInstanceState.getString("WordWrite");
            timeLimit = savedInstanceState.getInt("timeWord");
            timerRunning = savedInstanceState.getBoolean("timestateWord");
            wordId = savedInstanceState.getInt("findWordID");

            fromIndex = savedInstanceState.getInt("FromIndex");
            keyboardIndex = savedInstanceState.getInt("KeyboardIndex");
            localAnswer = savedInstanceState.getInt("localAnswer");
        }

        wordHintText = view.findViewById(ViewIds.wordText);
        timerText = view.findViewById(ViewIds.timerText);
        timerLayout = view.findViewById(ViewIds.timerLayout);
        actionImage = view.findViewById(ViewIds.helpButton);
        timerIcon = view.findViewById(ViewIds.timerIcon);

        actionImage.setVisibility(View.INVISIBLE);
        // Tapping the timer skips the rest of the countdown; it does nothing once the spelling
        // phase has begun.
        timerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timerRunning)
                    showState(false);
            }
        });

        // An empty keyboard means no game is in progress, so the word's chips and the first chunk
        // of keys are built from scratch.
        if (keyboardLetters == null || keyboardLetters.size() == 0) {
            wordLetters = new ArrayList<>();

            // A wordId of 0 means no word has been taken from wordPicker yet; a restored id keeps
            // the saved word.
            if (wordId == 0) {
                wordId = wordPicker.getId();
                word = wordPicker.getWord();
            }

            for (int i = 0; i < word.length(); i++) {
                wordLetters.add(new ChipItem(wordId, Character.toString(word.charAt(i)), true));
            }

            buildKeyboard(fromIndex);

            // Example: a 7-letter word gives 7 / 3.0 = 2.33, which rounds to 2 seconds; a 2-letter
            // word gives 1, and a 1-letter word gives 0.
            timeLimit = Math.round(wordLetters.size() / 3.0f);
            timerRunning = true;
        }

        // A restored running countdown resumes from the saved timeLimit; otherwise play goes
        // straight to the spelling phase.
        if (timerRunning) {
            wordHintText.setText(word);
            startTimer(activity);
        } else {
            showState(false);
        }

        // Reveals the whole word: locks the remaining keys and fills in every letter
        (new AlphaTouchListener(actionImage, true)).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                if (touchEnabled && canUseHint()) {
                    for (int i = 0; i < keyboardLetters.size(); i++) {
                        View myView;
                        TextViewCustom text;
                        // Assumes child i of the recycler is the key at position i; only laid-out
                        // keys that are still unused are greyed out and made unclickable.
                        if (keyboardRecyclerView != null && keyboardRecyclerView.getChildCount() > i && keyboardLetters.get(i).isAvailable()) {
                            RecyclerView.ViewHolder holder = keyboardRecyclerView.getChildViewHolder(keyboardRecyclerView.getChildAt(i));

                            myView = holder.itemView.findViewById(ViewIds.letterContainer);
                            text = holder.itemView.findViewById(ViewIds.letterText);

                            myView.setClickable(false);
                            applyChipState((LinearLayout) myView, text, 1);
                        }
                    }

                    saveAnswer(wordId, 2);
                    // Moving both indexes to their ends marks the word and the keyboard as fully
                    // used.
                    currentIndex = wordLetters.size();
                    keyboardIndex = keyboardLetters.size();

                    for (int i = 0; i < wordLetters.size(); i++) {
                        wordLetters.get(i).setAvailable(false);
                    }

                    showWordHtml();
                    // finishGame receives the duration of the word playback that playWord starts.
                    finishGame(108, playWord(wordId, false, 500L).getDuration());
                }
                return false;
            }
        });

        myTrace.stop();
    }

    // Fills the keyboard with the next chunk of the word's letters, shuffled
    private void buildKeyboard(int fromindex) {
        keyboardIndex = 0;
        keyboardLetters.clear();

        // Example with maxRows 5 and a 14-letter word: the first call takes keys 0 to 9; the
        // second, called with fromindex 10, gives 20, which is capped to 14, so it takes keys 10
        // to 13.
        int max = maxRows * 2;

        // A word shorter than one chunk gets all of its letters at once.
        if (fromindex == 0 && word.length() < max) {
            max = word.length();
        } else {
            max += fromindex;
            if (max > word.length()) {
                max = word.length();
            }
        }

        for (int i = fromindex; i < max; i++) {
            String text = word.charAt(i) + "";
            keyboardLetters.add(new ChipItem(wordId, String.valueOf(word.charAt(i)), true));
            // The parameter is the start of the chunk; the fromIndex field ends one past the last
            // letter added, ready for the next call.
            fromIndex++;
        }

        // Shuffling keeps the key order from revealing the letter order.
        Collections.shuffle(keyboardLetters);
    }

    /**
     * Points the tutorial at the first unused key whose letter matches the next needed letter,
     * ignoring case, and stops after that one; a match without a laid-out child at the same index
     * is skipped.
     */
    private void highlightMatchingKey() {
        if (keyboardRecyclerView != null) {
            for (int i = 0; i < keyboardLetters.size(); i++) {
                if (currentIndex < wordLetters.size() && keyboardLetters.get(i).isAvailable() && (keyboardLetters.get(i).getLetter().toLowerCase().charAt(0) == wordLetters.get(currentIndex).getLetter().toLowerCase().charAt(0))) {
                    if (keyboardRecyclerView != null && (i < keyboardRecyclerView.getChildCount())) {
                        RecyclerView.ViewHolder holder = keyboardRecyclerView.getChildViewHolder(keyboardRecyclerView.getChildAt(i));

                        if (holder != null) {
                            View v = holder.itemView;
                            showTutorialOnView(v, offsetEnabled);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Binds keyboardLetters to the recycler and sets touchEnabled true, which re-enables taps that
     * onLetterPicked turned off while swapping chunks.
     */
    public final void setupKeyboard(boolean animation) {
        keyboardRecyclerView = rootView.findViewById(ViewIds.keyboardRecycler);
        ChipsLayoutManager chipsLayoutManager = ChipsLayoutManager.newBuilder(activity)
                .setMaxViewsInRow(maxRows)
                .setChildGravity(1)
                .setScrollingEnabled(true)
                .setGravityResolver(new IChildGravityResolver() {
                    @Override
                    public int getItemGravity(int position) {
                        return 1;
                    }
                })
                .setOrientation(1)
                .setRowStrategy(6)
                .withLastRow(true)
                .build();

        keyboardRecyclerView.setLayoutManager(chipsLayoutManager);
        // Layout is suppressed after the layout manager is set, so the keys keep their placement
        // while taps change their state.
        keyboardRecyclerView.suppressLayout(true);

        LetterGridAdapter adapter;
        adapter = new LetterGridAdapter(activity, keyboardLetters, animation);
        keyboardRecyclerView.setAdapter(adapter);

        touchEnabled = true;
        adapter.setListener(new LetterGridAdapter.OnLetterClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                if (touchEnabled) {
                    onLetterPicked(view, (TextViewCustom) view.findViewById(ViewIds.letterText), position);
                }
            }
        });

        // The one-second delay gives the keys time to lay out, because highlightMatchingKey reads
        // child views by index.
        if (animation) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    highlightMatchingKey();
                }
            }, 1000);
        }
    }

    /**
     * Passing true gives the memorise phase, with the timer shown and the hint hidden; passing
     * false gives the spelling phase, with animated keys, the hint button and blanks. The keyboard
     * is set up in both phases, animated only in the second.
     */
    public final void showState(boolean isRuning) {
        boolean state = !isRuning;

        setupKeyboard(state);

        if (timerLayout != null && actionImage != null) {
            timerLayout.setVisibility(isRuning ? View.VISIBLE : View.INVISIBLE);
            actionImage.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
        }

        this.timerRunning = isRuning;
        // In the memorise phase the plain word set by the caller stays visible; only the spelling
        // phase replaces it with blanks.
        if (!isRuning) {
            showWordHtml();
        }
    }

    /**
     * Compares only the first character of the key and of the needed letter, lowercased; taps on
     * used keys are ignored.
     */
    public final void onLetterPicked(View v, TextViewCustom textView, int positionPressed) {
        if (keyboardLetters.get(positionPressed).isAvailable()) {
            if (keyboardLetters.get(positionPressed).getLetter().toLowerCase().charAt(0) == wordLetters.get(currentIndex).getLetter().toLowerCase().charAt(0)) {
                keyboardLetters.get(positionPressed).setAvailable(false);
                wordLetters.get(currentIndex).setAvailable(false);

                addScore(1);
                showWordHtml();

                applyChipState((LinearLayout) v, textView, 1);

                currentIndex++;
                // Example: for "cat", the third correct key raises currentIndex to 3, which
                // reaches the size and ends the game.
                if (currentIndex >= wordLetters.size()) {
                    if (localAnswer == 1) {
                        saveAnswer(wordId, localAnswer);
                    }
                    finishGame(108, playWord(wordId, false, 500).getDuration());
                } else {
                    keyboardIndex++;
                    // All keys of this chunk are used: load the next chunk
                    if (keyboardIndex >= keyboardLetters.size()) {
                        // Taps stay off for the 700 ms before setupKeyboard shows the new chunk
                        // and turns them back on.
                        touchEnabled = false;
                        buildKeyboard(fromIndex);
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                setupKeyboard(true);
                            }
                        }, 700);
                    }
                }

            } else {
                // A single wrong tap sets this to 0 for the rest of the word, so completion then
                // saves no answer from here.
                localAnswer = 0;
                AppUtils.crossfadeBackground(activity, v, ResourceIds.wrongAnswerStart, ResourceIds.wrongAnswerEnd, 500);
                onWrongAnswer(wordId);
            }
        }
    }

    public final void startTimer(final Context c) {
        // Calling showState(true) sets timerRunning, so the ticks below update the display, and
        // shows the keyboard without animation during the countdown.
        showState(true);

        Animation rotateAnim = AnimationUtils.loadAnimation(c, AnimRes.timerRotate);
        timerIcon.startAnimation(rotateAnim);
        timerLayout.setVisibility(View.VISIBLE);
        // One extra second is added so the last count is shown; for example, timeLimit 2 gives
        // 3000 ms with ticks every 1000 ms.
        int startInterval = Math.round((timeLimit + 1) * 1000);

        timerText.setText(Integer.toString(timeLimit));

        countDownTimer = new CountDownTimer(startInterval, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // After the timer is tapped, timerRunning is false, so later ticks and onFinish
                // change nothing.
                if (timerRunning) {
                    timerText.setText(String.valueOf(timeLimit));
                    timeLimit--;
                }
            }

            @Override
            public void onFinish() {
                if (timerRunning) showState(false);
            }
        }.start();
    }

    /**
     * Builds the hint text as HTML: spaces stay as spaces, found letters appear as they are, and
     * blanks appear as " _". A blank at the start or right after a found letter uses the accent
     * colour; the other blanks are bold. Example: "cat" with only c found gives c, an accent " _",
     * then a bold " _".
     */
    private void showWordHtml() {
        String html = "";
        String activeColor = "<font color='" + AppUtils.getAccentColor(getContext()) + "'><b>";

        for (int i = 0; i < wordLetters.size(); i++) {
            if (wordLetters.get(i).getLetter().charAt(0) == ' ') {
                html = html + " ";
            } else if (wordLetters.get(i).isAvailable()) {
                if (i > 0) {
                    if (!wordLetters.get(i - 1).isAvailable()) {
                        html = html + activeColor + " _</b></font>";
                    } else {
                        html = html + "<b> _</b>";
                    }
                } else {
                    html = html + activeColor + " _</b></font>";
                }
            } else {
                html = html + wordLetters.get(i).getLetter();
            }
        }

        wordHintText.setTextHtml(html);

        if (actionImage != null) {
            // The hint button becomes visible every time the word text is redrawn.
            actionImage.setVisibility(View.VISIBLE);
        }
    }
}
