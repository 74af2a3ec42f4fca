/*
 * Builds a selectable list of topics and subtopics of learning items for a hands-free review and
 * launches the review from the chosen items. onViewCreated wires the buttons and starts a
 * LoadTask, which reads progress, review and known ids and the topic trees off the main thread,
 * then calls buildDisplayList on the main thread. buildDisplayList turns the tree picked by
 * listMode into Quiz rows for a ProgressAdapter. The score on each row is its selection state: 0
 * none, 1 all, 2 some, for topics. updateSummary turns those scores into an item count and an
 * estimated duration, and startReview sends the ids of the selected subtopics to a GameLoadTask
 * whose result opens wpActivity. EventBus messages, received between onStart and onStop, re-read
 * the filter or restore back-key focus.
 */
package app.lesson.settings;

import achievements.AsyncTaskRunner;
import achievements.AlphaTouchListener;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.LoadingDialog2;

import app.course.CourseItemRepository;
import app.data.Quiz;
import app.database.CoursesDatabase;
import app.database.LearningDatabase;
import app.database.UserDataDbHelper;
import app.games.model.GameSettings2;
import app.model3.GameItemsContainer;
import app.progress.GameLoadTask;
import app.progress.LevelStateStore;
import app.progress.ProgressSyncTask;
import app.resources.AnimRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import base.BaseActivity;

import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.firebase.perf.metrics.Trace;

import app.search.SearchRequest;
import stats.WordProgress;

import tracing.PerformanceTracer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * State is split in two: four topic trees filled by loadTopics on the background thread, and
 * displayItems, the flattened rows shown in the list. listMode picks the tree: 2 partial, 3
 * mastered, 4 review, and any other value, including 1, the full list.
 */
public class HandsFreeMainFragment extends Fragment {
    /**
     * Assigned in onViewCreated and dereferenced by nearly every method, so these methods are
     * valid only after the view has been created; onDestroyView casts it to MainActivity.
     */
    public WeakReference<Context> activityRef;
    public RecyclerView recyclerView;
    public CheckBox selectAllCheckBox;
    public TextView selectAllLabel;
    public LinearLayout contentLayout;
    public LinearLayout emptyLayout;
    public LinearLayout messageContainer;
    public LinearLayout actionButton;
    public TextView summaryText;
    public LoadingDialog2 loadingDialog;
    /**
     * Topic rows built by buildDisplayItems, each holding its subtopic rows in getQuestions; the
     * adapter callbacks, select-all and updateSummary all read and write the score field on these
     * same objects.
     */
    public ArrayList<Quiz> displayItems;

    /**
     * Full tree: one TreeItem per topic whose SubItem children hold integer item ids. The three
     * lists below keep only topics and subtopics that contain at least one matching id.
     */
    public ArrayList topics;
    public ArrayList masteredTopics;
    public ArrayList partialTopics;
    public ArrayList reviewTopics;
    /**
     * Filled by loadProgressStatus from completion values below 1 (partial) and equal to 1
     * (mastered); both stay null when the user has no progress rows, which is why loadTopics
     * null-checks them.
     */
    public ArrayList partiallyKnownIds;
    public ArrayList masteredIds;
    public ArrayList reviewIds;
    /**
     * Ids flagged isKnow = 1; buildDisplayItems drops them from the rows unless showKnownWords is
     * true.
     */
    public ArrayList knownIds;
    /**
     * Makes addLevelHint do its lookups and add its banner at most once per view creation; reset
     * to false in onViewCreated.
     */
    public boolean levelHintShown;
    /**
     * True while the filter header is assumed to sit at index 0 of messageContainer, so
     * addHeaderBanner removes it before inserting a fresh one.
     */
    public boolean headerShown;
    public GameSettings2 config;
    /**
     * onDestroyView restores the bottom navigation only when this is true; nothing in this class
     * sets it to false.
     */
    public boolean finishOnExit = true;
    /**
     * A value of 2 selects the word tables, drawables and strings, and any other value selects the
     * phrase ones. It is saved under "app_id" so it survives recreation through the no-arg
     * constructor.
     */
    public int appId;
    public int listMode;
    /**
     * Set by the checkbox touch listener so that onSelectAllChanged acts on user taps and not on
     * setChecked calls made from code.
     */
    public boolean checkTouched;
    /**
     * Result of hasAccessLevel cached by the last buildDisplayItems; onMessageEvent compares it
     * with the current value to decide whether the rows must be rebuilt.
     */
    public boolean showKnownWords;
    public LoadTask loadTask;
    public GameLoadTask gameTask;

    /**
     * Used when the framework recreates the fragment; appId is then restored from the saved state
     * in onViewCreated.
     */
    public HandsFreeMainFragment() {
    }

    public HandsFreeMainFragment(int appId) {
        this.appId = appId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIdsMain.fragmentHandsFreeMain, container, false);

        // Mirrors the layout when the display language is right-to-left.
        if (AppUtils.isRtlLanguage(getActivity(), AppUtils.getLanguageId(getActivity()))) {
            View contentView = view.findViewById(ViewIds.handsFreeRoot);
            contentView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Disposes the load task and cancels any game load so that neither keeps working for a
        // view that no longer exists.
        if (loadTask != null) {
            loadTask.dispose();
            loadTask = null;
        }
        if (gameTask != null) {
            gameTask.cancel(true);
        }
        // Brings back MainActivity's bottom navigation when leaving; this assumes the host
        // activity is a MainActivity.
        if (activityRef.get() != null && finishOnExit) {
            MainActivity mainActivity = (MainActivity) activityRef.get();
            mainActivity.showBottomNavigation();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Progress data) {
        if (data != null) {
            int actionCode = data.getValue();

            switch (actionCode) {
                case 1:
                    int newMode = AppPreferences.getHandsFreeFilter(activityRef.get(), AppUtils.getStoredLanguageId(activityRef.get()), appId);
                    if (listMode != newMode || showKnownWords != AppUtils.hasAccessLevel(getActivity(), appId)) {
                        listMode = newMode;
                        buildDisplayList();
                    }
                    updateSummary();
                    break;
                case 2:
                    registerKeyListener();
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Takes focus and installs the back-key handler again each time the fragment resumes.
        registerKeyListener();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("app_id", appId);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The guard is needed because EventBus throws when the same subscriber is registered
        // twice.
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The trace covers view setup and the start of loading, not the background work itself.
        Trace trace = PerformanceTracer.startTrace("HandsFreeMainFragment");
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            appId = savedInstanceState.getInt("app_id");
        }
        activityRef = new WeakReference<>(getActivity());
        levelHintShown = false;
        // The filter preference is keyed by course language and appId, so each course and content
        // type keeps its own filter.
        listMode = AppPreferences.getHandsFreeFilter(activityRef.get(), AppUtils.getStoredLanguageId(activityRef.get()), appId);
        messageContainer = view.findViewById(ViewIds.messageContainer);
        contentLayout = view.findViewById(ViewIds.contentLayout);
        emptyLayout = view.findViewById(ViewIds.emptyLayout);
        actionButton = view.findViewById(ViewIds.startButton);
        AlphaTouchListener backTouch = new AlphaTouchListener(view.findViewById(ViewIds.backButton), true);
        backTouch.setTouchListener(HandsFreeMainFragment.this::onBackClick);

        RelativeLayout settingsButton = view.findViewById(ViewIds.settingsButton);
        AlphaTouchListener settingsTouch = new AlphaTouchListener(settingsButton, true);
        // Adds SettingsSummaryFragment on top of the shared container with an animation; using add
        // instead of replace leaves this fragment and its list in place underneath.
        settingsTouch.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View touchedView) {
                FragmentManager fragmentManager = ((BaseActivity) activityRef.get()).getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setCustomAnimations(AnimRes.settingsEnter, AnimRes.settingsExit);
                ft.add(ViewIds.fragmentContainer, new SettingsSummaryFragment(appId), "").commit();
                return false;
            }
        });
        selectAllCheckBox = view.findViewById(ViewIds.selectAllCheckBox);
        selectAllLabel = view.findViewById(ViewIds.selectAllLabel);
        // The touch listener runs before the checked-change listener, so checkTouched is already
        // set when onSelectAllChanged runs for a user tap.
        selectAllCheckBox.setOnTouchListener(HandsFreeMainFragment.this::onCheckTouch);
        selectAllCheckBox.setOnCheckedChangeListener(HandsFreeMainFragment.this::onSelectAllChanged);
        recyclerView = view.findViewById(ViewIds.topicsList);

        actionButton = view.findViewById(ViewIds.startButton);
        AlphaTouchListener actionTouch = new AlphaTouchListener(actionButton, true);
        // Unless the start setting preference is set, the start button first shows a
        // DetailFragment and begins the review only when the user confirms it; otherwise the
        // review starts at once.
        actionTouch.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View touchedView) {
                if (!AppPreferences.isHandsFreeSettingStart(getActivity())) {
                    DetailFragment detailFragment = new DetailFragment(appId);
                    detailFragment.setCallback(new DetailFragment.Callback() {
                        @Override
                        public void onConfirm() {
                            startReview();
                            // The detail fragment is removed 500 ms after the review starts, and
                            // commitAllowingStateLoss lets that commit go through even if the
                            // activity state has been saved by then.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getActivity().getSupportFragmentManager()
                                            .beginTransaction()
                                            .remove(detailFragment)
                                            .commitAllowingStateLoss();
                                }
                            }, 500);
                        }
                    });
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .add(ViewIds.fragmentContainer, detailFragment, null)
                            .commit();
                } else {
                    startReview();
                }
                return false;
            }
        });
        summaryText = view.findViewById(ViewIds.summaryText);
        // The start button stays disabled until updateSummary finds a non-zero count; disabling it
        // also writes a zero summary.
        setActionEnabled(false);

        loadData();

        trace.stop();
    }

    public final boolean onBackClick(View view) {
        exitToMenu();
        return false;
    }

    public final boolean onCheckTouch(View view, MotionEvent event) {
        checkTouched = true;
        return false;
    }

    /**
     * For a user tap, every topic row and every subtopic row is set to 1 or 0, including subtopics
     * with no items, and then the list and summary are redrawn. Calls caused by setChecked without
     * a touch only clear the flag.
     */
    public final void onSelectAllChanged(CompoundButton button, boolean checked) {
        if (checkTouched) {
            if (displayItems != null && displayItems.size() > 0) {
                for (Quiz topicItem : displayItems) {
                    topicItem.setScore(checked ? 1 : 0);
                    if (topicItem.getQuestions() != null && topicItem.getQuestions().size() > 0) {
                        for (Quiz subItem : topicItem.getQuestions()) {
                            subItem.setScore(checked ? 1 : 0);
                        }
                    }
                }
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
            updateSummary();
            // The label follows the new checkbox state: checked gives checkedLabel and unchecked
            // gives uncheckedLabel.
            selectAllLabel.setText(activityRef.get().getString(!checked ? ResourceIds2.uncheckedLabel : ResourceIds2.checkedLabel));
        }
        // Cleared afterwards so that later setChecked calls from updateSummary do not repeat the
        // loop.
        checkTouched = false;
    }

    /**
     * config is read here, on the main thread, before the task starts, because loadTopics reads
     * config.getChapter on the background thread. Any earlier task is disposed first, so only the
     * latest load builds the list.
     */
    public final void loadData() {
        config = AppPreferences.getSettingsForCurrentCourse(activityRef.get());
        if (loadTask != null) {
            loadTask.dispose();
        }
        loadTask = new LoadTask(this);
        loadTask.execute();
    }

    /**
     * Collects every distinct id that has a progress row for the course language and asks
     * ProgressSyncTask for a WordProgress per id. Each id then goes to partial (progress 0.4, for
     * example) or mastered (progress exactly 1); values above 1 fall into neither list.
     */
    public final void loadProgressStatus() {
        int langId = AppUtils.getStoredLanguageId(getActivity());
        ArrayList activeProgId = new ArrayList();
        UserDataDbHelper dbUser = UserDataDbHelper.getUserInstance(getActivity());
        // appId 2 reads progressWords and any other value reads progressPhrases; loadKnownIds uses
        // the same choice.
        String tableName = appId == 2 ? "progressWords" : "progressPhrases";
        String query = "Select Distinct p_WP_ID from " + tableName + " where languageID = " + langId;
        Cursor c = dbUser.query(query);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    activeProgId.add(c.getInt(0));
                    c.moveToNext();
                }
            }
            c.close();
        }
        // With no progress rows, both lists keep whatever they held before, which is null on the
        // first load.
        if (!activeProgId.isEmpty()) {
            partiallyKnownIds = new ArrayList<>();
            masteredIds = new ArrayList<>();
            ProgressSyncTask helper = new ProgressSyncTask(getActivity(), langId);
            ArrayList result = helper.calculateCompletionList(activeProgId, appId);
            if (!result.isEmpty()) {
                Iterator it = result.iterator();
                while (it.hasNext()) {
                    WordProgress item = (WordProgress) it.next();
                    if (item.getProgress() < 1) {
                        partiallyKnownIds.add(item.getId());
                    } else if (item.getProgress() == 1) {
                        masteredIds.add(item.getId());
                    }
                }
            }
        }
    }

    /**
     * Review ids come from CourseItemRepository for the course language; loadTopics checks them
     * for null before use.
     */
    public final void loadReviewIds() {
        int langId = AppUtils.getStoredLanguageId(activityRef.get());
        CourseItemRepository repository = new CourseItemRepository(activityRef.get(), langId);
        reviewIds = repository.findLinkedItemIds(appId);
    }

    /**
     * Runs the same query as loadProgressStatus but keeps only rows with isKnow = 1. The list is
     * always replaced and is empty when no rows match, so buildDisplayItems can call isEmpty on it
     * without a null check.
     */
    public final void loadKnownIds() {
        int langId = AppUtils.getStoredLanguageId(getActivity());
        knownIds = new ArrayList<>();
        UserDataDbHelper dbUser = UserDataDbHelper.getUserInstance(getActivity());
        String tableName = appId == 2 ? "progressWords" : "progressPhrases";
        String query = "Select Distinct p_WP_ID from " + tableName + " where languageID = " + langId + " and isKnow = 1";
        Cursor c = dbUser.query(query);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    knownIds.add(c.getInt(0));
                    c.moveToNext();
                }
            }
            c.close();
        }
    }

    /**
     * Builds four parallel trees in three nested query levels: topics, then the subtopics of each
     * topic, then the item ids of each subtopic. Each id is checked against the mastered, partial
     * and review lists. Nothing is assigned when the activity or the database is missing or the
     * topic query returns no rows, and getCurrentTopics can then return null.
     */
    public final void loadTopics() {
        if (activityRef.get() != null) {
            LearningDatabase db = AppUtils.getDatabaseByType(activityRef.get(), appId);
            if (db != null) {
                // Lists each topic with its translation in the language returned by getLanguageId;
                // the inner ORDER BY sits inside an IN subquery, so it does not set the order of
                // the result.
                String topicQuery = "Select top.TopicID, tr.LanguageTranslation from " +
                        "(Select TopicID, OrderID from Topics where TopicID in (Select TopicID from Topics order by OrderID) ) as top " +
                        "Join TopicTranslations as tr on tr.LanguageID = " + AppUtils.getLanguageId(activityRef.get()) + " and top.TopicID = tr.TopicID";

                Cursor c = db.query(topicQuery);
                if (c != null) {
                    if (c.getCount() > 0) {
                        int langInf = AppUtils.getLanguageId(activityRef.get());
                        int langCur = AppUtils.getStoredLanguageId(activityRef.get());
                        // In chapter 1, subtopics flagged Adult = 1 are left out; otherwise a
                        // single space keeps the query text valid.
                        String adultTuning = " ";
                        if (config.getChapter() == 1)
                            adultTuning = "and c.Adult != 1";
                        String tableName = appId == 2 ? "Words_" : "Phrases_";
                        String colIdName = appId == 2 ? "WordID" : "PhraseID";
                        String colTransName = appId == 2 ? ".WordTranslations" : ".PhraseTranslations";
                        // For example, appId 2 with language id 5 gives the attached table prefix
                        // "Words_5", and appending colTransName turns it into
                        // "Words_5.WordTranslations".
                        String additionalTable = tableName + langInf;
                        String learningTable = tableName + langCur;
                        String mainTable = appId == 2 ? "Words" : "Phrases";
                        int topicID;
                        String topicName;
                        TreeItem currTopic;
                        TreeItem currTopicMastered;
                        TreeItem currTopicPartial;
                        TreeItem currTopicReview;
                        String subtopicQuery;
                        //build available levels list
                        LevelStateStore stateStore = new LevelStateStore(activityRef.get());
                        // The available level ids are inserted verbatim into the IN ( ) clauses of
                        // both the subtopic and item queries.
                        String availableLevels = stateStore.getAvailableLevelIds(appId);

                        // Attaches the two per-language databases so that the queries below can
                        // name their translation tables.
                        db.attachDatabase(activityRef.get(), additionalTable);
                        db.attachDatabase(activityRef.get(), learningTable);
                        // All four lists are replaced on each load, so topics from an earlier load
                        // do not remain.
                        topics = new ArrayList<TreeItem>();
                        masteredTopics = new ArrayList<TreeItem>();
                        partialTopics = new ArrayList<TreeItem>();
                        reviewTopics = new ArrayList<TreeItem>();
                        c.moveToFirst();
                        while (!c.isAfterLast()) {
                            topicID = c.getInt(0);
                            topicName = c.getString(1);
                            // Four TreeItems are built per topic. The full one is always added to
                            // topics, while each filtered one is added only if it got at least one
                            // subtopic.
                            currTopic = new TreeItem(topicID, topicName);
                            currTopicMastered = new TreeItem(topicID, topicName);
                            currTopicPartial = new TreeItem(topicID, topicName);
                            currTopicReview = new TreeItem(topicID, topicName);
                            // Keeps the subtopics of this topic in the available levels and joins
                            // their translations and their Subtopics row for ordering and the
                            // adult filter. The scalar subquery takes the first id from
                            // presentations across all groups of this topic, not per subtopic,
                            // that has a translation in both attached tables and compares it with
                            // 0. When it returns no row, the comparison is not true and no
                            // subtopic is listed.
                            subtopicQuery = "Select sub.SubtopicID, tr.LanguageTranslation from " +
                                    "(Select SubtopicID from Groups where TopicID = " + topicID + " and LevelID in (" + availableLevels + ") " +
                                    "and (Select " + colIdName + " from Presentations " +
                                    "where PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID " +
                                    "from Groups where LevelID in (" + availableLevels + ") and TopicID = " + topicID + ")) and " + colIdName +
                                    " in (Select " +
                                    colIdName + " from " + additionalTable + colTransName + ") and " + colIdName +
                                    " in (Select " + colIdName +
                                    " from " + learningTable + colTransName + ")) != 0 group by SubtopicID) " +
                                    "as sub Join SubtopicTranslations as tr on LanguageID = " + langInf + " and sub.SubtopicID = tr.SubtopicID " +
                                    "Join Subtopics as c on c.SubtopicID = sub.SubtopicID " + adultTuning + " order by c.OrderID";
                            Cursor subtopicCursor = db.query(subtopicQuery);
                            if (subtopicCursor != null) {
                                if (subtopicCursor.getCount() > 0) {
                                    ArrayList wordIds;
                                    ArrayList masteredWordIds;
                                    ArrayList partialWordIds;
                                    ArrayList reviewWordIds;
                                    ArrayList subtopics = new ArrayList();
                                    ArrayList subtopicsMastered = new ArrayList();
                                    ArrayList subtopicsPartial = new ArrayList();
                                    ArrayList subtopicsReview = new ArrayList();
                                    int subtopicId;
                                    String subtopicName;
                                    String alternativeJoin = " ";
                                    // For words, the inner join with Images keeps only
                                    // presentations whose ImageID has a row in Images.
                                    if (appId == 2) {
                                        alternativeJoin = " Join Images as b on b.ImageID = a.ImageID ";
                                    }
                                    // The item-level adult filter on the main table, applied only
                                    // in chapter 1.
                                    String adultCondition = " ";
                                    if (config.getChapter() == 1) {
                                        adultCondition = " and w.Adult = 0 ";
                                    }
                                    subtopicCursor.moveToFirst();
                                    while (!subtopicCursor.isAfterLast()) {
                                        subtopicId = subtopicCursor.getInt(0);
                                        subtopicName = subtopicCursor.getString(1);
                                        wordIds = new ArrayList();
                                        masteredWordIds = new ArrayList();
                                        partialWordIds = new ArrayList();
                                        reviewWordIds = new ArrayList();
                                        // Selects the presentations in this topic, subtopic and
                                        // the available levels, keeping only items that exist in
                                        // the main table and in both translation tables, ordered
                                        // by the GroupRelations OrderID.
                                        String wordQuery = "Select a." + colIdName + ", a.ImageID, a.PresentationID from " +
                                                "(Select " + colIdName + ", ImageID, PresentationID " +
                                                "from Presentations where PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID " +
                                                "from Groups where LevelID in (" + availableLevels + ") and TopicID =  " + topicID + " and SubtopicID = " + subtopicId + "))) as a " + alternativeJoin +
                                                "Join GroupRelations as c on a.PresentationID = c.PresentationID " +
                                                "Join " + mainTable + " as w Join " + additionalTable + colTransName + " as q Join " + learningTable + colTransName + " as z on a." + colIdName + " = " +
                                                "w." + colIdName + " and a." + colIdName + " = q." + colIdName + " and a." + colIdName + " = z." + colIdName + adultCondition +
                                                " order by c.OrderID";
                                        Cursor wordCursor = db.query(wordQuery);
                                        if (wordCursor != null) {
                                            if (wordCursor.getCount() > 0) {
                                                wordCursor.moveToFirst();
                                                while (!wordCursor.isAfterLast()) {
                                                    int id = wordCursor.getInt(0);
                                                    wordIds.add(id);
                                                    // One id can land in several filtered lists at once,
                                                    // for example in both mastered and review.
                                                    if (masteredIds != null && masteredIds.contains(id)) {
                                                        masteredWordIds.add(id);
                                                    }
                                                    if (partiallyKnownIds != null && partiallyKnownIds.contains(id)) {
                                                        partialWordIds.add(id);
                                                    }
                                                    if (reviewIds != null && reviewIds.contains(id)) {
                                                        reviewWordIds.add(id);
                                                    }
                                                    wordCursor.moveToNext();
                                                }
                                            }
                                            wordCursor.close();
                                        }
                                        // Every subtopic goes into the full tree even when it has
                                        // no ids; the filtered trees get it only when it has
                                        // matching ids.
                                        subtopics.add(new TreeItem.SubItem(subtopicId, subtopicName, wordIds));
                                        if (masteredWordIds.size() > 0) {
                                            subtopicsMastered.add(new TreeItem.SubItem(subtopicId, subtopicName, masteredWordIds));
                                        }
                                        if (partialWordIds.size() > 0) {
                                            subtopicsPartial.add(new TreeItem.SubItem(subtopicId, subtopicName, partialWordIds));
                                        }
                                        if (reviewWordIds.size() > 0) {
                                            subtopicsReview.add(new TreeItem.SubItem(subtopicId, subtopicName, reviewWordIds));
                                        }
                                        subtopicCursor.moveToNext();
                                    }
                                    currTopic.setChildren(subtopics);
                                    if (subtopicsMastered.size() > 0) {
                                        currTopicMastered.setChildren(subtopicsMastered);
                                    }
                                    if (subtopicsPartial.size() > 0) {
                                        currTopicPartial.setChildren(subtopicsPartial);
                                    }
                                    if (subtopicsReview.size() > 0) {
                                        currTopicReview.setChildren(subtopicsReview);
                                    }
                                }
                                subtopicCursor.close();
                            }
                            // Topics with no subtopics still enter topics; buildDisplayItems skips
                            // them later.
                            topics.add(currTopic);
                            if (currTopicMastered.getChildren() != null && currTopicMastered.getChildren().size() > 0) {
                                masteredTopics.add(currTopicMastered);
                            }
                            if (currTopicPartial.getChildren() != null && currTopicPartial.getChildren().size() > 0) {
                                partialTopics.add(currTopicPartial);
                            }
                            if (currTopicReview.getChildren() != null && currTopicReview.getChildren().size() > 0) {
                                reviewTopics.add(currTopicReview);
                            }
                            c.moveToNext();
                        }
                    }
                    c.close();
                }
            }
        }
    }

    /**
     * Returns null before the first successful load; buildDisplayList replaces a null result with
     * an empty list.
     */
    public final ArrayList getCurrentTopics() {
        switch (listMode) {
            case 2:
                return partialTopics;
            case 3:
                return masteredTopics;
            case 4:
                return reviewTopics;
            default:
                return topics;
        }
    }

    /**
     * Turns each topic that has children into a topic row carrying subtopic rows; topics with no
     * children are dropped. Without the access level, and when knownIds is not empty, known ids
     * are removed. For example, a subtopic with ids [10, 11, 12] and known ids [11] keeps [10, 12]
     * and adds 2 to the topic count.
     */
    public final ArrayList buildDisplayItems(ArrayList currTopics) {
        showKnownWords = AppUtils.hasAccessLevel(getActivity(), appId);
        ArrayList result = new ArrayList();
        if (currTopics != null) {
            Iterator it = currTopics.iterator();
            while (it.hasNext()) {
                TreeItem topic = (TreeItem) it.next();
                if (topic.getChildren() == null || topic.getChildren().size() <= 0) {
                    // Empty topic, skip
                } else {
                    int topicId = topic.getId();
                    String topicTitle = topic.getName();
                    // Looks up a drawable named from a prefix and the topic id, falling back to
                    // the default from AppUtils.
                    int drawableRef = AppUtils.getDrawableIdOrDefault(activityRef.get(), (appId == 2 ? "d_words_top_" : "d_ph_top_") + topicId);
                    int wordCounter = 0;
                    ArrayList levels = new ArrayList();
                    Iterator it1 = topic.getChildren().iterator();
                    while (it1.hasNext()) {
                        TreeItem.SubItem subItem = (TreeItem.SubItem) it1.next();
                        // knownIds must already have been loaded here; the LoadTask fills it
                        // before calling buildDisplayList.
                        if (showKnownWords || knownIds.isEmpty()) {
                            wordCounter += subItem.getChildren().size();
                        } else {
                            ArrayList wordIds = new ArrayList();
                            Iterator it2 = subItem.getChildren().iterator();
                            while (it2.hasNext()) {
                                Integer wordId = (Integer) it2.next();
                                if (!knownIds.contains(wordId)) {
                                    wordIds.add(wordId);
                                    wordCounter++;
                                }
                            }
                            // Replaces the id list held by the SubItem being iterated, so the
                            // topics passed in are changed, not only the returned rows.
                            subItem.setChildren(wordIds);
                        }
                        int levelId = subItem.getId();
                        String levelTitle = subItem.getName();
                        int wordsCount = subItem.getChildren().size();
                        ArrayList wordIds = toStringList(subItem.getChildren());
                        // Each subtopic row is built from its id, its title, its remaining id
                        // count and its ids as strings.
                        levels.add(new Quiz(levelId, levelTitle, 0, wordsCount, 0, wordIds));
                    }
                    result.add(new Quiz(topicId, topicTitle, drawableRef, wordCounter, 0, false, levels));
                }
            }
        }
        return result;
    }

    /**
     * Converts integer ids to strings, so [3, 7] becomes ["3", "7"]; null or empty input gives an
     * empty list.
     */
    public final ArrayList toStringList(ArrayList ints) {
        ArrayList result = new ArrayList();
        if (ints != null && ints.size() > 0) {
            Iterator it = ints.iterator();
            while (it.hasNext()) {
                Integer num = (Integer) it.next();
                result.add(String.valueOf(num));
            }
        }
        return result;
    }

    /**
     * Main-thread rebuild of the list for the current listMode. It clones the chosen topics, turns
     * them into rows, refreshes the header, and then shows either the list with a new adapter or
     * the empty layout. Each call attaches a new layout manager and adapter, so earlier selections
     * are replaced by those of the new rows.
     */
    private void buildDisplayList() {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activityRef.get()));

        if (displayItems != null && displayItems.size() > 0) {
            displayItems.clear();
        }
        ArrayList currTopics = new ArrayList();
        ArrayList source = getCurrentTopics() != null ? getCurrentTopics() : new ArrayList();
        Iterator it = source.iterator();
        while (it.hasNext()) {
            TreeItem item = (TreeItem) it.next();
            // buildDisplayItems is given clones of the stored topics instead of the stored
            // TreeItems themselves.
            currTopics.add(item.clone());
        }
        displayItems = buildDisplayItems(currTopics);
        // The filter header is refreshed before the empty check, so it also shows when the filter
        // matches nothing, and its button can switch back to the full list.
        addHeaderBanner();
        if (displayItems.size() > 0) {
            addLevelHint();
            // The intro banner appears once per install: the viewed flag is stored as soon as the
            // view inflates, before the user closes it.
            if (!AppPreferences.isHandsFreeViewed(activityRef.get()) && messageContainer != null) {
                LayoutInflater inflater = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    View messageView = inflater.inflate(ResourceIdsMain.handsFreeIntro, null);
                    if (messageView != null) {
                        AppPreferences.setHandsFreeViewed(activityRef.get(), true);
                        LinearLayout btnX = messageView.findViewById(ViewIds.closeIntroButton);
                        if (btnX != null) {
                            AlphaTouchListener touchX = new AlphaTouchListener(btnX, true);
                            touchX.setTouchListener(view -> removeHeaderView(messageView, view));
                        }
                        messageContainer.addView(messageView);
                    }
                }
            }
            contentLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            ProgressAdapter adapter = new ProgressAdapter(activityRef.get(), appId, displayItems);
            recyclerView.setAdapter(adapter);
            adapter.setListener(new ProgressAdapter.SelectionListener() {
                @Override
                public void onTopicChanged(int position, int score) {
                    displayItems.get(position).setScore(score);
                    for (int i = 0; i < displayItems.get(position).getQuestions().size(); i++) {
                        if (displayItems.get(position).getQuestions().get(i).getTotal() > 0) {
                            displayItems.get(position).getQuestions().get(i).setScore(score);
                        }
                    }
                    updateSummary();
                    if (recyclerView.getAdapter() != null) {
                        recyclerView.getAdapter().notifyItemChanged(position);
                    }
                }

                @Override
                public void onSubtopicChanged(int topicPosition, int subtopicPosition, int score) {
                    displayItems.get(topicPosition).getQuestions().get(subtopicPosition).setScore(score);
                    boolean allGroupActive = true;
                    boolean onGroupActive = false;
                    for (int i = 0; i < displayItems.get(topicPosition).getQuestions().size(); i++) {
                        if (displayItems.get(topicPosition).getQuestions().get(i).getScore() == 0) {
                            allGroupActive = false;
                        } else {
                            onGroupActive = true;
                        }
                        if (allGroupActive || !onGroupActive) {
                        } else {
                            break;
                        }
                    }
                    if (displayItems.get(topicPosition).getScore() == 1 || displayItems.get(topicPosition).getScore() == 2) {
                        if (allGroupActive || onGroupActive) {
                            if (allGroupActive) {
                                displayItems.get(topicPosition).setScore(1);
                            } else if (displayItems.get(topicPosition).getScore() != 2) {
                                displayItems.get(topicPosition).setScore(2);
                            }
                        } else {
                            displayItems.get(topicPosition).setScore(0);
                        }
                    } else if (displayItems.get(topicPosition).getScore() == 2 || displayItems.get(topicPosition).getScore() == 0) {
                        if (allGroupActive) {
                            displayItems.get(topicPosition).setScore(1);
                        } else if (onGroupActive) {
                            displayItems.get(topicPosition).setScore(2);
                        }
                    }
                    updateSummary();
                    if (recyclerView.getAdapter() != null) {
                        recyclerView.getAdapter().notifyItemChanged(topicPosition);
                    }
                }

                @Override
                public void onScrollToEnd() {
                    // Scrolls to the last topic row.
                    recyclerView.smoothScrollToPosition(displayItems.size() - 1);
                }
            });
        } else {
            contentLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads ParamID2 of descriptor 1 for this appId and the given language from the courses
     * database, returning 0 when there is no row.
     */
    public final int getLanguageParam(int langId) {
        int param = 0;
        CoursesDatabase db = CoursesDatabase.getInstance(activityRef.get());
        if (db != null) {
            String query = "Select ParamID2 from LanguageDescriptors where AppID = " + appId + " and DescriptorID = 1 and LanguageID = " + langId;
            Cursor c = db.rawQuery(query);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    param = c.getInt(0);
                }
                c.close();
            }
        }
        return param;
    }

    /**
     * Compares the parameter of the current language with that of the course language. For
     * example, 1 against 3 shows a banner listing the passed levels, but only when LevelStateStore
     * returns a non-empty text.
     */
    public final void addLevelHint() {
        if (!levelHintShown) {
            int currentLangId = com.norvotix.utils.AppUtils.getLanguageId(activityRef.get());
            int courseLangId = AppUtils.getStoredLanguageId(activityRef.get());
            int currentParam = getLanguageParam(currentLangId);
            int courseParam = getLanguageParam(courseLangId);

            if (currentParam < courseParam) {
                LayoutInflater inflater = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    View messageView = inflater.inflate(ResourceIdsMain.handsFreeLevelHint, null);
                    if (messageView != null) {
                        TextView text = messageView.findViewById(ViewIds.levelHintText);
                        LevelStateStore stateStore = new LevelStateStore(activityRef.get());
                        String levelsStr = stateStore.getPassedLevelsText(appId, currentParam);
                        if (levelsStr != null && !levelsStr.isEmpty()) {
                            text.setText(activityRef.get().getString(ResourceIds2.levelHintFormat, levelsStr));
                            messageContainer.addView(messageView);
                        }
                    }
                }
            }
            // Set even when nothing was shown, so the two database lookups run at most once per
            // view.
            levelHintShown = true;
        }
    }

    public final void addHeaderBanner() {
        // Assumes that an earlier header sits at index 0: the header is inserted at 0, while the
        // intro and the level hint are appended after it.
        if (headerShown && messageContainer.getChildCount() > 0) {
            messageContainer.removeViewAt(0);
        }
        // In mode 1 no header is added, and headerShown keeps its previous value.
        if (listMode != 1) {
            headerShown = true;
            LayoutInflater inflater = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                View messageView = inflater.inflate(ResourceIdsMain.handsFreeFilterHeader, null);
                TextView text = messageView.findViewById(ViewIds.filterHeaderText);
                text.setText(getHeaderText());
                View confirmBtn = messageView.findViewById(ViewIds.filterHeaderButton);
                confirmBtn.setOnClickListener(HandsFreeMainFragment.this::onHeaderClick);
                messageContainer.addView(messageView, 0);
            }
        }
    }

    /**
     * Title for the active filter; mode 1 returns an empty string because no header is shown for
     * it.
     */
    public final String getHeaderText() {
        switch (listMode) {
            case 2:
                return activityRef.get().getString(ResourceIds2.filterPartialTitle);
            case 3:
                return activityRef.get().getString(ResourceIds2.filterMasteredTitle);
            case 4:
                return activityRef.get().getString(ResourceIds2.filterReviewTitle);
            default:
                return "";
        }
    }

    /**
     * Removal is posted to run after this click callback returns, since the header containing the
     * clicked button is removed from its parent.
     */
    public final void onHeaderClick(View view) {
        headerShown = false;
        messageContainer.post(new Runnable() {
            @Override
            public void run() {
                onHeaderConfirmed();
            }
        });
    }

    /**
     * Removes the header at index 0, switches back to the full list, saves that choice for this
     * course and appId, rebuilds, and clears the select-all state.
     */
    public final void onHeaderConfirmed() {
        messageContainer.removeViewAt(0);
        listMode = 1;
        AppPreferences.setHandsFreeFilter(activityRef.get(), AppUtils.getStoredLanguageId(activityRef.get()), appId, listMode);
        buildDisplayList();
        selectAllCheckBox.setChecked(false);
        selectAllLabel.setText(activityRef.get().getString(ResourceIds2.uncheckedLabel));
    }

    /**
     * Close action of the intro banner; it removes only that view.
     */
    public final boolean removeHeaderView(View messageView, View view) {
        messageContainer.removeView(messageView);
        return false;
    }

    /**
     * The root view must be focusable and focused in touch mode to receive key events, and
     * onKeyBack then handles the back key.
     */
    public final void registerKeyListener() {
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener((view, keyCode, event) -> onKeyBack(view, keyCode, event));
        }
    }

    /**
     * A disabled button is dimmed to 0.6 alpha, and its summary text is reset to zero items and
     * zero time.
     */
    public final void setActionEnabled(boolean enabled) {
        if (actionButton != null) {
            actionButton.setEnabled(enabled);
            if (enabled) {
                actionButton.setAlpha(1f);
            } else {
                actionButton.setAlpha(0.6f);
                if (summaryText != null) {
                    summaryText.setText(appId == 2 ?
                            activityRef.get().getString(ResourceIds2.wordsSummaryFormat, "0", "0")
                            : activityRef.get().getString(ResourceIds2.phrasesSummaryFormat, "0", "0"));
                }
            }
        }
    }

    /**
     * A topic row with score 1 adds its whole count; otherwise its non-zero subtopic rows add
     * theirs, and select-all is marked as incomplete. Duration is (answer seconds × count + count
     * × pause) × 2, with 1 s per word and 2 s per phrase. For example, 10 words with a 1.5 s pause
     * give (10 + 15) × 2 = 50 s, shown as "00:50".
     */
    public final void updateSummary() {
        boolean allSelected = true;
        int wordCount = 0;
        if (displayItems != null && !displayItems.isEmpty()) {
            Iterator it = displayItems.iterator();
            while (it.hasNext()) {
                Quiz groupEntry = (Quiz) it.next();
                if (groupEntry.getScore() == 1) {
                    wordCount += groupEntry.getTotal();
                } else {
                    if (groupEntry.getQuestions() != null && !groupEntry.getQuestions().isEmpty()) {
                        Iterator it1 = groupEntry.getQuestions().iterator();
                        while (it1.hasNext()) {
                            Quiz levelEntry = (Quiz) it1.next();
                            if (levelEntry.getScore() != 0) {
                                wordCount += levelEntry.getTotal();
                            }
                        }
                    }
                    allSelected = false;
                }
            }
        }
        if (wordCount > 0) {
            setActionEnabled(true);
            String countStr = String.valueOf(wordCount);
            int answerTimeSeconds = appId == 2 ? 1 : 2;
            float pauseTimeSeconds = AppPreferences.getHandsFreePause(getActivity(), AppUtils.getStoredLanguageId(getActivity()), appId);
            float actualTime = (answerTimeSeconds * wordCount + wordCount * pauseTimeSeconds) * 2.0F;
            String duration = String.valueOf(DateUtils.formatElapsedTime(Math.round(actualTime)));
            summaryText.setText(appId == 2 ?
                    activityRef.get().getString(ResourceIds2.wordsSummaryFormat, countStr, String.valueOf(duration))
                    : activityRef.get().getString(ResourceIds2.phrasesSummaryFormat, countStr, String.valueOf(duration)));
        } else {
            setActionEnabled(false);
        }
        // The checkbox ticks only when something is selected and every topic row has score 1.
        // onSelectAllChanged skips its select loop for these setChecked calls unless a user touch
        // has just set checkTouched.
        if (wordCount > 0 && allSelected) {
            selectAllCheckBox.setChecked(true);
            selectAllLabel.setText(activityRef.get().getString(ResourceIds2.checkedLabel));
        } else {
            selectAllCheckBox.setChecked(false);
            selectAllLabel.setText(activityRef.get().getString(ResourceIds2.uncheckedLabel));
        }
    }

    public final boolean onKeyBack(View view, int keyCode, KeyEvent event) {
        // Reacts only on ACTION_UP, so one back press exits once and not again for its down event.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            exitToMenu();
            return true;
        }
        return false;
    }

    /**
     * Leaves this screen through AppUtils.replaceFragmentAnimated.
     */
    private void exitToMenu() {
        AppUtils.replaceFragmentAnimated(getActivity(), this);
    }

    /**
     * The dialog is created on first use and reused by later loads.
     */
    private void showLoadingDialog() {
        if (activityRef.get() != null) {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog2();
                loadingDialog.init();
            }
            loadingDialog.show(activityRef.get());
        }
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && activityRef.get() != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Collects the string ids of every subtopic row with a non-zero score, whatever the score of
     * its topic. This works because topic taps and select-all write their state down to the
     * subtopic rows.
     */
    public final String[] getSelectedWords() {
        ArrayList result = new ArrayList();
        if (displayItems != null && !displayItems.isEmpty()) {
            Iterator it = displayItems.iterator();
            while (it.hasNext()) {
                Quiz group = (Quiz) it.next();
                if (group.getQuestions() != null && !group.getQuestions().isEmpty()) {
                    Iterator it1 = group.getQuestions().iterator();
                    while (it1.hasNext()) {
                        Quiz level = (Quiz) it1.next();
                        if (level.getScore() != 0) {
                            result.addAll(level.getAnswers());
                        }
                    }
                }
            }
        }
        return (String[]) result.toArray(new String[0]);
    }

    /**
     * Converts the selected string ids with AppUtils.parseIdPairs, requests a loading dialog with
     * a 500 ms delay, and runs a GameLoadTask of type 9 for the course and current languages. The
     * isAdded check is needed because startActivityForResult throws when the fragment is no longer
     * attached to an activity.
     */
    public final void startReview() {
        String[] inArray = getSelectedWords();
        ArrayList inList = AppUtils.parseIdPairs(appId, inArray);

        LoadingDialog2 loadingDialog = new LoadingDialog2();
        loadingDialog.init();
        loadingDialog.showDelayed(activityRef.get(), 500);

        gameTask = new GameLoadTask(activityRef.get(), 9,
                AppUtils.getStoredLanguageId(activityRef.get()), AppUtils.getLanguageId(activityRef.get()));
        gameTask.setResultListener(new GameLoadTask.ResultListener() {
            @Override
            public void onResult(ArrayList result) {
                loadingDialog.dismiss();
                if (result != null && isAdded()) {
                    Intent intent = new Intent(activityRef.get(), wpActivity.class);
                    Bundle extras = new Bundle();
                    extras.putInt("reviewAppID", appId);
                    extras.putInt("gameTypeFlag", 9);
                    extras.putParcelable("listWordsID", new GameItemsContainer(result));
                    extras.putInt("reviewType", 111);
                    intent.putExtras(extras);
                    // Request code 777; no result handler for it appears in this class.
                    startActivityForResult(intent, 777);
                }
            }
        });
        // gameTask is kept in a field so onDestroyView can cancel it.
        gameTask.execute(new SearchRequest(appId, inList));
    }

    /**
     * Holds the fragment only weakly, so a running load does not keep it in memory. Each phase
     * does its work only while the fragment still exists and is not being removed.
     */
    public static class LoadTask extends AsyncTaskRunner<Void, Void> {
        public final WeakReference<HandsFreeMainFragment> ownerRef;

        public LoadTask(HandsFreeMainFragment owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (ownerRef.get() != null && !ownerRef.get().isRemoving()) {
                ownerRef.get().showLoadingDialog();
            }
        }

        @Override
        public Void doInBackground(Void... args) {
            if (ownerRef.get() != null && !ownerRef.get().isRemoving()) {
                // Order matters: the progress and review ids must be loaded before loadTopics
                // sorts item ids into the filtered trees against them. knownIds is needed only
                // later, by buildDisplayItems.
                ownerRef.get().loadProgressStatus();
                ownerRef.get().loadReviewIds();
                ownerRef.get().loadTopics();
                ownerRef.get().loadKnownIds();
            }
            return null;
        }

        @Override
        public void onResult(Void result) {
            super.onResult(result);
            // Runs on the main thread after the background work, closing the dialog and then
            // building the list from the loaded trees.
            if (ownerRef.get() != null && !ownerRef.get().isRemoving()) {
                ownerRef.get().dismissLoadingDialog();
                ownerRef.get().buildDisplayList();
            }
        }
    }
}
