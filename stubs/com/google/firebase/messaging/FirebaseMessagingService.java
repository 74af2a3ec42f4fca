// Stand-in for Firebase Cloud Messaging: FirebaseMessagingService; no push service reaches this device, so nothing calls it but tests.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {}
    public void onNewToken(String token) {}
    @Override public IBinder onBind(Intent intent) { return null; }
}
