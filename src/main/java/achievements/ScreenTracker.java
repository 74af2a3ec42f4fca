/*
 * Logs screen_view analytics events with the given screen name. The analytics instance is created
 * from the first activity passed and reused for every later call.
 */
package achievements;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class ScreenTracker {

    public FirebaseAnalytics analytics;

    public void logScreenView(Activity activity, String screenNamePart) {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(activity);
        }

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenNamePart);

        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

}
