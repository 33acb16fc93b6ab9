/*
 * Receives every AIR call through one function: the first argument names a command, later
 * arguments carry its data, and the matching case shows a dialog, records whether the app is
 * active, or forwards to a Manager that schedules, cancels and dismisses notifications. The
 * Activity and Manager are taken on the first call and reused, so every later command works on the
 * same open database. Only setNotification returns a value; every other command returns null.
 */
package com.ixranex.localNotifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.zalvolio.Conversions;

import org.json.JSONException;

public class AirCommand implements FREFunction {
    // This static variable will be set to true if the app is active and false if not
    public static Boolean APP_ACTIVE;

    private Activity _activity;
    private Manager _manager;
    private enum commands {
        isTestVersion,
        appActive,
        setNotification,
        unsetNotification,
        unsetAll,
        dismissNotification,
        dismissAll,
        createNotificationChannel
    }

    private boolean isDialogCalled = false;
    private boolean isDialogClicked = false;
    /**
     * Shows a modal, non-cancelable dialog unless the helper library reports a demo extension or a
     * registration for this extension name, in which case it returns before building anything.
     */
    private void showTestVersionDialog() {
        if(com.zalvolio.dependency.overrideAir.MyExtension.hasAnyDemoAne()
                || com.zalvolio.dependency.overrideAir.MyExtension.isAneRegistered(MyExtension.ANE_NAME)) return;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_activity);
        dialogBuilder.setTitle("DEMO ANE!");
        dialogBuilder.setMessage("The library '" + MyExtension.ANE_NAME + "' is not registered!");
        dialogBuilder.setCancelable(false);

        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                isDialogClicked = true;
            }
        });

        AlertDialog myAlert = dialogBuilder.create();
        myAlert.show();
        isDialogCalled = true;
    }

    @Override
    public FREObject call(FREContext freContext, FREObject[] args) {
        // The command name must exactly match a constant of the commands enum; valueOf throws
        // IllegalArgumentException for any other string, and that exception is not caught here.
        final String command = Conversions.AirToJava_String(args[0]);

        FREObject result = null;

        // Set on the first call whatever the command, so even isTestVersion opens the database
        // through the Manager constructor.
        if (_activity == null)
            _activity = freContext.getActivity();
        if (_manager == null)
            _manager = new Manager(_activity);

        switch (commands.valueOf(command)) {
            case isTestVersion:
                showTestVersionDialog();
                break;
            case appActive:
                // Alarm reads this only while an AIR context exists; until it is sent, a firing
                // alarm posts a notification as for an inactive app.
                APP_ACTIVE = Conversions.AirToJava_Boolean(args[1]);
                break;
            case setNotification:
                // Returns the database row id of the new task, which is the id unsetNotification
                // expects later, not the notificationId from the JSON.
                result = Conversions.JavaToAir_Integer(_manager.set(Conversions.AirToJava_String(args[1])));
                break;
            case unsetNotification:
                _manager.unset(Conversions.AirToJava_Integer(args[1]));
                break;
            case unsetAll:
                _manager.unsetAll();
                break;
            case dismissNotification:
                _manager.dismiss(Conversions.AirToJava_Integer(args[1]));
                break;
            case dismissAll:
                _manager.dismissAll();
                break;
            case createNotificationChannel:
                try {
                    _manager.createNotificationChannel(Conversions.AirToJava_String(args[1]));
                } catch (JSONException | IllegalArgumentException e) {
                    toTrace(e.getMessage());
                }
                break;
        }

        return result;
    }

    private void toTrace(String msg) {
        com.zalvolio.dependency.overrideAir.MyExtension.toTrace(MyExtension.ANE_NAME, getClass().getSimpleName(), msg);
    }
}
