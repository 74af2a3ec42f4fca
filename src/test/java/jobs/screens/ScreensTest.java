package jobs.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import android.app.Dialog;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import achievements.AchievementManager;
import app.profile.EditProfileFragment;
import app.store.StoreFragment;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.R;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager2;
import dashboard.tools.PremiumToolsFragment;
import jobs.shell.Ui;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import start.StartApp;

/** Jobs 10-13 of part I, each from the start: MainActivity's bottom tabs and what they open. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ScreensTest {
    @Before
    public void signedOut() {
        FirebaseAuth.getInstance().signOut();
        BillingClient.setTestPurchase(null);
        AppPreferences.disableFirstApplicationStartUp(RuntimeEnvironment.getApplication());
        jobs.shell.Ui.online();
    }

    @After
    public void cleanUp() {
        FirebaseAuth.getInstance().signOut();
        BillingClient.setTestPurchase(null);
    }

    static Activity tab(int id) {
        Activity screen = StartApp.launch();
        Ui.tap(screen.findViewById(id));
        return screen;
    }

    static Fragment tabFragment(Activity screen, int id) {
        return ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("dash_bottom_fragment_" + id);
    }

    /** Taps one of the you tab's tabs (firstTabBlock, secondTabBlock, thirdTabBlock: its pages 0 to 2). */
    public static void youTab(Activity screen, int tab) {
        Ui.tap(screen.findViewById(R.id.tabBarLayout).findViewById(tab));
    }

    /** Job 12: the profile editor's name dialog refuses an empty name and saves a valid one. */
    @Test
    public void profileNameRefusesEmptyAndSavesValid() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ana@example.org", "secret1");
        Activity screen = tab(R.id.dash_menu_you);
        Ui.tap(screen.findViewById(R.id.edit_layout));
        Fragment editor = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("performance_edit_profile_fragment_tag");
        assertTrue(editor instanceof EditProfileFragment);
        Ui.tap(editor.getView().findViewById(R.id.avatar_photo_card));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        EditText name = dialog.findViewById(R.id.nameEditText);
        String before = AppPreferences.getUserNickName(screen);

        name.setText("");
        Ui.tap(dialog.findViewById(R.id.saveButton));
        assertEquals(screen.getString(R.string.invalidNameError), ((TextView) dialog.findViewById(R.id.errorText)).getText().toString());
        assertTrue(dialog.isShowing());
        assertEquals(before, AppPreferences.getUserNickName(screen));

        name.setText("Ana Maria");
        Ui.tap(dialog.findViewById(R.id.saveButton));
        assertEquals("Ana Maria", AppPreferences.getUserNickName(screen));
        assertEquals("Ana Maria", ((TextView) editor.getView().findViewById(R.id.edit_name_text)).getText().toString());
        assertFalse(dialog.isShowing());
        assertEquals("Ana Maria", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
    }

    /** Job 12: a guest (anonymous account) saving a valid name in the profile editor's name dialog is not left with the loading animation running. */
    @Test
    public void profileNameOfAGuestLeavesNoLoadingAnimation() {
        FirebaseAuth.getInstance().signInAnonymously();
        Activity screen = tab(R.id.dash_menu_you);
        Ui.tap(screen.findViewById(R.id.edit_layout));
        Fragment editor = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("performance_edit_profile_fragment_tag");
        assertTrue(editor instanceof EditProfileFragment);
        Ui.tap(editor.getView().findViewById(R.id.avatar_photo_card));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((EditText) dialog.findViewById(R.id.nameEditText)).setText("Ana Maria");
        Ui.tap(dialog.findViewById(R.id.saveButton));
        assertEquals(View.GONE, dialog.findViewById(R.id.loadingAnimation).getVisibility());
    }

    /** Job 10: the you tab's stats page lists the progress, week goal, streak and badges cards for a signed-in user. */
    @Test
    public void youTabStatsShowsGoalCards() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ben@example.org", "secret1");
        Activity screen = tab(R.id.dash_menu_you);
        youTab(screen, R.id.thirdTabBlock);
        weekCard(screen);
        View week = screen.findViewById(R.id.goal_graph_view);
        assertNotNull(week);
        assertEquals(7, ((android.view.ViewGroup) week).getChildCount());
        assertEquals(screen.getString(R.string.goal_daily_minutes, "5"), ((TextView) screen.findViewById(R.id.tv_goal)).getText().toString()); // the first goal's minutes
        assertEquals(screen.getString(R.string.goal_average_minutes, "0"), ((TextView) screen.findViewById(R.id.tv_goal_average)).getText().toString());
    }

    /** A finger drags the stats page's cards up until the week card shows. */
    static void weekCard(Activity screen) {
        View cards = screen.findViewById(R.id.statsList);
        for (int i = 0; i < 10 && screen.findViewById(R.id.goal_graph_view) == null; i++) Ui.drag(cards, 0, -cards.getHeight() / 3f);
        Ui.reveal(screen.findViewById(R.id.goal_graph_view));
    }

    /** Job 13: more tab, settings, appearance: the night mode chosen is stored and applied. */
    @Test
    public void settingsAppearanceNightMode() throws Exception {
        Activity screen = tab(R.id.dash_menu_more);
        Ui.reveal(row(screen, R.string.labelItem27));
        Ui.tap(row(screen, R.string.labelItem27));
        Ui.reveal(row(screen, R.string.appearance_extra_title));
        Ui.tap(row(screen, R.string.appearance_extra_title));
        Ui.tap(screen.findViewById(R.id.appearanceDarkCheckbox));
        assertEquals(2, AppPreferences.getAppearanceState(screen));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        AppUtils.updateSetting(screen, 1);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        AppPreferences.setAppearanceState(screen, 1);
        AppUtils.applyNightMode(screen);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** Job 8: the dashboard's search opens from its toolbar button; for an unpaid user the search field stays locked. */
    @Test
    public void searchOpensLockedForUnpaidUser() {
        Activity screen = StartApp.launch();
        Ui.tap(screen.findViewById(R.id.dash_search_favorite));
        Fragment search = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("fav_search_frag");
        assertTrue(search instanceof app.search.SearchMainFragment);
        View field = search.getView().findViewById(R.id.search_field);
        assertFalse(field.isFocusable());
        assertEquals("", ((TextView) field).getText().toString());
    }

    /** The settings row (its touch target) whose title is the given string. */
    static View row(Activity screen, int title) {
        return jobs.shell.Ui.row(screen, title);
    }

    /** The dashboard's tools tab: an unpaid user gets the premium tools screen, not the tools pager; taps on its title go on to the purchase page. */
    @Test
    public void toolsTabShowsPremiumToolsToUnpaidUser() {
        Activity screen = tab(R.id.dash_menu_tools);
        assertFalse(AppUtils.isEligibleForTools(screen));
        assertTrue(tabFragment(screen, R.id.dash_menu_tools) instanceof PremiumToolsFragment);
        View title = screen.findViewById(R.id.premium_tools_title);
        Ui.tap(title); // the rocket takes off and the explanation shows
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        Ui.tap(title); // the purchase page comes in
        SearchTest.await(() -> ((android.view.ViewGroup) screen.findViewById(R.id.premium_tools_purchase_container)).getChildCount() > 0);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Job 11: the store opens; a cancelled purchase and a purchase failing the signature check unlock nothing. */
    @Test
    public void storePurchaseUnpaidOrUnsignedUnlocksNothing() throws Exception {
        Activity screen = tab(R.id.dash_menu_store);
        assertTrue(tabFragment(screen, R.id.dash_menu_store) instanceof StoreFragment);
        BillingManager2 billing = BillingManager2.getInstance(screen);
        int[] result = {-99};
        billing.setPurchaseListener(new BillingManager2.PurchaseUpdateListener() {
            @Override public void onPurchase(Purchase purchase) { result[0] = 100; }
            @Override public void onBillingResult(BillingResult r) { result[0] = r.getResponseCode(); }
        });
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null);
        StartApp.settle();
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, result[0]);

        Purchase forged = new Purchase("{\"productId\":\"com.fel.one.subscription\",\"purchaseToken\":\"t1\",\"purchaseState\":1}", "Zm9yZ2Vk");
        BillingClient.setTestPurchase(forged);
        result[0] = -99;
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), Collections.singletonList(forged));
        StartApp.settle();
        assertEquals(-99, result[0]);
        assertFalse(AppPreferences.hasPremiumAccess(screen));
        assertFalse(AppUtils.isSubscribed(screen));
    }
}
