/*
 * Runs a phrase-building exercise: the learner sees a native word and must place word tiles, in
 * order, to assemble its translation in the sentence view. buildWords makes one tile per separated
 * phrase word plus unique extra words, optionally shuffles them and records their order; each free
 * tile gets a touch listener that treats a short tap or a drop on the answer row as a choice. A
 * choice is right when the tile's index equals filledCount or its text matches words[filledCount];
 * right choices fly into the sentence and advance filledCount, wrong ones flash and set
 * currentPosition to 0. Placing the last word, the sound-button hint or an event-bus message
 * completes the phrase and calls openNextScreen. Tile order, used tiles, position and completion
 * are kept in the saved-instance Bundle and rebuilt after the first layout pass.
 */
package app.exercise;

import achievements.AlphaTouchListener;
import achievements.IntValueHolder;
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

import app.game.WordGameFragment;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import org.greenrobot.eventbus.Subscribe;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;
import com.google.firebase.perf.metrics.Trace;
import com.nex3z.flowlayout.FlowLayout;

import androidx.core.content.ContextCompat;

import tracing.PerformanceTracer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.greenrobot.eventbus.ThreadMode;

public class TranslatePhrasesFragment extends WordGameFragment {

    /**
     * Bundle keys under which onSaveInstanceState writes the exercise state and onViewCreated
     * reads it back, so the two must use the same keys.
     */
    public final String wordsKey = "translate_phrases_arg_1";
    public final String answersKey = "translate_phrases_arg_2";
    public final String positionKey = "translate_phrases_arg_3";
    public final String orderKey = "translate_phrases_arg_4";
    public final String usedKey = "translate_phrases_arg_5";
    public final String completeKey = "translate_phrases_arg_6";
    public final String savedWordsKey = "translate_phrases_arg_7";

    /**
     * Alpha reached during the wrong-choice flash; fullAlpha is where the flash starts and ends.
     */
    public final float dimAlpha = 0.35f;
    public final float fullAlpha = 1f;

    /**
     * Split words of the phrase in answer order; words[filledCount] is the word expected next.
     */
    public String[] words;
    /**
     * Passed to launchExample and computeSoundDuration: starts at 1, drops to 0 on any wrong
     * choice or an event-driven reveal, and becomes 2 when the hint is used before any mistake.
     */
    public int currentPosition = 1;
    /**
     * Number of words placed so far, which is also the index of the next expected word; it runs
     * from 0 up to words.length.
     */
    public int filledCount = 0;
    /**
     * Passed to the helper's comparisons; when true the sentence also joins words with no space
     * between them.
     */
    public Boolean ignoreCase = false;
    /**
     * Set once the phrase is revealed by hint or event; a restored true value makes filledCount
     * equal words.length.
     */
    public Boolean complete = false;

    public TextView sentenceView;
    public TextView nativeWordView;
    public TextView remainingCounter;

    public LinearLayout answerRow;
    public RelativeLayout phraseArea;
    public FlowLayout wordsFlow;

    /**
     * Source-list indexes of the tiles in the order they were added to wordsFlow, so a recreated
     * screen can lay them out the same way.
     */
    public java.util.ArrayList shuffledOrder;
    /**
     * Source-list indexes of tiles already placed; such tiles are rebuilt hidden and without a
     * touch listener.
     */
    public java.util.ArrayList usedIndexes;

    /**
     * Kept from onCreateView so tiles and drag clones can be inflated later.
     */
    public LayoutInflater inflater;
    public TranslatePhrasesLogic phraseHelper;
    /**
     * Only written to and read from the saved-instance Bundle in this class.
     */
    public java.util.ArrayList savedWords;

    /**
     * Becomes false when a saved word list is restored, so buildWords keeps the saved tile order
     * instead of shuffling.
     */
    public boolean freshStart = true;

    /**
     * Finishes the round: plays feedback 1, launches the example with the current position, plays
     * the pair's sound and schedules the end of the game after a delay derived from that sound's
     * length; does nothing once the activity reference is gone.
     */
    private void openNextScreen() {
        if (activityRef != null && activityRef.get() != null) {
            ((wpActivity) activityRef.get()).playFeedback(1);
            launchExample(circleGameId, appId, currentPair.getProgressID(), currentPosition);

            long rawLength = ((wpActivity) activityRef.get())
                    .playAudioWithDefault(mode, currentPair.getSoundID(), false, 500L)
                    .getDuration();
            scheduleEndGame(AppUtils.computeSoundDuration(getContext(), rawLength, null, currentPosition));
        }
    }

    /**
     * Flashes a tile after a wrong tap: the wrong-tile background shows while alpha goes to full
     * and then down to dimAlpha, and at the end the normal background and full alpha come back.
     */
    private void animateDim(final View target) {
        ObjectAnimator forward = ObjectAnimator.ofFloat(
                target,
                "alpha",
                dimAlpha
        );

        ObjectAnimator restore = ObjectAnimator.ofFloat(
                target,
                "alpha",
                fullAlpha
        );

        AnimatorSet set = new AnimatorSet();
        // Playing restore first makes the flash begin from full opacity whatever the tile's
        // current alpha.
        set.playSequentially(restore, forward);
        set.setInterpolator(new LinearInterpolator());
        // On an AnimatorSet this duration applies to each child, so the two steps take 125 ms
        // each, about 250 ms in all.
        set.setDuration(125);

        set.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(android.animation.Animator animation) {
                if (getActivity() != null) {
                    ((wpActivity) activityRef.get()).playFeedback(0);
                    target.setBackground(ContextCompat.getDrawable(getActivity(), ResourceIds.tileWrong));
                }
            }

            @Override public void onAnimationEnd(android.animation.Animator animation) {
                if (getActivity() != null) {
                    target.setBackground(ContextCompat.getDrawable(getActivity(), ResourceIds.tileNormal));
                }
                // Reset outside the activity check so the tile does not stay dimmed when the
                // activity is gone.
                target.setAlpha(fullAlpha);
            }

            @Override public void onAnimationCancel(android.animation.Animator animation) { }
            @Override public void onAnimationRepeat(android.animation.Animator animation) { }
        });
        set.start();
    }

    /**
     * Same flash as animateDim but 100 ms per step and on the dragged clone's background; when it
     * ends, and the activity still exists, animateReturn flies the clone back to startX/startY and
     * shows the hidden tile again.
     */
    private void animateBack(final View source,
                             final View destination,
                             final View flyingView,
                             final float startX,
                             final float startY) {

        ObjectAnimator forward = ObjectAnimator.ofFloat(
                source,
                "alpha",
                dimAlpha
        );

        ObjectAnimator restore = ObjectAnimator.ofFloat(
                source,
                "alpha",
                fullAlpha
        );

        AnimatorSet set = new AnimatorSet();
        set.playSequentially(restore, forward);
        set.setInterpolator(new LinearInterpolator());
        set.setDuration(100);

        set.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(android.animation.Animator animation) {
                if (getActivity() != null) {
                    ((wpActivity) activityRef.get()).playFeedback(0);
                    source.setBackground(ContextCompat.getDrawable(getActivity(), ResourceIds.tileWrong));
                }
            }

            @Override public void onAnimationEnd(android.animation.Animator animation) {
                if (getActivity() != null) {
                    source.setBackground(ContextCompat.getDrawable(getActivity(), ResourceIds.tileNormal));
                    source.setAlpha(fullAlpha);
                    animateReturn(destination, flyingView, startX, startY);
                }
            }

            @Override public void onAnimationCancel(android.animation.Animator animation) { }
            @Override public void onAnimationRepeat(android.animation.Animator animation) { }
        });
        set.start();
    }

    /**
     * Reveals the whole phrase when the event bus reports value 1 while resumePending is set;
     * clearing resumePending first keeps a repeated event from finishing the round twice. Unlike
     * the hint path, the position becomes 0 here.
     */
    private void onPhraseReceived() {
        if (resumePending) {
            resumePending = false;
            sentenceView.setText(currentPhrase());
            complete = true;
            currentPosition = 0;
            closeTutorial(currentPosition);
            // The counter then shows 0.
            filledCount = words.length;
            refreshCounter();
            openNextScreen();
        }
    }

    /**
     * Points the tutorial at the tile whose tag equals filledCount, that is the tile built from
     * source index filledCount; game types 11 and 14 get no pointer, and nothing shows if no tile
     * carries that tag.
     */
    private void highlightNext() {
        if (gameType == 11 || gameType == 14) {
            return;
        }

        if (wordsFlow != null) {
            View next = wordsFlow.findViewWithTag(filledCount);
            if (next != null) {
                showTutorialWithTarget(next, nativeWordView, true);
            }
        }
    }

    /**
     * Returns the anchor's x/y offset from phraseArea, where drag clones live, so positions share
     * one coordinate space; with centered, half the size is added, e.g. offset (40, 100) on an
     * 80×30 view gives (80, 115).
     */
    private int[] locationOf(View anchor, boolean centered) {
        int[] result = getOffsetBetween(phraseArea, anchor);
        if (centered) {
            result[0] += anchor.getWidth() / 2;
            result[1] += anchor.getHeight() / 2;
        }
        return result;
    }

    /**
     * Builds the tile area and wires the sound-button hint. Tiles come from the phrase's separated
     * words followed by extra words not already present, all with one fitted font size. When
     * shuffle is false and an order was saved, tiles are created in that order; otherwise in list
     * order, then shuffled if shuffle is true.
     */
    private void buildWords(View root, boolean shuffle) {
        ImageView btnSound = root.findViewById(ViewIds.soundButton);

        // Game types 11 and 14 hide the sound button, so the hint is unavailable there.
        if (gameType == 11 || gameType == 14) {
            btnSound.setVisibility(View.GONE);
        } else {
            new AlphaTouchListener(btnSound, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View touchedView) {
                    // The hint works only while resumePending is set, the phrase is not complete
                    // and words remain, and only if consumeSecondHint(309) succeeds.
                    if (resumePending && !complete) {
                        if (words.length - filledCount > 0) {
                            if (consumeSecondHint(309)) {
                                sentenceView.setText(currentPhrase());
                                complete = true;
                                // A position already at 0 after a mistake stays 0; a still-perfect
                                // 1 becomes 2.
                                currentPosition = currentPosition != 0 ? 2 : currentPosition;
                                closeTutorial(2);
                                filledCount = words.length;
                                refreshCounter();
                                openNextScreen();
                            }
                        }
                    }
                    return false;
                }
            });
        }

        phraseArea = root.findViewById(ViewIds.phraseArea);
        answerRow = root.findViewById(ViewIds.answerRow);
        sentenceView = root.findViewById(ViewIds.phraseText);

        if (currentPair != null) {
            sentenceView.setTag("correct_" + currentPair.getProgressID());
        }
        remainingCounter = root.findViewById(ViewIds.remainingCount);
        nativeWordView = root.findViewById(ViewIds.nativeWordText);
        // currentPair is set here because onViewCreated builds the tiles only when a pair exists.
        nativeWordView.setText(currentPair.getNativeWord());

        LinearLayout topRow = root.findViewById(ViewIds.topRow);
        wordsFlow = root.findViewById(ViewIds.wordsFlow);

        words = phraseHelper.fillSplitWords(currentPair);
        ArrayList<String> source = phraseHelper.getAllSeparatedWords(words, ignoreCase);

        if (source != null && source.size() > 0) {
            ArrayList<String> extra = phraseHelper.getAllAdditionalWords(words, gameType, ignoreCase);
            // Duplicate extra words are dropped, and addMissingWords then skips any that equal a
            // phrase tile, so each extra text appears once.
            ArrayList<String> extrasUnique = uniqueWords(extra);
            addMissingWords(source, extrasUnique);

            int fontSize = AppUtils.fitTextSize(getActivity(), topRow, wordsFlow, source);
            java.util.ArrayList<View> pieces = new java.util.ArrayList<>();

            for (int index = 0; index < source.size(); index++) {
                View item = inflater.inflate(ResourceIdsMain.wordTile, null);
                TextView label = item.findViewById(ViewIds.tileText);
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

                // a restored layout keeps the previous tile order
                int mapped = (!shuffle && !shuffledOrder.isEmpty())
                        ? (Integer) shuffledOrder.get(index)
                        : index;

                // Saved indexes beyond the current list are skipped and get no tile.
                if (source.size() > mapped) {
                    label.setText(source.get(mapped));
                    // The tag is the source index; touch handling compares it to filledCount and
                    // highlightNext finds tiles by it.
                    item.setTag(mapped);
                    pieces.add(item);

                    if (usedIndexes.contains(mapped)) {
                        // Hiding only the background keeps the tile's slot in the flow, so the
                        // other tiles do not shift.
                        item.findViewById(ViewIds.tileBackground).setVisibility(View.INVISIBLE);
                    } else {
                        attachDragListener(item);
                    }
                }
            }

            if (shuffle) {
                // Shuffles the views, not the words, so each tile keeps its source-index tag.
                Collections.shuffle(pieces, new Random());
            }

            // Order is recorded from the tags, e.g. tiles shuffled to source indexes 2, 0, 1 add
            // [2, 0, 1].
            for (View piece : pieces) {
                shuffledOrder.add((Integer) piece.getTag());
                wordsFlow.addView(piece);
            }
            pieces.clear();
        }

        // Run after the tiles exist so highlightNext can find the next tile by its tag.
        refreshCounter();
        highlightNext();
    }

    /**
     * Accepts a tile whose text matches the expected word even when its index differs, so a
     * repeated word can be placed from either of its tiles.
     */
    private boolean isAnswered(View draggedWord) {
        boolean isCorrect = false;
        TextView label = draggedWord.findViewById(ViewIds.tileText);
        if (label != null) {
            String wordText = label.getText().toString();
            String expected = words[filledCount];
            isCorrect = phraseHelper.isSameTranslation(wordText, expected, ignoreCase);
        }
        return isCorrect;
    }

    /**
     * Moves both drawing rects to screen coordinates before testing overlap; Rect.intersect also
     * shrinks firstBounds, which is only a local here.
     */
    private boolean isOverlapping(View first, View second) {
        Rect firstBounds = new Rect();
        int[] firstOrigin = new int[2];
        first.getDrawingRect(firstBounds);
        first.getLocationOnScreen(firstOrigin);
        firstBounds.offset(firstOrigin[0], firstOrigin[1]);

        Rect secondBounds = new Rect();
        int[] secondOrigin = new int[2];
        second.getDrawingRect(secondBounds);
        second.getLocationOnScreen(secondOrigin);
        secondBounds.offset(secondOrigin[0], secondOrigin[1]);

        return firstBounds.intersect(secondBounds);
    }

    /**
     * Full target phrase, or an empty string when there is no pair.
     */
    private String currentPhrase() {
        return currentPair == null ? "" : currentPair.getLearnWord();
    }

    /**
     * Handles tap and drag for one free tile: touch-down puts a clone with the dragged background
     * over the tile in phraseArea and hides the tile, moves drag the clone, and release decides
     * between a right choice, a wrong choice or a plain return. Every event is consumed, and once
     * all words are filled events are ignored.
     */
    private void attachDragListener(View wordTile) {
        wordTile.setOnTouchListener(new View.OnTouchListener() {
            // Pixel distance under which a release counts as a tap; both axes must stay under it.
            private final int threshold = 25;
            private float touchDeltaX = 0, touchDeltaY = 0;

            private View draggedClone;
            private View sourceTile;

            // Tile's top-left in phraseArea coordinates at touch-down, where the clone starts and
            // returns to.
            private int[] home;

            @Override
            public boolean onTouch(View touchedView, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        if (filledCount > words.length - 1) {
                            return true;
                        }

                        draggedClone = inflater.inflate(ResourceIdsMain.wordTile, null);
                        draggedClone
                                .findViewById(ViewIds.tileBackground)
                                .setBackground(ContextCompat.getDrawable(getActivity(), ResourceIds.tileDragged));

                        TextView copySource = touchedView.findViewById(ViewIds.tileText);
                        TextView copyClone = draggedClone.findViewById(ViewIds.tileText);
                        copyClone.setText(copySource.getText().toString());

                        // Uncentered, so the clone's top-left lands exactly on the tile's.
                        home = locationOf(touchedView, false);

                        draggedClone.setX(home[0]);
                        draggedClone.setY(home[1]);

                        phraseArea.addView(draggedClone);

                        if (draggedClone != null) {
                            // Offset between clone origin and finger, so the clone keeps the same
                            // grip while moving; e.g. home x 120 with raw x 150 gives -30, and a
                            // later raw x 200 puts the clone at 170.
                            touchDeltaX = (float) home[0] - motionEvent.getRawX();
                            touchDeltaY = (float) home[1] - motionEvent.getRawY();
                        }

                        sourceTile = touchedView.findViewById(ViewIds.tileBackground);
                        sourceTile.setVisibility(View.INVISIBLE);

                        // Any shown tutorial pointer is dismissed once a drag starts.
                        closeTutorial(-1);
                    }
                    break;

                    case MotionEvent.ACTION_MOVE: {
                        if (filledCount > words.length - 1) {
                            return true;
                        }

                        // Re-hides the tile in case it became visible after touch-down.
                        if (sourceTile != null && sourceTile.getVisibility() != View.INVISIBLE) {
                            sourceTile.setVisibility(View.INVISIBLE);
                        }

                        if (draggedClone != null) {
                            float x = motionEvent.getRawX() + touchDeltaX;
                            float y = motionEvent.getRawY() + touchDeltaY;
                            // Zero duration moves the clone at once on each move event.
                            draggedClone.animate().x(x).y(y).setDuration(0).start();
                        }
                    }
                    break;

                    case MotionEvent.ACTION_UP: {
                        if (filledCount > words.length - 1) {
                            return true;
                        }

                        int tileIndex = (int) touchedView.getTag();

                        // a tap without dragging counts as choosing the tile
                        if ((Math.abs(draggedClone.getX() - home[0]) < threshold) && (Math.abs(draggedClone.getY() - home[1]) < threshold)) {
                            if (filledCount == tileIndex || isAnswered(touchedView)) {
                                // This always equals filledCount before the increment: a matching
                                // tile index is that same value, otherwise filledCount is chosen.
                                // It is captured first because animateIntoSlot appends
                                // words[effectiveIndex] later.
                                int effectiveIndex = filledCount != tileIndex ? filledCount : tileIndex;

                                int[] targetPoint = locationOf(sentenceView, true);
                                // Centres the tile on the sentence view's centre, e.g. centre
                                // (300, 80) and a 100×40 tile give (250, 60).
                                float finalX = (float) targetPoint[0] - (float) touchedView.getWidth() / 2;
                                float finalY = (float) targetPoint[1] - (float) touchedView.getHeight() / 2;

                                // Counted and marked used right away, before the animation ends,
                                // so further touches already expect the next word.
                                filledCount++;
                                usedIndexes.add(tileIndex);

                                sourceTile.setVisibility(View.INVISIBLE);
                                touchedView.setOnTouchListener(null);

                                animateIntoSlot(sourceTile, draggedClone, finalX, finalY, effectiveIndex);
                                closeTutorial(1);
                            } else {
                                // A wrong choice costs the perfect position.
                                currentPosition = 0;
                                // On a tap the clone has barely moved, so it is removed at once
                                // instead of flown back.
                                phraseArea.removeView(draggedClone);
                                sourceTile.setVisibility(View.VISIBLE);
                                animateDim(sourceTile);
                                highlightNext();
                            }

                        } else if (isOverlapping(answerRow, draggedClone)) {
                            // Dropped on the answer row: the same acceptance test and placement as
                            // a tap.
                            if (filledCount == tileIndex || isAnswered(touchedView)) {
                                int effectiveIndex = filledCount != tileIndex ? filledCount : tileIndex;

                                int[] targetPoint = locationOf(sentenceView, true);
                                float finalX = (float) targetPoint[0] - (float) touchedView.getWidth() / 2;
                                float finalY = (float) targetPoint[1] - (float) touchedView.getHeight() / 2;

                                filledCount++;
                                usedIndexes.add(tileIndex);

                                touchedView.setOnTouchListener(null);
                                animateIntoSlot(sourceTile, draggedClone, finalX, finalY, effectiveIndex);
                                closeTutorial(1);
                            } else {
                                currentPosition = 0;
                                View flyingIcon = draggedClone.findViewById(ViewIds.tileBackground);
                                // Flashes the clone's background, then flies the clone home.
                                animateBack(flyingIcon, sourceTile, draggedClone, home[0], home[1]);
                                highlightNext();
                            }
                        } else {
                            // Dropped elsewhere: the clone returns with no penalty or feedback.
                            animateReturn(sourceTile, draggedClone, home[0], home[1]);
                            highlightNext();
                        }
                    }
                    break;

                    case MotionEvent.ACTION_CANCEL: {
                        if (filledCount > words.length - 1) {
                            return true;
                        }

                        // A system cancel sends the clone home and shows the tile again.
                        if (draggedClone != null && sourceTile != null) {
                            animateReturn(sourceTile, draggedClone, home[0], home[1]);
                        }
                    }
                    break;

                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Flies the clone back to (destX, destY) in 250 ms with the normal background, then shows the
     * original tile and removes the clone from phraseArea.
     */
    private void animateReturn(final View originalView, final View floatingView, float destX, float destY) {
        floatingView
                .findViewById(ViewIds.tileBackground)
                .setBackground(ContextCompat.getDrawable(getActivity(), ResourceIds.tileNormal));

        AnimatorSet reset = new AnimatorSet();

        reset.playTogether(
                ObjectAnimator.ofFloat(floatingView, "translationX", floatingView.getX(), destX),
                ObjectAnimator.ofFloat(floatingView, "translationY", floatingView.getY(), destY)
        );
        reset.setInterpolator(new AccelerateDecelerateInterpolator());
        reset.setDuration(250);

        reset.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationEnd(android.animation.Animator arg0) {
                originalView.setVisibility(View.VISIBLE);
                phraseArea.removeView(floatingView);
            }

            @Override public void onAnimationCancel(android.animation.Animator arg0) { }
            @Override public void onAnimationRepeat(android.animation.Animator arg0) { }
            @Override public void onAnimationStart(android.animation.Animator arg0) { }
        });

        reset.start();
    }

    private void animateIntoSlot(final View original,
                                 final View floating,
                                 float destX,
                                 float destY,
                                 final int answerIndex) {
        AnimatorSet reset = new AnimatorSet();

        reset.playTogether(
                ObjectAnimator.ofFloat(floating, "translationX", floating.getX(), destX),
                ObjectAnimator.ofFloat(floating, "translationY", floating.getY(), destY),
                ObjectAnimator.ofFloat(floating, "scaleX", 0.7f),
                ObjectAnimator.ofFloat(floating, "scaleY", 0.7f),
                ObjectAnimator.ofFloat(floating, "alpha", 0f)
        );
        reset.setInterpolator(new AccelerateDecelerateInterpolator());
        reset.setDuration(250);

        reset.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationEnd(android.animation.Animator arg0) {
                original.setVisibility(View.INVISIBLE);

                // A negative index skips the sentence and counter update.
                if (answerIndex > -1) {
                    if (answerIndex == words.length - 1) {
                        sentenceView.setText(currentPhrase());
                        openNextScreen();
                    } else {
                        String value = sentenceView.getText().toString() +
                                (ignoreCase ? "" : " ") +
                                words[answerIndex];
                        sentenceView.setText(value);
                    }
                    refreshCounter();
                }
            }

            @Override public void onAnimationCancel(android.animation.Animator arg0) { }
            @Override public void onAnimationRepeat(android.animation.Animator arg0) { }
            @Override public void onAnimationStart(android.animation.Animator arg0) { }
        });

        reset.start();
    }

    /**
     * Appends in place each candidate not already in target, keeping target's order, e.g. [a, b]
     * with candidates [b, c] becomes [a, b, c].
     */
    public final void addMissingWords(ArrayList<String> target, ArrayList<String> candidates) {
        for (String word : candidates) {
            if (!target.contains(word)) {
                target.add(word);
            }
        }
    }

    /**
     * Shows the words left, e.g. 5 words with 2 placed shows 3; skipped until both the view and
     * words exist.
     */
    public final void refreshCounter() {
        if (remainingCounter != null && words != null) {
            remainingCounter.setText(String.valueOf(words.length - filledCount));
        }
    }

    /**
     * Returns a new list without duplicates, keeping first occurrences in order, e.g. [x, y, x]
     * gives [x, y]; null or empty input gives an empty list.
     */
    public final ArrayList<String> uniqueWords(ArrayList<String> values) {
        ArrayList<String> result = new ArrayList<>();
        if (values != null && values.size() > 0) {
            for (String item : values) {
                if (!result.contains(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    // ==== LIFECYCLE ====

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View screen = inflater.inflate(ResourceIdsMain.fragmentTranslatePhrases, container, false);
        this.inflater = inflater;

        // Created before any restore, so on a fresh start buildWords finds them empty.
        shuffledOrder = new java.util.ArrayList();
        usedIndexes = new java.util.ArrayList();
        phraseHelper = new TranslatePhrasesLogic(getActivity());

        // Mirrors the layout for right-to-left learning languages.
        if (AppUtils.isRtlLanguage(getActivity(), AppUtils.getLanguageId(getActivity()))) {
            screen.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        return screen;
    }

    /**
     * Delivered on the main thread because it updates views; only value 1 triggers the reveal.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IntValueHolder message) {
        if (message != null && message.getValue() == 1) {
            onPhraseReceived();
        }
    }

    /**
     * Logs the screen view and routes the back key to the end-game dialog.
     */
    @Override
    public void onResume() {
        super.onResume();
        ScreenTracker screenTracker = new ScreenTracker();
        screenTracker.logScreenView(getActivity(), "screen_phrases_translate");

        if (getView() != null) {
            // The root view needs focus to receive key events.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acts on key release only and consumes it, so back does not also leave the
                    // screen.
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
     * Saves what is needed to rebuild the same board: words, flags, position, tile order, used
     * tiles and savedWords.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray(wordsKey, words);
        outState.putBoolean(answersKey, ignoreCase);
        outState.putInt(positionKey, currentPosition);
        outState.putIntegerArrayList(orderKey, shuffledOrder);
        outState.putIntegerArrayList(usedKey, usedIndexes);
        outState.putBoolean(completeKey, complete);
        outState.putStringArrayList(savedWordsKey, savedWords);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Trace trace = PerformanceTracer.startTrace("TranslatePhrasesFragment");
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(wordsKey)) {
                // Only a saved word list counts as a restore and turns shuffling off.
                freshStart = false;
                words = savedInstanceState.getStringArray(wordsKey);
            }
            if (savedInstanceState.containsKey(answersKey))
                ignoreCase = savedInstanceState.getBoolean(answersKey);
            if (savedInstanceState.containsKey(positionKey))
                currentPosition = savedInstanceState.getInt(positionKey);
            if (savedInstanceState.containsKey(orderKey))
                shuffledOrder = savedInstanceState.getIntegerArrayList(orderKey);
            if (savedInstanceState.containsKey(usedKey))
                usedIndexes = savedInstanceState.getIntegerArrayList(usedKey);
            if (savedInstanceState.containsKey(completeKey))
                complete = savedInstanceState.getBoolean(completeKey);
            if (savedInstanceState.containsKey(savedWordsKey))
                savedWords = savedInstanceState.getStringArrayList(savedWordsKey);

            // Rebuilds the placed count: all words when complete, else one per used tile.
            filledCount = complete ? words.length : usedIndexes.size();
        }

        if (currentPair != null) {
            // Building waits for the first layout so views have measured sizes for fitting text
            // and locating tiles.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so the build runs only once.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        buildWords(view, freshStart);

                        if (words != null && words.length > 0 && filledCount > 0) {
                            String prefix = ignoreCase ? "" : " ";
                            String assembled = "";
                            for (int i = 0; i < filledCount; i++) {
                                assembled += prefix + words[i];
                            }

                            if (sentenceView != null)
                                sentenceView.setText(assembled);
                        }
                    }
                }
            });

            TextView formalityLabel = view.findViewById(ViewIds.formalityLabel);

            String prefixText = "(";
            String suffixText = ")";
            // State 0 shows the formal label, any other value the informal one, wrapped in
            // parentheses.
            String stateText = currentPair.getFormalInformalState() == 0 ?
                    getString(ResourceIds2.formal) :
                    getString(ResourceIds2.informal);
            String finalText = prefixText + stateText + suffixText;

            formalityLabel.setText(finalText);
        }

        // Ends the performance trace started at the top of this method.
        trace.stop();
    }

}
