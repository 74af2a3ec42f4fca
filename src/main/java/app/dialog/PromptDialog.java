package app.dialog;

import android.content.Context;

import app.resources.R;

/** Reminds a user who kept the account that signing in keeps progress synced on every device. */
public class PromptDialog extends MessageDialog2 {
    public void show(Context context) {
        if (context == null) return;
        showMessage(context, context.getString(R.string.settingsSignInTitle), context.getString(R.string.settingsSignInMessage));
    }
}
