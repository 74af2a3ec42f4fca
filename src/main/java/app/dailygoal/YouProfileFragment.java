package app.dailygoal;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.profile.PerformanceStartFragment;
import app.profile.ProfileFragment;
import app.profile.WelcomeFragment;
import app.resources.AnimRes;
import app.resources.ViewIds;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.MainActivity;

/**
 * The you tab's profile page. A signed-in learner sees the profile; a signed-out learner sent here
 * by MainActivity.resetToDashboard (action 17, or 18 when asked to start an account) gets the
 * sign-in start over the main screen: the welcome page that signs in, or the start page that
 * registers.
 */
public class YouProfileFragment extends ProfileFragment {

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int action = getArguments() != null ? getArguments().getInt("action", -1) : -1;
        if (savedInstanceState == null && (action == 17 || action == 18) && getActivity() instanceof MainActivity
                && !((BaseAuthActivity) getActivity()).isUserSignedIn()) {
            Fragment start = action == 18 ? new PerformanceStartFragment() : new WelcomeFragment();
            getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit)
                    .add(ViewIds.fragmentContainer, start).commitAllowingStateLoss();
            ((MainActivity) getActivity()).hideBottomNavigation();
        }
    }
}
