package jobs.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import app.games.model.RangeInfo;
import app.resources.ResourceIds2;
import com.norvotix.R;
import com.norvotix.activities.MainActivity;
import org.greenrobot.eventbus.EventBus;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import app.resources.ViewIds;
import cloud.CloudFunctions;
import com.norvotix.activities.NPSActivity;
import com.norvotix.utils.AppPreferences;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import start.StartApp;

/** Job 17: the NPS survey sends its score and comment; the support screen opens the help center. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FeedbackTest {
    @Test
    public void npsSendsScoreAndComment() {
        List<Object> reports = new ArrayList<>();
        CloudFunctions.getInstance().register("REPORT_nps_report", data -> { reports.add(data); return null; });
        AppPreferences.disableFirstApplicationStartUp(RuntimeEnvironment.getApplication());
        StartApp.launch();
        NPSActivity nps = (NPSActivity) StartApp.follow(Robolectric.buildActivity(NPSActivity.class).setup());

        RecyclerView scale = nps.findViewById(ViewIds.scaleValues);
        View six = scale.getLayoutManager().findViewByPosition(6);
        Ui.tapAt(scale, six.getLeft() + six.getWidth() / 2f, six.getTop() + six.getHeight() / 2f);
        nps.findViewById(ViewIds.npsActionCard).performClick();
        StartApp.settle();
        nps.findViewById(ViewIds.feedbackContinue).performClick();
        StartApp.settle();
        ((EditText) nps.findViewById(ViewIds.npsCommentInput)).setText("More listening, please");
        nps.findViewById(ViewIds.npsActionCard).performClick();
        StartApp.settle();
        assertEquals(1, reports.size());
        Map<?, ?> report = (Map<?, ?>) reports.get(0);
        assertEquals(6, report.get("mark"));
        assertEquals("More listening, please", report.get("feedback"));
    }

    @Test
    public void supportOpensHelpCenterOnlyWhenOnline() {
        AppPreferences.disableFirstApplicationStartUp(RuntimeEnvironment.getApplication());
        MainActivity main = (MainActivity) StartApp.launch();
        EventBus.getDefault().post(new RangeInfo(1));
        StartApp.settle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(Ui.dialogText(), Ui.dialogText().contains(main.getString(ResourceIds2.no_connection_title)));

        Ui.online();
        EventBus.getDefault().post(new RangeInfo(1));
        StartApp.settle();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(main.getString(R.string.support_help_center_url), help.getDataString());
    }
}
