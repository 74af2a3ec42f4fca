package jobs.shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;
import start.StartApp;

/** Taps and reads what the app shows, for the shell's job tests. */
public final class Ui {
    private Ui() {}

    /** A finger tap at the view's centre on screen, through its window (which must be the topmost window there), then the looper settles. */
    public static void tap(View view) {
        touch(view, -1, -1, 0);
        StartApp.settle();
    }

    /** A finger tap at the view's centre on screen, through its window; the looper is not moved (the app's listener runs in the touch). */
    public static void press(View view) {
        touch(view, -1, -1, 0);
    }

    /** A finger tap at (x, y) inside the view, through its window; the finger rests 50 ms (a frame is drawn, also while frames run only on the clock). */
    public static void tapAt(View view, float x, float y) {
        touch(view, x, y, 50);
        StartApp.settle();
    }

    /** A finger drags from the view's centre on screen by (dx, dy), through its window, in ten moves, and rests before it lifts (no fling); then the looper settles. */
    public static void drag(View view, float dx, float dy) {
        android.graphics.Rect shown = new android.graphics.Rect();
        if (!view.isShown() || !view.getGlobalVisibleRect(shown) || shown.isEmpty())
            throw new AssertionError("a finger can't drag " + name(view) + ": it has no area on screen (" + view.getWidth() + "x" + view.getHeight() + ")");
        float x = shown.exactCenterX(), y = shown.exactCenterY();
        View root = window(view, x, y);
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        StartApp.settle();
    }

    /** A finger drags the list that holds the view (a third of the list at most a time) until the view shows in the list's upper two thirds (a bar may cover its foot; a taller view from the list's top), or the list moves no further. */
    public static void reveal(View view) {
        View list = view, rows = null;
        for (; list.getParent() instanceof View && !list.canScrollVertically(1) && !list.canScrollVertically(-1); list = (View) list.getParent()) // a list as tall as its rows moves with the page around it
            if (rows == null && list instanceof androidx.recyclerview.widget.RecyclerView && ((androidx.recyclerview.widget.RecyclerView) list).getLayoutManager().canScrollVertically()) rows = list;
        if (!list.canScrollVertically(1) && !list.canScrollVertically(-1) && rows != null) list = rows; // a layout manager that tells no scroll range (a stand-in's) still scrolls
        android.graphics.Rect area = new android.graphics.Rect();
        int[] at = new int[2];
        for (int i = 0, was = -1; i < 30 && list.getGlobalVisibleRect(area); i++, was = at[1]) {
            view.getLocationInWindow(at);
            float below = at[1] + view.getHeight() - area.top - Math.max(area.height() * 2 / 3f, Math.min(view.getHeight(), area.height())), above = area.top - at[1];
            if (below <= 0 && above <= 0 || at[1] == was) return;
            drag(list, 0, (below > 0 ? -1 : 1) * Math.min(area.height() / 3f, Math.max(below, above) + 20));
        }
    }

    /** A finger drags each shown list that is scrolled down back to its top. */
    public static void scrollBackUp(View view) {
        android.graphics.Rect area = new android.graphics.Rect();
        for (int i = 0; i < 20 && view.isShown() && view.canScrollVertically(-1) && view.getGlobalVisibleRect(area); i++) drag(view, 0, area.height() / 3f);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) scrollBackUp(((ViewGroup) view).getChildAt(i));
    }

    /**
     * A finger's DOWN and UP at (x, y) of the view (its centre where x is negative), sent to the root view of the view's
     * window at that point on screen, so that the window decides which view takes it. Fails when the view has no area on
     * screen, when another window over it takes the touch (a dialog), or when the DOWN is taken by a view that is neither
     * the view, one inside it nor one around it.
     */
    public static void touch(View view, float x, float y, long restMillis) {
        android.graphics.Rect shown = new android.graphics.Rect();
        if (!view.isShown() || !view.getGlobalVisibleRect(shown) || shown.isEmpty())
            throw new AssertionError("a finger can't tap " + name(view) + ": it has no area on screen (" + view.getWidth() + "x" + view.getHeight() + ")");
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float wx = x < 0 ? shown.exactCenterX() : at[0] + x, wy = y < 0 ? shown.exactCenterY() : at[1] + y;
        if (!shown.contains((int) wx, (int) wy))
            throw new AssertionError("a finger can't tap " + name(view) + " at " + wx + "," + wy + ": the point is not on screen");
        View root = window(view, wx, wy);
        long t = SystemClock.uptimeMillis();
        View taker = root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, wx, wy, 0)) ? taker(root) : null;
        if (taker == null || !(within(taker, view) || within(view, taker)))
            throw new AssertionError("a finger at " + wx + "," + wy + " doesn't reach " + name(view) + ": "
                    + (taker == null ? "no view takes the touch" : name(taker) + " takes it"));
        if (restMillis > 0) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(restMillis));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, wx, wy, 0));
    }

    /**
     * The root view of the view's window, which a finger at (x, y) of that window reaches only where it is the topmost shown
     * window there: windows lie in the order they were added, a screen's own window under its dialogs (also those shown
     * before it), those of a finished or ended screen gone; one that doesn't hold the point still takes the touch when it is
     * modal (a dialog). Fails when another window takes it.
     */
    public static View window(View view, float x, float y) {
        View root = view.getRootView();
        java.util.List<View> windows = new java.util.ArrayList<>();
        for (View w : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
            int at = windows.size();
            for (int i = at - 1; i >= 0 && params(w).type == LayoutParams.TYPE_BASE_APPLICATION; i--)
                if (params(windows.get(i)).token == params(w).token) at = i;
            windows.add(at, w);
        }
        int[] on = new int[2], at = new int[2];
        root.getLocationOnScreen(on);
        for (int i = windows.size() - 1; i >= 0 && windows.get(i) != root; i--) {
            View top = windows.get(i);
            Context c = top.getClass().getName().endsWith(".DecorView") ? ((android.view.Window) ReflectionHelpers.getField(top, "mWindow")).getContext() : top.getContext();
            while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            if (!top.isShown() || c instanceof Activity && (((Activity) c).isFinishing() || ((Activity) c).isDestroyed()) || (params(top).flags & LayoutParams.FLAG_NOT_TOUCHABLE) != 0) continue;
            top.getLocationOnScreen(at);
            float tx = on[0] + x - at[0], ty = on[1] + y - at[1];
            if (tx >= 0 && ty >= 0 && tx < top.getWidth() && ty < top.getHeight() || (params(top).flags & (LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE)) == 0) {
                StringBuilder texts = new StringBuilder();
                texts(top, texts);
                throw new AssertionError("a finger at " + x + "," + y + " doesn't reach " + name(view) + ": the window " + params(top).getTitle() + " (type " + params(top).type
                        + ", " + top.getWidth() + "x" + top.getHeight() + ") over its window takes the touch: " + texts.toString().replace('\n', ' '));
            }
        }
        return root;
    }

    private static LayoutParams params(View window) {
        return (LayoutParams) window.getLayoutParams();
    }

    /** The innermost view that took the last DOWN: each view group keeps the child that took it as its first touch target. */
    private static View taker(View root) {
        View taker = null;
        for (View v = root; v != null; ) {
            taker = v;
            Object target = v instanceof ViewGroup ? org.robolectric.util.ReflectionHelpers.getField(v, "mFirstTouchTarget") : null;
            v = target == null ? null : org.robolectric.util.ReflectionHelpers.getField(target, "child");
        }
        return taker;
    }

    private static boolean within(View inner, View outer) {
        for (View v = inner; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
            if (v == outer) return true;
        return false;
    }

    private static String name(View view) {
        String id = "";
        try {
            if (view.getId() != View.NO_ID) id = view.getResources().getResourceEntryName(view.getId());
        } catch (android.content.res.Resources.NotFoundException generated) { // an id that the code made
        }
        return view.getClass().getSimpleName() + (id.isEmpty() ? "" : " '" + id + "'");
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

    /** The view of a showing dialog whose text is the given one (the last shown first), or null. */
    public static View dialogView(String text) {
        java.util.List<Dialog> dialogs = new java.util.ArrayList<>(ShadowDialog.getShownDialogs());
        java.util.Collections.reverse(dialogs);
        for (Dialog dialog : dialogs) {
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
