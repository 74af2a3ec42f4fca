package tracing;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

/** Starts named performance traces of screens and loads; the caller stops each one. */
public class PerformanceTracer
{
    private static final PerformanceTracer INSTANCE = new PerformanceTracer();

    public static PerformanceTracer getInstance()
    {
        return INSTANCE;
    }

    public static Trace startTrace(String name)
    {
        return FirebasePerformance.startTrace(name);
    }
}
