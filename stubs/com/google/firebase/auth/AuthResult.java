// Stand-in for Firebase Auth: AuthResult of a sign-in.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
    AdditionalUserInfo getAdditionalUserInfo();
}
