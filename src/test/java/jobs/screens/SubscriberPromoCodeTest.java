package jobs.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import app.progress.HintsRepository;
import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.R;
import jobs.lessons.SubscriberEndOfGameTest;
import jobs.shell.AccountTest;
import jobs.shell.Ui;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import servicesserver.ServicesServer;

/** Job 11, promo codes, for a subscriber, in a class of its own (the app keeps subscription state in statics). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SubscriberPromoCodeTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    /** The more tab's promo row opens the code dialog; the code service's answer shows, and the hints of a granted code reach the learner's count through the cloud data that the app syncs. */
    @Test
    public void promoCodeAddsItsHints() throws Exception {
        SubscriberEndOfGameTest.subscribe(app);
        ServicesServer.addPromoCode("HINTS5", "all_in_one_hints_easy", "5");
        int before = new HintsRepository().loadHints(app)[0];
        assertTrue(redeem("  ").contains(app.getString(R.string.promoCodeEmpty)));
        assertTrue(redeem("NOPE").contains(app.getString(R.string.promoCodeInvalid)));
        assertTrue(redeem("HINTS5").contains(app.getString(R.string.easyHintsAdded, "5")));
        assertEquals(before + 5, new HintsRepository().loadHints(app)[0]);
        assertTrue(redeem("HINTS5").contains(app.getString(R.string.promoCodeAlreadyUsed)));
    }

    /** Types the code into the dialog that the promo row opens and returns what the app answers. */
    static String redeem(String code) {
        Activity main = AccountTest.tab(R.id.dash_menu_more);
        Ui.reveal(Ui.row(main, R.string.labelItem17));
        Ui.tap(Ui.row(main, R.string.labelItem17));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.promoCodeInput)).setText(code);
        Ui.tap(dialog.findViewById(R.id.submitButton));
        StoreTest.await(() -> ShadowDialog.getLatestDialog() != dialog);
        String answer = StoreTest.shownDialog();
        Ui.tap(Ui.dialogView(main.getString(android.R.string.ok)));
        if (dialog.isShowing()) Ui.tap(dialog.findViewById(R.id.closeButton)); // an empty code leaves the code dialog open
        return answer;
    }
}
