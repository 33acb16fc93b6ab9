package com.zalvolio.firebase.crashlytics;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by Crashlytics_crash: it crashes the app on purpose, so that Crashlytics records a test
 * crash.
 */
public class CrashlyticsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Left uncaught on the main thread, so the whole app process ends here.
        throw new RuntimeException("Crashlytics test crash");
    }
}
