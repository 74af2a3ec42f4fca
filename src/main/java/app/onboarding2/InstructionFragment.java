/*
 * Shows an onboarding step that takes no input, so its Next button is enabled whenever the content
 * is shown. onStart configures the shared bottom bar once with animation and then logs the step
 * through the hosting activity when it is a BaseAuthActivity. showContent reapplies the bar
 * without animation.
 */
package app.onboarding2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import resources.StringIds;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppUtils;

import bottombar.BottomBar;
import bottombar.BottomBarCallback;

public class InstructionFragment extends BaseFragment {

    /**
     * Limits the animated setup and the logging call to the first onStart of this instance.
     */
    public boolean started = false;

    /**
     * No title slide-in is scheduled here even when animate is true, and Next calls openStep(8)
     * rather than goToStep.
     */
    private void configureSheet(boolean animate) {
        if (getActivity() != null) {
            AppUtils.applyActivityBarColors(getActivity(), ColorRes.onboardingBackground, ColorRes.onboardingBackground);
        }

        if (toolbarController != null) {
            toolbarController.setIconVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setIcon(ResourceIds.barIcon);
            toolbarController.setHeaderVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setHeaderHeight(Math.round(225.80644F));
            toolbarController.setTitleVisibility(BottomBar.Visibility.VISIBLE);

            toolbarController.setTitle(getString(StringIds.instructionTitle));

            toolbarController.setButtonVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setBackVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setProgressVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setButtonText(getString(StringIds.nextButton));

            toolbarController.setCallback(new BottomBarCallback() {
                @Override
                public void onNext() {
                    toolbarController.openStep(8);
                }

                @Override
                public void onBack() {
                    toolbarController.goBack();
                }
            });

            toolbarController.apply(animate);
        }
    }

    /**
     * Logs only when the host activity is a BaseAuthActivity; any other host, or no host, skips
     * the call silently.
     */
    private void refreshActivity() {
        if (getActivity() instanceof BaseAuthActivity) {
            ((BaseAuthActivity) getActivity()).logWhyLearnCourseReply();
        }
    }

    @Override
    public void showContent() {
        slideInView();
        configureSheet(false);
        if (toolbarController != null) {
            // There is nothing to choose on this step, so the button is enabled unconditionally.
            toolbarController.setButtonEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.instructionLayout, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!started) {
            started = true;
            configureSheet(true);
            refreshActivity();
        }
    }
}
