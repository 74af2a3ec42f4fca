/*
 * A lazily created process-wide logger. Every logging method, whatever its name, goes to write
 * with a fixed priority; write prints to logcat and appends the line to a bounded queue. The three
 * exception methods all call recordException, which logs the stored user id and the queued lines
 * with the throwable. The queue is guarded by its own lock, so threads may log concurrently.
 */
package logging;

import android.util.Log;

import java.util.ArrayDeque;

/**
 * The app's log: messages go to logcat, and the latest ones are kept with the user id, so that a
 * recorded exception carries what led up to it.
 */
public class Logger
{
    public static final String TAG = "App";
    /**
     * Capacity of the recent queue. Once full, each new line drops the oldest one.
     */
    public static final int KEPT_LINES = 64;

    private static Logger instance;

    public final ArrayDeque<String> recent = new ArrayDeque<>();
    public String userId;

    public static synchronized Logger getInstance()
    {
        // Synchronized so that concurrent first calls create only one instance.
        if (instance == null) instance = new Logger();
        return instance;
    }

    public static void warning(String message)
    {
        getInstance().write(Log.WARN, TAG, message);
    }

    public void setUserId(String userId)
    {
        // Read when an exception is recorded. If it has never been set, the report shows "user
        // null".
        this.userId = userId;
    }

    public void log(String message)
    {
        write(Log.INFO, TAG, message);
    }

    public void log(String tag, String message)
    {
        write(Log.INFO, tag, message);
    }

    public void debug(String tag, String message)
    {
        write(Log.DEBUG, tag, message);
    }

    public void logInt(String key, int value)
    {
        write(Log.INFO, TAG, key + "=" + value);
    }

    public void debug(String message)
    {
        write(Log.DEBUG, TAG, message);
    }

    public void i(String tag, String message)
    {
        write(Log.INFO, tag, message);
    }

    public void info(String tag, String message)
    {
        write(Log.INFO, tag, message);
    }

    public void e(String message)
    {
        write(Log.ERROR, TAG, message);
    }

    public void error(String message)
    {
        write(Log.ERROR, TAG, message);
    }

    public void exception(Throwable throwable)
    {
        recordException(throwable);
    }

    public void logException(Throwable throwable)
    {
        recordException(throwable);
    }

    public void report(Throwable throwable)
    {
        recordException(throwable);
    }

    public void recordException(Throwable throwable)
    {
        String lines;
        synchronized (recent)
        {
            // The lines are joined under the lock and logged outside it, so a slow logcat write
            // does not block other threads' logging.
            lines = String.join("\n", recent);
        }
        Log.e(TAG, "user " + userId + ", after:\n" + lines, throwable);
    }

    private void write(int priority, String tag, String message)
    {
        // String.valueOf turns a null message into "null" before it reaches logcat.
        Log.println(priority, tag, String.valueOf(message));
        synchronized (recent)
        {
            // Removing before adding keeps the queue at 64 lines at most. The 65th message
            // replaces the first.
            if (recent.size() == KEPT_LINES) recent.removeFirst();
            recent.addLast(tag + ": " + message);
        }
    }
}
