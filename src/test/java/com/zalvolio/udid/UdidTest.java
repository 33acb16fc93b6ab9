/*
 * Tests the udid extension's "command" calls under Robolectric. Each test starts its own host, so
 * events from one test do not carry into the next. The tests set device values on Robolectric's
 * shadows first and then check the strings the extension returns.
 */
package com.zalvolio.udid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zalvolio.Conversions;

import example.AirHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** Device ids, the serial, the Android id, UUIDs and the advertising id. */
@RunWith(RobolectricTestRunner.class)
public class UdidTest {
    /**
     * This is the Robolectric application context, which reaches the shadowed telephony service
     * and secure settings.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Calls command and reads its result as a String.
     */
    private static String string(AirHost host, Object... args) {
        return Conversions.AirToJava_String(host.call(args));
    }

    @Test
    public void telephonyIdsAreReadAndNoneIsEmpty() throws Exception {
        AirHost host = AirHost.start("com.zalvolio.udid.MyExtension");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        host.call("initTelephonyManager");
        assertEquals("356938035643809", string(host, "getTelephonyManagerDeviceId"));
        // A subscriber id that was never set is expected as "", not null.
        assertEquals("", string(host, "getTelephonyManagerSubscriberId"));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
        // After the shadow's id is cleared to null, reading without calling initTelephonyManager
        // again is expected to give "".
        assertEquals("", string(host, "getTelephonyManagerDeviceId"));
    }

    @Test
    public void serialAndroidIdAndUuids() throws Exception {
        AirHost host = AirHost.start("com.zalvolio.udid.MyExtension");
        ShadowBuild.setSerial("SER123");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("SER123", string(host, "getSerialNumber"));
        assertEquals("a1b2c3", string(host, "getAndroidId"));
        String uuid = string(host, "getUUID");
        // The pattern matches a version-4 UUID: the third group starts with "4".
        assertTrue(uuid.matches("[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[0-9a-f]{4}-[0-9a-f]{12}"));
        // Each call is expected to give a new UUID.
        assertNotEquals(uuid, string(host, "getUUID"));
    }

    @Test
    public void theAdvertisingIdArrivesAsAnEventAndIsKept() throws Exception {
        AirHost host = AirHost.start("com.zalvolio.udid.MyExtension");
        host.call("getAdId");
        host.call("getAdId");
        assertEquals(2, host.events.size());
        // The advertising id stub keeps its id in preferences and reports limit-ad-tracking off,
        // so both calls give the same id followed by "|||false".
        assertTrue(host.events.get(0).matches("onAdverIdRetrived [-0-9a-f]{36}\\|\\|\\|false"));
        assertEquals(host.events.get(0), host.events.get(1));
    }
}
