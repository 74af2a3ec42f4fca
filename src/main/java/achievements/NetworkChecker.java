/*
 * Decides whether guest-pass offers apply and manages their data in Firestore. shouldShowGuestPass
 * combines the remote-config switch and limit with the locally stored invite count and an active
 * subscription. loadInvitedCount refreshes that stored count from the user's profile document and
 * reports it through the optional GuestPassCallback in holder. createGuestPass writes a new pass
 * document and, once it is stored, passes its id to showShareIntent, which opens the system share
 * sheet with an invite link.
 */
package achievements;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.auth.FirebaseUser;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import app.progress.SubscriptionManager;

import java.util.HashMap;
import java.util.Map;

import com.google.firebase.firestore.FieldValue;

public class NetworkChecker {
    public boolean shouldShowGuestPass(Context context) {
        // True only when a pass is still available by count and the user has an active
        // subscription for the stored language id.
        return isUpdatePending(context) && SubscriptionManager.getInstance(context).hasActiveSubscription(com.norvotix.utils.AppUtils.getStoredLanguageId(context));
    }

    public boolean isUpdatePending(Context context) {
        // The count must be strictly below the limit: with a limit of 3, counts 0 to 2 pass and 3
        // does not.
        return new RemoteConfigReader().hasGuestPass(context) && com.norvotix.utils.AppPreferences.getGuestCount(context) < new RemoteConfigReader().getGuestPassLimit(context);
    }

    public boolean isOnline(Context context) {
        // A network status of 0 means offline; any other value counts as online.
        return com.norvotix.utils.AppUtils.getNetworkStatus(context) != 0;
    }

    public boolean isAvailable(Context context) {
        return isOnline(context);
    }

    /** Loads the invited count at start when online, so guest-pass screens show it at once. */
    public void startMonitoring(Context context) {
        if (isOnline(context)) {
            loadInvitedCount(context);
        }
    }

    /**
     * Reads app/c_v1/u/<uid>, stores profile.guest_pass_invited in preferences when present, then
     * calls the listener with the stored count. After a failed read or a missing field, the
     * listener gets the previously stored value. A signed-out user gets no callback.
     */
    public void loadInvitedCount(Context context) {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        if (firebaseUser == null) return;

        FirebaseFirestore.getInstance()
                .collection("app")
                .document("c_v1")
                .collection("u")
                .document(com.norvotix.utils.AppUtils.getFirebaseUid(context, firebaseUser))
                .get()
                .addOnCompleteListener(task -> {
                    new StringBuilder().append("onComplete: ").append(task.isSuccessful());

                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();

                        if (document.exists() && document.contains("profile")) {

                            Map profile = (Map) document.get("profile");

                            if (profile != null && profile.containsKey("guest_pass_invited")) {
                                // String.valueOf followed by parseInt accepts a whole number such
                                // as 2, but a value such as 2.0 or text throws
                                // NumberFormatException, and the listener below is then not
                                // called.
                                com.norvotix.utils.AppPreferences.setGuestCount(context, Integer.parseInt(String.valueOf(profile.get("guest_pass_invited"))));
                            }
                        }
                    }

                    if (NetworkChecker.this.holder != null && NetworkChecker.this.holder.listener != null) {
                         NetworkChecker.this.holder.listener.onInviteCountLoaded(com.norvotix.utils.AppPreferences.getGuestCount(context));
                    }
                });
    }

    /**
     * Creates the holder on first use; later calls return the same one.
     */
    public final GuestPassListenerHolder ensureListenerHolder() {
        if (holder != null) return holder;

        holder = new GuestPassListenerHolder();

        return holder;
    }

    public void setListener(GuestPassCallback cb) {
        GuestPassListenerHolder h = ensureListenerHolder();
        h.listener = cb;
    }

    public interface GuestPassCallback {
        void onInviteCountLoaded(int count);
    }
    public static class GuestPassListenerHolder {
        public GuestPassCallback listener;
    }
    public GuestPassListenerHolder holder;

    /**
     * The code becomes the link's query value. The subject, body and chooser title come from
     * string resources, with name filled into the body; any exception, such as there being no app
     * to share with, is ignored and nothing is shown.
     */
    public final void showShareIntent(Context context, String name, String code) {
        String link = "https://invite.example/guestpass" + "?code=" + code;

        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("text/plain");

            String subject = context.getResources().getString(app.resources.ResourceIds2.w7);
            String body = context.getResources().getString(app.resources.ResourceIds2.v7, name) + "\n" + link;

            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);

            context.startActivity(Intent.createChooser(intent, context.getResources().getString(app.resources.ResourceIds2.x7)));
        } catch (Exception ignored) {
        }
    }

    /**
     * Does nothing for a signed-out user. The document id is generated on the client first, so one
     * id serves as both the pass document and the shared code; used starts false and created is
     * set by the server. The share sheet opens only after the write succeeds.
     */
    public void createGuestPass(Context context) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            FirebaseFirestore firestore = FirebaseFirestore.getInstance();

            Map<String, Object> data = new HashMap<>();
            data.put("uid", com.norvotix.utils.AppUtils.getFirebaseUid(context, user));
            data.put("used", false);
            data.put("created", FieldValue.serverTimestamp());

            String code = firestore.collection("g_p").document().getId();

            firestore.collection("g_p")
                    .document(code)
                    .set(data)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            NetworkChecker.this.showShareIntent(context, user.getDisplayName(), code);
                        } else {
                            new StringBuilder().append(task.getException()).append("");
                        }
                    });
        }
    }
}
