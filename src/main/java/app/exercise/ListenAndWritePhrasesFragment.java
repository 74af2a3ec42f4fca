/*
 * Runs a listen-and-spell exercise: the learner hears a phrase and fills its blank positions one
 * character at a time, either by tapping letter chips in a RecyclerView or, when totalScore is 1,
 * by typing into a SmartEditText. Both input paths lead to refreshWriteText. It redraws the phrase
 * with HTML blanks and marks the filled position in listIndex. Once no -1 entry is left, it closes
 * input and calls onPhraseCompleted to schedule the end of the game. The listeners share
 * clickable, writeIndex, listIndex, listLetters and the wrong-answer counters, and these are saved
 * and restored when the fragment is recreated. onViewCreated must build listIndex and the letter
 * lists before setupViews and the first refreshWriteText run.
 */
package app.exercise;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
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

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.game.WordGameFragment;
import app.model3.EditSlot;
import app.resources.ColorRes;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.SmartEditText;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;

import adapters.LettersAdapter;
import org.greenrobot.eventbus.EventBus;
import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;
import logging.Logger;
import androidx.core.content.ContextCompat;
import tracing.PerformanceTracer;

public class ListenAndWritePhrasesFragment extends WordGameFragment {


    public Context context;
    public TextView phraseView;
    public RecyclerView letterRecycler;
    public LettersAdapter letterAdapter;
    public LettersAdapter.StateProvider letterFilter;
    public LettersAdapter.ItemClickListener itemClickListener;
    /**
     * Built in onViewCreated; it supplies the blank layout in listIndex, the chip letter sets and
     * the check for a typed character.
     */
    public ListenAndWritePhraseLogic letterHelper;

    /**
     * listLetters holds the letters currently offered as chips, each read by its first char;
     * restListLetters holds letters not yet offered, and refreshWriteText asks the helper for a
     * new set when it is non-empty and usedIndex reaches listLetters.size().
     */
    public ArrayList<String> listLetters, restListLetters;
    /**
     * One entry per phrase position: -1 marks a blank still to fill and any other value a shown
     * position; refreshWriteText stores a position's own index once it is filled, so
     * findFirstEmptyIndex walks the blanks left to right.
     */
    public ArrayList<Integer> listIndex;

    /**
     * clickable turns false once the phrase is completed or revealed by the hint, and every input
     * path checks it; restored records that state came from a saved Bundle.
     */
    public boolean clickable = true, restored = false;
    /**
     * writeIndex is the position filled last, -1 before any fill; usedIndex starts at -1 and
     * counts refreshWriteText calls that pass its guard; answerGame starts at 1, becomes 2 on a
     * hint unless already 0, and becomes 0 once wrongIndex passes 1 or on any wrong answer for a
     * one-character word; wrongTry counts consecutive wrong chip taps; typedLength is the input
     * length at the last handled change.
     */
    public int writeIndex = -1, usedIndex = -1, answerGame = 1, typedLength = 0, wrongTry = 0;

    public SmartEditText inputField;
    /**
     * typedText is the latest input text waiting for the debounced typingRunnable; lastTyped is
     * the part of it that handleTypedText treats as new.
     */
    public CharSequence typedText, lastTyped;
    public Handler typingHandler;
    public Runnable typingRunnable;
    public Animation blinkAnimation;
    public Handler blinkHandler;
    public Runnable blinkRunnable;
    /**
     * Colour string for every blank after the first; it is read from resources in onCreateView and
     * spliced into a font tag in refreshWriteText.
     */
    public String blankColor;


    /**
     * Wires the two audio buttons and the hint button, then builds the letter chips;
     * letterRecycler is looked up only in chip mode (totalScore 0), which is also the only mode in
     * which setupLetterList does anything.
     */
    private void setupViews(View rootView) {
        if (totalScore == 0) {
            letterRecycler = rootView.findViewById(ViewIds.lettersRecycler);
        }

        ImageView startAudio = rootView.findViewById(ViewIds.startAudioButton);
        ImageView endAudio = rootView.findViewById(ViewIds.endAudioButton);
        final ImageView hintView = rootView.findViewById(ViewIds.hintButton);

        hintView.setEnabled(false);

        // Keep the hint button disabled for the first second
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // The delayed callback can fire after the screen is gone, so it only enables the
                // button while the activity is alive.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    hintView.setEnabled(true);
                }

            }
        }, 1000);


        new AlphaTouchListener(startAudio, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {

                // Both audio buttons replay the pair's sound only while input is open and differ
                // only in the boolean passed to playAudioWithDefault; returning false leaves the
                // touch unconsumed.
                if (clickable) {
                    ((wpActivity) activityRef.get()).playAudioWithDefault(mode, currentPair.getSoundID(), false, 0);
                }

                return false;
            }
        });

        new AlphaTouchListener(endAudio, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {

                if (clickable) {
                    ((wpActivity) activityRef.get()).playAudioWithDefault(mode, currentPair.getSoundID(), true, 0);
                }

                return false;
            }
        });

        new AlphaTouchListener(hintView, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                // The hint acts only when input is open and consumeSecondHint returns true; it
                // reveals the whole learn word, closes input and ends the phrase through
                // onPhraseCompleted without filling listIndex.
                if (clickable && consumeSecondHint(213)) {

                    cancelBlinkAnimation();
                    phraseView.setText(AppUtils.toSpanned(currentPair.getLearnWord()));

                    // A hint lowers a clean result to 2 but leaves an already failed result at 0.
                    answerGame = (answerGame != 0) ? 2 : answerGame;

                    // With input closed, the StateProvider reports state 1 for every chip from now
                    // on.
                    clickable = false;

                    if (letterAdapter != null) {
                        letterAdapter.reset();
                    }

                    closeTutorial(answerGame);

                    onPhraseCompleted();

                }

                return false;
            }
        });
        setupLetterList(rootView);
    }

    /**
     * Chip mode only: adapter creation waits for the first global layout so the recycler has a
     * measured width for AppUtils.getCardWidth.
     */
    public final void setupLetterList(final View rootView) {

        if (totalScore != 0) {
            return;
        }

        letterRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Removed first so later layout passes do not rebuild the adapter.
                letterRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int itemSize = AppUtils.getCardWidth(context, letterRecycler);
                // After recreation the saved chip letters are reused; otherwise the helper builds
                // cased letters from the pair and listIndex.
                letterAdapter = new LettersAdapter(context, restored ? listLetters : letterHelper.buildCasedLetters(currentPair, listIndex), (RelativeLayout) rootView.findViewById(ViewIds.lettersContainer), itemSize);

                // On restore the chip case follows the next blank: 1 if that character is upper
                // case, else 0; with no blank left the index falls back to 0, the word's first
                // character.
                if (restored) {
                    int nextEmptyIndex = findFirstEmptyIndex();

                    if (nextEmptyIndex <= -1) {
                        nextEmptyIndex = 0;
                    }

                    char posChar = currentPair.getLearnWord().charAt(nextEmptyIndex);
                    letterAdapter.setCaseMode(Character.isUpperCase(posChar) ? 1 : 0);
                }

                // A restored state that had already finished keeps the chips reset.
                if (!clickable) {
                    letterAdapter.reset();
                }


                // The state provider and the click listener are kept in fields and created only
                // when null, so a later setupLetterList call reuses them.
                if (letterFilter == null) {
                    letterFilter = new LettersAdapter.StateProvider() {
                        // 2 = matching letter, 3 = other letter, 1 = input disabled
                        @Override
                        public int getState(int letterPos) {

                            // The state is computed per chip against the first blank, and this
                            // overwrites the shared writeIndex; e.g. for word "Hi" with listIndex
                            // [0,-1], chip 'I' gives 2 because 'i' and 'I' match ignoring case,
                            // and chip 'o' gives 3.
                            if (clickable) {
                                writeIndex = findFirstEmptyIndex();

                                if (writeIndex > -1 && letterPos > -1) {
                                    char wordChar = currentPair.getLearnWord().charAt(writeIndex);
                                    char letterChar = listLetters.get(letterPos).charAt(0);

                                    if (Character.toLowerCase(wordChar) == Character.toLowerCase(letterChar)) {
                                        return 2;
                                    } else {
                                        return 3;
                                    }

                                } else {
                                    return 3;
                                }

                            } else {
                                return 1;
                            }
                        }
                    };
                }
                letterAdapter.setStateProvider(letterFilter);

                ChipsLayoutManager chipsLayoutManager = ChipsLayoutManager.newBuilder(context)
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
                        .withLastRow(true).build();
                letterRecycler.setLayoutManager(chipsLayoutManager);
                letterRecycler.setAdapter(letterAdapter);

                if (itemClickListener == null) {
                    itemClickListener = new LettersAdapter.ItemClickListener() {

                        @Override
                        public void onItemClick(View view, int position) {

                            // Taps are ignored once input is closed.
                            if (!clickable) {
                                return;
                            }


                            cancelBlinkAnimation();

                            // The tapped chip is compared with the first blank, ignoring case; on
                            // a match that blank is the writeIndex that refreshWriteText fills.
                            writeIndex = findFirstEmptyIndex();

                            if (writeIndex > -1 && position > -1 &&
                                    Character.toLowerCase(currentPair.getLearnWord().charAt(writeIndex)) == Character.toLowerCase(listLetters.get(position).charAt(0))) {
                                // the chosen letter fills the next blank
                                closeTutorial(1);

                                refreshWriteText();
                                wrongTry = 0;
                            } else {
                                // On the second consecutive wrong tap the tutorial points at a
                                // correct chip; wrongTry resets only on a correct tap, so each
                                // further wrong tap does this again.
                                wrongTry++;

                                if (wrongTry >= 2) {
                                    selectMatchingLetter(false);
                                }

                                // wrongIndex is not reset here, so it counts all wrong taps and
                                // typed letters; once it exceeds 1, or on a one-character word,
                                // the result drops to 0.
                                wrongIndex++;

                                if (wrongIndex > 1 || currentPair.getLearnWord().length() == 1) {
                                    answerGame = 0;
                                }

                                ((wpActivity) activityRef.get()).stopAudioSequence(0);
                            }
                        }

                    };
                }

                letterAdapter.setItemClickListener(itemClickListener);


                // One second after setup, the first tutorial hint is shown on a chip matching the
                // first blank.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        selectMatchingLetter(true);

                    }
                }, 1000);

            }
        });


    }

    /**
     * Null or empty lists are ignored, so they never clear the current chips.
     */
    public final void updateLetterList(ArrayList buffer) {
        if (letterAdapter != null && buffer != null && !buffer.isEmpty()) {
            letterAdapter.setLetters(buffer);
        }
    }

    /**
     * The root view must hold focus to receive key events, so it is made focusable and focused
     * before the listener is set; the back key acts on release, opens the end-game dialog and is
     * consumed.
     */
    public final void registerBackKey() {
        if (getActivity() == null || getView() == null) {
            return;
        }
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    showEndGameDialog();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The default layout is inflated first; keyboard mode replaces it below.
        View rootView = inflater.inflate(ResourceIdsMain.listenWritePhrases, container, false);

        // Course settings are read once; their keyboard value becomes totalScore, where 1 selects
        // the keyboard layout and typing listeners and 0 the letter chips.
        if (courseSettings == null) {
            courseSettings = AppPreferences.getSettingsForCurrentCourse(getActivity());
            totalScore = courseSettings.getKeyboard();
        }

        if (totalScore == 1) {
            rootView = inflater.inflate(ResourceIdsMain.listenWritePhrasesKeyboard, container, false);

        } else {
            // In chip mode the soft keyboard is kept hidden.
            if (getActivity() != null) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }

        blankColor = getActivity().getResources().getString(ColorRes.blankColor);

        int languageId = AppUtils.getLanguageId(getActivity());
        // Right-to-left languages flip the whole layout.
        if (AppUtils.isRtlLanguage(getActivity(), languageId)) {
            rootView.setLayoutDirection(ViewGroup.LAYOUT_DIRECTION_RTL);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Drops a pending debounced typing callback so it cannot run after the view is destroyed.
        if (totalScore == 1) {
            if (typingHandler != null && typingRunnable != null) {
                typingHandler.removeCallbacks(typingRunnable);
                typingHandler = null;
                typingRunnable = null;
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        new ScreenTracker().logScreenView(getActivity(), "screen_phrases_listen_write");
        // Back-key handling and its focus request are set up again on each resume.
        registerBackKey();

        postListenEvent();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys here must match those read in onViewCreated; listIndex and both letter lists
        // let findFirstEmptyIndex and refreshWriteText resume where they stopped.
        outState.putBoolean("isClickable", clickable);
        outState.putInt("WriteIndex", writeIndex);
        outState.putStringArrayList("listLetters", listLetters);
        outState.putStringArrayList("restListLetters", restListLetters);
        outState.putIntegerArrayList("listIndex", listIndex);
        outState.putInt("usedIndex", usedIndex);
        outState.putInt("AnswerGame", answerGame);
        outState.putInt("wrongTry", wrongTry);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Performance trace covering view setup; it is stopped at the end of this method.
        Trace t = PerformanceTracer.startTrace("ListenAndWritePhrasesFragment");
        super.onViewCreated(view, savedInstanceState);

        context = getActivity();
        letterHelper = new ListenAndWritePhraseLogic((FragmentActivity) context);
        phraseView = view.findViewById(ViewIds.phraseText);
        phraseView.setTypeface(monoTypeface);

        // A saved state restores progress and skips the initial audio and blink; wrongTry falls
        // back to 0 if absent.
        if (savedInstanceState != null) {
            restored = true;
            clickable = savedInstanceState.getBoolean("isClickable");
            writeIndex = savedInstanceState.getInt("WriteIndex");
            listLetters = savedInstanceState.getStringArrayList("listLetters");
            restListLetters = savedInstanceState.getStringArrayList("restListLetters");
            usedIndex = savedInstanceState.getInt("usedIndex");
            listIndex = savedInstanceState.getIntegerArrayList("listIndex");
            answerGame = savedInstanceState.getInt("AnswerGame");
            wrongTry = savedInstanceState.getInt("wrongTry", 0);


        } else {

            // Fresh start: the helper lays out the blanks, the pair's sound is requested, the
            // first chip and extra letter sets are prepared, and the chips start pulsing after
            // 7000 ms unless input cancels it first.
            listIndex = letterHelper.initialize(currentPair);
            ((wpActivity) activityRef.get()).playAudioWithDefault(mode, currentPair.getSoundID(), false, 1000);
            letterHelper.initializeKeyboardData(currentPair, listIndex, 0);
            listLetters = letterHelper.getKeyboardLetters();
            restListLetters = letterHelper.getExtraLetters();
            startBlinkAnimation(7000);
        }

        // setupViews reads listIndex and listLetters, which both branches above have filled.
        setupViews(view);

        // On a fresh start this first render has writeIndex -1, so it draws only blanks and shown
        // characters and moves usedIndex to 0.
        refreshWriteText();

        if (totalScore == 1) {
            // Keyboard mode: typed text goes through typingHandler, so only the latest change is
            // handled.
            typingHandler = new Handler();
            typingRunnable = new Runnable() {
                public void run() {
                    handleTypedText(typedText);
                }
            };
            inputField = view.findViewById(ViewIds.inputField);

            if (phraseView != null) {
                phraseView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the phrase posts an EditSlot event carrying the input field, the
                        // same event postListenEvent sends on resume.
                        EventBus.getDefault()
                                .post(new EditSlot(2, inputField));
                    }
                });
            }

            Logger.getInstance().log("frefrer", "showSoftKeyboard");
            inputField.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence c, int start, int before, int count) {
                    // Each change cancels the pending run and reposts it, after 1 ms if the helper
                    // accepts the text for the first blank and after 1000 ms otherwise; any
                    // exception in the check is swallowed and the 1 ms delay kept.
                    if (clickable) {
                        int delay = 1;

                        try {
                            typedText = c.subSequence(0, c.length());
                            typingHandler.removeCallbacks(typingRunnable);

                            if (!letterHelper.matchesLastChar(currentPair, c, findFirstEmptyIndex())) {
                                delay = 1000;
                            }
                        } catch (Exception e) {
                        }
                        typingHandler.postDelayed(typingRunnable, delay);
                    }
                }
            });

            inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // On Done the soft keyboard is hidden and the root view takes back-key focus
                    // now and again after 500 ms; the action is consumed.
                    if (actionId == EditorInfo.IME_ACTION_DONE && getActivity() != null) {

                        View view = getActivity().getCurrentFocus();

                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                registerBackKey();
                            }
                        }, 500);

                        registerBackKey();
                        return true;
                    }
                    return false;
                }
            });
        }

        // The tag joins a fixed prefix with the progress ID, giving each pair's phrase view its
        // own tag.
        phraseView.setTag("test_tag_" + currentPair.getProgressID());

        t.stop();
    }

    /**
     * Paints the current phrase in the wrong colour across its full length, then after one second
     * redraws it through refreshWriteText, which also increments usedIndex if input is still open.
     */
    private void highlightWrongPhrase() {

        SpannableString spannableString = new SpannableString(phraseView.getText().toString());

        spannableString.setSpan(
                new ForegroundColorSpan(ContextCompat.getColor(context, ColorRes.wrongColor)),
                0,
                spannableString.length(),
                0
        );

        phraseView.setText(spannableString);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                refreshWriteText();

            }
        }, 1000);
    }


    /**
     * After millis, starts a repeating pulse of the chip list: a 200 ms scale to 98% about the
     * centre, reversed and repeated until cancelBlinkAnimation runs. The runnable is created once
     * and reused, and the handler is recreated if a cancel cleared it.
     */
    private void startBlinkAnimation(long millis) {
        if (blinkHandler == null) {
            blinkHandler = new Handler();
        }

        if (blinkRunnable == null) {
            blinkRunnable = new Runnable() {

                @Override
                public void run() {
                    if (letterRecycler != null) {
                        blinkAnimation = new ScaleAnimation(1f, 0.98f, 1f, 0.98f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                        blinkAnimation.setDuration(200);
                        blinkAnimation.setRepeatCount(Animation.INFINITE);
                        blinkAnimation.setRepeatMode(Animation.REVERSE);
                        blinkAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

                        letterRecycler.startAnimation(blinkAnimation);
                    }
                }
            };
        }

        blinkHandler.postDelayed(blinkRunnable, millis);
    }

    /**
     * Returns early once input is closed, so nothing redraws after completion or the hint.
     */
    private void refreshWriteText() {
        if (getActivity() == null || getActivity().isFinishing() || clickable == false) {
            return;
        }


        String writeText = "";
        boolean firstBlankPassed = false;
        // Builds the phrase as HTML. Positions up to writeIndex show the learn word's characters.
        // Later blanks show '_', the first in the accent colour and the rest in blankColor, and
        // later filled positions show their character, with spaces as &nbsp;. Example: word "hi
        // yo", listIndex [0,-1,2,3,-1], writeIndex 1 gives "hi&nbsp;y" plus one accent '_'.
        for (int i = 0; i < listIndex.size(); i++) {
            if (i <= writeIndex) {
                writeText = writeText + currentPair.getLearnWord().charAt(i);
            } else {
                int index = listIndex.get(i);

                if (index == -1) {
                    if (!firstBlankPassed) {
                        writeText += "<font color=" + AppUtils.getAccentColor(getActivity()) + ">_</font>";
                        firstBlankPassed = true;
                    } else {
                        writeText += "<font color='" + blankColor + "'>_</font>";
                    }
                } else {
                    Character c = currentPair.getLearnWord().charAt(i);

                    if (Character.isSpaceChar(c)) {
                        writeText += "&nbsp;";
                    } else {
                        writeText = writeText + c;
                    }
                }
            }


        }

        // usedIndex counts renders and is compared with listLetters.size() below to decide when to
        // load the next chip set.
        usedIndex++;
        phraseView.setText(AppUtils.toSpanned(writeText));

        if (writeIndex != -1) {
            // Storing the position's own index removes it from the blanks that findFirstEmptyIndex
            // sees.
            listIndex.set(writeIndex, writeIndex);

            int nextEmptyIndex = findFirstEmptyIndex();

            // With no blank left, input closes, the chips reset and the phrase completes.
            if (nextEmptyIndex == -1) {
                //finished write text
                clickable = false;

                if (letterAdapter != null) {
                    letterAdapter.reset();
                }

                onPhraseCompleted();

            } else if (usedIndex == listLetters.size() && restListLetters.size() > 0) {
                // When renders have reached the chip count and extra letters remain, the helper
                // rebuilds the chip and extra sets using writeIndex, and the adapter is updated
                // only if it reports new letters.
                boolean hasNewLetters = letterHelper.initializeKeyboardData(currentPair, listIndex, writeIndex);
                listLetters = letterHelper.getKeyboardLetters();
                restListLetters = letterHelper.getExtraLetters();

                if (hasNewLetters) {
                    updateLetterList(letterHelper.buildCasedLetters(currentPair, listIndex));
                }
            } else {
                // switch the letters' case to the case of the next blank
                ArrayList lowcaseCuteLetters = new ArrayList();


                // If the filled character is upper case or not a lower-case letter, such as a
                // space, and the next blank is lower case, the chips become lower case; e.g. word
                // "A bc" after filling 'A' with next blank 'b'. The other branch upper-cases the
                // chips when moving from a lower-case character to an upper-case blank.
                if ((Character.isUpperCase(currentPair.getLearnWord().charAt(writeIndex)) || !Character.isLowerCase(currentPair.getLearnWord().charAt(writeIndex))) && Character.isLowerCase(currentPair.getLearnWord().charAt(nextEmptyIndex))) {
                    for (int i = 0; i < listLetters.size(); i++) {
                        lowcaseCuteLetters.add(i, String.valueOf(Character.toLowerCase(listLetters.get(i).charAt(0))));
                    }

                    // Chips are replaced only once the recycler has an adapter, in the order
                    // arrangeKeyboardWords returns.
                    if (letterRecycler != null && letterRecycler.getAdapter() != null) {
                        updateLetterList(letterHelper.arrangeKeyboardWords(lowcaseCuteLetters));

                    }
                } else if (Character.isLowerCase(currentPair.getLearnWord().charAt(writeIndex)) && Character.isUpperCase(currentPair.getLearnWord().charAt(nextEmptyIndex))) {
                    for (int i = 0; i < listLetters.size(); i++) {
                        lowcaseCuteLetters.add(i, String.valueOf(Character.toUpperCase(listLetters.get(i).charAt(0))));
                    }

                    if (letterRecycler != null && letterRecycler.getAdapter() != null) {
                        updateLetterList(letterHelper.arrangeKeyboardWords(lowcaseCuteLetters));
                    }
                }
            }
        }
    }

    /**
     * Returns the first position still -1 in listIndex, or -1 when every position is filled or the
     * list is empty.
     */
    public final int findFirstEmptyIndex() {
        for (int i = 0; i < listIndex.size(); i++) {
            if (listIndex.get(i) == -1) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Stops a running pulse and clears any pending start; nulling blinkHandler makes
     * startBlinkAnimation create a new one, and calling this again does nothing more.
     */
    private void cancelBlinkAnimation() {
        if (blinkAnimation != null) {
            blinkAnimation.cancel();
            blinkAnimation.reset();
        }

        if (blinkHandler != null) {
            blinkHandler.removeCallbacks(blinkRunnable);
            blinkHandler = null;
        }
    }

    /**
     * Stops the audio sequence, launches the example step with the final answerGame, and schedules
     * the end of the game after a delay computed from the learn word's sound duration for that
     * answerGame.
     */
    private void onPhraseCompleted() {
        ((wpActivity) activityRef.get()).stopAudioSequence(1);
        launchExample(circleGameId, appId, currentPair.getProgressID(), answerGame);
        long delay = AppUtils.computeSoundDuration(context, 0, currentPair.getLearnWord(), answerGame);
        scheduleEndGame(delay);
    }

    /**
     * Works out which characters are new since the last handled change and feeds them to
     * processTypedChar. The first call takes the whole text, a one-character text is taken as is,
     * and otherwise the part after typedLength is used: e.g. typedLength 2 and text "abc" give
     * "c". If the text shrank, Math.min leaves an empty part and nothing is processed.
     */
    private void handleTypedText(CharSequence txt) {
        try {
            if (lastTyped == null) {
                lastTyped = txt.subSequence(0, txt.length());
            } else {
                if (txt.length() == 1) {
                    lastTyped = txt;
                } else {
                    lastTyped = txt.subSequence(Math.min(typedLength, txt.length()), txt.length());
                }
            }

            typedLength = txt.length();

            if (lastTyped != null && lastTyped.length() > 0) {
                int processedLetters = 0;

                // Spaces are skipped, and processing stops at the first rejected character, so
                // later characters of the same change are dropped; exceptions are swallowed.
                while (processedLetters < lastTyped.length()) {
                    CharSequence charAt = lastTyped.subSequence(processedLetters, processedLetters + 1);
                    if (charAt.charAt(0) == ' ') {
                        processedLetters++;
                        continue;
                    }

                    // stop at the first letter that is not accepted
                    if (!processTypedChar(charAt)) {
                        return;
                    }

                    processedLetters++;

                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Accepts the character when input is open and the helper's matchesLastChar approves it for
     * the first blank; that blank becomes writeIndex and is rendered. A rejected character counts
     * in wrongIndex, may drop answerGame to 0 and stop audio, and in keyboard mode flashes the
     * phrase in the wrong colour. Returns true only on acceptance.
     */
    public final boolean processTypedChar(CharSequence charAt) {
        if (clickable && charAt != null && charAt.length() > 0) {
            cancelBlinkAnimation();
            int index = findFirstEmptyIndex();

            // If char is correct
            if (letterHelper.matchesLastChar(currentPair, charAt, index)) {
                writeIndex = index;
                closeTutorial(1);
                refreshWriteText();
                return true;

            } else {
                wrongIndex++;

                if (wrongIndex > 1 || currentPair.getLearnWord().length() == 1) {
                    answerGame = 0;

                    ((wpActivity) activityRef.get()).stopAudioSequence(0);
                }

                if (totalScore == 1 && phraseView != null) {
                    highlightWrongPhrase();
                }
            }
        }
        return false;
    }

    /**
     * Scans blank positions left to right and chip letters in list order for a letter that matches
     * the blank ignoring case. It stops at the first such letter that also has a visible recycler
     * child whose letterText starts with it, and shows the tutorial there. The first selection
     * passes the pair's progress ID, later ones -1; with no match nothing is shown and the pulse
     * keeps running.
     */
    private void selectMatchingLetter(boolean isFirstSelection) {
        if (listIndex == null || listIndex.isEmpty()) {
            return;
        }

        String learnWord = currentPair.getLearnWord();
        RecyclerView.ViewHolder targetViewHolder = null;

        outerLoop:
        for (int i = 0; i < listIndex.size(); i++) {
            for (int j = 0; j < listLetters.size(); j++) {
                char letterChar = listLetters.get(j).charAt(0);

                if (i < learnWord.length() && listIndex.get(i) == -1 && Character.toLowerCase(letterChar) == Character.toLowerCase(learnWord.charAt(i))) {
                    if (letterRecycler != null && letterRecycler.getChildCount() > 0) {
                        for (int k = 0; k < letterRecycler.getChildCount(); k++) {
                            View child = letterRecycler.getChildAt(k);
                            TextView tv = child.findViewById(ViewIds.letterText);

                            if (tv != null && Character.toLowerCase(letterChar) == Character.toLowerCase(tv.getText().charAt(0))) {
                                targetViewHolder = letterRecycler.getChildViewHolder(child);
                                break outerLoop;
                            }
                        }
                    }
                }
            }
        }

        if (targetViewHolder != null) {
            showTutorialAtIndex(targetViewHolder.itemView, isFirstSelection ? currentPair.getProgressID() : -1, isFirstSelection);
            cancelBlinkAnimation();
        }
    }

    /**
     * Keyboard mode only: 100 ms after resume, posts the same EditSlot event as tapping the
     * phrase.
     */
    private void postListenEvent() {
        if (totalScore == 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new EditSlot(2, inputField));
                }
            }, 100);
        }
    }

}
