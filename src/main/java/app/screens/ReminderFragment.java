/*
 * Shows one toggle row per notification channel and keeps three views of each channel's state in
 * line: the system channel setting, the app's own flag kept by AlarmScheduler, and the server copy
 * sent through UserSyncManager. Each time the list is built, syncChannelState forces the stored
 * flag off where the system has the channel off, and a row shows its stored flag only while
 * app-wide notifications are on. Turning a row on while the system has its channel off opens the
 * system channel settings and records pendingChannelId; the flag turns on when the list is rebuilt
 * in onResume and finds that channel on.
 */
package app.screens;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters4.ItemAdapter;
import app.dialog.ConfirmDialog;
import app.notifications.AlarmScheduler;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.sync.UserSyncManager;

import model3.LessonItem;

import java.util.ArrayList;

public class ReminderFragment extends MoreBaseFragment{

    /**
     * Builds rows with ids 41 to 46 in a fixed order, one per channel the system returns; a
     * missing channel is skipped, so there can be fewer than six rows, and a null context or
     * manager gives an empty list. These ids must match the switch in the click listener of
     * showChannels.
     */
    private ArrayList buildChannelItems(Context context) {
        ArrayList itemList = new ArrayList();

        if (context != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                boolean needAlert = notificationManager.areNotificationsEnabled();

                NotificationChannel notificationChannel = notificationManager.getNotificationChannel("StreakGoal");

                if (notificationChannel != null) {
                    // syncChannelState sits left of the && so it runs, and may store and upload a
                    // change, even when app-wide notifications are off; needAlert only hides the
                    // result.
                    LessonItem channelModel = new LessonItem(41, 2, getResources().getString(ResourceIds2.streakGoalChannelTitle), getResources().getString(ResourceIds2.streakGoalChannelDescription), syncChannelState(context, notificationChannel) && needAlert);

                    itemList.add(channelModel);
                }

                notificationChannel = notificationManager.getNotificationChannel("Alerts");

                if (notificationChannel != null) {
                    LessonItem channelModel = new LessonItem(42, 2, getResources().getString(ResourceIds2.alertsChannelTitle), getResources().getString(ResourceIds2.alertsChannelDescription), syncChannelState(context, notificationChannel) && needAlert);

                    itemList.add(channelModel);
                }

                notificationChannel = notificationManager.getNotificationChannel("Engagement");

                if (notificationChannel != null) {
                    LessonItem channelModel = new LessonItem(43, 2, getResources().getString(ResourceIds2.engagementChannelTitle), getResources().getString(ResourceIds2.engagementChannelDescription), syncChannelState(context, notificationChannel) && needAlert);

                    itemList.add(channelModel);
                }

                notificationChannel = notificationManager.getNotificationChannel("SubscriptionPremium");

                if (notificationChannel != null) {
                    LessonItem channelModel = new LessonItem(44, 2, getResources().getString(ResourceIds2.premiumChannelTitle), getResources().getString(ResourceIds2.premiumChannelDescription), syncChannelState(context, notificationChannel) && needAlert);

                    itemList.add(channelModel);
                }

                notificationChannel = notificationManager.getNotificationChannel("SubscriptionFlowers");

                if (notificationChannel != null) {
                    LessonItem channelModel = new LessonItem(45, 2, getResources().getString(ResourceIds2.flowersChannelTitle), getResources().getString(ResourceIds2.flowersChannelDescription), syncChannelState(context, notificationChannel) && needAlert);

                    itemList.add(channelModel);
                }

                notificationChannel = notificationManager.getNotificationChannel("Promotions");

                if (notificationChannel != null) {
                    LessonItem channelModel = new LessonItem(46, 2, getResources().getString(ResourceIds2.promotionsChannelTitle), getResources().getString(ResourceIds2.promotionsChannelDescription), syncChannelState(context, notificationChannel) && needAlert);

                    itemList.add(channelModel);
                }
            }
        }

        return itemList;
    }

    // Aligns the stored channel preference with the system setting and returns the stored state.
    public final boolean syncChannelState(Context context, NotificationChannel notificationChannel) {
        // Null input reads as off and writes nothing.
        if (context == null || notificationChannel == null)
            return false;

        boolean isOn = false;

        // From API 26 this reads the per-channel importance; below that it can only read the
        // app-wide switch, so all channels read alike.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            isOn = notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        else
            isOn = NotificationManagerCompat.from(context).areNotificationsEnabled();

        // A channel switched off in system settings forces the stored flag off and uploads that on
        // every rebuild, so the two cannot drift apart while the system channel is off.
        if (!isOn) {
            new AlarmScheduler().setChannelEnabled(context, notificationChannel.getId(), false);

            uploadChannelState(context, notificationChannel.getId(), false);
        }

        // Completes the round trip begun in setChannelEnabled: once the user returns with the
        // awaited channel on, the flag is stored and uploaded as on, and the pending id is cleared
        // so this happens once.
        if (isOn && pendingChannelId != null && notificationChannel.getId().equalsIgnoreCase(pendingChannelId)) {
            new AlarmScheduler().setChannelEnabled(context, notificationChannel.getId(), true);

            uploadChannelState(context, notificationChannel.getId(), true);

            pendingChannelId = null;
        }

        // The stored flag is returned rather than isOn, so a channel that is on in the system but
        // off in the app reads as off.
        isOn = new AlarmScheduler().isChannelEnabled(context, notificationChannel.getId());

        return isOn;
    }

    /**
     * Needs both a context and rootView, so it does nothing before onViewCreated. An existing
     * adapter just receives fresh items; otherwise the RecyclerView, adapter and click listener
     * are set up once per view.
     */
    public final void showChannels() {
        if (getContext() == null || rootView == null)
            return;

        if (adapter != null) {
            adapter.setItems(buildChannelItems(getContext()));
        } else {
            ArrayList itemList = buildChannelItems(getContext());

            RecyclerView recyclerView = rootView.findViewById(ViewIds.notificationChannelsList);

            if (recyclerView != null) {
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                adapter = new ItemAdapter(getContext(), itemList, 40);
                recyclerView.setAdapter(adapter);
                adapter.setListener(new ItemAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int ID) {
                        if (getContext() != null) {
                            NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                            if (notificationManager != null) {
                                // While app-wide notifications are off no row can change; the
                                // dialog offers the app notification settings screen instead.
                                if (notificationManager.areNotificationsEnabled()) {
                                    String channelName = null;

                                    switch (ID) {
                                        case 41:
                                            channelName = "StreakGoal";
                                            break;
                                        case 42:
                                            channelName = "Alerts";
                                            break;
                                        case 43:
                                            channelName = "Engagement";
                                            break;
                                        case 44:
                                            channelName = "SubscriptionPremium";
                                            break;
                                        case 45:
                                            channelName = "SubscriptionFlowers";
                                            break;
                                        case 46:
                                            channelName = "Promotions";
                                            break;
                                    }

                                    if (channelName != null) {
                                        // Toggles against the stored state after a fresh sync: a
                                        // row stored as on is turned off, otherwise on. The
                                        // rebuild right after shows the outcome, though an enable
                                        // that needs the system screen stays off until the user
                                        // comes back.
                                        setChannelEnabled(getContext(), channelName, !syncChannelState(getContext(), notificationManager.getNotificationChannel(channelName)));

                                        showChannels();
                                    }
                                } else {
                                    ConfirmDialog confirmDialog = new ConfirmDialog(getContext());
                                    confirmDialog.showSimple(getString(ResourceIds2.enableNotificationsTitle), getString(ResourceIds2.enableNotificationsMessage), getString(ResourceIds2.enableNotificationsPositive), getString(ResourceIds2.enableNotificationsNegative), true);
                                    confirmDialog.setActionListener(new ConfirmDialog.ActionListener() {
                                        @Override
                                        public void onAction() {
                                            // Opens the app-level notification screen for this
                                            // package, where notifications as a whole are switched
                                            // back on.
                                            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                                    .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());

                                            startActivity(intent);
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    public ItemAdapter adapter;
    /**
     * Channel id awaiting the user's return from the system channel screen; set only by the dialog
     * action in setChannelEnabled and cleared by syncChannelState once that channel reads on.
     */
    public String pendingChannelId = null;


    /**
     * Disabling, or enabling a channel the system allows, writes the flag and uploads it at once.
     * Enabling a channel whose system importance is none changes nothing here: it asks first and,
     * on confirmation, records the channel as pending and opens its system settings.
     */
    public final void setChannelEnabled(Context context, final String channelId, boolean enable) {
        if (context != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (enable && notificationManager.getNotificationChannel(channelId).getImportance() == NotificationManager.IMPORTANCE_NONE) {
                ConfirmDialog confirmDialog = new ConfirmDialog(getContext());
                confirmDialog.showSimple(getString(ResourceIds2.enableNotificationsTitle), getString(ResourceIds2.enableNotificationsMessage), getString(ResourceIds2.enableNotificationsPositive), getString(ResourceIds2.enableNotificationsNegative), true);
                confirmDialog.setActionListener(new ConfirmDialog.ActionListener() {
                    @Override
                    public void onAction() {
                        pendingChannelId = channelId;

                        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                                .putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
                        startActivity(intent);
                    }
                });
            } else {
                new AlarmScheduler().setChannelEnabled(context, channelId, enable);

                uploadChannelState(context, channelId, enable);
            }
        }
    }

    /**
     * Each channel id has its own short sync key and is sent as 1 or 0; any other id sends
     * nothing.
     */
    public final void uploadChannelState(Context context, String channelName, boolean enable) {
        switch (channelName) {
            case "StreakGoal":
                new UserSyncManager().uploadSimpleSetting(context, "sg", enable ? 1 : 0);
                break;
            case "Alerts":
                new UserSyncManager().uploadSimpleSetting(context, "pa", enable ? 1 : 0);
                break;
            case "Engagement":
                new UserSyncManager().uploadSimpleSetting(context, "en", enable ? 1 : 0);
                break;
            case "SubscriptionPremium":
                new UserSyncManager().uploadSimpleSetting(context, "ps", enable ? 1 : 0);
                break;
            case "SubscriptionFlowers":
                new UserSyncManager().uploadSimpleSetting(context, "fs", enable ? 1 : 0);
                break;
            case "Promotions":
                new UserSyncManager().uploadSimpleSetting(context, "pr", enable ? 1 : 0);
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentNotificationSettings, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cleared with the view so the next showChannels builds a new adapter instead of feeding
        // items to one bound to the old RecyclerView.
        adapter = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            // Rebuilding here picks up changes made in the system settings screens opened from
            // this fragment, including a pending enable.
            showChannels();

            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    // Back is acted on at key release only; the view takes focus first so this
                    // listener receives key events.
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            handleAction(40);

                            return true;
                        }
                    }

                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must be set before showChannels, which returns early while rootView is null.
        rootView = view;

        if (getContext() != null) {
            setupHeader(40);

            // Runs before the first showChannels, so the channel lookups in buildChannelItems
            // happen after it.
            new AlarmScheduler().createNotificationChannels(getContext());

            showChannels();
        }
    }
}
