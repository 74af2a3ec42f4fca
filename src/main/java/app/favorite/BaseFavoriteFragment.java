/*
 * Drives a stack of favorite-list screens inside the activity's favorite container, with shared
 * behaviour for subclasses that supply refreshData. onViewCreated must run first, because it fills
 * context, view, dataHelper, gameSettings, mainData and currentFragment, which nearly every other
 * method reads. The list switches between states through updateViewsForState: 1 normal, 2 move, 3
 * group selection, 4 delete selection and 5 loading, usually together with adapter.setMode and
 * animateHeader. Deeper levels are pushed by openGroupFragment under the tag "fav_fragment_" plus
 * depth, and popped by switchFragment. Starting a game goes from startGame through buildWordList
 * to either the GameOptionsFragment overlay or a GameLoadTask that launches wpActivity.
 */
package app.favorite;

import achievements.AlphaTouchListener;
import achievements.RemoteConfigReader;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.adapters2.WordListAdapter;
import app.course.CourseItemRepository;
import app.dialog.ConfirmDialog;
import app.dialog.LoadingDialog2;
import app.lesson.GroupNameDialog;
import app.lesson.FavoriteGroupFragment;
import app.lesson.FavoriteOptionsDialog;
import app.lesson.GameOptionsFragment;
import app.lesson.LessonListFragment;
import app.lesson.ValueSettingsFragment;
import app.model3.GameItemsContainer;
import app.progress.GameLoadTask;
import app.search.SearchRequest;
import app.search.SearchMainFragment;
import app.search.model.TopicGroup;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import game.model.Lesson;

import java.util.ArrayList;
import java.util.Collections;

import app.games.model.GameSettings;
import app.games.model.RangeInfo;

/**
 * Holds the open list in mainData and its adapters, and reacts to the options menu, header taps
 * and search results by changing adapter modes and view state. Subclasses only add refreshData.
 */
public abstract class BaseFavoriteFragment extends Fragment {
    /**
     * Called by switchFragment just before this level removes itself, so the owner can react to
     * the close.
     */
    public interface OnDoneListener {
        void onDone();
    }

    /**
     * Lets setOnDoneListener store a listener before one exists; getCallbackHolder creates it on
     * first use, and switchFragment reads it with null checks.
     */
    public static class CallbackHolder {
        public OnDoneListener listener;
    }

    /**
     * adapter backs the main list and the mode changes; secondaryAdapter is used only when a
     * removed item has unit 3.
     */
    public WordListAdapter adapter, secondaryAdapter;
    public CourseItemRepository dataHelper;
    /**
     * Loaded in onViewCreated and reloaded when the value settings page closes. buttonHeight caps
     * the size of the game word list, columnCount caps the depth that shows the play button, and
     * timeLimitMs is passed to search as the item count.
     */
    public GameSettings gameSettings;
    /**
     * Recomputed by updateButtonVisibility; the buttons layout is hidden only when both are false.
     */
    public boolean showPlayButton = true, showGroupButton = true;
    public Lesson mainData;
    public Context context;
    public View view;
    public CallbackHolder callbackHolder;
    public GameLoadTask loadTask;
    /**
     * Stored language id, used to build each CourseItemRepository.
     */
    public int sessionType;
    /**
     * Depth of this level in the stack. It is taken from the arguments (1 when the key is missing)
     * and is 0 if there are no arguments; openGroupFragment gives the child this value plus one.
     */
    public int currentFragment = 0;

    /**
     * Closes this level. If the adapter is in any mode other than 1 and at least one item is done,
     * it shows the leave prompt instead and keeps the level open. Otherwise it resets the header,
     * notifies the done listener, brings back the level below and removes this one from the
     * activity's fragment manager.
     */
    public void switchFragment(FragmentActivity activity, int level) {
        boolean isDone = false;
        // Expects getItems to return Lesson objects; a null list throws in the for-each before any
        // check runs.
        for (Lesson item : (ArrayList<Lesson>) mainData.getItems()) {
            if (item.isDone()) {
                isDone = true;
                break;
            }
        }
        if (adapter != null && adapter.getCurrentMode() != 1 && isDone) {
            showNoWordsDialog(adapter.getCurrentMode());

        } else {
            // Only a close at depth 1 posts RangeInfo(7) on the default EventBus; deeper closes
            // post nothing.
            if (level == 1) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(7));
            }
            // Puts the views back into state 1 and collapses the action header, because any first
            // argument other than 0 collapses it, before the level is removed.
            updateViewsForState(1);
            animateHeader(4, 0);
            if (callbackHolder != null) {
                if (callbackHolder.listener != null) callbackHolder.listener.onDone();
            }
            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(app.resources.AnimRes.closeEnter, app.resources.AnimRes.closeExit);
            // This later call replaces the pair set just above, so the RTL-aware animations are
            // the ones the transaction uses.
            ft.setCustomAnimations(AppUtils.isRtl(context) ? app.resources.AnimRes.closeEnterRtl : app.resources.AnimRes.closeEnter, AppUtils.isRtl(context) ? app.resources.AnimRes.closeExitRtl : app.resources.AnimRes.closeExit);
            // Levels are tagged "fav_fragment_" plus their depth, matching the tag used in
            // openGroupFragment. With level = 3, this finds "fav_fragment_2", the level this one was
            // pushed over.
            Fragment frag = fm.findFragmentByTag("fav_fragment_" + (level - 1));
            // Only a LessonListFragment below is reattached if detached and gets restoreAdapter;
            // any other fragment under that tag is left alone, and this level is still removed.
            if (frag != null) {
                if (frag instanceof LessonListFragment) {
                    if (frag.isDetached()) {
                        ft.attach(frag);
                    }
                    (((LessonListFragment) frag)).restoreAdapter();
                }
            }
            // Plain commit throws if the activity state has already been saved, unlike the
            // commitAllowingStateLoss calls elsewhere in this class.
            ft.remove(BaseFavoriteFragment.this).commit();
        }
    }

    /**
     * Builds the cells for a game. Mode 11 returns getHighlightCells as it is. Other modes shuffle
     * that list in place and then take up to buttonHeight entries, first those with 0 in slot 2
     * and then the others. Example: buttonHeight 5, three zero entries and ten others gives the
     * three zero entries plus the first two others in shuffled order. A buttonHeight of 0 or less
     * gives an empty list.
     */
    public final ArrayList buildWordList(Lesson data, int mode) {
        ArrayList words = data.getHighlightCells(context);
        if (mode == 11) return words;
        Collections.shuffle(words);
        // Entries with 0 in the third slot go first, the rest fill up to the limit
        ArrayList<int[]> wrongWords = new ArrayList<>();
        for (int[] x : (ArrayList<int[]>) words) {
            if (x[2] == 0 && wrongWords.size() < gameSettings.buttonHeight) {
                wrongWords.add(x);
            }
        }
        // The second pass runs only when the zero entries did not reach the limit. It keeps their
        // shuffled order and never adds an entry twice, because the two passes test opposite
        // conditions.
        if (wrongWords.size() < gameSettings.buttonHeight) {
            for (int[] x : (ArrayList<int[]>) words) {
                if (x[2] != 0 && wrongWords.size() < gameSettings.buttonHeight) {
                    wrongWords.add(x);
                }
            }
        }
        return wrongWords;
    }

    /**
     * Creates the holder lazily so that setOnDoneListener and switchFragment share one instance.
     */
    public final CallbackHolder getCallbackHolder() {
        if (callbackHolder == null) {
            callbackHolder = new CallbackHolder();
        }
        return callbackHolder;
    }

    /**
     * Reloads the list; the search overlay's reset calls it.
     */
    public abstract void refreshData();

    /**
     * The play button needs the repository to allow another item under this title and kind, and
     * needs depth at most columnCount; for example, columnCount 2 and currentFragment 3 hides it.
     * The group button needs a non-zero kind and canAddLeaf.
     */
    public void updateButtonVisibility() {
        showPlayButton = dataHelper.canAddItem(mainData.getTitle(), mainData.getKind()) && currentFragment <= gameSettings.columnCount;
        showGroupButton = mainData.getKind() != 0 && dataHelper.canAddLeaf(mainData.getTitle(), mainData.getKind());
        if (view != null)
            ((LinearLayout) view.findViewById(app.resources.ViewIds.buttonsLayout)).setVisibility(showPlayButton || showGroupButton ? View.VISIBLE : View.GONE);
    }

    /**
     * Only mode 12 checks the stored preference. When it is true, the options overlay opens
     * directly. Otherwise, and for every other mode, startGameWithLoading runs, and it may still
     * fall back to the overlay.
     */
    public void startGame(Lesson data, int mode) {
        if (mode == 12) {
            boolean isDone = AppPreferences.isFavoriteChooseGamesScreen(getContext());
            if (isDone) {
                openGameFragment(data, mode, false);
            } else {
                startGameWithLoading(data, mode);
            }
        } else startGameWithLoading(data, mode);
    }

    /**
     * Mode 2 (move) resets at once with no prompt. Any other mode asks first; only the negative
     * choice calls resetToDefault, and the positive choice leaves the mode as it is.
     */
    public final void showNoWordsDialog(int mode) {
        if (mode == 2) {
            resetToDefault();
        } else {
            ConfirmDialog dialog = new ConfirmDialog(context);
            Resources resources = context.getResources();
            dialog.showSimple(resources.getString(app.resources.ResourceIds2.leaveModeTitle), resources.getString(app.resources.ResourceIds2.leaveModeMessage),
                    resources.getString(app.resources.ResourceIds2.leaveModeNegative), resources.getString(app.resources.ResourceIds2.leaveModePositive), false);
            dialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
                @Override
                public boolean onPositive() {
                    return false;
                }

                @Override
                public boolean onNegative() {
                    resetToDefault();
                    return false;
                }
            });
        }
    }

    /**
     * Opens the game options overlay in the child fragment manager. It counts the built cells by
     * their first slot: 2 counts as a word and 3 as a sentence. Example: first slots 2, 2, 3, 5
     * give words 2 and sentences 1, and the 5 is not counted. The title, the counts and
     * isFromOptions go to the overlay as arguments.
     */
    public final void openGameFragment(Lesson data, int mode, boolean isFromOptions) {
        ArrayList wordList = buildWordList(data, mode);
        int wordCount = 0;
        int sentenceCount = 0;

        if (wordList != null && !wordList.isEmpty()) {
            for (Object obj : wordList) {
                int[] item = (int[]) obj;
                if (item[0] == 2) wordCount++;
                if (item[0] == 3) sentenceCount++;
            }
        }

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        GameOptionsFragment fragment = new GameOptionsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("table", data.getTitle());
        bundle.putBoolean("isFromOptions", isFromOptions);
        bundle.putInt("words", wordCount);
        bundle.putInt("sentences", sentenceCount);
        fragment.setArguments(bundle);
        ft.setCustomAnimations(app.resources.AnimRes.optionsEnter, app.resources.AnimRes.optionsExit);
        // replace drops any earlier overlay in the same container. commitAllowingStateLoss only
        // schedules the transaction, so the start listener set below is in place before the
        // fragment runs.
        ft.replace(app.resources.ViewIds.overlayContainer, fragment).commitAllowingStateLoss();
        org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(6));
        fragment.setStartListener(new GameOptionsFragment.OnStartListener() {
            @Override
            public void onStart() {
                // Starting from the overlay rebuilds the word list through startGameWithLoading,
                // so modes other than 11 get a fresh shuffle.
                startGameWithLoading(data, mode);
            }
        });
    }

    /**
     * Opens the name dialog empty. An entered name is added through the adapter under mainData's
     * title, and then the header (for non-zero kinds) and the button visibility are refreshed to
     * match the new count.
     */
    public void showEditNameDialog() {
        GroupNameDialog dialog = new GroupNameDialog(context);
        dialog.show(null);
        dialog.setOnNameEnteredListener(new GroupNameDialog.OnNameEnteredListener() {
            @Override
            public void onNameEntered(String name) {
                if (adapter != null) {
                    adapter.addItem(mainData.getTitle(), name);
                }
                if (mainData.getKind() != 0) updateViewsForState(1);
                updateButtonVisibility();
            }
        });
    }

    public void showAddDialog() {
        // Menu type 8 with no item and no count.
        showFavoriteMenu(8, null, -1, 0);
    }

    public void showCountMenu(int itemCount) {
        // Menu type 5, passing the list size; it is opened from the header's action button in
        // state 1.
        showFavoriteMenu(5, null, -1, itemCount);
    }

    public void showActionDialog(int type, Lesson data, int position) {
        // Menu for a single item; the position is kept so that removal can address that row in the
        // adapter.
        showFavoriteMenu(type, data, position, 0);
    }

    /**
     * Shows the options dialog and wires its callbacks, each of which captures data and position.
     * The title comes from data only if data has a title, but the unit comes from data whenever
     * data is not null. So an item with a null title shows mainData's title with the item's own
     * unit.
     */
    public void showFavoriteMenu(int type, Lesson data, int position, int itemCount) {
        FavoriteOptionsDialog optionsDialog = new FavoriteOptionsDialog(context);

        String dialogTitle;
        if (data != null && data.getTitle() != null) {
            dialogTitle = data.getTitle();
        } else {
            dialogTitle = mainData.getTitle();
        }

        int dialogUnit = data != null ? data.getUnit() : mainData.getUnit();

        optionsDialog.show(dialogTitle,
                dialogUnit,
                type,
                itemCount,
                mainData.getKind(),
                currentFragment);
        optionsDialog.setListener(new FavoriteOptionsDialog.OptionListener() {
            @Override
            public void onSortChanged(int newType) {
                // Opens search with the chosen value as its pending position.
                openSearchFragment(newType);
            }

            @Override
            public void onShare() {
                // Adds the value settings page over the list under the tag
                // "favoriteUnitsPerSession". When it is dismissed, gameSettings is reloaded so
                // that later word lists use the new limits.
                org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(6));
                ValueSettingsFragment mFragment = new ValueSettingsFragment();
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.setCustomAnimations(AppUtils.isRtl(getContext()) ? app.resources.AnimRes.openEnterRtl : app.resources.AnimRes.openEnter, AppUtils.isRtl(getContext()) ? app.resources.AnimRes.openExitRtl : app.resources.AnimRes.openExit);
                ft.add(app.resources.ViewIds.overlayContainer, mFragment, "favoriteUnitsPerSession").commit();
                mFragment.setDismissListener(new ValueSettingsFragment.DismissListener() {
                    @Override
                    public void onDismissed() {
                        gameSettings = new RemoteConfigReader().getFavoriteLimits(context);
                        // The page closes over the still-open list, which keeps the bottom bar hidden; the list's own close shows it.
                    }
                });
            }

            @Override
            public void onDelete() {
                // The count menu gives no item: it shares the open list.
                dataHelper.shareFavorite(AppUtils.stripFPrefix((data != null ? data : mainData).getTitle()));
            }

            @Override
            public void onEdit() {
                // Only acts for a specific item. The removal confirmation removes the item on the
                // negative choice: unit 3 items go through secondaryAdapter and all others through
                // adapter, at the captured position.
                if (data != null) {
                    ConfirmDialog dialog = new ConfirmDialog(getContext());
                    dialog.showSimple(context.getResources().getString(app.resources.ResourceIds2.removeItemTitle), context.getResources().getString(app.resources.ResourceIds2.removeItemMessage),
                            context.getResources().getString(app.resources.ResourceIds2.removeItemNegative), context.getResources().getString(app.resources.ResourceIds2.removeItemPositive), false);
                    dialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
                        @Override
                        public boolean onPositive() {
                            return false;
                        }

                        @Override
                        public boolean onNegative() {
                            if (data.getUnit() == 3) {
                                if (secondaryAdapter != null)
                                    secondaryAdapter.removeItem(data, position);
                            } else {
                                if (adapter != null)
                                    adapter.removeItem(data, position);
                            }
                            return false;
                        }
                    });
                }
            }

            @Override
            public void onMove() {
                // Switches to move mode. showNoWordsDialog later treats mode 2 as leaving without
                // a prompt.
                if (adapter != null) adapter.setMode(2);
                updateViewsForState(2);
            }

            @Override
            public void onRename() {
                if (data != null) {
                    // Prefills the current subtitle. It changes the captured Lesson in place
                    // before the adapter refreshes its row.
                    GroupNameDialog dialog = new GroupNameDialog(context);
                    dialog.show(data.getSubtitle());
                    dialog.setOnNameEnteredListener(new GroupNameDialog.OnNameEnteredListener() {
                        @Override
                        public void onNameEntered(String name) {
                            data.setSubtitle(name);
                            if (adapter != null) adapter.updateItem(data);
                        }
                    });
                }
            }

            @Override
            public void onCopy() {
                // The adapter gets mode 4 only while a view exists; updateViewsForState returns
                // early without a view in any case.
                if (view != null) {
                    if (adapter != null) adapter.setMode(4);
                }
                updateViewsForState(4);
                // Expands the header with size 0, so it stays dimmed until something is selected.
                animateHeader(0, 0);
            }

            @Override
            public void onRemove() {
                // Opens the empty name dialog, which adds a new item.
                showEditNameDialog();
            }

            @Override
            public void onRestore() {
                // Opens the options overlay in mode 0, marked as coming from options. The item is
                // used only if it has a title; otherwise mainData is used.
                openGameFragment((data != null && data.getTitle() != null) ? data : mainData, 0, true);
            }

            @Override
            public void onFavorite() {
                // Pushes the next level for the item; data may be null when the menu was opened
                // without an item.
                openGroupFragment(data);
            }

            @Override
            public void onClose() {
                // Enters group selection, where a header tap opens the group screen.
                if (adapter != null) adapter.setMode(3);
                updateViewsForState(3);
            }
        });
    }

    /**
     * Pushes a LessonListFragment one level deeper into the activity's favorite container. The tag
     * "fav_fragment_" plus the new depth is what switchFragment looks up when the level above
     * closes. The context must be a MainActivity or the cast throws, and data goes into the
     * arguments as a Serializable.
     */
    public void openGroupFragment(Lesson data) {
        org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(6));
        int nextLevel = currentFragment + 1;
        LessonListFragment fragment = LessonListFragment.newInstance();
        Bundle args = new Bundle();
        args.putSerializable("favoriteMainData", data);
        args.putInt("currentFragment", currentFragment + 1);
        fragment.setArguments(args);
        FragmentTransaction ft = ((MainActivity) this.context).getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(AppUtils.isRtl(context) ? app.resources.AnimRes.openEnterRtl : app.resources.AnimRes.openEnter, AppUtils.isRtl(context) ? app.resources.AnimRes.openExitRtl : app.resources.AnimRes.openExit);
        ft.add(app.resources.ViewIds.favoriteContainer, fragment, "fav_fragment_" + nextLevel).commitAllowingStateLoss();
        if (currentFragment == 1) {
            fragment.setOnDoneListener(new OnDoneListener() {
                @Override
                public void onDone() {

                }
            });
        }
    }

    /**
     * A show value of 0 expands the action header and any other value collapses it. size sets the
     * alpha: above 0 fades it to full, 0 dims it to WordListAdapter.dimAlpha. The full height is
     * two header items plus four spacings; for example, 48 px items and 8 px spacing give 96 + 32
     * = 128 px. Lists of kind 0 never animate.
     */
    public void animateHeader(int show, int size) {
        if (view != null) {
            if (mainData.getKind() == 0) return;
            int height = (context.getResources().getDimensionPixelSize(app.resources.DimenRes.headerItemSize) * 2) +
                    (context.getResources().getDimensionPixelSize(app.resources.DimenRes.headerSpacing) * 4);
            LinearLayout element = view.findViewById(app.resources.ViewIds.actionHeader);
            ViewGroup.LayoutParams params = element.getLayoutParams();
            if (show == 0) {
                if (size > 0) {
                    // The fade runs only when needed: it fades in only from below 1, and dims only
                    // from exactly 1, so an in-progress fade is not restarted.
                    if (element.getAlpha() < 1f)
                        element.animate().alpha(1).setDuration(150).start();
                } else {
                    if (element.getAlpha() == 1f)
                        element.animate().alpha(WordListAdapter.dimAlpha).setDuration(150).start();
                }

                // Expands only from a height of exactly 0, and collapse below runs only from above
                // 0. Repeated calls in the same direction therefore start no second animator.
                if (params.height == 0) {
                    ValueAnimator anim = ValueAnimator.ofInt(0, height);
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            int val = (Integer) valueAnimator.getAnimatedValue();
                            // Each frame writes the animated value into the shared LayoutParams
                            // and sets them again, which triggers the relayout.
                            params.height = val;
                            element.setLayoutParams(params);
                        }
                    });
                    anim.setDuration(150);
                    anim.setInterpolator(new AccelerateDecelerateInterpolator());
                    anim.start();
                }
            } else {
                if (params.height > 0) {
                    // Collapse always starts from the computed full height, not from the current
                    // one. Alpha is left unchanged.
                    ValueAnimator anim = ValueAnimator.ofInt(height, 0);
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            int val = (Integer) valueAnimator.getAnimatedValue();
                            params.height = val;
                            element.setLayoutParams(params);
                        }
                    });
                    anim.setDuration(150);
                    anim.setInterpolator(new AccelerateDecelerateInterpolator());
                    anim.start();
                }
            }
        }
    }


    /**
     * Stored in the lazily created holder, so it can be set before the view exists.
     */
    public void setOnDoneListener(OnDoneListener listener) {
        getCallbackHolder().listener = listener;
    }

    /**
     * Puts the adapter, the header views and the header height back to the normal state in one
     * step; the leave prompt, the action tap and switchFragment all rely on it.
     */
    public final void resetToDefault() {
        if (adapter != null) adapter.setMode(1);
        updateViewsForState(1);
        animateHeader(4, 0);
    }

    public void updateViewsForState(int state) {
        // Does nothing while detached, before the view exists, or for lists of kind 0, so those
        // lists never change header state.
        if (getContext() == null || view == null || mainData.getKind() == 0) return;
        LinearLayout loadHeader = view.findViewById(app.resources.ViewIds.titleLayout),
                header = view.findViewById(app.resources.ViewIds.actionHeader),
                actionLayout = view.findViewById(app.resources.ViewIds.actionLayout),
                bottomLayout = view.findViewById(app.resources.ViewIds.buttonsLayout),
                extraLayout = view.findViewById(app.resources.ViewIds.extraLayout);
        ConstraintLayout emptyLayout = view.findViewById(app.resources.ViewIds.emptyLayout);

        ImageView actionButton = view.findViewById(app.resources.ViewIds.actionButton);
        TextView descriptionView = view.findViewById(app.resources.ViewIds.actionDescription),
                headerTitle = view.findViewById(app.resources.ViewIds.headerTitle),
                selectButton = view.findViewById(app.resources.ViewIds.selectButton);
        LottieAnimationView lottie = view.findViewById(app.resources.ViewIds.loadingAnimation);
        // Unit 3 lists always hide the extra layout; nothing here makes it visible again.
        if (extraLayout != null && mainData.getUnit() == 3) {
            extraLayout.setVisibility(View.GONE);
        }
        // Set on every call whatever the state. It toggles on adapter.allSelected: a full
        // selection is cleared and the header collapses, otherwise everything is selected and the
        // header expands, at full alpha when items exist and dimmed when the list is empty.
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter != null) {
                    if (adapter.allSelected()) {
                        selectButton.setText(context.getResources().getString(app.resources.ResourceIds2.selectAll));
                        adapter.clearSelection();
                        animateHeader(4, adapter.getItemCount());
                    } else {
                        selectButton.setText(context.getResources().getString(app.resources.ResourceIds2.deselectAll));
                        adapter.enableSelection();
                        animateHeader(0, adapter.getItemCount());
                    }
                }
            }
        });


        switch (state) {
            case 1:

                // Brings the bottom bar back to full alpha after states 2 to 4 dimmed it.
                if (bottomLayout.getAlpha() < 1f)
                    bottomLayout.animate().alpha(1).setDuration(150).start();
                loadHeader.setVisibility(View.VISIBLE);
                selectButton.setVisibility(View.GONE);
                headerTitle.setText(mainData.getSubtitle());
                actionButton.setImageResource(app.resources.ResourceIds.actionIconMenu);
                lottie.cancelAnimation();
                lottie.setVisibility(View.GONE);

                // The menu button shows only for units other than 3, and only when there is no
                // adapter or it holds at least 2 items. For example, a single-item list gets an
                // invisible button. Its tap opens the count menu with the current size.
                if (mainData.getUnit() != 3) {
                    if (adapter == null || adapter.getItemCount() >= 2) {
                        actionButton.setVisibility(View.VISIBLE);
                        actionLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (adapter != null) showCountMenu(adapter.getItemCount());
                            }
                        });
                    } else {
                        actionButton.setVisibility(View.INVISIBLE);
                    }
                } else {
                    actionButton.setVisibility(View.INVISIBLE);
                }

                // The empty placeholder shows exactly when the adapter has no items.
                if (adapter != null) {
                    emptyLayout.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.INVISIBLE);
                }

                break;
            case 3:
                loadHeader.setVisibility(View.INVISIBLE);
                selectButton.setVisibility(View.VISIBLE);
                headerTitle.setText(context.getResources().getString(app.resources.ResourceIds2.groupModeTitle));
                actionButton.setImageResource(app.resources.ResourceIds.actionIconClose);
                descriptionView.setText(context.getResources().getString(app.resources.ResourceIds2.groupModeAction));
                descriptionView.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), app.resources.ResourceIds.groupActionBackground));
                if (adapter != null) {
                    emptyLayout.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.INVISIBLE);
                }

                // In group mode a header tap opens the group screen at depth 1. It receives a new
                // Lesson of kind 1 and stage 1, whose children are loaded for this title with kind
                // 1, plus the adapter's selection as "listToGroup". collectSelected needs a
                // non-null adapter.
                AlphaTouchListener listener = new AlphaTouchListener(header, true);
                listener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View view) {
                        FragmentTransaction ft = ((MainActivity) context).getSupportFragmentManager().beginTransaction();
                        FavoriteGroupFragment fragment = FavoriteGroupFragment.newInstance();
                        Bundle args = new Bundle();
                        Lesson groupData = new Lesson();
                        groupData.setKind(1);
                        groupData.setStage(1);
                        // A fresh repository is created here with the current sessionType rather
                        // than reusing dataHelper.
                        groupData.setItems(new CourseItemRepository(context, sessionType).loadChildren(BaseFavoriteFragment.this.mainData.getTitle(), 1));
                        groupData.setTitle(BaseFavoriteFragment.this.mainData.getTitle());
                        args.putSerializable("favoriteMainData", groupData);
                        args.putInt("currentFragment", 1);
                        args.putSerializable("listToGroup", adapter.collectSelected());
                        fragment.setArguments(args);
                        ft.setCustomAnimations(AppUtils.isRtl(context) ? app.resources.AnimRes.openEnterRtl : app.resources.AnimRes.openEnter, AppUtils.isRtl(context) ? app.resources.AnimRes.openExitRtl : app.resources.AnimRes.openExit);
                        ft.add(app.resources.ViewIds.favoriteContainer, fragment, "fav_group_fragment_1").commitAllowingStateLoss();
                        // Both outcomes return to the normal state. Confirm first reloads
                        // mainData's children from the repository, so the list shows the result of
                        // the grouping; dismiss only redraws the existing items.
                        fragment.setCallback(new FavoriteGroupFragment.GroupCallback() {
                            @Override
                            public void onDismiss() {
                                if (adapter != null) adapter.setMode(1);
                                updateViewsForState(1);
                                animateHeader(4, 0);
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onConfirm() {
                                if (adapter != null) {
                                    if (mainData != null) {
                                        mainData.setItems(new CourseItemRepository(context, sessionType).loadChildren(mainData.getTitle(), mainData.getKind()));
                                    }
                                    adapter.setMode(1);
                                }
                                updateViewsForState(1);
                                animateHeader(4, 0);
                                adapter.notifyDataSetChanged();
                            }
                        });
                        return false;
                    }
                });
                break;
            case 4:
                loadHeader.setVisibility(View.GONE);
                headerTitle.setText(context.getResources().getString(app.resources.ResourceIds2.deleteModeTitle));
                selectButton.setVisibility(View.VISIBLE);
                actionButton.setImageResource(app.resources.ResourceIds.actionIconClose);
                descriptionView.setText(context.getResources().getString(app.resources.ResourceIds2.deleteModeAction));
                descriptionView.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), app.resources.ResourceIds.deleteActionBackground));
                // In delete mode a header tap asks for confirmation; the negative choice deletes
                // the selected items and returns the views to state 1.
                AlphaTouchListener listener2 = new AlphaTouchListener(header, true);
                listener2.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View view) {
                        ConfirmDialog dialog = new ConfirmDialog(context);
                        dialog.showSimple(context.getResources().getString(app.resources.ResourceIds2.deleteSelectedTitle), context.getResources().getString(app.resources.ResourceIds2.deleteSelectedMessage),
                                context.getResources().getString(app.resources.ResourceIds2.deleteSelectedNegative), context.getResources().getString(app.resources.ResourceIds2.deleteSelectedPositive), false);
                        dialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
                            @Override
                            public boolean onPositive() {
                                return false;
                            }

                            @Override
                            public boolean onNegative() {
                                if (adapter != null) adapter.deleteSelected();
                                updateViewsForState(1);
                                animateHeader(4, 0);
                                return false;
                            }
                        });
                        return false;
                    }
                });
                break;
            case 2:
                loadHeader.setVisibility(View.INVISIBLE);
                headerTitle.setText(context.getResources().getString(app.resources.ResourceIds2.moveModeTitle));
                selectButton.setVisibility(View.GONE);
                actionButton.setImageResource(app.resources.ResourceIds.actionIconClose);
                break;
            // The loading state picks the dark or light Lottie asset by the current night mode and
            // hides the empty placeholder. State 1 later cancels and hides the animation.
            case 5:
                loadHeader.setVisibility(View.VISIBLE);
                selectButton.setVisibility(View.GONE);
                headerTitle.setText(mainData.getSubtitle());
                actionButton.setVisibility(View.INVISIBLE);
                lottie.setAnimation(AppUtils.isDarkModeEnabled(context) ? "loading_data_general_dark.json" : "loading_data_general.json");
                lottie.playAnimation();
                lottie.setVisibility(View.VISIBLE);
                if (view != null) emptyLayout.setVisibility(View.INVISIBLE);
                break;

        }

        // In the three selection states the bottom bar dims. The action area becomes an exit: if
        // any item is done it goes through showNoWordsDialog with the current state, which for
        // state 2 resets directly; otherwise it resets at once.
        if (state == 3 || state == 2 || state == 4) {
            if (bottomLayout.getAlpha() == 1f)
                bottomLayout.animate().alpha(WordListAdapter.dimAlpha).setDuration(150);
            actionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean isDone = false;
                    for (Lesson item : (ArrayList<Lesson>) mainData.getItems()) {
                        if (item.isDone()) {
                            isDone = true;
                            break;
                        }
                    }
                    if (isDone) {
                        showNoWordsDialog(state);
                    } else {
                        resetToDefault();
                    }
                }
            });
        }

        // Runs for every state. The action area shows only for units other than 3 and a non-empty
        // adapter, so an empty list hides the exit tap set above.
        if (adapter != null)
            actionLayout.setVisibility(mainData.getUnit() != 3 && adapter.getItemCount() != 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Opens the search overlay only when the context is an AppCompatActivity whose state is not
     * yet saved; otherwise the call does nothing. Children with stage 2 supply item kinds and
     * stage 3 supply option kinds. Empty kind lists and a null child list are not passed on.
     */
    public final void openSearchFragment(int type) {
        if (context instanceof androidx.appcompat.app.AppCompatActivity) {
            FragmentManager fm = ((androidx.appcompat.app.AppCompatActivity) context).getSupportFragmentManager();
            if (!fm.isStateSaved()) {
                SearchMainFragment fragment = new SearchMainFragment();
                fragment.setStandalone(true);
                fragment.setPendingPosition(type);
                if (mainData.getItems() != null) {
                    ArrayList itemKinds = new ArrayList<>(), optionKinds = new ArrayList<>();
                    for (Lesson child : (ArrayList<Lesson>) mainData.getItems()) {
                        if (child.getStage() == 2)
                            itemKinds.add(child.getKind());
                        if (child.getStage() == 3)
                            optionKinds.add(child.getKind());
                    }

                    if (!itemKinds.isEmpty())
                        fragment.setItemList(itemKinds);
                    if (!optionKinds.isEmpty())
                        fragment.setOptionList(optionKinds);
                    // Passed only when mainData has children; the search screen receives
                    // timeLimitMs as its item count.
                    fragment.setItemCount(gameSettings.timeLimitMs);
                }
                fm.beginTransaction()
                        .add(app.resources.ViewIds.favoriteContainer, fragment, "fav_search_frag")
                        .commitAllowingStateLoss();
                fragment.setListener(new SearchMainFragment.SearchListener() {
                    @Override
                    public void onReset() {
                        // Reset asks the subclass to reload the whole list.
                        refreshData();
                    }

                    @Override
                    public void onItemSelected(TopicGroup item) {
                        if (item != null) {
                            if (adapter != null && item.getItems() != null && !item.getItems().isEmpty()) {
                                // A result with group id 2 loads with sort type 2 and any other id
                                // with 3; for example, id 5 gives 3. Empty or missing item lists
                                // leave the adapter untouched.
                                int sortType = 2;
                                if (item.getGroupId() != 2) {
                                    sortType = 3;
                                }
                                adapter.loadItems(mainData.getTitle(), sortType,
                                        item.getItems());
                                updateViewsForState(1);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * If no favorite games are stored for the title, it opens the options overlay instead.
     * Otherwise a non-empty word list shows the loading dialog and runs a GameLoadTask; an empty
     * list does nothing at all. The word list is built before the check, so a non-11 mode shuffles
     * even when it falls back.
     */
    public final void startGameWithLoading(Lesson item, int itemID) {
        ArrayList wordList = buildWordList(item, itemID);
        if (!AppPreferences.getFavoriteGames(this.context, item.getTitle()).isEmpty()) {
            if (wordList != null && !wordList.isEmpty()) {
                LoadingDialog2 loadingDialog = new LoadingDialog2();
                loadingDialog.show(this.context, 500L);
                int languageId = AppUtils.getStoredLanguageId(this.context);
                int sourceLanguageId = AppUtils.getLanguageId(this.context);
                // Kept in a field so that onDestroyView can cancel it.
                loadTask = new GameLoadTask(this.context, 10, languageId, sourceLanguageId);
                loadTask.setResultListener(new GameLoadTask.ResultListener() {
                    @Override
                    public void onResult(final ArrayList resultList) {
                        loadingDialog.dismiss();
                        // Launching only while the fragment is added avoids the exception
                        // startActivityForResult throws for a detached fragment. The loading
                        // dialog is dismissed either way.
                        if (resultList != null && isAdded()) {
                            Intent intent = new Intent(context, wpActivity.class);
                            Bundle extras = new Bundle();
                            extras.putInt("gameTypeFlag", 10);
                            extras.putInt("favoriteType", itemID);
                            extras.putInt("favoriteParent", item.getKind());
                            // The loaded cells travel as a Parcelable wrapper, together with the
                            // mode, the parent kind and the table title.
                            extras.putParcelable("listWordsID", new GameItemsContainer(resultList));
                            extras.putString("favoriteTable", item.getTitle());
                            intent.putExtras(extras);
                            startActivityForResult(intent, 123);
                            // From Android 14 the transition also passes a background colour.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                ((Activity) context).overridePendingTransition(AppUtils.isRtl(context) ? app.resources.AnimRes.gameEnterRtl : app.resources.AnimRes.gameEnter, AppUtils.isRtl(context) ? app.resources.AnimRes.gameExitRtl : app.resources.AnimRes.gameExit, androidx.core.content.ContextCompat.getColor(context, app.resources.ColorRes.transitionBackground));
                            } else {
                                ((Activity) context).overridePendingTransition(AppUtils.isRtl(context) ? app.resources.AnimRes.gameEnterRtl : app.resources.AnimRes.gameEnter, AppUtils.isRtl(context) ? app.resources.AnimRes.gameExitRtl : app.resources.AnimRes.gameExit);
                            }
                        }
                    }
                });

                // The built word list is wrapped as the task's single request.
                loadTask.execute(new SearchRequest(wordList));
            }
        } else {
            openGameFragment(item, itemID, false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Asks a pending load to stop, allowing interruption, once the view it would report to is
        // gone.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a context nothing is set, and later calls that read mainData or context fail.
        if (getContext() != null) {
            context = getContext();
            this.view = view;
            sessionType = AppUtils.getStoredLanguageId(context);
            dataHelper = new CourseItemRepository(context, sessionType);
            gameSettings = new RemoteConfigReader().getFavoriteLimits(context);
            // Without arguments mainData stays null and currentFragment stays 0. A missing
            // "currentFragment" key gives 1.
            if (getArguments() != null) {
                mainData = (Lesson) getArguments().getSerializable("favoriteMainData");
                currentFragment = getArguments().getInt("currentFragment", 1);
            }
        }
    }


}
