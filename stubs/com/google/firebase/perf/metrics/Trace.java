// Stand-in for Firebase Performance Monitoring: Trace, a named timer whose result goes to the log.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class Trace {
    private final String name;
    private long started = -1;

    public Trace(String name) { this.name = name; }

    public void start() { started = SystemClock.elapsedRealtime(); }
    public void stop() { if (started >= 0) Log.d("FirebasePerformance", name + ": " + (SystemClock.elapsedRealtime() - started) + " ms"); started = -1; }
}
