/*
 * Decides whether and when local notifications fire, and keeps all of their bookkeeping in one
 * private SharedPreferences file. computeScheduledTime produces a fire time for a type.
 * setNotificationState stores that time under a per-type key, and isNotificationDue and
 * getNotificationState read the same key back. Lookup tables map each type to a channel, target
 * screen, priority and notification id, and createNotificationChannels registers the channels
 * those tables name. countDueItems and shouldShowProgressNotification read learning progress and
 * subscription data to gate review and progress messages. Several methods take the current time
 * from the device clock on tablet layouts and from AppUtils.getTrueTimeMillis() otherwise.
 */
package app.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.progress.ForgettingCurve;
import app.progress.LevelStateStore;
import app.progress.SubscriptionManager;

import app.resources.ResourceIds2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import app.database.LearningDatabase;
import app.database.UserDataDbHelper;

import app.games.model.Option;
import app.search.model.LessonInfo;

/**
 * Implementación unificada de la lógica de programación de notificaciones.
 */
public abstract class NotificationScheduler {

    /**
     * Name of the private SharedPreferences file that getPreferences opens. Every getter and
     * setter below reads or writes this one file, which is why getSavedTimesOnSameDay can see all
     * of their stored values at once.
     */
    public final String prefsName = "notifications_settings";

    // Preferences Keys
    public final String jsonTimeKeyPrefix = "notificationJsonTime_";
    /**
     * Prefix of the per-type schedule key. setNotificationState and getNotificationState append
     * the type, the value and, except for DAILYREMINDER, the course type, so the two methods must
     * keep the same key layout.
     */
    public final String stateKeyPrefix = "notification_state_";
    /**
     * A single key, not scoped by language or user, so one discount index is shared by every
     * course and profile.
     */
    public final String discountIndexKey = "discount_index";
    /**
     * A single unscoped key; getHolidaySku returns a fixed default string when it has never been
     * written.
     */
    public final String holidaySkuKey = "holiday_sku";

    // Daily Reminder Keys
    public final String dailyReminderKeyPrefix = "daily_remainder_";


    // Daily Goal (Streak) Keys
    public final String dailyGoalTimeKeyPrefix = "daily_goal_time_";

    // Generic Channel State

    public final String channelStateKeyPrefix = "channel_state_";

    // --- Public Wrapper Methods ---

    public boolean isEnabled(Context context, String typeNotification) {
         // Translates the notification type to its channel id first, so types on the same channel
         // share one on/off switch. For example, REMINDERSTREAK and COMPLETEDAILY both read the
         // StreakGoal switch, and unknown types read Alerts.
         return isChannelEnabled(context, getChannelForType(typeNotification));
    }



    public boolean isCategoryEnabled(Context context, String categoryId) {
        // Takes a channel id directly, unlike isEnabled, which takes a notification type.
        return isChannelEnabled(context, categoryId);
    }

    public boolean isWithinNotificationHours(Context context, String type) {
        // 3_DAYS_EXPIRED skips the quiet-hours check and passes at any hour.
        if (type.equalsIgnoreCase("3_DAYS_EXPIRED"))
            return true;

        // On tablet layouts the calendar keeps whatever AppUtils.getDefaultCalendar() set; on
        // other layouts it is moved to AppUtils.getTrueTimeMillis().
        Calendar calendar = AppUtils.getDefaultCalendar();
        if (!AppUtils.isTabletLayout(context)) {
            calendar.setTimeInMillis(AppUtils.getTrueTimeMillis());
        }

        new StringBuilder().append(calendar.get(Calendar.HOUR_OF_DAY)).append(" ");

        // The allowed hours are 7 through 21 inclusive: 07:00 and 21:59 pass, while 06:59 and
        // 22:00 fail.
        return !(calendar.get(Calendar.HOUR_OF_DAY) < 7 || calendar.get(Calendar.HOUR_OF_DAY) > 21);
    }

    // --- Shared Utilities ---

    /**
     * Counts due items for review.
     * returns int[] { criticalDueCount, totalDueCount }
     */
    public int[] countDueItems(Context context, int courseType) {

        // Slot 0 counts items whose last correct answer is at least five whole days old; slot 1
        // counts every item with a nonzero knowledge level. Both slots stay 0 when nothing
        // matches.
        int[] items = new int[2];

        String sqlQuery;
        String selectQuery;
        LearningDatabase db;

        long now;

        // An exception at any step ends the scan and returns the counts reached so far, so a
        // failing query yields zeros instead of propagating.
        try {
            // Tablet layouts use the device clock and other layouts use
            // AppUtils.getTrueTimeMillis(), the same split used by several other methods in this
            // class.
            if (AppUtils.isTabletLayout(context)) {
                now = Calendar.getInstance().getTimeInMillis();
            } else {
                now = AppUtils.getTrueTimeMillis();
            }

            int languageId = AppUtils.getStoredLanguageId(context);

            LevelStateStore levelStateStore = new LevelStateStore(context);
            // A comma-separated list of ids, spliced into the level filter of the second query
            // below.
            String levelIds = levelStateStore.getCompletedLevelIds(courseType);

            db = UserDataDbHelper.getUserInstance(context);


            // courseType 2 reads the word progress table and the Words table; any other value
            // reads the phrase tables.
            String progressTableName = courseType == 2 ? "progressWords" : "progressPhrases";

            // First pass: ids of items in the current language that have been started, have at
            // least one cycle and are not marked as known.
            sqlQuery = "Select p_WP_ID from " + progressTableName + " where " +
                    "languageID = " + languageId + " and " +
                    "activityState != 0 and " +
                    "activityCycle > 0 and " +
                    "isKnow != 1";

            // getLabel() of this result is the comma-joined id list, placed inside the IN clause
            // of the next query.
            Option startedItemIds = getIdsFromQuery(context, sqlQuery);

            String tableName = courseType == 2 ? "Words" : "Phrases";

            String keyColumn = courseType == 2 ? "WordID" : "PhraseID";

            // Second pass keeps only the started items whose presentations belong to groups of the
            // completed levels. It walks Presentations to GroupRelations to Groups and back to the
            // item key column.
            selectQuery = "Select " + keyColumn + " from " + tableName +
                    " where " + keyColumn + " in (Select " + keyColumn +
                    " from Presentations" +
                    " where PresentationID in (Select PresentationID" +
                    " from GroupRelations" +
                    " where PresentationID in (Select PresentationID" +
                    " from Presentations" +
                    " where " + keyColumn + " in (" + startedItemIds.getLabel() + "))" +
                    " and GroupID in (Select GroupID" +
                    " from Groups" +
                    " where LevelID in (" + levelIds + "))))";
            Option levelItemIds = AppUtils.queryWordIds(context, courseType, selectQuery);

            // Third pass fetches the last correct-answer time and the cycle for each filtered id;
            // these feed the forgetting curve.
            sqlQuery = "Select p_WP_ID, activityCorrectAnswerDate, activityCycle from " + progressTableName + " where languageID = " + languageId + " and p_WP_ID in (" + levelItemIds.getLabel() + ")";


            Cursor cursor = db.query(sqlQuery);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {

                        // Rows whose correct-answer date reads as 0 are skipped and count toward
                        // neither total.
                        if (cursor.getInt(1) != 0) {

                            long resultDate = cursor.getLong(1);
                            int cycle = cursor.getInt(2);

                            // Whole days since the last correct answer, truncated, so 6.9 days
                            // gives 6. The divisor 86,400,000 fits in an int.
                            int correctDays = (int) ((now - resultDate) / (1000 * 60 * 60 * 24));
                            // ForgettingCurve maps the cycle and the elapsed days to a knowledge
                            // level. A level of 0 leaves the item out of both counts.
                            int currentKnow = new ForgettingCurve().getKnowledgeLevel(cycle, correctDays);

                            if (currentKnow != 0) {


                                // Example: an item with a nonzero level answered 6 days ago adds 1
                                // to both slots; the same item answered 3 days ago adds 1 only to
                                // slot 1.
                                if (correctDays >= 5)
                                    items[0]++;

                                items[1]++;
                            }
                        }

                        cursor.moveToNext();
                    }
                }

                // The cursor is closed whether or not it returned rows.
                cursor.close();
            }


        } catch (Exception exception) {
        }
        return items;
    }

    public void setChannelEnabled(Context context, String categoryId, boolean isEnabled) {
        // Writes the per-user switch that isChannelEnabled reads. The key is channel_state_ plus
        // the current user db, an underscore and the channel id, so each user profile keeps its
        // own settings.
        SharedPreferences preferences = getPreferences(context);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            String user = AppPreferences.getCurrentUserDb(context);

            if (editor != null) {
                editor.putBoolean(channelStateKeyPrefix + user + "_" + categoryId, isEnabled);
                editor.apply();
            }
        }
    }

    /**
     * Records now as the daily goal time for the stored language; isDailyGoalDayChanged reads the
     * same language-scoped key.
     */
    public void saveDailyGoalTime(Context context) {
        long currentTime;
        SharedPreferences preferences;

        if (AppUtils.isTabletLayout(context)) {
            currentTime = Calendar.getInstance().getTimeInMillis();
        } else {
            currentTime = AppUtils.getTrueTimeMillis();
        }

        preferences = getPreferences(context);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putLong(dailyGoalTimeKeyPrefix + AppUtils.getStoredLanguageId(context), currentTime);
                editor.apply();
            }
        }
    }

    /**
     * Stores the id under daily_remainder_last_id. That key equals dailyReminderKeyPrefix plus
     * last_id, so setDailyReminderValue with the key last_id writes the same entry.
     */
    public void setDailyReminderLastId(Context context, int defaultTextId) {
        SharedPreferences preferences = getPreferences(context);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putInt("daily_remainder_last_id", defaultTextId);
                editor.apply();
            }
        }
    }

    /**
     * Generic int store under daily_remainder_ plus the key; getDailyReminderValue reads it back
     * with a default of 0. Keys used in this class include daily_state, expression,
     * expression_prefer and current_id_ followed by band and group.
     */
    public void setDailyReminderValue(Context context, String key, int value) {
        SharedPreferences preferences = getPreferences(context);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {

                editor.putInt(dailyReminderKeyPrefix + key, value);
                editor.apply();
            }
        }
    }

    public void setDiscountIndex(Context context, int discountIndex) {
        SharedPreferences preferences = getPreferences(context);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {

                editor.putInt(discountIndexKey, discountIndex);
                editor.apply();
            }
        }
    }

    public void setHolidaySku(Context context, String sku) {
        SharedPreferences preferences = getPreferences(context);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {

                editor.putString(holidaySkuKey, sku);
                editor.apply();
            }
        }
    }

    /**
     * Keyed by AppUtils.getLanguageId(), not getStoredLanguageId(). getNotificationJsonTime uses
     * the same call, so writer and reader stay paired.
     */
    public void setNotificationJsonTime(Context context, long timeNow) {
        SharedPreferences preferences = getPreferences(context);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {

                editor.putLong(jsonTimeKeyPrefix + AppUtils.getLanguageId(context), timeNow);
                editor.apply();
            }
        }
    }

    /**
     * Saves millis as the fire time for one notification slot. Example: REVIEW with value 0 and
     * course 2 writes notification_state_REVIEW_0_2. DAILYREMINDER with value 0 writes
     * notification_state_DAILYREMINDER_0 whatever course type is passed.
     */
    public void setNotificationState(Context context, String typeNotification, int value, int courseType, long millis) {
        SharedPreferences preferences = getPreferences(context);

        if (preferences != null) {
            if (typeNotification.equalsIgnoreCase("DAILYREMINDER")) {
                courseType = 0;
            }

            SharedPreferences.Editor editor = preferences.edit();
            String key = "";

            if (!typeNotification.equalsIgnoreCase("DAILYREMINDER")) {
                key = "_" + courseType;
            }

            if (editor != null) {

                // isNotificationDue writes a millis of 0 here to clear a slot once its time has
                // passed.
                editor.putLong(stateKeyPrefix + typeNotification + "_" + value + key, millis);
                editor.apply();
            }
        }
    }


    /**
     * Decides on a progress nudge from the ratio of flowers earned to
     * AppUtils.getStoredCourseIndex(). Both branches require a ratio of at least 70% and below
     * 100%. courseType 1 also requires no recorded attempts. Other types require attempts,
     * selected index 2 and an end time at most three days away.
     */
    public boolean shouldShowProgressNotification(Context context, int courseType) {
        long now;

        int courseClosestDate;


        if (AppUtils.isTabletLayout(context)) {
            now = Calendar.getInstance().getTimeInMillis();
        } else {
            now = AppUtils.getTrueTimeMillis();
        }

        int currentLanguage = AppUtils.getStoredLanguageId(context);

        LessonInfo lessonInfo = SubscriptionManager.getInstance(context).getSubscriptionStatus( currentLanguage);
        boolean firstTimeCompleteCourse = lessonInfo.getAttempts() != 0;
        boolean isFamily = (lessonInfo.getSelectedIndex() == 2) ? true : false;

        // Whole days until the subscription end, truncated toward zero. A past end time gives 0 or
        // a negative value, and either still satisfies the at-most-three test.
        courseClosestDate = (int) ((lessonInfo.getEndTime() - now) / (1000 * 60 * 60 * 24));


        int flowers = AppPreferences.getFlowers(context);

        int totalFlowers = AppUtils.getStoredCourseIndex(context);

        // Float division: if totalFlowers is 0, the ratio is Infinity or NaN, both fail the range
        // test, and false is returned. Example: 14 of 20 gives 0.7, which passes; 20 of 20 gives
        // 1.0, which fails.
        float r = (float) flowers / totalFlowers;

        if (courseType == 1) {
            return !firstTimeCompleteCourse && r >= 0.7F && r < 1.0F;
        } else {

            return firstTimeCompleteCourse && isFamily && r >= 0.7F && r < 1.0F && courseClosestDate <= 3;
        }
    }
    /**
     * Returns true only while a stored fire time lies in the future. Once now reaches the stored
     * time, the slot is reset to 0 and false is returned. A slot never set reads 0, so it is
     * rewritten as 0 and also gives false. Example: stored 10:00 and now 09:30 gives true; now
     * 10:05 clears the slot and gives false.
     */
    public boolean isNotificationDue(Context context, String typeNotification, int value, int courseType) {
        long now;
        boolean isNotificationCall = false;

        if (AppUtils.isTabletLayout(context)) {
            now = Calendar.getInstance().getTimeInMillis();
        } else {
            now = AppUtils.getTrueTimeMillis();
        }

        long time = getNotificationState(context, typeNotification, value, courseType);
        if (now >= time) {
            setNotificationState(context, typeNotification, value, courseType, 0);
        } else if (time > 0) {
            isNotificationCall = true;

        }

        return isNotificationCall;
    }


    /**
     * Creates only the StreakGoal channel, with high importance. This differs from the default
     * importance that getChannelImportance gives StreakGoal in createNotificationChannels.
     */
    public void createStreakGoalChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            NotificationChannel notificationChannel = new NotificationChannel("StreakGoal", context.getString(ResourceIds2.streakGoalChannelName), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Compares the local day start of the saved daily goal time for the stored language with
     * AppUtils.getDefaultTimestamp() and reports true on any difference. Without preferences, the
     * saved time is taken as 0.
     */
    public boolean isDailyGoalDayChanged(Context context) {
        long timeMillis;
        boolean isTimeChanged = false;

        SharedPreferences preferences = getPreferences(context);

        if (preferences != null)
            timeMillis = preferences.getLong(dailyGoalTimeKeyPrefix + AppUtils.getStoredLanguageId(context), 0);
        else
            timeMillis = 0;

        new StringBuilder().append(AppUtils.getLocalDayStartMillis(timeMillis)).append(" ").append(AppUtils.getDefaultTimestamp());

        if (AppUtils.getLocalDayStartMillis(timeMillis) != AppUtils.getDefaultTimestamp())
            isTimeChanged = true;

        return isTimeChanged;
    }

    /**
     * Compares the stored DAILYREMINDER fire time with the last app run. Example: a reminder
     * stored exactly 24 hours (86,400,000 ms) after the last run gives true, while 22 or 26 hours
     * gives false.
     */
    public boolean isDailyReminderDue(Context context) {
        long lastAppOpenedTime;
        long notificationTime;
        long difference;
        boolean expression = false;

        lastAppOpenedTime = AppPreferences.getLastRunAppTime(context);

        notificationTime = getNotificationState(context, "DAILYREMINDER", 0, 0);

        difference = notificationTime - lastAppOpenedTime;

        // Between 23 and 25 hours after the last app run
        if (difference > 82800000L && difference < 90000000L)
            expression = true;

        // A positive result is also recorded as daily_state = 1 in the daily reminder values, so
        // calling this method has a side effect.
        if (expression)
            setDailyReminderValue(context, "daily_state", 1);


        return expression;
    }

    /**
     * Logs an analytics event carrying the message id, the name, the current time and the language
     * id. The current time comes from the device clock on tablet layouts and from true time
     * otherwise.
     */
    public void logNotificationEvent(Context context, String event, String id, String name) {
        long now;
        FirebaseAnalytics fba;
        Bundle b;

        if (AppUtils.isTabletLayout(context)) {
            now = Calendar.getInstance().getTimeInMillis();
        } else {
            now = AppUtils.getTrueTimeMillis();
        }

        fba = FirebaseAnalytics.getInstance(context);
        b = new Bundle();

        b.putString("message_id", id);
        b.putString("message_name", name);
        b.putLong("message_device_time", now);
        b.putInt("message_language", AppUtils.getLanguageId(context));


        fba.logEvent(event, b);
    }

    /**
     * Maps a notification type to the action string for the screen to open; unlisted and unknown
     * types give nothing.
     */
    public String getTargetScreen(String type) {
        switch (type) {
            case "REVIEW":
                return "open_review";

            case "SUBSCRIPTION":
            case "TRIAL":
                return "open_store";

            case "RATE_NOTIFICATION":
                return "rate_offer";

            case "3_DAYS_EXPIRED":
                return "open_reverse_trial_offer";

            case "DAILYREMINDER":
            case "REMINDERSTREAK":
            case "COMPLETEDAILY":
            case "CHALLENGE":
            case "COURSE":
                return "open_dashboard";

            case "TRIAL_END_NOTIFICATION":
                return "open_tools";

            case "DISCOUNT":
                return "open_deep_discount";

            case "EXPIRED":
                return "open_deep_link";

            case "SHARE":
                return "open_share";


            default:
                return "nothing";
        }
    }

    /**
     * Common logic to compute scheduled time for broad notification types.
     */
    public long computeScheduledTime(Context context, String type, int courseType, int id, int typeState) {
        // Starts from now, then each type adjusts fields of this calendar. Seconds and
        // milliseconds taken from now remain unless a branch replaces the whole time. Several
        // branches return 0 instead of a time.
        Calendar calendar = AppUtils.getDefaultCalendar();
        if (!AppUtils.isTabletLayout(context)) {
            calendar.setTimeInMillis(AppUtils.getTrueTimeMillis());
        }

        switch (type) {
            case "REVIEW":
                // REVIEW state 3 keeps today's date and minute and sets the hour to 7, 8 or 9.
                // Other states go five days ahead, at 10:00 to 11:59 with a random minute.
                if (typeState == 3) {
                    calendar.set(Calendar.HOUR_OF_DAY, new Random().nextInt(3) + 7);
                } else {
                    calendar.add(Calendar.DAY_OF_MONTH, 5);
                    calendar.set(Calendar.HOUR_OF_DAY, new Random().nextInt(2) + 10);
                    calendar.set(Calendar.MINUTE, new Random().nextInt(60));
                }
                break;

            case "SUBSCRIPTION":
                switch (typeState) {
                    case 1:
                        // State 1 fires today at hour 11 unless the hour is already 12 or later,
                        // in which case it fires tomorrow at 11. At 11:40 it stays on today at
                        // hour 11.
                        if (calendar.get(Calendar.HOUR_OF_DAY) > 11) {
                            calendar.add(Calendar.DAY_OF_MONTH, 1);
                            new StringBuilder().append("next day ").append(AppUtils.formatDate(calendar.getTimeInMillis(), "HH:mm:ss, yyyy-MM-dd"));
                        }
                        calendar.set(Calendar.HOUR_OF_DAY, 11);
                        break;
                    case 2:
                        // State 2 fires ten days ahead at hour 11. State 3 keeps today and sets an
                        // hour from 7 to 9.
                        calendar.add(Calendar.DAY_OF_MONTH, 10);
                        calendar.set(Calendar.HOUR_OF_DAY, 11);
                        break;
                    case 3:
                        calendar.set(Calendar.HOUR_OF_DAY, new Random().nextInt(3) + 7);
                        new StringBuilder().append("current is canceled ").append(AppUtils.formatDate(calendar.getTimeInMillis(), "HH:mm:ss, yyyy-MM-dd"));
                        break;
                }
                // Adds 0 to 59 minutes to the minute carried over from now, rather than setting
                // it, so the result can roll into the next hour. Example: hour 11, minute 50, plus
                // 30 gives 12:20.
                calendar.add(Calendar.MINUTE, new Random().nextInt(60));
                break;

            case "COURSE":
                // Each listed course type picks a fixed month and day: one for id 1 and another
                // for any other id. The year stays the current one, and an unlisted course type
                // keeps today's date.
                switch (courseType) {
                    case 3:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.DECEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 2);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.DECEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 18);
                        }
                        break;
                    case 55:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.JUNE);
                            calendar.set(Calendar.DAY_OF_MONTH, 6);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.DECEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 10);
                        }
                        break;
                    case 6:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.MARCH);
                            calendar.set(Calendar.DAY_OF_MONTH, 26);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 15);
                        }
                        break;
                    case 37:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.OCTOBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.OCTOBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 9);
                        }
                        break;
                    case 4:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.MAY);
                            calendar.set(Calendar.DAY_OF_MONTH, 28);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                        }
                        break;
                    case 32:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.AUGUST);
                            calendar.set(Calendar.DAY_OF_MONTH, 17);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.JUNE);
                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                        }
                        break;
                    case 53:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.APRIL);
                            calendar.set(Calendar.DAY_OF_MONTH, 23);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.AUGUST);
                            calendar.set(Calendar.DAY_OF_MONTH, 26);
                        }
                        break;
                    case 62:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.APRIL);
                            calendar.set(Calendar.DAY_OF_MONTH, 30);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 2);
                        }
                        break;
                    case 65:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
                            calendar.set(Calendar.DAY_OF_MONTH, 21);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 7);
                        }
                        break;
                    case 16:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.APRIL);
                            calendar.set(Calendar.DAY_OF_MONTH, 23);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.JUNE);
                            calendar.set(Calendar.DAY_OF_MONTH, 4);
                        }
                        break;
                    case 15:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.APRIL);
                            calendar.set(Calendar.DAY_OF_MONTH, 27);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.JULY);
                            calendar.set(Calendar.DAY_OF_MONTH, 15);
                        }
                        break;
                    case 14:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.APRIL);
                            calendar.set(Calendar.DAY_OF_MONTH, 2);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.JUNE);
                            calendar.set(Calendar.DAY_OF_MONTH, 5);
                        }
                        break;
                    case 13:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.OCTOBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 28);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 28);
                        }
                        break;
                    case 12:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.AUGUST);
                            calendar.set(Calendar.DAY_OF_MONTH, 5);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.OCTOBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 8);
                        }
                        break;
                    case 11:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.APRIL);
                            calendar.set(Calendar.DAY_OF_MONTH, 20);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.OCTOBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                        }
                        break;
                    case 10:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.APRIL);
                            calendar.set(Calendar.DAY_OF_MONTH, 20);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.OCTOBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                        }
                        break;
                    case 9:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.APRIL);
                            calendar.set(Calendar.DAY_OF_MONTH, 23);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 11);
                        }
                        break;
                    case 8:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.MARCH);
                            calendar.set(Calendar.DAY_OF_MONTH, 3);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 22);
                        }
                        break;
                    case 30:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.MARCH);
                            calendar.set(Calendar.DAY_OF_MONTH, 15);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.NOVEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 13);
                        }
                        break;
                    case 29:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.AUGUST);
                            calendar.set(Calendar.DAY_OF_MONTH, 15);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 14);
                        }
                        break;
                    case 28:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.JANUARY);
                            calendar.set(Calendar.DAY_OF_MONTH, 19);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.APRIL);
                            calendar.set(Calendar.DAY_OF_MONTH, 29);
                        }
                        break;
                    case 51:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.JULY);
                            calendar.set(Calendar.DAY_OF_MONTH, 5);
                        }
                        break;
                    case 19:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.JUNE);
                            calendar.set(Calendar.DAY_OF_MONTH, 12);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.NOVEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 30);
                        }
                        break;
                    case 20:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.DECEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 6);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.APRIL);
                            calendar.set(Calendar.DAY_OF_MONTH, 9);
                        }
                        break;
                    case 21:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.MARCH);
                            calendar.set(Calendar.DAY_OF_MONTH, 20);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.JULY);
                            calendar.set(Calendar.DAY_OF_MONTH, 14);
                        }
                        break;
                    case 44:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
                            calendar.set(Calendar.DAY_OF_MONTH, 6);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.MAY);
                            calendar.set(Calendar.DAY_OF_MONTH, 17);
                        }
                        break;
                    case 45:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.MAY);
                            calendar.set(Calendar.DAY_OF_MONTH, 18);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 30);
                        }
                        break;
                    case 46:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.NOVEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 11);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
                            calendar.set(Calendar.DAY_OF_MONTH, 20);
                        }
                        break;
                    case 47:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.MAY);
                            calendar.set(Calendar.DAY_OF_MONTH, 5);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.OCTOBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 5);
                        }
                        break;
                    case 48:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.AUGUST);
                            calendar.set(Calendar.DAY_OF_MONTH, 31);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.MARCH);
                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                        }
                        break;
                    case 49:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.JUNE);
                            calendar.set(Calendar.DAY_OF_MONTH, 6);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
                            calendar.set(Calendar.DAY_OF_MONTH, 24);
                        }
                        break;
                    case 58:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.DECEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 10);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.JULY);
                            calendar.set(Calendar.DAY_OF_MONTH, 29);
                        }
                        break;
                    case 60:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.AUGUST);
                            calendar.set(Calendar.DAY_OF_MONTH, 24);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.NOVEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 9);
                        }
                        break;
                    case 59:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 26);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.APRIL);
                            calendar.set(Calendar.DAY_OF_MONTH, 23);
                        }
                        break;
                    case 24:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 14);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.MARCH);
                            calendar.set(Calendar.DAY_OF_MONTH, 14);
                        }
                        break;
                    case 25:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
                            calendar.set(Calendar.DAY_OF_MONTH, 9);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.MARCH);
                            calendar.set(Calendar.DAY_OF_MONTH, 25);
                        }
                        break;
                    case 34:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.JUNE);
                            calendar.set(Calendar.DAY_OF_MONTH, 2);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
                            calendar.set(Calendar.DAY_OF_MONTH, 9);
                        }
                        break;
                    case 35:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.JUNE);
                            calendar.set(Calendar.DAY_OF_MONTH, 18);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
                            calendar.set(Calendar.DAY_OF_MONTH, 11);
                        }
                        break;
                    case 80:
                        if (id == 1) {
                            calendar.set(Calendar.MONTH, Calendar.JULY);
                            calendar.set(Calendar.DAY_OF_MONTH, 4);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.NOVEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 26);
                        }
                        break;
                }

                // Use the hour and minute of the last app run, within allowed hours
                Calendar lastRunCal = AppUtils.getDefaultCalendar();
                lastRunCal.setTimeInMillis(AppPreferences.getLastRunAppTime(context));
                int hour = lastRunCal.get(Calendar.HOUR_OF_DAY);
                // Uses the hour of the last app run if it is 7 through 20, otherwise 7, and copies
                // the minute from the last run. Example: a last run at 22:15 gives 07:15 on the
                // chosen date.
                calendar.set(Calendar.HOUR_OF_DAY, (hour >= 7 && hour < 21) ? hour : 7);
                calendar.set(Calendar.MINUTE, lastRunCal.get(Calendar.MINUTE));

                // If the chosen moment is before the true time, the calendar is set to the epoch
                // and 0 is returned.
                if (calendar.getTimeInMillis() < AppUtils.getTrueTimeMillis()) {
                    calendar.setTimeInMillis(0);
                }
                break;

            case "COMPLETEDAILY":
                // State 1 fires twenty minutes from now. State 3 fires two hours from now, with
                // the hour lowered to 21 when it passes 21, so 20:30 becomes 21:30. Past midnight
                // the hour is 0 or 1, below the cap, so 23:00 gives 01:00 the next day. Other
                // states keep now.
                if (typeState == 1) {
                    calendar.add(Calendar.MINUTE, 20);
                } else if (typeState == 3) {
                    calendar.add(Calendar.HOUR_OF_DAY, 2);
                    if (calendar.get(Calendar.HOUR_OF_DAY) > 21) {
                        calendar.set(Calendar.HOUR_OF_DAY, 21);
                    }
                }
                calendar.set(Calendar.SECOND, 0);
                break;

            case "CHALLENGE":
                // The current minute is kept and applied to tomorrow's time further down.
                int min = calendar.get(Calendar.MINUTE);
                // Tomorrow is AppUtils.getTodayUtcMillis() plus 24 hours. temp holds that moment
                // in the default calendar, and its hour bounds the candidate hours.
                long tomorrow = AppUtils.getTodayUtcMillis() + 24 * 60 * 60 * 1000;

                Calendar temp = AppUtils.getDefaultCalendar();
                temp.setTimeInMillis(tomorrow);

                List<Integer> availableValues = new ArrayList<>();
                int max;
                // If temp's hour is outside 9 to 21, the ceiling is 19; otherwise the ceiling is
                // that hour.
                if (temp.get(Calendar.HOUR_OF_DAY) < 9 || temp.get(Calendar.HOUR_OF_DAY) > 21) {
                    max = 19;
                } else {
                    max = temp.get(Calendar.HOUR_OF_DAY);
                }

                new StringBuilder().append("TYPE_CHALLENGE: ").append(temp.get(Calendar.HOUR_OF_DAY)).append(" ").append(max);
                // Collects hours from the ceiling down to 9, skipping anything above 19, so the
                // list is descending. Ceilings of 19 and 21 both give 19 down to 9; a ceiling of
                // 12 gives 12 down to 9.
                for (int i = max; i >= 1; i--) {
                    if (i < 9 || i > 19) continue;

                    availableValues.add(i);

                }

                // Removes each hour already used by a saved 13-digit time from today, so the new
                // challenge avoids hours taken by other stored times.
                ArrayList<Long> notificationTimes = getSavedTimesOnSameDay(context, AppUtils.getTrueTimeMillis());
                Collections.sort(notificationTimes);

                Calendar notificationCalender = AppUtils.getDefaultCalendar();

                for (int i = 0; i < notificationTimes.size(); i++) {
                    notificationCalender.setTimeInMillis(notificationTimes.get(i));
                    int h = notificationCalender.get(Calendar.HOUR_OF_DAY);
                    if (availableValues.contains(h)) {
                        availableValues.remove(Integer.valueOf(h));
                    }
                }

                calendar.setTimeInMillis(tomorrow);
                calendar.set(Calendar.MINUTE, min);

                // Takes the latest free hour. If every candidate is taken, the hour becomes temp's
                // hour minus 2 when temp's hour is 9 to 21, and 21 otherwise. Example: temp hour 0
                // with 19 already used gives 18.
                if (!availableValues.isEmpty()) {
                    calendar.set(Calendar.HOUR_OF_DAY, availableValues.get(0));
                } else {
                    if (temp.get(Calendar.HOUR_OF_DAY) >= 9 && temp.get(Calendar.HOUR_OF_DAY) <= 21) {
                        calendar.set(Calendar.HOUR_OF_DAY, temp.get(Calendar.HOUR_OF_DAY) - 2);
                    } else {
                        calendar.set(Calendar.HOUR_OF_DAY, 21);
                    }
                }
                new StringBuilder().append("calendar: ").append(calendar.getTimeInMillis());
                break;

            case "DAILYREMINDER":
                Calendar lastRunCalendar = AppUtils.getDefaultCalendar();
                lastRunCalendar.setTimeInMillis(AppPreferences.getLastRunAppTime(context));
                // Hour and minute come from now and the day advances by one, so the result is the
                // same clock time tomorrow.
                int hourR = calendar.get(Calendar.HOUR_OF_DAY);
                int minuteR = calendar.get(Calendar.MINUTE);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, hourR);
                calendar.set(Calendar.MINUTE, minuteR);
                break;

            case "REMINDERSTREAK":
                // Settings times for the stored language: index 0 is the hour and index 1 the
                // minute. If that time today has already passed, the same time tomorrow is used.
                int[] settings = AppPreferences.getSettingsTimes(context, AppUtils.getStoredLanguageId(context));
                calendar.set(Calendar.HOUR_OF_DAY, settings[0]);
                calendar.set(Calendar.MINUTE, settings[1]);
                calendar.add(Calendar.SECOND, 0);

                if (calendar.getTimeInMillis() < AppUtils.getTrueTimeMillis()) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                break;

            case "EXPIRED":
                // State 3 keeps today and sets an hour from 7 to 9; other states fire exactly ten
                // days after the true time.
                if (typeState == 3) {
                    calendar.set(Calendar.HOUR_OF_DAY, new Random().nextInt(3) + 7);
                } else {
                    calendar.setTimeInMillis(AppUtils.getTrueTimeMillis() + (1000L * 60 * 60 * 24 * 10));
                }
                break;

            case "DISCOUNT":
                // Ids 1 to 25 pick a date in the current year, and ids 22 and 23 derive theirs
                // from weekdays. Unknown ids keep today's date.
                switch (id) {
                    case 1:
                        calendar.set(Calendar.MONTH, Calendar.JANUARY);
                        calendar.set(Calendar.DAY_OF_MONTH, 11);
                        break;
                    case 2:
                        calendar.set(Calendar.MONTH, Calendar.JANUARY);
                        calendar.set(Calendar.DAY_OF_MONTH, 24);
                        break;
                    case 3:
                        calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
                        calendar.set(Calendar.DAY_OF_MONTH, 14);
                        break;
                    case 4:
                        calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
                        calendar.set(Calendar.DAY_OF_MONTH, 21);
                        break;
                    case 5:
                        calendar.set(Calendar.MONTH, Calendar.MARCH);
                        calendar.set(Calendar.DAY_OF_MONTH, 8);
                        break;
                    case 6:
                        calendar.set(Calendar.MONTH, Calendar.MARCH);
                        calendar.set(Calendar.DAY_OF_MONTH, 20);
                        break;
                    case 7:
                        calendar.set(Calendar.MONTH, Calendar.APRIL);
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        break;
                    case 8:
                        calendar.set(Calendar.MONTH, Calendar.APRIL);
                        calendar.set(Calendar.DAY_OF_MONTH, 15);
                        break;
                    case 9:
                        calendar.set(Calendar.MONTH, Calendar.MAY);
                        calendar.set(Calendar.DAY_OF_MONTH, 15);
                        break;
                    case 10:
                        calendar.set(Calendar.MONTH, Calendar.MAY);
                        calendar.set(Calendar.DAY_OF_MONTH, 20);
                        break;
                    case 11:
                        calendar.set(Calendar.MONTH, Calendar.JUNE);
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        break;
                    case 12:
                        calendar.set(Calendar.MONTH, Calendar.JUNE);
                        calendar.set(Calendar.DAY_OF_MONTH, 20);
                        break;
                    case 13:
                        calendar.set(Calendar.MONTH, Calendar.JULY);
                        calendar.set(Calendar.DAY_OF_MONTH, 17);
                        break;
                    case 14:
                        calendar.set(Calendar.MONTH, Calendar.JULY);
                        calendar.set(Calendar.DAY_OF_MONTH, 11);
                        break;
                    case 15:
                        calendar.set(Calendar.MONTH, Calendar.AUGUST);
                        calendar.set(Calendar.DAY_OF_MONTH, 4);
                        break;
                    case 16:
                        calendar.set(Calendar.MONTH, Calendar.AUGUST);
                        calendar.set(Calendar.DAY_OF_MONTH, 12);
                        break;
                    case 17:
                        calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        break;
                    case 18:
                        calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
                        calendar.set(Calendar.DAY_OF_MONTH, 29);
                        break;
                    case 19:
                        calendar.set(Calendar.MONTH, Calendar.OCTOBER);
                        calendar.set(Calendar.DAY_OF_MONTH, 5);
                        break;
                    case 20:
                        calendar.set(Calendar.MONTH, Calendar.OCTOBER);
                        calendar.set(Calendar.DAY_OF_MONTH, 29);
                        break;
                    case 21:
                        calendar.set(Calendar.MONTH, Calendar.NOVEMBER);
                        calendar.set(Calendar.DAY_OF_MONTH, 16);
                        break;
                    case 22:
                        // Last Friday of November
                        Calendar c22 = AppUtils.getDefaultCalendar();
                        c22.set(Calendar.DAY_OF_MONTH, 1);
                        c22.set(Calendar.MONTH, Calendar.NOVEMBER);
                        // Jumps to the last day of November, then steps back to the Friday on or
                        // before it. Calendar.SUNDAY is 1 and FRIDAY is 6, so a Sunday 30th gives
                        // 30 − 1 − 1 = 28 and a Saturday 30th gives 30 + 6 − 7 = 29.
                        c22.set(Calendar.DAY_OF_MONTH, c22.getActualMaximum(Calendar.DAY_OF_MONTH));
                        int dayOfWeek = c22.get(Calendar.DAY_OF_WEEK);

                        if (dayOfWeek < Calendar.FRIDAY) {
                            c22.set(Calendar.DAY_OF_MONTH, c22.get(Calendar.DAY_OF_MONTH) - 1 - dayOfWeek);
                        } else {
                            c22.set(Calendar.DAY_OF_MONTH, c22.get(Calendar.DAY_OF_MONTH) + 6 - dayOfWeek);
                        }
                        calendar.setTimeInMillis(c22.getTimeInMillis());
                        break;
                    case 23:
                        // First Monday of December
                        Calendar c23 = AppUtils.getDefaultCalendar();
                        // Setting the weekday, the first week-in-month and December lets Calendar
                        // resolve the first Monday of December. Only its day of month is copied.
                        c23.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                        c23.set(Calendar.DAY_OF_WEEK_IN_MONTH, 1);
                        c23.set(Calendar.MONTH, Calendar.DECEMBER);
                        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
                        calendar.set(Calendar.DAY_OF_MONTH, c23.get(Calendar.DAY_OF_MONTH));
                        break;
                    case 24:
                        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
                        calendar.set(Calendar.DAY_OF_MONTH, 25);
                        break;
                    case 25:
                        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
                        calendar.set(Calendar.DAY_OF_MONTH, 31);
                        break;
                }

                // Use the hour and minute of the last app run, within allowed hours
                Calendar discountRunCal = AppUtils.getDefaultCalendar();
                discountRunCal.setTimeInMillis(AppPreferences.getLastRunAppTime(context));
                int h = discountRunCal.get(Calendar.HOUR_OF_DAY);
                // Uses the hour of the last run if it is 7 through 21, otherwise 9, and the minute
                // of the last run. As with COURSE, a moment before the true time becomes 0.
                calendar.set(Calendar.HOUR_OF_DAY, (h >= 7 && h <= 21) ? h : 9);
                calendar.set(Calendar.MINUTE, discountRunCal.get(Calendar.MINUTE));

                if (calendar.getTimeInMillis() < AppUtils.getTrueTimeMillis()) {
                    calendar.setTimeInMillis(0);
                }
                break;

            case "TRIAL":
                // State 1 goes five days ahead and state 2 thirty. The hour set in state 3 is
                // replaced on the next lines, so every state lands at hour 12 with a random
                // minute.
                switch (typeState) {
                    case 1:
                        calendar.add(Calendar.DAY_OF_MONTH, 5);
                        break;
                    case 2:
                        calendar.add(Calendar.DAY_OF_MONTH, 30);
                        break;
                    case 3:
                        calendar.set(Calendar.HOUR_OF_DAY, new Random().nextInt(3) + 7);
                        break;
                }
                calendar.set(Calendar.HOUR_OF_DAY, 12);
                calendar.set(Calendar.MINUTE, new Random().nextInt(60));
                break;

            case "TRIAL_END_NOTIFICATION":
                // State 1 fires five days ahead at hour 10 to 12 with a random minute; any other
                // state gives 0.
                if (typeState == 1) {
                    calendar.add(Calendar.DAY_OF_MONTH, 5);
                    calendar.set(Calendar.HOUR_OF_DAY, new Random().nextInt(3) + 10);
                    calendar.set(Calendar.MINUTE, new Random().nextInt(60));
                } else {
                    calendar.setTimeInMillis(0);
                }
                break;

            case "3_DAYS_EXPIRED":
                // Fires at the subscription end time for the stored language when typeState is 1
                // and the end time is positive; otherwise gives 0.
                long endTime = SubscriptionManager.getInstance(context).getSubscriptionStatus( AppUtils.getStoredLanguageId(context)).getEndTime();
                if (typeState == 1 && endTime > 0) {
                    calendar.setTimeInMillis(endTime);
                } else {
                    calendar.setTimeInMillis(0);
                }
                break;

            case "SHARE":
                // Uses the same day offsets as TRIAL, but the hour is then set to 20 in every
                // state.
                switch (typeState) {
                    case 1:
                        calendar.add(Calendar.DAY_OF_MONTH, 5);
                        break;
                    case 2:
                        calendar.add(Calendar.DAY_OF_MONTH, 30);
                        break;
                    case 3:
                        calendar.set(Calendar.HOUR_OF_DAY, new Random().nextInt(3) + 7);
                        break;
                }
                calendar.set(Calendar.HOUR_OF_DAY, 20);
                calendar.set(Calendar.MINUTE, new Random().nextInt(60));
                break;

            case "RATE_NOTIFICATION":
                // Exactly 24 hours after the true time.
                calendar.setTimeInMillis(AppUtils.getTrueTimeMillis() + (1000L * 60 * 60 * 24));
                break;

            default:
                // Next day at 10:00
                AppUtils.getDefaultCalendar().setTimeInMillis(AppPreferences.getLastRunAppTime(context));
                // Unlisted types fire tomorrow at 10:00, with seconds carried over from now.
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 10);
                calendar.set(Calendar.MINUTE, 0);
                break;
        }

        return calendar.getTimeInMillis();
    }

    /**
     * Scans every value in the preferences file, keeps those whose text is 13 digits, and treats
     * them as epoch milliseconds. Only values on the same day number as currentTimeMillis, per
     * AppUtils.toDayNumber, are returned. This includes notification states and the daily goal
     * time written by saveDailyGoalTime.
     */
    public ArrayList getSavedTimesOnSameDay(Context context, long currentTimeMillis) {
        ArrayList<Long> todayNotificationTimes = new ArrayList<>();

        SharedPreferences preferences = getPreferences(context);

        if (preferences != null) {
            Map<String, ?> allEntries = preferences.getAll();

            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {

                // A value of any other length, such as a small int or a 12-digit number, is
                // ignored.
                if (entry.getValue().toString().length() == 13 && entry.getValue().toString().matches("\\d+(?:\\.\\d+)?")) {
                    if (AppUtils.toDayNumber(currentTimeMillis) == AppUtils.toDayNumber(Long.parseLong(entry.getValue().toString()))) {

                        todayNotificationTimes.add(Long.parseLong(entry.getValue().toString()));
                    }
                }
            }
        }

        return todayNotificationTimes;
    }
    /**
     * Whole days since the first run, grouped into bands: 0 to 7 days gives 1, 8 to 23 gives 2,
     * and 24 or more gives 3. A negative count, from a clock earlier than the first run, also
     * gives 1.
     */
    public int getDaysSinceInstall(Context context) {
        long now;
        if (AppUtils.isTabletLayout(context)) {
            now = Calendar.getInstance().getTimeInMillis();
        } else {
            now = AppUtils.getTrueTimeMillis();
        }

        long firstRunTime = AppPreferences.getFirstRunAppTime(context);
        int day = (int) ((now - firstRunTime) / (1000 * 60 * 60 * 24));

        if (day <= 7) day = 1;
        else if (day <= 23) day = 2;
        else day = 3;
        return day;
    }





    /**
     * Reads the per-user switch written by setChannelEnabled, defaulting to true when never set.
     * If preferences cannot be opened, it returns false.
     */
    public boolean isChannelEnabled(Context context, String categoryId) {

        SharedPreferences preferences = getPreferences(context);
        String user = AppPreferences.getCurrentUserDb(context);
        boolean isEnabled = false;

        if (preferences != null) {
            isEnabled = preferences.getBoolean(channelStateKeyPrefix + user + "_" + categoryId, true);
        }

        return isEnabled;

    }
    /**
     * Picks the next daily reminder message index from the install-age band (1 to 3) and a group
     * of 1 or 2. The group comes from expression_prefer, or, when that is 0, from expression: 0 or
     * 2 gives 1 and anything else gives 2. The stored index is not updated here.
     */
    public int getNextExpressionIndex(Context context) {
        int day = getDaysSinceInstall(context);
        int gender = getDailyReminderValue(context, "expression_prefer");
        int initialGender = getDailyReminderValue(context, "expression");

        if (gender == 0) {
            if (initialGender == 0 || initialGender == 2) gender = 1;
            else gender = 2;
        }

        // Each band and group owns three indexes: band 1 uses 1–3 and 4–6, band 2 uses 7–9 and
        // 10–12, and band 3 uses 13–15 and 16–18. The stored index is incremented and wraps past
        // the top. Example: band 1, group 1, stored 3 gives 4, which wraps to 1. A stored 0 gives
        // 1, since only the upper end is checked.
        int key = getDailyReminderValue(context, "current_id_" + day + "_" + gender);

        switch (day) {
            case 1:
                if (gender == 1) {
                    key++;
                    if (key > 3) key = 1;
                } else if (gender == 2) {
                    key++;
                    if (key > 6) key = 4;
                }
                break;

            case 2:
                if (gender == 1) {
                    key++;
                    if (key > 9) key = 7;
                } else if (gender == 2) {
                    key++;
                    if (key > 12) key = 10;
                }
                break;

            case 3:
                if (gender == 1) {
                    key++;
                    if (key > 15) key = 13;
                } else if (gender == 2) {
                    key++;
                    if (key > 18) key = 16;
                }
                break;
        }

        return key;
    }

    /**
     * Returns 0 when never written or when preferences are unavailable.
     */
    public int getDailyReminderLastId(Context context) {
        SharedPreferences preferences = getPreferences(context);

        if (preferences != null) {
            return preferences.getInt("daily_remainder_last_id", 0);
        }
        return 0;
    }
    public int getDailyReminderValue(Context context, String state) {
        SharedPreferences preferences = getPreferences(context);

        if (preferences != null) {
            return preferences.getInt(dailyReminderKeyPrefix + state, 0);
        }
        return 0;
    }

    /**
     * Returns 0 when never written or when preferences are unavailable.
     */
    public int getDiscountIndex(Context context) {
        SharedPreferences preferences = getPreferences(context);

        if (preferences != null) {
            return preferences.getInt(discountIndexKey, 0);
        }
        return 0;
    }

    /**
     * Returns the same fixed sku string whether the key is missing or preferences are unavailable.
     */
    public String getHolidaySku(Context context) {
        SharedPreferences preferences = getPreferences(context);

        if (preferences != null) {
            return preferences.getString(holidaySkuKey, "m12d50");
        }

        return "m12d50";
    }

    /**
     * Maps each type to one of the channel ids that createNotificationChannels registers; unknown
     * types share Alerts.
     */
    public String getChannelForType(String type) {
        switch (type) {
            case "REMINDERSTREAK":
            case "COMPLETEDAILY":
                return "StreakGoal";

            case "SUBSCRIPTION":
            case "TRIAL_END_NOTIFICATION":
            case "EXPIRED":
                return "SubscriptionPremium";

            case "RATE_NOTIFICATION":
            case "SHARE":
            case "COURSE":
                return "Engagement";

            case "3_DAYS_EXPIRED":
            case "DISCOUNT":
            case "TRIAL":
                return "Promotions";

            case "DAILYREMINDER":
            case "REVIEW":
                return "Alerts";

            default: return "Alerts";
        }
    }

    /**
     * Engagement and Alerts are low, Promotions is high, and the rest, including StreakGoal and
     * both subscription channels, are default. These values apply only when a channel is created
     * for the first time.
     */
    public int getChannelImportance(String id) {
        switch (id) {
            case "Engagement":
            case "Alerts": return NotificationManager.IMPORTANCE_LOW;


            case "Promotions": return NotificationManager.IMPORTANCE_HIGH;
            default: return NotificationManager.IMPORTANCE_DEFAULT;
        }
    }

    public String describeNotification(String type, int id) {
        return "type: " + type + ", id: " + id;
    }

    /**
     * Returns 0 when nothing was saved for the current language id.
     */
    public long getNotificationJsonTime(Context context) {
        SharedPreferences preferences = getPreferences(context);

        if (preferences != null) {
            return preferences.getLong(jsonTimeKeyPrefix + AppUtils.getLanguageId(context), 0);
        } else {
            return 0;
        }
    }
    /**
     * Subscription, streak reminder, expiry and daily reminder types rank 1; every other type,
     * including unknown ones, ranks 0.
     */
    public int getPriorityLevel(String type) {
        switch (type) {
            case "SUBSCRIPTION":
            case "REMINDERSTREAK":
            case "EXPIRED":
            case "DAILYREMINDER":
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Reads the slot written by setNotificationState using the same key layout. Returns 0 when the
     * slot is unset or preferences are unavailable.
     */
    public long getNotificationState(Context context, String typeNotification, int value, int courseType) {
        SharedPreferences preferences = getPreferences(context);

        if (preferences != null) {
            return preferences.getLong(stateKeyPrefix + typeNotification + "_" + value + (!typeNotification.equalsIgnoreCase("DAILYREMINDER") ? "_" + courseType : ""), 0);
        } else {
            return 0;
        }
    }
    /**
     * Fixed ids per type, with SUBSCRIPTION, COURSE and DISCOUNT offset by value. Example: COURSE
     * with value 5 gives 1205, and DISCOUNT with 22 gives 1122. Unknown types give 0.
     */
    public int getNotificationId(String typeNotification, int value) {
        switch (typeNotification) {
            case "DAILYREMINDER": return 1001;

            case "REVIEW":
                return 1003;

            case "EXPIRED":
                return 1002;

            case "SUBSCRIPTION":
                return (1003 + value);

            case "RATE_NOTIFICATION":
                return 1008;

            case "SHARE":
                return 1006;

            case "TRIAL":
                return 1007;

            case "COURSE":
                return (1200 + value);

            case "DISCOUNT":
                return (1100 + value);

            case "COMPLETEDAILY":
                return 1300;

            case "REMINDERSTREAK":
                return 1400;

            case "CHALLENGE":
                return 1500;

            case "TRIAL_END_NOTIFICATION":
                return 1600;

            case "3_DAYS_EXPIRED":
                return 1700;
        }
        return 0;
    }

    /**
     * Returns null only for a null context; every caller in this class checks for null before use.
     */
    public final SharedPreferences getPreferences(Context context) {
        if (context != null) {
            return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        return null;
    }

    /**
     * Builds the six app channels with localized names and descriptions and registers them in one
     * call. Channels with ids General and Reminders are then deleted if present.
     */
    public void createNotificationChannels(Context context) {
        String id, name, description;
        NotificationManager notificationManager;
        List<NotificationChannel> channels;
        Resources appResources;

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {

            ArrayList<String> ids = new ArrayList<>();
            ids.add("StreakGoal");
            ids.add("Alerts");
            ids.add("Engagement");
            ids.add("SubscriptionPremium");
            ids.add("SubscriptionFlowers");
            ids.add("Promotions");

            channels = new ArrayList<>();
            appResources = context.getResources();

            name = "Notifications";
            description = null;

            for (String s : ids) {
                id = s;

                switch (id) {

                    case "StreakGoal":
                        name = appResources.getString(ResourceIds2.streakGoalChannelName);
                        description = appResources.getString(ResourceIds2.streakGoalChannelDescription);
                        break;
                    case "Engagement":
                        name = appResources.getString(ResourceIds2.engagementChannelName);
                        description = appResources.getString(ResourceIds2.engagementChannelDescription);
                        break;
                    case "Promotions":
                        name = appResources.getString(ResourceIds2.promotionsChannelName);
                        description = appResources.getString(ResourceIds2.promotionsChannelDescription);
                        break;
                    case "Alerts":
                        name = appResources.getString(ResourceIds2.alertsChannelName);
                        description = appResources.getString(ResourceIds2.alertsChannelDescription);
                        break;
                    case "SubscriptionPremium":
                        name = appResources.getString(ResourceIds2.subscriptionPremiumChannelName);
                        description = appResources.getString(ResourceIds2.subscriptionPremiumChannelDescription);
                        break;
                    case "SubscriptionFlowers":
                        name = appResources.getString(ResourceIds2.subscriptionFlowersChannelName);
                        description = appResources.getString(ResourceIds2.subscriptionFlowersChannelDescription);
                        break;
                }

                // An existing channel is reused, so re-registering refreshes its name and
                // description. The importance from getChannelImportance is used only when a new
                // channel is constructed.
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(id);
                if (notificationChannel != null) {
                    notificationChannel.setName(name);
                } else {
                    notificationChannel = new NotificationChannel(id, name, getChannelImportance(id));
                }

                if (description != null)
                    notificationChannel.setDescription(description);

                channels.add(notificationChannel);
            }

            // One batch call registers all channels, creating new ones and updating existing ones.
            if (!channels.isEmpty())
                notificationManager.createNotificationChannels(channels);

            if (notificationManager.getNotificationChannel("General") != null) {
                notificationManager.deleteNotificationChannel("General");
            }
            if (notificationManager.getNotificationChannel("Reminders") != null) {
                notificationManager.deleteNotificationChannel("Reminders");
            }
        }
    }
    /**
     * Runs a query on the user database and collects the first column of each row, both as ints
     * and as a comma-joined string for IN clauses. Example: rows 4, 9 and 12 give the label 4,9,12
     * and a count of 3. No rows, or a null cursor, give an empty label and a count of 0.
     */
    public final Option getIdsFromQuery(Context context, String sqlQuery) {

        int count = 0;
        Cursor cursor;
        ArrayList<Integer> ids = new ArrayList<>();
        LearningDatabase db = UserDataDbHelper.getUserInstance(context);
        StringBuilder builder = new StringBuilder();

        cursor = db.query(sqlQuery);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    int x = cursor.getInt(0);

                    ids.add(x);

                    // No comma follows the last row, so the label can be placed directly inside an
                    // SQL IN list.
                    if (cursor.isLast()) {
                        builder.append(cursor.getString(0));
                    } else {
                        builder.append(cursor.getString(0)).append(",");
                    }

                    count++;

                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return new Option(builder.toString(), count, ids);
    }
}
