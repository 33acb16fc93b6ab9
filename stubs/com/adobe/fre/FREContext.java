// Stand-in for the Adobe AIR runtime (the host, not to be had here): an extension context, the
// native half of an ActionScript ExtensionContext.
package com.adobe.fre;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.adobe.air.AndroidActivityWrapper;

import java.util.Map;
import java.util.function.BiConsumer;

public abstract class FREContext {
    /** The host's side of the ActionScript StatusEvent listeners: it gets (code, level). */
    private static volatile BiConsumer<String, String> statusListener;

    public static void setStatusEventListener(BiConsumer<String, String> listener) {
        statusListener = listener;
    }

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    /** The activity the AIR application runs in. */
    public Activity getActivity() {
        return AndroidActivityWrapper.GetAndroidActivityWrapper().getActivity();
    }

    /** Delivers a StatusEvent later, on the main thread, as the runtime does. */
    public void dispatchStatusEventAsync(final String code, final String level) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BiConsumer<String, String> listener = statusListener;
                if (listener != null) listener.accept(code, level);
            }
        });
    }
}
