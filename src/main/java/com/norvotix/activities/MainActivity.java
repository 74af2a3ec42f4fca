/*
 * Drives the main screen. Bottom-bar selections swap tagged tab fragments (dashboard, you, tools,
 * store, more), and course lists, menus, search and offers are added as overlays in the wallpaper
 * frame. Input comes from lifecycle callbacks, the bar and EventBus, chiefly RangeInfo events
 * whose start value picks a case in onMessageEvent; the class also posts these events to itself.
 * The toolbarMode field holds the current tab id, and the open methods skip work when it already
 * matches unless isFirstRun still holds. Tab work runs on Handler delays, so later steps only see
 * fragments after those delays.
 */
package com.norvotix.activities;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.QuerySnapshot;
import achievements.AchievementManager;
import achievements.AlphaTouchListener;
import achievements.LocaleUtils;
import achievements.NetworkChecker;
import achievements.PlacementTest;
import achievements.RemoteConfigReader;

import app.courses.ui.LevelsFragment2;
import app.courses.ui.MainCoursesFragment;
import app.dailygoal.YouFragment;
import app.dashboard.DashboardFragment;
import app.database.AlphabetDatabase;
import app.database.CoursesDatabase;
import app.database.LevelsDatabase;
import app.database.PatchDatabase;
import app.database.PhrasesDatabase;
import app.database.UserDataDbHelper;
import app.database.WordsDbHelper;
import app.dialog.LoadingDialog2;
import app.dialog.MessageDialog2;
import app.dialog.PromoDialogManager;
import app.dialog.UpgradeOldNewAppDialog;
import app.endgame.InAppNotifier;
import app.endgame.SubscriptionFragment;
import app.games.model.RangeInfo;
import app.glide.BaseActivity;
import menu.MenuFragment;
import app.model.dashboard.DashboardEvent;
import app.notifications.AlarmScheduler;
import app.notifications.OfferManager;
import app.profile.NameInputFragment;
import app.profile.ProfilePhotoFragment;
import app.progress.CourseRepository;
import app.progress.SubscriptionManager;
import app.resources.AnimRes;
import app.resources.AnimRes;
import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsExtra;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.screens.SubtopicListFragment;
import app.search.SearchMainFragment;
import app.search.model.LessonInfo;
import app.store.StoreFragment;
import app.sync.UserSyncManager;
import app.tutorial.TutorialOverlay;

import com.google.firebase.auth.FirebaseUser;

import challenge.ChallengeManager;

import dashboard.tools.PremiumToolsFragment;
import dashboard.tools.ToolsPagerFragment;

import events2.NavigationEvent;

import logging.Logger;

import premium.PremiumState;

import tracing.PerformanceTracer;

import tracking.ActivityTracker;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.Purchase;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppIconCheckReceiver;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager2;
import com.norvotix.utils.FileDownloaderUtil;
import com.norvotix.utils.InAppNotificationService;
import com.norvotix.utils.NotificationPublisher;
import com.norvotix.utils.PurchaseInfo;
import com.norvotix.utils.ZendeskSupportHelper;
import com.norvotix.widgets.BottomNavigationBehavior;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.perf.metrics.Trace;
import com.microsoft.clarity.Clarity;
import com.microsoft.clarity.ClarityConfig;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

import zendesk.support.RequestProvider;
import zendesk.support.RequestUpdates;
import zendesk.support.Support;

/**
 * Serves as the bar's item listener and, through ComponentCallbacks2, receives onTrimMemory
 * levels. As an EventBus subscriber it handles RangeInfo and NavigationEvent on the UI thread.
 */
public class MainActivity extends BaseActivity implements NavigationBarView.OnItemSelectedListener, ComponentCallbacks2 {

    /**
     * Created in onCreate, which calls checkResources on it; onDestroy calls onResourcesReady on
     * it.
     */
    public AchievementManager adHelper;
    /**
     * Kept across tab switches: showDashboardFragment creates it only while it is null and later
     * shows the same instance again. The open methods hide it only when it is non-null and its
     * tagged fragment is added.
     */
    public DashboardFragment dashboardFragment;
    /**
     * Assigned by setupLanguageFlag, which onCreate reaches through refreshLayoutDirection. Event
     * case 4 and openCoursesList use it without a null check, so that call must have run first.
     * Its tag, "back" or "add_course", records which overlay last changed it.
     */
    public ImageView flagImage;
    /**
     * Whether the stored course has an active subscription. It is read in onCreate, onResume and
     * refreshPremiumStatus, and passed to FileDownloaderUtil.getInstance and PremiumState.
     */
    public boolean isPremium;
    /**
     * Shows the promotional dialogs. It is created in onCreate, and showPrompt and showNextPrompt
     * create one if it is still null; most other callers check it for null before use.
     */
    public PromoDialogManager adManager;
    /**
     * Together with lastLayoutDirection, holds the values seen at the last rebuild.
     * onConfigurationChanged redoes the toolbar and dismisses the open dialog only when one of
     * them differs.
     */
    public int lastOrientation;
    public int lastLayoutDirection;
    public BottomNavigationView bottomNavigation;
    /**
     * Number of support requests with unread replies, or -1 when none are known.
     * loadSupportUpdates sets it together with firstUnreadRequestId. Event case 1 consumes both
     * and resets them, and case 0 passes both to markRequestAsRead.
     */
    public int unreadRequestCount = -1;
    public String firstUnreadRequestId = null;
    /**
     * Bundle key under which onSaveInstanceState stores toolbarMode and onCreate reads it back.
     */
    public final String mainArgumentKey = "main_argument_1";

    /**
     * True from construction until the end of the first onResume. While it is true, onStart runs
     * the first-start hook and the tab open methods rebuild even when toolbarMode already names
     * their tab.
     */
    public boolean isFirstRun = true;
    /**
     * Set by event case 38 and carried through a saved state. While it is true, updateAds returns
     * at once, and a restore onto the more tab fades the bar in instead of reselecting the tab.
     * onResume clears it.
     */
    public boolean pendingAppearance = false;
    /**
     * Set by event case 44. It holds back the promotions in showDelayedAd and lets updateAds show
     * the upsell dialog.
     */
    public boolean pendingPromo = false;
    /**
     * Guards the offer card's buy button against a second tap while a purchase flow is open;
     * either purchase listener callback clears it.
     */
    public boolean purchaseInProgress = false;

    /**
     * Applies the locale configuration before any lifecycle callback runs. The helper gets a weak
     * reference, so that reference alone does not keep the activity reachable.
     */
    public MainActivity() {
        LocaleUtils.applyConfiguration(new WeakReference<>(this));
    }

    /**
     * --------------------------------------------------------------------------------------------
     * EVENT BUS METHODS
     * --------------------------------------------------------------------------------------------
     **/
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RangeInfo rangeInfo) {
        // A RangeInfo carries a start value that chooses the action below, plus an optional end
        // value and duration that some cases use. Because the subscription is sticky, a RangeInfo
        // posted with postSticky before onStart registers is delivered on registration.
        // ThreadMode.MAIN delivers each event on the UI thread, so the fragment transactions here
        // need no thread switch.
        if (rangeInfo != null) {
            Logger.getInstance().log("trgtregfgdytr", "flag: " + rangeInfo.getStartValue());
            // Values without a case fall to default and do nothing; for example,
            // refreshPremiumStatus posts 26, which this switch ignores.
            switch (rangeInfo.getStartValue()) {

                // Marks the remembered unread request as read with the stored count. Each level of
                // the support provider is checked for null, and the two fields are left as they
                // are.
                case 0: {
                    Support support = Support.INSTANCE;
                    if (support.provider() != null) {
                        RequestProvider provider = support.provider().requestProvider();
                        if (provider != null) {
                            provider.markRequestAsRead(firstUnreadRequestId, unreadRequestCount);
                        }
                    }
                    break;
                }
                case 1:
                    // A network status of 0 shows the no-connection message instead. When online,
                    // a known unread request is opened and marked read, and both fields go back to
                    // -1 and null, so the next request of this kind opens the help center.
                    if (AppUtils.getNetworkStatus(this) != 0) {
                        ZendeskSupportHelper supportHelper = new ZendeskSupportHelper(this);
                        if (unreadRequestCount != -1) {
                            Logger.getInstance().log("njrer", "open ticket");
                            supportHelper.showRequestAndMarkRead(this, firstUnreadRequestId, unreadRequestCount);
                            unreadRequestCount = -1;
                            firstUnreadRequestId = null;
                            break;
                        }
                        Logger.getInstance().log("njrer", "openZendeskSupport");
                        supportHelper.showHelpCenter(this);
                        break;
                    }
                    MessageDialog2 messageDialog = new MessageDialog2();
                    messageDialog.showMessage(this, getResources().getString(ResourceIds2.no_connection_title), getResources().getString(ResourceIds2.no_connection_message));
                    break;
                case 3:
                    // Switches to the store tab and passes the end value as the "action" extra on
                    // the store item's intent; onNavigationItemSelected reads that extra 150 ms
                    // later. Nothing happens when the store tab is already current, so the action
                    // is dropped in that case.
                    if (toolbarMode != ViewIds.dash_menu_store && bottomNavigation != null) {
                        Intent intent = new Intent();
                        intent.putExtra("action", rangeInfo.getEndValue());
                        if (bottomNavigation.getMenu().findItem(ViewIds.dash_menu_store) != null) {
                            bottomNavigation.getMenu().findItem(ViewIds.dash_menu_store).setIntent(intent);
                        }
                        bottomNavigation.setSelectedItemId(ViewIds.dash_menu_store);
                    }
                    break;
                case 4: {
                    // The flag button turns into a back button while the courses overlay is open.
                    // handleBackNavigation and openTopicsFragment close that overlay by its tag
                    // "courses_main_fragment".
                    flagImage.setImageResource(ResourceIds.ic_back);
                    flagImage.setTag("back");
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit);
                    transaction.add(ViewIds.wallpaper_frame, new MainCoursesFragment(), "courses_main_fragment").commit();
                    hideBottomNavigation();
                    break;
                }
                case 5:
                    // Cases 5, 10, 11, 30 and 31 all open the course list for the stored language.
                    // Cases 5 and 10 use option 2 and 11 uses 3, with openLesson true only for 10
                    // and 11. Cases 30 and 31 pass false for both flags and leave the bar visible.
                    openCoursesList(AppUtils.getStoredLanguageId(this), 2, true, false);
                    hideBottomNavigation();
                    break;
                case 6:
                    hideBottomNavigation();
                    break;
                case 7:
                    // The bar stays hidden while the favorite search overlay, tagged
                    // "fav_search_frag", is still present.
                    if (getSupportFragmentManager().findFragmentByTag("fav_search_frag") == null)
                        showBottomNavigation();
                    break;
                case 8: {
                    // language changed
                    Configuration config = AppUtils.createLocaleConfiguration(MainActivity.this, AppUtils.getLanguageId(this));
                    // The language has changed, so the stored language's configuration is applied
                    // through onConfigurationChanged. Then the layout direction and flag are
                    // refreshed, and the bar is re-initialized in restore mode to reselect the
                    // current tab, before the toolbar badges are redrawn.
                    onConfigurationChanged(config);
                    Logger.getInstance().log("viherveuihrwei", "FLAG_CHANGE_LANGUAGE ");
                    refreshLayoutDirection();
                    initializeBottomNavigationBar(true);
                    refreshUi();
                    break;
                }
                case 9:
                    refreshLayoutDirection();
                    break;
                case 10:
                    openCoursesList(AppUtils.getStoredLanguageId(MainActivity.this), 2, true, true);
                    hideBottomNavigation();
                    break;
                case 11:
                    openCoursesList(AppUtils.getStoredLanguageId(MainActivity.this), 3, true, true);
                    hideBottomNavigation();
                    break;
                case 12:
                    // Opens the menu overlay with menu id 18 and the event's end value as its
                    // action, after openMenuFragmentWithAction's 500 ms delay.
                    openMenuFragmentWithAction(18, rangeInfo.getEndValue());
                    break;
                case 13:
                    bottomNavigation = findViewById(ViewIds.dash_bottom_navigation);
                    if (bottomNavigation != null) {
                        Intent intent = new Intent();
                        intent.putExtra("action", rangeInfo.getEndValue());
                        if (bottomNavigation.getMenu().findItem(ViewIds.dash_menu_tools) != null) {
                            bottomNavigation.getMenu().findItem(ViewIds.dash_menu_tools).setIntent(intent);
                        }
                        // toolbarMode is set to the dashboard before tools is selected. This makes
                        // the "already on tools" checks in the tab handler and openGamesFragment
                        // fail, so the tools fragment is rebuilt with the new action even when
                        // tools was current.
                        toolbarMode = ViewIds.dash_menu_dashboard;
                        bottomNavigation.setSelectedItemId(ViewIds.dash_menu_tools);
                    }
                    break;
                case 17:
                    // Runs the promotional dialog sequence with isOnline false.
                    updateAds(false);
                    break;
                case 18: {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    // If the you tab is already built, its rewards view is shown at once.
                    // Otherwise the tab is selected and the rewards are shown 2000 ms later, after
                    // the 150 ms tab handler has had time to add the fragment; if it is still
                    // missing then, nothing is shown.
                    Fragment youFragment = fragmentManager.findFragmentByTag("dash_bottom_fragment_" + ViewIds.dash_menu_you);
                    if (youFragment != null) {
                        ((YouFragment) youFragment).showRewards(false);
                        break;
                    }
                    bottomNavigation = findViewById(ViewIds.dash_bottom_navigation);
                    if (bottomNavigation != null) {
                        bottomNavigation.setSelectedItemId(ViewIds.dash_menu_you);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Fragment addedFragment = fragmentManager.findFragmentByTag("dash_bottom_fragment_" + ViewIds.dash_menu_you);
                                if (addedFragment != null) {
                                    ((YouFragment) addedFragment).showRewards(false);
                                }
                            }
                        }, 2000);
                    }
                    break;
                }
                case 19:
                    // Cases 19 and 20 open the menu overlay with menu ids 16 and 24 and no action.
                    openMenuWithId(16);
                    break;
                case 20:
                    openMenuWithId(24);
                    break;
                case 21: {
                    // Shows the warning banner that updateWarningBanner requests. A positive
                    // duration is formatted as a day.month.year date; zero or less passes a null
                    // date to the label builder, and the end value picks the label type.
                    View warningBanner = findViewById(ViewIds.info_toolbar);
                    TextView warningBannerIcon = findViewById(ViewIds.info_toolbar_button);
                    Logger.getInstance().log("reinvrilevre", "FLAG_SHOW_WARNING_STORE: " + rangeInfo.getDurationMs() + " " + rangeInfo.getEndValue());
                    if (warningBanner != null && warningBannerIcon != null) {
                        warningBanner.setVisibility(View.VISIBLE);
                        TextViewCustom textView = warningBanner.findViewById(ViewIds.info_toolbar_text);

                        String dateShow = null;
                        if (rangeInfo.getDurationMs() > 0) {
                            dateShow = AppUtils.formatTimeMillis(rangeInfo.getDurationMs(), "dd.MM.yyyy");
                        }

                        int type = rangeInfo.getEndValue();

                        textView.setText(AppUtils.getTypeLabel(MainActivity.this, type, dateShow));
                        warningBannerIcon.setText(getResources().getString(ResourceIds2.info_toolbar_action));

                        View clickView = warningBanner.findViewById(ViewIds.info_toolbar_close);
                        // Both touch targets record the dismissal time and hide the banner. The
                        // action button also posts RangeInfo(3), which opens the store tab through
                        // case 3. A new listener pair is attached each time this event arrives.
                        AlphaTouchListener touchListener = new AlphaTouchListener(clickView, true);
                        touchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                            @Override
                            public boolean onTouched(View v) {
                                AppPreferences.setInfoToolbarTimestamp(MainActivity.this, AppUtils.getTrueTimeMillis());
                                warningBanner.setVisibility(View.GONE);
                                return false;
                            }
                        });
                        AlphaTouchListener bannerListener = new AlphaTouchListener(warningBannerIcon, true);
                        bannerListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                            @Override
                            public boolean onTouched(View v) {
                                AppPreferences.setInfoToolbarTimestamp(MainActivity.this, AppUtils.getTrueTimeMillis());
                                warningBanner.setVisibility(View.GONE);
                                org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(3));
                                return false;
                            }
                        });
                        // Marks that the warning is on screen; onDestroy clears this flag.
                        AppPreferences.setInfoToolbarTimestampWarning(MainActivity.this, true);
                    }
                    break;
                }
                case 22:
                    // Cases 22 to 25 each forward to one helper: hide the banner, hide the offer
                    // card, call setNpsShown, and refresh the badge.
                    hideWarningBanner();
                    break;
                case 23:
                    hideDashboardCard();
                    break;
                case 24:
                    setNpsShown();
                    break;
                case 25:
                    scheduleUiRefresh();
                    break;
                case 30:
                    openCoursesList(AppUtils.getStoredLanguageId(this), 2, false, false);
                    break;
                case 31:
                    openCoursesList(AppUtils.getStoredLanguageId(this), 3, false, false);
                    break;
                case 32:
                    showPremiumCard();
                    break;
                case 34: {
                    // Refreshes the challenge for the stored language behind a loading dialog.
                    // Each callback switches to the UI thread with runOnUiThread because the
                    // dialog and prompt touch views. onStarted shows the dialog; onError,
                    // onComplete and onSaved dismiss it, and the last two then go on to
                    // showPrompt.
                    LoadingDialog2 dialog = new LoadingDialog2();

                    ChallengeManager manager = new ChallengeManager();
                    manager.setListener(new ChallengeManager.ChallengeListener() {
                        @Override
                        public void onError(@NonNull String error) {
                            Logger.getInstance().error("Challenge-> onErrorDownload: " + error);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    MessageDialog2 messageDialog = new MessageDialog2();
                                    messageDialog.showMessage(MainActivity.this, getResources().getString(ResourceIds2.error_title), error);
                                }
                            });
                        }

                        @Override
                        public void onComplete() {
                            Logger.getInstance().error("Challenge-> dataExist, checkAndOpenChallenge");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    showPrompt();
                                }
                            });
                        }

                        @Override
                        public void onSaved() {
                            Logger.getInstance().error("Challenge-> onDownloaded: checkAndOpenChallenge");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    showPrompt();
                                }
                            });
                        }

                        @Override
                        public void onStarted() {
                            Logger.getInstance().error("Challenge-> onDownloading: showProgressDialog");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.show(MainActivity.this);
                                }
                            });
                        }
                    });
                    manager.refreshChallenge(MainActivity.this, AppUtils.getStoredLanguageId(MainActivity.this));
                    break;
                }
                case 36:
                    // Opens the you tab with action 15 through the item intent. toolbarMode is
                    // again set to the dashboard first, so the tab handler does not skip the
                    // rebuild.
                    bottomNavigation = findViewById(ViewIds.dash_bottom_navigation);
                    if (bottomNavigation != null) {
                        Intent intent = new Intent();
                        intent.putExtra("action", 15);
                        if (bottomNavigation.getMenu().findItem(ViewIds.dash_menu_you) != null) {
                            bottomNavigation.getMenu().findItem(ViewIds.dash_menu_you).setIntent(intent);
                        }
                        toolbarMode = ViewIds.dash_menu_dashboard;
                        bottomNavigation.setSelectedItemId(ViewIds.dash_menu_you);
                    }
                    break;
                case 37: {
                    FragmentTransaction transactionAction = getSupportFragmentManager().beginTransaction();
                    transactionAction.setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit);
                    transactionAction.add(ViewIds.wallpaper_frame, new SubtopicListFragment(), "menu_without_menu").commit();
                    hideBottomNavigation();
                    break;
                }
                case 38:
                    // Only records the request; updateAds stays silent until onResume clears the
                    // flag.
                    pendingAppearance = true;
                    break;
                case 40:
                    openMenuFragmentWithAction(4, rangeInfo.getEndValue());
                    break;
                case 41:
                    updateMenuIcon();
                    break;
                case 42:
                    hideDashboardIfEmpty();
                    break;
                case 43:
                    // Needs the adManager created in onCreate; before that, the event is ignored.
                    if (adManager != null) {
                        adManager.showBuyHintsInform(this);
                    }
                    break;
                case 44:
                    // Enables the upsell dialog in updateAds and keeps the delayed dashboard
                    // promotions back.
                    pendingPromo = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Not sticky, so a NavigationEvent posted while this activity is not registered does not reach
     * it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationEvent event) {
        // MAIN_TARGET resumes paused downloads. The hint dialog is offered only on the dashboard
        // or in the favorite search state (-1), with no other dialog open and outside a
        // reverse-trial launch.
        if (event != null && event.getCode() == NavigationEvent.MAIN_TARGET) {
            // The downloader is fetched with the subscription flag of the stored course, not the
            // cached isPremium field.
            FileDownloaderUtil fileDownloaderUtil = FileDownloaderUtil.getInstance(this, SubscriptionManager.getInstance(this).isActiveForCourse(AppUtils.getStoredLanguageId(this)));
            fileDownloaderUtil.setDownloadPaused(false);

            if (adManager != null && !adManager.hasAnyDialog() &&
                    (this.toolbarMode == ViewIds.dash_menu_dashboard || this.toolbarMode == -1) && !isOpenedForReverseTrial()) {
                adManager.showHintInform(this);
            }
        } else if (event != null && event.getCode() == 12) {
            // The profile's change-e-mail button opens the screen for the new address.
            getSupportFragmentManager().beginTransaction().setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit)
                    .add(ViewIds.wallpaper_frame, new NameInputFragment(), "performance_change_email_fragment_tag").commitAllowingStateLoss();
            // commitAllowingStateLoss lets the overlay be added even after the state was saved;
            // the bar is hidden while the overlay is open.
            hideBottomNavigation();
        }
    }


    /**
     * --------------------------------------------------------------------------------------------
     * OVERRIDE BASE METHODS
     * --------------------------------------------------------------------------------------------
     **/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The trace spans the whole of onCreate and is stopped on its last line.
        Trace trace = PerformanceTracer.startTrace("MainActivity");
        // Cached database singletons are released before super.onCreate, so this screen starts
        // using them only after that.
        clearCaches();
        super.onCreate(savedInstanceState);

        // Follows the user's rotation setting; onActivityResult sets the same value again after
        // each returned result.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        AppUtils.setSystemBarColors(this, ColorRes.themeMainBackground, ColorRes.themeMainBackground);

        // The layout must be set before setupBottomNavigation and the other view lookups below,
        // which all use findViewById.
        setContentView(ResourceIdsMain.activity_main);
        // Starting values for the comparison in onConfigurationChanged.
        lastOrientation = getResources().getConfiguration().orientation;
        lastLayoutDirection = getResources().getConfiguration().getLayoutDirection();

        setScreenMode(2);

        setupBottomNavigation();

        adHelper = new AchievementManager();
        adHelper.checkResources(this);

        // On recreation, the saved tab and appearance flag are restored and the bar reselects that
        // tab. A fresh start selects the dashboard.
        if (savedInstanceState != null) {
            // Restore previous fragment
            toolbarMode = savedInstanceState.getInt(mainArgumentKey);
            pendingAppearance = savedInstanceState.getBoolean("applyAppearance", false);
            initializeBottomNavigationBar(true);
        } else {
            initializeBottomNavigationBar(false);
        }

        // For legacy users with no stored courses, a default course is saved before anything reads
        // course data.
        ensureDataReady();

        // These preference calls run on every onCreate, so a recreated activity counts as another
        // launch.
        AppPreferences.setAppStarted(this, true);
        AppPreferences.incrementLaunchCount(this);
        // The launcher icon follows the days since the last open: the open is recorded and the daily check set.
        AppPreferences.setLastOpenTime(this);
        AppIconCheckReceiver.scheduleIconCheck(this);

        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance(this);
        // isPremium is read before the downloader is created because getInstance takes the premium
        // flag.
        isPremium = subscriptionManager.isActiveForCourse(AppUtils.getStoredLanguageId(this));
        FileDownloaderUtil fileDownloaderUtil = FileDownloaderUtil.getInstance(this, isPremium);
        fileDownloaderUtil.initialize(this);

        // Also sets flagImage through setupLanguageFlag, which later events and openCoursesList
        // need.
        refreshLayoutDirection();

        initUserOffer();
        // adManager is created here, before the delayed runnables below that use it run.
        adManager = new PromoDialogManager();
        adManager.showOfferDialog(this, isUserSignedIn());

        initInAppReview();

        // Handle notification intent
        handleNotificationIntent(getIntent());
        // Stamps the current time from getTrueTimeMillis as the last NPS check.
        lastNpsCheckTime = AppUtils.getTrueTimeMillis();

        AppPreferences.markEventSent(this, "vocabulary_end_game_premium");

        // Deep-link actions on the launching intent are handled 1500 ms after creation by posting
        // the matching RangeInfo. The store action posts 3, tools 13, share 19 and level choice 5.
        // "open_review" posts 13 with the intent's "action" extra, or -1 when there are no extras.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getIntent() != null && getIntent().getAction() != null) {
                    getIntent().getAction();
                    Logger.getInstance().log("evrevre", getIntent().getAction());
                    switch (getIntent().getAction()) {
                        case "open_tools":
                            org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(13));
                            break;
                        case "open_review":
                            int action = -1;
                            if (getIntent().getExtras() != null) {
                                action = getIntent().getExtras().getInt("action");
                            }
                            org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(13, action));
                            break;

                        case "open_store":
                            org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(3));
                            break;

                        case "open_share":
                            org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(19));
                            break;

                        case "chose_levels":
                            org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(5));
                            break;

                        // The reverse-trial offer is added as an overlay only while the state is
                        // not saved, with its slide direction mirrored for right-to-left layouts.
                        case "open_reverse_trial_offer":

                            SubscriptionFragment subscriptionFragment = new SubscriptionFragment();
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            if (!fragmentManager.isStateSaved()) {
                                FragmentTransaction ft = fragmentManager.beginTransaction();
                                ft.setCustomAnimations(AppUtils.isRtlLayout(MainActivity.this) ? AnimRes.slide_in_normal_right_to_left : AnimRes.slide_in_normal_left_to_right,
                                        AppUtils.isRtlLayout(MainActivity.this) ? AnimRes.slide_out_normal_left_to_right : AnimRes.slide_out_normal_right_to_left);
                                ft.add(ViewIds.wallpaper_frame, subscriptionFragment, "AdGift3DaysExpiredFragment").commit();
                                // The listener is set right after commit. A purchase hides the
                                // offer card, a refusal shows it, and either way the promotions
                                // run again.
                                subscriptionFragment.setResultListener(new SubscriptionFragment.BoolCallback() {
                                    @Override
                                    public void onResult(boolean purchased) {
                                        if (purchased) {
                                            hideDashboardCard();
                                        } else {
                                            showPremiumCard();
                                        }
                                        updateAds(false);
                                    }

                                });
                            }
                            // Clearing the action makes isOpenedForReverseTrial return false from
                            // now on, so promotions held back during this launch may show. It is
                            // cleared even when the fragment could not be added; the other actions
                            // stay on the intent.
                            getIntent().setAction(null);
                            break;
                    }
                }
            }
        }, 1500);

        // Checks that need not block startup run 3000 ms later and are skipped when the activity
        // is finishing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    // Premium status check
                    subscriptionManager.postStatusEvent();
                    // Patches version check
                    FileDownloaderUtil.getInstance(MainActivity.this, isPremium).checkAndUpdatePatches(2);
                    // Sync check
                    UserSyncManager userSyncManager = new UserSyncManager();
                    userSyncManager.checkSync(MainActivity.this);
                    checkSessionLimits();
                    syncPurchaseNotifications(MainActivity.this);

                    // Subscribed users only fetch remote notifications and refresh the badge;
                    // others fetch and then check all notifications.
                    if (AppUtils.isSubscribed(MainActivity.this)) {
                        showInAppNotificationPrompt();
                    } else {
                        InAppNotifier inApp = new InAppNotifier();
                        // The texts of the in-app notifications (their data) are needed to list any of them.
                        inApp.fetchRemoteNotifications(MainActivity.this);
                        inApp.checkAllNotifications(MainActivity.this);
                    }
                }
            }
        }, 3000);

        // 5555 ms after creation, the downloader, fetched with premium flag true, checks for
        // updates unless the activity is finishing.
        new Handler().postDelayed(this::syncIfActive, 5555);

        // Publishes the subscription state to the process-wide PremiumState singleton.
        PremiumState.getInstance().setPremium(isPremium);

        if (isUserSignedIn()) {
            syncUserData();
        }

        AppUtils.checkNotificationChannels(MainActivity.this);
        NetworkChecker networkChecker = new NetworkChecker();
        networkChecker.startMonitoring(this);

        // Billing gets launch source 1 before it connects; showPremiumCard later uses the same
        // singleton for purchases.
        BillingManager2.getInstance(MainActivity.this).setLaunchSource(1);
        BillingManager2.getInstance(MainActivity.this).connect(MainActivity.this);

        startTrackingIfEnabled();
        registerBackHandler();
        initClarity();

        trace.stop();
    }

    @Override
    public void onDestroy() {
        // The EventBus registration made in onStart is dropped only here, so events still reach
        // this instance while it is stopped.
        super.onDestroy();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);

        // Clears the warning-banner flag that event case 21 sets.
        AppPreferences.setInfoToolbarTimestampWarning(this, false);

        // Account notifications are then scheduled, and the database caches are closed as in
        // onCreate.
        new AlarmScheduler().scheduleAccountNotifications(this);

        clearCaches();

        if (adHelper != null) adHelper.onResourcesReady();
    }

    @Override
    public void onResume() {
        // Challenge prompts are allowed again; onPause set this flag to true.
        dialogShown = false;

        Application myApp = (Application) this.getApplication();
        // Records this class as the launch activity on the application object.
        if (myApp != null) myApp.setLaunchActivity(getClass());

        scheduleUiRefresh();

        // The in-app notification service started in onPause runs only while this screen is away.
        this.stopService(new Intent(this, InAppNotificationService.class));

        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance(this);
        isPremium = subscriptionManager.isActiveForCourse(AppUtils.getStoredLanguageId(this));

        loadSupportUpdates();
        // The upgrade dialog is shown at most once. The preference is set just before showing it,
        // and only when online, so an offline resume tries again on a later resume.
        if (AppUtils.isLegacyUser(this) && AppPreferences.isNeedToUploadOldAppData(this) && !AppPreferences.isUpgradeOldNewAppDialog(this)) {
            if (AppUtils.getNetworkStatus(this) != 0) {
                AppPreferences.setUpgradeOldNewAppDialog(this);
                UpgradeOldNewAppDialog upgradeOldNewAppDialog = new UpgradeOldNewAppDialog(this);
                upgradeOldNewAppDialog.show();
            }
        } else if (!dataReady) {
            // When the upgrade dialog does not apply, promotions run here while dataReady is
            // false.
            updateAds(false);
        }

        resumeAppUpdate();
        refreshUi();
        logSession();
        showNpsIfNeeded();

        AppUtils.refreshData(MainActivity.this, false);

        // From here on, the tab open methods skip work for the current tab and onStart no longer
        // runs the first-start hook. pendingAppearance is also cleared, so updateAds may run
        // again.
        isFirstRun = false;
        pendingAppearance = false;
        updateMenuIcon();
        super.onResume();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the current tab and appearance flag are saved; onCreate restores both and reselects
        // the tab.
        outState.putInt(mainArgumentKey, toolbarMode);
        outState.putBoolean("applyAppearance", pendingAppearance);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the notification id is read from a new intent. getIntent still returns the
        // original, so the deep-link actions and isOpenedForReverseTrial keep using the launching
        // intent.
        handleNotificationIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Blocks challenge prompts and word practice launches until onResume.
        dialogShown = true;
        // startService can throw, so a failure is logged instead of breaking onPause.
        try {
            startService(new Intent(this, InAppNotificationService.class));
        } catch (Exception e) {
            Logger.getInstance().exception(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes are checked first, and result codes only for other requests; for example,
        // request 911 with result 88 only shows the photo.
        if (requestCode == 987) {
            getWindow().setSoftInputMode(32);
            UserSyncManager userSyncManager = new UserSyncManager();
            // The notification permission is uploaded as 1 when granted and 0 otherwise.
            userSyncManager.uploadSimpleSetting(this, "np", AppPreferences.getNotificationPermission(this) ? 1 : 0);
            int subscribedRate = new RemoteConfigReader().getRatingThreshold(this);
            // The result code is compared with the remote rating threshold. With a threshold of 4,
            // a result of 5 qualifies, and the promo then shows only when the course status has an
            // attempts value other than 0 or 1, such as 2.
            if (resultCode >= subscribedRate) {
                LessonInfo info = SubscriptionManager.getInstance(this).getSubscriptionStatus(AppUtils.getStoredLanguageId(this));
                if (info.getAttempts() != 0 && info.getAttempts() != 1) {
                    showSubscriptionPromo();
                }
            }
        } else if (requestCode == 911) {
            // A picked image arrives as the data URI and opens in the photo overlay.
            if (data != null) {
                showPerformancePhoto(data.getData());
            }
        } else if (requestCode == 888) {
            // Activates the offer with the value 30, then opens the store tab 100 ms later through
            // RangeInfo(3).
            OfferManager offerManager = new OfferManager(this);
            offerManager.activateOffer("offer", 30);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(3));
                }
            }, 100);

        } else if (resultCode == 88) {
            // Result 88 from any other request shows the result message dialog.
            MessageDialog2 messageDialog = new MessageDialog2();
            messageDialog.showDetailMessage(this, getString(ResourceIds2.result_dialog_title),
                    getString(ResourceIds2.result_dialog_message),
                    getString(ResourceIds2.result_dialog_button));

        } else if (resultCode == 888) {
            // Result 888 opens the store tab 100 ms later through event case 3.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(3));
                }
            }, 100);
        } else if (!adManager.showAdDialog(this, isUserSignedIn())) {
            // For every other result, including the word practice request 777, the dashboard log
            // and delayed promotions run only when showAdDialog returns false.
            scheduleDashboardLog();
            showDelayedAd();
        }
        // The orientation is reset after every result, whichever branch ran.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop does not unregister, so onStart checks first; EventBus throws when the same
        // subscriber registers twice.
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }

        // The first-start hook runs only before the first onResume completes.
        if (isFirstRun) {
            AppUtils.onFirstStart(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Each stop saves the session time and reschedules the daily reminder, daily completion
        // and challenge alarms.
        AppPreferences.saveSessionTime(this);
        new AlarmScheduler().scheduleDailyReminder(this);
        new AlarmScheduler().scheduleCompleteDaily(this);
        new AlarmScheduler().scheduleChallengeNotification(this);
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Levels are the ComponentCallbacks2 constants. 5 (running moderate) releases the
        // placement test, and 10 and 15 (running low and critical) clear Glide's memory cache. 40
        // and 60 (background and moderate) release the patch database, and 80 (complete) closes
        // all cached databases. Other levels, such as 20 (UI hidden), do nothing here.
        if (level != 5) {
            if (level != 10 && level != 15) {
                if (level != 40 && level != 60) {
                    if (level == 80) {
                        clearCaches();
                        System.gc();
                    }
                } else {
                    PatchDatabase.releaseInstance();
                    System.gc();
                }
            } else {
                com.bumptech.glide.Glide.get(this).clearMemory();
                System.gc();
            }
        } else {
            PlacementTest.release();
        }
    }

    /**
     * --------------------------------------------------------------------------------------------
     * COMMON METHODS
     * --------------------------------------------------------------------------------------------
     **/
    public final void startTrackingIfEnabled() {
        // Activity tracking starts only when the app's tracking setting allows it.
        if (AppUtils.isTrackingEnabled(this)) {
            ActivityTracker.getInstance().start();
        }
    }

    public final void initClarity() {
        // Clarity starts only for non-legacy users with the remote flag on; each new session's
        // link is passed to onClaritySessionStarted.
        if (!AppUtils.isLegacyUser(this) && new RemoteConfigReader().isClarityEnabled(this)) {
            ClarityConfig config = new ClarityConfig("YOUR_CLARITY_PROJECT_ID");
            Clarity.initialize(getApplicationContext(), config);
            Clarity.setOnSessionStartedCallback(this::onClaritySessionStarted);
        }
    }

    /**
     * Logs the session link to analytics when one is given; the callback's result is unused (null).
     */
    public final Void onClaritySessionStarted(String sessionLink) {
        // A null link logs nothing; otherwise the link is sent as the "clarity_links" parameter
        // and written to the log.
        if (sessionLink != null) {
            Bundle bundle = new Bundle();
            bundle.putString("clarity_links", sessionLink);
            logAnalyticsEvent(bundle);
            Logger.getInstance().log("claritySessionLink", sessionLink);
        }
        return null;
    }

    /**
     * Shows the next prompt while today's challenge is unplayed, otherwise the dialog with the time
     * until the next challenge and its share.
     */
    public final void showPrompt() {
        // Nothing is shown while finishing or between onPause and onResume.
        if (!isFinishing() && !dialogShown) {
            // Zero milliseconds until the reset means today's challenge is still open.
            if (new ChallengeManager().getMillisUntilReset(this) == 0L) {
                showNextPrompt();
            } else {
                if (adManager == null) {
                    adManager = new PromoDialogManager();
                }
                adManager.showSessionDialog(this);
            }
        }
    }

    /**
     * Shows the challenge's rules dialog unless the learner ticked "don't show", otherwise opens the
     * challenge game.
     */
    public final void showNextPrompt() {
        if (isFinishing()) {
            return;
        }

        // dialogShown is checked again because this method can be called directly, not only from
        // showPrompt.
        if (dialogShown) return;

        // Dialog state 3 is the rules dialog's "don't show" box.
        if (AppPreferences.isChallengeDialogNeeded(this, 3)) {
            if (adManager == null) {
                adManager = new PromoDialogManager();
            }
            adManager.showWelcomeFragment(this);
        } else {
            openWordPracticeActivity();
        }
    }

    /**
     * Starts the challenge game, game type 13, with request code 777; onActivityResult handles
     * that code in its fallback branch.
     */
    public void openWordPracticeActivity() {

        if (isFinishing() || dialogShown) return;

        Intent intent = new Intent(this, wpActivity.class);
        Bundle extras = new Bundle();
        extras.putInt("gameTypeFlag", 13);
        intent.putExtras(extras);

        // Enter and exit animations are mirrored for right-to-left layouts.
        int ENTER_ANIM = AppUtils.isRtlLayout(this) ? AnimRes.enter_rtl : AnimRes.enter_ltr;
        int EXIT_ANIM = AppUtils.isRtlLayout(this) ? AnimRes.exit_rtl : AnimRes.exit_ltr;

        startActivityForResult(intent, 777);
        // From Android 14 on, the overload with a background color is used, filling the transition
        // with the theme background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overridePendingTransition(ENTER_ANIM, EXIT_ANIM, androidx.core.content.ContextCompat.getColor(MainActivity.this, ColorRes.themeMainBackground));
        } else {
            overridePendingTransition(ENTER_ANIM, EXIT_ANIM);
        }
    }

    /**
     * Shows the dashboard promotions shortly after, when only the dashboard is visible.
     */
    public final void showDelayedAd() {
        // The check runs 250 ms later, against the fragments visible at that moment; any exception
        // while posting is logged.
        try {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) return;

                    List<Fragment> activeFragments = getSupportFragmentManager().getFragments();
                    boolean isOnlyDashboardVisible = true;
                    // Any visible fragment other than the two dashboard classes, matched by simple
                    // class name, stops the check. An empty list, or one with only hidden
                    // fragments, counts as dashboard only.
                    for (Fragment fragment : activeFragments) {
                        if (fragment.isVisible()) {
                            String className = fragment.getClass().getSimpleName();
                            if (className.equals(DashboardFragment.class.getSimpleName()) || className.equals(dashboard.DashboardFragment.class.getSimpleName())) {
                                continue;
                            } else {
                                isOnlyDashboardVisible = false;
                                break;
                            }
                        }
                    }
                    if (isOnlyDashboardVisible) {

                        // A dialog that is already open takes precedence over these promotions.
                        if (adManager == null || adManager.hasAnyDialog())
                            return;

                        // Promos also stay back while a store review or the upsell is pending, once
                        // the feedback prompt was shown, or when the reverse trial offer started this activity.
                        if (adManager != null && isOnlyDashboardVisible && !isOpenedForReverseTrial() && !reviewPending && !pendingPromo && !npsShown) {
                            // Shows the shake offer, the banner dialog and the hint, in that
                            // order.
                            if (adManager != null) {
                                adManager.showShakeOfferFragment(MainActivity.this);
                            }

                            adManager.showBannerDialog(MainActivity.this, isUserSignedIn());

                            adManager.showHintInform(MainActivity.this);
                        }
                    }
                }
            }, 250);
        } catch (Exception e) {
            Logger.getInstance().exception(e);
        }
    }

    /**
     * Shows a message once both lesson counters exceed the session limit.
     */
    public final void checkSessionLimits() {
        // Both lesson counters must exceed the remote limit. With a limit of 5, counts 6 and 7
        // show the message and reset the sessions, while 6 and 5 do not.
        int lesson_1_goal = AppPreferences.getLessonCount(this, 1);
        int lesson_2_goal = AppPreferences.getLessonCount(this, 2);

        int lesson_goal_limit = new RemoteConfigReader().getSessionLimit(this);
        if (lesson_1_goal > lesson_goal_limit && lesson_2_goal > lesson_goal_limit) {

            // While this flag stays set, a later call with counts at or under the limit only
            // resets the sessions.
            AppPreferences.setSessionLimitReached(this, true);

            MessageDialog2 messageDialog = new MessageDialog2();
            messageDialog.showMessage(this,
                    getResources().getString(ResourceIds2.session_limit_title),
                    getResources().getString(ResourceIds2.session_limit_message,
                            String.valueOf(lesson_1_goal),
                            String.valueOf(lesson_2_goal)));

            UserSyncManager userSyncManager = new UserSyncManager();
            userSyncManager.resetSessions(this);

        } else if (AppPreferences.isSessionLimitReached(this)) {
            UserSyncManager userSyncManager = new UserSyncManager();
            userSyncManager.resetSessions(this);
        }
    }

    public void updateAds(boolean isOnline) {
        // Skipped entirely while pendingAppearance is set, during a reverse-trial launch, or
        // before adManager exists.
        if (adManager == null || pendingAppearance || isOpenedForReverseTrial()) return;

        // The online flag reaches only the trial dialog; the daily and buy-hints dialogs run on
        // every tab.
        adManager.showTrialDialog(this, isOnline);

        adManager.showDailyDialog(this);

        adManager.showBuyHintsInform(this);

        // The promo set runs on the dashboard and in the favorite search state (-1); the upsell
        // joins it only after event case 44.
        if (this.toolbarMode == ViewIds.dash_menu_dashboard || this.toolbarMode == -1) {
            // Promo dialogs
            adManager.showAlertDialog(this);
            adManager.showShakeOfferFragment(this);
            adManager.showHintInform(this);
            adManager.showTutorialDialog(this, true);
            adManager.showRewardDialog(this);
            if (pendingPromo) adManager.showUpsellDialog(this);
        }

        // count session for dashboard ads
        if (!isFirstRun && this.toolbarMode == ViewIds.dash_menu_dashboard) {
            // The find-pairs game is offered only on the dashboard, after the first onResume.
            adManager.showFindPairsGame(this);
        }
    }

    public final boolean isOpenedForReverseTrial() {
        // True only when the intent's action equals "open_reverse_trial_offer", ignoring case; a
        // missing intent or action gives false.
        if (getIntent() != null) {
            if (getIntent().getAction() != null) {
                return getIntent().getAction().equalsIgnoreCase("open_reverse_trial_offer");
            } else return false;
        } else return false;
    }

    public final void ensureDataReady() {
        if (AppUtils.isLegacyUser(this)) {
            CourseRepository repository = new CourseRepository(this);
            if (repository.getAllCourses().isEmpty()) {
                repository.setCourse(AppUtils.getDefaultCourse(this));
            }
        }
    }

    /** True once the course data for the dashboard is in place. */
    public boolean dataReady = false;

    /**
     * Redraws the badge, the warning banner and the menu icon; each tab switch calls this after
     * committing.
     */
    public void refreshUi() {
        updateNotificationBadge();
        updateWarningBanner();
        updateMenuIcon();
    }

    /** Keeps the first start and run times used by the offers and counts this start. */
    public final void initUserOffer() {
        AppPreferences.setFirstStartAppTimestamp(this);
        AppPreferences.setFirstOpenAppTimestamp(this, AppUtils.getTrueTimeMillis());
        AppPreferences.setFirstRunAppTimeIfUnset(this);
        AppPreferences.incrementStartAppSession(this);
        AppPreferences.startNewAppSession(this);
        AppPreferences.setLevelWarningSession(this);
    }

    /** A store review asked for by the feedback screen is shown on the next back press. */
    public final void initInAppReview() {
        // showDashboardFragment consumes this pending flag by posting DashboardEvent 103 once;
        // until then, the flag holds back showDelayedAd's promotions.
        reviewPending = AppPreferences.isNeedShowGoogleInAppReview(this);
    }

    public final void syncUserData() {
        // Sync runs with the Firebase uid of the current user, false as the third argument, and
        // the stored sign-in type.
        new UserSyncManager().syncUserData(this, AppUtils.getFirebaseUid(this, getCurrentUser()), false, AppPreferences.getUserSignInType(this));
    }

    public void signOutUser() {
        // Delegates to onAuthCompleted.
        onAuthCompleted();
    }

    public void openTopicsFragment() {
        // Closes both course overlays, either of which may be absent, before showing the
        // dashboard.
        AppUtils.closeFragment(this, getSupportFragmentManager().findFragmentByTag("courses_all_list_fragment"));
        AppUtils.closeFragment(this, getSupportFragmentManager().findFragmentByTag("courses_main_fragment"));
        showDashboardFragment();
    }

    public void refreshSettings() {
        // Posts to the UI thread, so callers on other threads can trigger the redraw.
        runOnUiThread(this::refreshUi);
    }

    public final void logSession() {
        // Counts each resume as an app session.
        AppPreferences.incrementAppSessionCount(this);
    }

    public final void logAnalyticsEvent(Bundle bundle) {
        // Analytics are set up before logging, and every bundle goes out under the event name
        // "clarity_session".
        initAnalytics();
        analytics.logEvent("clarity_session", bundle);
    }

    /**
     * Refreshes the notification badge on the main thread.
     */
    public void scheduleUiRefresh() {
        runOnUiThread(this::updateNotificationBadge);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // The passed configuration is replaced by one built from the stored language, and super
        // receives that configuration, so the app's language setting is applied instead of the
        // system's.
        Configuration localeConfig = AppUtils.createLocaleConfiguration(this, AppUtils.getLanguageId(this));
        super.onConfigurationChanged(localeConfig);
        // Only a change of orientation or layout direction rebuilds. For example, a rotation from
        // portrait to landscape re-reads the toolbar height and dismisses the open promo dialog.
        if (lastOrientation != localeConfig.orientation || localeConfig.getLayoutDirection() != lastLayoutDirection) {
            lastOrientation = localeConfig.orientation;
            lastLayoutDirection = localeConfig.getLayoutDirection();

            ConstraintLayout view = findViewById(ViewIds.dash_toolbar);

            if (view != null) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                lp.height = getResources().getDimensionPixelOffset(DimenRes.dash_toolbar_height);
                view.setLayoutParams(lp);

                // Only switches the toolbar to right-to-left here; refreshLayoutDirection sets
                // either direction.
                if (AppUtils.isRtlLayout(this))
                    view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

            }

            if (adManager != null) {
                adManager.dismissActiveDialog();
            }
        }
    }

    public final void setupBottomNavigation() {
        bottomNavigation = findViewById(ViewIds.dash_bottom_navigation);
        bottomNavigation.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, ColorRes.bottom_navigation_background));
        // Clearing before inflating keeps repeated calls from adding the items twice.
        bottomNavigation.getMenu().clear();
        bottomNavigation.inflateMenu(ResourceIdsExtra.extraResourceId);
        // A null tint list keeps the icons' own colors, including the badge icon chosen by
        // updateMenuIcon.
        bottomNavigation.setItemIconTintList(null);

        adjustBottomNavTextSize(bottomNavigation);

        bottomNavigation.setOnItemSelectedListener(this);
    }

    public final void initializeBottomNavigationBar(boolean restore) {
        Logger.getInstance().log("viherveuihrwei", "initializeBottomNavigationBar " + restore);
        bottomNavigation = findViewById(ViewIds.dash_bottom_navigation);

        // Selecting the dashboard triggers onNavigationItemSelected, which builds the dashboard
        // 150 ms later.
        if (!restore) {
            bottomNavigation.setSelectedItemId(ViewIds.dash_menu_dashboard);
        } else {
            // A restore onto the more tab with pendingAppearance set keeps the tab as restored and
            // only fades the bar in after 300 ms. Every other restore reselects the saved tab
            // through the normal handler.
            if (toolbarMode == ViewIds.dash_menu_more && pendingAppearance) {
                bottomNavigation.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A behavior is attached only for the show call and removed afterwards,
                        // leaving the bar without one.
                        CoordinatorLayout.LayoutParams bottomNavigationLayoutParams = (CoordinatorLayout.LayoutParams) bottomNavigation.getLayoutParams();
                        if (bottomNavigationLayoutParams.getBehavior() == null) {
                            bottomNavigationLayoutParams.setBehavior(new BottomNavigationBehavior());
                        }
                        if (bottomNavigationLayoutParams.getBehavior() instanceof BottomNavigationBehavior) {
                            ((BottomNavigationBehavior) bottomNavigationLayoutParams.getBehavior()).show(bottomNavigation);
                        }
                        bottomNavigationLayoutParams.setBehavior(null);
                        bottomNavigation.setLayoutParams(bottomNavigationLayoutParams);
                        bottomNavigation.setVisibility(View.VISIBLE);
                    }
                }, 300);
            } else {
                bottomNavigation.setSelectedItemId(toolbarMode);
            }
        }
        // After every initialization, the bar's direction follows the app's right-to-left setting
        // and the menu icon badge is redrawn.
        bottomNavigation.setLayoutDirection(AppUtils.isRtlLayout(MainActivity.this) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        updateMenuIcon();
    }

    public void hideBottomNavigation() {
        Logger.getInstance().log("dnvskvj", "hideBottomNavigation");
        bottomNavigation = findViewById(ViewIds.dash_bottom_navigation);
        if (bottomNavigation != null) {
            CoordinatorLayout.LayoutParams bottomNavigationLayoutParams = (CoordinatorLayout.LayoutParams) bottomNavigation.getLayoutParams();
            // If no behavior is attached, a new one is used only to hide the bar and is then
            // removed.
            if (bottomNavigationLayoutParams.getBehavior() == null) {
                bottomNavigationLayoutParams.setBehavior(new BottomNavigationBehavior());
            }
            if (bottomNavigationLayoutParams.getBehavior() instanceof BottomNavigationBehavior) {
                ((BottomNavigationBehavior) bottomNavigationLayoutParams.getBehavior()).hide(bottomNavigation);
            }
            bottomNavigationLayoutParams.setBehavior(null);
            bottomNavigation.setLayoutParams(bottomNavigationLayoutParams);
        }
    }

    public void showBottomNavigation() {
        Logger.getInstance().log("dnvskvj", "showBottomNavigation");
        bottomNavigation = findViewById(ViewIds.dash_bottom_navigation);
        if (bottomNavigation != null) {

            // The background color is set again each time the bar comes back.
            bottomNavigation.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, ColorRes.bottom_navigation_background));

            CoordinatorLayout.LayoutParams bottomNavigationLayoutParams = (CoordinatorLayout.LayoutParams) bottomNavigation.getLayoutParams();
            if (bottomNavigationLayoutParams.getBehavior() == null) {
                bottomNavigationLayoutParams.setBehavior(new BottomNavigationBehavior());
            }
            if (bottomNavigationLayoutParams.getBehavior() instanceof BottomNavigationBehavior) {
                ((BottomNavigationBehavior) bottomNavigationLayoutParams.getBehavior()).show(bottomNavigation);
            }

            // On the more tab the behavior is removed again after showing; on other tabs it stays
            // attached.
            if (toolbarMode == ViewIds.dash_menu_more) {
                bottomNavigationLayoutParams.setBehavior(null);
            }
            bottomNavigation.setLayoutParams(bottomNavigationLayoutParams);
        }
        updateMenuIcon();
    }

    public final void updateMenuIcon() {
        // The third item (index 2) gets the badge icon while a menu notification exists and its
        // badge is unseen. The bar must already be set up with at least three items.
        MenuItem item = bottomNavigation.getMenu().getItem(2);
        item.setIcon(androidx.core.content.ContextCompat.getDrawable(this, AppUtils.hasMenuNotification(this) && !AppPreferences.isMenuBadgeSeen(this) ? ResourceIds.ic_menu_item_badge : ResourceIds.ic_menu_item));
    }

    public final void refreshLayoutDirection() {
        View view = findViewById(ViewIds.dash_toolbar);
        if (view != null) {
            // Sets the direction either way and redraws the toolbar; the flag and badge are
            // refreshed after it.
            view.setLayoutDirection(AppUtils.isRtlLayout(this) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            view.invalidate();
        }
        setupLanguageFlag();
        scheduleUiRefresh();
    }

    public void setupLanguageFlag() {

        RelativeLayout languageLayout = findViewById(ViewIds.dash_menu_change_language_layout);

        flagImage = findViewById(ViewIds.dash_menu_change_language_image);

        int languageId = AppUtils.getStoredLanguageId(this);
        // The flag drawable is looked up by name, for example "flag_7" for language 7, with a
        // default when no such resource exists.
        flagImage.setImageResource(AppUtils.getDrawableIdOrDefault(this, "flag_" + languageId));

        languageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The layout stays unclickable for 500 ms, so a quick double tap cannot add the
                // courses overlay twice.
                languageLayout.setClickable(false);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit);
                transaction.add(ViewIds.wallpaper_frame, new MainCoursesFragment(), "courses_main_fragment");
                transaction.commit();
                hideBottomNavigation();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        languageLayout.setClickable(true);
                    }
                }, 500);
            }
        });
    }

    /**
     * Updates the notification badge with the session count and sets up the
     * notification and favorite search buttons.
     */
    public final void updateNotificationBadge() {
        RelativeLayout performanceLayout = findViewById(ViewIds.dash_performance_layout);
        RelativeLayout messagesLayout = findViewById(ViewIds.dash_messages_badge);
        TextView messagesTextView = (TextViewCustom) findViewById(ViewIds.dash_messages_count);

        if (performanceLayout != null && messagesLayout != null && messagesTextView != null) {
            int sessionCount = getSessionCount();

            // A count above zero is shown, for example 3 as "3". Zero hides the badge with
            // INVISIBLE, which keeps its space.
            if (sessionCount > 0) {
                messagesLayout.setVisibility(View.VISIBLE);
                messagesTextView.setText(String.valueOf(sessionCount));

            } else {
                messagesLayout.setVisibility(View.INVISIBLE);
            }

            // New touch listeners are attached on every refresh.
            AlphaTouchListener performanceTouchListener = new AlphaTouchListener(performanceLayout, true);
            performanceTouchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    // The notification screen replaces the tab content only while the state is not
                    // saved; the badge and bar are hidden along with it.
                    if (!fragmentManager.isStateSaved()) {
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit);
                        messagesLayout.setVisibility(View.INVISIBLE);
                        hideBottomNavigation();
                        ft.replace(ViewIds.dash_content_layout, new app.endgame.MenuFragment(), "dashboard_notification_fragment").commit();
                    }
                    return false;
                }
            });

            // The favorite search button opens the search overlay; it is wired only when the three
            // badge views exist.
            ImageView btnSearchFavorite = findViewById(ViewIds.dash_search_favorite);
            AlphaTouchListener touchListener = new AlphaTouchListener(btnSearchFavorite, true);
            touchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    MainActivity.this.openFavoriteSearch();
                    return false;
                }
            });
        }
    }

    public final void syncIfActive() {
        if (!isFinishing()) {
            // FileDownloaderUtil is fetched with premium flag true here, whatever isPremium holds.
            FileDownloaderUtil.getInstance(this, true).checkForUpdates();
        }
    }

    public void removeDashboardFragments() {
        // Removes the you, tools, store and more tab fragments in separate transactions. The
        // dashboard fragment is left in place, because callers only hide it so it can be shown
        // again.
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment moreMenuFragment = fragmentManager.findFragmentByTag("dash_bottom_fragment_" + ViewIds.dash_menu_you);
        if (moreMenuFragment != null && moreMenuFragment.isAdded()) {
            fragmentManager.beginTransaction().remove(moreMenuFragment).commitAllowingStateLoss();
        }

        Fragment storeMenuFragment = fragmentManager.findFragmentByTag("dash_bottom_fragment_" + ViewIds.dash_menu_tools);
        if (storeMenuFragment != null && storeMenuFragment.isAdded()) {
            fragmentManager.beginTransaction().remove(storeMenuFragment).commitAllowingStateLoss();
        }

        Fragment menuFragment = fragmentManager.findFragmentByTag("dash_bottom_fragment_" + ViewIds.dash_menu_store);
        if (menuFragment != null && menuFragment.isAdded()) {
            fragmentManager.beginTransaction().remove(menuFragment).commitAllowingStateLoss();
        }

        Fragment moreMenuFragmentMain = fragmentManager.findFragmentByTag("dash_bottom_fragment_" + ViewIds.dash_menu_more);
        if (moreMenuFragmentMain != null && moreMenuFragmentMain.isAdded()) {
            fragmentManager.beginTransaction().remove(moreMenuFragmentMain).commitAllowingStateLoss();
        }
    }


    public void disableNotificationClick() {
        RelativeLayout performanceLayout = findViewById(ViewIds.dash_performance_layout);

        if (performanceLayout != null) {
            // Only the click listener is cleared, and the icon is swapped to the disabled image.
            performanceLayout.setOnClickListener(null);

            ImageView imageView = findViewById(ViewIds.dash_performance_image);
            imageView.setImageResource(ResourceIds.ic_notification_disabled);
        }
    }

    public final void showPerformancePhoto(Uri path) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        ProfilePhotoFragment profilePhotoFragment = new ProfilePhotoFragment();
        // Uses source 2 with the picked URI; this overlay is added without animation.
        profilePhotoFragment.setPhotoSource(2);
        profilePhotoFragment.setPhotoUri(path);
        transaction.setCustomAnimations(0, 0);
        transaction.add(ViewIds.wallpaper_frame, profilePhotoFragment, "performance_show_photo_fragment_tag").commit();
    }

    /**
     * Handles an intent opened from an offer notification.
     */
    public final void handleNotificationIntent(Intent intent) {
        if (intent != null) {
            // An id of 0, the default, means the intent carries no notification id; only id 111
            // reports an opened offer notification.
            int notificationId = intent.getIntExtra(NotificationPublisher.NOTIFICATION_ID_KEY, 0);
            if (notificationId != 0) {
                if (notificationId == 111) {
                    OfferManager offerManager = new OfferManager(this);
                    offerManager.onOfferNotificationOpened();
                }
            }
        }
    }

    public void showInAppNotificationPrompt() {
        // Fetches remote notifications and redraws the badge.
        InAppNotifier notifier = new InAppNotifier();
        notifier.fetchRemoteNotifications(MainActivity.this);
        scheduleUiRefresh();
    }

    public final void hideWarningBanner() {
        View infoToolbar = findViewById(ViewIds.info_toolbar);
        if (infoToolbar != null) {
            infoToolbar.setVisibility(View.GONE);
        }
    }

    public final void registerBackHandler() {
        // Enabled from the start, so every back press comes here instead of the default finish.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Course overlays close first. Otherwise, the dashboard finishes the activity and
                // any other tab except you returns to the dashboard. The you tab returns only when
                // the wallpaper frame has no child views, so with an overlay open there nothing
                // happens. Example: on tools with no overlay, the first back shows the dashboard
                // and a second finishes.
                if (!handleBackNavigation()) {
                    if (toolbarMode != ViewIds.dash_menu_you) {
                        if (toolbarMode == ViewIds.dash_menu_dashboard) {
                            finish();
                        } else {
                            showDashboardFragment();
                        }
                    } else {
                        ViewGroup group = (FrameLayout) findViewById(ViewIds.wallpaper_frame);
                        if (group == null || group.getChildCount() == 0) {
                            showDashboardFragment();
                        }
                    }
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Shows an in-app notification for each unseen automatic purchase history entry
     * of the signed in user and marks it as seen.
     */
    public final void syncPurchaseNotifications(Context context) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Anonymous or signed-out users get no purchase notifications.
        if (user != null && !user.isAnonymous()) {
            String userPath = AppUtils.getUserPath(context, user);
            // Queries the user's purchase history for type 3 entries that are automatic and not
            // yet marked seen ("s" false).
            db.collection("app").document("c_v1").collection("u").document(userPath).collection("phf").whereEqualTo("type", 3).whereEqualTo("automatic", Boolean.TRUE).whereEqualTo("s", Boolean.FALSE)
                    .get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                @Override
                public void onSuccess(QuerySnapshot snapshot) {
                    for (DocumentSnapshot document : (List<DocumentSnapshot>) snapshot.getDocuments()) {
                        // Entries without data are skipped, and the loop stops after the first
                        // usable entry, so each call reports at most one purchase.
                        if (document == null || document.getData() == null) {
                            continue;
                        }
                        Map map = document.getData();
                        if (map == null) {
                            continue;
                        }
                        // Amount and date are parsed from their string forms. The date is read as
                        // epoch milliseconds and formatted month-day-year in the device's default
                        // time zone.
                        int amount = Integer.parseInt(String.valueOf(map.get("amount")));
                        Date date = new Date(Long.parseLong(String.valueOf(map.get("date"))));
                        String dateText = new SimpleDateFormat("MM-dd-yyyy").format(date);
                        String languageName = AppUtils.getLanguageName(context, AppUtils.getStoredLanguageId(context));
                        InAppNotifier notifier = new InAppNotifier();
                        String title = context.getString(ResourceIds2.purchase_history_title);
                        // The notification uses type 11 and includes the stored language's name in
                        // its message.
                        notifier.createTextNotification(context, 11, 0, title,
                                context.getString(ResourceIds2.purchase_history_message, String.valueOf(amount), dateText, languageName));
                        scheduleUiRefresh();
                        Map<String, Object> update = new HashMap<>();
                        update.put("s", Boolean.TRUE);
                        // Setting "s" to true with merge keeps the other fields and stops the
                        // query from returning this entry again, so the next call reports the next
                        // entry.
                        db.collection("app").document("c_v1").collection("u").document(userPath).collection("phf").document(document.getId()).set(update, SetOptions.merge());
                        break;
                    }
                }
            });
        }
    }

    /* ------------------- bottom menu handler ----------------------- */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // The real work runs 150 ms after the selection, while the bar is made unclickable below;
        // returning true lets the bar mark the item selected at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The selected item's label is made bold in the selected color, and every other
                // label plain in the unselected color.
                Menu menu = bottomNavigation.getMenu();
                if (menu.size() > 0) {
                    for (int i = 0; i < menu.size(); i++) {
                        View iconView = bottomNavigation.findViewById(menu.getItem(i).getItemId());
                        if (iconView != null) {
                            TextView textView = iconView.findViewById(ViewIds.nav_item_label);
                            if (textView != null) {
                                if (item.getItemId() == menu.getItem(i).getItemId()) {
                                    textView.setTextColor(androidx.core.content.ContextCompat.getColor(MainActivity.this, ColorRes.nav_item_selected));
                                    textView.setTypeface(Typeface.DEFAULT_BOLD);
                                } else {
                                    textView.setTextColor(androidx.core.content.ContextCompat.getColor(MainActivity.this, ColorRes.nav_item_unselected));
                                    textView.setTypeface(Typeface.DEFAULT);
                                }
                            }
                        }
                    }
                }
                // Selecting any item other than the dashboard resets the tutorial's point stage to
                // -1.
                if (item.getItemId() != ViewIds.dash_menu_dashboard) {
                    // reset menu point to main
                    AppPreferences.setTutorialStage(MainActivity.this, TutorialOverlay.STAGE_POINT, -1);
                }

                if (item.getItemId() == ViewIds.dash_menu_dashboard) {
                    // Each branch rebuilds only when toolbarMode differs from its tab or
                    // isFirstRun holds, so tapping the current tab again does nothing.
                    if (toolbarMode != ViewIds.dash_menu_dashboard || isFirstRun) {
                        showBottomNavigation();
                        showDashboardFragment();
                    }
                } else if (item.getItemId() == ViewIds.dash_menu_you) {
                    if (toolbarMode != ViewIds.dash_menu_you || isFirstRun) {
                        showBottomNavigation();

                        int action = -1;
                        // A one-shot "action" extra placed on the menu item (by events 3, 13, 36
                        // or resetToDashboard) is read and then the intent is taken off the item,
                        // so a later plain tap on the same tab opens it with action -1 and starts
                        // no intent.
                        if (item.getIntent() != null && item.getIntent().getExtras() != null)
                            action = item.getIntent().getExtras().getInt("action", -1);
                        item.setIntent(null);

                        MainActivity.this.openDashboardFragment(action);
                    }
                } else if (item.getItemId() == ViewIds.dash_menu_tools) {
                    if (toolbarMode != ViewIds.dash_menu_tools || isFirstRun) {
                        showBottomNavigation();

                        int action = -1;
                        if (item.getIntent() != null && item.getIntent().getExtras() != null)
                            action = item.getIntent().getExtras().getInt("action", -1);
                        // Tools and store only drop the "action" extra and keep the intent on the
                        // item, unlike the you tab.
                        if (item.getIntent() != null)
                            item.getIntent().removeExtra("action");

                        MainActivity.this.openGamesFragment(action);
                    }
                } else if (item.getItemId() == ViewIds.dash_menu_store) {
                    if (toolbarMode != ViewIds.dash_menu_store || isFirstRun) {
                        showBottomNavigation();

                        int action = -1;
                        if (item.getIntent() != null && item.getIntent().getExtras() != null)
                            action = item.getIntent().getExtras().getInt("action", -1);
                        if (item.getIntent() != null)
                            item.getIntent().removeExtra("action");

                        MainActivity.this.openMenuFragment(action);
                    }
                } else if (item.getItemId() == ViewIds.dash_menu_more) {
                    // On first run, the more tab rebuilds only when the bar exists, and this
                    // branch does not call showBottomNavigation.
                    if (toolbarMode != ViewIds.dash_menu_more || (isFirstRun && bottomNavigation != null)) {
                        MainActivity.this.openMoreMenuFragment();
                    }
                    Logger.getInstance().log("dededew", "R.id.dash_menu_more");
                }
                if (bottomNavigation != null)
                    bottomNavigation.setClickable(true);
            }
        }, 150);
        // Taps on the bar are ignored until the delayed handler finishes.
        if (bottomNavigation != null) bottomNavigation.setClickable(false);
        return true;
    }

    /**
     * Closes the course and menu screens and switches to the "you" tab.
     */
    public void resetToDashboard(boolean start) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Removes the course list, courses main and menu overlays, each only when it is added.
        Fragment coursesAdd = fragmentManager.findFragmentByTag("courses_all_list_fragment");
        if (coursesAdd != null && coursesAdd.isAdded()) {
            fragmentManager.beginTransaction().remove(coursesAdd).commit();
        }

        Fragment coursesList = fragmentManager.findFragmentByTag("courses_main_fragment");
        if (coursesList != null && coursesList.isAdded()) {
            fragmentManager.beginTransaction().remove(coursesList).commit();

        }

        Fragment menuStorage = fragmentManager.findFragmentByTag("menu_without_menu");
        if (menuStorage != null && menuStorage.isAdded()) {
            fragmentManager.beginTransaction().remove(menuStorage).commit();
        }

        bottomNavigation = findViewById(ViewIds.dash_bottom_navigation);
        if (bottomNavigation != null) {
            // Selected before the action goes on the item: an item that holds an intent when it is
            // selected starts that intent.
            bottomNavigation.setSelectedItemId(ViewIds.dash_menu_you);

            // Only users without a subscription are sent to the rewards; an existing you fragment
            // shows them after 2000 ms with the start flag.
            if (!AppUtils.isSubscribed(MainActivity.this)) {

                Fragment menuFragment = fragmentManager.findFragmentByTag("dash_bottom_fragment_" + ViewIds.dash_menu_you);
                if (menuFragment != null) {
                    final Fragment dashFragment = menuFragment;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((YouFragment) dashFragment).showRewards(start);
                        }
                    }, 2000);
                } else {
                    Intent intent = new Intent();
                    // Action 18 or 17 is passed through the menu item intent when the you fragment
                    // is not added yet; the tab handler reads it 150 ms after the selection.
                    intent.putExtra("action", start ? 18 : 17);
                    if (bottomNavigation.getMenu().findItem(ViewIds.dash_menu_you) != null) {
                        bottomNavigation.getMenu().findItem(ViewIds.dash_menu_you).setIntent(intent);
                    }
                }
            }
        }
    }

    public void refreshCoursesAfterChange() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        AppUtils.closeFragment(this, fragmentManager.findFragmentByTag("courses_all_list_fragment"));

        Fragment frg = getSupportFragmentManager().findFragmentByTag("courses_main_fragment");
        // When present, the main courses overlay refreshes its layout after the list closes; the
        // bar stays hidden.
        if (frg != null) ((MainCoursesFragment) frg).refreshLayout();
        hideBottomNavigation();
    }

    public void openMenuWithId(int MenuID) {
        // Opens the given menu id with action -1.
        openMenuFragmentWithAction(MenuID, -1);
    }

    /**
     * Adds MenuFragment as an overlay tagged "menu_without_menu", which resetToDashboard removes,
     * with the menu id, the action, a timestamp and source 2.
     */
    public void openMenuFragmentWithAction(int MenuID, int action) {
        // Opening a menu clears the menu badge count.
        AppPreferences.setMenuBadge(MainActivity.this, 0);

        MenuFragment menu = new MenuFragment();
        Bundle args = new Bundle();
        args.putLong("session", AppUtils.getTrueTimeMillis());
        args.putInt("openFrom", 2);
        args.putInt("MenuID", MenuID);
        args.putInt("action", action);

        menu.setArguments(args);
        // The transaction is built now but committed 500 ms later, and only if the activity is not
        // finishing. Any exception at that point is swallowed, and commitAllowingStateLoss lets
        // the commit go ahead after the state was saved.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(AnimRes.menu_enter, AnimRes.menu_exit);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    try {
                        hideBottomNavigation();
                        transaction.add(ViewIds.wallpaper_frame, menu, "menu_without_menu").commitAllowingStateLoss();
                    } catch (Exception ignored) {
                    }
                }
            }
        }, 500);
    }

    public final void openMenuFragment(int action) {
        try {
            // Does nothing while the courses main overlay is open or when the store tab is already
            // current; any exception is swallowed.
            if (getSupportFragmentManager().findFragmentByTag("courses_main_fragment") != null) return;
            if (toolbarMode != ViewIds.dash_menu_store) {
                FragmentManager fm = getSupportFragmentManager();

                Fragment currentFragment = fm.findFragmentByTag("dash_bottom_fragment_" + ViewIds.dash_menu_dashboard);
                // The dashboard fragment is hidden rather than removed, so showDashboardFragment
                // can show it again; the other tab fragments are removed.
                if (dashboardFragment != null && fm.findFragmentByTag("dash_bottom_fragment_" + ViewIds.dash_menu_dashboard) != null && currentFragment != null && currentFragment.isAdded()) {
                    fm.beginTransaction().hide(currentFragment).commitAllowingStateLoss();
                }

                removeDashboardFragments();

                StoreFragment frg = new StoreFragment();
                Bundle args = new Bundle();
                args.putInt("action", action);
                frg.setArguments(args);

                // The store goes into the single-tab layout under the store's tag. toolbarMode is
                // updated before the bar selection below, so after the first onResume the handler
                // that selection triggers finds the store current and does not rebuild.
                fm.beginTransaction().add(ViewIds.dashboard_singless_layout, frg, "dash_bottom_fragment_" + ViewIds.dash_menu_store).commitAllowingStateLoss();
                toolbarMode = ViewIds.dash_menu_store;
                refreshUi();

                if (bottomNavigation != null) {
                    if (getPackageManager() != null) {
                        bottomNavigation.setSelectedItemId(ViewIds.dash_menu_store);
                    }
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Opens the store with source 2 and action 1, untagged, added 200 ms later unless finishing;
     * the bar is hidden at commit time.
     */
    public void openStoreOverlay() {
        StoreFragment storeFragment = new StoreFragment();
        Bundle args = new Bundle();
        args.putInt("openFrom", 2);
        args.putInt("action", 1);
        storeFragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(AnimRes.menu_enter, AnimRes.menu_exit);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    try {
                        hideBottomNavigation();
                        transaction.add(ViewIds.wallpaper_frame, storeFragment).commitAllowingStateLoss();
                    } catch (Exception ignored) {
                    }
                }
            }
        }, 200);
    }

    public void showDashboardFragment() {
        bottomNavigation = findViewById(ViewIds.dash_bottom_navigation);
        if (bottomNavigation != null) {
            CoordinatorLayout.LayoutParams bottomNavigationLayoutParams = (CoordinatorLayout.LayoutParams) bottomNavigation.getLayoutParams();
            // A new behavior is attached on every call, replacing any earlier one.
            bottomNavigationLayoutParams.setBehavior(new BottomNavigationBehavior());
        }
        // The tab is rebuilt only when it is not current or on first run. The banner, badges,
        // review event and gift check below run on every call.
        if (toolbarMode != ViewIds.dash_menu_dashboard || isFirstRun) {
            toolbarMode = ViewIds.dash_menu_dashboard;
            FragmentManager fragmentManager = getSupportFragmentManager();

            removeDashboardFragments();

            Fragment frg = fragmentManager.findFragmentByTag("dash_bottom_fragment_" + ViewIds.dash_menu_dashboard);

            // When the dashboard fragment is missing or not added, it is put into the main
            // container, reusing the field's instance if set, and the offer card is shown.
            // Otherwise the hidden fragment is shown again, its onResume is called directly to
            // refresh it, and the card is hidden if no offer remains.
            if (dashboardFragment == null || fragmentManager.findFragmentByTag("dash_bottom_fragment_" + ViewIds.dash_menu_dashboard) == null || frg == null || !frg.isAdded()) {
                if (dashboardFragment == null) {
                    dashboardFragment = new DashboardFragment();
                }
                fragmentManager.beginTransaction().replace(ViewIds.dash_main_container, dashboardFragment, "dash_bottom_fragment_" + ViewIds.dash_menu_dashboard).commitAllowingStateLoss();
                showPremiumCard();
            } else {
                fragmentManager.beginTransaction().show(frg).commitAllowingStateLoss();
                dashboardFragment.onResume();
                hideDashboardIfEmpty();
                if (!isFirstRun && adManager != null)
                    adManager.showFindPairsGame(MainActivity.this);
            }

            // The dashboard item is checked directly instead of being selected, so the tab handler
            // does not run again.
            if (bottomNavigation != null)
                bottomNavigation.getMenu().findItem(toolbarMode).setChecked(true);
        }
        updateWarningBanner();
        refreshUi();

        // A pending store review is handed to the dashboard once, as DashboardEvent 103 for the
        // app's language.
        if (reviewPending) {
            reviewPending = false;
            org.greenrobot.eventbus.EventBus.getDefault().post(new DashboardEvent(AppUtils.getLanguageId(this), 103));
        }

        // The reverse-trial gift check runs only with no dialog open and outside a reverse-trial
        // launch.
        if (adManager != null && !adManager.hasAnyDialog() && !isOpenedForReverseTrial())
            adManager.checkReverseTrialGift(MainActivity.this);
    }

    public final void hideDashboardIfEmpty() {
        // The offer card is hidden only when no special offer exists.
        if (new OfferManager(this).getSpecialOffer() == null) hideDashboardCard();
    }

    /**
     * Opens courses list fragment
     */
    public void openCoursesList(Integer locale, Integer opt, boolean openMyCourse, boolean openLesson) {
        if (isFinishing()) return;

        // The flag is tagged and the notification button disabled while the course list is open;
        // the list is added over the wallpaper frame under "courses_all_list_fragment".
        flagImage.setTag("add_course");
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit);
        transaction.add(ViewIds.wallpaper_frame, LevelsFragment2.newInstance(locale, opt, openMyCourse, openLesson), "courses_all_list_fragment");
        transaction.commit();

        disableNotificationClick();
    }

    /**
     * Shows the dashboard card for the active offer, or hides it when there is none.
     */
    public final void showPremiumCard() {
        OfferManager offerManager = new OfferManager(MainActivity.this);
        PurchaseInfo.SubscriptionOffer offer = offerManager.getSpecialOffer();
        if (offer != null) {

            // countDown is true when the stored offer day equals today's day number. In that case
            // the close button is hidden, the price-tag icon replaces the gift, and the trial text
            // stays hidden.
            boolean countDown = AppPreferences.getOfferDay(this) == AppUtils.getCurrentDayNumber();

            new StringBuilder().append("offer: ").append(offer.getOffer()).append(" ").append(offer.getSkuId()).append(" ").append(offer.getProductId());

            View noticeView = findViewById(ViewIds.dash_small_info_block);

            if (noticeView != null) {
                final ImageView infoImage = noticeView.findViewById(ViewIds.small_info_image);
                final TextView percentTextView = noticeView.findViewById(ViewIds.small_info_percent);
                final TextView saveTextView = noticeView.findViewById(ViewIds.small_info_save);
                final View actionsLayout = noticeView.findViewById(ViewIds.small_info_action);
                final TextView freeTextView = noticeView.findViewById(ViewIds.small_info_free);
                View trialContainer = noticeView.findViewById(ViewIds.small_info_trial_container);
                TextView freeTrialDescription = noticeView.findViewById(ViewIds.small_info_trial_text);
                View closeButton = noticeView.findViewById(ViewIds.small_info_close);

                // The text array holds the percent text at index 0, an optional saving at 1 and
                // the free text at 2; a null saving hides its view.
                String[] textPercent = AppUtils.buildDiscountTexts(this, offer, countDown);

                closeButton.setVisibility(countDown ? View.GONE : View.VISIBLE);

                infoImage.setImageResource(countDown ? ResourceIds.ic_menu_price_tag : ResourceIds.ic_info_gift);

                percentTextView.setText(textPercent[0]);
                if (textPercent[1] != null) {
                    saveTextView.setText(textPercent[1]);
                } else {
                    saveTextView.setVisibility(View.GONE);
                }
                freeTextView.setText(textPercent[2]);

                // Trial text appears only for "freetrial" or "freetrial3" offers, ignoring case,
                // with the formatted price filled in.
                if (!countDown && (offer.getOffer().equalsIgnoreCase("freetrial") ||
                        offer.getOffer().equalsIgnoreCase("freetrial3"))) {

                    trialContainer.setVisibility(View.VISIBLE);
                    freeTrialDescription.setVisibility(View.VISIBLE);
                    freeTrialDescription.setText(getResources().getString(ResourceIds2.free_trial_description, offer.getFormattedPrice()));

                } else {
                    trialContainer.setVisibility(View.GONE);
                    freeTrialDescription.setVisibility(View.GONE);
                }

                noticeView.setVisibility(View.VISIBLE);

                AlphaTouchListener touchListener = new AlphaTouchListener(actionsLayout, true);
                touchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View v) {

                        // The listener is set on the shared billing manager before launching.
                        // purchaseInProgress stays true until the manager reports a purchase or a
                        // billing result, and a purchase also hides the card.
                        if (!purchaseInProgress) {
                            purchaseInProgress = true;
                            BillingManager2 manager2 = BillingManager2.getInstance(MainActivity.this);
                            manager2.setPurchaseListener(new BillingManager2.PurchaseUpdateListener() {
                                @Override
                                public void onPurchase(Purchase purchase) {
                                    purchaseInProgress = false;
                                    noticeView.setVisibility(View.GONE);
                                }

                                @Override
                                public void onBillingResult(com.android.billingclient.api.BillingResult response) {
                                    response.getDebugMessage();
                                    purchaseInProgress = false;
                                }
                            });

                            // The two lifetime product ids launch a one-time purchase of the
                            // matching lifetime product from SubscriptionManager; any other offer
                            // launches a subscription.
                            if (offer.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime")) {
                                manager2.signInAndLaunchInApp(MainActivity.this, SubscriptionManager.getInstance(MainActivity.this).getCourseLifetimeStatus().getProduct());
                            } else if (offer.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime.30off")) {
                                manager2.signInAndLaunchInApp(MainActivity.this, SubscriptionManager.getInstance(MainActivity.this).getCourseLifetimeStatus().getLifetime30offPlan().getProduct());
                            } else {
                                manager2.signInAndLaunchSubscription(MainActivity.this, offer);
                            }
                        }
                        return false;
                    }
                });

                AlphaTouchListener closeListener = new AlphaTouchListener(closeButton, true);
                // Closing only hides the card; the next showPremiumCard call shows it again.
                closeListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View v) {
                        noticeView.setVisibility(View.GONE);
                        return false;
                    }
                });
            }
        } else hideDashboardCard();
    }

    public final void hideDashboardCard() {
        View noticeView = findViewById(ViewIds.dash_small_info_block);
        if (noticeView != null) {
            noticeView.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the tools fragment.
     */
    public final void openGamesFragment(int action) {
        try {
            // Follows the same steps as openMenuFragment: skip when tools is current, hide the
            // dashboard, remove the other tabs, add under the tools tag and update toolbarMode.
            if (toolbarMode != ViewIds.dash_menu_tools) {

                FragmentManager fm = getSupportFragmentManager();
                Fragment currentFragment = fm.findFragmentByTag("dash_bottom_fragment_" + ViewIds.dash_menu_dashboard);
                if (dashboardFragment != null && fm.findFragmentByTag("dash_bottom_fragment_" + ViewIds.dash_menu_dashboard) != null && currentFragment != null && currentFragment.isAdded()) {
                    fm.beginTransaction().hide(currentFragment).commitAllowingStateLoss();
                }

                removeDashboardFragments();

                // Eligible users get the tools pager and others the premium tools screen; both
                // receive the action.
                if (AppUtils.isEligibleForTools(MainActivity.this)) {
                    ToolsPagerFragment frg = new ToolsPagerFragment();
                    Bundle args = new Bundle();
                    args.putInt("action", action);
                    frg.setArguments(args);
                    fm.beginTransaction().add(ViewIds.dashboard_singless_layout, frg, "dash_bottom_fragment_" + ViewIds.dash_menu_tools).commitAllowingStateLoss();
                } else {
                    PremiumToolsFragment frg = new PremiumToolsFragment();
                    Bundle args = new Bundle();
                    args.putInt("action", action);
                    frg.setArguments(args);
                    fm.beginTransaction().add(ViewIds.dashboard_singless_layout, frg, "dash_bottom_fragment_" + ViewIds.dash_menu_tools).commitAllowingStateLoss();
                }
                toolbarMode = ViewIds.dash_menu_tools;
                refreshUi();

            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Opens the "you" tab fragment.
     */
    public final void openDashboardFragment(int action) {
        try {
            // Skips when the you tab is current; the you fragment gets the action, which is -1 for
            // a plain tap.
            if (toolbarMode != ViewIds.dash_menu_you) {
                FragmentManager fm = getSupportFragmentManager();
                Fragment currentFragment = fm.findFragmentByTag("dash_bottom_fragment_" + ViewIds.dash_menu_dashboard);
                if (dashboardFragment != null && fm.findFragmentByTag("dash_bottom_fragment_" + ViewIds.dash_menu_dashboard) != null && currentFragment != null && currentFragment.isAdded()) {
                    fm.beginTransaction().hide(currentFragment).commitAllowingStateLoss();
                }

                removeDashboardFragments();

                YouFragment frg = new YouFragment();
                Bundle args = new Bundle();
                args.putInt("action", action);
                frg.setArguments(args);
                fm.beginTransaction().add(ViewIds.dashboard_singless_layout, frg, "dash_bottom_fragment_" + ViewIds.dash_menu_you).commitAllowingStateLoss();
                toolbarMode = ViewIds.dash_menu_you;
                refreshUi();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Opens the More menu fragment.
     */
    public void openMoreMenuFragment() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            Fragment storeFavorite = fm.findFragmentByTag("courses_main_fragment");
            // Nothing opens while the courses main overlay is present.
            if (storeFavorite != null) return;

            if (toolbarMode != ViewIds.dash_menu_more || isFirstRun) {
                // Opening the more menu clears the menu badge count.
                AppPreferences.setMenuBadge(this, 0);

                Fragment currentFragment = fm.findFragmentByTag("dash_bottom_fragment_" + ViewIds.dash_menu_dashboard);
                if (dashboardFragment != null && fm.findFragmentByTag("dash_bottom_fragment_" + ViewIds.dash_menu_dashboard) != null && currentFragment != null && currentFragment.isAdded()) {
                    fm.beginTransaction().hide(currentFragment).commitAllowingStateLoss();
                }

                removeDashboardFragments();

                MenuFragment frg = new MenuFragment();
                Bundle args = new Bundle();
                args.putLong("session", AppUtils.getTrueTimeMillis());
                // The more tab opens menu 0 from source 1, whereas overlay menus use source 2.
                // This tab uses replace, while the other tabs add.
                args.putInt("MenuID", 0);
                args.putInt("openFrom", 1);
                frg.setArguments(args);

                fm.beginTransaction().replace(ViewIds.dashboard_singless_layout, frg, "dash_bottom_fragment_" + ViewIds.dash_menu_more).commitAllowingStateLoss();
                toolbarMode = ViewIds.dash_menu_more;
                refreshUi();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Open Favorite Search fragment
     */
    public void openFavoriteSearch() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            SearchMainFragment frg = new SearchMainFragment();
            frg.setPendingPosition(2);
            fm.beginTransaction().add(ViewIds.wallpaper_frame, frg, "fav_search_frag").commit();
            // -1 marks the favorite search state. updateAds and the MAIN_TARGET handler treat it
            // like the dashboard, restoreNavigationSelection maps it back to the dashboard, and
            // event case 7 keeps the bar hidden while the search is open.
            toolbarMode = -1;
        } catch (Exception ignored) {

        }
    }

    /**
     * Shows or hides the warning toolbar for the current course.
     */
    public final void updateWarningBanner() {
        // When the info toolbar is not hidden and the rating prompt applies to the course status,
        // event 21 is posted with that status's attempts and end time. Posting from the UI thread
        // makes EventBus run the MAIN handler at once; otherwise the banner is hidden.
        if (!AppPreferences.isInfoToolbarHidden(this)) {
            LessonInfo info = SubscriptionManager.getInstance(this)
                    .getSubscriptionStatus(AppUtils.getStoredLanguageId(this));
            if (AppUtils.shouldShowRatingPrompt(this, info)) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(21, info.getAttempts(), info.getEndTime()));
            } else {
                hideWarningBanner();
            }
        } else {
            hideWarningBanner();
        }
    }

    public void refreshPremiumStatus() {
        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance(this);
        isPremium = subscriptionManager.isActiveForCourse(AppUtils.getStoredLanguageId(this));
        // Posts RangeInfo(26) for other subscribers; this class's switch has no case for it.
        org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(26));
    }

    public void restoreNavigationSelection() {
        bottomNavigation = findViewById(ViewIds.dash_bottom_navigation);
        if (bottomNavigation != null) {
            // Reselects the current tab, or the dashboard when toolbarMode is -1, and restores the
            // flag image for the stored language.
            bottomNavigation.setSelectedItemId(toolbarMode == -1 ? ViewIds.dash_menu_dashboard : toolbarMode);
        }
        if (flagImage != null) {
            int languageId = AppUtils.getStoredLanguageId(this);
            flagImage.setImageResource(AppUtils.getDrawableIdOrDefault(this, "flag_" + languageId));
        }
    }

    /**
     * Releases the cached database instances.
     */
    public void clearCaches() {
        // Closes each cached database singleton; called before super in onCreate, in onDestroy and
        // at trim level 80.
        AlphabetDatabase.closeInstance();
        CoursesDatabase.closeInstance();
        LevelsDatabase.closeInstance();
        UserDataDbHelper.closeAll();
        WordsDbHelper.releaseInstance();
        PhrasesDatabase.releaseInstance();
        PatchDatabase.releaseInstance();
    }

    /**
     * Closes the open course screens on back press.
     *
     * @return true if a course screen was closed, false otherwise
     */
    public boolean handleBackNavigation() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment coursesAdd = fragmentManager.findFragmentByTag("courses_all_list_fragment");

        MainCoursesFragment coursesList = (MainCoursesFragment) fragmentManager.findFragmentByTag("courses_main_fragment");

        // The course list closes first, and the main courses screen behind it refreshes. Only when
        // no list is open does the main courses screen close, bringing back the bar and the tab
        // selection. Example: with both open, one back closes the list and a second closes the
        // main screen.
        if (coursesAdd != null) {
            AppUtils.closeFragment(this, coursesAdd);
            if (coursesList != null) coursesList.refreshLayout();
            return true;
        }

        if (coursesList != null) {
            AppUtils.closeFragment(this, coursesList);
            showBottomNavigation();
            restoreNavigationSelection();
            return true;
        }
        return false;
    }

    /**
     * Fetches support request updates for this device and shows an in-app
     * notification when there are unread replies.
     */
    public void loadSupportUpdates() {
        try {
            // Runs on each onResume; it is skipped when the provider is null, and any exception is
            // swallowed.
            if (Support.INSTANCE.provider() != null) {
                RequestProvider requestProvider = Support.INSTANCE.provider().requestProvider();
                requestProvider.getUpdatesForDevice(new com.zendesk.service.ZendeskCallback<RequestUpdates>() {
                    @Override
                    public void onSuccess(RequestUpdates requestUpdates) {
                        if (requestUpdates != null && requestUpdates.hasUpdatedRequests()) {
                            try {
                                // The count is the number of requests with updates, and the id is
                                // the first key the set yields, whose order follows the returned
                                // map.
                                Set<String> set = requestUpdates.getRequestUpdates().keySet();
                                if (set.size() > 0) {
                                    unreadRequestCount = set.size();
                                    for (String item : set) {
                                        firstUnreadRequestId = item;
                                        break;
                                    }
                                    String title = MainActivity.this.getResources().getString(ResourceIds2.support_reply_title);
                                    String content = MainActivity.this.getResources().getString(ResourceIds2.support_reply_message);
                                    InAppNotifier notifier = new InAppNotifier();
                                    // Shows a type 2 in-app notification and redraws the badge.
                                    notifier.createTextNotification(MainActivity.this, 2, 0, title, content);
                                    scheduleUiRefresh();
                                }
                            } catch (Exception e) {
                                // A failure here, or a response without updates, resets both
                                // fields to -1 and null, so event case 1 then opens the help
                                // center.
                                unreadRequestCount = -1;
                                firstUnreadRequestId = null;
                            }
                        } else {
                            unreadRequestCount = -1;
                            firstUnreadRequestId = null;
                        }
                    }

                    // Errors leave both fields as they were.
                    @Override
                    public void onError(com.zendesk.service.ErrorResponse errorResponse) {
                    }
                });
            }
        } catch (Exception e) {
        }
    }
}
