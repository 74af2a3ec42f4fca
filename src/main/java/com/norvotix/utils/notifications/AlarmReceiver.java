/*
 * Turns scheduled alarm broadcasts into user notifications, and re-arms alarms after the device
 * boots. onReceive first loads the current course's subscription status into subscriptionState and
 * derives canNotify from it. Both fields are read later, so that step must come before any other
 * work. For a typed alarm it logs receipt, and handleAlarm then checks the course and the allowed
 * hours, applies per-type gating from remote settings and local progress, and may reschedule. If
 * the alarm passes, buildNotificationTexts fills the title and message, and the notification is
 * posted with tap and close PendingIntents; the close intent is handled by ButtonsReceiver.
 */
package com.norvotix.utils.notifications;

import achievements.RemoteConfigReader;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;

import model3.Setting;

import com.norvotix.activities.SplashActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.PurchaseInfo;

import app.notifications.AlarmScheduler;
import app.notifications.NotificationBuilder;

import app.games.model.NotificationSettings;

import challenge.ChallengeManager;

import app.progress.StudyTimeTracker;
import app.progress.SubscriptionManager;

import text.HtmlUtils;

import logging.Logger;

import app.search.model.LessonInfo;

import app.resources.ResourceIds2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

/**
 * Holds state for one broadcast. Its fields are written in onReceive and read by handleAlarm and
 * buildNotificationTexts, so those methods assume onReceive already ran on the same instance.
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Subscription status of the current course, set in onReceive. It supplies the star count
     * checked for RATE_NOTIFICATION texts and the attempts and content key logged for EXPIRED.
     */
    public LessonInfo subscriptionState;
    /**
     * Cleared in onReceive when a cross-course purchase exists or the status does not qualify. It
     * gates the sales-related types EXPIRED, RATE_NOTIFICATION, TRIAL, COURSE and DISCOUNT.
     */
    public boolean canNotify = true;

    // Helpers

    public final int getElapsedDaysLevel(Context context) {
        // Sorts the whole days since first run into levels 1 to 5. COURSE messages append this
        // level to their JSON key.
        long firstUsageMillis = AppPreferences.getFirstRunAppTime(context);
        Calendar firstUsage = AppUtils.getCalendar();
        firstUsage.setTimeInMillis(firstUsageMillis);

        // Uses the device clock when it is judged valid and the synced time otherwise. The same
        // choice recurs wherever this class needs the current time.
        long nowMillis = AppUtils.isDeviceTimeValid(context)
                ? Calendar.getInstance().getTimeInMillis()
                : AppUtils.getSyncedTimeMillis();
        // Integer division drops partial days, so 3.9 days counts as 3 and gives level 2. A
        // first-run time later than now gives a negative count, which falls into level 1.
        int elapsedDays = (int) ((nowMillis - firstUsage.getTimeInMillis()) / AppUtils.DAY_MS);

        // Days 0 to 2 give 1, exactly 3 gives 2, 4 to 14 give 3, 15 to 30 give 4, and anything
        // over 30 gives 5.
        if (elapsedDays < 3) {
            return 1;
        } else if (elapsedDays == 3) {
            return 2;
        } else if (elapsedDays <= 14) {
            return 3;
        } else if (elapsedDays <= 30) {
            return 4;
        } else {
            return 5;
        }
    }

    /**
     * Returns {title, message}. A slot stays null when no text applies, and the whole array
     * becomes null when a sale percentage cannot be found for EXPIRED or DISCOUNT. handleAlarm
     * treats a null array, or a null or empty slot, as do-not-show.
     */
    public String[] buildNotificationTexts(Context context, String type, int id) {
        String[] texts = new String[2];

        switch (type) {
            case "RATE_NOTIFICATION": {
                // Text is produced only when the star count is not 12 and the purchase setting
                // exists. Otherwise both slots stay null and the notification is dropped.
                if (subscriptionState.getStarCount() != 12) {
                    Setting sett = SubscriptionManager.getInstance(context).getPurchaseByProductId("com.fel.all.subscription");
                    if (sett != null) {
                        texts[0] = formatText(context.getString(ResourceIds2.rateNotificationTitle));
                        texts[1] = formatText(context.getString(ResourceIds2.rateNotificationMessage));

                        // The percentage compares the yearly offer with its 50-off offer, and only
                        // the message placeholder receives it.
                        int yearPersent = AppUtils.getDiscountPercent(context, sett.getPurchaseInfo().getYearlyOffer(), sett.getPurchaseInfo().getYearly50offOffer());
                        texts[1] = AppUtils.replacePlaceholder(texts[1], yearPersent + "%");
                    }
                }
                break;
            }
            // These three types use fixed string resources with no placeholder filling.
            case "3_DAYS_EXPIRED":
                texts[0] = formatText(context.getString(ResourceIds2.threeDaysExpiredTitle));
                texts[1] = formatText(context.getString(ResourceIds2.threeDaysExpiredMessage));
                break;
            case "CHALLENGE":
                texts[0] = formatText(context.getString(ResourceIds2.challengeNotificationTitle));
                texts[1] = formatText(context.getString(ResourceIds2.challengeNotificationMessage));
                break;
            case "TRIAL_END_NOTIFICATION":
                texts[0] = formatText(context.getString(ResourceIds2.trialEndNotificationTitle));
                texts[1] = formatText(context.getString(ResourceIds2.trialEndNotificationMessage));
                break;
            // All other types read their texts from a JSON file named after the language id,
            // stored under files/notifications in app storage.
            default: {
                int language = AppUtils.getLanguageId(context);

                String file = context.getFilesDir().getAbsolutePath() + "/notifications/" + language;
                JSONObject fileJson = readJsonFile(new File(file));

                if (fileJson == null) {
                    Logger.getInstance().log("iorehveudsfdsiv", "jsonObject == null");
                } else {
                    try {
                        // Keys join type, id and part, so REVIEW with id 2 looks up REVIEW_2_TITLE
                        // and REVIEW_2_MESSAGE.
                        String title = type + "_" + id + "_" + "TITLE";
                        String message = type + "_" + id + "_" + "MESSAGE";

                        // COURSE keys differ. The title key also carries the language id, and the
                        // message key ignores id and ends in the elapsed-days level, for example
                        // COURSE_MESSAGE_3.
                        if (type.equalsIgnoreCase("COURSE")) {
                            title = type + "_" + language + "_" + id + "_" + "TITLE";
                            message = type + "_" + "MESSAGE" + "_" + getElapsedDaysLevel(context);
                        }
                        // optString yields an empty string rather than null for a missing key, so
                        // absent keys reach the substitutions below.
                        texts[0] = formatText(fileJson.optString(title));
                        texts[1] = formatText(fileJson.optString(message));
                    } catch (Exception ex) {
                        if (ex.getMessage() != null) {
                            ex.getMessage();
                            Logger.getInstance().log("iorehveudsfdsiv", ex.getMessage());
                        }
                    }
                }

                // Leaves the switch before substitutions when the file was missing or unreadable,
                // keeping the null slots.
                if (texts[0] == null || texts[1] == null) {
                    break;
                }

                // Used here only to read the holiday SKU that handleAlarm stored.
                AlarmScheduler scheduler = new AlarmScheduler();

                switch (type) {
                    case "EXPIRED": case "DISCOUNT": {
                        // EXPIRED uses a fixed SKU. DISCOUNT uses the SKU saved by the DISCOUNT
                        // gating in handleAlarm through setHolidaySku.
                        String skuItemProduct = type.equalsIgnoreCase("EXPIRED") ? "m12d30" : scheduler.getHolidaySku(context);
                        Setting productSetting = SubscriptionManager.getInstance(context).getPurchaseByProductId("com.fel.one.subscription");

                        // Without this product setting, the whole array becomes null and nothing
                        // is shown.
                        if (productSetting != null) {
                            // Lifetime SKUs have a fixed 30 or 50 percent, placed in both slots.
                            if (skuItemProduct.equalsIgnoreCase("com.fel.one.premium.lifetime.30off") || skuItemProduct.equalsIgnoreCase("com.fel.one.premium.lifetime.50off")) {
                                String discount = skuItemProduct.equalsIgnoreCase("com.fel.one.premium.lifetime.30off") ? "30" : "50";
                                texts[0] = AppUtils.replacePlaceholder(texts[0], discount + "%");
                                texts[1] = AppUtils.replacePlaceholder(texts[1], discount + "%");
                            } else {
                                PurchaseInfo.SubscriptionOffer lastOffer6m = productSetting.getPurchaseInfo().getSixMonthOffer();
                                PurchaseInfo.SubscriptionOffer lastOffer1Y = productSetting.getPurchaseInfo().getYearlyOffer();
                                PurchaseInfo.SubscriptionOffer currentOffer = SubscriptionManager.getInstance(context).getSkuDetails(skuItemProduct, false);

                                // For subscription SKUs, the sale compares the current offer with
                                // the plain offer of the same length: six-month when the base plan
                                // is p6m, yearly otherwise. If the offer is not available, the
                                // array becomes null.
                                if (AppPreferences.isPriceOfferAvailable(context, currentOffer)) {
                                    PurchaseInfo.SubscriptionOffer offerToCompare = currentOffer.getBasePlan().equalsIgnoreCase("p6m") ? lastOffer6m : lastOffer1Y;
                                    int sale = AppUtils.getDiscountPercent(context, offerToCompare, currentOffer);
                                    texts[0] = AppUtils.replacePlaceholder(texts[0], sale + "%");
                                    texts[1] = AppUtils.replacePlaceholder(texts[1], sale + "%");
                                } else {
                                    texts = null;
                                }
                            }
                        } else {
                            texts = null;
                        }
                        break;
                    }
                    case "REMINDERSTREAK": {
                        int[] streak = new StudyTimeTracker().getStreak(context, AppUtils.getCourseId(context));
                        // The message shows the second streak value plus one, so a stored 4
                        // appears as 5.
                        texts[1] = AppUtils.replacePlaceholder(texts[1], String.valueOf(streak[1] + 1));
                        break;
                    }
                    case "COMPLETEDAILY": {
                        int minutesGoal = new RemoteConfigReader().getDailyGoalTime(context, AppPreferences.getSettingValue(context, AppUtils.getCourseId(context), "go"));
                        // Converts goal minutes to milliseconds, so 15 minutes gives 900000.
                        long dailyGoalMillis = minutesGoal * 60000L;

                        long todayMillis = AppUtils.isDeviceTimeValid(context)
                                ? Calendar.getInstance().getTimeInMillis()
                                : AppUtils.getSyncedTimeMillis();

                        // Asks for the range from today to today. The second value of the first
                        // entry is today's study time. With no entry, the texts keep their
                        // placeholders.
                        ArrayList<long []> info = new StudyTimeTracker().getWeekDurations(context, todayMillis, todayMillis);
                        if (info.isEmpty()) {
                            break;
                        }

                        long todayTimeMillis = info.get(0)[1];
                        long remainingMillis = dailyGoalMillis - todayTimeMillis;
                        // Remaining whole minutes, truncated. For example, 900000 minus 870000
                        // gives 30000 ms and so 0, which the next step raises to 1 so the text
                        // never says 0 minutes.
                        int remainingTime = (int) (remainingMillis / 1000 / 60);
                        if (remainingTime == 0) {
                            remainingTime = 1;
                        }

                        texts[0] = AppUtils.replacePlaceholder(texts[0], String.valueOf(remainingTime));
                        texts[1] = AppUtils.replacePlaceholder(texts[1], String.valueOf(remainingTime));
                        break;
                    }
                    case "SUBSCRIPTION": {
                        int lessonsCount = AppUtils.getLessonsCount(context);
                        int finishCount = AppPreferences.getFinishedLessonsCount(context);
                        // Lessons not yet finished, for example 120 total and 45 finished gives
                        // 75, placed in both slots.
                        int allLessons = (lessonsCount - finishCount);

                        texts[0] = AppUtils.replacePlaceholder(texts[0], String.valueOf(allLessons));
                        texts[1] = AppUtils.replacePlaceholder(texts[1], String.valueOf(allLessons));
                        break;
                    }
                    case "COURSE": {
                        // The name of the current course fills the placeholder in both title and
                        // message.
                        String courseName = AppUtils.getCourseName(context, AppUtils.getCourseId(context));
                        texts[0] = AppUtils.replacePlaceholder(texts[0], courseName);
                        texts[1] = AppUtils.replacePlaceholder(texts[1], courseName);
                        break;
                    }
                    case "SHARE": {
                        // The referral reward string from remote config fills both slots as given.
                        String reward = new RemoteConfigReader().getReferrerReward(context);
                        texts[0] = AppUtils.replacePlaceholder(texts[0], reward);
                        texts[1] = AppUtils.replacePlaceholder(texts[1], reward);
                        break;
                    }
                }
                break;
            }
        }

        // HtmlUtils may leave "&amp;" in the output, so it is turned back into "&" here. The null
        // guard covers the null-array outcome above.
        if (texts != null && texts[0] != null && texts[1] != null) {
            texts[0] = texts[0].replace("&amp;", "&");
            texts[1] = texts[1].replace("&amp;", "&");
        }

        return texts;
    }

    /**
     * Picks the text variant. COMPLETEDAILY draws 1 to 4 at random. REMINDERSTREAK draws 1 to 6
     * while the second streak value is below 3, and 8 to 11 from 3 upward. Other types take the id
     * extra, and Bundle.getInt gives 0 when that extra is absent.
     */
    public final int getNotificationId(Context context, String type, Bundle bundle) {
        if (type.equalsIgnoreCase("COMPLETEDAILY")) {
            return new Random().nextInt(4) + 1;
        } else if (type.equalsIgnoreCase("REMINDERSTREAK")) {
            int[] lastStreak = new StudyTimeTracker().getStreak(context, AppUtils.getCourseId(context));

            if (lastStreak[1] < 3) {
                return new Random().nextInt(6) + 1;
            } else {
                return new Random().nextInt(4) + 8;
            }
        } else {
            return bundle.getInt("id");
        }
    }

    /**
     * Every resource and JSON text passes through HtmlUtils.fromHtml. Any leftover &amp; is
     * restored to & at the end of buildNotificationTexts.
     */
    public final String formatText(String html) {
        return HtmlUtils.fromHtml(html);
    }

    /**
     * Looks for a process named after this package at foreground importance. A null process list,
     * any exception, or an IllegalAccessError counts as not in the foreground. The result only
     * adds a foreground event to the logs.
     */
    public boolean isAppInForeground(Context context) {
        try {
            final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
                if (runningAppProcesses == null) return false;

                final String packageName = context.getPackageName();
                for (final ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                            appProcess.processName.equals(packageName)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        } catch (IllegalAccessError error) {
            return false;
        }
        return false;
    }

    /**
     * Reads the file into a UTF-8 string and parses it as one JSON object. Returns null when the
     * file does not exist or when reading or parsing throws.
     */
    public JSONObject readJsonFile(File file) {
        JSONObject jsonObject = null;
        if (file.exists()) {
            try {
                InputStream stream = new BufferedInputStream(new FileInputStream(file));
                int size = stream.available();
                byte[] buffer = new byte[size];
                stream.read(buffer);
                stream.close();
                jsonObject = new JSONObject(new String(buffer, StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
                e.getMessage();
                Logger.getInstance().log("roneoirinrer", e.getMessage());
            }
        }
        return jsonObject;
    }

    /**
     * Decides whether one alarm becomes a notification. It relies on subscriptionState and
     * canNotify having been set by onReceive.
     */
    public final void handleAlarm(Context context, String type, int course, int id, String action) {
        // Drops alarms meant for another course. Course 0 matches whatever course is current.
        if (course != 0 && AppUtils.getCourseId(context) != course) {
            return;
        }

        long timeNow = AppUtils.isDeviceTimeValid(context)
                ? Calendar.getInstance().getTimeInMillis()
                : AppUtils.getSyncedTimeMillis();

        AlarmScheduler scheduler = new AlarmScheduler();

        boolean canShow = true;
        // Extra passed to the opened screen. 11 and 12 mark the two kinds of REVIEW match below,
        // and -1 means no button action.
        int action_button = -1;
        // Outside the allowed hours nothing is shown, and the final else branch sets the alarm
        // again instead.
        boolean isTimeValid = scheduler.isWithinNotificationHours(context, type);
        if (isTimeValid) {
            // The internal id is both the id passed to notify and the id placed in both intents,
            // so the close button can cancel this exact notification.
            int internalId = scheduler.getNotificationId(type, id);

            new StringBuilder().append("periodIsAccepted! ").append(scheduler.isEnabled(context, type)).append(" ").append(internalId);

            // Remote flags switch individual types off. A type with no case here keeps canShow
            // true and goes straight to the enabled check.
            NotificationSettings remoteConfigSettings = new RemoteConfigReader().getNotificationSettings(context);
            switch (type) {
                case "REVIEW": {
                    if (remoteConfigSettings.reviewEnabled) {
                        int[] dueItems = scheduler.countDueItems(context, 2);
                        int[] dueItemsNext = scheduler.countDueItems(context, 3);
                        int count_lessons = dueItems[0];
                        int count_subLevels = dueItems[1];
                        // id 1 needs at least one due lesson and id 2 at least 10 due sub-levels.
                        // The first set of counts gives button 11 and the second set button 12.
                        // The alarm is rescheduled only when one of them matches, otherwise it is
                        // suppressed.
                        if ((id == 1 && count_lessons != 0) || (id == 2 && count_subLevels >= 10)) {
                            scheduler.rescheduleAlarm(context, type, course, id, action);
                            action_button = 11;
                        } else if ((id == 1 && dueItemsNext[0] != 0) || (id == 2 && dueItemsNext[1] >= 10)) {
                            scheduler.rescheduleAlarm(context, type, course, id, action);
                            action_button = 12;
                        } else {
                            canShow = false;
                        }
                    } else {
                        canShow = false;
                    }
                    break;
                }
                case "3_DAYS_EXPIRED": {
                    canShow = true;
                    action_button = -1;
                    // Records the current day as the day this notice fired.
                    AppPreferences.setThreeDaysExpiredDay(context, AppUtils.getCurrentDay());
                    break;
                }
                case "REMINDERSTREAK": {
                    if (remoteConfigSettings.reminderStreakEnabled) {
                        int[] lastStreak = new StudyTimeTracker().getStreak(context, AppUtils.getCourseId(context));
                        // Shown only when the second streak value is positive and the rs setting
                        // for the course equals 1.
                        canShow = lastStreak[1] > 0 && AppPreferences.getSettingValue(context, AppUtils.getCourseId(context), "rs") == 1;
                        action_button = -1;
                    } else {
                        canShow = false;
                    }
                    break;
                }
                case "COMPLETEDAILY": {
                    if (remoteConfigSettings.completeDailyEnabled) {
                        int remindSet = AppPreferences.getSettingValue(context, AppUtils.getCourseId(context), "rs");
                        canShow = remindSet == 1;
                        action_button = -1;

                        if (canShow) {
                            // Skip if today's goal is already reached
                            int minutesGoal = new RemoteConfigReader().getDailyGoalTime(context, AppPreferences.getSettingValue(context, AppUtils.getCourseId(context), "go"));
                            ArrayList<long []> info = new StudyTimeTracker().getWeekDurations(context, timeNow, timeNow);
                            if (!info.isEmpty()) {
                                long todayTimeMillis = info.get(0)[1];
                                // Seconds are dropped, so with a 15-minute goal, 15.9 minutes
                                // studied suppresses the notice while 14.9 leaves it shown.
                                int todayTimeMinus = (int) (todayTimeMillis / 1000 / 60);

                                if (todayTimeMinus >= minutesGoal) {
                                    canShow = false;
                                }
                            }
                        }
                    } else {
                        canShow = false;
                    }
                    break;
                }
                case "SUBSCRIPTION": {
                    if (remoteConfigSettings.subscriptionEnabled) {
                        // Shown, and the alarm rescheduled, only when the scheduler accepts this
                        // progress id.
                        canShow = scheduler.shouldShowProgressNotification(context, id);

                        if (canShow) {
                            scheduler.rescheduleAlarm(context, type, course, id, action);
                        }
                    } else {
                        canShow = false;
                    }
                    break;
                }
                case "DAILYREMINDER": {
                    if (remoteConfigSettings.dailyReminderEnabled) {
                        // The scheduler decides whether the daily reminder is due. The remote flag
                        // alone is not enough.
                        canShow = scheduler.isDailyReminderDue(context);
                        action_button = -1;
                    } else {
                        canShow = false;
                    }
                    break;
                }
                case "EXPIRED": {
                    // Depends only on canNotify, not on a remote flag. When shown, the alarm is
                    // set up again for its next run.
                    canShow = canNotify;
                    action_button = -1;

                    new StringBuilder().append("TYPE_EXPIRED: ").append(subscriptionState.getAttempts()).append(" ").append(subscriptionState.getContentKey());
                    Logger.getInstance().log("iorehveudsfdsiv", "TYPE_EXPIRED: " + subscriptionState.getAttempts() + " " + subscriptionState.getContentKey());

                    if (canShow) {
                        scheduler.rescheduleAlarm(context, type, course, id, action);
                    }
                    break;
                }
                case "CHALLENGE": {
                    // Shown only when challenges are on and the time left until reset is exactly
                    // zero.
                    canShow = AppUtils.isChallengeEnabled(context) && new ChallengeManager().getMillisUntilReset(context) == 0;
                    action_button = -1;
                    break;
                }
                case "RATE_NOTIFICATION": {
                    // The && order means the purchase lookup runs only when canNotify is true. It
                    // then needs an available 50-off yearly offer.
                    canShow = canNotify && AppPreferences.isPriceOfferAvailable(context, SubscriptionManager.getInstance(context).getPurchaseByProductId("com.fel.all.subscription").getPurchaseInfo().getYearly50offOffer());
                    break;
                }
                case "TRIAL": {
                    // Same pattern with the 7-day trial offer. The alarm is rescheduled only when
                    // it is shown.
                    canShow = canNotify && AppPreferences.isPriceOfferAvailable(context, SubscriptionManager.getInstance(context).getPurchaseByProductId("com.fel.all.subscription").getPurchaseInfo().getYearlyTrial7Offer());
                    if (canShow) {
                        scheduler.rescheduleAlarm(context, type, course, id, action);
                    }
                    break;
                }
                case "SHARE": {
                    canShow = remoteConfigSettings.shareEnabled;
                    action_button = -1;
                    break;
                }
                case "COURSE": {
                    canShow = remoteConfigSettings.courseEnabled;
                    if (canShow) {
                        canShow = canNotify;
                    }
                    action_button = -1;
                    break;
                }
                case "DISCOUNT": {
                    canShow = remoteConfigSettings.discountEnabled;
                    if (canShow) {
                        canShow = canNotify;

                        if (canShow) {
                            // Ids 22 and 23 store the 50-off SKU as the holiday SKU, which
                            // buildNotificationTexts reads back for the percentage.
                            if (id == 22 || id == 23) {
                                if (AppPreferences.isPriceOfferAvailable(context, SubscriptionManager.getInstance(context).getPurchaseByProductId("com.fel.one.subscription").getPurchaseInfo().getYearly50offOffer())) {
                                    scheduler.setHolidaySku(context, "m12d50");
                                } else {
                                    canShow = false;
                                }
                            } else {
                                // Other ids rotate through the remote discount SKU list, starting
                                // at a saved index.
                                int currentDiscount = scheduler.getDiscountIndex(context);

                                if (remoteConfigSettings.discountSkus == null) {
                                    // Builds the list on first use when remote config did not
                                    // supply one.
                                    remoteConfigSettings.discountSkus = remoteConfigSettings.createDiscountSkus();
                                }

                                // Search from the saved index, or from the start if it is out of range
                                int resultId = currentDiscount < remoteConfigSettings.discountSkus.length ? currentDiscount : 0;

                                boolean finded = false;
                                // Scans forward to the end of the list without wrapping, taking
                                // the first SKU whose offer is available. Lifetime SKUs are
                                // checked against the course lifetime status instead.
                                for (int i = resultId; i < remoteConfigSettings.discountSkus.length; i++) {
                                    if (remoteConfigSettings.discountSkus[i] != null) {
                                        if (AppUtils.isLifetimeSku(remoteConfigSettings.discountSkus[i])) {
                                            if (AppPreferences.isWordNodeAvailable(context, SubscriptionManager.getInstance(context).getCourseLifetimeStatus())) {
                                                finded = true;
                                                resultId = i;
                                                break;
                                            }
                                        } else {
                                            if (AppPreferences.isPriceOfferAvailable(context, SubscriptionManager.getInstance(context).getSkuDetails(remoteConfigSettings.discountSkus[i], true))) {
                                                finded = true;
                                                resultId = i;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (finded) {
                                    scheduler.setHolidaySku(context, remoteConfigSettings.discountSkus[resultId]);
                                } else {
                                    canShow = false;
                                }
                                // The saved index moves on from the starting index, not the one
                                // found, and wraps to 0. With 4 SKUs, 3 becomes 0 and 1 becomes 2.
                                resultId = currentDiscount + 1;
                                if (resultId >= remoteConfigSettings.discountSkus.length) {
                                    resultId = 0;
                                }
                                scheduler.setDiscountIndex(context, resultId);
                            }
                        } else {
                            // When canNotify is false, the rotation restarts at 0 for the next
                            // alarm.
                            scheduler.setDiscountIndex(context, 0);
                        }
                        action_button = -1;
                    } else {
                        canShow = false;
                    }
                    break;
                }
            }

            // The per-type enabled setting is checked last, after the gating above, which may
            // already have rescheduled the alarm.
            if (canShow && scheduler.isEnabled(context, type)) {
                // build text
                String[] texts = buildNotificationTexts(context, type, id);

                // A missing or empty title or message ends the method with nothing posted.
                if (texts == null || texts[0] == null || texts[1] == null || texts[0].isEmpty() || texts[1].isEmpty()) {
                    return;
                }

                Logger.getInstance().log("iorehveudsfdsiv", texts[0] + " | " + texts[1]);

                Intent startIntent = new Intent(context, SplashActivity.class);
                startIntent.setAction(action);
                // New-task and clear-task flags make a tap restart at the splash screen, which
                // gets extras saying which notification was opened.
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startIntent.putExtra("notificationID", internalId);
                startIntent.putExtra("type", type);
                startIntent.putExtra("id", id);
                startIntent.putExtra("action", action_button);
                startIntent.putExtra("isNotificationAction", true);
                // FLAG_IMMUTABLE fixes the extras. FLAG_CANCEL_CURRENT replaces any earlier
                // PendingIntent with request code 0 for a matching intent.
                PendingIntent clickPendingIntent = PendingIntent.getActivity(context, 0, startIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // The close action goes to ButtonsReceiver with type, id and internal id, so it
                // can log the event, reschedule and cancel.
                Intent closeIntent = new Intent(context, ButtonsReceiver.class);
                closeIntent.setAction("close_notification");
                closeIntent.putExtra("type", type);
                closeIntent.putExtra("id", id);
                closeIntent.putExtra("notificationID", internalId);
                PendingIntent closePendingIntent = PendingIntent.getBroadcast(context, 0, closeIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    String channelId = scheduler.getChannelForType(type);
                    // If the type's channel does not exist, API 33 and later create and use a
                    // default Alerts channel. Older versions keep the original channel id.
                    if (notificationManager.getNotificationChannel(channelId) == null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // Use default channel
                            channelId = "Alerts";
                            NotificationChannel defaultChannel = new NotificationChannel(channelId, context.getString(ResourceIds2.alertsChannelName), NotificationManager.IMPORTANCE_DEFAULT);
                            defaultChannel.setDescription(context.getString(ResourceIds2.alertsChannelDescription));
                            notificationManager.createNotificationChannel(defaultChannel);
                        }
                    }

                    NotificationCompat.Builder builder = new NotificationBuilder(context, channelId, texts[0], texts[1]);
                    // Auto-cancel removes the notification once it is tapped.
                    builder
                            .setPriority(scheduler.getPriorityLevel(type))
                            .setAutoCancel(true)
                            .setContentIntent(clickPendingIntent);

                    // Adds buttons by type: Open for DISCOUNT and RATE_NOTIFICATION, Close for
                    // reminder types, and dismiss plus Share for SHARE. Other types get no button.
                    switch (type) {
                        case "DISCOUNT": case "RATE_NOTIFICATION": {
                            // Open App action
                            builder.setContentIntent(clickPendingIntent);
                            builder.addAction(0, context.getResources().getString(ResourceIds2.notificationActionOpen), clickPendingIntent);
                            break;
                        }
                        case "COMPLETEDAILY": case "REVIEW": case "DAILYREMINDER": case "SUBSCRIPTION": {
                            // Close
                            builder.setContentIntent(clickPendingIntent);
                            builder.addAction(0, context.getResources().getString(ResourceIds2.notificationActionClose), closePendingIntent);
                            break;
                        }
                        case "SHARE": {
                            // Close or Share
                            builder.setContentIntent(clickPendingIntent);
                            builder.addAction(0, context.getResources().getString(ResourceIds2.notificationActionShareDismiss), closePendingIntent);
                            builder.addAction(0, context.getResources().getString(ResourceIds2.notificationActionShare), clickPendingIntent);
                            break;
                        }
                        default: {
                            // No action. Open App
                            builder.setContentIntent(clickPendingIntent);
                            break;
                        }
                    }

                    Logger.getInstance().log("iorehveudsfdsiv", "showNotification: " + type + " " + id);

                    try {
                        // If posting throws, the error is caught and nothing more is logged beyond
                        // the showNotification line above.
                        notificationManager.notify(internalId, builder.build());
                    } catch (Exception e) {
                        // unable show notification
                    }
                }
            }
        } else {
            // Outside allowed hours, the alarm is set again for a time computed with mode 2. The
            // close button in ButtonsReceiver uses mode 3.
            long notificationTime = scheduler.computeScheduledTime(context, type, course, id, 2);
            scheduler.setAlarm(context, type, course, id, action, notificationTime);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This must run before handleAlarm, which reads subscriptionState and canNotify.
        subscriptionState = SubscriptionManager.getInstance(context).getSubscriptionStatus(AppUtils.getCourseId(context));
        // canNotify holds only without a cross-course purchase, and only when attempts is -1 or 2,
        // or is 1 or 5 with an end time already before the synced time.
        canNotify = !SubscriptionManager.getInstance(context).hasCrossCoursePurchase() && ((subscriptionState.getAttempts() == -1 || subscriptionState.getAttempts() == 2) || ((subscriptionState.getAttempts() == 1 || subscriptionState.getAttempts() == 5) && (subscriptionState.getEndTime() < AppUtils.getSyncedTimeMillis())));

        if (intent.getAction() != null) {
            long nowMillis = AppUtils.isDeviceTimeValid(context)
                    ? Calendar.getInstance().getTimeInMillis()
                    : AppUtils.getSyncedTimeMillis();
            AlarmScheduler scheduler = new AlarmScheduler();
            // After a reboot, remote pushes and subscription notifications are set up again. The
            // expired alarm is restored only if its stored time is still ahead.
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                Logger.getInstance().log("iorehveudsfdsiv", "ACTION_BOOT_COMPLETED");
                // Set the alarm here.
                scheduler.scheduleRemotePush(context);

                scheduler.scheduleSubscriptionNotifications(context);
                long expiredtime = scheduler.getNotificationState(context, "EXPIRED", 0, 1);
                if (nowMillis < expiredtime) {
                    scheduler.scheduleExpiredAlarm(context, expiredtime);
                }
            } else {
                // Any other action needs a type extra. The action string is passed on and becomes
                // the action of the tap intent.
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String type = bundle.getString("type");
                    if (type != null) {
                        int course = bundle.getInt("course");
                        // COMPLETEDAILY and REMINDERSTREAK get a random id here, so logging, text
                        // lookup and intents all use the chosen variant.
                        int id = getNotificationId(context, type, bundle);
                        String action = intent.getAction();

                        new StringBuilder().append("alarm received ").append(new AlarmScheduler().describeNotification(type, id));
                        Logger.getInstance().log("iorehveudsfdsiv", "alarm received " + new AlarmScheduler().describeNotification(type, id));
                        scheduler.logNotificationEvent(context,"appnotification_receive", type + "_" + id, type.toLowerCase());

                        // Logs an extra event when the app is in the foreground. The alarm is
                        // handled either way.
                        if (isAppInForeground(context)) {
                            scheduler.logNotificationEvent(context, "appnotification_foreground", type + "_" + id, type.toLowerCase());
                        }

                        handleAlarm(context, type, course, id, action);
                    }
                }
            }
        }
    }
}
