// Stand-in for Firebase Cloud Messaging: RemoteMessage, a push message's data and notification.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    /**
     * Built directly from a data map and notification, unlike Firebase's message, which comes from
     * a Bundle; null data becomes an empty map.
     */
    public RemoteMessage(Map<String, String> data, Notification notification) { this.data = data == null ? new HashMap<>() : data; this.notification = notification; }

    public Map<String, String> getData() { return data; }
    public Notification getNotification() { return notification; }

    public static class Notification {
        private final String title, body;

        public Notification(String title, String body) { this.title = title; this.body = body; }
        public String getTitle() { return title; }
        public String getBody() { return body; }
    }
}
