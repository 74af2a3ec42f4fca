/*
 * Base screen class that adds shared helpers to the sign-in activity it extends: database cleanup
 * for two lesson categories, a flexible in-app update flow, a survey gate, an in-app review
 * request, stats header and bottom navigation styling, and discounted subscription promos. Several
 * flows meet through public fields: the update listeners set updateDownloaded,
 * showUpdateReadyDialog consumes it, and the dialog's close handler calls onInstallRequested to
 * finish the install. In this class only checkAppUpdate creates appUpdateManager, so it must run
 * before resumeAppUpdate or onInstallRequested. Asynchronous callbacks in the cleanup and promo
 * code reach the activity through weak references, so a pending download or query does not keep it
 * alive.
 */
package app.glide;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import events2.LessonResult;
import events2.LessonResult.LessonEntry;

import com.norvotix.activities.NPSActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager2;
import com.norvotix.utils.FileDownloaderUtil;
import com.norvotix.utils.PurchaseInfo.SubscriptionOffer;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.install.InstallState;

import app.dialog.MessageDialog2;
import app.dialog.ModeDialog;

import app.endgame.InAppNotifier;

import app.model.dashboard.DashboardEvent;

import model3.Setting;

import app.progress.EarningsStore;
import app.progress.LevelStateStore;
import app.progress.SubscriptionManager;

import resources.R;

import achievements.RemoteConfigReader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends com.norvotix.activities.BaseAuthActivity
{
    /**
     * Id of the bottom navigation item whose toolbar is shown; -1 matches none of the ids
     * updateStatsHeader tests, so the header is left as it is until this is set.
     */
    public int toolbarMode = -1;
    /**
     * Set by either update-state path once the download is complete, and cleared by
     * showUpdateReadyDialog when it shows the prompt, so the prompt is not shown again until a
     * path sets it anew.
     */
    public boolean updateDownloaded = false;
    /**
     * While true, showUpdateReadyDialog returns false without showing anything.
     */
    public boolean dialogShown = false;
    public boolean npsShown = false;

    /**
     * Compared against the true time in showNpsIfNeeded; at its initial 0 the ten-second gate
     * passes for any current time above 10000 ms.
     */
    public long lastNpsCheckTime = 0;

    /** The screen's sign-in method: it makes the credential client, auth and login callbacks that sign-in and sign-out use. */
    public void setScreenMode(int mode)
    {
        setSignInMethod(mode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs the same pass for category 2 with Words_ files and category 3 with Phrases_ files. For
     * each lesson entry whose level state is 2, it calls removeSmallDatabaseFile on the course's
     * database and on the current language's database. It then downloads that category's databases
     * if either file is now absent.
     */
    public void cleanUpDatabases()
    {
        // courseId comes from getStoredLanguageId and currentLangId from getLanguageId; when the
        // two are equal, both remove calls and both existence checks target one file.
        int courseId = AppUtils.getStoredLanguageId(this);
        int currentLangId = AppUtils.getLanguageId(this);
        // Whether the course is fully unlocked feeds into every level state lookup below.
        boolean isFullCourse = SubscriptionManager
                .getInstance(this)
                .isActiveForCourse(courseId);
        LessonResult result;

        // A null result skips the category entirely and leaves its files untouched.
        result = AppUtils.getDefaultCategory(this, 2, courseId);

        if(result != null)
        {
            int groupCount = result.getGroupCount();
            LevelStateStore levelStateStore = new LevelStateStore(this);

            for (LessonEntry entry : result.getEntries())
            {
                int levelState = levelStateStore.getLevelState(
                        courseId, 2, groupCount, entry.getLevelId(), isFullCourse);

                if (levelState == 2)
                {
                    // The path is taken before the remove call, but existence is tested after it,
                    // so the download runs only when a file is absent at that point.
                    String courseDbPath = getDatabasePath("Words_" + courseId + ".db").toString();
                    AppUtils.removeSmallDatabaseFile(this, "Words_" + courseId + ".db");

                    String languageDbPath = getDatabasePath("Words_" + currentLangId + ".db").toString();
                    AppUtils.removeSmallDatabaseFile(this, "Words_" + currentLangId + ".db");

                    if (!new File(courseDbPath).exists() || !new File(languageDbPath).exists())
                    {
                        // The download outlives this call; the weak reference lets the activity be
                        // collected meanwhile. The finished callback checks that the activity is
                        // still present and not finishing before it rebuilds tables or posts the
                        // dashboard event.
                        WeakReference<BaseActivity> activityRef = new WeakReference<>(this);
                        FileDownloaderUtil.getInstance(this, false)
                                .downloadMissingDbs(2, new FileDownloaderUtil.DownloadCallback() {
                                    @Override
                                    public void onFinished() {
                                        BaseActivity activity = activityRef.get();
                                        if (activity != null && !activity.isFinishing()) {
                                            AppUtils.rebuildGroupTablesAlternate(activity, true);
                                            org.greenrobot.eventbus.EventBus.getDefault().post(new DashboardEvent(2, 101));
                                        }
                                    }
                                });
                    }
                }
            }
        }

        // Same steps for category 3; its finished callback uses rebuildGroupTables rather than the
        // alternate form used for category 2.
        result = AppUtils.getDefaultCategory(this, 3, courseId);

        if(result != null)
        {
            int groupCount = result.getGroupCount();
            LevelStateStore levelStateStore = new LevelStateStore(this);

            for (LessonEntry entry : result.getEntries())
            {
                int levelState = levelStateStore.getLevelState(
                        courseId, 3, groupCount, entry.getLevelId(), isFullCourse);

                if (levelState == 2)
                {
                    String courseDbPath = getDatabasePath("Phrases_" + courseId + ".db").toString();
                    AppUtils.removeSmallDatabaseFile(this, "Phrases_" + courseId + ".db");

                    String languageDbPath = getDatabasePath("Phrases_" + currentLangId + ".db").toString();
                    AppUtils.removeSmallDatabaseFile(this, "Phrases_" + currentLangId + ".db");

                    if (!new File(courseDbPath).exists() || !new File(languageDbPath).exists())
                    {
                        WeakReference<BaseActivity> activityRef = new WeakReference<>(this);
                        FileDownloaderUtil.getInstance(this, false)
                                .downloadMissingDbs(3, new FileDownloaderUtil.DownloadCallback() {
                                    @Override
                                    public void onFinished() {
                                        BaseActivity activity = activityRef.get();
                                        if (activity != null && !activity.isFinishing()) {
                                            AppUtils.rebuildGroupTables(activity, true);
                                            org.greenrobot.eventbus.EventBus.getDefault().post(new DashboardEvent(3, 101));
                                        }
                                    }
                                });
                    }
                }
            }
        }
    }

    /* =====================================================
       Dynamic update check
       ===================================================== */
    public com.google.android.play.core.appupdate.AppUpdateManager appUpdateManager;


    /**
     * Creates the update manager on first use and starts a flexible update only when one is
     * available and the flexible type is allowed; otherwise nothing happens. Any exception,
     * including one from creating the manager, is swallowed so the screen keeps running without
     * updates. A failed info task never reaches the success listener.
     */
    public void checkAppUpdate()
    {
        try
        {
            if (appUpdateManager == null) {appUpdateManager = com.google.android.play.core.appupdate.AppUpdateManagerFactory.create(this);}

            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<com.google.android.play.core.appupdate.AppUpdateInfo>() {
                @Override
                public void onSuccess(com.google.android.play.core.appupdate.AppUpdateInfo info) {
                    if (info.updateAvailability() == com.google.android.play.core.install.model.UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(com.google.android.play.core.install.model.AppUpdateType.FLEXIBLE))
                    {
                        startFlexibleUpdate(info);
                    }
                }
            });
        }
        catch (Exception ignored)
        {}
    }

    /**
     * When true, the next back press is spent on the review request instead of normal back
     * handling.
     */
    public boolean reviewPending = false;
    /**
     * Returns true when it consumed the back press. The flag and the stored preference are both
     * cleared before the review is requested, so the review is asked for once even if the request
     * fails.
     */
    public boolean onBackPressedReview()
    {
        if(reviewPending)
        {
            reviewPending = false;
            AppPreferences.setNeedShowGoogleInAppReview(this, false);
            requestInAppReview();

            return true;
        }

        return false;
    }

    public boolean showNpsIfNeeded()
    {
        // The survey is considered only when no user language code is stored and the survey
        // preference is 0.
        if(!AppPreferences.hasUserLanguageCode(this)
                && AppPreferences.getShowSurvey(this) == 0)
        {
            // totals[1] is the bee total, the same value updateStatsHeader writes into the bees
            // counter.
            int sessionCount = AppPreferences.getAppSessionCount(this);
            final int[] totals = new EarningsStore().getCurrentCourseTotals(this);
            long surveyLastShowTime = AppPreferences.getSurveyLastShowTime(this);
            long currentTime = AppUtils.getTrueTimeMillis();

            RemoteConfigReader remoteConfigReader = new RemoteConfigReader();
            int surveySession = remoteConfigReader.getNpsAfter(this);
            // All four conditions must hold. At least 10 s must have passed since
            // lastNpsCheckTime, sessions must exceed the remote threshold, and bees must exceed
            // their remote threshold. There must also be no earlier survey, or more than
            // 1,728,000,000 ms (20 days) since it. Example: with thresholds 5 and 100, 6 sessions
            // and 101 bees pass, while 5 sessions do not.
            int surveyBees = remoteConfigReader.getNpsAfterBees(this);

            // 10000 - is 10 seconds
            if (currentTime - lastNpsCheckTime > 10000
                    && sessionCount > surveySession
                    && totals[1] > surveyBees
                    && (surveyLastShowTime == 0 || (currentTime - surveyLastShowTime) > 1728000000))
            {
                // The window's soft input mode is set before the survey screen starts. Storing the
                // show time afterwards makes the 20-day gap apply to the next check.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                startActivityForResult(new Intent(this, NPSActivity.class), 987);
                AppPreferences.setSurveyLastShowTime(this);

                // True means the survey screen was launched.
                return true;
            }
        }

        return false;
    }

    /**
     * Re-checks an update started earlier and raises the restart prompt if its download is
     * complete. It does nothing until checkAppUpdate has created the manager. Copying the field to
     * a local keeps the null check and the use on the same reference.
     */
    public void resumeAppUpdate()
    {
        com.google.android.play.core.appupdate.AppUpdateManager appUpdateManager = this.appUpdateManager;
        if (appUpdateManager != null)
        {
            try
            {
                appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<com.google.android.play.core.appupdate.AppUpdateInfo>() {
                    @Override
                    public void onSuccess(com.google.android.play.core.appupdate.AppUpdateInfo info)
                    {

                        if (info.installStatus() == com.google.android.play.core.install.model.InstallStatus.DOWNLOADED)
                        {
                            updateDownloaded = true;
                            showUpdateReadyDialog();
                        }
                    }
                });
            }
            catch (Exception ignored)
            {}
        }
    }

    /**
     * Returns InAppNotifier's notification count, not the session count stored in preferences that
     * showNpsIfNeeded reads.
     */
    public int getSessionCount()
    {
        return new InAppNotifier().countNotifications(this);
    }

    /**
     * Asks the review service for a ReviewInfo and launches the review flow only when that request
     * succeeded. A failed request and the flow's outcome are both ignored, so callers get no
     * signal whether a review was shown.
     */
    public final void requestInAppReview()
    {
        com.google.android.play.core.review.ReviewManager reviewManager = com.google.android.play.core.review.ReviewManagerFactory.create(this);

        Task<com.google.android.play.core.review.ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful())
            {
                com.google.android.play.core.review.ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);
                flow.addOnCompleteListener(flowTask -> {

                });
            }
        });
    }

    /**
     * Stores the flag to show the what's-new screen before completeUpdate, because completing a
     * flexible update restarts the app. It expects appUpdateManager to be set, which
     * checkAppUpdate does.
     */
    public void onInstallRequested()
    {
        AppPreferences.setShowWhatsNewScreen(this, true);
        appUpdateManager.completeUpdate();
    }

    /**
     * Registers a state listener before starting the flexible update, so the downloaded state is
     * not missed; the listener is removed once the download is done, fails or is declined.
     */
    public void startFlexibleUpdate(com.google.android.play.core.appupdate.AppUpdateInfo appUpdateInfo)
    {

        if (appUpdateManager != null)
        {
                com.google.android.play.core.install.InstallStateUpdatedListener listener = new com.google.android.play.core.install.InstallStateUpdatedListener() {
                    @Override
                    public void onStateUpdate(InstallState state)
                    {
                        // The listener removes itself on any final state (downloaded, failed or
                        // canceled), so repeated updates do not pile up listeners.
                        if (state.installStatus() == com.google.android.play.core.install.model.InstallStatus.DOWNLOADED)
                        {
                            updateDownloaded = true;
                            showUpdateReadyDialog();
                            appUpdateManager.unregisterListener(this);
                        }
                        else if (state.installStatus() == com.google.android.play.core.install.model.InstallStatus.FAILED
                                || state.installStatus() == com.google.android.play.core.install.model.InstallStatus.CANCELED)
                        {
                            appUpdateManager.unregisterListener(this);
                        }
                    }
                };

            try
            {
                appUpdateManager.registerListener(listener);
                appUpdateManager.startUpdateFlow(
                        appUpdateInfo,
                        this,
                        com.google.android.play.core.appupdate.AppUpdateOptions.defaultOptions(com.google.android.play.core.install.model.AppUpdateType.FLEXIBLE))
                        .addOnCompleteListener(task -> {
                            // Any failure, a missing result, or a code other than RESULT_OK means
                            // the user did not accept the flow, so the listener is removed here.
                            if (!task.isSuccessful() || task.getResult() == null
                                    || task.getResult() != android.app.Activity.RESULT_OK)
                            {
                                appUpdateManager.unregisterListener(listener);
                            }
                        });
            }
            catch (Exception ignored)
            {
                // If registering or starting the flow throws, the listener is removed so it does
                // not stay attached to the manager.
                appUpdateManager.unregisterListener(listener);
            }
        }
    }


    /**
     * Writes points (totals[0]) and bees (totals[1]) into the collapsing header. It then shows the
     * header parts on the home and dashboard tabs, and hides them while keeping their space on the
     * words, phrases and notifications tabs. Any other toolbarMode, including the initial -1,
     * leaves visibility as it was.
     */
    public void updateStatsHeader()
    {
        final int[] totals = new EarningsStore().getCurrentCourseTotals(this);
        TextViewCustom pointsCount = findViewById(R.id.collapse_text_points_value);
        TextViewCustom beesCount = findViewById(R.id.collapse_text_bees_value);

        pointsCount.setText(String.valueOf(totals[0]));
        beesCount.setText(String.valueOf(totals[1]));

        RelativeLayout pointsBeesLayout = findViewById(R.id.collapse_points_bees);
        RelativeLayout userInfoTap = findViewById(R.id.user_info_info_tap);
        CollapsingToolbarLayout toolbarLayout = findViewById(R.id.collapse_toolbar);

        if ((toolbarMode == R.id.navigation_home) || (toolbarMode == R.id.navigation_dashboard))
        {
            if (pointsBeesLayout != null)
                pointsBeesLayout.setVisibility(View.VISIBLE);

            if (userInfoTap != null)
                userInfoTap.setVisibility(View.VISIBLE);

            if (toolbarLayout != null)
                toolbarLayout.setVisibility(View.VISIBLE);
        }
        else if ((toolbarMode == R.id.navigation_more_words) || (toolbarMode == R.id.navigation_phrases_sentence) || (toolbarMode == R.id.navigation_notifications))
        {
            if (pointsBeesLayout != null)
                pointsBeesLayout.setVisibility(View.INVISIBLE);

            if (userInfoTap != null)
                userInfoTap.setVisibility(View.INVISIBLE);

            if (toolbarLayout != null)
                toolbarLayout.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Updates the text size of items in the bottom navigation view
     * based on the user's font dimension preference.
     *
     * @param bottomNavigation The BottomNavigationView to update.
     */
    public void adjustBottomNavTextSize(BottomNavigationView bottomNavigation) {

        // Each item view is found by its menu item id; items whose view is not found are skipped.
        for (int i = 0; i < bottomNavigation.getMenu().size(); i++) {
            BottomNavigationItemView itemView = bottomNavigation.findViewById(bottomNavigation.getMenu().getItem(i).getItemId());
            // Preference value 1 keeps the base size; any other value scales by 1.2, so a 12 dp
            // base label becomes 14.4.
            float scaleFactor = AppPreferences.getTextFontDimension(this) == 1 ? 1 : 1.2f;
            if (itemView != null) {

                TextView textView = itemView.findViewById(R.id.bottom_nav_label);
                if (textView != null) {
                    // The dimension is read in pixels and converted back to dp because
                    // setTextSize(float) takes scaled pixels; the scale factor is applied after
                    // the conversion.
                    float textSizeDp = AppUtils.pxToDp(getResources().getDimensionPixelSize(R.dimen.bottom_nav_label_text_size));
                    textView.setTextSize(textSizeDp * scaleFactor);
                }

                TextView textViewSecond = itemView.findViewById(R.id.bottom_nav_second_label);
                if (textViewSecond != null) {
                    float textSizeDp = AppUtils.pxToDp(getResources().getDimensionPixelSize(R.dimen.bottom_nav_second_label_text_size));
                    textViewSecond.setTextSize(textSizeDp * scaleFactor);
                }
            }
        }


    }

    /* =====================================================
       Update downloaded -> restart prompt
       ===================================================== */

    public boolean showUpdateReadyDialog()
    {
        // Returns false and shows nothing when no download is pending or dialogShown is true.
        // updateDownloaded is cleared before showing, so a second call from the resume path or the
        // state listener does not stack another prompt.
        if (!updateDownloaded || dialogShown) return false;
        updateDownloaded = false;
        MessageDialog2 dialog = new MessageDialog2();
        // The cancel listener's onClose triggers the install through onInstallRequested.
        dialog.setOnCancelListener(new MessageDialog2.MessageDialogListener() {
            @Override
            public void onClose()
            {
                onInstallRequested();
            }
        });

        String title = getString(R.string.new_version_available_tittle);
        String message = getString(R.string.new_version_available_message);
        String close = getString(R.string.new_version_available_close);

        dialog.showDetailMessage(this, title, message, close);
        return true;
    }

    public void setNpsShown() {
        npsShown = true;
    }

    /**
     * Chooses the promo from the remote config offer key. The 6-month and yearly keys query the
     * subscription for its offers, and the lifetime keys query the base lifetime product together
     * with the discounted one; any other key does nothing. Each listener is set on the shared
     * billing manager before its query so the result reaches it, and dialogs are built on the UI
     * thread.
     */
    public void showSubscriptionPromo()
    {
        BillingManager2 manager = BillingManager2.getInstance(this);
        final WeakReference<BaseActivity> activityRef = new WeakReference<>(this);
        RemoteConfigReader configReader = new RemoteConfigReader();
        final String subscriptionSku = configReader.getNpsOffer(this);

        switch (subscriptionSku)
        {
            case "6month_50off":
                manager.setSubscriptionListener(new BillingManager2.SubscriptionQueryListener() {
                    @Override
                    public void onSuccess(ArrayList<Setting> settings)
                    {
                        // Only the first Setting is used; an empty or missing list, or a collected
                        // activity, ends the callback without a dialog.
                        if(activityRef.get() == null || settings == null || settings.isEmpty()) return;

                        Setting setting  = settings.get(0);

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ArrayList<SubscriptionOffer> offers = new ArrayList<>();
                                offers.add(setting.getConfig().getSixMonthOffer());
                                offers.add(setting.getConfig().getSixMonth50offOffer());

                                // The dialog is shown only when the regular offer costs less than
                                // 1.1 times the discounted one. Example: regular 10,000,000 micros
                                // against discounted 9,500,000 gives 10,450,000, so it shows;
                                // discounted 5,000,000 gives 5,500,000, so it does not.
                                if(offers.get(0).getPriceMicros() < offers.get(1).getPriceMicros() * 1.1f)
                                {
                                    ModeDialog dialog = new ModeDialog(activityRef.get());
                                    dialog.setMode(1);
                                    dialog.setOtherItems(offers);
                                    dialog.show(false);
                                }
                            }
                        });

                    }

                    @Override
                    public void onError(String s)
                    {

                    }
                });

                manager.querySubscription("com.fel.all.subscription");
                break;

            case "lifetime_30off":
            case "lifetime_50off":

                // Any key reaching here is one of the two lifetime keys, so the ternary picks the
                // 30off product id for lifetime_30off and the 50off id otherwise.
                final String lifetimeSku =
                        subscriptionSku.equals("lifetime_30off")
                                ? "com.fel.premium.lifetime.30off"
                                : "com.fel.premium.lifetime.50off";

                manager.setProductQueryListener(new BillingManager2.ProductQueryListener() {
                    @Override
                    public void onSuccess(ArrayList products)
                    {
                        if(products == null || products.isEmpty()) return;

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(isFinishing()) return;

                                ModeDialog dialog = new ModeDialog(activityRef.get());
                                dialog.setMode(2);
                                dialog.setItems(products);
                                dialog.show(false);
                            }
                        });
                    }

                    @Override
                    public void onError(String s)
                    {

                    }
                });

                // Both the base lifetime product and the discounted one are queried, and the whole
                // product list is handed to the dialog.
                List<String> lifetimeSkuList = new ArrayList<>();
                lifetimeSkuList.add("com.fel.premium.lifetime");
                lifetimeSkuList.add(lifetimeSku);
                manager.queryInAppProducts(lifetimeSkuList);
                break;

            case "year_30off":
            case "year_50off":

                manager.setSubscriptionListener(new BillingManager2.SubscriptionQueryListener() {
                    @Override
                    public void onSuccess(ArrayList<Setting> settings)
                    {
                        if(activityRef.get() == null || settings == null || settings.isEmpty()) return;

                        Setting setting  = settings.get(0);

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ArrayList<SubscriptionOffer> offers = new ArrayList<>();
                                offers.add(setting.getConfig().getYearlyOffer());
                                // The second offer follows the key: the 30off yearly offer for
                                // year_30off, otherwise the 50off one. The price check below
                                // matches the 6-month case.
                                offers.add(subscriptionSku.equals("year_30off")
                                        ? setting.getConfig().getYearly30offOffer()
                                        : setting.getConfig().getYearly50offOffer());

                                if(offers.get(0).getPriceMicros() < offers.get(1).getPriceMicros() * 1.1f)
                                {
                                    ModeDialog dialog = new ModeDialog(activityRef.get());
                                    dialog.setMode(1);
                                    dialog.setOtherItems(offers);
                                    dialog.show(false);
                                }
                            }
                        });

                    }

                    @Override
                    public void onError(String s)
                    {

                    }
                });

                manager.querySubscription("com.fel.all.subscription");
                break;
        }
    }
}
