// Stand-in for Firebase Realtime Database: a local in-memory JSON tree per database URL, with value listeners.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each database URL gets its own tree, kept only in memory. ServerValue.TIMESTAMP takes the device
 * clock rather than server time, and an increment cuts a fractional old value down to a long.
 * Listeners at, above or below a written path fire after every write, even one that leaves the
 * data unchanged, where Firebase reports only real changes.
 */
public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();
    final Map<String, Object> root = new HashMap<>();
    final List<Query.Registration> listeners = new ArrayList<>();

    public static FirebaseDatabase getInstance() { return getInstance("default"); }

    public static synchronized FirebaseDatabase getInstance(String url) {
        FirebaseDatabase db = INSTANCES.get(url);
        if (db == null) INSTANCES.put(url, db = new FirebaseDatabase());
        return db;
    }

    public DatabaseReference getReference() { return new DatabaseReference(this, ""); }
    public DatabaseReference getReference(String path) { return new DatabaseReference(this, clean(path)); }

    static String clean(String path) {
        StringBuilder sb = new StringBuilder();
        for (String p : path.split("/")) if (!p.isEmpty()) sb.append(sb.length() > 0 ? "/" : "").append(p);
        return sb.toString();
    }

    static String[] parts(String path) { return path.isEmpty() ? new String[0] : path.split("/"); }

    synchronized Object read(String path) {
        Object node = root;
        for (String p : parts(path)) { if (!(node instanceof Map)) return null; node = ((Map<?, ?>) node).get(p); }
        return node;
    }

    synchronized void write(String path, Object value) { set(path, value); changed(path); }

    synchronized void set(String path, Object value) {
        String[] ps = parts(path);
        if (ps.length == 0) { Object v = store(value, null); root.clear(); if (v instanceof Map) root.putAll(cast(v)); return; }
        Map<String, Object> node = root;
        for (int i = 0; i < ps.length - 1; i++) {
            Object next = node.get(ps[i]);
            if (!(next instanceof Map)) node.put(ps[i], next = new HashMap<String, Object>());
            node = cast(next);
        }
        Object stored = store(value, node.get(ps[ps.length - 1]));
        if (stored == null) node.remove(ps[ps.length - 1]); else node.put(ps[ps.length - 1], stored);
        prune(root);
    }

    private static boolean prune(Map<String, Object> m) {
        m.values().removeIf(v -> v instanceof Map && prune(cast(v)));
        return m.isEmpty();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Object o) { return (Map<String, Object>) o; }

    static Object store(Object v, Object old) {
        if (v instanceof Map && ".sv".equals(((Map<?, ?>) v).keySet().stream().findFirst().orElse(null))) {
            Object sv = ((Map<?, ?>) v).get(".sv");
            if (sv instanceof Map) {
                Number by = (Number) ((Map<?, ?>) sv).get("increment");
                return old instanceof Number ? (Object) (((Number) old).longValue() + by.longValue()) : (Object) by.longValue();
            }
            return System.currentTimeMillis();
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float) return ((Float) v).doubleValue();
        if (v instanceof List) { Map<String, Object> m = new HashMap<>(); List<?> l = (List<?>) v; for (int i = 0; i < l.size(); i++) if (l.get(i) != null) m.put(String.valueOf(i), store(l.get(i), null)); return m.isEmpty() ? null : m; }
        if (v instanceof Map) { Map<String, Object> m = new HashMap<>(); for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) { Object s = store(e.getValue(), null); if (s != null) m.put(String.valueOf(e.getKey()), s); } return m.isEmpty() ? null : m; }
        return v;
    }

    static Object export(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> m = cast(v);
        boolean array = !m.isEmpty();
        for (String k : m.keySet()) if (!k.matches("\\d+") || Integer.parseInt(k) >= m.size() * 2) array = false;
        if (array) { List<Object> l = new ArrayList<>(); for (Map.Entry<String, Object> e : m.entrySet()) { int i = Integer.parseInt(e.getKey()); while (l.size() <= i) l.add(null); l.set(i, export(e.getValue())); } return l; }
        HashMap<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet()) out.put(e.getKey(), export(e.getValue()));
        return out;
    }

    void changed(String path) {
        for (Query.Registration r : new ArrayList<>(listeners)) {
            String p = r.query.path;
            if (p.isEmpty() || path.isEmpty() || p.equals(path) || path.startsWith(p + "/") || p.startsWith(path + "/")) r.fire();
        }
    }

    static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
