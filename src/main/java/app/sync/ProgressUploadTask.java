/*
 * Pushes locally changed learning progress from the user database to the Firebase Realtime
 * Database for one language and course type, then clears the local changed flags. doInBackground
 * resolves the signed-in user from a BaseAuthActivity context and enters runUpload. runUpload
 * picks one of two paths: the ABC path sends progressAbc rows as one update per subtopic under sp,
 * and the lesson path sends batches of up to 200 rows as one multi-path update under si. Each
 * successful lesson batch clears its rows' flags and loops back into runUpload until no changed
 * rows remain, and fetchLastTimestamp stores the newest server ed value along the way. The fields
 * languageId, type, userId and database carry state between these asynchronous steps, and results
 * are reported through the optional UploadCallback rather than onPostExecute.
 */
package app.sync;

import com.google.firebase.auth.FirebaseUser;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.database.LearningDatabase;
import app.database.UserDataDbHelper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import stats.ExerciseResult;
import stats.LessonProgress;

/**
 * Parameters are language id, course type and extra id, in that order; the work continues in
 * Firebase task listeners after doInBackground returns.
 */
public class ProgressUploadTask extends AsyncTask<Integer, String, Void> {

    /**
     * Language whose rows are read and whose server subtree is written; runUpload rewrites it on
     * every pass.
     */
    private int languageId;
    private int type; // 1 - ABC, 3 - phrases, otherwise words
    /**
     * Read from the third parameter and handed unchanged to each runUpload pass.
     */
    private int extraId;
    /**
     * Held weakly; every database and preference call casts its referent to Context, and only a
     * BaseAuthActivity referent yields a user.
     */
    private WeakReference contextRef;
    /**
     * Firebase uid resolved in doInBackground; every server path below v1/users is keyed by it, so
     * the upload methods depend on it being set first.
     */
    private String userId;
    /**
     * Set when uploadProgressList starts a lesson write and never reset, so onFinished reports
     * true for every later pass; the ABC path leaves it false.
     */
    private boolean uploading;

    /**
     * Obtained through FirebaseDatabase.getInstance; doInBackground sets it before either upload
     * path runs, and uploadGameProgress relies on that because it does not check for null.
     */
    private FirebaseDatabase database;
    /**
     * Null until setCallback is called; every notification checks both the holder and its
     * callback, so the task can run with no callback at all.
     */
    private CallbackHolder callbackHolder;

    /**
     * Keeps only a weak reference, so the pending upload chain does not keep the context
     * reachable.
     */
    public ProgressUploadTask(Context context) {
        contextRef = new WeakReference(context);
        if (this.getStatus() == Status.RUNNING) {
            this.cancel(true);
        }
    }

    /**
     * Expects three Integer parameters; fewer throws ArrayIndexOutOfBoundsException. Uploads go
     * ahead only when a user is found, AppUtils.needsConsentPrompt returns true and the language
     * matches the stored one; any other case ends at onError. The writes are asynchronous, so this
     * method returns while they are still in flight.
     */
    @Override
    protected Void doInBackground(Integer... data) {
        languageId = data[0];
        type = data[1];
        extraId = data[2];

        FirebaseUser user = null;
        if (contextRef != null && contextRef.get() != null) {
            if (contextRef.get() instanceof BaseAuthActivity) {
                user = ((BaseAuthActivity) contextRef.get()).getCurrentUser();
            }
        }

        if (user != null && AppUtils.needsConsentPrompt((Context) contextRef.get()) && languageId == AppUtils.getStoredLanguageId((Context) contextRef.get())) {
            userId = AppUtils.getFirebaseUid((Context) contextRef.get(), user);
            if (database == null) {
                database = FirebaseDatabase.getInstance();
            }
            // onPrepared fires before any row is read.
            if (callbackHolder != null && CallbackHolder.getCallback(callbackHolder) != null) {
                CallbackHolder.getCallback(callbackHolder).onPrepared(languageId, type);
            }
            startUpload(languageId, type, extraId);
        } else {
            if (callbackHolder != null && CallbackHolder.getCallback(callbackHolder) != null) {
                CallbackHolder.getCallback(callbackHolder).onError(languageId, type);
            }
        }
        return null;
    }

    /**
     * Runs as soon as doInBackground returns, which can be before the asynchronous writes finish;
     * completion arrives through UploadCallback.onFinished or onError instead.
     */
    @Override
    protected void onPostExecute(Void result) {
        handlePostExecute(result);
    }

    void handlePostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }

    /**
     * Enters the loop with -1 as marker, so an empty lesson pass ends with notifyFinished rather
     * than another server read.
     */
    private void startUpload(int languageId, int courseType, int progressOwnerId) {
        runUpload(languageId, courseType, progressOwnerId, -1);
    }

    /**
     * Single dispatch point of the upload loop. The fourth argument is the last uploaded lesson
     * id, or -1. When a lesson pass finds nothing left and the marker is set, fetchLastTimestamp
     * reads the server and restarts with -1, so the next empty pass ends the loop. Example: a
     * batch ends at id 57, its flags are cleared, runUpload(..., 57) finds no rows,
     * fetchLastTimestamp("57") runs, startUpload finds no rows, and notifyFinished fires.
     */
    private void runUpload(int languageId, int progressType, int progressOwnerId, int myDbTimeStamp) {
        // Copied into fields because the listeners and helper methods read the fields, not the
        // parameters.
        this.languageId = languageId;
        this.type = progressType;
        this.extraId = progressOwnerId;

        // Type 1 ends through uploadGameProgress's own listeners, never through the marker branch
        // below.
        if (this.type == 1) {
            ArrayList<ExerciseResult> progress = loadAbcProgress();
            if (!progress.isEmpty()) {
                uploadGameProgress(progress);
            } else {
                notifyFinished();
            }
        } else {
            ArrayList<LessonProgress> progress = loadPendingProgress();
            if (!progress.isEmpty()) {
                uploadProgressList(progress);
            } else {
                if (myDbTimeStamp != -1) {
                    fetchLastTimestamp(String.valueOf(myDbTimeStamp));
                } else {
                    notifyFinished();
                }
            }
        }
    }

    /**
     * Reads up to 200 rows with changed = 1 for the current language, in ascending p_WP_ID order.
     * Each row becomes a LessonProgress holding only the parts whose change bits are set. Rows
     * left with nothing to send are cleared locally at once through resetChangedFlags, so later
     * passes skip them. Returns an empty list when the type has no game ids, when
     * needsConsentPrompt is false, or when the cursor is null or the helper is not ready.
     */
    private ArrayList<LessonProgress> loadPendingProgress() {
        ArrayList<LessonProgress> progress = new ArrayList<>();
        ArrayList<Integer> gameIds = AppUtils.getGameIdsForType(this.type);
        if (gameIds.isEmpty()) {
            return progress;
        }

        if (AppUtils.needsConsentPrompt((Context) contextRef.get())) {
            LearningDatabase dbHelper = UserDataDbHelper.getUserInstance((Context) contextRef.get());
            ArrayList<LessonProgress> skipped = new ArrayList<>();

            // one column per game: played flag plus best-answer flag
            String statusColumns = "";
            for (Integer gameId : gameIds) {
                // Each game column is worth 0, 1 or 2: one for the played bit and one for the
                // best-answer bit of that game's flag. With three game ids, three such columns sit
                // between p_WP_ID and activityState.
                statusColumns += "((gamesPlayedStatus & " + AppUtils.getGameFlag(this.type, gameId) + ") > 0) + ((gamesBestAnswerStatus & " + AppUtils.getGameFlag(this.type, gameId) + ") > 0), ";
            }

            // Column 0 is p_WP_ID and columns 1..n are the game columns; activityState follows at
            // n+1, through learnedDay at n+7. The getInt offsets below depend on this order.
            String sqlSelect = "Select p_WP_ID, " + statusColumns + "activityState, activityCycle, timestamp, activityCorrectAnswerDate, isKnow, knowEd, learnedDay from " +
                    this.getProgressTable(this.type) + " where languageID = " + this.languageId + " and changed = 1 order by p_WP_ID ASC Limit 200";
            StringBuilder sb = new StringBuilder();
            sb.append("uploadProgress: ");
            sb.append(sqlSelect);

            Cursor cursor = dbHelper.query(sqlSelect);
            // Compared with 1 below to decide whether rows with no state mask still send games
            // that have both bits set.
            int buildNumber = AppPreferences.getLastDbVersion((Context) contextRef.get());
            if (cursor != null && dbHelper.isReady()) {
                if (cursor.getCount() > 0) {

                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // Example with n = 3 games: activityState is column 4, the timestamp
                        // column (read as state) is column 6, and learnedDay is column 10.
                        int lessonId = cursor.getInt(0);
                        int activityState = cursor.getInt(gameIds.size() + 1);
                        int activityCycle = cursor.getInt(gameIds.size() + 2);
                        // The timestamp column is used as a bit mask of the parts that changed;
                        // each check below ANDs it with a flag from AppUtils.getGameFlag.
                        int state = cursor.getInt(gameIds.size() + 3);
                        long activityCorrectAnswerDate = cursor.getLong(gameIds.size() + 4);
                        int isKnow = cursor.getInt(gameIds.size() + 5);
                        long knowEd = cursor.getLong(gameIds.size() + 6);
                        long learnedDay = cursor.getLong(gameIds.size() + 7);

                        // Rows with an id of 0 or less are neither queued nor cleared, so they
                        // stay changed.
                        if (lessonId > 0) {
                            ArrayList<Integer> gamesIds = new ArrayList<>();

                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append(lessonId);
                            stringBuilder.append(" ");
                            stringBuilder.append(activityState);
                            stringBuilder.append(" ");
                            stringBuilder.append(activityCycle);
                            stringBuilder.append(" ");
                            stringBuilder.append(state);
                            stringBuilder.append(" ");
                            stringBuilder.append(learnedDay);
                            int i = 1;
                            // i walks the game columns starting at 1, in the same order the
                            // columns were built.
                            for (Integer gameId : gameIds) {

                                // A game is sent when its column is nonzero and the mask holds
                                // that game's flag. With a zero or negative mask, it is sent only
                                // when the last db version is 1 and both bits are set (column
                                // value 2). The ids sent are server ids from
                                // AppUtils.getServerGameId.
                                if (cursor.getInt(i) > 0) {
                                    if (state > 0) {
                                        if ((state & AppUtils.getGameFlag(this.type, gameId) ) > 0) {
                                            String debugMessage = "add gameID: " + gameId + " " + AppUtils.getServerGameId(this.type, gameId);
                                            gamesIds.add(AppUtils.getServerGameId(this.type, gameId));
                                        }
                                    } else if (buildNumber == 1 && cursor.getInt(i) == 2) {
                                        gamesIds.add(AppUtils.getServerGameId(this.type, gameId));
                                    }
                                }
                                i++;
                            }

                            // only fields whose change flag is set in the state mask are sent
                            if ((state & AppUtils.getGameFlag(this.type, 410) ) == 0) {
                                isKnow = -1;
                            } else if (knowEd == 0) {
                                // A know change with no recorded time is stamped with the current
                                // time, so kn/ed is never sent as 0.
                                knowEd = AppUtils.getCurrentTimestamp();
                            }
                            if ((state & AppUtils.getGameFlag(this.type, 412) ) == 0) {
                                learnedDay = 0;
                            }

                            if ((state & AppUtils.getGameFlag(this.type, 411) ) == 0) {
                                activityCycle = -1;
                            } else if (activityCycle > 0 && activityState == 0) {
                                activityState = 1;
                            }

                            // A row is queued only when at least one field is left to send; rows
                            // whose change bits are all clear are skipped and get changed = 0.
                            if ((!gamesIds.isEmpty() || activityState != -1 && activityCycle != -1) || isKnow != -1 || learnedDay != 0) {

                                progress.add(new LessonProgress(lessonId, activityState, activityCycle, activityCorrectAnswerDate, gamesIds, isKnow, knowEd, learnedDay));
                            } else {
                                skipped.add(new LessonProgress(lessonId, activityState, activityCycle, activityCorrectAnswerDate, gamesIds, isKnow, knowEd, learnedDay));
                            }
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                // Skipped rows are cleared even though nothing is sent for them; queued rows are
                // cleared only after the server write succeeds.
                if (!skipped.isEmpty()) {
                    resetChangedFlags(this.languageId, skipped);
                }
            }
        }
        return progress;
    }

    /**
     * Sends the whole batch as one updateChildren call on .../cs/<language>/<type>/si with
     * relative keys such as /57/cg/12/ or /57/pa/st/, so the batch is applied as one multi-path
     * update. On success it clears the batch's changed flags and re-enters runUpload with the last
     * row's id. On failure it lowers the stored timestamp through saveTimestamps and reports
     * onError, leaving the rows flagged.
     */
    private void uploadProgressList(ArrayList<LessonProgress> progressList) {
        // Runs at background priority when called off the main thread; the main thread keeps its
        // priority.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        }

        if (progressList != null && !progressList.isEmpty()) {
            uploading = true;
            if (database == null) {
                database = FirebaseDatabase.getInstance();
            }
            DatabaseReference ref = database.getReference("v1").child("users").child(userId).child("cs").child(String.valueOf(languageId)).child(String.valueOf(type)).child("si");
            Map<String, Object> addData = new HashMap<>();
            for (int i = 0; i < progressList.size(); i++) {
                LessonProgress lesson = progressList.get(i);
                int id = lesson.getId();

                // Only positive ids produce keys, matching the filter in loadPendingProgress.
                if (id > 0) {

                    if (!lesson.getAnswers().isEmpty()) {
                        for (int gameId : lesson.getAnswers()) {
                            // Each game gets its own key set to 1, so games already stored on the
                            // server are kept rather than replaced by this batch's list.
                            String endpoint = "/" + id + "/cg/" + gameId + "/";
                            addData.put(endpoint, 1);

                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append("addGames: ");
                            stringBuilder.append(id);
                            stringBuilder.append(" ");
                            stringBuilder.append(gameId);
                        }
                    }

                    // A getScore of -1 means no know change; otherwise the value and its time go
                    // under kn.
                    if (lesson.getScore() != -1) {
                        addData.put("/" + id + "/kn/hd/", lesson.getScore());
                        addData.put("/" + id + "/kn/ed/", lesson.getStartTime());

                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("addKnow: ");
                        stringBuilder.append(id);
                        stringBuilder.append(" ");
                        stringBuilder.append(lesson.getScore());
                        stringBuilder.append(" ");
                        stringBuilder.append(lesson.getStartTime());

                    }

                    // State, cycle and time go under pa only when getStars is not -1.
                    if (lesson.getStars() != -1) {
                        addData.put("/" + id + "/pa/st/", lesson.getLevel());
                        addData.put("/" + id + "/pa/cy/", lesson.getStars());
                        addData.put("/" + id + "/pa/ed/", lesson.getTime());

                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("addStateAndCycle: ");
                        stringBuilder.append(lesson.getLevel());
                        stringBuilder.append(" ");
                        stringBuilder.append(lesson.getStars());

                    }
                    // The learned day is written only when it is nonzero.
                    if (lesson.getEndTime() != 0 && !String.valueOf(lesson.getEndTime()).contains(".")) {
                        addData.put("/" + id + "/ld/", lesson.getEndTime());
                    }

                    // The server clock goes under ed when any part is present, recording when the
                    // lesson was last synced.
                    if (!lesson.getAnswers().isEmpty() || lesson.getScore() != -1 || lesson.getLevel() != -1 && lesson.getStars() != -1 || lesson.getEndTime() != 0) {
                        addData.put("/" + id + "/ed/", ServerValue.TIMESTAMP);
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("addTimestamp: ");
                        stringBuilder.append(id);
                    }
                }
            }

            final ArrayList<LessonProgress> finalProgressList = progressList;
            // Task listeners without an executor run on the main thread, so later passes,
            // including their database reads, run there and the Looper check above leaves priority
            // unchanged.
            ref.updateChildren(addData).addOnCompleteListener(new OnCompleteListener<Void>() {
                public void onComplete(Task<Void> task) {
                    if (task.isComplete() && task.isSuccessful()) {
                        if (!finalProgressList.isEmpty()) {
                            // The last id of the batch becomes the marker; with ascending order it
                            // is the highest id sent.
                            int finalLastId = finalProgressList.get(finalProgressList.size() - 1).getId();
                            resetChangedFlags(languageId, finalProgressList);
                            runUpload(languageId, type, extraId, finalLastId);
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append("onComplete ");
                            stringBuilder.append(languageId);
                            stringBuilder.append(" ");
                            stringBuilder.append(type);
                        }
                        return;
                    }
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("not onComplete start save another TimeStamp!!!  ");
                    stringBuilder.append(task.getException());
                    // Failure keeps the rows flagged and pulls the stored timestamp back to the
                    // earliest lesson time in the batch.
                    saveTimestamps(finalProgressList);
                    if (callbackHolder != null && CallbackHolder.getCallback(callbackHolder)  != null) {
                        CallbackHolder.getCallback(callbackHolder).onError(languageId, type);
                    }
                }
            });
        } else {
            notifyFinished();
        }
    }

    /**
     * Writes each ABC result as its own updateChildren call on .../cs/<language>/1/sp under the
     * key id_level. pending starts at the number of results with bit 1 or 2 set, which are exactly
     * the ones that produce a write, and each listener decrements it. The listener that reaches 0
     * either reports onError if any write failed or calls fetchLastTimestamp with its own key.
     * Example: scores 1, 2 and 0 give pending 2, and only the first two results are sent.
     */
    private void uploadGameProgress(ArrayList<ExerciseResult> progressList) {
        DatabaseReference mDbRef = database.getReference("v1").child("users").child(userId).child("cs").child(String.valueOf(languageId)).child(String.valueOf(1)).child("sp");
        int toSend = 0;
        for (ExerciseResult result : progressList) {
            if ((result.getScore() & 3) != 0) {
                toSend++;
            }
        }
        // The listeners finish in any order and share these counters, so atomic types keep the
        // count exact.
        final AtomicInteger pending = new AtomicInteger(toSend);
        final AtomicBoolean failed = new AtomicBoolean(false);

        for (int i = 0; i < progressList.size(); i++) {
            final ExerciseResult exerciseResult = progressList.get(i);
            final String key = exerciseResult.getId() + "_" + exerciseResult.getLevel();
            Map<String, Object> addData = new HashMap<>();

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("upload: ");
            stringBuilder.append(exerciseResult.getId());
            stringBuilder.append(" ");
            stringBuilder.append(exerciseResult.getLevel());
            stringBuilder.append(" | ");
            stringBuilder.append(exerciseResult.getAccuracy());
            stringBuilder.append(" ");
            stringBuilder.append(exerciseResult.getTime());
            stringBuilder.append(" ");
            stringBuilder.append(exerciseResult.getScore());

            // Bit 1 sends the accuracy under pr.
            if ((exerciseResult.getScore() & 1) == 1) {
                addData.put("/" + key + "/pr/", exerciseResult.getAccuracy());
            }

            // Bit 2 sends ld only for a full result (accuracy 1.0, which loadAbcProgress sets for
            // sums of 0.999 or more); a time of 0 or less falls back to the server clock.
            if ((exerciseResult.getScore() & 2) == 2 && exerciseResult.getAccuracy() >= 1.0f) {
                addData.put("/" + key + "/ld/", exerciseResult.getTime() > 0 ? exerciseResult.getTime() : ServerValue.TIMESTAMP);
            }

            if ((exerciseResult.getScore() & 1) == 1 || (exerciseResult.getScore() & 2) == 2) {
                addData.put("/" + key + "/ed/", ServerValue.TIMESTAMP);
            }

            if (!addData.isEmpty()) {
                mDbRef.updateChildren(addData).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append((task.getException() != null) ? task.getException() : " ");
                        stringBuilder.append("");
                        // A successful write clears the local changed flag for that subtopic.
                        if (task.isSuccessful()) {
                            // Flags are cleared per result as each write returns, so a partial
                            // failure leaves only the failed subtopics flagged.
                            markProgressSynced(exerciseResult.getId(), exerciseResult.getLevel());
                        } else {
                            failed.set(true);
                        }
                        if (pending.decrementAndGet() == 0) {
                            if (failed.get()) {
                                if (callbackHolder != null && CallbackHolder.getCallback(callbackHolder) != null) {
                                    CallbackHolder.getCallback(callbackHolder).onError(languageId, type);
                                }
                            } else {
                                // The key comes from whichever write finished last;
                                // fetchLastTimestamp stores a timestamp only if that entry is also
                                // the newest by ed.
                                fetchLastTimestamp(key);
                            }
                        }
                    }
                });
                addData.clear();
            }
        }
    }

    /**
     * Reads once and stores the returned ed through AppPreferences.setTimeStamp only when the
     * entry found is the one named by key. Either way it calls startUpload again, which ends the
     * loop when no changed rows remain. Nothing further happens if needsConsentPrompt is false at
     * that point, and a cancelled read reports onError.
     */
    private void fetchLastTimestamp(final String key) {
        if (database == null) {
            database = FirebaseDatabase.getInstance();
        }
        // Reads the entry with the newest "ed" value (ordered by ed, limited to 1) below the si
        // node (sp for ABC) of this language and type.
        database.getReference("v1").child("users").child(userId).child("cs").child(String.valueOf(languageId)).child(String.valueOf(type)).child(type == 1 ? "sp" : "si").orderByChild("ed").limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {

            public void onDataChange(DataSnapshot snapshot) {
                if (AppUtils.needsConsentPrompt((Context) contextRef.get())) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("4: +++++++++++++++++++++ ");
                    stringBuilder.append(key);
                    snapshot.toString();
                    if (snapshot.child(String.valueOf(key)).child("ed").getValue() != null) {
                        // ed is written with ServerValue.TIMESTAMP, so it comes back as a number
                        // of milliseconds that parses as a long.
                        long lastTimestampSaved = Long.parseLong(String.valueOf(snapshot.child(String.valueOf(key)).child("ed").getValue()));
                        AppPreferences.setTimeStamp((Context) contextRef.get(), languageId, type, lastTimestampSaved);
                        stringBuilder = new StringBuilder();
                        stringBuilder.append("uploadProgress insert: ");
                        stringBuilder.append("lastTimestampSaved");
                        stringBuilder.append(" = ");
                        stringBuilder.append(lastTimestampSaved);
                    } else {
                        stringBuilder = new StringBuilder();
                        stringBuilder.append("uploadProgress insert == null: ");
                        stringBuilder.append(key);
                        stringBuilder.append(" ");
                    }
                    // Restarts with -1, so an empty pass now ends with notifyFinished instead of
                    // reading the server again.
                    startUpload(languageId, type, extraId);
                }
            }

            public void onCancelled(DatabaseError databaseError) {
                if (callbackHolder != null && CallbackHolder.getCallback(callbackHolder) != null) {
                    CallbackHolder.getCallback(callbackHolder).onError(languageId, type);
                }
            }
        });
    }

    /**
     * Keeps the smaller of the stored timestamp and each lesson's getTime, so the stored value
     * only moves back. Example: stored 5000 and batch times 7000 and 3000 give 3000.
     */
    private void saveTimestamps(ArrayList<LessonProgress> progressList) {
        if (progressList != null && !progressList.isEmpty()) {
            long min = AppPreferences.getTimeStamp((Context) contextRef.get(), languageId, type);
            for (LessonProgress lesson : progressList) {
                if (lesson.getTime() < min) {
                    min = lesson.getTime();
                }
            }

            AppPreferences.setTimeStamp((Context) contextRef.get(), languageId, type, min);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(type);
            stringBuilder.append(" onSave new TimeStamp: ");
            stringBuilder.append(min);
        }
    }

    /**
     * Groups changed progressAbc rows by SubtopicID and sums Progress; SQLite takes TopicID,
     * DataTime and changed from one row of each group. Sums of 0.999 or more become exactly 1, so
     * 0.5 + 0.4999 counts as complete for the later check of at least 1.0. Returns an empty list
     * when needsConsentPrompt is false or the cursor is null.
     */
    private ArrayList<ExerciseResult> loadAbcProgress() {
        LearningDatabase dbHelper = UserDataDbHelper.getUserInstance((Context) contextRef.get());
        String sqlSelect = "Select TopicID, SubtopicID, SUM(Progress), DataTime, changed from progressAbc where languageID = " + languageId + " and changed != 0 group by SubtopicID";

        ArrayList<ExerciseResult> progress = new ArrayList<>();
        Cursor cursor;
        if (AppUtils.needsConsentPrompt((Context) contextRef.get())) {
            cursor = dbHelper.query(sqlSelect);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    ExerciseResult exerciseResult;
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(cursor.getInt(0));
                        stringBuilder.append(" ");
                        stringBuilder.append(cursor.getInt(1));
                        stringBuilder.append(" ");
                        stringBuilder.append(cursor.getFloat(2));
                        stringBuilder.append(" ");
                        stringBuilder.append(cursor.getFloat(3));
                        stringBuilder.append(" ");
                        stringBuilder.append(cursor.getInt(4));

                        if (cursor.getFloat(2) >= 0.999f) {
                            exerciseResult = new ExerciseResult(cursor.getInt(0), cursor.getInt(1), 1f, cursor.getLong(3), cursor.getInt(4));
                        } else {
                            exerciseResult = new ExerciseResult(cursor.getInt(0), cursor.getInt(1), cursor.getFloat(2), cursor.getLong(3), cursor.getInt(4));
                        }
                        progress.add(exerciseResult);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        return progress;
    }

    /**
     * Sets timestamp and changed to 0 for each listed id in one transaction, reusing one compiled
     * statement with the id bound per row. The table comes from the type field and the language
     * from the argument. If any execute throws, setTransactionSuccessful is skipped,
     * endTransaction rolls the batch back and the exception is caught, so the rows remain flagged.
     */
    private void resetChangedFlags(int languageId, ArrayList<LessonProgress> progressList) {
        if (AppUtils.needsConsentPrompt((Context) contextRef.get())) {
            try {
                LearningDatabase dbHelper = UserDataDbHelper.getUserInstance((Context) contextRef.get());
                SQLiteStatement sqLiteStatement = null;
                try {
                    sqLiteStatement = dbHelper.database.compileStatement("UPDATE " + this.getProgressTable(this.type) + " Set timestamp= 0, changed= 0 where languageID = " + languageId + " AND p_WP_ID =? ");
                    dbHelper.database.beginTransaction();

                    for (LessonProgress lesson : progressList) {
                        sqLiteStatement.clearBindings();
                        sqLiteStatement.bindLong(1, lesson.getId());
                        sqLiteStatement.execute();
                    }
                    dbHelper.database.setTransactionSuccessful();
                } finally {
                    // inTransaction covers the case where compileStatement threw before
                    // beginTransaction.
                    if (dbHelper.database.inTransaction()) {
                        dbHelper.database.endTransaction();
                    }
                    if (sqLiteStatement != null) {
                        sqLiteStatement.close();
                    }
                }
            } catch (Exception e) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("upload Exception: ");
                stringBuilder.append(e.getMessage());

            }
        }
    }

    /**
     * Clears changed for every progressAbc row of the given topic and subtopic in the current
     * language, covering all rows summed into one ExerciseResult.
     */
    private void markProgressSynced(int topicId, int subtopicId) {
        if (AppUtils.needsConsentPrompt((Context) contextRef.get())) {
            LearningDatabase dbHelper = UserDataDbHelper.getUserInstance((Context) contextRef.get());
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Update progressAbc set changed = 0 where languageID = ");
            stringBuilder.append(languageId);
            stringBuilder.append(" and TopicID = ");
            stringBuilder.append(topicId);
            stringBuilder.append(" and SubtopicID = ");
            stringBuilder.append(subtopicId);
            dbHelper.execute(stringBuilder.toString());

            stringBuilder = new StringBuilder();
            stringBuilder.append("3. uploadProgress: progressAbc ");
            stringBuilder.append(topicId);
            stringBuilder.append(" ");
            stringBuilder.append(subtopicId);
            stringBuilder.append(" onSetState 0:  ");
            stringBuilder.append(1);

        }
    }

    /**
     * Type 1 maps to progressAbc, 3 to progressPhrases, and any other value, 0 included, to
     * progressWords.
     */
    private String getProgressTable(int courseType) {
        if (courseType == 0) {
            return "progressWords";
        }
        if (courseType == 3) {
            return "progressPhrases";
        }
        if (courseType != 1) {
            return "progressWords";
        }
        return "progressAbc";
    }

    /**
     * Created on first use, so the task can exist without a callback; setCallback is its only
     * caller.
     */
    private CallbackHolder getOrCreateCallbackHolder() {
        if (callbackHolder != null) {
            return callbackHolder;
        }
        callbackHolder = new CallbackHolder();
        return callbackHolder;
    }

    /**
     * Reports the end of the loop together with whether a lesson write was ever started.
     */
    private void notifyFinished() {
        if (callbackHolder != null && CallbackHolder.getCallback(callbackHolder)  != null) {
            CallbackHolder.getCallback(callbackHolder).onFinished(languageId, type, uploading);
        }
    }

    /**
     * Set it before execute, since doInBackground reads the holder at its start to send
     * onPrepared.
     */
    public void setCallback(UploadCallback callback) {
        CallbackHolder.setCallback(getOrCreateCallbackHolder(), callback);
    }

    /**
     * This class ignores the return values of all three methods. onPrepared comes first, then
     * onFinished or onError reports the outcome for the language and type.
     */
    public interface UploadCallback {
        boolean onPrepared(int languageId, int type);

        boolean onFinished(int languageId, int type, boolean uploaded);

        boolean onError(int languageId, int type);
    }

    /**
     * Wraps the callback so it can be attached after construction; all access goes through the
     * static helpers.
     */
    private static class CallbackHolder {
        private UploadCallback callback;

        private CallbackHolder() {
        }

        private static UploadCallback getCallback(CallbackHolder holder) {
            return holder.callback;
        }

        private static void setCallback(CallbackHolder holder, UploadCallback callback) {
            holder.callback = callback;
        }
    }
}
