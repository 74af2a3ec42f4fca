/*
 * Base fragment for a searchable, filterable list of words or phrases; subclasses supply
 * refreshItems, onQueryChanged, onSelectionChanged and onDataEvent. This class wires the shared
 * search field, tracks filter selections in selectionMap and loads the user's learning progress.
 * Filter changes arrive as EventBus events while the fragment is started. startLoadTask runs two
 * tasks in sequence: LoadWordsTask fills progressMap with a status per item id, then its
 * onPostExecute starts LoadKnownWordsTask, which fills knownIds, sets selectedType and posts
 * NavigationEvent 99. Filter panels are separate fragments tagged "filter_fragment_" plus their
 * type.
 */
package app.search;

import achievements.AsyncTaskRunner;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.database.UserDataDbHelper;

import app.model3.EditSlot;

import app.progress.ProgressSyncTask;
import app.progress.SubscriptionManager;
import stats.WordProgress;

import app.resources.AnimRes;
import app.resources.ResourceIds2;
import app.resources.ViewIds;

import app.search.model.FilterChangeEvent;
import app.search.model.TopicSummary;

import com.norvotix.activities.BaseAuthActivity;

import com.norvotix.utils.AppUtils;

import events2.NavigationEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.greenrobot.eventbus.ThreadMode;

public abstract class WordListFragment extends Fragment {
    private EditText searchField;
    private LoadWordsTask loadTask;
    private LoadKnownWordsTask knownTask;
    protected String searchQuery;
    protected int itemType = 0;
    protected boolean loading = false;
    /**
     * Maps item id to progress status and is built by LoadWordsTask. It is null before the first
     * load finishes and when the course has no progress rows.
     */
    protected Hashtable<Integer, Integer> progressMap;
    /**
     * Sort index handed to the filter panel, set by action 5 events.
     */
    protected int filterValue = 0;
    /**
     * Only events whose filter type equals this value change selectionMap, and onDestroyView
     * removes the panel tagged with it.
     */
    protected int filterId;
    protected int selectedType = 0;
    protected boolean includeKnown = false;
    /**
     * Maps a selection index to an ArrayList of ints. A list whose first element is -1 is kept but
     * not counted by countSelected. It is set to null in onDestroy.
     */
    protected Hashtable selectionMap;
    public ArrayList filterItems;
    protected CheckBox checkBox;
    protected TextView emptyText;
    protected LinearLayout emptyView;
    /**
     * Size of filterItems, or 0 when that list is null or empty.
     */
    protected int itemCount = 0;
    protected boolean searchEnabled;
    /**
     * Ids marked known for the course, filled on a background thread. It stays null when no row
     * matches.
     */
    public Set knownIds;
    boolean isPending;
    /**
     * Watcher currently attached to searchField, kept so setupSearch and onDestroy can detach it.
     */
    TextWatcher searchWatcher;

    /**
     * Dispatches on the event action: 1 stores a loaded item list, 2 removes one index, 3 clears
     * all, 4 sets includeKnown without refreshing, and 5 sets filterValue and refreshes. Other
     * actions are ignored. Delivery happens on the main thread only while the fragment is
     * registered, between onStart and onStop.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FilterChangeEvent event) {
        if (event != null) {
            switch (event.getAction()) {
                case 1:
                    onFilterLoaded(event.getFilterType(), event.getValue(), event.getItems());
                    break;
                case 2:
                    onItemRemoved(event.getFilterType(), event.getValue());
                    break;
                case 3:
                    onFilterCleared(event.getFilterType());
                    break;
                case 4:
                    includeKnown = event.getValue() == 1;
                    break;
                case 5:
                    filterValue = event.getValue();
                    onSelectionChanged();
                    break;
            }
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationEvent event) {
        // Code 100 closes the filter panels of types 2 and 3, whatever filterId is.
        if (event != null && event.getCode() == 100) {
            removeFilterFragment(2);
            removeFilterFragment(3);
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TopicSummary event) {
        if (event != null) {
            onDataEvent(event);
        }
    }

    /**
     * Ignores events for other filter types. Otherwise it replaces the list at index, creating the
     * map on first use, then triggers onSelectionChanged.
     */
    private void onFilterLoaded(int type, int index, ArrayList value) {
        if (filterId == type) {
            if (selectionMap == null) {
                selectionMap = new Hashtable<Integer, ArrayList>();
            } else {
                selectionMap.remove(index);
            }
            selectionMap.put(index, value);
            loading = false;
            onSelectionChanged();
        }
    }

    /**
     * Does nothing when detached or when no view has focus, since the window token comes from the
     * focused view.
     */
    protected void hideKeyboard() {
        if (getActivity() != null) {
            View viewFocus = getActivity().getCurrentFocus();
            if (viewFocus != null) {
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(viewFocus.getWindowToken(), 0);
            }
        }
    }

    /**
     * Counts indices whose list is non-empty and does not start with -1, then adjusts for known
     * items. For example, entries {2:[-1], 5:[7], 6:[3]} count 2; with includeKnown false, 1 is
     * taken off for index 5, giving 1; with includeKnown true, 1 is added for index 6, giving 3.
     * When type differs from filterId it returns 0 without refreshing; otherwise it also calls
     * refreshItems.
     */
    public int countSelected(int type) {
        int count = 0;
        if (filterId == type) {
            if (selectionMap != null && selectionMap.size() > 0) {
                Iterator iterator = selectionMap.keySet().iterator();
                while (iterator != null && iterator.hasNext()) {
                    int k = (int) iterator.next();
                    ArrayList items = (ArrayList) selectionMap.get(k);
                    if (items != null && items.size() > 0 && (int) items.get(0) != -1) {
                        count++;
                    }
                }
            }

            if (hasSelection(5) && !includeKnown) {
                count--;
            }
            if (includeKnown && hasSelection(6)) {
                count++;
            }
            refreshItems();
        }
        return count;
    }

    /**
     * Needs selectionMap to be non-null, and returns null when type has no entry.
     */
    protected ArrayList getSelectionList(int type) {
        return ((ArrayList) selectionMap.get(type));
    }

    protected boolean isSelectedType(int type) {
        return selectedType == type;
    }

    public int getItemCount() {
        return itemCount;
    }

    /**
     * Looks up the search screen fragment by the tag "fav_search_frag". It returns null when the
     * activity or that fragment is absent, and setupSearch then leaves the search unwired.
     */
    private EditText findSearchField() {
        EditText editText = null;
        if (getActivity() != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            SearchMainFragment searchFragment = (SearchMainFragment) fm.findFragmentByTag("fav_search_frag");
            if (searchFragment != null) {
                editText = ((SearchMainFragment)searchFragment).getSearchEditText();
            }
        }
        return editText;
    }

    protected String getSearchQuery() {
        return searchQuery;
    }

    public void hideEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    abstract void refreshItems();

    /**
     * Runs from both onViewCreated and onResume; each call replaces the text watcher and editor
     * listener on the shared search field.
     */
    private void setupSearch() {
        if (getActivity() == null) {
            return;
        }

        // Detaches the previous watcher first, because this runs on every resume and would
        // otherwise add one more watcher to the same field each time.
        if (searchField != null && searchWatcher != null) {
            searchField.removeTextChangedListener(searchWatcher);
            searchWatcher = null;
        }
        searchField = findSearchField();
        boolean isSubscribed;
        int languageId = AppUtils.getStoredLanguageId(getContext());
        // Search is wired when the course has an active subscription or searchEnabled is set.
        // Otherwise the hint is blanked and no watcher is added.
        isSubscribed = SubscriptionManager.getInstance(getContext()).isActiveForCourse(languageId);

        if (searchField != null) {
            if (isSubscribed || searchEnabled) {
                searchField.setFocusable(true);
                searchField.setFocusableInTouchMode(true);
                searchWatcher = new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (searchField != null) {
                            String query = searchField.getText().toString();
                            // before 0 with count above 1 means several characters were inserted
                            // at once, as in a paste. Only then is the whole field text trimmed,
                            // so spaces typed one at a time are kept.
                            if (before == 0 && count > 1) {
                                query = query.trim();
                            }
                            onQueryChanged(query);
                        }
                    }

                    public void afterTextChanged(Editable s) {

                    }
                };
                searchField.addTextChangedListener(searchWatcher);
                // Editor actions on the field are routed to onSearchAction through this reference.
                WordListFragment fragment = this;
                searchField.setOnEditorActionListener((v, actionId, event) -> fragment.onSearchAction(v, actionId, event));

                int courseId = AppUtils.getStoredLanguageId(getActivity());
                int userLanguageId = AppUtils.getLanguageId(getActivity());
                String courseName = AppUtils.getLanguageTitle(getActivity(), courseId);
                // When the course and user languages differ, the hint names both; otherwise it
                // names only the course.
                if (courseId != userLanguageId) {
                    String userName = AppUtils.getLanguageTitle(getActivity(), userLanguageId);
                    searchField.setHint(getResources().getString(ResourceIds2.search_course_editText_translated_hint,
                            courseName, userName));
                } else {
                    searchField.setHint(getResources().getString(ResourceIds2.search_course_editText_hint, courseName));
                }
            } else {
                searchField.setHint("");
            }
        }
    }

    /**
     * True only when the map exists and holds a non-empty list at type, even if that list starts
     * with -1.
     */
    boolean hasSelection(int type) {
        return selectionMap != null && selectionMap.containsKey(type) && ((ArrayList) selectionMap.get(type)).size() > 0;
    }

    /**
     * Key 2 counts only when its first element is not -1. This reads selectionMap directly, so the
     * map must exist.
     */
    boolean hasKnownSelection() {
        if (selectionMap.containsKey(2)) {
            ArrayList knownItems = (ArrayList) selectionMap.get(2);
            if (knownItems != null && knownItems.size() > 0 && (int) knownItems.get(0) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles only IME_ACTION_DONE: it hides the keyboard, posts EditSlot 16, logs the query when
     * the activity is a BaseAuthActivity, and consumes the action. Other actions, or a missing
     * activity, return false.
     */
    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (getActivity() != null) {
                hideKeyboard();
                EditSlot searchEvent = new EditSlot(16);
                org.greenrobot.eventbus.EventBus.getDefault().post(searchEvent);
                if (getActivity() instanceof BaseAuthActivity) {
                    ((BaseAuthActivity) getActivity()).logSearch(searchField.getText().toString());
                }
                return true;
            }
        }
        return false;
    }

    protected abstract void onQueryChanged(String query);
    protected abstract void onSelectionChanged();
    protected abstract void onDataEvent(TopicSummary summary);

    /**
     * Clears every index, not just one, and only for the matching filter type.
     */
    protected void onFilterCleared(int type) {
        if (filterId == type) {
            if (selectionMap != null) {
                selectionMap.clear();
            }
            loading = false;
            onSelectionChanged();
        }
    }

    /**
     * Unlike onFilterLoaded and onFilterCleared, this does not call onSelectionChanged.
     */
    private void onItemRemoved(int type, int index) {
        if (filterId == type) {
            if (selectionMap != null) {
                selectionMap.remove(index);
            }
            loading = false;
        }
    }

    /**
     * Removes the panel tagged for type, if one exists. commitAllowingStateLoss lets this run
     * after state has been saved, as it may be from onDestroyView.
     */
    protected void removeFilterFragment(int type) {
        if (getActivity() != null) {
            String tag = "filter_fragment_" + type;
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            SearchFilterFragment existing = (SearchFilterFragment)fragmentManager.findFragmentByTag(tag);
            if (existing != null) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(existing).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Must be set before setupSearch runs, on view creation or resume, to enable search without a
     * subscription. It is also passed to newly created filter panels.
     */
    public void setSearchEnabled(boolean enabled) {
        this.searchEnabled = enabled;
    }

    public void setFilterItems(ArrayList items) {
        this.filterItems = items;
        if (filterItems != null && filterItems.size() > 0) {
            itemCount = filterItems.size();
        } else {
            itemCount = 0;
        }
    }

    protected void setSearchQuery(String query) {
        this.searchQuery = query;
    }

    protected boolean hasSelections() {
        return selectionMap != null && selectionMap.size() > 0;
    }

    /**
     * Reuses an existing panel by syncing its sort index and showing it. Otherwise it creates one
     * with type, itemType and searchEnabled and adds it to filter_container under the tag that
     * removeFilterFragment looks up. Both paths use the filter enter and exit animations.
     */
    public void showFilterFragment(int type) {
        if (getActivity() != null) {
            String tag = "filter_fragment_" + type;
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            SearchFilterFragment existing = (SearchFilterFragment)fragmentManager.findFragmentByTag(tag);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(AnimRes.filter_enter, AnimRes.filter_exit);
            if (existing != null) {
                existing.onSortChanged(filterValue);
                fragmentTransaction.show(existing).commitAllowingStateLoss();
            } else {
                SearchFilterFragment fragment = SearchFilterFragment.newInstance(type, itemType, searchEnabled);
                fragment.setSelectedSpinnerIndex(filterValue);
                fragmentTransaction.add(ViewIds.filter_container, fragment, tag).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Shows the empty view with the empty-filter text and unchecks the checkbox. Each view is
     * skipped when it has not been assigned.
     */
    void resetFilterView() {
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
        }
        if (checkBox != null) {
            checkBox.setChecked(false);
        }
        if (emptyText != null) {
            emptyText.setText(this.getString(ResourceIds2.empty_filter_text));
        }
    }

    /**
     * Any earlier task is disposed before a new one replaces it in loadTask. The same pattern is
     * used for knownTask.
     */
    protected void startLoadTask(int category) {
        if (loadTask != null) {
            loadTask.dispose();
            loadTask = null;
        }
        loadTask = new LoadWordsTask(this, category);
        loadTask.execute();
    }

    protected void startKnownTask(int category) {
        if (knownTask != null) {
            knownTask.dispose();
            knownTask = null;
        }
        knownTask = new LoadKnownWordsTask(this, category);
        knownTask.execute();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupSearch();
    }

    @Override
    public void onResume() {
        super.onResume();
        setupSearch();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The guard matters because EventBus throws when the same subscriber registers twice.
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    /**
     * Detaches both search listeners from the field owned by the search screen fragment and
     * disposes both tasks. selectionMap becomes null, so getSelectionList and hasKnownSelection
     * need it re-created before use.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (searchField != null) {
            searchField.removeTextChangedListener(searchWatcher);
            searchField.setOnEditorActionListener(null);
            searchWatcher = null;
            searchField = null;
        }
        if (loadTask != null) {
            loadTask.dispose();
        }
        if (knownTask != null) {
            knownTask.dispose();
        }
        selectionMap = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Passes filterId as the panel type, so only the panel for this fragment's filter type is
        // removed.
        removeFilterFragment(filterId);
    }

    /**
     * Holds the fragment weakly and rechecks it before each step, skipping work once it is
     * collected or being removed. It clears progressMap before running. In the background it reads
     * distinct progress ids for the course from progressWords when the category is 2, or from
     * progressPhrases otherwise, then maps each id to a status.
     */
    protected static class LoadWordsTask extends AsyncTaskRunner<Void, Void> {
        private final WeakReference fragmentRef;
        private final int itemType;

        public LoadWordsTask(WordListFragment fragment, int category) {
            fragmentRef = new WeakReference(fragment);
            itemType = category;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (fragmentRef.get() != null && !((WordListFragment) fragmentRef.get()).isRemoving()) {
                if (((WordListFragment) fragmentRef.get()).progressMap != null) {
                    ((WordListFragment) fragmentRef.get()).progressMap.clear();
                    ((WordListFragment) fragmentRef.get()).progressMap = null;
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (fragmentRef.get() != null && !((WordListFragment) fragmentRef.get()).isRemoving()) {
                int courseId = AppUtils.getStoredLanguageId(((WordListFragment) fragmentRef.get()).getContext());
                ArrayList progressIds = new ArrayList();
                String tableName = ((itemType == 2) ? "progressWords" : "progressPhrases");
                String sql = "Select distinct p_WP_ID from " + tableName + " where languageID = " + courseId;
                UserDataDbHelper userDb = UserDataDbHelper.getUserInstance(((WordListFragment) fragmentRef.get()).getContext());
                Cursor cursor = userDb.query(sql);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            progressIds.add(cursor.getInt(0));
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
                // With no progress rows, progressMap stays null after onPreExecute cleared it.
                if (!progressIds.isEmpty()) {
                    ((WordListFragment) fragmentRef.get()).progressMap = new Hashtable();
                    ProgressSyncTask progressSyncTask = new ProgressSyncTask(((WordListFragment) fragmentRef.get()).getContext(), courseId);
                    ArrayList list = progressSyncTask.calculateCompletionList(progressIds, itemType);
                    if (!list.isEmpty()) {
                        Iterator<WordProgress> iterator = list.iterator();

                        while (iterator != null && iterator.hasNext()) {
                            WordProgress progress = iterator.next();
                            // Status 1 means completion under 1.0. A completed item maps by level:
                            // 0 and 5 give 2, levels 1 to 4 give 3 to 6, and any other level gives
                            // 0. For example, completion 1.0 at level 3 gives 5.
                            int status = 1;
                            if (!(progress.getCompletion() < 1.0F)) {
                                switch (progress.getLevel()) {
                                    case 0:
                                        status = 2;
                                        break;
                                    case 1:
                                        status = 3;
                                        break;
                                    case 2:
                                        status = 4;
                                        break;
                                    case 3:
                                        status = 5;
                                        break;
                                    case 4:
                                        status = 6;
                                        break;
                                    case 5:
                                        status = 2;
                                        break;
                                    default:
                                        status = 0;
                                        break;
                                }
                            }
                            // Rechecked for each item, since the fragment can be removed while
                            // this loop runs off the main thread.
                            if (fragmentRef.get() != null && !((WordListFragment) fragmentRef.get()).isRemoving()) {
                                if (((WordListFragment) fragmentRef.get()).progressMap != null) {
                                    ((WordListFragment) fragmentRef.get()).progressMap.put(progress.getWordId(), status);
                                }
                            }
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Starts the known-ids load only after the progress load has finished, chaining the
            // two tasks.
            if (fragmentRef.get() != null && !((WordListFragment) fragmentRef.get()).isRemoving()) {
                ((WordListFragment) fragmentRef.get()).startKnownTask(itemType);
            }
        }
    }

    /**
     * Uses the same weak-reference checks. It reads ids flagged isKnow = 1 for the course from the
     * same table choice into knownIds, which stays null when none match.
     */
    protected static class LoadKnownWordsTask extends AsyncTaskRunner<Void, Void> {
        private final WeakReference fragmentRef;
        private final int itemType;

        public LoadKnownWordsTask(WordListFragment fragment, int category) {
            fragmentRef = new WeakReference(fragment);
            itemType = category;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (fragmentRef.get() != null && !((WordListFragment) fragmentRef.get()).isRemoving()) {
                if (((WordListFragment) fragmentRef.get()).knownIds != null) {
                    ((WordListFragment) fragmentRef.get()).knownIds.clear();
                    ((WordListFragment) fragmentRef.get()).knownIds = null;
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (fragmentRef.get() != null && !((WordListFragment) fragmentRef.get()).isRemoving()) {
                int courseId = AppUtils.getStoredLanguageId(((WordListFragment) fragmentRef.get()).getContext());
                String tableName = ((itemType == 2) ? "progressWords" : "progressPhrases");
                String sql = "Select Distinct p_WP_ID from " + tableName + " where languageID = " + courseId + " and isKnow = 1";
                UserDataDbHelper userDataDbHelper = UserDataDbHelper.getUserInstance(((WordListFragment) fragmentRef.get()).getContext());
                Cursor cursor = userDataDbHelper.query(sql);
                if (cursor != null) {
                    // The set is wrapped as synchronized because it is filled here on a background
                    // thread and read by the fragment.
                    if (cursor.getCount() > 0) {
                        ((WordListFragment) fragmentRef.get()).knownIds = Collections.synchronizedSet(new HashSet<Integer>());
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            ((WordListFragment) fragmentRef.get()).knownIds.add(cursor.getInt(0));
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }

            }

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Records the loaded category and posts NavigationEvent 99 once both tasks of the
            // chain have run.
            if (fragmentRef.get() != null && !((WordListFragment) fragmentRef.get()).isRemoving()) {
                ((WordListFragment) fragmentRef.get()).selectedType = itemType;

                org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(99));
            }
        }
    }
}
