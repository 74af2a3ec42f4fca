/*
 * Static logging helpers that prefix a caller's suffix with "TRuntime." and gate each call on
 * Log.isLoggable for that tag at the method's level. error sends its message and throwable through
 * Log.e.
 */
package runtimelog;

import android.util.Log;

public abstract class RuntimeLog
{
    /**
     * For example, tag("Net") returns "TRuntime.Net".
     */
    public static String tag(String suffix)
    {
        return "TRuntime." + suffix;
    }

    public static void debug(String tag, String message, Object val)
    {
        // Callers pass the bare suffix; a tag already built by tag() would be prefixed twice.
        String fullTag = tag(tag);
        if (Log.isLoggable(fullTag, Log.DEBUG))
            String.format(message, val);
    }

    public static void info(String tag, String message, Object val)
    {
        String fullTag = tag(tag);
        if (Log.isLoggable(fullTag, Log.INFO))
            String.format(message, val);
    }

    public static void warn(String tag, String message, Object val)
    {
        String fullTag = tag(tag);
        if (Log.isLoggable(fullTag, Log.WARN))
            String.format(message, val);
    }


    public static void error(String tag, String message, Throwable tr)
    {
        String fullTag = tag(tag);
        if (Log.isLoggable(fullTag, Log.ERROR))
            Log.e(fullTag, message, tr);
    }

    public static void debugVarargs(String tag, String message, Object... parameters)
    {
        String fullTag = tag(tag);
        if (Log.isLoggable(fullTag, Log.DEBUG))
            String.format(message, parameters);
    }
}
