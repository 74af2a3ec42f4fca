/*
 * Runs a phrase-completion matching exercise: phrase beginnings sit in a top flow and endings in a
 * bottom flow, and the user taps or drags an ending onto a beginning. Every item view is tagged
 * with its phrase word id, while topIds and bottomIds queue indices into phrases that are not yet
 * shown. The first layout pass measures both flows and fills each with up to four items; after
 * that, consumeMatch judges each selected pair. A correct pair runs animateToPosition, whose
 * result fade calls shuffleLayout, applyPair and clearEmptyColumns to refill the slots. A wrong
 * pair runs revealItem or moveAnimatedItem, which flash feedback and record ids in matchedIds, and
 * onSaveInstanceState stores the queues and slot orders so onViewCreated can rebuild them.
 */
package app.exercise;

import achievements.AlphaTouchListener;
import achievements.RemoteConfigReader;
import achievements.ScreenTracker;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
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
import app.games.model.DragDropPair;
import app.model2.PhrasesDragItemSerializable;
import app.resources.BoolIds;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;
import com.google.firebase.perf.metrics.Trace;
import com.nex3z.flowlayout.FlowLayout;

import tracing.PerformanceTracer;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

public class CompletePhraseFragment extends WordGameFragment {
    /**
     * Bundle keys used by onSaveInstanceState and read back in onViewCreated, one key for each
     * saved field.
     */
    private final String topIdsKey = "complete_phrases_arg_1", bottomIdsKey = "complete_phrases_arg_2", phrasesKey = "complete_phrases_arg_3",
            topOrderKey = "complete_phrases_arg_4", bottomOrderKey = "complete_phrases_arg_5", errorCountKey = "complete_phrases_arg_6",
            matchedIdsKey = "complete_phrases_arg_7", usedPhrasesKey = "complete_phrases_arg_8";

    /**
     * rtl comes from the stored language id in onCreateView. restored becomes true in
     * onViewCreated only when the saved bundle holds topIdsKey, and it decides whether setupViews
     * builds fresh queues or rebuilds the saved slot orders.
     */
    private boolean rtl, restored;

    /**
     * state starts at 1. The hint sets it to 2 unless it is already 0, wrong-answer paths can set
     * it to 0, and animateToPosition passes it to launchExample and then resets it to 1. The
     * background fields hold drawable resource ids that onCreateView picks by rtl.
     */
    private int bottomItemLayout, topItemLayout, state = 1, topBackground, bottomBackground, selectedTopBackground, selectedBottomBackground,
            feedbackTopBackground, feedbackBottomBackground;

    private LayoutInflater inflater;
    /**
     * Supplies the shuffled index order for the bottom queue and turns every item text into a
     * spannable.
     */
    private IdPicker formatter;
    private RelativeLayout container;
    private Context context;
    private FlowLayout topFlow, bottomFlow;
    /**
     * topIds and bottomIds hold indices into phrases, not word ids, for items waiting to be shown,
     * and each item placed in a flow removes its index. matchedIds holds word ids that already
     * received wrong-answer feedback.
     */
    private ArrayList<Integer> topIds, bottomIds, matchedIds;
    private ArrayList<DragDropPair> phrases;
    /**
     * Word ids of each flow child in child order, with -1 for a hidden slot, rebuilt by the
     * snapshot methods before use or saving.
     */
    private ArrayList<Integer> bottomOrder, topOrder;

    //variables that help in game
    private ArrayList usedPhrases;
    /**
     * itemWidth and itemHeight are measured from the top flow and bottomItemWidth from the bottom
     * flow. The selected ids are word ids, and -1 means no selection on that side.
     */
    private int errorCount = 0, itemWidth, bottomItemWidth, itemHeight, selectedTopId, selectedBottomId;
    /**
     * Number of items each column shows at once; the check loops in applyPair read the first
     * matchCount entries of both slot orders.
     */
    private final int matchCount = 4;
    /**
     * Set by the hint so the click it triggers skips selectTopItem, which would otherwise toggle
     * the preselected top id off. Every top click clears it.
     */
    private boolean pendingClick;

    /**
     * Put in front of every item text; it stays empty unless rtl is set.
     */
    private String textPrefix = "";

    /**
     * -1 marks both sides as unselected before any touch.
     */
    public CompletePhraseFragment() {
        selectedTopId = -1;
        selectedBottomId = -1;
        restored = false;
        pendingClick = false;
    }

    /**
     * Finds the first visible top item that has a visible bottom item with the same tag, and
     * passes both to showTutorialWithTarget. The bottom reference is cleared on every mismatch, so a pair
     * survives only when the inner loop breaks on a match.
     */
    private void selectMatchingPair() {
        // Nothing happens unless both flows exist and have children, and every child must carry an
        // int tag for the casts below.
        if (topFlow != null && topFlow.getChildCount() > 0 &&
                bottomFlow != null && bottomFlow.getChildCount() > 0) {
            View matchedTop = null, matchedBottom = null;
            for (int index = 0; index < topFlow.getChildCount(); index++) {
                matchedTop = topFlow.getChildAt(index);
                if (matchedTop.getVisibility() == View.VISIBLE) {
                    int topTag = (int) matchedTop.getTag();

                    for (int b = 0; b < bottomFlow.getChildCount(); b++) {
                        matchedBottom = bottomFlow.getChildAt(b);
                        if (matchedBottom.getVisibility() == View.VISIBLE) {
                            int bottomTag = (int) matchedBottom.getTag();
                            if (topTag != bottomTag) {
                                matchedBottom = null;
                            } else {
                                break;
                            }
                        }
                    }
                    // The outer scan stops at the first visible top item that kept a bottom
                    // partner.
                    if (matchedTop != null && matchedBottom != null) {
                        break;
                    }
                }
            }
            if (matchedTop != null && matchedBottom != null) {
                // The bottom item is passed first and the top item second, with true as the last
                // argument.
                showTutorialWithTarget(matchedBottom, matchedTop, true);
            }
        }
    }

    private void setupViews(View view) {
        // Built from two language ids, the current one and the stored one.
        formatter = new IdPicker(getActivity(), AppUtils.getLanguageId(getActivity()), AppUtils.getStoredLanguageId(getActivity()));

        // A fresh start queues 0..n-1 for both columns and marks every phrase's final string as
        // unused. The top queue keeps natural order and the bottom queue takes the shuffled order;
        // for example, with 3 phrases and shuffledIndices returning [2,0,1], topIds is [0,1,2] and
        // bottomIds is [2,0,1].
        if (!restored) {
            usedPhrases = new ArrayList();
            if (!phrases.isEmpty()) {
                topIds = new ArrayList<Integer>();
                bottomIds = new ArrayList<Integer>();
                for (int index = 0; index < phrases.size(); index++) {
                    topIds.add(index);
                    bottomIds.add(index);
                    usedPhrases.add(phrases.get(index).getFinalString());
                }

                ArrayList<Integer> shuffledIds = formatter.shuffledIndices(topIds.size());
                int listSize = shuffledIds.size();

                // The size check keeps reads in range if the shuffled list is shorter, and any
                // extra slot keeps its own index.
                for (int index = 0; index < bottomIds.size(); index++) {
                    if (listSize > index) {
                        bottomIds.set(index, shuffledIds.get(index));
                    }
                }
            }
        }

        //assign reference to the container view
        container = view.findViewById(ViewIds.gameContainer);

        final ImageView hintButton = view.findViewById(ViewIds.hintButton);
        new AlphaTouchListener(hintButton, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                // The hint acts only when consumeSecondHint(306) returns true.
                if (consumeSecondHint(306)) {
                    pendingClick = true;
                    // A state of 0, set by wrong answers, is kept; any other state becomes 2, and
                    // in that state scheduleTimer adds timings[3] to the end delay.
                    if (state != 0) {
                        state = 2;
                    }
                    closeTutorial(2);
                    // Picks a valid visible pair and clicks its top item, which goes straight to
                    // consumeMatch because pendingClick is set.
                    autoSelectRandomPair();

                    // The button stays disabled for 500 ms, then is re-enabled and the tutorial
                    // pointer moves to a pair that remains.
                    hintButton.setEnabled(false);
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hintButton.setEnabled(true);
                            selectMatchingPair();
                        }
                    }, 500);
                }
                return false;
            }
        });

        //assign reference to top flow container
        topFlow = view.findViewById(ViewIds.topFlowLayout);
        // Item sizes are only known after measurement, so filling waits for the first global
        // layout, and the listener removes itself so it runs once.
        topFlow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                topFlow.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                //measure view with 4 items in column
                itemWidth = topFlow.getMeasuredWidth();
                // Dividing by 4.2 instead of 4 leaves slack below four rows; for example, an 840
                // px flow gives 200 px items, so four rows use 800 px.
                itemHeight = (int) (topFlow.getMeasuredHeight() / 4.2f);

                if (phrases == null || phrases.isEmpty())
                    return;

                // A restore rebuilds the top column from saved word ids. findItem(-1) yields a
                // placeholder that addTopItem adds hidden, which keeps slot positions, and an id
                // findItem cannot resolve is skipped.
                if (restored && topOrder != null) {
                    for (int index = 0; index < topOrder.size(); index++) {
                        DragDropPair item = findItem(topOrder.get(index));
                        if (item != null)
                            addTopItem(item);
                    }
                } else if (topIds.isEmpty()) {
                    return;
                } else {
                    try {
                        // Shows up to four queued top phrases; for example, with 6 phrases,
                        // topIds[0..3] are placed and 2 indices stay queued. Any exception is
                        // swallowed, so the column keeps whatever was added before it.
                        int max = Math.min(matchCount, phrases.size());

                        ArrayList<Integer> tmpList = new ArrayList<>();
                        for (int i = 0; i < max; i++) {
                            addTopItem(phrases.get(topIds.get(i)));
                            tmpList.add(topIds.get(i));
                        }

                        if (tmpList.size() > 0) {
                            // Passing an Integer selects remove(Object), so the index value is
                            // removed, not the element at that position.
                            for (Integer id : tmpList) {
                                topIds.remove(id);
                            }
                            tmpList.clear();
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        });

        //assign reference to bottom flow container
        bottomFlow = view.findViewById(ViewIds.bottomFlowLayout);
        bottomFlow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    bottomFlow.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Bottom items take the full width only when the resource flag is set and the game mode
                    // is 2. Otherwise they take half the width.
                    if (context.getResources().getBoolean(BoolIds.fullWidthBottomItems) && mode == 2) {
                        // Full-width bottom items span the whole flow; otherwise two fit per row.
                        bottomItemWidth = bottomFlow.getMeasuredWidth();
                    } else {
                        bottomItemWidth = bottomFlow.getMeasuredWidth() / 2;
                    }

                    if (phrases != null) {
                        if (restored && bottomOrder != null) {
                            // This path runs only when bottomOrder was restored alongside the
                            // restored flag.
                            for (int index = 0; index < bottomOrder.size(); index++) {
                                // A saved -1 gives a hidden placeholder, exactly as in the top
                                // column, so bottom slots line up with the saved layout.
                                DragDropPair item = findItem(bottomOrder.get(index));
                                if (item != null)
                                    addBottomItem(item);
                            }
                        } else {
                            // Fills the bottom column the same way, from the shuffled bottom
                            // queue, so the rows of the two columns usually hold different
                            // phrases.
                            int max = Math.min(matchCount, phrases.size());

                            ArrayList<Integer> tmpList = new ArrayList<>();
                            for (int i = 0; i < max; i++) {
                                addBottomItem(phrases.get(bottomIds.get(i)));
                                tmpList.add(bottomIds.get(i));
                            }

                            if (tmpList.size() > 0) {
                                // Integer values, so each call removes an index value from the
                                // queue, not a position.
                                for (Integer id : tmpList)
                                    bottomIds.remove(id);
                                tmpList.clear();
                            }
                        }
                    }

                    // One second after the bottom column is filled, the tutorial pointer is placed
                    // on a visible matching pair; any exception in this listener is swallowed.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            selectMatchingPair();
                        }
                    }, 1000);
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Reuses the two matched views for the next queued phrases instead of removing them, so every
     * slot keeps its place in the flow. When a queue is empty, the view is hidden and stops taking
     * input, and clearEmptyColumns later detects when both columns are all hidden.
     */
    private void applyPair(int topWordId, int bottomWordId) {
        View oldTopView = findChildView(topWordId, true);
        View oldBottomView = findChildView(bottomWordId, false);

        //update top case
        if (oldTopView != null) {
            if (topIds != null && topIds.size() > 0) {
                // The top view is retagged with the head phrase's word id, its background is reset
                // from the selected drawable, and then the head index is dropped.
                oldTopView.setTag(phrases.get(topIds.get(0)).getWordId());

                LinearLayout backLL = oldTopView.findViewById(ViewIds.itemBackground);
                backLL.setBackground(ContextCompat.getDrawable(context, topBackground));

                TextView title = oldTopView.findViewById(ViewIds.itemText);
                title.setText(formatter.formatSpannable(false, textPrefix + phrases.get(topIds.get(0)).getTitleLeft()), TextView.BufferType.SPANNABLE);

                // The head value is removed by value; since queued indices are unique, this equals
                // removing the head.
                topIds.remove(topIds.get(0));
            } else {
                oldTopView.setOnClickListener(null);
                oldTopView.setClickable(false);
                oldTopView.setVisibility(View.INVISIBLE);
            }
        }

        if (oldBottomView != null) {
            if (bottomIds != null && bottomIds.size() > 0) {
                // The top view is already retagged at this point, so topOrder includes the new top
                // item; the bottom snapshot still lists the matched bottom id at its slot.
                snapshotTopOrder();
                snapshotBottomOrder();

                // Finds the slot of the matched bottom item; the last equal entry wins, and it
                // stays 0 if none is found.
                int bIndex = 0;
                for (int index = 0; index < bottomOrder.size(); index++) {
                    int value = bottomOrder.get(index);
                    if (value == bottomWordId)
                        bIndex = index;
                }

                int attempts = 0;
                boolean done = false;

                // rotate the queued bottom ids until the visible items keep at least one matching pair
                while (!done) {
                    // Each pass puts the candidate head's word id into that slot and looks for any
                    // equal id among the first four entries of both orders. Rotating by one moves
                    // the last queued index to the head; for example, [5,7] becomes [7,5]. After
                    // phrases.size() failed rotations, the current head is accepted anyway.
                    bottomOrder.set(bIndex, phrases.get(bottomIds.get(0)).getWordId());
                    for (int a = 0; a < matchCount; a++) {
                        for (int b = 0; b < matchCount; b++) {
                            // The entries are Integer objects, so equals compares values where ==
                            // would compare references.
                            if (topOrder.get(a).equals(bottomOrder.get(b))) {
                                done = true;
                            }
                        }
                    }

                    if (!done) {
                        if (attempts < phrases.size()) {
                            Collections.rotate(bottomIds, 1);
                        } else {
                            done = true;
                        }
                        attempts++;
                    }
                }

                // The view takes whichever head the rotation settled on.
                oldBottomView.setTag(phrases.get(bottomIds.get(0)).getWordId());

                LinearLayout backLL = oldBottomView.findViewById(ViewIds.itemBackground);
                backLL.setBackground(ContextCompat.getDrawable(context, bottomBackground));

                TextView title = oldBottomView.findViewById(ViewIds.itemText);
                title.setText(formatter.formatSpannable(true, textPrefix + phrases.get(bottomIds.get(0)).getTitleRight()), TextView.BufferType.SPANNABLE);

                bottomIds.remove(bottomIds.get(0));
            } else {
                // Hiding instead of removing keeps the remaining items in their flow positions.
                oldBottomView.setOnTouchListener(null);
                oldBottomView.setEnabled(false);
                oldBottomView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * A pair with equal ids matches at once and leaves usedPhrases unchanged. Otherwise the pair
     * still matches when an unused phrase has the same beginning and ending text, ignoring case
     * and outer spaces, so two phrases with identical halves are interchangeable. That phrase's
     * final string is then consumed. An unresolved id throws inside the try, and the method
     * returns false.
     */
    private boolean consumeMatch() {
        if (selectedTopId == selectedBottomId) {
            return true;
        }
        try {
            String topText = findItem(selectedTopId).getTitleLeft().trim();
            String bottomText = findItem(selectedBottomId).getTitleRight().trim();

            // When either column has one visible item left, any pairing is accepted without a text
            // check.
            if (countVisible(topFlow) == 1 || countVisible(bottomFlow) == 1) {
                return true;
            }

            for (DragDropPair phrase : phrases) {
                if (usedPhrases.contains(phrase.getFinalString())
                        && phrase.getTitleLeft().equalsIgnoreCase(topText)
                        && phrase.getTitleRight().equalsIgnoreCase(bottomText)) {
                    // Removes only the first equal string, so each text match uses up exactly one
                    // phrase.
                    usedPhrases.remove(phrase.getFinalString());
                    return true;
                }
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Makes the same checks as consumeMatch but consumes nothing, so autoSelectRandomPair can
     * probe candidates without changing usedPhrases.
     */
    private boolean isPairValid(int topWordId, int bottomWordId) {
        if (topWordId == bottomWordId) {
            return true;
        }
        try {
            String topText = findItem(topWordId).getTitleLeft().trim();
            String bottomText = findItem(bottomWordId).getTitleRight().trim();
            if (countVisible(topFlow) == 1 || countVisible(bottomFlow) == 1) {
                return true;
            }

            for (DragDropPair phrase : phrases) {
                if (usedPhrases.contains(phrase.getFinalString())
                        && phrase.getTitleLeft().equalsIgnoreCase(topText)
                        && phrase.getTitleRight().equalsIgnoreCase(bottomText)) {
                    return true;
                }
            }
        } catch (Exception ex) {
        }
        return false;
    }

    private void clearEmptyColumns() {
        // Both columns count; a single visible child on either side keeps the round going.
        boolean allEmpty = true;
        if (topFlow != null && topFlow.getChildCount() > 0) {
            for (int i = 0; i < topFlow.getChildCount(); i++) {
                View v = topFlow.getChildAt(i);
                if (v.getVisibility() == View.VISIBLE) {
                    allEmpty = false;
                }
            }
        }
        if (bottomFlow != null && bottomFlow.getChildCount() > 0) {
            for (int i = 0; i < bottomFlow.getChildCount(); i++) {
                View v = bottomFlow.getChildAt(i);
                if (v.getVisibility() == View.VISIBLE) {
                    allEmpty = false;
                }
            }
        }

        // Once every child is hidden, both flows are emptied and the end-of-game delay starts.
        if (allEmpty) {
            if (topFlow != null && topFlow.getChildCount() > 0) topFlow.removeAllViews();
            if (bottomFlow != null && bottomFlow.getChildCount() > 0) bottomFlow.removeAllViews();
            scheduleTimer();
        }
    }

    // reorder the queued ids so that the next items shown keep at least one matching pair on screen
    private void shuffleLayout(int topWordId, int bottomWordId) {
        // Builds the word ids now on screen, drops the pair being matched, then adds the two queue
        // heads that applyPair will place next, which models the next screen.
        ArrayList<Integer> topSource = new ArrayList<Integer>();
        ArrayList<Integer> bottomSource = new ArrayList<Integer>();
        for (int i = 0; i < topFlow.getChildCount(); i++) {
            View viewBack = topFlow.getChildAt(i);
            topSource.add((int) viewBack.getTag());
        }

        for (int i = 0; i < bottomFlow.getChildCount(); i++) {
            View viewBack = bottomFlow.getChildAt(i);
            bottomSource.add((int) viewBack.getTag());
        }

        // new Integer selects remove(Object), so the word id is removed, not the element at that
        // position.
        topSource.remove(new Integer(topWordId));
        bottomSource.remove(new Integer(bottomWordId));

        // With two or fewer top indices queued, the queues are left in their current order.
        boolean intersected = (topIds.size() > 2) ? true : false;
        int attempts = 0;

        while (intersected) {
            attempts++;
            // Queue heads are phrase indices, so they are converted to word ids to compare with
            // the on-screen tags.
            Integer topHeadId = phrases.get(topIds.get(0)).getWordId();
            Integer bottomHeadId = phrases.get(bottomIds.get(0)).getWordId();

            topSource.add(topHeadId);
            bottomSource.add(bottomHeadId);

            // Any shared word id means the next screen holds at least one pair, and the search
            // ends.
            for (int i = 0; i < topSource.size(); i++) {
                if (bottomSource.contains(topSource.get(i))) {
                    intersected = false;
                    break;
                }
            }

            // Without a shared id, the heads are taken back out and one queued index is pulled to
            // the front of a queue: either a bottom index whose phrase matches a remaining top
            // item, or a top index matching a remaining bottom item, chosen at random. A
            // successful move guarantees a partner on screen.
            if (intersected) {
                topSource.remove(topHeadId);
                bottomSource.remove(bottomHeadId);

                boolean moved = false;
                boolean rand = new Random().nextBoolean();
                if (rand) {
                    for (int i = 0; i < topSource.size(); i++) {
                        int integer = topSource.get(i);
                        Integer queued = findQueuedIndex(bottomIds, integer);
                        if (queued != null) {
                            bottomIds.remove(queued);
                            bottomIds.add(0, queued);
                            moved = true;
                            break;
                        }
                    }
                } else {
                    for (int i = 0; i < bottomSource.size(); i++) {
                        int integer = bottomSource.get(i);
                        Integer queued = findQueuedIndex(topIds, integer);
                        if (queued != null) {
                            topIds.remove(queued);
                            topIds.add(0, queued);
                            moved = true;
                            break;
                        }
                    }
                }
                if (moved) {
                    intersected = false;
                }
            }

            // If neither side holds a partner, the loop retries with a fresh random side and stops
            // after 1000 attempts.
            if (intersected) {
                if (attempts > 1000) {
                    break;
                }
            }
        }
    }

    private Integer findQueuedIndex(ArrayList<Integer> queue, int wordId) {
        // Maps a word id back to a queued phrase index by linear scan, returning null when no
        // queued phrase has it. The Integer result lets callers remove it by value.
        for (Integer index : queue) {
            if (phrases.get(index).getWordId() == wordId) {
                return index;
            }
        }
        return null;
    }

    private void addBottomItem(DragDropPair pair) {
        // The view tag holds the word id and the text view gets a "bottom_" tag. The width comes
        // from bottomItemWidth, so this must run after the bottom flow is measured.
        View items = inflater.inflate(bottomItemLayout, null);
        items.setTag(pair.getWordId());

        TextView title = items.findViewById(ViewIds.itemText);
        title.setTag("bottom_" + pair.getWordId());

        title.setText(formatter.formatSpannable(true, textPrefix + pair.getTitleRight()), TextView.BufferType.SPANNABLE);

        //set item layout
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(bottomItemWidth, itemHeight);
        items.setLayoutParams(params);

        // A -1 placeholder stays hidden and gets no drag listener, so it only keeps a slot.
        if (pair.getWordId() != -1) {
            attachDragListener(items);
        } else {
            items.setVisibility(View.INVISIBLE);
        }

        bottomFlow.addView(items);
    }

    private void addTopItem(DragDropPair pair) {
        // Same as addBottomItem but with the top layout, the beginning text and a "top_" tag. The
        // click listener handles both user taps and callOnClick from autoSelectRandomPair.
        View items = inflater.inflate(topItemLayout, null);
        items.setTag(pair.getWordId());

        TextView title = items.findViewById(ViewIds.itemText);

        title.setText(formatter.formatSpannable(false, textPrefix + pair.getTitleLeft()), TextView.BufferType.SPANNABLE);
        title.setTag("top_" + pair.getWordId());

        //set item layout
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(itemWidth, itemHeight);
        items.setLayoutParams(params);

        if (pair.getWordId() != -1) {
            items.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!pendingClick) {
                        selectTopItem((int) v.getTag());
                    }
                    pendingClick = false;

                    // A pair is judged only when a bottom item is also selected, which happens on
                    // a bottom item's touch down or through autoSelectRandomPair.
                    if (selectedTopId != -1 && selectedBottomId != -1) {
                        // On success, a copy of the bottom item is built at the old bottom slot's
                        // position in the container and flown onto this top item while the
                        // original's background is hidden. On failure, resetSelection flashes both
                        // items and clears the selection.
                        if (consumeMatch()) {
                            int topId = (int) v.getTag();

                            View oldBottom = findChildView(selectedBottomId, false);

                            View newBottomItem = inflater.inflate(bottomItemLayout, null);
                            newBottomItem.setTag(topId);

                            TextView title = newBottomItem.findViewById(ViewIds.itemText);
                            // The text is the ending of the phrase whose id is the clicked top id.
                            title.setText(formatter.formatSpannable(true, getItemText(topId)), TextView.BufferType.SPANNABLE);

                            LinearLayout backLL = newBottomItem.findViewById(ViewIds.itemBackground);
                            backLL.setBackground(ContextCompat.getDrawable(context, selectedBottomBackground));

                            //set item layout
                            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(bottomItemWidth, itemHeight);
                            newBottomItem.setLayoutParams(params);

                            int[] oldPosition = getRelativePosition(oldBottom);
                            newBottomItem.setX(oldPosition[0]);
                            newBottomItem.setY(oldPosition[1]);

                            container.addView(newBottomItem);

                            if (oldBottom != null) {
                                View background = oldBottom.findViewById(ViewIds.itemBackground);
                                background.setVisibility(View.INVISIBLE);

                                // The target x is the top item's x plus bottomItemWidth, beside
                                // the top item.
                                int[] position = getTopItemPosition(topId);

                                animateToPosition(background, newBottomItem, position[0], position[1]);
                            }
                            closeTutorial(1);
                        } else {
                            resetSelection();
                            closeTutorial(0);
                        }
                    }
                }
            });
        } else {
            items.setVisibility(View.INVISIBLE);
        }

        topFlow.addView(items);
    }

    /**
     * Returns the tag of the visible top item whose item body overlaps the dragged copy most on
     * screen, or -1 when none overlaps. Because of the strict comparison, ties keep the earlier
     * child; for example, overlaps of 0, 1200 and 1200 select the second item.
     */
    private int findClosestTopId(View newBottomItem) {
        int closestTopId = -1;

        int maxSquare = 0;
        if (topFlow != null && topFlow.getChildCount() > 0) {
            for (int i = 0; i < topFlow.getChildCount(); i++) {
                View child = topFlow.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE) {
                    View childBackground = child.findViewById(ViewIds.itemBody);
                    int square = intersectionArea(newBottomItem, childBackground);
                    if (square > 0 && square > maxSquare) {
                        maxSquare = square;
                        closestTopId = (int) child.getTag();
                    }
                }
            }
        }
        return closestTopId;
    }

    private void autoSelectRandomPair() {
        // The first two loops leave the selected ids on the last visible item of each column. With
        // one visible item on each side, clicking that top item is accepted by the single-visible
        // rule in consumeMatch.
        if (topFlow != null && topFlow.getChildCount() > 0 && bottomFlow != null && bottomFlow.getChildCount() > 0) {
            int visibleTopCount = 0;
            View lastVisibleTop = null;
            for (int i = 0; i < topFlow.getChildCount(); i++) {
                if (topFlow.getChildAt(i).getVisibility() == View.VISIBLE) {
                    lastVisibleTop = topFlow.getChildAt(i);
                    visibleTopCount++;
                    selectedTopId = (int) lastVisibleTop.getTag();
                }
            }

            int visibleBottomCount = 0;
            for (int i = 0; i < bottomFlow.getChildCount(); i++) {
                if (bottomFlow.getChildAt(i).getVisibility() == View.VISIBLE) {
                    visibleBottomCount++;
                    View v = bottomFlow.getChildAt(i);
                    selectedBottomId = (int) v.getTag();
                }
            }

            if (visibleTopCount == 1 && visibleBottomCount == 1) {
                lastVisibleTop.callOnClick();
            } else {

                // Otherwise random child indices are drawn, and a hidden child wastes that
                // attempt. The first pair isPairValid accepts becomes the selection and its top
                // item is clicked; after 1000 failures nothing is clicked and the earlier
                // selection remains.
                int attempts = 0;
                boolean intersected = true;
                while (intersected) {
                    attempts++;
                    int topIndex = new Random().nextInt(topFlow.getChildCount());
                    View topItem = topFlow.getChildAt(topIndex);
                    if (topItem.getVisibility() == View.VISIBLE) {
                        int randomTopId = (int) topItem.getTag();


                        int bottomIndex = new Random().nextInt(bottomFlow.getChildCount());
                        View bottomItem = bottomFlow.getChildAt(bottomIndex);
                        if (bottomItem.getVisibility() == View.VISIBLE) {
                            int bottomTopId = (int) bottomItem.getTag();

                            if (isPairValid(randomTopId, bottomTopId)) {
                                selectedTopId = randomTopId;
                                selectedBottomId = bottomTopId;
                                View item = findChildView(randomTopId, true);
                                if (item != null) {
                                    item.callOnClick();
                                    intersected = false;
                                }
                            }
                        }
                    }

                    if (intersected) {
                        if (attempts > 1000) {
                            break;
                        }
                    }
                }
            }
        }
    }

    private void snapshotBottomOrder() {
        // Records one entry per child, with -1 for hidden ones, so the list index equals the slot.
        // With no children, the previous list is kept as it was.
        if (bottomFlow != null && bottomFlow.getChildCount() > 0) {
            bottomOrder = new ArrayList<Integer>();
            for (int index = 0; index < bottomFlow.getChildCount(); index++) {
                int wordId = -1;
                View v = bottomFlow.getChildAt(index);
                if (v.getVisibility() == View.VISIBLE) {
                    wordId = (int) v.getTag();
                }
                bottomOrder.add(wordId);
            }
        }
    }

    private void snapshotTopOrder() {
        // Same as snapshotBottomOrder for the top column.
        if (topFlow != null && topFlow.getChildCount() > 0) {
            topOrder = new ArrayList<>();
            for (int index = 0; index < topFlow.getChildCount(); index++) {
                int wordId = -1;
                View v = topFlow.getChildAt(index);
                if (v.getVisibility() == View.VISIBLE) {
                    wordId = (int) v.getTag();
                }
                topOrder.add(wordId);
            }
        }
    }

    /**
     * Returns {0,0} when no bottom child has the id.
     */
    private int[] getBottomItemPosition(int id) {
        int[] position = new int[2];
        if (bottomFlow != null && bottomFlow.getChildCount() > 0) {
            for (int index = 0; index < bottomFlow.getChildCount(); index++) {
                View item = bottomFlow.getChildAt(index);
                if ((int) item.getTag() == id) {
                    position = getRelativePosition(item);
                    break;
                }
            }
        }
        return position;
    }

    /**
     * -1 yields a fresh placeholder with empty texts, and an unknown id yields null. In
     * consumeMatch and isPairValid, that null makes the call throw inside their try, so they
     * return false.
     */
    private DragDropPair findItem(int id) {
        if (id == -1)
            return new DragDropPair(-1, "", "", "", false);

        if (phrases != null && phrases.size() > 0) {
            for (int index = 0; index < phrases.size(); index++) {
                if (phrases.get(index).getWordId() == id) {
                    return phrases.get(index);
                }
            }
        }
        return null;
    }

    private View findChildView(int id, boolean isTopItems) {
        // Returns the first child with the id, visible or not, or null.
        ViewGroup parent = isTopItems ? topFlow : bottomFlow;
        if (parent != null && parent.getChildCount() > 0) {
            for (int index = 0; index < parent.getChildCount(); index++) {
                View item = parent.getChildAt(index);
                if ((int) item.getTag() == id) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Like getBottomItemPosition but shifted right by bottomItemWidth; for example, a top item at
     * x 100 with 300 px bottom items gives x 400.
     */
    private int[] getTopItemPosition(int id) {
        int[] position = new int[2];
        if (topFlow != null && topFlow.getChildCount() > 0) {
            for (int index = 0; index < topFlow.getChildCount(); index++) {
                View item = topFlow.getChildAt(index);
                if ((int) item.getTag() == id) {
                    position = getRelativePosition(item);
                    position[0] = position[0] + bottomItemWidth;
                    break;
                }
            }
        }
        return position;
    }

    private View getItemBackground(int id, boolean isTopItem) {
        View item = findChildView(id, isTopItem);
        if (item != null) {
            return item.findViewById(ViewIds.itemBackground);
        }
        return null;
    }

    private int[] getRelativePosition(View view) {
        return getOffsetBetween(container, view);
    }

    /**
     * Counts visible children; a null or empty flow gives 0.
     */
    private int countVisible(FlowLayout flowLayout) {
        int visibleCount = 0;
        if (flowLayout != null && flowLayout.getChildCount() > 0) {
            for (int index = 0; index < flowLayout.getChildCount(); index++) {
                View v = flowLayout.getChildAt(index);
                if (v.getVisibility() == View.VISIBLE) {
                    visibleCount++;
                }
            }
        }
        return visibleCount;
    }

    private void addMatched(Integer id) {
        // Created lazily and kept free of duplicates.
        if (matchedIds == null)
            matchedIds = new ArrayList<>();

        if (!matchedIds.contains(id)) {
            matchedIds.add(id);
        }
    }

    private boolean isMatched(Integer id) {
        if (matchedIds == null)
            return false;

        return matchedIds.contains(id);
    }

    private void revealItem(View oldBack, boolean isTopView) {
        // A null view, such as when no item is selected on that side, means no feedback.
        if (oldBack == null)
            return;

        // Each wrong-answer flash raises the inherited wrongIndex; from the second one on, or when
        // the current learn word has one character, state drops to 0.
        wrongIndex++;
        if (wrongIndex > 1 || currentPair.getLearnWord().length() == 1)
            state = 0;
        ((wpActivity) activityRef.get()).stopAudioSequence(0);

        // Only a tagged background is recorded as matched.
        if (oldBack.getTag() != null) {
            addMatched((int) oldBack.getTag());
        }

        oldBack.setVisibility(View.VISIBLE);
        final int backgroundId = isTopView ? topBackground : bottomBackground;
        final int feedBackBackground = isTopView ? feedbackTopBackground : feedbackBottomBackground;
        oldBack.setBackground(ContextCompat.getDrawable(context, feedBackBackground));

        // AnimatorSet.setDuration applies to each child animation, so the two steps take 500 ms
        // each, 1 s in all; the normal background returns between the steps.
        Animator opaqueAnim = ObjectAnimator.ofFloat(oldBack, "alpha", 0.0f, 2.0f);
        opaqueAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                oldBack.setBackground(ContextCompat.getDrawable(context, backgroundId));
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        Animator aphaAnim = ObjectAnimator.ofFloat(oldBack, "alpha", 1);

        AnimatorSet animSet = new AnimatorSet();
        animSet.playSequentially(opaqueAnim, aphaAnim);
        animSet.setInterpolator(new LinearInterpolator());
        animSet.setDuration(500);
        animSet.start();
    }

    /**
     * Handles a wrong drop: the dragged copy's background flashes the feedback drawable, then the
     * copy flies back to its bottom slot. Because setDuration applies to each child, the flash
     * takes 350 ms twice before the 250 ms return.
     */
    private void moveAnimatedItem(final View target, final View animatedItem, final int newX, final int newY) {
        if (animatedItem == null)
            return;

        wrongIndex++;
        if (wrongIndex > 1 || currentPair.getLearnWord().length() == 1)
            state = 0;
        ((wpActivity) activityRef.get()).stopAudioSequence(0);

        if (target.getTag() != null) {
            addMatched((int) target.getTag());
        }

        final int backgroundId = bottomBackground;
        final int feedBackBackground = feedbackBottomBackground;
        final View targetLayout = target.findViewById(ViewIds.itemBackground);
        targetLayout.setBackground(ContextCompat.getDrawable(context, feedBackBackground));

        Animator opaqueAnim = ObjectAnimator.ofFloat(targetLayout, "alpha", 0.0f, 2.0f);
        opaqueAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Clears the bottom selection and repaints every bottom item with its normal
                // background before the copy returns.
                selectBottomItem(-1);
                targetLayout.setBackground(ContextCompat.getDrawable(context, backgroundId));
                animateBack(animatedItem, target, newX, newY);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        Animator aphaAnim = ObjectAnimator.ofFloat(targetLayout, "alpha", 1);

        AnimatorSet animSet = new AnimatorSet();
        animSet.playSequentially(opaqueAnim, aphaAnim);
        animSet.setInterpolator(new LinearInterpolator());
        animSet.setDuration(350);
        animSet.start();
    }

    /**
     * Flashes both selected items and clears the selection, so the next pair starts from nothing.
     */
    private void resetSelection() {
        View oldTop = getItemBackground(selectedTopId, true);
        View oldBottom = getItemBackground(selectedBottomId, false);

        revealItem(oldTop, true);
        revealItem(oldBottom, false);

        selectedTopId = -1;
        selectedBottomId = -1;
    }

    /**
     * Flashes the top item that was the drop target, then sends the dragged copy back to the slot
     * of the selected bottom item.
     */
    private void moveToBottomTarget(View movedItem, View bottomView) {
        View oldTop = getItemBackground(selectedTopId, true);
        revealItem(oldTop, true);

        int[] position = getBottomItemPosition(selectedBottomId);
        moveAnimatedItem(bottomView, movedItem, position[0], position[1]);
    }

    /**
     * Each view's drawing rect is moved into screen coordinates, so views in different parents can
     * be compared.
     */
    private int intersectionArea(View v1, View v2) {
        Rect r1 = new Rect();
        int[] location1 = new int[2];
        v1.getDrawingRect(r1);
        v1.getLocationOnScreen(location1);

        r1.offset(location1[0], location1[1]);

        Rect r2 = new Rect();
        int[] location2 = new int[2];
        v2.getDrawingRect(r2);
        v2.getLocationOnScreen(location2);

        r2.offset(location2[0], location2[1]);

        return calculateIntersection(r1, r2);
    }

    private int calculateIntersection(Rect r1, Rect r2) {
        // Negative overlaps clamp to 0. For example, (0,0,100,50) and (60,20,200,90) overlap by 40
        // in x and 30 in y, giving 1200.
        int xOverlap = Math.max(0, Math.min(r1.right, r2.right) - Math.max(r1.left, r2.left));
        int yOverlap = Math.max(0, Math.min(r1.bottom, r2.bottom) - Math.max(r1.top, r2.top));
        int overlapArea = xOverlap * yOverlap;

        return overlapArea;
    }

    private String getCompletedText(int topId, int bottomId) {
        // Returns the final string of the first phrase whose id equals either id, so phrase order
        // decides between them; with no match it returns an empty string.
        for (DragDropPair phrase : phrases) {
            if (phrase.getWordId() == topId || phrase.getWordId() == bottomId) {
                return phrase.getFinalString();
            }
        }
        return "";
    }

    /**
     * Returns the ending text for a word id, or an empty string when none is found.
     */
    private String getItemText(int id) {
        if (phrases != null && phrases.size() > 0) {
            for (int index = 0; index < phrases.size(); index++) {
                if (phrases.get(index).getWordId() == id) {
                    return phrases.get(index).getTitleRight();
                }
            }
        }
        return "";
    }

    private void selectBottomItem(int id) {
        if (bottomFlow != null && bottomFlow.getChildCount() > 0) {
            // Selecting the selected id again toggles it off. Every bottom item is then repainted,
            // with the selected drawable only on the matching tag.
            if (id == selectedBottomId) {
                selectedBottomId = id = -1;
            } else {
                selectedBottomId = id;
            }

            for (int index = 0; index < bottomFlow.getChildCount(); index++) {
                View item = bottomFlow.getChildAt(index);
                int tagId = (int) item.getTag();

                LinearLayout backLL = item.findViewById(ViewIds.itemBackground);

                if (id == tagId) {
                    backLL.setBackground(ContextCompat.getDrawable(context, selectedBottomBackground));
                } else {
                    backLL.setBackground(ContextCompat.getDrawable(context, bottomBackground));
                }
            }
        }
    }


    private void selectTopItem(int id) {
        if (topFlow != null && topFlow.getChildCount() > 0) {
            // Same toggle and repaint as selectBottomItem, for the top column.
            if (id == selectedTopId) {
                selectedTopId = id = -1;
            } else {
                selectedTopId = id;
            }

            for (int index = 0; index < topFlow.getChildCount(); index++) {
                View item = topFlow.getChildAt(index);
                int tagId = (int) item.getTag();

                LinearLayout backLL = item.findViewById(ViewIds.itemBackground);

                if (id == tagId) {
                    backLL.setBackground(ContextCompat.getDrawable(context, selectedTopBackground));
                } else {
                    backLL.setBackground(ContextCompat.getDrawable(context, topBackground));
                }
            }
        }
    }

    private void attachDragListener(final View bottomItem) {
        // Each bottom item gets its own listener whose fields keep one gesture's state: the finger
        // offset, the start slot, the floating copy and the hidden original background.
        bottomItem.setOnTouchListener(new View.OnTouchListener() {
            private float dX = 0, dY = 0;
            private int[] startPosition;
            // A release within 15 px of the start on both axes counts as a tap.
            private final int threshold = 15;
            private View dragView, backView;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {

                        int wordId = (int) v.getTag();

                        // Touching the selected item again clears selectedBottomId, so the release
                        // then takes the unselected path.
                        selectBottomItem(wordId);

                        //create drag new view and set drag position and movement type
                        dragView = inflater.inflate(bottomItemLayout, null);
                        dragView.setTag(wordId);

                        TextView title = dragView.findViewById(ViewIds.itemText);
                        title.setText(formatter.formatSpannable(true, textPrefix + getItemText(wordId)), TextView.BufferType.SPANNABLE);

                        //set background to the item
                        LinearLayout backLL = dragView.findViewById(ViewIds.itemBackground);
                        backLL.setBackground(ContextCompat.getDrawable(context, selectedBottomBackground));

                        //set item layout
                        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(bottomItemWidth, itemHeight);
                        dragView.setLayoutParams(params);

                        //set drag start position
                        startPosition = getRelativePosition(v);
                        dragView.setX(startPosition[0]);
                        dragView.setY(startPosition[1]);

                        container.addView(dragView);

                        if (dragView != null) {
                            // The offset keeps the finger's grip on the copy; for example, start x
                            // 300 and touch x 320 give dX -20, so a finger at 400 places the copy
                            // at 380.
                            dX = startPosition[0] - event.getRawX();
                            dY = startPosition[1] - event.getRawY();
                        }
                        backView = v.findViewById(ViewIds.itemBackground);
                        backView.setVisibility(View.INVISIBLE);
                        closeTutorial(-1);
                    }
                    break;
                    case MotionEvent.ACTION_MOVE: {

                        // Re-hides the original background if something made it visible during the
                        // gesture.
                        if (backView != null && backView.getVisibility() != View.INVISIBLE) {
                            backView.setVisibility(View.INVISIBLE);
                        }

                        //drag
                        if (dragView != null) {
                            float newX = event.getRawX() + dX;
                            float newY = event.getRawY() + dY;

                            // A zero duration makes the copy jump straight to the finger on each
                            // move event.
                            dragView.animate()
                                    .x(newX)
                                    .y(newY)
                                    .setDuration(0)
                                    .start();
                        }
                    }
                    break;
                    case MotionEvent.ACTION_UP: {

                        // a drop close to the start position counts as a tap
                        if (Math.abs(dragView.getX() - startPosition[0]) < threshold &&
                                Math.abs(dragView.getY() - startPosition[1]) < threshold) {

                            // A tap with one side unselected restores the original, retargets the
                            // tutorial and drops the copy. With both sides selected, the pair is
                            // judged right away.
                            if (selectedTopId == -1 || selectedBottomId == -1) {
                                if (backView != null) {
                                    backView.setVisibility(View.VISIBLE);
                                }
                                selectMatchingPair();
                                container.removeView(dragView);
                            } else {

                                // A wrong tap removes the copy, flashes both items, clears the
                                // selection and retargets the tutorial.
                                if (!consumeMatch()) {
                                    container.removeView(dragView);
                                    resetSelection();
                                    selectMatchingPair();
                                    return true;
                                }

                                // The copy keeps the bottom word id as its tag on this tap path,
                                // and animateToPosition reads it as the item answered.
                                int[] topPos = getTopItemPosition(selectedTopId);
                                animateToPosition(backView, dragView, topPos[0], topPos[1]);
                                closeTutorial(1);
                            }

                        } else {
                            // A drag picks its top item by overlap, replacing any top item
                            // selected by tapping.
                            selectedTopId = findClosestTopId(dragView);

                            // With no overlapping top item, or the bottom toggled off on touch
                            // down, both selections are cleared and the copy returns to its slot.
                            if (selectedTopId == -1 || selectedBottomId == -1) {
                                selectTopItem(-1);
                                selectBottomItem(-1);
                                animateBack(backView, dragView, startPosition[0], startPosition[1]);
                                return true;
                            }

                            if (!consumeMatch()) {
                                // selectTopItem(-1) removes the top highlight but also clears the
                                // id, so the id is put back long enough for moveToBottomTarget to
                                // find and flash that top item.
                                int droppedTopId = selectedTopId;
                                selectTopItem(-1);
                                selectedTopId = droppedTopId;
                                moveToBottomTarget(backView, dragView);
                                selectedTopId = -1;
                                selectMatchingPair();
                                return true;
                            }

                            int[] position = getTopItemPosition(selectedTopId);
                            // Retagged with the top id, so animateToPosition reports the top item
                            // as the one answered.
                            dragView.setTag(selectedTopId);

                            animateToPosition(backView, dragView, position[0], position[1]);
                            closeTutorial(1);
                        }
                    }
                    break;
                    case MotionEvent.ACTION_CANCEL: {
                        // A cancel restores the item but keeps the bottom selection made on touch
                        // down.
                        if (backView != null) {
                            backView.setVisibility(View.VISIBLE);
                        }
                        if (dragView != null) {
                            container.removeView(dragView);
                        }
                    }
                    break;
                }

                // The listener consumes every event, so the item's click handling never sees these
                // touches.
                return true;
            }

        });
    }

    private void animateToPosition(final View oldItem, final View dragImage, final float targetX, final float targetY) {
        // The ids are captured before the fields are cleared below, because the later result
        // animation needs them.
        final int itemClicked = (int) dragImage.getTag();
        final int topClicked = selectedTopId;
        final int bottomClicked = selectedBottomId;

        int fromValue = (int) dragImage.getX();
        int toValue = (int) targetX;

        // rtl comes from the stored language and moves the target left by one item width.
        if (rtl) {
            toValue = (int) targetX - dragImage.getWidth();
        }

        // A right-to-left current language in portrait starts the flight 1.1 widths left and ends
        // it one width left. With both flags set, the end lands two widths left; for example, with
        // width 200 and targetX 700, the end x is 500 for either flag alone and 300 for both.
        if (AppUtils.isRtlLanguage(context, AppUtils.getLanguageId(context))) {
            if (AppUtils.getOrientation(context) == Configuration.ORIENTATION_PORTRAIT) {
                int originalX = (int) dragImage.getX();
                fromValue = (int) (originalX - dragImage.getWidth() * 1.1f);
                toValue = (int) targetX - dragImage.getWidth();
            }
        }

        if (rtl) {
            if (AppUtils.isRtlLanguage(context, AppUtils.getLanguageId(context))) {
                if (AppUtils.getOrientation(context) == Configuration.ORIENTATION_PORTRAIT) {
                    toValue = (int) ((int) targetX - (dragImage.getWidth() * 2.0f));
                }
            }
        }

        selectedTopId = -1;
        selectedBottomId = -1;

        // An item that already had a wrong attempt raises the inherited wrongIndex before the
        // report and can drop state to 0.
        if (state == 1) {
            if (isMatched(itemClicked)) {
                wrongIndex++;
                if (wrongIndex > 1 || currentPair.getLearnWord().length() == 1)
                    state = 0;
            }
        }
        launchExample(circleGameId, appId, itemClicked, state);
        // After every report state returns to 1, so a hint or wrong-answer state affects one
        // report only.
        state = 1;
        ((wpActivity) activityRef.get()).setExecuteGame(true);

        final AnimatorSet complexAnim = new AnimatorSet();
        complexAnim.playTogether(
                ObjectAnimator.ofFloat(dragImage, "translationX", fromValue, toValue),
                ObjectAnimator.ofFloat(dragImage, "translationY", dragImage.getY(), targetY));
        complexAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        complexAnim.setDuration(250);

        complexAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // If the activity is gone when the flight ends, the copy is left and nothing
                // further runs.
                if (activityRef == null || activityRef.get() == null) {
                    return;
                }

                ((wpActivity) activityRef.get()).stopAudioSequence(1);
                container.removeView(dragImage);

                View resultPhrase = inflater.inflate(ResourceIdsMain.resultPhraseItem, null);
                TextView title = resultPhrase.findViewById(ViewIds.itemText);
                title.setText(getCompletedText(topClicked, bottomClicked));
                //set item layout
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
                resultPhrase.setLayoutParams(params);
                // targetX already includes bottomItemWidth, so subtracting it puts the completed
                // phrase over the top item.
                resultPhrase.setX(targetX - bottomItemWidth);
                resultPhrase.setY(targetY);
                container.addView(resultPhrase);

                Animator resultAnim = ObjectAnimator.ofFloat(resultPhrase, "alpha", 0.0f);

                AnimatorSet resultSet = new AnimatorSet();
                resultSet.play(resultAnim);
                resultSet.setInterpolator(new LinearInterpolator());
                resultSet.setDuration(500);
                // The phrase stays for 500 ms, then fades over 500 ms.
                resultSet.setStartDelay(500);
                resultSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (oldItem != null) {
                            // Refilling happens as the fade starts: the queues are reordered
                            // first, so applyPair takes heads that keep a pair on screen, and only
                            // then are empty columns checked.
                            shuffleLayout(topClicked, bottomClicked);
                            applyPair(topClicked, bottomClicked);
                            clearEmptyColumns();

                            oldItem.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (container != null) {
                            container.removeView(resultPhrase);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                resultSet.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        complexAnim.start();
    }

    private void animateBack(final View oldItem, final View dragImage, final float targetX, final float targetY) {
        // Any running view animation is cancelled first, so this flight starts from the copy's
        // current place.
        if (dragImage.getAnimation() != null) {
            dragImage.getAnimation().cancel();
            dragImage.clearAnimation();
        }

        int fromValue = (int) dragImage.getX();
        float toValue = targetX;

        // A right-to-left current language in portrait shifts both ends of the flight left by one
        // item width.
        if (AppUtils.isRtlLanguage(context, AppUtils.getLanguageId(context))) {
            if (AppUtils.getOrientation(context) == Configuration.ORIENTATION_PORTRAIT) {
                fromValue = (int) (dragImage.getX() - dragImage.getWidth());
                toValue = targetX - dragImage.getWidth();
            }
        }

        final AnimatorSet complexAnim = new AnimatorSet();
        complexAnim.playTogether(
                ObjectAnimator.ofFloat(dragImage, "translationX", fromValue, toValue),
                ObjectAnimator.ofFloat(dragImage, "translationY", dragImage.getY(), targetY));
        complexAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        complexAnim.setDuration(250);
        complexAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // When the flight ends, the original reappears and the copy is removed; a cancel
                // also removes the copy.
                if (oldItem != null) {
                    oldItem.setVisibility(View.VISIBLE);
                }
                if (container != null && dragImage != null) {
                    container.removeView(dragImage);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (container != null && dragImage != null) {
                    container.removeView(dragImage);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        complexAnim.start();
    }

    private void scheduleTimer() {
        // The end delay is timings[5], plus timings[3] when state is 2.
        long[] timings = new RemoteConfigReader().getGameTimings(context);
        long finalDelay = timings[5];
        if (state == 2)
            finalDelay += timings[3];
        scheduleEndGame(finalDelay);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = inflater.inflate(ResourceIdsMain.completePhraseLayout, container, false);

        context = getActivity();
        this.inflater = inflater;

        // rtl uses the stored language id, while the layout-direction checks in this class use the
        // current language id, and the two can differ.
        rtl = AppUtils.isRtlLanguage(context, AppUtils.getStoredLanguageId(context));
        if (rtl) {
            // left-to-right mark
            textPrefix = "\u200E";
        }

        // The top column uses End drawables under rtl and Start ones otherwise, and the bottom
        // column the reverse, so the two columns always use opposite variants.
        topItemLayout = rtl ? ResourceIdsMain.topItemRtl : ResourceIdsMain.topItem;
        topBackground = rtl ? ResourceIds.itemBackgroundEnd : ResourceIds.itemBackgroundStart;
        bottomItemLayout = rtl ? ResourceIdsMain.bottomItemRtl : ResourceIdsMain.bottomItem;
        bottomBackground = rtl ? ResourceIds.itemBackgroundStart : ResourceIds.itemBackgroundEnd;

        selectedTopBackground = rtl ? ResourceIds.itemSelectedEnd : ResourceIds.itemSelectedStart;
        selectedBottomBackground = rtl ? ResourceIds.itemSelectedStart : ResourceIds.itemSelectedEnd;

        feedbackTopBackground = rtl ? ResourceIds.itemFeedbackEnd : ResourceIds.itemFeedbackStart;
        feedbackBottomBackground = rtl ? ResourceIds.itemFeedbackStart : ResourceIds.itemFeedbackEnd;

        // A right-to-left current language in landscape forces left-to-right layout on the root
        // view.
        if (AppUtils.isRtlLanguage(context, AppUtils.getLanguageId(context))) {
            if (AppUtils.getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE) {
                view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        new ScreenTracker().logScreenView(getActivity(), "screen_phrases_complete");

        // The root view takes focus so the key listener receives the back key. Back is handled on
        // key-up by showing the end-game dialog and is consumed.
        if (getView() != null) {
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
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The queues are saved as phrase indices, while the slot orders are snapshotted right
        // before saving so they match the current children.
        outState.putIntegerArrayList(topIdsKey, topIds);
        outState.putIntegerArrayList(bottomIdsKey, bottomIds);
        outState.putParcelable(phrasesKey, new PhrasesDragItemSerializable(phrases));
        snapshotTopOrder();
        outState.putIntegerArrayList(topOrderKey, topOrder);
        snapshotBottomOrder();
        outState.putIntegerArrayList(bottomOrderKey, bottomOrder);
        outState.putInt(errorCountKey, errorCount);
        outState.putIntegerArrayList(matchedIdsKey, matchedIds);
        outState.putStringArrayList(usedPhrasesKey, usedPhrases);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Trace trace = PerformanceTracer.startTrace("CompletePhraseFragment");
        super.onViewCreated(view, savedInstanceState);
        // Starts empty and is replaced if the bundle holds a saved list.
        matchedIds = new ArrayList<>();
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(topIdsKey)) {
                // Only a saved top queue marks the fragment as restored, and setupViews then keeps
                // the saved queues instead of building new ones.
                restored = true;
                topIds = savedInstanceState.getIntegerArrayList(topIdsKey);
            }
            if (savedInstanceState.containsKey(bottomIdsKey)) {
                bottomIds = savedInstanceState.getIntegerArrayList(bottomIdsKey);
            }
            if (savedInstanceState.containsKey(phrasesKey)) {
                // This local container shadows the field of the same name.
                PhrasesDragItemSerializable container = savedInstanceState.getParcelable(phrasesKey);
                if (container != null) {
                    phrases = container.getPhrases();
                }
            }
            if (savedInstanceState.containsKey(topOrderKey)) {
                topOrder = savedInstanceState.getIntegerArrayList(topOrderKey);
            }
            if (savedInstanceState.containsKey(bottomOrderKey)) {
                bottomOrder = savedInstanceState.getIntegerArrayList(bottomOrderKey);
            }
            if (savedInstanceState.containsKey(errorCountKey)) {
                errorCount = savedInstanceState.getInt(errorCountKey);
            }
            if (savedInstanceState.containsKey(matchedIdsKey)) {
                matchedIds = savedInstanceState.getIntegerArrayList(matchedIdsKey);
            }
            if (savedInstanceState.containsKey(usedPhrasesKey)) {
                usedPhrases = savedInstanceState.getStringArrayList(usedPhrasesKey);
            }
        } else {
            if (getArguments() != null) {
                // A fresh start reads the phrase list from the "dataList" argument.
                PhrasesDragItemSerializable container = getArguments().getParcelable("dataList");
                if (container != null) {
                    phrases = container.getPhrases();
                }
            }
        }

        // Runs after phrases and any saved state are loaded, because setupViews reads both.
        setupViews(view);
        trace.stop();
    }
}
