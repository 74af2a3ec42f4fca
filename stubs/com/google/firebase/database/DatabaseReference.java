// Stand-in for Firebase Realtime Database: DatabaseReference to a node of the local tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Map;

/**
 * Writes apply at once and return finished tasks; runTransaction calls doTransaction just once,
 * under the database lock, where Firebase may call it again, and it never reports an error.
 */
public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase db, String path) { super(db, path, null, null, null, 0, 0); }

    public String getKey() { return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1); }
    public DatabaseReference child(String pathString) { return new DatabaseReference(db, FirebaseDatabase.clean(path + "/" + pathString)); }

    public Task<Void> setValue(Object value) { db.write(path, value); return Tasks.forResult(null); }
    public Task<Void> removeValue() { db.write(path, null); return Tasks.forResult(null); }

    public Task<Void> updateChildren(Map<String, Object> update) {
        synchronized (db) {
            for (Map.Entry<String, Object> e : update.entrySet()) db.set(FirebaseDatabase.clean(path + "/" + e.getKey()), e.getValue());
            db.changed(path);
        }
        return Tasks.forResult(null);
    }

    public void runTransaction(Transaction.Handler handler) {
        Transaction.Result result;
        synchronized (db) {
            MutableData data = new MutableData(FirebaseDatabase.export(db.read(path)));
            result = handler.doTransaction(data);
            if (result.success) db.write(path, data.value);
        }
        DataSnapshot snapshot = snapshot();
        FirebaseDatabase.post(() -> handler.onComplete(null, result.success, snapshot));
    }
}
