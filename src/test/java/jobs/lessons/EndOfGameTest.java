package jobs.lessons;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import app.endgame.EndGameGoalFragment;
import app.endgame.EndGameLevelsFragment;
import app.endgame.EndGameSubtopicFragment;
import app.endgame2.EndGameFragment;
import app.progress.EarningsStore;
import app.progress.StudyTimeTracker;
import app.resources.ViewIds;
import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import endgame.EndGameLessonFragment;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import start.StartApp;

/** Job 7, the end of a played game: the screens that follow a phrase exercise and what they credit. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EndOfGameTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Job 7: a clean answer after the day's goal time: the goal screen credits its reward once, then the levels screen, then the results with the game's flowers. */
    @Test
    public void goalReachedThenLevelsThenResults() throws Exception {
        wpActivity game = PhraseExercisesTest.openLesson(context);
        EarningsStore earnings = new EarningsStore();
        new StudyTimeTracker().recordDuration(context, 53, 2 * 3600 * 1000L);
        game.openFragment(307, 1);
        StartApp.settle();
        PhraseExercisesTest.tap(PhraseExercisesTest.shown(game).getView().findViewWithTag("correct"));
        StartApp.settle();
        assertEquals(10, game.getLocalFlowers());
        assertEquals(EndGameGoalFragment.class, PhraseExercisesTest.shown(game).getClass());
        assertEquals("+10", PhraseExercisesTest.text(PhraseExercisesTest.shown(game).getView(), ViewIds.valueText));
        assertEquals(10, earnings.getCurrentCourseTotals(context)[0]);
        PhraseExercisesTest.tap(PhraseExercisesTest.shown(game).getView().findViewById(ViewIds.continueButton));
        StartApp.settle();
        assertEquals(EndGameLevelsFragment.class, PhraseExercisesTest.shown(game).getClass());
        PhraseExercisesTest.tap(PhraseExercisesTest.shown(game).getView().findViewById(ViewIds.closeLayout));
        StartApp.settle();
        assertEquals(EndGameFragment.class, PhraseExercisesTest.shown(game).getClass());
        assertEquals(20, earnings.getCurrentCourseTotals(context)[0]);
        // A clean result on a phone: the end screen's bee animation is bee_5v2, shown at its final frame.
        LottieAnimationView bee = PhraseExercisesTest.shown(game).getView().findViewById(ViewIds.beeAnimation);
        for (int i = 0; i < 100 && bee.getComposition() == null; i++) { Thread.sleep(50); StartApp.settle(); }
        assertEquals(68, bee.getFrame());
    }

    /** Job 7, a finished subtopic: with the learner's game choice (settings: only translate and listen), the game whose answer completes the subtopic's last phrase ends, after the results, in the subtopic screen. */
    @Test
    public void lastPhraseOfTheSubtopicOpensTheSubtopicScreen() throws Exception {
        wpActivity game = PhraseExercisesTest.openLesson(context);
        PhraseExercisesTest.endsInResults(context);
        AppPreferences.getSettingsForCurrentCourse(context).setCategory(context, 1);
        AppPreferences.setLearnGames(context, Arrays.asList(307));
        // Each round the game choice opens 307 on a phrase of the subtopic; its results go on to the choice again until the last phrase is answered.
        for (int round = 0; round < 40 && !(PhraseExercisesTest.shown(game) instanceof EndGameSubtopicFragment); round++) {
            game.onCircleGameSelected(307, 1);
            StartApp.settle();
            PhraseExercisesTest.tap(PhraseExercisesTest.shown(game).getView().findViewWithTag("correct"));
            StartApp.settle();
            assertEquals(EndGameFragment.class, PhraseExercisesTest.shown(game).getClass());
            Thread.sleep(200);
            PhraseExercisesTest.tap(PhraseExercisesTest.shown(game).getView().findViewById(ViewIds.continueButton));
            // The game choice's hint animation repeats: the transaction alone is run.
            game.getSupportFragmentManager().executePendingTransactions();
        }
        // The subtopic screen names the finished subtopic; its practice, with the game loop on (the default), goes on to the next lesson.
        View subtopic = PhraseExercisesTest.shown(game).getView();
        assertEquals("Hello", PhraseExercisesTest.text(subtopic, ViewIds.al));
        PhraseExercisesTest.tap(subtopic.findViewById(ViewIds.N2));
        game.getSupportFragmentManager().executePendingTransactions();
        assertEquals(EndGameLessonFragment.class, PhraseExercisesTest.shown(game).getClass());
    }
}
