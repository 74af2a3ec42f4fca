package jobs.lessons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.progress.CourseRepository;
import app.progress.HintsRepository;
import app.rules.BaseGameFragment;
import com.norvotix.activities.baseGames.RulesActivity;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import model2.MediaEntry;
import model2.PageRange;
import android.content.Intent;
import app.exercise.FillInTheBlankLogic;
import app.exercise.TranslatePhrasesLogic;
import app.progress.StudyTimeTracker;
import board.ItemGroup;
import board.LabelItem;
import challenge.ChallengeManager;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import app.tutorial.TutorialOverlay;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import start.StartApp;

/** Jobs 6, 7 and 16 of part G2: phrase exercises, the end of a game, the challenge, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LessonsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The course's content databases as the content server serves them, with course 53 chosen. */
    private void installCourse(String... names) throws Exception {
        new CourseRepository(context).selectCourse(53);
        String url = contentserver.ContentServer.start();
        for (String name : names) {
            File file = context.getDatabasePath(name + ".db");
            file.getParentFile().mkdirs();
            try (InputStream in = new URL(url + "/databases/" + name + ".db").openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** The dashboard's extras for a rules lesson (DashboardFragment.openGame, app 1, game type 2). */
    private RulesActivity openRules() throws Exception {
        installCourse("FEL_Alphabet_Android_53");
        // The hand hint of the choose-word game was seen on an earlier run.
        AppPreferences.setTutorialCount(context, TutorialOverlay.STAGE_HAND, 102, 1);
        Intent intent = new Intent(context, RulesActivity.class).putExtra("gameTypeFlag", 2).putExtra("reviewAppID", 1)
                .putExtra("TopicID", 1).putExtra("SubtopicID", 2).putExtra("TopicTitleGame", "Alphabet")
                .putExtra("SubtopicTitleGame", "Vowels").putExtra("colorTheme", 2).putExtra("tutorialAlphabet", false);
        RulesActivity activity = Robolectric.buildActivity(RulesActivity.class, intent).setup().get();
        StartApp.settle();
        return activity;
    }

    /** Rules: a clean right answer is rewarded, a hint is spent only while there are hints, results add up per game. */
    @Test
    public void rulesAnswersHintsAndResults() throws Exception {
        RulesActivity activity = openRules();
        MediaEntry agua = new MediaEntry(40, 30, "agua", "a_gua", "a_gua", 30, 10);
        activity.alphabetLevels = new ArrayList<>(Arrays.asList(new PageRange(2, 10, 102, 2, new ArrayList<>(Arrays.asList(agua)), agua, null)));
        activity.showGameAt(0);
        StartApp.settle();
        BaseGameFragment game = (BaseGameFragment) activity.currentFragment;
        game.saveAnswer(41, 1);
        assertEquals(1, game.trueAnswers);
        assertEquals(10, activity.getLocalFlowers());

        HintsRepository hints = new HintsRepository();
        int before = hints.loadHints(activity)[0];
        assertTrue(before > 0);
        assertTrue(game.canUseHint());
        assertEquals(before - 1, hints.loadHints(activity)[0]);
        hints.addHints(activity, -(before - 1), 0);
        assertFalse(game.canUseHint());
        assertEquals(0, hints.loadHints(activity)[0]);

        activity.userData = null;
        activity.iterationsSize = 4;
        activity.recordGameResult(2, 10, 105, 2, 3, 0);
        activity.recordGameResult(2, 10, 105, 2, 2, 1);
        activity.recordGameResult(2, 10, 121, 2, 1, 0);
        assertEquals(2, activity.userData.size());
        assertEquals(5, activity.userData.get(0).getTrueAnswers());
        assertEquals(1, activity.userData.get(0).getWrongAnswers());
        assertEquals(0.25f, activity.userData.get(0).getPercent(), 1e-6);
        assertEquals(0.1f, activity.userData.get(1).getPercent(), 1e-6);
    }

    /** Fill in the blank: typed letters are checked one by one against the hidden word; a wrong one ends the run. */
    @Test
    public void fillInTheBlankCountsMatchedLetters() {
        FillInTheBlankLogic logic = new FillInTheBlankLogic(context);
        logic.currentWord = "casa";
        assertEquals(1, logic.countMatchedLetters("C", -1));
        assertEquals(2, logic.countMatchedLetters("Cas", 0));
        assertEquals(-1, logic.countMatchedLetters("Casx", 2));
        FillInTheBlankLogic wrong = new FillInTheBlankLogic(context);
        wrong.currentWord = "casa";
        assertEquals(-1, wrong.countMatchedLetters("x", -1));
    }

    /** Fill in the blank: the blank is the chosen word of the phrase itself, not the same letters inside an earlier word ("la" in "Ella la come"). */
    @Test
    public void fillInTheBlankBlanksTheChosenWord() {
        FillInTheBlankLogic logic = new FillInTheBlankLogic(context);
        app.model3.WordDescription phrase = new app.model3.WordDescription();
        phrase.LearnWord = "Ella la come";
        logic.chooseNewWord(phrase, new ArrayList<>(Arrays.asList("Ella", "la", "come")), new ArrayList<>(Arrays.asList("Ella", "come")));
        assertEquals("la", logic.getCurrentWord());
        assertEquals(5, logic.getWordStart());
        assertEquals(7, logic.getWordEnd());
    }

    /** Translate phrases: an answer is right regardless of case, outer spaces and the word markers of the expected phrase. */
    @Test
    public void translatePhrasesComparesAnswers() {
        TranslatePhrasesLogic logic = new TranslatePhrasesLogic(context);
        assertTrue(logic.isSameTranslation("*Buenos* *días*", " buenos días ", true));
        assertFalse(logic.isSameTranslation("Buenos días", "Buenas tardes", true));
        assertFalse(logic.isSameTranslation("*Gracias*", "Gracias", false));
    }

    /** Challenge: the colours of a guess's letters, and the stored statistics of played and guessed games. */
    @Test
    public void challengeLettersAndProgress() {
        ChallengeManager manager = new ChallengeManager();
        ItemGroup guess = new ItemGroup("", new ArrayList<>(Arrays.asList(new LabelItem("P", 0), new LabelItem("x", 0),
                new LabelItem("p", 0), new LabelItem("p", 0), new LabelItem("x", 0))));
        assertEquals(2, manager.computeLetterState("apple", guess, 0));
        assertEquals(3, manager.computeLetterState("apple", guess, 1));
        assertEquals(1, manager.computeLetterState("apple", guess, 2));
        assertEquals(3, manager.computeLetterState("apple", guess, 3));
        assertEquals(0, manager.computeLetterState("apple", new ItemGroup("", new ArrayList<>(Arrays.asList(new LabelItem("", 0)))), 0));

        manager.saveProgress(context, 7, 0, new ArrayList<>());
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0), manager.getTries(context));
        manager.saveProgress(context, 8, 3, new ArrayList<>());
        assertEquals(Arrays.asList(0, 0, 1, 0, 0, 0), manager.getTries(context));
        assertArrayEquals(new int[]{2, 1}, Arrays.copyOf(manager.getTodayStats(context), 2));
    }

    /** Streak: a day after the last one extends the run, a gap of more than a day breaks it, the best stays. */
    @Test
    public void streakGrowsAndBreaks() {
        StudyTimeTracker tracker = new StudyTimeTracker();
        int today = AppUtils.getCurrentDayNumber();
        tracker.saveStreak(context, 53, new int[]{5, 4, today - 1, 100}, 0);
        tracker.addStreak(context, 53, 60);
        assertArrayEquals(new int[]{5, 5, today, 160}, tracker.getStreak(context, 53));
        tracker.addStreak(context, 53, 10);
        assertArrayEquals(new int[]{5, 5, today, 170}, tracker.getStreak(context, 53));
        tracker.saveStreak(context, 54, new int[]{7, 6, today - 2, 0}, 0);
        assertArrayEquals(new int[]{7, 0, today - 2, 0}, tracker.getStreak(context, 54));
    }
}
