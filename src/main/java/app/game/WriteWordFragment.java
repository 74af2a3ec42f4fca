/*
 * Runs one round of a spelling game in which the player fills the blanks of a word one position at
 * a time. The player either types on the soft keyboard (totalScore 1) or, when totalScore is 0,
 * taps tiles in a letter grid. Blank positions live in usedIndexes, where -1 marks an unfilled
 * slot. findNextEmptyIndex picks the current target, and checkLetter compares each input with it,
 * fills it and redraws the title through showResult. In grid mode buildLetterLists builds a pool
 * of at most 12 lowercase tiles from the open blank letters plus filler letters from the course
 * database, and setupLetterGrid shows that pool once the grid has been laid out. Finishing the
 * word, a reset event or the speaker hint each end input and hand off to showNextWord.
 */
package app.game;

import achievements.AlphaTouchListener;
import achievements.BubbleController;
import achievements.IntValueHolder;
import achievements.ScreenTracker;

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
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.database.CoursesDatabase;
import logging.Logger;
import app.model3.EditSlot;
import tracing.PerformanceTracer;
import app.quiz.OptionGenerator;
import app.resources.ColorRes;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.state.LetterListHolder;
import ui.grid.CharGridAdapter;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.SmartEditText;
import com.norvotix.widgets.linearLayout.imageView.ImageViewer;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fields such as currentPair, courseSettings, totalScore and wrongIndex are not declared here and
 * come from WordGameFragment or above.
 */
public class WriteWordFragment extends WordGameFragment {
    /**
     * Created only in grid mode (totalScore 0), so it stays null while typing; every use outside
     * the tile listener is null-checked.
     */
    private BubbleController hintHelper;
    private RecyclerView lettersRecycler;
    private CharGridAdapter lettersAdapter;
    private TextViewCustom titleView;

    /**
     * answerGame starts at 1. It drops to 0 after repeated wrong answers or a reset, and becomes 2
     * when the speaker hint reveals the word. previousLength is the text length already fed to the
     * checker. wrongTries counts wrong answers in a row and resets on a correct one.
     */
    private int usedCount = 0, answerGame = 1, wordLength = 0, previousLength = 0, wrongTries = 0;
    private String word;
    private char[] wordChars;
    /**
     * Same length as the word: -1 marks an unfilled blank, and any other value is drawn as the
     * letter at that position.
     */
    private ArrayList<Integer> usedIndexes;
    /**
     * letters is the tile pool shown in the grid; restLetters holds open blank letters that did
     * not fit into the 12-tile pool and waits until the pool is used up.
     */
    private ArrayList<Character> letters, restLetters;

    private SmartEditText inputEditText;

    private ImageViewer imageViewer;

    /**
     * typingRunnable runs the debounced input check; blinkRunnable starts the grid pulse.
     */
    private Runnable typingRunnable, blinkRunnable;

    /**
     * inputText is the latest snapshot of the edit field; previousInput is the slice of it that
     * has not yet been checked.
     */
    private CharSequence previousInput, inputText;

    private Handler handler, blinkHandler;

    private Animation blinkAnimation;

    /**
     * Case the grid tiles currently use. It is also set in keyboard mode, because the case checks
     * after each correct letter read it.
     */
    private boolean upperCase;
    /**
     * True while the round accepts input. Every path that finishes the word sets it to false,
     * which also stops later taps, typing and reset events.
     */
    private boolean typing = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedBundle) {
        // courseSettings can be unset on first creation; totalScore then takes the keyboard
        // setting, where 1 selects typing and any other value the tile grid.
        if (courseSettings == null) {
            courseSettings = AppPreferences.getSettingsForCurrentCourse(getActivity());
            totalScore = courseSettings.getKeyboard();
        }
        View view;
        if (totalScore == 1) {
            view = inflater.inflate(ResourceIdsMain.fragmentWriteWordTyping, container, false);
        } else {
            // In grid mode the soft keyboard is kept hidden so it does not cover the tiles.
            if (getActivity() != null) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
            view = inflater.inflate(ResourceIdsMain.fragmentWriteWord, container, false);
        }
        if (AppUtils.isRtlLanguage(getActivity(), AppUtils.getLanguageId(getActivity()))) {
            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Drops a pending delayed check so it cannot run against views that are being released.
        if (handler != null && typingRunnable != null) {
            handler.removeCallbacks(typingRunnable);
            handler = null;
            typingRunnable = null;
        }

        // Also cancels a scheduled or running grid pulse.
        stopBlink();

        imageViewer = null;
        hintHelper = null;
        lettersAdapter = null;
        lettersRecycler = null;

        titleView = null;
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IntValueHolder event) {
        if (event != null) {
            // Only value 1 is handled: it reveals the whole word and ends the round through
            // resetTyping.
            switch (event.getValue()) {
                case 1:
                    resetTyping();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        new ScreenTracker().logScreenView(getActivity(), "screen_words_write_word");

        if (getView() != null) {
            // The root view must hold focus to receive the back key.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acts on key release only, so one press is handled once. It closes a
                    // full-screen image first and otherwise asks to end the game, consuming the
                    // key in both cases.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        if (imageViewer != null && imageViewer.isFullScreenOpened()) {
                            imageViewer.closeFullScreen();
                        } else {
                            showEndGameDialog();
                        }
                        return true;
                    }
                    return false;
                }
            });
        }

        // In keyboard mode, sends the edit-slot event again after each resume.
        postUpdateEvent();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pools are wrapped in LetterListHolder so they can be stored as Serializable;
        // onViewCreated reads them back under the same keys.
        outState.putSerializable("listLetters", new LetterListHolder(letters));
        outState.putSerializable("restListLetters", new LetterListHolder(restLetters));
        outState.putIntegerArrayList("listIndex", usedIndexes);
        outState.putInt("usedIndex", usedCount);
        outState.putInt("AnswerGame", answerGame);
        outState.putInt("wrongTry", wrongTries);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Trace trace = PerformanceTracer.startTrace("WriteWordFragment");
        super.onViewCreated(view, savedInstanceState);

        // Without a context nothing can be set up; the trace is stopped first so it is not left
        // open.
        if (getContext() == null) {
            trace.stop();
            return;
        }

        titleView = view.findViewById(ViewIds.wordText);
        titleView.setTypeface(monoTypeface);

        word = AppUtils.buildLabel(currentPair);

        // For the two stored language ids checked here every character is kept. For other
        // languages only letters, digits, spaces and apostrophes are copied, and the other slots
        // keep the default char value.
        if (AppUtils.getStoredLanguageId(getContext()) == 58 || AppUtils.getStoredLanguageId(getContext()) == 29) {
            wordChars = word.toCharArray();
        } else {
            wordChars = new char[word.length()];
            for (int i = 0; i < word.length(); i++) {
                if (Character.isLetterOrDigit(word.charAt(i)) || word.charAt(i) == ' ' || word.charAt(i) == '\'') {
                    wordChars[i] = word.charAt(i);
                }
            }
        }

        wordLength = countVisibleChars(word);

        if (currentPair != null) {
            imageViewer = view.findViewById(ViewIds.imageViewer);
            // Passes a 500 ms delay when the pair's animation flag is 1, otherwise 0.
            imageViewer.showImageFor(gameType != 10, mode, appId, currentPair.getImageID(), (currentPair.getAnimation() == 1 ? 500L : 0L));
        }



        // On restore the saved pools and blanks are reused, so the word keeps its progress and no
        // new blanks are picked; the grid pulse is not scheduled again.
        if (savedInstanceState != null) {
            LetterListHolder holder = (LetterListHolder) savedInstanceState.getSerializable("listLetters");
            if (holder != null) {
                letters = holder.getLetters();
            }
            LetterListHolder restLettersHolder = (LetterListHolder) savedInstanceState.getSerializable("restListLetters");
            if (restLettersHolder != null) {
                restLetters = restLettersHolder.getLetters();
            }
            usedCount = savedInstanceState.getInt("usedIndex");
            usedIndexes = savedInstanceState.getIntegerArrayList("listIndex");
            answerGame = savedInstanceState.getInt("AnswerGame");
            wrongIndex = savedInstanceState.getInt("wrongIndex");
            wrongTries = savedInstanceState.getInt("wrongTry", 0);
        } else {
            // A fresh round picks the blanks, builds the tile pool from position 0 and arms the
            // grid pulse to start after 7 seconds unless stopBlink runs first.
            usedIndexes = new OptionGenerator(getContext(), mode, gameLevel, stageId).pickBlankIndices(courseSettings, currentPair);

            buildLetterLists(0);

            scheduleBlink(7000L);
        }

        // Runs after the pools and blanks exist, since the grid is built from letters and its case
        // comes from the first open blank.
        setupViews(view);

        // With showBubble false no answer is checked; this call only draws the title with its
        // blanks.
        checkLetter(view, ' ', false);

        if (totalScore == 1) {
            inputEditText = view.findViewById(ViewIds.inputEdit);
            // Keyboard mode: the handler and runnable debounce input so that one check runs per
            // pause in typing, always on the latest text held in inputText.
            handler = new Handler();
            typingRunnable = new Runnable() {
                @Override
                public void run() {
                    handleInputText(inputText);
                }
            };


            if(titleView != null ) {
                // Tapping the word sends the same edit-slot event that postUpdateEvent sends.
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EventBus.getDefault().post(new EditSlot(2, inputEditText));
                    }
                });
            }

            Logger.getInstance().info("frefrer", "showSoftKeyboard");

            inputEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                    // Do nothing
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Once the round is over, edits are ignored.
                    if (typing) {
                        // Keeps a copy for the delayed runnable, which reads inputText only when
                        // it fires.
                        inputText = charSequence.subSequence(0, charSequence.length());

                        if (handler != null && typingRunnable != null) {
                            handler.removeCallbacks(typingRunnable);

                            // Default delay of 1 ms. The catch below keeps this default when the
                            // field is empty or no blank is left, because the lookup then indexes
                            // out of range.
                            int WAIT_TYPING_MS = 1;

                            try {
                                // A matching letter is handled right away, a wrong one after a pause
                                if (!sameLetterIgnoreCase(wordChars[findNextEmptyIndex()], charSequence.charAt(charSequence.length() - 1))) {
                                    WAIT_TYPING_MS = 1000;
                                }
                            } catch (Exception ignored) {
                            }

                            // Each change cancels the earlier post, so in a burst of wrong keys
                            // the check runs only 1 second after the last one. That check still
                            // covers every character added since the previous check.
                            handler.postDelayed(typingRunnable, WAIT_TYPING_MS);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Do nothing
                }
            });
        }

        trace.stop();
    }

    /**
     * Posts after 100 ms in keyboard mode, handing the edit field to the edit-slot event; in grid
     * mode nothing is sent.
     */
    private void postUpdateEvent() {
        if (totalScore == 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new EditSlot(2, inputEditText));
                }
            }, 100);
        }
    }

    /**
     * Feeds only the characters added since the last call to the checker, using previousLength as
     * the offset. If the text got shorter, nothing is checked and the offset moves to the new length.
     * Spaces are skipped, so a space blank is never filled by typing.
     */
    private void handleInputText(CharSequence charSequence) {
        try {
            if (previousInput == null) {
                previousInput = charSequence.subSequence(0, charSequence.length());
            } else {
                // Example: after checking "ca", previousLength is 2. The text "cat" then yields
                // "t", while a shortened "c" gives min(2, 1) = 1 and an empty slice.
                previousInput = charSequence.subSequence(Math.min(previousLength, charSequence.length()), charSequence.length());
            }
            previousLength = charSequence.length();
            if (previousInput != null && previousInput.length() > 0) {
                for (int i = 0; i < previousInput.length(); i++) {
                    // Each new character is checked on its own, so pasting several letters fills
                    // several blanks in order; the title takes the correct colour after each
                    // correct one.
                    final char ch = previousInput.subSequence(i, i + 1).charAt(0);
                    if (ch != ' ') {
                        if (tryTypedCharacter(previousInput.subSequence(i, i + 1))) {
                            if (titleView != null) {
                                titleView.setTextColor(ContextCompat.getColor(getContext(), ColorRes.typedCorrect));
                            }
                        }
                    }
                }
            }


        } catch (Exception ignored) {
        }
    }

    /**
     * Checks the last character of s against the current blank. Any failure, and a finished round,
     * count as not correct.
     */
    private boolean tryTypedCharacter(CharSequence s) {
        if (typing) {

            try {
                String str = s.toString();
                String outputLetter = str.substring(str.length() - 1);
                stopBlink();

                return checkLetter(null, outputLetter.charAt(0), true);
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * Reveals the word and ends the round with answerGame 0; the typing guard makes repeated
     * events do nothing.
     */
    private void resetTyping() {
        if (typing) {
            stopBlink();
            titleView.setText(AppUtils.toSpanned(word));
            answerGame = 0;
            typing = false;
            closeTutorial(answerGame);
            showNextWord();
        }
    }


    /**
     * Starts the next step with the current answerGame and replaces the playing audio with the
     * pair's sound. It then schedules the end of the game after a time computed from that sound's
     * duration and answerGame.
     */
    private void showNextWord() {
        launchExample(circleGameId, mode, currentPair.getProgressID(), answerGame);
        ((wpActivity) activityRef.get()).stopAudioSequence(1);
        long duration = ((wpActivity) activityRef.get()).playAudioWithDefault(mode, currentPair.getSoundID(), false, 500L).getDuration();
        scheduleEndGame(AppUtils.computeSoundDuration(getContext(), duration, null, answerGame));
    }

    private void highlightMatchingLetter(TextViewCustom answers, boolean showBubble) {
        // Game types 11 and 14 get no tile pointer; setupViews also hides their speaker icon.
        if (gameType == 11 || gameType == 14)
            return;

        int nextIndex = findNextEmptyIndex();
        // No blank left, or a blank at or beyond the visible length, means there is nothing to
        // point at.
        if (nextIndex < 0 || nextIndex >= wordLength) return;

        char targetChar = wordChars[findNextEmptyIndex()];
        char targetLower = Character.toLowerCase(targetChar);

        // Pool entries are lowercase but the target may be uppercase, so both are compared in
        // lowercase, and the first match wins.
        for (int i = 0; i < letters.size(); i++) {
            char current = Character.toLowerCase(letters.get(i));

            if (current == targetLower) {
                // Uses the i-th attached child, so a tile is pointed at only when its index is
                // within the children currently attached.
                if (lettersRecycler != null && i < lettersRecycler.getChildCount()) {
                    View child = lettersRecycler.getChildAt(i);
                    RecyclerView.ViewHolder vh = lettersRecycler.getChildViewHolder(child);

                    if (vh != null) {
                        View targetView = vh.itemView;
                        showTutorialWithTarget(targetView, answers, showBubble);
                        stopBlink();
                        return;
                    }
                }
            }
        }
    }

    /**
     * The handler and runnable are created once and reused; stopBlink drops the handler, so a
     * later call makes a new one.
     */
    private void scheduleBlink(long delay) {
        if (blinkHandler == null) {
            blinkHandler = new Handler();
        }
        if (blinkRunnable == null) {
            blinkRunnable = new Runnable() {
                @Override
                public void run() {
                    // The grid may be gone by the time the delay ends, and the pulse is then
                    // skipped.
                    if (lettersRecycler != null) {
                        blinkAnimation = new ScaleAnimation(
                                1.0f, 0.98f, 1.0f, 0.98f, // scale from normal to slightly small and back to normal
                                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
                        );
                        blinkAnimation.setDuration(200);
                        blinkAnimation.setRepeatCount(Animation.INFINITE); // Continue until user interacts
                        blinkAnimation.setRepeatMode(Animation.REVERSE); // Reset to original size after scale up
                        blinkAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

                        lettersRecycler.startAnimation(blinkAnimation); // Start animation
                    }
                }
            };
        }
        blinkHandler.postDelayed(blinkRunnable, delay);
    }

    /**
     * Compares inputChar with the current blank, ignoring case. On a match the blank is filled and
     * the next one prepared; on a mismatch the failure counters rise. The title is redrawn in
     * every case, and the result says whether the letter was right.
     */
    private boolean checkLetter(View v, char inputChar, boolean showBubble) {
        boolean correct = false;
        int nextIndex = findNextEmptyIndex();

        if (showBubble) {
            if (sameLetterIgnoreCase(wordChars[nextIndex], inputChar)) {
                correct = true;

                closeTutorial(1);

                if (hintHelper != null)
                    hintHelper.onBubbleEvent(v, 1, 2);

                // A correct letter ends the run of wrong tries, so the tile pointer again needs
                // two fresh misses.
                wrongTries = 0;

                // usedIndexes.set stores the position itself in place of -1, which marks the blank
                // as filled. usedCount counts correct answers since the pool was built, and starts
                // at 0.
                usedCount++;
                usedIndexes.set(nextIndex, nextIndex);
                int followingIndex = findNextEmptyIndex();

                // -1 here means the word is complete.
                if (followingIndex != -1) {
                    // Example: with 14 distinct open letters the pool holds 12 and restLetters
                    // holds 2. After 12 correct answers usedCount equals the pool size, so the
                    // pool is rebuilt from the blanks still open.
                    boolean allLettersUsed = usedCount == letters.size();
                    if (allLettersUsed && restLetters.size() > 0) {
                        // Recalculate only when needed
                        if (buildLetterLists(nextIndex)) {
                            // The new pool starts its own count, and the grid is rebuilt in the
                            // case of the letter just filled.
                            usedCount = 0;
                            boolean caseRequired = Character.isUpperCase(wordChars[nextIndex]);
                            setupLetterGrid(v, caseRequired);
                        }
                    }

                    // Switches the grid case when the next blank needs the other case than the
                    // tiles show. For example, uppercase tiles and a next letter 'a' give a
                    // lowercase grid.
                    if (isLowerCaseRequired(followingIndex)) {
                        setupLetterGrid(v, false);
                    } else if (isUpperCaseRequired(followingIndex)) {
                        setupLetterGrid(v, true);
                    }
                } else {
                    // The last blank was filled: input stops and the round moves on.
                    typing = false;
                    showNextWord();
                }
            } else {
                wrongTries++;

                // From the second miss in a row, the matching tile is pointed at without a bubble.
                if (wrongTries >= 2) {
                    highlightMatchingLetter(null, false);
                }

                if (hintHelper != null)
                    hintHelper.onBubbleEvent(v, 1, 3);

                if (totalScore == 1) {
                    if (titleView != null) {
                        flashTextColor(titleView);
                    }
                }


                // wrongIndex is not reset by a correct letter, so the second wrong letter anywhere
                // in the word, or any miss on a one-character word, sets answerGame to 0.
                wrongIndex++;

                if (wrongIndex > 1 || wordLength ==1 ) {
                    answerGame = 0;
                }

                ((wpActivity) activityRef.get()).stopAudioSequence(0);
            }
        }

        // Runs both after a check and for the plain redraw used at setup.
        showResult();
        return correct;
    }


    private void setupViews(final View view) {
        if (getContext() == null) return;

        // Only grid mode has the letter list and the bubble layout.
        if (totalScore == 0) {
            lettersRecycler = view.findViewById(ViewIds.lettersList);
            RelativeLayout hintLayout = view.findViewById(ViewIds.hintLayout);
            hintHelper = new BubbleController(getContext(), hintLayout);
        }

        TextViewCustom hintText = view.findViewById(ViewIds.hintText);
        hintText.setTypeface(monoTypeface);
        // Left empty for languages that AppUtils.isSimilarLanguage reports; otherwise shows the
        // pair's full name.
        hintText.setText(AppUtils.isSimilarLanguage(getContext()) ? "" : AppUtils.buildFullName(currentPair));

        final ImageView speakerIco = view.findViewById(ViewIds.speakerIcon);

        if (gameType == 11 || gameType == 14) {
            speakerIco.setVisibility(View.INVISIBLE);
        } else {
            new AlphaTouchListener(speakerIco, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    // The hint works only while input is open, and consumeFirstHint decides
                    // whether it may be used; since it sets typing to false, it fires at most once
                    // per round.
                    if (typing && consumeFirstHint(213)) {
                        stopBlink();

                        titleView.setText(AppUtils.toSpanned(word));

                        // Keeps 0 if the player had already failed; otherwise marks the round with
                        // 2.
                        answerGame = answerGame != 0 ? 2 : answerGame;

                        typing = false;

                        closeTutorial(answerGame);

                        showNextWord();
                    }
                    return false;
                }
            });
        }

        // The grid's case follows the first open blank. With none left it follows the first
        // character, and an empty word builds no grid.
        int freeIndex = findNextEmptyIndex();
        if (wordChars != null && (freeIndex != -1 ? wordLength > freeIndex : wordLength > 0)) {
            boolean isUpperCase = Character.isUpperCase(wordChars[freeIndex == -1 ? 0 : freeIndex]);
            setupLetterGrid(view, isUpperCase);

        }
    }

    /**
     * Records the case first, even in keyboard mode where no grid is built, because
     * isLowerCaseRequired and isUpperCaseRequired read it.
     */
    private void setupLetterGrid(View parentView, boolean isUppercase) {
        Logger.getInstance().info("fnovjnlkdfl", "isUppercase: " + isUppercase);
        upperCase = isUppercase;
        if (totalScore != 0 || lettersRecycler == null) {
            return;
        }

        // Building waits for a layout pass so the list has its size when the cell padding is
        // computed. The listener removes itself, so it runs once per call.
        lettersRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The fragment may have lost its view or context before layout happens.
                if (lettersRecycler == null || getContext() == null) {
                    return;
                }

                lettersRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int padding = AppUtils.getCardWidth(getContext(), lettersRecycler);
                // A new adapter is made from the current letters, so a rebuilt pool or a case
                // change replaces every tile.
                lettersAdapter = new CharGridAdapter(getContext(), letters, padding, isUppercase);
                lettersRecycler.setAdapter(lettersAdapter);

                // At most six tiles per row, so a full pool of 12 forms two rows: the first holds
                // shuffled positions 0-2 and 6-8, the second 3-5 and 9-11.
                final ChipsLayoutManager layoutManager = ChipsLayoutManager.newBuilder(getContext())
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
                    public void onCellAction(View v, int actionType, int charIndex) {
                        // Action 0 shows a bubble and stops the pulse; action 1 checks the tapped
                        // tile's letter. Both are ignored once the round is over.
                        if (typing) {
                            if (actionType == 0) {
                                hintHelper.onBubbleEvent(v, actionType, 1);
                                stopBlink();
                            }
                            if(actionType == 1)
                                checkLetter(v, letters.get(charIndex), true);
                        }
                    }
                });


                // After one second, points at the tile for the current blank, with a bubble by the
                // hint text.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        highlightMatchingLetter(((TextViewCustom) parentView.findViewById(ViewIds.hintText)), true);
                    }
                }, 1000);
            }
        });
    }

    /**
     * Rebuilds letters and restLetters from the blanks at or after startIndex. Each letter enters
     * once, case-insensitively and in lowercase; the first 12 go to the pool and the rest to
     * restLetters. Returns true on every path.
     */
    private boolean buildLetterLists(int startIndex) {
        final int MAX_REQ_LETTERS = 12;

        // Without a context the lists are left as they are.
        if (getContext() == null) return true;

        ArrayList<Character> upperCaseLocal = loadUpperCaseLetters();

        new StringBuilder().append("localWord ").append(word).append(" ").append(upperCaseLocal != null ? upperCaseLocal.size() : 0).append(" ").append(startIndex).append(" ").append(wordLength).append(" ").append(usedIndexes.size());

        Logger.getInstance().info("WriteWord", "localWord " + word + " " + (upperCaseLocal != null ? upperCaseLocal.size() : 0));

        ArrayList<Character> oldLetters = new ArrayList<>();
        restLetters = new ArrayList<>();

        for (int i = startIndex; i < wordLength; i++) {
            // Filled blanks are skipped, so a rebuild covers only letters still needed.
            if (usedIndexes.get(i) != -1) continue;
            char current = wordChars[i];

            if (!oldLetters.isEmpty()) {
                boolean foundDuplicate = false;

                for (int j = 0; j < oldLetters.size(); j++) {
                    if (sameLetterIgnoreCase(oldLetters.get(j), current)) {
                        foundDuplicate = true;
                        break;
                    }
                }

                if (foundDuplicate) continue; // Skip duplicates
            }

            if (Character.isUpperCase(current)) {
                current = Character.toLowerCase(current); // Convert to lowercase
            }

            char lower = current;
            // Example: a word with 14 distinct open letters gives 12 pool letters and 2 in
            // restLetters.
            if (oldLetters.size() < MAX_REQ_LETTERS) {
                oldLetters.add(lower);
            } else {
                restLetters.add(lower);
            }
        }

        Logger.getInstance().info("WriteWord", "lettersSize " + oldLetters.size());

        // Fill up to 12 letters with the language's letters that are not included yet
        if (oldLetters.size() < 12 && upperCaseLocal != null) {
            for (int j = 0; j < upperCaseLocal.size(); j++) {
                // Fillers are added only when at least one word letter is in the pool, and they
                // never repeat a letter already there, ignoring case.
                if (oldLetters.isEmpty() || oldLetters.size() >= 12) {
                    break;
                }

                boolean included = false;
                for (int i = 0; i < oldLetters.size(); i++) {
                    if (sameLetterIgnoreCase(oldLetters.get(i), upperCaseLocal.get(j))) {
                        included = true;
                        break;
                    }
                }

                char current = upperCaseLocal.get(j);
                if (!included) {
                    // Convert to lowercase
                    oldLetters.add(Character.isUpperCase(current) ? Character.toLowerCase(current) : current);
                }

                Logger.getInstance().info("WriteWord", "2.letter: " + current);
            }
        }


        // Orders the pool through AppUtils.sortOrShuffle before it is split into rows.
        ArrayList<Character> lettersShuffle = AppUtils.sortOrShuffle(getContext(), oldLetters);

        // Arrange the letters in the order 0-2, 6-8, 3-5, 9-11
        letters = new ArrayList<Character>();
        // Example: a shuffled pool a to l becomes a b c g h i d e f j k l. With 8 letters it
        // becomes a b c g h d e f, since missing positions are skipped.
        for (int i = 0; i < 3; i++) {
            if (i < lettersShuffle.size()) {
                letters.add(lettersShuffle.get(i));
            }
        }
        for (int i = 6; i < 9; i++) {
            if (i < lettersShuffle.size()) {
                letters.add(lettersShuffle.get(i));
            }
        }
        for (int i = 3; i < 6; i++) {
            if (i < lettersShuffle.size()) {
                letters.add(lettersShuffle.get(i));
            }
        }
        for (int i = 9; i < 12; i++) {
            if (i < lettersShuffle.size()) {
                letters.add(lettersShuffle.get(i));
            }
        }

        return true;
    }

    /**
     * Both checks compare the grid's case with the letter at index; characters with no case, such
     * as digits, trigger neither.
     */
    private boolean isLowerCaseRequired(int index) {
        return upperCase && Character.isLowerCase(wordChars[index]);
    }

    private boolean isUpperCaseRequired(int index) {
        return !upperCase && Character.isUpperCase(wordChars[index]);
    }

    /**
     * Reads the UpCase letters of the language row whose id is stageId, one entry per character,
     * in random order. Returns null when there is no row, which makes buildLetterLists skip its
     * filler step.
     */
    private ArrayList<Character> loadUpperCaseLetters() {
        String upCaseColumnName = "UpCase";
        String table = "Languages";
        String where = "LanguageID = " + stageId;
        String query = "Select " + upCaseColumnName + " from " + table + " where " + where;

        ArrayList<Character> upperCaseLetters = new ArrayList<>();
        CoursesDatabase source = CoursesDatabase.getInstance(getActivity());
        Cursor c = source.rawQuery(query);

        String upperCaseString;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            upperCaseString = c.getString(0);

            for (int i = 0; i < upperCaseString.length(); i++) {
                upperCaseLetters.add(upperCaseString.charAt(i));
            }

            // The cursor is closed on both paths.
            c.close();
            Collections.shuffle(upperCaseLetters);
            return upperCaseLetters;
        }

        if (c != null) {
            c.close();
        }
        return null;
    }

    /**
     * Cancels the pulse, restores the grid size and drops the handler so a scheduled pulse cannot
     * start; blinkRunnable is kept for reuse.
     */
    private void stopBlink() {
        if (blinkAnimation != null) {
            blinkAnimation.cancel();
            blinkAnimation.reset(); // Reset the size
        }
        if (blinkHandler != null) {
            blinkHandler.removeCallbacks(blinkRunnable);
            blinkHandler = null;
        }
    }

    /**
     * Linear scan for the first -1. Blanks are filled in position order, so this is the current
     * target; returns -1 when all are filled.
     */
    private int findNextEmptyIndex() {
        int index = -1;
        for (int i = 0; i < usedIndexes.size(); i++) {
            if (usedIndexes.get(i) == -1) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Rebuilds the title as HTML. Filled slots show their letter, a space shows as &nbsp; so it is
     * not collapsed, and blanks show as "_". Only the first blank is coloured with the accent so
     * it stands out as the current target.
     */
    private void showResult() {
        // Example: the word "cat" with blanks at 1 and 2 draws c, then an accent-coloured _, then
        // a plain _.
        String resultWord = "";
        boolean first = false;
        Logger.getInstance().info("fnovjnlkdfl", "showResult");
        for (int i = 0; i < usedIndexes.size(); i++) {
            if (usedIndexes.get(i) == -1) {
                if (!first) {
                    String accent = AppUtils.getAccentColor(getContext());
                    resultWord += "<font color='" + accent + "'>_</font>";
                    first = true;
                } else {
                    resultWord += "_";
                }
            } else {
                resultWord += wordChars[i] == ' ' ? "&nbsp;" : String.valueOf(wordChars[i]);
            }
        }

        titleView.setTextHtml(resultWord);
    }
}
