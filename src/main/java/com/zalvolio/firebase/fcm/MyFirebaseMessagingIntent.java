/*
 * A pass-through activity: on creation it copies every extra of its launching intent into a JSON
 * object. It puts that JSON into the authority of a URI whose scheme is the app's package name,
 * then starts an ACTION_VIEW intent for that URI. It finishes itself in onPause, so it lasts only
 * until the started activity covers it; the other lifecycle methods only trace.
 */
package com.zalvolio.firebase.fcm;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.Set;

import syvaVik.ExConsts;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts the extras of the launching intent to JSON and relaunches the app with them as a URI.
 */
public class MyFirebaseMessagingIntent extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toTrace("onCreate");
        
        Bundle bundle = this.getIntent().getExtras();

        // Traces each extra before conversion; a key whose value cannot be put into the JSON is
        // dropped by the empty catch below.
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            toTrace("key = " + key + " value = " + value.toString());
        }

        JSONObject json = new JSONObject();
        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            try {
                // JSONObject.wrap exists from API 19 (KITKAT) and turns arrays and collections
                // into JSON types; older versions put the raw value instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    json.put(key, JSONObject.wrap(bundle.get(key)));
                } else {
                    json.put(key, bundle.get(key));
                }
            } catch(JSONException e) {
            }
        }

        toTrace("build intent start...");

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(getPackageName());
        // Uri.Builder.authority percent-encodes the JSON, so an extra title=Hi gives a URI like
        // <package>://%7B%22title%22%3A%22Hi%22%7D, which the receiver must decode.
        uriBuilder.authority(json.toString());

        Uri newUri = uriBuilder.build();

        Intent intent = new Intent(Intent.ACTION_VIEW, newUri);
        // NEW_TASK together with CLEAR_TOP brings the target activity up and removes any
        // activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        toTrace("build intent finished");


        toTrace("startActivity started...");
        startActivity(intent);
        toTrace("startActivity finished");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        toTrace("onDestroy");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        toTrace("onNewIntent");
    }

    @Override
    protected void onPause() {
        super.onPause();
        toTrace("onPause");

        // Finishing here keeps this pass-through activity out of the back stack.
        finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        toTrace("onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        toTrace("onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        toTrace("onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        toTrace("onStop");
    }

    /**
     * If the extension's trace call throws an Error, such as a missing class, the message goes to
     * logcat under the extension name instead.
     */
    private void toTrace(String $msg) {
        try {
            com.zalvolio.dependency.overrideAir.MyExtension.toTrace(ExConsts.ANE_NAME, getClass().getSimpleName(), $msg);
        } catch (Error e) {
            Log.d(ExConsts.ANE_NAME, getClass().getSimpleName() + "|||" + $msg);
        }
    }
}
