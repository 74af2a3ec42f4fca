/*
 * Offers a choice between starting the placement test and skipping it. The start button logs the
 * test start through the hosting activity, resets the shared PlacementTest state, and launches the
 * game activity with fixed extras for a result. The skip link sends the onboarding host to another
 * page instead. trackScreen sends an ad config with no button label.
 */
package onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import achievements.AlphaTouchListener;
import achievements.PlacementTest;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

public class GameLaunchFragment extends OnboardingBaseFragment {

    @Override
    public void trackScreen() {
        // The stored counter picks the page id: 805 when it is 1, otherwise 825.
        int pageId = AppUtils.getStoredCounter(getActivity()) == 1 ? 805 : 825;
        AdConfig config = new AdConfig(
                "screen_onb_placement_start",
                ResourceIds.onboardingIcon,
                pageId,
                null,
                null
        );

        listener.showAd(config);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentPlacementLaunch, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        View mainBtn = view.findViewById(ViewIds.startButton);

        new AlphaTouchListener(mainBtn, true).setTouchListener(this::launchGame);

        TextView title = mainBtn.findViewById(ViewIds.buttonText);
        // setText with a resource id loads that string from the app's resources.
        title.setText(ResourceIds2.startTestLabel);

        TextView secondary = view.findViewById(ViewIds.skipButton);
        new AlphaTouchListener(secondary, true).setTouchListener(this::onDeclineClicked);
    }

    private boolean launchGame(View view) {

        // Nothing happens if the fragment is detached. The handler still returns false.
        if (getActivity() != null) {

            ((BaseAuthActivity) getActivity()).logPlacementTestStart();
            // The test state is reset before the game activity starts, so the game begins from
            // fresh placement state.
            PlacementTest.getInstance(getActivity()).reset(getActivity());

            //starts the game
            Intent intent = new Intent(getActivity(), wpActivity.class);

            Bundle b = new Bundle();
            b.putInt("reviewAppID", 2);
            b.putInt("gameTypeFlag", 11);
            b.putInt("TopicID", 666);

            intent.putExtras(b);

            // Started under request code 777, so the result is delivered back to this fragment.
            startActivityForResult(intent, 777);
        }

        return false;
    }

    private boolean onDeclineClicked(View view) {

        // Does nothing without a listener. Otherwise it opens page 27 when the stored counter is
        // 1, and 29 when it is not.
        if (listener != null)
            listener.openPage(AppUtils.getStoredCounter(getActivity()) == 1 ? 27 : 29);

        return false;
    }
}
