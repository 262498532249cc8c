/*
 * Stand-in for Firebase Remote Config: there is no server, so it answers from the defaults given
 * to setDefaults(Map) and every fetch fails.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class FirebaseRemoteConfig {
    public static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private volatile Map<String, Object> defaults = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** Sets the defaults: keeps a copy of the map. */
    public void setDefaults(Map<String, Object> defaults) {
        this.defaults = defaults == null ? new HashMap<>() : new HashMap<>(defaults);
    }

    /** Would activate fetched values; nothing is ever fetched. */
    public void activateFetched() {
    }

    /** Already finished and not successful; listeners are called on the main thread. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return new Task<>(false);
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(LAST_FETCH_STATUS_NO_FETCH_YET);
    }

    public boolean getBoolean(String key) {
        String value = getString(key);
        // Only "true" in any case gives true here; Remote Config also accepts values such as "1",
        // "yes" and "on".
        return Boolean.parseBoolean(value);
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /** The default as text, or "" when there is no default for the key. */
    public String getString(String key) {
        Object value = defaults.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    public Set<String> getKeysByPrefix(String prefix) {
        Set<String> keys = new TreeSet<>();
        for (String key : defaults.keySet()) {
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        return keys;
    }
}
