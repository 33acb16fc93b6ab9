// Stand-in for the OneSignal 3 push service SDK (its own dependencies aren't served here): the
// state of this device's permission, push and email subscription, and the settings it was given.
package com.onesignal;

import org.json.JSONObject;

public class OSPermissionSubscriptionState {
    private final JSONObject json;

    OSPermissionSubscriptionState(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJSONObject() {
        return json;
    }
}
