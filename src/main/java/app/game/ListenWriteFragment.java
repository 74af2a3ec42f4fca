/*
 * Runs a listen-and-write word round: the word's audio plays, part of the word shows as
 * underscores, and the player fills the blanks in order. Input comes either from taps on a letter
 * grid or from typing into a text field, chosen by the course's keyboard setting held in
 * totalScore. Both input paths reach handleCharInput, which compares the pick with the next
 * expected character, advances writeIndex, redraws the masked word through updateWordDisplay and
 * ends the round through finishRoundNow. buildWordLetters fills the grid from the word's own
 * letters plus language letters, and buildLetterChoices refills it from remainingLetters as the
 * word progresses. The inherited resumePending flag gates the audio, hint and answer handlers, and
 * finishRoundNow acts only while it is set and then clears it.
 */
package app.game;

import achievements.AlphaTouchListener;
import achievements.BubbleController;
import achievements.ScreenTracker;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.model3.EditSlot;
import app.database.CoursesDatabase;
import app.quiz.OptionGenerator;
import app.resources.R;
import app.state.LetterListHolder;
import org.greenrobot.eventbus.EventBus;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.SmartEditText;
import com.norvotix.widgets.linearLayout.imageView.ImageViewer;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import tracing.PerformanceTracer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ui.grid.CharGridAdapter;

public class ListenWriteFragment extends WordGameFragment {

    public SmartEditText inputField;
    public String word;
    /**
     * Filled by computeBlankRange. Entries 0 and 1 bound the blanked part of the word: start
     * inclusive, end exclusive, as read by updateWordDisplay. Entries 2 and 3 are copied into
     * wordStart and wordEnd, the inclusive span that buildWordLetters collects letters from.
     */
    public int[] startEnd;
    /**
     * Comes from countVisibleChars, not word.length(). The scans in handleCharInput,
     * canOfferLetter and updateWordDisplay stop at this bound.
     */
    public int wordLength = 0;
    public char[] wordChars;
    public int wordStart;
    public int wordEnd;
    public RecyclerView lettersRecycler;
    /**
     * Offset of the last filled position, relative to startEnd[0]. -1 means nothing is filled yet,
     * so startEnd[0] + writeIndex + 1 is the absolute index of the next expected character.
     */
    public int writeIndex = -1;
    public CharGridAdapter lettersAdapter;
    public TextViewCustom hintView;
    public ImageViewer imageViewer;
    /**
     * Case the grid currently shows its letters in. applyUppercase sets it, and shouldLowerCase
     * and shouldUpperCase read it to decide when the grid must switch case.
     */
    public boolean uppercase;
    /**
     * Letters currently offered in the grid; the builders cap this list at 12.
     */
    public ArrayList<Character> letterChoices;
    /**
     * Word letters that did not fit into the first grid. buildLetterChoices takes letters out of
     * this list when the grid is rebuilt.
     */
    public ArrayList<Character> remainingLetters;
    public Animation pulseAnimation;
    public Handler animHandler;
    public Runnable animRunnable;
    public View rootView;
    /**
     * Supplies computeBlankRange and the isLetter test that decides which characters are skipped
     * rather than asked for.
     */
    public OptionGenerator wordHelper;
    /**
     * Starts at 1. A miss sets it to 0 once wrongIndex passes 1, or on any miss in a one-letter
     * word. The hint button turns any nonzero value into 2. It is passed to closeTutorial,
     * launchExample and computeSoundDuration.
     */
    public int answerMode = 1;
    /**
     * Created only in grid mode, so every feedback call checks it for null; the tap listener in
     * applyUppercase calls it directly.
     */
    public BubbleController feedbackHelper;
    /**
     * Length of the text field at the last processTextChange, so later calls judge only newly
     * appended characters.
     */
    public int lastTextLength = 0;
    /**
     * Counts consecutive misses and is reset by each correct pick. At 2 the grid points at the
     * right letter.
     */
    public int wrongTries=0;

    /**
     * pendingText is the slice of typed text not yet judged. lastText is the latest full snapshot
     * taken by the TextWatcher.
     */
    public CharSequence pendingText;
    public CharSequence lastText;
    /**
     * Debounce for typed input. The runnable feeds lastText to processTextChange; both are created
     * only in typed mode and cleared in onDestroyView.
     */
    public Handler clearHandler;
    public Runnable clearRunnable;

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the reads in onViewCreated. Each letter list goes through
        // LetterListHolder so it can be stored as a single Serializable.
        outState.putInt("WriteIndex", writeIndex);
        outState.putSerializable("listLetters", new LetterListHolder(letterChoices));
        outState.putSerializable("restListLetters", new LetterListHolder(remainingLetters));
        outState.putInt("AnswerGame", answerMode);
        outState.putInt("wrongTry", wrongTries);
        outState.putIntArray("startEnd", startEnd);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The performance trace covers only inflation and setup of this view and is stopped before
        // returning.
        Trace myTrace = PerformanceTracer.startTrace("ListenAndWriteFragment");

        rootView = inflater.inflate(R.layout.fragment_w_p1, container, false);

        // courseSettings and totalScore are loaded here only when the fragment has no settings
        // yet. totalScore then carries the course's keyboard setting, where 1 means typed input.
        if(courseSettings == null){
            courseSettings = AppPreferences.getSettingsForCurrentCourse(getActivity());
            totalScore = courseSettings.getKeyboard();
        }

        if(totalScore == 1){
            rootView = inflater.inflate(R.layout.fragment_w_p1_1, container, false);

        }else{
            if(getActivity() != null) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }

        if (AppUtils.isRtlLanguage(getActivity(), AppUtils.getLanguageId(getActivity()))) {
            rootView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        myTrace.stop();

        return rootView;
    }

    @Override
    public void onDestroyView() {

        if(totalScore == 1){

            if(clearHandler != null && clearRunnable != null) {
                clearHandler.removeCallbacks(clearRunnable);
                clearHandler = null;
                clearRunnable = null;
            }

        }

        super.onDestroyView();
    }


    @Override
    public void onResume() {
        super.onResume();

        new ScreenTracker().logScreenView(getActivity(), "screen_words_listen_write");
        setupBackKey();
        postPlayEvent();
    }

    /**
     * The root view must hold focus for its key listener to receive the back key. Only ACTION_UP
     * triggers onBackKey, so one press acts once; returning true consumes it, and all other keys
     * pass on.
     */
    private void setupBackKey() {
        if (getActivity() == null || getView() == null) return;
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

                    onBackKey();

                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Acts only while the round is active. resumePending is cleared first, so a second call in the
     * same pass is a no-op; handleCharInput can call this twice for one pick. It then stops the
     * audio sequence, launches the example with answerMode and schedules the game end after the
     * learn word's computed sound duration.
     */
    private void finishRoundNow() {
        if (resumePending) {
            resumePending = false;
            ((wpActivity) activityRef.get()).stopAudioSequence(1);
            launchExample(circleGameId, mode, currentPair.getProgressID(), answerMode);
            scheduleEndGame(AppUtils.computeSoundDuration(getContext(), 0L, currentPair.getLearnWord(), answerMode));
        }
    }

    /**
     * The handler and runnable are created lazily and reused. resetPulseState drops the handler,
     * so a later call builds a new one around the kept runnable.
     */
    private void schedulePulse(long delayMs) {
        if (animHandler == null) animHandler = new Handler();
        if (animRunnable == null) {
            animRunnable = new Runnable() {
                @Override
                public void run() {
                    // The runnable scales the grid to 98% and back around its centre, 200 ms each
                    // way, repeating until cancelled. In typed mode lettersRecycler is null, so it
                    // does nothing.
                    if (lettersRecycler != null) {
                        pulseAnimation = new ScaleAnimation(
                                1.0f, 0.98f,
                                1.0f, 0.98f,
                                Animation.RELATIVE_TO_SELF, 0.5f,
                                Animation.RELATIVE_TO_SELF, 0.5f
                        );
                        pulseAnimation.setDuration(200);
                        pulseAnimation.setRepeatMode(Animation.REVERSE);
                        pulseAnimation.setRepeatCount(Animation.INFINITE);
                        pulseAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                        lettersRecycler.startAnimation(pulseAnimation);
                    }
                }
            };
        }
        animHandler.postDelayed(animRunnable, delayMs);
    }

    /**
     * Typed mode only. The 100 ms delay posts EditSlot for inputField, which onViewCreated has
     * already assigned before onResume runs.
     */
    private void postPlayEvent() {
        if (totalScore == 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new EditSlot(2, inputField));
                }
            }, 100);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getContext() == null) return;

        wordHelper = new OptionGenerator(getContext(), mode, flags, stageId);
        hintView = rootView.findViewById(R.id.tv_word_madden);
        hintView.setTypeface(monoTypeface);
        hintView.setText("");

        word = AppUtils.getWordText(currentPair);
        wordChars = word.toCharArray();
        wordLength = countVisibleChars(word);
        if (currentPair != null) {
            imageViewer = view.findViewById(R.id.iv_main_image_listen);

            imageViewer.showImageFor(gameType != 10, mode, appId, currentPair.getImageID(), (currentPair.getAnimation() == 1)?500:0);
            imageViewer.setTag("test_tag_" + currentPair.getProgressID());
        }

        if (savedInstanceState != null) {

            writeIndex = savedInstanceState.getInt("WriteIndex");

            LetterListHolder chars = (LetterListHolder) savedInstanceState.getSerializable("listLetters");
            if (chars != null) letterChoices = chars.getLetters();

            LetterListHolder charsRest = (LetterListHolder) savedInstanceState.getSerializable("restListLetters");
            if (charsRest != null) remainingLetters = charsRest.getLetters();

            answerMode = savedInstanceState.getInt("AnswerGame");
            wrongTries = savedInstanceState.getInt("wrongTry", 0);
            startEnd = savedInstanceState.getIntArray("startEnd");

            // computeBlankRange and the Bundle can both yield null, so wordStart and wordEnd are
            // copied only when a range exists.
            if (startEnd != null) {
                wordStart = startEnd[2];
                wordEnd = startEnd[3];
            }
        } else {

            startEnd = wordHelper.computeBlankRange(courseSettings, currentPair, wordChars);

            if (startEnd != null) {
                wordStart = startEnd[2];
                wordEnd = startEnd[3];
            }

            ((wpActivity) activityRef.get()).playAudioWithDefault(mode, currentPair.getSoundID(), false, 1000);

            // Must run before setupButtons, whose applyUppercase builds the grid adapter from
            // letterChoices.
            buildWordLetters();
            schedulePulse(7000);
        }
        if (startEnd != null) {
            wordStart = startEnd[2];
            wordEnd = startEnd[3];
        }

        setupButtons(view);
        // With playSound false nothing is judged and writeIndex does not move. The call only draws
        // the masked word, and ends the round if a restored writeIndex is already past the word.
        handleCharInput(null, ' ', false);

        if(totalScore == 1){
            inputField = view.findViewById(R.id.et_add_word_letter);

            // Typed text is processed after a short delay
            clearHandler = new Handler();
            clearRunnable = new Runnable() {
                @Override
                public void run() {
                    processTextChange(lastText);
                }
            };

            if(hintView != null) {
                hintView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBus.getDefault().post(new EditSlot(2, inputField));
                    }
                });
            }


            inputField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Each change cancels the pending run and reschedules it, so a burst of typing
                    // is judged once on the latest snapshot. A last character matching the next
                    // expected letter is judged after 1 ms; any other waits 1000 ms. Empty text or
                    // an index out of range throws inside the try, and the 1 ms delay stays.
                    if (resumePending) {
                        lastText = s.subSequence(0, s.length());
                        if (clearHandler != null && clearRunnable != null) {
                            clearHandler.removeCallbacks(clearRunnable);
                        }

                        long ms = 1;
                        try {
                            if (!sameLetterIgnoreCase(wordChars[startEnd[0] + writeIndex + 1], s.charAt(s.length() - 1))) {
                                ms = 1000;
                            }
                        } catch (Exception e) {

                        }

                        if (clearHandler != null && clearRunnable != null) {
                            clearHandler.postDelayed(clearRunnable, ms);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                    // On Done the keyboard is hidden. The root view reclaims key focus at once and
                    // again after 500 ms so the back key keeps reaching setupBackKey's listener;
                    // the action is consumed.
                    if (id == EditorInfo.IME_ACTION_DONE && getActivity() != null) {
                        View currentFocus = getActivity().getCurrentFocus();
                        if (currentFocus != null) {
                            InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                        }

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setupBackKey();
                            }
                        }, 500);

                        setupBackKey();

                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * The speaker and snail buttons replay the word immediately, the snail with the slow flag set.
     * Both callbacks return false.
     */
    private void setupButtons(View view) {

        if (getContext() == null) return;

        ImageView btnSpeaker = view.findViewById(R.id.iv_speaker_write);
        ImageView btnSnail = view.findViewById(R.id.iv_play_slow);
        ImageView btnHint = view.findViewById(R.id.iv_show_hint);

        new AlphaTouchListener(btnSpeaker, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                if (resumePending) {
                    ((wpActivity) activityRef.get()).playAudioWithDefault(mode, currentPair.getSoundID(), false, 0);
                }

                return false;
            }
        });

        new AlphaTouchListener(btnSnail, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                if (resumePending) {
                    ((wpActivity) activityRef.get()).playAudioWithDefault(mode, currentPair.getSoundID(), true, 0);
                }

                return false;
            }
        });

        new AlphaTouchListener(btnHint, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                if (resumePending) {

                    // Only when consumeSecondHint(212) returns true: the pulse stops, the whole
                    // word is revealed and the round ends. answerMode keeps 0 if already lost,
                    // otherwise it becomes 2.
                    if (consumeSecondHint(212)) {
                        resetPulseState();
                        hintView.setText(AppUtils.toSpanned(word));

                        answerMode = (answerMode != 0)? 2 :answerMode;

                        closeTutorial(answerMode);

                        finishRoundNow();
                    }

                }

                return false;
            }
        });

        // Grid mode only. The first case comes from the character after wordStart, falling back to
        // wordChars[0] when that index reaches wordLength. Example: "Paris" with wordStart 0
        // checks 'a', so the grid starts lowercase.
        if (totalScore == 0) {
            lettersRecycler = view.findViewById(R.id.recyclerView);
            RelativeLayout overlay = view.findViewById(R.id.rl_overlay);
            feedbackHelper = new BubbleController(getContext(), overlay);

            if (wordChars != null && wordLength > 0) {
                applyUppercase(Character.isUpperCase(wordChars[wordStart + 1 < wordLength? wordStart + 1 : 0]));
            }
        }
    }

    /**
     * Stops a running pulse and cancels one still waiting to start. The handler is dropped, so
     * schedulePulse would create a fresh one.
     */
    private void resetPulseState() {
        if (pulseAnimation != null) {
            pulseAnimation.cancel();
            pulseAnimation.reset();
        }
        if (animHandler != null) {
            animHandler.removeCallbacks(animRunnable);
            animHandler = null;
        }
    }

    // Points at the choice matching the next expected letter
    private void scrollToNextLetter(boolean highlight) {
        // The index is clamped to 0, and the first choice matching the letter, ignoring case, is
        // used. Its view is taken as child i only when i is below the attached child count, so the
        // search assumes child order follows list order. highlight passes the pair's progress ID,
        // otherwise -1, and the pulse stops either way.
        int nextIndex = Math.max(writeIndex + startEnd[0] + 1, 0);
        if (wordChars != null && wordLength > nextIndex) {
            char nextChar = wordChars[nextIndex];
            for (int i = 0; i < letterChoices.size(); i++) {
                if (sameLetterIgnoreCase(letterChoices.get(i), nextChar)) {
                    if (lettersRecycler != null && i < lettersRecycler.getChildCount()) {
                        RecyclerView.ViewHolder holder = lettersRecycler.getChildViewHolder(lettersRecycler.getChildAt(i));
                        if (holder != null) {
                            showTutorialAtIndex(holder.itemView, highlight ? currentPair.getProgressID() : -1, highlight);
                            resetPulseState();
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Judges a pick against wordChars[startEnd[0] + writeIndex + 1] and returns true only for a
     * correct one. Before and after judging, spaces and non-letters at the expected position are
     * stepped over by advancing writeIndex, so they are never asked for. Example with "ab c",
     * wordLength 4, startEnd 0 and 4: after 'a' and 'b', writeIndex 1 is skipped past the space to
     * 2. Then 'c' at index 3 sets writeIndex to 3, and 3 >= 4 - 1 ends the round.
     */
    public final boolean handleCharInput(View source, char picked, boolean playSound) {
        boolean isRight = false;

        if(playSound){
            int currentAbsoluteIndex = startEnd[0] + writeIndex + 1;

            if (currentAbsoluteIndex >= 0) {

                while (currentAbsoluteIndex < wordLength) {
                    char currentChar = wordChars[currentAbsoluteIndex];

                    if (currentChar == ' ' || !wordHelper.isLetter(currentChar)) {
                        writeIndex++;
                    } else {
                        break;
                    }

                    currentAbsoluteIndex++;
                }
            }
        }

        // At this moment we have writeIndex on the last correctly filled index
        int currentAbsoluteIndex = startEnd[0] + writeIndex + 1;

        // The comparison ignores case. With playSound true, a pick made after the end of the word
        // falls to the miss branch.
        if (playSound && currentAbsoluteIndex < wordLength && sameLetterIgnoreCase(wordChars[currentAbsoluteIndex], picked)) {
            // The grid is rebuilt only when spare letters remain and the letter after this one is
            // missing from the current choices. canOfferLetter(2) checks this before writeIndex
            // moves. The new grid takes its case from the character just matched.
            if (remainingLetters != null && !remainingLetters.isEmpty() && canOfferLetter(2)) {
                letterChoices = buildLetterChoices();
                fillChoices();
                applyUppercase(Character.isUpperCase(wordChars[currentAbsoluteIndex]));
            }
            wrongTries = 0;
            writeIndex++;
            isRight = true;
            if (feedbackHelper != null) {
                feedbackHelper.onBubbleEvent(source, 1, 2);
            }
            closeTutorial(1);
            // The round ends once the last blank, at startEnd[1] - 1, is filled.
            if (writeIndex + startEnd[0] >= startEnd[1] - 1) {
                finishRoundNow();
            } else {
                // Otherwise the next non-space character decides the grid's case. The grid
                // switches only when that character's case differs from the current one, and the
                // scan stops at that character either way.
                if (writeIndex + 1 < wordLength) {
                    for (int i = startEnd[0] + writeIndex + 1; i < wordLength; i++) {
                        if (wordChars[i] != ' ') {
                            if (shouldLowerCase(i)) {
                                applyUppercase(false);
                            } else if (shouldUpperCase(i)) {
                                applyUppercase(true);
                            }
                            break;
                        }
                    }
                }
            }
        } else {
            if(playSound) {

                // wrongIndex, unlike wrongTries, is not reset by a correct pick in this method. A
                // second miss, or any miss on a one-letter word, sets answerMode to 0.
                wrongTries++;
                if(wrongTries >= 2) {
                    scrollToNextLetter(false);
                }
                if (feedbackHelper != null) {
                    feedbackHelper.onBubbleEvent(source, 1, 3);
                }
                if (totalScore == 1 && hintView != null) {
                    flashTextColor(hintView);
                }
                wrongIndex++;
                if (wrongIndex > 1 || wordLength == 1) {
                    answerMode = 0;
                }
                ((wpActivity) activityRef.get()).stopAudioSequence(0);
            }
        }

        if(playSound){
            currentAbsoluteIndex = startEnd[0] + writeIndex + 1;

            if (currentAbsoluteIndex >= 0) {

                while (currentAbsoluteIndex < wordLength) {
                    char currentChar = wordChars[currentAbsoluteIndex];

                    if (currentChar == ' ' || !wordHelper.isLetter(currentChar)) {
                        writeIndex++;
                    } else {
                        break;
                    }

                    currentAbsoluteIndex++;
                }
            }
        }

        updateWordDisplay();
        // This also ends the round when the expected position runs past wordLength, for example
        // when trailing skipped characters complete the word.
        if (writeIndex + startEnd[0] + 1 >= wordLength) {
            finishRoundNow();
        }

        return isRight;
    }

    /**
     * Sorts the choices with AppUtils.sortLetters and writes them back in blocks of three: sorted
     * 0-2, then 6-8, 3-5 and 9-11. When six cells fit per row, as applyUppercase allows, sorted
     * 0-5 fill the left three columns of two rows and 6-11 the right three. Entries past index 11
     * are not written back. Returns early with no context or an empty list.
     */
    public final void fillChoices() {

        if (getContext() == null) return;

        if (letterChoices == null || letterChoices.size() <= 0) return;

        // Clone to sort
        ArrayList<Character> ordered = new ArrayList<>(letterChoices);
        letterChoices.clear();

        // Sort letters
        ordered = AppUtils.sortLetters(getContext(), ordered);

        int i;

        // Indices 0-2
        for (i = 0; i < 3; i++) {
            if (i < ordered.size())
                letterChoices.add(ordered.get(i));
        }

        // Indices 6-8
        for (i = 6; i < 6 + 3; i++) {
            if (i < ordered.size())
                letterChoices.add(ordered.get(i));
        }

        // Indices 3-5
        for (i = 3; i < 3 + 3; i++) {
            if (i < ordered.size())
                letterChoices.add(ordered.get(i));
        }

        // Indices 9-11
        for (i = 9; i < 9 + 3; i++) {
            if (i < ordered.size())
                letterChoices.add(ordered.get(i));
        }

    }

    /**
     * The first call judges the whole text; later calls judge only characters past the previous
     * length. For example, with "ca" seen before and "cat" now, only "t" is judged. Deleting text
     * gives an empty slice but still lowers lastTextLength, so retyped characters are judged.
     * Spaces are skipped, judging stops at the first wrong character, and exceptions are
     * swallowed.
     */
    private void processTextChange(CharSequence s) {
        try {

            if(pendingText == null) {
                pendingText = s.subSequence(0, s.length());
            }else{
                pendingText = s.subSequence(Math.min(lastTextLength, s.length()), s.length());
            }

            lastTextLength = s.length();
            if (pendingText != null && pendingText.length() > 0) {
                for (int i = 0; i< pendingText.length(); i++) {
                    char end = pendingText.subSequence(i, i+1).charAt(0);

                    if(end != ' '){
                        if(processLastChar(pendingText.subSequence(i, i+1))){
                            continue;
                        }
                        break;
                    }
                }
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Judges only the last character of s as a real pick and stops the grid pulse first. An empty
     * s throws inside the try and yields false, as does an ended round.
     */
    private boolean processLastChar(CharSequence s) {
        boolean isRight = false;

        if (!resumePending) return isRight;

        try {
            String inputText = s.toString();
            String inputString = inputText.substring(inputText.length() - 1);

            resetPulseState();
            isRight = handleCharInput(null, inputString.charAt(0), true);
        } catch (Exception ignored) {
        }

        return isRight;
    }

    /**
     * Looks at wordChars[writeIndex + startEnd[0] + nextOffset], stepping forward by recursion
     * over spaces and non-letters. Returns true only when that letter is not already among
     * letterChoices, ignoring case, and false past wordLength. Example: writeIndex -1, startEnd[0]
     * 0 and nextOffset 2 check index 1, the letter after the one being matched at index 0.
     */
    public final boolean canOfferLetter(int nextOffset) {
        if (wordLength > writeIndex + startEnd[0] + nextOffset) {
            char nextChar = wordChars[writeIndex + startEnd[0] + nextOffset];
            if (nextChar != ' ' && wordHelper.isLetter(nextChar)) {
                for (int i = 0; i < letterChoices.size(); i++) {
                    if (sameLetterIgnoreCase(letterChoices.get(i), nextChar)) {
                        return false;
                    }
                }
                return true;
            } else {
                return canOfferLetter(nextOffset + 1);
            }
        }

        return false;
    }

    /**
     * Reads the UpCase string of the language row whose LanguageID equals stageId and returns its
     * characters shuffled. Returns null when the cursor is null or has no row; a non-null cursor
     * is closed in both cases.
     */
    public final ArrayList<Character> loadLanguageLetters() {
        ArrayList<Character> letters = null;

        String query = "Select UpCase from Languages where LanguageID = " + stageId;
        Cursor cursor = CoursesDatabase.getInstance(getContext()).rawQuery(query);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                letters = new ArrayList<>();
                for (int i = 0; i < cursor.getString(0).length(); i++) {
                    letters.add(cursor.getString(0).charAt(i));
                }

                Collections.shuffle(letters);
            }

            cursor.close();
        }
        return letters;
    }

    /**
     * Builds the next grid of up to 12 letters, removing every letter it takes from
     * remainingLetters. The caller stores the result in the field.
     */
    public final ArrayList<Character> buildLetterChoices() {

        // With more than 12 spare letters, those not found in wordChars from the next expected
        // index to the end are removed until 12 remain. The membership test is an exact char
        // match.
        if (remainingLetters.size() > 12) {
            int start = startEnd[0] + writeIndex + 1;
            int end = wordChars.length;
            Set<Character> nextChars = new HashSet<>();
            for (int i = start; i < end; i++) {
                nextChars.add(wordChars[i]);
            }

            Iterator<Character> iterChars = remainingLetters.iterator();

            while (iterChars.hasNext()) {

                if (!nextChars.contains(iterChars.next())) {
                    iterChars.remove();
                    if (remainingLetters.size() <= 12) {
                        break;
                    }
                }
            }
        }
        char c;
        // letterChoices is a separate list, so the loop below moves letters out of
        // remainingLetters into it.
        ArrayList<Character> letterChoices = new ArrayList<>();

        // Counts the free cells left after the spare letters are taken.
        int limit = 12;

        for (int i = 0; !remainingLetters.isEmpty() && i < 12; i++) {
            letterChoices.add(remainingLetters.remove(0));
            limit--;
        }

        // Add letters from a language if needed
        if (limit > 0) {
            ArrayList<Character> langLetters = loadLanguageLetters();
            if (langLetters != null) {
                // Topping up runs only when at least one spare letter was taken. Language letters
                // already present in either case are skipped, and the rest are added lowercase
                // until 12 cells are full.
                for (int i = 0; i < langLetters.size() && letterChoices.size() > 0 && limit > 0; i++) {
                    boolean found = false;

                    for (int k = 0; k < letterChoices.size(); k++) {

                        if (sameLetterIgnoreCase(letterChoices.get(k), langLetters.get(i))) {
                            found = true;
                            break;
                        }
                    }
                    c = langLetters.get(i);
                    if (!found) {
                        letterChoices.add(Character.toLowerCase(langLetters.get(i)));
                        limit--;
                    }
                }
            }
        }

        // fillChoices re-sorts this shuffled list after the caller stores it.
        Collections.shuffle(letterChoices);

        return letterChoices;
    }


    /**
     * Collects the distinct letters of wordChars[wordStart..wordEnd], lowercased and compared
     * ignoring case. The first 12 become the initial grid; later ones go to remainingLetters
     * without repeats among themselves. The grid is then topped up to 12 with lowercase language
     * letters not already present and passed through fillChoices. Example: with all of "Banana" in
     * the span, the grid gets b, a and n plus nine language letters. Always returns true.
     */
    public final boolean buildWordLetters() {

        ArrayList<Character> langLetters = loadLanguageLetters();
        ArrayList<Character> tempLetters = new ArrayList<>();

        remainingLetters = new ArrayList<>();
        // Check word letters
        boolean isEqual = false;

        for (int i = wordStart; i <= wordEnd; i++) {

            char letter = wordChars[i];
            if (letter != ' ' && wordHelper.isLetter(letter)) {
                isEqual = false;
                if (tempLetters.size() > 0) {
                    for (int j = 0; j < tempLetters.size(); j++) {

                            if (sameLetterIgnoreCase(tempLetters.get(j), letter)) {
                                isEqual = true;
                                break;
                            }

                    }
                }
                // Fill temp letter array from word
                if (tempLetters.size() < 12) {
                    if (!isEqual) {
                        char toAdd = Character.isUpperCase(letter) ? Character.toLowerCase(letter) : letter;
                        tempLetters.add(toAdd);
                    }
                } else {

                        boolean isExist = false;
                        for (int k = 0; k < remainingLetters.size(); k++) {

                            if (sameLetterIgnoreCase(remainingLetters.get(k), letter)) {
                                isExist = true;
                                break;
                            }

                        }
                        if (!isExist) {
                            remainingLetters.add(Character.isUpperCase(letter) ? Character.toLowerCase(letter): letter);
                        }

                }
            }
        }

        if (tempLetters.size() < 12) {

            if (langLetters != null) {
                for (int i = 0; i < langLetters.size() && tempLetters.size() > 0 && tempLetters.size() < 12; i++) {
                    boolean isExist = false;

                    for (int k = 0; k < tempLetters.size(); k++) {

                        if (sameLetterIgnoreCase(tempLetters.get(k), langLetters.get(i))) {
                            isExist = true;
                            break;
                        }
                    }
                    char c = langLetters.get(i);
                    if (!isExist) {
                        if(Character.isUpperCase(wordChars[0])){
                            c = Character.toLowerCase(langLetters.get(i));
                        }
                        if(Character.isUpperCase(c)){
                            c = Character.toLowerCase(c);
                        }
                        tempLetters.add(c);
                    }
                }
            }
        }

        letterChoices = new ArrayList<>(tempLetters);

        fillChoices();

        return true;
    }

    /**
     * Records the case, and in grid mode defers building until the grid's next layout pass, when
     * getCellSize can measure it. The listener removes itself, so it runs once per call. Each call
     * creates a new adapter over the current letterChoices and a new ChipsLayoutManager with at
     * most six views per row.
     */
    public final void applyUppercase(final boolean isUpperCase) {
        uppercase = isUpperCase;
        if (totalScore != 0) {
            return;
        }

        lettersRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                lettersRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (getContext() == null) return;
                int cellSize = AppUtils.getCellSize(getContext(), lettersRecycler);

                lettersAdapter = new CharGridAdapter(getContext(), letterChoices, cellSize, isUpperCase);
                lettersRecycler.setAdapter(lettersAdapter);

                ChipsLayoutManager layoutManager = ChipsLayoutManager.newBuilder(getContext())
                        .setChildGravity(1)
                        .setScrollingEnabled(true)
                        .setMaxViewsInRow(6)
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

                lettersRecycler.setLayoutManager(layoutManager);

                lettersAdapter.setListener(new CharGridAdapter.OnCellActionListener() {
                    @Override
                    public void onCellAction(View source, int action, int position) {
                        // Both actions are ignored once the round has ended. Action 0 only shows
                        // bubble feedback and stops the pulse; action 1 submits the letter at that
                        // position as a pick.
                        if (resumePending) {
                            if (action == 0){
                                feedbackHelper.onBubbleEvent(source, action, 1);
                                resetPulseState();
                            }
                            if (action == 1)
                                handleCharInput(source, letterChoices.get(position), true);
                        }
                    }
                });

                // One second after each rebuild, the grid points at the expected letter with the
                // progress highlight.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollToNextLetter(true);
                    }
                }, 1000L);

            }
        });



    }

    /**
     * True when the grid shows uppercase but the character at i is lowercase. There is no bounds
     * check; the caller's loop keeps i below wordLength.
     */
    public final boolean shouldLowerCase(final int i) {
        return uppercase && Character.isLowerCase(wordChars[i]);
    }

    /**
     * True when the grid shows lowercase and the character at i, checked to be in range, is
     * uppercase. An out-of-range i gives false.
     */
    public final boolean shouldUpperCase(final int i) {
        return !uppercase && i >= 0 && wordLength > 0
                && i < wordLength && Character.isUpperCase(wordChars[i]);
    }

    public final void updateWordDisplay() {
        if (wordChars == null || wordChars.length <= 0) return;

        StringBuilder display = new StringBuilder(AppUtils.isRtlChar(wordChars[0]) ? "\u200f" : "");

        int revealIndex = writeIndex + startEnd[0];

        for (int i = 0; i < wordLength; i++) {
            if (i >= startEnd[0] && i < startEnd[1] && wordChars[i] != ' ') {
                if (i <= revealIndex) {
                    addLetterOrPlaceholder(display, wordChars[i]);
                    continue;
                }
                // The next blank to fill is highlighted, also when it follows a space
                int prev = i - 1;
                // Example "ab cd", range 0 to 5: with writeIndex 1 the 'c' blank has prev 2, equal
                // to revealIndex + 1. After handleCharInput skips the space, writeIndex 2 makes
                // prev equal revealIndex, so both cases colour that blank.
                boolean isNextBlank = (prev >= 0 && wordChars[prev] == ' ')
                        ? (prev == revealIndex + 1 || prev == revealIndex)
                        : prev == revealIndex;
                if (isNextBlank) {
                    display.append("<font color='" + AppUtils.getAccentColor(getContext()) + "'>_</font>");
                } else {
                    display.append("_");
                }
            } else {
                addLetterOrPlaceholder(display, wordChars[i]);
            }
        }

        display.append((AppUtils.isRtlLocale()) ? "\u200f" : "");

        hintView.setTextHtml(display.toString());
    }

    /**
     * Spaces become &nbsp; so the HTML rendering keeps them instead of collapsing runs of
     * whitespace.
     */
    private void addLetterOrPlaceholder(final StringBuilder display, final char c) {
        display.append((c != ' ') ? String.valueOf(c) : "&nbsp;");
    }

}
