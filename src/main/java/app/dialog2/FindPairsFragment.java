/*
 * Runs a memory game on a 3-by-4 board. It takes a CardList from the "list" argument, builds
 * square card cells after the first layout pass, and turns each tap into a pair check. Tapped
 * cards go into a two-slot selection; a full pair either is marked MATCHED and pulses after 150
 * ms, or flips back after 1000 ms. The pending step is held in handler and pendingAction, so a
 * third tap can settle it at once. Card states live on the shared Card objects, so markMatched,
 * resetUnmatched, handleWin and onBackRequested all read the same list. Once every card is
 * MATCHED, rewards are saved once, a result dialog follows after a delay, and exitToMenu is
 * called.
 */
package app.dialog2;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.dialog.ConfirmDialog;
import app.progress.EarningsStore;
import app.progress.HintsRepository;
import app.games.model.RangeInfo;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ZendeskSupportHelper;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

public class FindPairsFragment extends Fragment
{
    private static final String ITEM_TAG_PREFIX = "item_";

    /**
     * grid[0] is the column count and grid[1] the row count. buildBoard reads cards.get(0) through
     * cards.get(11), so the list must hold at least 3 × 4 = 12 cards, which is the six pairs
     * WordLoader delivers.
     */
    private final int[] grid = new int[]{3, 4};
    private View rootView;
    private LayoutInflater inflater;
    private ArrayList<Card> cards;
    private WordLoader wordLoader;

    /**
     * Two selection slots; a placeholder Card with word id -1 marks an empty slot. Filled slots
     * point at the same Card objects as cards, so a state set through either is seen by both.
     */
    private final Card[] selection = new Card[]{new Card(), new Card()};
    /**
     * Non-null only while a revealed pair waits for its delayed step; both fields are cleared
     * together when that step runs or is cancelled.
     */
    private Handler handler;
    private Runnable pendingAction;
    /**
     * True while the waiting step belongs to a matched pair, so an early settle pulses and clears
     * the slots instead of flipping the cards back.
     */
    private boolean busy = false;
    /**
     * Set once the win is handled, so rewards are saved only once even though handleWin runs after
     * every tap.
     */
    private boolean finished = false;

    private CallbackHolder callbackHolder;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.findPairsLayout, container, false);
    }

    @Override
    public void onDestroyView() {
        // Runs on every view teardown, whether the board was finished or left early: it posts
        // RangeInfo(7), which pairs with the RangeInfo(6) posted in onViewCreated, and tells the
        // callback the game ended.
        org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(7));

        if (callbackHolder != null && callbackHolder.callback != null) {
            callbackHolder.callback.onGameFinished();
        }

        super.onDestroyView();
    }

    /**
     * Goes through getCallbackHolder, which creates the holder on first use, so a callback can be
     * set before the view exists.
     */
    public void setCallback(GameCallback callback) {
        getCallbackHolder().callback = callback;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        new ScreenTracker().logScreenView(getActivity(),"screen_game_find_pairs");

        if (getView() != null) {
            // The root view must be focusable in touch mode and hold focus to receive key events.
            // Only the release of the back key is consumed; the key press and all other keys
            // return false and pass on.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        onBackRequested();

                        return true;
                    } else {

                        return false;
                    }
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (getContext() == null)
            return;

        // Casts the context to FragmentActivity, so the fragment must be hosted by one.
        AppUtils.enterGameMode((FragmentActivity) getContext(), 1);
        rootView = view;
        inflater = LayoutInflater.from(getContext());
        wordLoader = new WordLoader(getContext());

        // Without arguments the board is never built and the back and help buttons get no
        // listeners.
        if (getArguments() != null) {
            CardList list = (CardList) getArguments().getSerializable("list");

            if (list != null) {
                cards = list.getCards();
            }

            org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(6));

            View backButton = view.findViewById(ViewIds.backButton);
            View helpButton = view.findViewById(ViewIds.helpButton);

            new AlphaTouchListener(backButton).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    onBackRequested();

                    return false;
                }
            });
            new AlphaTouchListener(helpButton).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    new ZendeskSupportHelper(getContext()).showArticle(getContext(), 27210308297105L);

                    return false;
                }
            });

            // The cell size comes from the container's measured width, which is only known after
            // layout. The listener removes itself first, so later layouts never rebuild the board.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    buildBoard(view);
                }
            });
        }
    }

    /**
     * Fills the container with grid[1] horizontal rows of grid[0] square cells, taking cards in
     * list order. Example: a measured width of 900 px over 3 columns gives 300 px cells, and count
     * runs row by row, so row 2, column 1 holds cards.get(7).
     */
    private void buildBoard(View board) {
        if (board == null) return;

        LinearLayout layout = board.findViewById(ViewIds.cardsContainer);
        // Clears any earlier cells without asking for another layout pass.
        layout.removeAllViewsInLayout();

        int itemSize = layout.getMeasuredWidth() / grid[0];
        int count = 0;

        for (int i = 0; i < grid[1]; i++) {
            LinearLayout row = new LinearLayout(getContext());
            layout.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER);

            for (int j = 0; j < grid[0]; j++, count++) {
                new StringBuilder().append(i).append(" ").append(j).append(" ").append(cards.get(count).getWordId());
                addCardView(row, itemSize, cards.get(count));
            }
        }
    }

    private void addCardView(LinearLayout parent, int size, Card card)
    {
        if (getContext() == null) return;

        // Inflated without a parent; addView then gives the cell size-by-size layout params.
        View view = inflater.inflate(ResourceIdsMain.findPairsItem, null);

        parent.addView(view, size, size);
        // pulseSelectedCards and hideSelectedCards find this cell from rootView by the tag "item_"
        // plus the card id, so card ids must be unique on the board.
        view.setTag(ITEM_TAG_PREFIX + card.getCardId());
        // Cells start at scale 0 and grow to full size after cardId × 30 ms. Card 1 appears at 30
        // ms and card 12 at 360 ms, so they pop in by id rather than by grid position.
        view.setScaleX(0);
        view.setScaleY(0);

        final ViewSwitcher switcher = view.findViewById(ViewIds.cardSwitcher);
        final ImageView background = view.findViewById(ViewIds.cardBackground);
        final TextViewCustom text = view.findViewById(ViewIds.cardText);
        final ImageView image = view.findViewById(ViewIds.cardImage);

        background.setBackground(ContextCompat.getDrawable(getContext(), ResourceIds.cardBackground));

        // The face is filled now, so it is ready when the switcher flips.
        if (card.getText() != null) {
            image.setVisibility(View.INVISIBLE);
            text.setVisibility(View.VISIBLE);
            text.setText(card.getText());
        } else {
            image.setImageBitmap(card.createImage(getContext()));
            image.setVisibility(View.VISIBLE);
            text.setVisibility(View.INVISIBLE);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.animate()
                        .scaleX(1)
                        .scaleY(1)
                        .setDuration(100)
                        .start();
            }
        }, card.getCardId() * 30L);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while a full pair still waits settles that pair at once. The timer is
                // cancelled and the same outcome runs immediately: a match pulses and clears the
                // slots, a mismatch flips both cards back and hides every unmatched card. The new
                // tap is then handled as usual.
                if (isSelectionFull()) {
                    if (handler != null && pendingAction != null) {
                        handler.removeCallbacks(pendingAction);
                        handler = null;
                        pendingAction = null;

                        if (busy) {
                            pulseSelectedCards();
                            resetSelectedCards();

                            busy = false;
                        } else {
                            hideSelectedCards();
                        }
                    }
                }

                // Only HIDDEN cards react; taps on SHOWN or MATCHED cards do nothing but run the
                // win check below.
                if (card.getState() == Card.HIDDEN) {
                    if (card.getText() != null) {
                        text.setText(card.getText());
                        text.setVisibility(View.VISIBLE);
                        image.setVisibility(View.INVISIBLE);
                    } else {
                        image.setImageBitmap(card.createImage(getContext()));
                        text.setVisibility(View.INVISIBLE);
                        image.setVisibility(View.VISIBLE);
                    }

                    app.animation.AnimationUtil.animateSwitch(switcher, app.animation.AnimationUtil.SlideDirection.LEFT_RIGHT, 150);
                    // The card is marked SHOWN before selectCard, so a second tap on it is ignored
                    // by the HIDDEN check.
                    card.setState(Card.SHOWN);
                    selectCard(card);
                    new StringBuilder().append(selection[0].getWordId()).append(" ").append(selection[1].getWordId());

                    if (isSelectionFull()) {
                        handler = new Handler();

                        // Example: cards 3 and 8 both with word id 5 form a match; they stay face
                        // up and pulse after 150 ms. Cards with different word ids flip back after
                        // 1000 ms.
                        if (selection[0].getWordId() == selection[1].getWordId()) {
                            busy = true;

                            // Both cards of the word become MATCHED right away, not when the timer
                            // fires. This lets handleWin at the end of this same tap see a
                            // finished board.
                            markMatched(card.getWordId());
                            // Progress is saved once per matched word, since MATCHED cards no
                            // longer react to taps.
                            wordLoader.updateProgress(card.getWordId());

                            pendingAction = new Runnable() {
                                @Override
                                public void run() {
                                    pulseSelectedCards();

                                    resetSelectedCards();
                                    handler = null;
                                    pendingAction = null;
                                    busy = false;
                                }
                            };

                            handler.postDelayed(pendingAction, 150);
                        } else {
                            pendingAction = new Runnable() {
                                @Override
                                public void run() {
                                    hideSelectedCards();
                                    handler = null;
                                    pendingAction = null;
                                }
                            };

                            handler.postDelayed(pendingAction, 1000);
                        }
                    }
                }

                // Runs after every tap, but returns early until all cards are MATCHED.
                handleWin();
            }
        });
    }

    /**
     * Finds each selected card's cell by its tag and scales it to 115% around its centre and back,
     * 150 ms each way through one reverse repeat. A slot whose tag matches no cell is skipped.
     */
    private void pulseSelectedCards() {
        if (rootView == null) return;

        View firstCard = rootView.findViewWithTag(ITEM_TAG_PREFIX + selection[0].getCardId());

        if (firstCard != null) {
            Animation scale = new ScaleAnimation(1f, 1.15f, 1f, 1.15f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            scale.setInterpolator(new androidx.interpolator.view.animation.LinearOutSlowInInterpolator());
            scale.setDuration(150);
            scale.setRepeatMode(Animation.REVERSE);
            scale.setRepeatCount(1);

            firstCard.startAnimation(scale);
        }

        View secondCard = rootView.findViewWithTag(ITEM_TAG_PREFIX + selection[1].getCardId());

        if (secondCard != null) {
            Animation scale = new ScaleAnimation(1f, 1.15f, 1f, 1.15f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            scale.setInterpolator(new androidx.interpolator.view.animation.LinearOutSlowInInterpolator());
            scale.setDuration(150);
            scale.setRepeatMode(Animation.REVERSE);
            scale.setRepeatCount(1);

            secondCard.startAnimation(scale);
        }
    }

    /**
     * Sets every card with this word id to MATCHED, which covers both cards of the pair.
     */
    private void markMatched(int wordId) {
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getWordId() == wordId) {
                cards.get(i).setState(Card.MATCHED);
            }
        }
    }

    /**
     * Saves the rewards once when the board is complete; the same numbers 20, 40, 1 and 1 appear
     * in the exit warning built in onBackRequested. The result dialog opens 1500 ms later, well
     * after the last pair's 150 ms pulse.
     */
    private void handleWin() {
        if (finished) return;

        boolean isAllCardsDone = true;

        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getState() != Card.MATCHED) {
                isAllCardsDone = false;
            }
        }

        if (!isAllCardsDone) return;

        finished = true;

        new EarningsStore().saveEarnings(getContext(), 2, 20, 40);
        new HintsRepository().addHints(getContext(), 1, 1);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showWinDialog();
            }
        }, 1500);
    }

    private void showWinDialog() {
        // Does nothing if the activity is gone or finishing. The dialog is built on the activity,
        // and exitToMenu runs right after its views are set up.
        if (getActivity() == null || getActivity().isFinishing()) return;

        ResultDialog resultDialog = new ResultDialog(getActivity());
        resultDialog.setListener(() -> onResultClosed());

        resultDialog.initViews();

        exitToMenu();
    }

    // При закрытии окна результата ничего не делается
    public static void onResultClosed() {}

    // Сбрасывает выбор — оба слота пустые (wordId = -1)
    private void resetSelectedCards() {
        // New placeholders replace the slots instead of editing them, because the slots hold the
        // board's own Card objects.
        selection[0] = new Card();
        selection[1] = new Card();
    }

    // Находит открытые карточки по их cardId через rootView, анимирует обратно (RIGHT_LEFT) и сбрасывает неугаданные карточки
    private void hideSelectedCards() {
        // Only the flip animation depends on finding the cells; the slots and card states below
        // are reset either way.
        if (rootView != null) {
            View first = rootView.findViewWithTag(ITEM_TAG_PREFIX + selection[0].getCardId());

            if (first != null)
                app.animation.AnimationUtil.animateSwitch((ViewSwitcher) first.findViewById(ViewIds.cardSwitcher), app.animation.AnimationUtil.SlideDirection.RIGHT_LEFT, 150);

            View second = rootView.findViewWithTag(ITEM_TAG_PREFIX + selection[1].getCardId());

            if (second != null)
                app.animation.AnimationUtil.animateSwitch((ViewSwitcher) second.findViewById(ViewIds.cardSwitcher), app.animation.AnimationUtil.SlideDirection.RIGHT_LEFT, 150);
        }

        resetSelectedCards();
        // Every card that is not MATCHED goes back to HIDDEN, so only the current pair is ever SHOWN.
        resetUnmatched();
    }

    private void resetUnmatched() {
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getState() != Card.MATCHED) {
                cards.get(i).setState(Card.HIDDEN);
            }
        }
    }

    /**
     * Fills the first empty slot; if both slots are already full, the card is not stored.
     */
    private void selectCard(Card card) {
        if (selection[0].getWordId() == -1) selection[0] = card;
        else if (selection[1].getWordId() == -1) selection[1] = card;
    }

    /**
     * Counts the slots whose word id is not -1 and is true only when both are filled, so -1 must
     * never be a real word id.
     */
    private boolean isSelectionFull() {
        return (selection[0].getWordId() != -1 ? 1 : 0) +
                (selection[1].getWordId() != -1 ? 1 : 0) == 2;
    }

    /**
     * Leaves at once when every card is MATCHED. Otherwise it asks for confirmation, with a
     * message formatted from the same reward values handleWin saves; only the negative choice
     * leaves, and the positive one just closes the dialog.
     */
    private void onBackRequested() {
        if (getContext() == null) return;

        boolean isAllCardsDone = true;

        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getState() != Card.MATCHED) {
                isAllCardsDone = false;
            }
        }

        if (!isAllCardsDone) {
            ConfirmDialog dialog = new ConfirmDialog(getContext());

            dialog.showSimple(
                    getResources().getString(ResourceIds2.exitDialogTitle),
                    getResources().getString(ResourceIds2.exitDialogMessage,
                            String.valueOf(20), String.valueOf(40),
                            String.valueOf(1), String.valueOf(1)),
                    getResources().getString(ResourceIds2.exitDialogStay),
                    getResources().getString(ResourceIds2.exitDialogLeave),
                    false
            );

            dialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
                @Override
                public boolean onPositive() {
                    return false;
                }

                @Override
                public boolean onNegative() {
                    exitToMenu();

                    return false;
                }
            });
        } else {
            exitToMenu();
        }
    }

    /**
     * Leaves game mode before removing this fragment; it does nothing when the fragment has no
     * context.
     */
    private void exitToMenu() {
        if (getContext() == null) return;

        AppUtils.exitGameMode((FragmentActivity) getContext());
        AppUtils.removeFragment((FragmentActivity) getContext(), this);
    }

    /**
     * Created lazily and then reused, so setCallback and onDestroyView always work with the same
     * holder.
     */
    public CallbackHolder getCallbackHolder() {
        if (callbackHolder != null)
            return callbackHolder;

        callbackHolder = new CallbackHolder();
        return callbackHolder;
    }

    public interface GameCallback {
        void onGameFinished();
    }

    public static class CallbackHolder {
        GameCallback callback;
    }
}
