/*
 * Holds one database connection, opened at construction and shared with every Alarm it creates, so
 * scheduling, cancelling and the stored task list go through the same connection. set and unset
 * each build a short-lived Alarm for one call, while the dismiss methods go straight to
 * NotificationManager by notificationId. createNotificationChannel turns a JSON description into a
 * registered channel on API 26 and up, and dispose closes the shared connection.
 */
package com.ixranex.localNotifi;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.ixranex.localNotifi.db.DB;
import com.ixranex.localNotifi.db.Task;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Manager {
    private DB _db;
    private Activity _activity;

    /**
     * Opens the database for the lifetime of this object and traces each stored task with its id
     * and time.
     */
    public Manager(Activity activity) {
        _activity = activity;
        _db = new DB(_activity);
        _db.open();
        List<Task> values = _db.getAllTasks();
        for (int i = 0, lng = values.size(); i < lng; i++) {
            toTrace(" id = " + values.get(i).getId() + " task = " + values.get(i).getTask() + " time = " + values.get(i).getTime());
        }
    }

    public void dispose() {
        if(_db != null) _db.close();
    }

    /**
     * Passing -1 makes setAlarm create a new row; the returned value is that row id, which unset
     * takes later.
     */
    public int set(String task) {
        Alarm alarm = new Alarm();
        alarm.setDB(_db);
        return alarm.setAlarm(_activity, -1L, task);
    }

    /**
     * taskId is the row id returned by set, not a notificationId; a notification already posted
     * stays until it is dismissed.
     */
    public void unset(int taskId) {
        Alarm alarm = new Alarm();
        alarm.setDB(_db);
        alarm.cancelAlarm(_activity, taskId);
    }

    public void unsetAll() {
        // The list is read once before anything is deleted, so each row present at that moment is
        // canceled even as unset removes rows.
        List<Task> values = _db.getAllTasks();
        for (int i = 0, lng = values.size(); i < lng; i++) {
            unset((int)values.get(i).getId());
        }
    }

    public void dismiss(int notificationId) {
        NotificationManager notificationManager = (NotificationManager) _activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    public void dismissAll() {
        NotificationManager notificationManager = (NotificationManager) _activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    public void createNotificationChannel(String json) throws JSONException {

        // Below API 26 nothing is parsed, so even malformed JSON is only traced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {



            JSONObject data = new JSONObject(json);
            int importance = NotificationManager.IMPORTANCE_NONE;

            // Numbers 0 to 5 map to NONE through MAX; any other value leaves the importance at
            // IMPORTANCE_NONE, so 7 gives the same channel as 0.
            switch (data.getInt("importance")) {
                case 0: importance = NotificationManager.IMPORTANCE_NONE;break;
                case 1:importance = NotificationManager.IMPORTANCE_MIN;break;
                case 2:importance = NotificationManager.IMPORTANCE_LOW;break;
                case 3:importance = NotificationManager.IMPORTANCE_DEFAULT;break;
                case 4:importance = NotificationManager.IMPORTANCE_HIGH;break;
                case 5:importance = NotificationManager.IMPORTANCE_MAX;break;
            }

            NotificationChannel channel = new NotificationChannel(data.getString("id"),data.getString("name"),importance);


            // Every key is read with a getX call, so each one must be present, even when its value
            // will be ignored, or a JSONException ends the call before registration.
            String rawSound = data.getString("rawSound");
            if(rawSound.length() > 0) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                Uri sound = Uri.parse("android.resource://" + _activity.getApplicationContext().getPackageName() + "/raw/" + rawSound);
                channel.setSound(sound, audioAttributes);
            }


            String lightColor = data.getString("lightColor");
            if(lightColor.length() > 0) {
                // Color.parseColor accepts forms such as "#FF0000" and throws
                // IllegalArgumentException for anything it cannot read.
                channel.setLightColor(Color.parseColor(lightColor));
            }

            String groupId = data.getString("groupId");
            if(groupId.length() > 0) {
                channel.setGroup(groupId);
            }

            int lockscreenVisibility = data.getInt("lockscreenVisibility");
            // Values above the no-override constant, such as the public, private and secret
            // levels, are applied; anything else keeps the system default.
            if(lockscreenVisibility > NotificationManager.VISIBILITY_NO_OVERRIDE){
                channel.setLockscreenVisibility(lockscreenVisibility);
            }


            String desc = data.getString("desc");
            if(desc.length() > 0) {
                channel.setDescription(desc);
            }

            channel.enableLights(data.getBoolean("isLightsEnabled"));
            channel.enableVibration(data.getBoolean("isVibrationEnabled"));
            channel.setBypassDnd(data.getBoolean("bypassDnd"));
            channel.setShowBadge(data.getBoolean("showBadge"));


            JSONArray vibrationPatternArr = data.getJSONArray("vibrationPattern");
            long[] vibrationPattern = new long[vibrationPatternArr.length()];
            for (int i = 0; i < vibrationPatternArr.length(); i++) {
                // Each entry is read as an int and widened to long milliseconds; an empty array
                // sets an empty pattern.
                vibrationPattern[i] = vibrationPatternArr.getInt(i);
            }
            channel.setVibrationPattern(vibrationPattern);



            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = (NotificationManager) _activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        } else {
            toTrace("Android API is lower than 26. You don't need to call createNotificationChannel at all. This will be ignored.");
        }
    }

    private void toTrace(String msg) {
        com.zalvolio.dependency.overrideAir.MyExtension.toTrace(MyExtension.ANE_NAME, getClass().getSimpleName(), msg);
    }
}
