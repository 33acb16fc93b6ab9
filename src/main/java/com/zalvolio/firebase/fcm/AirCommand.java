/*
 * Serves the commands that the AIR side sends to this Firebase Cloud Messaging extension, choosing
 * an action from the command name in the first argument. It shares a private SharedPreferences
 * file with MyFirebaseMessagingService. When no AIR context exists, the service queues data
 * messages and a refreshed token there, and getDataMessagesStack and checkIfTokenRefreshed later
 * replay and reset them. Asynchronous Firebase calls for the token and topic subscriptions answer
 * through MyExtension.toDispatch with "|||"-joined payloads. createNotificationChannel turns a
 * JSON description into a platform notification channel.
 */
package com.zalvolio.firebase.fcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zalvolio.Conversions;

import syvaVik.ExConsts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirCommand implements FREFunction {
    /**
     * Replaced on every call; the helpers read it, so they rely on call having run first.
     */
    private Activity _activity;
    /**
     * Opened on the first call and reused afterwards; checkIfTokenRefreshed and
     * getDataMessagesStack depend on it being set in call.
     */
    private SharedPreferences _prefs;
    private boolean isDialogCalled=false, isDialogClicked=false;

    /**
     * Shows a non-cancelable notice only when MyExtension reports no demo extension and this
     * extension is not registered; only the OK button closes it.
     */
    private void showTestVersionDialog(){

        if(!com.zalvolio.dependency.overrideAir.MyExtension.hasAnyDemoAne() && !com.zalvolio.dependency.overrideAir.MyExtension.isAneRegistered(ExConsts.ANE_NAME)){

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_activity);

            dialogBuilder.setTitle("DEMO ANE!");
            dialogBuilder.setMessage("The library '"+ ExConsts.ANE_NAME+"' is not registered!");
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

            isDialogCalled = true;
        }
    }

    @Override
    public FREObject call(FREContext $context, FREObject[] $params) {
        String command = Conversions.AirToJava_String($params[0]);
        // Only getAutoInitEnabled and isBackgroundRestricted replace this, so every other command
        // returns null to AIR.
        FREObject result = null;
        _activity = $context.getActivity();

        if(_prefs == null){
            _prefs = _activity.getSharedPreferences(ExConsts.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        }

        // commands.valueOf throws IllegalArgumentException for an unknown name, and that exception
        // escapes this method; commands that take an argument read it from $params[1].
        switch (commands.valueOf(command)){
            case isTestVersion:
                showTestVersionDialog();
                break;
            case getDataMessagesStack:
                // Replays every queued data message, then resets the queue to an empty array so
                // the same messages are not sent again on the next request.
                dispatchStack(_prefs.getString(ExConsts.KEY_DATA_MSG, "[]"));
                _prefs.edit().putString(ExConsts.KEY_DATA_MSG, "[]").apply();
                break;
            case getInstanceId:
                getInstanceId();
                break;
            case checkIfTokenRefreshed:
                checkIfTokenRefreshed();
                break;
            case subscribeToTopic:
                subscribeToTopic(Conversions.AirToJava_String($params[1]));
                break;
            case unsubscribeFromTopic:
                unsubscribeFromTopic(Conversions.AirToJava_String($params[1]));
                break;
            case setAutoInitEnabled:
                FirebaseMessaging.getInstance().setAutoInitEnabled(Conversions.AirToJava_Boolean($params[1]));
                break;
            case getAutoInitEnabled:
                result = Conversions.JavaToAir_Boolean(FirebaseMessaging.getInstance().isAutoInitEnabled());
                break;
            case isBackgroundRestricted:
                result = Conversions.JavaToAir_Boolean(isBackgroundRestricted());
                break;
            case createNotificationChannel:
                // A missing JSON key, or a color string that Color.parseColor rejects, ends up
                // here; the error is traced and no channel is registered.
                try {
                    createNotificationChannel(Conversions.AirToJava_String($params[1]));
                } catch (JSONException | IllegalArgumentException e) {
                    toTrace(e.getMessage());
                }
                break;
        }

        return result;
    }

    private enum commands{
        isTestVersion,
        getDataMessagesStack,
        getInstanceId,
        checkIfTokenRefreshed,
        subscribeToTopic,
        unsubscribeFromTopic,
        setAutoInitEnabled,
        getAutoInitEnabled,
        isBackgroundRestricted,
        createNotificationChannel
    }

    /**
     * Channels exist only from API 26 (O); below that the call is traced and ignored. Every key
     * read with getString, getInt, getBoolean or getJSONArray must be present, or a JSONException
     * aborts the method before the channel is registered. Once a channel with a given id exists,
     * the platform keeps most of its earlier settings when it is created again.
     */
    private void createNotificationChannel(String $data) throws JSONException {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            JSONObject data = new JSONObject($data);
            int importance = NotificationManager.IMPORTANCE_NONE;

            // Maps 0 to 5 onto the platform importance levels. Any other number leaves
            // IMPORTANCE_NONE.
            switch (data.getInt("importance")){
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

            NotificationChannel channel = new NotificationChannel(
                    data.getString("id"),
                    data.getString("name"),
                    importance
            );

            // sound
            String rawSound = data.getString("rawSound");
            if(rawSound.length() > 0) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                Uri soundUri = Uri.parse("android.resource://" +
                        _activity.getApplicationContext().getPackageName() +
                        "/raw/" + rawSound);
                channel.setSound(soundUri, audioAttributes);
            }

            // LightColor
            String lightColor = data.getString("lightColor");
            if(lightColor.length() > 0) {
                // Color.parseColor accepts forms such as "#FF0000" or names such as "red" and
                // throws IllegalArgumentException for anything else.
                channel.setLightColor(Color.parseColor(lightColor));
            }

            // GroupId
            String groupId = data.getString("groupId");
            if(groupId.length() > 0) {
                channel.setGroup(groupId);
            }

            // LockscreenVisibility
            int lockscreenVisibility = data.getInt("lockscreenVisibility");
            // Only values above VISIBILITY_NO_OVERRIDE are applied, such as public 1, private 0 or
            // secret -1; passing VISIBILITY_NO_OVERRIDE itself leaves the default in place.
            if(lockscreenVisibility > NotificationManager.VISIBILITY_NO_OVERRIDE) {
                channel.setLockscreenVisibility(lockscreenVisibility);
            }

            // Description
            String desc = data.getString("desc");
            if(desc.length() > 0) {
                channel.setDescription(desc);
            }

            channel.enableLights(data.getBoolean("isLightsEnabled"));

            channel.enableVibration(data.getBoolean("isVibrationEnabled"));

            channel.setBypassDnd(data.getBoolean("bypassDnd"));

            channel.setShowBadge(data.getBoolean("showBadge"));

            // Durations are read as ints and widened to long; an empty array gives an empty
            // pattern.
            JSONArray vibrationPatternArr = data.getJSONArray("vibrationPattern");
            long[] vibrationPattern = new long[vibrationPatternArr.length()];
            for(int i = 0; i < vibrationPatternArr.length(); i++) {
                vibrationPattern[i] = vibrationPatternArr.getInt(i);
            }
            channel.setVibrationPattern(vibrationPattern);

            NotificationManager notificationManager = (NotificationManager)
                    _activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

        } else {
            toTrace("Android API is lower than 26. You don't need to call createNotificationChannel at all. This will be ignored.");
        }
    }

    /**
     * Returns false in every case without asking the platform.
     */
    private Boolean isBackgroundRestricted() {
        return false;
    }

    /**
     * Answers under ON_TOKEN with "token|||<token>" on success or "error|||<message>" on failure,
     * so the AIR side tells the two apart by the text before the first "|||".
     */
    private void getInstanceId(){
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String newToken = instanceIdResult.getToken();
                        MyExtension.toDispatch(ExConsts.ON_TOKEN, "token|||" + newToken);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        MyExtension.toDispatch(ExConsts.ON_TOKEN, "error|||" + e.getMessage());
                    }
                });
    }

    /**
     * Acts only when MyFirebaseMessagingService stored a new token while no AIR context existed.
     * The flag is cleared after the dispatch, so each refresh is reported once.
     */
    private void checkIfTokenRefreshed(){
        if(_prefs.getBoolean(ExConsts.KEY_IS_TOKEN_REFRESHED, false)){
            MyExtension.toDispatch(ExConsts.TOKEN_REFRESHED, _prefs.getString(ExConsts.KEY_TOKEN, "this def value will always be overriden by the real token."));
            _prefs.edit().putBoolean(ExConsts.KEY_IS_TOKEN_REFRESHED,  false).apply();
        }
    }

    /**
     * $topic is final because the listener captures it; the result arrives under ON_UNSUBSCRIBE as
     * "<topic>|||true" or "<topic>|||false".
     */
    private void unsubscribeFromTopic(final String $topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic($topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if(task.isSuccessful()){
                            MyExtension.toDispatch(ExConsts.ON_UNSUBSCRIBE, $topic+"|||true");
                        }else {
                            MyExtension.toDispatch(ExConsts.ON_UNSUBSCRIBE, $topic+"|||false");
                        }
                    }
                });
    }

    /**
     * Reports the same way as unsubscribeFromTopic but under ON_SUBSCRIBE; for example, a failed
     * subscription to topic news gives "news|||false".
     */
    private void subscribeToTopic(final String $topic) {
        FirebaseMessaging.getInstance().subscribeToTopic($topic).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if(task.isSuccessful()){
                    MyExtension.toDispatch(ExConsts.ON_SUBSCRIBE, $topic+"|||true");
                }else {
                    MyExtension.toDispatch(ExConsts.ON_SUBSCRIBE, $topic+"|||false");
                }
            }
        });
    }

    /**
     * Expects a JSON array of objects and dispatches each one as its own ON_MESSAGE event, in
     * stored order. If parsing fails part way, the objects already dispatched stay sent and the
     * error is only traced.
     */
    public void dispatchStack(String $stack){
        try {
            JSONArray json = new JSONArray($stack);
            for(int i = 0 ; i < json.length() ; i++){
                JSONObject obj = json.getJSONObject(i);
                MyExtension.toDispatch(ExConsts.ON_MESSAGE, obj.toString());
            }
        } catch (Exception e) {
            toTrace(e.getMessage());
        }
    }

    /*------------------------------ SOME NECESSARY METHODS ------------------------------*/
    private void toTrace(String $msg) {
        com.zalvolio.dependency.overrideAir.MyExtension.toTrace(ExConsts.ANE_NAME, getClass().getSimpleName(), $msg);
    }
}
