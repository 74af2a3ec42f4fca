package achievements;

import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import logging.Logger;

/**
 * Runs after a new sign-in: the signed-in user becomes the current user of the app's data and logs.
 */
public class LoginSetup {
    public void run(Context context) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (context == null || user == null) {
            return;
        }
        String uid = AppUtils.getFirebaseUid(context, user);
        AppPreferences.setCurrentUserId(context, uid);
        Logger.getInstance().setUserId(uid);
    }
}
