// Stand-in for Cloud Firestore: FirebaseFirestoreException.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    /**
     * Takes only a message; the Firestore class's constructors also take an error Code, which this
     * stub has none of.
     */
    public FirebaseFirestoreException(String message) { super(message); }
}
