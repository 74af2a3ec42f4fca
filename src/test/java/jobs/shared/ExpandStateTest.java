/*
 * Exercises the expand and collapse state of the app's expandable layouts in two ways. One test
 * opens MainActivity, fills its tutorial list by posting a RangeInfo on the EventBus, then taps a
 * group's header to expand it, rebinds the adapter to see the state kept, and taps again to
 * collapse it. The other builds an ExpandableView by hand in a bare Activity and toggles it,
 * checking the height it sets on its own layout params. The looper is paused, so StartApp.settle
 * runs the posted work before each check.
 */
package jobs.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.adapters4.ExpandableAdapter;
import app.expand.ExpandableLayout;
import app.expand.ExpandableView;
import app.games.model.RangeInfo;
import app.resources.ViewIds;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppUtils;
import jobs.shell.Ui;
import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import start.StartApp;

/** Part J: expandable layouts' state, through the tutorial list that MainActivity opens and a panel as the dashboard uses it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ExpandStateTest {
    @Test
    public void tutorialGroupExpandsOnTapAndCollapsesOnTheNext() throws Exception {
        MainActivity a = PromoRulesTest.main();
        // The list is only filled once this event is handled; settle runs the paused looper so the
        // post and the list's layout happen before the list is read.
        EventBus.getDefault().post(new RangeInfo(37));
        StartApp.settle();

        RecyclerView list = a.findViewById(ViewIds.playListRecycler);
        assertTrue(list.getAdapter() instanceof ExpandableAdapter);
        View group = list.getChildAt(0);
        assertEquals("First steps", ((TextView) group.findViewById(ViewIds.itemTitle)).getText().toString());
        // Before the first tap the group has no expandable layout in its tree at all; the tap on
        // the header is what adds it.
        assertEquals(null, group.findViewById(ViewIds.expandableLayout));

        Ui.tap(group.findViewById(ViewIds.groupHeader));
        ExpandableLayout expand = group.findViewById(ViewIds.expandableLayout);
        assertNotNull(expand);
        assertTrue(expand.isExpanded());
        LinearLayout rows = (LinearLayout) expand.getChildAt(0);
        assertEquals(2, rows.getChildCount());
        assertEquals("Your first lesson", ((TextView) rows.getChildAt(0).findViewById(ViewIds.itemTitle)).getText().toString());
        assertTrue(expand.getHeight() > 0);
        // Rebinding every row may hand the group a different view, so the group and its layout are
        // looked up again; they must still report expanded with a nonzero height.
        list.getAdapter().notifyDataSetChanged();
        StartApp.settle();
        group = list.getChildAt(0);
        expand = group.findViewById(ViewIds.expandableLayout);
        assertTrue(expand.isExpanded());
        assertTrue(expand.getHeight() > 0);

        Ui.tap(group.findViewById(ViewIds.groupHeader));
        // Collapsing takes effect at once: the height is 0 without a settle.
        assertFalse(expand.isExpanded());
        assertEquals(0, expand.getHeight());
    }

    @Test
    public void panelToggleOpensToItsRowsAndCloses() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ExpandableView panel = new ExpandableView(a);
        LinearLayout rows = new LinearLayout(a);
        rows.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < 3; i++) rows.addView(new TextView(a));
        panel.addView(rows);
        FrameLayout root = new FrameLayout(a);
        // The panel starts at height 0, so any height seen after a toggle is one the panel set
        // itself.
        root.addView(panel, FrameLayout.LayoutParams.MATCH_PARENT, 0);
        a.setContentView(root);
        panel.setMoreLevelsExist(true);

        panel.toggle();
        StartApp.settle();
        assertTrue(panel.isExpanded());
        // Two steps of 92 dp plus 132 dp, converted with dpToPixels so the check holds at any test
        // density.
        assertEquals(AppUtils.dpToPixels(92f) * 2 + AppUtils.dpToPixels(132f), panel.getLayoutParams().height);

        panel.toggle();
        StartApp.settle();
        assertFalse(panel.isExpanded());
        // Closing puts the layout param height back to exactly 0.
        assertEquals(0, panel.getLayoutParams().height);
    }
}
