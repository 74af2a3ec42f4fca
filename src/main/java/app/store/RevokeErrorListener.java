/*
 * Handles a failed revoke request: dismisses the loading dialog first, then applies the same rule
 * as the member fetch, where a non-owner with an error message goes to showUpgradeDialog and any
 * non-empty message is shown in a dialog.
 */
package app.store;

import android.content.Context;

import app.dialog.LoadingDialog2;
import app.dialog.MessageDialog2;
import app.resources.ResourceIds2;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class RevokeErrorListener implements Response.ErrorListener {

    public final LoadingDialog2 loadingDialog;
    public final Context context;
    public final RevokeCompleteListener completeListener;

    public RevokeErrorListener(RevokeCompleteListener completeListener, LoadingDialog2 loadingDialog, Context context) {
        this.loadingDialog = loadingDialog;
        this.context = context;
        this.completeListener = completeListener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Dismissed on each error, including ones without a message to show.
        loadingDialog.dismiss();
        String errorMessage = error.getMessage();
        if (!FamilySharingFragment.isOwner(completeListener.fragment) && errorMessage != null && !errorMessage.isEmpty()) {
            completeListener.fragment.showUpgradeDialog();
        }
        if (errorMessage != null && !errorMessage.isEmpty()) {
            MessageDialog2 messageDialog2 = new MessageDialog2();
            messageDialog2.showMessage(context, context.getResources().getString(ResourceIds2.errorTitle), errorMessage);
        }
    }
}
