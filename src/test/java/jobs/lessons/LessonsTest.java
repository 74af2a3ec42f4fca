package jobs.lessons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import achievements.AchievementManager;
import app.endgame.EndGame20kFragment;
import app.endgame.EndGameAchievementsFragment;
import app.exercise.FillInTheBlankLogic;
import app.exercise.TranslatePhrasesLogic;
import app.progress.LevelStateStore;
import app.progress.StudyTimeTracker;
import app.resources.ViewIds;
import board.ItemGroup;
import board.LabelItem;
import challenge.ChallengeGameFragment;
import challenge.ChallengeManager;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;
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

    /** Job 16 and 7: MainActivity's challenge extras open game 36; an achievement and the rating milestone open their end screens. */
    @Test
    public void challengeOpensAndEndScreensFollow() {
        for (int app = 2; app <= 3; app++) new LevelStateStore(context).setLevelState(AppUtils.getStoredLanguageId(context), app, 1, 1, 2);
        Intent intent = new Intent(context, wpActivity.class).putExtra("gameTypeFlag", 13);
        wpActivity activity = Robolectric.buildActivity(wpActivity.class, intent).setup().get();
        StartApp.settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(ViewIds.holderWp) instanceof ChallengeGameFragment);

        Bundle bundle = new Bundle();
        bundle.putSerializable("achievementData", new AchievementManager.AchievementItem(1, 1, "Words", "Words", "Learn words", 10, new int[]{1, 0, 2, 0}));
        activity.openFragmentWithBundle(37, 1, bundle);
        StartApp.settle();
        assertEquals(EndGameAchievementsFragment.class, activity.getSupportFragmentManager().findFragmentById(ViewIds.holderWp).getClass());

        activity.openFragment(35, 1);
        StartApp.settle();
        assertEquals(EndGame20kFragment.class, activity.getSupportFragmentManager().findFragmentById(ViewIds.holderWp).getClass());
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
