/*
 * Broadcast receiver that posts the Notification carried in the intent under the id carried with
 * it, gating two ids on subscription state. For id 111 it posts only when the stored course has no
 * active subscription and AppPreferences reports the best offer of the subscription purchase as
 * available. For id 500 it posts only when that subscription is active. Any other id always posts.
 */
package com.norvotix.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.progress.SubscriptionManager;

public class NotificationPublisher extends BroadcastReceiver {

    public static String NOTIFICATION_ID_KEY = "notification-id";
    public static String NOTIFICATION_KEY = "notification";




    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = intent.getParcelableExtra(NOTIFICATION_KEY);
        // A missing id defaults to 0, which skips both gates and is posted.
        int id = intent.getIntExtra(NOTIFICATION_ID_KEY, 0);
        boolean canNotify = true;

        if(id == 111) {
            // Any exception inside either gate leaves canNotify true, so the notification is still
            // posted.
            try {
                boolean purchaseActive = false;
                if (!SubscriptionManager.getInstance(context).isActiveForCourse(AppUtils.getStoredLanguageId(context))) {
                    purchaseActive = AppPreferences.isPriceOfferAvailable(context, SubscriptionManager.getInstance(context).getPurchaseByProductId("com.fel.all.subscription").getPurchaseInfo().getBestOffer());
                }
                canNotify = purchaseActive;
            } catch (Exception ignored) {}
        }

        if(id == 500) {
            try {
                canNotify = SubscriptionManager.getInstance(context).isActiveForCourse(AppUtils.getStoredLanguageId(context));
            } catch (Exception ignored) {}
        }

        if (canNotify && notificationManager != null) {
            notificationManager.notify(id, notification);
        }
    }




}
