/*
 * Builds the game-selection grid for a lesson and chooses the next game to play. populateChips
 * gathers the game options, works out each game's progress through getGameProgress, and sorts the
 * games into playable and locked groups. It pads the rows with stub cells and hands the list to a
 * LessonCardAdapter laid out by ChipsLayoutManager. onViewCreated reads the theme, sets
 * answeredCount, wires the back button and defers populateChips until the first layout pass, when
 * sizes are measured. computeGameId and findNextGameId read the shared items list that
 * populateChips fills, and the chosen game id goes to the hosting wpActivity.
 */
package app.game.screen;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.MessageDialog2;
import app.game.WordGameFragment;
import app.games.model.GameOption;
import app.listadapters.LessonCardAdapter;
import app.model3.ProgressData;
import app.progress.ProgressSyncTask;
import app.resources.LayoutResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.tutorial.HintInfo;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import base.BaseActivity;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.List;

import app.model3.LessonRecord;

import animation.AnimationKit;
import animation.AnimationOptions;

import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;

import com.google.firebase.perf.FirebasePerformance;

public class ChooseGamesCircleFragment extends WordGameFragment {
    /**
     * Holds the playable cards, the filler cells and the locked cards in grid order; populateChips
     * clears and refills it on every call, and the game pickers scan it by index.
     */
    public final ArrayList<ProgressData> items = new ArrayList<>();
    public LessonCardAdapter adapter;
    /**
     * Defaults to 1 and is overwritten from the "colorTheme" argument; it only reaches the adapter
     * when the adapter is first created.
     */
    public int colorTheme = 1;

    // Number of empty cells needed to complete the last row
    public static int getPaddingToFill(int spanCount, int itemCount) {
        // Guards the modulo below against a zero or negative span.
        if (spanCount <= 0) return 0;
        int columnsEmptyLastRow = itemCount % spanCount;
        // With 4 columns, 6 items leave 6 % 4 = 2, so 2 fillers are returned; with 8 items the
        // remainder is 0, and 0 is returned.
        return columnsEmptyLastRow > 0 ? spanCount - columnsEmptyLastRow : columnsEmptyLastRow;
    }

    // Picks the game after the last played one; 23 means no game is left to play
    public final int computeGameId() {

        // Returns before items is examined, so with no count the result is 23 whatever the
        // gameType.
        if (answeredCount == 0) return 23;
        int chooseGame = 23;
        int selectedItem = -1;

        if (!items.isEmpty()) {
            // Finds the cell whose id equals circleGameId and whose count is above 0, and selects
            // the cell after it, wrapping to 0 after the last one; with 5 items, a match at index
            // 1 gives 2 and a match at index 4 gives 0.
            if (circleGameId != 0) {
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getItemId() == circleGameId && items.get(i).getCount() > 0) {
                        if (i == items.size() - 1) {
                            selectedItem = 0;
                            break;
                        } else {
                            selectedItem = i + 1;
                            break;
                        }
                    }
                }
            }
            // No match, or a circleGameId of 0, starts the search at the first cell.
            if (selectedItem < 0) {
                selectedItem = 0;
            }
            chooseGame = findNextGameId(selectedItem);

            // Retries from the start so that playable games before the selected index are still
            // found.
            if (chooseGame == 23) {
                chooseGame = findNextGameId(0);
            }
        }

        if (gameType == 9 && chooseGame == 23) {
            // When gameType is 9 and nothing is found, mode 2 gives 208 and any other mode gives
            // 302.
            chooseGame = mode == 2 ? 208 : 302;
        }

        return chooseGame;
    }


    public final float getGameProgress(ProgressSyncTask progressSyncTask, int gameItemId) {

        float finalProgress;
        if (gameType == 9) {
            // For gameType 9, ids 201 and 301 count as complete.
            if (gameItemId == 201 || gameItemId == 301) {
                return 1f;
            } else {
                // Progress is the share of lesson records whose getTotalCount equals the game id
                // and whose status is not 0; with 4 matching records, 3 of them nonzero, the
                // result is 0.75.
                ArrayList<LessonRecord> lessonRecords = ((wpActivity) activityRef.get()).getGameResultAll();
                float totalWords = 0;
                float responseWords = 0;

                if (!lessonRecords.isEmpty()) {
                    for (LessonRecord lessonRecord : lessonRecords) {
                        if (lessonRecord.getTotalCount() == gameItemId) {
                            totalWords++;
                            if (lessonRecord.getStatus() != 0) {
                                responseWords++;
                            }
                        }
                    }
                }
                // Without matching records the result is 0, avoiding a division by zero.
                finalProgress = totalWords > 0 ? responseWords / totalWords : 0;
            }
        } else {
            // Every other gameType delegates to the task's inner ProgressCalculator.
            finalProgress = progressSyncTask.new ProgressCalculator().getGameRatio(mode, flags, code, gameItemId, gameName);
        }

        return finalProgress;
    }

    public final void populateChips(View v, boolean viewCreated) {
        // Does nothing unless the host is an AbstractActivity.
        if (getContext() instanceof AbstractActivity) {
            ProgressSyncTask progressTask = new ProgressSyncTask(getActivity(), AppUtils.getStoredLanguageId(getContext()));
            // Stores the subtopic progress on the activity; gameType 9 always stores 0.
            float progress = gameType == 9 ? 0f : progressTask.new ProgressCalculator().calculateSubtopicProgress(mode, flags, code, gameName);
            ((AbstractActivity) getContext()).setLastProgress(progress);
            boolean isTablet = getResources().getInteger(LayoutResourceIds.is_tablet) == 1;
            // Portrait uses 2 columns on phones and 3 on tablets, landscape uses 4 and 5, and a
            // hinge angle sensor overrides both to 3 and 4.
            int columnCount = 4;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                columnCount = isTablet ? 3 : 2;
            } else {
                columnCount = isTablet ? 5 : 4;
            }

            if (AppUtils.hasHingeAngleSensor(getContext())) {
                columnCount = orientation == Configuration.ORIENTATION_PORTRAIT ? 3 : 4;
            }

            RecyclerView rvCategory = v.findViewById(ViewIds.games_list);
            // Uses the measured width, which is 0 before layout; this is why onViewCreated calls
            // this method from a layout listener.
            int itemWidth = rvCategory.getMeasuredWidth() / columnCount;

            // Cleared first so repeated calls do not duplicate cards.
            items.clear();
            ArrayList<ProgressData> inProgressList = new ArrayList<>();
            ArrayList<ProgressData> progressZeroList = new ArrayList<>();
            boolean isTutorial = courseSettings.getTutorialState() == 1;
            List<Integer> difficultGames = AppPreferences.getDifficultGames(getContext());

            ArrayList<GameOption> gameOptions = AppUtils.buildGameItemList(getActivity(), AppUtils.getLanguageId(getContext()), mode, 23, 0, courseSettings, answeredCount);

            for (int j = 0; j < gameOptions.size(); j++) {

                int itemId = gameOptions.get(j).getGameId();
                float gameProgress = getGameProgress(progressTask, gameOptions.get(j).getGameId());
                boolean isLeader = false;
                // Ids 201 and 301 are always playable; under gameType 8 other games are playable
                // when the tutorial state is not 1 or the game is in the difficult list, and under
                // other types every game is playable.
                if (itemId != 201 && itemId != 301) {
                    if (gameType == 8) {
                        isLeader = !isTutorial || (!difficultGames.isEmpty() && difficultGames.contains(itemId));
                    } else {
                        isLeader = true;
                    }
                } else {
                    isLeader = true;
                }

                // Subtracting the mode's base gives the drawable index, so mode 2 with item 205
                // uses index 5.
                int baseGameId = mode == 1 ? 100 : mode == 2 ? 200 : 300;
                ProgressData p = new ProgressData(gameOptions.get(j).getGameId(), gameOptions.get(j).getName(), (int) (gameProgress * 100f), getCircleDrawableId(itemId - baseGameId), itemWidth, isLeader ? 1 : 2);

                if (isLeader) {
                    inProgressList.add(p);
                } else {
                    progressZeroList.add(p);
                }
            }


            // Order is playable cards, fillers to finish their last row, one full separator row,
            // then locked cards; with 4 columns and 6 playable cards, the locked cards start at
            // index 12. Without locked cards nothing is padded.
            items.addAll(inProgressList);
            if (!progressZeroList.isEmpty()) {
                for (int i = 0; i < getPaddingToFill(columnCount, inProgressList.size()); i++) {
                    items.add(new ProgressData(itemWidth, 3));
                }
                for (int i = 0; i < columnCount; i++) {
                    items.add(new ProgressData(itemWidth, 3));
                }
                items.addAll(progressZeroList);
            }

            // A copy, so the bottom padding below never enters items, which findNextGameId scans.
            ArrayList<ProgressData> newItems = new ArrayList<>(items);

            NestedScrollView scrollView = v.findViewById(ViewIds.games_scroll);

            // Pad with stub cells so the grid fills the visible scroll height
            if (!viewCreated && scrollView != null) {
                // Runs only when viewCreated is false; the call from onViewCreated passes true.
                float realScrollHeight = scrollView.getMeasuredHeight();
                // With a height of 1000 and a width of 300, maxRow is 4 and size is 12, so 10
                // items gain 3 stubs and become 13.
                int maxRow = (int) Math.ceil(realScrollHeight / itemWidth);
                int currentRow = (int) Math.ceil((float) newItems.size() / columnCount);
                int realRow = maxRow - currentRow;
                int space = realRow > 0 ? ((int) realScrollHeight - (currentRow * itemWidth)) / realRow : 0;

                int size = (maxRow * columnCount) - columnCount;


                if (newItems.size() <= size) {
                    int diff = size + 1 - newItems.size();
                    for (int i = 0; i < diff; i++) {
                        newItems.add(new ProgressData(itemWidth, 3));
                    }
                }

            }

            // Only the first call creates the adapter, layout manager, scroll restore and click
            // listener; later calls only replace the items, so a changed column count or theme is
            // not applied to them.
            if (adapter == null) {
                adapter = new LessonCardAdapter(getContext(), newItems, AppUtils.getTypeLabelRes(colorTheme));

                rvCategory.setAdapter(adapter);
                rvCategory.setLayoutManager(ChipsLayoutManager.newBuilder(getContext()).setChildGravity(16).setScrollingEnabled(true).setMaxViewsInRow(columnCount).setGravityResolver(new IChildGravityResolver() {
                    @Override
                    public int getItemGravity(int position) {
                        return 17;
                    }
                }).setOrientation(1).setRowStrategy(1).withLastRow(true).build());

                if (scrollView != null) {
                    // Restores the scroll position saved for this mode once, after the next
                    // layout, then unregisters.
                    scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            //Remember to remove the listener to avoid multiple calls to the method below
                            scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            scrollView.scrollTo(0, AppPreferences.getGamesScrollY(getContext(), mode));
                        }
                    });

                }
                adapter.setListener(new LessonCardAdapter.OnLessonClickListener() {
                    @Override
                    public void onItemClick(ProgressData progressData) {
                        if (getContext() != null) {

                            // Any card click ends the tutorial scene first.
                            if (tutorialOverlay != null) {
                                tutorialOverlay.finishScene(getContext(), -2, 1);
                            }

                            // Score 1 marks a playable card: the scroll position is saved so the
                            // grid reopens at the same place, and the game is launched.
                            if (progressData.getScore() == 1) {
                                if (scrollView != null) {
                                    AppPreferences.setGamesScrollY(getContext(), mode, scrollView.getScrollY());
                                }

                                ((wpActivity) getContext()).setExecuteGame(true);

                                // Item id -2 is mapped to 201 in mode 2 and to 301 otherwise.
                                if (progressData.getItemId() == -2) {
                                    ((wpActivity) activityRef.get()).onCircleGameSelected(mode == 2 ? 201 : 301, 1);
                                } else {
                                    ((wpActivity) activityRef.get()).onCircleGameSelected(progressData.getItemId(), 1);
                                }

                                if (getContext() instanceof BaseActivity) {
                                    String[] localizedStrings = AppUtils.buildLocalizedStringsDefault(getContext(), mode, flags, code);
                                    // Logs content selection only when the first localized string
                                    // is present.
                                    if (localizedStrings[0] != null && !localizedStrings[0].isEmpty()) {
                                        ((BaseActivity) getContext()).logSelectContent(mode, localizedStrings[0], localizedStrings[1], AppUtils.getGameLabel(getContext(), mode, progressData.getItemId()));
                                    }
                                }
                            } else {
                                // Any other score shows the locked-game message instead of
                                // launching.
                                MessageDialog2 dialog = new MessageDialog2();
                                dialog.showMessage(getContext(), getResources().getString(ResourceIds2.locked_game_title), getResources().getString(ResourceIds2.locked_game_message));

                            }
                        }
                    }
                });
            } else {
                adapter.setItems(new ArrayList<>(newItems));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is not attached here; the container attaches the returned view.
        return inflater.inflate(ResourceIdsMain.fragment_choose_games_circle, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen name is chosen by mode: 2 logs words, anything else phrases.
        new ScreenTracker().logScreenView(getActivity(), mode == 2 ? "screen_words_choose_game" : "screen_phrases_choose_game");
        if (getView() != null) {
            // The view must hold focus for its key listener to receive the back key.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    // Acting on ACTION_UP alone handles each press once; returning true consumes
                    // back, so the end-game dialog replaces the default navigation.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (tutorialOverlay != null) {
                                tutorialOverlay.finishScene(getContext(), -2, 1);
                            }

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
        // Saves nothing extra; a null savedInstanceState later marks a fresh creation.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The trace covers only this setup, since populateChips runs later in the layout listener.
        Trace trace = FirebasePerformance.startTrace("ChooseGamesCircleFragment");
        super.onViewCreated(view, savedInstanceState);
        // The entrance animation plays on tablets only on fresh creation, not after recreation.
        if (isTablet && savedInstanceState == null) {
            AnimationKit.AnimatorBuilder animatorBuilder = new AnimationKit.AnimatorBuilder(view);
            animatorBuilder.setAnimation(new AnimationOptions().setDuration(400L)).build().start();
        }

        final LinearLayout backButton = view.findViewById(ViewIds.back_button);

        if (getArguments() != null) {
            colorTheme = getArguments().getInt("colorTheme", 1);
        }

        // Set before the back button can call computeGameId; a result of 0 makes back always show
        // the result dialog.
        answeredCount = countIncomplete();

        AlphaTouchListener backTouchListener = new AlphaTouchListener(backButton, true);
        backTouchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {

                if (tutorialOverlay != null) {
                    tutorialOverlay.finishScene(getContext(), -2, 1);
                }

                int id = computeGameId();
                // Both 23 and 22 show the result dialog; any other id is launched. Returning false
                // leaves the touch unconsumed.
                if (id == 23 || id == 22) {
                    ((wpActivity) activityRef.get()).showResultDialog();
                } else {
                    ((wpActivity) activityRef.get()).onCircleGameSelected(id, 1);
                }
                return false;
            }
        });

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed only once the host is a wpActivity; otherwise it stays
                // and retries on the next layout.
                if (getContext() instanceof wpActivity) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // draw chips here
                    populateChips(view, true);
                }
            }
        });

        if (tutorialOverlay != null) {
            // The hint is anchored on the back button and scheduled with a 50 ms delay.
            tutorialOverlay.scheduleStageFlow((Activity) getContext(), new HintInfo(mode, -2, backButton, null, true, null, -1, -1), 50L);
        }
        trace.stop();

    }

    // First playable game from start; 23 when there is none
    public final int findNextGameId(int start) {

        // Checks from start whether any playable game other than 201 and 301 has a count below
        // 100.
        boolean isEndGameLocked = true;
        for (int i = start; i < items.size(); i++) {
            if (items.get(i).getScore() == 1 && items.get(i).getCount() < 100 && items.get(i).getItemId() != 201 && items.get(i).getItemId() != 301) {
                isEndGameLocked = false;
                break;
            }
        }

        for (int i = start; i < items.size(); i++) {

            if (items.get(i).getScore() == 1) {
                ProgressData item = items.get(i);

                // Under gameType 8 the first playable cell with a count below 100 wins, 201 and
                // 301 included. Under gameType 9 those two are skipped, and if no unfinished game
                // remains, the first playable cell is taken even at 100.
                if ((item.getCount() < 100 && gameType == 8) || (gameType == 9 && (isEndGameLocked || item.getCount() < 100) && item.getItemId() != 201 && item.getItemId() != 301)) {
                    return item.getItemId();
                }
            }
        }
        // Any other gameType, or no qualifying cell, yields 23.
        return 23;
    }
}
