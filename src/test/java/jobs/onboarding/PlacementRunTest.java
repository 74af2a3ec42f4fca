package jobs.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import achievements.PlacementTest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import app.endgame2.ChooseWordsGameFragment;
import app.progress.CourseRepository;
import app.resources.ViewIds;
import com.norvotix.activities.baseGames.wpActivity;
import java.util.List;
import jobs.shell.Ui;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import start.StartApp;

/** Job 2, the placement test: the game that the onboarding's placement page starts, and the level its stages give. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PlacementRunTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static PlacementTest.Question question(List<PlacementTest.Question> pool, int id) {
        for (PlacementTest.Question q : pool) if (q.getWordId() == id) return q;
        throw new AssertionError("no question " + id);
    }

    /** The id that the placement test asks next for app 2 (words) or 3 (phrases), answered right (1) or wrong (0). */
    private int ask(int app, int right) {
        int id = ((int[]) PlacementTest.getInstance(context).pickNextWord(app).get(0))[1];
        PlacementTest.getInstance(context).markAnswer(app, id, right);
        return id;
    }

    /** GameLaunchFragment's start: a choice answered wrong before the right one counts as a failed placement answer. */
    @Test
    public void wrongChoiceInThePlacementGameIsRecordedAsFailed() throws Exception {
        jobs.games.CourseContent.install(context);
        new CourseRepository(context).selectCourse(53);
        PlacementTest.getInstance(context).reset(context);
        Intent intent = new Intent(context, wpActivity.class).putExtra("reviewAppID", 2).putExtra("gameTypeFlag", 11).putExtra("TopicID", 666);
        wpActivity activity = Robolectric.buildActivity(wpActivity.class, intent).setup().get();
        StartApp.settle();
        // stage 1 opens with game 208 (choose words) on a word of level 1
        ChooseWordsGameFragment game = (ChooseWordsGameFragment) activity.getSupportFragmentManager().findFragmentById(ViewIds.holderWp);
        int word = game.currentPair.getProgressID();
        assertEquals(1, question(PlacementTest.wordItems, word).difficulty);
        View first = game.getView().findViewById(ViewIds.words_choose_word_LLAnswer1), second = game.getView().findViewById(ViewIds.words_choose_word_LLAnswer2);
        Ui.press(game.randomIndex == 0 ? second : first);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(999, question(PlacementTest.wordItems, word).getStatus());
        assertEquals(0, game.answerGame);
        // the right choice ends the round; the next game's turn (delayed) is not awaited here
        Ui.press(game.randomIndex == 0 ? first : second);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, question(PlacementTest.wordItems, word).getStatus());
        assertEquals(1, question(PlacementTest.wordItems, word).getStage());
    }

    /** The placement data's levels: a clean stage raises the level, one failed answer keeps it, a stage with nothing passed (a word failed twice) lowers it; seven stages end the test. */
    @Test
    public void stagesRaiseKeepOrLowerTheLevel() {
        PlacementTest test = PlacementTest.getInstance(context);
        test.reset(context);
        assertEquals(54, PlacementTest.wordItems.size());
        assertEquals(27, PlacementTest.soundItems.size());
        // stage 1: all right
        assertEquals(1, question(PlacementTest.wordItems, ask(2, 1)).difficulty);
        ask(2, 1);
        assertEquals(1, question(PlacementTest.soundItems, ask(3, 1)).difficulty);
        assertTrue(test.advance());
        assertTrue(test.advance());
        assertTrue(test.advance());
        assertEquals(2, test.getDifficulty());
        // stage 2: words right, the phrase wrong
        assertEquals(2, question(PlacementTest.wordItems, ask(2, 1)).difficulty);
        ask(2, 1);
        int phrase = ask(3, 0);
        assertEquals(0, question(PlacementTest.soundItems, phrase).getStatus());
        for (int i = 0; i < 3; i++) assertTrue(test.advance());
        assertEquals(2, test.getDifficulty());
        // stage 3: nothing passed, its one word failed in two games
        test.markAnswer(2, ask(2, 0), 0);
        for (int i = 0; i < 3; i++) assertTrue(test.advance());
        assertEquals(1, test.getDifficulty());
        assertEquals(4, PlacementTest.stage);
        assertEquals(429, test.getProgress());
        // stages 4 to 7 without answers leave the level; the seventh ends the test
        for (int i = 0; i < 11; i++) assertTrue(test.advance());
        assertFalse(test.advance());
        assertEquals(1, test.getDifficulty());
    }
}
