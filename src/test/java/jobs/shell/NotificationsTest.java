package jobs.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;
import app.model3.GameItem;
import app.model3.GameItemsContainer;
import app.resources.ViewIds;
import app.screens.ReferralFragment;
import app.tutorial.TutorialOverlay;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppIconCheckReceiver;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.InAppNotificationService;
import com.norvotix.utils.MediaPlayerService;
import com.norvotix.utils.NotificationPublisher;
import com.norvotix.utils.notifications.AlarmReceiver;
import com.norvotix.utils.notifications.ButtonsReceiver;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import menu.MenuFragment;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;
import start.StartApp;

/** Job 14: reminders are scheduled (again after a reboot), posted by their alarms, closed and opened on their screen; the app icon check; the offer notification's publisher, the in-app notification service and the media service. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(zone);
    }

    /** Starts the main screen at noon (reminders show by day only) and reboots: the alarms are set anew, with the reminders' texts of the notification server (the Storage stand-in's shipped ones). */
    private MainActivity startAtNoonAndReboot() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AppPreferences.disableFirstApplicationStartUp(app);
        MainActivity main = (MainActivity) StartApp.launch();
        noon();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // through the manifest's filter
        StartApp.settle();
        return main;
    }

    /** The app reads the real clock: the device's time zone makes it noon now (the caller restores the zone). */
    public static void noon() {
        long now = AppUtils.getTrueTimeMillis();
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(new SimpleTimeZone(TimeZone.getDefault().getOffset(now) + (12 - hour) * 3_600_000, "noon"));
    }

    /** The alarm that the context set for the reminder type (or for the receiver class). */
    public static ShadowAlarmManager.ScheduledAlarm alarm(Context context, String type) {
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent saved = shadowOf(a.operation).getSavedIntent();
            if (type.equals(saved.getStringExtra("type")) || type.equals(saved.getComponent().getClassName())) alarm = a;
        }
        return alarm;
    }

    /** The alarm goes off; returns the one notification that shows. */
    public static Notification fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        Application app = RuntimeEnvironment.getApplication();
        new AlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        StartApp.settle();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        return shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void dailyReminderIsScheduledPostedAndClosed() throws Exception {
        MainActivity main = startAtNoonAndReboot();
        main.onStop();
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(main, "DAILYREMINDER");
        assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() > Duration.ofHours(23).toMillis());

        Notification shown = fire(alarm);
        assertEquals("Time to practise", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        new ButtonsReceiver().onReceive(app, shadowOf(shown.actions[0].actionIntent).getSavedIntent());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    @Test
    public void shareReminderOpensTheAppOnTheReferralScreen() throws Exception {
        startAtNoonAndReboot();
        Notification shown = fire(alarm(app, "SHARE"));
        // "Share" starts the app's launcher, which opens the main screen on the reminder's screen.
        Intent share = shadowOf(shown.actions[1].actionIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), share.getComponent().getClassName());
        MainActivity main = (MainActivity) StartApp.follow(Robolectric.buildActivity(SplashActivity.class, share).setup());
        MenuFragment menu = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof MenuFragment) menu = (MenuFragment) f;
        assertTrue(menu.getChildFragmentManager().findFragmentByTag("tag_menu_16") instanceof ReferralFragment);
    }

    @Test
    public void appIconCheckIsSetFromTheStartAndSwitchesTheLauncherIcon() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AppPreferences.disableFirstApplicationStartUp(app);
        MainActivity main = (MainActivity) StartApp.launch();
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(main, AppIconCheckReceiver.class.getName());
        assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() > Duration.ofHours(23).toMillis());
        // The alarm goes off: opened within the week, the first launcher alias alone is enabled, and the next check is set.
        new AppIconCheckReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        PackageManager pm = app.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(new ComponentName(app, "com.norvotix.SplashV1")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(app, "com.norvotix.SplashV3")));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertEquals("com.norvotix.SplashV1", pm.resolveActivity(launcher, 0).activityInfo.name);
        assertTrue(alarm(app, AppIconCheckReceiver.class.getName()).getTriggerAtMs() - System.currentTimeMillis() > Duration.ofHours(23).toMillis());
    }

    @Test
    public void offerNotificationIsScheduledHeldBackWithoutTheOfferAndOpensTheApp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AppPreferences.disableFirstApplicationStartUp(app);
        StartApp.launch();
        // Leaving the onboarding's hard paywall asks for the offer notification: the publisher's alarm is set a day ahead.
        AppUtils.showPromotionNotification(app);
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(app, NotificationPublisher.class.getName());
        assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() > Duration.ofHours(23).toMillis());
        Intent publish = shadowOf(alarm.operation).getSavedIntent();
        Notification offer = publish.getParcelableExtra(NotificationPublisher.NOTIFICATION_KEY);

        // The store has no price for the offer (unpaid, no store data): the publisher keeps it back.
        new NotificationPublisher().onReceive(app, publish);
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(111));
        // Where the offer holds and the notification shows, opening it starts the app, which marks the offer opened.
        Intent open = shadowOf(offer.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class, StartApp.follow(Robolectric.buildActivity(SplashActivity.class, open).setup()).getClass());
        assertEquals(1, AppPreferences.getOneSignalValue(app, "opened"));
    }

    @Test
    public void handsFreeConnectsToThePlayingMediaServiceAndItsNotificationButtonsReachIt() {
        AppPreferences.disableFirstApplicationStartUp(app);
        // The hand hint was seen before (its endless pulse would never let the looper settle here).
        AppPreferences.incrementTutorialCount(app, TutorialOverlay.STAGE_HAND, 2);
        StartApp.launch();
        // The system binds the media browser to the app's service: Robolectric binds only the service it is given.
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));

        // Hands-free review, with the extras the hands-free screen passes: the game connects to the playing session.
        ArrayList<GameItem> picked = new ArrayList<>(Arrays.asList(new GameItem(2, 11), new GameItem(2, 12)));
        Intent handsFree = new Intent(app, wpActivity.class).putExtra("reviewAppID", 2).putExtra("gameTypeFlag", 9)
                .putExtra("listWordsID", new GameItemsContainer(picked)).putExtra("reviewType", 111);
        wpActivity player = Robolectric.buildActivity(wpActivity.class, handsFree).setup().get();
        StartApp.settle();
        assertTrue(player.mediaBrowser.isConnected());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, MediaControllerCompat.getMediaController(player).getPlaybackState().getState());

        // The hands-free notification's pause button (built as the game builds it) goes to the same service.
        new MediaButtonReceiver().onReceive(app, shadowOf(MediaButtonReceiver.buildMediaButtonPendingIntent(app, PlaybackStateCompat.ACTION_PAUSE)).getSavedIntent());
        Intent started;
        do started = shadowOf(app).getNextStartedService();
        while (!Intent.ACTION_MEDIA_BUTTON.equals(started.getAction()));
        assertEquals(MediaPlayerService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void inAppNotificationsGetTheirTextsAndShowOnTheBadge() throws Exception {
        AppPreferences.disableFirstApplicationStartUp(app);
        MainActivity main = (MainActivity) StartApp.launch();

        // Leaving the app starts the in-app notification service, which runs its checks.
        main.onPause();
        Intent started;
        do started = shadowOf(app).getNextStartedService();
        while (!InAppNotificationService.class.getName().equals(started.getComponent().getClassName()));
        InAppNotificationService service = Robolectric.buildService(InAppNotificationService.class, started).create().startCommand(0, 1).get();
        StartApp.settle();
        service.workerThread.join(20000);
        main.onStop();
        // Back in the app (a new session), the badge counts the notification that waited for it.
        main.onRestart();
        main.onStart();
        main.onResume();
        StartApp.settle();
        assertEquals(View.VISIBLE, main.findViewById(ViewIds.dash_messages_badge).getVisibility());
        assertEquals("1", ((TextView) main.findViewById(ViewIds.dash_messages_count)).getText().toString());
        // The bell opens the notifications page, which lists it.
        Ui.tap(main.findViewById(ViewIds.dash_performance_layout));
        java.util.ArrayList<View> listed = new java.util.ArrayList<>();
        main.findViewById(ViewIds.itemList).findViewsWithText(listed, "Your first video lesson", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("dashboard_notification_fragment") != null && !listed.isEmpty());
        // Its close takes a finger and closes the page.
        Ui.tap(main.findViewById(ViewIds.closeLayout));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dashboard_notification_fragment"));
    }

    /** An app updated over a user database of version 22, whose Notifications (holding one of another course) lack the columns of version 23, stores its in-app notifications again: back in the app, the badge counts the one that waited. */
    @Test
    public void inAppNotificationsAreStoredAfterAnUpgradeFromVersion22() throws Exception {
        jobs.content.ProgressRulesTest.oldUserDatabase(app, 22, "Insert into Notifications (id, title, message, language) values (5, 'Read', 'Read', 99)"); // one of another course, from before
        AppPreferences.disableFirstApplicationStartUp(app);
        MainActivity main = (MainActivity) StartApp.launch();

        main.onPause();
        Intent started;
        do started = shadowOf(app).getNextStartedService();
        while (!InAppNotificationService.class.getName().equals(started.getComponent().getClassName()));
        InAppNotificationService service = Robolectric.buildService(InAppNotificationService.class, started).create().startCommand(0, 1).get();
        StartApp.settle();
        service.workerThread.join(20000);
        main.onStop();
        main.onRestart();
        main.onStart();
        main.onResume();
        StartApp.settle();
        assertEquals(View.VISIBLE, main.findViewById(ViewIds.dash_messages_badge).getVisibility());
        assertEquals("1", ((TextView) main.findViewById(ViewIds.dash_messages_count)).getText().toString());
    }

    /** The bell's notifications page closes on the device's back key (the page listens for it), and the main screen stays. */
    @Test
    public void notificationsPageClosesOnTheBackKey() {
        AppPreferences.disableFirstApplicationStartUp(app);
        MainActivity main = (MainActivity) StartApp.launch();
        Ui.tap(main.findViewById(ViewIds.dash_performance_layout));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("dashboard_notification_fragment") != null);
        View window = main.getWindow().getDecorView();
        window.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        StartApp.settle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dashboard_notification_fragment"));
        assertTrue(!main.isFinishing());
    }
}
