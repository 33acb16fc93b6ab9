/*
 * Checks the Firebase messaging extension from three entry points: calls through AirHost, intents
 * handed to MyFirebaseMessagingService, and the activity that a tapped notification opens. While
 * an extension is live, messages and new tokens arrive at once as events. After dispose they are
 * stored, and a later host receives them once through getDataMessagesStack or
 * checkIfTokenRefreshed. Each test starts with a fresh host from start().
 */
package com.zalvolio.firebase.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalvolio.Conversions;

import example.AirHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Firebase messaging from `command`, from the messaging service, and from a tapped notification. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private AirHost host;

    @Before
    public void start() throws Exception {
        host = AirHost.start("com.zalvolio.firebase.fcm.MyExtension");
    }

    /** Android hands the service a delivered intent. */
    private static void deliver(Intent intent) {
        // startCommand runs the service on the intent, and idle() lets any posted work finish
        // before the assertions.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        AirHost.idle();
    }

    private static Intent message(String key, String value) {
        // The from extra and the gcm.n.title notification key sit beside one data key, and only
        // the data key shows up in onMessage.
        return new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender")
                .putExtra("gcm.n.title", "Title").putExtra(key, value);
    }

    private static Intent newToken(String token) {
        return new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token);
    }

    @Test
    public void getInstanceIdDispatchesTheKeptToken() {
        host.call("getInstanceId");
        host.call("getInstanceId");
        assertEquals(2, host.events.size());
        // The token event is "token|||" followed by a 32-digit hex token, and it is identical on
        // both calls.
        assertTrue(host.events.get(0).matches("onToken token\\|\\|\\|[0-9a-f]{32}"));
        assertEquals(host.events.get(0), host.events.get(1));
    }

    @Test
    public void topicsAreSubscribedAndAnInvalidNameFails() {
        host.call("subscribeToTopic", "news");
        host.call("unsubscribeFromTopic", "news");
        // A name containing a space and "!", and an empty name, both report false.
        host.call("subscribeToTopic", "bad topic!");
        host.call("unsubscribeFromTopic", "");
        assertEquals(List.of("subscribeToTopic news|||true", "unsubscribeFromTopic news|||true",
                "subscribeToTopic bad topic!|||false", "unsubscribeFromTopic |||false"), host.events);
    }

    @Test
    public void autoInitIsKeptAndBackgroundIsNotRestricted() {
        host.call("setAutoInitEnabled", false);
        assertFalse(Conversions.AirToJava_Boolean(host.call("getAutoInitEnabled")));
        host.call("setAutoInitEnabled", true);
        assertTrue(Conversions.AirToJava_Boolean(host.call("getAutoInitEnabled")));
        assertFalse(Conversions.AirToJava_Boolean(host.call("isBackgroundRestricted")));
    }

    @Test
    public void createNotificationChannelNeedsEveryKey() throws Exception {
        JSONObject channel = new JSONObject("{\"id\":\"fcm\",\"name\":\"Pushes\",\"importance\":2,\"rawSound\":\"ding\","
                + "\"lightColor\":\"\",\"groupId\":\"\",\"lockscreenVisibility\":-1000,\"desc\":\"\","
                + "\"isLightsEnabled\":false,\"isVibrationEnabled\":false,\"bypassDnd\":false,\"showBadge\":false,"
                + "\"vibrationPattern\":[]}");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.call("createNotificationChannel", channel.toString());
        // Importance 2 maps to IMPORTANCE_LOW, and rawSound "ding" maps to the app's raw resource
        // Uri.
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel("fcm").getImportance());
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/raw/ding"),
                notifications.getNotificationChannel("fcm").getSound());

        // Removing a single key, showBadge, is enough for the channel to be skipped.
        channel.put("id", "other").remove("showBadge");
        host.call("createNotificationChannel", channel.toString());
        assertNull(notifications.getNotificationChannel("other"));
        // With every key back but an unparsable lightColor, the channel is again not created.
        channel.put("id", "red").put("showBadge", true).put("lightColor", "reddish");
        host.call("createNotificationChannel", channel.toString());
        assertNull(notifications.getNotificationChannel("red"));
    }

    @Test
    public void aMessageReachesAirOrWaitsOnceForIt() throws Exception {
        deliver(message("score", "1"));
        assertEquals(List.of("onMessage {\"score\":\"1\"}"), host.events);
        host.events.clear();

        // After dispose, messages are kept rather than sent; the new host receives both, oldest
        // first, on its first getDataMessagesStack call and nothing on the second.
        host.extension.dispose();
        deliver(message("score", "2"));
        deliver(message("score", "3"));
        AirHost next = AirHost.start("com.zalvolio.firebase.fcm.MyExtension");
        next.call("getDataMessagesStack");
        next.call("getDataMessagesStack");
        assertEquals(List.of("onMessage {\"score\":\"2\"}", "onMessage {\"score\":\"3\"}"), next.events);
    }

    @Test
    public void aMalformedStoredStackIsOnlyTraced() {
        // A stack stored under keyDataMsg that is not valid JSON yields no events on either call,
        // not even for its one well-formed entry.
        app.getSharedPreferences("com.zalvolio.air.extensions.firebase.fcm", Context.MODE_PRIVATE).edit()
                .putString("keyDataMsg", "[{\"a\":\"1\"},oops").apply();
        host.call("getDataMessagesStack");
        host.call("getDataMessagesStack");
        assertTrue(host.events.isEmpty());
    }

    @Test
    public void aNewTokenReachesAirOrWaitsOnceForIt() throws Exception {
        deliver(newToken("first"));
        // A deleted_messages type gives onDeletedMessages with an empty message.
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message_type", "deleted_messages"));
        assertEquals(List.of("onTokenRefresh first", "onDeletedMessages "), host.events);

        host.extension.dispose();
        // The token delivered while the extension was disposed reaches the next host once, and the
        // second check adds nothing.
        deliver(newToken("second"));
        AirHost next = AirHost.start("com.zalvolio.firebase.fcm.MyExtension");
        next.call("checkIfTokenRefreshed");
        next.call("checkIfTokenRefreshed");
        assertEquals(List.of("onTokenRefresh second"), next.events);
    }

    @Test
    public void aTappedNotificationRelaunchesTheAppWithItsExtras() {
        // The tapped activity takes its extras and restarts the app with a VIEW intent whose data
        // is the package name as the scheme and the extras as JSON.
        Intent tap = new Intent(app, MyFirebaseMessagingIntent.class).putExtra("deal", "42");
        Robolectric.buildActivity(MyFirebaseMessagingIntent.class, tap).setup();
        Intent relaunch = host.startedActivities().get(0);
        assertEquals(Intent.ACTION_VIEW, relaunch.getAction());
        assertEquals(app.getPackageName() + "://{\"deal\":\"42\"}", Uri.decode(relaunch.getDataString()));
    }
}
