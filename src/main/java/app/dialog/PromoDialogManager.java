/*
 * Decides when to show the app's promotional and informational dialogs, fragments and games, and
 * tracks which one is on screen. Each dialog has its own field, and activeDialog holds the hook
 * that the visible dialog hands back when it is shown. Each show method first checks a gate:
 * canShowPromo, hasAnyDialog, or only its own conditions. It then reads preferences, databases,
 * remote config or a cloud function, shows the dialog, and stores the dialog and its hook. The
 * listeners it installs set those fields back to null when the user closes the dialog, which lets
 * the next prompt appear; dismissActiveDialog runs the stored hook from outside.
 */
package app.dialog;

import achievements.LegacyMigrator;
import achievements.RemoteConfigReader;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.database.CoursesDatabase;
import app.database.LevelsDatabase;
import app.endgame.OnboardingFragment;
import app.endgame.ShakeOfferFragment;
import app.games.model.GameFlags;
import app.games.model.RangeInfo;
import app.notifications.OfferManager;
import app.progress.EarningsStore;
import app.progress.LevelStateStore;
import app.progress.SubscriptionManager;
import app.resources.AnimRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ViewIds;
import app.search.model.LessonInfo;
import app.dialog2.CardList;
import app.dialog2.FindPairsFragment;
import app.dialog2.WordLoader;
import org.greenrobot.eventbus.EventBus;
import challenge.LanguageDialog;
import challenge.ResultActionsDialog;
import challenge.ShareImageDialog;
import cloud.CloudFunctions;
import events2.LessonResult;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.PurchaseInfo;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class PromoDialogManager {
    private TextDialog awardState;
    private PremiumOfferDialog hotOfferDialog;
    private ConfirmDialog offerDialog;
    /**
     * Flag that stands in for the shake offer fragment, which has no dialog field; it is set just
     * before the fragment is added and cleared by the fragment's callback, and hasAnyDialog counts
     * it.
     */
    private boolean offerShown = false;
    private RewardDialog2 rewardDialog;
    /**
     * Hook returned by whichever dialog was shown last; canShowPromo refuses while it is non-null,
     * and the close listeners in this class reset it to null.
     */
    private DismissListener activeDialog;
    private ActionDialog dailyDialog;
    private RewardDialog giftDialog;
    private RatePromptDialog rateDialog;
    private MessageDialog2 messageDialog;
    private ConfirmDialog alertDialog;
    private ChoiceDialog trialDialog;
    private LanguageDialog sessionDialog;
    private MessageDialog2 bannerDialog;
    private CountDialog upsellDialog;
    private ResultActionsDialog welcomeFragment;
    private app.dialog2.ChoiceDialog pairsController;

    /**
     * True while any tracked dialog field is set or the shake offer is up; checkReverseTrialGift,
     * showFindPairsGame and showShakeOfferFragment use this instead of canShowPromo, so they
     * ignore the dialog-priority preference.
     */
    public boolean hasAnyDialog() {
        return    trialDialog      != null
                || hotOfferDialog  != null
                || offerDialog     != null
                || rewardDialog    != null
                || rateDialog      != null
                || upsellDialog    != null
                || bannerDialog    != null
                || giftDialog      != null
                || messageDialog   != null
                || dailyDialog     != null
                || welcomeFragment != null
                || sessionDialog   != null
                || pairsController != null
                || offerShown
                || awardState      != null;
    }
    /**
     * Returns how many levels of a kind remain for the current language: type 1 is the alphabet, 2
     * is words, and any other value is phrases. Any database error, a null context, a missing
     * progress row or a total of zero yields 0.
     */
    private int countPendingLevels(Context ctx, int type) {
        if (ctx == null) {
            return 0;
        }
        try {
            int languageId = AppUtils.getLanguageId(ctx);
            int storedLanguageId = AppUtils.getStoredLanguageId(ctx);
            LevelsDatabase levelsDb  = LevelsDatabase.getInstance(ctx);
            CoursesDatabase courseDb = CoursesDatabase.getInstance(ctx);

            // The -1 marker only matters for the alphabet branch: if it has no progress row, done
            // stays -1 and the method returns 0; the other branches always overwrite it.
            int done = -1;
            int total;
            Cursor cursor = null;
            if (type == 1) {
                // The alphabet progress comes from one column and is keyed only by the stored
                // language id.
                cursor = levelsDb.rawQuery("Select available from Alphabet_Levels_Info"
                        + " where language_id = " + storedLanguageId);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        done = cursor.getInt(0);
                    }
                    cursor.close();
                }
                // the alphabet counts as a single level when the language has a descriptor
                total = AppUtils.hasLanguageDescriptor(ctx, storedLanguageId) ? 1 : 0;
            } else {
                String textSql;
                String audioSql;
                // Text progress is keyed by languageId and audio progress by storedLanguageId, so
                // the two may refer to different languages.
                if (type == 2) {
                    textSql = "Select translation_level from Words_Levels_Info"
                            + " where language_id = " + languageId;
                    audioSql = "Select audio_level from Words_Levels_Info"
                            + " where language_id = " + storedLanguageId;
                } else {
                    textSql = "Select translation_level from Phrases_Levels_Info"
                            + " where language_id = " + languageId;
                    audioSql = "Select audio_level from Phrases_Levels_Info"
                            + " where language_id = " + storedLanguageId;
                }
                cursor = levelsDb.rawQuery(textSql);
                int textLevel = 0; int audioLevel = 0;
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        textLevel = cursor.getInt(0);
                    }
                    cursor.close();
                }
                cursor = levelsDb.rawQuery(audioSql);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        audioLevel = cursor.getInt(0);
                    }
                    cursor.close();
                }
                // Only levels passed in both text and audio count as done; text at 5 and audio at
                // 3 gives done = 3.
                done = Math.min(textLevel, audioLevel);

                // Totals come from the courses database, where AppID is the same number as type;
                // ParamID1 is the text total and ParamID2 the audio total.
                String textTotalSql = "Select ParamID1 from LanguageDescriptors"
                        + " where AppID = "        + type
                        + " and DescriptorID = 1"
                        + " and LanguageID = "     + languageId;
                String audioTotalSql = "Select ParamID2 from LanguageDescriptors"
                        + " where AppID = "        + type
                        + " and DescriptorID = 1"
                        + " and LanguageID = "     + storedLanguageId;

                // without a descriptor row the level values read above are kept
                int textTotal = textLevel; int audioTotal = audioLevel;
                cursor = courseDb.rawQuery(textTotalSql);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        textTotal = cursor.getInt(0);
                    }
                    cursor.close();
                }
                cursor = courseDb.rawQuery(audioTotalSql);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        audioTotal = cursor.getInt(0);
                    }
                    cursor.close();
                }

                // The smaller total limits the count; text 20 and audio 18 with done 3 returns 18
                // - 3 = 15.
                total = Math.min(textTotal, audioTotal);
            }

            if (done != -1 && total > 0) {
                return total - done;
            }
        } catch (Exception ignored) {}
        return 0;
    }

    /**
     * Common gate for most prompts: a context must exist, no hook may be stored, and the
     * preferences must not be in the dialog-priority state.
     */
    private boolean canShowPromo(Context ctx) {
        return ctx != null && activeDialog == null && !AppPreferences.isDialogPriorityState(ctx);
    }
    /**
     * Shows the reverse-trial award only to a signed-in user in a live MainActivity with no
     * tracked dialog. Remote config must enable it, the local reverse-trial flag must be on, and
     * enough whole days must have passed since first start. The freetrial product must also be
     * unpurchased unless the config skips that check, and the subscription's selected index must
     * not be 1. A cloud function then decides whether the award is granted.
     */
    public void checkReverseTrialGift(Context ctx) {
        String x = "checkAndShowReverseTrialGift: 1: " + hasAnyDialog();

        if (ctx instanceof MainActivity && ((BaseAuthActivity) ctx).isUserSignedIn()) {
        MainActivity activity = (MainActivity) ctx;
        if (activity.isDestroyed() || activity.isFinishing()) {
            return;
        }

        if (hasAnyDialog()) {
            return;
        }

        // Three fields of the remote config result are used: soundEnabled turns the feature on,
        // lives is the minimum number of days, and hintsEnabled skips the purchase check.
        GameFlags lessen = new RemoteConfigReader().getReverseTrialState(ctx);
        String fa = "checkAndShowReverseTrialGift: 2: " + lessen.soundEnabled + ", " + AppPreferences.isRevertTrialStateOn(ctx) + ", " + lessen.hintsEnabled;
        if (lessen.soundEnabled && AppPreferences.isRevertTrialStateOn(ctx)) {
            long now     = AppUtils.getTrueTimeMillis();
            long started = AppPreferences.getFirstStartAppTimestamp(ctx);
            long diff    = now - started;

            // toDays truncates, so 47 hours since first start counts as 1 day.
            long days    = TimeUnit.MILLISECONDS.toDays(diff);

            if (days >= lessen.lives && (lessen.hintsEnabled ||
                    AppPreferences.isNotPurchased(ctx, "com.fel.one.subscription", "freetrial"))) {
                if (SubscriptionManager.getInstance(ctx).getSubscriptionStatus(AppUtils.getStoredLanguageId(ctx)).getSelectedIndex() != 1) {

                    // awardState is set before the network call so that hasAnyDialog blocks other
                    // prompts and repeat checks while the request is in flight.
                    awardState = new TextDialog();

                    // Tablet layouts call a different cloud function name.
                    String sortData = AppUtils.isTabletLayout(ctx) ? "reverseTrialAwardDev" : "reverseTrialAward";
                  CloudFunctions.getInstance().callFunction(sortData).execute()
                            .addOnFailureListener(e -> {
                                String x2 = "onFailure: " + e.getMessage();
                            })
                            .addOnCompleteListener(task -> {
                                // A failed call clears both fields so that a later check can try
                                // again; the local flag stays on.
                                if (!task.isSuccessful()) {
                                    String x2 = "getException: " + task.getException();
                                    activeDialog = null;
                                    awardState = null;
                                    return;
                                }

                                if (task.getResult() != null && task.getResult().getData() != null) {
                                    String x2 = "getResult: " + task.getResult().getData().toString();

                                    // A Boolean true result means the award was granted: the local
                                    // flag is turned off so it is not requested again, and closing
                                    // the award dialog opens the gift fragment.
                                    if (task.getResult().getData() instanceof Boolean && (Boolean) task.getResult().getData()) {
                                        AppPreferences.setRevertTrialState(ctx, false);

                                        awardState.show(ctx);
                                        activeDialog = awardState.createShowTask();
                                        awardState.setListener(() -> {
                                            showGiftFragment(ctx);
                                        });

                                    } else {
                                        // Any other result also turns the flag off; the result is
                                        // treated as a map, and an error code and message are read
                                        // from it.
                                        AppPreferences.setRevertTrialState(ctx, false);

                                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();

                                        if (result.containsKey("error")) {
                                            HashMap<String, Object> error = (HashMap<String, Object>) result.get("error");
                                            if (error.containsKey("code")) {
                                                int code = (Integer) error.get("code");
                                                String x3 = "code: " + code + ", " + error.get("message");

                                            }
                                        }
                                    }

                                } else {
                                    // A successful call with no data clears the fields without
                                    // changing the flag.
                                    activeDialog = null;
                                    awardState = null;
                                }
                            });
                }
            }
        }
    }
}
    /**
     * Loads words in the background and, if a list arrives, offers a pairs game. On confirm it
     * pushes FindPairsFragment with the list wrapped in CardList. pairsController stays set while
     * the game runs, so hasAnyDialog blocks other prompts until the game finishes or the chooser
     * is cancelled.
     */
    public void showFindPairsGame(Context ctx) {
        if (hasAnyDialog()) {
            return;
        }

        WordLoader loader = new WordLoader(ctx);
        loader.setCallback(new WordLoader.WordsLoadedCallback() {
            @Override
            public void onWordsLoaded(ArrayList result) {
                // With no words nothing is shown, and the fields keep whatever they held before.
                if (result == null) {
                    return;
                }

                pairsController = new app.dialog2.ChoiceDialog(ctx);
                pairsController.showItems(result);
                activeDialog = pairsController.createReloadCallback();
                pairsController.setChoiceListener(new app.dialog2.ChoiceDialog.ChoiceListener() {
                    @Override
                    public void onConfirmed() {
                        FragmentActivity activity = (FragmentActivity) ctx;
                        // The context is cast to FragmentActivity, and nothing is added once it is
                        // finishing or destroyed, since a transaction on it would fail.
                        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                            return;
                        }

                        FindPairsFragment pairsGame = new FindPairsFragment();
                        Bundle args = new Bundle();
                        args.putSerializable("list", new CardList(result));
                        pairsGame.setArguments(args);

                        FragmentTransaction transaction = activity
                                .getSupportFragmentManager()
                                .beginTransaction();
                        // Enter and exit animations are mirrored for right-to-left layouts.
                        transaction.setCustomAnimations(AppUtils.isRtlLayout(ctx) ? AnimRes.enter_rtl : AnimRes.enter_ltr, AppUtils.isRtlLayout(ctx) ? AnimRes.exit_rtl : AnimRes.exit_ltr);
                        transaction.add(ViewIds.container, pairsGame, "FindPairsFragment").commit();

                        pairsGame.setCallback(new FindPairsFragment.GameCallback() {
                            @Override
                            public void onGameFinished() {
                                activeDialog = null;
                                pairsController = null;
                            }
                        });
                    }

                    @Override
                    public void onCancelled() {
                        activeDialog = null;
                        pairsController = null;
                    }
                });
            }
        });

        loader.loadCards(ctx, false);
    }

    /**
     * Shows the language dialog whenever a challenge alphabet exists, without consulting
     * canShowPromo or hasAnyDialog; it replaces any hook already stored.
     */
    public void showSessionDialog(Context ctx) {
        if (ctx == null) {
            return;
        }

        if (!AppUtils.hasChallengeAlphabet(ctx)) {
            return;
        }

        sessionDialog = new LanguageDialog(ctx);
        sessionDialog.show();
        activeDialog = sessionDialog.createDismissCallback();
        sessionDialog.setCallback(new LanguageDialog.ChoiceListener() {
            @Override
            public void onConfirmed() {
                activeDialog = null;
                sessionDialog = null;

                // Confirming chains into the share-image dialog, but only when the context is the
                // main activity.
                if (ctx instanceof MainActivity) {
                    new ShareImageDialog().show(((MainActivity) ctx).getSupportFragmentManager());
                }
            }

            @Override
            public void onCancelled() {
                activeDialog = null;
                sessionDialog = null;
            }
        });
    }

    /**
     * Shows the result-actions fragment in mode 1 when a challenge alphabet exists, with no promo
     * gate. Its hook is built here: when run, it removes the fragment if it is attached and then
     * calls this method again, so dismissActiveDialog rebuilds the fragment rather than only
     * closing it.
     */
    public void showWelcomeFragment(Context ctx) {
        if (ctx == null) {
            return;
        }
        if (!AppUtils.hasChallengeAlphabet(ctx)) {
            return;
        }

        welcomeFragment = new ResultActionsDialog();
        welcomeFragment.showWithMode(((MainActivity) ctx).getSupportFragmentManager(), 1);


        welcomeFragment.setActionListener(new ResultActionsDialog.ActionListener() {
            @Override
            public void onPrimary() {
                activeDialog = null;
                welcomeFragment = null;
            }

            @Override
            public void onSecondary() {
                activeDialog = null;
                welcomeFragment = null;

                ((MainActivity) ctx).openWordPracticeActivity();
            }
        });

        activeDialog = new DismissListener() {
            @Override
            public void onDismiss() {
                if (welcomeFragment != null && welcomeFragment.isAdded()) {
                    welcomeFragment.dismiss();
                }
                welcomeFragment = null;

                showWelcomeFragment(ctx);
            }
        };
    }

    /**
     * Shows the daily dialog when the promo gate passes and the build is not a test build. Both
     * level-warning preferences must be on, the course subscription must be active, there must be
     * no progress in types 2 and 3, and the user must not be anonymous.
     */
    public void showDailyDialog(Context ctx) {
        if (!canShowPromo(ctx)) {
            return;
        }

        if (AppUtils.isTestBuild()) {
            return;
        }

        int subId = AppUtils.getStoredLanguageId(ctx);
        SubscriptionManager mgr = SubscriptionManager.getInstance(ctx);
        boolean inSub = mgr.isActiveForCourse(subId);

        if (AppPreferences.isLevelWarningShow(ctx) && AppPreferences.isLevelWarningSession(ctx)) {
            LevelStateStore stateStore = new LevelStateStore(ctx);

            boolean bDone = stateStore.hasAnyProgress(2);
            boolean pDone = stateStore.hasAnyProgress(3);
            // needSub is false only for an anonymous signed-in user; having no user at all counts
            // as true.
            boolean needSub = FirebaseAuth.getInstance().getCurrentUser() != null
                    ? !FirebaseAuth.getInstance().getCurrentUser().isAnonymous()
                    : true;

            if (inSub && !bDone && !pDone && needSub) {
                // The session flag is switched off before showing, so the dialog appears at most
                // once while it stays off.
                AppPreferences.disableLevelWarningSession(ctx);

                dailyDialog = new ActionDialog(ctx);
                dailyDialog.showDialog(true);
                activeDialog = dailyDialog.createRecreator();
                dailyDialog.setListener(this::resetActiveState);
            }
        }
    }

    /**
     * Shown only when unclaimed rewards exist and the promo gate passes; closing clears both
     * fields.
     */
    public void showHintInform(Context context) {
        if (AppPreferences.getUnclaimedRewardCount(context) > 0 && canShowPromo(context)) {
            giftDialog = new RewardDialog(context);
            giftDialog.showDialog(true);
            activeDialog = giftDialog.createRecreateCallback();
            giftDialog.setListener(() -> {
                activeDialog = null;
                giftDialog = null;
            });
        }
    }

    /**
     * Adds the gift fragment after the award dialog closes; when state is already saved it returns
     * without adding anything. When the fragment reports a result, clearAwardState drops the award
     * tracking.
     */
    private void showGiftFragment(Context context) {
        OnboardingFragment giftFragment = new OnboardingFragment();
        FragmentManager fm = ((MainActivity) context).getSupportFragmentManager();

        if (fm.isStateSaved()) {
            return;
        }

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(AppUtils.isRtlLayout(context) ? AnimRes.enter_rtl : AnimRes.enter_ltr,
                AppUtils.isRtlLayout(context) ? AnimRes.exit_rtl : AnimRes.exit_ltr);
        // commitAllowingStateLoss tolerates a state save that happens after the isStateSaved
        // check.
        transaction.add(ViewIds.container, giftFragment, "AdGift3DaysFragment").commitAllowingStateLoss();
        giftFragment.setResultListener(this::clearAwardState);
    }

    private void clearAwardState() {
        activeDialog = null;
        awardState = null;
    }

    /**
     * Returns true only when the rate prompt was actually shown. The amount is element 1 of the
     * course totals. When subtractOld is set, the total recorded for the course is subtracted
     * first: 230 with 100 recorded gives 130 before rounding. The rounded bucket must be positive
     * and not yet marked as shown.
     */
    public boolean showAdDialog(Context context, boolean subtractOld) {
        if (!canShowPromo(context) || AppPreferences.isRateAppState(context)) {
            return false;
        }

        int earnings = new EarningsStore().getCourseTotals(context, AppUtils.getStoredLanguageId(context))[1];

        if (subtractOld) {
            int recorded = AppPreferences.getRateAppEarningTotal(context, AppUtils.getStoredLanguageId(context));
            earnings = earnings - recorded;
        }

        earnings = AppUtils.roundToBucket(earnings);
        if (earnings > 0 && !AppPreferences.isRateAppStateFor(context, earnings)) {
            rateDialog = new RatePromptDialog(context, earnings);
            rateDialog.showDialog(true);
            activeDialog = rateDialog.createRetryCallback();
            rateDialog.setListener(() -> {
                activeDialog = null;
                rateDialog = null;
            });

            return true;
        }
        return false;
    }

    public void showBuyHintsInform(Context context) {
        // Shows a purchased-hints message when either count is positive, with no promo gate. The
        // counts are reset before showing, so each purchase is reported once; the two counts fill
        // the message text.
        int[] hintCounts = AppPreferences.getPurchaseHintCounts(context);

        if (hintCounts[0] > 0 || hintCounts[1] > 0) {
            AppPreferences.resetPurchaseHintCounts(context);
            messageDialog = new MessageDialog2();
            messageDialog.showMessage(context, context.getString(ResourceIds.hint_message_title), context.getString(ResourceIds.hint_message_text, String.valueOf(hintCounts[0]), String.valueOf(hintCounts[1])));

            activeDialog = messageDialog.createCloseListener();
            messageDialog.setOnCancelListener(() -> {
                activeDialog = null;
                messageDialog = null;
            });
        }
    }

    /**
     * Shows the upsell counter when the promo gate passes, a default category exists, and
     * getLevelState reports state 2 for it. Placement readiness is set to -1 before showing so the
     * state is not met again; any exception quietly skips the dialog.
     */
    public void showUpsellDialog(Context context) {
        if (!canShowPromo(context)) return;
        int ready = AppPreferences.getPlacementLevelReady(context);
        int lang = AppUtils.getStoredLanguageId(context);
        LevelStateStore sRepo = new LevelStateStore(context);
        LessonResult sub = AppUtils.getDefaultCategory(context, 2, lang);

        if (sub != null) {
            try {
                boolean premium = SubscriptionManager.getInstance(context).isActiveForCourse(lang);
                int state = sRepo.getLevelState(
                        lang, 2, sub.getLevelCount(), ready, premium
                );
                if (state == 2) {
                    AppPreferences.setPlacementLevelReady(context, -1);
                    upsellDialog = new CountDialog(context);
                    upsellDialog.showCount(true);
                    activeDialog = upsellDialog.createCloseListener();
                    upsellDialog.setOnCloseListener(() -> {
                        activeDialog = null;
                        upsellDialog = null;
                    });
                }
            } catch (Exception ignored) {
            }
        }
    }
    /**
     * Has two paths. A signed-in user who should see the legacy sign-in banner gets it, and
     * passing lifetime skips the promo gate. Otherwise the legacy tier chooses a message: -1 or a
     * failed gate returns at once. Any other tier is marked as shown before its text is looked up,
     * and only tiers 2, 4 and 5 have text to show.
     */
    public void showBannerDialog(Context ctx, boolean lifetime) {
        LegacyMigrator legacyHelper = new LegacyMigrator();
        if (legacyHelper.shouldShowSignInLegacy(ctx) && ((BaseAuthActivity) ctx).isUserSignedIn()) {
            if (lifetime || canShowPromo(ctx)) {
                bannerDialog = new MessageDialog2(ctx);
                bannerDialog.showDialog(true);
                activeDialog = bannerDialog.createRecreateCallback();

                bannerDialog.setCallback(new MessageDialog2.MessageDismissCallback() {
                    @Override
                    public void onDismiss() {
                        activeDialog = null;
                        bannerDialog = null;
                    }
                });
            }
        } else {
            int tier = legacyHelper.getLegacyTier(ctx);
            if (tier == -1 || !canShowPromo(ctx)) return;

            legacyHelper.markLegacyShown(ctx);
            Resources r = ctx.getResources();
            String hdr = r.getString(ResourceIds.legacy_dialog_hdr);
            String body;

            switch (tier) {
                case 2:
                    body = r.getString(ResourceIds.legacy_dialog_2);
                    break;
                case 4:
                    body = r.getString(ResourceIds.legacy_dialog_4);
                    break;
                case 5:
                    body = r.getString(ResourceIds.legacy_dialog_5);
                    break;
                default:
                    body = null;
            }
            if (body == null) return;

            messageDialog = new MessageDialog2();
            messageDialog.showMessage(ctx, hdr, body);
            activeDialog = messageDialog.createCloseListener();
            messageDialog.setOnCancelListener(() -> {
                activeDialog = null;
                messageDialog = null;
            });
        }
    }
    /**
     * For a signed-in-legacy case with no user signed in, shows a sign-in prompt with the referrer
     * reward inserted into both the header and the body; there is no promo gate. Both choices
     * clear tracking and return false, and the positive choice also posts RangeInfo(18) on the
     * default EventBus.
     */
    public void showAlertDialog(Context ctx) {
        LegacyMigrator checker = new LegacyMigrator();
        if (checker.shouldShowLegacyDialog(ctx) && !((BaseAuthActivity) ctx).isUserSignedIn()) {
            String reward = new RemoteConfigReader().getReferrerReward(ctx);
            alertDialog = new ConfirmDialog(ctx);
            alertDialog.showWithImage(
                    ctx.getResources().getString(ResourceIds.up_legacy_dialog_hdr, reward),
                    ctx.getResources().getString(ResourceIds.up_legacy_dialog_body, reward),
                    ctx.getResources().getString(ResourceIds.signin),
                    ctx.getResources().getString(ResourceIds.cancel),
                    true,
                    ResourceIds2.dialog_referrer
            );

            activeDialog = alertDialog.createRecreateAction();
            alertDialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
                @Override
                public boolean onPositive() {
                    activeDialog = null;
                    alertDialog = null;
                    EventBus.getDefault().post(new RangeInfo(18));
                    return false;
                }

                @Override
                public boolean onNegative() {
                    activeDialog = null;
                    alertDialog  = null;
                    return false;
                }
            });
        }
    }
    /**
     * The trial dialog is keyed to the first-open timestamp, and -1 there means it is finished.
     * With immediate set, the method only marks the timestamp finished and shows nothing.
     * Otherwise it needs a positive timestamp and at least one whole day since then: 30 hours
     * gives 1 and shows it, 20 hours gives 0 and waits.
     */
    public void showTrialDialog(Context ctx, boolean immediate) {
        if (!canShowPromo(ctx)) return;

        long BASE = AppPreferences.getFirstOpenAppTimestamp(ctx);

        if (immediate) {
            if (BASE != -1) {
                AppPreferences.setFirstOpenAppTimestamp(ctx, -1);
            }
            return;
        }

        if (BASE <= 0 || (int) ((AppUtils.getTrueTimeMillis() - BASE) / (24 * 60 * 60 * 1000)) < 1) {
            return;
        }

        trialDialog = new ChoiceDialog(ctx);
        trialDialog.showDialog(true);
        activeDialog = trialDialog.createRecreateCallback();
        trialDialog.setCallback(new ChoiceDialog.ChoiceCallback() {
            // All three callbacks mark the timestamp finished so the dialog never returns, but
            // only onDismiss clears the tracking fields.
            @Override public boolean onAccept() {
                AppPreferences.setFirstOpenAppTimestamp(ctx, -1);
                return false;
            }
            @Override public boolean onSkip() {
                AppPreferences.setFirstOpenAppTimestamp(ctx, -1);
                if (ctx instanceof MainActivity) {
                    ((MainActivity) ctx).resetToDashboard(true);
                }
                return false;
            }
            @Override public boolean onDismiss() {
                activeDialog = null;
                trialDialog  = null;
                AppPreferences.setFirstOpenAppTimestamp(ctx, -1);
                return false;
            }
        });
    }
    /**
     * Shows the hot premium offer when isLevelEligible passes, the user has at least 50 bees, the
     * offer type is 7 and the hot-offer preference is on. The preference is switched off before
     * posting, so the offer is shown once.
     */
    public void showTutorialDialog(final Context ctx, final boolean smartCheck) {
        if (!isLevelEligible(ctx)) {
            return;
        }


        int bees = new EarningsStore().totalBees(ctx);

        OfferManager sec = new OfferManager(ctx);
        String ma = bees + " " + sec.getOfferType() + " " + AppPreferences.isHotOfferEnabled(ctx);

        if (bees < 50) {
            return;
        }
        if (sec.getOfferType() != 7) {
            return;
        }
        if (!AppPreferences.isHotOfferEnabled(ctx)) {
            return;
        }
        AppPreferences.setHotOfferState(ctx, false);
        // With smartCheck the dialog appears after 1.5 seconds; hotOfferDialog is only assigned
        // inside the runnable, so hasAnyDialog stays false during the delay.
        long delayMs = smartCheck ? 1500L : 0;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hotOfferDialog = new PremiumOfferDialog(ctx);
                hotOfferDialog.setOnPurchaseListener(new PremiumOfferDialog.PremiumListener() {
                    @Override
                    public boolean onPremiumAction() {
                        activeDialog   = null;
                        hotOfferDialog = null;
                        return false;
                    }
                });
                hotOfferDialog.showOffer(smartCheck);
                activeDialog = hotOfferDialog.createRefreshListener();
            }
        }, delayMs);
    }
    /**
     * Offers the lifetime product in a shake fragment at most once per day for each offer index.
     * The activity must be alive, no dialog tracked, a lifetime offer present, and the day number
     * past the stored one: today 200 with 200 stored skips, while 199 stored shows.
     */
    public void showShakeOfferFragment(Context ctx) {
        if (!(ctx instanceof MainActivity)) {
            return;
        }

        MainActivity activity = (MainActivity) ctx;

        if (activity.isDestroyed() || activity.isFinishing()) {
            return;
        }

        if (hasAnyDialog()) {
            return;
        }

        OfferManager mgr = new OfferManager(ctx);
        int offerIdx = mgr.getOfferIndex(ctx);

        PurchaseInfo.OfferHolder lifetime = mgr.getLifetimeOffer(ctx);

        if (lifetime == null) {
            return;
        }

        int today = AppUtils.getCurrentDayNumber();
        int last = AppPreferences.getShakeShowDay(ctx, offerIdx);

        if (today - last < 1) {
            return;
        }

        ShakeOfferFragment shake = new ShakeOfferFragment();
        Bundle args = new Bundle();
        args.putSerializable("product", lifetime);
        args.putInt("category", offerIdx);
        shake.setArguments(args);

        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        // offerShown is raised only after this check, so a skipped transaction leaves nothing
        // tracked.
        if (fragmentManager.isStateSaved()) {
            return;
        }

        offerShown = true;

        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.setCustomAnimations(
                AppUtils.isRtlLayout(ctx) ? AnimRes.enter_rtl
                        : AnimRes.enter_ltr,
                AppUtils.isRtlLayout(ctx) ? AnimRes.exit_rtl
                        : AnimRes.exit_ltr
        );

        ft.add(ViewIds.container, shake, "AdShakeOfferFragment")
                .commit();

        shake.setCallback(new ShakeOfferFragment.Callback() {
            @Override
            public void onAction() {
                activeDialog = null;
                offerShown = false;
            }
        });
    }
    /**
     * Gate for the hot offer based on the course subscription: selected index 0 or 3 is excluded,
     * index 1 is excluded once it has 12 or more stars, and every other index is allowed.
     */
    private boolean isLevelEligible(Context ctx) {
        int lang = AppUtils.getStoredLanguageId(ctx);
        SubscriptionManager mgr = SubscriptionManager.getInstance(ctx);
        LessonInfo info = mgr.getSubscriptionStatus(lang);

        if (info.getSelectedIndex() == 0)
            return false;

        if (info.getSelectedIndex() == 1
                && info.getStarCount() >= 12)
            return false;

        if (info.getSelectedIndex() == 3)
            return false;

        return true;
    }
    /**
     * Reports pending alphabet, word and phrase levels when level availability is enabled and the
     * promo gate passes; it shows if any count is positive. The hook is whatever show() returns.
     */
    public void showRewardDialog(Context ctx) {
        if (!canShowPromo(ctx)) {
            return;
        }

        if (!AppPreferences.isUserLevelsAvailability(ctx)) {
            return;
        }

        int alphabet = countPendingLevels(ctx, 1);
        int words = countPendingLevels(ctx, 2);
        int phrases = countPendingLevels(ctx, 3);

        if (alphabet > 0 || words > 0 || phrases > 0) {
            rewardDialog = new RewardDialog2(ctx, alphabet, words, phrases);
            rewardDialog.setCancelable(true);
            activeDialog = rewardDialog.show();

            rewardDialog.setListener(new RewardDialog2.CloseListener() {
                @Override public void onClose() {
                    activeDialog = null;
                    rewardDialog = null;
                }
            });
        }
    }
    /**
     * Shows the share-and-earn offer once: the cycle must not yet be 2, this must be a new entry,
     * and the trial dialog must have been shown more than three days (259,200,000 ms) ago. The
     * cycle is set to 2 before showing. Accepting posts RangeInfo(19) on the default EventBus.
     */
    public void showOfferDialog(final Context ctx, final boolean isNewEntry) {
    if (canShowPromo(ctx)) {
        int currentCycle = AppPreferences.getShareAndEarnDialogCycle(ctx);
        if (currentCycle != 2) {
            long lastShow = AppPreferences.getTrialDialogShowedTime(ctx);
            boolean longEnough = lastShow > 0
                    && (AppUtils.getTrueTimeMillis() - lastShow) > (1000L * 60 * 60 * 24 * 3);

            if (isNewEntry && longEnough) {
                AppPreferences.setShareAndEarnDialogCycle(ctx, 2);
                offerDialog = new ConfirmDialog(ctx);
                offerDialog.showDialog();
                activeDialog = offerDialog.createRecreateCallback();
                offerDialog.setCallbacks(new ConfirmDialog.ConfirmCallback() {
                    @Override public boolean onAccept() {
                        activeDialog = null;
                        offerDialog = null;

                        EventBus.getDefault().post(new RangeInfo(19));
                        return false;
                    }
                    @Override public boolean onDismiss() {
                            activeDialog = null;
                            offerDialog     = null;
                            return false;
                        }
                    }
                );
            }
        }
    }
  }
  /**
   * Close listener for the daily dialog; clears both its tracking fields.
   */
  private void resetActiveState() {
          activeDialog = null;
                dailyDialog  = null;
  }

    /**
     * Runs the stored hook but does not null it; clearing is left to each dialog's own listeners.
     * For the welcome fragment this re-shows it.
     */
    public void dismissActiveDialog() {
        if (activeDialog != null) {
            activeDialog.onDismiss();
        }
    }
}
