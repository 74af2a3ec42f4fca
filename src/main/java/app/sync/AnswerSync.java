/*
 * Fetches a signed-in user's stored answers for one course from Firebase Realtime Database, turns
 * answers whose value is 1 into lesson records, and hands them to a ProgressSyncTask. It then
 * saves the last seen answer time in the OldPhrases table so the next fetch resumes from there.
 * startSync fills the shared courseKey, settings and tracker fields, stops any earlier fetch or
 * upload, and starts a FetchTask. The task's single-value listener either imports at once, asks
 * the user once through a confirm dialog, or reports an error. Outcomes reach a ProgressListener
 * set through setListener and kept in a lazily created holder.
 */
package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.auth.FirebaseUser;
import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import app.database.LearningDatabase;
import app.database.UserDataDbHelper;
import app.dialog.ConfirmDialog;
import app.model3.LessonRecord;
import app.progress.OldPhrasesRepository;
import app.progress.ProgressSyncTask;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import stats.StatsTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.StringTokenizer;

public class AnswerSync {
    private WeakReference<Context> contextRef;
    private String        courseKey;
    /**
     * Passed as is to onFinish as its upgraded flag.
     */
    private boolean upgraded     = false;
    /**
     * Once true, later fetches import straight away without the confirm dialog. The dialog's
     * positive choice sets it, and other classes in the package can set it too.
     */
    boolean rewardPending = false;
    private FetchTask fetchTask;
    private ProgressSyncTask uploader;
    private ListenerHolder  listenerHolder;
    private OldPhrasesRepository settings;
    private StatsTracker tracker;
    /**
     * Collects an AnswerRecord for every imported answer across all fetches made by this instance.
     * It is not cleared here.
     */
    ArrayList<AnswerRecord> records = new ArrayList<>();


    public void cancelTasks() {
        if (fetchTask != null) fetchTask.cancel(true);
        if (uploader  != null) uploader.cancel(true);
    }

    /**
     * The context is cast to BaseAuthActivity, so any other context throws ClassCastException.
     * Work starts only when a user is signed in and needsConsentPrompt is true. Otherwise the
     * listener gets onError. onCreateRun becomes the task's mode, and mode 4 forces a direct
     * import.
     */
    public void startSync(Context context, final int courseID, final int appID, final int onCreateRun) {
        this.contextRef = new WeakReference<>(context);
        final FirebaseUser currentUser          = ((BaseAuthActivity)context).getCurrentUser();

        if (currentUser != null && AppUtils.needsConsentPrompt(context)) {
            this.courseKey = AppUtils.getFirebaseUid(context, currentUser);
            this.settings  = new OldPhrasesRepository();
            this.tracker   = new StatsTracker();

            // Cancel any running work
            if (listenerHolder != null && listenerHolder.listener != null)    listenerHolder.listener.onSkip(courseID, appID);
            // The previous listener is told onSkip first, because its run is about to be cancelled
            // and will not report a finish.
            cancelTasks();

            // Start fetching
            fetchTask = new FetchTask();
            // The parameter order courseID, appID, mode must match the indexes read in
            // doInBackground.
            fetchTask.execute(courseID, appID, onCreateRun);
        } else {
            if (listenerHolder != null && listenerHolder.listener != null)    listenerHolder.listener.onError(courseID, appID);
        }
    }

    /**
     * Creating the holder lazily lets setListener be called before or after startSync. Running
     * tasks read the holder at callback time, so they see the current listener.
     */
    private ListenerHolder getOrCreateListenerHolder() {
        if (listenerHolder != null) return listenerHolder;
        listenerHolder = new ListenerHolder();
        return listenerHolder;
    }

    private static class ListenerHolder {
        ProgressListener listener;
    }

// ---------------------------------------------------------
// Nested Task
// ---------------------------------------------------------

    public class FetchTask extends AsyncTask<Integer, Integer, Void> {
        /**
         * The time value of the last answer child read. publishResult stores it, and it stays 0 if
         * nothing set it.
         */
        private long   lastTimestamp = 0;

        @Override
        protected Void doInBackground(Integer... params) {
            final int courseID = params[0];
            final int appID = params[1];
            final int mode = params[2];

            // A network state of 0 or a false consent check ends the task with onError, and no
            // query is made.
            if (AppUtils.getNetworkState(contextRef.get()) != 0 && AppUtils.needsConsentPrompt(contextRef.get())){
// Build the Firebase query
                Query query = FirebaseDatabase
                        .getInstance("https://sync-store.example")
                        .getReference("v_1")
                        .child(courseKey)
                        .child("activity")
                        .child("v_1")
                        .child(tracker.getCourseNode(courseID))
                        .child("answers");

                ValueEventListener answersListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot snapshot) {
                        // A null value means no answers at or after the stored timestamp exist.
                        if (snapshot.getValue() != null) {
                            // Without a forced import, the dialog is offered only while the
                            // old-progress preference is unset. Showing it sets that preference
                            // locally and uploads setting "op" as 1. Once shown, later unforced
                            // fetches end in onError.
                            if (rewardPending || mode == 4) {
                                processSnapshot(snapshot, courseID, appID);
                            } else {
                                if (!AppPreferences.isOldProgressDialog(contextRef.get())) {
                                    AppPreferences.setOldProgressDialogShown(contextRef.get());
                                    new UserSyncManager().uploadSimpleSetting(contextRef.get(), "op", 1);
                                    final ConfirmDialog dialog = new ConfirmDialog(contextRef.get());
                                    dialog.showSimple("", "", "", "", false);
                                    dialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {

                                        @Override
                                        public boolean onNegative() {
                                            // Declining reports an error and saves nothing, so the
                                            // stored timestamp stays the same.
                                            if (listenerHolder != null && listenerHolder.listener != null)
                                                listenerHolder.listener.onError(courseID, appID);
                                            return false;
                                        }

                                        @Override
                                        public boolean onPositive() {
                                            // Accepting also makes every later sync on this
                                            // instance import without asking.
                                            rewardPending = true;
                                            processSnapshot(snapshot, courseID, appID);
                                            return false;
                                        }
                                    });
                                } else {
                                    if (listenerHolder != null && listenerHolder.listener != null)
                                        listenerHolder.listener.onError(courseID, appID);
                                }
                            }
                        } else {
                            // A snapshot with no value finishes the sync immediately. The
                            // timestamp saved is the stored resume timestamp for this course.
                            lastTimestamp = settings.getOldPhraseTimestamp(contextRef.get(), courseID);
                            publishResult(courseID, appID);
                        }
                    }


                    @Override
                    public void onCancelled(DatabaseError firebaseError) {
                        if (listenerHolder != null && listenerHolder.listener != null)
                            listenerHolder.listener.onError(courseID, appID);
                    }
                };

                // Answers are read in time order starting at the stored timestamp. The answer
                // exactly at that time is returned again, which gives a small overlap.
                long from = settings.getOldPhraseTimestamp(contextRef.get(), courseID);

                query.orderByChild("time").startAt(from).addListenerForSingleValueEvent(answersListener);
            } else {
                if (listenerHolder != null && listenerHolder.listener != null) listenerHolder.listener.onError(courseID, appID);
            }
            return null;
        }

        /**
         * Each child key must hold two underscore-separated integers, or parsing throws. For
         * example, key "12_3" gives lesson 12 and the unit from getAppIdOffset(appID, 3). Note
         * that LessonRecord takes the outer appID first and the adjusted unit third.
         */
        private void processSnapshot(final DataSnapshot snapshot, final int courseID, final int appID) {
            final ArrayList<LessonRecord> records = new ArrayList<>();
            Iterable<DataSnapshot> cycles = snapshot.getChildren();

            HashSet<Integer> uniqueLessons = new HashSet<>();

            for (DataSnapshot cycle : cycles) {

                final StringTokenizer st = new StringTokenizer(cycle.getKey(), "_");
                final int  actID = Integer.parseInt(st.nextToken());
                int appId = AppUtils.getAppIdOffset(appID, Integer.parseInt(st.nextToken()));

                // lastTimestamp is updated for every child, including skipped ones. Because the
                // children arrive ordered by time, the saved value is the time of the last child.
                lastTimestamp    = Long.parseLong(String.valueOf(cycle.child("time").getValue()));
                // Only a value equal to 1 counts as an answer to import. Missing or other values
                // are skipped.
                if (cycle.child("value").getValue() != null && Integer.parseInt(String.valueOf(cycle.child("value").getValue())) == 1) {
                    records.add(new LessonRecord(appID, actID, appId, lastTimestamp));
                    uniqueLessons.add(actID);
                    AnswerSync.this.records.add(new AnswerRecord(actID, appId, lastTimestamp));
                }
            }

            // Each distinct lesson gets two extra records, units 301 and 312 with time 0. For
            // example, answers for lesson 12 in two units produce two answer records plus these
            // two.
            if (!records.isEmpty()) {
                for (int actID : uniqueLessons) {
                    records.add(new LessonRecord(appID, actID, 301, 0));
                    records.add(new LessonRecord(appID, actID, 312, 0));
                }
                uploader = new ProgressSyncTask(contextRef.get(), courseID, records, false);
                uploader.setProgressListener(new ProgressSyncTask.ProgressListener() {
                    @Override
                    public void onStart() {
                        // Finish is published as soon as the upload starts, so onFinish comes
                        // before any onUpdate progress calls.
                        publishResult(courseID, appID);
                    }

                    @Override
                    public void onProgress(int percent) {if (listenerHolder != null) listenerHolder.listener.onUpdate(percent);}
                });
                uploader.execute();
            } else {
                // When no child had value 1, the sync finishes at once but still saves the last
                // child's time.
                publishResult(courseID, appID);
            }
        }

        /**
         * The listener is notified first. The timestamp is saved even when no listener is set.
         */
        private void publishResult(int courseID, int appID) {
            if (listenerHolder != null && listenerHolder.listener != null)
                listenerHolder.listener.onFinish(courseID, appID, upgraded);
            saveStatus(courseID, lastTimestamp);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Works as an upsert: the row for courseID is updated, and a new row is inserted only when
     * none matched. Status is always written as 3.
     */
    private void saveStatus(final int courseID, final long lastTimestamp) {
        LearningDatabase db = UserDataDbHelper.getUserInstance(contextRef.get());
        ContentValues cv = new ContentValues();
        cv.put("courseID", courseID);
        cv.put("lastTimestamp", lastTimestamp);
        cv.put("status", 3);
        int updatedRows = db.updateRows("OldPhrases", cv, "courseID = ? ", new String[]{String.valueOf(courseID)});
        if (updatedRows == 0)
            db.insertRow("OldPhrases", null, cv);
    }


// ---------------------------------------------------------
// Listener
// ---------------------------------------------------------

    public interface ProgressListener {
        /**
         * Every method here that returns a boolean has its result ignored by this class.
         */
        boolean onError(int courseID, int appIN);
        void onUpdate(int progress);
        boolean onSkip(int courseID, int appIN);
        boolean onFinish(int courseID, int appIN, boolean upgraded);
    }

    /**
     * Immutable record of one imported answer. unitID holds the offset-adjusted unit id.
     */
    public static class AnswerRecord {
        public final int  lessonID;
        public final int  unitID;
        public final long timestamp;

        public AnswerRecord(int lessonID, int unitID, long timestamp) {
            this.lessonID  = lessonID;
            this.unitID   = unitID;
            this.timestamp = timestamp;
        }
    }

    /**
     * Replaces any earlier listener. Callbacks fired after this call go to the new one.
     */
    public void setListener(ProgressListener listener) {
        getOrCreateListenerHolder().listener = listener;
    }
}
