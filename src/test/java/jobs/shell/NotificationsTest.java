package jobs.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.notifications.AlarmReceiver;
import com.norvotix.utils.notifications.ButtonsReceiver;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import start.StartApp;

/** Job 14: leaving the app schedules the daily reminder; the alarm posts it; its close button removes it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NotificationsTest {
    @Test
    public void dailyReminderIsScheduledPostedAndClosed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AppPreferences.disableFirstApplicationStartUp(app);
        MainActivity main = (MainActivity) StartApp.launch();
        // Reminders are shown by day only (7 to 21 h): the clock moves on to the next noon.
        Calendar noon = Calendar.getInstance();
        noon.setTimeInMillis(AppUtils.getTrueTimeMillis());
        if (noon.get(Calendar.HOUR_OF_DAY) >= 12) noon.add(Calendar.DAY_OF_MONTH, 1);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        ShadowSystemClock.advanceBy(Duration.ofMillis(noon.getTimeInMillis() - AppUtils.getTrueTimeMillis()));

        // The texts of the reminders, as the notification server holds them for the app's language.
        File texts = new File("target/firebase-storage/notifications-bucket.example/pushnotifications/android/"
                + AppUtils.getLanguageId(app) + ".json");
        texts.getParentFile().mkdirs();
        JSONObject reminders = new JSONObject();
        for (int id = 0; id <= 18; id++) {
            reminders.put("DAILYREMINDER_" + id + "_TITLE", "Practice time").put("DAILYREMINDER_" + id + "_MESSAGE", "Five minutes a day");
        }
        Files.write(texts.toPath(), reminders.toString().getBytes(StandardCharsets.UTF_8));
        new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        StartApp.settle();

        main.onStop();
        AlarmManager am = main.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if ("DAILYREMINDER".equals(shadowOf(a.operation).getSavedIntent().getStringExtra("type"))) alarm = a;
        }
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() > Duration.ofHours(23).toMillis());

        new AlarmReceiver().onReceive(app, fired);
        StartApp.settle();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Practice time", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));

        new ButtonsReceiver().onReceive(app, shadowOf(shown.actions[0].actionIntent).getSavedIntent());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
