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

import events2.NavigationEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The you tab's profile page. A signed-out learner sent here by MainActivity.resetToDashboard
 * (action 17, or 18 when asked to start an account) or by the stats page's sign-in banner (event
 * 201) gets the sign-in start over the main screen: the welcome page that signs in, or the start
 * page that registers. A signed-in learner sees the profile.
 */
public class YouProfileFragment extends ProfileFragment {

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int action = getArguments() != null ? getArguments().getInt("action", -1) : -1;
        if (savedInstanceState == null && (action == 17 || action == 18)) openSignInStart(action);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /** The banner's event 201, which YouFragment turns into a move to this page. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationEvent event) {
        if (event != null && event.getType() == 201) openSignInStart(17);
    }

    private void openSignInStart(int action) {
        if (getActivity() instanceof MainActivity && !((BaseAuthActivity) getActivity()).isUserSignedIn()) {
            Fragment start = action == 18 ? new PerformanceStartFragment() : new WelcomeFragment();
            getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit)
                    .add(ViewIds.fragmentContainer, start).commitAllowingStateLoss();
            ((MainActivity) getActivity()).hideBottomNavigation();
        }
    }
}
