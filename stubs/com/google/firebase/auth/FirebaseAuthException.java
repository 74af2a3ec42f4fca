// Stand-in for Firebase Auth: FirebaseAuthException with its error code.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    public FirebaseAuthException(String errorCode, String message) { super(message); }
}
