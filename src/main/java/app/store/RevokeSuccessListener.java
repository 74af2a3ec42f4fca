/*
 * Finishes a successful revoke: it dismisses the loading dialog, confirms with a message naming
 * the email, and makes the fragment fetch its members again so the cache and list follow the
 * server.
 */
package app.store;

import android.content.Context;

import app.dialog.LoadingDialog2;
import app.dialog.MessageDialog2;
import app.resources.ResourceIds2;

import com.android.volley.Response;

public class RevokeSuccessListener implements Response.Listener {

    public final LoadingDialog2 loadingDialog;
    public final Context context;
    public final String email;
    public final RevokeCompleteListener completeListener;

    public RevokeSuccessListener(RevokeCompleteListener completeListener, LoadingDialog2 loadingDialog, Context context, String email) {
        this.loadingDialog = loadingDialog;
        this.context = context;
        this.email = email;
        this.completeListener = completeListener;
    }

    @Override
    public void onResponse(Object response) {
        // The response body is not used; any reply counts as success.
        handleSuccess((String) response);
    }

    public void handleSuccess(String response) {
        loadingDialog.dismiss();
        MessageDialog2 messageDialog2 = new MessageDialog2();
        // The "#000000" in the confirmation text is replaced with the fragment's countryCode.
        messageDialog2.showMessage(context, context.getResources().getString(ResourceIds2.familyRevokeTitle), context.getResources().getString(ResourceIds2.familyRevokedMessage, email).replace("#000000", FamilySharingFragment.getCountryCode(completeListener.fragment)));
        FamilySharingFragment.refreshMembersFromServer(completeListener.fragment, context);
    }
}
