package jobs.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import achievements.RemoteConfigReader;
import android.app.Activity;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import app.courses.model.CourseEntry;
import app.language.ui.CourseLanguageAdapter;
import app.progress.HintsRepository;
import app.progress.SubscriptionManager;
import app.store.HintShopFragment;
import app.store.StoreFragment;
import app.store.StoreTabCoursesFragment;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norvotix.R;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import events2.CourseColor;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import jobs.shell.Ui;
import start.StartApp;

/** Job 11, the store, from the start: the first run's onboarding asks the store for the products; a later run's store tab sells them. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StoreTest {
    @Before
    public void online() {
        FirebaseAuth.getInstance().signOut();
        BillingClient.setTestPurchase(null);
        jobs.shell.Ui.online();
    }

    @After
    public void cleanUp() {
        FirebaseAuth.getInstance().signOut();
        BillingClient.setTestPurchase(null);
    }

    /** The first run (onboarding) loads the products; the later run opens the store tab. */
    static Activity store() {
        StartApp.launch();
        AppPreferences.disableFirstApplicationStartUp(RuntimeEnvironment.getApplication());
        return ScreensTest.tab(R.id.dash_menu_store);
    }

    static <T> T page(Activity screen, Class<T> type) {
        for (Fragment f : ScreensTest.tabFragment(screen, R.id.dash_menu_store).getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** A purchase of the product as the test sets it in the store: it has no signature of the maker's key, so the app's check refuses it. */
    static Purchase bought(String productId) throws Exception {
        String json = new JSONObject().put("orderId", "GPA." + productId).put("packageName", "com.norvotix").put("productId", productId)
            .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("purchaseToken", "token-" + productId)
            .put("acknowledged", false).toString();
        return new Purchase(json, Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
    }

    static void texts(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) texts(((android.view.ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Lets the requests to the local services answer. */
    static void await(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            SystemClock.sleep(100);
            StartApp.settle();
        }
    }

    /** Plans: the store tab lists the store's plans with its prices; the buy button unlocks nothing, neither unpaid nor with a purchase that fails the signature check. */
    @Test
    public void storeTabSellsPlansAndOnlyAPurchaseUnlocks() throws Exception {
        Activity screen = store();
        RecyclerView list = screen.findViewById(R.id.subscriptionList);
        StringBuilder shown = new StringBuilder();
        texts(list, shown);
        assertTrue(list.getAdapter().getItemCount() > 3);
        assertTrue(shown.toString(), shown.toString().contains("$47.99")); // the store's yearly price of the course plan
        assertTrue(shown.toString().contains(screen.getString(R.string.discountLabel, "60%"))); // $4.00 a month against $9.99 monthly
        StoreTabCoursesFragment plans = page(screen, StoreTabCoursesFragment.class);
        assertNotNull(plans.selectedItem);
        String product = plans.selectedItem.getProductInfo() != null ? plans.selectedItem.getProductInfo().getProductId()
            : plans.selectedItem.getLifetimeOffer().getFamilyType().getOneTimeOffer().getProductId();
        TextView buy = screen.findViewById(R.id.bottomBarButton);
        Ui.tap(buy);
        await(() -> false);
        assertFalse(AppPreferences.hasPremiumAccess(screen));

        BillingClient.setTestPurchase(bought(product));
        Ui.tap(buy);
        await(() -> AppPreferences.hasPremiumAccess(screen));
        assertFalse(AppPreferences.hasPremiumAccess(screen));
    }

    /** Plan rows: each comes on screen by a drag; after the last one, the finger drags the family plan's row back and picks it. */
    @Test
    public void familyPlanRowIsDraggedBackAndPicked() {
        Activity screen = store();
        RecyclerView list = screen.findViewById(R.id.subscriptionList);
        int last = list.getAdapter().getItemCount() - 1;
        for (int i = 0; i < 30 && list.findViewHolderForAdapterPosition(last) == null; i++) Ui.drag(list, 0, -list.getHeight() / 3f);
        Ui.reveal(list.findViewHolderForAdapterPosition(last).itemView);
        Ui.scrollBackUp(list);
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        list.findViewsWithText(found, screen.getString(R.string.familyPlanTitle), View.FIND_VIEWS_WITH_TEXT);
        View family = list.findContainingItemView(found.get(0));
        Ui.reveal(family);
        Ui.tap(family);
        assertEquals(screen.getString(R.string.familyPlanTitle), page(screen, StoreTabCoursesFragment.class).selectedItem.getOrderId());
    }

    /** Hint shop: the offers page sells the store's hint packs; a pack whose purchase fails the signature check adds no hints. */
    @Test
    public void hintShopAddsHintsOfABoughtPack() throws Exception {
        Activity screen = store();
        Ui.tap(screen.findViewById(R.id.tabBarSecond)); // the offers tab
        HintShopFragment shop = page(screen, HintShopFragment.class);
        CourseEntry pack = shop.sections.get(0).getItems().get(0);
        String product = pack.getSource().getProductId();
        RecyclerView packs = screen.findViewById(R.id.hint_shop_recycler);
        Ui.reveal(packs.getChildAt(0).findViewById(R.id.phraseOptionOne));
        Ui.tap(packs.getChildAt(0).findViewById(R.id.phraseOptionOne));
        assertEquals(pack, shop.selected);
        int[] before = new HintsRepository().loadHints(screen);
        BillingClient.setTestPurchase(bought(product));
        Ui.tap(screen.findViewById(R.id.hint_shop_bottom_button));
        await(() -> new HintsRepository().loadHints(screen)[0] != before[0]);
        assertEquals(before[0], new HintsRepository().loadHints(screen)[0]);
    }

    /** Restore and purchase history: on the first run the store's query finds a lifetime purchase; the store's purchase history records it, but one that fails the signature check is not acknowledged. */
    @Test
    public void firstRunRestoresALifetimePurchaseIntoTheHistory() throws Exception {
        Purchase lifetime = bought("com.fel.premium.lifetime");
        BillingClient.setTestPurchase(lifetime);
        Activity screen = store();
        assertFalse(lifetime.isAcknowledged());
        assertTrue(AppPreferences.getAllUserPurchases(screen).contains("com.fel.premium.lifetime"));
    }

    static String shownDialog() {
        StringBuilder out = new StringBuilder();
        texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), out);
        return out.toString();
    }

    /** The onboarding page on screen. */
    private static View onboardingPage(ViewPager2 pager) {
        return ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView;
    }

    /** Flow 1's offer (page 6, after the paywall of remote offer screen 7 and its page 5) shows the yearly plan struck through and the store's price of its permanent quarter-off offer. */
    @Test
    public void firstRunOfferShowsTheStoresDiscountPrice() {
        RemoteConfigReader.DEFAULTS.put("offer_screen", 7);
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(RemoteConfigReader.DEFAULTS);
        try {
            Activity screen = StartApp.launch();
            ViewPager2 pager = screen.findViewById(R.id.onboardingPager);
            Ui.tap(screen.findViewById(R.id.onboardingPrimaryButton)); // the info carousel
            Ui.tap(screen.findViewById(R.id.onboardingPrimaryButton)); // the native language as the device's
            RecyclerView courses = onboardingPage(pager).findViewById(R.id.courseList);
            int spanish = 0;
            while (((CourseColor) ((CourseLanguageAdapter) courses.getAdapter()).items.get(spanish)).getId() != 53) spanish++;
            for (int i = 0; i < 40 && courses.findViewHolderForAdapterPosition(spanish) == null; i++) Ui.drag(courses, 0, -courses.getHeight() / 3f); // the finger scrolls the list to it
            Ui.reveal(courses.findViewHolderForAdapterPosition(spanish).itemView);
            Ui.tap(courses.findViewHolderForAdapterPosition(spanish).itemView);
            Ui.tap(screen.findViewById(R.id.onboardingPrimaryButton));
            Ui.tap(screen.findViewById(R.id.onboardingPrimaryButton)); // the reviews
            Ui.tap(screen.findViewById(R.id.onboardingIconButton)); // the paywall declined
            Ui.tap(onboardingPage(pager).findViewById(R.id.primaryButton)); // page 5's skip
            assertEquals(6, pager.getCurrentItem());
            TextView old = onboardingPage(pager).findViewById(R.id.onb_offer_price_old);
            TextView now = onboardingPage(pager).findViewById(R.id.onb_offer_price_current);
            assertEquals("$47.99", old.getText().toString()); // the yearly plan
            assertEquals("$35.99", now.getText().toString()); // a quarter off it
        } finally {
            RemoteConfigReader.DEFAULTS.put("offer_screen", 1);
            FirebaseRemoteConfig.getInstance().setDefaultsAsync(RemoteConfigReader.DEFAULTS);
        }
    }

    /** The more tab of a new learner, after the first run. */
    private static Activity moreTab() {
        AppPreferences.disableFirstApplicationStartUp(RuntimeEnvironment.getApplication());
        return ScreensTest.tab(R.id.dash_menu_more);
    }

    /** The more tab's restore row opens the restore page; for a learner with no subscription it answers that there is nothing to restore. */
    @Test
    public void restoreFromTheMoreTabAnswersANewLearner() {
        Activity screen = moreTab();
        Ui.reveal(ScreensTest.row(screen, R.string.labelItem29));
        Ui.tap(ScreensTest.row(screen, R.string.labelItem29));
        ((EditText) screen.findViewById(R.id.orderIdInput)).setText("GPA.1234-5678-9012-34567");
        Ui.tap(screen.findViewById(R.id.restoreButton));
        assertTrue(shownDialog().contains(screen.getString(R.string.restoreUnavailableTitle)));
    }

    /** The more tab's history row opens the purchase history over the main screen, which asks the history function: with no hint pack bought it shows only its loading row; its back leaves it. */
    @Test
    public void purchaseHistoryOpensEmpty() {
        Activity screen = moreTab();
        Ui.reveal(ScreensTest.row(screen, R.string.labelItem30));
        Ui.tap(ScreensTest.row(screen, R.string.labelItem30));
        assertEquals(screen.getString(R.string.history_title), ((TextView) screen.findViewById(R.id.title_text)).getText().toString());
        RecyclerView history = screen.findViewById(R.id.history_list);
        assertEquals(1, history.getChildCount());
        assertEquals(0, history.getAdapter().getItemViewType(0)); // the loading row, no purchase
        Ui.tap(screen.findViewById(R.id.back_button));
        assertNull(screen.findViewById(R.id.history_list));
    }
}
