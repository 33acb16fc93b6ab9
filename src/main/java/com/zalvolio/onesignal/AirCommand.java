/*
 * Connects an AIR (FRE) extension to the OneSignal SDK. call() takes a command name in args[0],
 * selects the matching enum constant and converts the remaining arguments with Conversions. Only
 * the three getter commands return a value; every other command returns null. Results that
 * OneSignal reports later, and permission, subscription and email state changes, go back to the
 * AIR side as events through MyExtension.toDispatch, named by ExConsts constants. The Activity is
 * taken from the first call's context and reused by the dialog, SDK initialisation and channel
 * creation. initSDK also registers this same instance as the state observer.
 */
package com.zalvolio.onesignal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.zalvolio.Conversions;
import com.onesignal.OSEmailSubscriptionObserver;
import com.onesignal.OSEmailSubscriptionStateChanges;
import com.onesignal.OSPermissionObserver;
import com.onesignal.OSPermissionStateChanges;
import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object serves as both the FRE function and the OneSignal observer, so the state callbacks
 * below reach it only after initSDK has added it as an observer.
 */
public class AirCommand implements FREFunction, OSPermissionObserver, OSSubscriptionObserver, OSEmailSubscriptionObserver {

    /**
     * Each observer forwards the SDK's change object unfiltered, serialised as a JSON string.
     */
    @Override
    public void onOSPermissionChanged(OSPermissionStateChanges stateChanges) {
        MyExtension.toDispatch(ExConsts.OS_PERMISSION_CHANGED, stateChanges.toJSONObject().toString());
    }

    @Override
    public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges) {
        MyExtension.toDispatch(ExConsts.OS_SUBSCRIPTION_CHANGED, stateChanges.toJSONObject().toString());
    }

    @Override
    public void onOSEmailSubscriptionChanged(OSEmailSubscriptionStateChanges stateChanges) {
        MyExtension.toDispatch(ExConsts.OS_EMAIL_SUBSCRIPTION_CHANGED, stateChanges.toJSONObject().toString());
    }

    /**
     * Cached once from the first FREContext and never replaced; createNotificationChannel and
     * initSDK dereference it.
     */
    private Activity _activity;
    private boolean isDialogCalled = false, isDialogClicked = false;

    /**
     * Shows the notice only when both the demo check and the registration check fail. Because the
     * dialog is non-cancelable, the OK button is the only way to dismiss it.
     */
    private void showTestVersionDialog() {
        if (com.zalvolio.dependency.overrideAir.MyExtension.hasAnyDemoAne() || com.zalvolio.dependency.overrideAir.MyExtension.isAneRegistered(ExConsts.ANE_NAME)) {
            // nothing to show here
        } else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_activity);
            dialogBuilder.setTitle("DEMO ANE!");
            dialogBuilder.setMessage("The library '" + ExConsts.ANE_NAME + "' is not registered!");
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
    }

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        // args[0] is always the command name; the arguments that follow it depend on the command.
        String command = Conversions.AirToJava_String(args[0]);
        FREObject result = null;

        // Only the first call sets the Activity; later calls keep the cached one.
        if (_activity == null)
            _activity = context.getActivity();

        // valueOf matches the exact, case-sensitive constant name (for example "setlocationshared"
        // in lower case). A name with no constant throws IllegalArgumentException, which this
        // method does not catch.
        switch (commands.valueOf(command)) {
            case isTestVersion:
                showTestVersionDialog();
                break;

            case getRequiresUserPrivacyConsent:
                // Only three cases assign result; all other commands leave it null.
                result = Conversions.JavaToAir_Boolean(getRequiresUserPrivacyConsent());
                break;

            case setRequiresUserPrivacyConsent:
                setRequiresUserPrivacyConsent(Conversions.AirToJava_Boolean(args[1]));
                break;

            case consentGranted:
                consentGranted(Conversions.AirToJava_Boolean(args[1]));
                break;

            case setLogLevel:
                // Both integers use the 0 to 6 scale that setLogLevel maps.
                setLogLevel(Conversions.AirToJava_Integer(args[1]), Conversions.AirToJava_Integer(args[2]));
                break;

            case initSDK:
                initSDK(Conversions.AirToJava_String(args[1]));
                break;

            case setInFocusDisplayType:
                setInFocusDisplayType(Conversions.AirToJava_Integer(args[1]));
                break;

            case getInFocusDisplayType:
                result = Conversions.JavaToAir_Integer(getInFocusDisplayType());
                break;

            case getPermissionSubscriptionState:
                result = Conversions.JavaToAir_String(getPermissionSubscriptionState());
                break;

            case getTags:
                // Returns nothing right away; the tags arrive later as a TAGS_GET event.
                getTags();
                break;

            case sendTag:
                sendTag(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
                break;

            case sendTags:
                sendTags(Conversions.AirToJava_String(args[1]));
                break;

            case deleteTag:
                deleteTag(Conversions.AirToJava_String(args[1]));
                break;

            case deleteTags:
                deleteTags(Conversions.AirToJava_String(args[1]));
                break;

            case setSubscription:
                setSubscription(Conversions.AirToJava_Boolean(args[1]));
                break;

            case setEmail:
                setEmail(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
                break;
            case logoutEmail:
                logoutEmail();
                break;

            case setExternalUserId:
                setExternalUserId(Conversions.AirToJava_String(args[1]));
                break;

            case removeExternalUserId:
                OneSignal.removeExternalUserId();
                break;

            case setlocationshared:
                setlocationshared(Conversions.AirToJava_Boolean(args[1]));
                break;

            case promptLocation:
                OneSignal.promptLocation();
                break;

            case postNotification:
                postNotification(Conversions.AirToJava_String(args[1]));
                break;

            case cancelNotification:
                OneSignal.cancelNotification(Conversions.AirToJava_Integer(args[1]));
                break;

            case clearOneSignalNotifications:
                OneSignal.clearOneSignalNotifications();
                break;

            case enableVibrate:
                OneSignal.enableVibrate(Conversions.AirToJava_Boolean(args[1]));
                break;

            case enableSound:
                OneSignal.enableSound(Conversions.AirToJava_Boolean(args[1]));
                break;

            case createNotificationChannel:
                // Missing JSON keys (JSONException) and bad values such as an unparsable colour
                // (IllegalArgumentException) are only traced, so the command still returns null.
                try {
                    createNotificationChannel(Conversions.AirToJava_String(args[1]));
                } catch (JSONException | IllegalArgumentException e) {
                    toTrace(e.getMessage());
                }
                break;
        }

        return result;
    }

    /**
     * Every key read below must be present, even when its value is empty, because each JSONObject
     * getter throws JSONException on a missing key. Below API 26 the JSON is not parsed at all;
     * the method only traces.
     */
    private void createNotificationChannel(String json) throws JSONException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            JSONObject jsonObject = new JSONObject(json);
            // Codes 0 to 5 map in order, from NONE to MAX (for example, 3 gives
            // IMPORTANCE_DEFAULT); any other code keeps IMPORTANCE_NONE.
            int importance = NotificationManager.IMPORTANCE_NONE;
            switch (jsonObject.getInt("importance")) {
                case 0:
                    importance = NotificationManager.IMPORTANCE_NONE;
                    break;

                case 1:
                    importance = NotificationManager.IMPORTANCE_MIN;
                    break;

                case 2:
                    importance = NotificationManager.IMPORTANCE_LOW;
                    break;

                case 3:
                    importance = NotificationManager.IMPORTANCE_DEFAULT;
                    break;

                case 4:
                    importance = NotificationManager.IMPORTANCE_HIGH;
                    break;

                case 5:
                    importance = NotificationManager.IMPORTANCE_MAX;
                    break;
            }

            NotificationChannel mChannel = new NotificationChannel(jsonObject.getString("id"), jsonObject.getString("name"), importance);

            final String rawSound = jsonObject.getString("rawSound");
            if (rawSound.length() > 0) {
                // custom sound from the app's res/raw folder
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                Uri soundUri = Uri.parse("android.resource://" + _activity.getApplicationContext().getPackageName() + "/raw/" + rawSound);
                mChannel.setSound(soundUri, audioAttributes);
            }


            final String lightColor = jsonObject.getString("lightColor");
            // Empty means keep the default; otherwise parseColor accepts forms like "#FF0000" and
            // throws IllegalArgumentException on anything else, which the caller only traces.
            if (lightColor.length() > 0) {
                mChannel.setLightColor(Color.parseColor(lightColor));
            }

            // An empty string leaves the channel outside any group.
            final String groupId = jsonObject.getString("groupId");
            if (groupId.length() > 0) {
                mChannel.setGroup(groupId);
            }

            // Any value above VISIBILITY_NO_OVERRIDE (-1000) is applied, including -1 (secret) and
            // 0 (private); -1000 or lower leaves the channel default.
            final int lockscreenVisibility = jsonObject.getInt("lockscreenVisibility");
            if (lockscreenVisibility > NotificationManager.VISIBILITY_NO_OVERRIDE) {
                mChannel.setLockscreenVisibility(lockscreenVisibility);
            }


            // An empty description is not set.
            final String desc = jsonObject.getString("desc");
            if (desc.length() > 0) {
                mChannel.setDescription(desc);
            }

            mChannel.enableLights(jsonObject.getBoolean("isLightsEnabled"));

            mChannel.enableVibration(jsonObject.getBoolean("isVibrationEnabled"));

            mChannel.setBypassDnd(jsonObject.getBoolean("bypassDnd"));

            mChannel.setShowBadge(jsonObject.getBoolean("showBadge"));

            // Each entry is read as an int and widened to long, so [0, 300, 200] becomes {0, 300,
            // 200}; an empty array gives an empty pattern.
            JSONArray vp = jsonObject.getJSONArray("vibrationPattern");
            long[] parsedPattern = new long[vp.length()];
            for (int i = 0; i < vp.length(); i++)
                parsedPattern[i] = vp.getInt(i);
            mChannel.setVibrationPattern(parsedPattern);

            // Uses the cached Activity to reach the system notification service.
            final NotificationManager mNotificationManager = (NotificationManager) _activity.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);

        } else {

            toTrace("Android API is lower than 26. You don't need to call createNotificationChannel at all. This will be ignored.");

        }
    }

    /**
     * The string is handed to the SDK unparsed. The SDK's response JSON comes back as a success or
     * failure event.
     */
    private void postNotification(String p) {

        OneSignal.postNotification(p, new OneSignal.PostNotificationResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                MyExtension.toDispatch(ExConsts.POST_NOTIFICATION_SUCCESS, response.toString());
            }

            @Override
            public void onFailure(JSONObject response) {
                MyExtension.toDispatch(ExConsts.POST_NOTIFICATION_FAILURE, response.toString());
            }
        });
    }

    private void setlocationshared(Boolean shared) {
        OneSignal.setLocationShared(shared);
    }

    private void setExternalUserId(String id) {
        OneSignal.setExternalUserId(id);
    }

    private void logoutEmail() {
        // A successful logout is dispatched with an empty payload; a failure carries the error
        // message.
        OneSignal.logoutEmail(new OneSignal.EmailUpdateHandler() {
            @Override
            public void onSuccess() {
                MyExtension.toDispatch(ExConsts.LOGOUT_EMAIL_SUCCESS, "");
            }

            @Override
            public void onFailure(OneSignal.EmailUpdateError error) {
                MyExtension.toDispatch(ExConsts.LOGOUT_EMAIL_FAILURE, error.getMessage());
            }
        });
    }

    private void setEmail(String email, String hash) {
        OneSignal.EmailUpdateHandler handler = new OneSignal.EmailUpdateHandler() {
            @Override
            public void onSuccess() {
                MyExtension.toDispatch(ExConsts.SET_EMAIL_SUCCESS, "");
            }

            @Override
            public void onFailure(OneSignal.EmailUpdateError error) {
                MyExtension.toDispatch(ExConsts.SET_EMAIL_FAILURE, error.getMessage());
            }
        };

        // An empty hash selects the two-argument overload; a non-empty one is passed through the
        // three-argument overload. Both report through the same handler.
        if(hash.length() < 1)
            OneSignal.setEmail(email, handler);
        else
            OneSignal.setEmail(email,hash,handler);
    }

    private void setSubscription(Boolean enabled) {
        OneSignal.setSubscription(enabled);
    }

    /**
     * tNames goes to the SDK as a raw string. Exceptions thrown during the call are traced, while
     * the outcome arrives later through the handler.
     */
    private void deleteTags(String tNames) {
        try {
            OneSignal.deleteTags(tNames, new OneSignal.ChangeTagsUpdateHandler() {
                @Override
                public void onSuccess(JSONObject tags) {
                    MyExtension.toDispatch(ExConsts.TAGS_DELETE_SUCCESS, tags.toString());
                }

                @Override
                public void onFailure(OneSignal.SendTagsError error) {
                    MyExtension.toDispatch(ExConsts.TAGS_DELETE_FAILURE, error.getMessage());
                }
            });
        } catch (Exception ex) {
            toTrace(ex.getMessage());
        }
    }

    private void deleteTag(String key) {
        // Uses the same success and failure event names as deleteTags, so listeners cannot tell
        // the two commands apart by event name.
        OneSignal.deleteTag(key, new OneSignal.ChangeTagsUpdateHandler() {
            @Override
            public void onSuccess(JSONObject tags) {
                MyExtension.toDispatch(ExConsts.TAGS_DELETE_SUCCESS, tags.toString());
            }

            @Override
            public void onFailure(OneSignal.SendTagsError error) {
                MyExtension.toDispatch(ExConsts.TAGS_DELETE_FAILURE, error.getMessage());
            }
        });
    }

    /**
     * rawStr must parse as a JSON object. A parse error is traced and nothing is sent, so no
     * success or failure event follows.
     */
    private void sendTags(String rawStr) {
        try {
            JSONObject obj = new JSONObject(rawStr);

            OneSignal.sendTags(obj, new OneSignal.ChangeTagsUpdateHandler() {
                @Override
                public void onSuccess(JSONObject tags) {
                    MyExtension.toDispatch(ExConsts.TAGS_SEND_SUCCESS, tags.toString());
                }

                @Override
                public void onFailure(OneSignal.SendTagsError error) {
                    MyExtension.toDispatch(ExConsts.TAGS_SEND_FAILURE, error.getMessage());
                }
            });

        } catch (Exception ex) {
            toTrace(ex.getMessage());
        }
    }

    /**
     * No callback is registered, so this command dispatches no event.
     */
    private void sendTag(String key, String value) {
        OneSignal.sendTag(key, value);
    }

    private void getTags() {
        OneSignal.getTags(new OneSignal.GetTagsHandler() {
            @Override
            public void tagsAvailable(JSONObject tags) {
                // A null result is replaced with an empty object, so the event payload is "{}"
                // rather than failing on toString.
                if (tags == null)
                    tags = new JSONObject();
                MyExtension.toDispatch(ExConsts.TAGS_GET, tags.toString());
            }
        });
    }

    private String getPermissionSubscriptionState() {
        OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
        return status.toJSONObject().toString();
    }

    /**
     * Converts the SDK's current option back to the same 0/1/2 codes that setInFocusDisplayType
     * accepts.
     */
    private int getInFocusDisplayType() {
        int displayType = 0;
        OneSignal.OSInFocusDisplayOption displayOption = OneSignal.currentInFocusDisplayOption();

        switch (displayOption) {
            case None:
                displayType = 0;
                break;

            case InAppAlert:
                displayType = 1;
                break;

            case Notification:
                displayType = 2;
                break;
        }

        return displayType;
    }

    /**
     * Codes outside 0 to 2 fall back to None.
     */
    private void setInFocusDisplayType(int displayType) {
        OneSignal.OSInFocusDisplayOption displayOption = OneSignal.OSInFocusDisplayOption.None;
        switch (displayType) {
            case 0:
                displayOption = OneSignal.OSInFocusDisplayOption.None;
                break;

            case 1:
                displayOption = OneSignal.OSInFocusDisplayOption.InAppAlert;
                break;

            case 2:
                displayOption = OneSignal.OSInFocusDisplayOption.Notification;
                break;
        }
        OneSignal.setInFocusDisplaying(displayOption);
    }

    /**
     * Expects the keys autoPromptLocation, inFocusDisplayOption, disableGmsMissingPrompt,
     * unsubscribeWhenNotificationsAreDisabled and filterOtherGCMReceivers. If any is missing, the
     * exception fires before init(), so the SDK is not started, no observer is added, and only a
     * trace records it.
     */
    private void initSDK(String rawStr) {
        try {
            JSONObject obj = new JSONObject(rawStr);
            OneSignal.Builder builder = OneSignal.startInit(_activity);

            builder.autoPromptLocation(obj.getBoolean("autoPromptLocation"));

            OneSignal.OSInFocusDisplayOption displayOption = OneSignal.OSInFocusDisplayOption.None;
            // Uses the same 0/1/2 codes as setInFocusDisplayType; any other code means None.
            switch (obj.getInt("inFocusDisplayOption")) {

                case 0:
                    displayOption = OneSignal.OSInFocusDisplayOption.None;
                    break;

                case 1:
                    displayOption = OneSignal.OSInFocusDisplayOption.InAppAlert;
                    break;

                case 2:
                    displayOption = OneSignal.OSInFocusDisplayOption.Notification;
                    break;
            }

            builder.inFocusDisplaying(displayOption);
            builder.disableGmsMissingPrompt(obj.getBoolean("disableGmsMissingPrompt"));
            builder.unsubscribeWhenNotificationsAreDisabled(obj.getBoolean("unsubscribeWhenNotificationsAreDisabled"));
            builder.filterOtherGCMReceivers(obj.getBoolean("filterOtherGCMReceivers"));
            builder.setNotificationReceivedHandler(new ReceivedHandler());
            builder.setNotificationOpenedHandler(new OpenedHandler());
            builder.init();

            // Observers are added after init(), so state changes reach the AIR side only after a
            // successful initSDK.
            OneSignal.addPermissionObserver(this);
            OneSignal.addSubscriptionObserver(this);
            OneSignal.addEmailSubscriptionObserver(this);

        } catch (Exception ex) {
            toTrace(ex.getMessage());
        }
    }

    /**
     * Both arguments use the same scale: 0 NONE, 1 FATAL, 2 ERROR, 3 WARN, 4 INFO, 5 DEBUG, 6
     * VERBOSE. Values outside it become NONE. For example, (4, 0) sets INFO as the log level and
     * NONE as the visual level.
     */
    private void setLogLevel(int logType, int visualType) {
        OneSignal.LOG_LEVEL logLevel = OneSignal.LOG_LEVEL.NONE, visualLevel = OneSignal.LOG_LEVEL.NONE;

        switch (logType) {
            case 0:
                logLevel = OneSignal.LOG_LEVEL.NONE;
                break;

            case 1:
                logLevel = OneSignal.LOG_LEVEL.FATAL;
                break;

            case 2:
                logLevel = OneSignal.LOG_LEVEL.ERROR;
                break;

            case 3:
                logLevel = OneSignal.LOG_LEVEL.WARN;
                break;

            case 4:
                logLevel = OneSignal.LOG_LEVEL.INFO;
                break;

            case 5:
                logLevel = OneSignal.LOG_LEVEL.DEBUG;
                break;

            case 6:
                logLevel = OneSignal.LOG_LEVEL.VERBOSE;
                break;
        }

        switch (visualType) {
            case 0:
                visualLevel = OneSignal.LOG_LEVEL.NONE;
                break;

            case 1:
                visualLevel = OneSignal.LOG_LEVEL.FATAL;
                break;

            case 2:
                visualLevel = OneSignal.LOG_LEVEL.ERROR;
                break;

            case 3:
                visualLevel = OneSignal.LOG_LEVEL.WARN;
                break;

            case 4:
                visualLevel = OneSignal.LOG_LEVEL.INFO;
                break;

            case 5:
                visualLevel = OneSignal.LOG_LEVEL.DEBUG;
                break;

            case 6:
                visualLevel = OneSignal.LOG_LEVEL.VERBOSE;
                break;
        }

        OneSignal.setLogLevel(logLevel, visualLevel);
    }

    private void consentGranted(Boolean value) {
        // Passes the consent flag straight to the SDK.
        OneSignal.provideUserConsent(value);
    }

    private void setRequiresUserPrivacyConsent(Boolean value) {
        OneSignal.setRequiresUserPrivacyConsent(value);
    }

    private Boolean getRequiresUserPrivacyConsent() {
        return OneSignal.requiresUserPrivacyConsent();
    }

    /**
     * Tagged with this extension's ANE_NAME, which differs from the tag DB uses.
     */
    private void toTrace(String msg) {
        com.zalvolio.dependency.overrideAir.MyExtension.toTrace(ExConsts.ANE_NAME, getClass().getSimpleName(), msg);
    }

    /**
     * The constant names are the command strings the AIR side sends, so renaming one breaks the
     * valueOf lookup in call().
     */
    private enum commands {
        isTestVersion, getRequiresUserPrivacyConsent, setRequiresUserPrivacyConsent, consentGranted, setLogLevel, initSDK, setInFocusDisplayType, getInFocusDisplayType,
        getPermissionSubscriptionState, getTags, sendTag, sendTags, deleteTag, deleteTags,
        setSubscription, setEmail, logoutEmail, setExternalUserId, removeExternalUserId, setlocationshared, promptLocation,
        postNotification, cancelNotification, clearOneSignalNotifications, enableVibrate, enableSound, createNotificationChannel
    }
}
