package jobs.handsfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import app.lesson.settings.HandsFreeMainFragment;
import app.lesson.settings.MenuFragment;
import app.lesson.settings.ModeOptionsFragment;
import app.lesson.settings.SettingsSummaryFragment;
import com.android.billingclient.api.BillingClient;
import com.norvotix.R;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import dashboard.tools.PremiumToolsFragment;
import dashboard.tools.ToolsPagerFragment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import start.StartApp;

/** Job 9: hands-free audio lessons from the tools tab. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HandsFreeTest {
    @Before
    public void unpaid() {
        BillingClient.setTestPurchase(null);
        AppPreferences.disableFirstApplicationStartUp(RuntimeEnvironment.getApplication());
    }

    static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 0, 0, 0));
        StartApp.settle();
    }

    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The unpaid user's tools tab is the premium screen; the tools pager (what the tab opens for a subscriber) gives hands-free its page, list and settings. */
    @Test
    public void handsFreeFromToolsPager() {
        FragmentActivity screen = (FragmentActivity) StartApp.launch();
        FragmentManager fm = screen.getSupportFragmentManager();
        screen.findViewById(R.id.dash_menu_tools).performClick();
        StartApp.settle();
        Fragment premium = fm.findFragmentByTag("dash_bottom_fragment_" + R.id.dash_menu_tools);
        assertTrue(premium instanceof PremiumToolsFragment);

        ToolsPagerFragment tools = new ToolsPagerFragment();
        Bundle args = new Bundle();
        args.putInt("action", 0);
        tools.setArguments(args);
        fm.beginTransaction().remove(premium).add(R.id.dashboard_singless_layout, tools, "dash_bottom_fragment_" + R.id.dash_menu_tools).commitAllowingStateLoss();
        StartApp.settle();
        tools.pagerController.getPager().setCurrentItem(1, false);
        StartApp.settle();
        MenuFragment menu = find(tools.getChildFragmentManager(), MenuFragment.class);

        View nav = screen.findViewById(R.id.dash_bottom_navigation);
        menu.getView().findViewById(R.id.handsFreeWords).performClick();
        StartApp.settle();
        HandsFreeMainFragment handsFree = find(fm, HandsFreeMainFragment.class);
        assertEquals(2, handsFree.appId);
        assertEquals(nav.getHeight(), nav.getTranslationY(), 0.5f);
        assertTrue(handsFree.displayItems != null);
        boolean empty = handsFree.displayItems.isEmpty();
        assertEquals(empty ? View.VISIBLE : View.GONE, handsFree.getView().findViewById(R.id.emptyLayout).getVisibility());
        assertEquals(empty ? View.GONE : View.VISIBLE, handsFree.getView().findViewById(R.id.contentLayout).getVisibility());

        touch(handsFree.getView().findViewById(R.id.settingsButton));
        SettingsSummaryFragment settings = find(fm, SettingsSummaryFragment.class);
        touch(settings.getView().findViewById(R.id.filterContainer));
        ModeOptionsFragment modes = find(fm, ModeOptionsFragment.class);
        modes.getView().findViewById(R.id.secondFilterRow).performClick();
        StartApp.settle();
        assertEquals(2, AppPreferences.getHandsFreeFilter(screen, AppUtils.getStoredLanguageId(screen), 2));
        assertTrue(((CheckBox) modes.getView().findViewById(R.id.secondFilterCheck)).isChecked());
        assertTrue(!((CheckBox) modes.getView().findViewById(R.id.firstFilterCheck)).isChecked());
    }
}
