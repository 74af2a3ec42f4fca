package jobs.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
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
import com.norvotix.utils.AppUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import servicesserver.ServicesServer;
import start.StartApp;

/** Job 3 from the main screen, by taps: register, sign out, sign in, reset the password, change and verify the e-mail and delete the account. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AccountTest {
    private static final String EMAIL = "learner@example.org";

    @org.junit.After
    public void endScreens() {
        StartApp.endScreens();
    }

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
        Ui.tap(main.findViewById(id));
        return main;
    }

    /** Registers from the main screen: the more tab's promo-code row asks an unpaid learner to sign in; yes opens the start page, whose register page creates the account. */
    public static Activity register(String email) {
        Activity main = registerPage();
        type(main, ViewIds.emailInput, ViewIds.passwordInput, email, "secret77");
        Ui.tap(main.findViewById(ViewIds.signInButton));
        String welcome = main.getString(ResourceIds2.welcomeTitle);
        assertTrue(Ui.awaitDialog(welcome), Ui.awaitDialog(welcome).contains(welcome));
        Ui.tap(Ui.dialogView(main.getString(android.R.string.ok))); // the welcome is on the screen on show; its OK starts the account's first sync
        await(() -> Ui.shown() != main); // whose end makes the main screen again
        return Ui.shown();
    }

    /** Opens the register page from the main screen: the more tab's promo-code row asks an unpaid learner to sign in; yes opens the start page. */
    private static Activity registerPage() {
        Activity main = tab(R.id.dash_menu_more);
        Ui.reveal(Ui.row(main, R.string.labelItem17));
        Ui.tap(Ui.row(main, R.string.labelItem17));
        Ui.tap(dialogView(ViewIds.confirm_right_button));
        Ui.tap(main.findViewById(ViewIds.registerButton));
        return main;
    }

    /** The device has no connection: no network reaches the internet. */
    private static void offline() {
        android.net.ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), org.robolectric.shadows.ShadowNetworkCapabilities.newInstance());
    }

    /** The dialogs show the app's message with the title and the screen started nothing (no support mail). */
    private static void shownInTheApp(Activity main, int title) {
        assertTrue(Ui.dialogText(), Ui.dialogText().contains(main.getString(title)));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Lets the app's work on other threads (the local servers, the credential client) go on until the condition holds (at most 15 s). */
    private static void await(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            java.util.concurrent.locks.LockSupport.parkNanos(100_000_000L); // real time: they run on their own threads
            StartApp.settle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Signs out from the you tab's profile page, confirming in the app's dialog; once the local data is cleared the main screen is made again. */
    private static Activity signOut() {
        Activity main = tab(R.id.dash_menu_you);
        Ui.reveal(main.findViewById(ViewIds.sign_out_layout));
        Ui.tap(main.findViewById(ViewIds.sign_out_layout));
        Ui.tap(dialogView(ViewIds.confirm_right_button));
        await(() -> Ui.shown() != main);
        return Ui.shown();
    }

    /** Opens the sign-in page from the main screen: the more tab's profile row gives a signed-out learner the welcome page, whose button opens it. */
    public static Activity signInPage() {
        Activity main = tab(R.id.dash_menu_more);
        Ui.reveal(Ui.row(main, R.string.labelItem38)); // the more tab keeps where it was scrolled to
        Ui.tap(Ui.row(main, R.string.labelItem38));
        Ui.tap(main.findViewById(ViewIds.signInButton));
        return main;
    }

    /**
     * Opens the sign-in page once the deleted account's local data is cleared and the main screen made again: that screen
     * opens on the you tab's welcome page, over the bottom tabs, when the dashboard reset reached it before the rebuild (the
     * clearing runs on its own thread), else on a tab, and the more tab's row opens the welcome page.
     */
    private static Activity signInAfterDeleting(Activity deleting) {
        await(() -> Ui.shown() != deleting);
        Activity again = Ui.shown();
        View welcome = onTop(again.getWindow().getDecorView(), ViewIds.signInButton, null);
        if (welcome == null) return signInPage();
        Ui.tap(welcome);
        return again;
    }

    /** The shown view with the id that is drawn last (on top), or the one found before. */
    private static View onTop(View view, int id, View found) {
        if (!view.isShown()) return found;
        if (view.getId() == id) found = view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) found = onTop(((android.view.ViewGroup) view).getChildAt(i), id, found);
        return found;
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

        signOut();
        assertNull(auth.getCurrentUser());

        // Forgot password: the reset mail is requested and the app says it was sent; then the learner signs in.
        Activity main = signInPage();
        Ui.tap(main.findViewById(ViewIds.forgotPasswordText));
        ((EditText) main.findViewById(ViewIds.name_edit)).setText(EMAIL);
        Ui.tap(main.findViewById(ViewIds.clear_button));
        String sent = main.getString(ResourceIds2.resetSentMessage);
        assertTrue(Ui.awaitDialog(sent), Ui.awaitDialog(sent).contains(sent));
        java.util.ArrayList<View> ok = new java.util.ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(ok, main.getString(android.R.string.ok), View.FIND_VIEWS_WITH_TEXT);
        Ui.tap(ok.get(0)); // the message's OK
        assertNull(((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("performance_password_forgot_fragment_tag")); // the reset page closes with it
        logIn(main, EMAIL, "secret77");
        assertEquals(EMAIL, auth.getCurrentUser().getEmail());
    }

    @Test
    public void changeEmailFromTheProfile() {
        main();
        register("old.address@example.org");
        // The unverified address can be changed: the profile's button opens the screen for the new one.
        Activity main = tab(R.id.dash_menu_you);
        Ui.reveal(main.findViewById(ViewIds.change_email_layout));
        Ui.tap(main.findViewById(ViewIds.change_email_layout));
        ((EditText) main.findViewById(ViewIds.nameInput)).setText("new.address@example.org");
        offline(); // offline the app says so, and once the message is closed the page takes the finger again
        Ui.tap(main.findViewById(ViewIds.confirmButton));
        shownInTheApp(main, ResourceIds2.noConnectionTitle);
        Ui.tap(Ui.dialogView(main.getString(android.R.string.ok)));
        Ui.online();
        Ui.tap(main.findViewById(ViewIds.confirmButton));
        String done = main.getString(ResourceIds2.welcomeBackTitle);
        assertTrue(Ui.awaitDialog(done), Ui.awaitDialog(done).contains(done));
        assertEquals("new.address@example.org", AppPreferences.getUserMail(main));
        assertEquals("new.address@example.org", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        // The welcome's OK makes the main screen again without the change page: the more tab's rows take the finger.
        Ui.tap(Ui.dialogView(main.getString(android.R.string.ok)));
        await(() -> Ui.shown() != main);
        Activity more = tab(R.id.dash_menu_more);
        Ui.reveal(Ui.row(more, R.string.labelItem21));
        Ui.tap(Ui.row(more, R.string.labelItem21));
        assertTrue(more.findViewById(ViewIds.deleteAccountRow).isShown());
    }

    @Test
    public void verifyEmailFromTheProfile() throws Exception {
        main();
        register("to.verify@example.org");
        Activity main = tab(R.id.dash_menu_you);
        assertEquals(View.VISIBLE, main.findViewById(ViewIds.first_layout).getVisibility());
        // "Send the mail again": the verification mail goes out and the app says so.
        Ui.reveal(main.findViewById(ViewIds.send_mail_layout));
        Ui.tap(main.findViewById(ViewIds.send_mail_layout));
        String sent = main.getString(ResourceIds2.settingsSignInTitle);
        assertTrue(Ui.awaitDialog(sent), Ui.awaitDialog(sent).contains(sent));
        Ui.tap(Ui.dialogView(main.getString(android.R.string.ok)));
        // The learner opens the link in the mail, then taps "I have verified": the reminder goes.
        try (InputStream in = new URL(ServicesServer.verificationLink("to.verify@example.org")).openStream()) {
            in.readAllBytes();
        }
        Ui.reveal(main.findViewById(ViewIds.first_layout));
        Ui.tap(main.findViewById(ViewIds.first_layout));
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isEmailVerified());
        assertEquals(View.GONE, main.findViewById(ViewIds.first_layout).getVisibility());
    }

    /** Settings > delete account, confirmed: the learner is signed out; signing in again asks whether to delete the account, and deleting removes it. */
    @Test
    public void deleteAccountEndsAtTheNextSignIn() {
        main();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        Activity main = register("leaving@example.org");
        main = tab(R.id.dash_menu_more);
        Ui.reveal(Ui.row(main, R.string.labelItem21));
        Ui.tap(Ui.row(main, R.string.labelItem21));
        Ui.tap(main.findViewById(ViewIds.deleteAccountRow));
        Ui.tap(dialogView(ViewIds.confirm_left_button));
        assertNull(auth.getCurrentUser());
        logIn(signInAfterDeleting(main), "leaving@example.org", "secret77");
        assertTrue(Ui.dialogText(), Ui.dialogText().contains(main.getString(ResourceIds2.removedAccountTitle)));
        Ui.tap(dialogView(ViewIds.confirm_left_button));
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

    @Test
    public void registerOfflineWithoutOrWithAShortPasswordIsToldInTheApp() {
        main();
        Activity main = registerPage();
        offline(); // offline the app says so, and once the message is closed the page takes the finger again
        type(main, ViewIds.emailInput, ViewIds.passwordInput, "new.learner@example.org", "secret77");
        Ui.tap(main.findViewById(ViewIds.signInButton));
        shownInTheApp(main, ResourceIds2.noConnectionTitle);
        Ui.tap(Ui.dialogView(main.getString(android.R.string.ok)));
        Ui.online();
        type(main, ViewIds.emailInput, ViewIds.passwordInput, "new.learner@example.org", "");
        Ui.tap(main.findViewById(ViewIds.signInButton));
        shownInTheApp(main, ResourceIds2.emptyPasswordTitle);
        Ui.tap(Ui.dialogView(main.getString(android.R.string.ok)));
        type(main, ViewIds.emailInput, ViewIds.passwordInput, "new.learner@example.org", "abc");
        Ui.tap(main.findViewById(ViewIds.signInButton));
        shownInTheApp(main, ResourceIds2.shortPasswordTitle);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void unknownEmailIsToldInTheApp() {
        main();
        Activity main = logIn(signInPage(), "nobody@example.org", "secret77");
        shownInTheApp(main, ResourceIds2.noAccountTitle);
    }

    /** A fresh start: the more tab's row opens the you tab's sign-in page, and nothing else starts. */
    @Test
    public void signInFromTheMoreTabsRow() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("row@example.org", "secret77");
        main();
        Activity main = signInPage();
        assertNull(shadowOf(main).getNextStartedActivity());
        logIn(main, "row@example.org", "secret77");
        assertEquals("row@example.org", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    /** The you tab's statistics page shows a signed-out learner the sign-in banner; it opens the welcome page, which signs in. */
    @Test
    public void signInFromTheStatsBanner() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("banner@example.org", "secret77");
        main();
        Activity main = tab(R.id.dash_menu_you);
        Ui.tap(main.findViewById(R.id.tabBarLayout).findViewById(R.id.thirdTabBlock));
        Ui.tap(main.findViewById(ViewIds.bannerContainer));
        Ui.tap(main.findViewById(ViewIds.signInButton));
        logIn(main, "banner@example.org", "secret77");
        assertEquals("banner@example.org", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    /** After signing out, a second account's profile keeps nothing of the first one's name and username. */
    @Test
    public void signOutThenASecondAccountHasAnEmptyProfile() {
        Activity start = main();
        register("first@example.org");
        await(() -> Ui.shown() != start); // signing in makes the main screen again
        Activity main = tab(R.id.dash_menu_you);
        Ui.tap(main.findViewById(ViewIds.edit_layout));
        for (int card : new int[] {ViewIds.avatar_photo_card, ViewIds.logo_photo_card}) { // the name, then the username that the service takes
            Ui.tap(main.findViewById(card));
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(ViewIds.nameEditText)).setText("firstone");
            Ui.tap(dialog.findViewById(ViewIds.saveButton));
            await(() -> !dialog.isShowing());
        }
        Ui.tap(main.findViewById(ViewIds.back_layout));
        Activity signedOut = signOut();
        register("second@example.org");
        await(() -> Ui.shown() != signedOut);
        main = tab(R.id.dash_menu_you);
        Ui.tap(main.findViewById(ViewIds.edit_layout));
        assertEquals("", ((TextView) main.findViewById(ViewIds.edit_name_text)).getText().toString());
        assertEquals("", ((TextView) main.findViewById(ViewIds.edit_username_text)).getText().toString());
    }

    /** The no-account dialog at sign-in, by its words: "dismiss" registers nothing (signing in again asks again); "create" registers the e-mail. */
    @Test
    public void noAccountDialogDismissesOrRegisters() {
        main();
        Activity main = logIn(signInPage(), "asked@example.org", "secret77");
        Ui.tap(word(main, ResourceIds2.noAccountDismiss));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        logIn(main, "asked@example.org", "secret77");
        Ui.tap(word(main, ResourceIds2.noAccountCreate));
        String welcome = main.getString(ResourceIds2.welcomeTitle);
        assertTrue(Ui.awaitDialog(welcome), Ui.awaitDialog(welcome).contains(welcome));
        assertEquals("asked@example.org", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    /** The account dialogs' closing words, tapped: sign-out's and delete-account's keep the learner signed in; after "delete", "keep" at the next sign-in keeps the account. */
    @Test
    public void accountDialogsClosingWordsKeepTheAccount() {
        main();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        register("staying@example.org");
        Activity main = tab(R.id.dash_menu_you);
        Ui.reveal(main.findViewById(ViewIds.sign_out_layout));
        Ui.tap(main.findViewById(ViewIds.sign_out_layout));
        Ui.tap(word(main, ResourceIds2.sign_out_negative));
        main = tab(R.id.dash_menu_more);
        Ui.reveal(Ui.row(main, R.string.labelItem21));
        Ui.tap(Ui.row(main, R.string.labelItem21));
        Ui.tap(main.findViewById(ViewIds.deleteAccountRow));
        Ui.tap(word(main, ResourceIds2.buttonCancel));
        assertEquals("staying@example.org", auth.getCurrentUser().getEmail());
        Ui.tap(main.findViewById(ViewIds.deleteAccountRow));
        Ui.tap(word(main, ResourceIds2.buttonDelete));
        assertNull(auth.getCurrentUser());
        Activity signingIn = logIn(signInAfterDeleting(main), "staying@example.org", "secret77");
        Ui.tap(word(signingIn, ResourceIds2.removedAccountKeep));
        await(() -> Ui.shown() != signingIn); // the sign-in goes on and makes the main screen again
        assertEquals("staying@example.org", auth.getCurrentUser().getEmail());
    }

    /** Jobs 7 and 11 for a learner who registers holding a web plan, which the subscription server records for the new account before and after the welcome's OK: the app takes it in. */
    @Test
    public void registeredLearnersWebPlanIsTakenIn() {
        main();
        Activity main = registerPage();
        type(main, ViewIds.emailInput, ViewIds.passwordInput, "plan@example.org", "secret77");
        Ui.tap(main.findViewById(ViewIds.signInButton));
        Ui.awaitDialog(main.getString(ResourceIds2.welcomeTitle));
        jobs.lessons.SubscriberEndOfGameTest.recordPlan("web", java.util.Collections.singletonMap("product_id", "web_monthly"));
        Ui.tap(Ui.dialogView(main.getString(android.R.string.ok)));
        await(() -> Ui.shown() != main);
        jobs.lessons.SubscriberEndOfGameTest.recordPlan("web", java.util.Collections.singletonMap("product_id", "web_monthly"));
        await(() -> AppUtils.isSubscribed(Ui.shown()));
    }

    /** The showing dialog's word with the text. */
    private static View word(Activity a, int text) {
        return Ui.dialogView(a.getString(text));
    }
}
