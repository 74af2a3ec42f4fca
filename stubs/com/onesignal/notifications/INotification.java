// Stand-in for OneSignal's INotification (push; not served here).
package com.onesignal.notifications;

import org.json.JSONObject;

public interface INotification {
    JSONObject getAdditionalData();
}
