package com.dravevel.alarmManager;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Started by a firing alarm while the screen is off: it turns the screen on and closes itself.
 */
public class WakeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SHOW_WHEN_LOCKED puts the window over the lock screen, and DISMISS_KEYGUARD removes a
        // keyguard that has no secure lock.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        finish();
    }
}
