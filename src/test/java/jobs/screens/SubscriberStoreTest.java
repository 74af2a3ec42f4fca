package jobs.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.R;
import com.norvotix.utils.AppPreferences;
import java.util.HashMap;
import java.util.Map;
import jobs.shell.Ui;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import servicesserver.ServicesServer;
import start.StartApp;

/** Job 11 for a family subscriber, in a class of its own (the app keeps subscription state in statics). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SubscriberStoreTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    /** A signed-in learner whose family plan (bought on the web) the subscription server records under the family's document. */
    static Activity familySubscriber(Context context) throws Exception {
        Map<String, Object> plan = new HashMap<>();
        plan.put("product_id", "web_family");
        plan.put("family_type", 1);
        return jobs.lessons.SubscriberEndOfGameTest.subscribe(context, "owner@example.org", "family-1", plan);
    }

    /** Lets the family service answer on its own thread, in real time (at most 10 s). */
    private static void await(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            java.util.concurrent.locks.LockSupport.parkNanos(100_000_000L);
            StartApp.settle();
        }
    }

    /** The store tab's manage-plans row of the family plan opens its members from the family service; the invite shares the plan's code; revoking a member removes it there. */
    @Test
    public void familyPlanListsInvitesAndRevokesMembers() throws Exception {
        familySubscriber(app);
        ServicesServer.addFamilyMember("family-1", "u2", "Ana", "ana@example.org", true);
        ServicesServer.addFamilyMember("family-1", "u3", "Ben", "ben@example.org", false);
        Activity screen = Ui.shown();
        Ui.tap(screen.findViewById(R.id.dash_menu_store));
        Ui.reveal(screen.findViewById(R.id.subscriptionList).findViewById(R.id.itemLayout));
        Ui.tap(screen.findViewById(R.id.subscriptionList).findViewById(R.id.itemLayout)); // the family plan's row
        await(() -> AppPreferences.getFamilyMembers(screen, "family-1") != null);
        StartApp.settle();
        RecyclerView members = screen.findViewById(R.id.membersList);
        assertEquals(3, members.getAdapter().getItemCount()); // the owner, Ana and Ben
        StringBuilder shown = new StringBuilder();
        StoreTest.texts(members, shown);
        assertTrue(shown.toString().contains("ana@example.org"));

        Ui.tap(screen.findViewById(R.id.inviteButton));
        Ui.tap(Ui.dialogView(screen.getString(R.string.invite_friends_redeem_your_invite_button)));
        Intent invite = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).contains("family-1")); // the plan's code

        await(() -> false); // the members fetched again as the invite closes arrive before the revoke
        Ui.reveal(members.getChildAt(1).findViewById(R.id.familyMemberAction));
        Ui.tap(members.getChildAt(1).findViewById(R.id.familyMemberAction));
        Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_right_button));
        await(() -> !AppPreferences.getFamilyMembers(screen, "family-1").contains("ana@example.org"));
        assertFalse(AppPreferences.getFamilyMembers(screen, "family-1").contains("ana@example.org"));
        assertTrue(AppPreferences.getFamilyMembers(screen, "family-1").contains("ben@example.org"));
    }

    /** The more tab's restore row opens the restore page, which refuses an order id shorter than the store's. */
    @Test
    public void restoreRefusesAShortOrderId() throws Exception {
        familySubscriber(app);
        Activity screen = Ui.shown();
        Ui.tap(screen.findViewById(R.id.dash_menu_more));
        Ui.reveal(Ui.row(screen, R.string.labelItem29));
        Ui.tap(Ui.row(screen, R.string.labelItem29));
        ((EditText) screen.findViewById(R.id.orderIdInput)).setText("GPA.1234-5678");
        Ui.tap(screen.findViewById(R.id.restoreButton));
        assertTrue(StoreTest.shownDialog().contains(screen.getString(R.string.invalidOrderTitle)));
    }

    /** A full-length order id (24 characters) that the store doesn't know: the restore function answers an invalid order, which the page shows. */
    @Test
    public void restoreShowsAnUnknownFullLengthOrderIdAsInvalid() throws Exception {
        familySubscriber(app);
        Activity screen = Ui.shown();
        Ui.tap(screen.findViewById(R.id.dash_menu_more));
        Ui.reveal(Ui.row(screen, R.string.labelItem29));
        Ui.tap(Ui.row(screen, R.string.labelItem29));
        ((EditText) screen.findViewById(R.id.orderIdInput)).setText("GPA.1234-5678-9012-34567");
        Ui.tap(screen.findViewById(R.id.restoreButton));
        assertTrue(StoreTest.shownDialog().contains(screen.getString(R.string.invalidOrderTitle)));
    }
}
