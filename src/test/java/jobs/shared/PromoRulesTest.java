/*
 * Checks MainActivity's promo rules by moving the app's clock through AppUtils.timeOffset and
 * calling updateAds, showDelayedAd, adManager.showOfferDialog and onActivityResult directly, then
 * reading the result through Robolectric's ShadowDialog. The helpers main, showing and find are
 * package-visible and also serve other tests in this package. After each test resetClock sets the
 * offset back to zero and switches remote config's special offer off with an empty list, so no
 * test inherits another's clock or offer.
 */
package jobs.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.progress.EarningsStore;
import app.resources.ResourceIds2;
import app.resources.ViewIds;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import jobs.shell.Ui;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import start.StartApp;

/** Part J: the promo dialog manager's choice of promo and the rate prompt's timing, as MainActivity calls them. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PromoRulesTest {
    /**
     * Milliseconds, the unit of timeOffset: HOUR is 3,600,000 and DAY 86,400,000.
     */
    private static final long HOUR = 3600_000L, DAY = 24 * HOUR;

    static MainActivity main() {
        // Called before launch, so the launched start already has this preference; the cast fails
        // if the start shows another activity.
        AppPreferences.disableFirstApplicationStartUp(RuntimeEnvironment.getApplication());
        return (MainActivity) StartApp.launch();
    }

    static Dialog showing() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog created earlier but since dismissed gives null, so a test can tell "nothing on
        // screen" from "nothing ever shown".
        return d != null && d.isShowing() ? d : null;
    }

    /**
     * Depth-first search for the first TextView whose text has exactly the given characters
     * (contentEquals, so styled text matches too); null if no view in the tree has it.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    @After
    public void resetClock() {
        AppUtils.timeOffset = 0;
        jobs.onboarding.OnboardingTest.remoteConfig("special_offer", false);
        jobs.onboarding.OnboardingTest.remoteConfig("special_offer_list", "[]");
    }

    @Test
    public void trialDialogNeedsADaySinceFirstOpenPassesTheGateAndBlocksStacking() {
        MainActivity a = main();
        // 20 hours after first open the trial is not offered yet; at 30 hours it is, but only once
        // the priority state is cleared.
        AppUtils.timeOffset = 20 * HOUR;
        a.updateAds(false);
        StartApp.settle();
        assertFalse(a.adManager.hasAnyDialog());

        AppUtils.timeOffset = 30 * HOUR;
        AppPreferences.setDialogPriorityState(a, true);
        a.updateAds(false);
        StartApp.settle();
        assertFalse(a.adManager.hasAnyDialog());

        AppPreferences.setDialogPriorityState(a, false);
        a.updateAds(false);
        StartApp.settle();
        assertTrue(a.adManager.hasAnyDialog());
        Dialog trial = showing();
        assertNotNull(trial);
        assertNotNull(find(trial.getWindow().getDecorView(), a.getString(app.resources.StringIds.specialOfferTitle)));

        // Asking again, through both updateAds and showDelayedAd, while the trial is open must not
        // add a dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        a.updateAds(false);
        a.showDelayedAd();
        StartApp.settle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        Ui.tap(find(trial.getWindow().getDecorView(), a.getString(app.resources.ResourceIds.cancel)));
        assertFalse(trial.isShowing());
        // Cancel sets the first-open time to -1, after which updateAds shows nothing more even
        // though 30 hours have passed.
        assertEquals(-1, AppPreferences.getFirstOpenAppTimestamp(a));
        assertFalse(a.adManager.hasAnyDialog());
        a.updateAds(false);
        StartApp.settle();
        assertFalse(a.adManager.hasAnyDialog());
    }

    /** Job 11: with remote config's special offer on (the yearly plan's free week), a later start's main screen shows the offer's card: its free-week line, its trial line with the store's price, and its action's word. */
    @Test
    public void specialOfferCardShowsItsTextsOnALaterStart() {
        Ui.online();
        jobs.onboarding.OnboardingTest.onboarded();
        // Set before launch, so the start reads the offer and its product list.
        jobs.onboarding.OnboardingTest.remoteConfig("special_offer", true);
        jobs.onboarding.OnboardingTest.remoteConfig("special_offer_list", "[\"one_12_month_trial\"]");
        MainActivity a = (MainActivity) StartApp.launch();
        View card = a.findViewById(ViewIds.dash_small_info_block);
        assertTrue(card.isShown());
        assertEquals("7 days free", ((TextView) card.findViewById(ViewIds.small_info_free)).getText().toString());
        assertEquals(a.getString(ResourceIds2.free_trial_description, "$47.99"), ((TextView) card.findViewById(ViewIds.small_info_trial_text)).getText().toString());
        assertEquals(a.getString(com.norvotix.R.string.offerGetButton), ((TextView) card.findViewById(ViewIds.small_info_action)).getText().toString());
    }

    /** Job 11: a start a day after the first (onboarding's) shows the trial offer with the store's price; its Cancel opens the you tab's sign-in start over the hidden bar, and once that page's own back has closed it the bar is back and a tab takes a finger. */
    @Test
    public void trialOfferShowsItsPriceAndTheSignInStartItsCancelOpensGivesTheBarBack() {
        new jobs.games.Learner().wifi();
        jobs.onboarding.OnboardingTest.onboarded();
        // The onboarding start counts as the first open; 30 hours later is past the one-day wait.
        AppUtils.timeOffset = 30 * HOUR;
        MainActivity a = (MainActivity) StartApp.launch(); // the next day's start
        Dialog trial = showing();
        assertNotNull(find(trial.getWindow().getDecorView(), a.getString(ResourceIds2.free_trial_description, "$47.99"))); // the store's yearly price after the free week
        Ui.tap(find(trial.getWindow().getDecorView(), a.getString(app.resources.ResourceIds.cancel)));
        View nav = a.findViewById(ViewIds.dash_bottom_navigation);
        androidx.fragment.app.Fragment start = a.getSupportFragmentManager().findFragmentById(ViewIds.fragmentContainer);
        assertTrue(start instanceof app.profile.PerformanceStartFragment);
        // A translation equal to the bar's height means the bar is slid fully off screen while the
        // sign-in start shows.
        assertEquals(nav.getHeight(), nav.getTranslationY(), 0.5f);
        Ui.tap(start.getView().findViewById(ViewIds.backButton));
        // Settles until the fragment's view is gone, at most 10 times.
        for (int i = 0; i < 10 && start.getView() != null; i++) StartApp.settle(); // its slide out (frames run on the clock)
        StartApp.settle(); // and the bar's slide in
        assertEquals(0, nav.getTranslationY(), 0.5f);
        Ui.tap(a.findViewById(ViewIds.dash_menu_more));
        // toolbarMode taking the more tab's id shows the tap reached the bar.
        assertEquals(ViewIds.dash_menu_more, a.toolbarMode);
    }

    @Test
    public void offerNeedsTheTrialDialogShownMoreThanThreeDaysAgoAndShowsOnce() {
        MainActivity a = main();
        // Right after launch the offer is refused, as the trial has not been shown yet.
        a.adManager.showOfferDialog(a, true);
        assertFalse(a.adManager.hasAnyDialog());
        // The trial shows at 25 hours and is cancelled, which records when it was shown.
        AppUtils.timeOffset = 25 * HOUR;
        a.updateAds(false);
        StartApp.settle();
        showing().cancel();
        StartApp.settle();

        // Two days and 23 hours after the trial the offer is refused; three days and an hour
        // after, it is refused with false and shown with true.
        AppUtils.timeOffset = 25 * HOUR + 3 * DAY - HOUR;
        a.adManager.showOfferDialog(a, true);
        assertFalse(a.adManager.hasAnyDialog());
        AppUtils.timeOffset = 25 * HOUR + 3 * DAY + HOUR;
        a.adManager.showOfferDialog(a, false);
        assertFalse(a.adManager.hasAnyDialog());
        a.adManager.showOfferDialog(a, true);
        StartApp.settle();
        assertTrue(a.adManager.hasAnyDialog());
        assertNotNull(showing());

        showing().cancel();
        StartApp.settle();
        assertFalse(a.adManager.hasAnyDialog());
        // Once the offer has been shown and cancelled, asking again shows nothing.
        a.adManager.showOfferDialog(a, true);
        assertFalse(a.adManager.hasAnyDialog());
    }

    @Test
    public void ratePromptAfterAGameComesOncePerEarningBucketAndNoThanksRecordsIt() {
        MainActivity a = main();
        EarningsStore earnings = new EarningsStore();
        // With last argument 4 no prompt follows a game; with 3 one does.
        earnings.saveEarnings(a, 2, 0, 4);
        assertNull(ratePrompt(a));

        earnings.saveEarnings(a, 2, 0, 3);
        Dialog rate = ratePrompt(a);
        assertNotNull(rate);
        int shown = ShadowDialog.getShownDialogs().size();
        // A second return from a game while the prompt is open adds no dialog.
        a.onActivityResult(1, 0, null);
        StartApp.settle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        Ui.tap(rate.findViewById(ViewIds.noThanksButton));
        assertFalse(rate.isShowing());
        // No thanks records the rate state for 5 and clears the general one; no prompt returns at
        // 3, but saving 5 brings it back.
        assertTrue(AppPreferences.isRateAppStateFor(a, 5));
        assertFalse(AppPreferences.isRateAppState(a));
        assertFalse(a.adManager.hasAnyDialog());
        assertNull(ratePrompt(a));

        earnings.saveEarnings(a, 2, 0, 5);
        assertNotNull(ratePrompt(a));
    }

    /** Returns from a game as MainActivity gets it, and gives the rate prompt that then shows, if any. */
    private static Dialog ratePrompt(MainActivity a) {
        // Request code 1, result 0 and no data; the dialog shown afterwards counts as the rate
        // prompt only if it has a no-thanks button.
        a.onActivityResult(1, 0, null);
        StartApp.settle();
        Dialog d = showing();
        return d != null && d.findViewById(ViewIds.noThanksButton) != null ? d : null;
    }
}
