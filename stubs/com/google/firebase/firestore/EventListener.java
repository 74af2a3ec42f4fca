// Stand-in for Cloud Firestore: EventListener of snapshot updates.
package com.google.firebase.firestore;

public interface EventListener<T> { void onEvent(T value, FirebaseFirestoreException error); }
