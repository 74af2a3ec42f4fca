package jobs.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.database.UserDataDbHelper;
import app.endgame2.EndGameFragment;
import app.endgame2.MatchWordsFragment;
import app.fragment.LevelFragment;
import app.game.ChooseArticleFragment;
import app.game.ListenWriteFragment;
import app.game.TrueOrFalseArticleFragment;
import app.resources.ViewIds;
import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.R;
import com.norvotix.activities.baseGames.wpActivity;
import java.time.Duration;
import jobs.games.Learner;
import jobs.games.VocabularyGamesTest;
import jobs.lessons.SubscriberEndOfGameTest;
import jobs.shell.Ui;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowChoreographer;
import start.StartApp;

/** Job 8, the review of words: a page of the tools tab, which only a subscriber reaches. A class of its own, since the app keeps subscription state in statics. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReviewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Learner learner = new Learner();

    @After
    public void signOut() {
        ShadowChoreographer.setPaused(false);
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * A subscriber has seen the words of the lesson Food / Fruit; the tools tab's review dates list them under their topic, whose
     * check and start open their review (gameTypeFlag 9). Its games play to the results, and the words are learnt: their first
     * repetition is set.
     */
    @Test
    public void reviewDatesPlaysToItsEndAndMovesTheWordsProgress() throws Exception {
        Activity main = subscriber();
        learner.tab(main, 2);
        learner.open(main, "Food");
        wpActivity lesson = (wpActivity) learner.lesson(main, "Fruit");
        learner.present(lesson);
        learner.toChoice(lesson);
        lesson.onBackPressed(); // the device's back key on the game choice
        StartApp.settle();
        assertTrue(lesson.isFinishing());
        assertEquals(0, learnt());

        Ui.scrollBackUp(main.getWindow().getDecorView()); // the bottom tabs hide while the dashboard is scrolled down
        View dates = dates(main);
        learner.await(() -> ((TextView) dates.findViewById(R.id.subtopic_count)).getText().toString().endsWith(": 4"), 150);
        assertTrue(((TextView) dates.findViewById(R.id.subtopic_count)).getText().toString().endsWith(": 4"));
        Ui.reveal(dates.findViewById(R.id.touch_area));
        Ui.tap(dates.findViewById(R.id.touch_area));
        learner.await(() -> false, 4);
        View page = null;
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) if (f instanceof LevelFragment) page = f.getView();
        RecyclerView topics = page.findViewById(R.id.topicsList);
        learner.await(() -> topics.getChildCount() > 0, 150);
        Ui.tap(topics.getChildAt(0).findViewById(R.id.topicCheckLayout));
        learner.await(() -> false, 2);
        Object before = shadowOf(main).peekNextStartedActivityForResult(); // the latest started (an earlier lesson's stays listed)
        Ui.tap(page.findViewById(R.id.startButton)); // the review's words are fetched by a task before it starts
        learner.await(() -> shadowOf(main).peekNextStartedActivityForResult() != before, 150);
        wpActivity review = (wpActivity) StartApp.openStarted(main);
        learner.await(() -> false, 4);
        for (int i = 0; i < 60 && !(Learner.shown(review) instanceof EndGameFragment); i++) {
            Fragment game = Learner.shown(review);
            answer(game);
            learner.await(() -> Learner.shown(review) != game, 20);
        }
        assertTrue(String.valueOf(Learner.shown(review)), Learner.shown(review) instanceof EndGameFragment);
        learner.await(() -> learnt() == 4, 150); // the game's end saves its answers on a task thread
        assertEquals(4, learnt());
    }

    /** A subscriber's review dates: its page's options button opens the review's info page, the server's page of the dates. */
    @Test
    public void reviewDatesInfoPageLoads() throws Exception {
        String url = infoPage("subtopic_4");
        assertTrue(url, url.endsWith("content-storage.example/info/16/review/learning_now.html"));
    }

    /** The review's mistakes, the row below the dates: their page's options button opens the server's page of the mistakes. */
    @Test
    public void reviewMistakesInfoPageLoads() throws Exception {
        String url = infoPage("subtopic_5");
        assertTrue(url, url.endsWith("content-storage.example/info/16/review/mistakes.html"));
    }

    /** The page that a subscriber's review row (tagged row, beside the dates) shows in the info page its options button opens. */
    private String infoPage(String row) throws Exception {
        Activity main = subscriber();
        View subtopic = ((View) dates(main).getParent()).findViewWithTag(row);
        Ui.reveal(subtopic.findViewById(R.id.touch_area));
        Ui.tap(subtopic.findViewById(R.id.touch_area));
        learner.await(() -> false, 4);
        Ui.tap(main.findViewById(R.id.optionsButton));
        learner.await(() -> false, 4);
        return shadowOf((android.webkit.WebView) main.findViewById(R.id.topicPage)).getLastLoadedUrl();
    }

    /** The learner leaves after onboarding and signs in with a subscription on a later start, on Wi-Fi with the course's content. */
    private Activity subscriber() throws Exception {
        learner.dashboard().finish();
        StartApp.settle();
        SubscriberEndOfGameTest.subscribe(context);
        Activity main = StartApp.launch();
        Ui.tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.resetSkillsButton)); // the level warning of the first start
        learner.wifi();
        learner.content();
        return main;
    }

    /** The review dates row, shown by taps on the tools tab and on the review's vocabulary topic. */
    private View dates(Activity main) throws Exception {
        Ui.tap(main.findViewById(R.id.dash_menu_tools));
        // The review page inflates its topic rows on a thread of its own, counts their words with a loader task and loads each list with one.
        learner.await(() -> main.getWindow().getDecorView().findViewWithTag("review_topic_" + context.getString(R.string.review_main_vocabulary)) != null, 150);
        View topic = main.getWindow().getDecorView().findViewWithTag("review_topic_" + context.getString(R.string.review_main_vocabulary));
        while (topic.findViewById(R.id.touch_area) == null) topic = (View) topic.getParent();
        Ui.reveal(topic.findViewById(R.id.touch_area));
        Ui.tap(topic.findViewById(R.id.touch_area));
        return topic.findViewWithTag("subtopic_4");
    }

    /** The words of Food / Fruit (1 to 4) whose first repetition is set. */
    private int learnt() {
        try (Cursor c = UserDataDbHelper.getUserInstance(context).database.rawQuery(
                "Select count(*) from progressWords where languageID = 53 and p_WP_ID in (1, 2, 3, 4) and activityCycle = 1", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** The right answer of the words game on screen. */
    private static void answer(Fragment game) {
        View root = game.getView();
        if (game instanceof ChooseArticleFragment) {
            ChooseArticleFragment choose = (ChooseArticleFragment) game;
            for (int i = 0; i < choose.wordFlow.getChildCount(); i++) {
                TextView text = choose.wordFlow.getChildAt(i).findViewById(ViewIds.wordText);
                if (text != null && text.getText().toString().trim().equals(choose.currentPair.getLearnPrefix().trim())) Ui.press(choose.wordFlow.getChildAt(i));
            }
            // The picked article flies into its place before the answer is counted.
            for (int i = 0; i < 40 && !choose.isPhraseDone; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        } else if (game instanceof TrueOrFalseArticleFragment) {
            Ui.press(root.findViewById(((TrueOrFalseArticleFragment) game).trueAnswer ? ViewIds.trueButton : ViewIds.falseButton));
        } else if (game instanceof ListenWriteFragment) {
            ListenWriteFragment write = (ListenWriteFragment) game;
            for (int i = 0; i < 30 && write.resumePending; i++) VocabularyGamesTest.pickTile(write, true);
        } else if (game instanceof MatchWordsFragment) {
            MatchWordsFragment match = (MatchWordsFragment) game;
            for (int top = 0; top < match.topInUse.size(); top++) {
                int word = match.topInUse.get(top), bottom = 0;
                if (word == -1) continue;
                while (match.bottomInUse.get(bottom) != word) bottom++;
                Ui.press(match.findTopTile(match.boardLayout, top));
                Ui.press(match.findBottomTile(match.boardLayout, bottom));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            }
        } else {
            VocabularyGamesTest.answer(game, true);
        }
        StartApp.settle();
    }
}
