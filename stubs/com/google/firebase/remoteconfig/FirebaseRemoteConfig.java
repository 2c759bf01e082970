// Stand-in for Firebase Remote Config (not served on Maven Central): no server; it answers from the values last published and fetched, else the defaults the app sets.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.remoteconfig.internal.DefaultsXmlParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    public static final String DEFAULT_VALUE_FOR_STRING = "";

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> published = new HashMap<>();
    private final Map<String, String> activated = new HashMap<>();
    private long fetchTimeMillis = -1;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<FirebaseRemoteConfigInfo> ensureInitialized() {
        return Tasks.forResult(getInfo());
    }

    public FirebaseRemoteConfigInfo getInfo() {
        final long time = fetchTimeMillis;
        return () -> time;
    }

    /** The settings only pace fetches from a server, and there is none. */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        return setDefaultsAsync(DefaultsXmlParser.getDefaultsFromXml(ActivityThread.currentApplication(), resourceId));
    }

    public Task<Void> setDefaultsAsync(Map<String, ?> defaults) {
        synchronized (this.defaults) {
            this.defaults.clear();
            for (Map.Entry<String, ?> e : defaults.entrySet()) {
                Object v = e.getValue();
                this.defaults.put(e.getKey(), v instanceof byte[] ? new String((byte[]) v) : String.valueOf(v));
            }
        }
        return Tasks.forResult(null);
    }

    /** Stands in for the console: the parameters that the next fetch brings, added to (or changing) those published. */
    public void publish(Map<String, String> values) {
        synchronized (defaults) {
            published.putAll(values);
        }
    }

    /** The console's list of parameters: whether the key is published. */
    public boolean isPublished(String key) {
        synchronized (defaults) {
            return published.containsKey(key);
        }
    }

    /** The fetch activates what is published; the defaults answer the keys it lacks. */
    public Task<Boolean> fetchAndActivate() {
        fetchTimeMillis = System.currentTimeMillis();
        synchronized (defaults) {
            boolean changed = !activated.equals(published);
            activated.clear();
            activated.putAll(published);
            return Tasks.forResult(changed);
        }
    }

    public String getString(String key) {
        synchronized (defaults) {
            String value = activated.containsKey(key) ? activated.get(key) : defaults.get(key);
            return value != null ? value : DEFAULT_VALUE_FOR_STRING;
        }
    }

    public Task<Void> reset() {
        synchronized (defaults) {
            defaults.clear();
            activated.clear();
        }
        fetchTimeMillis = -1;
        return Tasks.forResult(null);
    }
}
