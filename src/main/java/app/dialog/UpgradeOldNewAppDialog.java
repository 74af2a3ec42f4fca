package app.dialog;

import android.content.Context;

import app.resources.ResourceIds2;

/**
 * Tells a user of the old app that their data came over to the new one.
 */
public class UpgradeOldNewAppDialog extends MessageDialog2 {

    public UpgradeOldNewAppDialog(Context context) {
        super(context);
    }

    public void show() {
        showMessage(context, context.getString(ResourceIds2.upgradeOldNewAppTitle), context.getString(ResourceIds2.upgradeOldNewAppMessage));
    }
}
