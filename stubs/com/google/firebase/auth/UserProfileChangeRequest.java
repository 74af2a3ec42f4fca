// Stand-in for Firebase Auth: UserProfileChangeRequest, a new display name.
package com.google.firebase.auth;

/**
 * Carries only a display name, where Firebase's request can also carry a photo URI.
 */
public class UserProfileChangeRequest {
    final String displayName;

    UserProfileChangeRequest(Builder b) { displayName = b.displayName; }

    public static class Builder {
        String displayName;

        public Builder setDisplayName(String name) { displayName = name; return this; }
        public UserProfileChangeRequest build() { return new UserProfileChangeRequest(this); }
    }
}
