/*
 * Lets the user pick one of four daily goals, set a reminder time and switch the reminder on or
 * off, then saves each choice to the inherited prefs and uploads it through UserSyncManager. The
 * reminder time is copied from prefs into goalTimes, with a snapshot kept in savedTimes; the time
 * picker edits goalTimes, and onDestroyView stores the array and uploads it only if hour or minute
 * changed. The reminder switch combines the saved setting with the system's notification state.
 * When notifications are blocked, a tap sends the user to system settings, and onResume re-checks
 * the state and turns the reminder on if it is now allowed.
 */
package app.screens;

import achievements.AlphaTouchListener;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters4.ToggleAdapter;
import app.data.Lesson;
import app.dialog.ConfirmDialog;
import app.notifications.AlarmScheduler;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.sync.UserSyncManager;

import java.util.ArrayList;

public class GoalSettingsFragment extends MoreBaseFragment {


    /**
     * Index 0 holds the hour and index 1 the minute. savedTimes is a clone taken at view creation,
     * used only to detect a change on destroy.
     */
    private int[] goalTimes, savedTimes;

    private View screenView;

    /**
     * Set when the user is sent to system notification settings. The next refresh that finds
     * notifications allowed turns the reminder on and clears this flag.
     */
    private boolean notificationRequested = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.resC3, container, false);
    }

    /**
     * Saving runs on every view teardown after super.onDestroyView. With no context, neither the
     * save nor the streak reset happens.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getContext() == null)
            return;

        saveGoalTimes();
        new AlarmScheduler().resetReminderStreak(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // screenView is already set by onViewCreated at this point. Re-running the check here
        // picks up permission changes made in system settings while the app was away.
        refreshNotificationSwitch(screenView);

        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        // Back on key release is consumed and routed to handleAction(9). The key
                        // press and every other key fall through.
                        handleAction(9);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        screenView = view;

        if (getContext() == null)
            return;

        setupHeader(9);

        if (openFrom == 2) {
            LinearLayout scrollRoot = screenView.findViewById(ViewIds.Ng);
            if (scrollRoot != null)
                scrollRoot.setBackgroundColor(ContextCompat.getColor(getContext(), ColorRes.c));
        }

        // prefs.getTiers must supply at least two entries, because indices 0 and 1 are read as
        // hour and minute.
        goalTimes = prefs.getTiers();
        savedTimes = goalTimes.clone();

        setupTimePicker(view);
        setupGoalList(view);
        refreshNotificationSwitch(view);
    }

    /**
     * Builds four options with ids 1 to 4. Each subtitle is formatted from prefs.buildLabel for
     * its id, and an option is marked selected when its id equals the stored game mode. If the
     * stored mode is outside 1 to 4, no option is marked.
     */
    private ArrayList<Lesson> buildGoalOptions(Context context) {
        ArrayList<Lesson> categories = new ArrayList<>();

        categories.add(new Lesson(1, ResourceIds.n1, context.getResources().getString(ResourceIds2.J1), context.getResources().getString(ResourceIds2.I1, String.valueOf(prefs.buildLabel(context, 1))), isGoalSelected(1)));
        categories.add(new Lesson(2, ResourceIds.o1, context.getResources().getString(ResourceIds2.K1), context.getResources().getString(ResourceIds2.I1, String.valueOf(prefs.buildLabel(context, 2))), isGoalSelected(2)));
        categories.add(new Lesson(3, ResourceIds.p1, context.getResources().getString(ResourceIds2.L1), context.getResources().getString(ResourceIds2.I1, String.valueOf(prefs.buildLabel(context, 3))), isGoalSelected(3)));
        categories.add(new Lesson(4, ResourceIds.q1, context.getResources().getString(ResourceIds2.M1), context.getResources().getString(ResourceIds2.I1, String.valueOf(prefs.buildLabel(context, 4))), isGoalSelected(4)));

        return categories;
    }

    private boolean isGoalSelected(int goal) {
        return goal == prefs.getGameMode();
    }

    private void setupGoalList(View view) {
        if (getContext() == null)
            return;

        ArrayList<Lesson> modes = buildGoalOptions(getContext());

        RecyclerView modeList = view.findViewById(ViewIds.Lg);
        modeList.setLayoutManager(new LinearLayoutManager(getContext()));

        ToggleAdapter modeAdapter = new ToggleAdapter(getContext(), modes, false);
        modeList.setAdapter(modeAdapter);

        modeAdapter.setListener(new ToggleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Lesson item, int position) {
                // The chosen option is marked and every previously marked option is cleared, so
                // only one stays selected. setupHeader(9) runs after each changed row. For
                // example, moving from goal 2 to goal 4 changes two rows and runs it twice.
                if (getContext() != null) {
                    prefs.setGameMode(getContext(), item.getId());
                    new UserSyncManager().uploadSimpleSetting(getContext(), "go", prefs.getGameMode());
                    for (int i = 0; i < modes.size(); i++) {
                        if (modes.get(i).getId() == item.getId()) {
                            modes.get(i).setCompleted(true);
                            modeAdapter.notifyItemChanged(i);
                            setupHeader(9);
                        } else {
                            if (modes.get(i).isCompleted()) {
                                modes.get(i).setCompleted(false);
                                modeAdapter.notifyItemChanged(i);
                                setupHeader(9);
                            }
                        }
                    }
                }
            }
        });
    }


    /**
     * Works out whether notifications can be shown, then syncs the switch and the picker's opacity
     * to that. It also installs a new touch handler each time it runs, which captures the flags
     * from this call.
     */
    private void refreshNotificationSwitch(@NonNull View view) {
        if (getActivity() == null)
            return;

        TimePicker timePicker = view.findViewById(ViewIds.em);
        SwitchCompat notificationToggle = view.findViewById(ViewIds.il);

        // Stays true when the NotificationManager is unavailable, so the switch then follows the
        // saved setting alone.
        boolean canShowNotification = true;
        // only set when the streak channel exists but is blocked
        boolean openChannelSettings = false;

        NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            canShowNotification = manager.areNotificationsEnabled();
            if (canShowNotification) {
                NotificationChannel channel = manager.getNotificationChannel("StreakGoal");
                if (channel != null) {
                    // From API 26 the channel importance decides; below that, the app level flag
                    // is read again.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        canShowNotification = channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                    } else
                        canShowNotification = NotificationManagerCompat.from(getActivity()).areNotificationsEnabled();
                    // When app-level notifications are off, this stays false and the dialog opens
                    // the app's notification settings instead of the channel's.
                    openChannelSettings = !canShowNotification;
                }
            }
        }

        // Completes a trip to system settings: once notifications are allowed, the reminder is
        // turned on, the channel enabled and the value uploaded.
        if (notificationRequested && canShowNotification) {
            prefs.setResultStyle(getContext(), 1);
            new AlarmScheduler().setChannelEnabled(getContext(), "StreakGoal", true);
            new UserSyncManager().uploadSimpleSetting(getContext(), "rs", 1);
            notificationRequested = false;
        }

        boolean enabled = prefs.getResultStyle() == 1;

        boolean finalOpenChannelSettings = openChannelSettings;
        // The switch shows on only when the reminder is saved as on and the system allows it. For
        // example, with a saved value of 1 but a channel importance of NONE, the switch is off and
        // the picker sits at half opacity.
        enabled = enabled && canShowNotification;
        notificationToggle.setChecked(enabled);
        timePicker.setAlpha(enabled ? 1f : 0.5f);

        boolean finalCanShowNotification = canShowNotification;
        new AlphaTouchListener(notificationToggle, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View touchedView) {
                // Toggles the switch first and derives the stored value from its new state.
                // Turning it on also enables the "StreakGoal" channel and uploads "sg"; "rs" is
                // uploaded in both directions.
                if (finalCanShowNotification) {
                    notificationToggle.toggle();
                    int currentStyle = notificationToggle.isChecked() ? 1 : 0;
                    prefs.setResultStyle(getContext(), currentStyle);
                    if (currentStyle == 1) {
                        new AlarmScheduler().setChannelEnabled(getContext(), "StreakGoal", true);
                        new UserSyncManager().uploadSimpleSetting(getContext(), "sg", 1);
                    }
                    new UserSyncManager().uploadSimpleSetting(getContext(), "rs", currentStyle);
                    fadeTimePicker(view, currentStyle);
                } else {
                    ConfirmDialog customAlert = new ConfirmDialog(getContext());
                    customAlert.showSimple(getString(ResourceIds2.D7), getString(ResourceIds2.C7), getString(ResourceIds2.A7), getString(ResourceIds2.B7), true);

                    customAlert.setActionListener(new ConfirmDialog.ActionListener() {
                        @Override
                        public void onAction() {

                            if (getContext() == null)
                                return;
                            notificationRequested = true;
                            Intent intent;
                            if (finalOpenChannelSettings) {
                                intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                                        .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                                        .putExtra(Settings.EXTRA_CHANNEL_ID, "StreakGoal");
                            } else {
                                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                        .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
                            }

                            startActivity(intent);
                        }
                    });
                }
                // Returning false on every path does not consume the touch.
                return false;
            }
        });
    }

    /**
     * Uses a 24-hour view and is seeded from goalTimes. Changes write back into that same array,
     * which saveGoalTimes reads later.
     */
    private void setupTimePicker(View view) {
        TimePicker timePicker = view.findViewById(ViewIds.em);
        timePicker.setIs24HourView(true);

        timePicker.setHour(goalTimes[0]);
        timePicker.setMinute(goalTimes[1]);

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                goalTimes[0] = hourOfDay;
                goalTimes[1] = minute;
            }
        });
    }

    private void saveGoalTimes() {
        if (getContext() == null)
            return;

        // Uploads only when the hour or minute differs from the snapshot taken at view creation.
        // The local save below runs every time.
        if (savedTimes[0] != goalTimes[0] || savedTimes[1] != goalTimes[1])
            new UserSyncManager().uploadSimpleSetting(getContext(), "t", goalTimes);

        prefs.setTiers(getContext(), goalTimes); // save all of them
    }


    /**
     * A state of 1 fades the picker to full opacity over 300 ms, and any other value fades it to
     * 0.5. This matches the static opacity set in refreshNotificationSwitch.
     */
    private void fadeTimePicker(View rootView, int state) {
        if (rootView == null)
            return; // safety: view not ready

        TimePicker fadeTimePicker = rootView.findViewById(ViewIds.em);
        if (fadeTimePicker == null)
            return; // safety: picker not found

        if (state == 1) {
            fadeTimePicker.animate()
                    .alpha(1f) // fade in
                    .setDuration(300) // 300 ms
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();
        } else {
            fadeTimePicker.animate()
                    .alpha(0.5f) // fade out
                    .setDuration(300)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();
        }
    }
}
