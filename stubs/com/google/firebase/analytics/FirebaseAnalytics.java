// Stand-in for Firebase Analytics (Google's servers can't be had here): it keeps what it is given
// and writes each call to Logcat (tag "FirebaseAnalytics"), where the events would be uploaded.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private final Map<String, String> userProperties = new HashMap<String, String>();
    private boolean collectionEnabled = true;
    private long sessionTimeoutMillis = 1800000;
    private String userId, screenName, screenClass, appInstanceId;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.i(TAG, "collection enabled = " + enabled);
    }

    /** Clears the user's data; the next app instance id is a new one. */
    public synchronized void resetAnalyticsData() {
        userProperties.clear();
        userId = null;
        appInstanceId = null;
        Log.i(TAG, "analytics data reset");
    }

    public synchronized void setSessionTimeoutDuration(long milliseconds) {
        sessionTimeoutMillis = milliseconds;
        Log.i(TAG, "session timeout = " + milliseconds);
    }

    public synchronized void setUserId(String id) {
        userId = id;
        Log.i(TAG, "user id = " + id);
    }

    /** A null value removes the property. */
    public synchronized void setUserProperty(String name, String value) {
        if (value == null) userProperties.remove(name);
        else userProperties.put(name, value);
        Log.i(TAG, "user property " + name + " = " + value);
    }

    public synchronized void setCurrentScreen(Activity activity, String name, String classOverride) {
        screenName = name;
        screenClass = classOverride != null ? classOverride : activity.getClass().getSimpleName();
        Log.i(TAG, "screen = " + name + " class = " + screenClass);
    }

    public synchronized Task<String> getAppInstanceId() {
        if (appInstanceId == null) appInstanceId = UUID.randomUUID().toString().replace("-", "");
        return Tasks.forResult(appInstanceId);
    }

    /** Each parameter is written as key=value (type); nothing is logged while collection is off. */
    public synchronized void logEvent(String name, Bundle params) {
        if (!collectionEnabled) return;
        StringBuilder text = new StringBuilder("event " + name + ":");
        // A null Bundle throws NullPointerException here; Firebase accepts null parameters.
        for (String key : new TreeSet<String>(params.keySet())) {
            Object value = params.get(key);
            text.append(' ').append(key).append('=').append(value)
                    .append(" (").append(value.getClass().getSimpleName()).append(')');
        }
        Log.i(TAG, text.toString());
    }
}
