// Stand-in for OneSignal's INotificationReceivedEvent (push; not served here).
package com.onesignal.notifications;

import android.content.Context;

public interface INotificationReceivedEvent {
    Context getContext();
    INotification getNotification();
    void preventDefault();
}
