/*
 * Runs one fill-in-the-blank round: part of the current pair's learn word is masked, and the
 * learner fills it in letter by letter, either by tapping letter chips (totalScore 0) or by typing
 * into an edit field (totalScore 1). writeIndex is the shared cursor. Chip taps and typed text
 * move it forward, skipAllowedLetter and advanceWriteIndex step it past joiner characters and
 * blanks, and advanceWriteIndex ends the round when it reaches the end of the masked span.
 * Mistakes drop answerMode to 0, the show-answer button sets it to 2, and showResult passes it on.
 * Round state is saved in onSaveInstanceState and read back in onViewCreated under the same keys.
 */
package app.exercise;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;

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
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import adapters.LettersAdapter;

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
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import tracing.PerformanceTracer;

import java.util.ArrayList;

/**
 * The inherited totalScore selects the input style for every branch below: 1 uses the keyboard
 * layout with an edit field, and 0 uses the chips layout with a letters RecyclerView.
 */
public class FillInTheBlankFragment extends WordGameFragment {

    /**
     * The word being filled in; the next expected letter is always answerWord.charAt(writeIndex +
     * 1), compared case-insensitively. setupButtons reads it without a null check.
     */
    public String answerWord;
    public FillInTheBlankLogic wordHelper;
    public TextViewCustom wordText;

    public boolean clickable = true;

    public Handler hintHandler;
    public Runnable hintTask;
    public Animation hintAnimation;

    /**
     * Index in answerWord of the last filled letter; -1 means nothing is filled yet, so the first
     * expected letter is at index 0.
     */
    public int writeIndex = -1;
    /**
     * startIndex and endIndex bound the masked span inside the learn word; writeIndex + startIndex
     * gives a learn-word position, and the round ends once that sum reaches endIndex - 1.
     */
    public int startIndex = 0;
    public int endIndex = 0;

    /**
     * Starts at 1, becomes 0 after too many mistakes, and becomes 2 when the answer is revealed,
     * unless it is already 0.
     */
    public int answerMode = 1;
    /**
     * Counts consecutive wrong chip taps and is reset by a correct tap; at 2 the matching chip is
     * pointed out.
     */
    public int wrongTries = 0;

    /**
     * letters holds the chip labels handed to the adapter; restLetters holds the helper's extra
     * letters and is saved and restored together with it.
     */
    public ArrayList<String> letters;
    public ArrayList<String> restLetters;

    public RecyclerView lettersList;
    public RelativeLayout lettersContainer;
    public LettersAdapter lettersAdapter;
    public SmartEditText editText;
    /**
     * The latest edit-field text, read by inputCheckTask when it finally runs after the debounce
     * delay.
     */
    public CharSequence typedText;

    /**
     * Created only in keyboard mode and cleared in onDestroyView, so no pending input check
     * outlives the view.
     */
    public Handler inputHandler;
    public Runnable inputCheckTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The letters layout is always inflated first and is replaced by the keyboard layout when
        // totalScore is 1.
        View gameView = inflater.inflate(ResourceIdsMain.fillBlankLettersLayout, container, false);

        // totalScore is loaded from the course's keyboard setting only while courseSettings is
        // unset; otherwise the value already held is kept.
        if (courseSettings == null) {
            courseSettings = AppPreferences.getSettingsForCurrentCourse(getActivity());
            totalScore = courseSettings.getKeyboard();
        }
        if (totalScore == 1) {
            gameView = inflater.inflate(ResourceIdsMain.fillBlankKeyboardLayout, container, false);
        } else if (getActivity() != null) {
            // In chip mode the soft keyboard stays hidden, because input comes from the chips.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // There are two separate RTL checks: an RTL language mirrors the whole view, while
        // needsRtlLayout mirrors only the game content.
        if (AppUtils.isRtlLanguage(getActivity(), AppUtils.getLanguageId(getActivity()))) {
            gameView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        if (AppUtils.needsRtlLayout(getActivity())) {
            gameView.findViewById(ViewIds.gameContent).setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        return gameView;
    }

    @Override
    public void onDestroyView() {
        // Only keyboard mode posts input checks; removing the pending one keeps handleTextInput
        // from running after the view is destroyed.
        if (totalScore == 1) {
            if (inputHandler != null && inputCheckTask != null) {
                inputHandler.removeCallbacks(inputCheckTask);
                inputHandler = null;
                inputCheckTask = null;
            }
        }
        super.onDestroyView();
    }


    @Override
    public void onResume() {
        super.onResume();

        new ScreenTracker().logScreenView(getActivity(),"screen_phrases_fill_blanks");
        if (getView() != null) {
            // The root view must be focusable and focused to receive key events. Back is handled
            // on key release, opens the end-game dialog, and is consumed so it does not leave the
            // screen.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            showEndGameDialog();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        // Sent on every resume, so the edit slot is requested again after returning to the screen.
        postFocusEvent();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match those read in onViewCreated; wrongTries alone is read back with a
        // default of 0.
        outState.putString("FindSingleWord", answerWord);
        outState.putBoolean("isClickable", clickable);
        outState.putInt("WriteIndex", writeIndex);
        outState.putStringArrayList("listLetters", letters);
        outState.putStringArrayList("restListLetters", restLetters);
        outState.putInt("startWord", startIndex);
        outState.putInt("endWord", endIndex);
        outState.putInt("AnswerGame", answerMode);
        outState.putInt("wrongTry", wrongTries);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The performance trace spans the whole view setup and is stopped on the method's last
        // line.
        Trace myTrace = PerformanceTracer.startTrace("FillInTheBlankFragment");
        super.onViewCreated(view, savedInstanceState);

        wordText = view.findViewById(ViewIds.wordText);
        wordText.setTypeface(monoTypeface);

        wordHelper = new FillInTheBlankLogic(getActivity());

        // On recreation the saved round is restored as it was. Only a fresh start loads words from
        // the helper, schedules the hint pulse after seven seconds and plays the word's audio.
        if (savedInstanceState != null) {
            answerWord = savedInstanceState.getString("FindSingleWord");
            clickable = savedInstanceState.getBoolean("isClickable");
            writeIndex = savedInstanceState.getInt("WriteIndex");
            letters = savedInstanceState.getStringArrayList("listLetters");
            restLetters = savedInstanceState.getStringArrayList("restListLetters");
            startIndex = savedInstanceState.getInt("startWord");
            endIndex = savedInstanceState.getInt("endWord");
            answerMode = savedInstanceState.getInt("AnswerGame");
            wrongTries = savedInstanceState.getInt("wrongTry", 0);
        } else {
            wordHelper.loadWords(currentPair);

            startIndex = wordHelper.getWordStart();
            endIndex = wordHelper.getWordEnd();
            answerWord = wordHelper.getCurrentWord();

            // The span and the word are read after loadWords, and the keyboard data is built
            // before the letter lists are fetched from the helper.
            wordHelper.initKeyboardData(0);
            restLetters = wordHelper.getExtraLetters();
            letters = wordHelper.getKeyboardLetters();

            startHintAnimation(7000);
            ((wpActivity) activityRef.get()).playAudioWithDefault(gameType, currentPair.getSoundID(), false, 1000);
        }

        // setupButtons needs answerWord and writeIndex already set, because it reads the case of
        // the next letter. advanceWriteIndex then draws the masked word and skips any leading
        // joiner or blank.
        setupButtons(view);
        advanceWriteIndex();

        if (totalScore == 1) {
            inputHandler = new Handler();
            inputCheckTask = new Runnable() {
                @Override
                public void run() {
                    handleTextInput(typedText);
                }
            };

            editText = view.findViewById(ViewIds.answerInput);

            if (wordText != null) {
                wordText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the word posts the same EditSlot event that postFocusEvent
                        // sends.
                        org.greenrobot.eventbus.EventBus.getDefault().post(new EditSlot(2, editText));
                    }
                });
            }

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each change cancels any pending check and schedules a new one, a debounce
                    // that sees only the latest text. If the last typed character matches the
                    // expected letter, the check runs after 1 ms; otherwise it runs after 1000 ms,
                    // so a wrong letter stays visible for a second. If the comparison throws, for
                    // example on charAt(-1) with an empty field, delay stays at 1.
                    if (clickable) {
                        typedText = s.subSequence(0, s.length());

                        inputHandler.removeCallbacks(inputCheckTask);

                        int delay = 1;
                        try {
                            // Called first so that the expected letter compared below is never a
                            // joiner character.
                            skipAllowedLetter();

                            if (Character.toLowerCase(answerWord.charAt(writeIndex + 1)) == Character.toLowerCase(s.charAt(s.length() - 1))) {
                                delay = 1;
                            } else {
                                delay = 1000;
                            }
                        } catch (Exception ignore) {}

                        inputHandler.postDelayed(inputCheckTask, delay);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });
        }
        myTrace.stop();
    }


    private void setupButtons(View view) {
        // The chip views exist only in the letters layout, so they are looked up only in chip
        // mode.
        if (totalScore == 0) {
            lettersList = view.findViewById(ViewIds.lettersList);
            lettersContainer = view.findViewById(ViewIds.lettersContainer);
        }

        ImageView button = view.findViewById(ViewIds.showAnswerButton);
        // The show-answer button is disabled for the first second and re-enabled only if the
        // activity is still alive.
        button.setEnabled(false);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    button.setEnabled(true);
                }
            }
        }, 1000);
        new AlphaTouchListener(button, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                // If consumeSecondHint(307) returns true, the full learn word is shown, answerMode
                // becomes 2 unless already 0, input stops, the chips reset and the round ends
                // through showResult.
                if (clickable) {
                    if (consumeSecondHint(307)) {
                        cancelHintAnimation();
                        wordText.setText(AppUtils.toSpanned(currentPair.getLearnWord()));
                        answerMode = (answerMode != 0) ? 2 : answerMode;
                        ((wpActivity) activityRef.get()).playFeedback(1);
                        clickable = false;
                        if (lettersAdapter != null) lettersAdapter.reset();
                        closeTutorial(2);
                        showResult();
                    }
                }
                return false;
            }
        });

        ImageView netImage = view.findViewById(ViewIds.soundButton);
        new AlphaTouchListener(netImage, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                ((wpActivity) activityRef.get()).playAudioWithDefault(gameType, currentPair.getSoundID(), false, 0);
                return false;
            }
        });

        ImageView pictureImage = view.findViewById(ViewIds.soundAltButton);
        new AlphaTouchListener(pictureImage, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                ((wpActivity) activityRef.get()).playAudioWithDefault(gameType, currentPair.getSoundID(), true, 0);
                return false;
            }
        });

        if (answerWord.length() > 0) {
            // The case of the next expected letter picks the chip mode. For example, with
            // answerWord "Hund" and writeIndex -1, the index is 0 and 'H' is uppercase, so mode is
            // 1. Math.min keeps the index inside the word when writeIndex is already at its end.
            int currentWriteIndex = (writeIndex != -1) ? writeIndex + 1 : 0;
            int nextIndex = Math.min(currentWriteIndex, answerWord.length() - 1);
            int mode = Character.isUpperCase(answerWord.charAt(nextIndex)) ? 1 : 0;

            setupLettersList(mode);

            wordText.setTag("correct_" + currentPair.getProgressID());
        }
    }


    public final void setupLettersList(int mode) {
        // The adapter is built only after the first layout pass, because the card width depends on
        // the list's measured size. The listener removes itself so the setup runs once, and it is
        // skipped while the activity is finishing.
        if (totalScore == 0) {
            lettersList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        lettersList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int cardWidth = AppUtils.getCardWidth(getActivity(), lettersList);
                        lettersAdapter = new LettersAdapter(getActivity(), letters, lettersContainer, cardWidth, mode);
                        // When the restored round has already ended, the chips start out reset.
                        if (!clickable) lettersAdapter.reset();

                        // 2: matching letter, 3: wrong letter, 1: input disabled
                        lettersAdapter.setStateProvider(new LettersAdapter.StateProvider() {
                            @Override
                            public int getState(int position) {
                                if (clickable) {
                                    // skipAllowedLetter may move writeIndex past a joiner as a
                                    // side effect of merely querying a chip's state.
                                    skipAllowedLetter();

                                    if (letters != null && letters.size() > position) {
                                        if (answerWord.length() > writeIndex + 1) {
                                            if (position > -1) {
                                                if (Character.toLowerCase(answerWord.charAt(writeIndex + 1)) == Character.toLowerCase(letters.get(position).charAt(0))) {
                                                    return 2;
                                                }
                                            }
                                        }
                                    }
                                    return 3;
                                } else {
                                    return 1;
                                }
                            }
                        });

                        lettersList.setAdapter(lettersAdapter);
                        // Chips flow into rows of at most six.
                        ChipsLayoutManager lm = ChipsLayoutManager.newBuilder(getActivity()).setChildGravity(1).setScrollingEnabled(true).setMaxViewsInRow(6).setGravityResolver(new com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver() { @Override public int getItemGravity(int position) { return 1; } }).setOrientation(1).setRowStrategy(6).withLastRow(true).build();

                        lettersList.setLayoutManager(lm);

                        lettersAdapter.setItemClickListener(new LettersAdapter.ItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
                                if (clickable) {
                                    // wrongIndex starts at 0 or more, so this is always true unless
                                    // wrongIndex is below -1.
                                    if (wrongIndex + 1 > -1) {
                                        // A tap is correct when the chip's first letter equals the
                                        // next expected letter, ignoring case; an empty chip, a
                                        // position past the list or a finished word counts as
                                        // wrong.
                                        if (position > -1) {
                                            skipAllowedLetter();
                                            if (letters != null && letters.size() > position
                                                    && !letters.get(position).isEmpty()
                                                    && answerWord != null
                                                    && answerWord.length() > writeIndex + 1
                                                    && Character.toLowerCase(answerWord.charAt(writeIndex + 1)) == Character.toLowerCase(letters.get(position).charAt(0))) {
                                                writeIndex += 1;
                                                closeTutorial(1);
                                                advanceWriteIndex();
                                                wrongTries = 0;
                                            } else {
                                                // On a wrong tap, the second consecutive miss points
                                                // out the right chip without a progress id.
                                                // wrongIndex counts every mistake, and once it
                                                // exceeds 1, or when the learn word has a single
                                                // letter, answerMode drops to 0. Either way the hint
                                                // pulse is cancelled.
                                                wrongTries += 1;
                                                if (wrongTries >= 2) {
                                                    highlightMatchingLetter(false);
                                                }

                                                wrongIndex += 1;
                                                if (wrongIndex > 1 || currentPair.getLearnWord().length() == 1) {
                                                    answerMode = 0;
                                                }
                                                ((wpActivity) activityRef.get()).playFeedback(0);
                                            }
                                            cancelHintAnimation();
                                        }
                                    }
                                }
                            }
                        });

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // One second after the chips are set up, the chip for the next
                                // letter is pointed out with the pair's progress id.
                                highlightMatchingLetter(true);
                            }
                        }, 1000);
                    }
                }
            });
        }
    }


    /**
     * Advances writeIndex by one when the next answerWord character is in the helper's joiner
     * list, skipping at most one character per call. At the end of the word, substring throws, the
     * exception is ignored and writeIndex stays unchanged.
     */
    public final void skipAllowedLetter() {
        try {
            ArrayList<String> allowed = wordHelper.getJoinerChars();

            if (allowed.contains(answerWord.substring(writeIndex + 1, writeIndex + 2))) {
                writeIndex += 1;
            }
        } catch (Exception ignore) {}
    }


    /**
     * Finds the first chip whose lowercased first letter equals the learn-word character at
     * writeIndex + startIndex + 1, then shows the tutorial on the RecyclerView child at that same
     * index. If the index is past the current child count, the search goes on. showCorrect passes
     * the progress id, while false passes -1.
     */
    private void highlightMatchingLetter(boolean showCorrect) {
        if (letters != null && !letters.isEmpty()) {
            String currentWord = currentPair.getLearnWord();

            for (int i = 0; i < letters.size(); i++) {
                if (currentWord.length() > writeIndex + startIndex + 1) {
                    char expectedChar = currentWord.toLowerCase().charAt(writeIndex + startIndex + 1);
                    char letterChar = letters.get(i).toLowerCase().charAt(0);

                    if (expectedChar == letterChar) {
                        if (lettersList != null && i < lettersList.getChildCount()) {
                            RecyclerView.ViewHolder holder = lettersList.getChildViewHolder(lettersList.getChildAt(i));
                            if (holder != null) {
                                showTutorialAtIndex(holder.itemView,
                                        showCorrect ? currentPair.getProgressID() : -1,
                                        showCorrect);
                                cancelHintAnimation();
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing once the round is over. Otherwise it redraws the masked word and skips one
     * joiner or whitespace character at the next learn-word position, ignoring errors at the
     * word's end. It then either ends the round or checks for a case change that needs new chips.
     */
    public final void advanceWriteIndex() {
        if (!clickable) return;

        wordText.setText(AppUtils.toSpanned(wordHelper.buildMaskedText(currentPair, writeIndex, startIndex, endIndex)));
        try {
            if (writeIndex + startIndex + 1 < currentPair.getLearnWord().length() && wordHelper.getJoinerChars().contains(currentPair.getLearnWord().charAt(writeIndex + startIndex + 1) + "")) {
                writeIndex += 1;
            } else if (currentPair.getLearnWord().substring(writeIndex + startIndex + 1, writeIndex + startIndex + 2).trim().isEmpty()) {
                writeIndex += 1;
            }
        } catch (Exception ignore) {}

        // Example: with startIndex 2 and endIndex 6, the fourth letter leaves writeIndex at 3, and
        // 3 + 2 = 5 >= 5 ends the round.
        if (writeIndex + startIndex >= endIndex - 1) {
            clickable = false;
            if (lettersAdapter != null) lettersAdapter.reset();
            showResult();
        } else {
            // A result of -1 from detectCaseChange means the case does not change, so the chips
            // stay as they are.
            int caseChangePos = wordHelper.detectCaseChange(currentPair, writeIndex, startIndex, courseSettings.getKeyboard());
            if (caseChangePos != -1)
                updateLetters(caseChangePos);
        }
    }


    /**
     * After delayMs, pulses the letters list from scale 1 to 0.98 around its center, 200 ms each
     * way, reversing indefinitely until cancelHintAnimation. In keyboard mode lettersList is null,
     * so nothing animates. The Runnable is built once and reused, and the handler is recreated
     * after a cancel has nulled it.
     */
    public final void startHintAnimation(long delayMs) {
        if (hintHandler == null) hintHandler = new Handler();

        if (hintTask == null) {
            hintTask = new Runnable() {
                @Override
                public void run() {
                    if (lettersList != null) {
                        hintAnimation = new ScaleAnimation(1f, 0.98f, 1f, 0.98f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        hintAnimation.setDuration(200);
                        hintAnimation.setRepeatMode(Animation.REVERSE);
                        hintAnimation.setRepeatCount(Animation.INFINITE);
                        hintAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                        lettersList.startAnimation(hintAnimation);
                    }
                }
            };
        }

        hintHandler.postDelayed(hintTask, delayMs);
    }

    /**
     * Stops a running pulse and drops a pending start; because the handler is nulled, the next
     * startHintAnimation creates a fresh one.
     */
    public final void cancelHintAnimation() {
        if (hintAnimation != null) {
            hintAnimation.cancel();
            hintAnimation.reset();
        }

        if (hintHandler != null) {
            hintHandler.removeCallbacks(hintTask);
            hintHandler = null;
        }
    }


    /**
     * The parameter shadows the field: it is the position from detectCaseChange passed to the
     * adapter, and the field itself is not changed. letters is first refreshed from the helper.
     */
    public final void updateLetters(int writeIndex) {
        if (wordHelper.getKeyboardLetters() != null) {
            letters = wordHelper.getKeyboardLetters();
        }

        if (lettersAdapter != null && letters != null && !letters.isEmpty()) {
            lettersAdapter.setLettersAt(letters, writeIndex);
        }
    }


    /**
     * In keyboard mode only, posts an EditSlot event carrying the edit field on the default
     * EventBus 100 ms later.
     */
    public final void postFocusEvent() {
        if (totalScore == 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new EditSlot(2, editText));
                }
            }, 100);
        }
    }


    /**
     * Ignored once the round has ended. A negative result adds its magnitude to wrongIndex, so -1
     * adds one mistake. The error sound plays and answerMode drops to 0 only after wrongIndex
     * exceeds 1, or for a one-letter learn word.
     */
    public final void handleTextInput(CharSequence s) {
        if (clickable) {
            cancelHintAnimation();

            // A positive result is the number of letters to advance; a negative one (-1) is one more
            // mistake; 0 leaves everything unchanged.
            int matched = wordHelper.countMatchedLetters(s, writeIndex);

            if (matched != 0) {
                if (matched > 0) {
                    writeIndex += matched;
                    closeTutorial(1);
                    advanceWriteIndex();
                } else {
                    wrongIndex -= matched;
                    if (wrongIndex > 1 || currentPair.getLearnWord().length() == 1) {
                        answerMode = 0;

                        wpActivity activity = (wpActivity) activityRef.get();
                        activity.playFeedback(0);
                    }

                    // Tints the word, and the tint stays until advanceWriteIndex redraws it a
                    // second later.
                    if (totalScore == 1 && wordText != null) {
                        showCorrectColor();
                    }
                }
            }
        }
    }

    /**
     * Tints the whole shown word with the wrongAnswerText color. After one second,
     * advanceWriteIndex redraws the masked text and clears the tint, unless the round has ended by
     * then, in which case it returns early and the tint stays.
     */
    public final void showCorrectColor() {
        SpannableString spannableText = new SpannableString(wordText.getText().toString());
        spannableText.setSpan(new ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(getActivity(), ColorRes.wrongAnswerText)), 0, spannableText.length(), 0);
        wordText.setText(spannableText);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                advanceWriteIndex();
            }
        }, 1000);
    }

    /**
     * Plays the feedback sound and launches the example with the current answerMode. The end of
     * the game is scheduled after a sound duration computed from the learn word and answerMode, so
     * it waits for that audio.
     */
    private void showResult() {
        wpActivity activity = (wpActivity) activityRef.get();
        activity.playFeedback(1);
        launchExample(circleGameId, appId, currentPair.getProgressID(), answerMode);

        long delay = AppUtils.computeSoundDuration(getContext(), 0L, currentPair.getLearnWord(), answerMode);
        scheduleEndGame(delay);
    }
}
