/*
 * Routes string-named commands from AIR to Firebase Analytics on Android. call reads the command
 * name from the first parameter, looks it up in the commands enum and passes the remaining
 * parameters to the FirebaseAnalytics instance held in mFirebaseAnalytics. initAnalytics must run
 * before every other analytics command, because that is the only place mFirebaseAnalytics is
 * assigned. Event parameters arrive as a JSON array string and are turned into a Bundle. The app
 * instance ID comes back asynchronously through MyExtension.toDispatch, not as the call's result.
 */
package com.zalvolio.firebase.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalvolio.Conversions;

import java.util.Iterator;

import dalvaTo.ExConsts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirCommand implements FREFunction {

	private Activity _activity;
	private FirebaseAnalytics mFirebaseAnalytics;

	//____________________________________
	private enum commands{
		/**
		 * Each constant name must match the command string sent from AIR exactly, including case.
		 */
		isTestVersion,
		initAnalytics,
		logEvent,
		setAnalyticsCollectionEnabled,
		resetAnalyticsData,
		setSessionTimeoutDuration,
		setUserId,
		setUserProperty,
		getAppInstanceID,
		setScreenName
	}

	// true if the AlertDialog is called
	private boolean isDialogCalled = false;
	// true if the ok button is clicked
	private boolean isDialogClicked = false;

	//____________________________________
	private void showTestVersionDialog(){

		// The dialog shows only when no demo library is flagged and this library's name is not
		// registered. It cannot be cancelled, so the user must press OK.
		if(!com.zalvolio.dependency.overrideAir.MyExtension.hasAnyDemoAne() && !com.zalvolio.dependency.overrideAir.MyExtension.isAneRegistered(ExConsts.ANE_NAME)){
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( _activity );
			dialogBuilder.setTitle("DEMO ANE!");
			dialogBuilder.setMessage("The library '" + ExConsts.ANE_NAME + "' is not registered!");
			dialogBuilder.setCancelable(false);
			dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					isDialogClicked = true;
				}
			});

			AlertDialog myAlert = dialogBuilder.create();
			myAlert.show();

			// the dialog is called
			isDialogCalled = true;
		}
	}

	//____________________________________
	@Override
	public FREObject call(FREContext $context, FREObject[] $params) {

		// $params[0] always carries the command name; what the later indexes mean depends on the
		// command.
		final String command = Conversions.AirToJava_String( $params[0] );
		// No branch assigns result, so AIR always receives null and any value has to come back as
		// an event.
		FREObject result = null;
		// The activity is refreshed on every call, so the dialog and setCurrentScreen use the
		// activity that is current at that moment.
		_activity = $context.getActivity();

		String value;

		// valueOf throws IllegalArgumentException for a name that is not in commands.
		switch (commands.valueOf( command ) ) {
			case isTestVersion:
				showTestVersionDialog();
			break;

			case initAnalytics:
				toTrace("command:initAnalytics");
				// The instance is built from the application context; every later case
				// dereferences mFirebaseAnalytics, so it depends on this having run.
				mFirebaseAnalytics = FirebaseAnalytics.getInstance(_activity.getApplicationContext());
			break;

			case logEvent:
				toTrace("command:logEvent");
				logEvent(Conversions.AirToJava_String($params[1]), Conversions.AirToJava_String($params[2]));
			break;

			case setAnalyticsCollectionEnabled:
				toTrace("command:setAnalyticsCollectionEnabled");
				mFirebaseAnalytics.setAnalyticsCollectionEnabled(Conversions.AirToJava_Boolean($params[1]));
			break;

			case resetAnalyticsData:
				toTrace("command:resetAnalyticsData");
				mFirebaseAnalytics.resetAnalyticsData();
			break;

			case setSessionTimeoutDuration:
				toTrace("command:setSessionTimeoutDuration");
				// The cast truncates the AIR Number toward zero, for example 1800.9 becomes 1800
				// milliseconds.
				mFirebaseAnalytics.setSessionTimeoutDuration((long) Conversions.AirToJava_Double($params[1]));
			break;

			case setUserId:
				toTrace("command:setUserId");
				setUserId(Conversions.AirToJava_String($params[1]));
			break;

			case setUserProperty:
				toTrace("command:setUserProperty");
				value = Conversions.AirToJava_String($params[2]);
				// An empty value is sent as null, which Firebase treats as clearing the property.
				if(value.length() < 1)
					value = null;
				mFirebaseAnalytics.setUserProperty(Conversions.AirToJava_String($params[1]), value);
			break;

			case getAppInstanceID:
				toTrace("command:getAppInstanceID");
				getAppInstanceID();
			break;

			case setScreenName:
				setScreenName(Conversions.AirToJava_String($params[1]), Conversions.AirToJava_String($params[2]));
			break;
		}
		return result;
	}

	//____________________________________
	private void setScreenName(String $screenName, String $screenClass) {
		// Empty strings become null for each argument independently, so ("", "Menu") sends a null
		// screen name with the class "Menu".
		if($screenName.length() < 1)
			$screenName = null;

		if($screenClass.length() < 1)
			$screenClass = null;

		mFirebaseAnalytics.setCurrentScreen(_activity, $screenName, $screenClass);
	}

	//____________________________________
	private void setUserId(String $id) {
		// An empty ID is sent as null, which clears the user ID in Firebase.
		if($id.length() < 1)
			$id = null;

		mFirebaseAnalytics.setUserId( $id );
	}

	//____________________________________
	private void getAppInstanceID() {
		// The ID is available only when the task completes, so nothing can be returned from call
		// itself.
		Task<String> result = mFirebaseAnalytics.getAppInstanceId();
		result.addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(@NonNull Task<String> task) {
				// A failed task has no result; AIR then gets an empty ID.
				String id = task.isSuccessful() ? task.getResult() : "";
				toTrace("getAppInstanceID(): " + id);
				// This event is the only way the ID reaches AIR.
				MyExtension.toDispatch(ExConsts.APP_INSTANCE_ID, id);
			}
		});
	}

	//____________________________________
	private void logEvent(String $event, String $params) {
		toTrace("logEvent(): start...");
		// jsonToBundle does not throw; if the JSON is malformed, the event is still logged with
		// whatever keys were converted before the error.
		mFirebaseAnalytics.logEvent($event, jsonToBundle($params));
		toTrace("logEvent(): ...finish, $event = " + $event);
	}

	//____________________________________
	private Bundle jsonToBundle(String $str){
		// The expected input is an array of objects. For example,
		// [{"level":3},{"price":1.5,"item":"x"}] gives level as long 3, price as double 1.5 and
		// item as string "x". Keys from all the objects merge into one Bundle, and a later
		// duplicate key overwrites an earlier one.
		Bundle bundle = new Bundle();

		try {
			JSONArray arr = new JSONArray($str);

			for(int i = 0; i < arr.length(); i++){
				JSONObject obj = arr.getJSONObject(i);

				// iterate over all keys of this object
				for(Iterator<String> iter = obj.keys(); iter.hasNext();)
				{
					String key = iter.next();

					// parameters stored as long values
					if(key.equals("level") || key.equals("number_of_nights") || key.equals("number_of_rooms") || key.equals("quantity") || key.equals("score") || key.equals("number_of_passengers") || key.equals("success")){
						// getLong also accepts numeric strings and truncates fractions, so 2.7
						// becomes 2. A non-numeric value throws JSONException, which ends the
						// whole conversion.
						bundle.putLong(key, obj.getLong(key));
					}
					// parameters stored as double values
					else if(key.equals("price") || key.equals("shipping") || key.equals("value") || key.equals("tax")){
						bundle.putDouble(key, obj.getDouble(key));
					}
					else{
						// assume the data is a string
						bundle.putString(key, obj.getString(key));
					}
				}
			}
		} catch (JSONException e) {
			// The exception is only printed, and the partly filled Bundle is still returned.
			e.printStackTrace();
		}

		return bundle;
	}

	//____________________________________
	private void toTrace(String $msg){
		// Each trace line is tagged with the library name and this class's simple name.
		com.zalvolio.dependency.overrideAir.MyExtension.toTrace(ExConsts.ANE_NAME, getClass().getSimpleName(), $msg);
	}
}
