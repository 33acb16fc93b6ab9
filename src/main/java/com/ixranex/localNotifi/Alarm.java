/*
 * Schedules one notification per stored task with AlarmManager and, when the alarm fires, either
 * posts a system notification or hands the event to the AIR side. setAlarm reads the task JSON
 * into the fields, stores a database row for a new task, copies the fields into the broadcast
 * Intent's extras and schedules it. The system later creates a fresh instance whose onReceive
 * restores the same fields from those extras before doYourTask acts on them. The database row id
 * doubles as the PendingIntent request code, which is how cancelAlarm finds the same alarm again.
 */
package com.ixranex.localNotifi;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.ixranex.localNotifi.db.DB;
import com.ixranex.localNotifi.db.Task;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Alarm extends BroadcastReceiver {
    // Data members

    protected long _taskId;
    private int _notificationId;
    private String _contentPayload;
    private String _contentTitle;
    private String _contentText;
    private long _taskTime;
    private String _sound;
    private Boolean _vibrate;
    private String _channelId;

    protected DB _db;

    @Override
    public void onReceive(Context context, Intent intent) {
        getExtras(intent);
        doYourTask(context);
    }

    /**
     * A negative taskId creates a new row and uses its id; a non-negative one is reused as is, as
     * on rescheduling after a reboot.
     */
    public int setAlarm(Context context, Long taskId, String task) {
        toTrace("setAlarm started...");
        int currNotificationId = -1;
        JSONObject taskObj = null;
        try {
            taskObj = new JSONObject(task);
            currNotificationId = taskObj.getInt("notificationId");
            toTrace("currNotificationId: " + currNotificationId);
            // Any pending alarm of another task that has the same notificationId is canceled and
            // its row deleted first, so each notificationId has at most one scheduled alarm. A task
            // set again under its own id (after a reboot) keeps its row.
            Task currTask = _db.getTaskByNotificationId(currNotificationId);
            if (currTask != null && currTask.getId() != taskId)
                cancelAlarm(context, (int) currTask.getId());
        } catch (JSONException e) {
            e.printStackTrace();
            toTrace("setAlarm: " + e.getMessage());
        }
        setAlarmProperties(taskObj);

        toTrace("1.0");
        if(taskId < 0) {
            _taskId = _db.createTask(task, _taskTime + "", currNotificationId).getId();
        } else {
            _taskId = taskId;
        }

        Intent intent = new Intent(context, this.getClass());
        setExtras(intent);

        // schedule the broadcast at _taskTime
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)_taskId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // setExact is used from API 19 because plain set may be deferred there; with RTC_WAKEUP,
        // _taskTime is wall-clock milliseconds and the alarm also wakes the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //if API is 19 or higher
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, _taskTime, pendingIntent);
        } else {
            //if API < 19
            alarmManager.set(AlarmManager.RTC_WAKEUP, _taskTime, pendingIntent);
        }
        return (int) _taskId;
    }

    /**
     * Rebuilds an Intent for this class with the same request code, which matches the scheduled
     * PendingIntent whatever its extras; the match is canceled both as a PendingIntent and in
     * AlarmManager, then the row is deleted by id.
     */
    public void cancelAlarm(Context context, int taskId) {
        Intent intent = new Intent(context, this.getClass());
        PendingIntent sender = PendingIntent.getBroadcast(context, taskId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        sender.cancel();
        alarmManager.cancel(sender);
        _db.deleteTaskByID((long) taskId);
    }

    /**
     * Restores the state written by setExtras, so the keys must stay identical on both sides;
     * missing numbers read as 0 and a missing boolean as false.
     */
    protected void getExtras(Intent intent) {
        _notificationId = intent.getExtras().getInt("_notificationId");
        _contentPayload = intent.getExtras().getString("_contentPayload");
        _contentTitle = intent.getExtras().getString("_contentTitle");
        _contentText = intent.getExtras().getString("_contentText");
        _taskTime = intent.getExtras().getLong("_taskTime");
        _sound = intent.getExtras().getString("_sound");
        _vibrate = intent.getExtras().getBoolean("_vibrate");
        _channelId = intent.getExtras().getString("_channelId");
        _taskId = intent.getExtras().getLong("_taskId");
    }

    protected void setExtras(Intent intent) {
        intent.putExtra("_notificationId", _notificationId);
        intent.putExtra("_contentPayload", _contentPayload);
        intent.putExtra("_contentTitle", _contentTitle);
        intent.putExtra("_contentText", _contentText);
        intent.putExtra("_taskTime", _taskTime);
        intent.putExtra("_sound", _sound);
        intent.putExtra("_vibrate", _vibrate);
        intent.putExtra("_channelId", _channelId);
        intent.putExtra("_taskId", _taskId);
    }

    public void setDB(DB db) {
        _db = db;
    }

    /**
     * Runs in the fresh instance the system creates for the broadcast, so _db has not been set and
     * a database is opened just for this delete.
     */
    protected void doYourTask(Context context) {

        if (_db == null) {
            _db = new DB(context);
            _db.open();
        }
        // The row is deleted before the task is shown, so a fired alarm is not rescheduled after a
        // reboot. With no AIR context, or with the app inactive (or appActive not sent yet), a
        // system notification is posted. Otherwise the AS3 side gets the event directly.
        _db.deleteTaskByID(_taskId);
        _db.close();
        if (MyExtension.AS3_CONTEXT == null) {
            sendNotification(context);
        } else if (!Boolean.TRUE.equals(AirCommand.APP_ACTIVE)) {
            sendNotification(context);
        } else {
            // Sent with "true" as the flag, while the content intent of a posted notification
            // carries "false".
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(MyExtension.ON_INVOKE, buildDispatch("true"));
        }
    }

    /**
     * Builds the event string as JSON, then "|||", then the flag, for example
     * {"notificationId":3,"payload":"x"}|||false; a JSON error is only traced, keeping the keys
     * added so far.
     */
    private String buildDispatch(String isAppActive) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("notificationId", _notificationId);
            obj.put("payload", _contentPayload);
        } catch (JSONException e) {
            toTrace(e.getMessage());
        }
        return  obj.toString() + "|||" + isAppActive;
    }

    private void sendNotification(Context context) {
        NotificationCompat.Builder builder;
        // From API 26, an empty or missing channel id falls back to "default".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 you have to send a channel ID to the notification
            if(_channelId == null || _channelId.length() < 1) {
                _channelId = "default";
                toTrace("You are compiling with Android SDK 26 or higher and you need to send channel ID fo your notification. Create one using the createNotificationChannel method.");
            }
            builder = new NotificationCompat.Builder(context, _channelId);
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        // The same event string, flagged "false", travels in the URI of the Intent that is
        // launched when the notification is tapped.
        PendingIntent pIntent = buildPendingIntent(context, context.getPackageName(), buildDispatch("false"));
        builder.setContentIntent(pIntent);
        builder.setContentTitle(_contentTitle);
        builder.setContentText(_contentText);
        //noinspection deprecation
        builder.setPriority(Notification.PRIORITY_DEFAULT); // the default notification priority

        try {
            PackageManager manager = context.getApplicationContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            // The app's own icon is used as the small icon; if the package lookup throws, no small
            // icon is set.
            builder.setSmallIcon(info.applicationInfo.icon);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Uri soundURI = null;
        // "default" uses the system notification sound, and "" or none is silent. A value
        // containing "." is a file path, and anything else is a raw resource name.
        if("default".equals(_sound)) {
            soundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }else if (_sound == null || _sound.equals("")) {
            // no sound
        } else if (_sound.contains(".")) {
            soundURI = Uri.fromFile(new File(_sound));
        } else {
            soundURI = convertResIdToUri(context, context.getResources().getIdentifier(_sound, "raw", context.getPackageName()));
        }
        if(soundURI != null)  {
            builder.setSound(soundURI);
        }
        if (_vibrate) {
            // Delay, then on and off times in milliseconds: start at once, vibrate 400 ms, pause
            // 400 ms.
            builder.setVibrate(new long[]{0, 400, 400});
        }

        // build a notification
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Keyed by _notificationId, so a later alarm with the same id replaces this notification,
        // and Manager.dismiss cancels it by that id.
        notificationManager.notify(_notificationId, builder.build());
    }

    private Uri convertResIdToUri(Context context, int resId) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
    }

    /**
     * Each getX throws on a missing or mistyped key and the catch only prints it, so the fields
     * after the failing key keep their previous values; for example JSON without "channelId"
     * leaves _channelId null, which sendNotification turns into "default" on API 26 and up.
     */
    private void setAlarmProperties(JSONObject taskJson) {
        toTrace(taskJson.toString());
        try {
            _notificationId = taskJson.getInt("notificationId");
            _contentPayload = taskJson.getString("payload");
            _contentTitle = taskJson.getString("title");
            _contentText = taskJson.getString("msg");
            // The time arrives as a number, possibly fractional, and is truncated to whole
            // milliseconds, so 1500.9 becomes 1500.
            _taskTime = (long) taskJson.getDouble("time");
            _sound = taskJson.getString("sound");
            _vibrate = taskJson.getBoolean("vibrate");
            _channelId = taskJson.getString("channelId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an ACTION_VIEW Intent whose URI scheme is the package name and whose authority is the
     * event string. The request code is _notificationId, and FLAG_CANCEL_CURRENT drops any earlier
     * PendingIntent for that code, so a tap carries the newest payload for that id. SINGLE_TOP
     * with CLEAR_TOP reuses an activity already on top instead of stacking another.
     */
    private PendingIntent buildPendingIntent(Context context, String packageName, String payload) {
        Uri.Builder lBuilder = new Uri.Builder();
        lBuilder.scheme(packageName);
        lBuilder.authority(payload);

        Uri lNewUri = lBuilder.build();
        Intent lIntent = new Intent(Intent.ACTION_VIEW, lNewUri);
        lIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return PendingIntent.getActivity(context, _notificationId, lIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private void toTrace(String msg) {
        com.zalvolio.dependency.overrideAir.MyExtension.toTrace(MyExtension.ANE_NAME, getClass().getSimpleName(), msg);
    }
}
