package jobs.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.NetworkCapabilities;
import app.database.UserDataDbHelper;
import app.model3.LessonRecord;
import app.progress.ProgressSaver;
import app.progress.ProgressSyncTask;
import app.sync.SyncController;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import java.util.ArrayList;
import model.ProgressRecord;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import start.StartApp;
import stats.WordProgress;

/** Job 15: a game's progress goes to the cloud stand-in for a signed-in user; nothing goes up signed out. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CloudSyncTest {
    private static final String EMAIL = "learner@example.org", PASSWORD = "secret77";
    private final Context app = RuntimeEnvironment.getApplication();

    private Activity start() {
        // The device is online (sign-in and sync check it).
        jobs.shell.Ui.online();
        AppPreferences.disableFirstApplicationStartUp(app);
        return StartApp.launch();
    }

    /** An account with this email, and nobody signed in on the device. */
    private static void account(String email) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, PASSWORD);
        FirebaseAuth.getInstance().signOut();
    }

    /** The app's sign-in with this email, given two seconds for its sync. */
    private static void signIn(Activity screen, String email) {
        ((BaseAuthActivity) screen).signInWithEmailAndPassword(4, email, PASSWORD);
        for (int i = 0; i < 20; i++) { StartApp.settle(); sleep(); }
    }

    /** What a word game's end saves: one answered word (id 7) of the words app (2), game 201. */
    private void playWordGame(Activity screen) {
        ArrayList<LessonRecord> records = new ArrayList<>();
        records.add(new LessonRecord(2, 1, 1, 201, 201, 7, "w", 1, true));
        new ProgressSyncTask(screen, 53, records, 0).execute();
        for (int i = 0; i < 200 && wordRows() == 0; i++) { StartApp.settle(); sleep(); }
        for (int i = 0; i < 5; i++) { StartApp.settle(); sleep(); }
    }

    private static void sleep() {
        try { Thread.sleep(100); } catch (InterruptedException e) { throw new IllegalStateException(e); }
    }

    private int wordRows() {
        Cursor c = UserDataDbHelper.getUserInstance(app).query("Select p_WP_ID from progressWords where languageID = 53 and p_WP_ID = 7");
        int n = c == null ? 0 : c.getCount();
        if (c != null) c.close();
        return n;
    }

    /** The stand-in Realtime Database's value at a path, read as the app reads it. */
    private static Object cloud(String path) {
        Object[] out = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { out[0] = snapshot.getValue(); }
            @Override public void onCancelled(DatabaseError error) { }
        });
        StartApp.settle();
        return out[0];
    }

    /** The value at the path once the app's upload, which runs on its own thread after the game's save, has put one there. */
    private static Object uploaded(String path) {
        for (int i = 0; i < 200 && cloud(path) == null; i++) sleep();
        return cloud(path);
    }

    @Test
    public void signedInProgressReachesTheCloud() throws Exception {
        account(EMAIL);
        Activity screen = start();
        signIn(screen, EMAIL);
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNotNull(AppPreferences.getCurrentUserId(app));
        playWordGame(screen);
        assertEquals(1, wordRows());
        // The word's progress is in the user's cloud record.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertNotNull(uploaded("v1/users/" + uid + "/cs/53/2/si/7"));
    }

    /** Job 15 on a fresh install: the progress that the cloud holds for the account arrives after sign-in. */
    @Test
    public void freshInstallGetsTheCloudProgressAfterSignIn() throws Exception {
        String email = "returning@example.org";
        account(email);
        Activity first = start();
        signIn(first, email);
        playWordGame(first);
        assertNotNull(uploaded("v1/users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/cs/53/2/si/7"));
        // The app is removed and installed again: no local data, nobody signed in.
        FirebaseAuth.getInstance().signOut();
        first.finish();
        StartApp.settle();
        UserDataDbHelper.getUserInstance(app).releaseInstances();
        for (String db : app.databaseList()) if (!db.matches("(Courses|FEL_.*|Words_.*|Phrases_.*)\\.db")) app.deleteDatabase(db);
        java.io.File[] prefs = new java.io.File(app.getDataDir(), "shared_prefs").listFiles();
        if (prefs != null) for (java.io.File f : prefs) app.deleteSharedPreferences(f.getName().replace(".xml", ""));
        Activity screen = start();
        assertNull(AppPreferences.getCurrentUserId(app));
        assertEquals(0, wordRows());
        ((BaseAuthActivity) screen).signInWithEmailAndPassword(4, email, PASSWORD);
        for (int i = 0; i < 200 && wordRows() == 0; i++) { StartApp.settle(); sleep(); }
        assertEquals(1, wordRows());
    }

    /** The sync's merge: a repetition that the cloud holds from a later answer is taken with its next date; one that the device answered later stays and is marked to go up. */
    @Test
    public void cloudAndDeviceRepetitionsMergeByTheirAnswerDates() throws Exception {
        String email = "merge@example.org";
        account(email);
        Activity screen = start();
        ((BaseAuthActivity) screen).signInWithEmailAndPassword(4, email, PASSWORD);
        for (int i = 0; i < 200 && (i < 20 || ((com.norvotix.activities.Application) app).isActive()); i++) { StartApp.settle(); sleep(); } // the sign-in's sync ends: one sync runs at a time
        long day = 86400000L;
        t = AppUtils.getTrueTimeMillis() - 10 * day;
        for (int word : new int[]{3, 5}) {
            ArrayList<LessonRecord> records = new ArrayList<>();
            for (int game : AppUtils.getGameIdsForType(2)) records.add(new LessonRecord(2, word, game, t));
            new ProgressSyncTask(app, 53, records, 0).new ProgressCalculator().syncProgressRecords(records);
        }
        String path = "v1/users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/cs/53/2/si";
        DatabaseReference si = FirebaseDatabase.getInstance().getReference(path);
        si.child("3").setValue(repetition(t + 2 * day, 3, t + 2 * day));
        si.child("5").setValue(repetition(t + day, 2, t - day));
        StartApp.settle();
        new SyncController().startSyncFromList(screen, new ArrayList<>(java.util.Collections.singletonList(53)), 2, 4);
        String up = path + "/5/pa/cy";
        for (int i = 0; i < 200 && !(repetition(3).startsWith("3 ") && "1".equals(String.valueOf(cloud(up)))); i++) { StartApp.settle(); sleep(); }
        // Word 3: the cloud's third repetition and its next date, 7 days after its answer.
        assertEquals("3 9.0 0", repetition(3).replaceAll(" -?\\d+$", " 0"));
        // Word 5: the device's later answer stays at its first repetition, marked (flag 411) and sent up over the cloud's.
        assertEquals(1, Integer.parseInt(repetition(5).split(" ")[0]));
        assertEquals("1", String.valueOf(cloud(up)));
    }

    /** The sync's merge of alphabet lessons: a lesson that the device finished keeps its progress over a lower one in the cloud. */
    @Test
    public void alphabetProgressKeepsTheDevicesHigherValue() throws Exception {
        String email = "alphabet@example.org";
        account(email);
        Activity screen = start();
        ((BaseAuthActivity) screen).signInWithEmailAndPassword(4, email, PASSWORD);
        for (int i = 0; i < 200 && (i < 20 || ((com.norvotix.activities.Application) app).isActive()); i++) { StartApp.settle(); sleep(); }
        ArrayList<ProgressRecord> results = new ArrayList<>();
        results.add(new ProgressRecord(1, 1, 101, 1, 1, 0, 1, 1, 0, 1000L, 1));
        new ProgressSaver().save(screen, results, 1);
        for (int i = 0; i < 200 && abcProgress() == null; i++) { StartApp.settle(); sleep(); }
        for (int i = 0; i < 20; i++) { StartApp.settle(); sleep(); }
        // Another device left the lesson at half, edited later.
        java.util.Map<String, Object> node = new java.util.HashMap<>();
        node.put("pr", 0.5);
        node.put("ed", AppUtils.getTrueTimeMillis() + 86400000L);
        int course = AppUtils.getStoredLanguageId(app);
        FirebaseDatabase.getInstance().getReference("v1/users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/cs/" + course + "/1/sp/1_1").setValue(node);
        StartApp.settle();
        new SyncController().startSyncFromList(screen, new ArrayList<>(java.util.Collections.singletonList(course)), 1, 4);
        for (int i = 0; i < 200 && ((com.norvotix.activities.Application) app).isActive(); i++) { StartApp.settle(); sleep(); }
        assertEquals(Float.valueOf(1f), abcProgress());
    }

    /** The stored progress of the alphabet lesson of topic 1, subtopic 1, or null before it is saved. */
    private Float abcProgress() {
        try (Cursor c = UserDataDbHelper.getUserInstance(app).database.rawQuery(
                "Select SUM(Progress) from progressAbc where TopicID = 1 and SubtopicID = 1 having count(*) > 0", null)) {
            return c.moveToFirst() ? c.getFloat(0) : null;
        }
    }

    private static java.util.Map<String, Object> repetition(long edited, int cycle, long answered) {
        java.util.Map<String, Object> pa = new java.util.HashMap<>(), node = new java.util.HashMap<>();
        pa.put("cy", cycle);
        pa.put("st", 1);
        pa.put("ed", answered);
        node.put("ed", edited);
        node.put("pa", pa);
        return node;
    }

    private long t;

    /** cycle, days from the device's answer to the next repetition, the sync flags */
    private String repetition(int word) {
        long day = 86400000L;
        try (Cursor c = UserDataDbHelper.getUserInstance(app).database.rawQuery(
                "Select activityCycle, activityExpiration, timestamp, activityCorrectAnswerDate from progressWords where languageID = 53 and p_WP_ID = ?", new String[]{String.valueOf(word)})) {
            if (!c.moveToFirst()) return "";
            return c.getInt(0) + " " + (c.getLong(1) - t) / (double) day + " " + c.getInt(2);
        }
    }

    /** A word that the sync read as new and the learner answered before the sync wrote it stays one row. */
    @Test
    public void wordAnsweredDuringTheSyncStaysOneRow() throws Exception {
        Activity screen = start();
        SyncController sync = new SyncController();
        sync.startSync(screen, 53, 2, 4); // nobody signed in: the run stops at once, holding the screen
        ArrayList<WordProgress> read = new ArrayList<>();
        read.add(new WordProgress(7, 1, 1, 1, 0L, 0, 0, 0, 0L, 0L, 0, 0L, 0L, false));
        playWordGame(screen);
        sync.new DownloadTask(read).writeProgress(53, 2, 0);
        assertEquals(1, wordRows());
    }

    /** The settings that go up when a learner who has used the app signs in hold the account's display page (0, the first) under "dp", not the "ts" setting. */
    @Test
    public void signInUploadsTheDisplayPage() throws Exception {
        String email = "settings@example.org";
        account(email);
        Activity screen = start();
        AppPreferences.setTsSetting(app, 1);
        signIn(screen, email);
        String cg = "v1/users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/cg/";
        assertEquals("1", String.valueOf(uploaded(cg + "ts/st")));
        assertEquals("0", String.valueOf(cloud(cg + "dp/st")));
    }

    @Test
    public void signedOutProgressStaysLocal() throws Exception {
        FirebaseAuth.getInstance().signOut(); // no account on this device
        Activity screen = start();
        Object before = String.valueOf(cloud("v1"));
        playWordGame(screen);
        assertEquals(1, wordRows());
        assertNull(AppPreferences.getCurrentUserId(app));
        assertEquals(before, String.valueOf(cloud("v1")));
    }
}
