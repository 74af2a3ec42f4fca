/*
 * Runs a phrase-building exercise in which the words of the current pair appear as shuffled chips
 * and the player places them, in phrase order, into a drop area. Touching a chip floats a copy of
 * it in dragLayer. On release, the copy's position and the chip's text decide whether the word is
 * accepted, flashed as wrong or sent back. wordIndex, usedIndexes, chipOrder and answerMode are
 * shared by the touch handler, the animations and the save/restore path, so a recreated screen
 * rebuilds the same chip order, hides placed chips and redisplays the partial phrase. Views are
 * bound after the first layout pass, and showResults is guarded by finishing whether it is reached
 * from the last word's animation or from the hint button.
 */
package app.exercise;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.game.WordGameFragment;
import tracing.PerformanceTracer;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.linearLayout.imageView.ImageViewer;
import com.google.firebase.perf.metrics.Trace;
import com.nex3z.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Make Phrases game.
 * The words of a phrase are shown as chips in a FlowLayout. The user drags them into the drop area
 * in the order of the phrase.
 * After the last word is added, the full phrase text is displayed and its audio is played.
 * <p>
 * Releasing a chip:
 * a) Tapped in place - a right word is added to the phrase, a wrong one flashes in place
 * b) Over the drop area - a right word animates into the phrase, a wrong one flashes and
 * goes back to its original position
 * c) Elsewhere - the chip goes back to its original position
 * <p>
 * Hint button:
 * Reveals the entire phrase and ends the game. Unless a mistake was made before,
 * the result is marked as 2.
 */
public class MakePhrasesFragment extends WordGameFragment {

    /*
     *  HELPERS & DATA
     */
    public final String wordsKey = "make_phrases_arg_1";
    /**
     * Bundle keys under which onSaveInstanceState stores the game state and onViewCreated reads it
     * back; each key is checked with containsKey before its value is read.
     */
    public final String noSpaceKey = "make_phrases_arg_2";
    public final String modeKey = "make_phrases_arg_3";
    public final String chipOrderKey = "make_phrases_arg_4";
    public final String usedIndexesKey = "make_phrases_arg_5";
    public final String completeKey = "make_phrases_arg_6";
    public final String phraseListKey = "make_phrases_arg_7";
    /**
     * Position in phraseWords of the word expected next, which also equals the number of words
     * placed so far; after a restore it comes from usedIndexes.size(), or from phraseWords.length
     * when the game is complete.
     */
    public int wordIndex;
    /**
     * Result code passed to launchExample and computeSoundDuration: it starts at 1, drops to 0 on
     * a wrong word and stays there, and the hint turns a nonzero value into 2.
     */
    public int answerMode = 1;
    /**
     * Words the player must place, in phrase order; checkChip compares chip text against
     * phraseWords[wordIndex], and the displayed phrase is joined from these entries.
     */
    public String[] phraseWords;
    /**
     * noSpace joins placed words without a separator and is set from isSingleWord when the parts
     * are built; complete is set by the hint and then blocks all chip touches and further hints.
     */
    public Boolean noSpace = false, complete = false;
    /**
     * chipOrder holds the chip tags in the order the chips sit in chipLayout, so a restore can lay
     * them out the same way; usedIndexes holds the tags already placed, whose chips are rebuilt
     * hidden and without a drag listener.
     */
    public ArrayList<Integer> chipOrder, usedIndexes;
    /**
     * Texts shown on the chips; each chip's tag is its index in this list.
     */
    public ArrayList<String> phraseList;
    public MakePhrasesLogic phraseHelper;
    /**
     * Cleared only when a saved word array is restored; while it is true, bindViews uses list
     * order and shuffles the chips instead of replaying chipOrder.
     */
    public boolean firstRun = true;
    /**
     * Set by showResults and checked by the hint and by the final animation, so the end sequence
     * is not started twice.
     */
    public boolean finishing = false;
    /**
     * Set whenever any saved state exists, so bindViews reuses the restored phraseList,
     * phraseWords and noSpace instead of asking phraseHelper to build them again.
     */
    public boolean restored = false;

    /*
     *  GUI VIEWS
     */
    public RelativeLayout dragLayer;
    /**
     * dropArea is the release target tested with isOverlapping; the copies created while dragging
     * live in dragLayer, while chipLayout holds the original chips.
     */
    public LinearLayout dropArea;
    public TextView phraseView;
    public FlowLayout chipLayout;
    /**
     * Kept from onCreateView because chips and drag copies are inflated later, in bindViews and in
     * ACTION_DOWN.
     */
    public LayoutInflater inflater;

    /**
     * Inflates the screen and creates the per-game lists and helper; saved values replace these
     * lists later, in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIdsMain.fragmentMakePhrases, container, false);
        this.inflater = inflater;
        chipOrder = new ArrayList<>();
        usedIndexes = new ArrayList<>();
        phraseHelper = new MakePhrasesLogic(getActivity());

        // Languages matched by isRtlLanguage get a right-to-left layout for the whole
        // screen.
        if (AppUtils.isRtlLanguage(getActivity(), AppUtils.getLanguageId(getActivity())))
            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        return view;
    }

    /**
     * Logs the screen view and routes the back key to the end-game dialog.
     */
    @Override
    public void onResume() {
        super.onResume();
        new ScreenTracker().logScreenView(getActivity(), "screen_phrases_make");
        if (getView() != null) {
            // The root view must be focusable and focused to receive key events through the
            // OnKeyListener set below.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Reacting only on ACTION_UP opens one dialog per press, and returning true
                    // stops the default back handling from also running.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        showEndGameDialog();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Stores the words, the join mode, the result code, the chip order, the placed chips, the hint
     * state and the chip texts, so an unfinished game can be rebuilt.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray(wordsKey, phraseWords);
        outState.putBoolean(noSpaceKey, noSpace);
        outState.putInt(modeKey, answerMode);
        outState.putIntegerArrayList(chipOrderKey, chipOrder);
        outState.putIntegerArrayList(usedIndexesKey, usedIndexes);
        outState.putBoolean(completeKey, complete);
        outState.putStringArrayList(phraseListKey, phraseList);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Trace trace = PerformanceTracer.startTrace("MakePhrasesFragment");
        super.onViewCreated(view, savedInstanceState);

        // Any saved state marks the fragment as restored, even when some keys are absent.
        if (savedInstanceState != null) {
            restored = true;
            if (savedInstanceState.containsKey(wordsKey)) {
                firstRun = false;
                phraseWords = savedInstanceState.getStringArray(wordsKey);
            }
            if (savedInstanceState.containsKey(noSpaceKey)) {
                noSpace = savedInstanceState.getBoolean(noSpaceKey);
            }
            if (savedInstanceState.containsKey(modeKey)) {
                answerMode = savedInstanceState.getInt(modeKey);
            }
            if (savedInstanceState.containsKey(chipOrderKey)) {
                chipOrder = savedInstanceState.getIntegerArrayList(chipOrderKey);
            }
            if (savedInstanceState.containsKey(usedIndexesKey)) {
                usedIndexes = savedInstanceState.getIntegerArrayList(usedIndexesKey);
            }
            if (savedInstanceState.containsKey(completeKey)) {
                complete = savedInstanceState.getBoolean(completeKey);
            }
            if (savedInstanceState.containsKey(phraseListKey)) {
                phraseList = savedInstanceState.getStringArrayList(phraseListKey);
            }
            // Example: with three words and the chips tagged 0 and 1 placed, usedIndexes has size
            // 2, so wordIndex is 2 and the third word is expected next; a game ended by the hint
            // resumes with wordIndex equal to the word count.
            wordIndex = complete ? phraseWords.length : usedIndexes.size();
        }

        // wait for the first layout pass before binding the views,
        // then rebuild the phrase text from the words already added
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself so that binding runs once, after the views have been
                // laid out.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (getActivity() != null && !getActivity().isFinishing()) {
                    bindViews(view, firstRun);
                    if (phraseWords != null && phraseWords.length > 0 && wordIndex > 0) {
                        String phrase = "", space = noSpace ? "" : " ";
                        for (int i = 0; i < wordIndex; i++) {
                            phrase += space + phraseWords[i];
                        }
                        if (phraseView != null) {
                            // When every word has been placed, or the hint has ended the game, the
                            // pair's full learn word replaces the joined words.
                            phraseView.setText(wordIndex >= phraseWords.length ? getFullPhrase() : phrase);
                        }
                    }
                }
            }
        });
        trace.stop();
    }

    /**
     * Makes a chip draggable: ACTION_DOWN hides the chip's background and floats a copy in
     * dragLayer, ACTION_MOVE keeps the copy under the finger, and ACTION_UP classifies the release
     * as a tap, a drop on dropArea or a drop elsewhere. The listener's fields hold the state of
     * the current gesture.
     */
    private void attachDragListener(View chip) {
        chip.setOnTouchListener(new View.OnTouchListener() {
            public View dragView, sourceView;
            public int[] startLocation;
            // Maximum movement, in dragLayer pixels, for a release to count as a tap: 24 pixels of
            // movement on both axes is still a tap, 25 on either axis is not.
            public final int touchSlop = 25;
            public float offsetX = 0, offsetY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                /*
                 *  Block the touch when the game is complete.
                 */
                if (complete) return true;

                switch (event.getAction()) {
                    /*
                     *  Start dragging.
                     */
                    case MotionEvent.ACTION_DOWN: {
                        if (getActivity() != null) {
                            // The copy uses the same chip layout with the dragged background and
                            // the chip's text, and is placed at the chip's top-left within
                            // dragLayer.
                            dragView = inflater.inflate(ResourceIdsMain.itemPhraseWord, null);
                            dragView.findViewById(ViewIds.wordChipBackground).setBackground(ContextCompat.getDrawable(getActivity(), ResourceIds.chipDraggedBackground));
                            TextView textView = dragView.findViewById(ViewIds.wordChipText);
                            textView.setText(((TextView) v.findViewById(ViewIds.wordChipText)).getText().toString());
                            startLocation = getLocationInDragLayer(v, false);
                            dragView.setX(startLocation[0]);
                            dragView.setY(startLocation[1]);
                            dragLayer.addView(dragView);
                            if (dragView != null) {
                                // Converts the finger position to the copy position: a chip at x
                                // 100 touched at raw x 340 gives offsetX -240, so moving the
                                // finger to 400 places the copy at 160 and keeps the grab point
                                // under the finger.
                                offsetX = startLocation[0] - event.getRawX();
                                offsetY = startLocation[1] - event.getRawY();
                            }
                            sourceView = v.findViewById(ViewIds.wordChipBackground);
                            // Only the background child is hidden, so the chip keeps its slot in
                            // the flow layout while the copy is shown.
                            sourceView.setVisibility(View.INVISIBLE);
                            closeTutorial(-1);
                        }
                    }
                    break;
                    /*
                     *  User moves the clone word.
                     */
                    case MotionEvent.ACTION_MOVE: {
                        // A return animation from an earlier drag of this chip can end during this
                        // gesture and show the background again; hiding it here keeps only the
                        // copy visible.
                        if (sourceView != null && sourceView.getVisibility() != View.INVISIBLE)
                            sourceView.setVisibility(View.INVISIBLE);
                        if (dragView != null) {
                            float x = event.getRawX() + offsetX, y = event.getRawY() + offsetY;
                            // A zero-duration animation moves the copy at once to the computed
                            // point.
                            dragView.animate().x(x).y(y).setDuration(0).start();
                        }
                    }
                    break;
                    /*
                     *  User stops moving the clone word and we deduce the result.
                     */
                    case MotionEvent.ACTION_UP: {
                        // The tag is the chip's index in phraseList, set as an Integer in
                        // bindViews.
                        int index = (int) v.getTag();
                        /*
                         *  a) Tapped in place
                         *  The clone moved less than the touch slop.
                         */
                        if (Math.abs(dragView.getX() - startLocation[0]) < touchSlop && Math.abs(dragView.getY() - startLocation[1]) < touchSlop) {
                            // A chip is right if its tag is the expected position or if checkChip
                            // finds that its text matches the expected word under
                            // phraseHelper.isSameAnswer.
                            if (wordIndex == index || checkChip(v)) {
                                if (wordIndex != index) {
                                    // another chip holding the expected word;
                                    // count it as the expected one.
                                    index = wordIndex;
                                }
                                // move the clone to the center of the phrase view, then add the word
                                int[] phraseLocation = getLocationInDragLayer(phraseView, true);
                                // Places the copy so its center lands on the phrase view's center:
                                // a phrase center of (300, 80) and a 120x40 chip give a top-left
                                // of (240, 60).
                                float
                                        x = phraseLocation[0] - v.getWidth() / 2.0f,
                                        y = phraseLocation[1] - v.getHeight() / 2.0f;
                                // wordIndex and usedIndexes change before the 250 ms animation
                                // starts, so a chip touched in the meantime is checked against the
                                // following word, and a save made during the animation already
                                // counts this word as placed.
                                wordIndex++;
                                usedIndexes.add(index);
                                sourceView.setVisibility(View.INVISIBLE);
                                // Removing the listener keeps the placed chip from being dragged
                                // again.
                                v.setOnTouchListener(null);
                                animateChipIntoPhrase(sourceView, dragView, x, y, index);
                                closeTutorial(1);
                                ((wpActivity) activityRef.get()).stopAudioSequence(1);
                            } else {
                                /*
                                 *  Wrong word: drop the clone, flash the chip in place
                                 *  and point at the expected word.
                                 */
                                answerMode = 0;
                                ((wpActivity) activityRef.get()).stopAudioSequence(0);
                                dragLayer.removeView(dragView);
                                sourceView.setVisibility(View.VISIBLE);
                                animateChipPress(sourceView);
                                highlightCurrentWord(true);
                            }
                        } else {
                            /*
                             *  b) Released over the drop area
                             *  A right word is also moved into the phrase view.
                             */
                            if (isOverlapping(dropArea, dragView)) {
                                // Same acceptance rule as for a tap; the original background has
                                // been hidden since ACTION_DOWN, so only the copy is animated.
                                if (wordIndex == index || checkChip(v)) {
                                    if (wordIndex != index) {
                                        // another chip holding the expected word;
                                        // count it as the expected one.
                                        index = wordIndex;
                                    }
                                    int[] phraseLocation = getLocationInDragLayer(phraseView, true);
                                    float
                                            x = phraseLocation[0] - v.getWidth() / 2.0f,
                                            y = phraseLocation[1] - v.getHeight() / 2.0f;
                                    wordIndex++;
                                    usedIndexes.add(index);
                                    v.setOnTouchListener(null);
                                    animateChipIntoPhrase(sourceView, dragView, x, y, index);
                                    closeTutorial(1);
                                    ((wpActivity) activityRef.get()).stopAudioSequence(1);
                                } else {
                                    /*
                                     *  Wrong word: flash the clone and move it back to its original location.
                                     */
                                    answerMode = 0;
                                    // The flash runs on the copy's own background, and only
                                    // afterwards does animateReturnToOrigin slide the copy back
                                    // and show the original.
                                    animatePressThenMove(dragView.findViewById(ViewIds.wordChipBackground), sourceView, dragView, startLocation[0], startLocation[1]);
                                    highlightCurrentWord(true);
                                    ((wpActivity) activityRef.get()).stopAudioSequence(0);
                                }
                            } else {
                                /*
                                 *  c) Outside of the drop area
                                 *  Move it back to its original position.
                                 */
                                animateReturnToOrigin(sourceView, dragView, startLocation[0], startLocation[1]);
                                // A drop outside the drop area leaves answerMode unchanged, so it
                                // does not count as a mistake; the tutorial points at the expected
                                // word again.
                                highlightCurrentWord(true);
                            }
                        }

                    }
                    break;
                    /*
                     *  The system cancelled the drag: move the clone back to its original position.
                     */
                    case MotionEvent.ACTION_CANCEL: {
                        // Guards against a cancel that arrives when no ACTION_DOWN has set up a
                        // copy.
                        if (dragView != null && sourceView != null && startLocation != null)
                            animateReturnToOrigin(sourceView, dragView, startLocation[0], startLocation[1]);
                    }
                    break;
                }

                // Consuming every event keeps this chip receiving the rest of the gesture,
                // including events ignored while complete is set.
                return true;
            }
        });
    }

    /**
     * Compares the chip's text with phraseWords[wordIndex] using the helper's equality rule; a
     * chip without a text view never matches. wordIndex must be below phraseWords.length when this
     * is called.
     */
    public final boolean checkChip(View chip) {
        TextView chipText = chip.findViewById(ViewIds.wordChipText);
        if (chipText != null) {
            String etAnswer = chipText.getText().toString();
            return phraseHelper.isSameAnswer(etAnswer, phraseWords[wordIndex], noSpace);
        } else return false;
    }

    /**
     * Slides a copy back to its start point in dragLayer over 250 ms with the normal chip
     * background. Only in onAnimationEnd does it show the original chip's background and remove
     * the copy, so the original reappears as the copy arrives.
     */
    private void animateReturnToOrigin(final View source, final View dragged, float dx, float dy) {
        dragged.findViewById(ViewIds.wordChipBackground).setBackground(ContextCompat.getDrawable(getActivity(), ResourceIds.chipBackground));
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(dragged, "translationX", new float[]{dragged.getX(), dx}),
                ObjectAnimator.ofFloat(dragged, "translationY", new float[]{dragged.getY(), dy})
        );
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.setDuration(250);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                source.setVisibility(View.VISIBLE);
                dragLayer.removeView(dragged);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        set.start();
    }

    /**
     * Flashes a chip in place: it gets a pressed background, its alpha is animated to 1 and then
     * to 0.35 at 125 ms each (250 ms in all, since the set's duration applies to each child), and
     * at the end the normal background and full alpha are restored.
     */
    private void animateChipPress(final View chip) {
        ObjectAnimator dim = ObjectAnimator.ofFloat(chip, "alpha", new float[]{0.35f});
        ObjectAnimator restore = ObjectAnimator.ofFloat(chip, "alpha", new float[]{1.0f});
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(restore, dim);
        set.setInterpolator(new LinearInterpolator());
        set.setDuration(125);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (getActivity() != null)
                    chip.setBackground(ContextCompat.getDrawable(getActivity(), ResourceIds.chipPressedBackground));
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The end callback runs 250 ms after the start, when the fragment may no longer
                // have an activity; in that case no drawable is loaded and the alpha is left as it
                // is.
                if (getActivity() != null) {
                    chip.setBackground(ContextCompat.getDrawable(getActivity(), ResourceIds.chipBackground));
                    chip.setAlpha(1.0f);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        set.start();
    }

    /**
     * Flashes the copy's background in two 100 ms steps, 200 ms in all, then chains
     * animateReturnToOrigin, so a wrong drop first blinks where it was released and then flies
     * back.
     */
    public final void animatePressThenMove(View tv, final View source, final View dragged, final float dx, final float dy) {
        ObjectAnimator dim = ObjectAnimator.ofFloat(tv, "alpha", new float[]{0.35f});
        ObjectAnimator restore = ObjectAnimator.ofFloat(tv, "alpha", new float[]{1.0f});
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(restore, dim);
        set.setInterpolator(new LinearInterpolator());
        set.setDuration(100);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (getActivity() != null)
                    tv.setBackground(ContextCompat.getDrawable(getActivity(), ResourceIds.chipPressedBackground));
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (getActivity() != null)
                    tv.setBackground(ContextCompat.getDrawable(getActivity(), ResourceIds.chipBackground));
                // Alpha is reset outside the activity check, so the copy is not left dimmed while
                // it is sent back.
                tv.setAlpha(1.0f);
                animateReturnToOrigin(source, dragged, dx, dy);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        set.start();
    }

    /**
     * Moves the copy from its current spot to (dx, dy) while shrinking it to 70% and fading it out
     * over 250 ms. When the animation ends, the word at index is appended to phraseView, or, for
     * the last position, the full phrase is shown and results start. An index below 0 skips the
     * text update.
     */
    public final void animateChipIntoPhrase(final View source, final View chip, float dx, float dy, final int index) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(chip, "translationX", new float[]{chip.getX(), dx}),
                ObjectAnimator.ofFloat(chip, "translationY", new float[]{chip.getY(), dy}),
                ObjectAnimator.ofFloat(chip, "scaleX", new float[]{0.7f}),
                ObjectAnimator.ofFloat(chip, "scaleY", new float[]{0.7f}),
                ObjectAnimator.ofFloat(chip, "alpha", new float[]{0.0f})
        );
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.setDuration(250);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                source.setVisibility(View.INVISIBLE);
                if (index > -1) {
                    // Example: a three-word phrase finishes when the word at index 2 arrives, and
                    // the full learn word then replaces the joined words.
                    if (index == phraseWords.length - 1) {
                        // last phrase word successfully added
                        phraseView.setText(getFullPhrase());
                        // If the hint has already started the results, this final animation only
                        // updates the text.
                        if (!finishing) showResults();
                    } else {
                        String phrase = phraseView.getText().toString();
                        String space = noSpace ? "" : " ";
                        phrase += space + phraseWords[index];
                        phraseView.setText(phrase);
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        set.start();
    }

    /**
     * Points the tutorial at the chip whose tag equals wordIndex; nothing happens when no chip
     * carries that tag.
     */
    private void highlightCurrentWord(boolean addDelay) {
        if (chipLayout != null) {
            View view = chipLayout.findViewWithTag(wordIndex);
            if (view != null) showTutorialOnView(view, addDelay);
        }
    }

    /**
     * Returns the child's position within dragLayer as given by the inherited getOffsetBetween,
     * adding half the child's width and height when addOffsets is set. Example: an offset of (40,
     * 120) for a 200x80 view gives (140, 160).
     */
    public final int[] getLocationInDragLayer(View child, boolean addOffsets) {
        int[] result = getOffsetBetween(dragLayer, child);
        int offsetX = addOffsets ? child.getWidth() / 2 : 0, offsetY = addOffsets ? child.getHeight() / 2 : 0;
        result[0] += offsetX;
        result[1] += offsetY;
        return result;
    }

    /**
     * Binds the hint button, the image and the layout views, then creates the chips, taking the
     * phrase parts from phraseHelper for a new game and from the restored fields otherwise. On a
     * first run the chips are shuffled; after a restore they are rebuilt in the saved chipOrder
     * with the placed chips hidden.
     */
    public final void bindViews(View view, boolean isFirstRun) {
        ImageView badge = view.findViewById(ViewIds.hintButton);
        new AlphaTouchListener(badge, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                // The hint acts only while resumePending is set, the game is neither complete nor
                // finishing, and consumeSecondHint(310) succeeds; the callback returns false on
                // every path.
                if (!resumePending || complete || finishing || !consumeSecondHint(310)) return false;
                phraseView.setText(getFullPhrase());
                complete = true;
                // Example: an answerMode of 1 becomes 2, while 0 after a mistake stays 0.
                answerMode = answerMode != 0 ? 2 : answerMode;
                ((wpActivity) activityRef.get()).stopAudioSequence(1);
                closeTutorial(2);
                showResults();
                return false;
            }
        });

        ImageViewer imageViewer = view.findViewById(ViewIds.phraseImage);
        imageViewer.showImageQuick((gameType != 10), mode, appId, currentPair.getImageID());
        imageViewer.setTag("correct_" + currentPair.getProgressID());

        dragLayer = view.findViewById(ViewIds.dragLayer);
        dropArea = view.findViewById(ViewIds.dropArea);
        phraseView = view.findViewById(ViewIds.phraseText);
        LinearLayout bg = view.findViewById(ViewIds.chipContainer);
        chipLayout = view.findViewById(ViewIds.chipFlow);

        /*
         *  Build the phrase parts unless restored from a saved state.
         */
        if (!restored) {
            // Chip texts, the words to match and the join mode all come from the same helper,
            // built for currentPair.
            phraseList = phraseHelper.buildParts(currentPair);
            phraseWords = phraseHelper.getSplitWords();
            noSpace = phraseHelper.isSingleWord();
        }

        /*
         *  Add the chips.
         */
        if (phraseList != null && phraseList.size() > 0) {
            ArrayList<View> toAdd = new ArrayList<>();
            // One text size, from AppUtils.fitTextSize over the container, the flow layout and all
            // chip texts, is applied in pixels to every chip.
            int textSize = AppUtils.fitTextSize(getActivity(), bg, chipLayout, phraseList);
            for (int i = 0; i < phraseList.size(); i++) {
                View chip = inflater.inflate(ResourceIdsMain.itemPhraseWord, null);
                TextView chipText = chip.findViewById(ViewIds.wordChipText);
                // Example: a saved chipOrder of [2, 0, 1] rebuilds the chips with tags 2, 0 and 1
                // in that order; on a first run the tags follow list order before shuffling.
                int index = isFirstRun ? i : chipOrder.get(i);
                chipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                chipText.setText(phraseList.get(index));
                chip.setTag(index);
                toAdd.add(chip);
                // Placed chips stay in the layout with a hidden background, so the remaining chips
                // keep the positions they had before the restore.
                if (usedIndexes.contains(index)) {
                    chip.findViewById(ViewIds.wordChipBackground).setVisibility(View.INVISIBLE);
                } else attachDragListener(chip);
            }
            if (!toAdd.isEmpty()) {
                // Only a first run shuffles; the resulting order is what chipOrder records and
                // what a later restore replays.
                if (isFirstRun) Collections.shuffle(toAdd, new Random());
                chipOrder.clear();
                for (View chip : toAdd) {
                    chipOrder.add((int) chip.getTag());
                    chipLayout.addView(chip);
                }
                toAdd.clear();
            }
        }

        /*
         *  Point the tutorial at the word expected next, if it exists.
         */
        highlightCurrentWord(true);
    }

    /**
     * Ends the game: it reports the result through launchExample, plays the phrase audio and
     * schedules the end after a delay derived from the audio's length.
     */
    private void showResults() {
        finishing = true;

        // answerMode is reported as it stands at this point: 1, 0 after a mistake, or 2 after a
        // hint with no mistake.
        launchExample(circleGameId, appId, currentPair.getProgressID(), answerMode);

        // play the phrase audio and wait for it, one second without an activity
        long totalTime = activityRef != null && activityRef.get() != null
                ? ((wpActivity) activityRef.get()).playAudioWithDefault(mode, currentPair.getSoundID(), false, 500L).getDuration() : 1000L;

        // The audio length, or the one-second fallback, is adjusted by answerMode before the game end
        // is scheduled.
        totalTime = AppUtils.computeSoundDuration(getContext(), totalTime, null, answerMode);

        scheduleEndGame(totalTime);
    }

    /**
     * The full phrase is the pair's learn word; with no current pair an empty string is returned.
     */
    public final String getFullPhrase() {
        return currentPair == null ? "" : currentPair.getLearnWord();
    }

    /*
     * Utils
     */

    public final boolean isOverlapping(View firstView, View secondView) {
        // Tests whether two views overlap on screen by shifting each drawing rect, which starts at
        // the view's scroll position, by the view's on-screen location. Rect.intersect needs a
        // strict overlap, so views that only share an edge do not count; it also changes
        // firstRect, which is discarded afterwards.
        Rect firstRect = new Rect();
        int[] firstLocationOnScreen = new int[2];
        firstView.getDrawingRect(firstRect);
        firstView.getLocationOnScreen(firstLocationOnScreen);
        firstRect.offset(firstLocationOnScreen[0], firstLocationOnScreen[1]);

        Rect secondRect = new Rect();
        int[] secondLocationOnScreen = new int[2];
        secondView.getDrawingRect(secondRect);
        secondView.getLocationOnScreen(secondLocationOnScreen);
        secondRect.offset(secondLocationOnScreen[0], secondLocationOnScreen[1]);

        return firstRect.intersect(secondRect);
    }
}
