/*
 * Runs a search screen in which a ViewPager2 shows one or two course pages, with a search field
 * with saved suggestions, a bottom bar count label and its own back-key handling. Page index 0
 * always maps to course type 2 and any other index to type 3. onViewCreated calls setupViews,
 * which builds courseList, the tab bar, the pager adapter and the search field in a fixed order.
 * EventBus events, received between onStart and onStop, then re-gate the screen on the stored
 * course's subscription and rebuild tabs or adapter. The setters for standalone, pending position
 * and lists are read during setupViews, so they take effect only if called before the view is
 * created.
 */
package app.search;

import achievements.DampedBounceInterpolator;
import achievements.ScreenTracker;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.model3.EditSlot;
import app.progress.SubscriptionManager;
import app.search.model.StepInfo;
import app.search.model.TopicGroup;
import app.tabs.ChoiceTabBar;
import app.tabs.PagerTabs;

import animation.AnimDirection;
import animation.AnimationKit;
import animation.AnimationOptions;

import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.firebase.perf.metrics.Trace;

import events2.NavigationEvent;

import tracing.PerformanceTracer;

import app.resources.AnimRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import search.LessonPagerAdapter;

import app.games.model.RangeInfo;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchMainFragment extends Fragment {

    private int selectedLanguage = -1;
    private int targetLanguage = -1;
    /**
     * Counts type-103 navigation events; the bottom bar is shown again only from the second one
     * onward.
     */
    private int resumeCount = 0;
    private TextView countLabel;
    /**
     * When true, exits do not return to the dashboard, the activity's floating button is used, and
     * subscription gating of tabs and search field is bypassed.
     */
    private boolean standalone = false;
    private LessonPagerAdapter pagerAdapter;
    private PagerTabs pagerController;
    private AutoCompleteTextView searchField;
    private View.OnClickListener storeClickListener;

    /**
     * Course type ids, 2 and/or 3. The same list object is passed to every adapter and tab bar,
     * and buildTabList clears and refills it rather than replacing it.
     */
    private ArrayList courseList;
    private LinearLayout hintContainer;
    private LinearLayout floatingButton;
    private LinearLayout bottomBar;
    private ArrayList firstList;
    private ArrayList optionList;
    private boolean subscribed;

    /**
     * -1 means no pending page; otherwise the page index is pendingPosition - 2, so 3 selects page
     * 1.
     */
    private int pendingPosition = -1;

    private int pageOffset = 0;
    private int pageExtra = 0;
    /**
     * Together with pageOffset and pageExtra, only read by hasMoreItems; all start at 0, so it
     * reports false until set.
     */
    private int itemCount;

    /**
     * Created lazily by getListenerHolder, so it stays null if setListener is never called.
     */
    private ListenerHolder listenerHolder;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StepInfo event) {
        if (event != null) {
            if (bottomBar != null) {
                // The step count goes straight into setVisibility, so the sender must put a View
                // visibility constant such as VISIBLE or GONE in it.
                bottomBar.setVisibility(event.getStepCount());
            }
        }
    }

    /**
     * Each type check is a separate if, so every matching branch runs; types not listed are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationEvent event) {
        if (event != null) {
            if (event.getType() == NavigationEvent.OPEN_SEARCH.intValue()) {
                if (getActivity() != null) {
                    // Subscription is read again here because it may have changed since the view
                    // was built.
                    subscribed = SubscriptionManager.getInstance(getContext()).isActiveForCourse(AppUtils.getStoredLanguageId(getContext()));

                    if (subscribed) {
                        reloadPagerList();
                        if (hintContainer != null) {
                            hintContainer.setVisibility(View.VISIBLE);
                        }

                        if (searchField != null) {
                            searchField.setVisibility(View.VISIBLE);
                            // Removes the store-animation click listener that updateHintState
                            // attaches for unsubscribed users.
                            searchField.setOnClickListener(null);

                            int lid = AppUtils.getStoredLanguageId(getActivity());
                            int lid2 = AppUtils.getLanguageId(getActivity());

                            String title = AppUtils.getLanguageTitle(getActivity(), lid);
                            // With stored language A and current language B the hint names both,
                            // e.g. "A" and "B"; when they match, only one title is used.
                            if (lid != lid2) {
                                String title2 = AppUtils.getLanguageTitle(getActivity(), lid2);
                                searchField.setHint(getResources().getString(ResourceIds2.search_hint_two_languages, title, title2));
                            } else {
                                searchField.setHint(getResources().getString(ResourceIds2.search_hint_one_language, title));
                            }
                        }
                    }
                }

                // Runs for every OPEN_SEARCH, even with no activity or no subscription, and swaps
                // in a fresh adapter.
                refreshPagerList();
            }

            if (event.getType() == 99) {
                updateCountLabel();
                attachKeyListener();
            }

            if (event.getType() == 103) {
                resumeCount++;

                // The first 103 event is skipped; later ones re-show the bottom bar after 200 ms.
                if (resumeCount > 1) {
                    if (bottomBar != null) {
                        bottomBar.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Checked at run time because the fragment may have been hidden or
                                // detached during the delay.
                                if (isVisible()) {
                                    bottomBar.setVisibility(View.VISIBLE);
                                }
                            }
                        }, 200);
                    }
                }
            }

            // Type 106 (posted by SummaryFragment's keep-learning button) posts RangeInfo(3) and
            // then opens settings after 500 ms; type 109 only does the delayed open.
            if (event.getType() == 106) {
                EventBus.getDefault().post(new RangeInfo(3));

                // A plain Handler binds to the current thread's looper, which is the main thread
                // here because of ThreadMode.MAIN.
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openSettings();
                    }
                }, 500);
            }

            if (event.getType() == 109) {
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openSettings();
                    }
                }, 500);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EditSlot event) {
        if (event != null) {
            // Slot 1 re-attaches the back-key listener after 250 ms, slot 8 reloads suggestions
            // and slot 16 closes the suggestion dropdown; other indexes do nothing.
            switch (event.getSlotIndex()) {
                case 1:
                    Handler mHandler = new Handler();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            attachKeyListener();
                        }
                    }, 250);
                    break;
                case 8:
                    // loadSuggestions uses pagerController and searchField without null checks, so
                    // this only works while the view exists.
                    loadSuggestions();
                    break;
                case 16:
                    if (searchField != null) {
                        searchField.dismissDropDown();
                    }
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TopicGroup event) {
        if (event != null) {
            // Forwarded only when a listener has been set; otherwise the event is dropped.
            if (listenerHolder != null && listenerHolder.getListener() != null) {
                listenerHolder.getListener().onItemSelected(event);
            }
        }
    }

    /**
     * Keeps the SearchListener apart from the fragment so it can be set before the view exists.
     */
    public static class ListenerHolder {

        private SearchListener listener;

        public SearchListener getListener() {
            return listener;
        }

        public void setListener(SearchListener listener) {
            this.listener = listener;
        }
    }

    /**
     * commitAllowingStateLoss lets the removal go through even after the activity has saved its
     * state. When not standalone, the activity must be a MainActivity for the dashboard to be
     * shown.
     */
    private void exitSearch() {
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();

            if (!standalone) {
                ((MainActivity) getActivity()).showDashboardFragment();
            }
        }
    }

    /**
     * Called delayed from the 106 and 109 navigation events.
     */
    private void openSettings() {
        AppUtils.replaceFragment(getActivity(), this, false);
    }

    /**
     * Order matters: pagerController must exist before reloadPagerList, courseList must exist
     * before buildTabList clears it, and storeClickListener must exist before updateHintState can
     * attach it.
     */
    private void setupViews(View v) {
        LinearLayout backBtn = v.findViewById(ViewIds.back_button);
        if (backBtn != null) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitSearch();
                }
            });
        }

        selectedLanguage = AppUtils.getStoredLanguageId(getActivity());
        targetLanguage = AppUtils.getLanguageId(getActivity());


        pagerController = new PagerTabs((ViewPager2) v.findViewById(ViewIds.search_pager));
        courseList = new ArrayList<>();


        // Fills courseList and builds the tab bar before the adapter is created from that list.
        reloadPagerList();


        pagerAdapter = new LessonPagerAdapter(getActivity(), getChildFragmentManager(),
                courseList, standalone, firstList, optionList, getViewLifecycleOwner().getLifecycle());


        pagerController.getPager().setAdapter(pagerAdapter);

        // lastPage tracks the selected page. When scrolling goes idle, the adapter gets lastPage +
        // 1, so page 0 is reported as 1, or 0 if nothing has been selected yet.
        pagerController.getPager().registerOnPageChangeCallback(new androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback() {

            private int lastPage = -1; // Last selected page

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                if (state == androidx.viewpager2.widget.ViewPager2.SCROLL_STATE_IDLE) {
                    pagerAdapter.onPageSettled(lastPage + 1);
                }
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                lastPage = position;

                updateCountLabel();
            }
        });

        // Posted so the jump runs after the current setup pass has set the adapter; e.g.
        // pendingPosition 3 moves to page 1.
        if (pendingPosition != -1) {
            Handler mHandler = new Handler();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    pagerController.getPager().setCurrentItem(pendingPosition - 2);
                }
            });
        }

        // Plays a damped bounce on the views tagged go_to_store_2 and go_to_store_3 in the
        // fragment root. Any exception from loading or starting the animation is swallowed.
        storeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Animation animScale = AnimationUtils.loadAnimation(getContext(), AnimRes.scale_animation);
                    DampedBounceInterpolator interpolator = new DampedBounceInterpolator(0.2, 40);
                    animScale.setInterpolator(interpolator);

                    LinearLayout goToStore2 = v.findViewWithTag("go_to_store_2");
                    LinearLayout goToStore3 = v.findViewWithTag("go_to_store_3");
                    if (goToStore2 != null) {
                        goToStore2.startAnimation(animScale);
                    }
                    if (goToStore3 != null) {
                        goToStore3.startAnimation(animScale);
                    }
                } catch (Exception e) {
                }
            }
        };

        // Must run before updateHintState, which reads searchField.
        setupSearchField(v);

        updateHintState();

        if (getActivity() != null) {
            // In standalone mode the floating button is looked up in the activity's content view,
            // not in this fragment's layout; closing tells the adapter before exiting.
            if (standalone) {
                View result = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);

                floatingButton = result.findViewById(ViewIds.floating_button);
                floatingButton.setVisibility(View.VISIBLE);

                floatingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pagerAdapter != null) {
                            pagerAdapter.onClose();
                        }

                        exitSearch();
                    }
                });
            }

            bottomBar = v.findViewById(ViewIds.bottom_bar);
            if (bottomBar != null) {
                countLabel = bottomBar.findViewById(ViewIds.count_label);
                // Stays hidden until updateCountLabel finds tab items for the current course type.
                countLabel.setVisibility(View.GONE);
                countLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pagerAdapter != null) {
                            if (floatingButton != null) {
                                floatingButton.setVisibility(View.GONE);
                            }

                            // Page 0 shows type 2 items, any other page type 3.
                            pagerAdapter.showTabItems(pagerController.getPager().getCurrentItem() == 0 ? 2 : 3);
                        }
                    }
                });
            }
        }
    }

    /**
     * Making the root focusable in touch mode and taking focus lets it receive key events. It is
     * re-attached on resume and after certain events because focus can move elsewhere.
     */
    private void attachKeyListener() {
        try {
            if (getView() != null) {
                getView().setFocusableInTouchMode(true);
                getView().requestFocus();
                getView().setOnKeyListener(new View.OnKeyListener() {

                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_BACK:
                                    // Back on key-up first closes the courses list fragment if one
                                    // is open, otherwise leaves search; either way the key is
                                    // consumed.
                                    if (!popCoursesFragment()) {
                                        exitSearch();
                                    }

                                    return true;
                            }
                        }
                        return false;
                    }
                });
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The tab bar is rebuilt 150 ms later while the fragment is visible; otherwise the rebuild
        // is still posted, with no delay.
        int delay = 0;
        if (isVisible()) {
            delay = 150;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadPagerList();
            }
        }, delay);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with showBottomNavigation in onDestroyView, which skips it in standalone mode.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).hideBottomNavigation();
        }

        View v = inflater.inflate(ResourceIdsMain.fragment_search_main, container, false);
        // Layout direction follows AppUtils.isRtlLanguage for the current language, not the
        // system locale.
        if (AppUtils.isRtlLanguage(getActivity(), AppUtils.getLanguageId(getActivity()))) {
            v.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        } else {
            v.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        return v;
    }

    /**
     * Detaches listeners and nulls view references so later handlers' null checks skip them. It
     * also releases the adapter and notifies the listener through onReset.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (listenerHolder != null && listenerHolder.getListener() != null) {
            listenerHolder.getListener().onReset();
        }

        if (getActivity() != null) {
            if (searchField != null) {
                AppUtils.hideKeyboard(getActivity(), searchField);

                searchField.setOnClickListener(null);
                searchField.setOnFocusChangeListener(null);
                searchField = null;
            }
        }

        if (floatingButton != null) {
            floatingButton.setVisibility(View.GONE);
            floatingButton.setOnClickListener(null);

            floatingButton = null;
        }

        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
            bottomBar = null;
        }

        if (countLabel != null) {
            countLabel.setOnClickListener(null);
            countLabel = null;
        }

        if (pagerAdapter != null) {
            pagerAdapter.release();
            pagerAdapter = null;
        }

        pagerController = null;
        if (!standalone) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).showBottomNavigation();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        new ScreenTracker().logScreenView(getActivity(), "screen_screen_dashboard_search");

        attachKeyListener();
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if the same subscriber is registered twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // The trace covers the entry animation start and all of setupViews.
        Trace trace = PerformanceTracer.startTrace("SearchMainFragment");

        super.onViewCreated(v, savedInstanceState);

        AnimationKit.AnimatorBuilder animator = new AnimationKit.AnimatorBuilder(v)
                .withOptions(new AnimationOptions()
                        .setDuration(500)
                        .setDirection(AnimDirection.IN));

        animator.build().start();

        setupViews(v);

        trace.stop();
    }

    /**
     * Examples: subscribed with descriptors for both types gives [2, 3]; unsubscribed and not
     * standalone gives [2]; subscribed but with no descriptors falls back to [2]. The list is
     * never left empty. Also refreshes the subscribed field.
     */
    private void buildTabList() {
        int lid = AppUtils.getStoredLanguageId(getActivity());
        subscribed = SubscriptionManager.getInstance(getContext()).isActiveForCourse(AppUtils.getStoredLanguageId(getContext()));

        courseList.clear();
        if (subscribed || standalone) {
            if (AppUtils.hasLanguageDescriptorForApp(getActivity(), 2, lid)) {
                courseList.add(2);
            }

            if (AppUtils.hasLanguageDescriptorForApp(getActivity(), 3, lid)) {
                courseList.add(3);
            }
        } else {
            courseList.add(2);
        }

        if (courseList.isEmpty()) {
            courseList.add(2);
        }
    }

    /**
     * Reads saved suggestions for the current page's course type. An empty list leaves the
     * previous adapter, if any, in place.
     */
    private void loadSuggestions() {
        int type = pagerController.getPager().getCurrentItem() == 0 ? 2 : 3;
        ArrayList<String> arrayList = AppPreferences.getSearchSuggestions(getActivity(), type);
        if (arrayList.size() > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), ResourceIdsMain.suggestion_item, arrayList);
            searchField.setAdapter(adapter);
        }
    }

    /**
     * Returns null once the view has been destroyed.
     */
    public EditText getSearchEditText() {
        return searchField;
    }

    /**
     * Can be called before the view exists, because the holder is created on demand.
     */
    public void setListener(SearchListener listener) {
        getListenerHolder().setListener(listener);
    }

    private ListenerHolder getListenerHolder() {
        if (listenerHolder == null) {
            listenerHolder = new ListenerHolder();
        }

        return listenerHolder;
    }

    public interface SearchListener {
        void onItemSelected(TopicGroup item);

        void onReset();
    }

    private void setupSearchField(View v) {
        hintContainer = v.findViewById(ViewIds.hint_container);
        if (hintContainer != null) {
            // subscribed was already set by buildTabList during reloadPagerList, earlier in
            // setupViews.
            hintContainer.setVisibility(subscribed ? View.VISIBLE : View.GONE);
        }

        searchField = v.findViewById(ViewIds.search_field);
        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && searchField != null) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        try {
                            // showDropDown can throw BadTokenException when the window token is no
                            // longer valid; that case is ignored.
                            searchField.showDropDown();
                        } catch (WindowManager.BadTokenException ignored) {

                        }
                    }
                }
            }
        });

        loadSuggestions();

        ImageView clearBtn = v.findViewById(ViewIds.clear_button);
        if (clearBtn != null) {
            clearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Non-empty text is passed to AppUtils.addEntryIfAbsent for the current course
                    // type before the field is cleared. Suggestions are then reloaded so the list
                    // reflects it.
                    String key = searchField.getText().toString();
                    if (key.length() > 0) {
                        int type = pagerController.getPager().getCurrentItem() == 0 ? 2 : 3;

                        AppUtils.addEntryIfAbsent(getActivity(), type, key, true);
                    }

                    searchField.setText("");
                    loadSuggestions();
                }
            });
        }
    }

    /**
     * Unsubscribed and not standalone: the field is blanked and made non-focusable, and a tap
     * plays the store animation. Otherwise the field is also blanked and locked, with no tap
     * action, on page 0 without hasCompletedLevels or page 1 without hasCompletedLevels2.
     */
    private void updateHintState() {
        subscribed = SubscriptionManager.getInstance(getContext()).isActiveForCourse(AppUtils.getStoredLanguageId(getContext()));

        if (getActivity() != null) {
            if (searchField != null) {
                if (!subscribed && !standalone) {

                    searchField.setHint("");
                    searchField.setText("");
                    searchField.setFocusable(false);


                    if (storeClickListener != null) {
                        searchField.setOnClickListener(storeClickListener);
                    }
                } else {
                    if (pagerController != null) {
                        if ((pagerController.getPager().getCurrentItem() == 0 && !AppUtils.hasCompletedLevels(getActivity())) ||
                                (pagerController.getPager().getCurrentItem() == 1 && !AppUtils.hasCompletedLevels2(getActivity()))) {
                            searchField.setHint("");
                            searchField.setText("");
                            searchField.setFocusable(false);
                            searchField.setOnClickListener(null);
                        }
                    }
                }
            }
        }
    }

    public boolean hasMoreItems() {
        // E.g. itemCount 30 with offset 20 and extra 5 gives true; with 25 it gives false.
        return itemCount > pageOffset + pageExtra;
    }

    public void setPageOffset(int pageOffset) {
        this.pageOffset = pageOffset;
    }

    public void setPageExtra(int pageExtra) {
        this.pageExtra = pageExtra;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    /**
     * Shows "label (N)" when the current type has N > 0 tab items. It shows the bare label when N
     * is 0 and hides the label when the adapter reports no tab items. Without an adapter, only the
     * text is reset.
     */
    private void updateCountLabel() {
        if (countLabel != null) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (pagerAdapter != null) {
                    // pagerController is assumed non-null whenever pagerAdapter is, since
                    // onDestroyView clears both.
                    int currentPage = pagerController.getPager().getCurrentItem() == 0 ? 2 : 3;

                    if (pagerAdapter.hasTabItems(currentPage)) {
                        countLabel.setVisibility(View.VISIBLE);

                        int tabCount = pagerAdapter.getTabItemCount(currentPage);

                        if (tabCount > 0) {
                            String title = getActivity().getString(ResourceIds2.items_label);
                            title += " (" + tabCount + ")";
                            countLabel.setText(title);
                        } else {
                            countLabel.setText(getActivity().getString(ResourceIds2.items_label));
                        }
                    } else {
                        countLabel.setVisibility(View.GONE);
                    }
                } else {
                    countLabel.setText(getActivity().getString(ResourceIds2.items_label));
                }
            }
        }
    }

    /**
     * Returns true only when it removed the fragment tagged courses_all_list_fragment, which lets
     * the back key close that list instead of the search screen.
     */
    public boolean popCoursesFragment() {
        if (getActivity() != null) {
            Fragment coursesFragment = getActivity().getSupportFragmentManager().findFragmentByTag("courses_all_list_fragment");
            if (coursesFragment != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(coursesFragment).commitAllowingStateLoss();
                return true;
            }
        }

        return false;
    }

    public void setStandalone(boolean standalone) {
        this.standalone = standalone;
    }

    public void setPendingPosition(int position) {
        pendingPosition = position;
    }

    public void setItemList(ArrayList firstList) {
        this.firstList = firstList;
    }

    public void setOptionList(ArrayList optionList) {
        this.optionList = optionList;
    }

    /**
     * A pending position overrides the current page as the tab bar's start page. Unlike
     * refreshPagerList, this keeps the existing adapter and only rebuilds courseList and the tab
     * bar, hiding tabs unless subscribed or standalone.
     */
    private void reloadPagerList() {
        if (getActivity() != null && pagerController != null) {
            buildTabList();

            int start_page = pagerController.getPager().getCurrentItem();
            if (pendingPosition != -1) {
                start_page = pendingPosition - 2;
            }

            ChoiceTabBar tabs = new ChoiceTabBar(getActivity(), getView(), pagerController, courseList, start_page);
            if (!SubscriptionManager.getInstance(getContext()).isActiveForCourse(AppUtils.getStoredLanguageId(getContext())) && !standalone) {
                tabs.hide();
            } else {
                tabs.show();
            }
        }
    }

    /**
     * Builds a new adapter from the refilled courseList and restores the page index held before
     * the swap.
     */
    private void refreshPagerList() {
        buildTabList();
        if (pagerController != null && courseList != null) {
            int pos = pagerController.getPager().getCurrentItem();

            pagerAdapter = new LessonPagerAdapter(getActivity(), getChildFragmentManager(),
                    courseList, standalone, firstList, optionList, getViewLifecycleOwner().getLifecycle());
            pagerController.getPager().setAdapter(pagerAdapter);

            pagerController.getPager().setCurrentItem(pos);
        }
    }
}
