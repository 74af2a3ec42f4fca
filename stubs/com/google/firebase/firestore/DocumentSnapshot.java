// Stand-in for Cloud Firestore: DocumentSnapshot, a copy of a stored document.
package com.google.firebase.firestore;

import java.util.Map;

/**
 * contains is false for a field stored as null, which Firestore counts as present.
 */
public class DocumentSnapshot {
    private final DocumentReference reference;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) { this.reference = reference; this.data = data; }

    public boolean exists() { return data != null; }
    public String getId() { return reference.getId(); }
    public DocumentReference getReference() { return reference; }
    public Map<String, Object> getData() { return data; }
    public boolean contains(String field) { return get(field) != null; }

    public Object get(String field) {
        Object v = data;
        for (String part : field.split("\\.")) { if (!(v instanceof Map)) return null; v = ((Map<?, ?>) v).get(part); }
        return v;
    }
    public Double getDouble(String field) { Object v = get(field); return v instanceof Number ? ((Number) v).doubleValue() : null; }
}
