// Stand-in for Firebase Auth: FirebaseUserMetadata, the creation time.
package com.google.firebase.auth;

public interface FirebaseUserMetadata {
    long getCreationTimestamp();
}
