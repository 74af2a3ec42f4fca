/*
 * Handles the close button on notifications posted by AlarmReceiver. It logs the dismissal, sets
 * the alarm again for any type except COMPLETEDAILY, and cancels the notification by its internal
 * id.
 */
package com.norvotix.utils.notifications;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvotix.utils.AppUtils;

import logging.Logger;

import app.notifications.AlarmScheduler;

public class ButtonsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.getInstance().log("vooienrvlev", " " + (intent != null && intent.getAction() != null));

        if (intent == null || intent.getAction() == null) {
            return;
        }

        String type = intent.getStringExtra("type");
        // -1 marks a missing id and 0 a missing notification id. Without a type or an id, only the
        // cancel runs.
        int id = intent.getIntExtra("id", -1);
        int notificationId = intent.getIntExtra("notificationID", 0);

        if (intent.getAction().equalsIgnoreCase("close_notification")) {
            if (type != null && id != -1) {
                AlarmScheduler scheduler = new AlarmScheduler();

                scheduler.logNotificationEvent(context,"appnotification_dismiss  ", type + "_" + id, type.toLowerCase());

                if (!type.equalsIgnoreCase("COMPLETEDAILY")) {
                    int course = AppUtils.getCourseId(context);
                    // The target screen is always looked up for COMPLETEDAILY, whatever the type,
                    // and the new time uses mode 3.
                    String action = scheduler.getTargetScreen("COMPLETEDAILY");
                    long notificationTime = scheduler.computeScheduledTime(context, type, course, id, 3);
                    scheduler.setAlarm(context, type, course, id, action, notificationTime);
                }
            }
            Logger.getInstance().log("vooienrvlev", "close notificationId: " + notificationId);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Cancels using the internal id that AlarmReceiver passed to notify, which removes
                // that posted notification.
                notificationManager.cancel(notificationId);
            }
        }
    }
}
