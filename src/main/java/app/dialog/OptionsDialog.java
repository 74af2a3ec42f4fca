/*
 * Builds and shows a sign-in prompt as a card with a title, a message and two text buttons, and
 * reports the user's choice to an OptionsListener. Each call to display creates a new Dialog,
 * fills it through the base class's card and button builders, and then wires the handlers. Yes
 * calls onConfirm. No, and a cancel by back or an outside touch, call onDismiss. Each button click
 * closes the dialog animated before it calls the listener.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import app.resources.R;
import app.resources.ResourceIdsBatch;

/**
 * Asks a signed-out user to sign in before content is downloaded: confirm goes to sign-in, the
 * other button or a cancel only closes.
 */
public class OptionsDialog extends BaseDialog {
    public final Context context;
    public final OptionsListener listener;

    public OptionsDialog(Context context, OptionsListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void display(boolean animated) {
        // A finishing Activity cannot host a new window, so nothing is shown and no listener
        // method runs.
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;
        dialog = new Dialog(context, ResourceIdsBatch.dialog_theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView no = textButton(context, context.getString(R.string.buttonLoginNo));
        TextView yes = textButton(context, context.getString(R.string.buttonLoginYes));
        dialog.setContentView(buildCard(context, context.getString(R.string.titleLogin), context.getString(R.string.messageLogin), no, yes));
        setupWindow();
        // Back and outside touches cancel the dialog, and that reports onDismiss just as the no
        // button does.
        dialog.setOnCancelListener(d -> listener.onDismiss());
        no.setOnClickListener(v -> {
            dismissAnimated();
            listener.onDismiss();
        });
        yes.setOnClickListener(v -> {
            dismissAnimated();
            listener.onConfirm();
        });
        // When animated is false the dialog appears at once through Dialog.show; otherwise the
        // base class's animated show is used.
        if (animated) showAnimated();
        else dialog.show();
    }

    public interface OptionsListener {
        void onConfirm();

        void onDismiss();
    }
}
