/*
 * Shows a scrolling list of course topics built by DashboardGenerator, and opens a game activity
 * when a subtopic is tapped. onViewCreated reads the "AppID" argument, restores saved state and
 * binds the views and the generator. Events with code 101 on the EventBus lead to loadDashboard,
 * which starts generation. The generator reports each topic through onItemLoaded and the final
 * count through onPositionChanged, which trims leftovers and replaces the loading animation with
 * the content, the empty-state view or the download view. dataState is 1 while generation runs, 2
 * after onPositionChanged, and 0 when a reload is needed, and it is saved across recreation.
 */
package dashboard;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.dialog.MessageDialog2;
import app.dialog.ConfirmDialog;
import app.model.dashboard.DashboardEvent;
import app.model.dashboard.SubtopicData;
import app.model.dashboard.TopicData;
import app.model.dashboard.TopicStats;
import app.model.dashboard.TopicsContainer;
import app.model3.GameItemsContainer;
import tracing.PerformanceTracer;
import app.progress.DashboardGenerator;
import app.progress.GameLoadTask;
import app.progress.LevelStateStore;
import app.progress.SubscriptionManager;
import app.resources.AnimRes;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.course.SyncTask;
import app.sync.SyncController;
import app.sync.UserSyncManager;
import app.tutorial.TutorialOverlay;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.Application;
import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.AbcActivity;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.FileDownloaderUtil;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Dashboard tab that lists the topics of the ABC (app ID 1) or WP games and opens the selected game.
 */
public class DashboardFragment extends Fragment implements DashboardGenerator.DashboardCallback {

    // Constants
    public final int modeFirst = 0, modeSecond = 1, modeThird = 2;

    // Core properties
    public final ArrayList<TopicData> topicItems = new ArrayList<>();
    /**
     * Set in onViewCreated; every method that looks up views checks it for null first.
     */
    public View rootView;
    public LinearLayout contentLayout;
    /**
     * Created in bindViews with the scroll view and content layout, so it is null if the fragment
     * had no context at that point; generation is stopped in onDestroyView.
     */
    public DashboardGenerator topicLoader;
    /**
     * Created on the first swipe-to-refresh and reused after that; the anonymous listeners reach
     * it through the static getter and setter.
     */
    public SyncController syncManager;
    public NestedScrollView scrollView;
    /**
     * Refreshed on each loadDashboard; checkDataState compares it with the current language to
     * detect a course change.
     */
    public int languageId = 16;  // Default language ID
    /**
     * Replaced by the "AppID" argument; onMessageEvent drops any event whose app ID differs from
     * this value.
     */
    public int appId = 2;        // Default app ID (1=ABC, 2=WP)
    /**
     * Only recorded in onConfigurationChanged; nothing in this class reads it back.
     */
    public int orientation;
    /**
     * Read in onViewCreated and again on each loadDashboard; passed to LevelStateStore and
     * FileDownloaderUtil when picking level states and downloads.
     */
    public boolean isSubscribed;
    /**
     * Only saved under "dialogState" and restored, defaulting to true.
     */
    public boolean dialogShown = true;
    /**
     * Raw list of boxed topic IDs from code 102 events; null until the first add, and reset to
     * null by loadDashboard after handing a copy to the generator.
     */
    public ArrayList selectedIds;
    /**
     * Saved under "dashDataState"; 0 makes a code 101 event show the spinner and load, 1 marks a
     * running generation, 2 a finished one.
     */
    public int dataState = 0;
    /**
     * Only created for app ID 2; handed to the generator once, when the topic at position 8 loads,
     * then nulled so the tutorial starts at most once per fragment instance.
     */
    public TutorialOverlay pendingTopics;

    /**
     * Started in onViewCreated and stopped in onPositionChanged, so it measures the time from view
     * creation to the end of generation.
     */
    public Trace loadTrace;

    /**
     * The view is inflated without attaching, because the fragment manager adds it to the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.dashboardLayout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        // On a detached fragment nothing is bound, so topicLoader and contentLayout stay null.
        if (getContext() == null) {
            return;
        }
        // Runs with the default app ID 2, because the argument is only read on the next lines.
        AppPreferences.isDashFirstStart(getContext(), appId);
        if (getArguments() != null) {
            // Reads the app ID (1 for ABC, 2 for WP)
            appId = getArguments().getInt("AppID", 2);
        }
        // The trace name carries the type name of the current app ID, so each dashboard type is
        // measured separately.
        loadTrace = PerformanceTracer.getInstance().startTrace("Dashboard:" + FileDownloaderUtil.getTypeName(appId));
        loadTrace.start();

        // Without saved state the defaults stay: the dialog flag true and dataState 0, which makes
        // the first code 101 event show the spinner and load.
        if (savedInstanceState != null) {
            dialogShown = savedInstanceState.getBoolean("dialogState", true);
            dataState = savedInstanceState.getInt("dashDataState", 0);
        }
        isSubscribed = SubscriptionManager.getInstance(getContext()).isActiveForCourse(AppUtils.getLanguageId(getContext()));

        // Only the WP dashboard gets a tutorial; for ABC pendingTopics stays null, so onItemLoaded
        // never shows one.
        if (appId == 2) {
            pendingTopics = new TutorialOverlay();
        }
        // Views must be bound before onResume runs, because onResume reads contentLayout's
        // visibility.
        bindViews(view);
        setupSwipeRefresh(view);
        Application application = (Application) ((BaseAuthActivity) getContext()).getApplication();

        // The cloud animation is started only when a network is present and the application
        // reports itself active; showCloudProgress checks the network again.
        if (AppUtils.getNetworkState(getContext()) != 0 && application.isActive()) {
            showCloudProgress();
        }
        // The empty-state view stays hidden until hideProgress decides between content, empty
        // state and download view.
        LinearLayout viewSelected = view.findViewById(ViewIds.emptyStateLayout);
        if (viewSelected != null) {
            viewSelected.setVisibility(View.INVISIBLE);
        }

        if (savedInstanceState != null) {
            dataState = savedInstanceState.getInt("dashDataState");
        }
    }

    /**
     * Static accessors used by the anonymous listener classes in setupSwipeRefresh and
     * hideProgress.
     */
    public static boolean isSubscribed(DashboardFragment fragment) {
        return fragment.isSubscribed;
    }

    /**
     * Called by the sync listener's onCancel with the sync ID as the app ID.
     */
    public static void recheckState(final DashboardFragment fragment, int appId) {
        fragment.checkDataState(appId);
    }

    public static int getAppId(DashboardFragment fragment) {
        return fragment.appId;
    }

    public static SyncController getSyncManager(DashboardFragment fragment) {
        return fragment.syncManager;
    }

    public static void setSyncManager(DashboardFragment fragment, SyncController syncManager) {
        fragment.syncManager = syncManager;
    }

    /**
     * contentLayout starts INVISIBLE; onResume treats that as "content never shown" and posts a
     * code 101 event instead of re-broadcasting selections.
     */
    private void bindViews(View view) {
        if (getContext() == null || view == null) return;

        scrollView = view.findViewById(ViewIds.scrollView);
        contentLayout = view.findViewById(ViewIds.contentLayout);

        scrollView.setSmoothScrollingEnabled(true);
        // The tag carries the app ID, e.g. "scroll_view_2" for WP, so the scroll views of the two
        // dashboards can be told apart.
        scrollView.setTag("scroll_view_" + appId);

        contentLayout.setVisibility(View.INVISIBLE);

        // The generator gets the language ID as it is at bind time.
        topicLoader = new DashboardGenerator(getContext(), AppUtils.getLanguageId(getContext()), appId, scrollView, contentLayout);
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when the same subscriber registers twice, so registration is guarded for
        // repeated onStart calls.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() != null) {
            new StringBuilder().append(dataState).append(" ").append(contentLayout.getVisibility()).append(" ").append(AppPreferences.isDashTabApp(getContext(), appId));
            // Selections are re-broadcast when the tab app is enabled or a load is running, and
            // the content is visible or loading. Otherwise a code 101 event for this app ID is
            // posted. Example: first resume with dataState 0, content INVISIBLE and the tab app
            // disabled posts 101, and onMessageEvent then calls loadDashboard.
            if ((AppPreferences.isDashTabApp(getContext(), appId) || dataState == 1)
                    && (contentLayout == null || contentLayout.getVisibility() != View.INVISIBLE || dataState == 1)) {
                broadcastSelectedIds();
            } else {
                EventBus.getDefault().post(new DashboardEvent(appId, 101));
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Generation is stopped once the view is gone, since the generator's callbacks touch
        // rootView and contentLayout.
        EventBus.getDefault().unregister(this);
        if (topicLoader != null) {
            topicLoader.stopGeneration();
        }
    }

    /**
     * Delivered on the main thread because every branch touches views. Events for another app ID
     * are dropped before the switch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DashboardEvent event) {
        if (event == null || getContext() == null) return;
        if (event.getAppId() != appId) return;

        switch (event.getCode()) {
            case 101:
                // Code 101 acts only while MainActivity's toolbar shows the dashboard menu. With
                // dataState 2 it reloads only if the tab app is disabled; with 0 it shows the
                // spinner and loads; with 1 it stops the running generation and restarts it if the
                // tab app is disabled.
                if (((MainActivity) getContext()).toolbarMode == ViewIds.dash_menu_dashboard) {
                    if (dataState == 2) {
                        if (!AppPreferences.isDashTabApp(getContext(), appId)) {
                            loadDashboard();
                        }
                    } else if (dataState == 0) {
                        showProgress();
                        loadDashboard();
                    } else if (topicLoader != null && !AppPreferences.isDashTabApp(getContext(), appId)) {
                        topicLoader.stopGeneration();
                        loadDashboard();
                    }
                }
                break;

            case 102:
                // ABC uses the event value directly as a topic ID; other apps map it through
                // AppUtils.mapToTopicId first.
                int selectedId = appId == 1 ? event.getValue() : AppUtils.mapToTopicId(getContext(), appId, event.getValue());
                addSelectedId(selectedId);
                break;

            case 103:
                broadcastSelectedIds();
                break;

            case 104:
                showCloudProgress();
                break;

            case 105:
                hideCloudAnimation();
                break;

            case 106:
                // The event app ID already equals appId here, so only the WP fragment scrolls back
                // to the top.
                if (event.getAppId() == 2 && contentLayout != null && scrollView != null) {
                    scrollView.scrollTo(0, 0);
                }
                break;

            case 107:
                new StringBuilder().append("DashboardTabsBus.OPEN_TOPIC: ").append(event.getTopicId()).append(" ").append(contentLayout.getChildCount());
                // Expands the first topic with the requested ID whose index still has a child
                // view; this relies on topicItems and contentLayout's children sharing indexes,
                // which onPositionChanged keeps by trimming both at the same position.
                if (!topicItems.isEmpty() && contentLayout != null) {
                    for (int i = 0; i < topicItems.size(); i++) {
                        if (topicItems.get(i).getTopicId() == event.getTopicId() && i < contentLayout.getChildCount()) {
                            View childAt = contentLayout.getChildAt(i);
                            if (topicLoader != null && childAt != null) {
                                topicLoader.toggleTopic(contentLayout.getChildAt(i), topicItems.get(i), i);
                            }
                            return;
                        }
                    }
                    break;
                }
                break;
        }
    }

    /**
     * dataState is set to 1 before generation starts, so a code 101 event arriving meanwhile takes
     * the stop-and-restart branch.
     */
    public final void loadDashboard() {
        if (getContext() == null || rootView == null) return;
        dataState = 1;
        isSubscribed = SubscriptionManager.getInstance(getContext()).isActiveForCourse(AppUtils.getLanguageId(getContext()));
        languageId = AppUtils.getLanguageId(getContext());

        // For ABC the spinner is hidden up front unless the default level state is 2.
        if (appId == 1) {
            LevelStateStore myProgress = new LevelStateStore(getContext());
            int db_level_state_current_save = myProgress.getDefaultLevelState(languageId, isSubscribed);
            if (db_level_state_current_save != 2) {
                hideProgress(appId);
            }
        }

        // The generator gets copies of the current topics (null when none) and of the selections
        // (only when topics exist), so it does not share the fragment's lists; selectedIds is then
        // cleared, so each selection is handed over once.
        topicLoader.setCallback(this);
        ArrayList<TopicData> currentData = topicItems.isEmpty() ? null : new ArrayList<>(topicItems);
        ArrayList selectedData = (!topicItems.isEmpty() && selectedIds != null) ? new ArrayList<>(selectedIds) : null;
        topicLoader.startGeneration(currentData, selectedData);
        selectedIds = null;
    }

    /**
     * Acts only when no topics are loaded and the course language changed, or the app ID is 2 or
     * 3, or it is 1 with the alphabet not ready; the && binds tighter than the ||s. It resets
     * dataState to 0 and posts code 101 with app ID 3, which onMessageEvent handles only in a
     * fragment whose appId is 3.
     */
    public final void checkDataState(int appId2) {
        if (getContext() != null && topicItems.isEmpty()
                && (languageId != AppUtils.getLanguageId(getContext()) || appId2 == 2 || appId2 == 3
                || appId2 == 1 && !AppUtils.isAlphabetReady(getContext()))) {
            dataState = 0;
            EventBus.getDefault().post(new DashboardEvent(3, 101));
        }
    }

    /**
     * Swipe-to-refresh clears the indicator at once and starts a sync only when the application is
     * not active.
     */
    public final void setupSwipeRefresh(View view) {
        if (view == null) {
            return;
        }
        final SwipeRefreshLayout refreshLayout = view.findViewById(ViewIds.swipeRefresh);
        if (refreshLayout != null) {
            refreshLayout.setColorSchemeResources(ColorRes.refreshColor);
            refreshLayout.setRefreshing(false);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (DashboardFragment.this.getContext() != null) {
                        refreshLayout.setRefreshing(false);
                        if (!((Application) ((BaseAuthActivity) DashboardFragment.this.getContext()).getApplication()).isActive()) {
                            final int lang = AppUtils.getLanguageId(DashboardFragment.this.getContext());
                            // Sync status for this language and app is marked false before the
                            // sync starts, and the sync manager is created lazily and reused on
                            // later refreshes.
                            new UserSyncManager().downloadFlowerPrice(DashboardFragment.this.getContext());
                            AppPreferences.setSynchronizationStatus(DashboardFragment.this.getContext(), lang, getAppId(DashboardFragment.this), false);
                            if (getSyncManager(DashboardFragment.this) == null) {
                                setSyncManager(DashboardFragment.this, new SyncController());
                            }
                            // The listener is replaced on every refresh, so only the latest one
                            // gets callbacks; every callback returns false.
                            getSyncManager(DashboardFragment.this).setListener(new SyncController.SyncListener() {
                                @Override
                                public boolean onStart(int action, int id) {
                                    return false;
                                }

                                @Override
                                public boolean onProgressUpdate(int action, int id) {
                                    return false;
                                }

                                @Override
                                public boolean onDownloaded(int action, int id, boolean success) {
                                    if (DashboardFragment.this.getContext() != null) {
                                        if (success) {
                                            // A successful download posts TopicStats with code 4
                                            // for the downloaded ID.
                                            EventBus.getDefault().post(new TopicStats(4, id, false));
                                        } else {
                                            // A failed download disables the tab app and posts
                                            // code 101; with the tab app disabled, both the
                                            // dataState 2 and dataState 1 branches reload.
                                            AppPreferences.disableDashTabApp(DashboardFragment.this.getContext(), getAppId(DashboardFragment.this));
                                            EventBus.getDefault().post(new DashboardEvent(getAppId(DashboardFragment.this), 101));
                                        }
                                    }
                                    return false;
                                }

                                @Override
                                public boolean onCancel(int action, int id) {
                                    // A cancelled sync rechecks the data state, passing the sync
                                    // ID as the app ID.
                                    recheckState(DashboardFragment.this, id);
                                    return false;
                                }

                                @Override
                                public boolean onComplete(int action, int id) {
                                    if (DashboardFragment.this.getContext() != null) {
                                        // After the sync completes, SyncTask runs a course sync.
                                        new SyncTask(DashboardFragment.this.getContext()).executeSync();
                                    }
                                    return false;
                                }

                                @Override
                                public boolean onError(int action, int id) {
                                    return false;
                                }
                            });
                            // The sync is started for the language read when the refresh began,
                            // with action 1.
                            getSyncManager(DashboardFragment.this).startSync(DashboardFragment.this.getContext(), lang, getAppId(DashboardFragment.this), 1);
                        }
                    }
                }
            });
        }
    }

    /**
     * The animation starts only if it is INVISIBLE, so repeated calls do not restart it; content,
     * empty state and download view are all hidden while it shows.
     */
    public final void showProgress() {
        if (rootView != null) {
            LottieAnimationView loadingAnimation = rootView.findViewById(ViewIds.loadingAnimation);
            if (loadingAnimation != null && loadingAnimation.getVisibility() == View.INVISIBLE) {
                // The animation asset follows the dark-mode setting.
                loadingAnimation.setAnimation(AppUtils.isDarkMode(getContext()) ? "loading_data_general_dark.json" : "loading_data_general.json");
                loadingAnimation.playAnimation();
                loadingAnimation.setVisibility(View.VISIBLE);
                loadingAnimation.animate().alpha(1.0f).setDuration(650).start();
            }

            if (contentLayout != null) {
                contentLayout.setVisibility(View.INVISIBLE);
            }

            LinearLayout viewSelected = rootView.findViewById(ViewIds.emptyStateLayout);
            if (viewSelected != null) {
                viewSelected.setVisibility(View.INVISIBLE);
            }

            View emptyLayout = rootView.findViewById(ViewIds.downloadLayout);
            if (emptyLayout != null) {
                emptyLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Callers pass the app ID as id. The spinner fades out, and then one of content, empty-state
     * view or download view is made visible.
     */
    public final void hideProgress(int id) {
        if (getActivity() != null && !getActivity().isFinishing() && getContext() != null) {
            if (rootView != null) {
                LottieAnimationView activity = rootView.findViewById(ViewIds.loadingAnimation);
                if (activity != null && activity.getVisibility() == View.VISIBLE) {
                    activity.setVisibility(View.INVISIBLE);
                    activity.animate().alpha(0.0f).setDuration(650).start();
                }
                LinearLayout viewSelected = rootView.findViewById(ViewIds.emptyStateLayout);
                if (viewSelected != null) {
                    TextView textView = viewSelected.findViewById(ViewIds.emptyStateText);
                    if (textView != null) {
                        textView.setText(getResources().getString(ResourceIds2.emptyStateMessage));
                    }
                }
                LevelStateStore myProgress = new LevelStateStore(getContext());
                int lang = AppUtils.getStoredLanguageId(getContext());
                View downloadLayout = rootView.findViewById(ViewIds.downloadLayout);

                if (downloadLayout != null) {
                    TextView downloadTitle = downloadLayout.findViewById(ViewIds.downloadTitle);
                    downloadTitle.setText(getResources().getString(ResourceIds2.downloadTitle));
                    TextView downloadSubtitle = downloadLayout.findViewById(ViewIds.downloadSubtitle);
                    downloadSubtitle.setText(getResources().getString(ResourceIds2.downloadSubtitle));

                    // The level state is read for the stored language, which may differ from the
                    // course language used in loadDashboard.
                    int db_level_state_current_save = myProgress.getDefaultLevelState(lang, isSubscribed);

                    // ABC only: the alphabet still has to be downloaded (level state 3 or 5)
                    boolean downloadPending = id == modeSecond && AppUtils.isAlphabetDownloadRequired(getContext(), lang)
                            && (db_level_state_current_save == 3 || db_level_state_current_save == 5);
                    // Example: for WP, id 2 equals modeThird, so correctStatus requires course
                    // data for app 2 to be ready; for id 1 it is always true.
                    boolean correctStatus = id != modeThird && id != 3
                            || AppUtils.isCourseDataReady(getContext(), id, lang);

                    // Content is shown when topics exist and either a non-ABC app has correct
                    // status or ABC has no pending alphabet download; the method returns with
                    // empty state and download view hidden.
                    if (!topicItems.isEmpty()
                            && ((appId != 1 && correctStatus)
                            || (appId == 1 && !downloadPending))) {
                        if (viewSelected != null) {
                            viewSelected.setVisibility(View.INVISIBLE);
                        }
                        downloadLayout.setVisibility(View.GONE);
                        if (contentLayout != null) {
                            contentLayout.setVisibility(View.VISIBLE);
                        }
                        return;
                    }
                    if (contentLayout != null) {
                        contentLayout.setVisibility(View.INVISIBLE);
                    }
                    // Without a pending download, and unless the state is 5 with a download still
                    // required, the empty-state message is shown; otherwise the download view is
                    // shown.
                    if (!downloadPending && (db_level_state_current_save != 5 || !AppUtils.isAlphabetDownloadRequired(getContext(), lang))) {
                        if (viewSelected != null) {
                            viewSelected.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewSelected != null) {
                            viewSelected.setVisibility(View.INVISIBLE);
                        }
                        // dataState goes back to 0 so the next code 101 event shows the spinner
                        // and loads again.
                        dataState = 0;
                        downloadLayout.setVisibility(View.VISIBLE);
                        // The bar's tag is built from the stored language, e.g. language 16 gives
                        // "1_16_1_1_bar".
                        final String downloadTag = "1_" + lang + "_1_1";
                        final LottieAnimationView downloadSpinner = rootView.findViewById(ViewIds.downloadSpinner);
                        downloadSpinner.playAnimation();
                        final TextView downloadRetry = rootView.findViewById(ViewIds.downloadRetry);
                        final ProgressBar downloadBar = rootView.findViewById(ViewIds.downloadBar);
                        downloadBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), ResourceIds.downloadProgressDrawable));
                        downloadRetry.setVisibility(View.GONE);
                        downloadBar.setTag(downloadTag + "_bar");
                        // State 5 swaps the bar to the failure drawable at zero progress, pauses
                        // the spinner and shows the retry button.
                        if (myProgress.getDefaultLevelState(lang, isSubscribed) == 5) {
                            downloadSpinner.pauseAnimation();
                            downloadBar.setProgress(0);
                            downloadBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), ResourceIds.downloadFailedDrawable));
                            downloadRetry.setVisibility(View.VISIBLE);
                            downloadRetry.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // State 5 is checked again at click time, in case the download
                                    // restarted meanwhile. Network state 0 shows a no-connection
                                    // message, state 1 asks for confirmation first, and any other
                                    // state restarts the download at once.
                                    if (DashboardFragment.this.getContext() != null && myProgress.getDefaultLevelState(lang, isSubscribed(DashboardFragment.this)) == 5) {
                                        if (AppUtils.getNetworkState(DashboardFragment.this.getContext()) != 0) {
                                            if (AppUtils.getNetworkState(DashboardFragment.this.getContext()) == 1) {
                                                ConfirmDialog messageDialog = new ConfirmDialog(DashboardFragment.this.getContext());
                                                messageDialog.showSimple(DashboardFragment.this.getResources().getString(ResourceIds2.confirmDownloadTitle), DashboardFragment.this.getResources().getString(ResourceIds2.confirmDownloadMessage), DashboardFragment.this.getResources().getString(ResourceIds2.confirmDownloadPositive), DashboardFragment.this.getResources().getString(ResourceIds2.confirmDownloadNegative), true);
                                                messageDialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
                                                    @Override
                                                    public boolean onPositive() {
                                                        if (DashboardFragment.this.getContext() != null) {
                                                            // Confirming restarts the alphabet download and sets
                                                            // the bar back to its progress drawable.
                                                            FileDownloaderUtil.getInstance(DashboardFragment.this.getContext(), isSubscribed(DashboardFragment.this)).startAlphabetDownload(true);
                                                            downloadSpinner.playAnimation();
                                                            downloadBar.setProgressDrawable(ContextCompat.getDrawable(DashboardFragment.this.getContext(), ResourceIds.downloadProgressDrawable));
                                                            downloadRetry.setVisibility(View.GONE);
                                                        }
                                                        return false;
                                                    }

                                                    @Override
                                                    public boolean onNegative() {
                                                        return false;
                                                    }
                                                });
                                                return;
                                            }
                                            FileDownloaderUtil.getInstance(DashboardFragment.this.getContext(), isSubscribed(DashboardFragment.this)).startAlphabetDownload(true);
                                            downloadSpinner.playAnimation();
                                            downloadBar.setProgressDrawable(ContextCompat.getDrawable(DashboardFragment.this.getContext(), ResourceIds.downloadProgressDrawable));
                                            downloadRetry.setVisibility(View.GONE);
                                            return;
                                        }
                                        final MessageDialog2 messageDialog2 = new MessageDialog2();
                                        messageDialog2.showMessage(DashboardFragment.this.getContext(), DashboardFragment.this.getString(ResourceIds2.noConnectionTitle), DashboardFragment.this.getString(ResourceIds2.noConnectionMessage));
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * With a network the cloud animation fades in if hidden; without one it is hidden instead.
     */
    public final void showCloudProgress() {
        if (getContext() != null && rootView != null) {
            if (AppUtils.getNetworkState(getContext()) != 0) {
                LottieAnimationView loadingAnimation = rootView.findViewById(ViewIds.cloudAnimation);
                if (loadingAnimation != null && loadingAnimation.getVisibility() == View.INVISIBLE) {
                    loadingAnimation.setAnimation(AppUtils.isDarkMode(getContext()) ? "loading_data_cloud_dark.json" : "loading_data_cloud_light.json");
                    loadingAnimation.playAnimation();
                    loadingAnimation.setVisibility(View.VISIBLE);
                    loadingAnimation.animate().alpha(1.0f).setDuration(450).start();
                    return;
                }
                return;
            }
            hideCloudAnimation();
        }
    }

    /**
     * The view is made INVISIBLE at once while an alpha animation fades it out; when the fade ends
     * the Lottie animation is cancelled so it stops playing.
     */
    public final void hideCloudAnimation() {
        if (getContext() == null || rootView == null) {
            return;
        }
        final LottieAnimationView loadingAnimation = rootView.findViewById(ViewIds.cloudAnimation);
        if (loadingAnimation != null && loadingAnimation.getVisibility() == View.VISIBLE) {
            loadingAnimation.setVisibility(View.INVISIBLE);
            AlphaAnimation animationStart = new AlphaAnimation(1.0f, 0.0f);
            animationStart.setDuration(450);
            animationStart.setInterpolator(new AccelerateDecelerateInterpolator());
            loadingAnimation.startAnimation(animationStart);
            animationStart.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingAnimation.cancelAnimation();
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        }
    }

    /**
     * IDs are boxed to Integer, so contains compares by value and duplicates are skipped;
     * MainActivity's menu icon is updated only when a new ID is added.
     */
    public final void addSelectedId(int topicIdWords) {
        if (selectedIds == null) {
            selectedIds = new ArrayList();
        }
        if (!selectedIds.contains(topicIdWords)) {
            selectedIds.add(topicIdWords);
            if (getContext() instanceof MainActivity) {
                ((MainActivity) getContext()).updateMenuIcon();
            }
        }
    }

    /**
     * Posts a copy of the selections with code 4; nothing is posted when the list is null or
     * empty.
     */
    public final void broadcastSelectedIds() {
        if (selectedIds != null && !selectedIds.isEmpty()) {
            EventBus.getDefault().post(new TopicStats(4, appId, false, new ArrayList(selectedIds)));
        }
    }

    @Override
    public void onPositionChanged(int position) {
        if (getContext() != null) {
            AppPreferences.enableDashTabApp(getContext(), appId);
            dataState = 2;
            if (contentLayout != null && contentLayout.getChildCount() > position) {
                int listSize = contentLayout.getChildCount() - position;
                contentLayout.removeViews(position, listSize);
            }
            // topicItems is trimmed to the same position as the views above, including 0.
            if (position >= 0 && topicItems.size() > position) {
                topicItems.subList(position, topicItems.size()).clear();
            }
            hideProgress(appId);
        }
        if (loadTrace != null) {
            loadTrace.stop();
        }
    }

    @Override
    public void onRefresh2() {
        showProgress();
    }

    @Override
    public void onItemLoaded(int requestNumber, int position, TopicData data) {
        if (topicItems.size() > position) {
            topicItems.set(position, data);
        } else {
            topicItems.add(data);
        }

        // Start and end are shifted by the offset. Example: offset 0.2, start 0.1 and end 0.5
        // become start 0.3 and end 0.7, and the offset is kept.
        if (position < topicItems.size() && topicItems.get(position).getProgress() != null) {
            float offset = topicItems.get(position).getProgress().getOffset(),
                    FinalStart = offset + topicItems.get(position).getProgress().getStart(),
                    FinalEnd = offset + topicItems.get(position).getProgress().getEnd();
            topicItems.get(position).getProgress().setStart(FinalStart);
            topicItems.get(position).getProgress().setEnd(FinalEnd);
            topicItems.get(position).getProgress().setOffset(offset);
        }

        // For non-ABC apps the spinner is hidden once the fifth topic (position 4) loads, so the
        // list appears before generation ends.
        if (appId != 1 && position >= 4) {
            LottieAnimationView loadingAnimation = rootView.findViewById(ViewIds.loadingAnimation);
            if (loadingAnimation != null && loadingAnimation.getVisibility() == View.VISIBLE) {
                hideProgress(appId);
            }
        }
        // The WP tutorial is shown when the ninth topic (position 8) loads, and only if it was not
        // already handed over.
        if (appId == 2 && position == 8) {
            if (pendingTopics != null && topicLoader != null) {
                topicLoader.showTutorial(pendingTopics);
                pendingTopics = null;
            }
        }
    }

    /**
     * Does nothing; only subtopic taps open a game.
     */
    @Override
    public void onTopicClick(int requestNumber, int position, TopicData topic, int allSubtopicsSize) {

    }

    @Override
    public void onSubItemClick(int requestNumber, int index, TopicData topicData, SubtopicData subtopicData, int selectedPosition, ArrayList list) {
        if (getContext() == null) return;
        if (subtopicData.getSubtopicId() != -145) {
            for (int i = 0; i < topicItems.size(); i++) {
                if (topicItems.get(i).getTopicId() == topicData.getTopicId()) {
                    topicItems.get(i).setSubtopics(list);
                    break;
                }
            }
            int gameType;
            if (appId == 1) {
                // ABC uses game 1 for the first position or when the rules game is skipped,
                // otherwise game 2; other apps always use 8.
                gameType = (selectedPosition == 0 || AppUtils.isRulesGameSkipped(getContext())) ? 1 : 2;
            } else {
                gameType = 8;
            }
            if (appId == 1) {
                // For ABC game 2 the title is the first half of the subtitle, e.g. a 6-character
                // subtitle gives its first 3 characters.
                openGame(gameType, gameType == 2 ? subtopicData.getSubTitle().substring(0, subtopicData.getSubTitle().length() / 2) : topicData.getTitle(),
                        subtopicData.getSubTitle(), topicData.getTopicId(), subtopicData.getSubtopicId(), false, selectedPosition);
                return;
            }
            openGame(gameType, topicData.getTitle(), subtopicData.getSubTitle(), topicData.getTopicId(), subtopicData.getSubtopicId(), false, selectedPosition);
            return;
        }
        if (list.size() > 1) {
            openGame(2, "", "", topicData.getTopicId(), ((SubtopicData) list.get(1)).getSubtopicId(), true, selectedPosition);
        }
    }

    /**
     * ABC picks RulesActivity for game type 2 and AbcActivity otherwise; other apps use
     * wpActivity. The game's words are loaded through GameLoadTask before the activity starts and
     * travel in the bundle as a parcelable.
     */
    public final void openGame(int gameType, String topicTitle, String subtopicTitle, int topicId, int subtopicId, boolean openAlphabetTutorial, int topicPosition) {
        if (getContext() == null) return;

        Intent intent = new Intent(getContext(), appId == 1 ?
                (gameType == 2 ? RulesActivity.class : AbcActivity.class) :
                wpActivity.class);

        Bundle bundle = new Bundle();
        bundle.putInt("gameTypeFlag", gameType);
        bundle.putInt("reviewAppID", appId);
        bundle.putInt("TopicID", topicId);
        bundle.putInt("SubtopicID", subtopicId);
        bundle.putString("TopicTitleGame", topicTitle);
        bundle.putString("SubtopicTitleGame", subtopicTitle);
        // colorTheme cycles 1 to 6, e.g. topic position 7 gives 7 % 6 + 1 = 2.
        bundle.putInt("colorTheme", (topicPosition % 6) + 1);

        LevelStateStore dataDb = new LevelStateStore(getContext());
        bundle.putParcelable("listWordsID", new GameItemsContainer(new GameLoadTask(getContext(), gameType, AppUtils.getStoredLanguageId(getContext()),
                AppUtils.getLanguageId(getContext()), dataDb.getCompletedLevelIds(appId), topicId, subtopicId,
                AppPreferences.getSettingsForCurrentCourse(getContext())).loadAllWords(appId)));

        // Only non-ABC games get the topic position and the full topic list.
        if (appId != 1) {
            bundle.putInt("topicPosition", topicPosition);
            bundle.putParcelable("wpDashboardListData", new TopicsContainer(topicItems));
        }
        if (appId == 1) {
            bundle.putBoolean("tutorialAlphabet", openAlphabetTutorial);
        }

        // Request code 777 returns the result to MainActivity, because the activity starts the
        // game.
        intent.putExtras(bundle);
        ((MainActivity) getContext()).startActivityForResult(intent, 777);

        // API 34 and later take a background color for the transition as well.
        if (Build.VERSION.SDK_INT >= 34) {
            ((MainActivity) getContext()).overridePendingTransition(
                    AppUtils.isRightToLeft(getContext()) ? AnimRes.enterRtl : AnimRes.enterDefault,
                    AppUtils.isRightToLeft(getContext()) ? AnimRes.exitRtl : AnimRes.exitDefault,
                    ContextCompat.getColor(getContext(), ColorRes.transitionColor)
            );
        } else {
            ((MainActivity) getContext()).overridePendingTransition(
                    AppUtils.isRightToLeft(getContext()) ? AnimRes.enterRtl : AnimRes.enterDefault,
                    AppUtils.isRightToLeft(getContext()) ? AnimRes.exitRtl : AnimRes.exitDefault
            );
        }
    }

    /**
     * Only records the new orientation; no view is rebuilt here.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (orientation != config.orientation) {
            orientation = config.orientation;
        }
    }

    /**
     * Keys match those read in onViewCreated, so dataState and the dialog flag survive recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("dialogState", dialogShown);
        outState.putInt("dashDataState", dataState);
    }
}
