package sdk;

import android.content.Context;

/**
 * Starts the app-wide SDK state once per process with the application context.
 */
public class SdkInit {
    public static Context appContext;

    public static synchronized void init(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
    }
}
