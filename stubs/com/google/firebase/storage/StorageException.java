// Stand-in for Cloud Storage for Firebase: StorageException (object not found, local I/O failure).
package com.google.firebase.storage;

import com.google.firebase.FirebaseException;

public class StorageException extends FirebaseException {
    public static final int ERROR_UNKNOWN = -13000;
    public static final int ERROR_OBJECT_NOT_FOUND = -13010;
    private final int errorCode;

    StorageException(int errorCode, String message) { super(message); this.errorCode = errorCode; }
    public int getErrorCode() { return errorCode; }
}
