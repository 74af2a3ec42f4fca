package notifications;

import android.content.Context;

import app.notifications.AlarmScheduler;

/**
 * Registers the app's notification channels at startup.
 */
public class NotificationSetup {
    public void register(Context context) {
        new AlarmScheduler().createNotificationChannels(context);
    }
}
