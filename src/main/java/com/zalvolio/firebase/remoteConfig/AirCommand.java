/*
 * Maps AIR commands, named by the first parameter, onto a FirebaseRemoteConfig instance.
 * initFirebaseRemoteConfig must run first, because it fills _remoteConfig, which every command
 * other than it and isTestVersion dereferences. Queries return their answer converted to an AIR
 * object, while fetch, fetchAndActivate, reset and ensureInitialized start asynchronous tasks and
 * return null. Of these, only fetch reports back, by dispatching a result event from its
 * completion listener. The activity from the latest call is kept for the registration dialog.
 */
package com.zalvolio.firebase.remoteConfig;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigInfo;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.zalvolio.Conversions;

import dordaZa.ExConsts;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class AirCommand implements FREFunction
{
	private FirebaseRemoteConfig _remoteConfig;
	private boolean isDialogCalled = false;
	private boolean isDialogClicked = false;
	private Activity _activity;
	private enum commands
	{
		isTestVersion,
		initFirebaseRemoteConfig,
		ensureInitialized,
		setConfigSettings,
		setDefaults,
		getValue,
		getAll,
		getSource,
		isDeveloperModeEnabled,
		fetch,
		activateFetched,
		fetchAndActivate,
		getFetchTimeMillis,
		getLastFetchStatus,
		reset
	}

	private void showTestVersionDialog()
	{
		// The dialog appears only when there is no demo extension and this extension's name is not
		// registered.
		if(!com.zalvolio.dependency.overrideAir.MyExtension.hasAnyDemoAne() && !com.zalvolio.dependency.overrideAir.MyExtension.isAneRegistered(ExConsts.ANE_NAME))
		{
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_activity);

			dialogBuilder.setTitle("DEMO ANE!");
			dialogBuilder.setMessage("The library '" + ExConsts.ANE_NAME + "' is not registered!");
			dialogBuilder.setCancelable(false);

			dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
					isDialogClicked = true;
				}
			});

			AlertDialog myAlert = dialogBuilder.create();
			myAlert.show();
			isDialogCalled = true;
		}
	}

	@Override
	public FREObject call(FREContext $context, FREObject[] $params)
	{
		String command = Conversions.AirToJava_String($params[0]);
		FREObject result = null;
		_activity = $context.getActivity();

		// valueOf throws IllegalArgumentException for a name that matches no constant.
		switch (commands.valueOf(command))
		{
			case isTestVersion:
				showTestVersionDialog();
				break;
			case initFirebaseRemoteConfig:
				_remoteConfig = FirebaseRemoteConfig.getInstance();
				toTrace("init");
				break;
			case ensureInitialized:
				ensureInitialized();
				break;
			case setConfigSettings:

				final FirebaseRemoteConfigSettings.Builder builder = new FirebaseRemoteConfigSettings.Builder();
				// Parameter 1 is the developer-mode flag.
				builder.setDeveloperModeEnabled(Conversions.AirToJava_Boolean($params[1]));
				final FirebaseRemoteConfigSettings configSettings = builder.build();
				_remoteConfig.setConfigSettings(configSettings);
				break;
			case setDefaults:

				try
				{
					// Parameter 1 is a JSON object string such as {"color":"red"}, turned into a
					// key/value map; on malformed JSON the defaults stay as they were and only a
					// trace is written.
					_remoteConfig.setDefaults(Conversions.jsonToMap(new JSONObject(Conversions.AirToJava_String($params[1]))));
				}
				catch (JSONException e)
				{
					toTrace("setDefaults json error = " + e.getLocalizedMessage());
				}

				break;
			case getValue:
				FirebaseRemoteConfigValue value = _remoteConfig.getValue(Conversions.AirToJava_String($params[1]));
				// Parameter 2 picks the conversion; a code matching none of the three constants
				// leaves result null.
				switch (Conversions.AirToJava_Integer($params[2]))
				{
					case ExConsts.AS_BOOLEAN:
						result = Conversions.JavaToAir_Boolean( value.asBoolean() );
						break;
					case ExConsts.AS_NUMBER:
						result = Conversions.JavaToAir_Double( value.asDouble() );
						break;
					case ExConsts.AS_STRING:
						result = Conversions.JavaToAir_String( value.asString() );
						break;
				}
				break;
			case getAll:
				// Returns every key with its string value as one JSON string, for example
				// {"count":"3"}.
				result = Conversions.JavaToAir_String( getAll().toString() );
				break;
			case getSource:
				FirebaseRemoteConfigValue val = _remoteConfig.getValue(Conversions.AirToJava_String($params[1]));
				// The value's source is returned as the integer constant Firebase reports.
				result = Conversions.JavaToAir_Integer( val.getSource() );
				break;
			case isDeveloperModeEnabled:
				result = Conversions.JavaToAir_Boolean(_remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled());
				break;
			case fetch:
				// The AIR number is cast to long, which drops any fraction: 3600.9 becomes 3600,
				// passed to fetch as its cache expiration in seconds.
				fetch(
						(long) Conversions.AirToJava_Double($params[1])
				);
				break;
			case activateFetched:
				// Returns whether fetched values were made active.
				result = Conversions.JavaToAir_Boolean(_remoteConfig.activateFetched() );
				break;
			case fetchAndActivate:
				fetchAndActivate();
				break;
			case getFetchTimeMillis:
				// The long millisecond timestamp goes to AIR as a double, its number type.
				result = Conversions.JavaToAir_Double(_remoteConfig.getInfo().getFetchTimeMillis());
				break;
			case getLastFetchStatus:
				result = Conversions.JavaToAir_Integer( _remoteConfig.getInfo().getLastFetchStatus() );
				break;
			case reset:
				reset();
				break;
		}

		return result;
	}

	private void ensureInitialized()
	{
		// No event is dispatched when this task completes.
		_remoteConfig.ensureInitialized().addOnCompleteListener(new OnCompleteListener<FirebaseRemoteConfigInfo>()
		{
			@Override
			public void onComplete(@NonNull Task<FirebaseRemoteConfigInfo> task)
			{

			}
		});
	}

	private void reset()
	{
		// No event is dispatched when this task completes.
		_remoteConfig.reset().addOnCompleteListener(new OnCompleteListener<Void>()
		{
			@Override
			public void onComplete(@NonNull Task<Void> task)
			{

			}
		});
	}

	private JSONObject getAll()
	{
		// Values are read from the currently active configuration through getAll.
		JSONObject json = new JSONObject();

		Map<String, FirebaseRemoteConfigValue> mapper = _remoteConfig.getAll();

		// every value is exported as its string form
		for (Map.Entry<String, FirebaseRemoteConfigValue> entry : mapper.entrySet())
		{
			try
			{
				json.put(entry.getKey(), entry.getValue().asString());
			}
			catch (JSONException e)
			{
				// A failed entry is traced and skipped, and the loop goes on with the remaining
				// keys.
				toTrace("getAll json error = " + e.getLocalizedMessage());
			}
		}

		return json;
	}

	private void fetchAndActivate()
	{
		// Whatever the task's outcome, nothing is dispatched to AIR.
		_remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>()
		{
			@Override
			public void onComplete(@NonNull Task<Boolean> task)
			{
				if(task.isSuccessful() && task.getResult())
				{

				}
			}
		});
	}

	private void fetch(long $timeOut)
	{
		_remoteConfig.fetch($timeOut).addOnCompleteListener(new OnCompleteListener<Void>()
		{
			@Override
			public void onComplete(@NonNull Task<Void> task)
			{
				// An empty string signals success and a fixed message signals failure, so AIR can
				// tell the two apart by whether the text is empty.
				if (task.isSuccessful())
				{
					MyExtension.toDispatch(ExConsts.FETCH_RESULT, "");
				}
				else
				{
					MyExtension.toDispatch(ExConsts.FETCH_RESULT, "Firebase fetch method failed");
				}
			}
		});
	}

	private void toTrace(String $msg)
	{
		// Tags each trace with the extension name and the simple class name "AirCommand".
		com.zalvolio.dependency.overrideAir.MyExtension.toTrace(ExConsts.ANE_NAME, this.getClass().getSimpleName(), $msg);
	}
}
