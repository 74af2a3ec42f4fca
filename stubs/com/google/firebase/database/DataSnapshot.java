// Stand-in for Firebase Realtime Database: DataSnapshot, a copy of a node's value.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * getChildren walks a map in hash order, because export builds plain hash maps, where Firebase
 * gives children in key or query order.
 */
public class DataSnapshot {
    private final DatabaseReference ref;
    private final String key;
    private final Object value;

    DataSnapshot(DatabaseReference ref, String key, Object value) { this.ref = ref; this.key = key; this.value = value; }

    public String getKey() { return key; }
    public Object getValue() { return value; }
    public boolean exists() { return value != null; }

    public DataSnapshot child(String path) {
        Object v = value;
        for (String p : FirebaseDatabase.parts(FirebaseDatabase.clean(path))) {
            if (v instanceof Map) v = ((Map<?, ?>) v).get(p);
            else if (v instanceof List && p.matches("\\d+") && Integer.parseInt(p) < ((List<?>) v).size()) v = ((List<?>) v).get(Integer.parseInt(p));
            else v = null;
        }
        DatabaseReference r = ref.child(path);
        return new DataSnapshot(r, r.getKey(), v);
    }

    public long getChildrenCount() { return value instanceof Map ? ((Map<?, ?>) value).size() : value instanceof List ? ((List<?>) getChildren()).size() : 0; }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (value instanceof Map) for (Object k : ((Map<?, ?>) value).keySet()) out.add(child(String.valueOf(k)));
        else if (value instanceof List) for (int i = 0; i < ((List<?>) value).size(); i++) if (((List<?>) value).get(i) != null) out.add(child(String.valueOf(i)));
        return out;
    }

    @Override public String toString() { return "DataSnapshot { key = " + key + ", value = " + value + " }"; }
}
