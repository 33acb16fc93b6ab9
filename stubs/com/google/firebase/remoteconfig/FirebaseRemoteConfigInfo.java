// Stand-in for Firebase Remote Config (Google's servers can't be had here): the state of fetching.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigInfo {
    private final FirebaseRemoteConfigSettings settings;
    private final long fetchTimeMillis;
    private final int lastFetchStatus;

    FirebaseRemoteConfigInfo(FirebaseRemoteConfigSettings settings, long fetchTimeMillis, int lastFetchStatus) {
        this.settings = settings;
        this.fetchTimeMillis = fetchTimeMillis;
        this.lastFetchStatus = lastFetchStatus;
    }

    public FirebaseRemoteConfigSettings getConfigSettings() {
        return settings;
    }

    /** When the last successful fetch ended, or -1 before any. */
    public long getFetchTimeMillis() {
        return fetchTimeMillis;
    }

    /** -1 success, 0 no fetch yet, 1 failure. */
    public int getLastFetchStatus() {
        return lastFetchStatus;
    }
}
