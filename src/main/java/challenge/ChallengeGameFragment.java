/*
 * Runs one daily word-guessing round: a grid of letter tiles (one row per guess) above an
 * on-screen keyboard built from the stored language's alphabet. onViewCreated wires the enter and
 * delete buttons and calls initializeGame. initializeGame loads the word and language id through
 * ChallengeManager, builds the board model and keyboard model, and waits for layout to create the
 * key and tile views. The shared state is rows (board), keyboardRows (keys) and cursor (row,
 * column). Key taps write letters at the cursor; checkWord scores the row through colorRow, then
 * moves the cursor on or calls finishLevel. Item types are 0 for unscored, 1, 2 and 3 for the
 * correct, misplaced and absent drawables, -1 for the delete key and -2 for a wide key.
 */
package challenge;

import achievements.AlphaTouchListener;
import achievements.GameResultCallback;
import achievements.ScaleTouchListener;
import achievements.ScreenTracker;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.game.WordGameFragment;
import board.ItemGroup;
import board.LabelItem;
import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;
import events2.NavigationEvent;
import logging.Logger;
import org.greenrobot.eventbus.EventBus;
import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.games.model.RangeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Every grid and keyboard view is looked up by child index, so view order must match the order of
 * rows and keyboardRows.
 */
public class ChallengeGameFragment extends WordGameFragment {
    /**
     * Set in onViewCreated and read by every view lookup; stays null until then, which is why the
     * show and hide helpers check it.
     */
    public View rootView;
    public LayoutInflater inflater;
    public ArrayList<ItemGroup> rows;
    /**
     * Replaced by word.length() in initializeGame, and divides the usable width into cell sizes in
     * showLetterGrid.
     */
    public int wordLength = 5;  // ile kratek
    /**
     * Only caps cell height and bounds the cursor move in findCursorStart; the number of board
     * rows comes from ChallengeManager.createEmptyBoard.
     */
    public int maxRows = 6;         // ile prób
    public String word;
    public int langId = 1;
    /**
     * Index 0 is the board row being typed, index 1 the column the next letter goes to.
     * initializeGame replaces the array with the one findCursorStart returns.
     */
    public int[] cursor = new int[2];
    /**
     * The dp value set at construction is overwritten in onViewCreated with the tilePadding
     * dimension resource.
     */
    public int tilePadding = AppUtils.dpToPixels(3.0f);
    /**
     * Gates every resultListener.onGameResult call in checkWord.
     */
    public boolean soundOn = false;
    public ArrayList<ItemGroup> keyboardRows;
    public GameResultCallback resultListener;
    /**
     * Kept in a field so the ACTION_UP touch event can animate out the dialog opened on
     * ACTION_DOWN.
     */
    public TopicInfoDialog resultSheet;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment machinery adds the view to the container.
        return inflater.inflate(ResourceIdsMain.challengeGameLayout, container, false);
    }

    @Override
    public void onDestroyView() {
        // Reports a Throwable carrying gameLevel, stageId (both inherited), langId and word each
        // time the view is torn down, as a record of the round's state.
        Logger.getInstance().report(new Throwable("ChallengeOnDestroyView: " + gameLevel + " " + stageId + " " + langId + " " + word));
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        new ScreenTracker().logScreenView(getActivity(), "screen_challenge_game");

        // Focus in touch mode is requested so hardware key events reach this view. The listener is
        // set again on every resume.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    // Only the ACTION_UP of the back key is handled, so one press calls exitGame
                    // once; every other key returns false and keeps its default handling.
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        if (i == KeyEvent.KEYCODE_BACK) {
                            exitGame();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a context this setup block is skipped, but initializeGame still runs and returns
        // early on its own null-context check.
        if (getContext() != null) {
            Logger.getInstance().log("Challenge->  Game onViewCreated");
            rootView = view;
            inflater = LayoutInflater.from(getContext());
            // Sound is on only when the stored "so" setting for the stored language id equals 1.
            soundOn = AppPreferences.getSettingValue(getContext(), AppUtils.getStoredLanguageId(getContext()), "so") == 1;
            new StringBuilder()
                    .append("sound: ")
                    .append(soundOn)
                    .append(" ")
                    .append(AppPreferences.getSettingValue(getContext(), AppUtils.getStoredLanguageId(getContext()), "so"));
            tilePadding = getResources().getDimensionPixelSize(DimenRes.tilePadding);
            resultListener = new GameResultCallback(getContext());

            View hintButton = view.findViewById(ViewIds.hintButton);
            View secondaryButton = view.findViewById(ViewIds.enterButton);
            View primaryButton = view.findViewById(ViewIds.deleteButton);

            // The hint button starts invisible; positionHintButton shows it once the cursor
            // reaches row index 2.
            hintButton.setVisibility(View.INVISIBLE);

            // Both buttons dim to 0.3 alpha at start, since the helpers only dim a button whose
            // alpha is exactly 1.
            hideSecondaryButton();
            hidePrimaryButton();

            // The enter button submits the current row through checkWord, which itself ignores
            // rows that are not full.
            new AlphaTouchListener(secondaryButton, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    checkWord();
                    return false;
                }
            });
            // The delete button shares removeLastLetter with the keyboard's "<" key.
            new AlphaTouchListener(primaryButton, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    removeLastLetter();
                    return true;
                }
            });
        }

        // initializeGame needs rootView and inflater, which are set just above.
        initializeGame(view);

        // The daily-challenge entry is logged only when the host activity is a BaseAuthActivity.
        if (getContext() instanceof BaseAuthActivity) {
            ((BaseAuthActivity) getContext()).logDailyChallengeEnter(AppUtils.getStoredLanguageId(getContext()));
        }

    }

    /**
     * Adds one square size-by-size tile for a board item to a grid row. The background comes from
     * the item's type, so restored scored letters appear already colored. The text is lowercased.
     * Needs inflater from onViewCreated.
     */
    private void addLetterTile(LinearLayout row, int size, LabelItem item) {
        if (getContext() == null || row == null) {
            return;
        }

        new StringBuilder()
                .append(item.getText())
                .append(" ")
                .append(item.getType());

        View box = inflater.inflate(ResourceIdsMain.gridTileLayout, null);

        row.addView(box, size, size);

        TextViewCustom text = box.findViewById(ViewIds.letterText);
        text.setBackground(ContextCompat.getDrawable(getContext(), backgroundForType(item.getType())));
        text.setTextColor(ContextCompat.getColor(getContext(), ColorRes.letterTextDefault));
        text.setText(item.getText().toLowerCase());
        text.setPadding(tilePadding, tilePadding, tilePadding, tilePadding);

        ConstraintLayout.LayoutParams p = (ConstraintLayout.LayoutParams) text.getLayoutParams();
        p.setMargins(tilePadding, tilePadding, tilePadding, tilePadding);
        text.setLayoutParams(p);

        // A zero-duration scale to 0 hides the tile at once, so that showLetterGrid's staggered
        // scale to 1 can pop it in.
        box.animate().scaleX(0).scaleY(0).setDuration(0).start();
    }

    /**
     * True when any cell of row r has type 1 or 2; checkWord uses it to pick result code 1 instead
     * of 0 for a missed guess.
     */
    public final boolean rowHasHintLetter(int r) {
        for (int i = 0; i < rows.get(r).getItems().size(); i++) {
            if (rows.get(r).getItems().get(i).getType() == 1 || rows.get(r).getItems().get(i).getType() == 2) {
                return true;
            }
        }

        return false;
    }

    /**
     * Clears one letter from the current row, in the model and in the view. Because bindKeyButton
     * does not move past the last column, the cursor can sit on a filled cell or on the empty cell
     * after the last letter.
     */
    private void removeLastLetter() {
        // Steps back only when the cursor cell is empty. With "ab___" and cursor at column 2, the
        // cursor moves to 1 and "b" is cleared. With a full row "abcde" and cursor at 4, "e" is
        // cleared in place. At column 0, column 0 is cleared.
        if (cursor[1] > 0 && rows.get(cursor[0]).getItems().get(cursor[1]).getText().isEmpty()) {
            cursor[1]--;
        }

        // The delete button is dimmed once the cursor is back at column 0.
        if (cursor[1] == 0) {
            hidePrimaryButton();
        } else {
            showPrimaryButton();
        }

        // The row can no longer be full, so the enter button is always dimmed.
        hideSecondaryButton();

        // The type is reset to 0 so that the cleared cell carries no score.
        rows.get(cursor[0]).getItems().get(cursor[1]).setType(0);
        rows.get(cursor[0]).getItems().get(cursor[1]).setText("");
        setCellLetter("", cursor[0], cursor[1]);
    }

    /**
     * Changes only the tile view, not the model. Grid row r and cell c are found by child index,
     * and a missing container, row or cell is ignored silently.
     */
    public final void setCellLetter(String letter, int r, int c) {
        ViewGroup container = rootView.findViewById(ViewIds.gridContainer);

        if (container != null) {
            View box_row = container.getChildAt(r);

            if (box_row != null) {
                View box = ((LinearLayout) box_row).getChildAt(c);

                if (box != null) {
                    TextViewCustom text = box.findViewById(ViewIds.letterText);
                    text.setText(letter);
                }
            }
        }
    }

    /**
     * Joins the texts of the list's items into one string; each element is cast to LabelItem, so
     * any other element type throws ClassCastException.
     */
    public final boolean isListValidWord(ArrayList list) {
        String word = "";

        for (Object item : list) {
            word += ((LabelItem) item).getText();
        }

        return isValidWord(word);
    }

    public final boolean isValidWord(String word) {
        //dopisać
        return true;
    }

    /**
     * Scores the current row when it is full. A win or a miss on the last row ends the game; any
     * other miss moves the cursor to the next row and stores the answers.
     */
    public final void checkWord() {
        // finishLevel clears the inherited resumePending flag, so after the round ends further
        // submissions do nothing.
        if (!resumePending) {
            return;
        }

        // A row with any empty cell is not submitted.
        if (!isRowFilled(cursor[0])) {
            return;
        }


        if (isListValidWord(rows.get(cursor[0]).getItems())) {
            hidePrimaryButton();
            hideSecondaryButton();

            // colorRow must run first, because isRowAllCorrect reads the types that colorRow
            // writes.
            colorRow(cursor[0]);
            if (isRowAllCorrect(cursor[0])) {
                // Result codes passed to resultListener: 2 for a win, 3 for a miss on the last
                // row, and 1 or 0 for other misses depending on rowHasHintLetter.
                finishLevel(true);
                if (resultListener != null && soundOn) {
                    resultListener.onGameResult(2);
                }
            } else {
                if (cursor[0] < (rows.size() - 1)) {
                    // A full row leaves the cursor on its last column, so this normally holds and
                    // the cursor moves to column 0 of the next row.
                    if (cursor[1] == (rows.get(cursor[0]).getItems().size() - 1)) {
                        if (resultListener != null && soundOn) {
                            resultListener.onGameResult(rowHasHintLetter(cursor[0]) ? 1 : 0);
                        }
                        cursor[0]++;
                        cursor[1] = 0;
                    }

                    // Stores all rows typed so far, through getAnswers, so the attempts can be
                    // restored.
                    new ChallengeManager().updateLastTries(getContext(), langId, getAnswers());
                } else {
                    // A miss on the last row ends the round as a loss.
                    finishLevel(false);
                    if (resultListener != null && soundOn) {
                        resultListener.onGameResult(3);
                    }
                }

                // When the cursor has just moved to row index 4 (four guesses used), a hint string
                // for this word is stored in preferences.
                if (cursor[0] == 4) {
                    AppPreferences.setChallengeHint(getContext(), langId, word, buildHintWord());
                }

                // Moves the hint button beside the last cell of the row just scored.
                positionHintButton(rootView);
            }
        } else {
            Toast.makeText(getContext(), "word not in words list", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Picks three word positions to reveal and returns them spaced out with "_" for the others.
     * Exact-column matches are inserted at the front of the list, and other guessed letters found
     * in the word add their first index. Random distinct positions fill the list up to three, and
     * only the first three entries are used.
     */
    public final String buildHintWord() {
        ArrayList<Integer> occurrence = new ArrayList<>();

        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < rows.get(r).getItems().size(); c++) {
                if (rows.get(r).getItems().get(c).getText() == null || rows.get(r).getItems().get(c).getText().isEmpty()) {
                    continue;
                }

                // Compares the guessed first character with the lowercased word letter in the same
                // column; indexOf and contains below are case-sensitive.
                if ((rows.get(r).getItems().get(c).getText().charAt(0) == Character.toLowerCase(word.charAt(c))) && !occurrence.contains(c)) {
                    occurrence.add(0, c);
                } else {
                    // Word "crane" and guess "cargo": "c" matches column 0, giving [0]; "a" gives
                    // indexOf 2 and "r" gives 1, so [0,2,1]; "g" and "o" are not in the word and
                    // add nothing. The hint is "c r a _ _".
                    int position = word.indexOf(rows.get(r).getItems().get(c).getText());

                    if (word.contains(rows.get(r).getItems().get(c).getText()) && !occurrence.contains(position)) {
                        occurrence.add(position);
                    }
                }
            }
        }

        // With fewer than three positions found, random indexes are drawn and duplicates skipped
        // until three distinct positions exist.
        if (occurrence.size() < 3) {
            Random rnd = new Random();
            do {
                int id = rnd.nextInt(word.length());
                if (occurrence.contains(id)) {
                    continue;
                }
                occurrence.add(id);
            } while (occurrence.size() < 3);
        }

        // hint gets a space before every position after the first; check holds the same characters
        // without spaces.
        String hint = "";
        String check = "";
        for (int i = 0; i < word.length(); i++) {
            boolean h = false;
            for (int j = 0; j < 3; j++) {
                if (i == occurrence.get(j)) {
                    hint += (i == 0 ? "" : " ") + word.charAt(i);
                    check += word.charAt(i);
                    h = true;
                    break;
                }
            }

            if (!h && check.length() == i) {
                hint += (i == 0 ? "" : " ") + "_";
                check += "_";
            }
        }

        return hint;
    }

    /**
     * Ends the round. resumePending is cleared first so no more rows can be submitted, then
     * progress is saved, the inherited end-of-game step is scheduled after 1500 ms, and a
     * NavigationEvent(16) is posted.
     */
    public final void finishLevel(boolean result) {
        resumePending = false;
        // The saved score is the number of rows used on a win (a win on row index 2 saves 3) and 0
        // on a loss.
        new ChallengeManager().saveProgress(getContext(), langId, result ? cursor[0] + 1 : 0, getAnswers());
        scheduleEndGame(1500L);

        // The completion log always sends cursor[0] + 1, on a loss as well as on a win.
        if (getContext() instanceof BaseAuthActivity) {
            ((BaseAuthActivity) getContext()).logDailyChallengeCompleted(AppUtils.getStoredLanguageId(getContext()), cursor[0] + 1);
        }

        EventBus.getDefault().post(new NavigationEvent(16));
    }

    /**
     * Returns one string per board row that has at least one letter, so empty rows are skipped. A
     * partly typed row still gives its partial string: rows "crane" and "sl" give ["crane", "sl"].
     */
    public final List getAnswers() {
        List answers = new ArrayList();
        for (int r = 0; r < rows.size(); r++) {
            StringBuilder word = new StringBuilder();
            for (int c = 0; c < rows.get(r).getItems().size(); c++) {
                if (!rows.get(r).getItems().get(c).getText().isEmpty()) {
                    word.append(rows.get(r).getItems().get(c).getText());
                }
            }

            // Rows with no letters are left out, so the list index is not always the board row
            // index.
            if (word.length() > 0) {
                answers.add(word.toString());
            }
        }

        return answers;
    }

    /**
     * Scores row r and animates the result in four passes: cell types from
     * ChallengeManager.computeLetterState, key types from the whole board, tile flips, and key
     * color changes. Before layout (from initializeGame) the view passes find no children and only
     * the models change.
     */
    public final void colorRow(int r) {
        if (getContext() == null) {
            return;
        }

        ChallengeManager manager = new ChallengeManager();

        // Each cell type is written into the shared board model, which isRowAllCorrect,
        // getTypeForLetter and the tile backgrounds all read.
        for (int c = 0; c < rows.get(r).getItems().size(); c++) {
            rows.get(r).getItems().get(c).setType(manager.computeLetterState(word, rows.get(r), c));
            new StringBuilder().append(r).append(" ").append(c).append(" ").append(rows.get(r).getItems().get(c).getText()).append(" ").append(manager.computeLetterState(word, rows.get(r), c));

        }

        for (int c = 0; c < rows.get(r).getItems().size(); c++) {
            for (int kr = 0; kr < keyboardRows.size(); kr++) {
                for (int kc = 0; kc < keyboardRows.get(kr).getItems().size(); kc++) {
                    // Matches a key to the cell letter case-insensitively and also requires the
                    // same first character. The break ends only this keyboard row's scan, so
                    // matching keys in other keyboard rows are also updated.
                    if (keyboardRows.get(kr).getItems().get(kc).getText().equalsIgnoreCase(rows.get(r).getItems().get(c).getText()) && ((LabelItem) keyboardRows.get(kr).getItems().get(kc)).getText().charAt(0) == rows.get(r).getItems().get(c).getText().charAt(0)) {
                        // A key takes the best state of its letter over all board rows, not just
                        // row r, so a key that was correct before stays correct.
                        keyboardRows.get(kr).getItems().get(kc).setType(getTypeForLetter(keyboardRows.get(kr).getItems().get(kc).getText()));
                        break;
                    }
                }
            }
        }

        // ViewGroup.getChildAt returns null for an index out of range, so before the grid exists
        // the view passes are skipped.
        ViewGroup container = rootView.findViewById(ViewIds.gridContainer);

        if (container != null) {
            View box_row = container.getChildAt(r);

            if (box_row != null) {
                for (int c = 0; c < rows.get(r).getItems().size(); c++) {
                    View box = ((LinearLayout) box_row).getChildAt(c);
                    if (box != null) {
                        // Copied into final locals because the delayed Runnable and its listener
                        // read them later.
                        final int targetBg = backgroundForType(rows.get(r).getItems().get(c).getType());
                        final TextViewCustom text = box.findViewById(ViewIds.letterText);

                        // A delay of c times 100 ms flips the tiles left to right: column 0 at
                        // once, column 4 after 400 ms.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getContext() != null) {

                                    // The background cross-fades from the default tile to the
                                    // scored one over 150 ms while the tile pulses to 1.1x and
                                    // back. When the animation ends, the TransitionDrawable is
                                    // replaced by the plain scored drawable.
                                    Drawable[] layers = new Drawable[2];
                                    layers[0] = ContextCompat.getDrawable(getContext(), ResourceIds.tileDefault);
                                    layers[1] = ContextCompat.getDrawable(getContext(), targetBg);

                                    TransitionDrawable transitionDrawable = new TransitionDrawable(layers);

                                    text.setBackground(transitionDrawable);
                                    text.setTextColor(ContextCompat.getColor(getContext(), ColorRes.letterTextRevealed));
                                    transitionDrawable.startTransition(150);

                                    Animation scale = new ScaleAnimation(1, 1.1f, 1, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                    scale.setInterpolator(new AccelerateDecelerateInterpolator());
                                    scale.setDuration(150L);
                                    scale.setRepeatCount(1);
                                    scale.setRepeatMode(Animation.REVERSE);

                                    scale.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            if (getContext() != null) {
                                                text.setBackground(ContextCompat.getDrawable(getContext(), targetBg));
                                            }
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }
                                    });

                                    text.startAnimation(scale);
                                }
                            }
                        }, c * 100L);
                    }
                }
            }
        }
        // Only keys whose letter appears in row r are considered, and keyboard view children must
        // follow keyboardRows order.
        final ViewGroup keyContainer = rootView.findViewById(ViewIds.keyboardContainer);
        if (keyContainer != null) {
            for (int kr = 0; kr < keyboardRows.size(); kr++) {
                View keyboard_row = keyContainer.getChildAt(kr);
                if (keyboard_row != null) {
                    for (int kc = 0; kc < keyboardRows.get(kr).getItems().size(); kc++) {
                        if (rowContainsLetter(r, keyboardRows.get(kr).getItems().get(kc).getText())) {
                            View box = ((LinearLayout) keyboard_row).getChildAt(kc);
                            if (box != null) {
                                final TextViewCustom text = box.findViewById(ViewIds.letterText);
                                // The tag holds the drawable id set in buildLetterGrid, so it is
                                // compared with the drawable of the key's type.
                                if (text.getTag() != null) {
                                    // A key animates only when its new drawable differs from the
                                    // tag, so keys whose color did not change do not pulse again.
                                    if ((int) text.getTag() != colorForType(keyboardRows.get(kr).getItems().get(kc).getType())) {
                                        int newBg = colorForType(keyboardRows.get(kr).getItems().get(kc).getType());
                                        text.setTag(newBg);

                                        if (getContext() != null) {
                                            Drawable[] layers = new Drawable[2];
                                            layers[0] = ContextCompat.getDrawable(getContext(), ResourceIds.tileDefault);
                                            layers[1] = ContextCompat.getDrawable(getContext(), newBg);

                                            TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
                                            text.setBackground(transitionDrawable);
                                            transitionDrawable.startTransition(150);

                                            Animation scale = new ScaleAnimation(1, 1.05f, 1, 1.05f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                            scale.setInterpolator(new AccelerateDecelerateInterpolator());
                                            scale.setDuration(150L);
                                            scale.setRepeatCount(1);
                                            scale.setRepeatMode(Animation.REVERSE);

                                            scale.setAnimationListener(new Animation.AnimationListener() {
                                                @Override
                                                public void onAnimationStart(Animation animation) {
                                                }

                                                @Override
                                                public void onAnimationEnd(Animation animation) {
                                                    if (getContext() != null) {
                                                        text.setBackground(ContextCompat.getDrawable(getContext(), newBg));
                                                    }
                                                }

                                                @Override
                                                public void onAnimationRepeat(Animation animation) {
                                                }
                                            });

                                            text.startAnimation(scale);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps an item type to a grid tile drawable; 0, negative key types and any unknown value all
     * give the default tile.
     */
    private int backgroundForType(int type) {
        switch (type) {
            case 1:
                return ResourceIds.tileCorrect;
            case 2:
                return ResourceIds.tileMisplaced;
            case 3:
                return ResourceIds.tileAbsent;
            default:
                return ResourceIds.tileDefault;
        }
    }

    /**
     * Same mapping for keyboard keys; buildLetterGrid stores the result as the key view's tag.
     */
    public final int colorForType(int type) {
        switch (type) {
            case 1:
                return ResourceIds.keyCorrect;
            case 2:
                return ResourceIds.keyMisplaced;
            case 3:
                return ResourceIds.keyAbsent;
            default:
                return ResourceIds.keyDefault;
        }
    }

    /**
     * True only when every cell of row r has type 1; a row with no cells would also count as
     * correct.
     */
    public final boolean isRowAllCorrect(int r) {
        for (int c = 0; c < rows.get(r).getItems().size(); c++) {
            if (rows.get(r).getItems().get(c).getType() != 1) {
                return false;
            }
        }

        return true;
    }

    /**
     * Ranks a letter's states over every board cell: type 1 wins outright, 2 replaces 0 or 3, and
     * any other type is taken only while nothing is set. A letter scored 3 in one row and 2 in
     * another gives 2, and once 1 is reached it never changes.
     */
    public final int getTypeForLetter(String text) {
        int type = 0;

        for (int i = 0; i < rows.size(); i++) {
            for (int j = 0; j < rows.get(i).getItems().size(); j++) {
                if (rows.get(i).getItems().get(j).getText().equalsIgnoreCase(text) && rows.get(i).getItems().get(j).getText().charAt(0) == text.charAt(0)) {
                    if (rows.get(i).getItems().get(j).getType() == 1) {
                        type = 1;
                    } else if ((type == 0 || type == 3) && rows.get(i).getItems().get(j).getType() == 2) {
                        type = 2;
                    } else if (type == 0) {
                        type = rows.get(i).getItems().get(j).getType();
                    }
                }
            }
        }

        return type;
    }

    /**
     * Keyboard rows holding a negative-type key (the "<" delete key) are aligned to the end
     * instead of centered.
     */
    public final boolean rowIsRightAligned(int r) {
        for (int i = 0; i < keyboardRows.get(r).getItems().size(); i++) {
            if (keyboardRows.get(r).getItems().get(i).getType() < 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Case-insensitive test used to choose which keys colorRow should recolor.
     */
    public final boolean rowContainsLetter(int r, String letter) {
        for (int i = 0; i < rows.get(r).getItems().size(); i++) {
            if (rows.get(r).getItems().get(i).getText().equalsIgnoreCase(letter)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Sets up the models synchronously and defers all view building until the game area has been
     * laid out. It returns early when there is no view, no context or no word.
     */
    public final void initializeGame(final View root) {
        if (root == null || getContext() == null) {
            return;
        }

        // Sets both langId and word.
        loadWord();
        Logger.getInstance().log("Challenge-> initializeGame, getWord: " + langId + " " + word);


        if (word == null || word.isEmpty()) {
            return;
        }

        // The word length decides the board width and, through wordLength, the cell size.
        wordLength = word.length();
        // The empty board is passed through ChallengeManager.markLetters. Cells that come back
        // with non-zero types are treated as already played by findCursorStart.
        rows = new ChallengeManager().markLetters(getContext(), langId, new ChallengeManager().createEmptyBoard(word));
        keyboardRows = buildKeyboard();
        Logger.getInstance().log("Challenge-> initializeGame, getKeyboard: " + (keyboardRows != null) + " keyboardIsEmpty:" + (keyboardRows != null && keyboardRows.isEmpty()));
        cursor[0] = 0;
        cursor[1] = 0;

        // The reset above is replaced by the array that findCursorStart returns.
        cursor = findCursorStart();

        // Restored rows up to and including the cursor row are scored again so that their cell and
        // key types are set before the views are built.
        for (int i = 0; i <= cursor[0]; i++) {
            colorRow(i);
        }

        //after layout ready show from top to bottom
        final View anchor = root.findViewById(ViewIds.gameArea);
        // Sizes depend on measured widths and heights, so building waits for a layout pass. The
        // listener removes itself first so the grid is built only once.
        anchor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                anchor.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (rows == null || rows.isEmpty()) {
                    return;
                }

                // The keyboard is built first because its height reduces the space left for the
                // tile grid.
                int keyboardHeight = buildLetterGrid();
                showLetterGrid(keyboardHeight);

                // 600 ms is longer than the grid reveal (under 350 ms of stagger plus 200 ms of
                // scaling), so the cell is measured and placed once the tiles are shown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        positionHintButton(root);
                    }
                }, 600L);
            }
        });
    }

    /**
     * Finds the last cell, in row-then-column order, whose type is non-zero. If that cell ends a
     * row that is not the last, the start moves to the next row. With rows 0 and 1 scored over 5
     * columns, (1,4) becomes (2,0); with nothing scored the result is (0,0).
     */
    public final int[] findCursorStart() {
        int[] location = new int[2];

        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < rows.get(r).getItems().size(); c++) {
                if (rows.get(r).getItems().get(c).getType() != 0) {
                    location[0] = r;
                    location[1] = c;
                }
            }
        }

        // A fully scored last row keeps the cursor on its last cell, because location[0] is not
        // below maxRows - 1.
        if (location[0] < maxRows - 1 && location[1] == rows.get(location[0]).getItems().size() - 1) {
            location[0]++;
            location[1] = 0;
        }

        return location;
    }

    /**
     * Places the hint button on the last cell of the row above the cursor, starting from cursor
     * row 2. The first time it pops the button in; after that it shrinks the button, moves it and
     * pops it back in.
     */
    public final void positionHintButton(View root) {
        if (root == null) {
            return;
        }

        final View button = root.findViewById(ViewIds.hintButton);
        // With the cursor on row 0 or 1, nothing changes, so the button keeps its starting
        // invisibility.
        if (cursor[0] >= 2 && button != null) {
            ViewGroup container = root.findViewById(ViewIds.gridContainer);

            if (container != null) {
                // The button sits against the last scored row, which is the row above the cursor.
                LinearLayout row = (LinearLayout) container.getChildAt(cursor[0] - 1);

                if (row != null) {
                    View cell = row.getChildAt(row.getChildCount() - 1);
                    if (cell != null) {
                        int bs = button.getMeasuredHeight();
                        int position[] = AppUtils.getRelativePosition(rootView, cell);
                        int cs = cell.getMeasuredHeight();
                        // Tiles are square, so cs serves as the cell width. With root width 1080,
                        // cell x 800, cs 150 and bs 100, rightMargin is 1080 - 950 - 50 = 80 and
                        // topMargin is y + 25, which centers the button vertically on the cell.
                        final int rightMargin = rootView.getMeasuredWidth() - (position[0] + cs) - bs / 2;
                        final int topMargin = position[1] + (cs - bs) / 2;

                        new StringBuilder()
                                .append(bs)
                                .append(" ")
                                .append(cs)
                                .append(" ")
                                .append(topMargin)
                                .append(" ")
                                .append(rightMargin)
                                .append(" ")
                                .append(rootView.getMeasuredWidth())
                                .append(" ")
                                .append(position[0])
                                .append(" ")
                                .append(position[1]);

                        final ConstraintLayout.LayoutParams p = (ConstraintLayout.LayoutParams) button.getLayoutParams();
                        p.setMargins(0, topMargin, rightMargin, 0);

                        // The first placement sets the margins while the button is hidden, then
                        // scales it up from 0 with an overshoot.
                        if (button.getVisibility() != View.VISIBLE) {
                            button.setLayoutParams(p);
                            button.setScaleX(0);
                            button.setScaleY(0);
                            button.setVisibility(View.VISIBLE);
                            button.animate().scaleX(1).scaleY(1).setDuration(250L).setInterpolator(new OvershootInterpolator()).start();
                        } else {
                            // When the button is already shown, it shrinks for 250 ms, and the
                            // margins are applied only after that delay so the move happens while
                            // it is invisible.
                            button.animate().scaleX(0).scaleY(0).setDuration(250L).setInterpolator(new AnticipateInterpolator()).start();

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    button.setLayoutParams(p);
                                    button.animate().scaleX(1).scaleY(1).setDuration(250L).setInterpolator(new OvershootInterpolator()).start();
                                }
                            }, 250L);
                        }

                        // The listener is replaced on each call. A press opens a TopicInfoDialog
                        // with the button margins, langId and cursor row, and a release animates
                        // it out. The listener returns true, so it consumes every touch event.
                        button.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (getContext() != null) {

                                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                        resultSheet = new TopicInfoDialog();
                                        resultSheet.setListener(new TopicInfoDialog.Callback() {
                                        });
                                        resultSheet.show(getChildFragmentManager(), topMargin, rightMargin, langId, cursor[0]);
                                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                                            && resultSheet != null) {
                                        resultSheet.animateOut();
                                    }
                                }
                                return true;
                            }
                        });
                    }
                } else {
                    // If the row above the cursor has no view, the button is hidden.
                    button.setVisibility(View.INVISIBLE);
                }
            }

        }
    }

    /**
     * Posts RangeInfo(7) on the EventBus, then closes the host with its exit animation when the
     * host is a wpActivity.
     */
    public final void exitGame() {
        EventBus.getDefault().post(new RangeInfo(7));
        if (getContext() instanceof wpActivity) {
            ((wpActivity) getContext()).finishWithAnimation();
        }
    }

    /**
     * True when no cell of row r has empty text; a cell with null text would throw here.
     */
    public final boolean isRowFilled(int r) {
        for (int c = 0; c < rows.get(r).getItems().size(); c++) {
            if (rows.get(r).getItems().get(c).getText().isEmpty()) {
                return false;
            }
        }

        return true;
    }

    public final String loadWord() {
        // langId is fetched first because getWord needs it.
        langId = new ChallengeManager().getChallengeWordId(getContext());
        word = new ChallengeManager().getWord(getContext(), langId);
        return word;
    }

    /**
     * Length of the longest keyboard row, which sets the standard key width in buildLetterGrid.
     */
    public final int maxKeyboardRowLength() {
        int max = 0;
        for (int i = 0; i < keyboardRows.size(); i++) {
            max = Math.max(max, ((ItemGroup) keyboardRows.get(i)).getItems().size());
        }
        return max;
    }

    /**
     * Binds a key view to its item. The delete key (type -1) removes a letter; any other key
     * writes its text at the cursor and advances. At the last column the cursor stays put and the
     * enter button lights up.
     */
    public final void bindKeyButton(final View view, final LabelItem item) {
        new ScaleTouchListener(getContext(), view).setListener(new ScaleTouchListener.ScaleClickCallback() {
            @Override
            public void onClicked(View v) {
                // The "<" key added by buildKeyboard for '#' has type -1.
                if (item.getType() == -1) {
                    removeLastLetter();
                    return;
                }

                showPrimaryButton();

                // Writes the letter with type 0, so it stays unscored until checkWord. With 5
                // columns, the fifth letter goes in column 4, the cursor stays on 4, and further
                // taps overwrite that cell.
                if (cursor[0] < rows.size() && cursor[1] < rows.get(cursor[0]).getItems().size()) {
                    rows.get(cursor[0]).getItems().get(cursor[1]).setType(0);
                    rows.get(cursor[0]).getItems().get(cursor[1]).setText(item.getText());
                    setCellLetter(item.getText(), cursor[0], cursor[1]);
                }

                // The cursor stops on the last column instead of moving past it, which is why
                // removeLastLetter checks whether the cursor cell is empty.
                if (cursor[0] < rows.size()) {
                    if (cursor[1] < rows.get(cursor[0]).getItems().size() - 1) {
                        cursor[1]++;
                    } else {
                        showSecondaryButton();
                    }
                }
            }
        });
    }

    /**
     * Builds the tile grid to fit the space left by the keyboard, then reveals the tiles one after
     * another.
     */
    public final void showLetterGrid(int keyboardHeight) {
        if (getContext() == null) {
            return;
        }

        View rootView = this.rootView;

        if (rootView == null) {
            return;
        }

        final View hintButton = rootView.findViewById(ViewIds.hintButton);
        View keyns = rootView.findViewById(ViewIds.gameArea);
        LinearLayout container = rootView.findViewById(ViewIds.gridContainer);
        View panelCenter = rootView.findViewById(ViewIds.centerPanel);
        // removeAllViewsInLayout clears earlier rows without requesting another layout pass.
        container.removeAllViewsInLayout();

        // Space the width of the hint button is kept free beside the grid for positionHintButton.
        int gameSize = container.getMeasuredWidth() - hintButton.getMeasuredHeight();
        int canvasHeight = keyns.getMeasuredHeight() - (getResources().getDimensionPixelSize(DimenRes.gridTopOffset)) -
                (panelCenter.getMeasuredHeight() + keyboardHeight +
                        getResources().getDimensionPixelSize(DimenRes.gridMargin) * 2);

        // Cells are square: the width share per letter, capped so that maxRows rows fit the
        // height. With width 1000, button 100 and 5 letters the share is 180; with canvas height
        // 900, 6 rows need 1080, so the size drops to 150.
        int cellSize = gameSize / wordLength;

        if (cellSize * maxRows > canvasHeight) {
            cellSize = canvasHeight / maxRows;
        }

        Logger.getInstance().log("Challenge-> showMatrix: " + canvasHeight + " " + keyboardHeight);

        new StringBuilder()
                .append(canvasHeight)
                .append(" ")
                .append(keyboardHeight)
                .append(" ")
                .append(panelCenter.getMeasuredHeight());


        int cellCount = 0;
        for (int r = 0; r < rows.size(); r++) {
            LinearLayout row = new LinearLayout(getContext());
            container.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER);

            for (int c = 0; c < rows.get(r).getItems().size(); c++) {
                cellCount++;
                addLetterTile(row, cellSize, rows.get(r).getItems().get(c));
            }
        }

        // The reveal is spread over about 350 ms using integer division: with 30 cells the delay
        // is 11 ms and the last tile starts at 319 ms.
        final long delay = 350 / cellCount;
        int sequence = 0;

        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < rows.get(r).getItems().size(); c++) {
                LinearLayout row = (LinearLayout) container.getChildAt(r);
                View box = row.getChildAt(c);

                if (box != null) {
                    box.animate().scaleX(1).scaleY(1).setDuration(200L).setStartDelay(sequence * delay).setInterpolator(new OvershootInterpolator()).start();
                    sequence++;
                }
            }
        }

        Logger.getInstance().log("Challenge-> showMatrix: end");
    }

    /**
     * Builds the keyboard views from keyboardRows and returns their total height, which
     * showLetterGrid subtracts from the grid space.
     */
    public final int buildLetterGrid() {
        if (getContext() == null) {
            return 0;
        }

        View rootView = this.rootView;

        if (rootView == null) {
            return 0;
        }

        LinearLayout keyboardContainer = rootView.findViewById(ViewIds.keyboardContainer);

        // Earlier keys are removed so that a repeated build does not duplicate rows.
        keyboardContainer.removeAllViewsInLayout();

        int maxLen = maxKeyboardRowLength();
        // The standard key width divides the container width by the longest row. The wide key is
        // 1.7 times that, and key height starts at the wide width.
        int standardCellWidth = keyboardContainer.getMeasuredWidth() / maxLen;
        int wideCellWidth = (int) (standardCellWidth * 1.7f);
        int standardCellHeight = wideCellWidth;

        // Beyond three rows, the height shrinks in proportion, but never below the standard width.
        // With width 1000 and 10 keys a row, keys are 100 by 170; with 4 rows the height is 170 *
        // 3 / 4 = 127, so the keyboard is 508 pixels tall.
        if (keyboardRows.size() > 3) {
            standardCellHeight = wideCellWidth * 3 / keyboardRows.size();
            standardCellHeight = Math.max(standardCellHeight, standardCellWidth);
        }

        // The returned height assumes every row uses standardCellHeight, as the addView call below
        // does.
        int keyboardHeight = keyboardRows.size() * standardCellHeight;



        for (int i = 0; i < keyboardRows.size(); i++) {
            LinearLayout row = new LinearLayout(getContext());
            keyboardContainer.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // Rows holding the delete key align to the end.
            row.setGravity(rowIsRightAligned(i) ? Gravity.END : Gravity.CENTER);

            for (int c = 0; c < keyboardRows.get(i).getItems().size(); c++) {
                final LabelItem item = keyboardRows.get(i).getItems().get(c);

                // The key's drawable id comes from its current type, so keys already scored by
                // initializeGame's colorRow calls start colored.
                int type = colorForType(item.getType());

                View box = inflater.inflate(ResourceIdsMain.keyboardKeyLayout, null);

                // keys of type -2 get the wide cell
                row.addView(box, item.getType() == -2 ? wideCellWidth : standardCellWidth, standardCellHeight);

                final TextViewCustom text = box.findViewById(ViewIds.letterText);
                text.setTag(type);
                text.setBackground(ContextCompat.getDrawable(getContext(), type));
                text.setTextColor(ContextCompat.getColor(getContext(), ColorRes.letterTextDefault));

                if (item.getType() == -2) {
                    text.setText(item.getText());
                } else {
                    text.setText(item.getText());
                }

                bindKeyButton(box, item);
            }
        }

        return keyboardHeight;
    }

    /**
     * Splits the stored language's keyboard alphabet into rows of LabelItem keys. Every character
     * that is not a separator becomes a type 0 key, and two separators in a row produce an empty
     * row.
     */
    public final ArrayList buildKeyboard() {
        ArrayList rows = new ArrayList();

        ArrayList<LabelItem> row = new ArrayList();

        String keysOrder = AppUtils.getKeyboardAlphabet(getContext(), AppUtils.getStoredLanguageId(getContext()));

        // '@' and '$' end a row, '#' adds the "<" key and ends the row
        for (int i = 0; i < keysOrder.length(); i++) {
            if (keysOrder.charAt(i) == '@') {
                rows.add(new ItemGroup(null, row));
                row = new ArrayList<>();
            } else if (keysOrder.charAt(i) == '#') {
                row.add(new LabelItem("<", -1));
                rows.add(new ItemGroup(null, row));
                row = new ArrayList<>();
            } else if (keysOrder.charAt(i) == '$') {
                rows.add(new ItemGroup(null, row));
                row = new ArrayList<>();
            } else {
                row.add(new LabelItem(String.valueOf(keysOrder.charAt(i)), 0));
            }
        }

        // Keys after the last separator form a final row; a string ending in a separator adds no
        // extra row.
        if (!row.isEmpty()) {
            rows.add(new ItemGroup(null, row));
        }

        for (int i = 0; i < rows.size(); i++) {
            for (int j = 0; j < ((ItemGroup) rows.get(i)).getItems().size(); j++) {
                if (((LabelItem) ((ItemGroup) rows.get(i)).getItems().get(j)).getType() >= 0) {
                    ((LabelItem) ((ItemGroup) rows.get(i)).getItems().get(j)).setText(((LabelItem) ((ItemGroup) rows.get(i)).getItems().get(j)).getText());
                }
            }
        }

        return rows;
    }

    /**
     * Fades the delete button to full opacity over 250 ms only when it is dimmer than 1.
     */
    public final void showPrimaryButton() {
        if (getContext() == null) {
            return;
        }

        View rootView = this.rootView;

        if (rootView == null) {
            return;
        }

        View primaryButton = rootView.findViewById(ViewIds.deleteButton);

        // Calls while the button is already fully opaque do nothing.
        if (primaryButton != null && primaryButton.getAlpha() < 1) {
            primaryButton.animate().alpha(1).setDuration(250L).start();
        }
    }

    /**
     * Dims the delete button to 0.3 only when its alpha is exactly 1, so a call made while a
     * fade-in is still running, with alpha below 1, has no effect.
     */
    public final void hidePrimaryButton() {
        if (getContext() == null) {
            return;
        }

        View rootView = this.rootView;

        if (rootView == null) {
            return;
        }

        View primaryButton = rootView.findViewById(ViewIds.deleteButton);

        if (primaryButton != null && primaryButton.getAlpha() == 1) {
            primaryButton.animate().alpha(0.3f).setDuration(250L).start();
        }
    }

    /**
     * Same fade-in as showPrimaryButton, applied to the enter button.
     */
    public final void showSecondaryButton() {
        if (getContext() == null) {
            return;
        }

        View rootView = this.rootView;

        if (rootView == null) {
            return;
        }

        View secondaryButton = rootView.findViewById(ViewIds.enterButton);

        if (secondaryButton != null && secondaryButton.getAlpha() < 1) {
            secondaryButton.animate().alpha(1).setDuration(250L).start();
        }

    }

    /**
     * Dims the enter button to 0.3 under the same exact-alpha-1 rule as hidePrimaryButton.
     */
    public final void hideSecondaryButton() {
        if (getContext() == null) {
            return;
        }

        View rootView = this.rootView;

        if (rootView == null) {
            return;
        }

        View secondaryButton = rootView.findViewById(ViewIds.enterButton);

        if (secondaryButton != null && secondaryButton.getAlpha() == 1) {
            secondaryButton.animate().alpha(0.3f).setDuration(250L).start();
        }
    }
}
