package jobs.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import java.io.InputStream;
import java.net.URL;
import org.robolectric.shadows.ShadowDialog;
import androidx.fragment.app.FragmentActivity;
import app.resources.ResourceIds2;
import app.resources.ViewIds;
import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.R;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import servicesserver.ServicesServer;
import start.StartApp;

/** Job 3 from the main screen, by taps: register, sign out, sign in, reset the password, change and verify the e-mail and delete the account. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h3200dp")
public class AccountTest {
    private static final String EMAIL = "learner@example.org";

    private static FragmentActivity main() {
        FirebaseAuth.getInstance().signOut(); // the sign-in stand-in keeps the previous test's learner
        AppPreferences.disableFirstApplicationStartUp(RuntimeEnvironment.getApplication());
        Ui.online();
        FragmentActivity main = (FragmentActivity) StartApp.launch();
        assertEquals(MainActivity.class, main.getClass());
        return main;
    }

    private static void type(Activity a, int email, int password, String e, String p) {
        ((EditText) a.findViewById(email)).setText(e);
        ((EditText) a.findViewById(password)).setText(p);
    }

    private static View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** Taps the bottom navigation's tab; the main screen on show (a sign-in recreates it) is returned. */
    public static Activity tab(int id) {
        Activity main = Ui.shown();
        main.findViewById(id).performClick();
        StartApp.settle();
        return main;
    }

    /** Registers from the main screen: the more tab's promo-code row asks an unpaid learner to sign in; yes opens the start page, whose register page creates the account. */
    public static Activity register(String email) {
        Activity main = tab(R.id.dash_menu_more);
        Ui.tap(Ui.row(main, R.string.labelItem17));
        Ui.tap(dialogView(ViewIds.confirm_left_button));
        Ui.tap(main.findViewById(ViewIds.registerButton));
        type(main, ViewIds.emailInput, ViewIds.passwordInput, email, "secret77");
        Ui.tap(main.findViewById(ViewIds.signInButton));
        String welcome = main.getString(ResourceIds2.welcomeTitle);
        assertTrue(Ui.awaitDialog(welcome), Ui.awaitDialog(welcome).contains(welcome));
        return Ui.shown();
    }

    /** Opens the sign-in page from the main screen: the more tab's profile row gives a signed-out learner the welcome page, whose button opens it. */
    public static Activity signInPage() {
        Activity main = tab(R.id.dash_menu_more);
        Ui.tap(Ui.row(main, R.string.labelItem38));
        Ui.tap(main.findViewById(ViewIds.signInButton));
        return main;
    }

    /** Signs in with e-mail and password on the sign-in page. */
    public static Activity logIn(Activity main, String email, String password) {
        type(main, ViewIds.emailField, ViewIds.passwordField, email, password);
        Ui.tap(main.findViewById(ViewIds.loginButton));
        return Ui.shown();
    }

    @Test
    public void registerSignOutResetPasswordAndSignIn() {
        main();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        register(EMAIL);
        assertEquals(EMAIL, auth.getCurrentUser().getEmail());

        // Sign out from the you tab's profile page, confirming in the app's dialog.
        Activity main = tab(R.id.dash_menu_you);
        Ui.tap(main.findViewById(ViewIds.sign_out_layout));
        Ui.tap(dialogView(ViewIds.confirm_left_button));
        assertNull(auth.getCurrentUser());

        // Forgot password: the reset mail is requested and the app says it was sent; then the learner signs in.
        main = signInPage();
        Ui.tap(main.findViewById(ViewIds.forgotPasswordText));
        ((EditText) main.findViewById(ViewIds.name_edit)).setText(EMAIL);
        Ui.tap(main.findViewById(ViewIds.clear_button));
        String sent = main.getString(ResourceIds2.resetSentMessage);
        assertTrue(Ui.awaitDialog(sent), Ui.awaitDialog(sent).contains(sent));
        logIn(main, EMAIL, "secret77");
        assertEquals(EMAIL, auth.getCurrentUser().getEmail());
    }

    @Test
    public void changeEmailFromTheProfile() {
        main();
        register("old.address@example.org");
        // The unverified address can be changed: the profile's button opens the screen for the new one.
        Activity main = tab(R.id.dash_menu_you);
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
        main();
        register("to.verify@example.org");
        Activity main = tab(R.id.dash_menu_you);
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

    /** Settings > delete account, confirmed: the learner is signed out and taken to the welcome page; signing in there asks whether to delete the account, and deleting removes it. */
    @Test
    public void deleteAccountEndsAtTheNextSignIn() {
        main();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        Activity main = register("leaving@example.org");
        main = tab(R.id.dash_menu_more);
        Ui.tap(Ui.row(main, R.string.labelItem21));
        Ui.tap(main.findViewById(ViewIds.deleteAccountRow));
        Ui.tap(dialogView(ViewIds.confirm_right_button));
        assertNull(auth.getCurrentUser());
        Ui.tap(Ui.shown().findViewById(ViewIds.signInButton));
        logIn(Ui.shown(), "leaving@example.org", "secret77");
        assertTrue(Ui.dialogText(), Ui.dialogText().contains(main.getString(ResourceIds2.removedAccountTitle)));
        Ui.tap(dialogView(ViewIds.confirm_right_button));
        String deleted = main.getString(ResourceIds2.accountDeletedTitle);
        assertTrue(Ui.awaitDialog(deleted), Ui.awaitDialog(deleted).contains(deleted));
        assertNull(auth.getCurrentUser());
        assertFalse(auth.signInWithEmailAndPassword("leaving@example.org", "secret77").isSuccessful());
    }

    @Test
    public void wrongPasswordShowsTheAppsError() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword("other@example.org", "right-one");
        auth.signOut();
        main();
        logIn(signInPage(), "other@example.org", "wrong-one");
        assertNull(auth.getCurrentUser());
        assertTrue(Ui.dialogText(), Ui.dialogText().contains(RuntimeEnvironment.getApplication().getString(ResourceIds2.wrongPasswordTitle)));
    }
}
