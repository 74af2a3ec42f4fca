// Stand-in for Firebase Remote Config: answers from the local defaults set by the app (no server fetch).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, Object> defaults = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() { return INSTANCE; }

    /**
     * The task returned here is already complete, while Firebase's completes only after the
     * defaults are written to its cache.
     */
    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> values) { defaults.clear(); defaults.putAll(values); return Tasks.forResult(null); }

    public synchronized String getString(String key) { Object v = defaults.get(key); return v == null ? "" : String.valueOf(v); }

    public synchronized boolean getBoolean(String key) { Object v = defaults.get(key); return v instanceof Boolean ? (Boolean) v : v != null && String.valueOf(v).trim().matches("(?i)1|true|t|yes|y|on"); }

    public synchronized long getLong(String key) {
        Object v = defaults.get(key);
        if (v instanceof Number) return ((Number) v).longValue();
        try { return v == null ? 0L : Long.parseLong(String.valueOf(v).trim()); } catch (NumberFormatException e) { return 0L; }
    }
}
