/*
 * Shared names for the FCM extension: a SharedPreferences file name with its keys, the extension
 * identifier, and the event codes used toward AIR.
 */
package syvaVik;

public class ExConsts {

    /**
     * Holds the same string as ANE_NAME, so the preferences file shares the extension identifier's
     * name.
     */
    public static String SHARED_PREFERENCES = "com.zalvolio.air.extensions.firebase.fcm";
    public static String KEY_DATA_MSG = "keyDataMsg";
    public static String KEY_TOKEN = "token";
    public static String KEY_IS_TOKEN_REFRESHED = "isTokenRefreshed";

    public static String ANE_NAME = "com.zalvolio.air.extensions.firebase.fcm";

    public static String ON_TOKEN = "onToken";
    public static String TOKEN_REFRESHED = "onTokenRefresh";
    public static String ON_ERROR = "onError";
    public static String ON_MESSAGE = "onMessage";
    public static String DELETED_MESSAGES = "onDeletedMessages";
    /**
     * Unlike the on-prefixed codes, the two topic codes hold method-style names.
     */
    public static String ON_SUBSCRIBE = "subscribeToTopic";
    public static String ON_UNSUBSCRIBE = "unsubscribeFromTopic";
}
