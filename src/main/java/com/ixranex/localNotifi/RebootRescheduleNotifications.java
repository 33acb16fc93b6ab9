/*
 * After boot, reads every stored task and schedules it again through Alarm under its existing row
 * id, so each task keeps its row and its PendingIntent request code; one database connection is
 * opened for the loop and closed afterward.
 */
package com.ixranex.localNotifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixranex.localNotifi.db.DB;
import com.ixranex.localNotifi.db.Task;

import java.util.List;

import org.json.JSONException;

public class RebootRescheduleNotifications extends BroadcastReceiver {
    private DB _db;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            // Reschedule the stored alarms.
            rescheduleTasks(context);
        }
    }

    private void rescheduleTasks(Context context) {
        _db = new DB(context);
        _db.open();
        List<Task> values = _db.getAllTasks();
        for (int i = 0, lng = values.size(); i < lng; i++) {
            try {
                rescheduleTask(values.get(i), context);
            } catch ( JSONException e) { /* ignore */ }
        }
        _db.close();
    }

    private void rescheduleTask(Task task, Context context) throws JSONException {
        Alarm alarm = new Alarm();
        alarm.setDB(_db);
        // A trigger time that passed while the device was off makes AlarmManager fire the alarm at
        // once.
        alarm.setAlarm(context, task.getId(), task.getTask());
    }
}
