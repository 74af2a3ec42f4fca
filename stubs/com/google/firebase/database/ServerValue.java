// Stand-in for Firebase Realtime Database: ServerValue placeholders (time of the write, increment).
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");

    public static Object increment(long delta) { return Collections.singletonMap(".sv", Collections.singletonMap("increment", delta)); }
}
