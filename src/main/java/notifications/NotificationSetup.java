package notifications;

import android.content.Context;

import app.notifications.AlarmScheduler;

/**
 * Registers the app's notifications at startup: the channels, and the reminders' texts fetched and
 * their alarms scheduled when the device's copy is stale.
 */
public class NotificationSetup {
    public void register(Context context) {
        new AlarmScheduler().scheduleRemotePush(context);
    }
}
