// Stand-in for Firebase Cloud Messaging (Google's servers can't be had here): a message as it is
// delivered to the app, read from the delivered intent's extras. Keys under "google." and "gcm."
// describe the message ("gcm.n." its notification); the other extras are its data.
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the message from the delivered extras. getNotification here returns a Notification
 * whenever any gcm.n. key is present, while the real class needs the gcm.n.e flag set to 1.
 */
public class RemoteMessage {
    private static final int PRIORITY_UNKNOWN = 0;
    private static final int PRIORITY_HIGH = 1;
    private static final int PRIORITY_NORMAL = 2;

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    public String getFrom() {
        return extras.getString("from");
    }

    public String getTo() {
        return extras.getString("google.to");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                    && !key.equals("message_type") && !key.equals("collapse_key") && value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public int getPriority() {
        return toPriority(extras.getString("google.priority"));
    }

    public int getOriginalPriority() {
        return toPriority(extras.getString("google.original_priority", extras.getString("google.priority")));
    }

    public Notification getNotification() {
        for (String key : extras.keySet()) {
            if (key.startsWith("gcm.n.")) return new Notification(extras);
        }
        return null;
    }

    private static int toPriority(String priority) {
        if ("high".equals(priority)) return PRIORITY_HIGH;
        if ("normal".equals(priority)) return PRIORITY_NORMAL;
        return PRIORITY_UNKNOWN;
    }

    public static class Notification {
        private final Bundle extras;

        Notification(Bundle extras) {
            this.extras = extras;
        }

        public String getTitle() {
            return extras.getString("gcm.n.title");
        }

        public String getBody() {
            return extras.getString("gcm.n.body");
        }

        public String getClickAction() {
            return extras.getString("gcm.n.click_action");
        }

        public String getSound() {
            return extras.getString("gcm.n.sound");
        }

        public String getChannelId() {
            return extras.getString("gcm.n.android_channel_id");
        }

        public Uri getImageUrl() {
            String image = extras.getString("gcm.n.image");
            return image == null ? null : Uri.parse(image);
        }
    }
}
