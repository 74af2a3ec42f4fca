/*
 * Shows a bottom bar whose title depends on the onboarding language level stored in preferences.
 * onStart builds the sheet once with animation and logs the step. showContent rebuilds it without
 * animation and leaves the bar disabled. Back hides the bar, and Next jumps the controller to
 * position 6 instead of proceeding in order.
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
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import bottombar.BottomBar;
import bottombar.BottomBarCallback;

public class LevelInfoFragment extends BaseFragment {

    /**
     * Guards onStart, so the animated setup and the log call happen only the first time the
     * fragment starts.
     */
    public boolean started = false;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedState) {
        return inflater.inflate(ResourceIdsMain.fragmentLevelInfo, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!started) {
            started = true;
            setupSheet(true);
            notifyActivity();
        }
    }

    private void setupSheet(final boolean isAnimated) {
        if (getActivity() != null) {
            AppUtils.applyActivityBarColors(getActivity(), ColorRes.defaultBar, ColorRes.defaultBar);
        }

        if (toolbarController != null) {
            toolbarController.setToolbarVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setIcon(ResourceIds.barIcon);
            toolbarController.setIconVisibility(BottomBar.Visibility.VISIBLE);
            // The float rounds to a bar height of 161.
            toolbarController.setHeight(Math.round(161.29031F));
            toolbarController.setButtonVisibility(BottomBar.Visibility.VISIBLE);

            // Read again on every setupSheet call, so showContent picks up a level changed after
            // onStart.
            int level = AppPreferences.getOnboardingLanguageLevel(getActivity());

            String title;

            // Levels 2 to 5 each have their own title. Level 1 and any other value, for example 0
            // or 7, fall through to levelTitle1.
            switch (level) {
                case 2:
                    title = getString(ResourceIds2.levelTitle2);
                    break;

                case 3:
                    title = getString(ResourceIds2.levelTitle3);
                    break;

                case 4:
                    title = getString(ResourceIds2.levelTitle4);
                    break;

                case 5:
                    title = getString(ResourceIds2.levelTitle5);
                    break;

                case 1:
                default:
                    title = getString(ResourceIds2.levelTitle1);
                    break;
            }
            toolbarController.setTitle(title);
            toolbarController.setSecondaryVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setBackVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setNextVisibility(BottomBar.Visibility.VISIBLE);

            String sub = getString(ResourceIds2.barSubtitle);
            toolbarController.setSubtitle(sub);

            toolbarController.setCallback(new BottomBarCallback() {
                @Override
                public void onBack() {
                    toolbarController.hide();
                }

                @Override
                public void onNext() {
                    // Navigates by a fixed position rather than calling proceed, so this screen
                    // does not lead to the next screen in sequence.
                    toolbarController.navigateTo(6);
                }
            });
            // Uses setAnimated instead of show; isAnimated is true only on the onStart path.
            toolbarController.setAnimated(isAnimated);
        }
    }

    private void notifyActivity() {
        if (getActivity() instanceof BaseAuthActivity) {
            ((BaseAuthActivity) getActivity()).logHowMuchCourseReply();
        }
    }

    @Override
    public void showContent() {
        slideInView();
        setupSheet(false);
        if (toolbarController != null) {
            // Disabled after setupSheet, so a non-animated redisplay leaves the bar unusable until
            // something else enables it.
            toolbarController.setBarEnabled(false);
        }
    }
}
