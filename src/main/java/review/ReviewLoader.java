/*
 * Loads review content for a topic on an AsyncTask worker, reports it through listeners and caches
 * each section's item total in SharedPreferences. doInBackground passes its Integer arguments
 * (topic id, type, position) to loadReviewItems. That method runs one section query chosen by type
 * and position, saves the total and returns a ContentBundle, which onPostExecute hands to the
 * ResultListener on the main thread. Position 9 instead runs loadAllAndNotify, which reports each
 * section to the ProgressListener from the worker thread and returns null, so no result is
 * delivered. Listeners must be set before the task runs: with no progress listener, position 9
 * loads nothing.
 */
package review;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;

import app.data.ContentBundle;
import app.data.Notice;
import app.data.Badge;
import app.data.ReviewItem;
import app.data.RuleItem;
import app.data.Quiz;

import app.database.AlphabetDatabase;
import app.database.LearningDatabase;
import app.database.UserDataDbHelper;

import app.progress.ProgressSyncTask;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;

import com.norvotix.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class ReviewLoader extends AsyncTask<Integer, Void, ContentBundle> {

    /**
     * Receives each section of a position 9 load: onItemLoaded gets the section number, its data
     * and the total just saved. onStarted is called once, after the last section, for types other
     * than 1.
     */
    public interface ProgressListener {
        void onStarted();
        void onItemLoaded(int index, ContentBundle data, int totalCount);
    }

    /**
     * Receives the bundle of a single-section load on the main thread; null bundles are never
     * passed on.
     */
    public interface ResultListener {
        void onResult(ContentBundle data);
    }

    /**
     * A mutable pair of listener slots, either of which may be null; the static accessors read and
     * write the slots of the holder they are given.
     */
    public static class ListenerHolder {
        public ProgressListener progressListener;
        public ResultListener resultListener;

        public static ProgressListener getProgressListener(ListenerHolder holder) { return holder.progressListener; }
        public static ResultListener getResultListener(ListenerHolder holder) { return holder.resultListener; }
        public static void setProgressListener(ListenerHolder holder, ProgressListener listener) { holder.progressListener = listener; }
        public static void setResultListener(ListenerHolder holder, ResultListener listener) { holder.resultListener = listener; }
    }

    /**
     * Held weakly, so a pending task does not keep the context reachable; each query reads it
     * again through get().
     */
    public WeakReference contextRef;
    public ListenerHolder listeners;
    /**
     * When false, queryAbcTopics only considers the first four rows of its topic query.
     */
    public boolean showAll;

    public ReviewLoader(Context context, boolean showAll) {
        contextRef = new WeakReference<>(context);
        this.showAll = showAll;
    }

    /**
     * Reads params[0] as the topic id, params[1] as the type and params[2] as the position, so
     * fewer than three arguments throw ArrayIndexOutOfBoundsException. Each saved count uses the
     * type as the section and the position as the category in its preference key.
     */
    public ContentBundle loadReviewItems(Integer... params) {
        // Returns null, and so delivers nothing, once the context has been collected.
        if (contextRef == null || contextRef.get() == null) return null;

        int topicId = params[0];
        int type = params[1];
        int position = params[2];

        // Position 9 reports through the progress listener instead of returning data, whatever the
        // type.
        if (position == 9) {
            loadAllAndNotify(topicId, type);
            return null;
        }

        // For type 1, position 1 lists subtopics that have progress and saves how many there are.
        // Every other position lists fully finished alphabet topics and saves the sum of their
        // counts.
        if (type == 1) {
            ContentBundle quizData = null;

            if (position == 1) {
                quizData = new ContentBundle(queryCompletedTopics((Context) contextRef.get()), null);
                saveReviewCount((Context) contextRef.get(), topicId, type, position, quizData.getQuestions().size());
            } else {
                quizData = new ContentBundle(null, queryAbcTopics((Context) contextRef.get()));
                int total = 0;

                // Example: two RuleItems with counts 5 and 7 save a total of 12.
                if (quizData.getAnswers() != null) {
                    for (int i = 0; i < quizData.getAnswers().size(); i++) {
                        total += ((RuleItem) quizData.getAnswers().get(i)).getCount();
                    }
                }
                saveReviewCount((Context) contextRef.get(), topicId, type, position, total);
            }

            return quizData;
        } else {
            // Other types choose by position. Each case except 10 saves the sum of its grouped
            // item sizes, and unknown positions return null.
            switch (position) {
                case 3: {
                    // Position 3 groups items into period categories, and the total is the number
                    // of tags across all categories.
                    ContentBundle data = new ContentBundle(buildCategoryGroups((Context) contextRef.get(), topicId, type), null, null);
                    int total = 0;

                    if (data.getLessons() != null) {
                        for (int i = 0; i < data.getLessons().size(); i++) {
                            total += ((Notice) data.getLessons().get(i)).getTags().size();
                        }
                    }

                    saveReviewCount((Context) contextRef.get(), topicId, type, position, total);
                    return data;
                }

                // Positions 4, 5, 6 and 8 are passed on as the level for queryWordsByLevel, and
                // the total sums getTotal() over each Quiz.
                case 4:
                case 5:
                case 6:
                case 8: {
                    ContentBundle data = new ContentBundle(null, queryWordsByLevel((Context) contextRef.get(), topicId, type, position), null);
                    int total = 0;

                    if (data.getWords() != null) {
                        for (int i = 0; i < data.getWords().size(); i++) {
                            total += ((Quiz) data.getWords().get(i)).getTotal();
                        }
                    }

                    saveReviewCount((Context) contextRef.get(), topicId, type, position, total);
                    return data;
                }

                // Position 7 uses the grouped activities from queryWords and counts the items
                // inside every Badge.
                case 7: {
                    ContentBundle data = new ContentBundle(null, null, queryWords((Context) contextRef.get(), topicId, type));
                    int total = 0;

                    if (data.getPhrases() != null) {
                        for (int i = 0; i < data.getPhrases().size(); i++) {
                            total += ((Badge) data.getPhrases().get(i)).getItems().size();
                        }
                    }

                    saveReviewCount((Context) contextRef.get(), topicId, type, position, total);
                    return data;
                }

                // Position 10 ignores the type argument, loads queryWords for languageId 2 and 3
                // together and saves no count.
                case 10: {
                    return new ContentBundle(new ArrayList[]{
                            queryWords((Context) contextRef.get(), topicId, 2),
                            queryWords((Context) contextRef.get(), topicId, 3)
                    });
                }

                default: {
                    return null;
                }
            }
        }
    }

    /**
     * Sections are loaded in a fixed order and each is reported as soon as it is ready; every step
     * rechecks the listener, so clearing it mid-load stops the callbacks of the sections not yet
     * started (a section already started still reports to the listener it read).
     */
    public final void loadAllAndNotify(int topicId, int type) {
        int total = 0;
        ContentBundle data;
        ProgressListener listener;

        // Type 1 reports sections 1 and 2 only. total is still 0 here, so section 2's sum starts
        // clean.
        if (type == 1) {
            if (listeners != null && (listener = ListenerHolder.getProgressListener(listeners)) != null) {
                data = new ContentBundle(queryCompletedTopics((Context) contextRef.get()), null);
                saveReviewCount((Context) contextRef.get(), topicId, type, 1, data.getQuestions().size());
                listener.onItemLoaded(1, data, data.getQuestions().size());
            }

            if (listeners != null && (listener = ListenerHolder.getProgressListener(listeners)) != null) {
                data = new ContentBundle(null, queryAbcTopics((Context) contextRef.get()));

                if (data.getAnswers() != null) {
                    for (int i = 0; i < data.getAnswers().size(); i++) {
                        total += ((RuleItem) data.getAnswers().get(i)).getCount();
                    }
                }
                saveReviewCount((Context) contextRef.get(), topicId, type, 2, total);
                listener.onItemLoaded(2, data, total);
            }
        } else {
            // Other types report sections 3 to 7 in order, then section 8 for type 2 only. Each
            // total is saved before the listener sees it, so getSavedReviewCount called inside
            // onItemLoaded already returns the new value.
            if (listeners != null && (listener = ListenerHolder.getProgressListener(listeners)) != null) {
                data = new ContentBundle(buildCategoryGroups((Context) contextRef.get(), topicId, type), null, null);
                total = 0;

                if (data.getLessons() != null) {
                    for (int i = 0; i < data.getLessons().size(); i++) {
                        total += ((Notice) data.getLessons().get(i)).getTags().size();
                    }
                }

                saveReviewCount((Context) contextRef.get(), topicId, type, 3, total);
                listener.onItemLoaded(3, data, total);
            }

            if (listeners != null && (listener = ListenerHolder.getProgressListener(listeners)) != null) {
                data = new ContentBundle(null, queryWordsByLevel((Context) contextRef.get(), topicId, type, 4), null);
                total = 0;

                if (data.getWords() != null) {
                    for (int i = 0; i < data.getWords().size(); i++) {
                        total += ((Quiz) data.getWords().get(i)).getTotal();
                    }
                }

                saveReviewCount((Context) contextRef.get(), topicId, type, 4, total);
                listener.onItemLoaded(4, data, total);
            }

            if (listeners != null && (listener = ListenerHolder.getProgressListener(listeners)) != null) {
                data = new ContentBundle(null, queryWordsByLevel((Context) contextRef.get(), topicId, type, 5), null);
                total = 0;

                if (data.getWords() != null) {
                    for (int i = 0; i < data.getWords().size(); i++) {
                        total += ((Quiz) data.getWords().get(i)).getTotal();
                    }
                }

                saveReviewCount((Context) contextRef.get(), topicId, type, 5, total);
                listener.onItemLoaded(5, data, total);
            }

            if (listeners != null && (listener = ListenerHolder.getProgressListener(listeners)) != null) {
                data = new ContentBundle(null, queryWordsByLevel((Context) contextRef.get(), topicId, type, 6), null);
                total = 0;

                if (data.getWords() != null) {
                    for (int i = 0; i < data.getWords().size(); i++) {
                        total += ((Quiz) data.getWords().get(i)).getTotal();
                    }
                }

                saveReviewCount((Context) contextRef.get(), topicId, type, 6, total);
                listener.onItemLoaded(6, data, total);
            }

            if (listeners != null && (listener = ListenerHolder.getProgressListener(listeners)) != null) {
                data = new ContentBundle(null, null, queryWords((Context) contextRef.get(), topicId, type));
                total = 0;

                if (data.getPhrases() != null) {
                    for (int i = 0; i < data.getPhrases().size(); i++) {
                        total += ((Badge) data.getPhrases().get(i)).getItems().size();
                    }
                }

                saveReviewCount((Context) contextRef.get(), topicId, type, 7, total);
                listener.onItemLoaded(7, data, total);
            }

            // Section 8 is loaded only when the type is 2.
            if (type == 2 && listeners != null && (listener = ListenerHolder.getProgressListener(listeners)) != null) {
                data = new ContentBundle(null, queryWordsByLevel((Context) contextRef.get(), topicId, type, 8), null);
                total = 0;

                if (data.getWords() != null) {
                    for (int i = 0; i < data.getWords().size(); i++) {
                        total += ((Quiz) data.getWords().get(i)).getTotal();
                    }
                }

                saveReviewCount((Context) contextRef.get(), topicId, type, 8, total);
                listener.onItemLoaded(8, data, total);
            }

            // onStarted follows every section of this branch; the type 1 branch never calls it.
            if (listeners != null && (listener = ListenerHolder.getProgressListener(listeners)) != null) {
                listener.onStarted();
            }
        }
    }

    /**
     * Creates the holder on first use, so both setters fill the same instance.
     */
    public ReviewLoader.ListenerHolder getListenerHolder() {
        if (listeners != null) return listeners;
        listeners = new ListenerHolder();
        return listeners;
    }

    /**
     * These public wrappers run the queries synchronously on the calling thread and save no
     * counts.
     */
    public ArrayList getCompletedTopics(Context context) {
        return queryCompletedTopics(context);
    }

    @Override
    public ContentBundle doInBackground(Integer... objects) {
        return loadReviewItems(objects);
    }

    /**
     * The preference file shared by the save and read methods; the prefix begins every count key.
     */
    public final String prefsName = "languages_review_params";
    public final String reviewCountPrefix = "review_count_";

    /**
     * Reads the total saved under "review_count_<topicId>_<section>_<categoryId>". It returns -1
     * when there is no context or nothing has been saved yet, which keeps that case apart from a
     * saved total of 0. Example: topic 12, type 2, position 4 reads "review_count_12_2_4".
     */
    public int getSavedReviewCount(Context context, int topicId, int section, int categoryId) {
        SharedPreferences preferences = getPrefs(context);

        if (preferences != null) {
            return preferences.getInt(reviewCountPrefix + topicId + "_" + section + "_" + categoryId, -1);
        }

        return -1;
    }

    public ArrayList getWords(Context context, int topicId, int languageId) {
        return queryWords(context, topicId, languageId);
    }

    public ArrayList getWordsByLevel(Context context, int topicId, int languageId, int level) {
        return queryWordsByLevel(context, topicId, languageId, level);
    }

    public ArrayList getAbcTopics(Context context) {
        return queryAbcTopics(context);
    }

    /**
     * A null context yields null, which both the save and the read paths treat as nothing to do.
     */
    public final SharedPreferences getPrefs(Context context) {
        return context != null ? context.getSharedPreferences(prefsName, Context.MODE_PRIVATE) : null;
    }

    /**
     * A new ProgressSyncTask is built for the topic on each call, and it receives the language id
     * together with the string AppUtils.getTranslatedText returns for it.
     */
    public final ArrayList queryWords(Context context, int topicId, int languageId) {
        String table = AppUtils.getTranslatedText(context, languageId);
        return new ProgressSyncTask(context, topicId).loadGroupedActivities(languageId, table);
    }

    /**
     * Same as queryWords, except that loadTopicsForMode also filters by the given level.
     */
    public final ArrayList queryWordsByLevel(Context context, int topicId, int languageId, int level) {
        String table = AppUtils.getTranslatedText(context, languageId);
        return new ProgressSyncTask(context, topicId).loadTopicsForMode(languageId, table, level);
    }

    /**
     * Builds a RuleItem for each alphabet topic whose child subtopics all have progress, running
     * one user-database query per topic row.
     */
    public final ArrayList queryAbcTopics(Context context) {
        ArrayList items = new ArrayList();
        LearningDatabase db = AlphabetDatabase.getInstance(context);
        LearningDatabase userDb = UserDataDbHelper.getUserInstance(context);
        // Columns: 0 is the topic MediaID, 1 and 2 are the display strings of the Media row joined
        // through InfoN2, and 3 is the number of child Media rows of the topic. The stored
        // language id is concatenated into the SQL text.
        Cursor subtopicCursor = db.query("Select a.MediaID, l.InfoS1, l.InfoS2, (Select count() from Media where ParentMediaID = a.MediaID) as t from (Select MediaID, InfoN2 from Media where TypeId = 7 and ParentMediaID in (Select MediaID from Media where TypeID = 5 and infoN1 = 2 and LanguageID = " + AppUtils.getStoredLanguageId(context) + ")) as a Join Media as l on l.MediaID = a.InfoN2");

        if (subtopicCursor != null) {
            if (subtopicCursor.getCount() > 0) {
                subtopicCursor.moveToFirst();

                while (!subtopicCursor.isAfterLast()) {
                    // Counts the distinct SubtopicID values with progress for this topic: the
                    // inner query yields one row per SubtopicID and the outer query counts those
                    // rows.
                    Cursor progressCursor = userDb.query("Select count() from (Select count() from progressAbc where languageID = " + AppUtils.getStoredLanguageId(context) + " and TopicID = " + subtopicCursor.getInt(0) + " group By SubtopicID)");

                    if (progressCursor != null) {
                        if (progressCursor.getCount() > 0) {
                            progressCursor.moveToFirst();

                            // A row is skipped when its cursor position is past 3 and showAll is
                            // false, or when its progress count differs from its child count.
                            // Example: a topic with 5 children and 5 completed subtopics at
                            // position 2 is added, but at position 4 it is skipped unless showAll.
                            // Positions count every row, skipped ones included. This path closes
                            // and advances the cursors itself, because continue bypasses the steps
                            // at the end of the loop.
                            if ((subtopicCursor.getPosition() > 3 && !showAll) || progressCursor.getInt(0) != subtopicCursor.getInt(3)) {
                                progressCursor.close();
                                subtopicCursor.moveToNext();
                                continue;
                            }

                            // The title joins both display strings, and the child count is
                            // formatted into the lettersCount resource as the subtitle.
                            items.add(new RuleItem(subtopicCursor.getInt(0), subtopicCursor.getInt(3), subtopicCursor.getString(1) + subtopicCursor.getString(2), context.getResources().getString(ResourceIds2.lettersCount, String.valueOf(subtopicCursor.getInt(3))), false));
                        }

                        progressCursor.close();
                    }

                    subtopicCursor.moveToNext();
                }
            }

            subtopicCursor.close();
        }

        return items;
    }

    /**
     * Builds a ReviewItem for each Media row two levels below the language's TypeId 5, InfoN1 = 1
     * roots that has at least one progress row.
     */
    public final ArrayList queryCompletedTopics(Context context) {
        ArrayList items = new ArrayList();
        LearningDatabase db = AlphabetDatabase.getInstance(context);
        LearningDatabase userDb = UserDataDbHelper.getUserInstance(context);
        Cursor subtopicCursor = db.query("Select ParentMediaID, MediaID, InfoS1, InfoS2 from Media where ParentMediaId in (Select MediaID from Media where ParentMediaID in (Select MediaID from Media where LanguageID = " + AppUtils.getStoredLanguageId(context) + " and TypeId = 5 and InfoN1 = 1))");

        if (subtopicCursor != null) {
            if (subtopicCursor.getCount() > 0) {
                subtopicCursor.moveToFirst();

                while (!subtopicCursor.isAfterLast()) {
                    // Matches progress on both TopicID (the row's parent) and SubtopicID (its own
                    // MediaID), running one query per row.
                    Cursor progressCursor = userDb.query("Select count() from progressAbc where languageID = " + AppUtils.getStoredLanguageId(context) + " and TopicID = " + subtopicCursor.getInt(0) + " And SubtopicID = " + subtopicCursor.getInt(1));

                    if (progressCursor != null) {
                        if (progressCursor.getCount() > 0) {
                            progressCursor.moveToFirst();
                            String log = subtopicCursor.getInt(0) + " " + subtopicCursor.getInt(1) + " " + subtopicCursor.getString(2) + " " + progressCursor.getInt(0);

                            if (progressCursor.getInt(0) >= 1)
                                items.add(new ReviewItem(subtopicCursor.getInt(0), subtopicCursor.getInt(1), subtopicCursor.getString(2), subtopicCursor.getString(3), false));
                        }

                        progressCursor.close();
                    }

                    subtopicCursor.moveToNext();
                }
            }

            subtopicCursor.close();
        }
        return items;
    }

    /**
     * Asks ProgressSyncTask for ids at nine period arguments and turns each non-empty result into
     * a shuffled Notice. Empty periods are left out, so a category's index depends on which
     * periods had items.
     */
    public final ArrayList buildCategoryGroups(Context context, int topicId, int languageId) {
        ArrayList categories = new ArrayList();
        String table = AppUtils.getTranslatedText(context, languageId);
        String day = context.getResources().getString(ResourceIds2.reviewDay);
        String yesterday = context.getResources().getString(ResourceIds2.reviewYesterday);
        String threeDays = context.getResources().getString(ResourceIds2.reviewThreeDays);
        String week = context.getResources().getString(ResourceIds2.reviewWeek);
        String twoWeeks = context.getResources().getString(ResourceIds2.reviewTwoWeeks);
        String month = context.getResources().getString(ResourceIds2.reviewMonth);
        String threeMonths = context.getResources().getString(ResourceIds2.reviewThreeMonths);
        String sixMonths = context.getResources().getString(ResourceIds2.reviewSixMonths);
        String allTime = context.getResources().getString(ResourceIds2.reviewAllTime);
        ProgressSyncTask syncTask = new ProgressSyncTask(context, topicId);
        // The arguments pair with titles in order: 1 with reviewDay, -1 with reviewYesterday, -3
        // with reviewThreeDays, -7 with reviewWeek, -14 with reviewTwoWeeks, -30 with reviewMonth,
        // -90 with reviewThreeMonths, -180 with reviewSixMonths and 0 with reviewAllTime.
        ArrayList tomorrowIds = syncTask.getLearnedInPeriod(languageId, 1, table);
        ArrayList todayIds = syncTask.getLearnedInPeriod(languageId, -1, table);
        ArrayList yesterdayIds = syncTask.getLearnedInPeriod(languageId, -3, table);
        ArrayList last3DayIds = syncTask.getLearnedInPeriod(languageId, -7, table);
        ArrayList last7DayIds = syncTask.getLearnedInPeriod(languageId, -14, table);
        ArrayList last2WeeksIds = syncTask.getLearnedInPeriod(languageId, -30, table);
        ArrayList last1MonthIds = syncTask.getLearnedInPeriod(languageId, -90, table);
        ArrayList last3MonthIds = syncTask.getLearnedInPeriod(languageId, -180, table);
        ArrayList last6MonthIds = syncTask.getLearnedInPeriod(languageId, 0, table);

        if (!tomorrowIds.isEmpty()) {
            // Shuffling changes the item order within a category on every load, while the
            // categories keep the fixed order below.
            Collections.shuffle(tomorrowIds);
            categories.add(new Notice(day, tomorrowIds, ResourceIds.iconReviewDay, false));
        }

        if (!todayIds.isEmpty()) {
            Collections.shuffle(todayIds);
            categories.add(new Notice(yesterday, todayIds, ResourceIds.iconReviewYesterday, false));
        }

        if (!yesterdayIds.isEmpty()) {
            Collections.shuffle(yesterdayIds);
            categories.add(new Notice(threeDays, yesterdayIds, ResourceIds.iconReviewThreeDays, false));
        }

        if (!last3DayIds.isEmpty()) {
            Collections.shuffle(last3DayIds);
            categories.add(new Notice(week, last3DayIds, ResourceIds.iconReviewWeek, false));
        }

        if (!last7DayIds.isEmpty()) {
            Collections.shuffle(last7DayIds);
            categories.add(new Notice(twoWeeks, last7DayIds, ResourceIds.iconReviewTwoWeeks, false));
        }

        if (!last2WeeksIds.isEmpty()) {
            Collections.shuffle(last2WeeksIds);
            categories.add(new Notice(month, last2WeeksIds, ResourceIds.iconReviewMonth, false));
        }

        if (!last1MonthIds.isEmpty()) {
            Collections.shuffle(last1MonthIds);
            categories.add(new Notice(threeMonths, last1MonthIds, ResourceIds.iconReviewThreeMonths, false));
        }

        if (!last3MonthIds.isEmpty()) {
            Collections.shuffle(last3MonthIds);
            categories.add(new Notice(sixMonths, last3MonthIds, ResourceIds.iconReviewSixMonths, false));
        }

        if (!last6MonthIds.isEmpty()) {
            Collections.shuffle(last6MonthIds);
            categories.add(new Notice(allTime, last6MonthIds, ResourceIds.iconReviewAllTime, false));
        }

        if (languageId == 3) {
            for (int i = 0; i < categories.size(); i++) {
                String id = ((Notice) categories.get(i)).getTitle() + " ";
            }
        }

        return categories;
    }

    /**
     * Writes under the same key layout that getSavedReviewCount reads. apply updates the in-memory
     * preferences at once and writes to disk in the background; a null context skips the write.
     */
    public void saveReviewCount(Context context, int topicId, int section, int categoryId, int count) {
        SharedPreferences preferences = getPrefs(context);
        if (preferences == null) return;

        SharedPreferences.Editor editor = preferences.edit();

        if (editor != null) {
            editor.putInt(reviewCountPrefix + topicId + "_" + section + "_" + categoryId, count);
            editor.apply();
        }
    }

    /**
     * Null results, from position 9, an unknown position or a lost context, never reach the
     * listener, and nothing happens when no result listener is set.
     */
    public void deliverResult(ContentBundle result) {
        if (result != null && listeners != null && ListenerHolder.getResultListener(listeners) != null) {
            ListenerHolder.getResultListener(listeners).onResult(result);
        }
    }

    /**
     * AsyncTask calls this on the main thread with the value doInBackground returned.
     */
    @Override
    public void onPostExecute(ContentBundle result) {
        deliverResult(result);
    }

    /**
     * The setters can be called in any order; each fills its own slot in the shared holder.
     */
    public void setProgressListener(ReviewLoader.ProgressListener listener) {
        ListenerHolder.setProgressListener(getListenerHolder(), listener);
    }

    public void setResultListener(ReviewLoader.ResultListener listener) {
        ListenerHolder.setResultListener(getListenerHolder(), listener);
    }
}
