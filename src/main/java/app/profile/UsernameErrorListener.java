/*
 * Volley error callback for the username change request: on any network or HTTP error it only
 * hides the dialog's loading animation, leaving the dialog open with no new error text.
 */
package app.profile;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class UsernameErrorListener implements Response.ErrorListener {

    public final UsernameTaskListener taskListener;


    public UsernameErrorListener(UsernameTaskListener usernameTaskListener) {
        this.taskListener = usernameTaskListener;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        this.taskListener.dialog.hideLoading();
    }

}
