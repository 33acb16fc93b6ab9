// Stand-in for Firebase Remote Config (Google's servers can't be had here). fetch() stands in for
// the server: it serves the JSON object in the file that the system property
// "firebase.remoteconfig.template" names (no property: no values), and fails when that file can't
// be read.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every value lives only in memory, so nothing outlasts the process, while the real class keeps
 * its configs in files on the device.
 */
public class FirebaseRemoteConfig {
    static final int VALUE_SOURCE_STATIC = 0;
    private static final int VALUE_SOURCE_DEFAULT = 1;
    private static final int VALUE_SOURCE_REMOTE = 2;
    private static final int LAST_FETCH_STATUS_SUCCESS = -1;
    private static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;
    private static final int LAST_FETCH_STATUS_FAILURE = 1;
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new HashMap<String, String>();
    private final Map<String, String> active = new HashMap<String, String>();
    private Map<String, String> fetched;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private long fetchTimeMillis = -1;
    private int lastFetchStatus = LAST_FETCH_STATUS_NO_FETCH_YET;

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings configSettings) {
        settings = configSettings;
    }

    /** Replaces the defaults; each value is kept as its string form. */
    public synchronized void setDefaults(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getValue() != null) defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    public synchronized FirebaseRemoteConfigValue getValue(String key) {
        if (active.containsKey(key)) return new FirebaseRemoteConfigValue(active.get(key), VALUE_SOURCE_REMOTE);
        if (defaults.containsKey(key)) return new FirebaseRemoteConfigValue(defaults.get(key), VALUE_SOURCE_DEFAULT);
        return new FirebaseRemoteConfigValue("", VALUE_SOURCE_STATIC);
    }

    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<String, FirebaseRemoteConfigValue>();
        TreeSet<String> keys = new TreeSet<String>(defaults.keySet());
        keys.addAll(active.keySet());
        for (String key : keys) all.put(key, getValue(key));
        return all;
    }

    public synchronized FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(settings, fetchTimeMillis, lastFetchStatus);
    }

    /** The fetched values wait for activateFetched. */
    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        // cacheExpirationSeconds is ignored and no fetch is throttled: each call rereads the
        // template, while the real fetch reuses values fetched within that many seconds.
        String template = System.getProperty("firebase.remoteconfig.template");
        try {
            Map<String, String> values = new HashMap<String, String>();
            if (template != null) {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(template)), StandardCharsets.UTF_8));
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    values.put(key, json.getString(key));
                }
            }
            fetched = values;
            fetchTimeMillis = System.currentTimeMillis();
            lastFetchStatus = LAST_FETCH_STATUS_SUCCESS;
            return Tasks.forResult(null);
        } catch (IOException | JSONException e) {
            lastFetchStatus = LAST_FETCH_STATUS_FAILURE;
            return Tasks.forException(e);
        }
    }

    /** True when fetched values were waiting and are now the active ones. */
    public synchronized boolean activateFetched() {
        if (fetched == null) return false;
        active.clear();
        active.putAll(fetched);
        fetched = null;
        return true;
    }

    public synchronized Task<Boolean> fetchAndActivate() {
        Task<Void> fetch = fetch(0);
        if (!fetch.isSuccessful()) return Tasks.forException(fetch.getException());
        return Tasks.forResult(activateFetched());
    }

    /**
     * Completes at once with the current info, unlike the real call, which waits for stored values
     * to load from storage.
     */
    public synchronized Task<FirebaseRemoteConfigInfo> ensureInitialized() {
        return Tasks.forResult(getInfo());
    }

    /** Drops every default, fetched and active value and the settings. */
    public synchronized Task<Void> reset() {
        defaults.clear();
        active.clear();
        fetched = null;
        settings = new FirebaseRemoteConfigSettings.Builder().build();
        fetchTimeMillis = -1;
        lastFetchStatus = LAST_FETCH_STATUS_NO_FETCH_YET;
        return Tasks.forResult(null);
    }
}
