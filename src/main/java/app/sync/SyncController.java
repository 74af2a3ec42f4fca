/*
 * Pulls a user's learning progress for one or more courses from Firebase Realtime Database, merges
 * it with the local SQLite progress tables, and then hands over to an upload task. startSync
 * checks the entry conditions and calls startDownload. Its single-value query feeds a new thread
 * that builds ExerciseResult or WordProgress items, and a DownloadTask writes them. handleResult
 * then either pages the query again or moves on through syncOldPhrases or commitAndLoad, whose
 * upload callbacks end the step and chain to the next content type or course. Every step shares
 * the controller's fields, the weakly held Activity context and the Application active flag that
 * startSync sets and finishSync clears.
 */
package app.sync;

import com.google.firebase.auth.FirebaseUser;

import achievements.AchievementManager;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.anim.ProgressBarAnimation;
import app.database.LearningDatabase;
import app.database.UserDataDbHelper;
import app.dialog.InfoDialog;
import app.progress.ForgettingCurve;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

import org.greenrobot.eventbus.EventBus;

import challenge.ChallengeManager;

import app.model.dashboard.DashboardEvent;

import events2.NavigationEvent;

import com.norvotix.activities.Application;
import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import stats.ExerciseResult;
import stats.WordProgress;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

/**
 * Holds the state of one sync run. startSync or startSyncFromList must run first, because
 * contextRef and, for the progress figures, courseIds are set there and read by almost every other
 * method.
 */
public class SyncController {

    /**
     * OR of the right flags reported by the upload and old-phrase steps; it is also set true
     * whenever a page moves the stored timestamp. Nothing here sets it back to false, so once true
     * it stays true for the controller's life.
     */
    public boolean synced = false;

    /**
     * Query and listener of the pending Firebase read, kept so cancelTasks can detach the
     * listener; cancelTasks clears both together.
     */
    public Query request;
    public ValueEventListener listener;

    /**
     * Highest overall percentage shown so far, on the 0–100 scale from getRealProgress.
     * updateProgress drops any lower value, and startSyncFromList resets it to 0.
     */
    public int progress;

    /**
     * Raw weak reference to the Activity that started the run. Each use checks get() for null
     * because the Activity may be collected mid-run, and callers cast the result to Context,
     * Activity or BaseAuthActivity as they need.
     */
    public WeakReference contextRef;
    /**
     * Created lazily by setListener; every callback site checks both the holder and its listener
     * for null before calling.
     */
    public ListenerHolder listenerHolder;

    /**
     * The progress views are looked up again by tag on each UI update, so they follow the current
     * content view rather than one captured at start.
     */
    public ProgressBarAnimation progressAnimation;
    public TextView progressCountView;
    public ProgressBar progressBar;
    /**
     * Upload task created by commitAndLoad; only one is kept, and an older one is cancelled before
     * a new one replaces it.
     */
    public ProgressUploadTask progressLoader;

    /**
     * Writer of the latest downloaded page. Each new page cancels and replaces it, and a cancelled
     * AsyncTask gets onCancelled instead of onPostExecute, so a stale page never reaches
     * handleResult.
     */
    public DownloadTask downloadTask;
    /**
     * Set only by syncOldPhrases; cancelTasks cancels it and drops the reference.
     */
    public AnswerSync courseHelper;

    /**
     * courseIds is the ordered list of language ids for a multi-course run, set by
     * startSyncFromList and read by nextCourseId and getRealProgress. appIds lists the content
     * types for the language, filled by startSync only when empty and walked by syncNextApp in
     * mode 2.
     */
    public ArrayList courseIds, appIds;
    /**
     * Uid from AppUtils.getFirebaseUid, used as the child under users in every query path;
     * startSync sets it only after it finds a signed-in user.
     */
    public String userId;
    /**
     * True from the start of a download until finishSync. startTime is the true-time clock value
     * taken when a type 2 run starts.
     */
    public boolean transferring = false;
    public long startTime = 0;

    /**
     * Callbacks to the screen that started the sync; every call site in this class ignores the
     * boolean they return.
     */
    public interface SyncListener {
        boolean onStart(int languageId, int appId);

        boolean onDownloaded(int languageId, int appId, boolean right);

        boolean onComplete(int languageId, int appId);

        boolean onCancel(int languageId, int appId);

        boolean onProgressUpdate(int languageId, int appId);

        boolean onError(int languageId, int appId);
    }

    /**
     * Writes one page of downloaded items into the local tables on a pool thread, then decides on
     * the main thread what follows, through handleResult. Every execute call in this class passes
     * languageId, type and mode in that order. Its other methods drive the upload and the chaining
     * to the next content type or course.
     */
    public class DownloadTask extends AsyncTask<Integer, Integer, Boolean> {
        /**
         * ExerciseResult items for type 1 and WordProgress items for other types; an empty list
         * writes nothing but still leads to handleResult.
         */
        public final ArrayList items;
        public int languageId;
        public int type;
        public int mode;

        public DownloadTask(ArrayList items) {
            this.items = items;
        }

        @Override
        public Boolean doInBackground(Integer... params) {
            return writeProgress(params);
        }

        @Override
        public void onPostExecute(Boolean result) {
            handleResult(result);
        }

        /**
         * Returns true whenever the context is alive and nothing threw, even when nothing was
         * written because items were empty or needsConsentPrompt was false. It returns false when
         * the context is gone, when the type 1 batch throws, or on any other exception, which the
         * outer catch swallows.
         */
        public Boolean writeProgress(Integer... params) {
            try {
                // The fields keep the parameters so handleResult and the chaining methods can use
                // them after the background step.
                languageId = params[0];
                type = params[1];
                mode = params[2];
                if (contextRef != null && contextRef.get() != null) {
                    // Posted before any write and whether or not items is empty; the 105 code
                    // follows later from the upload callbacks, advanceToNextCourse or a cancelled
                    // type 1 read.
                    EventBus.getDefault().post(new DashboardEvent(type, 104));

                    if (items != null && !items.isEmpty()) {

                        // The same needsConsentPrompt check that startSync and startDownload
                        // require also gates the local write.
                        if (AppUtils.needsConsentPrompt((Context) contextRef.get())) {
                            // Type 2 maps to progressWords, type 1 to progressAbc and any other
                            // type to progressPhrases; handleResult repeats the same mapping.
                            String table = "";
                            if (type == 2)
                                table = "progressWords";
                            else if (type == 1)
                                table = "progressAbc";
                            else table = "progressPhrases";

                            LearningDatabase db = UserDataDbHelper.getUserInstance((Context) contextRef.get());
                            // WordProgress items are split by isExisting(): words found locally
                            // during the merge are updated, and the rest are inserted.
                            if (type != 1) {
                                ArrayList<WordProgress> updateItems = new ArrayList<>();
                                ArrayList<WordProgress> insertItems = new ArrayList<>();
                                for (int i = 0; i < items.size(); i++) {
                                    WordProgress word = (WordProgress) items.get(i);
                                    if (word.isExisting())
                                        updateItems.add(word);
                                    else insertItems.add(word);
                                }

                                if (!updateItems.isEmpty()) {
                                    try {
                                        // Compiled once and rebound for each word. languageID is
                                        // concatenated into the SQL, while p_WP_ID is the last
                                        // bound parameter, number 17.
                                        SQLiteStatement stmt = db.database.compileStatement("UPDATE " + table
                                                + " Set gamesPlayedStatus=?, gamesBestAnswerStatus=?, gamesLastAnswerStatus=?, " +
                                                "iterationsPlayedStatus=?, iterationsBestAnswerStatus=?, iterationsLastAnswerStatus=?, " +
                                                "activityState=?, activityCorrectAnswerDate=?, activityCycle=?, activityExpiration=?, " +
                                                "sessionIterationsPlayedStatus=?, changed=?, timestamp=?, " +
                                                "isKnow=?, knowEd=?, learnedDay=? " +
                                                "where languageID=" + languageId + " and p_WP_ID=?");

                                        // All updates share one transaction. If an execute throws,
                                        // setTransactionSuccessful is skipped and endTransaction
                                        // in the finally block rolls the batch back; the exception
                                        // then reaches the outer catch, and the task returns
                                        // false.
                                        db.database.beginTransaction();
                                        for (int i = 0; i < updateItems.size(); i++) {
                                            WordProgress word = updateItems.get(i);
                                            stmt.clearBindings();

                                            stmt.bindLong(1, word.getGamesPlayedStatus());
                                            stmt.bindLong(2, word.getGamesBestAnswerStatus());
                                            stmt.bindLong(3, word.getGamesLastAnswerStatus());
                                            // The iterations columns take the same three values as
                                            // the games columns, and
                                            // sessionIterationsPlayedStatus, parameter 11, also
                                            // takes gamesPlayedStatus.
                                            stmt.bindLong(4, word.getGamesPlayedStatus());
                                            stmt.bindLong(5, word.getGamesBestAnswerStatus());
                                            stmt.bindLong(6, word.getGamesLastAnswerStatus());
                                            stmt.bindLong(7, word.getActivityState());
                                            stmt.bindLong(8, word.getActivityCorrectAnswerDate());
                                            stmt.bindLong(9, word.getActivityCycle());
                                            stmt.bindLong(10, word.getActivityExpiration());
                                            stmt.bindLong(11, word.getGamesPlayedStatus());
                                            // changed is 1 exactly when getTimestamp() is positive
                                            // and 0 for zero or negative values; the raw value
                                            // itself goes to timestamp.
                                            stmt.bindLong(12, (word.getTimestamp() > 0) ? 1 : 0);
                                            stmt.bindLong(13, word.getTimestamp());

                                            stmt.bindLong(14, word.getIsKnow());
                                            stmt.bindLong(15, word.getKnowEd());
                                            stmt.bindLong(16, word.getLearnedDay());
                                            stmt.bindLong(17, word.getWordId());
                                            stmt.execute();
                                        }
                                        stmt.close();
                                        db.database.setTransactionSuccessful();
                                    } finally {
                                        if (db.database.inTransaction())
                                            db.database.endTransaction();
                                    }
                                }

                                // Inserts run in a second, separate transaction, so updates
                                // already committed above stay even if this batch rolls back.
                                if (!insertItems.isEmpty()) {
                                    try {
                                        SQLiteStatement stmt = db.database.compileStatement("INSERT INTO " + table
                                                + " (p_WP_ID, languageID, gamesPlayedStatus, gamesBestAnswerStatus, gamesLastAnswerStatus, " +
                                                "iterationsPlayedStatus, iterationsBestAnswerStatus, iterationsLastAnswerStatus, " +
                                                "answers, correctness, " +
                                                "activityState, activityCorrectAnswerDate, activityCycle, activityExpiration, " +
                                                "sessionDayStamp, sessionIterationsPlayedStatus, sessionOptions, views, " +
                                                "changed, timestamp, " +
                                                "isKnow, knowEd, learnedDay) " +
                                                "Values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

                                        db.database.beginTransaction();
                                        for (int i = 0; i < insertItems.size(); i++) {
                                            WordProgress word = insertItems.get(i);
                                            // A row written since the read (a local answer) is newer: it stays.
                                            if (DatabaseUtils.longForQuery(db.database, "SELECT count(*) FROM " + table + " WHERE languageID=? AND p_WP_ID=?",
                                                    new String[]{String.valueOf(languageId), String.valueOf(word.getWordId())}) > 0)
                                                continue;
                                            stmt.clearBindings();

                                            // The insert sets every column explicitly: answers,
                                            // correctness and views start at 1, sessionOptions at
                                            // 0, and sessionDayStamp takes the word's edit date.
                                            stmt.bindLong(1, word.getWordId());
                                            stmt.bindLong(2, languageId);
                                            stmt.bindLong(3, word.getGamesPlayedStatus());
                                            stmt.bindLong(4, word.getGamesBestAnswerStatus());
                                            stmt.bindLong(5, word.getGamesLastAnswerStatus());
                                            stmt.bindLong(6, word.getGamesPlayedStatus());
                                            stmt.bindLong(7, word.getGamesBestAnswerStatus());
                                            stmt.bindLong(8, word.getGamesLastAnswerStatus());
                                            stmt.bindLong(9, 1);
                                            stmt.bindLong(10, 1);
                                            stmt.bindLong(11, word.getActivityState());
                                            stmt.bindLong(12, word.getActivityCorrectAnswerDate());
                                            stmt.bindLong(13, word.getActivityCycle());
                                            stmt.bindLong(14, word.getActivityExpiration());
                                            stmt.bindLong(15, word.getEditDate());
                                            stmt.bindLong(16, word.getGamesPlayedStatus());
                                            stmt.bindLong(17, 0);
                                            stmt.bindLong(18, 1);
                                            stmt.bindLong(19, (word.getTimestamp() > 0) ? 1 : 0);
                                            stmt.bindLong(20, word.getTimestamp());
                                            stmt.bindLong(21, word.getIsKnow());
                                            stmt.bindLong(22, word.getKnowEd());
                                            stmt.bindLong(23, word.getLearnedDay());
                                            stmt.execute();
                                        }
                                        stmt.close();
                                        db.database.setTransactionSuccessful();
                                    } finally {
                                        if (db.database.inTransaction())
                                            db.database.endTransaction();
                                    }
                                }
                                // In mode 4 this marks stage 2 of the progress scale as done;
                                // getRealProgress turns 100 there into 60% of the course's share.
                                if (mode == 4)
                                    updateProgress(2, languageId, 100);
                            } else if (db != null) {
                                try {
                                    db.database.beginTransaction();
                                    for (int i = 0; i < items.size(); i++) {
                                        ExerciseResult item = (ExerciseResult) items.get(i);
                                        if (item != null) {
                                            int topic = item.getId();
                                            int sub = item.getLevel();
                                            float value = item.getAccuracy();

                                            ContentValues values = new ContentValues();
                                            values.put("languageID", languageId);
                                            values.put("TopicID", topic);
                                            values.put("SubtopicID", sub);
                                            values.put("GameID", 0);
                                            values.put("GameType", 0);
                                            values.put("Progress", value);
                                            values.put("DataTime", item.getTime());
                                            values.put("changed", 0);

                                            // Example: stored rows for one topic and subtopic
                                            // summing to 0.4, with an incoming 0.6, give dbPr 0.4
                                            // <= 0.6, so the rows are deleted and one row with
                                            // Progress 0.6 is inserted. An incoming 0.3 leaves
                                            // them untouched.
                                            Cursor cursor = db.query("Select SUM(Progress) from " + table
                                                    + " where languageID = " + languageId + " and TopicID = " + topic + " and SubtopicID = " + sub);
                                            // With no cursor, or a cursor with no row, the item is
                                            // inserted directly.
                                            if (cursor != null) {
                                                if (cursor.getCount() > 0) {
                                                    cursor.moveToFirst();
                                                    float progress = cursor.getFloat(0);
                                                    progress = Math.max(progress, value);
                                                    float dbPr = cursor.getFloat(0);
                                                    if (dbPr <= value) {
                                                        db.execute("delete from " + table
                                                                + " where languageID = " + languageId + " and TopicID = " + topic + " and SubtopicID = " + sub);
                                                        db.insertRow(table, "", values);
                                                    }
                                                } else db.insertRow(table, "", values);
                                                cursor.close();
                                            } else db.insertRow(table, "", values);
                                        }
                                    }
                                    db.database.setTransactionSuccessful();
                                } catch (Exception e) {
                                    return false;
                                } finally {
                                    if (db.database.inTransaction())
                                        db.database.endTransaction();
                                }
                            }
                        }
                    }
                    // A live context gives true here even when nothing was written.
                    return true;
                } else return false;
            } catch (Exception e) {
            }
            return false;
        }

        /**
         * Picks the timestamp that handleResult compares with the stored one: the last item after
         * a successful write, the first after a failed one, and 0 for an empty page. Type 1 reads
         * getDuration, other types getEditDate. startDownload orders its queries by ed, so the
         * last item holds the page's highest cloud ed.
         */
        public final long getProgressValue(boolean result) {
            if (items != null && !items.isEmpty()) {
                int index = result ? items.size() - 1 : 0;
                if (type == 1)
                    return ((ExerciseResult) items.get(index)).getDuration();
                else
                    return ((WordProgress) items.get(index)).getEditDate();
            } else return 0;
        }

        /**
         * Returns the course after currentCourse in courseIds, or 0 when there is none. Example:
         * with [5, 8, 9], 5 gives 8, while 9 gives 0 because index 3 equals the size. An id not in
         * the list has indexOf -1, so index 0 fails the index > 0 test and 0 comes back too.
         */
        public final int nextCourseId(int currentCourse) {
            if (courseIds != null) {
                int currentIndex = courseIds.indexOf(currentCourse);
                int index = currentIndex + 1;
                if (index > 0 && index < courseIds.size()) {
                    return (int) courseIds.get(index);
                }
            }
            return 0;
        }

        /**
         * Runs once the download side of a content type is done. It calls the UserDataDbHelper
         * alphabet step when isAlphabetMigrated is false for the language, then starts a fresh
         * ProgressUploadTask whose callbacks end this step and choose the next one. The appId
         * passed here is the same value the download used as type.
         */
        public final void commitAndLoad(int appId) {
            if (contextRef != null && contextRef.get() != null) {
                if (!AppPreferences.isAlphabetMigrated(((Context) contextRef.get()), languageId)) {
                    UserDataDbHelper dbPhrase = UserDataDbHelper.getUserInstance((Context) contextRef.get());
                    dbPhrase.fixAbcProgress(languageId);
                }
                if (listenerHolder != null && listenerHolder.listener != null)
                    listenerHolder.listener.onError(languageId, appId);


                // Only one upload runs at a time; a leftover one is cancelled before it is
                // replaced.
                if (progressLoader != null) {
                    progressLoader.cancel(true);
                    progressLoader = null;
                }
                progressLoader = new ProgressUploadTask((Context) contextRef.get());
                progressLoader.setCallback(new ProgressUploadTask.UploadCallback() {
                    @Override
                    public boolean onPrepared(int languageId, int appId) {
                        if (listenerHolder != null && listenerHolder.listener != null) {
                            // Only relays preparation to the listener; nothing chains from here.
                            listenerHolder.listener.onProgressUpdate(languageId, appId);

                        }
                        return false;
                    }

                    @Override
                    public boolean onError(int languageId, int appId) {
                        // A failed upload still counts as done for chaining. Outside mode 4 the
                        // content type is marked synchronized and the next one is tried; in mode 4
                        // the run moves to the next course.
                        EventBus.getDefault().post(new DashboardEvent(appId, 105));
                        if (listenerHolder != null && listenerHolder.listener != null)
                            listenerHolder.listener.onCancel(languageId, appId);
                        // finishSync clears the Application active flag that startSync checks, so
                        // it must run before syncNextApp or advanceToNextCourse tries to start the
                        // next step.
                        finishSync((Context) contextRef.get());
                        if (mode != 4) {
                            AppPreferences.markSynchronized((Context) contextRef.get(), languageId, appId);
                            syncNextApp();
                        } else advanceToNextCourse();
                        return false;
                    }

                    @Override
                    public boolean onFinished(int languageId, int appId, boolean right) {
                        EventBus.getDefault().post(new DashboardEvent(appId, 105));
                        if (listenerHolder != null && listenerHolder.listener != null) {
                            // The listener receives the accumulated synced value, not only this
                            // call's flag, so one earlier right result keeps it true.
                            synced = synced || right;
                            listenerHolder.listener.onDownloaded(languageId, appId, synced);
                        }
                        finishSync((Context) contextRef.get());
                        // Only outside mode 4 does each finished upload report onComplete; in mode
                        // 4 onComplete comes once, from advanceToNextCourse after the last course.
                        if (mode != 4) {
                            if (listenerHolder != null && listenerHolder.listener != null)
                                listenerHolder.listener.onComplete(languageId, appId);
                            AppPreferences.markSynchronized((Context) contextRef.get(), languageId, appId);
                            syncNextApp();
                        } else advanceToNextCourse();
                        return false;
                    }
                });
                try {
                    // The parameters are languageId, appId and mode. If execute throws, the
                    // exception is swallowed, no callback fires and nothing chains further.
                    progressLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, languageId, appId, mode);
                } catch (Exception e) {
                }
            }
        }

        /**
         * Used in mode 4 only. It starts the same content type for the next language in courseIds
         * or, after the last one, reports onComplete and shows the transfer dialog.
         */
        public final void advanceToNextCourse() {
            if (contextRef != null && contextRef.get() != null) {
                EventBus.getDefault().post(new DashboardEvent(type, 105));
                int nextCourse = nextCourseId(languageId);
                if (nextCourse != 0)
                    startSync((Context) contextRef.get(), nextCourse, type, mode);
                else {
                    if (listenerHolder != null && listenerHolder.listener != null)
                        listenerHolder.listener.onComplete(languageId, type);

                    ((Activity) contextRef.get()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The Handler is created inside runOnUiThread so it binds to the main
                            // looper whatever thread calls this method. The dialog appears one
                            // second later, and only if the Activity is still referenced then.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (contextRef != null && contextRef.get() != null) {
                                        new InfoDialog().showInfo((Context) contextRef.get(), ResourceIds.transfer_icon,
                                                ((Context) contextRef.get()).getResources().getString(ResourceIds2.transfer_title),
                                                ((Context) contextRef.get()).getResources().getString(ResourceIds2.transfer_message));
                                    }
                                }
                            }, 1000);
                        }
                    });
                }
            }
        }

        /**
         * Decides what follows a written page by comparing the stored timestamp for this language
         * and type with the page's edge value from getProgressValue. A different value saves it
         * and makes startDownload request the next page from there. An equal value ends the
         * paging: the progress table gets its indexes, and the run goes on to syncOldPhrases in
         * mode 4 for type 3, or to commitAndLoad.
         */
        public void handleResult(Boolean result) {
            if (contextRef != null && contextRef.get() != null) {
                long value = AppPreferences.getTimeStamp((Context) contextRef.get(), languageId, type);
                long actual = getProgressValue(result);
                // Example: stored 1000 and a last edit date of 5000 save 5000 and query again from
                // 5000. startAt is inclusive, so the next page starts with that same item, and if
                // nothing newer exists its edge is 5000 again and the paging stops. An empty page
                // gives 0, which equals a stored 0.
                if (value != actual)
                    synced = true;
                else {
                    if (type == 2) {
                        long duration = AppUtils.getTrueTimeMillis() - startTime;
                    }
                    String progressTable = "";
                    if (type == 2)
                        progressTable = "progressWords";
                    else if (type == 1)
                        progressTable = "progressAbc";
                    else progressTable = "progressPhrases";

                    LearningDatabase db = UserDataDbHelper.getUserInstance((Context) contextRef.get());
                    // Index names are database-wide; the phrases table takes the names
                    // ProgressSyncTask gives its indexes.
                    String suffix = type == 3 ? "3" : "";
                    db.execute("create index wpIndex" + suffix + " on " + progressTable + " (p_WP_ID)");
                    db.execute("create index bestIndex" + suffix + " on " + progressTable + " (gamesBestAnswerStatus)");
                    db.execute("create index actStateIndex" + suffix + " on " + progressTable + " (activityState)");
                }
                if (items != null && value != actual) {
                    // The timestamp is saved before startDownload because startDownload reads it
                    // as the new query's lower bound.
                    AppPreferences.setTimeStamp((Context) contextRef.get(), languageId, type, actual);
                    startDownload(languageId, type, mode);
                } else if (mode == 4 && type == 3)
                    syncOldPhrases();
                else commitAndLoad(type);
            }
        }

        /**
         * Hands the phrases of a mode 4 run to AnswerSync before uploading. Whether it finishes or
         * fails, commitAndLoad follows with the appId it reports, and its progress values fill
         * stage 3, the 60–100% part of the course's share.
         */
        public final void syncOldPhrases() {
            courseHelper = new AnswerSync();
            courseHelper.setListener(new AnswerSync.ProgressListener() {
                @Override
                public boolean onFinish(int course, int appId, boolean right) {
                    synced = synced || right;
                    commitAndLoad(appId);
                    return false;
                }

                @Override
                public void onUpdate(int value) {
                    if (mode == 4)
                        updateProgress(3, languageId, value);
                }

                @Override
                public boolean onSkip(int course, int appId) {
                    return false;
                }

                @Override
                public boolean onError(int course, int appId) {
                    commitAndLoad(appId);
                    return false;
                }
            });

            courseHelper.startSync((Context) contextRef.get(), languageId, type, mode);
        }

        /**
         * Chains content types in mode 2 by starting the first entry of appIds whose
         * synchronization status is not yet set, and posts NavigationEvent 16 once every entry is
         * set. In other modes it only finishes the sync.
         */
        public final void syncNextApp() {
            if (contextRef != null && contextRef.get() != null) {
                finishSync((Context) contextRef.get());
                if (mode == 2) {
                    int appId = -1;
                    for (Object id : appIds) {
                        if (!AppPreferences.isSynchronizationStatus((Context) contextRef.get(), languageId, (Integer) id)) {
                            appId = (Integer) id;
                            break;
                        }
                    }

                    if (appId != -1)
                        startSync((Context) contextRef.get(), languageId, appId, mode);
                    else {
                        EventBus.getDefault().post(new NavigationEvent(16));
                    }
                }
            }
        }
    }

    /**
     * Ends the current step: it cancels all pending work, clears transferring and deactivates the
     * Application so that the next startSync may begin. The context must be a BaseAuthActivity, as
     * the cast requires; a null context skips only the deactivation.
     */
    public final void finishSync(Context context) {
        cancelTasks();
        transferring = false;
        if (context != null) {
            Application app = (Application) ((BaseAuthActivity) context).getApplication();
            if (app != null)
                app.deactivate();
        }
    }

    /**
     * Stops all four kinds of pending work and nulls each field so later checks see nothing
     * running; the Firebase listener is detached only when both request and listener are set.
     */
    public final void cancelTasks() {
        if (request != null && listener != null) {
            request.removeEventListener(listener);
            listener = null;
            request = null;
        }

        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }

        if (courseHelper != null) {
            courseHelper.cancelTasks();
            courseHelper = null;
        }

        if (progressLoader != null) {
            progressLoader.cancel(true);
            progressLoader = null;
        }
    }

    /**
     * Reads one page of cloud progress for a language and type and passes it, after parsing and
     * merging, to a new DownloadTask. The query runs only when the user state is nonzero,
     * needsConsentPrompt holds, and the language is the stored one or mode is 4. Otherwise an
     * empty DownloadTask still runs, so handleResult keeps the chain going.
     */
    public final void startDownload(final int languageId, final int type, final int mode) {
        if (contextRef != null && contextRef.get() != null) {
            if (AppUtils.getUserState((Context) contextRef.get()) != 0
                    && AppUtils.needsConsentPrompt((Context) contextRef.get())
                    && (languageId == AppUtils.getStoredLanguageId((Context) contextRef.get()) || mode == 4)) {
                FirebaseDatabase firebase = FirebaseDatabase.getInstance();
                // Type 1 reads the sp node, whose child keys have the form topic_subtopic.
                if (type == 1) {
                    Query progressNode = firebase.getReference("v1")
                            .child("users")
                            .child(userId)
                            .child("cs")
                            .child(String.valueOf(languageId))
                            .child(String.valueOf(type))
                            .child("sp");
                    listener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot response) {
                            // Parsing runs on a new thread rather than on the Firebase callback's
                            // thread.
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        ArrayList<ExerciseResult> items = new ArrayList<>();
                                        for (DataSnapshot ds : response.getChildren()) {
                                            if (ds.getKey() != null && ds.getValue() != null) {
                                                String key = String.valueOf(ds.getKey());
                                                // Example: key 12_3 gives topic 12 and subtopic 3. A
                                                // key without an underscore throws, the catch below
                                                // finishes the sync, and no DownloadTask starts.
                                                int topic = Integer.parseInt(key.substring(0, key.indexOf('_')));
                                                int sub = Integer.parseInt(key.substring(key.indexOf('_') + 1));
                                                float progress = 0;
                                                // Progress comes from pr, or is 1 when only ld is
                                                // present, or else 0. lastDay is ld when present,
                                                // otherwise ed for non-negative progress.
                                                if (ds.child("pr").getValue() != null)
                                                    progress = Float.parseFloat(String.valueOf(ds.child("pr").getValue()));
                                                else if (ds.child("ld").getValue() != null)
                                                    progress = 1;

                                                // ed is required here: a missing value turns into
                                                // the string null, parseLong throws, and the catch
                                                // finishes the sync.
                                                long edTimestamp = Long.parseLong(String.valueOf((ds.child("ed")).getValue()));
                                                long lastDay = ds.child("ld").getValue() != null ? Long.parseLong(String.valueOf((ds.child("ld")).getValue())) :
                                                        (progress >= 0) ? edTimestamp : 0;
                                                items.add(new ExerciseResult(topic, sub, progress, lastDay, edTimestamp, 0));
                                            }
                                        }
                                        // A previous page's task is cancelled so its handleResult
                                        // cannot run alongside this page's.
                                        if (downloadTask != null)
                                            downloadTask.cancel(true);
                                        downloadTask = new DownloadTask(items);
                                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, languageId, type, mode);
                                    } catch (Exception e) {
                                        finishSync((Context) contextRef.get());
                                    }
                                }
                            }.start();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // A failed read posts the 105 code, tells the listener onCancel and
                            // finishes the sync; no further content type or course is started.
                            EventBus.getDefault().post(new DashboardEvent(type, 105));
                            if (listenerHolder != null && listenerHolder.listener != null)
                                listenerHolder.listener.onCancel(languageId, type);
                            finishSync((Context) contextRef.get());
                        }
                    };
                    // The stored timestamp is the lower bound on ed, so each query resumes where
                    // the last page ended, with at most 1000 children per page.
                    final long from = AppPreferences.getTimeStamp((Context) contextRef.get(), languageId, type);

                    request = progressNode.orderByChild("ed").startAt(from).limitToFirst(1000);
                    request.addListenerForSingleValueEvent(listener);
                } else {
                    // All other types read the si node, whose child keys are word ids.
                    Query requestSel = firebase.getReference("v1")
                            .child("users")
                            .child(userId)
                            .child("cs")
                            .child(String.valueOf(languageId))
                            .child(String.valueOf(type))
                            .child("si");
                    listener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot response) {
                            new Thread() {
                                @Override
                                public void run() {
                                    ArrayList<WordProgress> items = new ArrayList<>();
                                    // A null or empty response leaves items empty, and the empty
                                    // list still goes to a DownloadTask below.
                                    if (response.getValue() == null || response.getValue() == null || response.getChildren().toString().isEmpty()) {
                                    } else {
                                        // Builds a comma-separated id list for one IN query. Each
                                        // key passes through Integer.parseInt, so only numeric ids
                                        // reach the SQL, and a non-numeric key throws.
                                        StringBuilder ids = new StringBuilder();
                                        for (DataSnapshot ds : response.getChildren()) {
                                            if (ds.getKey() != null) {
                                                ids.append(Integer.parseInt(ds.getKey()));
                                                ids.append(",");
                                            }
                                        }

                                        if (!ids.toString().isEmpty()) {
                                            // Drops the trailing comma, so 4,9,12, becomes 4,9,12.
                                            ids = new StringBuilder(ids.substring(0, ids.length() - 1));
                                            response.getChildren().toString();

                                            // Type 2 reads progressWords and any other type
                                            // reaching this branch reads progressPhrases, matching
                                            // the tables writeProgress writes.
                                            String table = type == 2 ? "progressWords" : "progressPhrases";

                                            String select = "Select p_WP_ID, gamesPlayedStatus,  gamesBestAnswerStatus, " +
                                                    "gamesLastAnswerStatus,activityState, activityCycle, timestamp, activityCorrectAnswerDate, activityExpiration," +
                                                    " isKnow, knowEd, learnedDay from " +
                                                    table + " where languageID = " + languageId + " and p_WP_ID in (" + ids.toString() + ")";

                                            LearningDatabase dbPhrase = UserDataDbHelper.getUserInstance((Context) contextRef.get());
                                            Cursor cursor = dbPhrase.query(select);
                                            ArrayList<WordProgress> phraseWords = new ArrayList<>();
                                            if (cursor != null) {
                                                // If the user database is not ready, the cursor is
                                                // closed and no items are built, so an empty page is
                                                // written.
                                                if (dbPhrase.isReady()) {
                                                    if (cursor.getCount() > 0) {
                                                        cursor.moveToFirst();
                                                        while (!cursor.isAfterLast()) {
                                                            // Local rows become WordProgress objects with exist
                                                            // true and 0 in the fifth position, and are matched
                                                            // to cloud nodes by word id below; ids of 0 or less
                                                            // are skipped.
                                                            if (cursor.getInt(cursor.getColumnIndex("p_WP_ID")) > 0)
                                                                phraseWords.add(new WordProgress(cursor.getInt(cursor.getColumnIndex("p_WP_ID")),
                                                                        cursor.getInt(cursor.getColumnIndex("gamesPlayedStatus")),
                                                                        cursor.getInt(cursor.getColumnIndex("gamesBestAnswerStatus")),
                                                                        cursor.getInt(cursor.getColumnIndex("gamesLastAnswerStatus")),
                                                                        0,
                                                                        cursor.getInt(cursor.getColumnIndex("activityState")),
                                                                        cursor.getInt(cursor.getColumnIndex("activityCycle")),
                                                                        cursor.getInt(cursor.getColumnIndex("timestamp")),
                                                                        cursor.getLong(cursor.getColumnIndex("activityCorrectAnswerDate")),
                                                                        cursor.getLong(cursor.getColumnIndex("activityExpiration")),
                                                                        cursor.getInt(cursor.getColumnIndex("isKnow")),
                                                                        cursor.getLong(cursor.getColumnIndex("knowEd")),
                                                                        cursor.getLong(cursor.getColumnIndex("learnedDay")), true));
                                                            cursor.moveToNext();
                                                        }
                                                    }
                                                    cursor.close();

                                                    // Merges each cloud node with its local row into one
                                                    // WordProgress. Local values are the base, cloud
                                                    // game results are OR-ed in, and the activity, know
                                                    // and learned-day fields are settled one by one.
                                                    // syncBits starts from the local getTimestamp()
                                                    // value and goes back into the same constructor
                                                    // position.
                                                    int validNodesCount = 0;
                                                    int wpID = 0;
                                                    for (DataSnapshot ds : response.getChildren()) {
                                                        if (ds.getKey() != null) {
                                                            validNodesCount++;

                                                            wpID = Integer.parseInt(ds.getKey());
                                                            if (wpID > 0) {
                                                                long edTimestamp = Long.parseLong(String.valueOf((ds.child("ed")).getValue()));
                                                                // Every field defaults to 0 and exist stays false
                                                                // when no local row matches, so such a word is built
                                                                // from cloud data alone.
                                                                int gamesPlayedBits = 0, gamesBestAnswerBits = 0, localBestBit = 0, gamesLastAnswerBits = 0;
                                                                int activityState = 0, syncBits = 0, activityCycle = 0, isKnow = 0;
                                                                boolean exist = false;
                                                                long activityExpiration = 0, knowEd = 0;

                                                                long learnedDay = 0, activityCorrectAnswerDate = 0;

                                                                // A linear search through the local rows.
                                                                // localBestBit keeps the local best bits before any
                                                                // cloud bit is added.
                                                                for (WordProgress item : phraseWords) {
                                                                    if (item.getWordId() == wpID) {
                                                                        exist = true;
                                                                        gamesPlayedBits = item.getGamesPlayedStatus();
                                                                        gamesBestAnswerBits = localBestBit = item.getGamesBestAnswerStatus();

                                                                        gamesLastAnswerBits = item.getGamesLastAnswerStatus();
                                                                        activityState = item.getActivityState();
                                                                        activityCycle = item.getActivityCycle();
                                                                        syncBits = item.getTimestamp();
                                                                        activityCorrectAnswerDate = item.getActivityCorrectAnswerDate();
                                                                        activityExpiration = item.getActivityExpiration();

                                                                        isKnow = item.getIsKnow();
                                                                        knowEd = item.getKnowEd();
                                                                        learnedDay = item.getLearnedDay();
                                                                        break;
                                                                    }
                                                                }
                                                                int fireBaseBestBit = 0;
                                                                // Each key under cg maps to a game bit that is OR-ed
                                                                // into the played, best and last bits alike, and
                                                                // into fireBaseBestBit, which holds only the cloud's
                                                                // games.
                                                                for (DataSnapshot result : ds.child("cg").getChildren()) {
                                                                    if (result.getKey() != null) {
                                                                        int bit = AppUtils.getGameIdForKey(type, Integer.parseInt(result.getKey()));
                                                                        gamesPlayedBits |= AppUtils.getGameBit(type, bit);
                                                                        gamesBestAnswerBits |= AppUtils.getGameBit(type, bit);
                                                                        gamesLastAnswerBits |= AppUtils.getGameBit(type, bit);
                                                                        fireBaseBestBit |= AppUtils.getGameBit(type, bit);
                                                                    }
                                                                }

                                                                int firIsKnow = 0;
                                                                long firKnowEd = 0;
                                                                // The cloud know state comes from kn/hd and its time
                                                                // from kn/ed; without hd, both stay 0.
                                                                if (ds.child("kn").child("hd").getValue() != null) {
                                                                    firIsKnow = Integer.parseInt(String.valueOf(ds.child("kn").child("hd").getValue()));
                                                                    firKnowEd = Long.parseLong(String.valueOf(ds.child("kn").child("ed").getValue()));
                                                                }
                                                                long firLearnedDay = ds.child("ld").getValue() != null ? Long.parseLong(String.valueOf((ds.child("ld").getValue()))) : 0;

                                                                // Marks games played locally but missing in the cloud
                                                                int firBit = filterBits(type, localBestBit, fireBaseBestBit);
                                                                // The filtered bits replace the syncBits read from
                                                                // the local row instead of adding to them. Example:
                                                                // if games A and B have bits 2 and 4, local best 6
                                                                // and cloud best 2 give 4, so only B is marked.
                                                                syncBits = firBit;

                                                                // Reads the active activity node, filling missing fields
                                                                DataSnapshot activityNode = ds.child("pa");
                                                                int firActivityCycle = 0, firActivityState = 0;
                                                                long firActivityDate = 0;
                                                                if (activityNode.getValue() != null) {
                                                                    // With both cy and ed present, the cloud cycle, date
                                                                    // and state are taken as given. A missing st counts
                                                                    // as 0, and a positive cycle with state 0 counts as
                                                                    // state 1.
                                                                    if (activityNode.child("cy").getValue() != null && activityNode.child("ed").getValue() != null) {
                                                                        firActivityState = 0;
                                                                        if (activityNode.child("st").getValue() != null)
                                                                            firActivityState = Integer.parseInt(String.valueOf(activityNode.child("st").getValue()));
                                                                        firActivityCycle = Integer.parseInt(String.valueOf(activityNode.child("cy").getValue()));
                                                                        if (firActivityCycle > 0 && firActivityState == 0)
                                                                            firActivityState = 1;
                                                                        firActivityDate = Long.parseLong(String.valueOf((activityNode.child("ed")).getValue()));
                                                                    } else {
                                                                        // Reached with cy present but ed absent, so
                                                                        // firActivityDate takes the current true time. The
                                                                        // local side is set one cycle ahead of the cloud,
                                                                        // with a correct-answer date one unit later, so the
                                                                        // cycle comparison below keeps the local values and
                                                                        // sets the 411 bit.
                                                                        if (activityNode.child("cy").getValue() != null) {
                                                                            firActivityCycle = Integer.parseInt(String.valueOf(activityNode.child("cy").getValue()));
                                                                            activityCycle = firActivityCycle + 1;
                                                                            firActivityDate = activityNode.child("ed").getValue() != null ? Long.parseLong(String.valueOf((activityNode.child("ed")).getValue())) : AppUtils.getTrueTimeMillis();
                                                                            activityCorrectAnswerDate = firActivityDate + 1;

                                                                            if (firActivityCycle == 0)
                                                                                syncBits = syncBits | AppUtils.getGameBit(type, 411);

                                                                            activityState = 1;
                                                                            firActivityState = 0;
                                                                        }
                                                                    }
                                                                }

                                                                // Reconciles the know state with the newer side
                                                                if (firKnowEd >= knowEd) {
                                                                    // Example: a cloud kn/ed of 200 against a local
                                                                    // knowEd of 150 takes the cloud state. A local 250
                                                                    // with a different state keeps the local one and
                                                                    // sets the 410 bit.
                                                                    knowEd = firKnowEd;
                                                                    isKnow = firIsKnow;

                                                                    syncBits &= ~AppUtils.getGameBit(type, 410);
                                                                } else if (isKnow != firIsKnow)
                                                                    syncBits |= AppUtils.getGameBit(type, 410);
                                                                else {
                                                                    // A newer local time with the same state takes the
                                                                    // cloud values and clears the 410 bit, since both
                                                                    // sides already agree on the state.
                                                                    knowEd = firKnowEd;
                                                                    isKnow = firIsKnow;
                                                                    syncBits &= ~AppUtils.getGameBit(type, 410);
                                                                }

                                                                // A positive cloud cycle that differs from the local
                                                                // one is settled by date. A later local
                                                                // correct-answer date keeps the local cycle and sets
                                                                // the 411 bit; otherwise the cloud cycle, date and
                                                                // state are taken and the expiry is recomputed from
                                                                // the forgetting curve.
                                                                if (firActivityCycle > 0) {
                                                                    if (activityCycle != firActivityCycle) {
                                                                        if (activityCorrectAnswerDate > firActivityDate)
                                                                            syncBits |= AppUtils.getGameBit(type, 411);
                                                                        else {
                                                                            activityCycle = firActivityCycle;
                                                                            activityCorrectAnswerDate = firActivityDate;
                                                                            activityState = firActivityState;

                                                                            activityExpiration = nextTimestamp(activityCycle, activityCorrectAnswerDate);
                                                                        }
                                                                    }
                                                                }

                                                                // Derives the learned day when neither side has one
                                                                if (firLearnedDay != 0 && learnedDay == 0) {
                                                                    learnedDay = firLearnedDay;
                                                                } else if (firLearnedDay == 0 && learnedDay == 0) {
                                                                    long learnedDate;
                                                                    if (activityCycle > 0) {
                                                                        syncBits |= AppUtils.getGameBit(type, 412);
                                                                        learnedDate = activityCorrectAnswerDate > 0 ? activityCorrectAnswerDate : edTimestamp;
                                                                    } else if (fireBaseBestBit == (type == 2 ? 255 : 4095)) {
                                                                        syncBits |= AppUtils.getGameBit(type, 412);
                                                                        learnedDate = activityCorrectAnswerDate > 0 ? activityCorrectAnswerDate : edTimestamp;
                                                                        if (activityCycle == 0) {
                                                                            activityExpiration = nextTimestamp(1, learnedDate);
                                                                            syncBits |= AppUtils.getGameBit(type, 411);
                                                                            activityCorrectAnswerDate = learnedDate;
                                                                            activityCycle = 1;
                                                                            activityState = 1;
                                                                        }
                                                                    } else {
                                                                        // learnedDay is 0 in this branch, so the learned day
                                                                        // stays unset.
                                                                        learnedDate = learnedDay;
                                                                    }
                                                                    learnedDay = learnedDate;
                                                                }
                                                                // State 2 always ends with cycle 5, which also keeps
                                                                // the next block from restarting it at cycle 1.
                                                                if (activityState == 2)
                                                                    activityCycle = 5;

                                                                // A cloud learned day with no cycle starts cycle 1,
                                                                // with a correct-answer date one past the later of
                                                                // the cloud and local dates. Example: a cloud date
                                                                // of 900 and a local 700 give 901.
                                                                if (firLearnedDay > 0 && activityCycle == 0) {
                                                                    syncBits |= AppUtils.getGameBit(type, 411);
                                                                    if (firActivityDate > activityCorrectAnswerDate)
                                                                        activityCorrectAnswerDate = firActivityDate + 1;
                                                                    else
                                                                        activityCorrectAnswerDate = activityCorrectAnswerDate + 1;
                                                                    activityCycle = 1;
                                                                    activityState = 1;
                                                                }

                                                                // Each cloud node with a positive id yields exactly
                                                                // one item, in the order the response lists its
                                                                // children.
                                                                items.add(new WordProgress(wpID, gamesPlayedBits, gamesBestAnswerBits, gamesLastAnswerBits, edTimestamp, activityState,
                                                                        activityCycle, syncBits, activityCorrectAnswerDate, activityExpiration, isKnow, knowEd, learnedDay, exist));

                                                                if (mode == 4) {
                                                                    // validNodesCount counts the parsed child nodes
                                                                    // against the child count of response, used as the total,
                                                                    // to give this stage's 0–100 value.
                                                                    float part = (float) validNodesCount / response.getChildrenCount();
                                                                    // Example: after 50 of 200 nodes, part is 0.25 and
                                                                    // stage 1 gets 25; with a single course,
                                                                    // getRealProgress turns that into (int) 7.5, so 7%
                                                                    // is shown.
                                                                    updateProgress(1, languageId, (int) (part * 100));
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else cursor.close();
                                            }
                                        }
                                    }

                                    // Always reached with whatever items were built, so
                                    // handleResult also runs for empty or not-ready cases; a
                                    // failing execute is swallowed.
                                    try {
                                        if (downloadTask != null) {
                                            downloadTask.cancel(true);
                                            downloadTask = null;
                                        }
                                        downloadTask = new DownloadTask(items);
                                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, languageId, type, mode);
                                    } catch (Exception e) {
                                    }
                                }
                            }.start();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // Unlike the type 1 branch, no DashboardEvent is posted when this read
                            // is cancelled.
                            if (listenerHolder != null && listenerHolder.listener != null)
                                listenerHolder.listener.onCancel(languageId, type);

                            finishSync((Context) contextRef.get());
                        }
                    };
                    final long from = AppPreferences.getTimeStamp((Context) contextRef.get(), languageId, type);
                    // Mode 4 reads all matching children in one page, so its progress fraction
                    // covers the whole remainder; other modes page 1000 at a time through
                    // handleResult.
                    if (mode == 4) {
                        request = requestSel.orderByChild("ed").startAt(from);
                    } else {
                        request = requestSel.orderByChild("ed").startAt(from).limitToFirst(1000);
                    }

                    request.addListenerForSingleValueEvent(listener);
                }
            } else {
                // The empty task lets handleResult decide the next step even when the cloud query
                // is not allowed.
                try {
                    if (downloadTask != null)
                        downloadTask.cancel(true);
                    downloadTask = new DownloadTask(new ArrayList());
                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, languageId, type, mode);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Gives the next review time from ForgettingCurve for a cycle number and its base time. The
     * merge calls it with an adopted cloud cycle, or with cycle 1 for a word first counted as
     * learned.
     */
    public final long nextTimestamp(int screen, long timeStamp) {
        ForgettingCurve forgettingCurve = new ForgettingCurve();
        return forgettingCurve.getNextDate(screen, timeStamp);
    }

    /**
     * Returns the bits of this type's games that are set in from and clear in to; a bit that
     * belongs to none of the type's game ids is never copied.
     */
    public final int filterBits(int type, int from, int to) {
        int bits = 0;
        ArrayList<Integer> games = AppUtils.getGameIdsForType(type);
        for (Integer id : games) {
            if ((from & AppUtils.getGameBit(type, id)) > 0) {
                if ((to & AppUtils.getGameBit(type, id)) == 0)
                    bits |= AppUtils.getGameBit(type, id);
            }
        }
        return bits;
    }

    /**
     * Creates the holder on first use so setListener and every later callback share one instance.
     */
    public final ListenerHolder getOrCreateListenerHolder() {
        if (listenerHolder != null) {
            return listenerHolder;
        } else {
            listenerHolder = new ListenerHolder();
            return listenerHolder;
        }
    }

    public static class ListenerHolder {
        public SyncListener listener;
    }

    public SyncController() {
    }

    /**
     * Raises the visible progress for one stage of the current course: 1 while merging, 2 after
     * writing, 3 from AnswerSync. A value at or below the shown percentage is dropped, so the bar
     * never moves back. Callers include worker threads, so all view work is posted to the UI
     * thread.
     */
    public final void updateProgress(int type, int languageId, int value) {
        if (contextRef != null && contextRef.get() != null) {
            int progress = getRealProgress(type, languageId, value);
            if (this.progress >= progress) {
                return;
            }
            this.progress = progress;
            ((Activity) contextRef.get()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findProgressViews();
                    if (progressBar != null) {
                        // A new animation starts only when none is attached to the bar. The bar's
                        // scale is the percentage times 10, so 100% is 1000.
                        if (progressBar.getAnimation() == null) {
                            progressBar.setProgress(0);
                            progressAnimation = new ProgressBarAnimation(progressBar, progressBar.getProgress(), SyncController.this.progress * 10);
                            progressAnimation.setDuration(700);
                            progressAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                            progressBar.startAnimation(progressAnimation);
                            progressAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    if (progressBar != null) {
                                        // When an animation ends below 1000 it continues toward
                                        // the latest percentage, picking up updates that came in
                                        // while it ran; at 1000 the bar resets to 0.
                                        if (progressBar.getProgress() < 1000)
                                            progressAnimation.animateTo(SyncController.this.progress * 10);
                                        else progressBar.setProgress(0);
                                    }
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                        }
                    }
                    if (progressCountView != null)
                        progressCountView.setText(SyncController.this.progress + "%");
                }
            });
        }
    }

    /**
     * Maps a stage value from 0 to 100 to the overall percentage. Stage 1 covers 0–30 of a
     * course's share, stage 2 covers 30–60 and any other stage 60–100, and each course gets 100 /
     * size points in list order. Example: three courses give 33 each; the second course at stage 2
     * with value 50 has part 45, so the result is 33 + (int)(33 × 0.45) = 47. courseIds must be
     * set and non-empty.
     */
    public final int getRealProgress(int type, int languageId, int value) {
        int total = courseIds.size();
        int part = 0;
        switch (type) {
            case 1:
                part = (int) (((float) value / 100) * 30);
                break;
            case 2:
                part = (int) (((float) value / 100) * 30 + 30);
                break;
            default:
                part = (int) (((float) value / 100) * 40 + 60);
                break;
        }
        int index = courseIds.indexOf(languageId);
        int progSegment = 100 / total;
        return progSegment * index + (int) (progSegment * ((float) part / 100));
    }

    /**
     * Looks the views up by tag in the Activity's content view each time; either may stay null,
     * and updateProgress checks both.
     */
    public final void findProgressViews() {
        if (contextRef != null && contextRef.get() != null) {
            ViewGroup decorView = (ViewGroup) ((Activity) contextRef.get()).getWindow().getDecorView();
            ViewGroup view = decorView.findViewById(android.R.id.content);
            if (view != null) {
                progressBar = view.findViewWithTag("transferProgressTag");
                progressCountView = view.findViewWithTag("transferProgressCountTag");
            }
        }
    }

    public void setListener(SyncListener listener) {
        ListenerHolder holder = getOrCreateListenerHolder();
        holder.listener = listener;
    }

    /**
     * Begins syncing one content type for one language. It stops at once with onCancel and
     * finishSync when the type is already synchronized or the language is not the stored one (both
     * ignored in mode 4), when no user is signed in, when needsConsentPrompt is false, or when the
     * Application is already active. Otherwise it activates the Application and calls
     * startDownload.
     */
    public void startSync(Context context, int languageId, int type, int mode) {
        if (context != null) {
            contextRef = new WeakReference(context);

            if (type == 2) {
                // For type 2, challenge and achievement progress are also requested, before the
                // checks below and whatever their outcome.
                new ChallengeManager().downloadProgress(context, languageId, false);
                new AchievementManager().downloadCloudProgress(context, languageId);
            }

            // Pending work from an earlier step is cancelled before the checks, so a refused start
            // still stops it.
            cancelTasks();
            // Built only when empty, so a later language reuses the list built for the first one.
            if (appIds == null || appIds.isEmpty())
                appIds = AppUtils.buildEnabledTypeIds(context, languageId);

            BaseAuthActivity activity = (BaseAuthActivity) context;
            FirebaseUser user = activity.getCurrentUser();
            if (((AppPreferences.isSynchronizationStatus(context, languageId, type) || languageId != AppUtils.getStoredLanguageId(context)) && mode != 4) || user == null || !AppUtils.needsConsentPrompt(context)) {
                if (listenerHolder != null && listenerHolder.listener != null)
                    listenerHolder.listener.onCancel(languageId, type);
                finishSync(context);
            } else {
                userId = AppUtils.getFirebaseUid(context, user);
                Application app = (Application) activity.getApplication();
                // The active flag refuses a second start until finishSync clears it; the refusal
                // path itself calls finishSync, which deactivates the Application.
                if (!app.isActive()) {
                    app.activate();
                    if (type == 2)
                        startTime = AppUtils.getTrueTimeMillis();
                    transferring = true;
                    if (listenerHolder != null && listenerHolder.listener != null)
                        listenerHolder.listener.onStart(languageId, type);
                    startDownload(languageId, type, mode);
                } else {
                    if (listenerHolder != null && listenerHolder.listener != null)
                        listenerHolder.listener.onCancel(languageId, type);
                    finishSync(context);
                }
            }
        }
    }

    /**
     * Starts a multi-course run with the first id in courseIds; later ids are reached only through
     * advanceToNextCourse, which chains in mode 4. The list must be non-empty, and the shown
     * progress restarts from 0.
     */
    public void startSyncFromList(Context context, ArrayList courseIds, int type, int mode) {
        this.courseIds = courseIds;
        this.progress = 0;
        startSync(context, (int) courseIds.get(0), type, mode);
    }
}
