/*
 * Lets the user pick a daily reminder time on a 24-hour picker during onboarding. onViewCreated
 * loads the course settings and wires the picker so every change writes into the time array.
 * onResume then fills the picker from the stored time. The host's action button calls
 * saveReminder, which stores the time, resets the reminder streak and uploads it before moving on;
 * the skip button moves on without saving.
 */
package onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.games.model.GameSettings2;
import app.notifications.AlarmScheduler;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import achievements.AlphaTouchListener;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import app.sync.UserSyncManager;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

public class ReminderFragment extends OnboardingBaseFragment {

    /**
     * Hour at index 0 and minute at index 1; after onResume this is the array that getTiers
     * returned.
     */
    public int time[];
    public GameSettings2 settings;
    public TimePicker timePicker;

    public ReminderFragment() {
    }

    @Override
    public void showScreen() {
        // Vertical offset passed with the reminder image, chosen by onboarding type.
        int top = (AppUtils.getOnboardingType(getActivity()) == 1) ? 350 : 264;

        AdConfig adConfig = new AdConfig("screen_onb_reminder", ResourceIds.reminderImage,top,null,getString(ResourceIds2.reminderActionText));
        adConfig.setCallback(new ActionCallback() {
            @Override
            public void onAction(View view) {
                saveReminder();
            }
        });
        listener.show(adConfig);
    }

    /**
     * Sends the time under the key "t" and then goes to the same step as skipping: 11 for
     * onboarding type 1, 9 otherwise.
     */
    public final void saveReminder() {
        settings.setResultStyle(getContext(), 1);
        settings.setTiers(getContext(), time);
        new AlarmScheduler().resetReminderStreak(getContext());

        UserSyncManager userSyncManager = new UserSyncManager();
        userSyncManager.uploadSimpleSetting(getContext(), "t", time);
        listener.goToStep((AppUtils.getOnboardingType(getActivity()) == 1 ? 11 : 9));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.reminderLayout, container, false);
    }

    @Override
    public void onResume() {
        // onViewCreated runs before onResume, so settings and timePicker are already set here.
        int storedTime[] = settings.getTiers();

        time = storedTime;
        int hour = storedTime[0];
        int minute = 0;
        // A stored 0:00 is treated as unset, and the picker then shows the current hour with
        // minute 0, for example 14:00 at 14:37.
        if (storedTime[0] == 0 && storedTime[1] == 0) {
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            hour = calendar.get(java.util.Calendar.HOUR_OF_DAY);
        } else {
            minute = storedTime[1];
        }
        timePicker.setHour(hour);
        timePicker.setMinute(minute);

        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        time = new int[2];
        settings = AppPreferences.getSettingsForCurrentCourse(getActivity());

        timePicker = view.findViewById(ViewIds.reminderTimePicker);
        timePicker.setIs24HourView(true);

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {


            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Writes into whichever array time refers to when the change fires.
                time[0] = hourOfDay;
                time[1] = minute;
            }
        });
        TextView button = view.findViewById(ViewIds.skipReminderButton);
        new AlphaTouchListener(button, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                listener.goToStep((AppUtils.getOnboardingType(getActivity()) == 1 ? 11 : 9));
                return false;
            }
        });
    }
}
