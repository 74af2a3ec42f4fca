/*
 * Builds the favorites tab: with an active subscription, a signed-in user and at least one saved
 * favorite, it loads each favorite's children through CourseItemRepository into a main list and an
 * "added" list; otherwise it shows a cloud loading animation or an info panel with an action
 * button. onViewCreated stores the context and root view in inherited fields, then either calls
 * populateLists directly or, when mainData is already set, reloads its items on a background
 * thread and repopulates on the UI thread. Score events with value 1 or 2 rebuild the lists while
 * the fragment is registered on the EventBus. The edit action pushes a LessonListFragment whose
 * done callback reloads the edited item.
 */
package app.favorite;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import achievements.AlphaTouchListener;

import app.adapters2.WordListAdapter;
import app.course.CourseItemRepository;
import app.games.model.RangeInfo;
import app.lesson.LessonListFragment;
import app.notifications.OfferManager;
import app.progress.SubscriptionManager;
import app.resources.AnimRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.perf.metrics.Trace;

import tracing.PerformanceTracer;

import game.model.Lesson;
import game.model.Phrase;
import game.model.Score;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

public class FavoriteTabFragment extends BaseFavoriteFragment {

    /**
     * Favorite phrases read by populateLists; setupAddedList iterates it again, so it must be
     * filled before that call. Entries whose position is 3 feed the added list and all others the
     * main list.
     */
    public ArrayList tableEntries;

    /**
     * These static forwarders give the anonymous listeners below an explicit fragment argument for
     * reaching the private populateLists and the instance methods.
     */
    public static void refreshLists(FavoriteTabFragment fragment, View rootView) {
        fragment.populateLists(rootView);
    }

    public static void reloadTable(FavoriteTabFragment fragment) {
        fragment.updateFavoriteButton();
    }

    public static void showFavoriteDetail(FavoriteTabFragment fragment, Lesson item) {
        fragment.openFavoriteDetail(item);
    }

    public static FavoriteTabFragment newInstance() {
        return new FavoriteTabFragment();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void refreshData() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(ResourceIdsMain.fragmentFavoriteTab, container, false);
    }



    /**
     * Rebuilds the tab on every call: the info container is emptied and the added list hidden
     * before a branch is chosen, so repeated calls from Score events do not stack views.
     */
    private void populateLists(View rootView) {
        if (rootView == null) {
            return;
        }

        // Read fresh on each call, so favorites changed elsewhere appear after the next Score
        // event.
        tableEntries = AppUtils.getFavorites(context);




        RelativeLayout extraInfo = rootView.findViewById(ViewIds.favoritesInfoContainer);
        ViewGroup addedLayout = rootView.findViewById(ViewIds.addedListContainer);

        extraInfo.removeAllViewsInLayout();
        addedLayout.setVisibility(View.GONE);

        // Checked once and reused for the branch choice, the info title and the action button's
        // event value.
        boolean subscriptionActive = SubscriptionManager.getInstance(context).hasActiveSubscription(sessionType);

        // All three conditions select the lists. With a subscription and sign-in but no favorites,
        // the else branch shows the loading animation; missing either of the first two, it shows
        // the info panel.
        if (subscriptionActive && ((MainActivity) context).isUserSignedIn() && !tableEntries.isEmpty()) {
            RecyclerView recyclerView = rootView.findViewById(ViewIds.favoritesList);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            // A fresh untitled Lesson gathers the children of every non-added favorite; the
            // adapter and setupAddedList both read its kind.
            mainData = new Lesson();
            mainData.setTitle(null);

            ArrayList itemSong;

            // For example, favorites at positions 1, 3 and 5 put the children of the first and
            // third into mainData here, while setupAddedList picks up the second.
            for (Phrase item : (ArrayList<Phrase>) tableEntries) {
                if (item.getPosition() != 3) {
                    CourseItemRepository dataManager = new CourseItemRepository(context, sessionType);
                    itemSong = dataManager.loadChildren(item.getText(), mainData.getKind());

                    mainData.addItems(itemSong);
                }
            }

            adapter = new WordListAdapter(context, mainData.getKind(), mainData.getItems(), null, mainData);
            recyclerView.setAdapter(adapter);

            adapter.setItemActionListener(new WordListAdapter.ItemActionListener() {
                @Override
                public void onItemTapped(Lesson item, int position) {
                    // Items that start a unit open action dialog type 2, all others type 3.
                    showActionDialog(item.isFirstOfUnit()?2:3, item, position);
                }

                @Override
                public void onPlayClicked(Lesson item, int position) {
                    // Play and delete both go through startGame, with codes 11 and 12
                    // respectively.
                    startGame(item, 11);
                }

                @Override
                public void onEditClicked(Lesson item, int position) {
                    showFavoriteDetail(FavoriteTabFragment.this, item);
                }

                @Override
                public void onDeleteClicked(Lesson item, int position) {
                    startGame(item, 12);
                }

                @Override
                public void onItemsReloaded() {
                }

                @Override
                public void onSelectionCleared() {
                    // Clearing the selection re-checks the save button before the base class
                    // adjusts the other buttons.
                    reloadTable(FavoriteTabFragment.this);

                    updateButtonVisibility();


                }

                @Override
                public void onItemsChanged() {
                }

                @Override
                public void onSelectionCountChanged(int count) {
                }
            });

            // Called only on this branch, after mainData is built, because setupAddedList reads
            // mainData.getKind().
            setupAddedList(rootView);

        } else {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (inflater != null) {
                View loadingContainer;

                // Subscribed and signed in but with no favorites: the cloud animation file is
                // picked to match the dark or light theme.
                if (subscriptionActive && ((MainActivity) context).isUserSignedIn()) {
                    loadingContainer = inflater.inflate(ResourceIdsMain.loadingCloudLayout, null, false);
                    extraInfo.addView(loadingContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                    LottieAnimationView animationView = loadingContainer.findViewById(ViewIds.loadingAnimation);
                    if (animationView != null) {
                        boolean isDark = AppUtils.isDarkTheme(getContext());
                        String animationFile = isDark ? "loading_data_cloud_dark.json" : "loading_data_cloud_light.json";
                        animationView.setAnimation(animationFile);
                        animationView.playAnimation();
                    }
                } else {
                    loadingContainer = inflater.inflate(ResourceIdsMain.favoritesInfoLayout, null, false);
                    extraInfo.addView(loadingContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                    TextView vInfoTitle = loadingContainer.findViewById(ViewIds.infoTitle);
                    TextView vInfoDescription = loadingContainer.findViewById(ViewIds.infoDescription);

                    // The title depends on the subscription; the description is either the
                    // subscribed text or a trial message built from OfferManager's product
                    // details.
                    vInfoTitle.setText(context.getResources().getString(subscriptionActive ? ResourceIds2.subscribedInfoTitle : ResourceIds2.premiumInfoTitle));
                    if (subscriptionActive) {
                        vInfoDescription.setText(context.getResources().getString(ResourceIds2.subscribedInfoDescription));
                    } else {
                        OfferManager offerManager = new OfferManager(context);
                        String trialMsg = AppUtils.getTrialMessage(context, offerManager.getProductDetails());
                        vInfoDescription.setText(trialMsg);
                    }

                    LinearLayout btnEditIcons = loadingContainer.findViewById(ViewIds.infoActionButton);
                    new AlphaTouchListener(btnEditIcons, true)
                            .setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                                @Override
                                public boolean onTouched(View touchView) {
                                    // Posts a RangeInfo of 18 when subscribed and 3 otherwise, for
                                    // subscribers elsewhere to act on.
                                    EventBus.getDefault().post(new RangeInfo(subscriptionActive ? 18 : 3));
                                    return false;
                                }
                            });

                    // Sets a bottom margin equal to the measured height of the activity's app bar;
                    // if the bar has not been measured yet, that height is 0 and no margin
                    // results.
                    Window window = ((MainActivity) context).getWindow();
                    if (window != null) {
                        ViewGroup decor = (ViewGroup) window.getDecorView();
                        ViewGroup decorContent = decor.findViewById(android.R.id.content);
                        if (decorContent != null) {
                            AppBarLayout appBarLayout = decorContent.findViewById(ViewIds.appBarLayout);
                            // The cast holds because extraInfo is a RelativeLayout, whose addView
                            // gives the child RelativeLayout.LayoutParams.
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) loadingContainer.getLayoutParams();
                            layoutParams.setMargins(0, 0, 0, appBarLayout.getMeasuredHeight());
                            loadingContainer.setLayoutParams(layoutParams);
                        }
                    }
                }
            }
        }

        // Runs on every path, so the save button always follows the current subscription and
        // sign-in state.
        updateFavoriteButton();
    }




    /**
     * Shows the save container only when the data helper allows adding, the subscription is active
     * and the user is signed in; a tap then opens the name dialog. It returns early while view is
     * null, before onViewCreated has run, and attaches a new touch listener on each call.
     */
    public final void updateFavoriteButton() {
        if (view == null) {
            return;
        }

        LinearLayout containerSave = view.findViewById(ViewIds.favoritesActionContainer);


        if (dataHelper.canAddItem(null, 0) && SubscriptionManager.getInstance(context).hasActiveSubscription(sessionType) && ((MainActivity) context).isUserSignedIn()) {
            containerSave.setVisibility(View.VISIBLE);

            new AlphaTouchListener(containerSave, true)
                    .setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                        @Override
                        public boolean onTouched(View touchView) {
                            showEditNameDialog();
                            return false;
                        }
                    });
        } else {
            containerSave.setVisibility(View.GONE);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onViewCreated(View priView, Bundle savedInstanceState) {

        // The trace starts before super and stops at the end even when the context is null.
        Trace myTrace = PerformanceTracer.startTrace("tabFavorite");
        super.onViewCreated(priView, savedInstanceState);
        if (getContext() != null) {
            // context and view are inherited fields that populateLists, updateFavoriteButton and
            // the event handler rely on.
            context = getContext();




            view = priView;

            if (AppUtils.isRtl(getContext())) {
                priView.findViewById(ViewIds.tabFavoriteRoot).setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }


            // When mainData is already set, its children are reloaded by title and kind off the UI
            // thread before the lists are rebuilt.
            if (mainData != null) {
                final Lesson data = mainData;
                new Thread() {
                    @Override
                    public void run() {

                        data.setItems(dataHelper.loadChildren(data.getTitle(), data.getKind()));
                        // The context is read again after loading, because the fragment may have
                        // detached meanwhile; null skips the refresh.
                        Context ctx = getContext();
                        if (ctx != null) {
                            ((Activity) ctx).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Repopulation runs on the UI thread because it touches views.
                                    refreshLists(FavoriteTabFragment.this, priView);
                                }
                            });
                        }
                    }
                }.start();
            } else {
                populateLists(priView);
            }
        }
        myTrace.stop();
    }

    @Override
    public void onStart() {
        super.onStart();

        // EventBus throws when an object registers twice, so registration is skipped if it is
        // already in place.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {


        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * ThreadMode.MAIN delivers on the UI thread, so populateLists may touch views; values 1 and 2
     * both rebuild, all others are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Score event) {
        if (view == null || event == null)
            return;

        if (event.getValue() == 1) {
            populateLists(view);
        }

        if (event.getValue() == 2) {
            populateLists(view);
        }
    }


    /**
     * Collects the children of favorites at position 3. If none are found, the container stays
     * hidden as populateLists left it. Unlike the main adapter, this one gets null for its last
     * argument.
     */
    public final void setupAddedList(View rootView) {
        ViewGroup addedLayout = rootView.findViewById(ViewIds.addedListContainer);
        RecyclerView addedList = rootView.findViewById(ViewIds.addedList);
        ArrayList items = new ArrayList<>();

        ArrayList itemSong = null;

        for (Phrase item : (ArrayList<Phrase>) tableEntries) {
            if (item.getPosition() == 3) {
                CourseItemRepository dataManager = new CourseItemRepository(context, sessionType);
                itemSong = dataManager.loadChildren(item.getText(), mainData.getKind());
                items.addAll(itemSong);
            }
        }


        if (!items.isEmpty()) {
            addedLayout.setVisibility(View.VISIBLE);
            secondaryAdapter = new WordListAdapter(context, mainData.getKind(), items, null, null);
            addedList.setLayoutManager(new LinearLayoutManager(context));
            addedList.setAdapter(secondaryAdapter);

            secondaryAdapter.setItemActionListener(new WordListAdapter.ItemActionListener() {
                @Override
                public void onItemTapped(Lesson item, int position) {
                    // Unit 3 items open dialog type 4, first-of-unit items type 2 and all others
                    // type 3. An item in unit 3 that also starts its unit still gets 4, because
                    // the unit check comes first.
                    showActionDialog( item.getUnit() == 3?4:item.isFirstOfUnit()?2:3, item, position);
                }

                @Override
                public void onPlayClicked(Lesson item, int position) {
                    startGame(item, 11);
                }

                @Override
                public void onEditClicked(Lesson item, int position) {
                    showFavoriteDetail(FavoriteTabFragment.this, item);
                }

                @Override
                public void onDeleteClicked(Lesson item, int position) {
                    startGame(item, 12);
                }

                @Override
                public void onItemsReloaded() {
                }

                @Override
                public void onSelectionCleared() {
                }

                @Override
                public void onItemsChanged() {
                }

                @Override
                public void onSelectionCountChanged(int count) {
                }
            });
        }
    }




    /**
     * Posts RangeInfo(6), then adds a LessonListFragment on top, carrying the item and the next
     * depth. With currentFragment 2, the argument is 3 and the tag is "fav_fragment_3". Slide
     * directions are mirrored for right-to-left layouts, and commitAllowingStateLoss lets the
     * transaction run even after state has been saved.
     */
    public final void openFavoriteDetail(Lesson item) {
        EventBus.getDefault().post(new RangeInfo(6));

        int currentFrag = currentFragment + 1;
        LessonListFragment listFragment = LessonListFragment.newInstance();


        Bundle args = new Bundle();


        args.putSerializable("favoriteMainData", item);
        args.putInt("currentFragment", currentFragment + 1);

        listFragment.setArguments(args);


        ((MainActivity) context).getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(
                        AppUtils.isRtl(context)
                                ? AnimRes.slideInLeft
                                : AnimRes.slideInRight,
                        AppUtils.isRtl(context)
                                ? AnimRes.slideOutRight
                                : AnimRes.slideOutLeft
                )
                .add(ViewIds.fragmentContainer, listFragment, "fav_fragment_" + currentFrag)
                .commitAllowingStateLoss();

        // Setting the listener after commit still works, because the commit executes later on the
        // main thread.
        listFragment.setOnDoneListener(new OnDoneListener() {
            @Override
            public void onDone() {
                if (view != null) {
                    if (adapter != null) {
                        // Reloads only the edited item's children under the key from
                        // AppUtils.getFavoriteKey and refreshes the main adapter; without an
                        // adapter, the whole tab is rebuilt instead.
                        item.setItems((new CourseItemRepository(context, sessionType)).loadChildren(AppUtils.getFavoriteKey(context, item.getTitle()), item.getKind()));
                        adapter.notifyDataSetChanged();
                    } else
                        refreshLists(FavoriteTabFragment.this, view);
                }
            }
        });
    }
}
