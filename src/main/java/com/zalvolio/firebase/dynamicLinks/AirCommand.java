/*
 * Serves the commands that the AIR side sends to this dynamic-links extension, choosing one of
 * three actions from the command name in the first argument. checkDynamicLinks asks Firebase
 * Dynamic Links for the link in the activity's launch intent. It reports back asynchronously
 * through MyExtension.toDispatch. shareDeepLink opens the system share sheet, and
 * showTestVersionDialog shows a blocking notice. Each call stores the current activity before any
 * action uses it.
 */
package com.zalvolio.firebase.dynamicLinks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.zalvolio.Conversions;

public class AirCommand implements FREFunction {

    /**
     * Activity from the latest call; every helper reads it, so the helpers must only run after
     * call has set it.
     */
    private Activity _activity;
    private boolean isDialogCalled=false, isDialogClicked=false;

    /**
     * Shows the dialog only when MyExtension reports no demo extension and this extension's name
     * is not registered; otherwise it does nothing. The dialog cannot be closed by back or outside
     * taps, so only OK dismisses it and sets isDialogClicked.
     */
    private void showTestVersionDialog(){

        if(!com.zalvolio.dependency.overrideAir.MyExtension.hasAnyDemoAne() && !com.zalvolio.dependency.overrideAir.MyExtension.isAneRegistered(ExConsts.ANE_NAME)){

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_activity);

            dialogBuilder.setTitle("DEMO ANE!");
            dialogBuilder.setMessage("The library '"+ExConsts.ANE_NAME+"' is not registered!");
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
        // The first argument names the command; commands.valueOf throws IllegalArgumentException
        // for any string that matches no constant, and nothing here catches it.
        String command = Conversions.AirToJava_String($params[0]);
        // Stays null, because none of the three commands returns a value to AIR.
        FREObject result = null;
        _activity = $context.getActivity();

        switch (commands.valueOf(command)){
            case isTestVersion:
                showTestVersionDialog();
                break;
            case checkDynamicLinks:
                checkDynamicLinks();
                break;
            case shareDeepLink:
                shareDeepLink(Conversions.AirToJava_String($params[1]), Conversions.AirToJava_String($params[2]));
                break;
        }

        return result;
    }

    private enum commands{
        isTestVersion,
        checkDynamicLinks,
        shareDeepLink
    }

    private void checkDynamicLinks(){

        toTrace("checkDynamicLinks started...");

        // The listeners are bound to the activity, so the Tasks API drops them if the activity
        // stops before the lookup finishes.
        FirebaseDynamicLinks.getInstance().getDynamicLink(_activity.getIntent())
                .addOnSuccessListener(_activity, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {

                        String deepLink = "";
                        String invitationId = "";

                        // A null result means the app was not opened from a dynamic link; both
                        // fields then stay empty and the payload is just "|||".
                        if (pendingDynamicLinkData != null) {
                            Uri deepLinkUrl = pendingDynamicLinkData.getLink();
                            deepLink = deepLinkUrl.toString();

                            // getBooleanQueryParameter reports false when the parameter is missing
                            // or its value is "false" or "0", so invitationId=0 is treated as
                            // absent.
                            boolean hasInvitation = deepLinkUrl.getBooleanQueryParameter("invitationId", false);
                            if(hasInvitation) {
                                invitationId = deepLinkUrl.getQueryParameter("invitationId");
                            }
                        }

                        // The payload is the link and the invitation id joined by "|||"; a link
                        // whose query has invitationId=abc gives a payload ending in "|||abc".
                        MyExtension.toDispatch(ExConsts.DYNAMIC_LINKS_CHECK, deepLink + "|||" + invitationId);
                    }
                })
                .addOnFailureListener(_activity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        toTrace("getDynamicLink:onFailure: " + e);
                        // A failure sends the same empty payload as a launch without a link, so
                        // the AIR side gets exactly one event either way.
                        MyExtension.toDispatch(ExConsts.DYNAMIC_LINKS_CHECK, "|||");
                    }
                });
    }

    /**
     * Sends $deeplink as plain text through a chooser titled $title; nothing is reported back to
     * AIR.
     */
    private void shareDeepLink(String $title, String $deeplink){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, $deeplink);
        _activity.startActivity(Intent.createChooser(intent, $title));
    }

    /*------------------------------ SOME NECESSARY METHODS ------------------------------*/
    private void toTrace(String $msg) {
        com.zalvolio.dependency.overrideAir.MyExtension.toTrace(ExConsts.ANE_NAME, getClass().getSimpleName(), $msg);
    }
}
