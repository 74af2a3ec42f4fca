/*
 * Shows a searchable, filterable list of phrases. On first visibility it loads every eligible
 * phrase from the phrases database on a plain background thread into allPhrases. It then hands
 * control back to the UI thread to fill a SearchResultsAdapter. Each query or selection change
 * disposes the running LoadPhrasesTask and starts a new one: filterPhrases narrows the shared
 * lists by the inherited selection filters and the query, and applyResults stores and displays the
 * result. Filter-chip counts are computed the same way by FilterResultTask through
 * buildResultGroup, getPhrasesExcluding and applyGroupFilter, and posted on the default EventBus.
 * The fields allPhrases, filteredPhrases, searchQuery and loading are shared between these paths,
 * and the EventBus registration lasts from onStart to onStop.
 */
package app.search;

import com.google.firebase.perf.FirebasePerformance;
import achievements.AsyncTaskRunner;
import achievements.RemoteConfigReader;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import app.games.model.GameSettings;

import app.database.LearningDatabase;
import app.database.PhrasesDatabase;

import resources.LayoutIds;
import resources.StringIds;
import app.resources.ViewIds;

import app.search.model.FilterChipEntry;
import app.search.model.ResultCountEvent;
import app.search.model.StepInfo;
import app.search.model.TopicEntries;
import app.search.model.TopicGroup;
import app.search.model.TopicSummary;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.firebase.perf.metrics.Trace;

import events2.NavigationEvent;

import java.lang.ref.WeakReference;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.greenrobot.eventbus.ThreadMode;

import search.SearchResultsAdapter;

import words.WordItem;

/**
 * List screen for group id 3: that id is assigned to filterId and used in the TopicGroup,
 * NavigationEvent checks and the query log.
 */
public class PhraseSearchFragment extends WordListFragment {
    public Activity activity;
    public RecyclerView recyclerView;
    public SearchResultsAdapter adapter;
    /**
     * Last result stored by LoadPhrasesTask.applyResults; filterPhrases starts from it instead of
     * allPhrases when the new query only extends the old one.
     */
    public ArrayList filteredPhrases;
    /**
     * Full phrase list from loadAllPhrases. It is replaced as a whole by the background thread and
     * read by every filter method.
     */
    public ArrayList allPhrases;
    /**
     * The running chip-count task, kept so onDataEvent can dispose it before starting a newer one.
     */
    public FilterResultTask filterTask;
    /**
     * The running list-filter task, kept so onSelectionChanged can dispose it before starting a
     * newer one.
     */
    public LoadPhrasesTask loadTask2;
    public LottieAnimationView loadingView;
    /**
     * Stop signs for the course language (getLanguageId); removed from queries and passed to
     * WordItem.matchesQuery.
     */
    public ArrayList stopWords;
    /**
     * Stop signs for the stored language (getStoredLanguageId); applied after stopWords in the
     * same places.
     */
    public ArrayList stopPatterns;
    /**
     * Read from hasPhraseSpaces for the stored language and passed unchanged to every matchesQuery
     * call.
     */
    public boolean narrowing;
    /**
     * Performance trace started in onViewCreated and stopped in onPhrasesLoaded, so it spans the
     * whole first load.
     */
    public Trace trace;
    /**
     * Mirrors setMenuVisibility. It gates loading, query logging and the adapter's visible flag.
     */
    public boolean menuVisible;
    /**
     * Limits from RemoteConfigReader, fetched lazily by checkAdLimit on first need and then
     * reused.
     */
    public GameSettings boundsConfig;
    /**
     * The three comparators are built in initViews and stay null until then; filterPhrases sorts
     * with them.
     */
    public Comparator relevanceComparator;
    public Comparator nameComparator;
    public Comparator translationComparator;

    /**
     * Guards startLoadingIfNeeded so the database is read once. loadPhrasesInBackground resets it
     * when there is no activity, so a later call can retry.
     */
    public boolean loaded = false;
    /**
     * The single general scroll listener. attachScrollListener removes it before installing a new
     * one so refreshItems is not called twice per event.
     */
    private RecyclerView.OnScrollListener scrollListener;

    public PhraseSearchFragment() {
    }

    /**
     * Inflates the search list layout and, for a right-to-left course language, forces
     * right-to-left direction on the root view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragmentSearchList, container, false);
        if (AppUtils.isRtlLanguage(getActivity(), AppUtils.getLanguageId(getActivity())))
            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        return view;
    }

    /**
     * Sets up per-screen state, builds the views, then asks for the first load. The lists must
     * exist before initViews and the load that follows.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The trace measures from here until onPhrasesLoaded calls stop.
        trace = FirebasePerformance.getInstance().newTrace("SearchPhrases");
        trace.start();

        activity = getActivity();

        // filterId decides which TopicSummary events onDataEvent handles and is posted back in
        // ResultCountEvent.
        filterId = 3;
        menuVisible = false;

        // Stop lists for two languages: the course language here and the stored language on the
        // next line.
        stopWords = AppUtils.getMiddleSigns(activity, AppUtils.getLanguageId(getActivity()));
        stopPatterns = AppUtils.getMiddleSigns(activity, AppUtils.getStoredLanguageId(getActivity()));
        narrowing = AppUtils.hasPhraseSpaces(getActivity(), AppUtils.getStoredLanguageId(getActivity()));

        // Both lists start empty rather than null, so the filters see empty input until the load
        // finishes.
        filteredPhrases = new ArrayList<>();
        allPhrases = new ArrayList<>();
        initViews(view);

        // Loads only if the screen is visible or search is enabled; otherwise setMenuVisibility
        // triggers the load later.
        startLoadingIfNeeded();
    }

    /**
     * Builds the list, the loading animation, the adapter and its callbacks, and the comparators
     * used by filterPhrases.
     */
    private void initViews(View view) {
        bindCheckboxViews(view);

        loadingView = view.findViewById(ViewIds.loadingAnimation);
        // Picks a dark or light animation asset by the dark-mode setting.
        if (loadingView != null)
            loadingView.setAnimation(AppUtils.isDarkModeEnabled(getActivity()) ? "loading_data_general_dark.json" : "loading_data_general.json");

        recyclerView = view.findViewById(ViewIds.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Installed now so that later scroll state changes report through refreshItems.
        attachScrollListener();

        if (getActivity() != null) {
            adapter = new SearchResultsAdapter(getActivity(), searchEnabled);

            // Restores the inherited selected filter ids into the new adapter.
            if (filterItems != null)
                adapter.setSelectedIds(filterItems);
        }

        adapter.setListener(new SearchResultsAdapter.SearchListener() {
            @Override
            public void onAllSelectionChanged(boolean anySelected) {
                // Clearing isPending before setChecked makes onCheckedChanged treat this as a
                // programmatic change, so it does not call selectAll or clearSelection in reply.
                isPending = false;
                checkBox.setChecked(anySelected);
                emptyText.setText(getString(anySelected ? StringIds.allSelectedLabel : StringIds.notAllSelectedLabel));
            }

            @Override
            public void onItemExpanded(int position) {
                // Scrolls the expanded item to the top of the list through
                // scrollToPositionAnimated.
                PhraseSearchFragment.scrollTo(PhraseSearchFragment.this, position);
            }
        });

        // compareByRelevance reads searchQuery when it runs, so sorting follows the current query.
        relevanceComparator = (Comparator<WordItem>) (p1, p2) -> compareByRelevance(p1, p2);
        nameComparator = (Comparator<WordItem>) (p1, p2) -> compareByFirstText(p1, p2);
        translationComparator = (Comparator<WordItem>) (p1, p2) -> compareBySecondText(p1, p2);
    }

    /**
     * Case-insensitive order by first text; used when filterValue is 1.
     */
    public static int compareByFirstText(WordItem p1, WordItem p2) {
        return p1.getFirstText().compareToIgnoreCase(p2.getFirstText());
    }

    /**
     * Case-insensitive order by second text; used when filterValue is 0. Only the two-language
     * load in loadAllPhrases sets secondary text on the items.
     */
    public static int compareBySecondText(WordItem p1, WordItem p2) {
        return p1.getSecondText().compareToIgnoreCase(p2.getSecondText());
    }

    /**
     * Static bridges that give the anonymous listeners and the static task classes access to this
     * fragment's fields and methods. The tasks hold only a weak reference to the fragment.
     */
    public static SearchResultsAdapter adapterOf(PhraseSearchFragment fragment) {
        return fragment.adapter;
    }

    public static RecyclerView recyclerViewOf(PhraseSearchFragment fragment) {
        return fragment.recyclerView;
    }

    public static boolean isMenuVisible(PhraseSearchFragment fragment) {
        return fragment.menuVisible;
    }

    /**
     * Replaces filteredPhrases with the given list, which becomes the base for the next narrowing
     * search.
     */
    public static void setFilteredList(PhraseSearchFragment fragment, ArrayList list) {
        fragment.filteredPhrases = list;
    }

    public static void maybeShowAd(PhraseSearchFragment fragment) {
        fragment.checkAdLimit();
    }

    /**
     * Runs filterPhrases with the given query; LoadPhrasesTask calls it from its work step.
     */
    public static ArrayList loadFilteredPhrases(PhraseSearchFragment fragment, String query) {
        return fragment.filterPhrases(query);
    }

    /**
     * Runs buildResultGroup; FilterResultTask calls it from its work step.
     */
    public static TopicEntries buildGroupFromTask(PhraseSearchFragment fragment, TopicSummary summary) {
        return fragment.buildResultGroup(summary);
    }

    public static void reattachScrollListener(PhraseSearchFragment fragment) {
        fragment.attachScrollListener();
    }

    public static void scrollTo(PhraseSearchFragment fragment, int position) {
        fragment.scrollToPositionAnimated(position);
    }

    /**
     * Binds the select-all row only when search is enabled; otherwise checkBox, emptyView and
     * emptyText are left as they were.
     */
    public final void bindCheckboxViews(View view) {
        if (searchEnabled) {
            emptyView = view.findViewById(ViewIds.selectAllLayout);
            checkBox = view.findViewById(ViewIds.selectAllCheckBox);
            emptyText = view.findViewById(ViewIds.selectAllText);

            // The touch listener marks a user action before the check-change listener fires, and
            // the change listener acts only on that mark.
            checkBox.setOnTouchListener(this::onCheckTouched);
            checkBox.setOnCheckedChangeListener(this::onCheckedChanged);
        }
    }

    /**
     * Returns false so the touch is not consumed and the checkbox still toggles normally.
     */
    public final boolean onCheckTouched(View v, MotionEvent event) {
        isPending = true;
        return false;
    }

    /**
     * On a user toggle, selects or clears every adapter item and updates the label. A programmatic
     * setChecked only resets isPending.
     */
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isPending) {
            if (adapter != null) {
                if (isChecked)
                    adapter.selectAll();
                else
                    adapter.clearSelection();
            }

            emptyText.setText(getString(isChecked ? StringIds.allSelectedLabel : StringIds.notAllSelectedLabel));
        }

        // Reset in every case, so one touch authorises at most one selection change.
        isPending = false;
    }

    /**
     * Relevance order: shorter primary text first, then the earlier match position, then
     * case-insensitive text. A phrase without the query gets indexOf -1 and sorts ahead of matches
     * of the same length. For example, with the query "at", "bat" and "cat" both have index 1 and
     * fall to alphabetical order, so "bat" precedes "cat", and both precede "chat" because it is
     * longer.
     */
    public final int compareByRelevance(WordItem p1, WordItem p2) {
        // Length is compared first, so a shorter phrase always wins regardless of where the query
        // occurs in it.
        int length1 = p1.getPrimaryText().length();
        int length2 = p2.getPrimaryText().length();

        if (length1 < length2)
            return -1;

        if (length1 > length2)
            return 1;

        // indexOf is case-sensitive, so with query "at" the phrase "At home" gives -1, while the
        // tie-break below ignores case.
        int matchIndex1 = p1.getPrimaryText().indexOf(searchQuery);
        int matchIndex2 = p2.getPrimaryText().indexOf(searchQuery);

        if (matchIndex1 > matchIndex2)
            return 1;

        if (matchIndex1 < matchIndex2)
            return -1;

        return p1.getPrimaryText().compareToIgnoreCase(p2.getPrimaryText());
    }

    /**
     * Records visibility and tries the first load. This callback can arrive before onViewCreated,
     * when activity is still null, and the load then resets loaded.
     */
    @Override
    public void setMenuVisibility(boolean isVisibleToUser) {
        super.setMenuVisibility(isVisibleToUser);

        menuVisible = isVisibleToUser;

        startLoadingIfNeeded();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registers only once, since EventBus refuses a second registration of the same
        // subscriber.
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this))
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregisters on every stop, so navigation events are not delivered while the fragment is
        // stopped.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    /**
     * Handles NavigationEvent codes 107 and 108 for screen 3 on the main thread; events for any
     * other code or screen are ignored.
     */
    @Override
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationEvent event) {
        // Code 107 redraws the item at the given position; position 0 is never refreshed by either
        // branch.
        if (event != null && event.getEventCode() == 107 && event.getScreenId() == 3)
            if (adapter != null)
                if (event.getPosition() != 0)
                    if (adapter != null)
                        adapter.notifyItemChanged(event.getPosition());

        // Code 108 marks the position as expanded in the adapter and then redraws that item.
        if (event != null && event.getEventCode() == 108 && event.getScreenId() == 3)
            if (adapter != null)
                if (event.getPosition() != 0) {
                    if (adapter != null) {
                        adapter.setExpandedPosition(event.getPosition());
                        adapter.notifyItemChanged(event.getPosition());
                    }
                }

    }

    /**
     * Posts the selected ids as a TopicGroup for group 3. Nothing is posted when the selection is
     * empty.
     */
    public void publishSelection() {
        if (adapter != null) {
            // Copies the ids so the posted list is separate from the list the adapter returned.
            ArrayList list = new ArrayList<Integer>(adapter.getSelectedIds());

            if (list.size() > 0)
                org.greenrobot.eventbus.EventBus.getDefault().post(new TopicGroup(3, list));
        }
    }

    /**
     * Cancels the previous filter run and starts a fresh one, so only the newest query or
     * selection reaches the adapter.
     */
    @Override
    public void onSelectionChanged() {
        if (loadTask2 != null)
            loadTask2.dispose();

        loadTask2 = new LoadPhrasesTask(this);
        loadTask2.execute();
    }

    /**
     * Updates the query, decides whether the search can narrow the previous result, and refilters.
     */
    @Override
    public void onQueryChanged(String query) {
        // Trims only non-empty queries; an empty query is used as is.
        if (!query.isEmpty())
            query = query.trim();

        // A shortened query while visible stores the previous, longer one
        if (menuVisible)
            if (searchQuery != null && searchQuery.length() > query.length())
                AppUtils.logSearchQuery(activity, 3, searchQuery, false);

        // Narrowing applies only when both queries are non-empty and the new one strictly extends
        // the old. For example "ca" then "cat" gives true; "cat" then "ca", "ca" then "da", or an
        // empty previous query gives false.
        loading = searchQuery != null && searchQuery.length() > 0 && query.length() > 0 && searchQuery.length() < query.length() && query.startsWith(searchQuery);
        searchQuery = query;

        // Always refilters, even when the trimmed query equals the previous one.
        onSelectionChanged();
    }

    /**
     * Starts the one-time load on a new Thread once the screen is visible or search is enabled,
     * and shows the loading animation meanwhile.
     */
    public final void startLoadingIfNeeded() {
        if ((menuVisible || searchEnabled) && !loaded) {
            // Set before the thread starts, so a second call arriving meanwhile does not start a
            // second load.
            loaded = true;
            showLoading();
            new Thread(this::loadPhrasesInBackground).start();
        }
    }

    /**
     * Runs off the UI thread. The database query happens here and the result is handed back
     * through runOnUiThread. With no activity, nothing loads and loaded is reset to false.
     */
    public final void loadPhrasesInBackground() {
        if (activity != null) {
            loaded = true;

            // The database read runs on this background thread. allPhrases is swapped in as a new
            // list, not filled in place.
            allPhrases = loadAllPhrases(activity);

            activity.runOnUiThread(this::onPhrasesLoaded);
        } else {
            loaded = false;
        }
    }

    /**
     * Fills the adapter once the load is done and starts the follow-up work. It returns early if
     * the views are gone or the load produced nothing.
     */
    public final void onPhrasesLoaded() {
        if (activity == null || allPhrases == null || adapter == null || recyclerView == null)
            return;

        // The inherited itemType field is set to the total phrase count.
        itemType = allPhrases.size();

        // Without a query the full list goes straight to the adapter; with a query typed during
        // the load, a filter task runs instead.
        if (searchQuery == null) {
            adapter.updateItems(allPhrases, null, menuVisible);
            recyclerView.setAdapter(adapter);
            checkAdLimit();
        } else {
            onSelectionChanged();
        }

        hideLoading();
        // Starts the inherited load task for group 3 after the list is shown.
        startLoadTask(3);
        // Ends the trace started in onViewCreated.
        trace.stop();
    }

    /**
     * Scrolls so the given position snaps to the top and redraws the list. Negative positions are
     * ignored.
     */
    public final void scrollToPositionAnimated(int position) {
        if (position > -1) {
            hideKeyboard();

            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(activity) {
                @Override
                public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    // Milliseconds per pixel. At 440 dpi this gives 0.125 ms per pixel, so a
                    // 1000-pixel scroll takes about 125 ms.
                    return 55f / displayMetrics.densityDpi;
                }

                @Override
                public int getVerticalSnapPreference() {
                    // SNAP_TO_START aligns the target item with the top edge of the list.
                    return LinearSmoothScroller.SNAP_TO_START;
                }
            };

            if (adapter != null) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                // With more than 10 items after the target, the scroll starts at once. For
                // example, with 30 items, position 15 leaves 15 and scrolls now, while position 25
                // leaves 5 and takes the delayed path.
                if ((adapter.getItemCount() - position) > 10) {
                    smoothScrollTo(layoutManager, smoothScroller, position);

                    // Right after starting the scroll, the first fully visible item equals the
                    // target only if it was already in place; then the list is redrawn at once.
                    if (layoutManager != null && layoutManager.findFirstCompletelyVisibleItemPosition() == position)
                        adapter.notifyDataSetChanged();
                    else
                        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                super.onScrollStateChanged(recyclerView, newState);

                                // A one-shot listener: on the first idle state it removes itself,
                                // redraws the list and installs a fresh general scroll listener.
                                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                    recyclerView.removeOnScrollListener(this);
                                    PhraseSearchFragment.adapterOf(PhraseSearchFragment.this).notifyDataSetChanged();
                                    PhraseSearchFragment.reattachScrollListener(PhraseSearchFragment.this);
                                }
                            }
                        });
                } else {
                    // Near the end of the list the redraw comes first, and the scroll follows
                    // after a delay.
                    adapter.notifyDataSetChanged();

                    // The wait is 500 ms when the target item is selected in the adapter and 350
                    // ms otherwise.
                    final int timeout = adapter.isItemSelected(position) ? 500 : 350;

                    new Handler().postDelayed(() -> smoothScrollTo(layoutManager, smoothScroller, position), timeout);
                }
            }
        }
    }

    /**
     * Replaces the general scroll listener when the list has a layout manager; without one nothing
     * is attached.
     */
    public final void attachScrollListener() {
        if (recyclerView != null)
            if ((LinearLayoutManager) recyclerView.getLayoutManager() != null) {
                if (scrollListener != null)
                    recyclerView.removeOnScrollListener(scrollListener);

                scrollListener = new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        // Both the settling and the idle state report through refreshItems, so the
                        // posted StepInfo follows the scroll as it ends.
                        if (newState == RecyclerView.SCROLL_STATE_SETTLING || newState == RecyclerView.SCROLL_STATE_IDLE)
                            if (adapterOf(PhraseSearchFragment.this) != null)
                                refreshItems();
                    }
                };
                recyclerView.addOnScrollListener(scrollListener);
            }
    }

    /**
     * Posts StepInfo(8) when the list can scroll and its last item is visible, and StepInfo(0)
     * otherwise.
     */
    @Override
    public void refreshItems() {
        if (recyclerView != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            if (layoutManager != null) {
                // Reads adapter without a null check; attachScrollListener's listener checks for
                // an adapter before calling here.
                int lastItem = layoutManager.findLastVisibleItemPosition();
                int itemsCount = adapter.getItemCount();

                // The pre-decrement turns the count into the last index. With 20 items the last
                // index is 19, so lastItem 19 counts as visible. With an empty adapter both sides
                // are -1.
                boolean isLastItemVisible = lastItem >= --itemsCount;

                // Compares content height with view height; when everything fits, StepInfo(0) is
                // posted even though the last item shows.
                if (recyclerView.computeVerticalScrollRange() > recyclerView.getHeight()) {
                    if (isLastItemVisible)
                        org.greenrobot.eventbus.EventBus.getDefault().post(new StepInfo(8));
                    else
                        org.greenrobot.eventbus.EventBus.getDefault().post(new StepInfo(0));
                } else {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new StepInfo(0));
                }
            }
        }
    }

    /**
     * Recomputes chip counts in a new FilterResultTask for summaries of this screen's filterId,
     * disposing any older run.
     */
    @Override
    public void onDataEvent(TopicSummary summary) {
        if (summary.getGroupId() == filterId) {
            if (filterTask != null)
                filterTask.dispose();

            filterTask = new FilterResultTask(this);
            filterTask.execute(summary);
        }
    }

    /**
     * Builds the list shown for the current filters and query. It picks a base list, intersects it
     * with each active selection filter in a fixed order, then applies the query and sorts.
     */
    public final ArrayList filterPhrases(String query) {
        ArrayList filteredList = new ArrayList();
        ArrayList entriesList = null;

        // Narrowing reuses the last result only when onQueryChanged set loading and that result is
        // non-empty; otherwise it copies allPhrases. Both are copies, so the clears below never
        // touch the shared fields.
        if (loading && filteredPhrases != null && !filteredPhrases.isEmpty())
            entriesList = new ArrayList<WordItem>(filteredPhrases);
        else if (allPhrases != null && !allPhrases.isEmpty())
            entriesList = new ArrayList<WordItem>(allPhrases);

        // If both sources are empty or null, the method returns an empty list without reading any
        // selection.
        if (entriesList != null && !entriesList.isEmpty()) {
            if (hasSelections()) {
                ArrayList tempList = new ArrayList<>();

                // Known filter: value 0 keeps items whose id is not in knownIds, and 1 keeps those
                // that are. Any other value adds nothing, so the list becomes empty.
                if (hasKnownSelection()) {
                    ArrayList<Integer> l = getSelectionList(2);
                    int id = l.get(0);

                    // With no knownIds, value 1 empties the list and value 0 keeps everything.
                    if (knownIds != null) {
                        for (WordItem item : (ArrayList<WordItem>) entriesList) {
                            if (id == 0) {
                                if (!knownIds.contains(item.getItemId()))
                                    tempList.add(item);
                            } else if (id == 1 && knownIds.contains(item.getItemId())) {
                                tempList.add(item);
                            }
                        }

                        // The step pattern used by every filter below: clear the current list,
                        // take a copy of the survivors, and empty the scratch list for the next
                        // filter.
                        entriesList.clear();
                        entriesList = new ArrayList<>(tempList);
                        tempList.clear();
                    } else {
                        if (id == 1)
                            entriesList.clear();
                    }
                }

                // Progress filter: an item passes only if progressMap has an entry for its id and
                // that value is selected. With a null progressMap every item is dropped.
                if (hasSelection(3)) {
                    ArrayList<Integer> l = getSelectionList(3);

                    for (WordItem item : (ArrayList<WordItem>) entriesList)
                        if (progressMap != null && progressMap.containsKey(item.getItemId()))
                            if (l.contains(progressMap.get(item.getItemId())))
                                tempList.add(item);

                    entriesList.clear();
                    entriesList = new ArrayList<>(tempList);
                    tempList.clear();
                }

                // Stage filter keeps items whose stage is among the selected values.
                if (hasSelection(4)) {
                    ArrayList<Integer> l = getSelectionList(4);

                    for (WordItem item : (ArrayList<WordItem>) entriesList)
                        if (l.contains(item.getStage()))
                            tempList.add(item);

                    entriesList.clear();
                    entriesList = new ArrayList<>(tempList);
                    tempList.clear();
                }

                // Section filter keeps items whose section is among the selected values.
                if (hasSelection(5)) {
                    ArrayList<Integer> l = getSelectionList(5);

                    for (WordItem item : (ArrayList<WordItem>) entriesList)
                        if (l.contains(item.getSection()))
                            tempList.add(item);

                    entriesList.clear();
                    entriesList = new ArrayList<>(tempList);
                    tempList.clear();
                }

                // Group-key filter keeps items whose group key is among the selected values.
                if (hasSelection(6)) {
                    ArrayList<Integer> l = getSelectionList(6);

                    for (WordItem item : (ArrayList<WordItem>) entriesList)
                        if (l.contains(item.getGroupKey()))
                            tempList.add(item);

                    entriesList.clear();
                    entriesList = new ArrayList<>(tempList);
                    tempList.clear();
                }

                // Topic filter uses only the first selected id; -1 or an empty selection leaves
                // the list unchanged.
                if (hasSelection(8)) {
                    ArrayList<Integer> l = getSelectionList(8);
                    int topicId = -1;

                    if (l != null && l.size() > 0)
                        topicId = l.get(0);

                    if (topicId != -1) {
                        for (WordItem item : (ArrayList<WordItem>) entriesList)
                            if (item.getTopicId() == topicId)
                                tempList.add(item);

                        entriesList.clear();
                        entriesList = new ArrayList<>(tempList);
                        tempList.clear();
                    }
                }

                // Category filter uses only the first selected value and maps it to a fixed set of
                // item categories.
                if (hasSelection(9)) {
                    ArrayList<Integer> catList = new ArrayList<>(getSelectionList(9));

                    // For example, value 1 keeps items with category 3, 4, 5 or 7, and value 2
                    // keeps 1, 2, 6 or 8. Any other value leaves catList empty and skips the
                    // filter.
                    if (catList.size() > 0 && catList.get(0) != -1) {
                        int categoryId = catList.get(0);
                        catList.clear();

                        // Each category choice stands for a fixed set of item categories
                        switch (categoryId) {
                            case 1:
                                catList.add(3);
                                catList.add(4);
                                catList.add(5);
                                catList.add(7);
                                break;
                            case 2:
                                catList.add(1);
                                catList.add(2);
                                catList.add(6);
                                catList.add(8);
                                break;
                        }

                        if (!catList.isEmpty()) {
                            for (WordItem item : (ArrayList<WordItem>) entriesList)
                                if (catList.contains(item.getCategory()))
                                    tempList.add(item);

                            entriesList.clear();
                            entriesList = new ArrayList<>(tempList);
                            tempList.clear();
                        }
                    }
                }
            }

            // With a query, matching items are collected and sorted by relevance. Without one,
            // every remaining item is kept in an order set by filterValue.
            if (query != null && !query.isEmpty()) {
                // Search mode 1 in the course settings makes matchesQuery ignore spaces.
                boolean ignoreSpaces = AppPreferences.getSettingsForCurrentCourse(activity).getSearchMode() == 1;

                if (entriesList.size() > 0) {
                    // Stop words are stripped from the query once here, not once per item.
                    String cleanedQuery = withoutStopWords(query);

                    for (WordItem item : (ArrayList<WordItem>) entriesList) {
                        if (item.matchesQuery(cleanedQuery, ignoreSpaces, narrowing, stopWords, stopPatterns))
                            filteredList.add(item);
                    }
                }

                Collections.sort(filteredList, relevanceComparator);
            } else {
                if (entriesList.size() > 0) {
                    filteredList.addAll(entriesList);
                    // Without a query the narrowing base is dropped, so the next search starts
                    // from allPhrases.
                    filteredPhrases = null;
                }

                // filterValue 0 sorts by second text, 1 by first text. Any other value keeps the
                // database order, which loadAllPhrases sorts case-insensitively by the
                // translation.
                switch (filterValue) {
                    case 0:
                        Collections.sort(filteredList, translationComparator);
                        break;
                    case 1:
                        Collections.sort(filteredList, nameComparator);
                        break;
                }
            }
        }

        return filteredList;
    }

    /**
     * When search is enabled, calls resetFilterView if the adapter holds at least one item and no
     * more than the remote limit minus getItemCount(); otherwise calls hideEmptyView.
     */
    public final void checkAdLimit() {
        if (searchEnabled) {
            // The remote limits are read on first use and cached in boundsConfig for later calls.
            if (boundsConfig == null)
                boundsConfig = new RemoteConfigReader().getFavoriteLimits(activity);

            if (adapter != null && adapter.getItemCount() > 0 && adapter.getItemCount() <= boundsConfig.timeLimitMs - getItemCount())
                resetFilterView();
            else
                hideEmptyView();
        }
    }

    /**
     * After a configuration change, rebinds the adapter and returns to the item that was first
     * visible.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (recyclerView != null && adapter != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            if (layoutManager != null) {
                // The position is captured now, before the layout changes, and restored in the
                // delayed runnable.
                final int firstVisible = layoutManager.findFirstVisibleItemPosition();

                // Posting with a 1 ms delay runs the rebind after the current message, outside
                // this callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Setting the same adapter again makes the list rebind its views.
                        recyclerViewOf(PhraseSearchFragment.this).setAdapter(adapterOf(PhraseSearchFragment.this));
                        maybeShowAd(PhraseSearchFragment.this);
                        recyclerViewOf(PhraseSearchFragment.this).scrollToPosition(firstVisible);
                    }
                }, 1);
            }
        }
    }

    /**
     * Reads every searchable phrase for the current language pair into new WordItems. Normalised
     * ASCII texts are filled for search and display texts with stop signs made spaces. Returns an
     * empty list when the query yields no rows.
     */
    public ArrayList loadAllPhrases(Context mContext) {
        int languageIdTranslation = AppUtils.getStoredLanguageId(mContext);
        int languageId = AppUtils.getLanguageId(mContext);
        // These stop-sign strings are used as regular expressions in replaceAll below, one per
        // language.
        String specialCharString = AppUtils.getMiddleSignsAsString(mContext, languageIdTranslation);
        String specialCharStringOriginal = AppUtils.getMiddleSignsAsString(mContext, languageId);

        ArrayList filledValuesList = new ArrayList<WordItem>();

        LearningDatabase lDb = PhrasesDatabase.getInstance(mContext);

        // When the course and stored language ids are equal, one attached database supplies both
        // text and phoneme; otherwise two are attached and joined.
        if (languageIdTranslation == languageId) {
            // The attached database name is built from the language id; id 5, for example, gives
            // "Phrases_5".
            String phraseDataRef = "Phrases_" + languageIdTranslation;

            lDb.attachDatabase(mContext, phraseDataRef);

            String tTableName = phraseDataRef + ".PhraseTranslations";

            // Keeps phrases from groups whose level is at most the smaller of the course and
            // translation levels, not listed in ExcludeID for this language, and with
            // SearchVisible = 1. Rows are sorted case-insensitively by translation.
            String queryString = "Select q.PresentationID, q.PhraseID, q.TranslationPhraseID, q.AudioID, q.ImageID, " +
                    " x.LanguageTranslation, x.Phoneme , z.ManWoman, z.Informal, x.Transliteration, t.LevelID, t.TopicID, t.SubtopicID" +
                    " from " + tTableName + " x " +
                    "inner Join Phrases z on (z.PhraseID = q.TranslationPhraseID) " +
                    "inner join Presentations q on (x.PhraseID = q.TranslationPhraseID) " +
                    "inner join GroupRelations w on (w.PresentationID = q.PresentationID ) " +
                    "inner join Groups t on (t.GroupID = w.GroupID) " +
                    "and x.PhraseID in (Select TranslationPhraseID from Presentations where PresentationID in " +
                    "( Select PresentationID from GroupRelations where GroupID in " +
                    "(Select GroupID from Groups where LevelID <= " + Math.min(AppUtils.getCourseLevel(mContext, 3, languageIdTranslation), AppUtils.getTranslationLevel(mContext, 3, languageIdTranslation)) + ")) " +
                    "and PhraseID not in (Select ItemID from ExcludeID where LanguageID = " + languageIdTranslation + ") " +
                    "and SearchVisible = 1) order by x.LanguageTranslation COLLATE NOCASE asc";

            Cursor cursor = lDb.query(queryString);

            // A null cursor or zero rows leaves the list empty; a non-null cursor is closed in
            // either case.
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // Column indexes are looked up once by name before the row loop.
                    int idxFavoriteID = cursor.getColumnIndex("PresentationID"),
                            idxPhraseID = cursor.getColumnIndex("PhraseID"),
                            idxTranslationPhraseID = cursor.getColumnIndex("TranslationPhraseID"),
                            idxAudioID = cursor.getColumnIndex("AudioID"),
                            idxImageID = cursor.getColumnIndex("ImageID"),
                            idxTranslation = cursor.getColumnIndex("LanguageTranslation"),
                            idxPhoneme = cursor.getColumnIndex("Phoneme"),
                            idxManWoman = cursor.getColumnIndex("ManWoman"),
                            idxInformal = cursor.getColumnIndex("Informal"),
                            idxTransliteration = cursor.getColumnIndex("Transliteration"),
                            idxRoundID = cursor.getColumnIndex("LevelID"),
                            idxTopicID = cursor.getColumnIndex("TopicID"),
                            idxSubtopicID = cursor.getColumnIndex("SubtopicID");

                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        WordItem item = new WordItem();
                        item.setPresentationId(cursor.getInt(idxFavoriteID));
                        item.setPhraseId(cursor.getInt(idxPhraseID));
                        item.setTranslationPhraseId(cursor.getInt(idxTranslationPhraseID));
                        item.setAudioId(cursor.getInt(idxAudioID));
                        item.setImageId(cursor.getInt(idxImageID));

                        // The raw translation becomes the primary text, which the relevance sort
                        // and the normalised search copy use.
                        String translation = cursor.getString(idxTranslation);
                        String translationOrigin = translation;
                        item.setPrimaryText(translation);
                        // NFD splits accented letters into base and mark, and the mark is then
                        // removed. So "é" becomes "e", while a letter with no ASCII base is
                        // dropped entirely.
                        item.setNormalizedPrimary(Normalizer.normalize(translation, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));

                        item.setLevelId(cursor.getInt(idxRoundID));
                        item.setTopicId(cursor.getInt(idxTopicID));
                        item.setSubtopicId(cursor.getInt(idxSubtopicID));

                        // Only the display text has stop signs turned into spaces, with space runs
                        // collapsed. For example "a-b" with "-" as a sign becomes "a b".
                        if (specialCharString != null)
                            translation = translationOrigin.replaceAll(specialCharString, " ").replaceAll(" +", " ");

                        item.setDisplayText(translation);
                        item.setPhoneme(cursor.getString(idxPhoneme));
                        item.setManWoman(cursor.getInt(idxManWoman));
                        item.setInformal(cursor.getInt(idxInformal));

                        String altr = cursor.getString(idxTransliteration);

                        // Transliteration and its normalised form are set only for non-empty
                        // values; otherwise the item keeps its defaults.
                        if (altr != null && !altr.isEmpty()) {
                            item.setTransliteration(altr);
                            item.setNormalizedTransliteration(Normalizer.normalize(altr, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));
                        }

                        filledValuesList.add(item);
                        cursor.moveToNext();
                    }
                }

                cursor.close();
            }

        } else {
            String phraseDataRef = "Phrases_" + languageIdTranslation;
            String phraseRef = "Phrases_" + languageId;
            // Column aliases carry the language id, for example "Translation_5", so the two
            // translation columns can be told apart by name in the cursor.
            String translationField = "Translation_" + languageIdTranslation;
            String translationFieldOriginal = "Translation_" + languageId;
            String phonemeField = "Phoneme_" + languageIdTranslation;

            // Both language databases are attached so the query can join their PhraseTranslations
            // tables.
            lDb.attachDatabase(mContext, phraseDataRef);
            lDb.attachDatabase(mContext, phraseRef);

            String tTableName = phraseDataRef + ".PhraseTranslations";
            String tTableNameOriginal = phraseRef + ".PhraseTranslations";

            // Same filters as the single-language query, except that the exclusion list covers
            // either language and x and y are joined on PhraseID. Only phrases present in both
            // languages are returned.
            String queryString = "Select q.PresentationID, q.PhraseID, q.TranslationPhraseID, q.AudioID, q.ImageID, " +
                    " x.LanguageTranslation as " + translationField +
                    ", y.LanguageTranslation as " + translationFieldOriginal +
                    ", x.Phoneme as " + phonemeField +
                    " , z.ManWoman, z.Informal, x.Transliteration, t.LevelID, t.TopicID, t.SubtopicID" +
                    " from " + tTableName + " x " +
                    "inner Join " + tTableNameOriginal + " y on (x.PhraseID = y.PhraseID) " +
                    "inner Join Phrases z on (z.PhraseID = q.TranslationPhraseID) " +
                    "inner join Presentations q on (x.PhraseID = q.TranslationPhraseID) " +
                    "inner join GroupRelations w on (w.PresentationID = q.PresentationID ) " +
                    "inner join Groups t on (t.GroupID = w.GroupID) " +
                    "and x.PhraseID in (Select TranslationPhraseID from Presentations where PresentationID in " +
                    "( Select PresentationID from GroupRelations where GroupID in " +
                    "(Select GroupID from Groups where LevelID <= " + Math.min(AppUtils.getCourseLevel(mContext, 3, languageIdTranslation), AppUtils.getTranslationLevel(mContext, 3, languageId)) + ")) " +
                    "and PhraseID not in (Select ItemID from ExcludeID where LanguageID = " + languageIdTranslation + " or LanguageID = " + languageId + ") " +
                    "and SearchVisible = 1) order by " + translationField + " COLLATE NOCASE asc";

            Cursor cursor = lDb.query(queryString);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    int idxFavoriteID = cursor.getColumnIndex("PresentationID"),
                            idxPhraseID = cursor.getColumnIndex("PhraseID"),
                            idxTranslationPhraseID = cursor.getColumnIndex("TranslationPhraseID"),
                            idxAudioID = cursor.getColumnIndex("AudioID"),
                            idxImageID = cursor.getColumnIndex("ImageID"),
                            idxTranslation = cursor.getColumnIndex(translationField),
                            idxOriginalTranslation = cursor.getColumnIndex(translationFieldOriginal),
                            idxPhoneme = cursor.getColumnIndex(phonemeField),
                            idxManWoman = cursor.getColumnIndex("ManWoman"),
                            idxInformal = cursor.getColumnIndex("Informal"),
                            idxTransliteration = cursor.getColumnIndex("Transliteration"),
                            idxRoundID = cursor.getColumnIndex("LevelID"),
                            idxTopicID = cursor.getColumnIndex("TopicID"),
                            idxSubtopicID = cursor.getColumnIndex("SubtopicID");

                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        WordItem item = new WordItem();
                        item.setPresentationId(cursor.getInt(idxFavoriteID));
                        item.setPhraseId(cursor.getInt(idxPhraseID));
                        item.setTranslationPhraseId(cursor.getInt(idxTranslationPhraseID));
                        item.setAudioId(cursor.getInt(idxAudioID));
                        item.setImageId(cursor.getInt(idxImageID));

                        String translation = cursor.getString(idxTranslation);
                        String translationOrigin = translation;
                        item.setPrimaryText(translation);
                        item.setNormalizedPrimary(Normalizer.normalize(translation, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));

                        item.setLevelId(cursor.getInt(idxRoundID));
                        item.setTopicId(cursor.getInt(idxTopicID));
                        item.setSubtopicId(cursor.getInt(idxSubtopicID));

                        if (specialCharString != null)
                            translation = translationOrigin.replaceAll(specialCharString, " ").replaceAll(" +", " ");

                        item.setDisplayText(translation);

                        // The other language's text becomes the secondary text, with its own
                        // normalised copy and its own display text.
                        String translationOriginal = cursor.getString(idxOriginalTranslation);

                        item.setSecondaryText(translationOriginal);
                        item.setNormalizedSecondary(Normalizer.normalize(translationOriginal, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));

                        // Uses the stop signs of the course language, not those of the stored
                        // language used for the primary text.
                        if (specialCharStringOriginal != null)
                            translationOriginal = translationOriginal.replaceAll(specialCharStringOriginal, " ").replaceAll(" +", " ");

                        item.setSecondaryDisplay(translationOriginal);

                        item.setPhoneme(cursor.getString(idxPhoneme));
                        item.setManWoman(cursor.getInt(idxManWoman));
                        item.setInformal(cursor.getInt(idxInformal));

                        String altr = cursor.getString(idxTransliteration);

                        if (altr != null && !altr.isEmpty()) {
                            item.setTransliteration(altr);
                            item.setNormalizedTransliteration(Normalizer.normalize(altr, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));
                        }

                        filledValuesList.add(item);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }

        return filledValuesList;
    }

    /**
     * Applies every active selection filter except excludeType. A chip of that type can then count
     * its own matches against the other filters only, with the query already applied.
     */
    public final ArrayList getPhrasesExcluding(int excludeType) {
        ArrayList filteredList = new ArrayList();

        // Starts from every phrase matching the query text, so only the query applies before these
        // filters.
        ArrayList entriesList = new ArrayList<WordItem>(phrasesMatchingQuery(searchQuery));

        ArrayList tempList;

        if (hasSelections()) {
            tempList = new ArrayList<>();

            // For example, with excludeType 2 the known filter is skipped, and each known chip
            // counts within the progress, stage, section, group, topic and category selections.
            if (hasKnownSelection() && excludeType != 2) {
                ArrayList<Integer> l = getSelectionList(2);
                int id = l.get(0);

                if (knownIds != null) {
                    for (WordItem item : (ArrayList<WordItem>) entriesList) {
                        if (id == 0) {
                            if (!knownIds.contains(item.getItemId()))
                                tempList.add(item);
                        } else if (id == 1 && knownIds.contains(item.getItemId())) {
                            tempList.add(item);
                        }
                    }

                    entriesList.clear();
                    entriesList = new ArrayList<>(tempList);
                    tempList.clear();
                } else {
                    if (id == 1)
                        entriesList.clear();
                }
            }

            if (hasSelection(3) && excludeType != 3) {
                ArrayList<Integer> l = getSelectionList(3);

                for (WordItem item : (ArrayList<WordItem>) entriesList)
                    if (progressMap != null && progressMap.containsKey(item.getItemId()))
                        if (l.contains(progressMap.get(item.getItemId())))
                            tempList.add(item);

                entriesList.clear();
                entriesList = new ArrayList<>(tempList);
                tempList.clear();
            }

            if (hasSelection(4) && excludeType != 4) {
                ArrayList<Integer> l = getSelectionList(4);

                for (WordItem item : (ArrayList<WordItem>) entriesList)
                    if (l.contains(item.getStage()))
                        tempList.add(item);

                entriesList.clear();
                entriesList = new ArrayList<>(tempList);
                tempList.clear();
            }

            if (hasSelection(5) && excludeType != 5) {
                ArrayList<Integer> l = getSelectionList(5);

                for (WordItem item : (ArrayList<WordItem>) entriesList)
                    if (l.contains(item.getSection()))
                        tempList.add(item);

                entriesList.clear();
                entriesList = new ArrayList<>(tempList);
                tempList.clear();
            }

            if (hasSelection(6) && excludeType != 6) {
                ArrayList<Integer> l = getSelectionList(6);

                for (WordItem item : (ArrayList<WordItem>) entriesList)
                    if (l.contains(item.getGroupKey()))
                        tempList.add(item);

                entriesList.clear();
                entriesList = new ArrayList<>(tempList);
                tempList.clear();
            }

            if (hasSelection(8) && excludeType != 8) {
                ArrayList<Integer> l = getSelectionList(8);
                int topicId = -1;

                if (l != null && l.size() > 0)
                    topicId = l.get(0);

                if (topicId != -1) {
                    for (WordItem item : (ArrayList<WordItem>) entriesList)
                        if (item.getTopicId() == topicId)
                            tempList.add(item);

                    entriesList.clear();
                    entriesList = new ArrayList<>(tempList);
                    tempList.clear();
                }
            }

            if (hasSelection(9) && excludeType != 9) {
                ArrayList<Integer> catList = new ArrayList<>(getSelectionList(9));

                if (catList.size() > 0 && catList.get(0) != -1) {
                    int categoryId = catList.get(0);
                    catList.clear();

                    switch (categoryId) {
                        case 1:
                            catList.add(3);
                            catList.add(4);
                            catList.add(5);
                            catList.add(7);
                            break;
                        case 2:
                            catList.add(1);
                            catList.add(2);
                            catList.add(6);
                            catList.add(8);
                            break;
                    }

                    if (!catList.isEmpty()) {
                        for (WordItem item : (ArrayList<WordItem>) entriesList)
                            if (catList.contains(item.getCategory()))
                                tempList.add(item);

                        entriesList.clear();
                        entriesList = new ArrayList<>(tempList);
                        tempList.clear();
                    }
                }
            }
        }

        // filteredPhrases is cleared whenever this produces items, so the next list search starts
        // from allPhrases.
        if (entriesList.size() > 0) {
            filteredList.addAll(entriesList);
            filteredPhrases = null;
        }

        return filteredList;
    }

    /**
     * Applies the query and the known, progress, stage, topic and category filters; section and
     * group-key selections are not applied here.
     */
    public final ArrayList getAllFilteredPhrases() {
        ArrayList filteredList = new ArrayList();

        // Always starts from the full query match, regardless of the loading flag.
        ArrayList entriesList = new ArrayList<WordItem>(phrasesMatchingQuery(searchQuery));

        ArrayList tempList;

        if (hasSelections()) {
            tempList = new ArrayList<>();

            if (hasKnownSelection()) {
                ArrayList<Integer> l = getSelectionList(2);
                int id = l.get(0);

                if (knownIds != null) {
                    for (WordItem item : (ArrayList<WordItem>) entriesList) {
                        if (id == 0) {
                            if (!knownIds.contains(item.getItemId()))
                                tempList.add(item);
                        } else if (id == 1 && knownIds.contains(item.getItemId())) {
                            tempList.add(item);
                        }
                    }

                    entriesList.clear();
                    entriesList = new ArrayList<>(tempList);
                    tempList.clear();
                } else {
                    if (id == 1)
                        entriesList.clear();
                }
            }

            if (hasSelection(3)) {
                ArrayList<Integer> l = getSelectionList(3);

                for (WordItem item : (ArrayList<WordItem>) entriesList)
                    if (progressMap != null && progressMap.containsKey(item.getItemId()))
                        if (l.contains(progressMap.get(item.getItemId())))
                            tempList.add(item);

                entriesList.clear();
                entriesList = new ArrayList<>(tempList);
                tempList.clear();
            }

            if (hasSelection(4)) {
                ArrayList<Integer> l = getSelectionList(4);

                for (WordItem item : (ArrayList<WordItem>) entriesList)
                    if (l.contains(item.getStage()))
                        tempList.add(item);

                entriesList.clear();
                entriesList = new ArrayList<>(tempList);
                tempList.clear();
            }

            if (hasSelection(8)) {
                ArrayList<Integer> l = getSelectionList(8);
                int topicId = -1;

                if (l != null && l.size() > 0)
                    topicId = l.get(0);

                if (topicId != -1) {
                    for (WordItem item : (ArrayList<WordItem>) entriesList)
                        if (item.getTopicId() == topicId)
                            tempList.add(item);

                    entriesList.clear();
                    entriesList = new ArrayList<>(tempList);
                    tempList.clear();
                }
            }

            if (hasSelection(9)) {
                ArrayList<Integer> catList = new ArrayList<>(getSelectionList(9));

                if (catList.size() > 0 && catList.get(0) != -1) {
                    int categoryId = catList.get(0);
                    catList.clear();

                    switch (categoryId) {
                        case 1:
                            catList.add(3);
                            catList.add(4);
                            catList.add(5);
                            catList.add(7);
                            break;
                        case 2:
                            catList.add(1);
                            catList.add(2);
                            catList.add(6);
                            catList.add(8);
                            break;
                    }

                    if (!catList.isEmpty()) {
                        for (WordItem item : (ArrayList<WordItem>) entriesList)
                            if (catList.contains(item.getCategory()))
                                tempList.add(item);

                        entriesList.clear();
                        entriesList = new ArrayList<>(tempList);
                        tempList.clear();
                    }
                }
            }
        }

        // As in getPhrasesExcluding, a non-empty result also clears the narrowing base.
        if (entriesList.size() > 0) {
            filteredList.addAll(entriesList);
            filteredPhrases = null;
        }

        return filteredList;
    }

    /**
     * Returns a new list of phrases matching the query, unsorted. It is empty when allPhrases is
     * null and holds all phrases when the query is null or empty.
     */
    private ArrayList phrasesMatchingQuery(String query) {
        ArrayList result = new ArrayList<WordItem>();

        if (allPhrases == null)
            return result;

        if (query == null || query.isEmpty()) {
            result.addAll(allPhrases);
            return result;
        }

        // Uses the same search mode and stop-word handling as filterPhrases, so chip counts agree
        // with the list.
        boolean ignoreSpaces = AppPreferences.getSettingsForCurrentCourse(activity).getSearchMode() == 1;
        String cleanedQuery = withoutStopWords(query);

        for (WordItem item : (ArrayList<WordItem>) allPhrases)
            if (item.matchesQuery(cleanedQuery, ignoreSpaces, narrowing, stopWords, stopPatterns))
                result.add(item);

        return result;
    }

    /** The query with each stop word and stop pattern made a space, and runs of spaces made one. */
    private String withoutStopWords(String query) {
        String cleanedQuery = query;

        // Entries are applied as regular expressions in replaceAll, not as literal text.
        for (String item : (ArrayList<String>) stopWords)
            cleanedQuery = cleanedQuery.replaceAll(item, " ");

        for (String item : (ArrayList<String>) stopPatterns)
            cleanedQuery = cleanedQuery.replaceAll(item, " ");

        // Collapsing space runs turns "a  b" into "a b", so the removed signs leave single spaces.
        return cleanedQuery.replaceAll(" +", " ");
    }

    /**
     * Hides and stops the loading animation when present, and posts NavigationEvent 103 in either
     * case.
     */
    public final void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.INVISIBLE);
            loadingView.cancelAnimation();
        }

        org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(103));
    }

    public final void showLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.playAnimation();
        }
    }

    /**
     * Builds the labelled chips for a TopicSummary, each with its title followed by its matching
     * count. The results are wrapped in a TopicEntries for group 3.
     */
    public final TopicEntries buildResultGroup(TopicSummary summary) {
        ArrayList<FilterChipEntry> filterList = new ArrayList<>();
        int currentType = -1;
        ArrayList filteredEntries = new ArrayList<WordItem>();

        // The selected sections decide below which section chips are counted against the list
        // without section filtering.
        ArrayList<Integer> levelSelections = null;
        if (hasSelection(5))
            levelSelections = getSelectionList(5);

        for (int i = 0; i < summary.getItems().size(); i++) {
            // The base list is recomputed only when the chip type changes. Items of one type must
            // therefore be adjacent to share work: types 2, 2, 3, 3, 3 cost two calls, while 2, 3,
            // 2 cost three.
            if (currentType != summary.getItems().get(i).getType()) {
                currentType = summary.getItems().get(i).getType();
                filteredEntries = getPhrasesExcluding(currentType);
            }

            // A section chip whose value is not selected is counted against getAllFilteredPhrases,
            // which does not apply section or group-key selections.
            if (summary.getItems().get(i).getType() == 5 &&
                    levelSelections != null && !levelSelections.contains(summary.getItems().get(i).getValue())) {
                ArrayList temp = getAllFilteredPhrases();

                filterList.add(applyGroupFilter(summary.getItems().get(i), temp));
            } else
                filterList.add(applyGroupFilter(summary.getItems().get(i), filteredEntries));
        }

        return new TopicEntries(3, filterList);
    }

    /**
     * Counts the entries matching one chip's type and value, and returns a new chip with the label
     * "title (count)". With 12 matches the label reads "Known (12)" for a chip titled "Known".
     */
    public final FilterChipEntry applyGroupFilter(FilterChipEntry item, ArrayList entriesList) {
        // Works on a copy, so the caller's list is not changed.
        ArrayList tempList = new ArrayList<WordItem>(entriesList);
        ArrayList matching = new ArrayList<WordItem>();

        switch (item.getType()) {
            // Known chip: the same 0/1 rule as the known selection filter, applied to the chip's
            // single value.
            case 2:
                int id = item.getValue();

                if (knownIds != null) {

                    for (WordItem entry : (ArrayList<WordItem>) tempList) {
                        if (id == 0) {
                            if (!knownIds.contains(entry.getItemId()))
                                matching.add(entry);
                        } else if (id == 1 && knownIds.contains(entry.getItemId())) {
                            matching.add(entry);
                        }
                    }
                    tempList.clear();
                    tempList = new ArrayList<>(matching);
                    matching.clear();
                } else {
                    if (id == 1)
                        tempList.clear();
                }

                break;
            // Progress chip: an item counts only if progressMap holds an entry for its id equal to
            // this value.
            case 3:
                int progressId = item.getValue();

                for (WordItem entry : (ArrayList<WordItem>) tempList)
                    if (progressMap != null && progressMap.containsKey(entry.getItemId()))
                        if (progressId == (Integer) progressMap.get(entry.getItemId()))
                            matching.add(entry);

                tempList.clear();
                tempList = new ArrayList<>(matching);
                matching.clear();

                break;

            case 4:
                int level = item.getValue();

                for (WordItem entry : (ArrayList<WordItem>) tempList)
                    if (level == entry.getStage())
                        matching.add(entry);

                tempList.clear();
                tempList = new ArrayList<>(matching);
                matching.clear();
                break;

            case 6:
                int groupId = item.getValue();

                for (WordItem entry : (ArrayList<WordItem>) tempList)
                    if (groupId == entry.getGroupKey())
                        matching.add(entry);

                tempList.clear();
                tempList = new ArrayList<>(matching);
                matching.clear();
                break;

            case 5:
                int section = item.getValue();

                for (WordItem entry : (ArrayList<WordItem>) tempList)
                    if (section == entry.getSection())
                        matching.add(entry);

                tempList.clear();
                tempList = new ArrayList<>(matching);
                matching.clear();
                break;

            // A topic chip with value -1 counts all entries.
            case 8:
                int topicId = item.getValue();

                if (topicId != -1) {
                    for (WordItem entry : (ArrayList<WordItem>) tempList)
                        if (entry.getTopicId() == topicId)
                            matching.add(entry);

                    tempList.clear();
                    tempList = new ArrayList<>(matching);
                    matching.clear();
                }

                break;

            // Category chip: value 1 counts categories 3, 4, 5 and 7, value 2 counts 1, 2, 6 and
            // 8, and any other value counts all entries.
            case 9:
                ArrayList<Integer> catList = new ArrayList<>();
                int categoryId = item.getValue();

                switch (categoryId) {
                    case 1:
                        catList.add(3);
                        catList.add(4);
                        catList.add(5);
                        catList.add(7);
                        break;
                    case 2:
                        catList.add(1);
                        catList.add(2);
                        catList.add(6);
                        catList.add(8);
                        break;
                }

                if (!catList.isEmpty()) {
                    for (WordItem entry : (ArrayList<WordItem>) tempList)
                            if (catList.contains(entry.getCategory()))
                                matching.add(entry);

                    tempList.clear();
                    tempList = new ArrayList<>(matching);
                    matching.clear();
                }

                break;
        }

        // Chip types not handled above, such as 7, count the whole input list.
        String label = item.getTitle() + " (" + tempList.size() + ")";

        return new FilterChipEntry(item.getType(), item.getValue(), label);
    }

    /**
     * Starts the given smooth scroller toward the position; with a null layout manager it does
     * nothing.
     */
    public static void smoothScrollTo(LinearLayoutManager managerF, RecyclerView.SmoothScroller smoothScrollerA, int position) {
        if (managerF != null) {
            smoothScrollerA.setTargetPosition(position);
            managerF.startSmoothScroll(smoothScrollerA);
        }
    }

    /**
     * Filters the list for the current query off the fragment and publishes the result. A weak
     * reference keeps a removed fragment from being held.
     */
    public static class LoadPhrasesTask extends AsyncTaskRunner<Void, ArrayList> {
        public final WeakReference fragmentRef;

        public LoadPhrasesTask(PhraseSearchFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public ArrayList doInBackground(Void... params) {
            return queryPhrases(params);
        }

        @Override
        public void onPostExecute(ArrayList result) {
           applyResults(result);
        }

        /**
         * Returns null when the fragment is gone or being removed, which applyResults then
         * ignores.
         */
        public ArrayList queryPhrases(Void... params) {
            if (fragmentRef.get() == null || ((PhraseSearchFragment)fragmentRef.get()).isRemoving())
                return null;

            // Reads searchQuery when the work runs, so the newest query is used even if it changed
            // after the task was created.
            return loadFilteredPhrases((PhraseSearchFragment) fragmentRef.get(), ((PhraseSearchFragment) fragmentRef.get()).searchQuery);
        }

        /**
         * Posts the result count, stores the result as the narrowing base, and refreshes the
         * adapter and the list.
         */
        public void applyResults(ArrayList result) {
            super.onPostExecute(result);

            // Exceptions from these UI updates are caught and dropped, so a failure leaves the
            // previous list on screen.
            try {
                // No update happens for a gone or removing fragment or a null result.
                if (fragmentRef.get() == null || ((PhraseSearchFragment)fragmentRef.get()).isRemoving() || result == null)
                    return;

                // The count is posted with the fragment's filterId before the list itself changes.
                org.greenrobot.eventbus.EventBus.getDefault().post(new ResultCountEvent(((PhraseSearchFragment) fragmentRef.get()).filterId, result.size()));

                // Storing the result lets the next narrowing query start from it.
                setFilteredList((PhraseSearchFragment) fragmentRef.get(), result);
                // Passes the query and visibility to the adapter along with the items.
                adapterOf((PhraseSearchFragment) fragmentRef.get()).updateItems(result, ((PhraseSearchFragment) fragmentRef.get()).searchQuery, isMenuVisible((PhraseSearchFragment)fragmentRef.get()));
                recyclerViewOf((PhraseSearchFragment) fragmentRef.get()).setAdapter(adapterOf((PhraseSearchFragment) fragmentRef.get()));
                maybeShowAd((PhraseSearchFragment)fragmentRef.get());
            } catch (Exception ignored) {}
        }
    }

    /**
     * Computes chip counts for one TopicSummary through buildResultGroup and posts the
     * TopicEntries on the EventBus while the fragment is still attached.
     */
    public static class FilterResultTask extends AsyncTaskRunner<TopicSummary, TopicEntries> {
        public final WeakReference fragmentRef;

        public FilterResultTask(PhraseSearchFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public TopicEntries doInBackground(TopicSummary... params) {
            return computeGroup(params);
        }

        @Override
        public void onPostExecute(TopicEntries result) {
            deliverGroup(result);
        }

        /**
         * Uses only the first summary passed; returns null when the fragment is gone or being
         * removed.
         */
        public TopicEntries computeGroup(TopicSummary... params) {
            if (fragmentRef.get() == null || ((PhraseSearchFragment)fragmentRef.get()).isRemoving())
                return null;

            return buildGroupFromTask((PhraseSearchFragment)fragmentRef.get(), params[0]);
        }

        /**
         * Posts nothing when the fragment has gone or is being removed.
         */
        public void deliverGroup(TopicEntries result) {
            super.onPostExecute(result);

            if (fragmentRef.get() == null || ((PhraseSearchFragment)fragmentRef.get()).isRemoving())
                return;

            org.greenrobot.eventbus.EventBus.getDefault().post(result);
        }
    }
}
