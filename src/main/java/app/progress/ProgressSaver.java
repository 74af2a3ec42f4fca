/*
 * Saves one batch of progress records, and optionally per-word answer tallies, to the user
 * database on a background thread, then starts an upload. start copies the caller's lists into the
 * saver's fields. A SaveTask takes its own snapshot of those fields when it is created. Its
 * background step sums the records' progress and either inserts a progressAbc row or updates the
 * existing one, then writes the word states. Its main-thread step starts ProgressUploadTask. The
 * first record of a batch supplies the app, topic, subtopic and game type for the whole batch.
 */
package app.progress;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.norvotix.utils.AppUtils;

import app.model.dashboard.DashboardEvent;
import app.database.LearningDatabase;
import app.database.UserDataDbHelper;
import org.greenrobot.eventbus.EventBus;
import app.model.quiz.WordRecord;
import model.ProgressRecord;
import app.sync.ProgressUploadTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Asynchronously persists progress records and word-answer states in {@link UserDataDbHelper}.
 *
 * <p>Expected execution context:
 * - {@link #save} starts a {@link SaveTask} with {@link AsyncTask#execute}.</p>
 *
 * <p>Side effects:
 * - Publishes a dashboard progress event, then inserts or updates the {@code progressAbc} row.
 * - Inserts/updates {@code alphabetWordsState} rows when word states were given.
 * - Starts {@link ProgressUploadTask} after the background work.</p>
 */
public class ProgressSaver {
    /**
     * Copy of the records from the last start call that got a non-empty list. Each element is cast
     * to ProgressRecord, and only element 0 supplies the row keys.
     */
    public ArrayList items;
    /**
     * Set on every start call, even one that returns early. The task's background step skips all
     * saving once the referenced context is gone.
     */
    public WeakReference<Context> contextRef;
    public float progress;
    /**
     * Word states for the next task, cast to WordRecord. This field is left unchanged when start
     * gets null word states, and saveWordStates clears whatever list it is given.
     */
    public ArrayList extras;

    /**
     * Starts asynchronous progress persistence.
     */
    public void save(Context context, ArrayList progressItems, float progressValue) {
        // Passes null word states, so only the progressAbc row is written unless an earlier
        // word-state list is still held.
        start(context, progressItems, progressValue, null);
    }

    /**
     * Starts asynchronous progress persistence with optional word states.
     */
    public void start(Context context, ArrayList progressItems, float progressValue, ArrayList wordStates) {
        this.contextRef = new WeakReference<>(context);
        // A null or empty batch starts no task and leaves items, progress and extras as they were.
        if (progressItems == null || progressItems.isEmpty()) {
            return;
        }
        // Copies the list, so later changes to the caller's list do not alter what is saved.
        this.items = new ArrayList(progressItems);
        this.progress = progressValue;
        if (wordStates != null) {
            this.extras = new ArrayList(wordStates);
        }
        // The new task snapshots items, contextRef and extras at construction, which is why the
        // fields are assigned first.
        new SaveTask().execute(new Void[0]);
    }

    public class SaveTask extends AsyncTask {
        // Taken when the task is created, so a later call to start does not change what this task
        // saves.
        private final ArrayList items = ProgressSaver.this.items;
        private final WeakReference<Context> contextRef = ProgressSaver.this.contextRef;
        private final ArrayList extras = ProgressSaver.this.extras;

        @Override
        public Object doInBackground(Object[] voids) {
            return saveProgressAbc((Void[]) voids);
        }

        @Override
        public void onPostExecute(Object aVoid) {
            // Runs on the main thread after the background step, including when that step returned
            // early because the context was gone.
            runFollowUp((Void) aVoid);
        }

        /**
         * The insert-or-update choice is made once, from the first record's key, and then applied
         * to every record in the list. If the first word has no row yet, all records are inserted.
         */
        public void saveWordStates(Context context, ArrayList list) {
            if (list == null || list.isEmpty()) {
                return;
            }
            int topicId     = ((WordRecord) list.get(0)).getTopicId();
            int subtopicId  = ((WordRecord) list.get(0)).getSubtopicId();
            int gameType    = ((WordRecord) list.get(0)).getGameType();
            int formulaId   = ((WordRecord) list.get(0)).getFormulaId();
            int wordId      = ((WordRecord) list.get(0)).getWordId();
            LearningDatabase database = UserDataDbHelper.getUserInstance(context);
            boolean isInsert = false;
            // Counts rows for the first record's language, topic, subtopic, formula and word. A
            // count of 0 switches the whole batch to inserts.
            Cursor cursor = database.query("Select count() from alphabetWordsState where languageID = " + AppUtils.getStoredLanguageId(context) + " and TopicID = " + topicId + " and SubtopicID = " + subtopicId + " and FormulaID = " + formulaId + " and WordID = " + wordId);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    if (cursor.getInt(0) == 0) {
                        isInsert = true;
                    }
                }
                cursor.close();
            }
            // Game types 3 and 4 replace all word states of the topic
            if (gameType == 4 || gameType == 3) {
                // After the topic's rows are deleted for the stored language, across all its
                // subtopics, every record becomes a new row.
                isInsert = true;
                Cursor cursor2 = database.query("DELETE from alphabetWordsState where languageID = " + AppUtils.getStoredLanguageId(context) + " and TopicID = " + topicId);
                if (cursor2 != null) {
                    if (cursor2.getCount() > 0) {
                        cursor2.moveToLast();
                    }
                    cursor2.close();
                }
            }
            // Each record rewrites the key variables from its own fields, so the rows written
            // follow each record's keys.
            for (int wi = 0; wi < list.size(); wi++) {
                topicId     = ((WordRecord) list.get(wi)).getTopicId();
                subtopicId  = ((WordRecord) list.get(wi)).getSubtopicId();
                gameType    = ((WordRecord) list.get(wi)).getGameType();
                formulaId   = ((WordRecord) list.get(wi)).getFormulaId();
                wordId      = ((WordRecord) list.get(wi)).getWordId();
                int wrong       = ((WordRecord) list.get(wi)).getWrongCount();
                int correct     = ((WordRecord) list.get(wi)).getCorrectCount();
                boolean lastType = ((WordRecord) list.get(wi)).isLastType();
                ContentValues cv = new ContentValues();
                cv.put("languageID", AppUtils.getStoredLanguageId(context));
                cv.put("TopicID", topicId);
                cv.put("SubtopicID", subtopicId);
                cv.put("GameType", gameType);
                cv.put("FormulaID", formulaId);
                cv.put("WordID", wordId);
                cv.put("Correct", correct);
                cv.put("Wrong", wrong);
                cv.put("LastType", lastType);
                if (isInsert) {
                    database.insertRow("alphabetWordsState", null, cv);
                } else {
                    // Adds to the stored totals rather than replacing them. For example, a stored
                    // Correct of 3 plus a record's 2 gives 5.
                    database.execute("update alphabetWordsState set Correct = Correct + " + correct + ", Wrong = Wrong + " + wrong + ", LastType = " + lastType + " where languageID = " + AppUtils.getStoredLanguageId(context) + " and TopicID = " + topicId + " and SubtopicID = " + subtopicId + " and FormulaID = " + formulaId + " and WordID = " + wordId);
                }
            }
            // Empties the list, which is the same object as the saver's extras field when it came
            // from start.
            list.clear();
        }

        public Void saveProgressAbc(Void[] voids) {
            int queryType;
            long currentTimeMillis;
            int appId;
            // Bit 1: progress grew, bit 2: progress reached 1.0
            int changed = 0;
            int storedFlags = 0;
            if (contextRef == null || contextRef.get() == null) {
                return null;
            }
            LearningDatabase database = UserDataDbHelper.getUserInstance(contextRef.get());
            appId = ((ProgressRecord) items.get(0)).getAppId();
            int topicId = ((ProgressRecord) items.get(0)).getTopicId();
            int subtopicId  = ((ProgressRecord) items.get(0)).getSubtopicId();
            int gameType = ((ProgressRecord) items.get(0)).getGameType();
            currentTimeMillis = AppUtils.getTrueTimeMillis();
            float totalProgress = 0.0f;
            // Batch progress is the plain sum of the records' values; for example, records of 0.25
            // and 0.25 give 0.5.
            for (int i = 0; i < items.size(); i++) {
                totalProgress += ((ProgressRecord) items.get(i)).getProgress();
            }
            new StringBuilder().append("insertDataOnEnd: ").append(subtopicId).append(" ").append(topicId).append(" ").append(((ProgressRecord) items.get(0)).getGameId());
            Cursor cursor = database.query("SELECT SUM(Progress), changed FROM progressAbc WHERE languageID = " + AppUtils.getStoredLanguageId(contextRef.get()) + " and TopicID = " + topicId + " AND SubtopicID = " + subtopicId);
            if (cursor != null) {
                if (cursor.getCount() <= 0) {
                    queryType = 1;
                } else {
                    cursor.moveToFirst();
                    // SUM returns one row with a null value when no row matches. A null or empty
                    // value therefore also selects an insert.
                    if (cursor.getString(0) == null || cursor.getString(0).isEmpty()) {
                        queryType = 1;
                    } else {
                        queryType = 2;
                        storedFlags = cursor.getInt(1);
                        // With a stored sum of 0.5, a total of 1.0 sets both bits (changed = 3). A
                        // total of 0.4 sets neither, so no update is run.
                        if (cursor.getFloat(0) < totalProgress) {
                            changed |= 1;
                        }
                        if (totalProgress == 1.0f && cursor.getFloat(0) < totalProgress) {
                            changed |= 2;
                        }
                    }
                }
                cursor.close();
            } else {
                queryType = 1;
            }
            // Posted before the write, whichever branch follows.
            EventBus.getDefault().post(new DashboardEvent(1, 102, appId));
            try {
                if (queryType == 1) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("languageID", AppUtils.getStoredLanguageId(contextRef.get()));
                    contentValues.put("TopicID", topicId);
                    contentValues.put("SubtopicID", subtopicId);
                    contentValues.put("GameID", 0);
                    contentValues.put("GameType", gameType);
                    contentValues.put("Progress", totalProgress);
                    contentValues.put("DataTime", currentTimeMillis);
                    // A new row records both bits as set.
                    contentValues.put("changed", 3);
                    database.insertRow("progressAbc", "", contentValues);
                } else {
                    if (changed > 0) {
                        // Only the columns whose bit is set go into the SET clause. The new bits
                        // are OR-ed with the stored ones, so a stored 1 plus a new 2 gives 3.
                        database.execute("update progressAbc set " + ((changed & 1) == 1 ? "Progress = " + totalProgress + ", " : "") + ((changed & 2) == 2 ? "DataTime = " + currentTimeMillis + ", " : "") + "changed" + " = " + (changed | storedFlags) + " where languageID" + " = " + AppUtils.getStoredLanguageId(contextRef.get()) + " and TopicID" + " = " + topicId + " and SubtopicID" + " = " + subtopicId);
                    }
                }
            } catch (Exception e) {
                // An SQL failure is only logged, and the word states below are still saved.
                Log.e("sql", e + " ");
            }
            saveWordStates(contextRef.get(), extras);
            return null;
        }

        public void runFollowUp(Void aVoid) {
            // Uses the task's own context snapshot and the stored language id as the first upload
            // parameter.
            new ProgressUploadTask(contextRef.get()).execute(new Integer[]{AppUtils.getStoredLanguageId(contextRef.get()), 1, 3});
        }
    }
}
