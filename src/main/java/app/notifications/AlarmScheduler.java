/*
 * Arms and cancels AlarmManager alarms that deliver local notifications to AlarmReceiver, each
 * alarm keyed by a type string, a course id and a numeric id. The schedule methods compute a
 * target time with the inherited computeScheduledTime and pass it to setAlarm. setAlarm arms an
 * exact wake-up alarm, records the time through setNotificationState and does nothing when
 * isNotificationDue reports an alarm already stored; cancelAlarm rebuilds the same intent and
 * records 0. scheduleRemotePush reads Firebase Storage metadata for the language's push JSON and
 * hands it to syncPushNotifications, and each path through that method ends in
 * scheduleAccountNotifications.
 */
package app.notifications;

import achievements.RemoteConfigReader;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.notifications.AlarmReceiver;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;

import app.progress.StudyTimeTracker;

import java.io.File;
import java.util.ArrayList;

public class AlarmScheduler extends NotificationScheduler {

    /** Downloads remote push notification data when local cache is stale. */
    public void scheduleRemotePush(final Context context) {

        if (context == null) {
            return;
        }

        createNotificationChannels(context);

        String path = "pushnotifications/android/" + AppUtils.getLanguageId(context) + ".json";
        final StorageReference storageRef = FirebaseStorage.getInstance("gs://notifications-bucket.example").getReference();
        final StorageReference ref = storageRef.child(path);

        ref.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
            @Override
            public void onSuccess(StorageMetadata firebaseStorageMetadata) {
                syncPushNotifications(context, ref, firebaseStorageMetadata);
            }
        });

        // The failure listener sits on a separate metadata request; if the per-language file
        // cannot be reached, a fixed fallback file in the same folder is tried, and if that also
        // fails nothing is scheduled.
        ref.getMetadata().addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                final StorageReference fallbackRef = storageRef.child("pushnotifications/android/16.json");

                fallbackRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                    @Override
                    public void onSuccess(StorageMetadata firebaseStorageMetadata) {
                        syncPushNotifications(context, fallbackRef, firebaseStorageMetadata);
                    }
                });
            }
        });
    }

    public void scheduleThreeDaysExpired(Context context) {

        if (context == null) {
            return;
        }

        String type = "3_DAYS_EXPIRED";
        int courseId = AppUtils.getStoredLanguageId(context);
        int id = 0;

        // setAlarm does nothing while isNotificationDue reports a stored alarm, so the old one is
        // cancelled first; cancelAlarm also resets the stored time to 0.
        cancelAlarm(context, type, courseId, id);

        String action = getTargetScreen(type);
        long targetTime = computeScheduledTime(context, type, courseId, id, 1);

        setAlarm(context, type, courseId, id, action, targetTime);
    }

    public void scheduleChallengeNotification(Context context) {
        // Returns without scheduling unless the stored course has a challenge alphabet, then
        // follows the same cancel-then-set order as scheduleThreeDaysExpired.
        if (context == null || !AppUtils.hasChallengeAlphabet(context)) {
            return;
        }
        int courseId = AppUtils.getStoredLanguageId(context);
        String type = "CHALLENGE";
        int id = 0;
        cancelAlarm(context, type, courseId, id);
        String action = getTargetScreen(type);
        long targetTime = computeScheduledTime(context, type, courseId, id, 1);
        setAlarm(context, type, courseId, id, action, targetTime);
    }

    public final void scheduleCourseNotifications(Context context) {

        // Tablet layouts use the device clock and other layouts use AppUtils.getTrueTimeMillis;
        // the same choice recurs in scheduleCompleteDaily and scheduleDiscountNotifications.
        long currentTime = AppUtils.isTabletLayout(context) ? java.util.Calendar.getInstance().getTimeInMillis() : AppUtils.getTrueTimeMillis(); // in millis
        int courseId = AppUtils.getStoredLanguageId(context);
        String type = "COURSE";
        int id = 1;

        long firstTargetTime = computeScheduledTime(context, type, courseId, id, 1);
        long secondTargetTime = computeScheduledTime(context, type, courseId, id + 1, 1);

        // Only targets more than one day (86,400,000 ms) ahead are armed: a target 30 hours away
        // is set, and one 20 hours away is skipped.
        if ((firstTargetTime - currentTime) > (AlarmManager.INTERVAL_DAY)) { // more than day
            setAlarm(context, type, courseId, id, getTargetScreen(type), firstTargetTime);
        }

        // Id 2 must also fall on a different day number than id 1, so the two course alarms are
        // not both armed for the same day.
        if (((secondTargetTime - currentTime) > (AlarmManager.INTERVAL_DAY)) && (AppUtils.toDayNumber(firstTargetTime) != AppUtils.toDayNumber(secondTargetTime))) { // more than day
            setAlarm(context, type, courseId, id + 1, getTargetScreen(type), secondTargetTime);
        }
    }

    public void scheduleCompleteDaily(Context context) {

        if (context == null) {
            return;
        }

        int courseId = AppUtils.getStoredLanguageId(context);
        String type = "COMPLETEDAILY";
        int id = 0;

        // When the daily-goal day has changed, the alarm is re-armed only if today's study time is
        // above zero but below the goal; otherwise nothing is scheduled.
        if (isDailyGoalDayChanged(context)) {

            int goalMinute = new RemoteConfigReader().getDailyGoalTime(context, AppPreferences.getSettingValue(context, courseId, "go"));
            long currentTime = AppUtils.isTabletLayout(context) ? java.util.Calendar.getInstance().getTimeInMillis() : AppUtils.getTrueTimeMillis(); // in millis

            StudyTimeTracker tracker = new StudyTimeTracker();
            ArrayList<long[]> list = tracker.getWeekDurations(context, currentTime, currentTime);

            // list.get(0)[1] is divided down from milliseconds to whole minutes: 900,000 ms gives
            // 15, which against a goal of 20 re-arms the alarm, while 0 ms or 25 minutes leaves it
            // alone.
            if (!list.isEmpty() && list.get(0)[1] > 0 && ((int) (list.get(0)[1] / 1000 / 60)) < goalMinute) {

                cancelAlarm(context, type, courseId, id);
                saveDailyGoalTime(context);

                String action = getTargetScreen(type);
                long targetTime = computeScheduledTime(context, type, courseId, id, 1);
                setAlarm(context, type, courseId, id, action, targetTime);

            }

        } else if (isNotificationDue(context, type, courseId, id)) {

            new StringBuilder().append("exist alarm ").append(describeNotification(type, id)).append(", action: ").
                    append(getTargetScreen(type)).append(", time: ").append(AppUtils.formatTimeMillis(getNotificationState(context, type, courseId, id), "HH:mm:ss, dd.MM.yyyy"));

        } else {
            new StringBuilder().append("expired alarm ").append(describeNotification(type, id)).append(", action: ").append(getTargetScreen(type));
        }
    }

    public void scheduleDailyReminder(Context context) {

        if (context == null) {
            return;
        }

        int courseId = 0;
        String type = "DAILYREMINDER";
        int position = getNextExpressionIndex(context);
        int id = position;

        // The previous reminder was armed under the id that setAlarm saved last time, which can
        // differ from the new index, so that saved id is the one cancelled.
        cancelAlarm(context, type, 0, getDailyReminderLastId(context));

        String action = getTargetScreen(type);
        long targetTime = computeScheduledTime(context, type, courseId, id, 1);
        setAlarm(context, type, courseId, id, action, targetTime);
    }

    public final void scheduleDiscountNotifications(Context context) {

        long currentTime = AppUtils.isTabletLayout(context) ? java.util.Calendar.getInstance().getTimeInMillis() : AppUtils.getTrueTimeMillis(); // in millis
        int courseId = 0;
        String type = "DISCOUNT";

        // Tries ids 1 to 25 in turn; each is armed only when its computed time is more than a day
        // ahead, and skipped ids are not cancelled.
        for (int i = 1; i <= 25; i++) {

            int id = i;

            long targetTime = computeScheduledTime(context, type, courseId, id, 1);

            if ((targetTime - currentTime) > (AlarmManager.INTERVAL_DAY)) { // more than day

                setAlarm(context, type, courseId, id, getTargetScreen(type), targetTime);
            }
        }
    }

    public void setAlarm(Context context, String type, int courseId, int id, String action, long targetTime) {

        // A non-positive target time means there is nothing to schedule; any later exception is
        // swallowed by the catch, leaving no alarm and no stored time.
        if (context == null || targetTime <= 0) {
            return;
        }

        try {

            // An alarm already recorded for this type, course and id is left untouched, so callers
            // that need a new time call cancelAlarm first.
            if (!isNotificationDue(context, type, courseId, id)) {


                int notificationId = getNotificationId(type, id);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                Intent intent = new Intent(context, AlarmReceiver.class);
                intent.setAction(action);
                intent.putExtra("type", type);
                intent.putExtra("course", courseId);
                intent.putExtra("id", id);

                // The request code depends only on type and id, and PendingIntent matching ignores
                // extras, so alarms that differ only by course share one PendingIntent;
                // FLAG_CANCEL_CURRENT replaces it.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
                boolean hasExactAlarmPermission = AppUtils.canScheduleExactAlarms(context);

                // Without exact-alarm permission nothing is armed and setNotificationState is not
                // called.
                if (alarmManager != null && hasExactAlarmPermission) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, targetTime, pendingIntent);

                    new StringBuilder().append("create alarm ").append(describeNotification(type, id)).append(", action: ").append(action).append(", time: ").append(AppUtils.formatTimeMillis(targetTime, "HH:mm:ss, dd.MM.yyyy"));
                    setNotificationState(context, type, courseId, id, targetTime);

                    if (type.equalsIgnoreCase("DAILYREMINDER")) {
                        int expressionPrefer = getDailyReminderValue(context, "expression_prefer");
                        int expression = getDailyReminderValue(context, "expression");

                        // With no preferred expression the stored one alternates: 0 or 2 gives 1,
                        // and 1 or any other value gives 2; the result becomes the new stored
                        // expression.
                        if (expressionPrefer == 0) {
                            expressionPrefer = expression == 0 ? 1 : expression == 2 ? 1 : 2;
                        }
                        setDailyReminderValue(context, "expression", expressionPrefer);
                        // The id is saved per days-since-install and expression, and also as the
                        // last id, which scheduleDailyReminder cancels on its next run.
                        setDailyReminderValue(context, "current_id_" + getDaysSinceInstall(context) + "_" + expressionPrefer, id);
                        setDailyReminderLastId(context, id);
                    }

                }
            } else {
                new StringBuilder().append("exist alarm ").append(describeNotification(type, id)).append(", action: ").append(action).append(", time: ").append(AppUtils.formatTimeMillis(getNotificationState(context, type, courseId, id), "HH:mm:ss, dd.MM.yyyy"));
            }
        } catch (Exception e) {
        }
    }

    public void scheduleRateNotification(Context context) {
        if (context == null) {
            return;
        }
        setAlarm(context, "RATE_NOTIFICATION", 0, 0, getTargetScreen("RATE_NOTIFICATION"), computeScheduledTime(context, "RATE_NOTIFICATION", 0, 0, 1));
    }

    public void scheduleReminderStreak(Context context) {
        if (context == null) {
            return;
        }
        int courseId = AppUtils.getStoredLanguageId(context);
        setAlarm(context, "REMINDERSTREAK", courseId, 0, getTargetScreen("REMINDERSTREAK"), computeScheduledTime(context, "REMINDERSTREAK", courseId, 0, 1));
    }

    public void resetReminderStreak(Context context) {
        // Cancelling first resets the stored time, so setAlarm's existing-alarm check does not
        // block the new streak alarm.
        cancelAlarm(context, "REMINDERSTREAK", AppUtils.getStoredLanguageId(context), 0);
        scheduleReminderStreak(context);
    }

    public void scheduleTrialEndNotification(Context context) {
        if (context == null) {
            return;
        }
        setAlarm(context, "TRIAL_END_NOTIFICATION", 0, 0, getTargetScreen("TRIAL_END_NOTIFICATION"), computeScheduledTime(context, "TRIAL_END_NOTIFICATION", 0, 0, 1));
    }

    public void openNotificationSettings(android.app.Activity activity) {
        try {
            // Opens the system notification settings screen for this package; any exception from
            // startActivity, such as a missing settings screen, is ignored.
            activity.startActivity(new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
        } catch (Exception ignored) {
        }
    }

    public void scheduleExpiredAlarm(Context context, long targetTime) {
        if (context == null) {
            return;
        }
        // The caller supplies the time directly, and a value of 0 or below is dropped by setAlarm.
        setAlarm(context, "EXPIRED", 0, 1, getTargetScreen("EXPIRED"), targetTime);
    }

    public final void syncPushNotifications(Context context, StorageReference ref, StorageMetadata firebaseStorageMetadata) {
        if (context != null) {
            long time = getNotificationJsonTime(context);
            long serverTime = firebaseStorageMetadata.getUpdatedTimeMillis();
            String notificationDirectory = context.getFilesDir().getAbsolutePath() + "/notifications/";
            // The local copy lives under the files directory as notifications/<language id>, with
            // no extension.
            File notificationFile = new File(notificationDirectory, String.valueOf(AppUtils.getLanguageId(context)));

            new StringBuilder().append(time).append(" ").append(serverTime).append(" ").append(notificationFile.exists());

            // Downloads when the stored JSON time is older than the server's update time or the
            // file is missing; for example, stored 1000 and server 2000 downloads, while stored
            // 2000 does not.
            if (time < serverTime || !notificationFile.exists()) {

                AppUtils.createDirectory(notificationDirectory);
                ref.getFile(notificationFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        // The server time is saved only after a successful download, so after a
                        // failed download the stored time stays older and the next sync downloads
                        // again.
                        setNotificationJsonTime(context, serverTime);
                        scheduleAccountNotifications(context);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        if (exception.getMessage() != null) {
                            new StringBuilder().append(exception.getMessage());
                        }
                        // Scheduling goes ahead even when the download fails.
                        scheduleAccountNotifications(context);
                    }
                });

            } else {
                scheduleAccountNotifications(context);
            }
        }
    }

    public final void scheduleAccountNotifications(Context context) {

        if (context == null) {
            return;
        }

        boolean isFirstLaunch = AppPreferences.isFirstApplicationStartUp(context);

        // The last argument of computeScheduledTime is 1 on first launch and 2 afterwards;
        // rescheduleAlarm also passes 2.
        setAlarm(context, "SHARE", 0, 1, getTargetScreen("SHARE"), computeScheduledTime(context, "SHARE", 0, 1, isFirstLaunch ? 1 : 2));
        setAlarm(context, "TRIAL", 0, 1, getTargetScreen("TRIAL"), computeScheduledTime(context, "TRIAL", 0, 1, isFirstLaunch ? 1 : 2));

        scheduleReviewNotifications(context);
        scheduleDiscountNotifications(context);
        scheduleCourseNotifications(context);
        scheduleReminderStreak(context);
    }

    public void scheduleReviewNotifications(Context context) {

        if (context == null) {
            return;
        }

        int firstReviewId = 1;
        int secondReviewId = 2;

        // Each array is read at two positions: a non-zero first entry in either arms review id 1,
        // and a second entry of 10 or more arms review id 2; for example, counts {0, 12} arm only
        // id 2.
        int[] wordsArray = countDueItems(context, 2);
        int[] sentencesArray = countDueItems(context, 3);

        if ((wordsArray[0] != 0) || (sentencesArray[0] != 0)) {
            setAlarm(context, "REVIEW", 0, firstReviewId, getTargetScreen("REVIEW"), computeScheduledTime(context, "REVIEW", 0, firstReviewId, 1));
        }

        if ((wordsArray[1] >= 10) || (sentencesArray[1] >= 10)) {
            setAlarm(context, "REVIEW", 0, secondReviewId, getTargetScreen("REVIEW"), computeScheduledTime(context, "REVIEW", 0, secondReviewId, 1));
        }
    }

    public void scheduleSubscriptionNotifications(Context context) {

        if (context == null) {
            return;
        }

        String type = "SUBSCRIPTION";

        // Each of the two subscription ids is armed only when shouldShowProgressNotification
        // allows that index.
        if (shouldShowProgressNotification(context, 1)) {
            setAlarm(context, type, 0, 1, getTargetScreen(type), computeScheduledTime(context, type, 0, 1, 1));
        }

        if (shouldShowProgressNotification(context, 2)) {
            setAlarm(context, type, 0, 2, getTargetScreen(type), computeScheduledTime(context, type, 0, 2, 1));
        }
    }

    public void cancelAlarm(Context context, String type, int courseId, int id) {

        if (context == null) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager == null) {
            return;
        }

        Intent intent = new Intent(context, AlarmReceiver.class);
        // The intent must match setAlarm's in action and component for AlarmManager.cancel to find
        // the alarm; extras play no part in the match.
        intent.setAction(getTargetScreen(type));
        intent.putExtra("type", type);
        intent.putExtra("course", courseId);
        intent.putExtra("id", id);

        int notificationId = getNotificationId(type, id);
        // FLAG_CANCEL_CURRENT discards the existing PendingIntent and creates an equal new one,
        // which still matches the armed alarm when passed to cancel.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            setNotificationState(context, type, courseId, id, 0L);
        }
    }

    public void rescheduleAlarm(Context context, String type, int courseId, int id, String action) {
        // Discount alarms are rerun as the whole batch of 25 ids; other types are re-armed with 2
        // as the last argument of computeScheduledTime.
        if (type.equalsIgnoreCase("DISCOUNT")) {
            scheduleDiscountNotifications(context);
        } else {
            setAlarm(context, type, courseId, id, action, computeScheduledTime(context, type, courseId, id, 2));
        }
    }
}
