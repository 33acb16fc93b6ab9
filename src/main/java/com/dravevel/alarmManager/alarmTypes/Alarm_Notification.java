/*
 * Describes a scheduled notification alarm and shows it when the alarm fires. Public setters fill
 * the fields. setExtras and getExtras carry those fields through an Intent, and taskDescription
 * and setAlarmProperties write them to, and replay them from, a JSON list of setter calls. When
 * the alarm fires, doYourTask turns the fields into a NotificationCompat notification and posts it
 * under _id. It also attaches any touch actions parsed from a JSON text.
 */
package com.dravevel.alarmManager.alarmTypes;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dravevel.alarmManager.AirCommand;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Alarm_Notification extends Alarm {

	/**
	 * _lightsColor is a text passed to Color.parseColor only when it is non-null. _soundPath uses
	 * null for no sound and "" for the default sound. _touchActions holds the JSON array text
	 * described above touchAction.
	 */
	private String _contentTitle, _contentText, _contentInfo, _largeIconAssetsPath, _largeIconSDcardPath, _lightsColor, _soundPath, _subText, _ticker, _touchActions;
	private boolean _autoCancel, _ongoing, _onlyAlertOnce, _haveVibration;
	/**
	 * _largeIconBitmapScaleSize is shared by all three large-icon sources, so the last large-icon
	 * setter called decides the side length for whichever source is used. _contentNumber below 1
	 * means no badge number.
	 */
	private int _id, _contentNumber, _smallIcon, _largeIconResId, _largeIconBitmapScaleSize, _lightsOn, _lightsOff; 
	
	/**
	 * These values match the "type" field of a touch action entry.
	 */
	public static int OPEN_APP = 0;
	public static int OPEN_BROWSER = 1;
	
	/**
	 * These values match the "target" field of a touch action entry: 0 replaces the tap action of
	 * the notification itself and 1 adds an action button.
	 */
	public static int NOTIFICATION_SELF = 0;
	public static int NOTIFICATION_BTNS = 1;
	
	/**
	 * Defaults that apply until a setter or a replayed task changes them: scale size 128,
	 * auto-cancel on, vibration on, no badge number and no touch actions.
	 */
	public Alarm_Notification() {
		_contentNumber = 0;
		_smallIcon = 0;
		_largeIconResId = 0;
		_largeIconBitmapScaleSize = 128;
		_autoCancel = true;
		_ongoing = false;
		_onlyAlertOnce = false;
		_ticker = "notification ticker msg!";
		_haveVibration = true;
		_touchActions = "[]";
	}
	
	/**
	 * Copies every field into the Intent under a key equal to the field name, so getExtras can
	 * read them back when the alarm fires; the parent class then adds its own extras.
	 */
	@Override
	protected void setExtras(Intent intent) {
		intent.putExtra("_contentTitle", _contentTitle);
		intent.putExtra("_contentText", _contentText);
		intent.putExtra("_contentNumber", _contentNumber);
		intent.putExtra("_contentInfo", _contentInfo);
		intent.putExtra("_smallIcon", _smallIcon);
		intent.putExtra("_largeIconResId", _largeIconResId);
		intent.putExtra("_largeIconAssetsPath", _largeIconAssetsPath);
		intent.putExtra("_largeIconBitmapScaleSize", _largeIconBitmapScaleSize);
		intent.putExtra("_largeIconSDcardPath", _largeIconSDcardPath);
		intent.putExtra("_autoCancel", _autoCancel);
		intent.putExtra("_lightsColor", _lightsColor);
		intent.putExtra("_lightsOn", _lightsOn);
		intent.putExtra("_lightsOff", _lightsOff);
		intent.putExtra("_ongoing", _ongoing);
		intent.putExtra("_onlyAlertOnce", _onlyAlertOnce);
		intent.putExtra("_ticker", _ticker);
		intent.putExtra("_subText", _subText);
		intent.putExtra("_soundPath", _soundPath);
		intent.putExtra("_haveVibration", _haveVibration);
		intent.putExtra("_touchActions", _touchActions);
		intent.putExtra("_id", _id);
		
		super.setExtras(intent);
	}

	/**
	 * Restores the fields from the keys setExtras wrote. A missing key yields Bundle defaults: 0,
	 * false or null.
	 */
	@Override
	protected void getExtras(Intent intent) {
		setContentTitle(intent.getExtras().getString("_contentTitle"));
		setContentText(intent.getExtras().getString("_contentText"));
		setContentNumber(intent.getExtras().getInt("_contentNumber"));
		setContentInfo(intent.getExtras().getString("_contentInfo"));
		setSmallIcon(intent.getExtras().getInt("_smallIcon"));
		// The large-icon fields are assigned directly instead of through the pair setters, so all
		// three icon sources come back together with one shared scale size.
		_largeIconResId = intent.getExtras().getInt("_largeIconResId");
		_largeIconAssetsPath = intent.getExtras().getString("_largeIconAssetsPath");
		_largeIconBitmapScaleSize = intent.getExtras().getInt("_largeIconBitmapScaleSize");
		_largeIconSDcardPath = intent.getExtras().getString("_largeIconSDcardPath");
		setAutoCancel(intent.getExtras().getBoolean("_autoCancel"));
		_lightsColor = intent.getExtras().getString("_lightsColor");
		_lightsOn = intent.getExtras().getInt("_lightsOn");
		_lightsOff = intent.getExtras().getInt("_lightsOff");
		setOngoing(intent.getExtras().getBoolean("_ongoing"));
		setOnlyAlertOnce(intent.getExtras().getBoolean("_onlyAlertOnce"));
		setTicker(intent.getExtras().getString("_ticker"));
		setSubText(intent.getExtras().getString("_subText"));
		setSound(intent.getExtras().getString("_soundPath"));
		toVibrate(intent.getExtras().getBoolean("_haveVibration"));
		touchAction(intent.getExtras().getString("_touchActions"));
		setID(intent.getExtras().getInt("_id"));
		
		super.getExtras(intent);
	}

	/**
	 * Builds one JSON object of the form {"type": class simple name, "time": time, "values":
	 * [...]}, where each value is a {"name", "params"} pair that callMethodDynamically can replay.
	 * Replay runs in array order, so a later setter overrides an earlier one that writes the same
	 * field, such as the scale size.
	 */
	@Override
	protected String taskDescription(Long time) {
		JSONObject jsonObj = null;
		
		try {
			JSONArray jsonArrValues = new JSONArray();
			
			jsonArrValues.put(toWakeUp_json());
			jsonArrValues.put(setID_json());
			jsonArrValues.put(setContentTitle_json());
			jsonArrValues.put(setContentText_json());
			jsonArrValues.put(setContentNumber_json());
			jsonArrValues.put(setContentInfo_json());
			jsonArrValues.put(setSmallIcon_json());
			jsonArrValues.put(setLargeIconRes_json());
			jsonArrValues.put(setLargeIcon_json());
			jsonArrValues.put(setLargeIconSDcard_json());
			jsonArrValues.put(setAutoCancel_json());
			jsonArrValues.put(setLights_json());
			jsonArrValues.put(setOngoing_json());
			jsonArrValues.put(setOnlyAlertOnce_json());
			jsonArrValues.put(setTicker_json());
			jsonArrValues.put(setSubText_json());
			jsonArrValues.put(setSound_json());
			jsonArrValues.put(toVibrate_json());
			jsonArrValues.put(touchAction_json());
			
			jsonObj = new JSONObject();
	        // getSimpleName gives "Alarm_Notification" here, which names the class the description
	        // belongs to.
	        jsonObj.put("type", this.getClass().getSimpleName());
	        jsonObj.put("time", time);
	        jsonObj.put("values", jsonArrValues);
		} catch(JSONException e) {
		}
		
		return jsonObj.toString();
	}
	
	/**
	 * Replays a "values" array from taskDescription. Each element is applied by name, and a
	 * JSONException on one element skips only that element, so the others still apply.
	 */
	@Override
	protected void setAlarmProperties(JSONArray taskJson) {
		int lng = taskJson.length();
		for (int i = 0; i < lng; i++) {
			try {
				JSONObject currObj = taskJson.getJSONObject(i);
				String currMethodName = currObj.getString("name");
				JSONArray currParams = currObj.getJSONArray("params");
				// Elements with unknown names fall through callMethodDynamically without effect.
				callMethodDynamically(currMethodName, currParams);
			} catch (JSONException e) {
			}
		}
	}
	
	/**
	 * Maps a serialized name back to its setter. Unknown names are ignored silently. The casts
	 * expect the JSON types the _json methods wrote: Boolean for flags, Integer for ints and
	 * String or null (a text never set) for text. Any other JSON type throws ClassCastException,
	 * which is not a JSONException and so is not caught by the caller's catch.
	 */
	private void callMethodDynamically(String methodName, JSONArray params) throws JSONException {
		if (methodName.equals("touchAction")) {
			// params.get(0) is the JSONArray written by touchAction_json, and toString turns it
			// back into the JSON text the field stores.
			touchAction(params.get(0).toString());
		}
		else if (methodName.equals("toWakeUp")) {
			toWakeUp((Boolean) params.get(0));
		}
		else if (methodName.equals("toVibrate")) {
			toVibrate((Boolean) params.get(0));
		}
		else if (methodName.equals("setSound")) {
			setSound(text(params, 0));
		}
		else if (methodName.equals("setSubText")) {
			setSubText(text(params, 0));
		}
		else if (methodName.equals("setTicker")) {
			setTicker(text(params, 0));
		}
		else if (methodName.equals("setOnlyAlertOnce")) {
			setOnlyAlertOnce((Boolean) params.get(0));
		}
		else if (methodName.equals("setOngoing")) {
			setOngoing((Boolean) params.get(0));
		}
		else if (methodName.equals("setLights")) {
			// setLights takes three params in the order setLights_json writes them: color text, on
			// milliseconds, off milliseconds.
			setLights(text(params, 0), (Integer) params.get(1), (Integer) params.get(2));
		}
		else if (methodName.equals("setAutoCancel")) {
			setAutoCancel((Boolean) params.get(0));
		}
		else if (methodName.equals("setLargeIconSDcard")) {
			setLargeIconSDcard(text(params, 0), (Integer) params.get(1));
		}
		else if (methodName.equals("setLargeIcon")) {
			setLargeIcon(text(params, 0), (Integer) params.get(1));
		}
		else if (methodName.equals("setLargeIconRes")) {
			setLargeIconRes((Integer) params.get(0), (Integer) params.get(1));
		}
		else if (methodName.equals("setSmallIcon")) {
			setSmallIcon((Integer) params.get(0));
		}
		else if (methodName.equals("setContentInfo")) {
			setContentInfo(text(params, 0));
		}
		else if (methodName.equals("setContentNumber")) {
			setContentNumber((Integer) params.get(0));
		}
		else if (methodName.equals("setContentText")) {
			setContentText(text(params, 0));
		}
		else if (methodName.equals("setContentTitle")) {
			setContentTitle(text(params, 0));
		}
		else if (methodName.equals("setID")) {
			setID((Integer) params.get(0));
		}
	}

	/**
	 * Returns null when the entry is JSON null or the index is past the end, so a text never set
	 * replays as null; otherwise the entry must already be a String.
	 */
	private static String text(JSONArray params, int index) throws JSONException {
		return params.isNull(index) ? null : (String) params.get(index);
	}
	
	// serialize methods ------------------------------------------------
	private JSONObject touchAction_json() {
		JSONObject obj = null;
		
		try {
			JSONArray arr = new JSONArray();
			// The stored text is parsed so that it nests as a real array in the description rather
			// than as a quoted string; text that is not valid JSON leaves obj null.
			arr.put(new JSONArray(_touchActions));
			obj = new JSONObject();
	        obj.put("name", "touchAction");
	        obj.put("params", arr);
		} catch(JSONException e) {
		}
		
		return obj;
	}
	
	private JSONObject toVibrate_json() {
		JSONObject obj = null;
		
		try {
			JSONArray arr = new JSONArray();
			arr.put(_haveVibration);
			obj = new JSONObject();
	        obj.put("name", "toVibrate");
	        obj.put("params", arr);
		} catch(JSONException e) {
		}
		
		return obj;
	}
	
	private JSONObject setSound_json() {
		JSONObject obj = null;
		
		try {
			JSONArray arr = new JSONArray();
			arr.put(_soundPath);
			obj = new JSONObject();
	        obj.put("name", "setSound");
	        obj.put("params", arr);
		} catch(JSONException e) {
		}
		
		return obj;
	}

	private JSONObject setSubText_json() {
		JSONObject obj = null;
		
		try {
			JSONArray arr = new JSONArray();
			arr.put(_subText);
			obj = new JSONObject();
	        obj.put("name", "setSubText");
	        obj.put("params", arr);
		} catch(JSONException e) {
		}
		
		return obj;
	}

	private JSONObject setTicker_json() {
		JSONObject obj = null;
		
		try {
			JSONArray arr = new JSONArray();
			arr.put(_ticker);
			obj = new JSONObject();
	        obj.put("name", "setTicker");
	        obj.put("params", arr);
		} catch(JSONException e) {
		}
		
		return obj;
	}

	private JSONObject setOnlyAlertOnce_json() {
		JSONObject obj = null;
		
		try {
			JSONArray arr = new JSONArray();
			arr.put(_onlyAlertOnce);
			obj = new JSONObject();
	        obj.put("name", "setOnlyAlertOnce");
	        obj.put("params", arr);
		} catch(JSONException e) {
		}
		
		return obj;
	}

	private JSONObject setOngoing_json() {
		JSONObject obj = null;
		
		try {
			JSONArray arr = new JSONArray();
			arr.put(_ongoing);
			obj = new JSONObject();
	        obj.put("name", "setOngoing");
	        obj.put("params", arr);
		} catch(JSONException e) {
		}
		
		return obj;
	}

	/**
	 * Params are written in the order color, on time, off time, which is the order the setLights
	 * replay branch reads them.
	 */
	private JSONObject setLights_json() {
		JSONObject obj = null;
		
		try {
			JSONArray arr = new JSONArray();
			arr.put(_lightsColor);
			arr.put(_lightsOn);
			arr.put(_lightsOff);
			obj = new JSONObject();
	        obj.put("name", "setLights");
	        obj.put("params", arr);
		} catch(JSONException e) {
		}
		
		return obj;
	}

	private JSONObject setAutoCancel_json() {
		JSONObject obj = null;
		
		try {
			JSONArray arr = new JSONArray();
			arr.put(_autoCancel);
			obj = new JSONObject();
	        obj.put("name", "setAutoCancel");
	        obj.put("params", arr);
		} catch(JSONException e) {
		}
		
		return obj;
	}

	/**
	 * Each large-icon description carries the shared scale size, so replaying any of the three
	 * writes it again.
	 */
	private JSONObject setLargeIconSDcard_json() {
		JSONObject obj = null;
		
		try {
			JSONArray arr = new JSONArray();
			arr.put(_largeIconSDcardPath);
			arr.put(_largeIconBitmapScaleSize);
			obj = new JSONObject();
	        obj.put("name", "setLargeIconSDcard");
	        obj.put("params", arr);
		} catch(JSONException e) {
		}
		
		return obj;
	}

	private JSONObject setLargeIcon_json() {
		JSONObject obj = null;
		
		try {
			JSONArray arr = new JSONArray();
			arr.put(_largeIconAssetsPath);
			arr.put(_largeIconBitmapScaleSize);
			obj = new JSONObject();
	        obj.put("name", "setLargeIcon");
	        obj.put("params", arr);
		} catch(JSONException e) {
		}
		
		return obj;
	}

	/**
	 * Written after setLargeIcon_json and setLargeIconSDcard_json in taskDescription, but every
	 * one of them carries the same scale size, so the order does not change the result.
	 */
	private JSONObject setLargeIconRes_json() {
		JSONObject obj = null;
		
		try {
			JSONArray arr = new JSONArray();
			arr.put(_largeIconResId);
			arr.put(_largeIconBitmapScaleSize);
			obj = new JSONObject();
	        obj.put("name", "setLargeIconRes");
	        obj.put("params", arr);
		} catch(JSONException e) {
		}
		
		return obj;
	}

	private JSONObject setSmallIcon_json() {
		JSONObject obj = null;
		
		try {
			JSONArray arr = new JSONArray();
			arr.put(_smallIcon);
			obj = new JSONObject();
	        obj.put("name", "setSmallIcon");
	        obj.put("params", arr);
		} catch(JSONException e) {
		}
		
		return obj;
	}

	private JSONObject setContentInfo_json() {
		JSONObject obj = null;
		
		try {
			JSONArray arr = new JSONArray();
			arr.put(_contentInfo);
			obj = new JSONObject();
	        obj.put("name", "setContentInfo");
	        obj.put("params", arr);
		} catch(JSONException e) {
		}
		
		return obj;
	}

	private JSONObject setContentNumber_json() {
		JSONObject obj = null;
		
		try {
			JSONArray arr = new JSONArray();
			arr.put(_contentNumber);
			obj = new JSONObject();
	        obj.put("name", "setContentNumber");
	        obj.put("params", arr);
		} catch(JSONException e) {
		}
		
		return obj;
	}

	private JSONObject setContentText_json() {
		JSONObject obj = null;
		
		try {
			JSONArray arr = new JSONArray();
			arr.put(_contentText);
			obj = new JSONObject();
	        obj.put("name", "setContentText");
	        obj.put("params", arr);
		} catch(JSONException e) {
		}
		
		return obj;
	}

	private JSONObject setContentTitle_json() {
		JSONObject obj = null;
		
		try {
			JSONArray arr = new JSONArray();
			arr.put(_contentTitle);
			obj = new JSONObject();
	        obj.put("name", "setContentTitle");
	        obj.put("params", arr);
		} catch(JSONException e) {
		}
		
		return obj;
	}

	private JSONObject setID_json() {
		JSONObject obj = null;
		
		try {
			JSONArray arr = new JSONArray();
			arr.put(_id);
			obj = new JSONObject();
	        obj.put("name", "setID");
	        obj.put("params", arr);
		} catch(JSONException e) {
		}
		
		return obj;
	}
	
	// touch action values
	/*
	[{target:1, type:0, scheme:"myApp", icon:12, label:"link"}, {target:0, type:1, url:"https://www.site.example/page.html", icon:1, label:"link"}]
	
	target: tells where is action (0 = self, 1 = action button)
	type: tells what type of action is it (0 = open application, 1 = open url in the browser)
	url: tells what url should be opened if type is 1
	icon: if target is action_button tells what is the icon id
	label: if target is action_button tells what is the button label
	*/
	public void touchAction(String value) {
		_touchActions = value;
	}

	public void toVibrate(boolean value) {
		_haveVibration = value;
	}

	public void setSound(String value) {
		_soundPath = value;
	}

	public void setSubText(String value) {
		_subText = value;
	}

	public void setTicker(String value) {
		_ticker = value;
	}

	public void setOnlyAlertOnce(boolean value) {
		_onlyAlertOnce = value;
	}

	public void setOngoing(boolean value) {
		_ongoing = value;
	}

	/**
	 * onMS and offMS are the light's on and off durations in milliseconds, passed as they are to
	 * NotificationCompat.Builder.setLights.
	 */
	public void setLights(String color, int onMS, int offMS) {
		_lightsColor = color;
		_lightsOn = onMS;
		_lightsOff = offMS;
	}

	public void setAutoCancel(boolean value) {
		_autoCancel = value;
	}

	/**
	 * Sets the path of an image file on external storage. It is used only when no resource id and
	 * no assets path are set.
	 */
	public void setLargeIconSDcard(String path, int scaleSize) {
		_largeIconSDcardPath = path;
		_largeIconBitmapScaleSize = scaleSize;
	}

	/**
	 * Sets a path inside the app's assets. It wins over the external storage path but not over a
	 * resource id.
	 */
	public void setLargeIcon(String path, int scaleSize) {
		_largeIconAssetsPath = path;
		_largeIconBitmapScaleSize = scaleSize;
	}

	/**
	 * A non-zero resource id takes priority over both paths. Passing 0 leaves the choice to the
	 * paths.
	 */
	public void setLargeIconRes(int value, int scaleSize) {
		_largeIconResId = value;
		_largeIconBitmapScaleSize = scaleSize;
	}

	public void setSmallIcon(int value) {
		_smallIcon = value;
	}

	public void setContentInfo(String value) {
		_contentInfo = value;
	}

	public void setContentNumber(int value) {
		_contentNumber = value;
	}

	public void setContentText(String value) {
		_contentText = value;
	}

	public void setContentTitle(String value) {
		_contentTitle = value;
	}

	public void setID(int id) {
		_id = id;
	}

	/**
	 * Removes a posted notification by the same id that doYourTask passed to notify.
	 */
	public static void cancelNotifi(int id, Activity activity) {
		NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(id);
	}

	// main functions ---------------------------------------------------
	@Override
	protected void doYourTask(Context context, Intent intent) {
		// The parent's task runs first, and then the notification is built from the fields
		// restored by getExtras.
		super.doYourTask(context, intent);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		// The default tap action is an empty broadcast keyed by _id, so tapping does nothing
		// visible unless a touch action with target 0 replaces it later.
		PendingIntent emptyIntent = PendingIntent.getBroadcast(context, _id, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(emptyIntent);

		builder.setContentTitle(_contentTitle);
		builder.setContentText(_contentText);
		
		// A number of 1 or more shows as the badge number and hides the info text. For example, 3
		// shows 3, while 0 shows _contentInfo instead.
		if (_contentNumber < 1) {
			builder.setContentInfo(_contentInfo);
		} else {
			builder.setNumber(_contentNumber);
		}

		// An id of 0 means no icon was chosen, so the launcher icon of the app's own package is
		// used. If the package lookup fails, a built-in star icon is used.
		if (_smallIcon == 0) {
			// get notification icon automatically
			try {
				PackageManager pm = context.getApplicationContext().getPackageManager();
				PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
				builder.setSmallIcon(info.applicationInfo.icon);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				builder.setSmallIcon(android.R.drawable.star_big_on);
			}
		} else {
			// get icon from R
			builder.setSmallIcon(_smallIcon);
		}

		// Large icon priority is resource id, then assets path, then external storage path. An
		// empty string counts as unset, and with none set no large icon is added.
		if (_largeIconResId == 0) {
			if (AirCommand.DEBUGGING) Log.i(AirCommand.TAG, ">>> _largeIconSDcardPath = " + _largeIconSDcardPath);
			if (AirCommand.DEBUGGING) Log.i(AirCommand.TAG, ">>> _largeIconAssetsPath = " + _largeIconAssetsPath);
			
			if (_largeIconAssetsPath == null || _largeIconAssetsPath.equals("")) {
				if (_largeIconSDcardPath == null || _largeIconSDcardPath.equals("")) {
					
				} else {
					// big icon found on SDcard and set to notification
					if (AirCommand.DEBUGGING) Log.i(AirCommand.TAG, "_largeIconSDcardPath = " + _largeIconSDcardPath);
					
					File icon = new File(_largeIconSDcardPath);
					if (AirCommand.DEBUGGING) Log.i(AirCommand.TAG, "icon = " + icon);
					if (AirCommand.DEBUGGING) Log.i(AirCommand.TAG, "icon.exists() = " + icon.exists());
					
					if (icon.exists()) {
						if (AirCommand.DEBUGGING) Log.i(AirCommand.TAG, "icon.getAbsolutePath() = " + icon.getAbsolutePath());
						
						Bitmap largeIconBM = BitmapFactory.decodeFile(icon.getAbsolutePath());
						// The bitmap is scaled to a square, so with the default 128 any image
						// becomes 128 by 128 pixels whatever its aspect ratio.
						builder.setLargeIcon(Bitmap.createScaledBitmap(largeIconBM, _largeIconBitmapScaleSize, _largeIconBitmapScaleSize, true));
					}
				}
			} else {
				// big icon found on assets and set to notification
				try {
					AssetManager assetManager = context.getAssets();
					InputStream inputStream = assetManager.open(_largeIconAssetsPath);
		
					Bitmap largeIconBM = BitmapFactory.decodeStream(inputStream);
					// The stream is closed right after decoding, since the bitmap no longer needs
					// it.
					inputStream.close();
					builder.setLargeIcon(Bitmap.createScaledBitmap(largeIconBM, _largeIconBitmapScaleSize, _largeIconBitmapScaleSize, true));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			// big icon found in package and set to notification
			Bitmap largeIconBM = BitmapFactory.decodeResource(context.getResources(), _largeIconResId);
			builder.setLargeIcon(Bitmap.createScaledBitmap(largeIconBM, _largeIconBitmapScaleSize, _largeIconBitmapScaleSize, true));
		}

		builder.setAutoCancel(_autoCancel);
		// The shown time is the firing moment, not the scheduled time passed to taskDescription.
		builder.setWhen(System.currentTimeMillis());

		// Lights are set only when a color was given. The on and off values then come from the
		// same setLights call.
		if (_lightsColor != null) {
			builder.setLights(Color.parseColor(_lightsColor), _lightsOn, _lightsOff);
		}

		builder.setOngoing(_ongoing);
		builder.setOnlyAlertOnce(_onlyAlertOnce);
		builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		builder.setTicker(_ticker);
		builder.setSubText(_subText);
		builder.setUsesChronometer(false);

		// A null path means no sound is set on the builder at all, while an empty string selects
		// the system default notification sound.
		if (_soundPath != null) {
			Uri soundURI;
			
			// if it's an empty string set default sound as notification sound
			if (_soundPath.equals("")) {
				soundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);		
			} else {
				File sound = new File(_soundPath);
				soundURI = Uri.fromFile(sound);
			}
			
			builder.setSound(soundURI);
		}

		if (_haveVibration) {
			// The pattern waits 0 ms, vibrates for 1000 ms, then pauses for 1000 ms.
			builder.setVibrate(new long[] { 0, 1000, 1000 });
		}
		
		try {
			// Entries are applied in order. Several target 0 entries each replace the tap action,
			// so the last one wins, while each target 1 entry adds another button. A
			// JSONException, for example from a missing "target" or "label", stops the loop at
			// that entry, but the notification is still posted with what was set before it.
			JSONArray jsonArr = new JSONArray(_touchActions);
			int lng = jsonArr.length();
			
			for (int i = 0; i < lng; i++) {
				JSONObject obj = jsonArr.getJSONObject(i);
				
				// target == 0 means please set to_self
				// target == 1 means please set as action button
				if (obj.getInt("target") == Alarm_Notification.NOTIFICATION_SELF) {
					if (obj.getInt("type") == OPEN_APP) {
						// For opening the app, the Uri scheme is this app's package name and the
						// entry's "scheme" value becomes the authority.
						builder.setContentIntent(buildPendingIntent(OPEN_APP, context, context.getPackageName(), obj.getString("scheme")));
					} else if (obj.getInt("type") == OPEN_BROWSER) {
						builder.setContentIntent(buildPendingIntent(OPEN_BROWSER, context, obj.getString("url")));
					}
				} else if (obj.getInt("target") == Alarm_Notification.NOTIFICATION_BTNS) {
					if (obj.getInt("type") == OPEN_APP) {
						builder.addAction(obj.getInt("icon"), obj.getString("label"), buildPendingIntent(OPEN_APP, context, context.getPackageName(), obj.getString("scheme")));
					} else if (obj.getInt("type") == OPEN_BROWSER) {
						builder.addAction(obj.getInt("icon"), obj.getString("label"), buildPendingIntent(OPEN_BROWSER, context, obj.getString("url")));
					}
				}
			}
		} catch(JSONException e) {
		}
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting with an id already in use replaces that notification rather than adding a second
		// one.
		notificationManager.notify(_id, builder.build());
	}
	
	private PendingIntent buildPendingIntent(int type, Context context, String scheme, String jsonResult) {
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme(scheme);
		uriBuilder.authority(jsonResult);

		//create new uri
		Uri newUri = uriBuilder.build();

		Intent intent = new Intent(Intent.ACTION_VIEW, newUri);
		// CLEAR_TOP together with SINGLE_TOP reuses an activity already on top of the task instead
		// of stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// All PendingIntents of this notification use _id as the request code, and
		// FLAG_CANCEL_CURRENT drops an earlier matching PendingIntent before the new one is
		// created.
		return PendingIntent.getActivity(context, _id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Opens the given url with ACTION_VIEW, which usually resolves to a browser for web links.
	 * Uri.parse does not validate the text.
	 */
	private PendingIntent buildPendingIntent(int type, Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		return PendingIntent.getActivity(context, _id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
}
