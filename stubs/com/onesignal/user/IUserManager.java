// Stand-in for OneSignal's IUserManager (push; not served here): tags kept in memory.
package com.onesignal.user;

import java.util.HashMap;
import java.util.Map;

public class IUserManager {
    private final Map<String, String> tags = new HashMap<>();

    public void addTag(String key, String value) {
        tags.put(key, value);
    }
}
