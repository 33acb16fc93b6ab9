package com.dravevel.alarmManager;

import android.app.Activity;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravevel.alarmManager.alarmTypes.Alarm_Notification;
import com.dravevel.alarmManager.db.DB;
import com.zalvolio.Conversions;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Entry point for every call from the AIR side. args[0] names the command: setAlarm (time in ms,
 * JSON array of {"name","params"} entries) returns the task id, cancelAlarm takes that id, and
 * cancelNotifi takes the notification id given with setID.
 */
public class AirCommand implements FREFunction {
    public static boolean DEBUGGING = false;
    public static String TAG = "ALARM_MANAGER_ANE";

    private Activity _activity;
    private DB _db;

    private enum commands {
        setAlarm,
        cancelAlarm,
        cancelNotifi
    }

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        String command = Conversions.AirToJava_String(args[0]);
        FREObject result = null;

        // The activity and DB are taken on the first call and shared by every later one.
        if (_activity == null) _activity = context.getActivity();
        if (_db == null) {
            _db = new DB(_activity);
            _db.open();
        }

        switch (commands.valueOf(command)) {
            case setAlarm:
                try {
                    Alarm_Notification alarm = new Alarm_Notification();
                    alarm.setDB(_db);
                    long time = (long) Conversions.AirToJava_Double(args[1]);
                    JSONArray entries = new JSONArray(Conversions.AirToJava_String(args[2]));
                    result = Conversions.JavaToAir_Integer(alarm.setAlarm(_activity, time, -1L, entries));
                } catch (JSONException e) {
                    Log.e(TAG, "setAlarm: " + e.getMessage());
                }
                break;
            case cancelAlarm:
                Alarm_Notification alarm = new Alarm_Notification();
                alarm.setDB(_db);
                alarm.cancelAlarm(_activity, Conversions.AirToJava_Integer(args[1]));
                break;
            case cancelNotifi:
                Alarm_Notification.cancelNotifi(Conversions.AirToJava_Integer(args[1]), _activity);
                break;
        }

        return result;
    }
}
