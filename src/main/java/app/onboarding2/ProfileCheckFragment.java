/*
 * Shows an onboarding step that answers the user's chosen language level with a matching reply in
 * the bottom bar, then routes onward. On first start it configures the bar with animation and logs
 * an event. Later showContent calls repeat the setup without animation and keep next enabled. The
 * reply text depends on the stored onboarding language level. The next action depends on a remote
 * config flag: step 18 when games are skipped, otherwise step 14.
 */
package app.onboarding2;

import achievements.RemoteConfigReader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import bottombar.BottomBar;
import bottombar.BottomBarCallback;
import app.resources.ColorRes;
import app.resources.DrawableIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

public class ProfileCheckFragment extends BaseFragment {
    /**
     * Guards onStart so the animated setup and the logging happen only once per instance.
     */
    private boolean started = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIds.fragmentProfileCheck, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!started) {
            started = true;
            showContent(true);
            refreshMenu();
        }
    }

    @Override
    public void showContent() {
        slideInView();
        showContent(false);

        if(toolbarController != null){
            // Next is always enabled here because this step has no input to check.
            toolbarController.setNextEnabled(true);
        }
    }

    private void showContent(boolean animate) {
        FragmentActivity activity = getActivity();

        if(activity != null) {
            AppUtils.applyActivityBarColors(getActivity(), ColorRes.onboardingBar, ColorRes.onboardingBar);
        }

        if(toolbarController != null){
            toolbarController.setNextVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setNextIcon(DrawableIds.nextIcon);
            toolbarController.setPanelVisibility(BottomBar.Visibility.VISIBLE);
            // Evaluates to Math.round(419.38f), so the panel height is 419.
            toolbarController.setPanelHeight(Math.round(260 * 1.613f));

            toolbarController.setPanelFooterVisibility(BottomBar.Visibility.VISIBLE);

            // Levels 2 to 5 each pick their own reply string and argument; any other value,
            // including 1 or an unset default, falls to the default reply.
            int langLevel = AppPreferences.getOnboardingLanguageLevel(getActivity());
            String reply;

            switch (langLevel) {
                case 2:
                    // Each reply is formatted with its argument first and then passed through
                    // localizeEmbeddedTokens.
                    reply = AppUtils.localizeEmbeddedTokens(getActivity(), getString(ResourceIds2.levelReply2, "1"));
                    break;
                case 3:
                    reply = AppUtils.localizeEmbeddedTokens(getActivity(), getString(ResourceIds2.levelReply3, "2"));
                    break;
                case 4:
                    reply = AppUtils.localizeEmbeddedTokens(getActivity(), getString(ResourceIds2.levelReply4, "4"));
                    break;
                case 5:
                    reply = AppUtils.localizeEmbeddedTokens(getActivity(), getString(ResourceIds2.levelReply5, "5"));
                    break;
                default:
                    reply = AppUtils.localizeEmbeddedTokens(getActivity(), getString(ResourceIds2.levelReplyDefault, "1"));
                    break;
            }

            toolbarController.setReply(reply);
            toolbarController.setReplyVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setBackVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setMessageVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setMessage(getString(ResourceIds2.continueText));

            toolbarController.setCallback(new BottomBarCallback() {
                @Override
                public void onNext() {
                    // A new reader is created on each tap, so the flag is read at the moment next
                    // is pressed.
                    RemoteConfigReader reader = new RemoteConfigReader();

                    if(reader.isSkipGames(getActivity())) {
                        if(getActivity() instanceof BaseAuthActivity){
                            ((BaseAuthActivity) getActivity()).logSkipGames();
                        }
                        // The skip is logged only when hosted by BaseAuthActivity. This branch
                        // moves with goToStep, while the other branch uses jumpToStep.
                        toolbarController.goToStep(18);
                    }
                    else {
                        toolbarController.jumpToStep(14);
                    }
                }

                @Override
                public void onBack() {
                    toolbarController.goBack();
                }
            });

            toolbarController.show(animate);
        }
    }

    /**
     * Logs the reply-step event; other hosts log nothing.
     */
    private void refreshMenu() {
        if(getActivity() instanceof BaseAuthActivity){
            ((BaseAuthActivity) getActivity()).logWhereStartReply();
        }
    }
}
