/*
 * Routes string-named commands from AIR to Crashlytics on Android. call reads the command name
 * from the first parameter, refreshes the activity from the context and dispatches through the
 * commands enum, and every branch returns null. Crashlytics_init registers the Crashlytics kit
 * with Fabric, and the other commands use static Crashlytics methods that rely on that
 * registration. A crash request is handed to CrashlyticsActivity through an Intent.
 */
package com.zalvolio.firebase.crashlytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.crashlytics.android.Crashlytics;
import com.zalvolio.Conversions;

import io.fabric.sdk.android.Fabric;

import belraNix.ExConsts;

public class AirCommand implements FREFunction {

	private Activity _activity;

	//____________________________________
	private enum commands{
		isTestVersion,
		Crashlytics_init,
		Crashlytics_crash,
		Crashlytics_log_string,
		Crashlytics_log_int,
		Crashlytics_log_number,
		Crashlytics_log_bool,
		Crashlytics_setUserId,
		Crashlytics_setUserName,
		Crashlytics_setUserEmail
	}

	// true if the AlertDialog is called
	private boolean isDialogCalled = false;
	// true if the ok button is clicked
	private boolean isDialogClicked = false;

	//____________________________________
	private void showTestVersionDialog(){

		// The dialog shows only when no demo library is flagged and this library's name is not
		// registered. It cannot be cancelled, so only the OK button closes it.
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

		// $params[0] always carries the command name; later indexes depend on the command.
		final String command = Conversions.AirToJava_String( $params[0] );
		FREObject result = null;

		// The activity is refreshed on every call, because the dialog, Fabric setup and the crash
		// intent all need it.
		_activity = $context.getActivity();

		// valueOf throws IllegalArgumentException for any name not in commands.
		switch (commands.valueOf( command ) ) {
			case isTestVersion:
				showTestVersionDialog();
				break;

			case Crashlytics_init:
				Crashlytics_init(Conversions.AirToJava_Boolean($params[1]));
			break;

			case Crashlytics_crash:
				// This branch only builds the intent and starts CrashlyticsActivity; nothing else
				// happens in this call.
				Intent intent = new Intent(_activity.getApplicationContext(), CrashlyticsActivity.class);
				_activity.startActivity(intent);
			break;

			case Crashlytics_log_string:
				// Each log_* command records a keyed custom value on crash reports: $params[1] is
				// the key and $params[2] is the value, converted to that setter's type.
				Crashlytics.setString(Conversions.AirToJava_String($params[1]), Conversions.AirToJava_String($params[2]));
			break;

			case Crashlytics_log_int:
				Crashlytics.setInt(Conversions.AirToJava_String($params[1]), Conversions.AirToJava_Integer($params[2]));
			break;

			case Crashlytics_log_number:
				Crashlytics.setDouble(Conversions.AirToJava_String($params[1]), Conversions.AirToJava_Double($params[2]));
			break;

			case Crashlytics_log_bool:
				Crashlytics.setBool(Conversions.AirToJava_String($params[1]), Conversions.AirToJava_Boolean($params[2]));
			break;

			case Crashlytics_setUserId:
				Crashlytics.setUserIdentifier(Conversions.AirToJava_String($params[1]));
			break;

			case Crashlytics_setUserName:
				Crashlytics.setUserName(Conversions.AirToJava_String($params[1]));
			break;

			case Crashlytics_setUserEmail:
				Crashlytics.setUserEmail(Conversions.AirToJava_String($params[1]));
			break;
		}

		return result;
	}

	//____________________________________
	private void Crashlytics_init(boolean $isDebugMode) {
		// Debug mode builds Fabric from the activity with debuggable(true); otherwise Fabric.with
		// uses the application context with default settings.
		if($isDebugMode){
			Fabric fabric = new Fabric.Builder( _activity )
			.kits( new Crashlytics() )
			.debuggable(true)  // Enables Crashlytics debugger
			.build();
			Fabric.with(fabric);
		}else{
			Fabric.with( _activity.getApplicationContext(), new Crashlytics() );
		}
	}

	//____________________________________
	private void toTrace(String $msg){
			// Each trace line is tagged with the library name and this class's simple name.
			com.zalvolio.dependency.overrideAir.MyExtension.toTrace(ExConsts.ANE_NAME, getClass().getSimpleName(), $msg);
	}
}
