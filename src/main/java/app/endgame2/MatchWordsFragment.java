/*
 * Runs a two-column matching game: a top panel and a bottom panel each show up to rowCount tiles
 * (5, or 4 in mode 3) built from a list of cards, and the player pairs a top tile with a bottom
 * tile by tapping both, by dragging one onto the other, or with the hint button. onViewCreated
 * loads the cards from the arguments or from the saved bundle, then waits for the first layout
 * pass so fillTiles can place tiles over the measured slot containers. Each tile's
 * TileTouchListener writes the shared selectedTopIndex, selectedBottomIndex and its own dropState,
 * and resolveSelectedPair asks SlotBoard whether the two tile tags match. On a match it sets both
 * slots to -1 and, after a delay, removes the views and refills the slots from the remaining
 * lists. The slot lists, cards and selections are written in onSaveInstanceState and read back so
 * restoreTiles can rebuild the same board.
 */
package app.endgame2;

import achievements.AlphaTouchListener;
import achievements.RemoteConfigReader;
import achievements.ScreenTracker;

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
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.game.WordGameFragment;
import app.games.model.DragDropItem;
import app.model3.Move;
import app.model3.SerializableObject;
import app.resources.DimenRes;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.tutorial.TutorialOverlay;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.firebase.perf.metrics.Trace;

import tracing.PerformanceTracer;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * mode, gameType, orientation, appId, circleGameId and activityRef are read here but not declared
 * in this class, so they come from WordGameFragment.
 */
public class MatchWordsFragment extends WordGameFragment {
    // ═══════════════════════════════════════════════════════════════
    //  LAYOUT & CONTEXT
    // ═══════════════════════════════════════════════════════════════
    public Context context;
    /**
     * The columns only hold placeholder slots whose ids are the prefixes below plus a slot number;
     * tiles are never added to them but are positioned over them inside boardLayout.
     */
    public LinearLayout topContainer, bottomContainer;
    public RelativeLayout boardLayout;
    /**
     * Obtained from the context in onViewCreated, not from the onCreateView parameter of the same
     * name.
     */
    public LayoutInflater inflater;
    /**
     * Stored language id, passed to AppUtils.removeExcludedWords when labelling top tiles only.
     */
    public int textMode;

    // ═══════════════════════════════════════════════════════════════
    //  BOARD ENGINE
    // ═══════════════════════════════════════════════════════════════
    public SlotBoard matchHelper;
    /**
     * Every card of the round; the slot lists hold indices into this data that
     * matchHelper.findCard resolves back to cards.
     */
    public ArrayList<DragDropItem> words;
    /**
     * Pair keys already matched, refreshed from matchHelper.getPairKeys when saving and handed
     * back with setPairKeys on restore.
     */
    public ArrayList<String> matchedWords;

    // ═══════════════════════════════════════════════════════════════
    //  SLOT ROTATION STATE
    // ═══════════════════════════════════════════════════════════════
    public ArrayList<Integer> topInUse, remainingTop, bottomInUse, remainingBottom;
    /**
     * topInUse and bottomInUse, declared on the line above, map a slot position to the card index
     * shown there, with -1 for an emptied slot; the remaining lists hold cards not yet shown, and
     * these already-used lists come from SlotBoard after rebuildSlots and are passed to buildMoves
     * on every refill.
     */
    public ArrayList<Integer> topAlreadyUsed, bottomAlreadyUsed;

    // ═══════════════════════════════════════════════════════════════
    //  SELECTION STATE
    // ═══════════════════════════════════════════════════════════════
    public int selectedTopIndex = -1;     // Which top slot is selected (-1 = none)
    public int selectedBottomIndex = -1;  // Which bottom slot is selected (-1 = none)
    /**
     * Cleared on every ACTION_DOWN and set once a drag leaves the 20 px slop without covering a
     * tile of the other side; on ACTION_UP it makes both panels repaint.
     */
    public boolean allowDrop;

    // ═══════════════════════════════════════════════════════════════
    //  CONFIGURATION
    // ═══════════════════════════════════════════════════════════════
    public int tileSize;
    /**
     * tileSize, declared above, is set to 304 or 209 in onViewCreated and is only passed to
     * consumeFirstHint in this class.
     */
    public int tileMargin;                 // Margin around tiles in pixels
    public int rowCount = 5;              // Number of rows (overridden to 4 for game mode 3)
    /**
     * Read from RemoteConfigReader; element 5 is the wait before a matched pair fades and removal
     * starts, and element 3 is added to it when the match came from the hint.
     */
    public long[] timings;

    // ═══════════════════════════════════════════════════════════════
    //  COLORS
    // ═══════════════════════════════════════════════════════════════
    public int topColor, topWrongColor, topSelectedColor, topMatchedColor, highlightColor;
    /**
     * All colors are drawable resource ids given to applyBackground; the *Matched ids paint a tile
     * the player has selected, and the *Selected ids are the end color of the fade after a wrong
     * pair.
     */
    public int bottomColor, bottomWrongColor, bottomSelectedColor, bottomMatchedColor;

    // ═══════════════════════════════════════════════════════════════
    //  CONSTANTS
    // ═══════════════════════════════════════════════════════════════
    // Side identifiers (which panel a tile belongs to):
    public final int topSide = 1, bottomSide = 2;
    /**
     * Used as the fade length and also added to the wait before matched tiles are removed.
     */
    public final int animationDuration = 500; // ms
    // Id name prefixes of the slot containers:
    public final String topContainerPrefix = "scrollContainerOne_";
    /**
     * Joined with a slot number and resolved with getIdentifier at run time, e.g.
     * "scrollContainerTwo_" + 3 for the fourth bottom slot, since slots count from 0.
     */
    public final String bottomContainerPrefix = "scrollContainerTwo_";
    public final int stateIdle = 0;
    public final int stateSelected = 1;
    public final int stateMatched = 2;
    public int currentIndex = 0;
    /**
     * True when onViewCreated received a saved bundle; fillTiles then rebuilds from the saved
     * lists instead of asking SlotBoard for a new layout.
     */
    public boolean restored = false;

    // ═══════════════════════════════════════════════════════════════
    //  FRAGMENT LIFECYCLE
    // ═══════════════════════════════════════════════════════════════

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.matchFragment, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The delayed removal in resolveSelectedPair and addTopTile/addBottomTile check context
        // for null, so clearing it here makes them skip work once the view is gone.
        context = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Mode 2 logs the words screen; every other mode logs the phrases screen.
        String screenName = "screen_phrases_match";
        if (mode == 2)
            screenName = "screen_words_match";

        ScreenTracker screenTracker = new ScreenTracker();
        screenTracker.logScreenView(getActivity(), screenName);

        if (getView() != null) {
            // The view must hold focus for the key listener to receive BACK; on key release it
            // opens the end-game dialog and consumes the event instead of leaving the screen.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v2, int keyCode, KeyEvent event) {
                    if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                        showEndGameDialog();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only non-empty lists and values other than the defaults are stored; a missing key leaves
        // the field at its default (null list or -1) when onViewCreated restores.
        if (currentIndex > 0)
            outState.putInt("currentIndex", currentIndex);
        if (matchHelper != null)
            matchedWords = matchHelper.getPairKeys();
        if (matchedWords != null && !matchedWords.isEmpty())
            outState.putStringArrayList("listMatches", matchedWords);

        if (topInUse != null && !topInUse.isEmpty())
            outState.putIntegerArrayList("top_in_use", topInUse);

        if (remainingTop != null && !remainingTop.isEmpty())
            outState.putIntegerArrayList("remaining_top", remainingTop);

        if (bottomInUse != null && !bottomInUse.isEmpty())
            outState.putIntegerArrayList("bottom_in_use", bottomInUse);

        if (remainingBottom != null && !remainingBottom.isEmpty())
            outState.putIntegerArrayList("remaining_bottom", remainingBottom);

        if (topAlreadyUsed != null && !topAlreadyUsed.isEmpty())
            outState.putIntegerArrayList("top_already_used", topAlreadyUsed);

        if (bottomAlreadyUsed != null && !bottomAlreadyUsed.isEmpty())
            outState.putIntegerArrayList("bottom_already_used", bottomAlreadyUsed);

        // The card list is wrapped in SerializableObject so it can be stored as a Parcelable.
        if (words != null && !words.isEmpty())
            outState.putParcelable("all_list_words", new SerializableObject(words));

        if(selectedTopIndex != -1)
            outState.putInt("position_top", selectedTopIndex);

        if(selectedBottomIndex != -1)
            outState.putInt("position_bottom", selectedBottomIndex);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // The trace only covers the setup below; tile placement runs later in the layout listener,
        // after trace.stop.
        Trace trace = PerformanceTracer.startTrace("MatchWP_Fragment");
        super.onViewCreated(v, savedInstanceState);

        context = getActivity();
        tileMargin = getResources().getDimensionPixelSize(DimenRes.tileMargin);
        matchHelper = new SlotBoard(context);

        // Get timing configuration
        RemoteConfigReader remoteConfig = new RemoteConfigReader();
        // Needed before any pair resolves, since resolveSelectedPair reads elements 3 and 5.
        timings = remoteConfig.getGameTimings(context);

        textMode = AppUtils.getStoredLanguageId(getActivity());

        highlightColor = ResourceIds.tileHighlight;
        // Orientation picks the whole color set once; a later rotation recreates the view and runs
        // this again.
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Blue (top)
            topColor = ResourceIds.topTilePortrait;
            topWrongColor = ResourceIds.topTileWrongPortrait;
            topSelectedColor = ResourceIds.topTileSelectedPortrait;
            topMatchedColor = ResourceIds.topTileMatchedPortrait;

            // Red (bottom)
            bottomColor = ResourceIds.bottomTilePortrait;
            bottomWrongColor = ResourceIds.bottomTileWrongPortrait;
            bottomSelectedColor = ResourceIds.bottomTileSelectedPortrait;
            bottomMatchedColor = ResourceIds.bottomTileMatchedPortrait;
        }else{
            // Blue (top)
            topColor = ResourceIds.topTileLandscape;
            topWrongColor = ResourceIds.topTileWrongLandscape;
            topSelectedColor = ResourceIds.topTileSelectedLandscape;
            topMatchedColor = ResourceIds.topTileMatchedLandscape;

            // Red (bottom)
            bottomColor = ResourceIds.bottomTileLandscape;
            bottomWrongColor = ResourceIds.bottomTileWrongLandscape;
            bottomSelectedColor = ResourceIds.bottomTileSelectedLandscape;
            bottomMatchedColor = ResourceIds.bottomTileMatchedLandscape;
        }

        // Game types 11 and 14 hide the hint button; every other type wires it to resolve a random
        // pair.
        if(gameType == 11 || gameType == 14) {
            v.findViewById(ViewIds.hintButton).setVisibility(View.GONE);
        }else{
            AlphaTouchListener buttonClick = new AlphaTouchListener(v.findViewById(ViewIds.hintButton), true);
            buttonClick.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    // Any half-made selection is repainted to base colors first, because the hint
                    // overwrites both selected indices.
                    if (selectedTopIndex != -1 || selectedBottomIndex != -1)
                        resetTileColors();

                    // SlotBoard picks a pair from the slots in use and exposes its slots through
                    // getFirstIndex/getSecondIndex; -1 on either side means no pair was usable.
                    if (matchHelper.pickRandomPair(topInUse, bottomInUse)) {
                        selectedTopIndex = matchHelper.getFirstIndex();
                        selectedBottomIndex = matchHelper.getSecondIndex();
                        if (selectedTopIndex != -1 && selectedBottomIndex != -1) {
                            // consumeFirstHint decides whether the hint is spent; delay=true makes
                            // resolveSelectedPair wait the extra timings[3] and pass code 2 to
                            // launchExample.
                            if(consumeFirstHint(tileSize))
                                resolveSelectedPair(false, true);
                        }
                    }

                    return false;
                }
            });
        }

        // Mode 2 uses 209, every other mode 304.
        tileSize = 304;
        if (mode == 2)
            tileSize = 209;

        // Must be set before the slot hiding below and before fillTiles, which both size their
        // loops and lookups by rowCount.
        if(mode == 3)
            rowCount = 4;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        topContainer = v.findViewById(ViewIds.topColumn);
        bottomContainer = v.findViewById(ViewIds.bottomColumn);
        boardLayout = v.findViewById(ViewIds.board);

        // ═══ LOAD CARD DATA — fresh game or restored ══════════════

        if (savedInstanceState == null) {
            // A fresh game needs the "allListWords" parcel in the arguments, because words.size()
            // below dereferences the list.
            if (getArguments() != null) {
                SerializableObject parcel = getArguments().getParcelable("allListWords");
                if (parcel != null)
                    words = parcel.getItems();
            }

            new StringBuilder().append("Units for Match = ").append(words.size());
            // initBoard builds the layout and the four getters return the shown (fixed) and
            // waiting (shuffled) card lists of each side.
            matchHelper.initBoard(words);
            topInUse = matchHelper.getTopFixed();
            remainingTop = matchHelper.getTopShuffled();
            bottomInUse = matchHelper.getBottomFixed();
            remainingBottom = matchHelper.getBottomShuffled();
        }else{
            // Each restored list replaces the field only when its key exists, matching the
            // conditional writes in onSaveInstanceState.
            restored = true;

            if (savedInstanceState.containsKey("currentIndex"))
                currentIndex = savedInstanceState.getInt("currentIndex");

            if (savedInstanceState.containsKey("listMatches"))
                matchedWords = savedInstanceState.getStringArrayList("listMatches");

            if (savedInstanceState.containsKey("top_in_use"))
                topInUse = savedInstanceState.getIntegerArrayList("top_in_use");

            if (savedInstanceState.containsKey("remaining_top"))
                remainingTop = savedInstanceState.getIntegerArrayList("remaining_top");

            if (savedInstanceState.containsKey("bottom_in_use"))
                bottomInUse = savedInstanceState.getIntegerArrayList("bottom_in_use");

            if (savedInstanceState.containsKey("remaining_bottom"))
                remainingBottom = savedInstanceState.getIntegerArrayList("remaining_bottom");

            if (savedInstanceState.containsKey("position_top"))
                selectedTopIndex = savedInstanceState.getInt("position_top");

            if (savedInstanceState.containsKey("position_bottom"))
                selectedBottomIndex = savedInstanceState.getInt("position_bottom");

            if (savedInstanceState.containsKey("top_already_used"))
                topAlreadyUsed = savedInstanceState.getIntegerArrayList("top_already_used");

            if (savedInstanceState.containsKey("bottom_already_used"))
                bottomAlreadyUsed = savedInstanceState.getIntegerArrayList("bottom_already_used");

            // The board needs the cards again because findCard, matchPair and the refill calls
            // resolve indices through it.
            SerializableObject res = savedInstanceState.getParcelable("all_list_words");
            if (res != null) {
                words = res.getItems();
                matchHelper.setCards(words);
            }

            // Passed even when null, since matchedWords is only assigned when the bundle had the
            // key.
            matchHelper.setPairKeys(matchedWords);
        }

        // ═══ HIDE 5TH SLOT — game mode 3 only uses 4 rows ═════════

        if(mode == 3){
            // Slot ids run from 0 to rowCount - 1, so with rowCount 4 the suffix 4 names the fifth
            // container on each side.
            topContainer.findViewById(getResources()
                    .getIdentifier(topContainerPrefix + (rowCount), "id", context.getPackageName())).setVisibility(View.GONE);
            bottomContainer.findViewById(getResources()
                    .getIdentifier(bottomContainerPrefix + (rowCount), "id", context.getPackageName())).setVisibility(View.GONE);
        }

        // ═══ WAIT FOR LAYOUT, THEN FILL TILES ════════════════════

        // Wait for the layout to be measured before placing tiles
        // (we need accurate X/Y coordinates, which aren't available until layout pass completes)
        boardLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Only run once — remove the listener immediately
                boardLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Fill the board with tiles (shuffle or restore)
                fillTiles();

                // A tutorial count of zero or less means the stage tutorial still applies, so the
                // first matching pair is pointed out.
                if (AppPreferences.getTutorialCount(context, TutorialOverlay.STAGE_SCENE, appId) <= 0)
                    highlightFirstMatch();
            }
        });

        // Placing tiles waits for the layout listener, so it falls outside the timed section.
        trace.stop();
    }

    /**
     * Relies on measured slot containers, so it is only called from the global layout listener.
     */
    public final void fillTiles(){
        if(!restored) {
            ArrayList<Move> moves = matchHelper.rebuildSlots(words, topInUse, bottomInUse,
                    remainingTop, remainingBottom, rowCount);
            // Read after rebuildSlots so the lists reflect the slots it just filled; buildMoves
            // later receives them on every refill.
            topAlreadyUsed = matchHelper.getTopSlots();
            bottomAlreadyUsed = matchHelper.getBottomSlots();
            addTiles(moves);
        }else{
            restoreTiles();
        }
    }

    @Override
    public void applyBackground(LinearLayout layout, int color) {
        if (layout != null)
            layout.setBackground(ContextCompat.getDrawable(context, color));
    }

    /**
     * Tiles are looked up by tag, so emptied slots return null and are skipped.
     */
    public final void resetTileColors(){
        for (int i = 0; i < rowCount; i++) {
            View tileView = findTopTile(boardLayout, i);
            if (tileView != null)
                applyBackground(tileView.findViewById(ViewIds.tileBackground), topColor);
        }

        for (int i = 0; i < rowCount; i++) {
            View tileView = findBottomTile(boardLayout, i);
            if (tileView != null)
                applyBackground(tileView.findViewById(ViewIds.tileBackground), bottomColor);
        }
    }

    /**
     * Scans from the last row up and shows the tutorial on the first top/bottom pair that share a
     * card index. Emptied slots (-1) are skipped. When a tile is already selected on a side, that
     * tile's card is compared on every pass, and the found tile is looked up by that selected
     * slot.
     */
    public final void highlightFirstMatch() {
        boolean found = false;
        // Example: topInUse [3, -1, 7] and bottomInUse [7, 3] with no selection; i = 2 gives card
        // 7, j = 1 gives 3 (no match), j = 0 gives 7, so top slot 2 and bottom slot 0 get the
        // tutorial and both loops stop.
        for (int i = topInUse.size() - 1; i >= 0; i--) {
            final int topSlot = (selectedTopIndex == -1) ? i : selectedTopIndex;
            Integer cardA = topInUse.get(topSlot);
            if (cardA > -1){
                for (int j = bottomInUse.size() - 1; j >= 0; j--) {
                    final int bottomSlot = (selectedBottomIndex == -1) ? j : selectedBottomIndex;
                    Integer cardB = bottomInUse.get(bottomSlot);

                    if (cardA.equals(cardB)) {
                        View topTile = findTopTile(boardLayout, topSlot);
                        View bottomTile = findBottomTile(boardLayout, bottomSlot);
                        showTutorialWithTarget(topTile, bottomTile, true);
                        found = true;
                        break;
                    }
                }
                if(found)
                    break;
            }
        }
    }

    public final void restoreTiles() {
        // Counts emptied top slots only; each one later costs a revealOne call to fill it.
        int plusIndex = 0;
        boolean hasTopTiles = false;
        boolean tilesLeft = true;

        if (topInUse != null && !topInUse.isEmpty()) {
            for (int i = 0; i < topInUse.size(); i++) {
                int index = topInUse.get(i);
                if (index != -1) {
                    addTopTile(matchHelper.findCard(words, index).getTitleLeft(), i, false);
                    hasTopTiles = true;
                } else
                    plusIndex++;
            }
        }

        if (bottomInUse != null && !bottomInUse.isEmpty()) {
            for (int i = 0; i < bottomInUse.size(); i++) {
                int index = bottomInUse.get(i);
                if (index != -1)
                    addBottomTile(matchHelper.findCard(words, index).getTitleRight(), i, false);
            }
        }

        // Example: topInUse [4, -1, -1, 9, 2] with both remaining lists non-empty gives plusIndex
        // 2, so revealOne runs twice and its moves are added in one batch.
        if (remainingTop != null && remainingTop.size() > 0 && remainingBottom != null &&
                remainingBottom.size() > 0 && plusIndex > 0) {
            ArrayList<Move> moves = new ArrayList<>();
            for(int i = 0; i < plusIndex; i++){
                moves.addAll(matchHelper.revealOne(words, topInUse, bottomInUse, remainingTop, remainingBottom));
            }
            addTiles(moves);
        }else{
            // Reached when nothing can be refilled or no top slot was empty; the round counts as
            // over only if no top slot held a card.
            tilesLeft = hasTopTiles;
        }

        // Restored selections are painted with the *Matched ids, the same colors
        // refreshTopColors/refreshBottomColors give a selected tile; tiles here are added without
        // animation, so they exist and have touch listeners already.
        if (selectedTopIndex != -1) {
            View topTile = findTopTile(boardLayout, selectedTopIndex);
            applyBackground(topTile.findViewById(ViewIds.tileBackground), topMatchedColor);
        }

        if (selectedBottomIndex != -1) {
            View bottomTile = findBottomTile(boardLayout, selectedBottomIndex);
            applyBackground(bottomTile.findViewById(ViewIds.tileBackground), bottomMatchedColor);
        }

        // Nothing left on the board and nothing to refill
        if(!tilesLeft)
            scheduleEndGame(500);
    }

    /**
     * Returns exactly two strings, top first; each is the raw card text stored as the label's tag
     * by addTopTile/addBottomTile, or "top"/"bottom" when the view or label is missing.
     */
    public final ArrayList<String> getTileTags(int indexA, int indexB){
        ArrayList<String> listTags = new ArrayList<>();

        String tagA = "top";
        View topView = findTopTile(boardLayout, indexA);
        if(topView != null){
            TextView topTile = topView.findViewById(ViewIds.tileText);
            if (topTile != null)
                tagA = (String) topTile.getTag();
        }

        String tagB = "bottom";
        View bottomView = findBottomTile(boardLayout, indexB);
        if(bottomView != null){
            TextView bottomTile = bottomView.findViewById(ViewIds.tileText);
            if (bottomTile != null)
                tagB = (String) bottomTile.getTag();
        }

        listTags.add(tagA);
        listTags.add(tagB);

        return listTags;
    }

    /**
     * Decides whether a dragged tile is hovering over a tile of the other side during ACTION_MOVE.
     */
    private boolean tilesOverlap(View tileA, View tileB) {
        if (tileA == null || tileB == null)
            return false;

        Rect rectA = new Rect();
        // Both rectangles are moved into boardLayout coordinates through getOffsetBetween before
        // comparing, since getDrawingRect is in each view's own coordinates.
        int[] loc1 = getOffsetBetween(boardLayout, tileA);
        tileA.getDrawingRect(rectA);
        rectA.offset(loc1[0], loc1[1]);

        Rect rectB = new Rect();
        int[] loc2 = getOffsetBetween(boardLayout, tileB);
        tileB.getDrawingRect(rectB);
        rectB.offset(loc2[0], loc2[1]);

        // Rect.intersect requires a real overlap, so tiles whose edges only touch do not count.
        return rectA.intersect(rectB);
    }

    public final void resolveSelectedPair(boolean playSound, boolean delay) {
        if (selectedTopIndex == -1 || selectedBottomIndex == -1) return;

        // Both selections are cleared before any early return, so touches during the delayed
        // removal start from no selection.
        final int topIndex = selectedTopIndex;
        final int bottomIndex = selectedBottomIndex;
        selectedTopIndex = -1;
        selectedBottomIndex = -1;

        final View topTile = findTopTile(boardLayout, topIndex);
        final View bottomTile = findBottomTile(boardLayout, bottomIndex);

        // If either tile is gone the selection is simply dropped with nothing painted.
        if (topTile == null || bottomTile == null)
            return;

        topTile.setAlpha(1f);
        bottomTile.setAlpha(1f);

        ArrayList<String> listTags = getTileTags(topIndex, bottomIndex);

        if(listTags.size() == 2) {
            if (matchHelper.matchPair(listTags.get(0), listTags.get(1), true)) {
                launchExample(circleGameId, appId, topInUse.get(topIndex), delay ? 2 : 1);
                notifyResult(TutorialOverlay.STAGE_SCENE, 1);
                notifyActivityStarted();
                ((wpActivity)activityRef.get()).setExecuteGame(true);

                topTile.setOnTouchListener(null);
                // Emptying the slots at once makes highlightFirstMatch, the hint pick and the end
                // check skip this pair while its views fade; removing the touch listeners stops it
                // being dragged again.
                topInUse.set(topIndex, -1);

                bottomTile.setOnTouchListener(null);
                bottomInUse.set(bottomIndex, -1);

                // Example: if timings[5] were 300 and timings[3] 1000, a hint match waits 1300 ms
                // before fading and is removed after 1800 ms including animationDuration.
                long delayMs = (int)timings[5];
                if (delay)
                    delayMs += (int)timings[3];
                // A drag-drop match (playSound true) fades to highlightColor; a tap or hint match
                // fades from the base color to the *Wrong color.
                AppUtils.crossfadeBackgroundWithDelay(context, topTile.findViewById(ViewIds.tileBackground),
                        playSound ? highlightColor : topColor, playSound ? highlightColor : topWrongColor, animationDuration, (int) delayMs);
                AppUtils.crossfadeBackgroundWithDelay(context, bottomTile.findViewById(ViewIds.tileBackground),
                        playSound ? highlightColor : bottomColor, playSound ? highlightColor : bottomWrongColor, animationDuration, (int) delayMs);

                // Runs after the fade finishes; the context check skips it if the view was
                // destroyed meanwhile.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(context != null) {
                            boardLayout.removeView(topTile);
                            boardLayout.removeView(bottomTile);

                            // Refills only while both panels still show a card and both remaining
                            // lists exist; buildMoves works out which cards enter the freed slots.
                            if (!matchHelper.allHidden(topInUse) && !matchHelper.allHidden(bottomInUse) && remainingTop != null && remainingBottom != null) {
                                ArrayList<Move> moves = matchHelper.buildMoves(topIndex, bottomIndex, words, remainingTop, remainingBottom,
                                        topInUse, bottomInUse, topAlreadyUsed, bottomAlreadyUsed);

                                addTiles(moves);
                            } else {
                                // Any top slot still holding a card keeps the game going;
                                // otherwise the list is cleared, so a later save writes no
                                // top_in_use, and the game ends at once.
                                if (topInUse.size() > 0) {
                                    for (int i = 0; i < topInUse.size(); i++) {
                                        if (topInUse.get(i) != -1)
                                            return;
                                    }

                                    topInUse.clear();
                                    scheduleEndGame(0);
                                }
                            }
                        }
                    }
                }, delayMs + animationDuration);

            } else {
                // Wrong pair: the tutorial is closed and re-pointed, and both tiles fade to the
                // *Selected colors while staying on the board.
                closeTutorial(-1);

                if (AppPreferences.getTutorialCount(context, TutorialOverlay.STAGE_SCENE, appId) <= 0)
                    highlightFirstMatch();
                // topInUse still holds this card here, since only a match empties the slot.
                launchExample(circleGameId, appId, topInUse.get(topIndex), 0);
                notifyActivityStopped();
                AppUtils.crossfadeBackground(context, topTile.findViewById(ViewIds.tileBackground), topColor, topSelectedColor, animationDuration);
                AppUtils.crossfadeBackground(context, bottomTile.findViewById(ViewIds.tileBackground), bottomColor, bottomSelectedColor, animationDuration);
            }
        }
    }

    /**
     * Casts the host activity to wpActivity, so this fragment must live in one; 1 is sent after a
     * match and 0 after a wrong pair.
     */
    public final void notifyActivityStarted() {
        ((wpActivity)activityRef.get()).stopAudioSequence(1);
    }

    public final void notifyActivityStopped() {
        ((wpActivity)activityRef.get()).stopAudioSequence(0);
    }

    /**
     * The tag is the SlotBoard prefix plus the slot number, the same tag addTopTile sets;
     * findViewWithTag returns the first view carrying it.
     */
    public View findTopTile(RelativeLayout board, int slotIndex) {
        return board.findViewWithTag(matchHelper.getTopPrefix() + slotIndex);
    }

    public View findBottomTile(RelativeLayout board, int slotIndex) {
        return board.findViewWithTag(matchHelper.getBottomPrefix() + slotIndex);
    }

    /**
     * Each Move names side, slot, text and whether to slide in.
     */
    public final void addTiles(ArrayList<Move> moves){
        if(moves.size() > 0) {
            for(Move move : moves){
                // Any type other than topSide, not only bottomSide, goes to the bottom panel.
                if(move.getType() == topSide)
                    addTopTile(move.getText(), move.getIndex(), move.isAnimate());
                else
                    addBottomTile(move.getText(), move.getIndex(), move.isAnimate());
            }
        }
    }

    /**
     * Places a tile in boardLayout at the position and size of top slot index; this needs measured
     * slot containers, which is why tiles are only added after layout.
     */
    public final void addTopTile(String text, final int index, boolean animate) {
        if(context != null) {
            final View tileView = inflater.inflate(ResourceIdsMain.matchTile, null, false);
            if (tileView != null) {
                tileView.setTag(matchHelper.getTopPrefix() + index);
                // The slot view provides coordinates and size only; the tile itself is not added
                // to it.
                final View itemHeader = (LinearLayout) topContainer.findViewById(getResources().
                        getIdentifier(topContainerPrefix + index, "id", context.getPackageName()));
                tileView.setX(itemHeader.getX());
                tileView.setY(itemHeader.getY() + tileMargin);

                // Added before the text and box are set up, so the lookups below find the inflated
                // children.
                boardLayout.addView(tileView);

                TextView tileLabel = tileView.findViewById(ViewIds.tileText);
                // The label shows the filtered display text, while the tag keeps the raw text that
                // matchPair compares.
                tileLabel.setText(AppUtils.toDisplayText(AppUtils.removeExcludedWords(getActivity(), text, textMode)));
                tileLabel.setTag(text);

                LinearLayout boxContainer = tileView.findViewById(ViewIds.tileBox);
                RelativeLayout.LayoutParams boxParams = new RelativeLayout.LayoutParams(itemHeader.getWidth(),
                        itemHeader.getHeight());
                boxContainer.setLayoutParams(boxParams);
                LinearLayout contentLayout = boxContainer.findViewById(ViewIds.tileBackground);
                applyBackground(contentLayout, topColor);

                // Slides in from 110% of the column width to the left over 350 ms.
                if (animate) {
                    Animation animation = new TranslateAnimation(0 - (topContainer.getWidth() * 1.1f), 0, 0, 0);
                    animation.setDuration(350);
                    animation.setFillAfter(false);

                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The touch listener is attached only when the slide ends, so a moving
                            // tile cannot be dragged or selected.
                            tileView.setOnTouchListener(new TileTouchListener(topSide, index));
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    tileView.setAnimation(animation);
                } else {
                    tileView.setOnTouchListener(new TileTouchListener(topSide, index));
                }
            }
        }
    }

    /**
     * Mirror of addTopTile for the bottom panel; the label text is not passed through
     * removeExcludedWords here.
     */
    public final void addBottomTile(String text, final int index, boolean animate){
        if(context != null) {
            final View tileView = inflater.inflate(ResourceIdsMain.matchTile, null, false);
            if (tileView != null) {
                tileView.setTag(matchHelper.getBottomPrefix() + index);
                final View itemHeader = (LinearLayout) bottomContainer.findViewById(getResources().
                        getIdentifier(bottomContainerPrefix + index, "id", context.getPackageName()));
                // Portrait uses the slot's X; landscape right-aligns the tile to the screen width
                // minus its slot width and tileMargin.
                tileView.setX(orientation == Configuration.ORIENTATION_PORTRAIT ? itemHeader.getX() : AppUtils.getScreenWidthPx(getActivity()) - itemHeader.getWidth() - tileMargin);
                // The bottom column's own Y is added because the slot's Y is relative to its
                // column, whereas addTopTile uses the top slot's Y directly.
                tileView.setY(bottomContainer.getY() + itemHeader.getY() + tileMargin);

                boardLayout.addView(tileView);

                TextView tileLabel = tileView.findViewById(ViewIds.tileText);
                // Unlike top tiles, the label gets only toDisplayText, and the tag keeps the raw
                // text.
                tileLabel.setText(AppUtils.toDisplayText(text));
                tileLabel.setTag(text);

                LinearLayout boxContainer = tileView.findViewById(ViewIds.tileBox);
                RelativeLayout.LayoutParams boxParams = new RelativeLayout.LayoutParams(itemHeader.getWidth(),
                        itemHeader.getHeight());
                boxContainer.setLayoutParams(boxParams);
                LinearLayout contentLayout = boxContainer.findViewById(ViewIds.tileBackground);
                applyBackground(contentLayout, bottomColor);

                if (animate) {
                    // Slides in from 110% of the column width to the right.
                    Animation animation = new TranslateAnimation(bottomContainer.getWidth() * 1.1f, 0, 0, 0);
                    animation.setDuration(350);
                    animation.setFillAfter(false);

                    animation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            tileView.setOnTouchListener(new TileTouchListener(bottomSide, index));
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                    });

                    tileView.setAnimation(animation);
                } else {
                    tileView.setOnTouchListener(new TileTouchListener(bottomSide, index));
                }
            }
        }
    }

    /**
     * One listener per tile, bound to its side (1 top, 2 bottom) and slot; it drives selection,
     * dragging, hover detection and the call to resolveSelectedPair.
     */
    public class TileTouchListener implements View.OnTouchListener {
        public float offsetX = 0.0F;
        public float offsetY = 0.0F;
        /**
         * Captured on the first ACTION_DOWN only and never reset, so every later drag of this tile
         * returns to its original slot position.
         */
        public int startX = -1;
        public int startY = -1;
        // 0 = no tile under the drag, 1 = matching pair, 2 = wrong pair
        public int dropState = 0;
        public int side;
        public int slot;

        public TileTouchListener(int side, int slot) {
            this.side = side;
            this.slot = slot;
        }

        /**
         * A bottom tile gets the selected color only when it is the selected one and
         * selectedBottomIndex also equals this listener's slot; all others get the base color.
         */
        public final void refreshBottomColors() {
            for (int i = 0; i < rowCount; i++) {
                View tileView = findBottomTile(boardLayout, i);
                if (tileView != null)
                    applyBackground(tileView.findViewById(ViewIds.tileBackground),
                            i == selectedBottomIndex && selectedBottomIndex == slot ? bottomMatchedColor : bottomColor);
            }
        }

        public final void refreshTopColors() {
            for (int i = 0; i < rowCount; i++) {
                View tileView = findTopTile(boardLayout, i);
                if (tileView != null)
                    applyBackground(tileView.findViewById(ViewIds.tileBackground),
                            i == selectedTopIndex && selectedTopIndex == slot ? topMatchedColor : topColor);
            }
        }

        /**
         * Undoes the 0.4 alpha set on hovered tiles; 1 selects the top side and 2 the bottom side.
         */
        public final void resetAlpha(int targetSide) {
            if (targetSide == 1) {
                for (int i = 0; i < rowCount; i++) {
                    View tileView = findTopTile(boardLayout, i);
                    if (tileView != null)
                        tileView.setAlpha(1.0F);
                }
            } else if (targetSide == 2) {
                for (int i = 0; i < rowCount; i++) {
                    View tileView = findBottomTile(boardLayout, i);
                    if (tileView != null)
                        tileView.setAlpha(1.0F);
                }
            }
        }

        public final void refreshOwnColors() {
            if (side == 1)
                refreshTopColors();
            else if (side == 2)
                refreshBottomColors();
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // The plain action code is compared, so pointer index bits from multi-touch events do
            // not take these branches.
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                allowDrop = false;
                closeTutorial(-1);
                // Touching an unselected tile selects it and repaints its panel; touching the
                // already-selected tile clears the selection, which is repainted on ACTION_UP.
                if (side == 1) {
                    if (selectedTopIndex != slot) {
                        selectedTopIndex = slot;
                        refreshOwnColors();
                        if (AppPreferences.getTutorialCount(context, TutorialOverlay.STAGE_SCENE, appId) <= 0) {
                            Integer card = topInUse.get(selectedTopIndex);
                            for (int i = 0; i < bottomInUse.size(); i++) {
                                if (card.equals(bottomInUse.get(i))) {
                                    showTutorialOnView(findBottomTile(boardLayout, i), true);
                                    break;
                                }
                            }
                        }
                    } else {
                        // Only the selection index changes here; the color stays until ACTION_UP
                        // sees selectedTopIndex != slot.
                        selectedTopIndex = -1;
                    }
                } else if (side == 2) {
                    if (selectedBottomIndex != slot) {
                        selectedBottomIndex = slot;
                        refreshOwnColors();
                        if (AppPreferences.getTutorialCount(context, TutorialOverlay.STAGE_SCENE, appId) <= 0) {
                            Integer card = bottomInUse.get(selectedBottomIndex);
                            for (int i = 0; i < topInUse.size(); i++) {
                                if (card.equals(topInUse.get(i))) {
                                    showTutorialOnView(findTopTile(boardLayout, i), true);
                                    break;
                                }
                            }
                        }
                    } else {
                        selectedBottomIndex = -1;
                    }
                }

                // The -1 sentinel means the start position is taken from the first touch only.
                if (startX == -1 && startY == -1) {
                    startX = Math.round(view.getX());
                    startY = Math.round(view.getY());
                }
                // The offset between the tile corner and the finger keeps the tile under the same
                // point of the finger during ACTION_MOVE.
                offsetX = startX - event.getRawX();
                offsetY = startY - event.getRawY();
                view.bringToFront();
            } else if (action == MotionEvent.ACTION_UP) {
                // Repaints the own panel when the tile was deselected or dragged clear of the
                // other panel.
                if (side == 1) {
                    if (selectedTopIndex != slot || allowDrop)
                        refreshOwnColors();
                } else if (side == 2 && (selectedBottomIndex != slot || allowDrop)) {
                    refreshOwnColors();
                }

                // After a drag into empty space both selections were cleared, so the other panel
                // is repainted too.
                if (allowDrop) {
                    if (side == 1)
                        refreshBottomColors();
                    else if (side == 2)
                        refreshTopColors();
                }

                int[] offset = getOffsetBetween(boardLayout, view);
                // Slide-back time is the larger axis distance divided by 3, e.g. 300 px away gives
                // 100 ms.
                int duration = Math.round(Math.max(Math.abs(offset[0] - startX), Math.abs(offset[1] - startY)) / 3.0F);
                // A wrong drop resolves at once, painting the wrong-pair fade, and the tile takes
                // 500 ms longer to slide back.
                if (dropState == 2) {
                    duration += 500;
                    resolveSelectedPair(false, false);
                }

                // Only dropState 1, a matching pair under the tile, reaches this snap branch; 0
                // and 2 slide back.
                if (dropState != 0 && dropState != 2) {
                    // Snap onto the matching tile of the other side
                    if (side == 1) {
                        View target = findBottomTile(boardLayout, selectedBottomIndex);
                        if (target != null) {
                            // Portrait keeps the tile's own X; landscape moves a top tile to the
                            // right-aligned bottom position and a bottom tile to X 0, both at the
                            // target's Y.
                            float targetX = orientation == Configuration.ORIENTATION_PORTRAIT ? startX
                                    : AppUtils.getScreenWidthPx(getActivity()) - target.getWidth() - tileMargin;
                            view.animate().x(targetX).y(target.getY()).setDuration(0L)
                                    .setInterpolator(new AccelerateDecelerateInterpolator()).start();
                        }
                    } else if (side == 2) {
                        View target = findTopTile(boardLayout, selectedTopIndex);
                        if (target != null) {
                            float targetX = orientation == Configuration.ORIENTATION_PORTRAIT ? startX : 0.0F;
                            view.animate().x(targetX).y(target.getY()).setDuration(0L)
                                    .setInterpolator(new AccelerateDecelerateInterpolator()).start();
                        }
                    }
                    // playSound true gives the highlightColor fade for a drag-drop match.
                    resolveSelectedPair(true, false);
                } else {
                    // Slide back to the starting position
                    int backDuration = duration >= 100 ? duration : 0;
                    // Durations under 100 ms become 0, e.g. a 60 px drag gives 20 ms and snaps
                    // back instantly.
                    ViewPropertyAnimator animator = view.animate().x(startX).y(startY);
                    long delayMs = backDuration;
                    animator.setDuration(delayMs).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                    // A tap or drop into empty space resolves after the slide, so the second tap
                    // of a top-then-bottom pair resolves both selections.
                    if (dropState == 0) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                resolveSelectedPair(false, false);
                            }
                        }, delayMs);
                    }
                    // Re-points the tutorial after every drop that does not snap onto a match.
                    if (AppPreferences.getTutorialCount(context, TutorialOverlay.STAGE_SCENE, appId) <= 0)
                        highlightFirstMatch();
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                // Reset every move, so dropState reflects only the tile under the finger at the
                // last move.
                dropState = 0;
                resetAlpha(side == 1 ? 2 : 1);
                float x = event.getRawX() + offsetX;
                float y = event.getRawY() + offsetY;
                boolean withinSlop;
                // Past 20 px from the start on either axis the drag selects this tile; within it,
                // the earlier selections stay so a jittery tap is not lost.
                if (Math.abs(startX - x) > 20.0F || Math.abs(startY - y) > 20.0F) {
                    if (side == 1)
                        selectedTopIndex = slot;
                    else if (side == 2)
                        selectedBottomIndex = slot;
                    refreshOwnColors();
                    withinSlop = false;
                } else {
                    withinSlop = true;
                }

                // Duration 0 makes the tile follow the finger with no lag.
                view.animate().x(x).y(y).setDuration(0L).start();

                // Only the first overlapping bottom tile in slot order counts; it is dimmed, both
                // selections point at the pair, and matchPair decides dropState 1 or 2.
                if (side == 1) {
                    for (int i = 0; i < rowCount; i++) {
                        View other = findBottomTile(boardLayout, i);
                        // matchPair is called with false here and with true in
                        // resolveSelectedPair.
                        if (other != null && tilesOverlap(view, other)) {
                            other.setAlpha(0.4F);
                            selectedTopIndex = slot;
                            selectedBottomIndex = i;
                            ArrayList<String> listTags = getTileTags(selectedTopIndex, selectedBottomIndex);
                            if (listTags.size() == 2)
                                dropState = matchHelper.matchPair(listTags.get(0), listTags.get(1), false) ? 1 : 2;
                            return true;
                        }
                    }
                    // Hovering over nothing outside the slop clears both selections and sets
                    // allowDrop so ACTION_UP repaints both panels.
                    if (!withinSlop) {
                        selectedTopIndex = -1;
                        selectedBottomIndex = -1;
                        allowDrop = true;
                    }
                    return true;
                }

                // Same hover check for a bottom tile, scanning top tiles and setting the
                // selections the other way round.
                if (side == 2) {
                    for (int i = 0; i < rowCount; i++) {
                        View other = findTopTile(boardLayout, i);
                        if (other != null && tilesOverlap(view, other)) {
                            other.setAlpha(0.4F);
                            selectedBottomIndex = slot;
                            selectedTopIndex = i;
                            ArrayList<String> listTags = getTileTags(selectedTopIndex, selectedBottomIndex);
                            if (listTags.size() == 2)
                                dropState = matchHelper.matchPair(listTags.get(0), listTags.get(1), false) ? 1 : 2;
                            return true;
                        }
                    }
                    if (!withinSlop) {
                        selectedTopIndex = -1;
                        selectedBottomIndex = -1;
                        allowDrop = true;
                    }
                    return true;
                }
            } else if (action == MotionEvent.ACTION_CANCEL) {
                // The system cancelled the drag: the tile slides back to its slot.
                resetAlpha(side == 1 ? 2 : 1);
                // Selection and dropState are left as they were; only the alpha and the position
                // are restored, instantly.
                view.animate().x(startX).y(startY).setDuration(0L).start();
            }
            return true;
        }
    }
}
