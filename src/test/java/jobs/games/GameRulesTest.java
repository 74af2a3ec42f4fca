package jobs.games;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.endgame2.SlotBoard;
import app.endgame2.WordPracticeFragment;
import app.game.WriteWordFragment;
import app.games.model.DragDropItem;
import app.model3.WordDescription;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/** Job 6: the answer checks of the vocabulary games, on course 53's words where the rule reads them. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class GameRulesTest {
    @Test
    public void wordPracticeAcceptsTheWordWithItsArticleAndPhrasesWithSmallSlips() {
        WordPracticeFragment game = new WordPracticeFragment();
        game.description = new WordDescription();
        game.description.LearnWord = "manzana";
        game.description.LearnPrefix = "la ";
        game.description.LearnSuffix = "";
        game.appId = 2;
        assertTrue(game.isAnswerCorrect("Manzana!"));
        assertTrue(game.isAnswerCorrect("la manzana"));
        assertFalse(game.isAnswerCorrect("manzanas"));
        assertFalse(game.isAnswerCorrect(""));
        game.appId = 3;
        game.description.LearnWord = "buenos dias";
        assertTrue(game.isAnswerCorrect("buenos diaz"));
        assertFalse(game.isAnswerCorrect("buenas diaz"));
    }

    @Test
    public void sameTranslationComparesTheCourseTranslations() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        CourseContent.install(c);
        WriteWordFragment game = new WriteWordFragment();
        game.appId = 2;
        game.stageId = 53;
        assertTrue(game.isSameTranslation(c, 1, 1));
        assertFalse(game.isSameTranslation(c, 1, 2));
    }

    @Test
    public void matchWordsPairsByTitlesAndUsesEachPairOnce() {
        SlotBoard board = new SlotBoard(RuntimeEnvironment.getApplication());
        ArrayList cards = new ArrayList<>(Arrays.asList(new DragDropItem(1, "gato", "cat", false, 0),
                new DragDropItem(2, "perro", "dog", false, 0), new DragDropItem(3, "can", "dog", false, 0)));
        board.initBoard(cards);
        assertTrue(board.isPairMatch(cards, 1, 1, true));
        assertFalse(board.isPairMatch(cards, 1, 1, true));
        assertFalse(board.isPairMatch(cards, 1, 2, true));
        assertTrue(board.isPairMatch(cards, 3, 2, true));
        assertFalse(board.isPairMatch(cards, 9, 2, true));
    }
}
