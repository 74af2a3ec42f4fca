package jobs.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import app.dialog2.Card;
import app.dialog2.FindPairsFragment;
import app.endgame2.ChooseWordsGameFragment;
import app.endgame2.ListenAndChooseFragment;
import app.endgame2.MatchWordsFragment;
import app.endgame2.VocabularyFragmentBase;
import app.game.ChooseArticleFragment;
import app.game.FindImageFragment;
import app.game.ListenWriteFragment;
import app.game.WriteArticleFragment;
import app.game.WriteWordFragment;
import androidx.recyclerview.widget.RecyclerView;
import java.util.List;
import app.game.TrueOrFalseArticleFragment;
import app.model3.LessonRecord;
import app.model3.LabeledValue;
import app.progress.EarningsStore;
import app.progress.HintsRepository;
import app.progress.ProgressSyncTask;
import app.progress.StudyTimeTracker;
import app.quiz.OptionGenerator;
import com.norvotix.utils.AppUtils;
import app.resources.ViewIds;
import jobs.shell.Ui;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import start.StartApp;

/** Job 6: the vocabulary games of a dashboard lesson (course 53, topic Food, subtopic Fruit), played to their end. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VocabularyGamesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Learner learner = new Learner();

    /** A new learner's words lesson Food / Fruit from the dashboard: its download, then its presentation (201). */
    private wpActivity lesson() throws Exception {
        MainActivity main = learner.dashboard();
        learner.tab(main, 2);
        learner.topic(main, "Food", "Fruit");
        return (wpActivity) learner.lesson(main, "Fruit");
    }

    /** The lesson's presentation paged through: its end screens lead to the game choice. */
    private wpActivity presented() throws Exception {
        wpActivity activity = lesson();
        learner.present(activity);
        return activity;
    }

    private static Fragment screen(wpActivity activity) {
        return Learner.shown(activity);
    }

    /** A finger tap on the view, through its window; the looper is not moved. */
    public static void tap(View view) {
        Ui.press(view);
    }

    private static View withTag(View view, Object tag, boolean match) {
        if (view.getId() != View.NO_ID && view.getClass().getSimpleName().equals("ImageViewer")
                && tag.equals(view.getTag()) == match) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withTag(((ViewGroup) view).getChildAt(i), tag, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the right (or a wrong) choice of the choose-words, listen-and-choose or find-image game on screen, or, in write word or write article, spells the word or its article (or picks a wrong letter). */
    public static void answer(Fragment game, boolean right) {
        View root = game.getView();
        if (game instanceof FindImageFragment) tap(withTag(root, "test_correct_choose", right));
        else if (game instanceof ChooseWordsGameFragment) tap(root.findViewById((((ChooseWordsGameFragment) game).randomIndex == 0) == right ? ViewIds.words_choose_word_LLAnswer1 : ViewIds.words_choose_word_LLAnswer2));
        else if (game instanceof WriteWordFragment || game instanceof WriteArticleFragment) {
            if (right) spell(game);
            else pickLetter(game, false);
        } else {
            ListenAndChooseFragment listen = (ListenAndChooseFragment) game;
            int shown = listen.recyclerView.getChildCount(), pick = 0;
            while (listen.choiceItems.get(pick).getProgressId() != listen.currentPair.getProgressID()) pick++;
            tap(listen.recyclerView.getChildAt(right ? pick : (pick + 1) % shown));
        }
    }

    private static ArrayList<Integer> answers(wpActivity activity) {
        ArrayList<Integer> out = new ArrayList<>();
        for (Object r : Learner.session(activity)) out.add(((LessonRecord) r).getWrongCount() * 10 + ((LessonRecord) r).getStatus());
        return out;
    }

    /**
     * Job 6 from the start: the lesson's words arrive with its download; the presentation (201) shows each word in the course
     * language over its translation, records each as seen without points, and its end screens lead to the game choice, which
     * offers the games that the app opens.
     */
    @Test
    public void lessonFromTheDashboardShowsItsWordsThenTheGameChoice() throws Exception {
        wpActivity activity = lesson();
        assertTrue(screen(activity) instanceof VocabularyFragmentBase);
        View page = activity.findViewById(ViewIds.wordText);
        assertEquals("manzana", ((TextView) page).getText().toString());
        assertEquals("apple", ((TextView) ((View) page.getParent()).findViewById(ViewIds.translationText)).getText().toString());
        for (int i = 0; i < 8 && answers(activity).size() < 4; i++) Learner.tap(activity.findViewById(ViewIds.next_page_button));
        assertEquals(Arrays.asList(11, 21, 31, 41), answers(activity));
        assertEquals(0, activity.getLocalFlowers());
        // The download opened the lesson's first game with all its words; the lesson's next games show them one by one.
        learner.present(activity);
        assertEndScreen(activity);
        List<Integer> offered = new ArrayList<>();
        for (app.model3.ProgressData card : learner.toChoice(activity).items) if (card.getScore() == 1) offered.add(card.getItemId());
        assertEquals(Arrays.asList(201, 202, 208, 209, 212, 213, 214, 217, 218, 219), offered);
    }

    /** Find image, chosen on the game choice: a right pick is counted right; a wrong pick before the right one scores the word as wrong. */
    /** A game whose hint was not seen yet points a hand at the right picture: the hand shows. */
    @Test
    public void unseenHintShowsItsHand() throws Exception {
        wpActivity activity = presented();
        learner.choose(activity, 212);
        ViewGroup content = activity.findViewById(android.R.id.content);
        learner.await(() -> content.findViewWithTag("hand_parent_view") != null, 60);
        assertTrue(content.findViewWithTag("hand_parent_view").isShown());
    }

    @Test
    public void findImageCountsRightAndWrongAnswers() throws Exception {
        wpActivity activity = presented();
        for (int game = 0; game < 2; game++) {
            learner.choose(activity, 212);
            FindImageFragment find = (FindImageFragment) screen(activity);
            int[] before = Learner.counters(activity);
            if (game == 1) {
                answer(find, false);
                assertEquals(0, find.answerState);
            }
            answer(find, true);
            assertScored(activity, 212, find.currentPair.getProgressID(), game == 0, before);
            StartApp.settle();
            assertEndScreen(activity);
        }
    }

    /** Scoring of an answer: a right one earns 10 flowers and a bee, a wrong one costs 5 flowers (never below 0); in the vocabulary circle a word earns once a session and its other answers are recorded once, without points. */
    @Test
    public void answersAreScoredByTheGameRules() throws Exception {
        wpActivity activity = lesson();
        activity.resetCounters();
        activity.gameResultSession.clear();
        activity.onAnswerResult(2, 0, 212, 2, 1, "la manzana", 1);
        activity.onAnswerResult(2, 0, 212, 2, 2, "el plátano", 1);
        assertEquals(20, activity.getLocalFlowers());
        assertEquals(2, activity.getLocalBees());
        activity.onAnswerResult(2, 0, 212, 2, 3, "la naranja", 0);
        assertEquals(15, activity.getLocalFlowers());
        assertEquals(2, activity.getLocalBees());
        activity.resetCounters();
        activity.onAnswerResult(2, 0, 212, 2, 3, "la naranja", 0);
        assertEquals(0, activity.getLocalFlowers());
        assertEquals(Arrays.asList(11, 21, 30), answers(activity));

        activity.gameResultSession.clear();
        activity.onAnswerResult(2, -2, 201, 201, 4, "la uva", 1);
        activity.onAnswerResult(2, -2, 201, 201, 4, "la uva", 1);
        assertEquals(10, activity.getLocalFlowers());
        activity.onAnswerResult(2, 0, 201, 201, 5, "el agua", 1);
        activity.onAnswerResult(2, 0, 201, 201, 5, "el agua", 2);
        activity.onAnswerResult(2, 0, 201, 201, 5, "el agua", 0);
        assertEquals(10, activity.getLocalFlowers());
        assertEquals(Arrays.asList(41, 51), answers(activity));
    }

    /** The wrong options of a word: other words of its subtopic in the lesson's levels, as many as asked. */
    @Test
    public void distractorsAreOtherWordsOfTheLesson() throws Exception {
        learner.dashboard();
        String levels = AppUtils.getDescriptorText(context, 2);
        ArrayList options = new OptionGenerator(context, 2, 80, 53).buildDistractors(2, 1, 1, 8, levels, 1, 1, 2, 3);
        assertEquals(3, options.size());
        for (Object option : options) {
            int word = ((LabeledValue) option).getIndex();
            assertTrue(String.valueOf(word), Arrays.asList(2, 3, 4, 9, 10).contains(word));
        }
        assertEquals(1, new OptionGenerator(context, 2, 80, 53).buildDistractors(2, 1, 1, 8, levels, 1, 1, 2, 1).size());
    }

    /** The game made way for an end screen: the results, or the streak, goal or level screens that the day's first games show before them. */
    private static void assertEndScreen(wpActivity activity) {
        String name = screen(activity).getClass().getSimpleName();
        assertTrue(name, name.startsWith("EndGame"));
    }

    /**
     * The answer just given is counted by the game's rules: right at the first try, it is recorded with the game's id, the
     * word and 1, and earns 10 flowers and a bee; after a mistake it costs 5 flowers (never below 0). (A word already
     * recorded for the game in this session is not recorded again, so the record is checked for the first game only.)
     */
    private static void assertScored(wpActivity activity, int gameId, int wordId, boolean first, int[] before) {
        if (first) {
            LessonRecord answer = (LessonRecord) Learner.session(activity).get(Learner.session(activity).size() - 1);
            assertEquals(gameId, answer.getTotalCount());
            assertEquals(wordId, answer.getWrongCount());
            assertEquals(1, answer.getStatus());
        }
        assertEquals(first ? before[0] + 10 : Math.max(0, before[0] - 5), Learner.counters(activity)[0]);
        assertEquals(first ? before[1] + 1 : before[1], Learner.counters(activity)[1]);
    }

    /** Listen and choose: the word is heard and its picture chosen, right at once, then after a wrong choice. */
    @Test
    public void listenAndChooseCountsRightAndWrongAnswers() throws Exception {
        wpActivity activity = presented();
        for (int game = 0; game < 2; game++) {
            learner.choose(activity, 214);
            ListenAndChooseFragment listen = (ListenAndChooseFragment) screen(activity);
            int[] before = Learner.counters(activity);
            if (game == 1) {
                answer(listen, false);
                assertEquals(0, listen.answerGame);
            }
            answer(listen, true);
            assertScored(activity, 214, listen.currentPair.getProgressID(), game == 0, before);
            StartApp.settle();
            assertEndScreen(activity);
        }
    }

    /** True or false article: the word is shown with a right or a wrong article; judged right at once, then after a wrong verdict. */
    @Test
    public void trueOrFalseArticleCountsRightAndWrongAnswers() throws Exception {
        wpActivity activity = presented();
        for (int game = 0; game < 2; game++) {
            learner.choose(activity, 213);
            TrueOrFalseArticleFragment verdict = (TrueOrFalseArticleFragment) screen(activity);
            int[] before = Learner.counters(activity);
            View yes = verdict.getView().findViewById(ViewIds.trueButton), no = verdict.getView().findViewById(ViewIds.falseButton);
            if (game == 1) {
                tap(verdict.trueAnswer ? no : yes);
                assertEquals(0, verdict.answerState);
            }
            tap(verdict.trueAnswer ? yes : no);
            assertScored(activity, 213, verdict.currentPair.getProgressID(), game == 0, before);
            StartApp.settle();
            assertEndScreen(activity);
        }
    }

    /** Choose article: the article is picked for the word's picture, right at once, then after a wrong pick. */
    @Test
    public void chooseArticleCountsRightAndWrongAnswers() throws Exception {
        wpActivity activity = presented();
        for (int game = 0; game < 2; game++) {
            learner.choose(activity, 217);
            ChooseArticleFragment choose = (ChooseArticleFragment) screen(activity);
            int[] before = Learner.counters(activity);
            View right = null, wrong = null;
            for (int i = 0; i < choose.wordFlow.getChildCount(); i++) {
                View option = choose.wordFlow.getChildAt(i);
                TextView text = option.findViewById(ViewIds.wordText);
                if (text == null) continue;
                if (text.getText().toString().trim().equals(choose.currentPair.getLearnPrefix().trim())) right = option;
                else wrong = option;
            }
            if (game == 1) {
                tap(wrong);
                assertEquals(0, choose.answerMode);
            }
            tap(right);
            // The picked article flies into its place before the answer is counted.
            for (int i = 0; i < 40 && !choose.isPhraseDone; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            assertScored(activity, 217, choose.currentPair.getProgressID(), game == 0, before);
            StartApp.settle();
            assertEndScreen(activity);
        }
    }

    /** Choose words: the word's translation is chosen from two, right at once, then after the wrong one. */
    @Test
    public void chooseWordsCountsRightAndWrongAnswers() throws Exception {
        wpActivity activity = presented();
        for (int game = 0; game < 2; game++) {
            learner.choose(activity, 208);
            ChooseWordsGameFragment choose = (ChooseWordsGameFragment) screen(activity);
            int[] before = Learner.counters(activity);
            if (game == 1) {
                answer(choose, false);
                assertEquals(0, choose.answerGame);
            }
            answer(choose, true);
            assertScored(activity, 208, choose.currentPair.getProgressID(), game == 0, before);
            StartApp.settle();
            assertEndScreen(activity);
        }
    }

    /** Listen and write with the keyboard setting at tiles (the default): the heard word's letters are picked from tiles (no text field); one wrong letter is forgiven, a second one scores the word as wrong. */
    @Test
    public void listenAndWriteForgivesOneWrongLetter() throws Exception {
        wpActivity activity = presented();
        for (int game = 0; game < 2; game++) {
            learner.choose(activity, 219);
            ListenWriteFragment write = (ListenWriteFragment) screen(activity);
            assertEquals(null, write.getView().findViewById(app.resources.R.id.et_add_word_letter));
            int[] before = Learner.counters(activity);
            for (int wrong = 0; wrong <= game; wrong++) pickTile(write, false);
            for (int i = 0; i < 30 && write.resumePending; i++) pickTile(write, true);
            assertScored(activity, 219, write.currentPair.getProgressID(), game == 0, before);
            StartApp.settle();
            assertEndScreen(activity);
        }
    }

    /** Listen and write (219): a letter tile pressed soon after another keeps its bubble on screen while the finger rests on it, after the first tile's bubble has gone. */
    @Test
    public void listenAndWriteKeepsTheBubbleOfALetterPressedSoonAfterAnother() throws Exception {
        wpActivity activity = presented();
        learner.choose(activity, 219);
        ListenWriteFragment write = (ListenWriteFragment) screen(activity);
        ViewGroup overlay = write.getView().findViewById(app.resources.R.id.rl_overlay);
        pickTile(write, false);
        char next = write.wordChars[write.startEnd[0] + write.writeIndex + 1];
        int other = write.letterChoices.size() - 1;
        while (Character.toLowerCase(write.letterChoices.get(other)) == Character.toLowerCase(next)) other--;
        View tile = write.lettersRecycler.findViewHolderForAdapterPosition(other).itemView.findViewById(ViewIds.char_cell_container);
        Ui.touch(tile, -1, -1, 600); // the finger rests past the first bubble's clean-up
        assertEquals(1, overlay.getChildCount());
    }

    /** Listen and write with the keyboard setting at typing: a right letter typed and taken back with the delete key, then the word typed on, letter by letter, fills the word and scores it right at once. */
    @Test
    public void listenAndWriteTakesTheLettersTypedAfterADelete() throws Exception {
        wpActivity activity = presented();
        AppPreferences.getSettingsForCurrentCourse(context).setKeyboard(context, 1);
        learner.choose(activity, 219);
        ListenWriteFragment write = (ListenWriteFragment) screen(activity);
        EditText field = write.getView().findViewById(app.resources.R.id.et_add_word_letter);
        android.view.inputmethod.InputConnection keyboard = field.onCreateInputConnection(new android.view.inputmethod.EditorInfo());
        int[] before = Learner.counters(activity);
        int start = write.writeIndex;
        keyboard.commitText(String.valueOf(write.wordChars[write.startEnd[0] + write.writeIndex + 1]), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(start + 1, write.writeIndex);
        keyboard.deleteSurroundingText(1, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("", field.getText().toString());
        keyboard.commitText(String.valueOf(write.wordChars[write.startEnd[0] + write.writeIndex + 1]), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(start + 2, write.writeIndex);
        for (int i = 0; i < 30 && write.resumePending; i++) {
            keyboard.commitText(String.valueOf(write.wordChars[write.startEnd[0] + write.writeIndex + 1]), 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
        assertScored(activity, 219, write.currentPair.getProgressID(), true, before);
        StartApp.settle();
        assertEndScreen(activity);
    }

    /** A finger on the tile of the letter that the word needs next (or of another one), once the grid shows its twelve tiles. */
    public static void pickTile(ListenWriteFragment write, boolean right) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // frames lay out the grid
        assertEquals(12, write.lettersRecycler.getChildCount());
        char next = write.wordChars[write.startEnd[0] + write.writeIndex + 1];
        int i = 0;
        while ((Character.toLowerCase(write.letterChoices.get(i)) == Character.toLowerCase(next)) != right) i++;
        jobs.shell.Ui.press(write.lettersRecycler.findViewHolderForAdapterPosition(i).itemView.findViewById(ViewIds.char_cell_container));
    }

    /** Match words (209): the lesson's words are paired with their translations on a board; a wrong pair scores its word as wrong, each right pair earns, to the end. */
    @Test
    public void matchWordsCountsWrongAndRightPairs() throws Exception {
        wpActivity activity = presented();
        learner.choose(activity, 209);
        MatchWordsFragment match = (MatchWordsFragment) screen(activity);
        int[] before = Learner.counters(activity);
        int records = Learner.session(activity).size(), wrongWord = -1;
        for (int pairs = 0; pairs < 12 && !match.topInUse.isEmpty(); pairs++) {
            int top = 0;
            while (match.topInUse.get(top) == -1) top++;
            int word = match.topInUse.get(top), bottom = 0;
            while (match.bottomInUse.get(bottom) == -1 || (match.bottomInUse.get(bottom) == word) == (wrongWord == -1)) bottom++;
            if (wrongWord == -1) wrongWord = word;
            tap(match.findTopTile(match.boardLayout, top));
            tap(match.findBottomTile(match.boardLayout, bottom));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        }
        ArrayList<Integer> counted = answers(activity);
        assertEquals(4, counted.size() - records);
        assertTrue(counted.toString(), counted.contains(wrongWord * 10));
        assertEquals(Math.max(0, before[0] - 5) + 40, Learner.counters(activity)[0]);
        assertEquals(before[1] + 4, Learner.counters(activity)[1]);
        StartApp.settle();
        assertEndScreen(activity);
    }

    /** Write word (202) and write article (218): the word's letters, or its article's, are picked from tiles (the default keyboard); right at once, then two wrong letters score the word as wrong; the game's next words follow to its end. */
    @Test
    public void writeWordAndArticleScoreTheirLetters() throws Exception {
        wpActivity activity = presented();
        for (int game : new int[]{202, 218}) {
            for (int round = 0; round < 2; round++) {
                learner.choose(activity, game);
                Fragment write = screen(activity);
                assertTrue(write.getClass().getSimpleName(), write instanceof WriteWordFragment == (game == 202));
                assertEquals(null, write.getView().findViewById(game == 202 ? ViewIds.inputEdit : app.resources.R.id.wordTypingText)); // tiles (the default keyboard): no text field
                int[] before = Learner.counters(activity);
                for (int wrong = 0; wrong < 2 * round; wrong++) pickLetter(write, false);
                spell(write);
                assertScored(activity, game, ((app.game.WordGameFragment) write).currentPair.getProgressID(), round == 0, before);
                for (int words = 0; words < 6 && screen(activity).getClass() == write.getClass(); words++) {
                    StartApp.settle();
                    if (screen(activity) != write && screen(activity).getClass() == write.getClass()) spell(write = screen(activity));
                }
                assertEndScreen(activity);
            }
        }
    }

    /** Write word (202): the word's letters are topped up to twelve tiles with spare letters of the course language (Languages.UpCase). */
    @Test
    public void writeWordSpareLettersAreLetters() throws Exception {
        wpActivity activity = presented();
        learner.choose(activity, 202);
        List<Character> letters = ReflectionHelpers.getField(screen(activity), "letters");
        assertEquals(letters.toString(), 12, letters.size());
        for (char letter : letters) assertTrue(letters.toString(), Character.isLetter(letter));
    }

    /** Picks the right letters until the word is complete. */
    private static void spell(Fragment write) {
        for (int i = 0; i < 30 && (boolean) ReflectionHelpers.getField(write, write instanceof WriteWordFragment ? "typing" : "resumePending"); i++) pickLetter(write, true);
    }

    /** Taps the tile of the letter that the word (or article) needs next, or another one. */
    private static void pickLetter(Fragment write, boolean right) {
        boolean word = write instanceof WriteWordFragment;
        char next = word ? ((char[]) ReflectionHelpers.getField(write, "wordChars"))[(int) ReflectionHelpers.callInstanceMethod(write, "findNextEmptyIndex")]
                : ((WriteArticleFragment) write).targetLetters[((WriteArticleFragment) write).currentIndex];
        RecyclerView grid = ReflectionHelpers.getField(write, word ? "lettersRecycler" : "lettersList");
        List<Character> letters = ReflectionHelpers.getField(write, word ? "letters" : "letterTiles");
        int i = 0;
        while ((Character.toLowerCase(letters.get(i)) == Character.toLowerCase(next)) != right) i++;
        tap(grid.findViewHolderForAdapterPosition(i).itemView.findViewById(ViewIds.char_cell_container));
    }

    /**
     * Find pairs: offered when the learner is back on the dashboard, once 6 words were learnt on earlier days and 5 minutes
     * studied; a wrong pair flips back unscored, the 6 right pairs rate their words known and earn the game's 20 flowers, 40 bees and a hint of each
     * kind, and the result dialog follows as the game closes.
     */
    @Test
    public void findPairsFromTheDashboardCountsWrongAndRightPairs() throws Exception {
        learner.dashboard();
        long earlier = AppUtils.getTrueTimeMillis() - 3 * 86400000L;
        for (int word = 1; word <= 6; word++) {
            ArrayList<LessonRecord> records = new ArrayList<>();
            for (int game : AppUtils.getGameIdsForType(2)) records.add(new LessonRecord(2, word, game, earlier));
            new ProgressSyncTask(context, 53, records, 0).new ProgressCalculator().syncProgressRecords(records);
        }
        new StudyTimeTracker().recordDuration(context, 53, 6 * 60000L);
        // A later start (the first run offers no game).
        MainActivity main = (MainActivity) StartApp.launch();
        // The learner comes back to the dashboard (from a lesson): the app offers the game.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        // The cards are picked on a background thread; the offer shows once they are back.
        for (int i = 0; i < 100 && offer() == null; i++) { Thread.sleep(20); StartApp.settle(); }
        Ui.tap(offer());
        FindPairsFragment game = (FindPairsFragment) main.getSupportFragmentManager().findFragmentByTag("FindPairsFragment");
        List<Card> cards = ReflectionHelpers.getField(game, "cards");
        int flowers = AppPreferences.getFlowers(context), bees = new EarningsStore().getCourseAppTotals(context, 53, 2)[1];
        int[] hints = new HintsRepository().loadHints(context);
        Card first = cards.get(0), other = cards.get(1).getWordId() != first.getWordId() ? cards.get(1) : cards.get(2);
        Ui.tap(card(game, first));
        Ui.tap(card(game, other));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(Card.HIDDEN, first.getState());
        assertEquals(Card.HIDDEN, other.getState());
        for (Card one : cards) {
            if (one.getState() == Card.MATCHED) continue;
            Ui.tap(card(game, one));
            for (Card mate : cards) if (mate != one && mate.getWordId() == one.getWordId()) Ui.tap(card(game, mate));
        }
        // Each right pair rates its word as known.
        for (Card one : cards) assertEquals(1f, context.getSharedPreferences("word_ratings", 0).getFloat("2_" + one.getWordId(), 0), 0);
        assertEquals(flowers + 20, AppPreferences.getFlowers(context));
        assertEquals(bees + 40, new EarningsStore().getCourseAppTotals(context, 53, 2)[1]);
        int[] hintsNow = new HintsRepository().loadHints(context);
        assertEquals(Arrays.asList(hints[0] + 1, hints[1] + 1), Arrays.asList(hintsNow[0], hintsNow[1]));
        StartApp.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(ViewIds.closeButton) != null);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("FindPairsFragment") == null);
    }

    /** The confirm button of the find-pairs offer, once it shows. */
    private static View offer() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.findViewById(ViewIds.confirmButton) : null;
    }

    private static View card(Fragment game, Card card) {
        return game.getView().findViewWithTag("item_" + card.getCardId());
    }

    /**
     * Lesson settings (more tab): with "play only the chosen games" on, the category row's label opens the game list, whose
     * lists are the words and phrases games; a words game unticked there is locked on a lesson's game choice, the others open.
     */
    @Test
    public void gameUntickedOnTheGameListIsLockedOnTheGameChoice() throws Exception {
        MainActivity main = learner.dashboard();
        View page = main.getWindow().getDecorView();
        jobs.shell.Ui.tap(main.findViewById(com.norvotix.R.id.dash_menu_more));
        jobs.shell.Ui.reveal(jobs.shell.Ui.row(main, com.norvotix.R.string.labelItem4));
        jobs.shell.Ui.tap(jobs.shell.Ui.row(main, com.norvotix.R.string.labelItem4));
        jobs.shell.Ui.reveal(jobs.shell.Ui.row(main, com.norvotix.R.string.categoryTitle));
        jobs.shell.Ui.tap(jobs.shell.Ui.row(main, com.norvotix.R.string.categoryTitle));
        jobs.shell.Ui.tap(Learner.find(page, main.getString(com.norvotix.R.string.categoryLabel)));
        jobs.shell.Ui.reveal((View) Learner.find(page, AppUtils.getGameTitle(context, 2, 212)).getParent());
        jobs.shell.Ui.tap((View) Learner.find(page, AppUtils.getGameTitle(context, 2, 212)).getParent());
        assertFalse(AppPreferences.getLearnGames(context).contains(212));
        jobs.shell.Ui.tap(main.findViewById(com.norvotix.R.id.header_back_button)); // to lesson settings
        jobs.shell.Ui.tap(main.findViewById(com.norvotix.R.id.header_back_button)); // to the more tab, which shows the tab bar
        jobs.shell.Ui.tap(main.findViewById(com.norvotix.R.id.dash_menu_dashboard));
        learner.tab(main, 2);
        learner.topic(main, "Food", "Fruit"); // the tab's first visit may have opened it
        wpActivity activity = (wpActivity) learner.lesson(main, "Fruit");
        learner.present(activity);
        app.game.screen.ChooseGamesCircleFragment choice = learner.toChoice(activity);
        learner.await(() -> !choice.items.isEmpty(), 20);
        java.util.Map<Integer, Integer> scores = new java.util.HashMap<>();
        for (app.model3.ProgressData card : choice.items) scores.put(card.getItemId(), card.getScore());
        assertEquals("212 locked, 208 open", Arrays.asList(2, 1), Arrays.asList(scores.get(212), scores.get(208)));
    }

    /** A lesson whose words are all marked known, opened again from the dashboard: no game has a word left to play, so it opens on its words' presentation. */
    @Test
    public void lessonWithAllItsWordsKnownOpensOnItsWords() throws Exception {
        MainActivity main = learner.dashboard();
        learner.tab(main, 2);
        learner.topic(main, "Food", "Fruit");
        wpActivity lesson = (wpActivity) learner.lesson(main, "Fruit");
        for (int word = 1; word <= 3; word++) known(lesson, word);
        lesson.onBackPressed(); // with three words known the presentation moves on; the lesson opened again presents the fourth
        known(lesson = (wpActivity) learner.lesson(main, "Fruit"), 4);
        lesson.onBackPressed();
        wpActivity again = (wpActivity) learner.lesson(main, "Fruit");
        assertTrue(String.valueOf(screen(again)), screen(again) instanceof VocabularyFragmentBase);
    }

    /** The word's card in the presentation, once on screen: its options, the "don't know" switch turned off, dismiss (the app stores the word known). */
    private void known(wpActivity lesson, int word) throws Exception {
        View root = lesson.getWindow().getDecorView();
        learner.await(() -> root.findViewWithTag("options_view_" + word) != null && root.findViewWithTag("options_view_" + word).getGlobalVisibleRect(new android.graphics.Rect()), 40);
        Ui.tap(root.findViewWithTag("options_view_" + word));
        Ui.tap(lesson.findViewById(ViewIds.dontKnowLayout));
        Ui.tap(lesson.findViewById(ViewIds.dismissLayout));
        assertTrue("word " + word + " known", AppUtils.isWordKnown(context, 53, 2, word));
    }
}
