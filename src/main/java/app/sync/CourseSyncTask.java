/*
 * Runs a background sync that reconciles the locally stored active course, native language and
 * per-course states with the signed-in user's tree in the Firebase Realtime Database.
 * doInBackground seeds an empty Courses table, refreshes the challenge, then reads the user's "cc"
 * node once; its listener compares the server "ed" timestamps with those kept in AppPreferences
 * and either applies the cloud values locally or pushes local values up. When
 * AppUtils.isFlagEnabled is false it goes on to read the "cs" node through downloadCourseProgress,
 * which falls back to mergeCourseProgress when the query returns nothing. The success and finished
 * fields are shared by these asynchronous callbacks and a 10-second timeout, and results reach
 * callers only through the listener in the holder, not through the task's return value.
 */
package app.sync;

import achievements.CategoryRepository;

import app.database.LearningDatabase;
import app.database.UserDataDbHelper;
import app.endgame.InAppNotifier;
import app.notifications.AlarmScheduler;
import app.progress.CourseRepository;

import com.google.firebase.auth.FirebaseUser;

import org.greenrobot.eventbus.EventBus;

import challenge.ChallengeManager;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.FileDownloaderUtil;

import app.games.model.RangeInfo;

import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The Integer parameter is a sync mode read from params[0], and the Void result carries nothing
 * because doInBackground returns before any Firebase reply arrives.
 */
public class CourseSyncTask extends AsyncTask<Integer, Void, Void> {

    /**
     * Held weakly so a pending task does not keep the context alive; get() can return null once it
     * is collected. The code casts the referent to BaseAuthActivity and Activity, so the task must
     * be built with such an activity.
     */
    private WeakReference<Context> contextRef;
    /**
     * Created lazily by getHolder; its listener may stay null, and each call site checks for that
     * before notifying.
     */
    public CallbackHolder holder;
    /**
     * Set only in the "cc" listener, and reported by every later completion path in
     * downloadCourseProgress and mergeCourseProgress, so those report the outcome of the course
     * and language step.
     */
    private boolean success = false;
    /**
     * Set to true by each path that reports a result; the delayed timeout reads it to decide
     * whether to report onSyncCancelled.
     */
    private boolean finished = false;

    /**
     * onFinished receives the sync outcome; onSyncCancelled is used for the 10-second timeout and
     * for cancellation of the task itself.
     */
    public interface SyncCallback {
        void onFinished(boolean success);
        void onSyncCancelled();
    }

    public static class CallbackHolder {
        public SyncCallback listener;
    }

    /**
     * Lazy creation means setListener and all callbacks can use the holder without a null check on
     * it.
     */
    private CallbackHolder getHolder() {
        if (holder == null) holder = new CallbackHolder();
        return holder;
    }

    public CourseSyncTask(Context ctx) {
        contextRef = new WeakReference<>(ctx);
    }

    public void setListener(SyncCallback listener) {
        getHolder().listener = listener;
    }

    @Override
    protected Void doInBackground(Integer... params) {
        // Only modes 1 and 3 change behaviour below: mode 1 can prefer the local last course over
        // the cloud one, and mode 3 is the only mode in which a newer local course timestamp keeps
        // the local course.
        int mode = params[0];

        // Read before any Firebase work and captured by the listener below, where -1 is treated as
        // no local last course.
        int idCourse = new CourseRepository(contextRef.get()).getLastCourseId();

        LearningDatabase normalDb = UserDataDbHelper.getLanguagesInstance(contextRef.get());
        Cursor learnCursor = normalDb.query("Select * from Courses");
        if (learnCursor != null) {
            // A row is inserted only when the database reports ready and the table has zero rows;
            // a null cursor skips seeding, and the cursor is closed whether or not a row was
            // added.
            if (normalDb.isReady() && learnCursor.getCount() == 0){
                ContentValues contentValues = new ContentValues();
                contentValues.put("LanguageID", 16);
                normalDb.insertRow("Courses", null, contentValues);
            }
            learnCursor.close();
        }

        // Runs before the sign-in check, so the challenge is refreshed even when no user is signed
        // in.
        ChallengeManager challengeManager = new ChallengeManager();
        challengeManager.refreshChallenge(contextRef.get(), AppUtils.getStoredLanguageId(contextRef.get()));

        //auth credential
        FirebaseUser userAuth = ((BaseAuthActivity) contextRef.get()).getCurrentUser();
        // The cloud sync runs only with a signed-in user and a non-zero result from
        // disableHandsFreePlayNext; otherwise failure is reported at once.
        if(userAuth != null && AppUtils.disableHandsFreePlayNext(contextRef.get()) != 0){

            // Both local timestamps are read once here and captured by the listener, so a change
            // made while the read is pending does not affect the comparison.
            long timeStampLangLocal = AppPreferences.getCnlTimestamp(contextRef.get(), "tr");
            long timeStampCourseLocal = AppPreferences.getCnlTimestamp(contextRef.get(), "ac");

            FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
            // The "cc" node holds two children, "ac" for the course and "tr" for the native
            // language, each with an "id" and an "ed" timestamp.
            DatabaseReference ref = firebaseDatabase.getReference("v1").child("users")
                    .child(AppUtils.getFirebaseUid(contextRef.get(), userAuth)).child("is").child("cc");
            ValueEventListener listener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // When the context is no longer valid nothing is applied and failure is
                    // reported.
                    if(AppUtils.isValidContext(contextRef.get())) {

                        //sync course
                        int courseID = -1;
                        long timeStampCourse = 0;
                        if (snapshot.getValue() != null && snapshot.child("ac").getValue() != null) {
                            courseID = Integer.parseInt(String.valueOf(snapshot.child("ac").child("id").getValue()));

                            // Example: cloud course 5, local last course 7, mode 1 and the flag
                            // off gives courseID 7; with any other mode the cloud 5 is kept.
                            if(mode == 1 && !AppUtils.isFlagEnabled(contextRef.get()) && idCourse != -1)
                                courseID = idCourse;
                        }

                        // Stays 0 when "ac" is absent, which makes a zero local timestamp still
                        // take the cloud branch.
                        if (snapshot.getValue() != null && snapshot.child("ac").getValue() != null)
                            timeStampCourse = Long.parseLong(String.valueOf(snapshot.child("ac").child("ed").getValue()));
                        // compare locale course timestamp with fb
                        if(timeStampCourseLocal == 0 || timeStampCourseLocal < timeStampCourse || mode != 3){
                            // Stored before applying so the next run compares against this value;
                            // when "ac" is absent this stores 0 and courseID stays -1.
                            AppPreferences.setCnlTimestamp(contextRef.get(), "ac", timeStampCourse);
                            loginCourse(contextRef.get(), courseID);
                        }else
                            insertCurrentCourseId(contextRef.get(), AppUtils.getStoredLanguageId(contextRef.get()));



                        //sync language
                        int nativeLanguage = -1;

                        if (snapshot.getValue() != null && snapshot.child("tr").getValue() != null)
                            nativeLanguage = Integer.parseInt(String.valueOf(snapshot.child("tr").child("id").getValue()));

                        // As with the course, a missing "tr" leaves the timestamp at 0 and the
                        // language id at -1.
                        long timeStampLang = 0;

                        if (snapshot.getValue() != null && snapshot.child("tr").getValue() != null)
                            timeStampLang = Long.parseLong(String.valueOf(snapshot.child("tr").child("ed").getValue()));

                        // compare locale language timestamp with fb
                        if(timeStampLangLocal == 0 || timeStampLangLocal < timeStampLang) {
                            AppPreferences.setCnlTimestamp(contextRef.get(), "tr", timeStampLang);
                            setNativeLanguage(contextRef.get(), nativeLanguage);
                        }else //send the local native language to firebase
                            new UserSyncManager().uploadNativeLanguage(contextRef.get(), AppUtils.getLanguageId(contextRef.get()));


                        // True only when both ids came from the cloud, whichever side won each
                        // comparison; for example, a snapshot with "ac" but no "tr" gives false.
                        success = (courseID != -1 && nativeLanguage != -1);

                        // With the flag off the per-course download takes over and reports later;
                        // with it on the result is reported here.
                        if(!AppUtils.isFlagEnabled(contextRef.get()))
                            downloadCourseProgress(contextRef.get());
                        else{
                            finished = true;
                            if(getHolder().listener != null)
                                getHolder().listener.onFinished(success);
                        }

                    }else {
                        finished = true;
                        if(getHolder().listener != null)
                            getHolder().listener.onFinished(false);
                    }

                }

                @Override
                public void onCancelled(DatabaseError error) {
                    // A cancelled or denied read reports failure.
                    finished = true;
                    if(getHolder().listener != null)
                        getHolder().listener.onFinished(false);
                }
            };

            // A single-value listener fires once and is then removed, so the sync does not react
            // to later changes of the node.
            ref.addListenerForSingleValueEvent(listener);

            // report a timeout if the sync has not finished within 10 seconds
            ((Activity) contextRef.get()).runOnUiThread(() -> new Handler().postDelayed(() -> {
                // The Handler is built inside runOnUiThread, so it binds to the main looper; after
                // 10000 ms it reports onSyncCancelled only if no path has set finished yet. It
                // does not detach the pending Firebase read.
                if(!finished && contextRef != null && getHolder().listener != null) {
                    finished = true;
                    getHolder().listener.onSyncCancelled();
                }
            }, 10000));

        }else {
            finished = true;
            // doInBackground runs on a worker thread, so the failure is posted to the main looper
            // before the listener is called.
            new Handler(Looper.getMainLooper()).post(() -> {
                if(getHolder().listener != null)
                    getHolder().listener.onFinished(false);
            });
        }
        // Returns as soon as the Firebase read is started, so onPostExecute does not mark the end
        // of the sync.
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Passes the null result to onSyncResult, whose body is empty here.
        onSyncResult(aVoid);
    }

    @Override
    protected void onCancelled() {
        // Runs only when the task itself is cancelled, and reports onSyncCancelled instead of
        // onFinished.
        super.onCancelled();
        finished = true;
        if(getHolder().listener != null)
            getHolder().listener.onSyncCancelled();
    }

    /**
     * Writes the course as the active cloud course. It then reads the node back, because
     * ServerValue.TIMESTAMP is filled in by the server and the real value is only known after the
     * write.
     */
    public void insertCurrentCourseId(Context context, int courseID){
        // Any other context type, a signed-out user or an invalid context makes the call do
        // nothing.
        if(context instanceof BaseAuthActivity) {
            FirebaseUser userAuth = ((BaseAuthActivity)context).getCurrentUser();
            if (userAuth != null && AppUtils.isValidContext(context)) {
                FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
                DatabaseReference ref = firebaseDatabase.getReference("v1").child("users")
                        .child(AppUtils.getFirebaseUid(context, userAuth)).child("is").child("cc");

                // Keys are multi-path update paths relative to "cc", so only "ac/id" and "ac/ed"
                // change and the "tr" child is left as it is.
                Map<String, Object> data = new HashMap<>();
                data.put("/ac/id/", courseID);
                data.put("/ac/ed/", ServerValue.TIMESTAMP);

                // The read-back runs on completion whether or not the write succeeded.
                ref.updateChildren(data).addOnCompleteListener(task -> {

                    ValueEventListener listener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            if (AppUtils.isValidContext(context) && snapshot.getValue() != null && snapshot.child("ac").getValue() != null) {
                                long timeStampCourse = Long.parseLong(String.valueOf(snapshot.child("ac").child("ed").getValue()));
                                // Storing the server time makes the local course timestamp equal
                                // to the cloud one, which in mode 3 keeps the local course on the
                                // next sync.
                                AppPreferences.setCnlTimestamp(context, "ac", timeStampCourse);
                                // The course is also written as active under "cs".
                                saveCourseState(courseID, 1);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                        }
                    };

                    firebaseDatabase.getReference("v1").child("users")
                            .child(AppUtils.getFirebaseUid(context, userAuth)).child("is").child("cc").addListenerForSingleValueEvent(listener);
                });
            }
        }
    }

    /**
     * With the flag on, the given id is replaced by the default course and applied only when no
     * courses are stored yet, which also forces it through even if it matches the stored language
     * id. With the flag off, an id is applied only when it differs from the stored language id.
     * Example: stored 4, flag off, idCourse 4 changes nothing; idCourse 6 switches to 6. An id of
     * -1 is never applied.
     */
    private void loginCourse(Context context, int idCourse){
        boolean isNewLogin =  false;
        if(AppUtils.isFlagEnabled(context)) {
            idCourse = AppUtils.getDefaultCourse(context);
            CourseRepository CourseRepository = new CourseRepository(context);
            if (CourseRepository.getCourseCount() > 0)
                idCourse = -1;
            else
                isNewLogin = true;
        }

        if(idCourse != -1 && (idCourse != AppUtils.getStoredLanguageId(context) || isNewLogin)) {


            CourseRepository CourseRepository = new CourseRepository(context);
            // The repository is updated first; the cache reset, completed-course marking,
            // RangeInfo(9) event and item counts all follow the new course.
            CourseRepository.setCourse(idCourse);
            CourseRepository.replaceCourses(idCourse);

            AppUtils.resetCache(context);
            ((BaseAuthActivity) context).markCompletedCourses();

            EventBus.getDefault().post(new RangeInfo(9));
            AppUtils.saveItemCounts(context);

        }
    }


    /**
     * Reached when the "cs" query in downloadCourseProgress returns nothing, and reconciles both
     * ways against the cloud courses whose "st" is 1. Example: local {3, 5}, cloud active {5, 8}
     * writes 3 as active and 8 as state 0 in the cloud. It reports through the listener even when
     * the context is invalid or nothing is returned.
     */
    private void mergeCourseProgress(Context context){

        FirebaseUser userAuth = ((BaseAuthActivity) context).getCurrentUser();
        if (userAuth != null) {

            long timeStampLocal = AppPreferences.getCnlTimestamp(context, "cs");

            FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
            Query ref = firebaseDatabase.getReference("v1").child("users").child(AppUtils.getFirebaseUid(context, userAuth))
                    .child("is").child("cs");
            ValueEventListener listener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if(AppUtils.isValidContext(context)) {

                        // The stored language id is passed to replaceCourses once the lists are
                        // compared.
                        int information = AppUtils.getStoredLanguageId(context);

                        if (snapshot.getValue() != null) {

                            CourseRepository CourseRepository = new CourseRepository(context);
                            ArrayList<Integer> coursesSaved = CourseRepository.getAllCourses();

                            ArrayList<Integer> coursesLoad = new ArrayList<>();

                            for (DataSnapshot courseSnap : snapshot.getChildren()) {

                                if (courseSnap.getKey() != null) {

                                    // Child keys are the course ids, parsed as ints; children with
                                    // a null key are skipped.
                                    int idCourse = Integer.parseInt(courseSnap.getKey());
                                    coursesLoad.add(idCourse);
                                }
                            }

                            // An empty cloud list leaves both sides unchanged and skips
                            // replaceCourses.
                            if(!coursesLoad.isEmpty()) {
                                for (int idCourseSaved : coursesSaved) {

                                    boolean inLoaded = true;
                                    for (int idCourseLoad : coursesLoad) {
                                        if (idCourseSaved == idCourseLoad) {
                                            inLoaded = false;
                                            break;
                                        }
                                    }

                                    if(inLoaded) // save in firebase if existed locally but not present in the cloud
                                        saveCourseState(idCourseSaved, 1);

                                }


                                for (int idCourseLoad : coursesLoad) {

                                    boolean inLocal = true;
                                    for (int idCourseSaved : coursesSaved) {
                                        if (idCourseLoad == idCourseSaved) {
                                            inLocal = false;
                                            break;
                                        }
                                    }

                                    if(inLocal) // reset the state in firebase if present in the cloud but missing locally
                                        saveCourseState(idCourseLoad, 0);

                                }

                                CourseRepository.replaceCourses(information);
                            }

                        }
                    }

                    finished = true;
                    if(getHolder().listener != null)
                        getHolder().listener.onFinished(success);
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    finished = true;
                    if(getHolder().listener != null)
                        getHolder().listener.onFinished(success);
                }
            };


            // The value is given as a double because Firebase query values are numeric; an "st"
            // stored as 1 matches it.
            ref.orderByChild("st").equalTo(1.0).addListenerForSingleValueEvent(listener);
        }
    }

    /**
     * Applies cloud course states to the local repository, advancing the "cs" timestamp to the
     * newest "ed" it sees. An invalid context or signed-out user makes it return without
     * reporting, leaving the timeout to do so.
     */
    private void downloadCourseProgress(Context context){

        if(AppUtils.isValidContext(context)) {
            FirebaseUser userAuth = ((BaseAuthActivity) context).getCurrentUser();
            if (userAuth != null) {

                long timeStampLocal = AppPreferences.getCnlTimestamp(context, "cs");


                FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
                Query ref = firebaseDatabase.getReference("v1").child("users").child(AppUtils.getFirebaseUid(context, userAuth))
                        .child("is").child("cs");
                ValueEventListener listener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {

                        if(AppUtils.isValidContext(context)) {

                            // Tracks the largest "ed" seen so far, starting from the stored value.
                            long timeStampCourse = timeStampLocal;
                            CourseRepository CourseRepository = new CourseRepository(context);

                            // An empty result hands over to mergeCourseProgress, which does its
                            // own reporting.
                            if (snapshot.getValue() != null) {

                                int information = AppUtils.getStoredLanguageId(context);

                                // On a first sync the local course list is cleared so it is
                                // rebuilt from the cloud; the stored language course is then
                                // always added back.
                                if (timeStampLocal == 0)
                                    CourseRepository.clearCourses();

                                CourseRepository.setCourse(information);

                                for (DataSnapshot courseSnap : snapshot.getChildren()) {

                                    if (courseSnap.getKey() != null) {

                                        int idCourse = Integer.parseInt(courseSnap.getKey());

                                        if (courseSnap.child("ed").getValue() != null) {

                                            long courseEditTime = Long.parseLong(String.valueOf(courseSnap.child("ed").getValue()));
                                            int status = Integer.parseInt(String.valueOf(courseSnap.child("st").getValue()));

                                            // The saved timestamp only moves forward; the next
                                            // incremental query starts from it, and since startAt
                                            // is inclusive the child with exactly that "ed" is
                                            // returned again.
                                            if (timeStampCourse < courseEditTime) {
                                                timeStampCourse = courseEditTime;
                                                AppPreferences.setCnlTimestamp(context, "cs", timeStampCourse);
                                            }

                                            // State 1 adds the course locally and any other value
                                            // removes it; children without an "ed" are skipped.
                                            if (status == 1)
                                                CourseRepository.setCourse(idCourse);
                                            else
                                                CourseRepository.removeCourse(idCourse);
                                        }
                                    }
                                }

                                CourseRepository.replaceCourses(information);

                                // Runs only when more than one child came back.
                                if(snapshot.getChildrenCount() > 1)
                                    new InAppNotifier().markAsRead(context, 39, 0);

                                finished = true;
                                if (getHolder().listener != null)
                                    getHolder().listener.onFinished(success);
                            } else
                                mergeCourseProgress(context);
                        }else {
                            finished = true;
                            if (getHolder().listener != null)
                                getHolder().listener.onFinished(success);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        finished = true;
                        if(getHolder().listener != null)
                            getHolder().listener.onFinished(success);
                    }
                };


                // A first sync fetches only the active courses; later syncs fetch children whose
                // "ed" is at least the stored timestamp, in ascending "ed" order, up to 100.
                // Example: stored 5000 returns the 100 earliest entries with ed >= 5000.
                if (timeStampLocal == 0)
                    ref.orderByChild("st").equalTo(1.0).addListenerForSingleValueEvent(listener);
                else
                    ref.orderByChild("ed").startAt(timeStampLocal).limitToFirst(100).addListenerForSingleValueEvent(listener);

            }
        }
    }

    /**
     * Writes a course's state and server time under "cs/<courseID>", then reads that course back
     * to store the server-filled "ed" as the local "cs" timestamp. It uses the task's own context,
     * so it does nothing if that context was collected or is not a BaseAuthActivity.
     */
    public void saveCourseState(int courseID, int state){

        if(contextRef.get() instanceof BaseAuthActivity) {
            FirebaseUser userAuth = ((BaseAuthActivity) contextRef.get()).getCurrentUser();
            if (userAuth != null && AppUtils.isValidContext(contextRef.get())) {

                FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
                DatabaseReference ref = firebaseDatabase.getReference("v1").child("users").child(AppUtils.getFirebaseUid(contextRef.get(), userAuth))
                        .child("is").child("cs");

                Map<String, Object> data = new HashMap<>();
                data.put("/" + courseID + "//st/", state);
                data.put("/" + courseID + "//ed/", ServerValue.TIMESTAMP);

                ref.updateChildren(data).addOnCompleteListener(task -> {

                    ValueEventListener listener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            if (AppUtils.isValidContext(contextRef.get())) {
                                ArrayList<Integer> coursesSaved = new ArrayList<>();

                                if (snapshot.getValue() != null) {

                                    // The server time is known only after the write, which is why
                                    // the course node is read back.
                                    long timeStampCourse = Long.parseLong(String.valueOf(snapshot.child("ed").getValue()));
                                    AppPreferences.setCnlTimestamp(contextRef.get(), "cs", timeStampCourse);

                                    if (state == 0)
                                        coursesSaved.add(courseID);
                                }
                            }

                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                        }
                    };
                    firebaseDatabase.getReference("v1").child("users").child(AppUtils.getFirebaseUid(contextRef.get(), userAuth))
                            .child("is").child("cs").child(String.valueOf(courseID)).addListenerForSingleValueEvent(listener);

                });
            }
        }
    }

    /**
     * A language id of -1 means the cloud had none, and nothing happens. When both language
     * databases are already present the language is applied at once; otherwise a download policy
     * is installed and the download started, and the language is applied from the shouldSkip
     * callback. In both paths RangeInfo(8) is posted even when the language is unchanged.
     */
    private void setNativeLanguage(Context context, int nativeLanguage) {

        if (nativeLanguage != -1) {
            FileDownloaderUtil fileDownloaderUtil = FileDownloaderUtil.getInstance(context, true);
            if (!fileDownloaderUtil.isBothDbDownloaded(nativeLanguage)) {
                fileDownloaderUtil.setDownloadListener(new FileDownloaderUtil.DownloadPolicy() {


                    @Override
                    public boolean shouldSkip(int fileType, int langId) {
                        // Applies the language only when it differs from the current one, with the
                        // same steps as the already-downloaded branch.
                        if (langId != AppUtils.getLanguageId(context)) {

                            AppPreferences.setNativeLanguageFromFirebase(context, nativeLanguage);
                            AppUtils.resetCache(context);
                            EventBus.getDefault().post(new RangeInfo(8));

                            new AlarmScheduler().scheduleRemotePush(context);
                            CategoryRepository categoriesRepo = new CategoryRepository();
                            categoriesRepo.fetchTutorials(context);
                            new InAppNotifier().fetchRemoteNotifications(context);

                        }else
                            EventBus.getDefault().post(new RangeInfo(8));


                        // Both policy methods return false whatever the file type or language.
                        return false;
                    }

                    @Override
                    public boolean shouldDownload(int fileType, int langId) {
                        return false;
                    }
                });


                fileDownloaderUtil.startLanguageDownload(nativeLanguage);

            } else {
                if (nativeLanguage != AppUtils.getLanguageId(context)) {

                    // The cloud language is stored and the cache reset before the event is posted,
                    // then remote pushes, tutorials and notifications are fetched again.
                    AppPreferences.setNativeLanguageFromFirebase(context, nativeLanguage);
                    AppUtils.resetCache(context);

                    EventBus.getDefault().post(new RangeInfo(8));

                    new AlarmScheduler().scheduleRemotePush(context);
                    CategoryRepository categoriesRepo = new CategoryRepository();
                    categoriesRepo.fetchTutorials(context);
                    new InAppNotifier().fetchRemoteNotifications(context);

                }else
                    EventBus.getDefault().post(new RangeInfo(8));
            }
        }
    }

    /**
     * Called from onPostExecute with a null result, so it carries no sync outcome; the listener
     * remains the only source of that.
     */
    public void onSyncResult(Void result){

    }


}
