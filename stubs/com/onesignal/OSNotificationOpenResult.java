// Stand-in for the OneSignal 3 push service SDK (its own dependencies aren't served here): a
// notification the user opened.
package com.onesignal;

import org.json.JSONException;
import org.json.JSONObject;

public class OSNotificationOpenResult {
    private final OSNotification notification;

    OSNotificationOpenResult(OSNotification notification) {
        this.notification = notification;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("notification", notification.toJSONObject());
            json.put("action", new JSONObject().put("type", "Opened"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
