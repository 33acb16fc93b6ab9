/*
 * Loads each extension by class name through AirHost and checks the functions its context offers.
 * Each package in the first list must expose "command", each dependency extension answers an
 * unknown call with null, and the fb extension exposes no functions at all. isTestVersion must
 * show one dialog naming the library id paired with the package, and each listed MainActivity must
 * come up without finishing.
 */
package com.zalvolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

import example.AirHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Every extension loads, the licence check shows its dialog, every MainActivity starts. */
@RunWith(RobolectricTestRunner.class)
public class ExtensionsTest {
    /**
     * Dependency extensions, checked only for answering an unknown function name with null.
     */
    private static final String[] DEPENDENCIES = {"firebase.measurement.connector", "firebase.messaging", "location", "places", "stats"};

    @Test
    public void everyExtensionGivesItsContext() throws Exception {
        String[] withCommand = {"com.ixranex.localNotifi", "com.dravevel.alarmManager", "com.zalvolio.udid",
                "com.zalvolio.onesignal", "com.zalvolio.firebase.dynamicLinks", "com.zalvolio.firebase.remoteConfig",
                "com.zalvolio.firebase.crashlytics", "com.zalvolio.firebase.fcm", "com.zalvolio.firebase.invites",
                "com.zalvolio.firebase.analytics"};
        for (String pkg : withCommand) {
            assertNotNull(pkg, AirHost.start(pkg + ".MyExtension").context.getFunctions().get("command"));
        }
        for (String dependency : DEPENDENCIES) {
            AirHost host = AirHost.start("com.zalvolio.dependency." + dependency + ".MyExtension");
            assertNull(host.call("anything", 1));
        }
        // Created directly rather than through AirHost, to see its empty function map and to check
        // that dispose clears the static AS3_CONTEXT.
        FREExtension fb = new com.ixranex.fb.MyExtension();
        FREContext context = fb.createContext("");
        assertEquals(Collections.emptyMap(), context.getFunctions());
        fb.dispose();
        assertNull(com.ixranex.fb.MyExtension.AS3_CONTEXT);
    }

    @Test
    public void isTestVersionShowsTheDemoDialogNamingTheLibrary() throws Exception {
        // Each row pairs the package to load with the library id that the demo dialog must quote.
        String[][] libraries = {
                {"com.ixranex.localNotifi", "com.ixranex.air.extensions.localNotification"},
                {"com.zalvolio.udid", "com.zalvolio.air.extensions.udid"},
                {"com.zalvolio.onesignal", "com.zalvolio.air.extensions.onesignal"},
                {"com.zalvolio.firebase.dynamicLinks", "com.zalvolio.air.extensions.firebase.dynamicLinks"},
                {"com.zalvolio.firebase.remoteConfig", "com.zalvolio.air.extensions.firebase.remoteConfig"},
                {"com.zalvolio.firebase.crashlytics", "com.zalvolio.air.extensions.firebase.crashlytics"},
                {"com.zalvolio.firebase.fcm", "com.zalvolio.air.extensions.firebase.fcm"},
                {"com.zalvolio.firebase.invites", "com.zalvolio.air.extensions.firebase.invites"},
                {"com.zalvolio.firebase.analytics", "com.zalvolio.air.extensions.firebase.analytics"}};
        for (String[] library : libraries) {
            AirHost host = AirHost.start(library[0] + ".MyExtension");
            host.call("isTestVersion");
            // Exactly one dialog is shown, its text built from the row's second column.
            assertEquals(Collections.singletonList("DEMO ANE!: The library '" + library[1] + "' is not registered!"),
                    host.shownDialogs());
        }
    }

    @Test
    public void everyMainActivityStarts() {
        Class<?>[] activities = {alnoTix.MainActivity.class, bralaTia.MainActivity.class, brasaVio.MainActivity.class,
                dalsaNor.MainActivity.class, dalvaTo.MainActivity.class, dordaZa.MainActivity.class, syvaVik.MainActivity.class};
        for (Class<?> activity : activities) {
            // The cast is needed because buildActivity wants a Class of an Activity subtype, while
            // the array holds Class<?>.
            @SuppressWarnings("unchecked")
            Activity started = Robolectric.buildActivity((Class<Activity>) activity).setup().get();
            // setup() runs create, start and resume; an activity that finished during them fails
            // the test with its class name as the message.
            assertTrue(activity.getName(), !started.isFinishing());
        }
    }
}
