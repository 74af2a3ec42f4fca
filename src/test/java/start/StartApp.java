package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's start: launches the manifest's launcher activity with the manifest's Application,
 * drives the main looper until the screen settles (following the activities that it starts), and
 * writes what the screen shows under target/start/ (the view tree with its texts, and a PNG).
 * The local stand-ins of the content server and of the services (stubs/) start first.
 * Used by the README's start command and by the tests that run a job from the start.
 */
public final class StartApp {
    private StartApp() {}

    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new WeakHashMap<>();

    /** Launches the launcher activity and returns the activity that is on screen once settled; the screens that an earlier start of the app left end first, as when the learner left the app (else two main screens would take in the app's events at once). */
    public static Activity launch() {
        for (Activity live : controllers.keySet())
            if (live.getApplication() == RuntimeEnvironment.getApplication() && !live.isDestroyed()) {
                endScreens(false);
                break;
            }
        // The animation clock keeps the last time read outside a frame in a thread's state that Robolectric doesn't reset: an earlier test's later time holds every animation (a pager's scroll) still.
        android.view.animation.AnimationUtils.currentAnimationTimeMillis();
        try {
            contentserver.ContentServer.start();
            servicesserver.ServicesServer.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityInfo entry = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0).activityInfo;
        String name = entry.targetActivity != null ? entry.targetActivity : entry.name; // a launcher alias starts its activity
        try {
            return follow(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Settles the looper and follows each activity that the one on screen starts. */
    public static Activity follow(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        controllers.put(activity, controller);
        for (int i = 0; i < 20; i++) {
            settle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                if (!activity.isFinishing()) return activity;
                continue;
            }
            try {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> started = Robolectric.buildActivity(cls, next).setup();
                activity = started.get();
                controllers.put(activity, started);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        settle();
        return activity;
    }

    /** The activity that the screen started for a result comes to the front, as the system brings it: the screen is paused and stopped. */
    public static Activity openStarted(Activity screen) throws ClassNotFoundException {
        Intent next = shadowOf(screen).peekNextStartedActivityForResult().intent;
        shadowOf(screen).getNextStartedActivity(); // taken as started: follow would build it a second time
        controllers.get(screen).pause().stop();
        return follow(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
    }

    /** The started activity has finished: its result goes back to the screen, which comes to the front again. */
    public static void backTo(Activity screen, Activity finished) {
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        controllers.get(screen).restart().resume();
        settle();
    }

    /** The system builds the screen again (the phone turned, or the app came back after the system ended it): it saves its state and ends, and a new one of its class is made from that state. */
    public static Activity rebuild(Activity screen) {
        Bundle saved = new Bundle();
        ActivityController<?> shown = org.robolectric.util.ReflectionHelpers.getField(shadowOf(screen), "controller");
        shown.pause().stop().saveInstanceState(saved).destroy();
        return follow(Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup(saved));
    }

    public static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** The test's screens end as the system ends them: else an event that rebuilds the live screens (a night mode change, a sign-in) reaches an earlier test's too. */
    public static void endScreens() {
        endScreens(true);
    }

    private static void endScreens(boolean testEnds) {
        settle();
        try {
            Object monitor = Class.forName("androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry").getMethod("getInstance").invoke(null);
            Class<?> stage = Class.forName("androidx.test.runner.lifecycle.Stage");
            for (String at : new String[]{"RESUMED", "PAUSED", "STOPPED"})
                for (Object a : new java.util.ArrayList<>((java.util.Collection<?>) monitor.getClass().getMethod("getActivitiesInStage", stage).invoke(monitor, stage.getField(at).get(null)))) {
                    ActivityController<?> screen = org.robolectric.util.ReflectionHelpers.getField(shadowOf((Activity) a), "controller");
                    if (screen == null) continue;
                    if (at.equals("RESUMED")) screen.pause();
                    if (!at.equals("STOPPED")) screen.stop();
                    screen.destroy();
                }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (testEnds) com.norvotix.utils.FileDownloaderUtil.getInstance(RuntimeEnvironment.getApplication(), false).resetDownloads(); // the test's downloads stop: else one that arrives in the next test stores what it brought in that test's app (a later start in the same test finds them running)
        // work on other threads (a sync holds the app active while it runs) may still post to the ended screens
        for (int round = 0; round < 3 || round < 100 && ((com.norvotix.activities.Application) RuntimeEnvironment.getApplication()).isActive(); round++) {
            for (int i = 0; i < 10; i++)
                try { // a rebuild that a late callback posted finds its screen ended; the system drops it, Robolectric throws
                    settle();
                    break;
                } catch (IllegalStateException ended) {
                    if (!String.valueOf(ended.getMessage()).contains("destroyed already")) throw ended;
                }
            java.util.concurrent.locks.LockSupport.parkNanos(200_000_000L);
        }
    }

    /** Writes the activity's view tree with texts and a PNG of its window under target/start/. */
    public static File show(Activity activity, String name) throws IOException {
        File dir = new File("target/start");
        dir.mkdirs();
        View root = activity.getWindow().getDecorView();
        StringBuilder tree = new StringBuilder(activity.getClass().getName()).append('\n');
        dump(root, "  ", tree);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".txt"))) {
            out.write(tree.toString().getBytes("UTF-8"));
        }
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    private static void dump(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // an id without a resource name
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), indent + "  ", out);
        }
    }
}
