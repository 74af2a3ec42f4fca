package jobs.shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import start.StartApp;

/** Taps and reads what the app shows, for the shell's job tests. */
public final class Ui {
    private Ui() {}

    /** A finger tap on the view (the app's buttons listen to touches), then the looper settles. */
    public static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 0, 0, 0));
        StartApp.settle();
    }

    /** A finger tap at (x, y) inside the view. */
    static void tapAt(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); // the finger rests: a frame is drawn (also while frames run only on the clock)
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        StartApp.settle();
    }

    /** The activity on screen (a sign-in recreates the main screen). */
    public static android.app.Activity shown() {
        StartApp.settle();
        try { // androidx.test's lifecycle monitor, which Robolectric keeps, reaches the test class path only at run time
            Object monitor = Class.forName("androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry").getMethod("getInstance").invoke(null);
            Class<?> stage = Class.forName("androidx.test.runner.lifecycle.Stage");
            Object resumed = stage.getField("RESUMED").get(null);
            android.app.Activity shown = null;
            for (Object a : (java.util.Collection<?>) monitor.getClass().getMethod("getActivitiesInStage", stage).invoke(monitor, resumed))
                if (!((android.app.Activity) a).isFinishing() && ((android.app.Activity) a).getApplication() == RuntimeEnvironment.getApplication()) shown = (android.app.Activity) a; // not one of an earlier test
            return shown;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The row of a settings list with the title. */
    public static View row(android.app.Activity screen, int title) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(title), View.FIND_VIEWS_WITH_TEXT);
        return ((View) found.get(0).getParent()).findViewById(app.resources.ViewIds.settingsContainer);
    }

    /** The device has an internet connection (Wi-Fi). */
    public static void online() {
        connect(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /** The device is on mobile data (a metered connection to the internet). */
    public static void mobileData() {
        connect(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    /** The active network reaches the internet over the transport. */
    private static void connect(int transport) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Lets the app's requests to the local servers answer until a dialog shows the text (at most 15 s). */
    static String awaitDialog(String text) {
        for (int i = 0; i < 150 && !dialogText().contains(text); i++) {
            java.util.concurrent.locks.LockSupport.parkNanos(100_000_000L); // real time: the servers answer on their own threads (SystemClock only moves the test clock)
            StartApp.settle();
        }
        return dialogText();
    }

    /** The view of a showing dialog whose text is the given one, or null. */
    public static View dialogView(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            if (dialog.isShowing()) dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return found.get(0);
        }
        return null;
    }

    /** All texts of the dialogs that are showing, or "" when none shows. */
    static String dialogText() {
        StringBuilder out = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    static void texts(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
