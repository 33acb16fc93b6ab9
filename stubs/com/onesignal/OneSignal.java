// Stand-in for the OneSignal 3 push service SDK (its own dependencies aren't served here). It keeps
// what the setters set, so that the getters, getPermissionSubscriptionState and the handlers report
// it. The service's server is this device: a posted notification that names this device's player
// id is shown here, reaches the received handler, and reaches the opened handler when tapped.
// Handlers and observers are called on the main thread.
package com.onesignal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every caller shares the static state here, and of the recorded options only enableSound and
 * enableVibrate change anything, through the defaults of a shown notification; the real SDK also
 * acts on the others, holding work back until consent, asking for location, logging at the set
 * levels and stopping delivery after setSubscription(false).
 */
public class OneSignal {
    private static final String TAG = "OneSignal";
    private static final String OPENED = "com.onesignal.stub.NOTIFICATION_OPENED";
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Handler main = new Handler(Looper.getMainLooper());

    private static Context context;
    private static JSONObject initOptions;
    private static NotificationReceivedHandler receivedHandler;
    private static NotificationOpenedHandler openedHandler;
    private static String userId, pushToken, email, emailUserId, emailAuthHash, externalUserId;
    private static boolean subscriptionSetting = true, requiresConsent, consentGiven, locationShared = true,
            locationPrompted, vibrate = true, sound = true;
    private static LOG_LEVEL logLevel = LOG_LEVEL.WARN, visualLogLevel = LOG_LEVEL.NONE;
    private static OSInFocusDisplayOption inFocusDisplay = OSInFocusDisplayOption.InAppAlert;
    private static JSONObject tags = new JSONObject();
    private static final TreeSet<Integer> shown = new TreeSet<Integer>();
    private static final List<OSSubscriptionObserver> subscriptionObservers = new ArrayList<OSSubscriptionObserver>();
    private static final List<OSEmailSubscriptionObserver> emailObservers = new ArrayList<OSEmailSubscriptionObserver>();

    public enum LOG_LEVEL {NONE, FATAL, ERROR, WARN, INFO, DEBUG, VERBOSE}

    public enum OSInFocusDisplayOption {None, InAppAlert, Notification}

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface PostNotificationResponseHandler {
        void onSuccess(JSONObject response);

        void onFailure(JSONObject response);
    }

    public interface EmailUpdateHandler {
        void onSuccess();

        void onFailure(EmailUpdateError error);
    }

    public interface ChangeTagsUpdateHandler {
        void onSuccess(JSONObject tags);

        void onFailure(SendTagsError error);
    }

    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    public static class EmailUpdateError {
        private final String message;

        EmailUpdateError(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class SendTagsError {
        private final String message;

        SendTagsError(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class Builder {
        private final Context context;
        private boolean autoPromptLocation, disableGmsMissingPrompt, unsubscribeWhenNotificationsAreDisabled,
                filterOtherGCMReceivers;
        private OSInFocusDisplayOption inFocusDisplaying = OSInFocusDisplayOption.InAppAlert;
        private NotificationReceivedHandler receivedHandler;
        private NotificationOpenedHandler openedHandler;

        private Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder autoPromptLocation(boolean enable) {
            autoPromptLocation = enable;
            return this;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            inFocusDisplaying = option;
            return this;
        }

        public Builder disableGmsMissingPrompt(boolean disable) {
            disableGmsMissingPrompt = disable;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            unsubscribeWhenNotificationsAreDisabled = set;
            return this;
        }

        public Builder filterOtherGCMReceivers(boolean set) {
            filterOtherGCMReceivers = set;
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            receivedHandler = handler;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        /** Registers this device: its player id and push token are made once and kept. */
        public void init() {
            synchronized (OneSignal.class) {
                if (OneSignal.context != context) {
                    context.registerReceiver(new OpenedReceiver(), new IntentFilter(OPENED));
                }
                OneSignal.context = context;
                inFocusDisplay = inFocusDisplaying;
                initOptions = json("autoPromptLocation", autoPromptLocation,
                        "disableGmsMissingPrompt", disableGmsMissingPrompt,
                        "unsubscribeWhenNotificationsAreDisabled", unsubscribeWhenNotificationsAreDisabled,
                        "filterOtherGCMReceivers", filterOtherGCMReceivers);
                OneSignal.receivedHandler = receivedHandler;
                OneSignal.openedHandler = openedHandler;
                // Player id and push token are random values made on this device, whereas the real
                // SDK gets them by registering with the OneSignal servers.
                if (userId == null) {
                    userId = UUID.randomUUID().toString();
                    pushToken = UUID.randomUUID().toString().replace("-", "");
                }
                if (autoPromptLocation) locationPrompted = true;
            }
            Log.i(TAG, "init: player id " + userId);
        }
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    /** The notification permission never changes here, so a permission observer is never told. */
    public static void addPermissionObserver(OSPermissionObserver observer) {
    }

    public static synchronized void addSubscriptionObserver(OSSubscriptionObserver observer) {
        subscriptionObservers.add(observer);
    }

    public static synchronized void addEmailSubscriptionObserver(OSEmailSubscriptionObserver observer) {
        emailObservers.add(observer);
    }

    // consent, logging, display ---------------------------------------------------------------
    public static synchronized void setRequiresUserPrivacyConsent(boolean required) {
        // Only recorded: no call waits for provideUserConsent here, while the real SDK holds back
        // its work until consent is given.
        requiresConsent = required;
    }

    public static synchronized boolean requiresUserPrivacyConsent() {
        return requiresConsent;
    }

    public static synchronized void provideUserConsent(boolean consent) {
        consentGiven = consent;
    }

    /**
     * Only recorded: nothing is logged or shown in a dialog at these levels, unlike the real SDK.
     */
    public static synchronized void setLogLevel(LOG_LEVEL log, LOG_LEVEL visual) {
        logLevel = log;
        visualLogLevel = visual;
    }

    public static synchronized void setInFocusDisplaying(OSInFocusDisplayOption option) {
        inFocusDisplay = option;
    }

    public static synchronized OSInFocusDisplayOption currentInFocusDisplayOption() {
        return inFocusDisplay;
    }

    public static synchronized void setExternalUserId(String id) {
        externalUserId = id;
    }

    public static synchronized void removeExternalUserId() {
        externalUserId = null;
    }

    /**
     * Only recorded, as is promptLocation below; the real SDK asks for the location permission and
     * sends the location.
     */
    public static synchronized void setLocationShared(boolean shared) {
        locationShared = shared;
    }

    public static synchronized void promptLocation() {
        locationPrompted = true;
    }

    public static synchronized void enableVibrate(boolean enable) {
        vibrate = enable;
    }

    public static synchronized void enableSound(boolean enable) {
        sound = enable;
    }

    // state ---------------------------------------------------------------------------------------
    public static synchronized OSPermissionSubscriptionState getPermissionSubscriptionState() {
        JSONObject settings = json("initOptions", initOptions,
                "requiresUserPrivacyConsent", requiresConsent, "userConsentGiven", consentGiven,
                "logLevel", logLevel.name(), "visualLogLevel", visualLogLevel.name(),
                "inFocusDisplaying", inFocusDisplay.name(), "externalUserId", externalUserId,
                "locationShared", locationShared, "locationPrompted", locationPrompted,
                "vibrate", vibrate, "sound", sound);
        boolean enabled = context != null && manager().areNotificationsEnabled();
        return new OSPermissionSubscriptionState(json("permissionStatus", json("enabled", enabled),
                "subscriptionStatus", subscriptionState(), "emailSubscriptionStatus", emailState(),
                "settings", settings));
    }

    private static JSONObject subscriptionState() {
        return json("userId", userId, "pushToken", pushToken, "userSubscriptionSetting", subscriptionSetting,
                "subscribed", subscriptionSetting && userId != null);
    }

    private static JSONObject emailState() {
        return json("emailUserId", emailUserId, "emailAddress", email, "emailAuthHash", emailAuthHash,
                "subscribed", emailUserId != null);
    }

    /** A JSON object of key, value pairs; null values are JSON null. */
    static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /** Observers are told only of a real change. */
    public static void setSubscription(boolean enable) {
        JSONObject from, to;
        synchronized (OneSignal.class) {
            from = subscriptionState();
            subscriptionSetting = enable;
            to = subscriptionState();
        }
        if (from.toString().equals(to.toString())) return;
        OSSubscriptionStateChanges changes = new OSSubscriptionStateChanges(from, to);
        for (OSSubscriptionObserver observer : copy(subscriptionObservers)) {
            main.post(() -> observer.onOSSubscriptionChanged(changes));
        }
    }

    // email ---------------------------------------------------------------------------------------
    public static void setEmail(String email, EmailUpdateHandler handler) {
        setEmail(email, null, handler);
    }

    /** An empty or malformed email fails; otherwise it becomes this device's email subscription. */
    public static void setEmail(String address, String authHash, EmailUpdateHandler handler) {
        if (address == null || !EMAIL.matcher(address).matches()) {
            main.post(() -> handler.onFailure(new EmailUpdateError("Email is invalid")));
        } else {
            changeEmail(address, authHash, handler);
        }
    }

    public static void logoutEmail(EmailUpdateHandler handler) {
        if (email == null) {
            main.post(() -> handler.onFailure(new EmailUpdateError("logoutEmail not valid as email was not set")));
        } else {
            changeEmail(null, null, handler);
        }
    }

    private static void changeEmail(String address, String authHash, EmailUpdateHandler handler) {
        JSONObject from;
        synchronized (OneSignal.class) {
            from = emailState();
            if (address == null) emailUserId = null;
            else if (!address.equals(email)) emailUserId = UUID.randomUUID().toString();
            email = address;
            emailAuthHash = authHash;
        }
        OSEmailSubscriptionStateChanges changes = new OSEmailSubscriptionStateChanges(from, emailState());
        for (OSEmailSubscriptionObserver observer : copy(emailObservers)) {
            main.post(() -> observer.onOSEmailSubscriptionChanged(changes));
        }
        main.post(handler::onSuccess);
    }

    // tags ----------------------------------------------------------------------------------------
    public static void sendTag(String key, String value) {
        sendTags(json(key, value), null);
    }

    /** Each value is kept as text; an empty value deletes its tag. */
    public static synchronized void sendTags(JSONObject values, ChangeTagsUpdateHandler handler) {
        try {
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                String value = values.getString(key);
                if (value.isEmpty()) tags.remove(key);
                else tags.put(key, value);
            }
        } catch (JSONException e) {
            tagsFailed(handler, e);
            return;
        }
        tagsChanged(handler);
    }

    public static void deleteTag(String key, ChangeTagsUpdateHandler handler) {
        deleteTags(new JSONArray().put(key).toString(), handler);
    }

    /** keys: a JSON array of tag names; anything else fails. */
    public static synchronized void deleteTags(String keys, ChangeTagsUpdateHandler handler) {
        try {
            JSONArray names = new JSONArray(keys);
            for (int i = 0; i < names.length(); i++) tags.remove(names.getString(i));
        } catch (JSONException e) {
            tagsFailed(handler, e);
            return;
        }
        tagsChanged(handler);
    }

    public static synchronized void getTags(GetTagsHandler handler) {
        JSONObject copy = copy(tags);
        main.post(() -> handler.tagsAvailable(copy));
    }

    private static void tagsChanged(ChangeTagsUpdateHandler handler) {
        JSONObject copy = copy(tags);
        if (handler != null) main.post(() -> handler.onSuccess(copy));
    }

    private static void tagsFailed(ChangeTagsUpdateHandler handler, JSONException e) {
        if (handler != null) main.post(() -> handler.onFailure(new SendTagsError(e.getMessage())));
    }

    // notifications -------------------------------------------------------------------------------
    /**
     * json: {"contents": {"en": ...}, "headings": {"en": ...}, "data": {...}, "include_player_ids":
     * [...]}. Succeeds with {"id", "recipients"}; malformed JSON fails with {"errors": [...]}.
     */
    public static synchronized void postNotification(String json, PostNotificationResponseHandler handler) {
        try {
            JSONObject request = new JSONObject(json);
            JSONArray players = request.optJSONArray("include_player_ids");
            if (players == null) players = new JSONArray();
            String id = UUID.randomUUID().toString();
            // recipients counts every listed player id, whether or not it exists, and only
            // include_player_ids is read, so segments and filters reach nobody; the real servers
            // count the devices actually reached.
            JSONObject response = json("id", id, "recipients", players.length());
            main.post(() -> handler.onSuccess(response));
            for (int i = 0; i < players.length(); i++) {
                if (userId != null && players.getString(i).equals(userId)) show(id, request);
            }
        } catch (JSONException e) {
            JSONObject failure = json("errors", new JSONArray().put(String.valueOf(e.getMessage())));
            main.post(() -> handler.onFailure(failure));
        }
    }

    /** Shows the notification here and hands it to the received handler. */
    private static void show(String id, JSONObject request) {
        JSONObject headings = request.optJSONObject("headings"), contents = request.optJSONObject("contents");
        JSONObject data = request.optJSONObject("data");
        int androidId = shown.isEmpty() ? 1 : shown.last() + 1;
        String title = headings == null ? "" : headings.optString("en");
        String body = contents == null ? "" : contents.optString("en");
        JSONObject payload = json("notificationID", id, "title", title, "body", body,
                "additionalData", data == null ? new JSONObject() : data);
        OSNotification received = new OSNotification(json("androidNotificationId", androidId, "payload", payload));

        Intent opened = new Intent(OPENED).setPackage(context.getPackageName())
                .putExtra("notification", received.toJSONObject().toString());
        // Always a status-bar notification, whatever inFocusDisplay asks; with the app in focus
        // the real SDK shows an in-app alert or nothing for InAppAlert and None.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setDefaults((sound ? Notification.DEFAULT_SOUND : 0) | (vibrate ? Notification.DEFAULT_VIBRATE : 0))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, androidId, opened, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        manager().notify(androidId, notification);
        shown.add(androidId);
        NotificationReceivedHandler handler = receivedHandler;
        if (handler != null) main.post(() -> handler.notificationReceived(received));
    }

    public static synchronized void cancelNotification(int id) {
        if (context != null) manager().cancel(id);
        shown.remove(id);
    }

    public static synchronized void clearOneSignalNotifications() {
        for (int id : shown) manager().cancel(id);
        shown.clear();
    }

    private static NotificationManager manager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static synchronized <T> List<T> copy(List<T> list) {
        return new ArrayList<T>(list);
    }

    private static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A tap on a shown notification reaches the opened handler. */
    private static class OpenedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                OSNotification notification = new OSNotification(new JSONObject(intent.getStringExtra("notification")));
                cancelNotification(notification.toJSONObject().getInt("androidNotificationId"));
                NotificationOpenedHandler handler = openedHandler;
                // Only the handler runs; by default the real SDK also opens the app's launcher
                // activity on a tap.
                if (handler != null) handler.notificationOpened(new OSNotificationOpenResult(notification));
            } catch (JSONException e) {
                Log.e(TAG, "opened: " + e.getMessage());
            }
        }
    }
}
