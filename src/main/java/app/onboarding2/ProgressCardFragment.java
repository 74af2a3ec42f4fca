/*
 * Runs a loading screen that starts the onboarding downloads and waits for two independent signals
 * before moving on. A DownloadEvent with status 1 sets progressDone. A TopicStats event with total
 * 2, while the stored level state is 2, sets serverReady. Whichever of these arrives second calls
 * launchNextScreen, and the launched flag limits navigation to once. When the connection status is
 * 0 no download starts; the top and bottom panels expand instead, and tapping the card retries.
 * The EventBus subscription is added in onStart and removed in onStop, so events are handled only
 * while the fragment is started.
 */
package app.onboarding2;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.anim.ProgressBarAnimation;
import app.model.dashboard.TopicStats;
import app.progress.LevelStateStore;

import app.resources.ColorRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import achievements.AlphaTouchListener;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.FileDownloaderUtil;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import bottombar.BottomBar;
import bottombar.BottomBarCallback;

import events.DownloadEvent;

public class ProgressCardFragment extends BaseFragment {

    public ProgressBar progressBar;
    /**
     * True when a language descriptor exists for the stored language id. It selects progressTag,
     * decides whether server state must be awaited, and gates the progress animation.
     */
    public boolean unlocked;
    public ExpandableRelativeLayout bottomPanel;
    public ExpandableRelativeLayout topPanel;
    /**
     * For example, language id 4 with a descriptor gives "1_4_1_1"; without a descriptor the tag
     * is "favourite_progress". The progress bar is tagged with this value plus "_bar".
     */
    public String progressTag;
    public boolean started = false;
    /**
     * Stops recordFirstRun from starting the downloads twice; onProgressClicked clears it to allow
     * a retry.
     */
    public boolean requested = false;
    public boolean serverReady = false;
    public boolean progressDone = false;
    /**
     * Set on the first navigation, so a later duplicate completion event cannot navigate again.
     */
    public boolean launched = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentProgressCard, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!started) {
            started = true;

            notifyActivity();
            hideSheet(true);

            // Status 0 skips the download and expands the panels after 2000 ms. Any other status
            // starts the download at once.
            if (AppUtils.getConnectionStatus(getActivity()) == 0) {
                new Handler().postDelayed(this::expandPanels, 2000);
            } else {
                recordFirstRun();
            }
        }
        // Checked before registering because onStart runs on every start while onStop unregisters
        // each time. EventBus throws if the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        unlocked = AppUtils.hasLanguageDescriptor(getContext(), AppUtils.getStoredLanguageId(getContext()));

        if (unlocked) {
            progressTag = "1_" + AppUtils.getStoredLanguageId(getActivity()) + "_1_1";
        } else {
            progressTag = "favourite_progress";
        }

        // Without a language descriptor there is no server state to wait for.
        serverReady = !unlocked;

        bindViews(view);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DownloadEvent event) {
        // Only events tagged "favourite_progress" are handled, whatever progressTag holds. Status
        // 2 expands the panels unless the download is already done, status 1 marks completion, and
        // status 3 moves the bar.
        if (event != null && event.getTag().equals("favourite_progress")) {
            if (event.getStatus() == 2 && !progressDone && getActivity() != null)
                getActivity().runOnUiThread(this::expandPanels);
            // Completion launches only if server state is already ready; otherwise the TopicStats
            // handler launches later.
            if (event.getStatus() == 1) {
                progressDone = true;
                if (serverReady) {
                    launchNextScreen();
                }
            }
            // The bar is animated linearly over 250 ms from its current value to the reported
            // progress, and only when unlocked is false.
            if (!unlocked && event.getStatus() == 3) {
                ProgressBarAnimation anim = new ProgressBarAnimation(progressBar, progressBar.getProgress(), event.getProgress());
                anim.setDuration(250);
                anim.setInterpolator(new LinearInterpolator());
                progressBar.startAnimation(anim);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TopicStats event) {
        // Both conditions are needed: the event total must be 2 and the stored default level state
        // for this language must be 2.
        if (event != null && event.getTotal() == 2) {
            LevelStateStore store = new LevelStateStore(getActivity());
            if (store.getDefaultLevelState(AppUtils.getStoredLanguageId(getActivity()), false) == 2) {
                serverReady = true;
                if (progressDone) {
                    launchNextScreen();
                }
            }
        }
    }

    private void launchNextScreen() {
        // Runs on every call, before the launched check, so a repeated call writes the preference
        // again without navigating.
        AppPreferences.setOnboardingTestDataDownloading(getActivity(), AppUtils.getStoredLanguageId(getActivity()));
        if (toolbarController != null && !launched) {
            launched = true;
            int id = AppUtils.getStoredLanguageId(getContext());
            // Jumps to position 16 only when a descriptor exists, the language id is neither 10
            // nor 11, and the stored level is 1. For example, id 4 at level 1 jumps, while id 10
            // or level 2 proceeds normally.
            if (AppUtils.hasLanguageDescriptor(getContext(), id) && id != 10 && id != 11 && AppPreferences.getOnboardingLanguageLevel(getActivity()) == 1) {
                toolbarController.navigateTo(16);
            } else {
                toolbarController.proceed();
            }
        }
    }

    /**
     * Also called after a configuration change, so the view fields are rebound to the newly
     * inflated layout.
     */
    private void bindViews(View view) {
        this.progressBar = view.findViewById(ViewIds.progressBar);
        this.progressBar.setTag(progressTag + "_bar");

        TextView titleTV = view.findViewById(ViewIds.progressTitle);
        String text = getString(ResourceIds2.loadingTitle);
        text = AppUtils.localizeEmbeddedTokens(getActivity(), text);
        titleTV.setText(text);

        topPanel = view.findViewById(ViewIds.topPanel);
        bottomPanel = view.findViewById(ViewIds.bottomPanel);

        CardView progressCV = view.findViewById(ViewIds.progressCard);
        new AlphaTouchListener(progressCV, true).setTouchListener(this::onProgressClicked);
    }

    /**
     * Does nothing when the status is 0. Otherwise it clears requested so the downloads start
     * again and collapses the panels. It returns false in every case.
     */
    private boolean onProgressClicked(View v) {
        if (AppUtils.getConnectionStatus(getActivity()) != 0) {
            requested = false;
            recordFirstRun();
            collapsePanels();
        }
        return false;
    }

    /**
     * Gives the status bar the loading colour and hides every bar control. Next is given an empty
     * handler, so only the event handlers can leave this screen.
     */
    private void hideSheet(final boolean isAnimated) {
        if (getActivity() != null) {
            AppUtils.applyActivityBarColors(getActivity(), ColorRes.loadingStatusBar, ColorRes.defaultBar);
        }

        if (toolbarController != null) {
            toolbarController.setToolbarVisibility(BottomBar.Visibility.GONE);
            toolbarController.setIconVisibility(BottomBar.Visibility.GONE);
            toolbarController.setButtonVisibility(BottomBar.Visibility.GONE);

            toolbarController.setSecondaryVisibility(BottomBar.Visibility.GONE);
            toolbarController.setBackVisibility(BottomBar.Visibility.GONE);
            toolbarController.setNextVisibility(BottomBar.Visibility.GONE);

            toolbarController.setCallback(new BottomBarCallback() {
                @Override
                public void onBack() {
                    toolbarController.hide();
                }

                @Override
                public void onNext() {
                }
            });
            toolbarController.setAnimated(isAnimated);
        }
    }

    private void notifyActivity() {
        if (getActivity() instanceof BaseAuthActivity) {
            ((BaseAuthActivity) getActivity()).logLessonLoading();
        }
    }

    @Override
    public void showContent() {
        slideInView();
        hideSheet(false);
    }

    /**
     * The 300 ms delay lets the collapse begin before the colours are reapplied.
     */
    public final void collapsePanels() {
        topPanel.collapse();
        bottomPanel.collapse();

        new Handler().postDelayed(this::showMessage, 300);
    }

    /**
     * Restores the loading status bar colour that expandPanels replaced with the default colour.
     */
    public final void showMessage() {
        if (getActivity() != null) {
            AppUtils.applyActivityBarColors(getActivity(), ColorRes.loadingStatusBar, ColorRes.defaultBar);
        }
    }

    /**
     * Re-checks the status when it actually runs, so the delayed call from onStart does nothing if
     * a connection appeared in the meantime.
     */
    public final void expandPanels() {
        if (getActivity() != null && AppUtils.getConnectionStatus(getActivity()) == 0) {
            if (topPanel != null && bottomPanel != null) {
                topPanel.expand();
                bottomPanel.expand();
                AppUtils.applyActivityBarColors(getActivity(), ColorRes.defaultBar, ColorRes.defaultBar);
            }
        }
    }

    public final void recordFirstRun() {
        if (!requested) {
            requested = true;

            // Both downloads share the instance returned by getInstance, and requested stays true
            // until a card tap clears it.
            FileDownloaderUtil.getInstance(getActivity(), false).downloadOnboardingResources();
            FileDownloaderUtil.getInstance(getActivity(), false).startAlphabetDownload(false);
        }
    }

    /**
     * Rebuilds the layout in place: old children are removed, onCreateView inflates fresh content,
     * and bindViews points progressBar and both panels at the new views. A NullPointerException
     * during the rebuild is swallowed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            ViewGroup parent = (ViewGroup) getView();
            if (parent != null && getActivity() != null) {
                parent.removeAllViewsInLayout();
                View content = onCreateView(getActivity().getLayoutInflater(), parent, null);
                if (content != null) {
                    bindViews(content);
                    parent.addView(content);
                }
            }
        } catch (NullPointerException ignored) {
        }
    }
}
