package auth.credential;

import safeparcel.SafeParcel;

/**
 * Gives access to the signed-in user and extra info.
 */
public interface AuthResult extends SafeParcel {
  public UserProfile getUser() ;

  public AdditionalUserInfo getAdditionalUserInfo() ;
}
