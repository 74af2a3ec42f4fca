/*
 * Walks a learner through one lesson until the NPS survey opens and reads its report from a
 * registered cloud-function handler, then checks the more menu's support row offline and online.
 * Survey thresholds reach the app as remote config defaults and its clock through
 * AppUtils.timeOffset, both static, so the @After method resets them.
 */
package jobs.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import achievements.RemoteConfigReader;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import app.resources.ResourceIds2;
import app.endgame2.ChooseWordsGameFragment;
import app.resources.ViewIds;
import cloud.CloudFunctions;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norvotix.R;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.NPSActivity;
import com.norvotix.utils.AppUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import jobs.games.Learner;
import jobs.onboarding.OnboardingTest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import start.StartApp;

/** Job 17: the app offers the NPS survey, which sends its score and comment; the more menu's support opens the help center. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FeedbackTest {
    private final Learner learner = new Learner();

    /** The survey's thresholds as remote config delivers them: more sessions and more bees than these. */
    private static void npsAfter(int sessions, int bees) {
        // The values stay in the shared defaults map, which is handed to remote config whole, so
        // they outlive the test until reset.
        RemoteConfigReader.DEFAULTS.put("nps_after", sessions);
        RemoteConfigReader.DEFAULTS.put("nps_after_bees", bees);
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(RemoteConfigReader.DEFAULTS);
    }

    @After
    public void defaults() {
        // Puts back thresholds of 5 sessions and 100 bees and clears the minute the survey test
        // adds to the clock.
        npsAfter(5, 100);
        AppUtils.timeOffset = 0;
    }

    /** A new learner who has earned bees in a lesson comes back to the main screen in a later session: the survey opens over it. */
    @Test
    public void npsOfferedAfterALessonSendsScoreAndComment() throws Exception {
        List<Object> reports = new ArrayList<>();
        // Each payload is kept and null returned, so the survey's report can be read back at the
        // end.
        CloudFunctions.getInstance().register("REPORT_nps_report", data -> { reports.add(data); return null; });
        // More than one session and more than zero bees: a single lesson that earns a bee is
        // enough.
        npsAfter(1, 0);
        MainActivity main = learner.dashboard();
        learner.tab(main, 2);
        learner.topic(main, "Food", "Fruit");
        learner.open(main, "Fruit");
        Activity lesson = StartApp.openStarted(main);
        assertTrue(learner.await(() -> !String.valueOf(Learner.shown(lesson)).startsWith("DownloadFragment"), 300)); // the download runs on the downloader's threads
        learner.present(lesson);
        learner.choose(lesson, 208); // choose words: the right translation earns a bee, which the results store
        ChooseWordsGameFragment game = (ChooseWordsGameFragment) Learner.shown(lesson);
        // The tap follows the game's randomIndex: answer slot 1 when it is 0, else slot 2.
        Ui.tap(game.getView().findViewById(game.randomIndex == 0 ? ViewIds.words_choose_word_LLAnswer1 : ViewIds.words_choose_word_LLAnswer2));
        learner.toChoice(lesson);
        AppUtils.timeOffset += 60_000; // the lesson took the learner a minute
        lesson.onBackPressed();
        StartApp.backTo(main, lesson);
        // Coming back to the main screen starts the survey, read as the next activity main
        // started.
        NPSActivity nps = (NPSActivity) StartApp.openStarted(main);

        RecyclerView scale = nps.findViewById(ViewIds.scaleValues);
        // Item 6 of the scale is tapped at its centre; for an item 40 pixels wide at left 240 that
        // is x 260, and the report's mark of 6 follows from it.
        View six = scale.getLayoutManager().findViewByPosition(6);
        Ui.tapAt(scale, six.getLeft() + six.getWidth() / 2f, six.getTop() + six.getHeight() / 2f);
        Ui.tap(nps.findViewById(ViewIds.npsActionCard));
        Ui.tap(nps.findViewById(ViewIds.feedbackContinue));
        ((EditText) nps.findViewById(ViewIds.npsCommentInput)).setText("More listening, please");
        Ui.tap(nps.findViewById(ViewIds.npsActionCard));
        // Across both action-card taps exactly one report arrives.
        assertEquals(1, reports.size());
        Map<?, ?> report = (Map<?, ?>) reports.get(0);
        assertEquals(6, report.get("mark"));
        assertEquals("More listening, please", report.get("feedback"));
    }

    @Test
    public void supportOpensHelpCenterOnlyWhenOnline() {
        Activity main = OnboardingTest.onboarded();
        Ui.tap(main.findViewById(R.id.dash_menu_more));
        Ui.reveal(Ui.row(main, R.string.labelItem5));
        Ui.tap(Ui.row(main, R.string.labelItem5));
        // Before Ui.online the row starts nothing and shows the no-connection title.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(Ui.dialogText(), Ui.dialogText().contains(main.getString(ResourceIds2.no_connection_title)));
        Ui.tap(Ui.dialogView(main.getString(android.R.string.ok)));

        Ui.online();
        Ui.tap(Ui.row(main, R.string.labelItem5));
        // Online, the same row starts a VIEW intent carrying the help center URL from resources.
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(main.getString(R.string.support_help_center_url), help.getDataString());
    }
}
