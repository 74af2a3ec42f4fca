package tracking;

/**
 * Tracks the app's usage session once tracking is enabled; started at most once per process.
 */
public class ActivityTracker {
    private static final ActivityTracker instance = new ActivityTracker();
    public long startTime;

    public static ActivityTracker getInstance() {
        return instance;
    }

    public synchronized void start() {
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
    }
}
