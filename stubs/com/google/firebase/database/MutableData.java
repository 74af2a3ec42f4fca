// Stand-in for Firebase Realtime Database: MutableData, the value a transaction reads and changes.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

/**
 * Setting a child replaces a parent value that is not a map, a list from export included, with a
 * new map, where Firebase would keep the other entries.
 */
public class MutableData {
    Object value;

    MutableData(Object value) { this.value = value; }

    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }

    public MutableData child(String path) {
        MutableData parent = this;
        String[] ps = FirebaseDatabase.parts(FirebaseDatabase.clean(path));
        Object v = value;
        for (int i = 0; i < ps.length - 1; i++) v = v instanceof Map ? ((Map<?, ?>) v).get(ps[i]) : null;
        Object own = v instanceof Map ? ((Map<?, ?>) v).get(ps[ps.length - 1]) : null;
        return new MutableData(own) {
            @Override public void setValue(Object nv) {
                super.setValue(nv);
                if (!(parent.value instanceof Map)) parent.value = new HashMap<String, Object>();
                Map<String, Object> m = FirebaseDatabase.cast(parent.value);
                for (int i = 0; i < ps.length - 1; i++) {
                    Object n = m.get(ps[i]);
                    if (!(n instanceof Map)) m.put(ps[i], n = new HashMap<String, Object>());
                    m = FirebaseDatabase.cast(n);
                }
                m.put(ps[ps.length - 1], nv);
            }
        };
    }
}
