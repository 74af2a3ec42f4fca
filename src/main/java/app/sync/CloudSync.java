/*
 * Keeps a signed-in user's settings, progress, earnings, hints, study durations and streaks in
 * step between local storage (AppPreferences, SQLite through LearningDatabase, StudyTimeTracker)
 * and the Firebase Realtime Database under v1/users/{uid}. Uploads put values into one multi-path
 * map, write it with updateChildren, and give each node an "ed" server timestamp. Downloads query
 * with orderByChild("ed").startAt(marker + 1), so only nodes edited after a locally stored marker
 * come back, and then they move that marker forward. The markers are kept under keys such as "cg",
 * "cp", "ds_d", "ds_s" and "gd". syncAll runs the login-time sequence, either directly or through
 * loginAndSync once a CourseSyncTask ends, and most methods cast the Context to BaseAuthActivity
 * and re-check AppUtils.needsConsentPrompt inside their asynchronous callbacks.
 */
package app.sync;

import achievements.LegacyMigrator;

import com.google.firebase.auth.FirebaseUser;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import app.database.LearningDatabase;
import app.database.ProgressDatabase;
import app.database.UserDataDbHelper;
import app.endgame.InAppNotifier;
import app.notifications.AlarmScheduler;
import app.notifications.NotificationScheduler;
import app.progress.CourseRepository;
import app.progress.StudyTimeTracker;
import app.progress.SubscriptionManager;

import codec.IntArrayCodec;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import app.model.dashboard.TopicStats;
import events2.NavigationEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import app.games.model.GameSettings2;
import app.games.model.RangeInfo;

/**
 * Shared Firebase upload/download helpers used by activities derived from
 * {@link BaseAuthActivity}.
 * <p>
 * Most upload methods follow the same pattern:
 * <ol>
 *     <li>Grab the current Firebase user from the Activity</li>
 *     <li>Bail out if {@link AppUtils#needsConsentPrompt(Context)} returns false</li>
 *     <li>Build a {@code map} of <code>/SettingName/Value/</code> entries</li>
 *     <li>Write to Firebase Realtime Database</li>
 * </ol>
 */
public abstract class CloudSync {

    /**
     * Receives the outcome that loginAndSync reports: the task's success flag, or false when the
     * task was cancelled. No caller in this class reads the boolean that it returns.
     */
    public interface ResultCallback {
        boolean onResult(boolean result);
    }

    /**
     * Holder for the optional result callback. getState creates it lazily. loginAndSync reads this
     * field directly and never creates it, so a callback is delivered only if setCallback or
     * getState ran before the task finished.
     */
    public CallbackHolder state;

    /**
     * Static forwarders to the instance methods. The anonymous listeners in this class call them
     * with CloudSync.this to reach the enclosing instance.
     */
    public static void loadCountryFor(CloudSync sync, Context context) {
        sync.loadCountry(context);
    }

    public static void fetchIpFor(CloudSync sync, Context context, String country) {
        sync.fetchIpAddress(context, country);
    }

    public static void syncAllFor(CloudSync sync, Context context, int typeLogIn) {
        sync.syncAll(context, typeLogIn);
    }

    public static void uploadStreakFor(CloudSync sync, Context context, int idLanguage, int[] streak) {
        sync.uploadStreak(context, idLanguage, streak);
    }

    //region ── Firebase Settings ──

    /**
     * Uploads a single setting value to Firebase under users/{uid}/cg/
     * and stores the returned edit timestamp locally.
     */
    public void uploadSetting(final Context context, final String childName,
                              final int idLang, final int isExtra, final Object value) {

        // Contexts that are not a BaseAuthActivity are ignored without error, because the Firebase
        // user is only reachable through that type. Several other methods in this class cast
        // without this check and would throw instead.
        if (!(context instanceof BaseAuthActivity)) {
            return;
        }

        FirebaseUser currentUser = ((BaseAuthActivity) context).getCurrentUser();
        // Nothing is written without a signed-in user or when AppUtils.needsConsentPrompt returns
        // false.
        if (currentUser == null || !AppUtils.needsConsentPrompt(context)) {
            return;
        }

        // courseId is the stored language id and becomes a path segment for per-course settings.
        // The idLang argument is a separate value: for "ir" it adds another path level, and for
        // "sr" a value of 2 or 3 selects the per-course zoom slots.
        int courseId = AppUtils.getStoredLanguageId(context);
        Map<String, Object> map = new HashMap<>();

        // Every map key below is relative to v1/users/{uid}/cg, so a single updateChildren call
        // writes the value and its "ed" stamp together.
        DatabaseReference userRef = FirebaseDatabase.getInstance()
                .getReference("v1")
                .child("users")
                .child(AppUtils.getFirebaseUid(context, currentUser))
                .child("cg");

        // The switch picks the path layout from childName. For "ir" with courseId 5, idLang 2 and
        // isExtra 1, the value goes to /ir/5/2/1/. With idLang 0 it goes to /ir/5/f/. In both
        // cases /ir/ed/ gets the server timestamp that downloadUserSettings later filters on.
        switch (childName) {
            case "ir":
                if (idLang == 0) {
                    map.put("/" + childName + "/" + courseId + "/f/", value);
                } else {
                    map.put("/" + childName + "/" + courseId + "/" + idLang + "/" + isExtra + "/", value);
                }
                map.put("/" + childName + "/ed/", ServerValue.TIMESTAMP);
                break;

            // These keys are stored per course, for example "kb" with courseId 5 becomes
            // /kb/5/st/, and each key shares one "ed" stamp across all courses.
            case "go", "kb", "js", "la", "tr", "sm", "sf":
                map.put("/" + childName + "/" + courseId + "/st/", value);
                map.put("/" + childName + "/ed/", ServerValue.TIMESTAMP);
                break;

            // "rs" and "t" are written under the "go" node for the current course rather than
            // under their own names. They therefore share go/ed with the game mode, which is where
            // downloadUserSettings looks for them.
            case "rs":
                map.put("/go/" + AppUtils.getStoredLanguageId(context) + "/" + childName + "/", value);
                map.put("/go/ed/", ServerValue.TIMESTAMP);
                break;

            case "t":
                // "t" accepts only an int[], which is turned into a storable form by
                // IntArrayCodec.encode and decoded again on download. Any other value type adds no
                // entries to the map.
                if (value instanceof int[]) {
                    map.put("/go/" + AppUtils.getStoredLanguageId(context) + "/" + childName + "/",
                            IntArrayCodec.encode((int[]) value));
                    map.put("/go/ed/", ServerValue.TIMESTAMP);
                }
                break;

            // Because userRef already points at cg, this writes to v1/users/{uid}/cg/cg/ga. That
            // is the same place downloadUserSettings reads with snapshot.child("cg").child("ga").
            // Only a List value is accepted.
            case "ga":
                if (value instanceof List) {
                    map.put("/cg/" + childName + "/", value);
                    map.put("/cg/ed/", ServerValue.TIMESTAMP);
                }
                break;

            // "sr" is matched ignoring case. An idLang of 2 or 3 stores the value per course at
            // /sr/{course}/{idLang}/st/, which the download applies as zoom X or Y. Any other
            // idLang stores it at /sr/st/, the speech rate slot.
            default:
                if (childName.equalsIgnoreCase("sr")) {
                    if (idLang != 2 && idLang != 3) {
                        map.put("/" + childName + "/st/", value);
                    } else {
                        map.put("/" + childName + "/" + courseId + "/" + idLang + "/st/", value);
                    }
                } else {
                    // For every other key the value is cast to int, so it must be an Integer. Any
                    // other type throws ClassCastException before anything is uploaded.
                    map.put("/" + childName + "/st/", (int) value);
                }
                map.put("/" + childName + "/ed/", ServerValue.TIMESTAMP);
                break;
        }
        new StringBuilder().append("map ").append(map);
        // updateChildren applies all the entries of the map in one write and returns a Task that
        // completes once the server has answered.
        Task<Void> task = userRef.updateChildren(map);
        task.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task task) {
                new StringBuilder().append("dataSnapshot ").append(value).append(" ").append(task.getException()).append(" ").append(task.isSuccessful());

                // ServerValue.TIMESTAMP is only a placeholder in the request, so after a
                // successful write the node is read back to learn the real server time that "ed"
                // received.
                if (task.isSuccessful()) {
                    final ValueEventListener listener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            // The read-back answers asynchronously, so the consent check is
                            // repeated before anything is stored locally.
                            if (AppUtils.needsConsentPrompt(context)) {
                                new StringBuilder().append("dataSnapshot 55 ").append(snapshot.toString());

                                // The server's "ed" for this node becomes the "cg" marker, so the
                                // next downloadUserSettings does not fetch this device's own
                                // write. For example, a stamp of 1700 makes the next query start
                                // at 1701.
                                if (snapshot.getValue() != null && snapshot.child("ed").getValue() != null) {
                                    final long time = Long.parseLong(String.valueOf(snapshot.child("ed").getValue()));
                                    AppPreferences.setCnlTimestamp(context, "cg", time);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    };
                    // A single read of cg/{childName}. Its "ed" child, when present, supplies the
                    // marker above.
                    userRef.child(childName).addListenerForSingleValueEvent(listener);
                }
            }
        });
    }

    /**
     * Uploads a single setting value (isExtra = 0).
     * Delegates to {@link #uploadSetting(Context, String, int, int, Object)}.
     */
    public void uploadSettingFor(Context context, String childName, int idLang, Object value) {
        // isExtra is fixed at 0. For "ir" with a non-zero idLang the value therefore lands at
        // /ir/{course}/{idLang}/0/.
        uploadSetting(context, childName, idLang, 0, value);
    }

    //endregion

    /**
     * Uploads a single setting value with idLang and isExtra = 0.
     * Delegates to {@link #uploadSetting(Context, String, int, int, Object)} with zero defaults.
     */
    public void uploadSimpleSetting(Context context, String childName, Object value) {
        // idLang 0 selects the /ir/{course}/f/ layout for "ir" and the shared /sr/st/ slot for
        // "sr".
        uploadSetting(context, childName, 0, 0, value);
    }

    //region ── Check Country ──

    /**
     * Checks the stored country data (users/{uid}/cg/ct).
     * <ul>
     *   <li><b>No value</b> → load the country from the lookup service</li>
     *   <li><b>Value without "ip"</b> → fetch the IP only</li>
     *   <li><b>Value with "ip"</b> → do nothing</li>
     * </ul>
     */
    public void checkCountry(final Context context) {
        // The context is cast without a check, so any context that is not a BaseAuthActivity
        // throws ClassCastException here.
        BaseAuthActivity baseAuthActivity = (BaseAuthActivity) context;

        FirebaseUser currentUser = baseAuthActivity.getCurrentUser();

        if (currentUser == null || !AppUtils.needsConsentPrompt(context)) {
            return;
        }

        // cg/ct holds the country, ip and ed fields that uploadCountryInfo writes.
        Query userSettingsRef = FirebaseDatabase.getInstance().getReference("v1")
                .child("users")
                .child(AppUtils.getFirebaseUid(context, currentUser))
                .child("cg")
                .child("ct");


        final ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                try {
                    // No stored country data at all triggers the full lookup. loadCountry later
                    // calls fetchIpAddress with the country it found, so both country and IP end
                    // up stored.
                    if (snapshot.getValue() == null) {

                        loadCountryFor(CloudSync.this, context);

                        return;
                    }
                } catch (Exception ex) {
                    return;
                }

                HashMap map = null;
                try {
                    // The stored value must deserialize as a map. Anything else, such as a plain
                    // string, makes the cast throw and the method quietly stops.
                    map = (HashMap) snapshot.getValue();
                } catch (Exception ex) {
                    return;
                }
                map.toString();

                // When a country is stored but no "ip" is, only the IP is fetched. The country
                // passed on is null, so uploadCountryInfo writes ip and ed and leaves the stored
                // country as it is.
                if (!map.containsKey("ip")) {
                    String country = null;
                    fetchIpFor(CloudSync.this, context, country);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        // A one-time read. orderByKey only fixes the order of the children and does not filter any
        // of them out.
        userSettingsRef.orderByKey().addListenerForSingleValueEvent(listener);
    }

    //endregion

    //region ── Check User Data (has the user ever played?) ──

    /**
     * Returns {@code true} if the user has any game progress in the local database.
     * <p>
     * Quick check: count rows in the three progress tables + earnings.
     * If the query returns no rows, the locally stored progress count is used instead.
     */
    public boolean hasProgress(Context context) {
        boolean result = false;

        LearningDatabase db = UserDataDbHelper.getLanguagesInstance(context);
        // The inner selects add the row counts of four tables into one number. The outer FROM
        // Courses repeats that same sum once per Courses row, so an empty Courses table yields no
        // rows at all. For example, 3 rows in progressAbc and none elsewhere give 3 and a result
        // of true.
        String query =
                "Select a+b+c+d as state from (Select (Select count(*)from  progressAbc) AS a,(Select count(*)from  progressWords) AS b, (Select count(*)from   progressPhrases) AS c, (Select count(*)from   earnings) AS d from  Courses)";

        // The cursor may be null, and in that case the stored progress count below decides the
        // result.
        Cursor cursor = db.query(query);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                // Only the first row is read, since every row carries the same sum.
                if (cursor.getInt(0) > 0) {
                    result = true;
                }
                // The method returns as soon as a row has been read, so the preference fallback is
                // used only when the query gave no rows or no cursor.
                cursor.close();
                return result;
            }
            cursor.close();
        }

        // The fallback is a locally stored progress count, used when the tables could not answer.
        if (AppPreferences.getProgressCount(context) > 0) {
            result = true;
        }

        return result;
    }

    //endregion

    //region ── Download Data from Server ──

    /**
     * Downloads module progress (is/cp) for all courses from Firebase.
     * <p>
     * Only loads data newer than the last sync timestamp — no need to re-download
     * everything each time
     */
    public final void downloadCourseProgress(final Context context) {

        // The context is cast without a check. Unlike the settings download, this method checks
        // consent only later, inside the callback.
        BaseAuthActivity baseAuthActivity = (BaseAuthActivity) context;
        FirebaseUser currentUser = baseAuthActivity.getCurrentUser();

        if (currentUser == null) {
            return;
        }

        // A one-element array lets the anonymous listener update the marker it captured. A plain
        // local variable would have to stay effectively final.
        final long[] maxTime = new long[1];
        maxTime[0] = AppPreferences.getCnlTimestamp(context, "cp");

        // The query asks for is/cp children whose "ed" is greater than the stored "cp" marker.
        // With a marker of 500 the query starts at 501, so entries already downloaded are skipped.
        final Query userSettingsRef = FirebaseDatabase.getInstance()
                .getReference("v1")
                .child("users")
                .child(AppUtils.getFirebaseUid(context, currentUser))
                .child("is")
                .child("cp")
                .orderByChild("ed")
                .startAt(maxTime[0] + 1);

        final ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                // Data may arrive after consent has changed, so nothing is saved unless the check
                // still passes.
                if (AppUtils.needsConsentPrompt(context)) {

                    new StringBuilder().append("downloadCourseProgress:  ").append(snapshot.toString()).append(" ").append(maxTime[0]);
                    if (snapshot.getValue() == null) {
                        return;
                    }

                    // Child keys have the form courseId_appId, as written by uploadCourseProgress.
                    // For example, "7_2" yields course 7 and app 2. A key without an underscore
                    // makes nextToken throw, and a non-numeric part makes parseInt throw, in both
                    // cases out of this callback.
                    for (DataSnapshot ds : (Iterable<DataSnapshot>) snapshot.getChildren()) {
                        if (ds.getKey() != null) {
                            String key = ds.getKey();
                            StringTokenizer st = new StringTokenizer(key, "_");
                            String courseId = st.nextToken();
                            String appId = st.nextToken();
                            int course = Integer.parseInt(courseId);
                            int appID = Integer.parseInt(appId);


                            if (ds.child("pr").getValue() != null && ds.child("ed").getValue() != null) {

                                // "pr" is parsed from its string form, so both whole and
                                // fractional numbers from Firebase are accepted.
                                float progress = Float.parseFloat(String.valueOf(ds.child("pr").getValue()));
                                // "ed" is cast straight to long. This relies on Firebase returning
                                // integer values, such as server timestamps, as Long.
                                long time = (long) ds.child("ed").getValue();

                                // The children arrive sorted by "ed", so the marker climbs to the
                                // newest stamp, and a later call skips everything handled here.
                                if (maxTime[0] < time) {
                                    AppPreferences.setCnlTimestamp(context, "cp", time);
                                    maxTime[0] = time;
                                }


                                // Each entry is written to the totalProgress table on its own
                                // background thread.
                                saveTotalProgress(context, course, appID, progress, time);
                            }
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        userSettingsRef.addListenerForSingleValueEvent(listener);
    }

    /**
     * Downloads the per-app game durations (an/ds/d) for the current course and the
     * streak data (an/ds/s) that changed since the last stored timestamps.
     */
    public void downloadGamesDuration(final Context context) {

        // Contexts that are not a BaseAuthActivity are ignored.
        if (!(context instanceof BaseAuthActivity)) {
            return;
        }

        new StringBuilder().append("v2: downloadGamesDurationV2 ").append(AppPreferences.getCnlTimestamp(context, "d"));

        BaseAuthActivity baseAuthActivity = (BaseAuthActivity) context;
        FirebaseUser currentUser = baseAuthActivity.getCurrentUser();

        if (currentUser == null) {
            return;
        }

        // Kept in an array so the anonymous listener can read it.
        final long[] timeStamp = new long[1];
        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        final int languageId = AppUtils.getStoredLanguageId(context);
        // "ds_d" is the marker for in-game durations. uploadDurations also moves it forward after
        // reading back its own writes.
        timeStamp[0] = AppPreferences.getCnlTimestamp(context, "ds_d");

        // Durations are stored per course at an/ds/d/{languageId}. Their children are keyed by app
        // id, in the same layout that uploadDurations writes.
        final Query userSettingsRef = database
                .getReference("v1")
                .child("users")
                .child(AppUtils.getFirebaseUid(context, currentUser))
                .child("an")
                .child("ds")
                .child("d")
                .child(String.valueOf(languageId));

        final ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                if (AppUtils.needsConsentPrompt(context)) {
                    new StringBuilder().append("v2: downloadGamesDurationV2: ").append(snapshot.toString());

                    // Parsing and saving run on a new thread so that StudyTimeTracker's storage
                    // work stays off the callback thread.
                    new Thread() {
                        @Override
                        public void run() {


                            if (snapshot.getValue() != null) {
                                long max = timeStamp[0];
                                ArrayList<long[]> durationList = new ArrayList<>();

                                for (DataSnapshot ds : (Iterable<DataSnapshot>) snapshot.getChildren()) {
                                    if (ds.getKey() != null) {
                                        // The child key is taken as the app id. A non-numeric key
                                        // throws and ends the thread.
                                        int appId = Integer.parseInt(ds.getKey());                //app id
                                        new StringBuilder().append("v2: ").append(ds.getKey()).append(" ").append(ds.getKey()).append(" ").append(ds.child("du").getValue());

                                        // An entry is used only when du, ed and da are all
                                        // present. Incomplete entries are skipped without moving
                                        // max.
                                        if (ds.child("du").getValue() != null && ds.child("ed").getValue() != null && ds.child("da").getValue() != null) {
                                            long t = Long.parseLong(String.valueOf(ds.child("ed").getValue()));
                                            long d = Long.parseLong(String.valueOf(ds.child("da").getValue()));   //dayNumber
                                            // The server keeps whole seconds, because
                                            // uploadDurations divides by 1000, so the value is
                                            // turned back into milliseconds. For example, du 90
                                            // becomes 90000.
                                            long du = Long.parseLong(String.valueOf(ds.child("du").getValue())) * 1000;

                                            // Each tuple is [course, app, day number, duration in
                                            // ms]. This is the row form passed to
                                            // StudyTimeTracker.saveDurations.
                                            long[] duration = new long[4];

                                            duration[0] = languageId;
                                            duration[1] = appId;
                                            duration[2] = d;
                                            duration[3] = du;

                                            durationList.add(duration);
                                            // max starts at the stored marker and ends as the
                                            // newest "ed" seen, and that value is handed to
                                            // saveDurations.
                                            if (max < t) {
                                                max = t;
                                            }

                                        }
                                    }
                                }
                                new StudyTimeTracker().saveDurations(context, durationList, max);

                            } else {
                                // With no newer data, saveDurations is still called, with an empty
                                // list and 0.
                                new StudyTimeTracker().saveDurations(context, new ArrayList<long[]>(), 0);
                            }

                        }
                    }.start();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        // Only durations edited after the "ds_d" marker are fetched.
        userSettingsRef.orderByChild("ed").startAt(timeStamp[0] + 1).addListenerForSingleValueEvent(listener);

        // "ds_s" is the marker for streaks. uploadStreak sets it from the server stamp of its own
        // write.
        final long streakTimeStamp = AppPreferences.getCnlTimestamp(context, "ds_s");
        // Streaks are read from an/ds/s as a whole, not per course. Each child key is parsed below
        // and used as the id for StudyTimeTracker's getStreak and saveStreak.
        final Query streakRef = database
                .getReference("v1")
                .child("users")
                .child(AppUtils.getFirebaseUid(context, currentUser))
                .child("an")
                .child("ds")
                .child("s");

        final ValueEventListener streakListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                if (AppUtils.needsConsentPrompt(context)) {
                    new StringBuilder().append("v2: download streak ").append(snapshot.toString());
                    if (snapshot.getValue() != null) {
                        // Unlike the duration branch, nothing is started when the snapshot is
                        // empty, so the marker and the total-days value stay untouched.
                        new Thread() {
                            @Override
                            public void run() {

                                long max = streakTimeStamp;

                                for (DataSnapshot ds : (Iterable<DataSnapshot>) snapshot.getChildren()) {
                                    if (ds.getKey() != null) {
                                        int appID = Integer.parseInt(ds.getKey());
                                        new StringBuilder().append("v2: download streak ").append(ds.getKey()).append(" ").append(ds.getKey()).append(" ").append(ds.child("du").getValue());
                                        // A streak entry needs all five fields. Without them it is
                                        // skipped and does not move max.
                                        if (ds.child("bs").getValue() != null
                                                && ds.child("ls").getValue() != null
                                                && ds.child("ld").getValue() != null
                                                && ds.child("td").getValue() != null
                                                && ds.child("ed").getValue() != null) {

                                            long t = Long.parseLong(String.valueOf(ds.child("ed").getValue()));

                                            int[] streakData = new int[4];
                                            streakData[0] = Integer.parseInt(String.valueOf(ds.child("bs").getValue()));    // bestStreak
                                            streakData[1] = Integer.parseInt(String.valueOf(ds.child("ls").getValue()));    // lastStreak
                                            streakData[2] = Integer.parseInt(String.valueOf(ds.child("ld").getValue()));    // lastStreakDay
                                            streakData[3] = Integer.parseInt(String.valueOf(ds.child("td").getValue()));    // totalDays

                                            if (max < t) {
                                                max = t;
                                            }



                                            StudyTimeTracker tracker = new StudyTimeTracker();
                                            // The local streak uses the same array layout as
                                            // streakData.
                                            final int[] localStreak = tracker.getStreak(context, appID);

                                            // Total days can only grow through a merge. The larger
                                            // of the local and the server count is kept.
                                            streakData[3] = Math.max(localStreak[3], streakData[3]);

                                            // If the server's last streak day is exactly the day
                                            // before the local one, the local day continues the
                                            // server streak. For example, server ls 4 and ld 100
                                            // with local ld 101 become ls 5 and ld 101, and bs
                                            // rises to at least 5.
                                            if (streakData[2] + 1 == localStreak[2]) {
                                                streakData[1]++;
                                                streakData[2] = localStreak[2];

                                                // The best streak is raised to the local last streak
                                                // or to the streak just incremented, whichever is
                                                // larger, when that exceeds it.
                                                if (streakData[0] < Math.max(localStreak[1], streakData[1])) {
                                                    streakData[0] = Math.max(localStreak[1], streakData[1]);
                                                }

                                                // The two branches save with different final
                                                // arguments, 0 after a merge and 1 when the server
                                                // values are taken unchanged. What that argument
                                                // does is decided inside StudyTimeTracker.
                                                tracker.saveStreak(context, appID, streakData, 0);


                                            } else {
                                                tracker.saveStreak(context, appID, streakData, 1);
                                            }
                                        }
                                    }


                                }

                                // save time stamp
                                AppPreferences.setCnlTimestamp(context, "ds_s", max);


                                // If no total-day count is stored for the course yet, it is
                                // computed from the tracker and stored once. A non-zero stored
                                // value is never recomputed here.
                                final int courseId = languageId;
                                if (AppPreferences.getStoredTotalDays(context, courseId) == 0) {
                                    StudyTimeTracker tracker = new StudyTimeTracker();
                                    int total = tracker.getTotalDays(context, courseId);
                                    AppPreferences.setStoredTotalDays(context, courseId, total);
                                }

                            }

                        }.start();
                    }
                }


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        // Only streak entries edited after the "ds_s" marker are fetched.
        streakRef.orderByChild("ed").startAt(streakTimeStamp + 1).addListenerForSingleValueEvent(streakListener);
    }

    /**
     * Downloads the settings stored under users/{uid}/cg that changed since the last
     * stored timestamp and applies them locally.
     * <p>
     * Uses GameSettings2 to store most values. After downloading, refreshes the UI
     * (MainActivity or InAppNotifier).
     */
    public void downloadUserSettings(final Context context) {
        // Get the Firebase user — if null, there's nothing to download
        final BaseAuthActivity baseAuthActivity = (BaseAuthActivity) context;
        // The context cast above has no type check, so any other context throws ClassCastException
        // before this line.
        final FirebaseUser currentUser = baseAuthActivity.getCurrentUser();

        if (currentUser == null) {
            return;
        }

        // Current course ID — several settings are stored per course
        final int idLang = AppUtils.getStoredLanguageId(context);
        // The query returns only those children of cg whose own "ed" is newer than the marker.
        // Nodes that have not changed are missing from the snapshot, so each block below acts only
        // on settings edited since the last sync.
        final Query userSettingsRef = FirebaseDatabase.getInstance()
                .getReference("v1")
                .child("users")
                .child(AppUtils.getFirebaseUid(context, currentUser))
                .child("cg");
        // The setters of GameSettings2 take the context, which they use to store each applied
        // value.
        final GameSettings2 gameSettings2 = AppPreferences.getSettingsForCurrentCourse(context);
        // Array holder so the listener can read the marker it captured.
        final long[] cnlTimestamp = new long[1];

        // Read the last sync timestamp — we only download data newer than this
        cnlTimestamp[0] = AppPreferences.getCnlTimestamp(context, "cg");

        // Query: give me all settings where "ed" > lastTimestamp
        final ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The consent check is repeated when the data arrives, and all parsing then moves
                // to a background thread.
                if (AppUtils.needsConsentPrompt(context)) {
                    // Process the result on a background thread
                    new Thread() {
                        @Override
                        public void run() {
                            new StringBuilder().append("downloadUserSettings: ").append(cnlTimestamp[0]).append(" ").append(snapshot);

                            // If nothing was found in Firebase — do nothing
                            if (snapshot.getValue() == null) {
                                return;
                            }
                            // maxTimestamp starts at 0 rather than at the stored marker, so it is
                            // saved only if at least one "ed" below was parsed.
                            long maxTimestamp = 0;


                            // sr/ed is parsed in its own try block, so a bad stamp cannot stop the
                            // speech rate below from being applied.
                            if (snapshot.child("sr").child("ed").getValue() != null) {
                                try {
                                    long stamp = Long.parseLong(String.valueOf(snapshot.child("sr").child("ed").getValue()));
                                    maxTimestamp = Math.max(maxTimestamp, stamp);
                                } catch (Exception ignored) {
                                }
                            }

                            // The speech rate is rounded to one fractional digit with
                            // AppUtils.roundFloat, the same rounding uploadAllSettings applies
                            // before uploading.
                            if (snapshot.child("sr").child("st").getValue() != null) {
                                try {
                                    gameSettings2.setSpeechRate(context,
                                            AppUtils.roundFloat(Float.parseFloat(String.valueOf(snapshot.child("sr").child("st").getValue())), 1));
                                } catch (Exception ignored) {
                                }
                            }

                            // The per-course sr slots 2 and 3 become zoom X and zoom Y. They match
                            // the paths that uploadSetting writes for "sr" with idLang 2 or 3.
                            if (snapshot.child("sr").child(String.valueOf(idLang)).child(String.valueOf(2)).child("st").getValue() != null) {
                                try {
                                    gameSettings2.setZoomX(context, AppUtils.roundFloat(
                                            Float.parseFloat(String.valueOf(snapshot.child("sr").child(String.valueOf(idLang)).child(String.valueOf(2)).child("st").getValue())), 1));
                                } catch (Exception ignored) {
                                }
                            }

                            if (snapshot.child("sr").child(String.valueOf(idLang)).child(String.valueOf(3)).child("st").getValue() != null) {
                                try {
                                    gameSettings2.setZoomY(context, AppUtils.roundFloat(Float.parseFloat(
                                            String.valueOf(snapshot.child("sr").child(String.valueOf(idLang)).child(String.valueOf(3)).child("st").getValue())), 1));
                                } catch (Exception ignored) {
                                }
                            }

                            // go/ed is shared by the game mode, the result style and the tiers, so
                            // it is read once for all three.
                            if (snapshot.child("go").child("ed").getValue() != null) {
                                try {
                                    long stamp = Long.parseLong(String.valueOf(snapshot.child("go").child("ed").getValue()));
                                    maxTimestamp = Math.max(maxTimestamp, stamp);
                                } catch (Exception ignored) {
                                }
                            }

                            if (snapshot.child("go").child(String.valueOf(idLang)).child("st").getValue() != null) {
                                try {
                                    gameSettings2.setGameMode(context, Integer.parseInt(String.valueOf(snapshot.child("go").child(String.valueOf(idLang)).child("st").getValue())));
                                } catch (Exception ignored) {
                                }
                            }

                            if (snapshot.child("go").child(String.valueOf(idLang)).child("rs").getValue() != null) {
                                try {
                                    gameSettings2.setResultStyle(context, Integer.parseInt(String.valueOf(snapshot.child("go").child(String.valueOf(idLang)).child("rs").getValue())));
                                } catch (Exception ignored) {
                                }
                            }

                            // Tiers are stored as the list made by IntArrayCodec.encode. Firebase
                            // returns lists as java.util.List, and IntArrayCodec.decode rebuilds
                            // the int[] from it. A value that is not a list is ignored.
                            if (snapshot.child("go").child(String.valueOf(idLang)).child("t").getValue() != null) {
                                try {
                                    Object tiersValue = snapshot.child("go").child(String.valueOf(idLang)).child("t").getValue();

                                    if (tiersValue instanceof List) {

                                        List<Long> list = (List<Long>) tiersValue;
                                        int[] times = IntArrayCodec.decode(list);
                                        gameSettings2.setTiers(context, times);
                                    }

                                } catch (Exception ignored) {
                                }
                            }

                            // Notification switches

                            NotificationScheduler scheduler = new AlarmScheduler();

                            // For each notification channel, st equal to 1 enables it and any
                            // other number disables it. If "ed" is missing, String.valueOf gives
                            // "null", so parseLong throws after the channel was already set. The
                            // value is then applied but does not count toward maxTimestamp.
                            if (snapshot.child("sg").child("st").getValue() != null) {
                                try {
                                    scheduler.setChannelEnabled(context, "StreakGoal", Integer.parseInt(String.valueOf(snapshot.child("sg").child("st").getValue())) == 1);
                                    maxTimestamp = Math.max(maxTimestamp, Long.parseLong(String.valueOf(snapshot.child("sg").child("ed").getValue())));
                                } catch (Exception ignored) {
                                }
                            }

                            if (snapshot.child("pa").child("st").getValue() != null) {
                                try {
                                    scheduler.setChannelEnabled(context, "Alerts", Integer.parseInt(String.valueOf(snapshot.child("pa").child("st").getValue())) == 1);
                                    maxTimestamp = Math.max(maxTimestamp, Long.parseLong(String.valueOf(snapshot.child("pa").child("ed").getValue())));
                                } catch (Exception ignored) {
                                }
                            }

                            if (snapshot.child("en").child("st").getValue() != null) {
                                try {
                                    scheduler.setChannelEnabled(context, "Engagement", Integer.parseInt(String.valueOf(snapshot.child("en").child("st").getValue())) == 1);
                                    maxTimestamp = Math.max(maxTimestamp, Long.parseLong(String.valueOf(snapshot.child("en").child("ed").getValue())));
                                } catch (Exception ignored) {
                                }
                            }

                            if (snapshot.child("ps").child("st").getValue() != null) {
                                try {
                                    scheduler.setChannelEnabled(context, "SubscriptionPremium", Integer.parseInt(String.valueOf(snapshot.child("ps").child("st").getValue())) == 1);
                                    maxTimestamp = Math.max(maxTimestamp, Long.parseLong(String.valueOf(snapshot.child("ps").child("ed").getValue())));
                                } catch (Exception ignored) {
                                }
                            }

                            if (snapshot.child("fs").child("st").getValue() != null) {
                                try {
                                    scheduler.setChannelEnabled(context, "SubscriptionFlowers", Integer.parseInt(String.valueOf(snapshot.child("fs").child("st").getValue())) == 1);
                                    maxTimestamp = Math.max(maxTimestamp, Long.parseLong(String.valueOf(snapshot.child("fs").child("ed").getValue())));
                                } catch (Exception ignored) {
                                }
                            }

                            if (snapshot.child("pr").child("st").getValue() != null) {
                                try {
                                    scheduler.setChannelEnabled(context, "Promotions", Integer.parseInt(String.valueOf(snapshot.child("pr").child("st").getValue())) == 1);
                                    maxTimestamp = Math.max(maxTimestamp, Long.parseLong(String.valueOf(snapshot.child("pr").child("ed").getValue())));
                                } catch (Exception ignored) {
                                }
                            }

                            // Chapter is stored once, not per course, and uses the same
                            // parse-then-stamp pattern.
                            if (snapshot.child("ch").child("st").getValue() != null) {
                                try {
                                    gameSettings2.setChapter(context, Integer.parseInt(String.valueOf(snapshot.child("ch").child("st").getValue())));
                                    maxTimestamp = Math.max(maxTimestamp, Long.parseLong(String.valueOf(snapshot.child("ch").child("ed").getValue())));
                                } catch (Exception ignored) {
                                }
                            }

                            // Language is stored per course under la/{idLang}/st, while its stamp
                            // la/ed is shared by all courses.
                            if (snapshot.child("la").child(String.valueOf(idLang)).child("st").getValue() != null) {
                                try {
                                    gameSettings2.setLanguage(context, Integer.parseInt(String.valueOf(snapshot.child("la").child(String.valueOf(idLang)).child("st").getValue())));
                                    maxTimestamp = Math.max(maxTimestamp, Long.parseLong(String.valueOf(snapshot.child("la").child("ed").getValue())));
                                } catch (Exception ignored) {
                                }
                            }


                            // Display mode must be applied before the jump speed block below,
                            // because that block reads getDisplayMode to decide what to store.
                            if (snapshot.child("dm").child("st").getValue() != null) {
                                try {
                                    gameSettings2.setDisplayMode(context, Integer.parseInt(String.valueOf(snapshot.child("dm").child("st").getValue())));
                                    maxTimestamp = Math.max(maxTimestamp, Long.parseLong(String.valueOf(snapshot.child("dm").child("ed").getValue())));
                                } catch (Exception ignored) {
                                }
                            }


                            if (snapshot.child("js").child(String.valueOf(idLang)).child("st").getValue() != null) {
                                try {
                                    // Here the stamp is counted first. Then, when display mode is
                                    // 1, the jump speed is forced to 0 whatever the server holds,
                                    // and otherwise the server's per-course value is used.
                                    maxTimestamp = Math.max(maxTimestamp, Long.parseLong(String.valueOf(snapshot.child("js").child("ed").getValue())));
                                    if (gameSettings2.getDisplayMode() == 1) {
                                        gameSettings2.setJumpSpeed(context, 0);
                                    } else {
                                        gameSettings2.setJumpSpeed(context,
                                                Integer.parseInt(String.valueOf(snapshot.child("js").child(String.valueOf(idLang)).child("st").getValue())));
                                    }
                                } catch (Exception ignored) {
                                }
                            }


                            // Screen mode, transition, keyboard and sort filter all follow the
                            // per-course layout {key}/{idLang}/st, with one shared {key}/ed stamp
                            // each.
                            if (snapshot.child("sm").child(String.valueOf(idLang)).child("st").getValue() != null) {
                                try {
                                    gameSettings2.setScreenMode(context, Integer.parseInt(String.valueOf(snapshot.child("sm").child(String.valueOf(idLang)).child("st").getValue())));
                                    maxTimestamp = Math.max(maxTimestamp, Long.parseLong(String.valueOf(snapshot.child("sm").child("ed").getValue())));
                                } catch (Exception ignored) {
                                }
                            }


                            if (snapshot.child("tr").child(String.valueOf(idLang)).child("st").getValue() != null) {
                                try {
                                    gameSettings2.setTransition(context, Integer.parseInt(String.valueOf(snapshot.child("tr").child(String.valueOf(idLang)).child("st").getValue())));
                                    maxTimestamp = Math.max(maxTimestamp, Long.parseLong(String.valueOf(snapshot.child("tr").child("ed").getValue())));
                                } catch (Exception ignored) {
                                }
                            }


                            if (snapshot.child("kb").child(String.valueOf(idLang)).child("st").getValue() != null) {
                                try {
                                    gameSettings2.setKeyboard(context, Integer.parseInt(String.valueOf(snapshot.child("kb").child(String.valueOf(idLang)).child("st").getValue())));
                                    maxTimestamp = Math.max(maxTimestamp, Long.parseLong(String.valueOf(snapshot.child("kb").child("ed").getValue())));
                                } catch (Exception ignored) {
                                }
                            }

                            if (snapshot.child("sf").child(String.valueOf(idLang)).child("st").getValue() != null) {
                                try {
                                    gameSettings2.setSortFilter(context, Integer.parseInt(String.valueOf(snapshot.child("sf").child(String.valueOf(idLang)).child("st").getValue())));
                                    maxTimestamp = Math.max(maxTimestamp, Long.parseLong(String.valueOf(snapshot.child("sf").child("ed").getValue())));
                                } catch (Exception ignored) {
                                }
                            }

                            // This value and those that follow (ts, ua, np, fl, fh, il, ih) are
                            // stored through AppPreferences instead of GameSettings2.
                            if (snapshot.child("ts").child("st").getValue() != null) {
                                try {
                                    AppPreferences.setTsSetting(context, Integer.parseInt(String.valueOf(snapshot.child("ts").child("st").getValue())));
                                    maxTimestamp = Math.max(maxTimestamp, Long.parseLong(String.valueOf(snapshot.child("ts").child("ed").getValue())));
                                } catch (Exception ignored) {
                                }
                            }

                            // The display page is written by uploadAllSettings under dp and is
                            // applied here through setDisplayPage.
                            if (snapshot.child("dp").child("st").getValue() != null) {
                                try {
                                    gameSettings2.setDisplayPage(context, Integer.parseInt(String.valueOf(snapshot.child("dp").child("st").getValue())));
                                    maxTimestamp = Math.max(maxTimestamp, Long.parseLong(String.valueOf(snapshot.child("dp").child("ed").getValue())));
                                } catch (Exception ignored) {
                                }
                            }

                            // User age, stored through AppPreferences and uploaded by
                            // uploadAllSettings under ua.
                            if (snapshot.child("ua").child("st").getValue() != null) {
                                try {
                                    AppPreferences.setUserAge(context, Integer.parseInt(String.valueOf(snapshot.child("ua").child("st").getValue())));
                                    maxTimestamp = Math.max(maxTimestamp, Long.parseLong(String.valueOf(snapshot.child("ua").child("ed").getValue())));
                                } catch (Exception ignored) {
                                }
                            }


                            if (snapshot.child("np").child("st").getValue() != null) {
                                try {
                                    AppPreferences.setNpSetting(context, Integer.parseInt(String.valueOf(snapshot.child("np").child("st").getValue())));
                                    maxTimestamp = Math.max(maxTimestamp, Long.parseLong(String.valueOf(snapshot.child("np").child("ed").getValue())));
                                } catch (Exception ignored) {
                                }
                            }


                            if (snapshot.child("fl").child("st").getValue() != null) {
                                try {
                                    AppPreferences.setFlSetting(context, Integer.parseInt(String.valueOf(snapshot.child("fl").child("st").getValue())));
                                    maxTimestamp = Math.max(maxTimestamp, Long.parseLong(String.valueOf(snapshot.child("fl").child("ed").getValue())));
                                } catch (Exception ignored) {
                                }
                            }

                            if (snapshot.child("fh").child("st").getValue() != null) {
                                try {
                                    AppPreferences.setFhSetting(context, Integer.parseInt(String.valueOf(snapshot.child("fh").child("st").getValue())));
                                    maxTimestamp = Math.max(maxTimestamp, Long.parseLong(String.valueOf(snapshot.child("fh").child("ed").getValue())));
                                } catch (Exception ignored) {
                                }
                            }

                            if (snapshot.child("il").child("st").getValue() != null) {
                                try {
                                    AppPreferences.setIlSetting(context, Integer.parseInt(String.valueOf(snapshot.child("il").child("st").getValue())));
                                    maxTimestamp = Math.max(maxTimestamp, Long.parseLong(String.valueOf(snapshot.child("il").child("ed").getValue())));
                                } catch (Exception ignored) {
                                }
                            }

                            if (snapshot.child("ih").child("st").getValue() != null) {
                                try {
                                    AppPreferences.setIhSetting(context, Integer.parseInt(String.valueOf(snapshot.child("ih").child("st").getValue())));
                                    maxTimestamp = Math.max(maxTimestamp, Long.parseLong(String.valueOf(snapshot.child("ih").child("ed").getValue())));
                                } catch (Exception ignored) {
                                }
                            }

                            // "up" flag: when set on the server, reset it locally and on the server
                            if (snapshot.child("up").child("st").getValue() != null) {
                                // A value of 1 clears the flag both locally, through
                                // markUploaded(0), and on the server, through uploadSimpleSetting
                                // with 0. That server write gets a new "ed", which uploadSetting's
                                // read-back then records as the "cg" marker.
                                try {
                                    int up = Integer.parseInt(String.valueOf(snapshot.child("up").child("st").getValue()));
                                    if (up == 1) {
                                        SubscriptionManager.getInstance(context).markUploaded(0);
                                        uploadSimpleSetting(context, "up", 0);
                                    }
                                    maxTimestamp = Math.max(maxTimestamp, Long.parseLong(String.valueOf(snapshot.child("up").child("ed").getValue())));
                                } catch (Exception ignored) {
                                }
                            }

                            // The ir/ed stamp is counted on its own, because the ir values below
                            // are per course and carry no stamps of their own.
                            if (snapshot.child("ir").child("ed").getValue() != null) {
                                try {
                                    maxTimestamp = Math.max(maxTimestamp, Long.parseLong(String.valueOf(snapshot.child("ir").child("ed").getValue())));
                                } catch (Exception ignored) {
                                }
                            }
                            // The f slot of the current course is stored through saveIrValue. It
                            // matches the path that uploadSetting writes for "ir" with idLang 0.
                            if (snapshot.child("ir").child(String.valueOf(idLang)).child("f").getValue() != null) {
                                try {
                                    gameSettings2.saveIrValue(context, idLang, Integer.parseInt(String.valueOf(snapshot.child("ir").child(String.valueOf(idLang)).child("f").getValue())));
                                } catch (Exception ignored) {
                                }
                            }
                            // The four extra ir slots, (2,1), (2,2), (3,1) and (3,2), follow
                            // uploadSetting's /ir/{course}/{idLang}/{isExtra}/ layout. They are
                            // stored under the matching idLang and isExtra numbers.
                            if (snapshot.child("ir").child(String.valueOf(idLang)).child("2").child("1").getValue() != null) {
                                try {
                                    AppPreferences.setSettingValue(context, idLang, 2, "ir", 1, Integer.parseInt(String.valueOf(snapshot.child("ir").child(String.valueOf(idLang)).child("2").child("1").getValue())));
                                } catch (Exception ignored) {
                                }
                            }
                            if (snapshot.child("ir").child(String.valueOf(idLang)).child("2").child("2").getValue() != null) {
                                try {
                                    AppPreferences.setSettingValue(context, idLang, 2, "ir", 2, Integer.parseInt(String.valueOf(snapshot.child("ir").child(String.valueOf(idLang)).child("2").child("2").getValue())));
                                } catch (Exception ignored) {
                                }
                            }
                            if (snapshot.child("ir").child(String.valueOf(idLang)).child("3").child("1").getValue() != null) {
                                try {
                                    AppPreferences.setSettingValue(context, idLang, 3, "ir", 1, Integer.parseInt(String.valueOf(snapshot.child("ir").child(String.valueOf(idLang)).child("3").child("1").getValue())));
                                } catch (Exception ignored) {
                                }
                            }
                            if (snapshot.child("ir").child(String.valueOf(idLang)).child("3").child("2").getValue() != null) {
                                try {
                                    AppPreferences.setSettingValue(context, idLang, 3, "ir", 2, Integer.parseInt(String.valueOf(snapshot.child("ir").child(String.valueOf(idLang)).child("3").child("2").getValue())));
                                } catch (Exception ignored) {
                                }
                            }

                            // Category and the learn-games list share the node cg/cg. The list is
                            // applied only when a category value is present in the same snapshot.
                            if (snapshot.child("cg").child("st").getValue() != null) {
                                try {

                                    gameSettings2.setCategory(context, Integer.parseInt(String.valueOf(snapshot.child("cg").child("st").getValue())));
                                    Object gamesValue = snapshot.child("cg").child("ga").getValue();
                                    if (gamesValue instanceof List) {
                                        List<Integer> list = (List<Integer>) gamesValue;
                                        AppPreferences.setLearnGames(context, list);
                                    }


                                    long stamp = Long.parseLong(String.valueOf(snapshot.child("cg").child("ed").getValue()));

                                    maxTimestamp = Math.max(maxTimestamp, stamp);
                                } catch (Exception ignored) {
                                }
                            }

                            // Refresh the UI
                            if (context instanceof MainActivity) {
                                ((MainActivity) context).refreshSettings();
                            } else {
                                // Outside MainActivity the default in-app notifications are reset
                                // instead of refreshing the settings screen. Both calls run on
                                // this background thread.
                                InAppNotifier notifier = new InAppNotifier();
                                notifier.resetDefaultNotifications(context);
                            }


                            // Save the newest timestamp so we don't re-download the same data next time
                            if (maxTimestamp > 0) {
                                // With the example stamps 1200 and 1500 parsed above, the marker
                                // becomes 1500 and the next query starts at 1501. If no stamp was
                                // parsed, the old marker stays.
                                AppPreferences.setCnlTimestamp(context, "cg", maxTimestamp);
                            }
                        }

                    }.start();
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        // One-time read of the cg children edited after the stored "cg" marker.
        userSettingsRef.orderByChild("ed").startAt(cnlTimestamp[0] + 1).addListenerForSingleValueEvent(listener);

    }

    //endregion

    //region ── Load Country ──

    /**
     * Queues a request to the country lookup service.
     */
    public final void requestCountry(Context context, com.android.volley.Response.Listener listener) {
        // Method 0 is Volley's GET. The base URL comes from the system property
        // services.server.url, with a built-in default. The error listener is null, so a failed
        // request produces no callback at all.
        com.android.volley.Request request = new com.android.volley.toolbox.StringRequest(0, System.getProperty("services.server.url", "http://localhost:8081") + "/country-lookup/", listener, null);
        // Retry policy with an initial timeout of 0 ms, one retry and a backoff multiplier of 1.0.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(0, 1, 1.0F));
        // The request is added to the app-wide queue that AppUtils.requestQueue supplies. Volley
        // delivers the response to the listener on the main thread.
        AppUtils.requestQueue(context).add(request);
    }

    /**
     * Asks the country lookup service for the user's country and start-week setting.
     */
    public final void loadCountry(Context context) {
        requestCountry(context, new com.android.volley.Response.Listener() {
            @Override
            public void onResponse(Object response) {
                // A StringRequest delivers the body as a String, so the cast holds.
                parseResponse((String) response);
            }

            public void parseResponse(String response) {
                // try to parse json result
                try {
                    // The body must be JSON holding both "country" and "startweek". If either is
                    // missing, a JSONException is thrown, and then neither the start of week is
                    // saved nor the IP fetched.
                    JSONObject object = new JSONObject(response);

                    String country = object.getString("country");
                    String startWeekFromServer = object.getString("startweek");

                    // save to preferences
                    AppPreferences.setStartOfWeek(context, startWeekFromServer);
                    // The country is passed on so that fetchIpAddress can upload the country and
                    // the IP in a single write.
                    fetchIpFor(CloudSync.this, context, country);


                } catch (JSONException e) {
                    // Error parsing JSON — silently ignored
                }
            }
        });

    }

    //endregion

    //region ── Download Earnings & Hints from Firebase ──

    /**
     * Downloads the learning bees (earnings per course/app), the flowers and the hints balance
     * from Firebase and saves them locally.
     * <p>
     * Earnings table: columns courseID, appID, bees.
     * Hints table: single row with easyHints, smartHints, crownHints columns.
     */
    public void downloadEarningsAndHints(final Context context, boolean local) {
        // Get the Firebase user — if null, there's nothing to download
        BaseAuthActivity baseAuthActivity = (BaseAuthActivity) context;
        // The context cast above is unchecked. Consent is checked only inside each listener.
        final FirebaseUser currentUser = baseAuthActivity.getCurrentUser();

        if (currentUser == null) {
            return;
        }

        // The three listeners below hang off the user root, at its children ex (bees), ea
        // (flowers) and bo (hints).
        final DatabaseReference userSettingsRef = FirebaseDatabase.getInstance().getReference("v1").child("users").child(AppUtils.getFirebaseUid(context, currentUser));

        // An array holder so the listener can clear the flag after its first delivery. It starts
        // true only for the login types that syncAll passes as true (2 and 4).
        final boolean[] importData = new boolean[1];
        importData[0] = local;

        final ValueEventListener earningsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A value listener fires at once and again after every change, so every delivery
                // re-checks consent and presence.
                if (AppUtils.needsConsentPrompt(context) && snapshot.getKey() != null && snapshot.getValue() != null) {

                    final LearningDatabase db = UserDataDbHelper.getUserInstance(context);

                    // Bees are stored two levels deep, as ex/{courseID}/{appID}/be. Both keys are
                    // parsed as integers.
                    for (DataSnapshot dsMain : (Iterable<DataSnapshot>) snapshot.getChildren()) {
                        if (dsMain.getKey() != null) {
                            int courseID = Integer.parseInt(dsMain.getKey());

                            for (DataSnapshot ds : (Iterable<DataSnapshot>) dsMain.getChildren()) {
                                if (ds.getKey() != null) {
                                    // The value is read through the root snapshot, which addresses
                                    // the same node as ds.child("be"). A missing be turns into
                                    // parseInt("null"), which throws out of the callback.
                                    int bees = Integer.parseInt(String.valueOf(snapshot.child(dsMain.getKey()).child(ds.getKey()).child("be").getValue()));

                                    // Negative bee counts are skipped, so they neither reach the
                                    // table nor post events.
                                    if (bees >= 0) {
                                        int appId = Integer.parseInt(ds.getKey());

                                        // Imported earnings are recorded only during the delivery
                                        // that follows an import login. Later deliveries find the
                                        // flag cleared.
                                        if (importData[0]) {
                                            AppPreferences.setImportedEarnings(context, courseID, appId, bees);
                                        }

                                        final ContentValues values = new ContentValues();
                                        values.put("courseID", courseID);
                                        values.put("appID", appId);
                                        values.put("bees", bees);

                                        // This is an upsert keyed by course and app. The row is
                                        // updated if it exists and inserted when zero rows
                                        // matched.
                                        int rowAffected = db.updateRows("earnings", values,
                                                "courseID = ?  AND appID = ?",
                                                new String[]{String.valueOf(courseID), String.valueOf(appId)});

                                        if (rowAffected == 0) {
                                            db.insertRow("earnings", null, values);
                                        }

                                        // The events are posted for each saved row, so one
                                        // delivery can post them many times.
                                        org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(6));
                                        org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(39));
                                    }
                                }
                            }
                        }
                    }

                    // The flag is cleared after the first full pass. Later change deliveries then
                    // update the table but no longer record imported earnings.
                    if (importData[0]) {
                        importData[0] = false;
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        // The listener left by the previous call is removed before this one is added on "ex". It
        // may deliver more than once, so the body has to tolerate running more than once. The
        // import flag only ever goes from true to false.
        swapStoredListener("ex", userSettingsRef.child("ex"), earningsListener);

        // addValueEventListener keeps this listener registered, so it delivers now and again on
        // every later change of ex.
        userSettingsRef.child("ex").addValueEventListener(earningsListener);

        final ValueEventListener flowersListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (AppUtils.needsConsentPrompt(context)) {
                    if (snapshot.getValue() != null) {
                        try {
                            // A missing or non-numeric fl makes parseInt throw, and the catch
                            // drops that delivery. A count of zero or more is stored and
                            // announced.
                            int flowers = Integer.parseInt(String.valueOf(snapshot.child("fl").getValue()));
                            if (flowers >= 0) {
                                AppPreferences.setFlowers(context, flowers);
                                org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(6));
                                org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(39));
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        // The flowers listener replaces the previous one in the same way as the earnings listener. A
        // negative or unparsable count is ignored.
        swapStoredListener("ea", userSettingsRef.child("ea"), flowersListener);
        userSettingsRef.child("ea").addValueEventListener(flowersListener);


        final ValueEventListener hintsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (AppUtils.needsConsentPrompt(context)) {
                    final LearningDatabase db = UserDataDbHelper.getUserInstance(context);
                    if (snapshot.getValue() != null) {

                        // Both counts default to 0, so a level missing under bo/hi is written to
                        // the table as 0 and not left at its old value.
                        int easyHints = 0;
                        int smartHints = 0;

                        if (snapshot.child("hi").child(String.valueOf(1)).getValue() != null) {
                            easyHints = Integer.parseInt(String.valueOf(snapshot.child("hi").child(String.valueOf(1)).getValue()));
                        }

                        if (snapshot.child("hi").child(String.valueOf(2)).getValue() != null) {
                            smartHints = Integer.parseInt(String.valueOf(snapshot.child("hi").child(String.valueOf(2)).getValue()));
                        }




                        // Free hints from bo/fh are stored only while areFreeHintsApplied is
                        // false, and only positive counts are stored. This method never sets that
                        // flag itself.
                        if (!AppPreferences.areFreeHintsApplied(context)) {
                            int freeEasyHints = 0;
                            int freeSmartHints = 0;

                            if (snapshot.child("fh").child(String.valueOf(1)).getValue() != null) {
                                freeEasyHints = Integer.parseInt(String.valueOf(snapshot.child("fh").child(String.valueOf(1)).getValue()));
                            }

                            if (snapshot.child("fh").child(String.valueOf(2)).getValue() != null) {
                                freeSmartHints = Integer.parseInt(String.valueOf(snapshot.child("fh").child(String.valueOf(2)).getValue()));
                            }

                            if (freeEasyHints > 0) {
                                AppPreferences.setFreeHintsValues(context, 1, freeEasyHints);
                            }

                            if (freeSmartHints > 0) {
                                AppPreferences.setFreeHintsValues(context, 2, freeSmartHints);
                            }

                        }



                        // crownHints is always written as 0, whatever the server holds.
                        final ContentValues values = new ContentValues();
                        values.put("easyHints", easyHints);
                        values.put("smartHints", smartHints);
                        values.put("crownHints", 0);

                        // The update has no where clause, so it changes every row in hints. A row
                        // is inserted only when the table is empty.
                        int rowAffected = db.updateRows("hints", values, null, null);

                        if (rowAffected == 0) {
                            db.insertRow("hints", null, values);
                        }

                        org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(6));
                        org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(39));
                        // This extra event is posted only after a hints update, on top of the two
                        // posted for bees and flowers.
                        org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(43));

                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        // The hints listener also replaces the previous one on "bo". Each delivery rewrites the single
        // hints row.
        swapStoredListener("bo", userSettingsRef.child("bo"), hintsListener);
        userSettingsRef.child("bo").addValueEventListener(hintsListener);
    }

    /**
     * These two static maps are shared by every CloudSync instance for the life of the process.
     * For each key ("ex", "ea", "bo") they hold the most recent reference and listener.
     */
    private static final Map<String, DatabaseReference> storedListenerRefs = new HashMap<>();
    private static final Map<String, ValueEventListener> storedListeners = new HashMap<>();

    /**
     * Map.put returns the previous entry, so the listener from the prior call is removed from the
     * exact reference it was added to, even if that path belonged to another uid. synchronized
     * keeps the two maps in step when calls overlap. For example, a second
     * downloadEarningsAndHints call detaches the first call's three listeners.
     */
    private static synchronized void swapStoredListener(String key, DatabaseReference ref, ValueEventListener listener) {
        DatabaseReference oldRef = storedListenerRefs.put(key, ref);
        ValueEventListener oldListener = storedListeners.put(key, listener);
        if (oldRef != null && oldListener != null) {
            oldRef.removeEventListener(oldListener);
        }
    }

    //endregion

    //region ── Fetch IP from ipify.org ──

    /**
     * Fetches the user's IP address from ipify and saves IP address and country data in Firebase.
     * <p>
     * Runs on a background thread.
     */
    public final void fetchIpAddress(final Context context, final String country) {

        // Blocking network I/O runs on its own thread, because Android does not allow it on the
        // main thread.
        new Thread() {
            @Override
            public void run() {
                // The same system property as requestCountry supplies the base URL, here with the
                // /ipify path added.
                String urlStr = System.getProperty("services.server.url", "http://localhost:8081") + "/ipify";

                HttpURLConnection urlConnection = null;
                BufferedReader rd = null;
                try {
                    URL url = new URL(urlStr);

                    // FirebasePerfUrlConnection.instrument wraps the connection so that Firebase
                    // Performance Monitoring records the request. The cast to HttpURLConnection
                    // holds for an http URL.
                    urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    urlConnection.setRequestMethod("GET");
                    rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder result = new StringBuilder();
                    String line;
                    // The lines are joined without separators, so a one-line body such as a plain
                    // IP address is kept as it is.
                    while ((line = rd.readLine()) != null) {
                        result.append(line);
                    }

                    // The reader and the connection are closed here and again in finally. Closing
                    // a BufferedReader twice and disconnecting twice both have no further effect.
                    rd.close();

                    // Disconnect the HTTP connection to free up resources
                    urlConnection.disconnect();

                    String ipaddress = result.toString();
                    // The upload goes through a new UserSyncManager, not through this instance,
                    // and still runs on this background thread.
                    UserSyncManager userSettingManager = new UserSyncManager();
                    userSettingManager.uploadCountryInfo(context, country, ipaddress);

                    // Could not reach ipify (no internet, server down, etc.)
                } catch (IOException e) {
                    // On any I/O failure the thread ends silently. In the loadCountry flow the
                    // country found earlier is then not uploaded either.
                    return;
                } finally {
                    if (rd != null) {
                        try {
                            rd.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        }.start();
    }

    //endregion

    //region ── Master Sync Methods ──


    /**
     * Syncs user data with the cloud after login: earnings and hints, pending local
     * values, settings and the "last seen" time; then either starts a full
     * synchronization (typeLogIn 2 or 4) or downloads progress and durations
     * (any other type except 1).
     */
    public final void syncAll(final Context context, final int typeLogIn) {

        // Legacy data is migrated before any download or upload, so the steps that follow see
        // migrated local data.
        LegacyMigrator legacyMigrator = new LegacyMigrator();
        legacyMigrator.migrate(context);

        // Download learning bees and hints from Firebase and save them locally.
        downloadEarningsAndHints(context, typeLogIn == 4 || typeLogIn == 2);

        // Upload hints and bees still pending locally
        syncPendingCourses(context);

        // Download settings from Firebase
        downloadUserSettings(context);

        // Upload when the user was last seen
        uploadLastSeen(context);

        // For login types 2 and 4, the sync status of apps 1 to 3 of the current course is
        // cleared, and a full synchronization then starts with destination 2. Type 1 runs neither
        // branch. Any other type, for example 3, only downloads progress and durations.
        if (typeLogIn == 4 || typeLogIn == 2) {
            int courseId = AppUtils.getStoredLanguageId(context);
            AppPreferences.setSynchronizationStatus(context, courseId, 1, false);
            AppPreferences.setSynchronizationStatus(context, courseId, 2, false);
            AppPreferences.setSynchronizationStatus(context, courseId, 3, false);
            int languageIndex = AppUtils.getStoredLanguageIndex(context);
            startSynchronization(context, languageIndex, typeLogIn, 2);
        } else if (typeLogIn != 1) {
            // Download module progress from Firebase.
            downloadCourseProgress(context);

            // Download game durations and streaks if available.
            downloadGamesDuration(context);
        }
    }

    /**
     * Coordinates full synchronization of the current course through a {@link SyncController}.
     * When apps 2 and 3 have both finished and typeLogIn == 4, the MainActivity UI is refreshed once.
     */
    public void startSynchronization(final Context context, final int idLanguage, final int typeLogIn, int idDest) {
        // languageId, the stored language id, and the idLanguage argument are both passed on to
        // startSync.
        final int languageId = AppUtils.getStoredLanguageId(context);

        // Module progress is always downloaded first. Durations are skipped for type 4, although
        // syncAll's call for type 2 downloads them.
        downloadCourseProgress(context);

        if (typeLogIn != 4) {
            downloadGamesDuration(context);
        }


        // A new controller is made for each call, so the completion flags below start over with
        // every synchronization.
        final SyncController syncController = new SyncController();

        // The listener is stored in the holder that the controller creates or reuses. The
        // controller's callbacks reach it from there.
        syncController.getOrCreateListenerHolder().listener = (new SyncController.SyncListener() {

            // The listener object keeps completion flags for apps 2 and 3 across callbacks.
            // refreshScheduled ensures the UI refresh is scheduled at most once, even if further success
            // callbacks arrive.
            public boolean app2Finished = false;
            public boolean app3Finished = false;
            public boolean refreshScheduled = false;


            @Override
            public boolean onComplete(int courseId, int appId) {
                // Every app completion posts this event and resets notification 13, whether or not
                // all apps have finished.
                org.greenrobot.eventbus.EventBus.getDefault().post(new TopicStats(4, appId, true));

                InAppNotifier notifier = new InAppNotifier();
                notifier.resetNotification13(context);

                if (appId == 2) {
                    app2Finished = true;
                }
                if (appId == 3) {
                    app3Finished = true;
                }

                // Check if everything completed
                if (!refreshScheduled && (app2Finished) && app3Finished && typeLogIn == 4) {
                    refreshScheduled = true;
                    // A finishing activity gets no refresh. When typeLogIn is 4 the context must
                    // be an Activity, and inside the Runnable it must be a MainActivity, or the
                    // casts throw.
                    if (!((Activity) context).isFinishing()) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity) context).scheduleUiRefresh();
                            }
                        });
                    }
                }
                // Every callback returns false, and no decision here depends on that value.
                return false;
            }

            @Override
            public boolean onDownloaded(int courseId, int appId, boolean success) {
                return false;
            }

            @Override
            public boolean onStart(int courseId, int appId) {
                return false;
            }

            @Override
            public boolean onProgressUpdate(int courseId, int appId) {
                return false;
            }

            @Override
            public boolean onError(int courseId, int appId) {
                return false;
            }

            @Override
            public boolean onCancel(int courseId, int appId) {
                // A cancel posts the same event as a completion but sets neither finished flag, so
                // a cancelled app prevents the UI refresh.
                org.greenrobot.eventbus.EventBus.getDefault().post(new TopicStats(4, appId, true));
                return false;
            }
        });

        // Only after the listener is in place does the sync start, so no early callback is missed.
        syncController.startSync(context, languageId, idLanguage, idDest);
    }

    /**
     * Uploads locally pending hints (easy / smart) and bees of the current course.
     */
    public final void syncPendingCourses(Context context) {

        // The pending counts are stored per hint level, 1 for easy and 2 for smart. They are
        // uploaded only when at least one is non-zero and the context can supply the user.
        int easyHints = AppPreferences.getHintsTemp(context, 1);
        int smartHints = AppPreferences.getHintsTemp(context, 2);


        if ((easyHints != 0 || smartHints != 0) && context instanceof BaseAuthActivity) {
            UserSyncManager userSyncManager = new UserSyncManager();
            userSyncManager.uploadHintCounts(context, easyHints, smartHints);
        }


        // The value named bees comes from getFlowersTemp, and bees1 to bees3 are the pending
        // counts for apps 1 to 3 of the current course.
        int bees = AppPreferences.getFlowersTemp(context);

        int bees1 = AppPreferences.getBeesTemp(context, AppUtils.getStoredLanguageId(context), 1);
        int bees2 = AppPreferences.getBeesTemp(context, AppUtils.getStoredLanguageId(context), 2);
        int bees3 = AppPreferences.getBeesTemp(context, AppUtils.getStoredLanguageId(context), 3);

        // App 1 is uploaded for any BaseAuthActivity, even when both counts are zero, and it also
        // carries the flowers count. Apps 2 and 3 are uploaded only when non-zero, always with 0
        // flowers and without the context check.
        if (context instanceof BaseAuthActivity) {
            UserSyncManager userSyncManager = new UserSyncManager();
            userSyncManager.uploadLevelFlowers(context, AppUtils.getStoredLanguageId(context), 1, bees, bees1);

        }
        if (bees2 != 0) {
            UserSyncManager userSyncManager = new UserSyncManager();
            userSyncManager.uploadLevelFlowers(context, AppUtils.getStoredLanguageId(context), 2, 0, bees2);

        }
        if (bees3 != 0) {
            UserSyncManager userSyncManager = new UserSyncManager();
            userSyncManager.uploadLevelFlowers(context, AppUtils.getStoredLanguageId(context), 3, 0, bees3);

        }

    }

    //endregion

    //region ── Save & Upload Progress ──

    /**
     * Saves the total progress of a module locally in SQLite (totalProgress table)
     * together with its timestamp.
     */
    public void saveTotalProgress(final Context context, final int courseID, final int appID, final float totalProgress, final long timestamp) {

        // Each call writes on its own thread, so two saves for the same module can finish in
        // either order.
        new Thread() {
            @Override
            public void run() {
                LearningDatabase database = ProgressDatabase.getInstance(context);




                final ContentValues values = new ContentValues();

                values.put("course", courseID);
                values.put("app", appID);
                values.put("progress", totalProgress);
                values.put("timestamp", timestamp);

                // This is an upsert keyed by course and app. The timestamp is stored next to the
                // progress so the row records which server edit it came from.
                int rowAffected = database.updateRows("totalProgress", values,
                        "course = ? AND app = ? ",
                        new String[]{String.valueOf(courseID), String.valueOf(appID)});

                // If no existing row was updated, insert a new one
                if (rowAffected == 0) {
                    database.insertRow("totalProgress", null, values);
                }


            }
        }.start();
    }

    /**
     * Uploads the user's "last seen" timestamp.
     * users/{uid}/an/
     */
    public void uploadLastSeen(final Context context) {
        // A null context is ignored. Any other context must be a BaseAuthActivity, or the cast
        // below throws.
        if (context == null) {
            return;
        }

        BaseAuthActivity baseAuthActivity = (BaseAuthActivity) context;
        FirebaseUser currentUser = baseAuthActivity.getCurrentUser();

        if (currentUser == null) {
            return;
        }

        // users/{uid}/an/
        DatabaseReference userRef = FirebaseDatabase.getInstance()
                .getReference("v1")
                .child("users")
                .child(AppUtils.getFirebaseUid(context, currentUser))
                .child("an");

        Map<String, Object> updates = new HashMap<>();

        // ls and pl/an both receive the server time in one write. No consent check applies here,
        // and the write is never read back.
        updates.put("/ls/", ServerValue.TIMESTAMP);
        updates.put("/pl/an/", ServerValue.TIMESTAMP);
        userRef.updateChildren(updates);
    }

    /**
     * Returns the callback holder, creating it on first use.
     */
    public final CallbackHolder getState() {
        // The field is read once into a local and created only when it is absent, so a callback
        // that is already set is kept.
        CallbackHolder holder = state;
        if (holder != null) {
            return holder;
        }
        return state = new CallbackHolder();
    }

    /**
     * The callback is delivered by loginAndSync after its task finishes or is cancelled.
     */
    public void setCallback(ResultCallback callback) {
        getState().callback = callback;
    }

    /**
     * Runs a CourseSyncTask for the given mode and, whether that task finishes or is cancelled,
     * then runs syncAll with the same mode as its login type.
     */
    public void loginAndSync(final Context context, final int syncMode) {
        BaseAuthActivity baseAuthActivity = (BaseAuthActivity) context;
        FirebaseUser currentUser = baseAuthActivity.getCurrentUser();

        // Without a user or consent the method returns at once, and no callback is invoked.
        if (currentUser == null || !AppUtils.needsConsentPrompt(context)) {
            return;
        }


        // syncMode is used twice: it is given to the task through execute and, afterwards, to
        // syncAll as typeLogIn.
        CourseSyncTask task = new CourseSyncTask(context);
        task.setListener(new CourseSyncTask.SyncCallback() {
            @Override
            public void onFinished(boolean success) {
                syncAllFor(CloudSync.this, context, syncMode);
                // The field is read without creating it, so nothing is reported unless a holder
                // with a callback already exists.
                CallbackHolder holder = state;
                if (holder != null) {
                    ResultCallback cb = holder.callback;
                    if (cb != null) {
                        cb.onResult(success);
                    }
                }
            }

            @Override
            public void onSyncCancelled() {
                // A cancelled task still runs the full syncAll, and then reports false.
                syncAllFor(CloudSync.this, context, syncMode);
                CallbackHolder holder = state;
                if (holder != null) {
                    ResultCallback cb = holder.callback;
                    if (cb != null) {
                        cb.onResult(false);
                    }
                }
            }
        });
        task.execute(syncMode);

    }

    /**
     * Uploads all settings stored under users/{uid}/cg at once and stores the
     * newest returned edit timestamp locally.
     */
    public void uploadAllSettings(final Context context) {

        // Get the Firebase user
        BaseAuthActivity baseAuthActivity = (BaseAuthActivity) context;
        FirebaseUser currentUser = baseAuthActivity.getCurrentUser();

        if (currentUser == null || !AppUtils.needsConsentPrompt(context)) {
            return;
        }

        final DatabaseReference userRef = FirebaseDatabase.getInstance()
                .getReference("v1")
                .child("users")
                .child(AppUtils.getFirebaseUid(context, currentUser))
                .child("cg");

        // Every value below comes from the current course's settings or from AppPreferences, and
        // they are all written in one update.
        final GameSettings2 gameSettings2 = AppPreferences.getSettingsForCurrentCourse(context);
        final NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(3);
        final String formattedSpeed = nf.format(gameSettings2.getSpeechRate());

        int userAge = AppPreferences.getUserAge(context);
        final int idLang = AppUtils.getStoredLanguageId(context);


        Map<String, Object> map = new HashMap<>();

        NotificationScheduler scheduler = new AlarmScheduler();

        // Speech rate and zooms use the same layout that uploadSetting writes for "sr". Zoom X
        // goes to slot 2 and zoom Y to slot 3 under the current course.
        map.put("/sr/st/", AppUtils.roundFloat(gameSettings2.getSpeechRate(), 1));
        map.put("/sr/" + idLang + "/2/st/", gameSettings2.getZoomX());
        map.put("/sr/" + idLang + "/3/st/", gameSettings2.getZoomY());
        map.put("/sr/ed/", ServerValue.TIMESTAMP);

        map.put("/go/" + idLang + "/st/", gameSettings2.getGameMode());
        map.put("/go/" + idLang + "/rs/", gameSettings2.getResultStyle());

        // The tiers are encoded exactly as uploadSetting does for "t", so downloadUserSettings
        // decodes both in the same way.
        map.put("/go/" + idLang + "/t/", IntArrayCodec.encode(gameSettings2.getTiers()));

        // Notification switches
        map.put("/sg/st/", (scheduler.isChannelEnabled(context, "StreakGoal") ? 1 : 0));
        map.put("/sg/ed/", ServerValue.TIMESTAMP);

        map.put("/pa/st/", (scheduler.isChannelEnabled(context, "Alerts") ? 1 : 0));
        map.put("/pa/ed/", ServerValue.TIMESTAMP);

        map.put("/en/st/", (scheduler.isChannelEnabled(context, "Engagement") ? 1 : 0));
        map.put("/en/ed/", ServerValue.TIMESTAMP);

        map.put("/ps/st/", (scheduler.isChannelEnabled(context, "SubscriptionPremium") ? 1 : 0));
        map.put("/ps/ed/", ServerValue.TIMESTAMP);

        map.put("/fs/st/", (scheduler.isChannelEnabled(context, "SubscriptionFlowers") ? 1 : 0));
        map.put("/fs/ed/", ServerValue.TIMESTAMP);

        map.put("/pr/st/", (scheduler.isChannelEnabled(context, "Promotions") ? 1 : 0));
        map.put("/pr/ed/", ServerValue.TIMESTAMP);

        // A single go/ed stamp covers the game mode, result style and tiers written above.
        map.put("/go/ed/", ServerValue.TIMESTAMP);

        map.put("/ch/st/", gameSettings2.getChapter());
        map.put("/ch/ed/", ServerValue.TIMESTAMP);

        // Language, jump speed, screen mode, transition and keyboard are written only for the
        // current course, at {key}/{idLang}/st.
        map.put("/la/" + idLang + "/st/", gameSettings2.getLanguage());
        map.put("/la/ed/", ServerValue.TIMESTAMP);

        map.put("/js/" + idLang + "/st/", gameSettings2.getJumpSpeed());
        map.put("/js/ed/", ServerValue.TIMESTAMP);

        map.put("/sm/" + idLang + "/st/", gameSettings2.getScreenMode());
        map.put("/sm/ed/", ServerValue.TIMESTAMP);

        map.put("/tr/" + idLang + "/st/", gameSettings2.getTransition(context));
        map.put("/tr/ed/", ServerValue.TIMESTAMP);

        map.put("/kb/" + idLang + "/st/", gameSettings2.getKeyboard());
        map.put("/kb/ed/", ServerValue.TIMESTAMP);

        map.put("/ts/st/", AppPreferences.getTsSetting(context));
        map.put("/ts/ed/", ServerValue.TIMESTAMP);

        // "dp" is the display page that downloadUserSettings applies with setDisplayPage.
        map.put("/dp/st/", gameSettings2.getDisplayPage());
        map.put("/dp/ed/", ServerValue.TIMESTAMP);

        // User age
        map.put("/ua/st/", userAge);
        map.put("/ua/ed/", ServerValue.TIMESTAMP);

        map.put("/np/st/", AppPreferences.getNpSetting(context));
        map.put("/np/ed/", ServerValue.TIMESTAMP);

        map.put("/cg/st/", gameSettings2.getCategory());
        // cg/ga sits inside the cg reference, so it lands at cg/cg/ga, the place
        // downloadUserSettings reads it from.
        map.put("/cg/ga/", AppPreferences.getLearnGames(context));
        map.put("/cg/ed/", ServerValue.TIMESTAMP);

        // Send all values
        Task<Void> task = userRef.updateChildren(map);
        task.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task task) {
                new StringBuilder().append(formattedSpeed).append(" ").append(task.getException()).append(" ");
                // After a successful write, the child of cg with the largest "ed" is read, and its
                // stamp becomes the "cg" marker. That keeps the next downloadUserSettings from
                // fetching these values again.
                if (task.isSuccessful()) {

                    final ValueEventListener listener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {

                            if (AppUtils.needsConsentPrompt(context)) {
                                new StringBuilder().append("dataSnapshot ").append(snapshot.toString());

                                for (DataSnapshot ds : (Iterable<DataSnapshot>) snapshot.getChildren()) {

                                    if (ds.child("ed").getValue() != null) {
                                        final long time = Long.parseLong(String.valueOf(ds.child("ed").getValue()));
                                        AppPreferences.setCnlTimestamp(context, "cg", time);
                                    }
                                }

                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    };

                    // limitToLast(1) on the ed ordering returns only the most recently edited
                    // child.
                    userRef.orderByChild("ed").limitToLast(1).addListenerForSingleValueEvent(listener);


                }
            }
        });

    }

    /**
     * Uploads country information (country name, IP address) for a user.
     * <p>
     * This is stored under:
     * users/{uid}/cg/ct/
     * <p>
     * Only updates fields that are not null:
     * - country → country name (from the country lookup service)
     * - ip → external IP address (from ipify API)
     */
    public void uploadCountryInfo(Context context, String country, String ip) {
        BaseAuthActivity baseAuthActivity = (BaseAuthActivity) context;
        FirebaseUser currentUser = baseAuthActivity.getCurrentUser();

        if (currentUser == null || !AppUtils.needsConsentPrompt(context)) {
            return;
        }

        // With neither value given, nothing is written, not even the ed stamp.
        if (country == null && ip == null) {
            return;
        }

        final DatabaseReference userRef = FirebaseDatabase.getInstance()
                .getReference("v1")
                .child("users")
                .child(AppUtils.getFirebaseUid(context, currentUser))
                .child("cg");

        Map<String, Object> map = new HashMap<>();

        if (country != null) {
            // Only non-null fields are listed. updateChildren touches only the listed paths, so a
            // field that is left out keeps its stored value.
            map.put("/ct/country/", country);
        }
        if (ip != null) {
            map.put("/ct/ip/", ip);
        }

        // Timestamp of update
        map.put("/ct/ed/", ServerValue.TIMESTAMP);

        // The write is never read back, so no local marker is updated.
        userRef.updateChildren(map);
    }

    /**
     * Uploads a single module total progress to Firebase.
     * <p>
     * users/{uid}/is/cp/{courseId}_{appId}/pr/
     * {courseId}_{appId}/ed/
     */
    public void uploadCourseProgress(final Context context, final int courseId,
                                      final int appId, final float totalProgress) {

        // NaN and infinite values are logged and dropped before any other check.
        if (Float.isNaN(totalProgress) || Float.isInfinite(totalProgress)) {
            Log.e("uploadCourseProgress", "Invalid totalProgress value: " + totalProgress);
            return;
        }

        // Zero or negative progress is never uploaded, so this method cannot lower a stored value
        // to 0.
        if (totalProgress <= 0) {
            return;
        }

        // Consent is checked before the user lookup, so the context cast below happens only when
        // consent passes.
        if (!AppUtils.needsConsentPrompt(context)) {
            return;
        }

        // Number formatter limited to 3 decimal places
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMaximumFractionDigits(3);

        BaseAuthActivity baseAuthActivity = (BaseAuthActivity) context;
        FirebaseUser currentUser = baseAuthActivity.getCurrentUser();

        // No logged-in user
        if (currentUser == null) {
            return;
        }

        // Reference: users/{uid}/is/cp
        final DatabaseReference userRef = FirebaseDatabase.getInstance()
                .getReference("v1")
                .child("users")
                .child(AppUtils.getFirebaseUid(context, currentUser))
                .child("is")
                .child("cp");

        // Create unique key: courseId_appId
        String id = courseId + "_" + appId;

        // For course 7 and app 2 the map writes /7_2/pr/ and /7_2/ed/, which
        // downloadCourseProgress splits back into 7 and 2.
        Map<String, Object> map = new HashMap<>();

        // Store total progress
        map.put("/" + id + "/pr/", totalProgress);

        // Store timestamp (used for syncing and tracking updates)
        map.put("/" + id + "/ed/", ServerValue.TIMESTAMP);

        // Upload to Firebase (no listener, fire-and-forget)
        userRef.updateChildren(map);
    }

    /**
     * Uploads the user's course states (is/cs/).
     * Marks each stored course as active (st=1); if none are stored, the current course is used.
     */
    public void uploadCourseStateList(Context context) {
        BaseAuthActivity baseAuthActivity = (BaseAuthActivity) context;
        FirebaseUser currentUser = baseAuthActivity.getCurrentUser();

        if (currentUser == null || !AppUtils.needsConsentPrompt(context)) {
            return;
        }

        CourseRepository courseRepository = new CourseRepository(context);
        // The list from getAllCourses is added to in place. If it is empty, only the stored
        // current course is marked.
        ArrayList<Integer> courseList = courseRepository.getAllCourses();
        if (courseList.isEmpty()) {
            courseList.add(AppUtils.getStoredLanguageId(context));
        }

        // is (in setting) / cs (course state)
        DatabaseReference userSettingsRef = FirebaseDatabase.getInstance()
                .getReference("v1")
                .child("users")
                .child(AppUtils.getFirebaseUid(context, currentUser))
                .child("is")
                .child("cs");

        Map<String, Object> map = new HashMap<>();
        // Every listed course gets st 1 and a fresh ed. This method never marks a course inactive.
        for (int i : courseList) {
            map.put("/" + i + "/st/", 1); // state = active
            map.put("/" + i + "/ed/", ServerValue.TIMESTAMP); //edit date
        }

        userSettingsRef.updateChildren(map);
    }

    /**
     * Uploads in-app and in-game study durations and streak data to Firebase.
     * users/{uid}/an/gd/ — in-app durations (date, course, duration)
     * users/{uid}/an/ds/d/ — in-game durations (per app)
     * users/{uid}/an/ds/s/ — streak data
     */
    public void uploadDurations(final Context context, final int idLanguage) {

        // Only a BaseAuthActivity can supply the user. Any other context returns before the thread
        // starts.
        if (!(context instanceof BaseAuthActivity)) {
            return;
        }

        // All three sections (in-app durations, in-game durations, streak) run in order on this
        // one background thread.
        new Thread() {
            @Override
            public void run() {


                StudyTimeTracker s = new StudyTimeTracker();
                // Each in-app row is [course, day number, duration in ms], as the map below shows.
                final ArrayList<long[]> inAppDurations = s.getUnsyncedInAppDurations(context, idLanguage);
                if (!inAppDurations.isEmpty()) {
                    BaseAuthActivity baseAuthActivity = (BaseAuthActivity) context;
                    FirebaseUser currentUser = baseAuthActivity.getCurrentUser();

                    if (currentUser != null && AppUtils.needsConsentPrompt(context)) {

                        final DatabaseReference userSettingsRef = FirebaseDatabase.getInstance()
                                .getReference("v1")
                                .child("users")
                                .child(AppUtils.getFirebaseUid(context, currentUser))
                                .child("an")
                                .child("gd");

                        // Keys have the form {course}_{yy:M:d}. The day number is converted to
                        // local millis, then formatted with a US-locale pattern, so the key text
                        // does not depend on the device language.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yy:M:d", Locale.US);

                        for (long[] d : inAppDurations) {

                            // int idLang, int dayNumber, long inApp

                            Date date = new Date(AppUtils.daysToLocalMillis((int) d[1]));
                            String strDate = dateFormat.format(date);

                            String key = d[0] + "_" + strDate;


                            final Map<String, Object> map = new HashMap<>();

                            map.put("/" + key + "/co/", d[0]);
                            // Durations are stored as whole seconds, and the remainder is dropped.
                            // For example, 90500 ms becomes 90, and downloadGamesDuration turns
                            // that back into 90000 ms.
                            map.put("/" + key + "/du/", d[2] / 1000);
                            map.put("/" + key + "/ed/", ServerValue.TIMESTAMP);

                            // These values belong to this iteration and are read later by its
                            // completion listener.
                            final long[] duration = new long[3];
                            duration[0] = d[0];
                            duration[1] = d[1];
                            duration[2] = d[2];

                            final long[] timestamp = new long[1];
                            // The "gd" marker is read before this day's write, so the read-back
                            // below can ask only for newer entries.
                            timestamp[0] = AppPreferences.getCnlTimestamp(context, "gd");

                            // Every day is written as a separate update, each with its own
                            // completion listener.
                            Task<Void> task = userSettingsRef.updateChildren(map);
                            task.addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    final ValueEventListener listener = new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot snapshot) {
                                            if (AppUtils.needsConsentPrompt(context)) {
                                                new StringBuilder().append("dataSnapshot ").append(snapshot.toString());
                                                if (snapshot.getValue() != null) {
                                                    // The key is rebuilt from the copied values in
                                                    // exactly the same format used for the write.
                                                    Date date = new Date(AppUtils.daysToLocalMillis((int) duration[1]));
                                                    String strDate = dateFormat.format(date);
                                                    String key = duration[0] + "_" + strDate;

                                                    if (snapshot.child(key).getValue() != null) {
                                                        // The day's server "ed" becomes the "gd" marker, and
                                                        // the day is marked synced in the tracker. Days
                                                        // missing from the result stay unsynced and are sent
                                                        // again on a later call.
                                                        long t = Long.parseLong(String.valueOf(snapshot.child(key).child("ed").getValue()));


                                                        s.markInAppSynced(context, (int) duration[0], (int) duration[1]);

                                                        AppPreferences.setCnlTimestamp(context, "gd", t);
                                                    }

                                                }
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                        }
                                    };

                                    // The read-back asks for the entries whose "ed" is newer
                                    // than the marker read before the write. The day is marked
                                    // synced only if that result holds its key.
                                    userSettingsRef.orderByChild("ed").startAt(timestamp[0] + 1).addListenerForSingleValueEvent(listener);

                                }
                            });
                        }
                    }
                }

                // The in-game and streak sections run even when there were no in-app rows. The
                // user and consent are checked again because the earlier check ran only inside the
                // in-app branch.
                BaseAuthActivity baseAuthActivity = (BaseAuthActivity) context;
                FirebaseUser currentUser = baseAuthActivity.getCurrentUser();

                if (currentUser == null || !AppUtils.needsConsentPrompt(context)) {
                    return;
                }

                FirebaseDatabase database = FirebaseDatabase.getInstance();
                // Each in-game row is [app id, day number, duration in ms], as the map below
                // shows.
                ArrayList<long[]> inGameDurations = s.getUnsyncedInGameDurations(context, idLanguage);

                if (!inGameDurations.isEmpty()) {
                    final DatabaseReference userSettingsRef = database
                            .getReference("v1")
                            .child("users")
                            .child(AppUtils.getFirebaseUid(context, currentUser))
                            .child("an")
                            .child("ds")
                            .child("d")
                            .child(String.valueOf(idLanguage));

                    for (long[] d : inGameDurations) {

                        final Map<String, Object> map = new HashMap<>();

                        // The node is an/ds/d/{idLanguage}/{app}, holding da (day), du (seconds)
                        // and ed. That is the layout downloadGamesDuration reads.
                        map.put("/" + d[0] + "/da/", d[1]);
                        map.put("/" + d[0] + "/du/", d[2] / 1000);
                        map.put("/" + d[0] + "/ed/", ServerValue.TIMESTAMP);

                        Task<Void> task = userSettingsRef.updateChildren(map);
                        task.addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {

                                new StringBuilder().append("v2: upload onComplete ").append(task.isComplete()).append(" ").append(task.isSuccessful()).append(" ").append(map);
                                // Only after a successful write is the app's node read back to
                                // confirm it and to obtain its server stamp.
                                if (task.isSuccessful()) {
                                    final ValueEventListener listener = new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot snapshot) {
                                            if (snapshot.getValue() != null) {

                                                if (snapshot.getKey() != null) {

                                                    // The snapshot's key is the app id of this row,
                                                    // because the read targets that app's child.
                                                    int appId = Integer.parseInt(snapshot.getKey());
                                                    long t = Long.parseLong(String.valueOf(snapshot.child("ed").getValue()));


                                                    s.markInGameSynced(context, idLanguage, appId);

                                                    // Unlike "gd", the "ds_d" marker only moves forward,
                                                    // so a read-back that arrives late cannot lower it.
                                                    if (AppPreferences.getCnlTimestamp(context, "ds_d") < t) {
                                                        AppPreferences.setCnlTimestamp(context, "ds_d", t);
                                                    }
                                                }
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                        }
                                    };

                                    userSettingsRef.child(String.valueOf(d[0])).addListenerForSingleValueEvent(listener);
                                } else {
                                    new StringBuilder().append("v2: upload error ").append(task.getException());
                                }
                            }
                        });

                    }
                }


                // The unsynced streak uses the server's field order [bs, ls, ld, td]. It is sent
                // only when its best or last streak is positive.
                final int[] streak = s.getUnsyncedStreak(context, idLanguage);

                if (streak[0] > 0 || streak[1] > 0) {
                    // Merge with the server streak, then upload it
                    final ValueEventListener listener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {

                            new StringBuilder().append("v2: streak ").append(snapshot.toString());
                            if (snapshot.getValue() != null) {
                                new StringBuilder().append(snapshot.getKey()).append(" ").append(snapshot.getKey()).append(" ").append(snapshot.child("du").getValue());

                                if (snapshot.child("bs").getValue() != null
                                        && snapshot.child("ls").getValue() != null
                                        && snapshot.child("ld").getValue() != null
                                        && snapshot.child("ed").getValue() != null
                                        && snapshot.child("td").getValue() != null) {
                                    int[] streakData = new int[4];
                                    streakData[0] = Integer.parseInt(String.valueOf(snapshot.child("bs").getValue()));    // bestStreak
                                    streakData[1] = Integer.parseInt(String.valueOf(snapshot.child("ls").getValue()));    // lastStreak
                                    streakData[2] = Integer.parseInt(String.valueOf(snapshot.child("ld").getValue()));    // lastStreakDay
                                    streakData[3] = Integer.parseInt(String.valueOf(snapshot.child("td").getValue()));    // totalDays



                                    // The total-day count is merged as the larger of the two
                                    // before the streak rule is applied.
                                    streak[3] = Math.max(streakData[3], streak[3]);

                                    // The server streak is extended only when it is at least as
                                    // long as the local one and its last day is the day before the
                                    // local day. For example, server ls 4 and ld 100 with local ls
                                    // 1 and ld 101 become ls 5, best at least 5, and the result is
                                    // saved locally.
                                    if (streakData[1] >= streak[1]) {
                                        if (streakData[2] + 1 == streak[2]) {
                                            streak[1] = streakData[1] + 1;

                                            if (streak[0] < streak[1]) {
                                                streak[0] = streak[1];
                                            }

                                            StudyTimeTracker s = new StudyTimeTracker();
                                            s.saveStreak(context, idLanguage, streak, 0);
                                        }
                                    }

                                }
                            }

                            // The local streak, merged or not, is uploaded even when the server
                            // had no entry or an incomplete one.
                            uploadStreakFor(CloudSync.this, context, idLanguage, streak);


                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    };

                    // A one-time read of this course's streak node, an/ds/s/{idLanguage}. The
                    // merge and the upload happen in its callback.
                    database.getReference("v1").child("users").child(AppUtils.getFirebaseUid(context, currentUser)).child("an").child("ds").child("s").child(String.valueOf(idLanguage)).addListenerForSingleValueEvent(listener);

                }
            }
        }.start();
    }

    /**
     * Uploads only the given course's streak data (no in-app/in-game durations).
     */
    public final void uploadStreak(final Context context, final int idLanguage, final int[] streak) {
        // Any other context type is ignored without an upload.
        if (context instanceof BaseAuthActivity) {
            BaseAuthActivity baseAuthActivity = (BaseAuthActivity) context;
            FirebaseUser currentUser = baseAuthActivity.getCurrentUser();

            if (currentUser == null || !AppUtils.needsConsentPrompt(context)) {
                return;
            }

            final DatabaseReference userSettingsRef = FirebaseDatabase.getInstance()
                    .getReference("v1")
                    .child("users")
                    .child(AppUtils.getFirebaseUid(context, currentUser))
                    .child("an")
                    .child("ds")
                    .child("s")
                    .child(String.valueOf(idLanguage));


            final Map<String, Object> map = new HashMap<>();

            // The array order maps to bs, ls, ld, td, the same fields that downloadGamesDuration
            // and uploadDurations read.
            map.put("/bs/", streak[0]);
            map.put("/ls/", streak[1]);
            map.put("/ld/", streak[2]);
            map.put("/td/", streak[3]);
            map.put("/ed/", ServerValue.TIMESTAMP);


            Task<Void> task = userSettingsRef.updateChildren(map);
            task.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {

                    new StringBuilder().append("v2: upload streak onComplete ").append(task.isComplete()).append(" ").append(task.isSuccessful()).append(" ").append(map);
                    // After a successful write, the "ed" child is read to obtain the server time
                    // it received. A failed write leaves the streak unsynced.
                    if (task.isSuccessful()) {
                        final ValueEventListener listener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {
                                new StringBuilder().append("v2: upload streak dataSnapshot ").append(snapshot);
                                if (snapshot.getValue() != null) {
                                    // This snapshot is the ed node itself, so its value is the
                                    // timestamp. It becomes the "ds_s" marker, and the streak is
                                    // marked synced, so the next download skips this write.
                                    long t = Long.parseLong(String.valueOf(snapshot.getValue()));
                                    StudyTimeTracker s = new StudyTimeTracker();
                                    s.markStreakSynced(context, idLanguage);
                                    AppPreferences.setCnlTimestamp(context, "ds_s", t);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        };
                        userSettingsRef.child("ed").addListenerForSingleValueEvent(listener);
                    } else {
                        new StringBuilder().append("v2: upload onComplete ").append(task.getException());
                    }
                }
            });

        }
    }

    //endregion

    /**
     * Lightweight holder for callback.
     */
    public static class CallbackHolder {
        /**
         * Set through setCallback and read by loginAndSync. It stays null until a callback is
         * supplied.
         */
        public ResultCallback callback;
    }

}
