package jobs.lessons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import app.progress.CourseRepository;
import app.resources.ResourceIds2;
import app.resources.ViewIds;
import challenge.ChallengeGameFragment;
import challenge.ChallengeManager;
import challenge.ChallengeResultFragment;
import com.google.firebase.database.FirebaseDatabase;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import start.StartApp;

/** Job 16, the daily challenge: a timed word game, its result and the shared image. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChallengeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Job 16: the day's word comes from the challenge server; typed on the game's keyboard (a miss, then the word) it is guessed in two tries; the result shows the word and tries, and shares an image. */
    @Test
    public void challengeWordGuessedToItsResultAndSharedImage() throws Exception {
        new CourseRepository(context).selectCourse(53);
        jobs.games.CourseContent.install(context);
        jobs.shell.Ui.online();
        // The challenge server's word of the day for course 53: WordID 6, "leche".
        Calendar day = AppUtils.getDefaultCalendar();
        day.setTimeInMillis(AppUtils.getTodayUtcMillis());
        Map<String, Object> entry = new HashMap<>();
        entry.put("challenge_id", 1);
        entry.put("word_id", 6);
        FirebaseDatabase.getInstance("https://felchallenge.firebaseio.com").getReference("v1/words/53/" + day.get(Calendar.YEAR) + "/"
                + (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.DAY_OF_MONTH)).setValue(entry);
        new ChallengeManager().refreshChallenge(context, 53);
        for (int i = 0; i < 50 && !"leche".equals(AppPreferences.getChallengeWord(context)); i++) { StartApp.settle(); Thread.sleep(50); }
        assertEquals("leche", new ChallengeManager().getWordOfToday(context));

        wpActivity activity = Robolectric.buildActivity(wpActivity.class, new Intent(context, wpActivity.class).putExtra("gameTypeFlag", 13)).setup().get();
        StartApp.settle();
        ChallengeGameFragment game = (ChallengeGameFragment) activity.getSupportFragmentManager().findFragmentById(ViewIds.holderWp);
        for (String guess : new String[]{"pecho", "leche"}) {
            for (char c : guess.toCharArray()) touch(key(game.getView().findViewById(ViewIds.keyboardContainer), String.valueOf(c)));
            touch(game.getView().findViewById(ViewIds.enterButton));
            StartApp.settle();
        }
        assertArrayEquals(new int[]{1, 1}, Arrays.copyOf(new ChallengeManager().getTodayStats(context), 2));
        assertEquals(2, new ChallengeManager().getAttemptCount(context));
        Fragment result = activity.getSupportFragmentManager().findFragmentById(ViewIds.holderWp);
        assertEquals(ChallengeResultFragment.class, result.getClass());
        StringBuilder texts = new StringBuilder();
        View share = null;
        for (int i = 0; i < ((ViewGroup) result.getView()).getChildCount(); i++) {
            TextView line = (TextView) ((ViewGroup) result.getView()).getChildAt(i);
            texts.append(line.getText()).append('|');
            if (line.getText().toString().equals(context.getString(ResourceIds2.CHALLENGE_SHARE))) share = line;
        }
        assertTrue(texts.toString(), texts.toString().startsWith("LECHE|2/6|"));
        touch(share);
        StartApp.settle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(new File(context.getCacheDir(), "images/fel_share_challenge.jpg").length() > 0);
    }

    private static View key(ViewGroup keyboard, String letter) {
        for (int r = 0; r < keyboard.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) keyboard.getChildAt(r);
            for (int k = 0; k < row.getChildCount(); k++) {
                TextView text = row.getChildAt(k).findViewById(ViewIds.letterText);
                if (text != null && text.getText().toString().equalsIgnoreCase(letter)) return row.getChildAt(k);
            }
        }
        throw new AssertionError("no key " + letter);
    }

    private static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 0, 0, 0));
    }
}
