/*
 * Presents the sign-in choices step. Several buttons start different login flows on the host
 * activity, one opens step 30, one goes back, and one collapses a panel, expands another and swaps
 * in three labels. bindButtons wires all touch handlers once per view, and collapseThenExpand and
 * expandThenReveal chain Handler delays so the panels and labels change in order. While resumed,
 * the fragment listens on the default EventBus and, on a NavigationEvent of type 2, tells the host
 * SplashActivity to start the app. The bottom bar is fully hidden for this step.
 */
package app.onboarding2;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import achievements.AlphaTouchListener;

import bottombar.BottomBar;
import bottombar.BottomBarCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;

import events2.NavigationEvent;

import org.greenrobot.eventbus.ThreadMode;

import app.resources.ColorRes;
import app.resources.LayoutResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

public class MenuFragment extends BaseFragment {
    /**
     * Limits onStart's bar setup and host call to the first start.
     */
    public boolean started;

    public MenuFragment() {
        started = false;
    }

    private void bindButtons(View view) {
        View backBtn = view.findViewById(ViewIds.backButton);
        final TextView firstText = view.findViewById(ViewIds.firstText);
        final TextView secondText = view.findViewById(ViewIds.secondText);
        final TextView thirdText = view.findViewById(ViewIds.thirdText);
        // Every touch callback in this method returns false.
        new AlphaTouchListener(backBtn, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                if (toolbarController != null) {
                    toolbarController.goBack();
                }
                return false;
            }
        });
        View collapseButton = view.findViewById(ViewIds.collapseButton);
        final ExpandableRelativeLayout firstPanel = view.findViewById(ViewIds.firstPanel);
        final ExpandableRelativeLayout secondPanel = view.findViewById(ViewIds.secondPanel);
        // Read once at binding time and shared by every stage of the collapse and expand sequence;
        // needs an attached activity.
        final int expandDuration = getActivity().getResources().getInteger(LayoutResourceIds.expandDuration);

        new AlphaTouchListener(collapseButton, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                // The panels and labels are captured in the closure, so the sequence acts on this
                // view's widgets.
                return collapseThenExpand(firstPanel, secondPanel, firstText, expandDuration, secondText, thirdText, view);
            }
        });
        View pageButton = view.findViewById(ViewIds.pageButton);
        new AlphaTouchListener(pageButton, true).setTouchListener(v -> onPageClick(v));
        View resetButton = view.findViewById(ViewIds.backClick);
        new AlphaTouchListener(resetButton, true).setTouchListener(v -> onBackClick(v));
        View yahooButton = view.findViewById(ViewIds.thirdClick);
        new AlphaTouchListener(yahooButton, true).setTouchListener(v -> onThirdClick(v));
        View facebookButton = view.findViewById(ViewIds.firstClick);
        new AlphaTouchListener(facebookButton, true).setTouchListener(v -> onFirstClick(v));
        View secondaryButton = view.findViewById(ViewIds.secondaryClick);
        new AlphaTouchListener(secondaryButton, true).setTouchListener(v -> onSecondaryClick(v));
    }

    /**
     * Timing example with expandDuration 400: the first panel collapses at 0 ms, the second
     * expands at 400 ms, the first label changes at 600 ms and the other two at 800 ms. Each tap
     * starts a new sequence, and nothing cancels an earlier one.
     */
    private static boolean collapseThenExpand(final ExpandableRelativeLayout firstPanel,
                                              final ExpandableRelativeLayout secondPanel,
                                              final TextView firstText,
                                              final int expandDuration,
                                              final TextView secondText,
                                              final TextView thirdText, View clicked) {
        firstPanel.collapse();
        // Waits a full expandDuration so the collapse finishes before the expand starts.
        new Handler().postDelayed(() -> expandThenReveal(secondPanel, firstText, expandDuration, secondText, thirdText), expandDuration);

        return false;
    }

    private static void expandThenReveal(final ExpandableRelativeLayout secondPanel,
                                         final TextView firstText,
                                         final int expandDuration,
                                         final TextView secondText,
                                         final TextView thirdText) {
        secondPanel.expand();
        // Integer division halves the duration, so 401 gives 200 ms.
        new Handler().postDelayed(() -> setFirstText(firstText), expandDuration / 2);
        new Handler().postDelayed(() -> setTextPair(secondText, thirdText), expandDuration);
    }

    /**
     * Passes 1 to the host's startFacebookLogin; the activity is cast without a type check, so the
     * host has to be a BaseAuthActivity.
     */
    private boolean onFirstClick(View view) {
        if (getActivity() != null) {
            ((BaseAuthActivity) getActivity()).startFacebookLogin(1);
        }
        return false;
    }

    /**
     * Same pattern as onFirstClick, but it calls startGoogleLogin(1).
     */
    private boolean onSecondaryClick(View view) {
        if (getActivity() != null) {
            ((BaseAuthActivity) getActivity()).startGoogleLogin(1);
        }
        return false;
    }

    private static void setFirstText(final TextView firstText) {
        // Posting to the view's queue runs the text change on the UI thread, after work already
        // queued for that view.
        firstText.post(() -> setFirstLabel(firstText));
    }

    private static void setFirstLabel(final TextView firstText) {
        firstText.setText(ResourceIds2.firstLabel);
    }

    private static void setTextPair(final TextView secondText, final TextView thirdText) {
        // Two separate posts, each on its own label's queue.
        secondText.post(() -> setSecondLabel(secondText));
        thirdText.post(() -> setThirdLabel(thirdText));
    }

    private static void setSecondLabel(final TextView secondText) {
        secondText.setText(ResourceIds2.secondLabel);
    }

    private static void setThirdLabel(final TextView thirdText) {
        thirdText.setText(ResourceIds2.thirdLabel);
    }

    /**
     * Starts the credential login on the host with 1 and true.
     */
    private boolean onPageClick(View view) {
        if (getActivity() != null) {
            ((BaseAuthActivity) getActivity()).startCredentialLogin(1, true);
        }
        return false;
    }

    private boolean onBackClick(View view) {
        if (toolbarController != null) {
            // Opens step 30 instead of starting a login.
            toolbarController.openStep(30);
        }
        return false;
    }

    /**
     * Same pattern as onFirstClick, but it calls startYahooLogin(1).
     */
    private boolean onThirdClick(View view) {
        if (getActivity() != null) {
            ((BaseAuthActivity) getActivity()).startYahooLogin(1);
        }
        return false;
    }

    /**
     * Hides every part of the bar, so no visible button reaches the empty onAction; back still
     * returns to the previous step.
     */
    private void configureBottomBar(boolean animate) {
        if (getActivity() != null) {
            AppUtils.applyActivityBarColors(getActivity(), ColorRes.barColor, ColorRes.barColor);
        }

        if (toolbarController == null) {
            return;
        }

        toolbarController.setHeaderVisibility(BottomBar.Visibility.GONE);
        toolbarController.setIconVisibility(BottomBar.Visibility.GONE);
        toolbarController.setTitleVisibility(BottomBar.Visibility.GONE);
        toolbarController.setTitleBarVisibility(BottomBar.Visibility.GONE);
        toolbarController.setActionBarVisibility(BottomBar.Visibility.GONE);
        toolbarController.setActionButtonVisibility(BottomBar.Visibility.GONE);
        toolbarController.setCallback(new BottomBarCallback() {
            @Override
            public void onAction() {
            }

            @Override
            public void onBack() {
                toolbarController.goBack();
            }
        });
        toolbarController.show(animate);
    }

    private void showHostOverlay() {
        if (getActivity() instanceof BaseAuthActivity) {
            ((BaseAuthActivity) getActivity()).logSignInAccount();
        }
    }

    @Override
    public void showContent() {
        slideInView();
        configureBottomBar(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.onboardingMenuLayout, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (started) {
            return;
        }

        started = true;
        configureBottomBar(true);
        showHostOverlay();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindButtons(view);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with registration in onResume, so events arrive only between resume and stop.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check keeps onResume from registering twice when it runs again without an onStop in
        // between.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * ThreadMode.MAIN delivers on the main thread, so the host can be driven directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationEvent event) {
        // Only type 2 events act, and only while attached; the host is cast to SplashActivity and
        // told to start the app with true.
        if (event != null && event.getType() == 2 && getActivity() != null) {
            SplashActivity splashActivity = (SplashActivity) getActivity();
            splashActivity.startApp(true);
        }
    }
}
