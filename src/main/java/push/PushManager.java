package push;

import android.os.Handler;

/**
 * Holds the handler on which incoming push callbacks run.
 */
public class PushManager {
    private static PushManager instance;
    public Handler handler;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
