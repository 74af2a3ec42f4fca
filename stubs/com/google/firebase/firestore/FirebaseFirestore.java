// Stand-in for Cloud Firestore: a small in-memory document store that stores, merges, queries and reads documents.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Documents live only in memory, in one shared instance. FieldValue.delete() in a set without
 * merge is quietly dropped, where Firestore throws, and serverTimestamp takes the device clock at
 * write time. Only listeners on the document's own collection are told of a change.
 */
public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    final Map<String, Map<String, Object>> documents = new TreeMap<>();
    final List<Query.Listener> listeners = new ArrayList<>();

    public static FirebaseFirestore getInstance() { return INSTANCE; }

    public CollectionReference collection(String collectionPath) { return new CollectionReference(this, collectionPath); }

    synchronized void write(String path, Map<String, Object> data, boolean merge) {
        Map<String, Object> doc = merge && documents.containsKey(path) ? documents.get(path) : new LinkedHashMap<>();
        apply(doc, data, merge);
        documents.put(path, doc);
        changed(path);
    }

    synchronized void delete(String path) { if (documents.remove(path) != null) changed(path); }

    synchronized Map<String, Object> read(String path) { Map<String, Object> d = documents.get(path); return d == null ? null : copy(d); }

    private void changed(String path) {
        String parent = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
        for (Query.Listener l : new ArrayList<>(listeners)) if (l.query.path.equals(parent)) l.fire();
    }

    private static void apply(Map<String, Object> doc, Map<String, Object> data, boolean merge) {
        for (Map.Entry<String, Object> e : data.entrySet()) put(doc, e.getKey(), e.getValue(), merge);
    }

    private static void put(Map<String, Object> doc, String key, Object value, boolean merge) {
        if (value == FieldValue.DELETE) { doc.remove(key); return; }
        if (merge && value instanceof Map && doc.get(key) instanceof Map) { apply(cast(doc.get(key)), cast(value), true); return; }
        doc.put(key, normalize(value));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Object o) { return (Map<String, Object>) o; }

    static Object normalize(Object v) {
        if (v == FieldValue.SERVER_TIMESTAMP) return Timestamp.now();
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float) return ((Float) v).doubleValue();
        if (v instanceof java.util.Date) return new Timestamp((java.util.Date) v);
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) if (e.getValue() != FieldValue.DELETE) m.put(String.valueOf(e.getKey()), normalize(e.getValue()));
            return m;
        }
        if (v instanceof List) { List<Object> l = new ArrayList<>(); for (Object o : (List<?>) v) l.add(normalize(o)); return l; }
        return v;
    }

    static Map<String, Object> copy(Map<String, Object> d) { return cast(normalize(d)); }
}
