/*
 * Shows one level of a nested group hierarchy as a list and lets the user open deeper sub-groups,
 * add a named group, or move a given set of items into the shown group. Each level is a separate
 * fragment stacked on the previous one under the tag prefix plus its level, and it gets the group
 * to show, the items to be grouped and its level from its arguments. Levels find each other only
 * through those tags: going back refreshes the parent level and removes the current one, while
 * closing removes every level from zero up to the current one. A lazily created holder carries an
 * optional dismiss/confirm callback that fires when the stack is closed.
 */
package app.lesson;

import achievements.AlphaTouchListener;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters2.SectionAdapter;
import app.course.CourseItemRepository;
import app.dialog.ConfirmDialog;
import app.games.model.GameSettings;
import app.resources.AnimRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppUtils;

import game.model.Lesson;

import java.util.ArrayList;

public class FavoriteGroupFragment extends Fragment {

    /**
     * Set by updateVisibility from the repository check and the depth limit; together with
     * shouldShow it decides whether the add-group button is shown.
     */
    public boolean groupEnabled = true;
    /**
     * Not changed by this class, so while it stays true the add-group button follows groupEnabled
     * alone.
     */
    public boolean shouldShow = true;
    /**
     * Group shown at this level, read from the arguments and then given children loaded from the
     * repository.
     */
    public Lesson favorite;
    /**
     * Items to be grouped; handed unchanged to every deeper level through its arguments.
     */
    public Lesson groupList;
    public GameSettings limits;
    public CourseItemRepository dbHelper;
    /**
     * Depth of this fragment, 1 for the first level; drives the fragment tags, the back button,
     * the depth limit and how far closeAllFragments reaches.
     */
    public int level;
    public Context context;
    public SectionAdapter adapter;
    /**
     * Stays null until setCallback or getOptionsDialog creates it, which is why the close paths
     * check it before firing callbacks.
     */
    public CallbackHolder optionsDialog;
    public View rootView;

    public static FavoriteGroupFragment newInstance() {
        return new FavoriteGroupFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching to the container; all wiring waits for
        // onViewCreated.
        return inflater.inflate(ResourceIdsMain.favoriteGroupFragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without an attached context nothing is set up, so the fields stay null and no listeners
        // are registered.
        if (getContext() == null) return;

        context = getContext();
        rootView = view;
        dbHelper = new CourseItemRepository(context, AppUtils.getStoredLanguageId(context));
        limits = new GameSettings();

        // Enabled from the start so the system back press takes the same path as the on-screen
        // back button.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBackTo((FragmentActivity) context, level);
            }
        };

        // Tied to the view lifecycle, the callback is removed when this view is destroyed; with
        // several levels stacked, the most recently added enabled callback gets the back press, so
        // the top level handles it.
        requireActivity().getOnBackPressedDispatcher().addCallback(
                getViewLifecycleOwner(), callback);

        if (getArguments() != null) {
            // The rest of the setup reads favorite without checking it, so this argument is
            // required.
            favorite = (Lesson) getArguments().getSerializable("favoriteMainData");
            if (favorite != null) {
                CourseItemRepository repository = new CourseItemRepository(context, AppUtils.getStoredLanguageId(context));
                // Children are loaded from the repository by title and kind, replacing whatever
                // items the serialized object carried.
                favorite.setItems(repository.loadChildren(favorite.getTitle(), favorite.getKind()));
                // The level defaults to 1 when the argument is absent.
                level = getArguments().getInt("currentFragment", 1);
            }
            groupList = (Lesson) getArguments().getSerializable("listToGroup");
        }

        TextView textView = view.findViewById(ViewIds.titleText);
        // The first item of a unit gets a fixed root title; any other group shows its own
        // subtitle.
        textView.setText(favorite.isFirstOfUnit() ?
                context.getResources().getString(ResourceIds2.rootGroupTitle) :
                favorite.getSubtitle());

        // The list is built first so the adapter exists for the add-group handler below;
        // updateVisibility relies on dbHelper and limits, assigned earlier.
        setupList();
        updateVisibility();

        ((TextView) view.findViewById(ViewIds.addGroupText))
                .setText(context.getResources().getString(ResourceIds2.addGroupTitle));

        LinearLayout addChildButon = view.findViewById(ViewIds.addGroupButton);
        AlphaTouchListener alphaTouch = new AlphaTouchListener(addChildButon, true);
        alphaTouch.setTouchListener(view1 -> {
            GroupNameDialog inputDialog = new GroupNameDialog(context);
            inputDialog.show(null);
            inputDialog.setOnNameEnteredListener(new GroupNameDialog.OnNameEnteredListener() {
                @Override
                public void onNameEntered(String text) {
                    // The new group goes under the current group's title, and visibility is
                    // recomputed because canAddItem is asked again after the change.
                    if (adapter != null) {
                        adapter.addItem(
                                favorite.getTitle(), text);
                        updateVisibility();
                    }
                }
            });
            return false;
        });

        LinearLayout backButon = view.findViewById(ViewIds.backButton);
        AlphaTouchListener alphaBackButon = new AlphaTouchListener(backButon, true);
        alphaBackButon.setTouchListener(view12 -> {
            goBackTo((FragmentActivity) context, level);
            return false;
        });
        // The first level has nothing to go back to, so its back button is hidden while keeping
        // its layout space.
        backButon.setVisibility(level == 1 ? View.INVISIBLE : View.VISIBLE);

        ((ImageView) view.findViewById(ViewIds.closeIcon))
                .setImageResource(ResourceIds.closeButtonIcon);

        LinearLayout closeButon = view.findViewById(ViewIds.closeButton);
        AlphaTouchListener alphaCloseTouch = new AlphaTouchListener(closeButon, true);
        alphaCloseTouch.setTouchListener(view13 -> {
            // Dismiss fires only when a callback was registered, and always before the whole stack
            // is closed.
            if (optionsDialog != null && CallbackHolder.getCallback(optionsDialog) != null) {
                CallbackHolder.getCallback(optionsDialog).onDismiss();
            }
            closeAllFragments();
            return false;
        });

        // The same group as the field is passed; the touch handler uses the parameter for its null
        // check and target kind and the field for the title.
        setupGroupAction(favorite);
    }

    private void setupList() {
        // Needs the view stored by onViewCreated; without it nothing is built and adapter stays
        // null.
        if (rootView == null) return;

        RecyclerView rvLessonOptions = rootView.findViewById(ViewIds.groupRecyclerView);
        rvLessonOptions.setLayoutManager(new LinearLayoutManager(context));
        final ArrayList<Lesson> listItems = new ArrayList<>();

        // An item is skipped as soon as it is not of stage 1 or an entry of stage 1 with the same kind is found
        nextItem:
        for (int j = 0; j < favorite.getItems().size(); j++) {
            if (favorite.getItems().get(j).getStage() != 1) continue;
            for (int i = 0; i < groupList.getItems().size(); i++) {
                if (favorite.getItems().get(j).getStage() != 1 ||
                        (favorite.getItems().get(j).getStage() == 1 &&
                                groupList.getItems().get(i).getStage() == 1 &&
                                favorite.getItems().get(j).getKind() == groupList.getItems().get(i).getKind()
                        )
                ) {
                    continue nextItem;
                }
            }
            // Example: favorite items of kinds A and B at stage 1 and C at stage 2, checked
            // against groupList items of kind B at stage 1, leave only A in the list.
            listItems.add(favorite.getItems().get(j));
        }

        // The adapter receives the parent's kind alongside the filtered entries.
        adapter = new SectionAdapter(context, favorite.getKind(), listItems);
        rvLessonOptions.setAdapter(adapter);
        rvLessonOptions.setHasFixedSize(true);

        adapter.setClickListener(new SectionAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Lesson item, int pos) {
                // Tapping an entry pushes a deeper level showing that entry.
                openSubGroup(item);
            }
        });

        ConstraintLayout cl_add = rootView.findViewById(ViewIds.emptyLayout);
        // The empty-state layout shows only when the filtered list has no entries.
        cl_add.setVisibility(
                adapter.getItemCount() != 0 ? View.INVISIBLE : View.VISIBLE);
    }

    public void setCallback(GroupCallback callback) {
        // Goes through getOptionsDialog so the holder exists before the callback is stored; a
        // second call replaces the first callback.
        CallbackHolder.setCallback(getOptionsDialog(), callback);
    }

    public final CallbackHolder getOptionsDialog() {
        // First call creates the holder, later calls return that same instance.
        return optionsDialog != null ? optionsDialog : (optionsDialog = new CallbackHolder());
    }

    public final void updateVisibility() {
        // Example: with columnCount 3, levels 1 to 3 may add groups when the repository allows it,
        // level 4 never does.
        groupEnabled = (dbHelper.canAddItem(favorite.getTitle(), favorite.getKind())
                && level <= limits.columnCount);
        if (rootView != null) {
            // GONE removes the button from the layout, unlike the back button's INVISIBLE.
            rootView
                    .findViewById(ViewIds.addGroupButton)
                    .setVisibility(
                            shouldShow && groupEnabled ?
                                    View.VISIBLE : View.GONE
                    );
        }
    }

    public final void setupGroupAction(Lesson favorite) {
        LinearLayout lnrGroup = rootView.findViewById(ViewIds.groupButton);
        // The button is dimmed to 0.7 alpha when the shown group has the same kind as the items to
        // be grouped, yet it still reacts to touches.
        lnrGroup.setAlpha(this.favorite.getKind() == groupList.getKind() ? 0.7f : 1.0f);
        AlphaTouchListener alphaTouch = new AlphaTouchListener(lnrGroup, true);
        alphaTouch.setTouchListener(view -> {
            if (favorite != null) {
                CourseItemRepository dbHelper = new CourseItemRepository(context,
                        AppUtils.getStoredLanguageId(context));
                // The listener is registered before the move so that a change notification raised
                // by the move closes every level.
                dbHelper.setChangeListener(new CourseItemRepository.ChangeListener() {
                    @Override
                    public void onChanged() {
                        closeAllFragments();
                    }
                });
                // The items of groupList go under this group's title, with the source kind and the
                // target kind passed separately.
                dbHelper.moveItemsToParent(
                        FavoriteGroupFragment.this.favorite.getTitle(),
                        groupList.getItems(),
                        groupList.getKind(),
                        favorite.getKind());
            }
            return false;
        });

        ((TextView) rootView.findViewById(ViewIds.groupButtonText))
                .setText(context.getResources().getString(ResourceIds2.groupButtonLabel));
    }

    private void openSubGroup(Lesson favoriteMainData) {
        FragmentTransaction fragmentTransaction =
                ((MainActivity) context).getSupportFragmentManager().beginTransaction();
        Fragment fragment = FavoriteGroupFragment.newInstance();

        Bundle bundle = new Bundle();
        bundle.putSerializable("favoriteMainData", favoriteMainData);
        bundle.putSerializable("listToGroup", groupList);
        // The child keeps the same items to group and sits one level deeper.
        bundle.putInt("currentFragment", level + 1);
        fragment.setArguments(bundle);

        // add rather than replace keeps earlier levels underneath, so going back only removes the
        // top fragment; commitAllowingStateLoss lets the push happen even after state was saved,
        // at the cost of losing it on restore.
        fragmentTransaction.setCustomAnimations(
                AnimRes.openEnter,
                AnimRes.openExit)
                .add(ViewIds.fragmentContainer,
                        fragment,
                        "fav_group_fragment_" + (level + 1))
                .commitAllowingStateLoss();
    }

    public final void closeAllFragments() {
        // An IllegalStateException, such as a commit after the activity saved its state, stops the
        // loop at that point and is swallowed.
        try {
            FragmentActivity activity = (FragmentActivity) context;
            FragmentManager mFragmentHost = activity.getSupportFragmentManager();
            FragmentTransaction transaction = mFragmentHost.beginTransaction();
            // Tags from 0 to level inclusive are looked up; for level 3 that is suffixes 0, 1, 2
            // and 3, including this fragment's own.
            for (int i = 0; i < level + 1; i++) {
                androidx.fragment.app.Fragment myFragment = mFragmentHost.findFragmentByTag("fav_group_fragment_" + i);
                if (myFragment instanceof FavoriteGroupFragment) {
                    // Each level with a holder gets onConfirm before removal, and each removal is
                    // committed in its own transaction.
                    if (((FavoriteGroupFragment) myFragment).optionsDialog != null)
                        CallbackHolder.getCallback(((FavoriteGroupFragment) myFragment).optionsDialog).onConfirm();
                    mFragmentHost.beginTransaction().remove(myFragment).commit();
                }
            }
        } catch (IllegalStateException ignored) {
        }
    }

    public void onCloseRequested() {
        // Only the first level asks for confirmation; deeper levels step back at once.
        if (level == 1) {
            ConfirmDialog message = new ConfirmDialog(context);
            Resources res = context.getResources();
            message.showSimple(
                    res.getString(ResourceIds2.closeConfirmTitle),
                    res.getString(ResourceIds2.closeConfirmMessage),
                    res.getString(ResourceIds2.closeConfirmNegative),
                    res.getString(ResourceIds2.closeConfirmPositive),
                    false);
            message.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
                @Override
                public boolean onPositive() {
                    // The positive choice takes no action here.
                    return false;
                }

                @Override
                public boolean onNegative() {
                    // The negative choice takes the normal back path, which at level 1 closes the
                    // whole stack.
                    goBackTo((FragmentActivity) context, level);
                    return false;
                }
            });
        } else {
            goBackTo((FragmentActivity) context, level);
        }
    }

    public void goBackTo(FragmentActivity activity, int currentFragment) {
        FragmentManager mFragmentHost = activity.getSupportFragmentManager();
        FragmentTransaction transaction = mFragmentHost.beginTransaction();
        transaction.setCustomAnimations(AnimRes.closeEnter, AnimRes.closeExit);
        // The parent level is refreshed before this one goes away, so its list and add-button
        // state are recomputed for when it is visible again.
        androidx.fragment.app.Fragment myFragment = mFragmentHost.findFragmentByTag("fav_group_fragment_" + (currentFragment - 1));
        if (myFragment != null) {
            if (myFragment instanceof FavoriteGroupFragment) {
                ((FavoriteGroupFragment) myFragment).refreshAdapter();
            }
        }

        // At level 1 there is no parent to return to, so the dismiss callback fires and every
        // level is closed instead of removing just this fragment.
        if (currentFragment == 1) {
            if (optionsDialog != null && CallbackHolder.getCallback(optionsDialog) != null) {
                CallbackHolder.getCallback(optionsDialog).onDismiss();
            }
            closeAllFragments();
        } else {
            // The close animations set above apply only to this removal.
            transaction.remove(FavoriteGroupFragment.this)
                    .commit();
        }
    }

    public void refreshAdapter() {
        // Nothing happens before setupList has created the adapter; the entries are only redrawn
        // from the adapter's current data, not filtered again.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            updateVisibility();
        }
    }

    /**
     * Mutable box for the group callback, reached through static helpers that take the holder as
     * an argument; the holder must not be null.
     */
    public static class CallbackHolder {
        public GroupCallback callback;

        public static GroupCallback getCallback(CallbackHolder holder) {
            return holder.callback;
        }

        public static void setCallback(CallbackHolder holder, GroupCallback callback) {
            holder.callback = callback;
        }
    }

    /**
     * onDismiss fires when the first level is closed or backed out of; onConfirm fires for each
     * level removed by closeAllFragments.
     */
    public interface GroupCallback {
        void onDismiss();

        void onConfirm();
    }
}
