/*
 * Drives the local-notification extension through AirHost the way AIR would. It calls
 * setNotification, unsetNotification, the dismiss functions and createNotificationChannel, then
 * checks the database rows, Robolectric's shadow AlarmManager and NotificationManager, and the
 * events sent back to AIR. Each test gets a fresh host from start(), and rows() opens its own DB
 * to read what the extension stored. set() returns the stored row id, not the notificationId, and
 * unsetNotification and the reboot check use that id. Whether a fired alarm shows a notification
 * or sends an event depends on the flag in AirCommand.APP_ACTIVE.
 */
package com.ixranex.localNotifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import com.ixranex.localNotifi.db.DB;
import com.ixranex.localNotifi.db.Task;
import com.zalvolio.Conversions;

import example.AirHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Local notifications from `command`, through the alarm Android fires, and over a reboot. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
    /**
     * Trigger time in milliseconds; it goes into the JSON as a double and comes back from the row
     * as a decimal string and from the alarm as the trigger time.
     */
    private static final long TIME = 1900000000000L;
    private final Context app = RuntimeEnvironment.getApplication();
    private AirHost host;
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void start() throws Exception {
        host = AirHost.start("com.ixranex.localNotifi.MyExtension");
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds the JSON for one task; title and text are derived from the id, so id 5 gives "Title
     * 5" and "Text 5", which the assertions look for, and an empty channelId or sound is sent as
     * an empty string rather than left out.
     */
    private static String task(int notificationId, String payload, String sound, String channelId) throws Exception {
        return new JSONObject().put("notificationId", notificationId).put("payload", payload).put("title", "Title " + notificationId)
                .put("msg", "Text " + notificationId).put("time", (double) TIME).put("sound", sound).put("vibrate", true)
                .put("channelId", channelId).toString();
    }

    /**
     * Sends the task as a setNotification call from AIR would, and reads back the returned
     * integer, which is the id later used for unset and as the alarm's request code.
     */
    private int set(int notificationId, String payload, String sound, String channelId) throws Exception {
        return Conversions.AirToJava_Integer(host.call("setNotification", task(notificationId, payload, sound, channelId)));
    }

    /**
     * Uses a new DB for each read and closes it afterwards, so every call sees what the extension
     * has written so far.
     */
    private List<Task> rows() {
        DB db = new DB(app);
        db.open();
        List<Task> rows = db.getAllTasks();
        db.close();
        return rows;
    }

    @Test
    public void setNotificationStoresTheTaskAndSetsAnExactAlarmReplacingTheSameNotificationId() throws Exception {
        int first = set(3, "p", "default", "");
        assertEquals(1, rows().size());
        assertEquals(first, rows().get(0).getId());
        // The stored time is the whole millisecond value as a string, "1900000000000", and not a
        // double's text such as "1.9E12".
        assertEquals(String.valueOf(TIME), rows().get(0).getTime());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The alarm must be an exact RTC_WAKEUP alarm at TIME, so it wakes the device at
        // wall-clock time.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(TIME, alarm.getTriggerAtMs());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());

        // Setting notificationId 3 again yields a new row id, yet the old row and its alarm are
        // gone, leaving one of each.
        int second = set(3, "q", "default", "");
        assertNotEquals(first, second);
        assertEquals(1, rows().size());
        assertEquals(second, rows().get(0).getId());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void aFiredAlarmPostsTheNotificationWhenTheAppIsInactiveOrNotRunning() throws Exception {
        AirCommand.APP_ACTIVE = null; // appActive not sent yet
        set(4, "early", "default", "news");
        AirHost.fireNextAlarm();
        assertEquals("Title 4", shadowOf(shadowOf(notifications).getNotification(4)).getContentTitle());

        // From here the app reports itself inactive, so the alarm becomes a shown notification
        // instead of an event.
        host.call("appActive", false);
        set(5, "pay", "default", "news");
        AirHost.fireNextAlarm();
        Notification shown = shadowOf(notifications).getNotification(5);
        assertEquals("Title 5", shadowOf(shown).getContentTitle());
        assertEquals("Text 5", shadowOf(shown).getContentText());
        assertEquals("news", shown.getChannelId());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // The tap data is the package name as the scheme, the JSON of id and payload, and
        // "|||false" for the inactive state; Uri.decode undoes the escaping of braces and quotes.
        assertEquals(app.getPackageName() + "://{\"notificationId\":5,\"payload\":\"pay\"}|||false", Uri.decode(tap.getDataString()));
        // Once fired, the task's row is deleted, and an inactive app gets no event.
        assertTrue(rows().isEmpty());
        assertTrue(host.events.isEmpty());

        set(6, "gone", "default", "news");
        // After dispose, the alarm must still post its notification.
        host.extension.dispose();
        AirHost.fireNextAlarm();
        assertEquals("Title 6", shadowOf(shadowOf(notifications).getNotification(6)).getContentTitle());
    }

    @Test
    public void aFiredAlarmTellsAnActiveApp() throws Exception {
        host.call("appActive", true);
        set(7, "hello", "default", "");
        AirHost.fireNextAlarm();
        // An active app gets onLocalNotificationTouched ending in "|||true" instead of a
        // notification, and the row is removed here too.
        assertEquals(List.of("onLocalNotificationTouched {\"notificationId\":7,\"payload\":\"hello\"}|||true"), host.events);
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void aTaskWithoutAChannelOrSoundIsPostedOnTheDefaultChannel() throws Exception {
        host.call("appActive", false);
        set(8, "", "chime", "");
        AirHost.fireNextAlarm();
        assertEquals("default", shadowOf(notifications).getNotification(8).getChannelId());

        JSONObject task = new JSONObject(task(9, "", "", ""));
        // Removing the sound key, rather than emptying it, covers the absent case: the default
        // channel and no sound Uri.
        task.remove("sound");
        host.call("setNotification", task.toString());
        AirHost.fireNextAlarm();
        assertEquals("default", shadowOf(notifications).getNotification(9).getChannelId());
        assertNull(shadowOf(notifications).getNotification(9).sound);
    }

    @Test
    public void unsetCancelsTheAlarmAndDeletesTheTask() throws Exception {
        int first = set(1, "a", "", "");
        set(2, "b", "", "");
        // unsetNotification takes the row id from set, not notificationId 1, and removes only that
        // task's row and alarm.
        host.call("unsetNotification", first);
        assertEquals(1, rows().size());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // unsetAll clears what is left, in both the table and AlarmManager.
        host.call("unsetAll");
        assertTrue(rows().isEmpty());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void dismissRemovesShownNotifications() throws Exception {
        host.call("appActive", false);
        // Firing after each set posts ids 1 to 3 one at a time, so three notifications are shown
        // before the dismiss calls.
        for (int id = 1; id <= 3; id++) {
            set(id, "", "", "");
            AirHost.fireNextAlarm();
        }
        // Dismissing id 2 leaves ids 1 and 3.
        host.call("dismissNotification", 2);
        assertNull(shadowOf(notifications).getNotification(2));
        assertEquals(2, shadowOf(notifications).size());
        host.call("dismissAll");
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void createNotificationChannelAppliesTheJsonAndOnlyTracesAMalformedOne() throws Exception {
        // A complete channel: importance 4 maps to IMPORTANCE_HIGH, lockscreenVisibility -1 equals
        // Notification.VISIBILITY_SECRET, "#FF0000" parses to Color.RED, and all three vibration
        // entries are kept.
        String json = "{\"id\":\"news\",\"name\":\"News\",\"importance\":4,\"rawSound\":\"\","
                + "\"lightColor\":\"#FF0000\",\"groupId\":\"\",\"lockscreenVisibility\":-1,\"desc\":\"Daily\","
                + "\"isLightsEnabled\":true,\"isVibrationEnabled\":true,\"bypassDnd\":false,\"showBadge\":true,"
                + "\"vibrationPattern\":[0,200,100]}";
        host.call("createNotificationChannel", json);
        NotificationChannel channel = notifications.getNotificationChannel("news");
        assertEquals("News", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals(Color.RED, channel.getLightColor());
        assertEquals(Notification.VISIBILITY_SECRET, channel.getLockscreenVisibility());
        assertEquals("Daily", channel.getDescription());
        assertTrue(channel.shouldVibrate());
        assertEquals(3, channel.getVibrationPattern().length);

        // A channel missing the other keys and a channel with an unparsable lightColor are both
        // rejected, which leaves "news" the only channel; each failure shows up only as a debug
        // log under ANE_NAME starting with "AirCommand|||".
        host.call("createNotificationChannel", "{\"id\":\"other\"}");
        host.call("createNotificationChannel", new JSONObject(json).put("id", "red").put("lightColor", "reddish").toString());
        assertEquals(1, shadowOf(notifications).getNotificationChannels().size());
        assertTrue(ShadowLog.getLogsForTag(MyExtension.ANE_NAME).stream()
                .anyMatch(log -> log.type == Log.DEBUG && log.msg.startsWith("AirCommand|||")));
    }

    @Test
    public void aRebootSetsEveryStoredTaskAgainUnderItsId() throws Exception {
        int first = set(1, "a", "", "");
        int second = set(2, "b", "", "");
        // A reboot clears AlarmManager; the rows stay.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(shadowOf(alarms).getScheduledAlarms())) {
            // Cancelling each alarm's PendingIntent empties AlarmManager but leaves the rows for
            // the boot handling to read.
            alarms.cancel(alarm.operation);
        }
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // idle() lets the boot broadcast's handling finish before the alarms are counted.
        AirHost.idle();
        Set<Integer> requestCodes = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Each rebuilt alarm's PendingIntent request code must equal a row id returned by set,
            // so the collected codes are exactly {first, second}.
            requestCodes.add(shadowOf(alarm.operation).getRequestCode());
        }
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(Set.of(first, second), requestCodes);
        // The row count stays at 2, so rescheduling adds no duplicate rows.
        assertEquals(2, rows().size());
        // unsetAll can cancel the rebuilt alarms only if they match the PendingIntents it builds
        // from the rows, and this checks that they do.
        host.call("unsetAll");
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }
}
