// Stand-in for the Adobe AIR runtime (the host, not to be had here): it knows the AIR
// application's activity and hands that activity's results to the registered listeners.
package com.adobe.air;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AndroidActivityWrapper {
    private static final AndroidActivityWrapper INSTANCE = new AndroidActivityWrapper();
    private final List<ActivityResultCallback> resultListeners = new CopyOnWriteArrayList<>();
    private Activity activity;

    public static AndroidActivityWrapper GetAndroidActivityWrapper() {
        return INSTANCE;
    }

    public void addActivityResultListener(ActivityResultCallback listener) {
        resultListeners.add(listener);
    }

    public Activity getActivity() {
        return activity;
    }

    /** A new AIR activity is a new run of the application: it starts with no listeners. */
    void setActivity(Activity activity) {
        this.activity = activity;
        resultListeners.clear();
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityResultCallback listener : resultListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
