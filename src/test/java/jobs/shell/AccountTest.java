package jobs.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import app.profile.ProfileFragment;
import org.robolectric.shadows.ShadowDialog;
import androidx.fragment.app.FragmentActivity;
import app.profile.SignInFragment;
import app.profile.SignInFragment2;
import app.resources.ResourceIds2;
import app.resources.ViewIds;
import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import start.StartApp;

/** Job 3: register (the address verified), sign out, sign in and reset the password through the app's own sign-in screens. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AccountTest {
    private static final String EMAIL = "learner@example.org";

    private FragmentActivity main() {
        AppPreferences.disableFirstApplicationStartUp(RuntimeEnvironment.getApplication());
        Ui.online();
        FragmentActivity main = (FragmentActivity) StartApp.launch();
        assertEquals(MainActivity.class, main.getClass());
        return main;
    }

    private static void type(FragmentActivity a, int email, int password, String e, String p) {
        ((EditText) a.findViewById(email)).setText(e);
        ((EditText) a.findViewById(password)).setText(p);
    }

    private static void open(FragmentActivity a, androidx.fragment.app.Fragment f, String tag) {
        a.getSupportFragmentManager().beginTransaction().add(ViewIds.fragmentContainer, f, tag).commitAllowingStateLoss();
        StartApp.settle();
    }

    private static View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void registerSignOutSignInAndResetPassword() {
        FragmentActivity main = main();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Register (the profile's "create account" screen).
        open(main, new SignInFragment2(), "performance_register_fragment_tag");
        type(main, ViewIds.emailInput, ViewIds.passwordInput, EMAIL, "secret77");
        Ui.tap(main.findViewById(ViewIds.signInButton));
        assertEquals(EMAIL, auth.getCurrentUser().getEmail());
        // The new address goes to the verification service, which accepts it: the app welcomes the learner.
        String welcome = main.getString(ResourceIds2.welcomeTitle);
        assertTrue(Ui.awaitDialog(welcome), Ui.awaitDialog(welcome).contains(welcome));

        // Sign out from the profile screen, confirming in the app's dialog.
        open(main, new ProfileFragment(), "profile");
        Ui.tap(main.findViewById(ViewIds.sign_out_layout));
        Ui.tap(dialogView(ViewIds.confirm_left_button));
        assertNull(auth.getCurrentUser());

        // Sign in with e-mail and password.
        open(main, SignInFragment.newInstance(null), "performance_sign_in_fragment_tag");
        type(main, ViewIds.emailField, ViewIds.passwordField, EMAIL, "secret77");
        Ui.tap(main.findViewById(ViewIds.loginButton));
        assertEquals(EMAIL, auth.getCurrentUser().getEmail());

        // Forgot password: the reset mail is requested and the app says it was sent.
        open(main, SignInFragment.newInstance(EMAIL), "performance_sign_in_fragment_tag");
        Ui.tap(main.findViewById(ViewIds.forgotPasswordText));
        ((EditText) main.findViewById(ViewIds.name_edit)).setText(EMAIL);
        Ui.tap(main.findViewById(ViewIds.clear_button));
        String sent = main.getString(ResourceIds2.resetSentMessage);
        assertTrue(Ui.awaitDialog(sent), Ui.awaitDialog(sent).contains(sent));
    }

    @Test
    public void wrongPasswordShowsTheAppsError() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword("other@example.org", "right-one");
        auth.signOut();
        FragmentActivity main = main();
        open(main, SignInFragment.newInstance(null), "performance_sign_in_fragment_tag");
        type(main, ViewIds.emailField, ViewIds.passwordField, "other@example.org", "wrong-one");
        Ui.tap(main.findViewById(ViewIds.loginButton));
        assertNull(auth.getCurrentUser());
        assertTrue(Ui.dialogText(), Ui.dialogText().contains(main.getString(ResourceIds2.wrongPasswordTitle)));
    }
}
