/*
 * Restarts InAppNotificationService when it receives a broadcast. It sets "fromBroadcast" so the
 * service runs its check without the usual one-second delay. Any exception from startService is
 * reported to Crashlytics instead of crashing the receiver.
 */
package com.norvotix.utils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InAppNotificationRestarter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Intent serviceIntent = new Intent(context, InAppNotificationService.class);
            serviceIntent.putExtra("fromBroadcast", true);
            context.startService(serviceIntent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
