/*
 * Holds the extension identifier and the event-code strings that this package passes to
 * MyExtension.toDispatch when it reports OneSignal activity to the AIR side. The fields are public
 * static but not final, so any code can reassign them at runtime. Changing a string value changes
 * the code the AIR side receives.
 */
package com.zalvolio.onesignal;

public class ExConsts {
    public static String ANE_NAME = "com.zalvolio.air.extensions.onesignal";

    // MAIN CALLBACKs
    public static String NOTIFICATION_RECEIVED = "onNotificationReceived";
    /**
     * OpenedHandler sends this code together with the open result serialized as JSON.
     */
    public static String NOTIFICATION_OPENED = "onNotificationOpened";

    public static String OS_PERMISSION_CHANGED = "onOSPermissionChanged";
    public static String OS_SUBSCRIPTION_CHANGED = "onOSSubscriptionChanged";

    public static String OS_EMAIL_SUBSCRIPTION_CHANGED = "onOSEmailSubscriptionChanged";

    public static String TAGS_GET = "onTagsGet";
    public static String TAGS_SEND_SUCCESS = "onTagsSendSuccess";
    public static String TAGS_SEND_FAILURE = "onTagsSendFailure";
    public static String TAGS_DELETE_SUCCESS = "onTagsDeleteSuccess";
    public static String TAGS_DELETE_FAILURE = "onTagsDeleteFailure";

    public static String SET_EMAIL_SUCCESS = "onSetEmailSuccess";
    public static String SET_EMAIL_FAILURE = "onSetEmailFailure";

    public static String LOGOUT_EMAIL_SUCCESS = "onLogoutEmailSuccess";
    public static String LOGOUT_EMAIL_FAILURE = "onLogoutEmailFailure";

    public static String POST_NOTIFICATION_SUCCESS = "onPostNotificationSuccess";
    public static String POST_NOTIFICATION_FAILURE = "onPostNotificationFailure";
}
