// Stand-in for Cloud Firestore: Query over one collection of the local store, with field filters.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Query {
    final FirebaseFirestore db;
    final String path;
    final List<Predicate<DocumentSnapshot>> filters;

    Query(FirebaseFirestore db, String path, List<Predicate<DocumentSnapshot>> filters) { this.db = db; this.path = path; this.filters = filters; }

    public Query whereEqualTo(String field, Object value) { return where(d -> compare(d.get(field), value) == 0); }
    public Query whereGreaterThan(String field, Object value) { return where(d -> compare(d.get(field), value) > 0); }

    private Query where(Predicate<DocumentSnapshot> p) { List<Predicate<DocumentSnapshot>> f = new ArrayList<>(filters); f.add(p); return new Query(db, path, f); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        Object x = FirebaseFirestore.normalize(a), y = FirebaseFirestore.normalize(b);
        if (x == null || y == null) return x == y ? 0 : -2;
        if (x instanceof Number && y instanceof Number) return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
        if (x instanceof Comparable && x.getClass() == y.getClass()) return Integer.signum(((Comparable) x).compareTo(y));
        return x.equals(y) ? 0 : -2;
    }

    QuerySnapshot snapshot() {
        List<DocumentSnapshot> out = new ArrayList<>();
        synchronized (db) {
            // Matches come in the store map's iteration order, while Firestore sorts query results
            // by document ID unless the query orders them otherwise.
            for (Map.Entry<String, Map<String, Object>> e : db.documents.entrySet()) {
                String p = e.getKey();
                if (!p.startsWith(path + "/") || p.indexOf('/', path.length() + 1) >= 0) continue;
                DocumentSnapshot d = new DocumentSnapshot(new DocumentReference(db, p), FirebaseFirestore.copy(e.getValue()));
                boolean ok = true;
                for (Predicate<DocumentSnapshot> f : filters) ok &= f.test(d);
                if (ok) out.add(d);
            }
        }
        return new QuerySnapshot(out);
    }

    /**
     * Completes at once with a snapshot of the local store, while Firestore's get reads from its
     * server or cache and completes later.
     */
    public Task<QuerySnapshot> get() { return Tasks.forResult(snapshot()); }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        Listener l = new Listener(this, listener);
        synchronized (db) { db.listeners.add(l); }
        l.fire();
        return () -> { synchronized (db) { db.listeners.remove(l); } };
    }

    static final class Listener {
        final Query query;
        final EventListener<QuerySnapshot> target;

        Listener(Query query, EventListener<QuerySnapshot> target) { this.query = query; this.target = target; }
        void fire() { new Handler(Looper.getMainLooper()).post(() -> target.onEvent(query.snapshot(), null)); }
    }
}
