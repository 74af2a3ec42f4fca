package app.dialog;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import app.resources.R;

/**
 * Tells the user that notifications are off, so hands-free playback shows no controls; closing it
 * opens the app's notification settings.
 */
public class AlarmPermissionDialog extends MessageDialog2 {

    public AlarmPermissionDialog(Context context) {
        super(context);
        setCallback(() -> {
            try {
                context.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName()));
            } catch (Exception ignore) {
            }
        });
    }

    @Override
    public void showDialog(boolean cancelable) {
        if (context == null) return;
        title = context.getString(R.string.notificationPermissionTitle);
        message = context.getString(R.string.notificationPermissionMessage);
        super.showDialog(cancelable);
    }
}
