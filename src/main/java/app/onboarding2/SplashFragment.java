/*
 * Shows a welcome screen with the stored nickname and email and a link that submits that email
 * again. The bottom bar does not appear at once: onStart posts showPanelDelayed with a delay read
 * from an integer resource and logs the step once. In the bar, back, toolbar, icon and button are
 * hidden, and Next starts the app through the SplashActivity host. showContent rebuilds the bar
 * without animation.
 */
package app.onboarding2;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.SplashActivity;

import achievements.AlphaTouchListener;

import app.resources.ColorRes;
import app.resources.LayoutResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import bottombar.BottomBar;
import bottombar.BottomBarCallback;

public class SplashFragment extends BaseFragment {

    /**
     * Ensures the delayed bar display and the log call are scheduled only on the first onStart.
     */
    public boolean started = false;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedState) {
        return inflater.inflate(ResourceIdsMain.fragmentSplash, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!started) {
            started = true;

            if (getActivity() != null) {
                // Posted only if an activity is attached, because the delay is read from its
                // resources. Without one the bar is never shown from this path.
                new Handler().postDelayed(this::showPanelDelayed, getActivity().getResources().getInteger(LayoutResourceIds.ninthLayoutId));
            }
            notifyActivity();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindTexts(view);
    }

    private void bindTexts(View view) {
        TextView msgTV = view.findViewById(ViewIds.messageText);
        // The nickname fills the placeholder in the welcome string.
        msgTV.setText(getString(ResourceIds2.welcomeMessage, AppPreferences.getUserNickName(getActivity())));

        TextView emailTV = view.findViewById(ViewIds.emailText);
        String email = AppPreferences.getUserMail(getActivity());
        emailTV.setText(email);

        LinearLayout resendLL = view.findViewById(ViewIds.emailLink);
        // The email is captured when the texts are bound, so a click submits the value read then,
        // not a later one.
        new AlphaTouchListener(resendLL, true).setTouchListener((v) -> onLinkClicked(email, v));
    }

    /**
     * Submits only when the user is signed in, and always returns false.
     */
    public final boolean onLinkClicked(String email, View v) {
        if (getActivity() != null && ((BaseAuthActivity) getActivity()).isUserSignedIn()) {
            ((BaseAuthActivity) getActivity()).submitEmailWithToken(email, true, true);
        }
        return false;
    }

    /**
     * Enables the bar directly here, unlike the other onboarding screens, which enable it from
     * showContent or on selection.
     */
    private void showPanel(final boolean isAnimated) {
        if (getActivity() != null) {
            AppUtils.applyActivityBarColors(getActivity(), ColorRes.defaultBar, ColorRes.defaultBar);
        }

        if (toolbarController != null) {
            toolbarController.setBackVisibility(BottomBar.Visibility.GONE);
            toolbarController.setToolbarVisibility(BottomBar.Visibility.GONE);
            toolbarController.setIconVisibility(BottomBar.Visibility.GONE);
            toolbarController.setButtonVisibility(BottomBar.Visibility.GONE);

            toolbarController.setNextVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setSecondaryVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setBarEnabled(true);

            String sub = getString(ResourceIds2.barSubtitle);
            toolbarController.setSubtitle(sub);

            toolbarController.setCallback(new BottomBarCallback() {
                @Override
                public void onBack() {
                    toolbarController.hide();
                }

                @Override
                public void onNext() {
                    // The host is cast to SplashActivity, and startApp is called with true.
                    if (getActivity() != null) {
                        ((SplashActivity) getActivity()).startApp(true);
                    }
                }
            });
            toolbarController.setAnimated(isAnimated);
        }
    }

    private void notifyActivity() {
        if (getActivity() instanceof BaseAuthActivity) {
            ((BaseAuthActivity) getActivity()).logConfirmEmail();
        }
    }

    @Override
    public void showContent() {
        slideInView();
        showPanel(false);
    }

    /**
     * Target of the delayed post from onStart, and it always shows the bar with animation.
     */
    public final void showPanelDelayed() {
        showPanel(true);
    }
}
