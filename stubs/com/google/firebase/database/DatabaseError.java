// Stand-in for Firebase Realtime Database: DatabaseError.
package com.google.firebase.database;

public class DatabaseError {
    /**
     * Unlike Firebase's DatabaseError, no getCode() here.
     */
    private final String message, details;

    DatabaseError(String message, String details) { this.message = message; this.details = details; }

    public String getMessage() { return message; }
    public String getDetails() { return details; }
}
