/*
 * Public static string fields: the library's full package name, and event names for Google
 * availability and instance ID results. None of the fields is final, so any code can reassign
 * them.
 */
package com.zalvolio.firebase.core;

public class ExConsts {

    // library's full package name
    public static String ANE_NAME = "com.zalvolio.air.extensions.firebase.core";

    //--------------------------------------

    public static String GOOGLE_AVAILABILITY = "onGoogleAvailability";
    public static String MAKE_GOOGLE_AVAILABLE = "onMakeGoogleAvailable";

    public static String IID_TOKEN = "onIidToken";
    public static String IID_ID = "onIidId";
}
