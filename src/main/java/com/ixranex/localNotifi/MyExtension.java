/*
 * Entry point the AIR runtime uses to create and dispose the native context, which is kept in a
 * static field so that Alarm can test for a live AIR session and dispatch events through it.
 */
package com.ixranex.localNotifi;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class MyExtension implements FREExtension {
    public static FREContext AS3_CONTEXT;
    public static String ANE_NAME =   "com.ixranex.air.extensions.localNotification";
    public static String ON_INVOKE =          "onLocalNotificationTouched";

    @Override
    public void initialize() {
    }

    @Override
    public FREContext createContext(String s) {
        AS3_CONTEXT = new MyContext();
        return AS3_CONTEXT;
    }

    @Override
    public void dispose() {
        AS3_CONTEXT.dispose();
        AS3_CONTEXT = null;
    }
}
