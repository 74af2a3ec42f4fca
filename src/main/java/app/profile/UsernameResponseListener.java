/*
 * Handles the server reply to a username change by mapping the JSON body to a code, then the code
 * to dialog updates. The loading animation is hidden in every case. Code -1 means success: the
 * name is saved, the dialog's callback runs if one is set, and the dialog is dismissed.
 */
package app.profile;

import android.view.View;

import resources.StringIds;

import com.norvotix.utils.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Response;

public class UsernameResponseListener implements Response.Listener {

    public final String finalName;
    public final UsernameTaskListener taskListener;


    public UsernameResponseListener(UsernameTaskListener usernameTaskListener, String name) {
        this.finalName = name;
        this.taskListener = usernameTaskListener;
    }

    @Override
    public void onResponse(Object response) {
        parseResponse((String) response);
    }

    /**
     * A body that fails to parse, or has no "success" field, sets the code to 0 and is treated
     * as an unknown error.
     */
    public void parseResponse(String response) {
        // -1 survives only when success is true. For example,
        // {"success":false,"error":{"code":102}} yields 102, and a false success without an error
        // object also falls to 0.
        int code = -1;
        try {
            JSONObject json = new JSONObject(response);
            if (!json.getBoolean("success")) {
                code = json.getJSONObject("error").getInt("code");
            }
        } catch (JSONException ignored) {
            code = 0;
        }
        this.taskListener.dialog.hideLoading();
        if (code == -1) {
            AppPreferences.setUserNormalName(EditNameDialog.getContext(this.taskListener.dialog), this.finalName);
            if (EditNameDialog.getCallbackHolder(this.taskListener.dialog) != null && EditNameDialog.CallbackHolder.getCallback(EditNameDialog.getCallbackHolder(this.taskListener.dialog)) != null) {
                EditNameDialog.CallbackHolder.getCallback(EditNameDialog.getCallbackHolder(this.taskListener.dialog)).onDone();
            }
            EditNameDialog.dismissOnUsernameChanged(this.taskListener.dialog);
            return;
        }
        // The error view becomes visible for every failure code, but only 101, 102 and 103 set its
        // text, so other codes, such as 0, leave whatever text it already held.
        EditNameDialog.getErrorView(this.taskListener.dialog).setVisibility(View.VISIBLE);
        switch (code) {
            case 101:
                EditNameDialog.getErrorView(this.taskListener.dialog).setText(StringIds.usernameError101);
                return;
            case 102:
                EditNameDialog.getErrorView(this.taskListener.dialog).setText(StringIds.usernameError102);
                return;
            case 103:
                EditNameDialog.getErrorView(this.taskListener.dialog).setText(StringIds.invalidNameError);
                return;
            default:
                return;
        }
    }

}
