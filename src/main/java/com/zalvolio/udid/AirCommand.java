/*
 * A single AIR-callable function that reads a command name from args[0] and runs one
 * device-identifier lookup or setup step. Most lookups return the value synchronously as an AIR
 * string, with an empty string in place of null. getAdId instead returns null at once and delivers
 * its result later as a status event through MyExtension.AS3_CONTEXT. The instance keeps state
 * across calls: the Activity is captured on the first call, and initTelephonyManager must run
 * before either telephony query, or that query throws a NullPointerException.
 */
package com.zalvolio.udid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.zalvolio.Conversions;

import java.io.IOException;
import java.util.UUID;

public class AirCommand implements FREFunction {
    /**
     * Taken from the first call's context and then reused for every later call, even if a later
     * call arrives with a different context.
     */
    private Activity _activity;
    /**
     * Stays null until the initTelephonyManager command stores the system service.
     */
    private TelephonyManager telephonyManager;
    private boolean isDialogCalled = false;
    private boolean isDialogClicked = false;

    /**
     * Each constant must match the string sent from AIR exactly, because call maps it with the
     * case-sensitive valueOf.
     */
    private enum commands {isTestVersion, initTelephonyManager, getTelephonyManagerDeviceId, getTelephonyManagerSubscriberId, getSerialNumber, getAndroidId, getAdId, getUUID}

    /**
     * Shows the dialog only when the dependency library reports no demo library and this
     * extension's name is not registered; otherwise nothing happens.
     */
    private void showTestVersionDialog() {
        if (!com.zalvolio.dependency.overrideAir.MyExtension.hasAnyDemoAne() && !com.zalvolio.dependency.overrideAir.MyExtension.isAneRegistered(MyExtension.ANE_NAME)) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_activity);

            dialogBuilder.setTitle("DEMO ANE!");
            dialogBuilder.setMessage("The library '" + MyExtension.ANE_NAME + "' is not registered!");
            // Since the dialog cannot be cancelled, the OK button is the only way to close it, and
            // pressing it is what sets isDialogClicked.
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    isDialogClicked = true;
                }
            });
            final AlertDialog myAlert = dialogBuilder.create();
            myAlert.show();
            isDialogCalled = true;
        }
    }

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        // Only args[0] is read; any further arguments are ignored.
        String command = Conversions.AirToJava_String(args[0]);
        FREObject result = null;
        if (_activity == null) _activity = context.getActivity();

        // An unknown command name makes valueOf throw IllegalArgumentException, and a null name
        // makes it throw NullPointerException, so neither reaches the switch.
        switch (commands.valueOf(command)) {
            case isTestVersion:
                // Returns null; the only effect is the possible dialog.
                showTestVersionDialog();
                break;
            case initTelephonyManager:
                telephonyManager = (TelephonyManager) _activity.getSystemService(Context.TELEPHONY_SERVICE);
                break;
            case getTelephonyManagerDeviceId:
                String deviceId = telephonyManager.getDeviceId();
                // A null ID is sent as an empty string, so the AIR side always receives a string.
                // getSubscriberId, the serial and the Android ID below follow the same rule.
                if (deviceId != null) {
                    result = Conversions.JavaToAir_String(deviceId);
                } else {
                    result = Conversions.JavaToAir_String("");
                }
                break;
            case getTelephonyManagerSubscriberId:
                String subscriberId = telephonyManager.getSubscriberId();
                if (subscriberId != null) {
                    result = Conversions.JavaToAir_String(subscriberId);
                } else {
                    result = Conversions.JavaToAir_String("");
                }
                break;
            case getSerialNumber:
                // API 26 and above read the serial through Build.getSerial(); older levels read
                // the Build.SERIAL field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (Build.getSerial() != null) {
                        result = Conversions.JavaToAir_String(Build.getSerial());
                    } else {
                        result = Conversions.JavaToAir_String("");
                    }
                } else {
                    if (Build.SERIAL != null) {
                        result = Conversions.JavaToAir_String(Build.SERIAL);
                    } else {
                        result = Conversions.JavaToAir_String("");
                    }
                }
                break;
            case getAndroidId:
                String id = Settings.Secure.getString(_activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (id != null) {
                    result = Conversions.JavaToAir_String(id);
                } else {
                    result = Conversions.JavaToAir_String("");
                }
                break;
            case getAdId:
                // The call returns null at once; the ID arrives later as the onAdverIdRetrived
                // status event.
                getAdId();
                break;
            case getUUID:
                // A new random value on every call, with nothing stored, so two calls return two
                // different strings.
                String uuid = UUID.randomUUID().toString();
                result = Conversions.JavaToAir_String(uuid);
                break;
        }

        return result;
    }


    /**
     * doInBackground fetches the ID off the main thread, and onPostExecute then sends it to AIR.
     */
    private void getAdId() {
        // you can't use getAdvertisingIdInfo on the main thread
        AsyncTask<Void, Void, AdvertisingIdClient.Info> task = new AsyncTask<Void, Void, AdvertisingIdClient.Info>() {
            @Override
            protected AdvertisingIdClient.Info doInBackground(Void... params) {
                // Stays null if any of the three caught exceptions occurs; onPostExecute then
                // sends nothing, so on failure the AIR side receives no event at all.
                AdvertisingIdClient.Info idInfo = null;
                try {
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(_activity);

                } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IOException e) {
                    // Unrecoverable error connecting to Google Play services
                    toTrace(e.toString());
                }
                return idInfo;
            }

            @Override
            protected void onPostExecute(AdvertisingIdClient.Info idInfo) {
                if (idInfo != null) {
                    //sending "|||" to split the string and get the values in air
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onAdverIdRetrived", idInfo.getId() + "|||" + idInfo.isLimitAdTrackingEnabled());
                }
            }
        };
        task.execute();
    }


    /**
     * Routes messages to the shared tracer, tagged with this extension's name and the class's
     * simple name.
     */
    private void toTrace(String msg) {
        com.zalvolio.dependency.overrideAir.MyExtension.toTrace(MyExtension.ANE_NAME, getClass().getSimpleName(), msg);
    }
}
