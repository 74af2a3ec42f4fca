// Stand-in for Firebase: FirebaseApp, a named app instance (one per name, "[DEFAULT]" unless named).
package com.google.firebase;

import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
    private static final Map<String, FirebaseApp> APPS = new HashMap<>();
    private final String name;

    private FirebaseApp(String name) { this.name = name; }

    public static synchronized FirebaseApp getInstance(String name) {
        FirebaseApp app = APPS.get(name);
        if (app == null) APPS.put(name, app = new FirebaseApp(name));
        return app;
    }

    public static FirebaseApp getInstance() { return getInstance("[DEFAULT]"); }

    public String getName() { return name; }
}
