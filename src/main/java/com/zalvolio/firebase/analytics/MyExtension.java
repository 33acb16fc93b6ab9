/*
 * Creates a MyContext for any requested context type and keeps the newest in static AS3_CONTEXT,
 * which toDispatch reads to send status events; dispose disposes it and nulls the field, so later
 * dispatches are dropped.
 */
package com.zalvolio.firebase.analytics;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class MyExtension implements FREExtension {
    public static FREContext AS3_CONTEXT;

    @Override
    public void initialize() {
    }

    @Override
    public FREContext createContext(String contextType) {
        AS3_CONTEXT = new MyContext();
        return AS3_CONTEXT;
    }

    @Override
    public void dispose() {
        AS3_CONTEXT.dispose();
        AS3_CONTEXT = null;
    }

    /**
     * Sends a StatusEvent to ActionScript; nothing is sent while AIR has no context.
     */
    public static void toDispatch(String code, String level) {
        if (AS3_CONTEXT != null) AS3_CONTEXT.dispatchStatusEventAsync(code, level);
    }
}
