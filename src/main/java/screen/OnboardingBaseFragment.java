package screen;

import android.view.View;

import androidx.fragment.app.Fragment;

import onboarding.OnboardingFragment;
import onboarding.OnboardingHost;

/**
 * A page of the onboarding pager. The pager hands it the host callback; when the page comes to the
 * front (onResume) it pushes its header and button setup to the host through one of the hooks below.
 */
public abstract class OnboardingBaseFragment extends Fragment {

    public interface ActionListener {
        void onAction(View view);
    }

    public interface ClickListener extends ActionListener {
        void onClick(View view);

        default void onAction(View view) { onClick(view); }
    }

    public interface ClickCallback extends ClickListener {
    }

    public interface ActionCallback extends ActionListener {
    }

    // One link to the host, under the names the pages use.
    public OnboardingHost.StepListener stepListener;
    public OnboardingHost.StepListener listener;
    public OnboardingHost.StepListener navigator;
    public OnboardingHost.StepListener adController;
    public OnboardingHost.StepListener callback;
    public OnboardingHost.StepListener actionListener;

    public void setCallback(OnboardingFragment.Callback hostCallback) {
        stepListener = new OnboardingHost.StepListener(this, hostCallback);
        listener = navigator = adController = callback = actionListener = stepListener;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (stepListener == null) {
            return;
        }
        buildStep();
        configureScreen();
        loadAd();
        logScreenView();
        onConfigure();
        onScreenShown();
        refreshPage();
        showOfferScreen();
        showOnboardingOffer();
        showScreen();
        trackScreen();
        trackScreenView();
        updateScreen();
    }

    // Header hooks; each page overrides the one it uses.
    public void buildStep() {}
    public void configureScreen() {}
    public void loadAd() {}
    public void logScreenView() {}
    public void onConfigure() {}
    public void onScreenShown() {}
    public void refreshPage() {}
    public void showOfferScreen() {}
    public void showOnboardingOffer() {}
    public void showScreen() {}
    public void trackScreen() {}
    public void trackScreenView() {}
    public void updateScreen() {}
}
