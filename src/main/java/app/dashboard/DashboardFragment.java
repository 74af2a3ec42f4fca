/*
 * Hosts the dashboard's tab pager and drives its data refreshes through EventBus. Incoming
 * TopicStats events start background syncs, and each sync result marks a tab and posts
 * DashboardEvent(tab, 101) so that tab reloads; a page sync can chain into a layout sync and then
 * into a progress load that saves and uploads course progress. The running tasks are kept in
 * fields so that a new start can cancel or skip an old one, and so that onDestroyView can cancel
 * them all. onViewCreated builds the tab list, then the pager, then starts the first sync, and
 * onResume refreshes on later visits.
 */
package app.dashboard;

import achievements.AchievementManager;
import achievements.ScreenTracker;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.course.SyncTask;
import app.progress.ProgressLoader;
import app.progress.ProgressTask;
import app.progress.SubscriptionManager;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.sync.CloudSync;
import app.sync.UserSyncManager;
import app.tabs.PagerTabs;
import app.tabs.PlainTabBar;
import app.model.dashboard.DashboardEvent;
import app.model.dashboard.TopicStats;
import pager.AppPagerAdapter;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import results.ProgressResult;

import tracing.PerformanceTracer;

public class DashboardFragment extends Fragment {

    private View rootView;
    /**
     * The host activity; the casts to MainActivity throw if the host is any other activity.
     */
    private Context activity;
    private ProgressLoader loadTask;
    /**
     * Page sync and layout sync tasks; starting either one again cancels the one still running.
     */
    private ProgressTask syncTask, reloadTask;
    /**
     * Non-null only while a prompt task is in flight, because its callback clears it.
     */
    private SyncTask promptHelper;
    private PagerTabs pagerHelper;
    private ViewPager2.OnPageChangeCallback pageChangeCallback;
    /**
     * Subscription state for the current language, read at view creation and compared in onResume.
     */
    private boolean lastStatus;
    /**
     * Stays true until prepareDashboard runs, which keeps onResume from posting a tab refresh
     * before the first sync has started.
     */
    private boolean firstLaunch = true;
    /**
     * Tab types in pager order: [2, 3] normally, or [1, 2, 3] when the language check fails.
     */
    private ArrayList<Integer> pageTypes = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceIdsMain.resLowerR0, container, false);
        activity = getActivity();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unregistering here stops event handlers from acting on a destroyed view; onStart
        // registers again when a new view is shown.
        EventBus.getDefault().unregister(this);
        cancelTasks();
        super.onDestroyView();
    }

    private void cancelTasks() {
        // Only tasks in the RUNNING state are cancelled, with interruption; pending or finished
        // tasks are left alone.
        if (syncTask != null && syncTask.getStatus() == AsyncTask.Status.RUNNING)
            syncTask.cancel(true);
        if (reloadTask != null && reloadTask.getStatus() == AsyncTask.Status.RUNNING)
            reloadTask.cancel(true);
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING)
            loadTask.cancel(true);
        if (promptHelper != null && promptHelper.getStatus() == AsyncTask.Status.RUNNING)
            promptHelper.cancel(true);
    }

    /**
     * Runs on the main thread. The total picks the action: 1 resyncs after sign-in, 2 resets tab
     * 1, 3 resets all three tabs, 4 runs the sync chosen by done; any other total is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TopicStats event) {
        if (event != null) {
            switch (event.getTotal()) {
                case 1:
                    refreshAfterLogin();
                    ensurePromptHelper();
                    break;
                case 2:
                    AppPreferences.disableDashTabApp(activity, 1);
                    EventBus.getDefault().post(new DashboardEvent(1, 101));
                    break;
                case 3:
                    AppPreferences.disableDashTabApps(activity);
                    EventBus.getDefault().post(new DashboardEvent(1, 101));
                    EventBus.getDefault().post(new DashboardEvent(2, 101));
                    EventBus.getDefault().post(new DashboardEvent(3, 101));
                    break;
                case 4:
                    ensurePromptHelper();
                    // With total 4, done 2 starts a page sync, done 3 a layout sync and done 1
                    // resets tab 1; any other done value only makes sure a prompt task exists.
                    if (event.getDone() == 2) {
                        startPageSync(AppUtils.getStoredLanguageId(activity), event.getItems(),
                                event.isActive());
                    }
                    if (event.getDone() == 3) {
                        startLayoutSync(event.getItems());
                    }
                    if (event.getDone() == 1) {
                        AppPreferences.disableDashTabApp(activity, 1);
                        EventBus.getDefault().post(new DashboardEvent(1, 101));
                    }
                    break;
            }
        }
    }

    /**
     * A running page sync is cancelled before the new task takes its place in the field.
     */
    private void startPageSync(int languageId, ArrayList items, final boolean refresh) {
        if (syncTask != null && syncTask.getStatus() == AsyncTask.Status.RUNNING)
            syncTask.cancel(true);

        syncTask = new ProgressTask(activity, items);
        syncTask.setCallback(new ProgressTask.ResultCallback() {
            @Override
            public void onResult(ArrayList result) {
                AppPreferences.disableDashTabApp(activity, 2);
                EventBus.getDefault().post(new DashboardEvent(2, 101));

                if (((BaseAuthActivity) activity).isUserSignedIn()) {
                    if (!refresh)
                        loadAndSaveData();
                } else {
                    if (refresh)
                        startLayoutSync(null);
                }

                new AchievementManager().reduceProgress(activity, languageId, 1);
            }
        });
        // Runs with the language id and 2, the same number as the tab its result resets.
        syncTask.execute(languageId, 2);
    }

    private void startLayoutSync(ArrayList items) {
        int languageId = AppUtils.getStoredLanguageId(activity);

        if (reloadTask != null && reloadTask.getStatus() == AsyncTask.Status.RUNNING)
            reloadTask.cancel(true);

        reloadTask = new ProgressTask(activity, items);

        reloadTask.setCallback(new ProgressTask.ResultCallback() {
            @Override
            public void onResult(ArrayList result) {
                AppPreferences.disableDashTabApp(activity, 3);
                EventBus.getDefault().post(new DashboardEvent(3, 101));
                loadAndSaveData();
                new AchievementManager().reduceProgress(activity, languageId, 2);
            }
        });
        reloadTask.execute(languageId, 3);
    }

    private void loadAndSaveData() {
        // Nothing is loaded on the app's first start-up.
        if (AppPreferences.isFirstApplicationStartUp(activity))
            return;

        final int languageId = AppUtils.getStoredLanguageId(activity);

        String urlPart1 = AppUtils.getDescriptorText(activity, 2);
        String urlPart2 = AppUtils.getDescriptorText(activity, 3);

        // Unlike the two sync tasks, a load already running is kept and this call is dropped.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        loadTask = new ProgressLoader(activity, urlPart1, urlPart2);

        loadTask.setCallback(new ProgressLoader.ProgressCallback() {
            @Override
            public void onResult(ProgressResult result) {
                // Progress is saved and uploaded only when needsConsentPrompt holds; courses 2 and
                // 3 use the first element of their progress arrays, and course 1 uses its value as
                // given; then all three tabs reload.
                if (AppUtils.needsConsentPrompt(activity)) {
                    CloudSync syncHelper = new UserSyncManager();

                    syncHelper.saveTotalProgress(activity, languageId, 1, result.getFirstCourseProgress(), AppUtils.getTrueTimeMillis());
                    syncHelper.uploadCourseProgress(activity, languageId, 1, result.getFirstCourseProgress());

                    syncHelper.saveTotalProgress(activity, languageId, 2, result.getSecondCourseProgress()[0], AppUtils.getTrueTimeMillis());
                    syncHelper.uploadCourseProgress(activity, languageId, 2, result.getSecondCourseProgress()[0]);

                    syncHelper.saveTotalProgress(activity, languageId, 3, result.getThirdCourseProgress()[0], AppUtils.getTrueTimeMillis());
                    syncHelper.uploadCourseProgress(activity, languageId, 3, result.getThirdCourseProgress()[0]);

                    syncHelper.uploadDurations(activity, languageId);

                    EventBus.getDefault().post(new DashboardEvent(1, 101));
                    EventBus.getDefault().post(new DashboardEvent(2, 101));
                    EventBus.getDefault().post(new DashboardEvent(3, 101));
                }
            }
        });
        loadTask.execute(languageId);
    }

    /**
     * Starts the prompt task and the first sync: a signed-in user with a non-zero account id gets
     * all three sync flags reset, followed by a full synchronization on first start-up or a
     * new-user check otherwise, while anyone else gets a page sync with refresh set.
     */
    private void prepareDashboard() {
        ensurePromptHelper();

        int id = AppUtils.getStoredLanguageId(activity);

        new StringBuilder().append("1. ").append(AppUtils.getUserAccountId(activity)).append(" ").append(((BaseAuthActivity) getContext()).isUserSignedIn()).append(" ").append(AppPreferences.isFirstApplicationStartUp(activity));
        if (((BaseAuthActivity) activity).isUserSignedIn() && AppUtils.getUserAccountId(activity) != 0) {
            int languageIndex = AppUtils.getStoredLanguageIndex(activity);

            AppPreferences.setSynchronizationStatus(activity, id, 1, false);
            AppPreferences.setSynchronizationStatus(activity, id, 2, false);
            AppPreferences.setSynchronizationStatus(activity, id, 3, false);

            if (AppPreferences.isFirstApplicationStartUp(activity))
                new UserSyncManager().startSynchronization(activity, languageIndex, 2, 2);
            else
                new UserSyncManager().checkIfNewUser(activity, false, 2);
        } else {
            startPageSync(id, null, true);
        }
        // Marks the first sync as started, which lets onResume post refreshes.
        firstLaunch = false;
    }

    private void initLayoutsToolbar() {
        if (pagerHelper != null) {
            // Does nothing before setupPager has created a helper; going from [2, 3] to [1, 2, 3]
            // changes the size, so the pager is rebuilt.
            int oldSize = pageTypes != null ? pageTypes.size() : 0;
            populatePageTypes();
            // A changed tab count needs a new pager, otherwise only the tab bar is rebuilt
            if (oldSize != pageTypes.size())
                setupPager(rootView);
            else
                new PlainTabBar((MainActivity) activity, pagerHelper, pageTypes);

        }
    }

    private void ensurePromptHelper() {
        // Only one prompt task is started at a time through this method; clearing the field in its
        // callback lets the next call start another.
        if (promptHelper == null) {
            promptHelper = new SyncTask(activity);
            promptHelper.setCallback(new SyncTask.ResultListener() {
                @Override
                public void onResult(boolean success) {
                    promptHelper = null;
                }
            });
            promptHelper.executeSync();
        }
    }

    private void refreshAfterLogin() {
        // Every tab is reset and reloaded before the local data sync starts.
        AppPreferences.disableDashTabApps(activity);
        EventBus.getDefault().post(new DashboardEvent(1, 101));
        EventBus.getDefault().post(new DashboardEvent(2, 101));
        EventBus.getDefault().post(new DashboardEvent(3, 101));
        syncLocalData();
        // Rebuilding is delayed by 150 ms and skipped when the store tab is showing, or when the
        // fragment is gone by then (a sign-in from the you tab recreates the activity).
        if (((MainActivity) activity).toolbarMode != ViewIds.dash_menu_store)
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (!isAdded()) return;
                    initLayoutsToolbar();
                    new PlainTabBar((MainActivity) activity, pagerHelper, pageTypes);
                }
            }, 150);
    }

    /**
     * Uses the same split as prepareDashboard, except that a signed-in user always gets a full
     * synchronization and firstLaunch is left untouched.
     */
    private void syncLocalData() {
        int languageId = AppUtils.getStoredLanguageId(activity);

        if (((BaseAuthActivity) activity).isUserSignedIn() && AppUtils.getUserAccountId(activity) != 0) {
            AppPreferences.setSynchronizationStatus(activity, languageId, 1, false);
            AppPreferences.setSynchronizationStatus(activity, languageId, 2, false);
            AppPreferences.setSynchronizationStatus(activity, languageId, 3, false);

            CloudSync syncHelper = new UserSyncManager();
            syncHelper.startSynchronization(activity, AppUtils.getStoredLanguageIndex(activity), 2, 2);
        } else {
            startPageSync(languageId, null, true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Times the pager setup with a performance trace; lastStatus is read after setupPager, so
        // prepareDashboard runs before it is set.
        Trace trace = PerformanceTracer.startTrace("DashboardFragment");
        super.onViewCreated(view, savedInstanceState);
        populatePageTypes();
        setupPager(view);
        lastStatus = SubscriptionManager.getInstance(activity).isActiveForCourse(AppUtils.getStoredLanguageId(activity));
        trace.stop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // A language change recreates the activity; the old fragment's views are gone by then.
                if (getContext() instanceof MainActivity && ((MainActivity) activity).toolbarMode != ViewIds.dash_menu_store)
                    initLayoutsToolbar();
            }
        }, 150);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart can run several times for one view, and EventBus throws when the same subscriber
        // registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void populatePageTypes() {
        // The same list object is refilled in place rather than replaced.
        if (pageTypes != null)
            pageTypes.clear();

        // Tab 1 is added only when isLanguageNotExcluded returns false.
        if (!AppUtils.isLanguageNotExcluded(activity))
            pageTypes.add(1);
        pageTypes.add(2);
        pageTypes.add(3);
    }

    private void setupPager(View v) {
        if (v != null) {
            try {
                ViewPager2 viewPager = v.findViewById(ViewIds.dashboardPager);
                // A limit of 2 keeps pages on both sides of the current one alive, which covers
                // all three tabs.
                viewPager.setOffscreenPageLimit(2);

                AppPagerAdapter pagerAdapter = new AppPagerAdapter(this, pageTypes);

                // A helper already on this pager is kept, since each new one registers its own
                // page-change callback on the pager.
                if (pagerHelper == null || pagerHelper.getPager() != viewPager)
                    pagerHelper = new PagerTabs(viewPager);
                // The previous callback is removed first, so a rebuild leaves only one callback on
                // the pager.
                if (pageChangeCallback != null)
                    viewPager.unregisterOnPageChangeCallback(pageChangeCallback);
                pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageScrollStateChanged(int state) {
                        super.onPageScrollStateChanged(state);
                    }

                    @Override
                    public void onPageSelected(int position) {
                        super.onPageSelected(position);
                        // Positions map to tabs by the same rule as populatePageTypes: with two
                        // tabs position 0 is tab 2, and with three tabs it is tab 1.
                        if (AppUtils.isLanguageNotExcluded(activity))
                            handlePageSelectedLimited(position);
                        else
                            handleTabSelected(position);
                    }
                };
                viewPager.registerOnPageChangeCallback(pageChangeCallback);
                pagerHelper.getPager().setAdapter(pagerAdapter);

                new PlainTabBar((MainActivity) activity, pagerHelper, pageTypes);

                // Every successful setup, including a rebuild from initLayoutsToolbar, runs
                // prepareDashboard and so starts a sync again.
                prepareDashboard();
            } catch (IllegalStateException ex) {

                // Reload the other tabs one after another
                if (activity != null)
                    for (int i = 1; i < 4; i++)
                        if (i != AppUtils.getStoredLanguageIndex(activity)) {
                            // With stored index 2, tab 1 is posted after 500 ms and tab 3 after
                            // 1500 ms; each post is dropped if the fragment has left its activity
                            // by then.
                            final int tab = i;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() != null)
                                        EventBus.getDefault().post(new DashboardEvent(tab, 101));
                                }
                            }, i * 500);
                        }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Each position selects the tab one higher, updates that setting and reloads that tab.
     */
    private void handleTabSelected(int position) {
        switch (position) {
            case 0:
                AppUtils.updateSetting(activity, 1);
                EventBus.getDefault().post(new DashboardEvent(1, 101));
                break;
            case 1:
                AppUtils.updateSetting(activity, 2);
                EventBus.getDefault().post(new DashboardEvent(2, 101));
                break;
            case 2:
                AppUtils.updateSetting(activity, 3);
                EventBus.getDefault().post(new DashboardEvent(3, 101));
                break;
        }
    }

    /**
     * With tab 1 absent, position 0 is tab 2 and position 1 is tab 3; other positions do nothing.
     */
    private void handlePageSelectedLimited(int position) {
        switch (position) {
            case 0:
                AppUtils.updateSetting(activity, 2);
                EventBus.getDefault().post(new DashboardEvent(2, 101));
                break;
            case 1:
                AppUtils.updateSetting(activity, 3);
                EventBus.getDefault().post(new DashboardEvent(3, 101));
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        new ScreenTracker().logScreenView(getActivity(), "screen_dashboard_learn");
        // After 150 ms the tab bar is refreshed, but only while the toolbar shows the dashboard
        // menu.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (getContext() instanceof MainActivity) {
                    if (((MainActivity) getContext()).toolbarMode == ViewIds.dash_menu_dashboard)
                        initLayoutsToolbar();
                }
            }
        }, 150);

        // A changed subscription state triggers a full reload, otherwise only the current tab is refreshed
        boolean iterationStatus = SubscriptionManager.getInstance(activity).isActiveForCourse(AppUtils.getStoredLanguageId(activity));
        if (lastStatus != iterationStatus) {
            lastStatus = iterationStatus;
            // This fragment is registered for TopicStats by onStart, so this post can reach its
            // own onMessageEvent.
            EventBus.getDefault().post(new TopicStats(4, AppUtils.getStoredLanguageIndex(activity), true));
        } else {
            if (!firstLaunch)
                EventBus.getDefault().post(new DashboardEvent(AppUtils.getStoredLanguageIndex(activity), 101));
        }
    }
}
