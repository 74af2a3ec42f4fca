/*
 * Single-method callback that receives a zzahn response and a UserProfile together.
 */
package auth.internal;

import auth.credential.UserProfile;

import com.google.android.gms.internal.firebase_auth_api.zzahn;

public interface UserResultCallback {
  void onUserLoaded(zzahn userResponse, UserProfile userProfile);
}
