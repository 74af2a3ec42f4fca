/*
 * Runs one round of an article-choosing word game: the current pair's image and native word are
 * shown above a shuffled set of prefix options, and the player taps the correct option, drags it
 * onto the drop area, or uses the help button to reveal it. onViewCreated restores saved round
 * state and defers populateWords until the first layout pass; populateWords builds the options and
 * attaches a drag listener to each one not already answered. Each drag moves a floating copy
 * inside wordsContainer while the option's own background stays hidden until the copy flies back
 * or into the answer slot. A correct answer or help reveal ends in openNextScreen, and the shared
 * flags isClickable, isLocked and isPhraseDone gate further input, while answerMode records
 * whether the round was clean, had a mistake or used help.
 */
package app.game;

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

import tracing.PerformanceTracer;
import app.quiz.OptionGenerator;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.linearLayout.imageView.ImageViewer;
import com.google.firebase.perf.metrics.Trace;
import com.nex3z.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Relies on inherited members such as currentPair, mode, code, activityRef, isClickable,
 * notifyResult, launchExample and scheduleEndGame; the fields below hold one round's views and
 * answer state.
 */
public class ChooseArticleFragment extends WordGameFragment {
    public RelativeLayout wordsContainer;
    public LinearLayout bottomLayout;
    public TextView titleView;
    public FlowLayout wordFlow;
    /**
     * Starts at 1; a wrong tap or drop sets it to 0, and a help reveal sets it to 2 unless it is
     * already 0. It is saved across recreation and passed to launchExample and
     * computeSoundDuration.
     */
    public int answerMode = 1;
    public LayoutInflater inflater;
    /**
     * Option tags in the shuffled order they were added to wordFlow; saved with the instance
     * state.
     */
    public ArrayList answerTags;
    /**
     * Tags of options already answered; on rebuild these options keep their place but get a hidden
     * background and no drag listener.
     */
    public ArrayList hiddenIndexes;
    /**
     * Counts correct placements, and any value above 0 shows titleView. After recreation it
     * becomes 1 if help was used, otherwise the size of hiddenIndexes.
     */
    public int pendingIndex = 0;
    /**
     * Set by the help reveal; while true, drags are ignored and help cannot be used again.
     */
    public Boolean isLocked = false;
    public final boolean allowsInput = true;

    public final String bundleKey1 = "make_phrases_arg_1";
    public final String bundleKey2 = "make_phrases_arg_2";
    public final String answerModeKey = "make_phrases_arg_3";
    public final String answerTagsKey = "make_phrases_arg_4";
    public final String hiddenIndexesKey = "make_phrases_arg_5";
    public final String lockedKey = "make_phrases_arg_6";
    /**
     * Set by openNextScreen so the help button stops reacting once the round is finishing; it is
     * not saved with the instance state.
     */
    public boolean isPhraseDone = false;

    public ChooseArticleFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(app.resources.ResourceIdsMain.fragmentChooseArticle, container, false);

        // Kept for inflating option views and drag copies after onCreateView returns. The fresh
        // lists created here are replaced in onViewCreated when saved state holds them.
        this.inflater = inflater;
        answerTags = new ArrayList();
        hiddenIndexes = new ArrayList();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        ScreenTracker tracker = new ScreenTracker();
        tracker.logScreenView(getActivity(), "screen_words_choose_article");

        if (getView() != null) {
            // The root has to be focusable in touch mode and hold focus, or its key listener never
            // receives the back key.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Reacting only on ACTION_UP calls onBackKey once per press, and returning
                    // true consumes the back event.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        onBackKey();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys are the ones onViewCreated reads back to rebuild the board in the same state.
        savedInstanceState.putInt(answerModeKey, answerMode);
        savedInstanceState.putIntegerArrayList(answerTagsKey, answerTags);
        savedInstanceState.putIntegerArrayList(hiddenIndexesKey, hiddenIndexes);
        savedInstanceState.putBoolean(lockedKey, isLocked);
        savedInstanceState.putBoolean("isClickable", isClickable);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The trace covers only this method; populateWords runs later in the layout callback and
        // is not timed.
        Trace trace = PerformanceTracer.startTrace("ChooseArticleFragment");
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(answerModeKey))
                answerMode = savedInstanceState.getInt(answerModeKey);
            if (savedInstanceState.containsKey(answerTagsKey))
                answerTags = savedInstanceState.getIntegerArrayList(answerTagsKey);
            if (savedInstanceState.containsKey(hiddenIndexesKey))
                hiddenIndexes = savedInstanceState.getIntegerArrayList(hiddenIndexesKey);
            if (savedInstanceState.containsKey(lockedKey))
                isLocked = savedInstanceState.getBoolean(lockedKey);
            // Example: three saved hidden indexes and no help give 3; after help it is 1 whatever
            // the list holds.
            pendingIndex = isLocked ? 1 : hiddenIndexes.size();
            // Read without a containsKey check, so it falls back to false when the key is absent.
            isClickable = savedInstanceState.getBoolean("isClickable");
        }

        // Options are not built here but after the first layout pass, once the views have their
        // sizes.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so a later relayout does not build a second set of options.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Skips the build if the fragment has lost its activity, or the activity is
                // finishing, before layout completes.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    populateWords(view);

                    if (pendingIndex > 0 && titleView != null)
                        titleView.setVisibility(View.VISIBLE);
                }
            }
        });

        trace.stop();
    }

    private void openNextScreen() {
        // Both flags drop before the next screen starts, so no tap, drag or help can act while the
        // ending audio plays.
        isClickable = false;
        isPhraseDone = true;

        launchExample(circleGameId, mode, currentPair.getProgressID(), answerMode);
        // Plays the word's sound through the host activity and takes its duration, which
        // computeSoundDuration turns, with answerMode, into the delay for scheduleEndGame.
        long audioMs = ((wpActivity) activityRef.get()).playAudioWithDefault(mode, currentPair.getSoundID(), false, 500L).getDuration();
        scheduleEndGame(AppUtils.computeSoundDuration(getContext(), audioMs, null, answerMode));
    }

    /**
     * Flashes an option by stepping to full alpha and then to 35%; AnimatorSet.setDuration gives
     * each step 125 ms, so the flash lasts 250 ms.
     */
    private void flashView(final View view) {
        ObjectAnimator isoTransparentAnim = ObjectAnimator.ofFloat(view, "alpha", 0.35f);
        ObjectAnimator isoOpaqueAnim = ObjectAnimator.ofFloat(view, "alpha", 1.0f);

        AnimatorSet as = new AnimatorSet();
        as.playSequentially(isoOpaqueAnim, isoTransparentAnim);
        as.setInterpolator(new LinearInterpolator());
        as.setDuration(125);
        as.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (getActivity() != null)
                    view.setBackground(ContextCompat.getDrawable(getActivity(), app.resources.ResourceIds.wordNormal));
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Alpha is reset at the end because the last step leaves the view at 0.35; if the
                // activity is gone the view stays dimmed.
                if (getActivity() != null) {
                    view.setBackground(ContextCompat.getDrawable(getActivity(), app.resources.ResourceIds.wordNormal));
                    view.setAlpha(1);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        as.start();
    }

    /**
     * Same flash on a dragged copy's background, using the wrong-answer drawable and 100 ms per
     * step; only when it ends does animateReturnAndRemove send the copy to (x, y) and re-show
     * from, so the return never overlaps the flash.
     */
    private void flashAndFly(final View view, final View from, final View toRemove, final float x, final float y) {
        ObjectAnimator isoTransparentAnim = ObjectAnimator.ofFloat(view, "alpha", 0.35f);
        ObjectAnimator isoOpaqueAnim = ObjectAnimator.ofFloat(view, "alpha", 1.0f);

        AnimatorSet as = new AnimatorSet();
        as.playSequentially(isoOpaqueAnim, isoTransparentAnim);
        as.setInterpolator(new LinearInterpolator());
        as.setDuration(100);
        as.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (getActivity() != null)
                    view.setBackground(ContextCompat.getDrawable(getActivity(), app.resources.ResourceIds.wordWrong));
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (getActivity() != null)
                    view.setBackground(ContextCompat.getDrawable(getActivity(), app.resources.ResourceIds.wordNormal));
                view.setAlpha(1);

                animateReturnAndRemove(from, toRemove, x, y);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        as.start();
    }

    /**
     * The answer option, whose tag is the last index, is highlighted. Nothing happens before the
     * options are built.
     */
    private void highlightPendingWord() {
        if (wordFlow == null) {
            return;
        }

        View child = wordFlow.findViewWithTag(wordFlow.getChildCount() - 1);
        if (child != null) {
            showTutorialOnView(child, true);
        }
    }

    /**
     * Returns the offset getOffsetBetween gives from wordsContainer to the view, the coordinates
     * in which drag copies are placed. With centered, half the size is added: offset (30, 80) on a
     * 100×40 view gives (80, 100).
     */
    private int[] getScreenPosition(View view, boolean centered) {
        int[] parent = getOffsetBetween(wordsContainer, view);

        if (centered) {
            parent[0] += (view.getWidth() / 2);
            parent[1] += (view.getHeight() / 2);
        }

        return parent;

    }

    private void populateWords(View v) {
        // Returns without building if the fragment is detached, since option generation and text
        // sizing take a context.
        if (getContext() == null)
            return;
        List<View> items = new ArrayList<View>();

        ImageView speak = v.findViewById(app.resources.ViewIds.helpButton);

        new AlphaTouchListener(speak, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                // consumeFirstHint is checked last, so thanks to short-circuiting it is only
                // called when the round is still open, and a blocked tap never uses up the hint.
                if (!isClickable || isLocked || isPhraseDone || !consumeFirstHint(218))
                    return false;

                // Shows the correct prefix in the answer slot and locks the board so the drag
                // listeners ignore further touches.
                titleView.setVisibility(View.VISIBLE);

                isLocked = true;

                // a help reveal counts as 2 unless a mistake was already made
                if (answerMode != 0)
                    answerMode = 2;

                ((wpActivity) activityRef.get()).setAnswerStatus(1);

                // Result 2 reports the help reveal, beside -1 for a drag start and 1 for a correct
                // answer in the drag listener.
                notifyResult(code, 2);

                openNextScreen();

                return false;
            }
        });

        ImageViewer image = v.findViewById(app.resources.ViewIds.wordImage);
        image.showImageQuick(gameType != 10, mode, appId, currentPair.getImageID());

        TextView listening = v.findViewById(app.resources.ViewIds.promptText);
        listening.setText(currentPair.getNativeWord());

        wordsContainer = v.findViewById(app.resources.ViewIds.wordsContainer);
        bottomLayout = v.findViewById(app.resources.ViewIds.dropArea);

        titleView = v.findViewById(app.resources.ViewIds.answerText);
        // The slot shows the correct prefix with spaces removed, the same form that is added to
        // the options and that isWordMatch compares against.
        titleView.setText(currentPair.getLearnPrefix().replace(" ", ""));

        LinearLayout rootContentFrame = v.findViewById(app.resources.ViewIds.contentFrame);

        wordFlow = v.findViewById(app.resources.ViewIds.wordFlow);

        final OptionGenerator generator = new OptionGenerator(getContext(), mode, AppUtils.getLanguageId(getContext()), stageId);
        // Distractors are drawn for the correct prefix, which is then appended last; its index is
        // therefore terms.size() - 1, which highlightPendingWord finds as childCount - 1.
        final List<String> terms = generator.getRandomPrefixes(currentPair.getLearnPrefix(), 5);

        terms.add(currentPair.getLearnPrefix().replace(" ", ""));

        // One text size fitted across all terms is applied to the slot and to every option so they
        // all match.
        int likelySize = AppUtils.fitTextSize(getContext(), rootContentFrame, wordFlow, terms);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, likelySize);

        for (int i = 0; i < terms.size(); i++) {
            View content = inflater.inflate(app.resources.ResourceIdsMain.wordItem, null);

            TextView key = content.findViewById(app.resources.ViewIds.wordText);
            key.setTextSize(TypedValue.COMPLEX_UNIT_PX, likelySize);

            final String term = terms.get(i);
            key.setText(term);

            // The tag is the option's index in terms before shuffling; hiddenIndexes, answerTags
            // and highlightPendingWord all identify options by it.
            content.setTag(i);

            items.add(content);

            // Answered options keep their space in the flow, but their background view is hidden
            // and no drag listener is attached, so they cannot be answered again.
            if (hiddenIndexes.contains(i)) {
                View inner = content.findViewById(app.resources.ViewIds.wordBackground);
                inner.setVisibility(View.INVISIBLE);
            } else {
                attachDragListener(content);
            }
        }

        if (!items.isEmpty()) {
            // Shuffling the views rather than terms keeps each tag tied to its term while
            // randomising the display order.
            Collections.shuffle(items, new Random());
            for (View vw : items) {
                answerTags.add((int) vw.getTag());

                wordFlow.addView(vw);
            }
            items.clear();
        }

        // Highlights the correct option as a hint once the board is built.
        highlightPendingWord();
    }

    /**
     * Compares the option's text with the correct prefix, with spaces removed, ignoring case and
     * outer whitespace. A missing text view compares a fixed fallback string instead, and any
     * exception yields false.
     */
    private boolean isWordMatch(View option) {
        boolean matched = false;

        String key = currentPair.getLearnPrefix().replace(" ", "");

        try {
            TextView optionText = option.findViewById(app.resources.ViewIds.wordText);
            String optionStr = (optionText != null) ? optionText.getText().toString() : "2";

            matched = key.trim().equalsIgnoreCase(optionStr.trim());
        } catch (Exception ex) {
        }

        return matched;
    }

    /**
     * Both rectangles are shifted into screen coordinates so views in different parents can be
     * compared; Rect.intersect returns true when they overlap and also changes r1, which is local
     * here.
     */
    private boolean viewsOverlap(View view1, View view2) {
        Rect r1 = new Rect();
        int[] location1 = new int[2];
        view1.getDrawingRect(r1);
        view1.getLocationOnScreen(location1);
        r1.offset(location1[0], location1[1]);

        Rect r2 = new Rect();
        int[] location2 = new int[2];
        view2.getDrawingRect(r2);
        view2.getLocationOnScreen(location2);
        r2.offset(location2[0], location2[1]);

        return r1.intersect(r2);
    }

    /**
     * Each option gets its own listener instance, so the drag state below belongs to that option's
     * gesture and is replaced on each ACTION_DOWN.
     */
    private void attachDragListener(final View optionView) {
        optionView.setOnTouchListener(new View.OnTouchListener() {
            private int[] startPos;
            private View dragView;
            private View sourceView;
            private float offsetX = 0;
            private float offsetY = 0;
            // Pixel distance on each axis under which a release counts as a tap rather than a
            // drag.
            private final int slop = 25;

            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                // While locked or not clickable, every event is swallowed without effect because
                // the listener still returns true.
                if (!isLocked && isClickable) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (getActivity() != null) {

                                // The drag uses a new copy of the option item added to
                                // wordsContainer, so the option itself keeps its FlowLayout
                                // position.
                                this.dragView = inflater.inflate(app.resources.ResourceIdsMain.wordItem, null);

                                View imBackLetter = this.dragView.findViewById(app.resources.ViewIds.wordBackground);
                                imBackLetter.setBackground(ContextCompat.getDrawable(getActivity(), app.resources.ResourceIds.wordDragged));

                                TextView newTextBubble = dragView.findViewById(app.resources.ViewIds.wordText);
                                newTextBubble.setText(((TextView) v.findViewById(app.resources.ViewIds.wordText)).getText().toString());

                                // The copy starts exactly over the option, in wordsContainer
                                // coordinates.
                                this.startPos = getScreenPosition(v, false);

                                this.dragView.setX(startPos[0]);
                                this.dragView.setY(startPos[1]);

                                wordsContainer.addView(this.dragView);

                                if (this.dragView != null) {
                                    // The offset keeps the copy at a fixed distance from the
                                    // finger: start (40, 300) with a touch at raw (60, 320) gives
                                    // (-20, -20), so a move to raw (160, 420) puts the copy at
                                    // (140, 400).
                                    this.offsetX = startPos[0] - event.getRawX();
                                    this.offsetY = startPos[1] - event.getRawY();
                                }

                                // Only the option's background is hidden, leaving a gap in the
                                // flow while the copy is dragged.
                                sourceView = v.findViewById(app.resources.ViewIds.wordBackground);
                                sourceView.setVisibility(View.INVISIBLE);

                                // -1 marks a word being dragged
                                notifyResult(code, -1);
                            }

                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (sourceView != null) {
                                if (sourceView.getVisibility() != View.INVISIBLE)
                                    sourceView.setVisibility(View.INVISIBLE);
                            }
                            if (this.dragView != null) {
                                float x = event.getRawX() + this.offsetX;
                                float y = event.getRawY() + this.offsetY;

                                // A zero-duration animation moves the copy straight to the finger
                                // position.
                                this.dragView.animate()
                                        .x(x)
                                        .y(y)
                                        .setDuration(0)
                                        .start();
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // A release is sorted in order: near the start is a tap, overlapping
                            // bottomLayout is a drop, anything else sends the copy back. Example:
                            // start (100, 200) and the copy at (110, 215) means moves of 10 and
                            // 15, both under 25, so it is a tap.
                            int assignedNumber = (int) v.getTag();

                            // barely moved: treated as a tap on the word
                            if (Math.abs(dragView.getX() - startPos[0]) < slop && Math.abs(dragView.getY() - startPos[1]) < slop) {
                                if (isWordMatch(v)) {
                                    // The slot index passed on is the tapped view's tag.
                                    int chosenNumber = assignedNumber;

                                    // The target is titleView's centre minus half the option's
                                    // size, so the copy's centre meets the slot's: centre (300,
                                    // 50) with a 120×60 option gives (240, 20).
                                    int[] toPos = getScreenPosition(titleView, true);

                                    float center = v.getWidth() / 2.0f;
                                    float x = toPos[0] - center;

                                    center = v.getHeight() / 2.0f;
                                    float y = toPos[1] - center;

                                    // The answer is recorded before the animation, so the end
                                    // callback sees pendingIndex above 0, and state saved
                                    // mid-animation already marks this option hidden.
                                    pendingIndex++;
                                    hiddenIndexes.add(chosenNumber);
                                    sourceView.setVisibility(View.INVISIBLE);

                                    // Removing the listener stops a second answer from this
                                    // option; isClickable set to false below blocks the other
                                    // options.
                                    v.setOnTouchListener(null);

                                    animateFlyIntoSlot(sourceView, this.dragView, x, y, chosenNumber);

                                    notifyResult(code, 1);

                                    ((wpActivity) activityRef.get()).setAnswerStatus(1);

                                    isClickable = false;
                                } else {
                                    // Any wrong answer sets answerMode to 0. The help reveal then keeps
                                    // it at 0 rather than raising it to 2.
                                    answerMode = 0;

                                    ((wpActivity) activityRef.get()).setAnswerStatus(0);

                                    // A wrong tap removes the copy at once and flashes the
                                    // re-shown option instead of animating a return.
                                    wordsContainer.removeView(dragView);
                                    sourceView.setVisibility(View.VISIBLE);

                                    flashView(sourceView);

                                    highlightPendingWord();
                                }
                            } else if (viewsOverlap(bottomLayout, this.dragView)) {
                                // Drop on bottomLayout: a correct option takes the same path as a
                                // correct tap, with its background already hidden since
                                // ACTION_DOWN.
                                if (isWordMatch(v)) {
                                    int chosenNumber = assignedNumber;

                                    int[] toPos = getScreenPosition(titleView, true);

                                    float center = v.getWidth() / 2.0f;
                                    float x = toPos[0] - center;

                                    center = v.getHeight() / 2.0f;
                                    float y = toPos[1] - center;

                                    pendingIndex++;
                                    hiddenIndexes.add(chosenNumber);

                                    v.setOnTouchListener(null);

                                    animateFlyIntoSlot(sourceView, this.dragView, x, y, chosenNumber);

                                    notifyResult(code, 1);

                                    ((wpActivity) activityRef.get()).setAnswerStatus(1);

                                    isClickable = false;
                                } else {
                                    answerMode = 0;

                                    View inner = dragView.findViewById(app.resources.ViewIds.wordBackground);
                                    // A wrong drop flashes the copy with the wrong-answer
                                    // background, then flashAndFly returns it to startPos and
                                    // re-shows the option.
                                    flashAndFly(inner, this.sourceView, this.dragView, this.startPos[0], this.startPos[1]);

                                    highlightPendingWord();

                                    ((wpActivity) activityRef.get()).setAnswerStatus(0);
                                }
                            } else {
                                // Released away from bottomLayout: the copy slides back and the
                                // correct option is hinted again.
                                animateReturnAndRemove(this.sourceView, this.dragView, this.startPos[0], this.startPos[1]);

                                highlightPendingWord();
                            }

                            break;
                        case MotionEvent.ACTION_CANCEL:
                            // The system cancelled the drag: the copy flies back to its option.
                            if (this.dragView != null && this.sourceView != null && this.startPos != null)
                                animateReturnAndRemove(this.sourceView, this.dragView, this.startPos[0], this.startPos[1]);
                            break;
                    }
                }
                // Always consuming the event keeps the option receiving the rest of the gesture
                // after ACTION_DOWN.
                return true;
            }
        });
    }

    /**
     * Slides a copy from its current place to (x, y) over 250 ms, then re-shows the source
     * background and removes the copy.
     */
    private void animateReturnAndRemove(final View sourceView, final View draggedView, float x, float y) {
        // Without an activity nothing is animated, so the copy stays in wordsContainer and the
        // source stays hidden.
        if (getActivity() == null)
            return;

        View inner = draggedView.findViewById(app.resources.ViewIds.wordBackground);
        // Resets the copy's drawable so it travels back in the normal style rather than the
        // dragged or wrong-answer one.
        inner.setBackground(ContextCompat.getDrawable(getActivity(), app.resources.ResourceIds.wordNormal));

        AnimatorSet set = new AnimatorSet();

        ObjectAnimator animatorX = ObjectAnimator.ofFloat(draggedView, "translationX", draggedView.getX(), x);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(draggedView, "translationY", draggedView.getY(), y);

        set.playTogether(animatorX, animatorY);

        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.setDuration(250);

        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                sourceView.setVisibility(View.VISIBLE);

                wordsContainer.removeView(draggedView);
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
     * Moves the copy to (x, y) while shrinking it to 70% and fading it out over 250 ms; the copy
     * is left in wordsContainer at alpha 0.
     */
    private void animateFlyIntoSlot(final View sourceView, final View draggedView, float x, float y, final int slotIndex) {
        AnimatorSet set = new AnimatorSet();

        ObjectAnimator animatorX = ObjectAnimator.ofFloat(draggedView, "translationX", draggedView.getX(), x);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(draggedView, "translationY", draggedView.getY(), y);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(draggedView, "scaleX", 0.7f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(draggedView, "scaleY", 0.7f);
        ObjectAnimator fade = ObjectAnimator.ofFloat(draggedView, "alpha", 0.0f);

        set.playTogether(animatorX, animatorY, scaleX, scaleY, fade);

        set.setInterpolator(new AccelerateDecelerateInterpolator());

        set.setDuration(250);

        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Keeps the option's background hidden so the answered option shows as a gap.
                sourceView.setVisibility(View.INVISIBLE);

                // Only a real slot index with at least one recorded answer finishes the round,
                // showing the prefix in titleView and calling openNextScreen.
                if (slotIndex > -1) {
                    if (pendingIndex > 0) {
                        titleView.setVisibility(View.VISIBLE);

                        openNextScreen();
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
}
