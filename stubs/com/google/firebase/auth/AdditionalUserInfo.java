// Stand-in for Firebase Auth: AdditionalUserInfo, the provider profile of a sign-in.
package com.google.firebase.auth;

import java.util.Map;

public interface AdditionalUserInfo {
    Map<String, Object> getProfile();
    boolean isNewUser();
}
