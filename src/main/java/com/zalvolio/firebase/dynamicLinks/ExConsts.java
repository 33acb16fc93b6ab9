/*
 * Holds the extension name used in traces and the dynamic-link event name.
 */
package com.zalvolio.firebase.dynamicLinks;

public class ExConsts {

    public static String ANE_NAME 		= "com.zalvolio.air.extensions.firebase.dynamicLinks";

    public static String DYNAMIC_LINKS_CHECK= "onDynamicLinksCheck";

}
