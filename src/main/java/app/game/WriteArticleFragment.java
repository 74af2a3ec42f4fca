/*
 * Runs a round in which the player enters the characters of the current pair's learn prefix, which
 * is shown before its learn word. Input comes either from tapping letter tiles in a grid or from
 * typing into a text field, and totalScore, read from the course keyboard setting, picks which.
 * onViewCreated builds or restores the tiles and wires the views. Each entered character goes
 * through onLetterTyped, which checks it against targetLetters[currentIndex], moves on or counts a
 * mistake, and redraws the word with updateWordHtml. The round ends in openResultScreen when
 * currentIndex reaches the prefix's last index or when the hint button reveals the answer.
 */
package app.game;

import achievements.AlphaTouchListener;
import achievements.BubbleController;
import achievements.ScreenTracker;

import android.content.Context;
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

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.database.CoursesDatabase;
import app.model3.EditSlot;
import app.resources.R;
import app.state.LetterListHolder;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.SmartEditText;
import com.norvotix.widgets.linearLayout.imageView.ImageViewer;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import com.google.firebase.perf.FirebasePerformance;

import org.greenrobot.eventbus.EventBus;

import ui.grid.CharGridAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;

public class WriteArticleFragment extends WordGameFragment {

    public TextViewCustom wordView;
    public RecyclerView lettersList;
    /**
     * Result code passed to setAnswerStatus and launchExample: it starts at 1, drops to 0 after
     * repeated mistakes, and becomes 2 when the hint button reveals the answer (unless it is
     * already 0).
     */
    public int answerMode = 1;
    /**
     * Counts consecutive wrong characters; a correct one resets it to 0, and from the second miss
     * onward every miss shows a hint.
     */
    public int wrongTries = 0;
    public Animation pulseAnimation;
    public Handler pulseHandler;
    public Runnable pulseRunnable;
    public ImageViewer imageViewer;
    /**
     * Length of the typed text already handled by processInputText, so each check only looks at
     * characters added since the last one.
     */
    public int lastLength = 0;
    public SmartEditText inputEditText;

    public Handler inputHandler;
    public Runnable inputRunnable;
    /**
     * pendingText is a copy of the field text made in onTextChanged and checked later by
     * inputRunnable; lastText is the new part of it currently being processed.
     */
    public CharSequence pendingText, lastText;

    /**
     * Characters of the learn prefix; the round counts as done before the last one is entered, so
     * index length - 1 is never asked for.
     */
    public char[] targetLetters;
    public int currentIndex = 0;
    /**
     * Tiles shown in the grid, at most 12 lowercase characters, in the order made by
     * buildLetterTiles.
     */
    public ArrayList<Character> letterTiles;
    public CharGridAdapter lettersAdapter;
    public BubbleController feedbackHelper;
    /**
     * Case most recently passed to setupTiles; onLetterTyped compares it with the next target
     * letter to decide whether the grid must be rebuilt in the other case.
     */
    public boolean uppercaseMode;

    /**
     * Evaluates one entered character and returns true only when send is true and the character
     * matches, ignoring case. With send false nothing is judged and only the word display is
     * refreshed, which onViewCreated uses for the first draw.
     */
    private boolean onLetterTyped(View view, char c, boolean send) {
        boolean res = false;
        if (send) {
            if (sameLetterIgnoreCase(targetLetters[currentIndex], c)) {
                ((wpActivity) activityRef.get()).setAnswerStatus(1);
                if (feedbackHelper != null)
                    feedbackHelper.onBubbleEvent(view, 1, 2);
                wrongTries = 0;

                currentIndex++;

                // Completion is tested against length - 1, so for a four-character prefix the
                // round ends after the third correct character.
                if (currentIndex >= targetLetters.length - 1) {
                    resumePending = false;
                    openResultScreen();
                } else {
                    // If the index has run past the current tile list, the tiles are rebuilt and
                    // the grid is set up again in the case of the new target letter.
                    if ((currentIndex == letterTiles.size()) && buildLetterTiles(currentIndex)) {
                        setupTiles(view, Character.isUpperCase(targetLetters[currentIndex]));
                    }

                    // Rebuilds the grid when the next letter's case differs from uppercaseMode;
                    // for example, lowercase tiles followed by a target 'A' trigger
                    // setupTiles(view, true).
                    if (isLowerCaseAt(currentIndex)) {
                        setupTiles(view, false);
                    } else if (isUpperCaseAt(currentIndex)) {
                        setupTiles(view, true);
                    }
                }

                res = true;
            } else {
                wrongTries++;
                if (wrongTries >= 2)
                    showHint(null, false);
                if (feedbackHelper != null)
                    feedbackHelper.onBubbleEvent(view,
                            1,
                            3);
                // The flash is only used in typing mode, where there is no tile to give feedback
                // on.
                if (totalScore == 1) {
                    if (wordView != null)
                        flashTextColor(wordView);
                }
                wrongIndex++;
                // A second mistake in the round, or any mistake when the prefix is one character
                // long, sets the result to 0.
                if (wrongIndex > 1 || targetLetters.length == 1)
                    answerMode = 0;

                ((wpActivity) activityRef.get()).stopAudioSequence(0);
            }
        }

        // Runs on every call, whether the answer was right, wrong or not judged, so the underscore
        // and the typed letters always follow currentIndex.
        updateWordHtml();

        return res;
    }

    /**
     * In typing mode only, waits 100 ms and then posts an EditSlot event carrying the input field
     * over EventBus; other modes post nothing.
     */
    private void postSelectedInput() {
        if (totalScore == 1)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new EditSlot(2, inputEditText));
                }
            }, 100);
    }

    //keyboard typing
    private void processInputText(CharSequence input) {
        // Finds the characters added since the last check and feeds them one at a time, skipping
        // spaces, to typeLastCharacter, stopping at the first one rejected. Example: lastLength 2
        // and input "abc" give lastText "c". If the input got shorter, the slice is empty and only
        // lastLength is reduced. Characters after a rejected one in the same batch are not
        // retried, because lastLength already covers them.
        try {
            if (lastText == null)
                lastText = input.subSequence(0, input.length());
            else
                lastText = input.subSequence(Math.min(lastLength, input.length()), input.length());

            lastLength = input.length();

            if (lastText != null && lastText.length() > 0) {

                int from = 0, to = 1;

                while (lastText.length() >= to) {
                    if (lastText.subSequence(from, to).charAt(0) != ' ') {
                        if (!typeLastCharacter(lastText.subSequence(from, to)))
                            break;
                    }
                    from = to;
                    to++;
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Does nothing once resumePending is false, so input that arrives after the round ends is
     * ignored. Otherwise it stops the pulse and evaluates the last character of the given text.
     */
    private boolean typeLastCharacter(CharSequence text) {
        boolean res = false;
        if (resumePending)
            try {
                String strChar = text.toString();
                strChar = strChar.substring(strChar.length() - 1);
                stopPulse();
                res = onLetterTyped(null, strChar.charAt(0), true);
            } catch (Exception e) {

            }
        return res;
    }

    /**
     * Reads the UpCase string of the Languages row whose LanguageID equals stageId and returns its
     * characters in random order. Returns null when the query gives no row, and the cursor is
     * closed on both paths.
     */
    private ArrayList<Character> loadUpperCaseLetters() {
        ArrayList<Character> result = null;
        String SQLString = "Select UpCase from Languages where LanguageID = " + stageId;
        result = new ArrayList<>();
        Cursor cursor = CoursesDatabase.getInstance(getActivity()).rawQuery(SQLString);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getString(0).length(); i++) {
                result.add(cursor.getString(0).charAt(i));
            }
        } else {
            if (cursor != null)
                cursor.close();
            return null;
        }

        Collections.shuffle(result);

        if (cursor != null)
            cursor.close();

        return result;
    }


    /**
     * Binds the grid and feedback bubbles in tile mode, fills the article label, wires or hides
     * the hint button, then sets up the tiles in the case of the current target letter.
     */
    private void setupViews(View view) {
        Context context = getContext();
        if (context == null) return;

        if (totalScore == 0) {
            lettersList = view.findViewById(R.id.lettersGrid);

            final RelativeLayout root = view.findViewById(R.id.lettersPanelContainer);
            feedbackHelper = new BubbleController(context, root);
        }

        TextViewCustom articleText = view.findViewById(R.id.articleText);
        articleText.setTypeface(monoTypeface);
        // The label stays empty when AppUtils.isSimilarLanguage is true for this context.
        articleText.setText(AppUtils.isSimilarLanguage(context)? "" : AppUtils.buildFullName(currentPair));

        ImageView hint = view.findViewById(R.id.hint);
        if (gameType == 11 || gameType == 14) {
            hint.setVisibility(View.GONE);
        } else {
            new AlphaTouchListener(hint, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    // The reveal only happens while the round is active and consumeSecondHint
                    // allows it. It shows the whole prefix and word and ends the round at once,
                    // keeping answerMode at 0 if it was already 0 and otherwise setting it to 2.
                    if (resumePending && consumeSecondHint(213)) {
                        stopPulse();
                        wordView.setText("" + currentPair.getLearnPrefix() + currentPair.getLearnWord());
                        answerMode = answerMode == 0 ? answerMode : 2;
                        resumePending = false;
                        ((wpActivity) activityRef.get()).setAnswerStatus(answerMode);
                        openResultScreen();
                    }
                    return false;
                }
            });
        }


        // The checks on null, empty and out-of-range values make the tiles fall back to lowercase
        // instead of failing when there is no valid current letter.
        boolean upper = targetLetters != null && targetLetters.length > 0 &&
                currentIndex < targetLetters.length &&
                Character.isUpperCase(targetLetters[currentIndex == -1 ? 0 : currentIndex]);

        setupTiles(view, upper);
    }

    /**
     * True when the grid is uppercase but the letter at index is lowercase, meaning the grid must
     * switch back.
     */
    private boolean isLowerCaseAt(int index) {
        return uppercaseMode && Character.isLowerCase(targetLetters[index]);
    }

    private boolean isUpperCaseAt(int index) {
        return !uppercaseMode && Character.isUpperCase(targetLetters[index]);
    }

    /**
     * Builds the word display as HTML: the characters already entered, then an accent-colored
     * underscore while the round is still open, then a non-breaking space and the learn word.
     * Example: with four target characters and currentIndex 2, it shows the first two characters,
     * an underscore and the word; at currentIndex 3 the underscore is gone.
     */
    private void updateWordHtml() {
        String text = "";
        for (int i = 0; i < currentIndex; i++) {
            text = text + targetLetters[i];
        }

        if (currentIndex < targetLetters.length - 1) {
            text = text + "<font color='" + AppUtils.getAccentColor(getContext()) + "'>_</font>";
        }

        text += "&nbsp;" + currentPair.getLearnWord();

        wordView.setTextHtml(text);
    }


    /**
     * Looks for the first tile matching the current target letter, ignoring case, and points the
     * tutorial at the grid child at the same position. This relies on child order matching adapter
     * order, and it does nothing if that child is not laid out or if there is no grid in typing
     * mode.
     */
    public final void showHint(TextViewCustom text, boolean autoHint) {
        if (currentIndex < 0 || currentIndex >= targetLetters.length) return;

        char target = targetLetters[currentIndex];
        target = Character.toLowerCase(target);

        for (int i = 0; i < letterTiles.size(); i++) {
            char c = letterTiles.get(i);
            c = Character.toLowerCase(c);
            if (c == target) {
                if (lettersList != null && i < lettersList.getChildCount()) {
                    RecyclerView.ViewHolder holder =
                            lettersList.getChildViewHolder(lettersList.getChildAt(i));
                    if (holder != null) {
                        showTutorialWithTarget(holder.itemView, text, autoHint);
                        stopPulse();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Always records the case, but only builds the grid in tile mode. The build waits for the next
     * layout pass so the card width can be measured, and the listener removes itself so it runs
     * once. Each call replaces the adapter and layout manager and schedules its own automatic hint
     * one second later.
     */
    public final void setupTiles(View root, boolean isUppercase) {
        this.uppercaseMode = isUppercase;

        if (totalScore != 0)
            return;

        lettersList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                lettersList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (getContext() == null) return;

                int cardWidth = AppUtils.getCardWidth(getContext(), lettersList);

                lettersAdapter = new CharGridAdapter(
                        getContext(),
                        letterTiles,
                        cardWidth,
                        isUppercase
                );
                lettersList.setAdapter(lettersAdapter);

                ChipsLayoutManager clm = ChipsLayoutManager
                        .newBuilder(getContext())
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

                lettersList.setLayoutManager(clm);

                lettersAdapter.setListener(new CharGridAdapter.OnCellActionListener() {
                    @Override
                    public void onCellAction(View view, int type, int index) {
                        // Tile actions are ignored after the round ends. Action type 0 only shows
                        // bubble feedback and stops the pulse, and type 1 submits that tile's
                        // character as an answer.
                        if (!resumePending) return;
                        if (type == 0) {
                            feedbackHelper.onBubbleEvent(view, type, 1);
                            stopPulse();
                        }
                        if (type == 1) {
                            onLetterTyped(view, letterTiles.get(index), true);
                        }
                    }
                });
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TextViewCustom articleText = root.findViewById(R.id.articleText);
                        showHint(articleText, true);
                    }
                }, 1000L);
            }
        });
    }

    /**
     * Collects the distinct characters of the prefix except the last, compared ignoring case and
     * stored in lowercase, up to 12. It then tops the list up to 12 with language characters not
     * already in it, sorts by char value and interleaves the result into letterTiles. The top-up
     * is skipped when the prefix gave no letters, because the loop breaks on an empty list. It
     * always returns true.
     */
    public final boolean buildLetterTiles(int index) {
        ArrayList<Character> localWord = loadUpperCaseLetters();

        ArrayList<Character> letters = new ArrayList<>();
        for (int i = 0; i < targetLetters.length - 1; i++) {
            boolean add = true;
            Character c = targetLetters[i];
            if (letters.size() > 0) {
                for (int j = 0; j < letters.size(); j++) {
                    if (sameLetterIgnoreCase(letters.get(j), c)) {
                        add = false;
                        break;
                    }
                }
            }
            if (add && letters.size() < 12) {
                if (Character.isUpperCase(c))
                    c = Character.toLowerCase(c);
                letters.add(c);
            }
        }
        if (letters.size() < 12 && localWord != null) {
            for (int i = 0; i < localWord.size(); i++) {
                // Stops as soon as 12 tiles are reached, or right away when the prefix gave no
                // letters.
                if (letters.size() <= 0 || letters.size() >= 12)
                    break;
                boolean alreadyAdded = false;
                for (int j = 0; j < letters.size(); j++) {
                    if (sameLetterIgnoreCase(letters.get(j), localWord.get(i))) {
                        alreadyAdded = true;
                        break;
                    }
                }
                Character letter = localWord.get(i);
                if (!alreadyAdded) {
                    letter = Character.isUpperCase(letter) ?
                            Character.toLowerCase(letter) : letter;
                    letters.add(letter);
                }
            }
        }

// Sort the letters

        Collections.sort(letters, new Comparator<Character>() {
            @Override
            public int compare(Character o1, Character o2) {
                return o1.compareTo(o2);
            }
        });


        // Worked example: sorted letters a through l become a b c g h i d e f j k l, while five
        // letters a through e stay a b c d e because the 6-8 and 9-11 groups are empty.
        letterTiles = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            if (i < letters.size()) {
                letterTiles.add(letters.get(i));
            }
        }
        //reorder the sorted letters in groups of three: 0-2, 6-8, 3-5, 9-11
        for (int i = 6; i < 9; i++) {
            if (i < letters.size()) {
                letterTiles.add(letters.get(i));
            }
        }
        for (int i = 3; i < 6; i++) {
            if (i < letters.size()) {
                letterTiles.add(letters.get(i));
            }
        }
        for (int i = 9; i < 12; i++) {
            if (i < letters.size()) {
                letterTiles.add(letters.get(i));
            }
        }

        return true;
    }

    /**
     * Hands the result to launchExample, stops the current audio sequence, plays the word's sound
     * with a 500 ms delay, and uses that sound's duration to schedule the end of the game.
     */
    private void openResultScreen() {
        launchExample(circleGameId, mode, currentPair.getProgressID(), answerMode);
        ((wpActivity) activityRef.get()).stopAudioSequence(1);

        long playId = ((wpActivity) activityRef.get()).playAudioWithDefault(mode, currentPair.getSoundID(), false, 500L).getDuration();
        long timeEnd = AppUtils.computeSoundDuration(getContext(), playId, null, answerMode);
        scheduleEndGame(timeEnd);
    }

    /**
     * Cancels and resets the running animation and drops the pending delayed start. The handler is
     * set to null so the next startPulse creates a new one; pulseRunnable is kept and reused.
     */
    public final void stopPulse() {
        if (pulseAnimation != null) {
            pulseAnimation.cancel();
            pulseAnimation.reset();
        }
        if (pulseHandler != null) {
            pulseHandler.removeCallbacks(pulseRunnable);
            pulseHandler = null;
        }
    }

    /**
     * After timeDelay milliseconds, makes the grid breathe between full size and 98% around its
     * center, 200 ms each way, repeating until stopPulse cancels it. Only a fresh start calls it,
     * with 7000 ms.
     */
    private void startPulse(long timeDelay) {
        if (pulseHandler == null)
            pulseHandler = new Handler();

        if (pulseRunnable == null)
            pulseRunnable = new Runnable() {
                @Override
                public void run() {
                    if (lettersList != null) {
                        pulseAnimation = new ScaleAnimation(1f, 0.98f, 1f, 0.98f, Animation.RELATIVE_TO_SELF,
                                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        pulseAnimation.setDuration(200);
                        pulseAnimation.setRepeatCount(Animation.INFINITE);
                        pulseAnimation.setRepeatMode(Animation.REVERSE);
                        pulseAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                        lettersList.startAnimation(pulseAnimation);
                    }
                }
            };
        pulseHandler.postDelayed(pulseRunnable, timeDelay);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Settings are loaded only when none are present; totalScore takes the keyboard setting,
        // and 1 selects the typing layout.
        if (courseSettings == null) {
            courseSettings = AppPreferences.getSettingsForCurrentCourse(getActivity());
            totalScore = courseSettings.getKeyboard();
        }

        View gameView = null;
        if (totalScore == 1) {
            gameView = inflater.inflate(R.layout.fragment_write_article_typing, container, false);
        } else {
            gameView = inflater.inflate(R.layout.fragment_write_article, container, false);
            // Grid mode keeps the soft keyboard hidden, since input comes only from the tiles.
            if (getActivity() != null)
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        if (AppUtils.isRtlLanguage(getActivity(), AppUtils.getLanguageId(getActivity())))
            gameView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return gameView;
    }

    @Override
    public void onDestroyView() {
        // Removes the pending input check and the pulse so that delayed callbacks do not reach the
        // views after they are destroyed.
        if (totalScore == 1 && inputHandler != null && inputRunnable != null) {
            inputHandler.removeCallbacks(inputRunnable);
            inputHandler = null;
            inputRunnable = null;
        }
        stopPulse();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        new ScreenTracker().logScreenView(getActivity(), "screen_words_write_article");
        // The root view takes focus so it receives key events. A released back key closes a
        // full-screen image if one is open and otherwise asks whether to end the game, and either
        // way the event is consumed.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        if (imageViewer != null && imageViewer.isFullScreenOpened()) {
                            imageViewer.closeFullScreen();
                        } else {
                            showEndGameDialog();
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }

        postSelectedInput();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves the tiles, progress, result code and wrong-try count so that onViewCreated can
        // restore the round without reshuffling the tiles.
        bundle.putSerializable("listLetters", new LetterListHolder(letterTiles));
        bundle.putInt("index", currentIndex);
        bundle.putInt("AnswerGame", answerMode);
        bundle.putInt("wrongTry", wrongTries);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        // The performance trace is stopped on both exit paths, including the early return when
        // there is no context.
        final Trace trace = FirebasePerformance.startTrace("WriteArticleFragment");
        super.onViewCreated(view, savedInstanceState);
        Context context = getContext();
        if (context == null) {
            trace.stop();
            return;
        }

        wordView = view.findViewById(R.id.wordText);
        wordView.setTypeface(monoTypeface);
        targetLetters = currentPair.getLearnPrefix().toCharArray();

        // A restored round keeps its saved tiles and counters and does not restart the pulse. A
        // fresh round builds new tiles from index 0 and starts the pulse after 7 seconds.
        if (savedInstanceState != null) {
            LetterListHolder listHolder = (LetterListHolder) savedInstanceState.getSerializable("listLetters");
            if (listHolder != null) letterTiles = listHolder.getLetters();
            currentIndex = savedInstanceState.getInt("index");
            answerMode = savedInstanceState.getInt("AnswerGame");
            wrongIndex = savedInstanceState.getInt("wrongIndex");
            wrongTries = savedInstanceState.getInt("wrongTry", 0);
        } else {
            buildLetterTiles(0);
            startPulse(7000);
        }

        setupViews(view);
        // Passing send as false only draws the initial word display, without judging the space.
        onLetterTyped(view, ' ', false);



        imageViewer = view.findViewById(R.id.imageViewer);
        imageViewer.showImageFor(gameType != 10, mode, appId, currentPair.getImageID(), currentPair.getAnimation() == 1 ? 500L : 0L);

        if (totalScore == 1) {
            inputEditText = view.findViewById(R.id.wordTypingText);
            inputHandler = new Handler();
            inputRunnable = new Runnable() {
                @Override
                public void run() {
                    processInputText(pendingText);
                }
            };

            if (wordView != null)
                wordView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBus.getDefault().post(new EditSlot(2, inputEditText));
                    }
                });


            // Each change cancels the pending check and reschedules it with the whole current
            // text, so quick typing is handled in one batch by processInputText.
            inputEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!resumePending)
                        return;
                    pendingText = s.subSequence(0, s.length());
                    inputHandler.removeCallbacks(inputRunnable);

                    // a wrong last character waits longer before being checked
                    int millisecond = 1;
                    try {
                        if (!sameLetterIgnoreCase(targetLetters[currentIndex], s.charAt(s.length() - 1)))
                            millisecond = 1000;
                    } catch (Exception e) {

                    }

                    inputHandler.postDelayed(inputRunnable, millisecond);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        trace.stop();
    }


}
