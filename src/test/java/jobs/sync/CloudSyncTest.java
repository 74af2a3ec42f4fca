package jobs.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import static org.robolectric.Shadows.shadowOf;
import app.database.UserDataDbHelper;
import app.model3.LessonRecord;
import app.progress.ProgressSyncTask;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import start.StartApp;

/** Job 15: a game's progress goes to the cloud stand-in for a signed-in user; nothing goes up signed out. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CloudSyncTest {
    private static final String EMAIL = "learner@example.org", PASSWORD = "secret77";
    private final Context app = RuntimeEnvironment.getApplication();

    private Activity start() {
        // The device is online (sign-in and sync check it).
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
        AppPreferences.disableFirstApplicationStartUp(app);
        return StartApp.launch();
    }

    /** What a word game's end saves: one answered word (id 7) of the words app (2), game 201. */
    private void playWordGame(Activity screen) {
        ArrayList<LessonRecord> records = new ArrayList<>();
        records.add(new LessonRecord(2, 1, 1, 201, 201, 7, "w", 1, true));
        new ProgressSyncTask(screen, 53, records, 0).execute();
        for (int i = 0; i < 40 && wordRows() == 0; i++) { StartApp.settle(); sleep(); }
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

    @Test
    public void signedInProgressReachesTheCloud() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(EMAIL, PASSWORD);
        FirebaseAuth.getInstance().signOut();
        Activity screen = start();
        ((BaseAuthActivity) screen).signInWithEmailAndPassword(4, EMAIL, PASSWORD);
        for (int i = 0; i < 20; i++) { StartApp.settle(); sleep(); }
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNotNull(AppPreferences.getCurrentUserId(app));
        playWordGame(screen);
        assertEquals(1, wordRows());
        // The word's progress is in the user's cloud record.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertNotNull(cloud("v1/users/" + uid + "/cs/53/2/si/7"));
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
