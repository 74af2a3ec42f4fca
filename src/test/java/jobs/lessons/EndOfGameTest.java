package jobs.lessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import app.endgame.EndGameGoalFragment;
import app.endgame.EndGameLevelsFragment;
import app.endgame.EndGameStreakFragment;
import app.endgame.EndGameSubtopicFragment;
import app.endgame2.EndGameFragment;
import app.progress.EarningsStore;
import app.progress.StudyTimeTracker;
import app.resources.ViewIds;
import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.R;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import endgame.EndGameLessonFragment;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import jobs.games.Learner;
import jobs.shell.Ui;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import start.StartApp;

/** Job 7, the end of a played game: the screens that follow a new learner's phrase lesson and exercises, and what they credit. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EndOfGameTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Learner learner = new Learner();

    /**
     * Job 7 from the start: the day's first game (the lesson's presentation) ends in the streak screen, then the levels screen,
     * then the results; an exercise answered clean once the day's goal time is reached shows the goal screen, which credits its
     * reward once, then the results with the game's flowers.
     */
    @Test
    public void streakLevelsResultsThenGoalReachedThenResults() throws Exception {
        wpActivity game = PhraseExercisesTest.openLesson(learner);
        learner.present(game);
        for (Class<?> screen : new Class<?>[]{EndGameStreakFragment.class, EndGameLevelsFragment.class, EndGameFragment.class}) {
            assertEquals(screen, PhraseExercisesTest.shown(game).getClass());
            learner.onward(game);
        }
        learner.choose(game, 307);
        EarningsStore earnings = new EarningsStore();
        int flowers = earnings.getCurrentCourseTotals(context)[0];
        new StudyTimeTracker().recordDuration(context, 53, 2 * 3600 * 1000L);
        PhraseExercisesTest.tap(PhraseExercisesTest.shown(game).getView().findViewWithTag("correct"));
        StartApp.settle();
        assertEquals(10, game.getLocalFlowers());
        assertEquals(EndGameGoalFragment.class, PhraseExercisesTest.shown(game).getClass());
        assertEquals("+10", PhraseExercisesTest.text(PhraseExercisesTest.shown(game).getView(), ViewIds.valueText));
        assertEquals(flowers + 10, earnings.getCurrentCourseTotals(context)[0]);
        learner.onward(game);
        assertEquals(EndGameFragment.class, PhraseExercisesTest.shown(game).getClass());
        assertEquals(flowers + 20, earnings.getCurrentCourseTotals(context)[0]);
        // A clean result on a phone: the end screen's bee animation is bee_5v2, shown at its final frame.
        LottieAnimationView bee = PhraseExercisesTest.shown(game).getView().findViewById(ViewIds.beeAnimation);
        for (int i = 0; i < 400 && bee.getComposition() == null; i++) { Thread.sleep(50); StartApp.settle(); } // Lottie loads it on its own thread
        assertEquals(68, bee.getFrame());
        // The results' star bar shows its star on screen.
        ViewGroup stars = PhraseExercisesTest.shown(game).getView().findViewById(ViewIds.starProgress);
        View star = null;
        for (int i = 0; i < stars.getChildCount(); i++) if (stars.getChildAt(i) instanceof ImageView) star = stars.getChildAt(i);
        assertTrue(star.getHeight() > 0 && star.getGlobalVisibleRect(new Rect()));
    }

    /** Job 7, the presentation's results: its phrases, none marked known, count under the unknown button; one tapped in that list counts as known. */
    @Test
    public void presentedPhrasesCountAsUnknownUntilMarkedKnown() throws Exception {
        wpActivity game = PhraseExercisesTest.openLesson(learner);
        learner.present(game);
        for (int i = 0; i < 3 && !(PhraseExercisesTest.shown(game) instanceof EndGameFragment); i++) learner.onward(game);
        View end = PhraseExercisesTest.shown(game).getView();
        assertEquals("0/4", PhraseExercisesTest.text(end, ViewIds.correctCount) + "/" + PhraseExercisesTest.text(end, ViewIds.wrongCount));
        Learner.tap(end.findViewById(ViewIds.wrongButton));
        Learner.tap(((ViewGroup) end.findViewById(ViewIds.wordListView)).getChildAt(0));
        assertEquals("1/3", PhraseExercisesTest.text(end, ViewIds.correctCount) + "/" + PhraseExercisesTest.text(end, ViewIds.wrongCount));
    }

    /** Job 7: a plain tap on an empty part of the levels screen, with no drag, leaves the screen showing; its close goes on to the results. */
    @Test
    public void tapOnTheLevelsScreenKeepsIt() throws Exception {
        // a later day: the study time that other tests of this class leave in the app's open database doesn't reach its goal
        AppUtils.timeOffset = TimeUnit.DAYS.toMillis(1);
        try {
            wpActivity game = PhraseExercisesTest.openLesson(learner);
            learner.present(game);
            if (PhraseExercisesTest.shown(game) instanceof EndGameStreakFragment) learner.onward(game); // the day's first game
            assertEquals(EndGameLevelsFragment.class, PhraseExercisesTest.shown(game).getClass());
            View levels = PhraseExercisesTest.shown(game).getView(), title = levels.findViewById(ViewIds.titleText);
            // beside the title, which takes no taps
            Ui.tapAt(levels, levels.getWidth() - 5, title.getTop() + title.getHeight() / 2f);
            assertEquals(EndGameLevelsFragment.class, PhraseExercisesTest.shown(game).getClass());
            learner.onward(game);
            assertEquals(EndGameFragment.class, PhraseExercisesTest.shown(game).getClass());
        } finally {
            AppUtils.timeOffset = 0;
        }
    }

    /**
     * Job 7, a finished subtopic: with the learner's game choice (settings: only translate and listen), the game whose answer
     * completes the subtopic's last phrase ends, after the results, in the subtopic screen, which offers the topic's share and
     * whose practice goes on to the next lesson.
     */
    @Test
    public void lastPhraseOfTheSubtopicOpensTheSubtopicScreen() throws Exception {
        wpActivity game = PhraseExercisesTest.openLesson(learner);
        learner.present(game);
        PhraseExercisesTest.endsInResults(context);
        AppPreferences.getSettingsForCurrentCourse(context).setCategory(context, 1);
        AppPreferences.setLearnGames(context, Arrays.asList(307));
        // Each round the game choice opens 307 on a phrase of the subtopic; its results go on to the choice again until the last phrase is answered.
        for (int round = 0; round < 40 && !(PhraseExercisesTest.shown(game) instanceof EndGameSubtopicFragment); round++) {
            learner.choose(game, 307);
            PhraseExercisesTest.tap(PhraseExercisesTest.shown(game).getView().findViewWithTag("correct"));
            StartApp.settle();
            assertEquals(EndGameFragment.class, PhraseExercisesTest.shown(game).getClass());
            // the results look up the next achievement on their own thread; a continue before that ends only shows a loading dialog
            learner.await(() -> ((EndGameFragment) PhraseExercisesTest.shown(game)).nextAction == 2, 400);
            Learner.tap(PhraseExercisesTest.shown(game).getView().findViewById(ViewIds.continueButton));
        }
        // The subtopic screen names the finished subtopic; its share, tapped by its word, opens the topic's share panel in it.
        View subtopic = PhraseExercisesTest.shown(game).getView();
        assertEquals("Hello", PhraseExercisesTest.text(subtopic, ViewIds.al));
        Learner.tap((View) Learner.find(subtopic, context.getString(R.string.topicShareButton)).getParent());
        assertEquals(app.endgame.EndGameFragment.class, game.getSupportFragmentManager().findFragmentById(ViewIds.Bf).getClass());
        // The panel's share hands on an image of the topic's card.
        Learner.tap((View) Learner.find(subtopic, context.getString(R.string.endGameShare)).getParent());
        Intent send = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM) != null);
        Bitmap card = BitmapFactory.decodeFile(new File(context.getCacheDir(), "images/fel_share_screenshot_.jpg").getPath());
        assertTrue(card.getWidth() > 0 && card.getHeight() > 0);
        // Its practice, with the game loop on (the default), goes on to the next lesson.
        Learner.tap((View) Learner.find(subtopic, context.getString(R.string.practiceText)).getParent());
        assertEquals(EndGameLessonFragment.class, PhraseExercisesTest.shown(game).getClass());
    }
}
