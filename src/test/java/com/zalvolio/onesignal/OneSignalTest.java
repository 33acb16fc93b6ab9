/*
 * Tests the OneSignal extension through its single "command" function, which AirHost runs under
 * Robolectric, and checks the JSON state, the status events and the Android notifications that
 * follow. Before each test a new host is started and initSDK is called with OPTIONS, so each test
 * begins with an initialised SDK. State is read through getPermissionSubscriptionState and parsed
 * as JSON. Events are read through events(), which drops repeats and empties the host's list, so
 * list positions count only events since the last look. The notification tests take this device's
 * userId from the state and post to it, then inspect Robolectric's notification manager.
 */
package com.zalvolio.onesignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.zalvolio.Conversions;

import example.AirHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** OneSignal from `command`, with its handlers and observers. */
@RunWith(RobolectricTestRunner.class)
public class OneSignalTest {
    /**
     * The first test expects filterOtherGCMReceivers to read back true and inFocusDisplayOption 2
     * to read back as inFocusDisplaying "Notification".
     */
    private static final String OPTIONS = "{\"autoPromptLocation\":false,\"inFocusDisplayOption\":2,\"disableGmsMissingPrompt\":true,"
            + "\"unsubscribeWhenNotificationsAreDisabled\":false,\"filterOtherGCMReceivers\":true}";
    private AirHost host;

    @Before
    public void start() throws Exception {
        // start grants the phone-state permission, builds the AIR activity, routes status events
        // into host.events and loads the extension by class name.
        host = AirHost.start("com.zalvolio.onesignal.MyExtension");
        // call idles the main looper and the background pool before it returns, so the events from
        // initialisation are already in host.events.
        host.call("initSDK", OPTIONS);
    }

    private JSONObject state() throws Exception {
        // Each call takes a new snapshot, so a JSONObject held from an earlier call does not
        // change when later commands run.
        return new JSONObject(Conversions.AirToJava_String(host.call("getPermissionSubscriptionState")));
    }

    /** The events since the last look; observers of earlier runs in this JVM repeat theirs. */
    private List<String> events() {
        // The LinkedHashSet keeps the first copy of each event in arrival order, so [A, A, B]
        // becomes [A, B]. Clearing the list afterwards means the next look sees only newer events.
        List<String> events = new ArrayList<String>(new LinkedHashSet<String>(host.events));
        host.events.clear();
        return events;
    }

    @Test
    public void initSdkStartsWithTheOptionsAndAMissingKeyOnlyTraces() throws Exception {
        JSONObject state = state();
        assertTrue(state.getJSONObject("settings").getJSONObject("initOptions").getBoolean("filterOtherGCMReceivers"));
        assertEquals("Notification", state.getJSONObject("settings").getString("inFocusDisplaying"));
        assertTrue(state.getJSONObject("subscriptionStatus").getBoolean("subscribed"));

        // Neither a second init with other options nor text that is not JSON may change the
        // snapshot taken above.
        host.call("initSDK", "{\"autoPromptLocation\":true,\"inFocusDisplayOption\":0}");
        host.call("initSDK", "not json");
        assertEquals(state.toString(), state().toString());
        // Exactly two entries under the extension's tag are expected in all, counting any from
        // setup.
        assertEquals(2, ShadowLog.getLogsForTag(ExConsts.ANE_NAME).size());
    }

    @Test
    public void consentLogLevelsAndDisplayTypeAreKept() throws Exception {
        host.call("setRequiresUserPrivacyConsent", true);
        assertTrue(Conversions.AirToJava_Boolean(host.call("getRequiresUserPrivacyConsent")));
        host.call("consentGranted", true);
        // The test expects 6 and 0 to read back as "VERBOSE NONE", and 7 and 1 as "NONE FATAL".
        host.call("setLogLevel", 6, 0);
        JSONObject settings = state().getJSONObject("settings");
        assertTrue(settings.getBoolean("userConsentGiven"));
        assertEquals("VERBOSE NONE", settings.getString("logLevel") + " " + settings.getString("visualLogLevel"));
        host.call("setLogLevel", 7, 1);
        settings = state().getJSONObject("settings");
        assertEquals("NONE FATAL", settings.getString("logLevel") + " " + settings.getString("visualLogLevel"));

        // Each pair is {value set, value expected back}. The last pair expects 3 to read back as
        // 0.
        int[][] display = {{0, 0}, {1, 1}, {2, 2}, {3, 0}};
        for (int[] type : display) {
            host.call("setInFocusDisplayType", type[0]);
            assertEquals(type[1], Conversions.AirToJava_Integer(host.call("getInFocusDisplayType")));
        }
    }

    @Test
    public void tagsAreSentReadAndDeleted() throws Exception {
        // Deleting the three keys first clears tags left by earlier tests, so this delete is
        // expected to report an empty map, "{}".
        host.call("deleteTags", "[\"level\",\"team\",\"coins\"]");
        host.call("sendTag", "level", "3");
        host.call("sendTags", "{\"team\":\"red\",\"coins\":10}");
        host.call("getTags");
        host.call("deleteTag", "team");
        host.call("deleteTags", "[\"coins\"]");
        host.call("deleteTags", "not a list");
        host.call("sendTags", "{bad");
        // Expected order: 0 is the first delete, 1 is the send, 2 is the get and 4 is the delete
        // of "coins", which reports the tags that remain. Position 3 is not checked. "not a list"
        // fails at 5, and "{bad" adds no event, which keeps the total at 6.
        List<String> events = events();
        assertEquals("onTagsDeleteSuccess {}", events.get(0));
        // Dropping the "onTagsSendSuccess " prefix leaves the JSON of the tags that were sent.
        JSONObject sent = new JSONObject(events.get(1).substring("onTagsSendSuccess ".length()));
        // "coins" went out as the number 10 and "level" as the string "3", and exactly three keys
        // are expected.
        assertEquals("3 red 10 3", sent.get("level") + " " + sent.get("team") + " " + sent.get("coins") + " " + sent.length());
        assertEquals("onTagsGet " + sent, events.get(2));
        assertEquals("onTagsDeleteSuccess {\"level\":\"3\"}", events.get(4));
        assertTrue(events.get(5).startsWith("onTagsDeleteFailure "));
        assertEquals(6, events.size());
    }

    @Test
    public void subscriptionAndEmailChangesReachTheObservers() throws Exception {
        host.call("setSubscription", true);
        host.call("setSubscription", false);
        // Logging out before any email is set is expected to fail, and setting an empty email is
        // expected to fail as invalid.
        host.call("logoutEmail");
        host.call("setEmail", "", "");
        host.call("setEmail", "ann@site.example", "");
        host.call("setEmail", "bob@site.example", "f00d");
        List<String> events = events();
        assertTrue(events.get(0).startsWith("onOSSubscriptionChanged {\"from\":"));
        // 24 is the length of "onOSSubscriptionChanged " with its space, so the substring starts
        // at the opening brace of the JSON.
        assertTrue(new JSONObject(events.get(0).substring(24)).getJSONObject("from").getBoolean("subscribed"));
        assertFalse(new JSONObject(events.get(0).substring(24)).getJSONObject("to").getBoolean("subscribed"));
        assertTrue(events.contains("onLogoutEmailFailure logoutEmail not valid as email was not set"));
        assertTrue(events.contains("onSetEmailFailure Email is invalid"));
        assertTrue(events.contains("onSetEmailSuccess "));
        JSONObject email = state().getJSONObject("emailSubscriptionStatus");
        assertEquals("bob@site.example f00d", email.getString("emailAddress") + " " + email.getString("emailAuthHash"));

        // Setting the same email again without a hash is expected to leave emailAuthHash null.
        host.call("setEmail", "bob@site.example", "");
        assertTrue(state().getJSONObject("emailSubscriptionStatus").isNull("emailAuthHash"));
        host.call("logoutEmail");
        // events() here also empties the list of everything left over from the calls above.
        assertTrue(events().contains("onLogoutEmailSuccess "));
        assertFalse(state().getJSONObject("emailSubscriptionStatus").getBoolean("subscribed"));
    }

    @Test
    public void userLocationVibrateAndSoundSettingsAreKept() throws Exception {
        host.call("setExternalUserId", "player-9");
        host.call("setlocationshared", false);
        host.call("promptLocation");
        host.call("enableVibrate", false);
        host.call("enableSound", false);
        JSONObject settings = state().getJSONObject("settings");
        assertEquals("player-9", settings.getString("externalUserId"));
        assertFalse(settings.getBoolean("locationShared"));
        // promptLocation is expected to set locationPrompted even though location sharing was just
        // turned off.
        assertTrue(settings.getBoolean("locationPrompted"));
        assertFalse(settings.getBoolean("vibrate") || settings.getBoolean("sound"));
        host.call("removeExternalUserId");
        assertTrue(state().getJSONObject("settings").isNull("externalUserId"));
    }

    @Test
    public void aPostedNotificationForThisDeviceIsReceivedAndOpened() throws Exception {
        // Sending to this device's own id makes the post come back as a received notification.
        String me = state().getJSONObject("subscriptionStatus").getString("userId");
        host.call("postNotification", "{\"contents\":{\"en\":\"Body\"},\"headings\":{\"en\":\"Head\"},\"data\":{\"k\":1},"
                + "\"include_player_ids\":[\"" + me + "\",\"someone-else\"]}");
        host.call("postNotification", "{oops");
        List<String> events = events();
        // The id must be 36 characters of hex digits and hyphens. recipients is 2 because both
        // player ids count.
        assertTrue(events.get(0).matches("onPostNotificationSuccess \\{\"id\":\"[-0-9a-f]{36}\",\"recipients\":2}"));
        JSONObject received = new JSONObject(events.get(1).substring("onNotificationReceived ".length()));
        assertEquals("Head Body 1", received.getJSONObject("payload").getString("title") + " "
                + received.getJSONObject("payload").getString("body") + " "
                + received.getJSONObject("payload").getJSONObject("additionalData").getInt("k"));
        // Text that is not JSON gives a failure event that carries an "errors" object.
        assertTrue(events.get(2).startsWith("onPostNotificationFailure {\"errors\":"));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The androidNotificationId from the received event finds the notification that was shown
        // on the shadowed manager.
        Notification shown = shadowOf(manager).getNotification(received.getInt("androidNotificationId"));
        assertEquals("Head", shadowOf(shown).getContentTitle());
        // Sending the content intent acts as a tap. idle() then lets the open be handled and its
        // event be dispatched.
        shown.contentIntent.send();
        AirHost.idle();
        events = events();
        assertEquals(1, events.size());
        assertTrue(events.get(0).startsWith("onNotificationOpened {\"notification\":{\"androidNotificationId\":"));
        // The opened notification is expected to be removed, which leaves none shown.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void shownNotificationsAreCancelledAndAChannelIsCreated() throws Exception {
        String me = state().getJSONObject("subscriptionStatus").getString("userId");
        String post = "{\"contents\":{\"en\":\"x\"},\"include_player_ids\":[\"" + me + "\"]}";
        host.call("postNotification", post);
        host.call("postNotification", post);
        host.call("postNotification", post);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        int first = manager.getActiveNotifications()[0].getId();
        host.call("cancelNotification", first);
        // Three were posted and one was cancelled, which leaves 2.
        assertEquals(2, shadowOf(manager).size());
        host.call("clearOneSignalNotifications");
        assertEquals(0, shadowOf(manager).size());

        // Importance 5 is expected to map to NotificationManager.IMPORTANCE_MAX, whose value is
        // also 5.
        host.call("createNotificationChannel", "{\"id\":\"os\",\"name\":\"OneSignal\",\"importance\":5,\"rawSound\":\"\","
                + "\"lightColor\":\"\",\"groupId\":\"\",\"lockscreenVisibility\":1,\"desc\":\"\",\"isLightsEnabled\":false,"
                + "\"isVibrationEnabled\":false,\"bypassDnd\":true,\"showBadge\":false,\"vibrationPattern\":[]}");
        assertNotNull(manager.getNotificationChannel("os"));
        assertEquals(NotificationManager.IMPORTANCE_MAX, manager.getNotificationChannel("os").getImportance());
    }
}
