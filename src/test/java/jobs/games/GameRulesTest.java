/*
 * Checks the answer rules of the vocabulary games by calling the fragments' and the match board's
 * checks directly, with no lesson screens running. Only the translation test installs course 53's
 * content, which starts the local servers and fetches the databases; the other tests build their
 * words and cards inline. The refill test runs on its own thread and waits a bounded time, so a
 * refill that never ends fails an assertion instead of stalling the run.
 */
package jobs.games;

import static org.junit.Assert.assertEquals;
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
import java.util.Collections;
import java.util.List;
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
        // With appId 2 the bare word passes despite its capital and trailing mark, and so does the
        // word with its prefix "la ", but an extra letter or empty input fails.
        assertTrue(game.isAnswerCorrect("Manzana!"));
        assertTrue(game.isAnswerCorrect("la manzana"));
        assertFalse(game.isAnswerCorrect("manzanas"));
        assertFalse(game.isAnswerCorrect(""));
        // With appId 3 and a two-word phrase, one changed letter ("diaz") still passes, while a
        // second change ("buenas") fails.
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
        // A word compared with itself matches, while words 1 and 2 of the installed course differ
        // in translation.
        assertTrue(game.isSameTranslation(c, 1, 1));
        assertFalse(game.isSameTranslation(c, 1, 2));
    }

    @Test
    public void matchWordsPairsByTitlesAndUsesEachPairOnce() {
        SlotBoard board = new SlotBoard(RuntimeEnvironment.getApplication());
        // Cards 2 and 3 share the title "dog", which the last assertions rely on.
        ArrayList cards = new ArrayList<>(Arrays.asList(new DragDropItem(1, "gato", "cat", false, 0),
                new DragDropItem(2, "perro", "dog", false, 0), new DragDropItem(3, "can", "dog", false, 0)));
        board.initBoard(cards);
        assertTrue(board.isPairMatch(cards, 1, 1, true));
        // The same pair asked again fails, because a matched pair is used once.
        assertFalse(board.isPairMatch(cards, 1, 1, true));
        assertFalse(board.isPairMatch(cards, 1, 2, true));
        // Ids 3 and 2 match only because both carry "dog", so matching goes by titles, not ids; an
        // unknown id such as 9 fails.
        assertTrue(board.isPairMatch(cards, 3, 2, true));
        assertFalse(board.isPairMatch(cards, 9, 2, true));
    }

    /**
     * Match words refills a matched pair's slots while the one bottom card left shows its partner on top, so no bottom card
     * can be paired from the top deck: the refill still ends (either row may be filled first) and deals a card to each slot.
     */
    @Test
    public void matchWordsRefillEndsWhenNoBottomCardCanBePairedFromTheDeck() throws Exception {
        SlotBoard board = new SlotBoard(RuntimeEnvironment.getApplication());
        ArrayList cards = new ArrayList();
        for (int id = 1; id <= 10; id++) cards.add(new DragDropItem(id, "w" + id, "t" + id, false, 0));
        List<String> dealt = Collections.synchronizedList(new ArrayList<>());
        Thread refills = new Thread(() -> {
            for (int round = 0; round < 20; round++) {
                // Fresh slot lists each round, since the assertion reads them back after
                // buildMoves: slot 0 is empty in both rows, and the only bottom card, 2, already
                // shows on top.
                ArrayList topSlots = new ArrayList<>(Arrays.asList(-1, 2, 3, 4)), bottomSlots = new ArrayList<>(Arrays.asList(-1, 2, -1, -1));
                ArrayList moves = board.buildMoves(0, 0, cards, new ArrayList<>(Arrays.asList(5, 6, 7, 8, 9, 10)), new ArrayList<>(Arrays.asList(5, 6, 7, 8, 9, 10)),
                        topSlots, bottomSlots, new ArrayList<>(Arrays.asList(1, 2, 3, 4)), new ArrayList<>(Arrays.asList(1, 2)));
                dealt.add(moves.size() + " " + ((int) topSlots.get(0) != -1) + " " + ((int) bottomSlots.get(0) != -1));
            }
        });
        refills.setDaemon(true); // a refill that never ends is left behind
        refills.start();
        refills.join(10000);
        // If the join timed out, fewer than 20 rounds are recorded and this comparison fails; the
        // copy takes a snapshot of the shared list.
        assertEquals(Collections.nCopies(20, "2 true true"), new ArrayList<>(dealt));
    }
}
