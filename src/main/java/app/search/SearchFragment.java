/*
 * Loads the learner's word list from the attached language databases on a worker thread, filters
 * it by the selected chip types and the typed query, and shows the result in a RecyclerView
 * through SearchAdapter. onViewCreated starts a performance trace, reads the query patterns,
 * builds views and comparators in initSearch, then maybeLoadWords runs queryWords off the main
 * thread and hands the list to onWordsLoaded on the UI thread. Each query or selection change
 * replaces the running WordLoaderTask, which calls searchWords and stores its output in
 * pendingWords. A later query that extends the previous one searches that smaller list. Chip
 * counts come from SearchTask via buildSearchResult, and results and scroll states go out as
 * EventBus events.
 */
package app.search;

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
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.firebase.perf.metrics.Trace;

import app.R;
import app.database.LearningDatabase;
import app.database.WordsDbHelper;
import app.games.model.GameSettings;
import app.search.model.FilterChipEntry;
import app.search.model.ResultCountEvent;
import app.search.model.StepInfo;
import app.search.model.TopicEntries;
import app.search.model.TopicGroup;
import app.search.model.TopicSummary;

import com.google.firebase.perf.FirebasePerformance;

import events2.NavigationEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import search.SearchAdapter;

import words.WordItem;

import java.lang.ref.WeakReference;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.greenrobot.eventbus.ThreadMode;

public class SearchFragment extends WordListFragment {
    /**
     * Orders query matches through compareByRelevance. It is assigned in initSearch, so it is null
     * until that runs.
     */
    public Comparator<WordItem> relevanceComparator;
    /**
     * Every searchable word returned by queryWords. It is replaced from the worker thread in
     * loadWordsInBackground and sorted by native text in onWordsLoaded when no query is set.
     */
    public ArrayList<WordItem> allWords;
    /**
     * Regex patterns from getMiddleSigns for the getLanguageId language. searchWords replaces each
     * match in the query with a space.
     */
    public ArrayList<String> prefixPatterns;
    /**
     * Regex patterns from getMiddleSigns for the getStoredLanguageId language, applied to the
     * query after prefixPatterns.
     */
    public ArrayList<String> suffixPatterns;
    public Comparator<WordItem> learnTextComparator;
    public Comparator<WordItem> nativeTextComparator;
    /**
     * The last result list set by WordLoaderTask. When the inherited loading flag is true and this
     * list is non-empty, the filter methods start from it instead of allWords. They set it to null
     * whenever they produce a non-empty list.
     */
    public ArrayList<WordItem> pendingWords;
    public Activity hostActivity;
    /**
     * Set to true before the database query. While it stays true, maybeLoadWords returns without
     * starting another load.
     */
    public boolean isLoadingWords = false;
    /**
     * The chip-count task. onDataEvent cancels it and replaces it with a new one for each request
     * that matches filterId.
     */
    public SearchTask searchTask;
    /**
     * Mirrors setMenuVisibility and is set to true in onViewCreated. It decides whether words
     * load, whether query history is written and how the adapter shows items.
     */
    public boolean isVisibleToUser;
    /**
     * Started in onViewCreated and stopped in onWordsLoaded, so it spans view setup and the word
     * load.
     */
    public Trace searchTrace;

    public SearchAdapter wordsAdapter;
    public RecyclerView wordsRecycler;
    public LottieAnimationView loadingAnimation;
    /**
     * Read once from RemoteConfigReader on the first updateEmptyState call and kept afterwards.
     */
    public GameSettings limitConfig;
    public WordLoaderTask wordLoaderTask;
    /**
     * Held so attachScrollListener can remove the previous instance before adding a new one, which
     * keeps at most one of these listeners on the list.
     */
    private RecyclerView.OnScrollListener generalScrollListener;

    // Counts the words that match the given filter entry
    private FilterChipEntry applyFilter(FilterChipEntry filter, ArrayList<WordItem> words) {
        // Works on a copy, so the caller's list is never changed. Only the size of the narrowed
        // copy is used, and it ends up in the returned chip title.
        ArrayList<WordItem> filteredWords = new ArrayList<>(words);
        ArrayList<WordItem> result = new ArrayList<>();

        // Types map to word fields as follows: 7 compares getPosId, 6 getTopicId, 5 getLevelId, 4
        // getCategoryId, 3 the progressMap value and 2 membership in knownIds. Any other type
        // leaves the copy whole, so the count equals the input size.
        switch (filter.getType()) {
            case 7:
                int groupId = filter.getValue();
                for (WordItem item : filteredWords) {
                    if (groupId == item.getPosId()) {
                        result.add(item);
                    }
                }
                filteredWords.clear();
                filteredWords = new ArrayList<WordItem>(result);
                result.clear();
                break;
            case 6:
                groupId = filter.getValue();
                for (WordItem item : filteredWords) {
                    if (groupId == item.getTopicId()) {
                        result.add(item);
                    }
                }
                filteredWords.clear();
                filteredWords = new ArrayList<WordItem>(result);
                result.clear();
                break;
            case 5:
                groupId = filter.getValue();
                for (WordItem item : filteredWords) {
                    if (groupId == item.getLevelId()) {
                        result.add(item);
                    }
                }
                filteredWords.clear();
                filteredWords = new ArrayList<WordItem>(result);
                result.clear();
                break;
            case 4:
                groupId = filter.getValue();
                for (WordItem item : filteredWords) {
                    if (groupId == item.getCategoryId()) {
                        result.add(item);
                    }
                }
                filteredWords.clear();
                filteredWords = new ArrayList<WordItem>(result);
                result.clear();
                break;
            case 3:
                groupId = filter.getValue();
                for (WordItem item : filteredWords) {
                    // A word counts only if progressMap exists, holds its item id, and maps that
                    // id to the chip value. Words with no progress entry are left out.
                    if (progressMap != null && progressMap.containsKey(item.getItemId()) && groupId == progressMap.get(item.getItemId())) {
                        result.add(item);
                    }
                }
                filteredWords.clear();
                filteredWords = new ArrayList<WordItem>(result);
                result.clear();
                break;
            case 2:
                groupId = filter.getValue();
                // With knownIds present, value 0 keeps words not in the set and value 1 keeps
                // words in it. Any other value adds nothing, so the count becomes 0.
                if (knownIds != null) {
                    for (WordItem item : filteredWords) {
                        switch (groupId) {
                            default:
                                break;
                            case 0:
                                if (!knownIds.contains(item.getItemId())) {
                                    result.add(item);
                                }
                                break;
                            case 1:
                                if (knownIds.contains(item.getItemId())) {
                                    result.add(item);
                                }
                                break;
                        }
                    }
                    filteredWords.clear();
                    filteredWords = new ArrayList<WordItem>(result);
                    result.clear();
                } else {
                    // Without knownIds, no word is treated as known. Value 1 therefore empties the
                    // list, while value 0 or any other value keeps every word.
                    switch (groupId) {
                        case 0:
                            break;
                        case 1:
                            filteredWords.clear();
                            break;
                    }
                }
                break;
        }

        // For example, a chip titled "T" whose filter leaves 12 words becomes "T (12)". A new
        // entry is returned with the same type and value, so the request items stay unchanged.
        String title = filter.getTitle() + " (" + filteredWords.size() + ")";
        return new FilterChipEntry(filter.getType(), filter.getValue(), title);
    }

    // Builds the filter entries together with their result counts
    private TopicEntries buildSearchResult(TopicSummary request) {
        // Produces one chip per request item, in request order. Each chip's count is taken over
        // the words that the other active selections leave.
        ArrayList<FilterChipEntry> chips = new ArrayList<>();
        ArrayList<WordItem> filteredWords = new ArrayList<>();
        ArrayList<Integer> selectedLevels = null;
        // The value -1 forces the first item to compute its base list. After that,
        // getWordsExcluding runs again only when the item type changes. A run of items of one type
        // shares one list, while a type that appears again later gets its list recomputed.
        int order = -1;
        // filterWords applies only the type 2, 3, 4 and 7 selections, not levels (5) or topics
        // (6).
        ArrayList<WordItem> currentFilterWords = filterWords();

        // selectedLevels stays null unless some level is selected, and in that case the special
        // branch below never runs.
        if(hasSelection(5)) {
            selectedLevels = getSelectionList(5);
        }

        for (int i = 0; i < request.getItems().size(); i++) {
            if(order != request.getItems().get(i).getType()) {
                order = request.getItems().get(i).getType();
                // Example: a level and a topic are selected. Every type 6 chip is then counted
                // against words that pass the level selection and any other active selections,
                // while the topic selection itself is ignored. As a result, each chip shows what
                // choosing it alongside the rest would yield.
                filteredWords = getWordsExcluding(order);
            }

            // unselected entries of type 5 are counted against the words filtered by all active filters
            if(request.getItems().get(i).getType() == 5
                    && selectedLevels != null
                    && !selectedLevels.contains(request.getItems().get(i).getValue())) {
                // Example: levels 1 and 2 are selected. The chip for level 3 is then counted
                // against currentFilterWords, while the chips for levels 1 and 2 use the list from
                // getWordsExcluding(5).
                chips.add(applyFilter(request.getItems().get(i), currentFilterWords));
            } else {
                //filter with currently filtered words by selected filter options
                chips.add(applyFilter(request.getItems().get(i), filteredWords));
            }
        }

        // SearchTask.onPostExecute posts this result on EventBus when it is not null.
        return new TopicEntries(2, chips);
    }

    private void hideLoading() {
        if (loadingAnimation != null) {
            loadingAnimation.setVisibility(View.INVISIBLE);
            loadingAnimation.cancelAnimation();
        }
        // Posted even when loadingAnimation is null, so listeners hear that loading ended whenever
        // this method runs.
        EventBus.getDefault().post(new NavigationEvent(103));
    }

    /**
     * Wires the select-all checkbox and its caption. It does nothing unless searchEnabled is set.
     */
    private void initCheckbox(View view) {
        if (!searchEnabled) {
            return;
        }

        emptyView = view.findViewById(R.id.llBuySubscription);
        checkBox = view.findViewById(R.id.cbBuySub);
        emptyText = view.findViewById(R.id.tvBuySubscription);

        // A touch marks the next checked change as coming from the user. Returning false lets the
        // checkbox still handle the touch and toggle.
        checkBox.setOnTouchListener((v, event) -> {
            isPending = true;
            return false;
        });

        checkBox.setOnCheckedChangeListener((buttonView, checked) -> {
            // Only a user toggle selects or clears every item. When onSelectionChanged calls
            // setChecked, isPending is already false, so that call cannot trigger selectAll or
            // clearSelection again.
            if (isPending) {
                if (wordsAdapter != null) {
                    if (checked) {
                        wordsAdapter.selectAll();
                    } else {
                        wordsAdapter.clearSelection();
                    }
                }
                emptyText.setText(getString(checked ? R.string.StringLimit_SearchFreeText : R.string.StringLimit_SearchBuyFree));
            }
            // Reset after every change, so a later programmatic setChecked is not mistaken for a
            // tap.
            isPending = false;
        });
    }

    private void initSearch(View view) {
        initCheckbox(view);

        // The Lottie file is chosen by dark mode. showLoading and hideLoading skip the animation
        // when the view is missing.
        loadingAnimation = view.findViewById(R.id.animation_loading_data_search);

        if (loadingAnimation != null) {
            loadingAnimation.setAnimation(AppUtils.isDarkModeEnabled(getActivity()) ? "loading_data_general_dark.json" : "loading_data_general.json");
        }

        wordsRecycler = view.findViewById(R.id.list_fragment_search_results);
        final LinearLayoutManager wordsLayoutManager = new LinearLayoutManager(getActivity());
        wordsRecycler.setLayoutManager(wordsLayoutManager);

        // Must come after setLayoutManager, because attachScrollListener adds nothing while the
        // layout manager is null.
        attachScrollListener();

        if (getActivity() != null) {
            // The adapter is created only while the fragment has an activity. filterItems, when
            // present, carries an earlier selection into the new adapter.
            wordsAdapter = new SearchAdapter(getActivity(), searchEnabled);
            if (filterItems != null) {
                wordsAdapter.replaceSelection(filterItems);
            }
        }

        // These adapter callbacks keep the checkbox and its caption in line with the selection.
        // Tapping a row scrolls that row to the top.
        wordsAdapter.setSelectionListener(new search.SearchAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged(boolean allSelected) {
                // Clearing isPending before setChecked makes the checkbox listener only update the
                // flag, so this update does not loop back into selectAll or clearSelection.
                isPending = false;
                checkBox.setChecked(allSelected);
                emptyText.setText(getString(allSelected ? R.string.StringLimit_SearchFreeText : R.string.StringLimit_SearchBuyFree));
            }

            @Override
            public void onItemSelected(int position) {
                scrollToWordIndex(position);
            }
        });

        // relevanceComparator ranks query matches. learnTextComparator and nativeTextComparator
        // sort case-insensitively on the learn and native texts, for the empty-query orders and
        // the first display.
        relevanceComparator = (lhs, rhs) -> compareByRelevance(lhs, rhs);
        learnTextComparator = (lhs, rhs) -> lhs.getLearnText().compareToIgnoreCase(rhs.getLearnText());
        nativeTextComparator = (lhs, rhs) -> lhs.getNativeText().compareToIgnoreCase(rhs.getNativeText());
    }

    /**
     * Runs on the thread started by maybeLoadWords. The database query happens here, and the list
     * is then handed to the UI thread. If hostActivity is still null, it returns before setting
     * isLoadingWords, so a later call can load.
     */
    private void loadWordsInBackground() {
        if (hostActivity == null) {
            return;
        }

        isLoadingWords = true;

        allWords = queryWords(hostActivity);
        hostActivity.runOnUiThread(this::onWordsLoaded);
    }

    /**
     * Runs on the UI thread after the load. It returns early if the view or adapter went away in
     * the meantime, which means the loading animation stays visible and the trace is not stopped.
     */
    private void onWordsLoaded() {
        if (hostActivity == null || allWords == null || wordsAdapter == null || wordsRecycler == null) {
            return;
        }

        // The inherited itemType field is given the number of loaded words.
        itemType = allWords.size();

        // With no query yet, all words are shown sorted by native text. If a query was typed
        // during the load, the normal filtered search runs instead, and its result arrives later
        // through WordLoaderTask.
        if (searchQuery == null) {
            Collections.sort(allWords, nativeTextComparator);
            wordsAdapter.setItems(allWords, null, isVisibleToUser);
            wordsRecycler.setAdapter(wordsAdapter);
            updateEmptyState();
        } else {
            onSelectionChanged();
        }

        hideLoading();

        // Starts the inherited load task with 2, then stops the trace started in onViewCreated.
        startLoadTask(2);
        searchTrace.stop();
    }

    /**
     * Points the given scroller at index and starts it. A null layout manager makes this a no-op.
     * The same scroller object is reused by the delayed call in scrollToWordIndex.
     */
    private static void scrollToPosition(LinearLayoutManager lm, RecyclerView.SmoothScroller scroller, int index) {
        if (lm != null) {
            scroller.setTargetPosition(index);
            lm.startSmoothScroll(scroller);
        }
    }

    private void maybeLoadWords() {
        // A load needs the fragment to be visible or search to be enabled, and no load in
        // progress. For example, a hidden fragment with searchEnabled false starts nothing.
        if ((!isVisibleToUser && !searchEnabled) || isLoadingWords) {
            return;
        }

        showLoading();

        // A plain thread runs loadWordsInBackground, which posts its result back with
        // runOnUiThread.
        new Thread(this::loadWordsInBackground).start();
    }

    private void attachScrollListener() {
        // Replaces the previous listener rather than stacking a new one. scrollToWordIndex calls
        // this again after its one-shot listener finishes.
        if (wordsRecycler != null && (LinearLayoutManager) wordsRecycler.getLayoutManager() != null) {
            if (generalScrollListener != null) {
                wordsRecycler.removeOnScrollListener(generalScrollListener);
            }
            generalScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    // refreshItems runs each time the list starts settling or comes to rest, so
                    // the end-of-list StepInfo event follows the scroll position.
                    if ((newState == RecyclerView.SCROLL_STATE_SETTLING || newState == RecyclerView.SCROLL_STATE_IDLE) && wordsAdapter != null) {
                        refreshItems();
                    }
                }
            };
            wordsRecycler.addOnScrollListener(generalScrollListener);
        }
    }

    private void showLoading() {
        if (loadingAnimation != null) {
            loadingAnimation.setVisibility(View.VISIBLE);
            loadingAnimation.playAnimation();
        }
    }

    /**
     * Brings the selected row to the top of the list with a smooth scroll. Negative positions are
     * ignored.
     */
    private void scrollToWordIndex(int index) {
        if (index <= -1) {
            return;
        }

        hideKeyboard();

        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(hostActivity) {
            @Override
            public int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }

            @Override
            public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // The result is milliseconds per pixel. On a 440 dpi screen that gives 55 / 440 =
                // 0.125 ms per pixel, and on a 220 dpi screen it gives 0.25.
                return 55.0F / displayMetrics.densityDpi;
            }
        };

        if (wordsAdapter != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) wordsRecycler.getLayoutManager();
            // diff counts the rows from index to the end. For example, with 100 rows, index 50
            // gives 50 and scrolls at once, while index 95 gives 5 and takes the delayed path
            // below.
            int diff = wordsAdapter.getItemCount() - index;
            if (diff > 10) {
                scrollToPosition(layoutManager, smoothScroller, index);

                // If the row is already fully first right after the scroll starts, the list is
                // refreshed at once. Otherwise a one-shot listener waits for the idle state,
                // removes itself, refreshes, and re-adds the general listener.
                if (layoutManager != null && layoutManager.findFirstCompletelyVisibleItemPosition() == index) {
                    wordsAdapter.notifyDataSetChanged();
                } else {
                    wordsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);

                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                recyclerView.removeOnScrollListener(this);
                                wordsAdapter.notifyDataSetChanged();
                                attachScrollListener();
                            }
                        }
                    });
                }

            } else {
                wordsAdapter.notifyDataSetChanged();
                // The list is refreshed first, and the scroll is posted after a delay: 500 ms if
                // the row is expanded, otherwise 350 ms. The Handler is created on the calling
                // thread's looper.
                int duration = wordsAdapter.isItemExpanded(index) ? 500 : 350;

                new Handler().postDelayed(() -> scrollToPosition(layoutManager, smoothScroller, index), duration);
            }
        }
    }

    /**
     * Chooses between resetFilterView and hideEmptyView from the adapter size, and only when
     * searchEnabled is set.
     */
    private void updateEmptyState() {
        if (!searchEnabled) {
            return;
        }

        if (limitConfig == null) {
            RemoteConfigReader readerConfig = new RemoteConfigReader();
            limitConfig = readerConfig.getFavoriteLimits(hostActivity);
        }

        // For example, limitConfig.timeLimitMs of 50 and getItemCount() of 20 mean 1 to 30 rows
        // call resetFilterView. Zero rows, or 31 or more rows, call hideEmptyView.
        if (wordsAdapter != null && wordsAdapter.getItemCount() > 0 && wordsAdapter.getItemCount() <= (limitConfig.timeLimitMs - getItemCount())) {
            resetFilterView();
        } else {
            hideEmptyView();
        }
    }

    /**
     * Reads every search-visible word for the current language pair into WordItems, with display,
     * accent-stripped and search texts built per row. The stored language id and the app language
     * id each have a database attached under the alias "Words_" plus that id.
     */
    public ArrayList<WordItem> queryWords(Context context) {
        int courseId = AppUtils.getStoredLanguageId(context);
        int sourceId = AppUtils.getLanguageId(context);

        String courseSymbols = AppUtils.getMiddleSignsAsString(context, courseId);
        String sourceSymbols = AppUtils.getMiddleSignsAsString(context, sourceId);

        String courseAlias = "Words_" + courseId;
        String sourceAlias = "Words_" + sourceId;

        ArrayList<WordItem> result = new ArrayList<>();

        LearningDatabase db = WordsDbHelper.getWordsInstance(context);
        db.attachDatabase(context, courseAlias);
        db.attachDatabase(context, sourceAlias);

        // Rows from x supply the native columns and rows from y the learn columns, joined on
        // WordID. Words are capped at the lower of the two level values. For example, levels 4 and
        // 2 give LevelID <= 2. Excluded ids for either language are dropped. Because of the
        // GroupRelations join, a presentation in several groups yields one row, and so one
        // WordItem, per group.
        Cursor cur = db.query("Select z.PresentationID, z.WordID, z.TranslationWordID, z.AudioID, z.ImageID, x.PosID, x.GenderID as LearnGender, " +
                "y.GenderID as NativeGender, x.NumberID, " +
                "x.LanguageTranslation as NativeTranslation, y.LanguageTranslation as LearnTranslation, x.Phoneme, x.Prefix as NativePrefix, " +
                "y.Prefix as LearnPrefix, x.Suffix, x.Transliteration, q.LevelID, q.TopicID, q.SubtopicID from " +
                courseAlias + ".WordTranslations x inner join " + sourceAlias + ".WordTranslations y on x.WordID = y.WordID " +
                "inner join Presentations z on (x.WordID = z.TranslationWordID) " +
                "inner join GroupRelations w on (w.PresentationID = z.PresentationID ) " +
                "inner join Groups q on (q.GroupID = w.GroupID) and x.WordID in " +
                "(Select TranslationWordID from Presentations where PresentationID in " +
                "( Select PresentationID from GroupRelations where GroupID in " +
                "(Select GroupID from Groups where LevelID <= " + Math.min(AppUtils.getLearningLevel(context, 2, courseId), AppUtils.getTranslationLevel(context, 2, sourceId)) + ")) and " +
                "WordID not in (Select ItemID from ExcludeID where LanguageID = " + courseId + " or " + "LanguageID = " + sourceId + ") and " +
                "SearchVisible = 1) order by x.LanguageTranslation COLLATE NOCASE asc");
        // A null or empty cursor gives an empty list. Column indexes are looked up once, before
        // the row loop.
        if (cur != null) {
            int size = cur.getCount();
            if (size > 0) {
                int presentationIndex = cur.getColumnIndex("PresentationID");
                int wordIndex = cur.getColumnIndex("WordID");
                int translationIdIndex = cur.getColumnIndex("TranslationWordID");
                int audioIndex = cur.getColumnIndex("AudioID");
                int imageIndex = cur.getColumnIndex("ImageID");
                int posIndex = cur.getColumnIndex("PosID");
                int nativeGenderIndex = cur.getColumnIndex("NativeGender");
                int learnGenderIndex = cur.getColumnIndex("LearnGender");
                int numberIndex = cur.getColumnIndex("NumberID");
                int nativeTranslationIndex = cur.getColumnIndex("NativeTranslation");
                int learnTranslationIndex = cur.getColumnIndex("LearnTranslation");
                int nativePhonemeIndex = cur.getColumnIndex("Phoneme");
                int nativePrefixIndex = cur.getColumnIndex("NativePrefix");
                int learnPrefixIndex = cur.getColumnIndex("LearnPrefix");
                int suffixIndex = cur.getColumnIndex("Suffix");
                int transliterationIndex = cur.getColumnIndex("Transliteration");
                int levelIndex = cur.getColumnIndex("LevelID");
                int topicIndex = cur.getColumnIndex("TopicID");
                int subTopicIndex = cur.getColumnIndex("SubtopicID");
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    WordItem item = new WordItem();
                    item.setPresentationId(cur.getInt(presentationIndex));
                    item.setWordId(cur.getInt(wordIndex));
                    item.setTranslationWordId(cur.getInt(translationIdIndex));
                    item.setAudioId(cur.getInt(audioIndex));
                    item.setImageId(cur.getInt(imageIndex));
                    item.setPosId(cur.getInt(posIndex));
                    item.setLearnGenderId(cur.getInt(learnGenderIndex));
                    item.setNativeGenderId(cur.getInt(nativeGenderIndex));
                    item.setNumberId(cur.getInt(numberIndex));
                    item.setLevelId(cur.getInt(levelIndex));
                    item.setTopicId(cur.getInt(topicIndex));
                    item.setSubtopicId(cur.getInt(subTopicIndex));

                    // The '#' marks are removed from the prefix, and prefix, translation and
                    // suffix are joined. For example, prefix "#a " with translation "b" and suffix
                    // "c" gives "a bc".
                    String nativeTranslation = cur.getString(nativePrefixIndex).replace("#", "")
                            + cur.getString(nativeTranslationIndex) + cur.getString(suffixIndex);
                    item.setNativeTranslation(nativeTranslation);

                    // NFD splits accented letters into a base letter plus combining marks, and
                    // every non-ASCII character is then removed. For example, "café" becomes
                    // "cafe".
                    item.setNativeNormalized(Normalizer.normalize(nativeTranslation, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));

                    // Each match of the language's sign pattern becomes a space, and runs of
                    // spaces collapse to one. The result is the text that native-side search uses.
                    if (courseSymbols != null) {
                        nativeTranslation = nativeTranslation.replaceAll(courseSymbols, " ").replaceAll(" +", " ");
                    }
                    item.setNativeSearchText(nativeTranslation);

                    // Learn fields are filled only when the two languages differ. For a
                    // same-language pair they stay unset.
                    if (courseId != sourceId) {
                        String courseTranslation = cur.getString(learnPrefixIndex).replace("#", "") + cur.getString(learnTranslationIndex);
                        item.setLearnTranslation(courseTranslation);

                        item.setLearnNormalized(Normalizer.normalize(courseTranslation, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));

                        // Unlike the native side, the learn search text is set only when a sign
                        // pattern exists.
                        if (sourceSymbols != null) {
                            item.setLearnSearchText(courseTranslation.replaceAll(sourceSymbols, " ").replaceAll(" +", " "));
                        }
                    }

                    item.setPhoneme(cur.getString(nativePhonemeIndex));

                    // Transliteration and its accent-stripped form are stored only for non-empty
                    // values.
                    String transliteration = cur.getString(transliterationIndex);
                    if (transliteration != null && !transliteration.isEmpty()) {
                        item.setTransliteration(transliteration);

                        transliteration = Normalizer.normalize(transliteration, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
                        item.setTransliterationNormalized(transliteration);
                    }

                    result.add(item);
                    cur.moveToNext();
                }
            }
            cur.close();
        }
        return result;
    }

    private ArrayList<WordItem> filterWords() {
        ArrayList<WordItem> filteredWords = new ArrayList<>();
        // While a query is being extended, the previous result list is narrowed instead of every
        // word. Either way, the source is copied, so neither list is changed.
        ArrayList<WordItem> originalSource = (loading && pendingWords != null && pendingWords.size() > 0) ? pendingWords : allWords;
        ArrayList<WordItem> source = new ArrayList<>(originalSource);

        // Applies the type 2, 3, 4 and 7 selections in that order, each one narrowing the
        // survivors of the one before. It returns an empty list when nothing survives.
        if(hasSelections()) {
            ArrayList<Integer> selectedList;
            ArrayList<WordItem> tempResult = new ArrayList<>();
            if(hasKnownSelection()) {
                selectedList = getSelectionList(2);
                // Only the first selected value of type 2 is used. Value 0 keeps unknown words and
                // value 1 keeps known words.
                int knownType = selectedList.get(0);
                if(knownIds != null) {
                    for (WordItem item : source) {
                        switch(knownType) {
                            default:
                                break;
                            case 0:
                                if(!knownIds.contains(item.getItemId())) {
                                    tempResult.add(item);
                                }
                                break;
                            case 1:
                                if(knownIds.contains(item.getItemId())) {
                                    tempResult.add(item);
                                }
                                break;
                        }
                    }
                    source.clear();
                    source = new ArrayList<WordItem>(tempResult);
                    tempResult.clear();
                } else {
                    switch(knownType) {
                        case 0:
                            break;
                        case 1:
                            source.clear();
                            break;
                    }
                }
            }

            if(hasSelection(3)) {
                selectedList = getSelectionList(3);
                for (WordItem item : source) {
                    // A word is kept when its progress value is one of the selected values. Words
                    // with no progressMap entry are dropped.
                    if(progressMap != null && progressMap.containsKey(item.getItemId()) && selectedList.contains(progressMap.get(item.getItemId()))) {
                        tempResult.add(item);
                    }
                }
                source.clear();
                source = new ArrayList<WordItem>(tempResult);
                tempResult.clear();
            }

            if(hasSelection(4)) {
                selectedList = getSelectionList(4);
                for(WordItem item : source) {
                    if((selectedList.contains(item.getCategoryId()))) {
                        tempResult.add(item);
                    }
                }
                source.clear();
                source = new ArrayList<WordItem>(tempResult);
                tempResult.clear();
            }

            if(hasSelection(7)) {
                selectedList = getSelectionList(7);
                for(WordItem item : source) {
                    if(selectedList.contains(item.getPosId())) {
                        tempResult.add(item);
                    }
                }
                source.clear();
                source = new ArrayList<WordItem>(tempResult);
                tempResult.clear();
            }
        }

        // pendingWords is cleared only when something survives, so an empty result leaves the
        // previous list available for the next extended query.
        if(source.size() > 0) {
            filteredWords.addAll(source);
            pendingWords = null;
        }

        return filteredWords;
    }

    //Filter with all active filters except provided filter
    public final ArrayList<WordItem> getWordsExcluding(int filterType) {
        // Runs the same pipeline as searchWords over types 2 to 7 but skips filterType. For
        // example, getWordsExcluding(5) with a level and a topic selected applies only the topic
        // selection.
        ArrayList<WordItem> filteredList = new ArrayList<>();
        ArrayList<WordItem> originalSource = (loading && pendingWords != null && pendingWords.size() > 0) ? pendingWords : allWords;
        ArrayList<WordItem> source = new ArrayList<>(originalSource);

        if(hasSelections()) {
            ArrayList<Integer> selectedList;
            ArrayList<WordItem> tempResult = new ArrayList<>();
            // A type 2 selection is skipped when it is the excluded type. Otherwise only its first
            // value is used, as in filterWords.
            if(hasKnownSelection() && filterType != 2) {
                selectedList = getSelectionList(2);
                int knownType = selectedList.get(0);
                if(knownIds != null) {
                    for (WordItem item : source) {
                        switch(knownType) {
                            default:
                                break;
                            case 0:
                                if(!knownIds.contains(item.getItemId())) {
                                    tempResult.add(item);
                                }
                                break;
                            case 1:
                                if(knownIds.contains(item.getItemId())) {
                                    tempResult.add(item);
                                }
                                break;
                        }
                    }
                    source.clear();
                    source = new ArrayList<WordItem>(tempResult);
                    tempResult.clear();
                } else {
                    switch(knownType) {
                        case 0:
                            break;
                        case 1:
                            source.clear();
                            break;
                    }
                }
            }

            if(hasSelection(3) && filterType != 3) {
                selectedList = getSelectionList(3);
                for (WordItem item : source) {
                    if(progressMap != null && progressMap.containsKey(item.getItemId()) && selectedList.contains(progressMap.get(item.getItemId()))) {
                        tempResult.add(item);
                    }
                }
                source.clear();
                source = new ArrayList<WordItem>(tempResult);
                tempResult.clear();
            }

            if(hasSelection(4) && filterType != 4) {
                selectedList = getSelectionList(4);
                for(WordItem item : source) {
                    if((selectedList.contains(item.getCategoryId()))) {
                        tempResult.add(item);
                    }
                }
                source.clear();
                source = new ArrayList<WordItem>(tempResult);
                tempResult.clear();
            }

            // Levels and topics are filtered here, unlike in filterWords, unless they are the
            // excluded type.
            if (hasSelection(5) && filterType != 5) {
                selectedList = getSelectionList(5);
                for (WordItem item : source) {
                    if (selectedList.contains(item.getLevelId())) {
                        tempResult.add(item);
                    }
                }
                source.clear();
                source = new ArrayList<WordItem>(tempResult);
                tempResult.clear();
            }

            if (hasSelection(6) && filterType != 6) {
                selectedList = getSelectionList(6);
                for (WordItem item : source) {
                    if (selectedList.contains(item.getTopicId())) {
                        tempResult.add(item);
                    }
                }
                source.clear();
                source = new ArrayList<WordItem>(tempResult);
                tempResult.clear();
            }

            if(hasSelection(7) && filterType != 7) {
                selectedList = getSelectionList(7);
                for(WordItem item : source) {
                    if(selectedList.contains(item.getPosId())) {
                        tempResult.add(item);
                    }
                }
                source.clear();
                source = new ArrayList<WordItem>(tempResult);
                tempResult.clear();
            }
        }

        if(source.size() > 0) {
            filteredList.addAll(source);
            pendingWords = null;
        }
        return filteredList;
    }

    // Applies the active filters, then matches the query or sorts by the chosen order
    public final ArrayList<WordItem> searchWords(String query) {
        // The source is a copy of pendingWords while a query is being extended, otherwise a copy
        // of allWords. With neither list available, the result is an empty list.
        ArrayList<WordItem> matches = new ArrayList<>();
        ArrayList<WordItem> source = (loading && pendingWords != null && !pendingWords.isEmpty()) ? new ArrayList<WordItem>(pendingWords) :
                (allWords != null && !allWords.isEmpty()) ? new ArrayList<WordItem>(allWords) : null;

        if (source != null && !source.isEmpty()) {
            // Applies the type 2 to 7 selections in order, each on the survivors of the previous
            // step, before any text matching.
            if(hasSelections()) {
                ArrayList<Integer> selectedList;
                ArrayList<WordItem> tempResult = new ArrayList<>();
                if(hasKnownSelection()) {
                    selectedList = getSelectionList(2);
                    int knownType = selectedList.get(0);
                    if(knownIds != null) {
                        for (WordItem item : source) {
                            switch(knownType) {
                                default:
                                    break;
                                case 0:
                                    if(!knownIds.contains(item.getItemId())) {
                                        tempResult.add(item);
                                    }
                                    break;
                                case 1:
                                    if(knownIds.contains(item.getItemId())) {
                                        tempResult.add(item);
                                    }
                                    break;
                            }
                        }
                        source.clear();
                        source = new ArrayList<WordItem>(tempResult);
                        tempResult.clear();
                    } else {
                        switch(knownType) {
                            case 0:
                                break;
                            case 1:
                                source.clear();
                                break;
                        }
                    }
                }

                if(hasSelection(3)) {
                    selectedList = getSelectionList(3);
                    for (WordItem item : source) {
                        if(progressMap != null && progressMap.containsKey(item.getItemId()) && selectedList.contains(progressMap.get(item.getItemId()))) {
                            tempResult.add(item);
                        }
                    }
                    source.clear();
                    source = new ArrayList<WordItem>(tempResult);
                    tempResult.clear();
                }

                if(hasSelection(4)) {
                    selectedList = getSelectionList(4);
                    for(WordItem item : source) {
                        if((selectedList.contains(item.getCategoryId()))) {
                            tempResult.add(item);
                        }
                    }
                    source.clear();
                    source = new ArrayList<WordItem>(tempResult);
                    tempResult.clear();
                }

                if (hasSelection(5)) {
                    selectedList = getSelectionList(5);
                    for (WordItem item : source) {
                        if (selectedList.contains(item.getLevelId())) {
                            tempResult.add(item);
                        }
                    }
                    source.clear();
                    source = new ArrayList<WordItem>(tempResult);
                    tempResult.clear();
                }

                if (hasSelection(6)) {
                    selectedList = getSelectionList(6);
                    for (WordItem item : source) {
                        if (selectedList.contains(item.getTopicId())) {
                            tempResult.add(item);
                        }
                    }
                    source.clear();
                    source = new ArrayList<WordItem>(tempResult);
                    tempResult.clear();
                }

                if(hasSelection(7)) {
                    selectedList = getSelectionList(7);
                    for(WordItem item : source) {
                        if(selectedList.contains(item.getPosId())) {
                            tempResult.add(item);
                        }
                    }
                    source.clear();
                    source = new ArrayList<WordItem>(tempResult);
                    tempResult.clear();
                }
            }

            // With no query, the filtered words are sorted by filterValue: 0 sorts by native text,
            // 1 by learn text, and any other value keeps the source order.
            if (query == null || query.isEmpty()) {
                if(source.size() > 0) {
                    matches.addAll(source);
                    pendingWords = null;
                }

                switch (filterValue) {
                    case 0:
                        Collections.sort(matches, nativeTextComparator);
                        break;
                    case 1:
                        Collections.sort(matches, learnTextComparator);
                        break;
                }

            } else {
                // Search mode 1 in the current course's settings makes matching ignore accents.
                boolean ignoreAccents = AppPreferences.getSettingsForCurrentCourse(hostActivity).getSearchMode() == 1;
                if(source.size() > 0) {
                    // Every prefix and suffix pattern match in the query becomes a space, and
                    // repeated spaces collapse to one. For example, if a pattern matched "-",
                    // "x-y" would become "x y" before matching.
                    for (String prefix : prefixPatterns) {
                        query = query.replaceAll(prefix, " ");
                    }

                    for (String suffix : suffixPatterns) {
                        query = query.replaceAll(suffix, " ");
                    }

                    query = query.replaceAll(" +", " ");

                    for (WordItem word : source) {
                        if (word.matches(query, ignoreAccents)) {
                            matches.add(word);
                        }
                    }
                }
                // Matches are ranked by relevance. That ranking uses the field searchQuery, not
                // this cleaned query.
                Collections.sort(matches, relevanceComparator);
            }
        }
        return matches;
    }

    /**
     * Ranks shorter display texts first. Ties go to the text where searchQuery appears earlier,
     * and then to case-insensitive order. For example, with query "ca", "cat" comes before "cart"
     * because 3 is less than 4. With query "cat", "cats" comes before "scat" because index 0 is
     * less than 1, and a text without the query, at index -1, comes before both.
     */
    public final int compareByRelevance(WordItem o1, WordItem o2) {
        int length1 = o1.getDisplayText().length();
        int length2 = o2.getDisplayText().length();
        if (length1 < length2) return -1;
        if (length1 > length2) return 1;

        length1 = o1.getDisplayText().indexOf(searchQuery);
        length2 = o2.getDisplayText().indexOf(searchQuery);
        if (length1 > length2) return 1;
        if (length1 < length2) return -1;

        return o1.getDisplayText().compareToIgnoreCase(o2.getDisplayText());
    }

    public final void restoreScrollPosition(int position) {
        // Re-setting the adapter rebinds every row and refreshes the empty state. The list then
        // jumps to the saved position without animation.
        wordsRecycler.setAdapter(wordsAdapter);
        updateEmptyState();

        wordsRecycler.scrollToPosition(position);
    }

    @Override
    public void onDataEvent(TopicSummary request) {
        // Only requests for this fragment's filterId, set to 2 in onViewCreated, are handled. Any
        // running chip task is cancelled before a new one starts.
        if (request.getGroupId() == filterId) {
            if (searchTask != null) {
                searchTask.cancel();
            }

            searchTask = new SearchTask(this);
            searchTask.execute(request);
        }
    }

    @Override
    public void onSelectionChanged() {
        // Each call cancels the previous loader and starts a new one, so the newest query and
        // selection are searched.
        if (wordLoaderTask != null) {
            wordLoaderTask.cancel();
        }

        wordLoaderTask = new WordLoaderTask(this);
        wordLoaderTask.execute();
    }

    @Override
    public void onQueryChanged(String query) {
        // A non-empty query is trimmed before it is compared with the previous one.
        if(!query.isEmpty()) {
            query = query.trim();
        }

        // When the query gets shorter while the fragment is visible, the longer previous query is
        // saved to history. For example, going from "house" to "hous" saves "house".
        if (isVisibleToUser && searchQuery != null && searchQuery.length() > query.length()) {
            AppUtils.addEntryIfAbsent(hostActivity, 2, searchQuery, false);
        }

        // loading is true only when the new query strictly extends a non-empty previous one. For
        // example, "ho" to "hou" gives true, "ho" to "hx" gives false, and "" to "h" gives false.
        loading = searchQuery != null && searchQuery.length() > 0 && query.length() > 0 && searchQuery.length() < query.length() && query.startsWith(searchQuery);
        searchQuery = query;
        onSelectionChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        if (wordsRecycler != null && wordsAdapter != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) wordsRecycler.getLayoutManager();
            if (layoutManager != null) {
                // The first visible row is saved now, and restoreScrollPosition is posted 1 ms
                // later to rebind the adapter and jump back to that row.
                int position = layoutManager.findFirstVisibleItemPosition();
                new Handler().postDelayed(() -> restoreScrollPosition(position), 1);
            }
        }
    }

    /**
     * Posts the selected words as a TopicGroup with 2. A copy of the selection is sent, and
     * nothing is posted when the selection is empty.
     */
    public void publishSelectedWords() {
        if (wordsAdapter != null) {
            ArrayList<WordItem> items = new ArrayList<WordItem>(wordsAdapter.getSelectedItems());
            if (items.size() > 0) {
                EventBus.getDefault().post(new TopicGroup(2, items));
            }
        }
    }

    /**
     * Runs searchWords for the current query and applies the result to the list. It holds the
     * fragment through a WeakReference, so the task does not keep the fragment alive.
     */
    public static class WordLoaderTask extends AsyncTaskRunner<Void, ArrayList<WordItem>> {
        public final WeakReference<SearchFragment> taskOwner;

        public WordLoaderTask(SearchFragment fragment) {
            taskOwner = new WeakReference<>(fragment);
        }

        @Override
        public ArrayList<WordItem> doInBackground(Void... params) {
            // Returns null when the fragment is gone or being removed, and onPostExecute then
            // skips the update.
            if (taskOwner.get() == null || taskOwner.get().isRemoving()) {
                return null;
            }

            return taskOwner.get().searchWords(taskOwner.get().searchQuery);
        }

        @Override
        public void onPostExecute(ArrayList<WordItem> result) {
            super.onPostExecute(result);

            try {
                if (taskOwner.get() != null && !taskOwner.get().isRemoving() && result != null) {
                    // Posts the result count for this filterId. The list is then stored as
                    // pendingWords, so a query that extends this one searches only these words.
                    // Finally it is shown in the adapter. Any exception during the update is
                    // swallowed.
                    EventBus.getDefault().post(new ResultCountEvent(taskOwner.get().filterId, result.size()));
                    taskOwner.get().pendingWords = result;

                    taskOwner.get().wordsAdapter.setItems(result, taskOwner.get().searchQuery, taskOwner.get().isVisibleToUser);
                    taskOwner.get().wordsRecycler.setAdapter(taskOwner.get().wordsAdapter);
                    taskOwner.get().updateEmptyState();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Builds the chip entries with counts from a TopicSummary and posts them on EventBus. Like
     * WordLoaderTask, it holds the fragment weakly.
     */
    public static class SearchTask extends AsyncTaskRunner<TopicSummary, TopicEntries> {
        public final WeakReference<SearchFragment> taskOwner;

        public SearchTask(SearchFragment fragment) {
            taskOwner = new WeakReference<>(fragment);
        }

        @Override
        public TopicEntries doInBackground(TopicSummary... params) {
            if (taskOwner.get() == null || taskOwner.get().isRemoving()) {
                return null;
            }

            // Only the first parameter is used.
            return taskOwner.get().buildSearchResult(params[0]);
        }

        @Override
        public void onPostExecute(TopicEntries result) {
            super.onPostExecute(result);
            if (result != null) {
                EventBus.getDefault().post(result);
            }
        }
    }

    @Override
    public void refreshItems() {
        if (wordsRecycler != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) wordsRecycler.getLayoutManager();
            if (layoutManager != null) {
                int pos = layoutManager.findLastVisibleItemPosition();
                int itemCount = wordsAdapter.getItemCount();
                int range = wordsRecycler.computeVerticalScrollRange();
                int scrollHeight = wordsRecycler.getHeight();

                if (range > scrollHeight) {
                    if (pos >= (itemCount - 1)) {
                        EventBus.getDefault().post(new StepInfo(8));
                    } else {
                        EventBus.getDefault().post(new StepInfo(0));
                    }
                } else {
                    EventBus.getDefault().post(new StepInfo(0));
                }
            }
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationEvent event) {
        // Type 107 from source 2 redraws the given row, and type 108 from source 2 also marks that
        // row as expanded. Position 0 is ignored in both cases.
        if (event != null && event.getType() == 107 && event.getSourceId() == 2 &&
                wordsAdapter != null && event.getPosition() != 0) {
            RecyclerView.Adapter adapter = wordsAdapter;
            if (adapter != null) {
                adapter.notifyItemChanged(event.getPosition());
            }
        }

        if (event != null && event.getType() == 108 && event.getSourceId() == 2 && wordsAdapter != null && event.getPosition() != 0) {
            if (wordsAdapter != null) {
                wordsAdapter.setExpandedPosition(event.getPosition());
                wordsAdapter.notifyItemChanged(event.getPosition());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_search, container, false);
        // The layout is mirrored when the app language is right-to-left.
        if(AppUtils.isRtlLanguage(getActivity(), AppUtils.getLanguageId(getActivity()))) {
            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering is guarded so a repeated onStart does not register twice. onStop
        // unregisters, which stops onMessageEvent delivery while the fragment is stopped.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The trace starts before the load begins so that it covers it. onWordsLoaded stops it.
        searchTrace = FirebasePerformance.getInstance().newTrace("SearchWords");
        searchTrace.start();

        hostActivity = getActivity();

        // filterId 2 is the id that onDataEvent matches and that WordLoaderTask puts into its
        // count events.
        filterId = 2;
        isVisibleToUser = true;
        int courseId = AppUtils.getLanguageId(getActivity());
        int learnId = AppUtils.getStoredLanguageId(getActivity());
        // prefixPatterns come from the getLanguageId language and suffixPatterns from the
        // getStoredLanguageId language.
        prefixPatterns = AppUtils.getMiddleSigns(hostActivity, courseId);
        suffixPatterns = AppUtils.getMiddleSigns(hostActivity, learnId);
        // Starting with empty lists means a search before the load ends finds no source and
        // returns nothing.
        pendingWords = new ArrayList<>();
        allWords = new ArrayList<>();
        // initSearch must run first, because onWordsLoaded needs the adapter, the recycler and the
        // comparators that it creates.
        initSearch(view);
        maybeLoadWords();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        isVisibleToUser = menuVisible;
        // Becoming visible can start the first load. isLoadingWords stops repeated loads once one
        // has begun.
        maybeLoadWords();
    }
}
