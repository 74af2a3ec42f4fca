package jobs.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import java.io.InputStream;
import java.net.URL;
import app.profile.ProfileFragment;
import org.robolectric.shadows.ShadowDialog;
import androidx.fragment.app.FragmentActivity;
import app.profile.SignInFragment;
import app.profile.SignInFragment2;
import app.screens.DeleteAccountFragment;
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
import servicesserver.ServicesServer;
import start.StartApp;

/** Job 3: register (the address verified), sign out, sign in, reset the password, change and verify the e-mail and delete the account through the app's own screens. */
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

    /** Registers the address with the app's "create account" screen; the app welcomes the new learner. */
    private static void register(FragmentActivity main, String email) {
        open(main, new SignInFragment2(), "performance_register_fragment_tag");
        type(main, ViewIds.emailInput, ViewIds.passwordInput, email, "secret77");
        Ui.tap(main.findViewById(ViewIds.signInButton));
        assertTrue(Ui.awaitDialog(main.getString(ResourceIds2.welcomeTitle)).contains(main.getString(ResourceIds2.welcomeTitle)));
    }

    @Test
    public void changeEmailFromTheProfile() {
        FragmentActivity main = main();
        register(main, "old.address@example.org");
        open(main, new ProfileFragment(), "profile");
        // The unverified address can be changed: the profile's button opens the screen for the new one.
        Ui.tap(main.findViewById(ViewIds.change_email_layout));
        ((EditText) main.findViewById(ViewIds.nameInput)).setText("new.address@example.org");
        Ui.tap(main.findViewById(ViewIds.confirmButton));
        String done = main.getString(ResourceIds2.welcomeBackTitle);
        assertTrue(Ui.awaitDialog(done), Ui.awaitDialog(done).contains(done));
        assertEquals("new.address@example.org", AppPreferences.getUserMail(main));
        assertEquals("new.address@example.org", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void verifyEmailFromTheProfile() throws Exception {
        FragmentActivity main = main();
        register(main, "to.verify@example.org");
        open(main, new ProfileFragment(), "profile");
        assertEquals(View.VISIBLE, main.findViewById(ViewIds.first_layout).getVisibility());
        // "Send the mail again": the verification mail goes out and the app says so.
        Ui.tap(main.findViewById(ViewIds.send_mail_layout));
        String sent = main.getString(ResourceIds2.settingsSignInTitle);
        assertTrue(Ui.awaitDialog(sent), Ui.awaitDialog(sent).contains(sent));
        // The learner opens the link in the mail, then taps "I have verified": the reminder goes.
        try (InputStream in = new URL(ServicesServer.verificationLink("to.verify@example.org")).openStream()) {
            in.readAllBytes();
        }
        Ui.tap(main.findViewById(ViewIds.first_layout));
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isEmailVerified());
        assertEquals(View.GONE, main.findViewById(ViewIds.first_layout).getVisibility());
    }

    @Test
    public void deleteAccountAsksAgainAtTheNextSignIn() {
        FragmentActivity main = main();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        register(main, "leaving@example.org");
        // Settings > delete account, confirmed: the learner is signed out.
        open(main, new DeleteAccountFragment(), "tag_menu_21");
        Ui.tap(main.findViewById(ViewIds.deleteAccountRow));
        Ui.tap(dialogView(ViewIds.confirm_right_button));
        assertNull(auth.getCurrentUser());
        // Signing in with the same account asks whether to delete it; deleting removes the account.
        open(main, SignInFragment.newInstance(null), "performance_sign_in_fragment_tag");
        type(main, ViewIds.emailField, ViewIds.passwordField, "leaving@example.org", "secret77");
        Ui.tap(main.findViewById(ViewIds.loginButton));
        assertTrue(Ui.dialogText(), Ui.dialogText().contains(main.getString(ResourceIds2.removedAccountTitle)));
        Ui.tap(dialogView(ViewIds.confirm_right_button));
        String deleted = main.getString(ResourceIds2.accountDeletedTitle);
        assertTrue(Ui.awaitDialog(deleted), Ui.awaitDialog(deleted).contains(deleted));
        assertNull(auth.getCurrentUser());
        assertFalse(auth.signInWithEmailAndPassword("leaving@example.org", "secret77").isSuccessful());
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
