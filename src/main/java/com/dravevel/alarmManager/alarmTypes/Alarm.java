/*
 * Schedules a one-shot wake-up broadcast through AlarmManager for a stored task and handles it
 * when it fires. setAlarm records the task in the database or reuses a given id, writes the task
 * id and wake flag into the intent extras, and uses that id as the PendingIntent request code.
 * When the broadcast arrives, onReceive restores those extras, may hold a partial wake lock and
 * launch WakeActivity if the screen is off, then doYourTask releases the lock and deletes the task
 * row. setDB must be called before setAlarm or cancelAlarm.
 */
package com.dravevel.alarmManager.alarmTypes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.dravevel.alarmManager.AirCommand;
import com.dravevel.alarmManager.WakeActivity;
import com.dravevel.alarmManager.db.DB;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Alarm extends BroadcastReceiver
{
	/**
	 * Carried through the intent by setExtras and getExtras so the flag reaches the instance that
	 * handles the broadcast.
	 */
	protected boolean	_tryToWakeUpDevice	= false;
	protected PowerManager.WakeLock _wakeLock;
	protected long		_taskId;
	protected DB		_db;
	
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		getExtras(intent);
		
		if (_tryToWakeUpDevice)
		{
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);	
		    // The partial lock keeps the CPU running until doYourTask releases it.
		    _wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		    _wakeLock.acquire();
		    
			boolean isScreenOn = pm.isScreenOn();
			
			// bring up an activity to turn the screen on
			if (!isScreenOn)
			{
				Intent i = new Intent(context, WakeActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				context.startActivity(i);
			}
		}
		
		doYourTask(context, intent);
		
	}
	
	public int setAlarm(Context context, Long time)
	{
		Intent alarmIntent;
		
		// The row id becomes the request code below, so each task gets its own PendingIntent, and
		// FLAG_UPDATE_CURRENT makes a repeat with the same id replace the extras.
		_taskId = _db.createTask(this.taskDescription(time), "" + time).getId();
		
		alarmIntent = new Intent(context, this.getClass());
		setExtras(alarmIntent);
		
		PendingIntent pending = PendingIntent.getBroadcast(context, (int)_taskId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		manager.set(AlarmManager.RTC_WAKEUP, time, pending);
		
		return (int)_taskId;
	}
	
	public int setAlarm(Context context, Long time, Long taskId, JSONArray taskJson)
	{
		if (AirCommand.DEBUGGING)
		{
			Log.i(AirCommand.TAG, getClass().getName());
		}
		
		Intent alarmIntent = new Intent(context, this.getClass());
		
		setAlarmProperties(taskJson);
		
		// A negative id such as -1 means no existing row, so a new task is created; otherwise the
		// given id is reused.
		if (taskId < 0)
		{
			_taskId = _db.createTask(this.taskDescription(time), "" + time).getId();
		}
		else
		{
			_taskId = taskId;
		}
		
		setExtras(alarmIntent);
		
		PendingIntent pending = PendingIntent.getBroadcast(context, (int)_taskId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		manager.set(AlarmManager.RTC_WAKEUP, time, pending);
		
		return (int)_taskId;
	}
	
	public void cancelAlarm(Context context, int taskId)
	{
		if (AirCommand.DEBUGGING)
		{
			Log.i(AirCommand.TAG, getClass().getName());
		}
		
		Intent alarmIntent = new Intent(context, this.getClass());
		// Same component and request code as when scheduled, so this matches that PendingIntent
		// even without the extras.
		PendingIntent pending = PendingIntent.getBroadcast(context, taskId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    pending.cancel();
	    alarmMgr.cancel(pending) ;
	    
	    _db.deleteTaskByID((long)taskId);
	}
	
	public void toWakeUp(boolean value)
	{
		_tryToWakeUpDevice = value;
	}
	
	protected void setAlarmProperties(JSONArray taskJson)
	{
		
	}
	
	/**
	 * Produces {"name":"toWakeUp","params":[true]} when the flag is set, or null if building
	 * fails.
	 */
	protected JSONObject toWakeUp_json()
	{
		JSONArray array;
		JSONObject message = null;
		
		try
		{
			array = new JSONArray();
			array.put(_tryToWakeUpDevice);
			message = new JSONObject();
			message.put("name", "toWakeUp");
			message.put("params", array);
		}
		catch (JSONException je)
		{ }
		
		return message;
	}
	
	protected void getExtras(Intent alarmIntent)
	{
		toWakeUp(alarmIntent.getExtras().getBoolean("_tryToWakeUpDevice"));
		_taskId = alarmIntent.getExtras().getLong("_taskId");
	}
	
	protected void setExtras(Intent alarmIntent)
	{
		alarmIntent.putExtra("_taskId", _taskId);
		alarmIntent.putExtra("_tryToWakeUpDevice", _tryToWakeUpDevice);
	}
	
	public void setDB(DB db)
	{
		_db = db;
	}
	
	protected void doYourTask(Context c, Intent alarmIntent)
	{
		// we need to release the wakelock here
		if (_wakeLock != null)
		{
			_wakeLock.release();
		}
		
		// Opens its own connection when none was set, and closes it after deleting.
		if (_db == null)
		{
			_db = new DB(c);
			_db.open();
		}
		
		_db.deleteTaskByID(_taskId);
		_db.close();
	}
	
	protected String taskDescription(Long time)
	{
		return "";
	}
	
}
