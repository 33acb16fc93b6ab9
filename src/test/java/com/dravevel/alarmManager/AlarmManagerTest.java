/*
 * Drives the alarm extension through its "command" function the way ActionScript would, then
 * checks Robolectric's AlarmManager, NotificationManager and PowerManager shadows and the alarms
 * table read straight from alarmManager.db. entries() builds the full notification entry list,
 * setAlarm sends it with the fixed TIME, and fire() runs the next alarm and returns the
 * notification posted under id 42, the id the default list sets. The tests expect one row per
 * pending alarm, removed once the alarm fires or is cancelled.
 */
package com.dravevel.alarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import com.zalvolio.Conversions;

import example.AirHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/** Alarms set through `command`, the notification their firing builds, and cancelling them. */
@RunWith(RobolectricTestRunner.class)
public class AlarmManagerTest {
    /**
     * Sent as a double because AirCommand reads it with AirToJava_Double and casts to long; the
     * value is below 2^53, so it survives that round trip exactly.
     */
    private static final long TIME = 1900000000000L;
    private final Context app = RuntimeEnvironment.getApplication();
    private AirHost host;
    private NotificationManager notifications;

    @Before
    public void start() throws Exception {
        host = AirHost.start("com.dravevel.alarmManager.MyExtension");
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static JSONObject entry(String name, Object... params) throws Exception {
        // params is always a JSON array, even for one value, for example
        // {"name":"setID","params":[42]}.
        return new JSONObject().put("name", name).put("params", new JSONArray(Arrays.asList(params)));
    }

    /** Every entry Alarm_Notification writes, with these changes. */
    private static JSONArray entries(JSONObject... changes) throws Exception {
        JSONArray actions = new JSONArray("[{\"target\":0,\"type\":1,\"url\":\"https://site.example/page\"},"
                + "{\"target\":1,\"type\":0,\"scheme\":\"invite\",\"icon\":0,\"label\":\"Open\"}]");
        List<JSONObject> list = new java.util.ArrayList<JSONObject>(Arrays.asList(entry("toWakeUp", false),
                entry("setID", 42), entry("setContentTitle", "Title"), entry("setContentText", "Text"),
                entry("setContentNumber", 0), entry("setContentInfo", "info"), entry("setSmallIcon", 0),
                entry("setLargeIconRes", 0, 128), entry("setLargeIcon", "", 128), entry("setLargeIconSDcard", "", 128),
                entry("setAutoCancel", true), entry("setLights", "#00FF00", 300, 700), entry("setOngoing", false),
                entry("setOnlyAlertOnce", false), entry("setTicker", "tick"), entry("setSubText", "sub"),
                entry("setSound", ""), entry("toVibrate", true), entry("touchAction", actions)));
        // Changes come after the defaults, so a name such as setContentNumber can appear twice;
        // the tests expect the later one to win.
        list.addAll(Arrays.asList(changes));
        return new JSONArray(list);
    }

    private int setAlarm(JSONArray entries) {
        // If the call returns null, AirToJava_Integer catches the failure and gives 0, so a failed
        // setAlarm reads as id 0.
        return Conversions.AirToJava_Integer(host.call("setAlarm", (double) TIME, entries.toString()));
    }

    private List<String> rows() {
        SQLiteDatabase db = app.openOrCreateDatabase("alarmManager.db", Context.MODE_PRIVATE, null);
        List<String> rows = new java.util.ArrayList<String>();
        // Each row becomes "id time task"; the task JSON may hold spaces, so it goes last and
        // callers split with a limit of 3 to keep it whole.
        try (Cursor cursor = db.rawQuery("SELECT _id, task, time FROM alarms", null)) {
            while (cursor.moveToNext()) rows.add(cursor.getLong(0) + " " + cursor.getString(2) + " " + cursor.getString(1));
        }
        db.close();
        return rows;
    }

    private Notification fire() throws Exception {
        AirHost.fireNextAlarm();
        return shadowOf(notifications).getNotification(42);
    }

    @Test
    public void setAlarmSchedulesAndStoresTheTaskDescription() throws Exception {
        int id = setAlarm(entries());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(TIME, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(1, rows().size());
        // The row's _id is the returned id, its time is TIME as text, and its task is JSON naming
        // the alarm type, the time and the exact entries sent.
        String[] row = rows().get(0).split(" ", 3);
        assertEquals(String.valueOf(id), row[0]);
        assertEquals(String.valueOf(TIME), row[1]);
        JSONObject description = new JSONObject(row[2]);
        assertEquals("Alarm_Notification", description.getString("type"));
        assertEquals(TIME, description.getLong("time"));
        assertEquals(entries().toString(), description.getJSONArray("values").toString());
    }

    @Test
    public void theFiredAlarmShowsTheReplayedNotification() throws Exception {
        setAlarm(entries());
        Notification shown = fire();
        assertEquals("Title", shadowOf(shown).getContentTitle());
        assertEquals("Text", shadowOf(shown).getContentText());
        assertEquals("info", shown.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        assertEquals("sub", shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals("tick", shown.tickerText.toString());
        // "#00FF00" is expected back with full alpha as 0xFF00FF00, with 300 as the on time.
        assertEquals(0xFF00FF00, shown.ledARGB);
        assertEquals(300, shown.ledOnMS);
        // An empty setSound string is expected to give the default notification sound, and
        // toVibrate true the pattern 0, 1000, 1000.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, shown.sound);
        assertTrue(Arrays.equals(new long[]{0, 1000, 1000}, shown.vibrate));
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals("https://site.example/page", shadowOf(shown.contentIntent).getSavedIntent().getDataString());
        assertEquals(1, shown.actions.length);
        assertEquals("Open", shown.actions[0].title.toString());
        assertEquals(app.getPackageName() + "://invite", shadowOf(shown.actions[0].actionIntent).getSavedIntent().getDataString());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void aNumberReplacesTheInfoAndAPathIsTheSound() throws Exception {
        // Later entries replace defaults: number 3, a file path as the sound, no vibration and a
        // platform star as the small icon.
        setAlarm(entries(entry("setContentNumber", 3), entry("setSound", "/sdcard/ring.mp3"),
                entry("toVibrate", false), entry("setSmallIcon", android.R.drawable.star_on)));
        Notification shown = fire();
        assertEquals(3, shown.number);
        // A non-zero number is expected to leave no info text, though setContentInfo "info" is
        // still listed.
        assertNull(shown.extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
        assertEquals("file:///sdcard/ring.mp3", shown.sound.toString());
        assertNull(shown.vibrate);
        assertEquals(android.R.drawable.star_on, shown.getSmallIcon().getResId());
    }

    @Test
    public void theLargeIconComesFromTheResourceThenTheAssetsThenTheSdCard() throws Exception {
        File icon = new File(app.getFilesDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(icon)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String sdcard = icon.getAbsolutePath();
        // A resource plus a missing asset is still expected to give a large icon, so the resource
        // is tried first.
        setAlarm(entries(entry("setLargeIconRes", android.R.drawable.star_big_on, 64), entry("setLargeIcon", "missing.png", 64)));
        assertNotNull(fire().getLargeIcon());
        // With an asset name set but missing, the SD-card file is expected to go unused, giving no
        // large icon at all.
        setAlarm(entries(entry("setLargeIcon", "missing.png", 64), entry("setLargeIconSDcard", sdcard, 64)));
        assertNull(fire().getLargeIcon());
        // With only the SD-card path, the 4 by 4 image is expected scaled to the requested 32.
        setAlarm(entries(entry("setLargeIconSDcard", sdcard, 32)));
        assertEquals(32, ((BitmapDrawable) fire().getLargeIcon().loadDrawable(app)).getBitmap().getWidth());
    }

    @Test
    public void aSavedTaskWithTextsNeverSetIsSetAgain() throws Exception {
        // Only two entries are given; the saved description is expected to list the others with
        // null params, such as setContentInfo [null].
        setAlarm(new JSONArray().put(entry("setID", 42)).put(entry("setContentTitle", "Title")));
        JSONArray saved = new JSONObject(rows().get(0).split(" ", 3)[2]).getJSONArray("values");
        assertTrue(saved.toString().contains("{\"name\":\"setContentInfo\",\"params\":[null]}"));
        // Replaying that saved list as a new alarm must also work, giving a second row.
        setAlarm(saved);
        assertEquals(2, rows().size());
        // Two alarms are pending, so fire runs twice; both post under id 42 and the second
        // notification is the one checked.
        fire();
        Notification shown = fire();
        assertEquals("Title", shadowOf(shown).getContentTitle());
        assertNull(shown.extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
        assertNull(shown.sound);
    }

    @Test
    public void toWakeUpHoldsAWakeLockAndTurnsTheScreenOn() throws Exception {
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // The screen is reported off, so firing with toWakeUp true is expected to take a wake
        // lock, release it, and start WakeActivity.
        shadowOf(power).setIsInteractive(false);
        setAlarm(entries(entry("toWakeUp", true)));
        fire();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertNotNull(lock);
        assertFalse(lock.isHeld());
        Intent wake = host.startedActivities().get(0);
        assertEquals(WakeActivity.class.getName(), wake.getComponent().getClassName());
        WakeActivity activity = Robolectric.buildActivity(WakeActivity.class, wake).create().get();
        assertTrue(activity.isFinishing());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
    }

    @Test
    public void cancelAlarmAndCancelNotifiUndoThem() throws Exception {
        setAlarm(entries());
        // The first alarm is fired so notification 42 is posted; the second stays pending.
        fire();
        int pending = setAlarm(entries());
        // cancelAlarm takes the id setAlarm returned and is expected to unschedule the alarm and
        // delete its row, while cancelNotifi below takes the setID value.
        host.call("cancelAlarm", pending);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertTrue(rows().isEmpty());
        host.call("cancelNotifi", 42);
        assertEquals(0, shadowOf(notifications).size());
    }
}
