// Stand-in for the OneSignal 3 push service SDK (its own dependencies aren't served here): the
// state before and after a change.
package com.onesignal;

import org.json.JSONObject;

public class OSEmailSubscriptionStateChanges {
    private final JSONObject from, to;

    OSEmailSubscriptionStateChanges(JSONObject from, JSONObject to) {
        this.from = from;
        this.to = to;
    }

    public JSONObject toJSONObject() {
        return OneSignal.json("from", from, "to", to);
    }
}
