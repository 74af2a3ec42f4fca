// Stand-in for Cloud Firestore: CollectionReference in the local in-memory store.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.UUID;

/**
 * document() makes a 20-character ID of lowercase hex digits, where Firestore uses letters of both
 * cases and digits.
 */
public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore db, String path) { super(db, path, new ArrayList<>()); }

    public DocumentReference document(String documentPath) { return new DocumentReference(db, path + "/" + documentPath); }
    public DocumentReference document() { return document(UUID.randomUUID().toString().replace("-", "").substring(0, 20)); }
}
