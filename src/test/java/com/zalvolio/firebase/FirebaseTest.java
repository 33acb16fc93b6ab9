/*
 * Drives the Firebase extensions through AirHost and checks what AIR would see: the values call
 * returns, the events in host.events, the intents started, and the lines logged under fixed tags.
 * Remote config reads its served values from a JSON template whose path goes in a system property,
 * so remoteConfig() sets or clears that property before starting the host. The dynamic links and
 * invites tests feed intents and activity results in through the host's activity, while analytics
 * and Crashlytics output is compared in logging order.
 */
package com.zalvolio.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.adobe.fre.FREObject;
import com.zalvolio.Conversions;
import com.zalvolio.firebase.crashlytics.CrashlyticsActivity;

import example.AirHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/** Remote config, analytics, dynamic links, invites and Crashlytics. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseTest {

    /**
     * Collects the message texts for one tag in logging order, so a whole sequence can be compared
     * as a List.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static AirHost remoteConfig(String template) throws Exception {
        // Null clears any property left by an earlier test, so the host starts with no template.
        if (template == null) {
            System.clearProperty("firebase.remoteconfig.template");
        } else {
            // The template is written to a temp file, and only its path is passed on.
            File file = File.createTempFile("template", ".json");
            Files.write(file.toPath(), template.getBytes("UTF-8"));
            System.setProperty("firebase.remoteconfig.template", file.getPath());
        }
        AirHost host = AirHost.start("com.zalvolio.firebase.remoteConfig.MyExtension");
        host.call("initFirebaseRemoteConfig");
        host.call("reset");
        return host;
    }

    @Test
    public void remoteConfigDefaultsAreReadAsEachType() throws Exception {
        AirHost host = remoteConfig(null);
        host.call("setDefaults", "{\"on\":true,\"rate\":2.5,\"name\":\"air\"}");
        // The third argument picks the type read back: 0 boolean, 1 double, 2 string; 3 matches
        // none of these and gives null.
        assertTrue(Conversions.AirToJava_Boolean(host.call("getValue", "on", 0)));
        assertEquals(2.5, Conversions.AirToJava_Double(host.call("getValue", "rate", 1)), 0);
        assertEquals("air", Conversions.AirToJava_String(host.call("getValue", "name", 2)));
        assertNull(host.call("getValue", "name", 3));
        // A missing key read as a string gives the empty string and has source 0; a key from the
        // defaults has source 1, and a fetched key has source 2, as the next test shows.
        assertEquals("", Conversions.AirToJava_String(host.call("getValue", "missing", 2)));
        assertEquals(1, Conversions.AirToJava_Integer(host.call("getSource", "on")));
        assertEquals(0, Conversions.AirToJava_Integer(host.call("getSource", "missing")));
        JSONObject all = new JSONObject(Conversions.AirToJava_String(host.call("getAll")));
        // getAll returns a JSON object of exactly the three defaults, each with its type intact.
        assertEquals("true 2.5 air 3", all.get("on") + " " + all.get("rate") + " " + all.get("name") + " " + all.length());

        // Malformed JSON leaves the earlier defaults in place and only logs "setDefaults json
        // error".
        host.call("setDefaults", "{not json");
        assertEquals("air", Conversions.AirToJava_String(host.call("getValue", "name", 2)));
        assertTrue(logs("com.zalvolio.air.extensions.firebase.remoteConfig").stream().anyMatch(m -> m.contains("setDefaults json error")));

        // isDeveloperModeEnabled reports back the last flag given to setConfigSettings.
        host.call("setConfigSettings", true);
        assertTrue(Conversions.AirToJava_Boolean(host.call("isDeveloperModeEnabled")));
        host.call("setConfigSettings", false);
        assertFalse(Conversions.AirToJava_Boolean(host.call("isDeveloperModeEnabled")));
    }

    @Test
    public void fetchedValuesWinOverDefaultsOnceActivated() throws Exception {
        AirHost host = remoteConfig("{\"name\":\"remote\"}");
        host.call("setDefaults", "{\"name\":\"default\"}");
        // The status is 0 before any fetch, -1 after a fetch that is served, and 1 after a failed
        // one, as the next test shows.
        assertEquals(0, Conversions.AirToJava_Integer(host.call("getLastFetchStatus")));
        host.call("fetch", 0);
        // A successful fetch sends onFetchResult with an empty message.
        assertEquals(List.of("onFetchResult "), host.events);
        assertEquals(-1, Conversions.AirToJava_Integer(host.call("getLastFetchStatus")));
        assertTrue(Conversions.AirToJava_Double(host.call("getFetchTimeMillis")) > 0);
        // Fetched values stay hidden until activateFetched, which returns true once and then false
        // when nothing new is pending.
        assertEquals("default", Conversions.AirToJava_String(host.call("getValue", "name", 2)));
        assertTrue(Conversions.AirToJava_Boolean(host.call("activateFetched")));
        assertFalse(Conversions.AirToJava_Boolean(host.call("activateFetched")));
        assertEquals("remote", Conversions.AirToJava_String(host.call("getValue", "name", 2)));
        assertEquals(2, Conversions.AirToJava_Integer(host.call("getSource", "name")));

        host.call("reset");
        // After reset, fetchAndActivate on its own makes the remote value readable again.
        host.call("fetchAndActivate");
        host.call("ensureInitialized");
        assertEquals("remote", Conversions.AirToJava_String(host.call("getValue", "name", 2)));
    }

    @Test
    public void aFetchThatCantBeServedFails() throws Exception {
        // A template that is not valid JSON makes fetch fail, and the failure message is carried
        // in the event.
        AirHost host = remoteConfig("{broken");
        host.call("fetch", 60);
        assertEquals(List.of("onFetchResult Firebase fetch method failed"), host.events);
        assertEquals(1, Conversions.AirToJava_Integer(host.call("getLastFetchStatus")));
        host.call("fetchAndActivate");
        // fetchAndActivate after that failure sends no second event.
        assertEquals(1, host.events.size());
    }

    @Test
    public void analyticsLogsTypedEventsAndKeepsTheUser() throws Exception {
        AirHost host = AirHost.start("com.zalvolio.firebase.analytics.MyExtension");
        host.call("initAnalytics");
        host.call("setAnalyticsCollectionEnabled", true);
        // Parameters arrive as an array of objects that are merged into one event, and the log
        // lists them sorted by key: 2 becomes a Long, 9.5 a Double, the string "7" is read as the
        // Long 7, and "sword" stays a String.
        host.call("logEvent", "purchase", "[{\"quantity\":2,\"price\":9.5},{\"item\":\"sword\",\"score\":\"7\"}]");
        // A timeout of 600.9 is logged as 600, with the fraction dropped.
        host.call("setSessionTimeoutDuration", 600.9);
        // Empty strings for the user id, the property value and the screen name are logged as
        // null, and an empty screen class becomes AppEntry.
        host.call("setUserId", "");
        host.call("setUserProperty", "tier", "");
        host.call("setScreenName", "", "");
        host.call("setScreenName", "shop", "Shop");
        assertEquals(List.of("collection enabled = true",
                "event purchase: item=sword (String) price=9.5 (Double) quantity=2 (Long) score=7 (Long)",
                "session timeout = 600", "user id = null", "user property tier = null",
                "screen = null class = AppEntry", "screen = shop class = Shop"), logs("FirebaseAnalytics"));

        // The instance id is a 32-digit hex string that stays the same across calls until
        // resetAnalyticsData, after which a different id comes back.
        host.call("getAppInstanceID");
        host.call("getAppInstanceID");
        host.call("resetAnalyticsData");
        host.call("getAppInstanceID");
        assertEquals(3, host.events.size());
        assertTrue(host.events.get(0).matches("onAppInstanceID [0-9a-f]{32}"));
        assertEquals(host.events.get(0), host.events.get(1));
        assertNotEquals(host.events.get(0), host.events.get(2));
    }

    private static String checkLink(String data) throws Exception {
        AirHost host = AirHost.start("com.zalvolio.firebase.dynamicLinks.MyExtension");
        // A null argument means a launch intent with no data.
        host.activity.setIntent(data == null ? new Intent() : new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
        host.call("checkDynamicLinks");
        return host.events.get(0);
    }

    @Test
    public void dynamicLinksGiveTheDeepLinkAndInvitation() throws Exception {
        String deep = "https://game.example/level?invitationId=abc";
        // The link parameter is decoded into the deep link, and its invitationId query value abc
        // follows "|||".
        assertEquals("onDynamicLinksCheck " + deep + "|||abc",
                checkLink("https://x.page.link/?link=" + Uri.encode(deep) + "&apn=air.game"));
        // A link without invitationId leaves the part after "|||" empty.
        assertEquals("onDynamicLinksCheck https://game.example/level|||",
                checkLink("https://x.page.link/?link=" + Uri.encode("https://game.example/level")));
        // A launch without data, and a link with no link parameter, both leave both halves empty.
        assertEquals("onDynamicLinksCheck |||", checkLink(null));
        assertEquals("onDynamicLinksCheck |||", checkLink("https://x.page.link/short"));
    }

    @Test
    public void shareDeepLinkOpensAChooser() throws Exception {
        AirHost host = AirHost.start("com.zalvolio.firebase.dynamicLinks.MyExtension");
        host.call("shareDeepLink", "Share it", "https://game.example/level");
        // The first started activity is a chooser titled by the first argument; it wraps a send
        // intent whose text is the link.
        Intent chooser = host.startedActivities().get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share it", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://game.example/level", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anInviteResultComesBackAsItsIds() throws Exception {
        AirHost host = AirHost.start("com.zalvolio.firebase.invites.MyExtension");
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            host.call("send", "Join me", "Play", "https://game.example", "Go", "", "", "", 0, "");
            ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
            // The invite screen must be started for a result, with request code 11011 and the
            // app-invite action.
            assertEquals(11011, started.requestCode);
            assertEquals("com.google.android.gms.appinvite.ACTION_APP_INVITE", started.intent.getAction());
            // Both passes carry ids, yet only RESULT_OK reports them; a cancelled result gives an
            // empty array.
            Intent data = new Intent().putExtra("com.google.android.gms.appinvite.RESULT_INVITATION_IDS", new String[]{"a", "b"});
            shadowOf(host.activity).receiveResult(started.intent, result, data);
            // idle() lets the result handling finish before the next pass.
            AirHost.idle();
        }
        assertEquals(List.of("onInvitationResult [\"a\",\"b\"]", "onInvitationResult []"), host.events);
    }

    @Test
    public void crashlyticsRecordsATestCrashWithTheKeys() throws Exception {
        AirHost host = AirHost.start("com.zalvolio.firebase.crashlytics.MyExtension");
        // Only the first init, with debug true, logs anything; the second adds nothing under the
        // Crashlytics tag.
        host.call("Crashlytics_init", true);
        host.call("Crashlytics_init", false);
        host.call("Crashlytics_log_string", "level", "castle");
        host.call("Crashlytics_log_int", "lives", 3);
        host.call("Crashlytics_log_number", "gold", 2.5);
        host.call("Crashlytics_log_bool", "boss", true);
        host.call("Crashlytics_setUserId", "u1");
        host.call("Crashlytics_setUserName", "Ann");
        host.call("Crashlytics_setUserEmail", "ann@site.example");
        host.call("Crashlytics_crash");
        // The crash is raised by the started CrashlyticsActivity, so the test builds that activity
        // from the captured intent itself.
        Intent crash = host.startedActivities().get(0);
        assertEquals(CrashlyticsActivity.class.getName(), crash.getComponent().getClassName());
        try {
            Robolectric.buildActivity(CrashlyticsActivity.class, crash).create();
        } catch (RuntimeException e) {
            // Android hands an exception the main thread doesn't catch to the default handler.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
        // The custom keys are logged sorted by name with their typed values, followed by the user
        // fields set above.
        assertEquals(List.of("Crashlytics set up in debug mode",
                "crash: java.lang.RuntimeException: Crashlytics test crash keys={boss=true, gold=2.5, level=castle, lives=3}"
                        + " userId=u1 userName=Ann userEmail=ann@site.example"), logs("Crashlytics"));
        // The crash line is the second Crashlytics log, and it is logged at ERROR level.
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("Crashlytics").get(1).type);
    }
}
