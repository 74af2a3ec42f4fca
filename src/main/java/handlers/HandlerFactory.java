package handlers;

import android.os.Handler;
import android.os.Looper;

/**
 * Makes the main-thread handler that push callbacks are delivered on.
 */
public class HandlerFactory {
    public static Handler create() {
        return new Handler(Looper.getMainLooper());
    }
}
