/*
 * Runs the onboarding step that asks for notification access and moves the flow on when the user
 * returns. onScreenShown gives the step host a config whose action button calls requestPermission.
 * That call asks for the permission, opens the system notification settings, or advances at once
 * if notifications are already on. The lifecycle callbacks share resumeState and
 * notificationsEnabled: a pause taken while notifications are off arms resumeState, and the next
 * onResume logs a grant if the system now reports one, then advances either way.
 */
package onboarding;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import achievements.AlphaTouchListener;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppUtils;

import app.notifications.AlarmScheduler;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

public class NotificationFragment extends OnboardingBaseFragment {

    /**
     * Lifecycle marker: 3 after onStart, 2 after onStop (both keep an armed 1), 1 after onPause
     * while notifications were off, 0 after onPause while they were on. onResume acts only on 1.
     */
    public int resumeState = 0;
    /**
     * Read from the system in onStart and set to true once onResume has advanced;
     * requestPermission uses it to choose between asking and moving on.
     */
    public boolean notificationsEnabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragment_onb_notify, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextView skipButton = view.findViewById(ViewIds.onb_notify_skip);

        // Skip moves to the next step without touching the permission state.
        new AlphaTouchListener(skipButton, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                stepListener.next();
                return false;
            }
        });
    }


    public final void onAllowClicked(View v) {
        requestPermission();
    }

    @Override
    public void onScreenShown() {
        int scrollItemsCount;

        // Only the count passed to AdConfig differs: 385 when isScreenState returns 1, otherwise
        // 462.
        scrollItemsCount = AppUtils.isScreenState(getActivity()) == 1 ? 385 : 462;

        AdConfig config = new AdConfig("screen_onb_notify_permission", ResourceIds.onb_notify_image, scrollItemsCount, null, getString(ResourceIds2.onb_notify_allow));
        config.setOnActionClickListener(this::onAllowClicked);
        stepListener.showScreen(config);
    }

    @Override
    public void onPause() {
        super.onPause();
        resumeState = !notificationsEnabled ? 1 : 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because resumeState stays at 1 until the next onPause, coming back from the permission
        // prompt or the settings screen advances the step even if access was refused; only the
        // logging depends on the grant.
        if (resumeState == 1) {
            if (getActivity() != null) {
                NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null && notificationManager.areNotificationsEnabled())
                    ((BaseAuthActivity) getActivity()).logAllowNotificationsOnly();
            }

            if (stepListener != null) stepListener.next();
            notificationsEnabled = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshing here means the value checked on return reflects any change made in the
        // settings screen or the permission prompt.
        notificationsEnabled = checkNotificationsEnabled();
        if (resumeState != 1) resumeState = 3;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (resumeState != 1) resumeState = 2;
    }

    public final boolean checkNotificationsEnabled() {
        boolean isNotificationsEnabled = false;

        // Any exception from the system service lookup is swallowed and reported as disabled.
        try {
            if (getActivity() != null) {
                NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                isNotificationsEnabled = notificationManager != null && notificationManager.areNotificationsEnabled();
            }
        } catch (Exception ignored) {
        }

        return isNotificationsEnabled;
    }

    // region permission
    public final void requestPermission() {
        if (getActivity() != null) {
            if (!notificationsEnabled) {
                // From API 33 (TIRAMISU) POST_NOTIFICATIONS is a runtime permission, so it is
                // requested directly; older versions have no such prompt, so the user is sent to
                // the settings screen instead. Either way onStart and onResume pick up the result
                // when the fragment comes back.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.POST_NOTIFICATIONS}, 777);
                else new AlarmScheduler().openNotificationSettings(getActivity());
            } else stepListener.next();
        }
    }
    // endregion
}
