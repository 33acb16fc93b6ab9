// Stand-in for the OneSignal 3 push service SDK (its own dependencies aren't served here): a
// notification this device received: {"androidNotificationId", "payload": {"notificationID",
// "title", "body", "additionalData"}}.
package com.onesignal;

import org.json.JSONObject;

public class OSNotification {
    private final JSONObject json;

    OSNotification(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJSONObject() {
        return json;
    }
}
