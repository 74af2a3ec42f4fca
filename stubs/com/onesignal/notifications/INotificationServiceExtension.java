// Stand-in for OneSignal's INotificationServiceExtension (push; not served here).
package com.onesignal.notifications;

public interface INotificationServiceExtension {
    void onNotificationReceived(INotificationReceivedEvent event);
}
