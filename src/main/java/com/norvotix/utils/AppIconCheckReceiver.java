/*
 * Chooses which of three launcher aliases is enabled, based on a stored day bucket, and keeps
 * checking on an alarm. scheduleIconCheck has to be called once to start the cycle. Each alarm
 * delivers onReceive, which reads the bucket, enables the matching alias, and schedules the next
 * alarm. On Android 12 and later the alarm is one-shot, so the cycle continues only because
 * onReceive reschedules it. Earlier versions register a repeating alarm, and onReceive
 * re-registers it each time.
 */
package com.norvotix.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

public class AppIconCheckReceiver extends BroadcastReceiver {

    public static void scheduleIconCheck(Context context) {
        long intervalMs = AlarmManager.INTERVAL_DAY;

        // Uses a 30-second interval on tablet layouts and one day everywhere else.
        if (AppUtils.isTabletLayout(context))
            intervalMs = 30000L;

        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AppIconCheckReceiver.class);

            // Request code 0 and the same explicit intent give the same PendingIntent on every
            // call. Setting a new alarm therefore replaces the pending one rather than adding a
            // second.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // If setting the alarm throws, for example a SecurityException when exact alarms are
            // not permitted, the catch below swallows it and no alarm is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + intervalMs,
                        pendingIntent
                );
            } else {
                alarmManager.setRepeating(
                        AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + intervalMs,
                        intervalMs,
                        pendingIntent
                );
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * All three aliases are disabled first, then exactly one is enabled. Bucket 2 enables V2,
     * bucket 3 enables V3, and any other value, including 0 or a negative number, enables V1.
     * DONT_KILL_APP keeps the process running through the change.
     */
    public final void applyIconState(Context context, int bucket) {
        PackageManager pm = context.getPackageManager();
        ComponentName v1 = new ComponentName(context, "com.norvotix.SplashV1");
        ComponentName v2 = new ComponentName(context, "com.norvotix.SplashV2");
        ComponentName v3 = new ComponentName(context, "com.norvotix.SplashV3");

        pm.setComponentEnabledSetting(v1, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(v2, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(v3, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        switch (bucket) {
            case 2:
                pm.setComponentEnabledSetting(v2, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                break;
            case 3:
                pm.setComponentEnabledSetting(v3, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                break;
            default:
                pm.setComponentEnabledSetting(v1, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                break;
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        int bucket = AppPreferences.getLastOpenDayBucket(context);
        applyIconState(context, bucket);
        // Rescheduling after applying the state keeps the alarm cycle going.
        scheduleIconCheck(context);
    }
}
