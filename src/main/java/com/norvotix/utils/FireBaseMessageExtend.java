/*
 * Receives Firebase Cloud Messaging callbacks. Each new registration token is saved to
 * AppPreferences. A message with a notification payload becomes a local notification on the
 * "Promotions" channel, but only while that category is enabled. The message's data keys can
 * redirect the tap or change the outcome: "url" makes the tap open that link. "offer" stores an
 * action URL for premium users and suppresses the notification entirely for everyone else.
 */
package com.norvotix.utils;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.notifications.AlarmScheduler;
import app.notifications.NotificationBuilder;
import app.progress.SubscriptionManager;

import com.norvotix.activities.SplashActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import androidx.core.app.NotificationCompat;

public class FireBaseMessageExtend  extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Data-only messages, which have no notification part, produce nothing here.
        if (remoteMessage.getNotification() != null)
            showPromotionNotification(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        AppPreferences.setFirebaseMessageToken(FireBaseMessageExtend.this, token);
    }

    public final void showPromotionNotification(RemoteMessage remoteMessage) {
        boolean isForPremium = SubscriptionManager.getInstance(this).isPremiumAvailable();

        if (remoteMessage.getNotification() != null) {
            if (new AlarmScheduler().isCategoryEnabled(this, "Promotions")) {
                Intent notificationIntent = null;
                boolean needAdd = true;
                // All keys are scanned. Only "url" and "offer" have any effect, and any other key
                // is ignored.
                if (!remoteMessage.getData().isEmpty()) {
                    Map<String, String> data = remoteMessage.getData();

                    for (String d : data.keySet()) {
                        switch (d) {
                            case "url":
                                // NEW_TASK is needed because the intent is started from a service
                                // context rather than an activity.
                                notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.get(d))).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                break;
                            case "offer":
                                if (isForPremium)
                                    AppPreferences.setFirebaseMessageActionUrl(this, "https://www.learning-app.example/?" + d + "=" + data.get(d));
                                else needAdd = false;
                                break;
                        }
                    }
                }

                // Without a url key, the tap opens SplashActivity with CLEAR_TOP.
                if (notificationIntent == null) {
                    notificationIntent = new Intent(this, SplashActivity.class);
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }

                // FLAG_ONE_SHOT makes the PendingIntent usable for a single launch.
                @SuppressLint("UnspecifiedImmutableFlag") PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                // A missing title or body becomes an empty string rather than null.
                String title = remoteMessage.getNotification().getTitle() != null ? remoteMessage.getNotification().getTitle() : "";
                String text = remoteMessage.getNotification().getBody() != null ? remoteMessage.getNotification().getBody() : "";

                NotificationCompat.Builder builder = new NotificationBuilder(this, "Promotions", title, text);
                builder.setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(pendingIntent);

                // The builder is always filled in, but notify runs only when no offer has
                // suppressed it.
                if (needAdd) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Notification id 0 is reused, so a new promotion replaces one that is still
                    // showing.
                    notificationManager.notify(0, builder.build());
                }
            }
        }
    }
}
