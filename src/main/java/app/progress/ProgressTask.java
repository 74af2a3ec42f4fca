/*
 * Runs on a background thread to recompute per-subtopic progress for one course and app id and
 * cache it in dashboardProgress. doInBackground calls calculateProgress, which gets completed
 * level ids from LevelStateStore and subtopics from the Groups table of the words or phrases
 * database. It then gets values from calculateSyncStats and upserts them in one transaction.
 * DashboardEvent 104 and 105 are posted on EventBus around the calculation. The result list goes
 * on the main thread to the callback stored in a lazily created ListenerHolder.
 */
package app.progress;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import app.database.LearningDatabase;
import app.database.PhrasesDatabase;
import app.database.ProgressDatabase;
import app.database.WordsDbHelper;
import app.endgame.InAppNotifier;
import app.model.dashboard.DashboardEvent;
import app.model.progress.CourseProgress;
import org.greenrobot.eventbus.EventBus;

public class ProgressTask extends AsyncTask<Integer, Integer, ArrayList<CourseProgress>> {
    /**
     * The weak reference does not keep the context alive; get() may return null, and that value is
     * passed on unchecked.
     */
    public final WeakReference<Context> contextRef;
    public ListenerHolder holder;
    /**
     * Elements are cast to int, so the list must hold Integer values.
     */
    public final ArrayList topicIds;

    public ProgressTask(Context context, ArrayList topicIds) {
        this.contextRef = new WeakReference<>(context);
        this.topicIds = topicIds;
        if (this.getStatus() == Status.RUNNING) {
            this.cancel(true);
        }
    }

    ///Calculate progress for COURSE ID
    @Override
    public ArrayList<CourseProgress> doInBackground(Integer... params) {
        // params[0] is the course id and params[1] the app id. App id 0 or 1 returns null before
        // any event is posted, so the callback receives null.
        int courseId = params[0];
        int appId = params[1];

        if (appId == 0 || appId == 1) {
            return null;
        }

        // 104: progress calculation started
        EventBus.getDefault().post(new DashboardEvent(appId, 104));

        String message = "start calculating course " + courseId + ", app:" + appId;

        return calculateProgress(courseId, appId);
    }


    public final ArrayList<CourseProgress> calculateProgress(int courseId, int appId) {
        ArrayList<CourseProgress> newProgressList = new ArrayList<>();

        try {
            LevelStateStore levelStore = new LevelStateStore(contextRef.get());
            String availableLevelIds = levelStore.getCompletedLevelIds(appId);

            // The default subquery covers every topic. A non-empty topicIds replaces it with a
            // literal list: for example, [3, 8] builds "3,8," and substring drops the trailing
            // comma.
            String whereTopics = "Select TopicId from topics";
            if (topicIds != null && !topicIds.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (Object topicId : topicIds) {
                    sb.append((int) topicId);
                    sb.append(",");
                }
                String resultTopics = sb.substring(0, sb.length() - 1);
                whereTopics = resultTopics;
            }

            // Grouping by SubtopicID yields one row per subtopic, limited to the completed levels.
            String getSubtopicsSQL = "Select TopicID, SubtopicID from Groups where TopicID in ("
                    + whereTopics + ")"
                    + " and levelID in (" + availableLevelIds + ")" +
                    " group by SubtopicID";

            ProgressSyncTask progressSyncTask = new ProgressSyncTask(contextRef.get(), courseId);
            // ProgressCalculator is an inner class, so it is created through an outer
            // ProgressSyncTask instance bound to this course.
            ProgressSyncTask.ProgressCalculator pcAlphabet = progressSyncTask.new ProgressCalculator();
            ArrayList<int[]> values = new ArrayList<>();

            // App id 2 reads the words database; every other accepted id reads the phrases
            // database.
            if (appId == 2) {
                Cursor cursor = WordsDbHelper.getWordsInstance(contextRef.get()).query(getSubtopicsSQL);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            int topicId = cursor.getInt(0);
                            int subtopicId = cursor.getInt(1);
                            values.add(new int[]{topicId, subtopicId});
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            } else {
                Cursor cursor = PhrasesDatabase.getInstance(contextRef.get()).query(getSubtopicsSQL);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            int topicId = cursor.getInt(0);
                            int subtopicId = cursor.getInt(1);
                            values.add(new int[]{topicId, subtopicId});
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            }


            // With no subtopics nothing is written and no transaction opens, but event 105 is
            // still posted.
            if(!values.isEmpty()){
                LearningDatabase database = ProgressDatabase.getInstance(contextRef.get());
                if (database != null) {
                    try {
                        // One transaction wraps all upserts and the index creation. An exception
                        // skips setTransactionSuccessful, so endTransaction rolls the work back.
                        database.database.beginTransaction();

                        Iterator<int[]> iterator = values.iterator();
                        boolean sentNotification = false;
                        while (iterator.hasNext()) {
                            int[] item = iterator.next();

                            float[] alphabetProgress =
                                    pcAlphabet.calculateSyncStats(appId, item[0], item[1], availableLevelIds);

                            ///call insert only where progress >= 0
                            CourseProgress cp = new CourseProgress(courseId, appId, item[0], item[1], alphabetProgress);
                            // Each subtopic joins the returned list with all its values, negative
                            // ones included.
                            newProgressList.add(cp);
                            for (int i = 0; i < alphabetProgress.length; i++) {
                                // Only non-negative values become rows, one per type index i,
                                // keyed on course, app, topic, subtopic and type.
                                if (alphabetProgress[i] >= 0) {
                                    ContentValues rowValues = new ContentValues();
                                    rowValues.put("courseId", cp.getCourseId());
                                    rowValues.put("appId", cp.getAppId());
                                    rowValues.put("topicId", cp.getTopicId());
                                    rowValues.put("subtopicId", cp.getSubtopicId());
                                    rowValues.put("type", i);
                                    rowValues.put("progress", alphabetProgress[i]);

                                    database.upsertRow("dashboardProgress",
                                            rowValues,
                                            "courseId = ? AND appId = ? AND topicId = ? AND subtopicId = ? AND type = ? ",
                                            new String[]{
                                                    String.valueOf(cp.getCourseId()),
                                                    String.valueOf(cp.getAppId()),
                                                    String.valueOf(cp.getTopicId()),
                                                    String.valueOf(cp.getSubtopicId()),
                                                    String.valueOf(i)});
                                }
                            }

                            // Resets the notification at most once per run, on the first subtopic
                            // whose first three values are all positive.
                            if (!sentNotification && alphabetProgress[0] > 0 && alphabetProgress[1] > 0 && alphabetProgress[2] > 0) {
                                InAppNotifier inAppNotifier = new InAppNotifier();
                                inAppNotifier.resetNotification49(contextRef.get());
                                sentNotification = true;
                            }
                        }
                        // IF NOT EXISTS keeps later runs from failing (and logging) on the indexes
                        // that an earlier run created.
                        database.execute("create index if not exists indexTopic on dashboardProgress (topicId)");
                        database.execute("create index if not exists indexSubtopic on dashboardProgress (subtopicId)");
                        database.database.setTransactionSuccessful();
                    } catch (Exception ex) {
                    } finally {
                        // Ends the transaction only if one is still open.
                        if (database.database.inTransaction()) {
                            database.database.endTransaction();
                        }
                    }
                }
            }

            // 105: progress calculation finished
            EventBus.getDefault().post(new DashboardEvent(appId, 105));

            String message = "end calculating course " + courseId + ", app:" + appId;
        } catch (Exception ex) {
        }

        // After any exception this returns the subtopics gathered so far, and event 105 may then
        // be missing.
        return newProgressList;
    }


    @Override
    public void onPostExecute(ArrayList<CourseProgress> i) {
        // Runs on the main thread with the list from doInBackground, which may be null.
        deliver(i);
    }

    public void deliver(ArrayList<CourseProgress> result) {
        ListenerHolder holder = this.holder;
        // Without a holder or listener the result is dropped.
        if (holder != null && ListenerHolder.getListener(holder) != null) {
            ListenerHolder.getListener(this.holder).onResult(result);
        }
    }

    /**
     * Holds the callback separately from the task so setCallback can store it whenever it is
     * called before the task finishes.
     */
    public static class ListenerHolder {
        public ResultCallback listener;

        public static ResultCallback getListener(ListenerHolder holder) {
            return holder.listener;
        }

        public static void setListener(ListenerHolder holder, ResultCallback listener) {
            holder.listener = listener;
        }
    }

    /*ListenerHolder setter*/
    public void setCallback(ResultCallback callback) {
        // getHolder creates the holder on first use, so calling this before execution ensures
        // deliver finds the callback.
        ListenerHolder.setListener(this.getHolder(), callback);
    }

    /*ListenerHolder getter*/
    public final ListenerHolder getHolder() {
        if (this.holder != null) {
            return this.holder;
        } else {
            this.holder = new ListenerHolder();
            return this.holder;
        }
    }


    public interface ResultCallback {
        void onResult(ArrayList<CourseProgress> courseProgresses);
    }

}
