package jobs.lessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import challenge.ChallengeResultFragment;
import com.google.firebase.database.FirebaseDatabase;
import com.norvotix.R;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;
import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import jobs.games.Learner;
import jobs.screens.ScreensTest;
import jobs.shell.Ui;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import start.StartApp;

/** Job 16, the daily challenge: a timed word game played from the you tab's card, its result and the shared image. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChallengeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void clock() {
        AppUtils.timeOffset = 0;
        StartApp.endScreens(); // else this test's screens stay over the next test's
        app.database.ChallengeDatabase.instance = null; // and its challenge database stays cached
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut(); // and its sign-in
    }

    /** The challenge server's word of the day for course 53: WordID 6, "leche". */
    public static void wordOfTheDay() {
        Calendar day = AppUtils.getDefaultCalendar();
        day.setTimeInMillis(AppUtils.getTodayUtcMillis());
        Map<String, Object> entry = new HashMap<>();
        entry.put("challenge_id", 1);
        entry.put("word_id", 6);
        FirebaseDatabase.getInstance("https://felchallenge.firebaseio.com").getReference("v1/words/53/" + day.get(Calendar.YEAR) + "/"
                + (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.DAY_OF_MONTH)).setValue(entry);
    }

    /** Today's word on the challenge server; a new learner's dashboard, with the course's alphabet (the game's keyboard), opens the game (open). */
    private static wpActivity openToday() throws Exception {
        wordOfTheDay();
        Learner learner = new Learner();
        com.norvotix.activities.MainActivity main = learner.dashboard();
        learner.alphabet(main);
        return open(main);
    }

    /** From the main screen: the you tab's first page, its challenge card, the rules dialog's start. Returns the game, its board shown. */
    public static wpActivity open(Activity main) throws Exception {
        Ui.tap(main.findViewById(R.id.dash_menu_you));
        ScreensTest.youTab(main, R.id.firstTabBlock);
        RecyclerView cards = main.findViewById(R.id.upsellList);
        Ui.tap(cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.headerLayout));
        Dialog rules = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 200 && (rules == null || rules.findViewById(R.id.secondaryButton) == null); i++) {
            Thread.sleep(100); // the challenge server answers on its own thread
            StartApp.settle();
            rules = ShadowDialog.getLatestDialog();
        }
        Ui.tap(rules.findViewById(R.id.secondaryButton));
        wpActivity game = (wpActivity) StartApp.follow(Robolectric.buildActivity(wpActivity.class, shadowOf(main).getNextStartedActivity()).setup());
        new jobs.content.CourseContentTest().await(() -> !(Learner.shown(game) instanceof app.download.DownloadFragment), 300); // the challenge's download
        StartApp.settle();
        return game;
    }

    /**
     * The game opened, a slip is deleted, a miss and then the word are typed on its keyboard, the learner thinking for
     * the given time before the word. Returns the game, showing its result.
     */
    public static wpActivity play(Activity main, long thinking) throws Exception {
        wpActivity game = open(main);
        View board = game.getSupportFragmentManager().findFragmentById(R.id.holderWp).getView();
        TextView first = ((ViewGroup) ((ViewGroup) board.findViewById(R.id.gridContainer)).getChildAt(0)).getChildAt(0).findViewById(R.id.letterText);
        Ui.tap(key(board.findViewById(R.id.keyboardContainer), "x")); // a slip, taken back by the delete key
        assertEquals("x", first.getText().toString().toLowerCase());
        Ui.tap(board.findViewById(R.id.deleteButton));
        assertEquals("", first.getText().toString());
        type(board, "pecho");
        AppUtils.timeOffset += thinking;
        type(board, "leche");
        return game;
    }

    private static void type(View board, String guess) {
        ViewGroup keyboard = board.findViewById(R.id.keyboardContainer);
        for (char c : guess.toCharArray()) Ui.tap(key(keyboard, String.valueOf(c)));
        Ui.tap(board.findViewById(R.id.enterButton));
    }

    /** The result page's line that shows the given text. */
    public static TextView line(Fragment result, String text) {
        ViewGroup page = (ViewGroup) result.getView();
        for (int i = 0; i < page.getChildCount(); i++) {
            if (((TextView) page.getChildAt(i)).getText().toString().equals(text)) return (TextView) page.getChildAt(i);
        }
        throw new AssertionError("no line " + text);
    }

    /** Job 16: the challenge, played from its card, is guessed in two tries; the result shows the word and tries, and shares an image of the marked grid. */
    @Test
    public void challengePlayedFromItsCardToResultAndSharedGrid() throws Exception {
        wordOfTheDay();
        Learner learner = new Learner();
        com.norvotix.activities.MainActivity main = learner.dashboard();
        learner.alphabet(main); // the challenge's keyboard is the course's alphabet, which its tab downloads
        wpActivity game = play(main, 0);
        Fragment result = game.getSupportFragmentManager().findFragmentById(R.id.holderWp);
        assertEquals(ChallengeResultFragment.class, result.getClass());
        line(result, "LECHE");
        line(result, "2/6");

        Ui.tap(line(result, context.getString(R.string.CHALLENGE_SHARE)));
        Intent send = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Bitmap image = BitmapFactory.decodeFile(new File(context.getCacheDir(), "images/fel_share_challenge.jpg").getPath());
        float dp = context.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(300 * dp), image.getWidth());
        // six rows of five tiles, 60 dp each, at the image's foot: the word's row in the guessed colour, an unused try's in the empty one
        int y = Math.round(image.getHeight() - 360 * dp);
        for (int c = 0; c < 5; c++) {
            assertColour(R.drawable.label_background_first, image.getPixel(Math.round((60 * c + 30) * dp), y + Math.round(90 * dp)));
            assertColour(R.drawable.label_background_default, image.getPixel(Math.round((60 * c + 30) * dp), y + Math.round(330 * dp)));
        }
    }

    /** A subscriber's 5-day streak on the device, not yet uploaded, stays when the sync downloads the cloud's 2-day one. */
    @Test
    public void deviceStreakStaysOverALowerOneDownloaded() throws Exception {
        Activity main = SubscriberEndOfGameTest.subscribe(context);
        String uid = com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser().getUid();
        int course = AppUtils.getStoredLanguageId(context);
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("userID", uid);
        row.put("courseID", course);
        row.put("inRow", 5);
        row.put("lastDay", AppUtils.getCurrentDayNumber());
        row.put("lastTries", "");
        app.database.ChallengeDatabase.getInstance(context).insertRow("progress", null, row);
        Map<String, Object> cloud = new HashMap<>();
        cloud.put("course_id", course);
        cloud.put("row", 2);
        cloud.put("last_change", com.google.firebase.Timestamp.now());
        com.google.firebase.firestore.FirebaseFirestore.getInstance().collection("app").document("c_v1").collection("u").document(uid).collection("daily_c").document(String.valueOf(course)).set(cloud);
        new app.sync.SyncController().startSync(main, course, 2, 4);
        StartApp.settle();
        assertEquals(5, new challenge.ChallengeManager().getTodayStats(context)[2]);
    }

    /** The game's close key asks without the new-game action and the don't-show row, and so still when the app's process is made again. */
    @Test
    public void closeDialogKeepsItsRowsWhenTheGameIsMadeAgain() throws Exception {
        wpActivity game = openToday();
        Ui.tap(game.findViewById(R.id.closeButton));
        assertEquals(View.GONE, closeDialog(game).findViewById(R.id.secondaryButton).getVisibility());
        Bundle saved = new Bundle();
        new Instrumentation().callActivityOnSaveInstanceState(game, saved);
        View again = closeDialog((wpActivity) StartApp.follow(Robolectric.buildActivity(wpActivity.class, game.getIntent()).setup(saved)));
        assertEquals(View.GONE, again.findViewById(R.id.secondaryButton).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.dontShowLayout).getVisibility());
    }

    private static View closeDialog(wpActivity game) {
        for (Fragment shown : game.getSupportFragmentManager().getFragments()) {
            if (shown instanceof challenge.ResultActionsDialog) return shown.getView();
        }
        throw new AssertionError("no close dialog");
    }

    private void assertColour(int tile, int pixel) {
        int want = ((GradientDrawable) context.getDrawable(tile)).getColor().getDefaultColor();
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(want) - Color.red(pixel)) + Math.abs(Color.green(want) - Color.green(pixel))
                + Math.abs(Color.blue(want) - Color.blue(pixel)) < 24); // a JPEG
    }

    private static View key(ViewGroup keyboard, String letter) {
        for (int r = 0; r < keyboard.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) keyboard.getChildAt(r);
            for (int k = 0; k < row.getChildCount(); k++) {
                TextView text = row.getChildAt(k).findViewById(R.id.letterText);
                if (text != null && text.getText().toString().equalsIgnoreCase(letter)) return row.getChildAt(k);
            }
        }
        throw new AssertionError("no key " + letter);
    }

    /** The word card that a finger holds open on the hint button keeps its rows when the app's process is made again while it shows. */
    @Test
    public void heldWordCardKeepsItsRowsWhenTheGameIsMadeAgain() throws Exception {
        wpActivity game = openToday();
        View board = game.getSupportFragmentManager().findFragmentById(R.id.holderWp).getView();
        type(board, "pecho");
        type(board, "pecho"); // two rows played: the hint button shows
        android.graphics.Rect at = new android.graphics.Rect();
        board.findViewById(R.id.hintButton).getGlobalVisibleRect(at);
        long t = android.os.SystemClock.uptimeMillis(); // the finger goes down and stays
        Ui.window(board, at.exactCenterX(), at.exactCenterY()).dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, at.exactCenterX(), at.exactCenterY(), 0));
        StartApp.settle();
        int rows = wordCardRows(game);
        assertTrue(rows > 0);
        Bundle saved = new Bundle();
        new Instrumentation().callActivityOnSaveInstanceState(game, saved);
        assertEquals(rows, wordCardRows((wpActivity) StartApp.follow(Robolectric.buildActivity(wpActivity.class, game.getIntent()).setup(saved))));
    }

    private static int wordCardRows(wpActivity game) {
        for (Fragment shown : game.getSupportFragmentManager().findFragmentById(R.id.holderWp).getChildFragmentManager().getFragments()) {
            if (shown instanceof challenge.TopicInfoDialog) return ((ViewGroup) shown.getView().findViewById(R.id.rowsContainer)).getChildCount();
        }
        throw new AssertionError("no word card");
    }
}
