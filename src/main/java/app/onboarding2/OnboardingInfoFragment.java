/*
 * Shows an informational onboarding step whose content lives in the layout, and sets up the shared
 * bottom bar, where the primary action completes step 12 and the secondary one goes back. The
 * first onStart shows the bar with animation and then logs the step; showContent shows the bar
 * again without animation and enables Next.
 */
package app.onboarding2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppUtils;

import bottombar.BottomBar;
import bottombar.BottomBarCallback;

public class OnboardingInfoFragment extends BaseFragment {

    /**
     * Keeps the animated setup and the logging to the first onStart of this instance.
     */
    public boolean started = false;

    public OnboardingInfoFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!started) {
            started = true;

            showInfoPanel(true);
            advanceActivity();
        }
    }

    @Override
    public void showContent() {
        slideInView();
        showInfoPanel(false);
        // Next is enabled outright because this fragment reads no input before moving on.
        if (toolbarController != null) {
            toolbarController.setNextEnabled(true);
        }
    }

    private void advanceActivity() {
        android.app.Activity activity = getActivity();
        // Logs only when the host activity is a BaseAuthActivity.
        if (activity instanceof BaseAuthActivity) {
            ((BaseAuthActivity) activity).logWhatAchieve();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.onboardingInfoLayout, container, false);
    }

    private void showInfoPanel(boolean animate) {
        if(getActivity() != null){
            AppUtils.applyActivityBarColors(getActivity(), ColorRes.barBackground, ColorRes.barBackground);
        }

        if (toolbarController != null) {
            toolbarController.setToolbarVisibility(BottomBar.Visibility.VISIBLE);

            toolbarController.setIconRes(ResourceIds.onboardingIcon);
            toolbarController.setSubtitleVisibility(BottomBar.Visibility.VISIBLE);
            // Math.round gives 355 as the bar height.
            toolbarController.setHeight(Math.round(354.83868F));
            toolbarController.setImageVisibility(BottomBar.Visibility.VISIBLE);
            // The title resource is formatted with the literal "3", and the same text goes to the
            // slide-in on the first, animated display.
            toolbarController.setTitle(getString(ResourceIds2.infoTitle, "3"));
            if (animate) {
                scheduleSlideIn(getString(ResourceIds2.infoTitle, "3"));
            }
            toolbarController.setNextVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setBackVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setSkipVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setNextText(getString(ResourceIds2.nextText));
            toolbarController.setCallback(new BottomBarCallback() {
                @Override
                public void onPrimaryClick() {
                    toolbarController.completeStep(12);
                }

                @Override
                public void onSecondaryClick() {
                    toolbarController.goBack();
                }
            });
            toolbarController.setAnimated(animate);
        }
    }
}
