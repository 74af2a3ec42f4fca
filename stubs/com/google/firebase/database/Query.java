// Stand-in for Firebase Realtime Database: Query on a node of the local tree (order by child, start at, value listeners).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Only numeric order values pass startAt or equalTo, and any other non-null value sorts as 0,
 * where Firebase orders strings after numbers. A second limit replaces the first instead of
 * throwing, and removeEventListener drops the listener from every query on the same path, whatever
 * its order or filters.
 */
public class Query {
    final FirebaseDatabase db;
    final String path;
    final String orderChild;
    final Double startAt, equalTo;
    final int first, last;

    Query(FirebaseDatabase db, String path, String orderChild, Double startAt, Double equalTo, int first, int last) {
        this.db = db; this.path = path; this.orderChild = orderChild; this.startAt = startAt; this.equalTo = equalTo; this.first = first; this.last = last;
    }

    public Query orderByChild(String child) { return new Query(db, path, child, startAt, equalTo, first, last); }
    public Query orderByKey() { return new Query(db, path, null, startAt, equalTo, first, last); }
    public Query startAt(double value) { return new Query(db, path, orderChild, value, equalTo, first, last); }
    public Query equalTo(double value) { return new Query(db, path, orderChild, startAt, value, first, last); }
    public Query limitToFirst(int limit) { return new Query(db, path, orderChild, startAt, equalTo, limit, 0); }
    public Query limitToLast(int limit) { return new Query(db, path, orderChild, startAt, equalTo, 0, limit); }

    DataSnapshot snapshot() {
        Object value = db.read(path);
        if ((orderChild != null || first > 0 || last > 0) && value instanceof Map) {
            List<Map.Entry<String, Object>> kept = new ArrayList<>();
            for (Map.Entry<String, Object> e : FirebaseDatabase.cast(value).entrySet()) {
                Object c = orderChild == null ? null : e.getValue() instanceof Map ? ((Map<?, ?>) e.getValue()).get(orderChild) : null;
                double v = c instanceof Number ? ((Number) c).doubleValue() : Double.NaN;
                if ((startAt == null || v >= startAt) && (equalTo == null || v == equalTo)) kept.add(e);
            }
            kept.sort(Comparator.comparing((Map.Entry<String, Object> e) -> orderChild == null || !(e.getValue() instanceof Map) ? null : ((Map<?, ?>) e.getValue()).get(orderChild),
                    Comparator.nullsFirst(Comparator.comparingDouble(o -> o instanceof Number ? ((Number) o).doubleValue() : 0))).thenComparing(Map.Entry::getKey));
            if (first > 0 && kept.size() > first) kept = kept.subList(0, first);
            if (last > 0 && kept.size() > last) kept = kept.subList(kept.size() - last, kept.size());
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : kept) m.put(e.getKey(), e.getValue());
            value = m.isEmpty() ? null : m;
        }
        String key = path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
        return new DataSnapshot(new DatabaseReference(db, path), key, FirebaseDatabase.export(value));
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) { FirebaseDatabase.post(() -> listener.onDataChange(snapshot())); }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Registration r = new Registration(this, listener);
        synchronized (db) { db.listeners.add(r); }
        r.fire();
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        synchronized (db) { db.listeners.removeIf(r -> r.listener == listener && r.query.path.equals(path)); }
    }

    static final class Registration {
        final Query query;
        final ValueEventListener listener;

        Registration(Query query, ValueEventListener listener) { this.query = query; this.listener = listener; }
        void fire() { FirebaseDatabase.post(() -> { synchronized (query.db) { if (!query.db.listeners.contains(this)) return; } listener.onDataChange(query.snapshot()); }); }
    }
}
