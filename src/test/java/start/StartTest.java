/*
 * Launches the app through StartApp in Robolectric, with the main looper paused so StartApp drives
 * it, and with native graphics so the screen draws into a PNG. One test keeps the default
 * preferences and expects the splash screen with its fragment container. The other first clears
 * the first-start flag and expects the main screen with its bottom navigation.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import com.norvotix.R;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.utils.AppPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/** Job 1, and the README's start command: what the launcher shows on a first and on a later run. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void firstRunShowsOnboarding() throws Exception {
        Activity screen = StartApp.launch();
        // Written before the asserts, so the picture is kept even when a check fails.
        StartApp.show(screen, "first-run");
        assertEquals(SplashActivity.class, screen.getClass());
        assertNotNull(screen.findViewById(R.id.main_fragment_container));
    }

    @Test
    public void laterRunShowsMainScreenWithTabs() throws Exception {
        AppPreferences.disableFirstApplicationStartUp(RuntimeEnvironment.getApplication());
        Activity screen = StartApp.launch();
        StartApp.show(screen, "main-screen");
        assertEquals(MainActivity.class, screen.getClass());
        assertNotNull(screen.findViewById(R.id.dash_bottom_navigation));
    }
}
