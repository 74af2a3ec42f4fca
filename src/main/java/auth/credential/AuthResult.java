/*
 * Parcelable result contract giving the signed-in user profile and extra information about the
 * user.
 */
package auth.credential;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public interface AuthResult extends SafeParcelable {
  public UserProfile getUser() ;

  public AdditionalUserInfo getAdditionalUserInfo() ;
}
