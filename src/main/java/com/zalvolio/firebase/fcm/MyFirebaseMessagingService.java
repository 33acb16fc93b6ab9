/*
 * Receives Firebase Cloud Messaging callbacks and forwards them to the AIR side. When
 * MyExtension.AS3_CONTEXT is set, new tokens and data messages are dispatched at once. When it is
 * null, they are written to the same SharedPreferences file that AirCommand reads, and
 * checkIfTokenRefreshed and getDataMessagesStack pick them up after AIR starts. sendNotification
 * builds a notification whose tap opens a URI carrying a payload, using buildPendingIntent.
 */
package com.zalvolio.firebase.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import syvaVik.ExConsts;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService{

    /**
     * Opened lazily, only on the paths that need storage; a live AIR context skips it.
     */
    private SharedPreferences _prefs;

    @Override
    public void onNewToken(final String $token) {
        super.onNewToken($token);

        if(MyExtension.AS3_CONTEXT != null) {
            MyExtension.toDispatch(ExConsts.TOKEN_REFRESHED, $token);
        } else {
            if(_prefs == null){
                _prefs = getSharedPreferences(ExConsts.SHARED_PREFERENCES, MODE_PRIVATE);
            }

            // The token and the refresh flag are stored by two separate edits;
            // AirCommand.checkIfTokenRefreshed reads both and clears the flag.
            _prefs.edit().putString(ExConsts.KEY_TOKEN, $token).apply();
            _prefs.edit().putBoolean(ExConsts.KEY_IS_TOKEN_REFRESHED, true).apply();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        toTrace("remoteMessage.toString() = " + remoteMessage.toString());
        toTrace("remoteMessage.getFrom() = " + remoteMessage.getFrom());
        toTrace("remoteMessage.getTo() = " + remoteMessage.getTo());
        toTrace("remoteMessage.getData() = " + remoteMessage.getData());
        toTrace("remoteMessage.getPriority() = " + remoteMessage.getPriority());
        toTrace("remoteMessage.getOriginalPriority() = " + remoteMessage.getOriginalPriority());

        // getNotification is null for pure data messages, so its fields are traced only when
        // present.
        if (remoteMessage.getNotification() != null) {
            toTrace("remoteMessage.getNotification().getBody() = " + remoteMessage.getNotification().getBody());
            toTrace("remoteMessage.getNotification().getClickAction() = " + remoteMessage.getNotification().getClickAction());
            toTrace("remoteMessage.getNotification().getTitle() = " + remoteMessage.getNotification().getTitle());
            toTrace("remoteMessage.getNotification().getSound() = " + remoteMessage.getNotification().getSound());
            toTrace("remoteMessage.getNotification().getChannelId() = " + remoteMessage.getNotification().getChannelId());
            toTrace("remoteMessage.getNotification().getImageUrl() = " + remoteMessage.getNotification().getImageUrl());
        }

        if(MyExtension.AS3_CONTEXT != null) {
            toTrace("MyExtension.AS3_CONTEXT != null so we can dispatch to AIR");
            // Only the data map is forwarded; the notification title and body are traced but never
            // sent to AIR.
            MyExtension.toDispatch(ExConsts.ON_MESSAGE, new JSONObject(remoteMessage.getData()).toString());
        } else {
            toTrace("MyExtension.AS3_CONTEXT == null so we cannot dispatch to AIR");

            if(_prefs == null){
                _prefs = getSharedPreferences(ExConsts.SHARED_PREFERENCES, MODE_PRIVATE);
            }

            String currData = _prefs.getString(ExConsts.KEY_DATA_MSG, "[]");

            try {
                // Appends to the stored queue, so a stored "[]" plus data {a: "1"} becomes
                // [{"a":"1"}]. If parsing fails, the queue is left unchanged and this message is
                // not stored.
                JSONArray json = new JSONArray(currData);
                JSONObject newObj = new JSONObject(remoteMessage.getData());
                json.put(newObj);

                toTrace("save data for future AIR launch: "+json.toString());

                _prefs.edit().putString(ExConsts.KEY_DATA_MSG, json.toString()).apply();
            } catch (Exception e) {
                toTrace(e.getMessage());
            }
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        // Dispatched with an empty payload, without checking AS3_CONTEXT.
        MyExtension.toDispatch(ExConsts.DELETED_MESSAGES, "");
    }

    @Override
    public void onMessageSent(String $msgId) {
        super.onMessageSent($msgId);
    }

    @Override
    public void onSendError(String $msgId, Exception $error) {
        super.onSendError($msgId, $error);
    }

    /**
     * Uses the app's icon and the default notification sound, and posts with id 0, so each call
     * replaces the previous notification posted by this method.
     */
    private void sendNotification(String messageBody, String messageTitle, String $payload) {
        toTrace("sendNotification started...");

        PackageInfo info = null;

        PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            PackageManager pm = getApplicationContext().getPackageManager();
            info = pm.getPackageInfo(getPackageName(), 0);
            toTrace("info.packageName = " + info.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            toTrace("e.getLocalizedMessage() = " + e.getLocalizedMessage());
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(info.applicationInfo.icon)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(buildPendingIntent(this, getPackageName(), $payload));

        toTrace("NotificationCompat.Builder");

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    private PendingIntent buildPendingIntent(Context $context, String $scheme, String $jsonResult) {
        toTrace("buildPendingIntent 01");
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme($scheme);
        uriBuilder.authority($jsonResult);

        Uri newUri = uriBuilder.build();

        toTrace("buildPendingIntent $scheme = " + $scheme);
        toTrace("buildPendingIntent $jsonResult = " + $jsonResult);

        Intent intent = new Intent(Intent.ACTION_VIEW, newUri);
        // CLEAR_TOP together with SINGLE_TOP hands the URI to an existing top instance through
        // onNewIntent rather than creating a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        toTrace("buildPendingIntent 02");

        // Request code 0 with FLAG_CANCEL_CURRENT cancels the earlier pending intent and replaces
        // it, so only the latest payload is opened.
        return PendingIntent.getActivity($context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /*------------------------------ SOME NECESSARY METHODS ------------------------------*/
    private void toTrace(String $msg) {
        // Falls back to logcat when the extension's trace call throws an Error.
        try {
            com.zalvolio.dependency.overrideAir.MyExtension.toTrace(ExConsts.ANE_NAME, getClass().getSimpleName(), $msg);
        } catch (Error e) {
            Log.d(ExConsts.ANE_NAME, getClass().getSimpleName() + "|||" + $msg);
        }
    }
}
