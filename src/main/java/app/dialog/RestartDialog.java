package app.dialog;

import android.content.Context;

import app.resources.R;

/**
 * Tells the user that a purchase (types 1, 2) or a restore (type 0) went through; closing it runs
 * the listener, which reloads the screen with the new access.
 */
public class RestartDialog extends MessageDialog2 {
    public RestartListener listener;

    public RestartDialog(Context context) {
        super(context);
        setCallback(() -> {
            if (listener != null) listener.onAction();
        });
    }

    public void setListener(RestartListener listener) {
        this.listener = listener;
    }

    public void showDialog(int type) {
        if (context == null) return;
        showMessage(context, context.getString(type == 0 ? R.string.restoreDialogTitle : R.string.purchaseSuccessTitle),
                context.getString(type == 0 ? R.string.restoreDialogMessage : R.string.purchaseSuccessMessage));
    }

    public boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (isDialogShowing()) dialog.dismiss();
    }

    public interface RestartListener {
        void onAction();
    }
}
