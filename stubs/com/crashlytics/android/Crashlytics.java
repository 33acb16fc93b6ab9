// Stand-in for Crashlytics (a crash-report service, not to be had here): it keeps the custom keys
// and the user, and once Fabric is set up with it, writes each uncaught exception with them to
// Logcat (tag "Crashlytics"), where the report would be sent, then hands the exception on.
package com.crashlytics.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static final Map<String, Object> keys = new TreeMap<String, Object>();
    private static String userId, userName, userEmail;
    private static boolean installed;

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    public static synchronized void setInt(String key, int value) {
        keys.put(key, value);
    }

    public static synchronized void setDouble(String key, double value) {
        keys.put(key, value);
    }

    public static synchronized void setBool(String key, boolean value) {
        keys.put(key, value);
    }

    public static synchronized void setUserIdentifier(String id) {
        userId = id;
    }

    public static synchronized void setUserName(String name) {
        userName = name;
    }

    public static synchronized void setUserEmail(String email) {
        userEmail = email;
    }

    /** Called by Fabric when this kit is set up: from then on, uncaught exceptions are recorded. */
    public synchronized void install(boolean debuggable) {
        if (debuggable) Log.d(TAG, "Crashlytics set up in debug mode");
        if (installed) return;
        installed = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                record(throwable);
                if (previous != null) previous.uncaughtException(thread, throwable);
            }
        });
    }

    private static synchronized void record(Throwable throwable) {
        Log.e(TAG, "crash: " + throwable + " keys=" + keys + " userId=" + userId + " userName=" + userName
                + " userEmail=" + userEmail, throwable);
    }
}
