/*
 * Builds a confirmation card with cancel and confirm buttons on each call to show, and reports the
 * choice to an optional Listener. The buttons close the dialog animated before they call onCancel
 * or onConfirm. A cancel by back or an outside touch also reports onCancel. setListener works
 * before or after show, because each handler reads the field when it fires.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import app.resources.R;
import app.resources.ResourceIdsBatch;

/** Asks whether to sign out: confirm signs out, the other button (or back) cancels. */
public class SignOutDialog extends BaseDialog {
    public Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void show(Context context) {
        // A null context or a finishing Activity shows nothing, and no callback runs.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) return;
        dialog = new Dialog(context, ResourceIdsBatch.dialog_theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView cancel = textButton(context, context.getString(R.string.sign_out_negative));
        TextView confirm = textButton(context, context.getString(R.string.sign_out_positive));
        dialog.setContentView(buildCard(context, context.getString(R.string.sign_out_title), context.getString(R.string.sign_out_message), cancel, confirm));
        setupWindow();
        dialog.setOnCancelListener(d -> {
            if (listener != null) listener.onCancel();
        });
        cancel.setOnClickListener(v -> {
            dismissAnimated();
            if (listener != null) listener.onCancel();
        });
        // The dialog is asked to close before onConfirm runs.
        confirm.setOnClickListener(v -> {
            dismissAnimated();
            if (listener != null) listener.onConfirm();
        });
        showAnimated();
    }

    public interface Listener {
        void onConfirm();

        void onCancel();
    }
}
