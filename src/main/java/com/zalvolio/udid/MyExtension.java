/*
 * The AIR runtime's entry point for the UDID extension. createContext builds a MyContext and
 * publishes it in the static AS3_CONTEXT, which AirCommand uses for its asynchronous
 * advertising-ID event.
 */
package com.zalvolio.udid;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class MyExtension implements FREExtension {
    /**
     * Replaced on every createContext call; if dispose runs before any context exists, it throws a
     * NullPointerException.
     */
    public static FREContext AS3_CONTEXT;

    // START : SETTINGS OF THE EXTENSION
    public static String ANE_NAME = "com.zalvolio.air.extensions.udid";
    public static String TAG = "UDID_EX";
    // END : SETTINGS OF THE EXTENSION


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
}
