// Stand-in for Firebase Cloud Messaging (Google's servers can't be had here): it keeps the
// auto-init flag and the topics this app instance is subscribed to.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Topics and the auto-init flag stay in memory and tasks finish at once; the real class sends
 * subscriptions to FCM servers and persists the flag.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final Pattern TOPIC = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private final Set<String> topics = ConcurrentHashMap.newKeySet();
    private volatile boolean autoInitEnabled = true;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    public boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }

    public Task<Void> subscribeToTopic(String topic) {
        if (!isValid(topic)) return invalid(topic);
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        if (!isValid(topic)) return invalid(topic);
        topics.remove(topic);
        return Tasks.forResult(null);
    }

    private static boolean isValid(String topic) {
        return topic != null && TOPIC.matcher(topic).matches();
    }

    private static Task<Void> invalid(String topic) {
        return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
    }
}
