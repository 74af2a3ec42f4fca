/*
 * Holds a process-wide set of restricted parameter keys and removes them from Bundles. load
 * fetches settings for the Facebook application id and parses the restricted key list into keys.
 * It turns enabled on only when that set is non-empty, and removeRestricted does nothing until
 * then. Every method first asks CrashGuard whether to skip and hands any throwable to it instead
 * of letting it propagate.
 */
package app.restriction;

import android.os.Bundle;

import app.session.KeyParser;
import app.session.SettingsLoader;
import app.session.SettingsResult;
import app.util.CrashGuard;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;

public final class ParamFilter {

    public static final ParamFilter instance = new ParamFilter();

    /**
     * Becomes true only after a non-empty key set has loaded; until then removeRestricted skips
     * every bundle.
     */
    public static boolean enabled;

    public static HashSet keys = new HashSet();

    public static final void load() {
        if (CrashGuard.isObjectCrashing(ParamFilter.class)) {
            return;
        }
        try {
            // Once enabled, later calls return without fetching again.
            if (enabled) {
                return;
            }
            instance.fetchKeys();
            // An empty result keeps enabled false, so a later load call fetches again.
            enabled = !keys.isEmpty();
        } catch (Throwable th) {
            CrashGuard.handleThrowable(th, ParamFilter.class);
        }
    }

    public final void fetchKeys() {
        if (CrashGuard.isObjectCrashing(this)) {
            return;
        }
        try {
            SettingsResult settings = SettingsLoader.fetchSettings(com.facebook.FacebookSdk.getApplicationId(), false);
            // Without settings the current key set is left unchanged.
            if (settings == null) {
                return;
            }
            keys = parseKeys(settings.getRestrictedKeys());
        } catch (Throwable th) {
            CrashGuard.handleThrowable(th, this);
        }
    }

    public final HashSet parseKeys(JSONArray jsonArray) {
        if (CrashGuard.isObjectCrashing(this)) {
            return null;
        }
        try {
            HashSet keySet;
            // A null result or a parse exception becomes an empty set, which leaves the filter
            // disabled.
            try {
                keySet = KeyParser.parseKeySet(jsonArray);
                if (keySet == null) {
                    keySet = new HashSet();
                }
            } catch (Exception ignored) {
                keySet = new HashSet();
            }
            return keySet;
        } catch (Throwable th) {
            CrashGuard.handleThrowable(th, this);
            return null;
        }
    }

    public static final void removeRestricted(Bundle bundle) {
        if (CrashGuard.isObjectCrashing(ParamFilter.class)) {
            return;
        }
        try {
            // Each restricted key is removed from the bundle; keys the bundle does not hold are
            // unaffected.
            if (enabled && bundle != null) {
                Iterator iterator = keys.iterator();
                while (iterator.hasNext()) {
                    String key2 = (String) iterator.next();
                    bundle.remove(key2);
                }
            }
        } catch (Throwable th) {
            CrashGuard.handleThrowable(th, ParamFilter.class);
        }
    }
}
