package jobs.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import achievements.RemoteConfigReader;
import android.content.Context;
import app.progress.CourseRepository;
import app.progress.EarningsStore;
import app.progress.HintsRepository;
import app.progress.LevelStateStore;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import start.StartApp;

/** The rules the course jobs rest on: level states, earnings and hints. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProgressRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Levels other than the first are locked for a free user, to be fetched for a subscriber; chosen levels are listed for the hands-free hint. */
    @Test
    public void levelStatesFollowTheSubscriptionAndChosenLevelsAreListed() {
        AppPreferences.disableFirstApplicationStartUp(app);
        StartApp.launch();
        int course = new CourseRepository(app).getCurrentCourseId();
        LevelStateStore levels = new LevelStateStore(app);
        levels.setLevelState(course, 2, 1, 1, 2);
        levels.setLevelState(course, 2, 1, 2, 2);
        levels.setLevelState(course, 2, 1, 3, 4);
        assertEquals(2, levels.getLevelState(course, 2, 1, 1, false));
        assertEquals(4, levels.getLevelState(course, 2, 1, 2, false));
        assertEquals(2, levels.getLevelState(course, 2, 1, 2, true));
        assertEquals(5, levels.getLevelState(course, 2, 1, 3, true));
        int lang = AppUtils.getLanguageId(app);
        assertEquals(AppUtils.getLevelTranslation(app, 2, lang, 1) + ", " + AppUtils.getLevelTranslation(app, 2, lang, 2) + ".",
                levels.getPassedLevelsText(2, 0));
        assertEquals(AppUtils.getLevelTranslation(app, 2, lang, 2) + ".", levels.getPassedLevelsText(2, 1));
    }

    /** Bees add up per course and app, flowers per user; a new user's hints start from the remote defaults and are spent one by one. */
    @Test
    public void earningsAddUpAndHintsAreSpent() {
        AppPreferences.disableFirstApplicationStartUp(app);
        StartApp.launch();
        int course = AppUtils.getStoredLanguageId(app);
        EarningsStore earnings = new EarningsStore();
        earnings.saveEarnings(app, 2, 3, 10);
        earnings.saveEarnings(app, 2, 0, 5);
        earnings.saveEarnings(app, 3, 2, 4);
        assertEquals(15, earnings.getCourseAppTotals(app, course, 2)[1]);
        assertArrayEquals(new int[]{5, 19}, earnings.getCourseTotals(app, course));
        assertEquals(19, earnings.totalBees(app));

        int[] start = new RemoteConfigReader().getNewUserHints(app);
        HintsRepository hints = new HintsRepository();
        assertEquals(start[0], hints.loadHints(app)[0]);
        hints.addHints(app, -1, 0);
        hints.addHints(app, 0, 2);
        int[] now = hints.loadHints(app);
        assertEquals(start[0] - 1, now[0]);
        assertEquals(start[1] + 2, now[1]);
    }
}
