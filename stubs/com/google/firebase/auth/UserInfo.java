// Stand-in for Firebase Auth: UserInfo, a user's profile at one provider.
package com.google.firebase.auth;

public interface UserInfo {
    String getUid();
    String getProviderId();
    String getDisplayName();
    String getEmail();
    String getPhoneNumber();
    boolean isEmailVerified();
}
