// Stand-in for Cloud Firestore: DocumentReference into the local in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * set with SetOptions ignores which options were given and always merges every field, even when
 * mergeFields was asked for.
 */
public class DocumentReference {
    final FirebaseFirestore db;
    final String path;

    DocumentReference(FirebaseFirestore db, String path) { this.db = db; this.path = path; }

    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }
    public CollectionReference collection(String collectionPath) { return new CollectionReference(db, path + "/" + collectionPath); }

    public Task<DocumentSnapshot> get() { return Tasks.forResult(new DocumentSnapshot(this, db.read(path))); }
    public Task<Void> set(Object data) { db.write(path, FirebaseFirestore.cast(data), false); return Tasks.forResult(null); }
    public Task<Void> set(Object data, SetOptions options) { db.write(path, FirebaseFirestore.cast(data), true); return Tasks.forResult(null); }
    public Task<Void> delete() { db.delete(path); return Tasks.forResult(null); }
}
