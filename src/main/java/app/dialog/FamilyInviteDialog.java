/*
 * Builds a card whose message is the inviteInfo string filled with the plan title and the
 * subscription id. Cancel only fades the card out. Share opens the system chooser with that same
 * text, then fades the card out. The dismiss callback runs whenever the dialog closes, by any
 * route.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.widget.TextView;

import app.resources.R;
import app.resources.ResourceIdsBatch;

/**
 * Invites a member to the family plan: shows the plan's invite code (its subscription id) and
 * shares it as text; the callback runs when the dialog closes.
 */
public class FamilyInviteDialog extends BaseDialog {
    public InviteDismissCallback callback;

    public void setDismissCallback(InviteDismissCallback callback) {
        this.callback = callback;
    }

    public void showInviteDialog(final Context context, final String subscriptionId) {
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) return;
        // A null id becomes an empty string, so the text shown and shared never contains "null".
        final String text = context.getString(R.string.inviteInfo, context.getString(R.string.familyPlanTitle), subscriptionId == null ? "" : subscriptionId);
        dialog = new Dialog(context, ResourceIdsBatch.dialog_theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView close = textButton(context, context.getString(android.R.string.cancel));
        TextView share = textButton(context, context.getString(R.string.invite_friends_redeem_your_invite_button));
        dialog.setContentView(buildCard(context, context.getString(R.string.familyPlanTitle), text, close, share));
        setupWindow();
        // Fires at the end of the fade, and also after a back press or an outside tap.
        dialog.setOnDismissListener(d -> {
            if (callback != null) callback.onDismiss();
        });
        close.setOnClickListener(v -> dismissAnimated());
        share.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
            // If starting the chooser throws, the error is swallowed and the card still closes
            // below.
            try {
                context.startActivity(Intent.createChooser(intent, null));
            } catch (Exception ignored) {
            }
            dismissAnimated();
        });
        showAnimated();
    }

    public interface InviteDismissCallback {
        void onDismiss();
    }
}
