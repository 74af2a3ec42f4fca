// Stand-in for Google Play services: Logger, tagged debug and error lines to the Android log.
package com.google.android.gms.common.logging;

import android.util.Log;

public class Logger {
    private final String tag;

    public Logger(String tag, String... prefixes) { this.tag = tag; }

    public void d(String message, Object... args) { Log.d(tag, args.length == 0 ? message : String.format(message, args)); }
    public void e(String message, Throwable throwable, Object... args) { Log.e(tag, args.length == 0 ? message : String.format(message, args), throwable); }
}
