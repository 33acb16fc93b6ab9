package com.zalvolio.dependency.overrideAir;

import android.util.Log;

/**
 * Shared by every extension: the trace log and the licence check. No library is registered and no
 * demo library is present, so each isTestVersion shows its "DEMO ANE!" dialog.
 */
public class MyExtension {

    public static void toTrace(String aneName, String className, String msg) {
        // Logs at debug level with the extension's name as the tag, for example
        // "AirCommand|||done" for class AirCommand.
        Log.d(aneName, className + "|||" + msg);
    }

    public static boolean hasAnyDemoAne() {
        return false;
    }

    public static boolean isAneRegistered(String aneName) {
        return false;
    }
}
