package jobs.lessons;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import app.endgame.EndGameGoalFragment;
import app.endgame.EndGameLevelsFragment;
import app.endgame2.EndGameFragment;
import app.progress.EarningsStore;
import app.progress.StudyTimeTracker;
import app.resources.ViewIds;
import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.baseGames.wpActivity;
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

}
