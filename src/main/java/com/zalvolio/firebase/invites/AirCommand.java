/*
 * Bridges AIR calls to Android app invitations: call reads a command name from the first parameter
 * and either shows a registration dialog or builds and launches an invitation intent. The
 * constructor registers the instance as an activity-result listener on the AIR activity wrapper,
 * so the launched activity's result comes back to onActivityResult. There the sent invitation IDs
 * are packed into a JSON array string and dispatched as an event, since call itself returns null
 * for every command. The activity from the latest call is kept in a field and used by the dialog
 * and by send.
 */
package com.zalvolio.firebase.invites;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.common.api.GoogleApiClient;
import com.zalvolio.Conversions;

import dalsaNor.ExConsts;

import org.json.JSONArray;

public class AirCommand implements FREFunction, ActivityResultCallback
{
	private GoogleApiClient _client;
	private boolean isDialogCalled = false;
	private boolean isDialogClicked = false;
	private AndroidActivityWrapper _aaw;
	private Activity _activity;

	public AirCommand()
	{
		_aaw = AndroidActivityWrapper.GetAndroidActivityWrapper();
		// Without this registration the invite screen's result would never reach onActivityResult,
		// and no result event would be dispatched.
		_aaw.addActivityResultListener(this);
	}

	private enum commands
	{
		isTestVersion,
		send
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
			case send:
				// Parameters 1 to 9 are taken positionally as title, message, link,
				// call-to-action, image, email HTML, email subject, platform and client id; only
				// index 8 is read as an integer.
				send(
						Conversions.AirToJava_String($params[1]),
						Conversions.AirToJava_String($params[2]),
						Conversions.AirToJava_String($params[3]),
						Conversions.AirToJava_String($params[4]),
						Conversions.AirToJava_String($params[5]),
						Conversions.AirToJava_String($params[6]),
						Conversions.AirToJava_String($params[7]),
						Conversions.AirToJava_Integer($params[8]),
						Conversions.AirToJava_String($params[9])
				);
				break;
		}

		return result;
	}

	private void send(String $title, String $msg, String $url, String $callToAction, String $img, String $emailHtmlContent, String $emailSubject, int $otherProjectPlatform, String $otherProjectClientId)
	{
		toTrace("send invitation started...");
		AppInviteInvitation.IntentBuilder builder = new AppInviteInvitation.IntentBuilder($title);

		// An empty string skips its setter and leaves the builder's default; each string must be
		// non-null, because length() is called on it.
		if($msg.length() > 0)
			builder.setMessage($msg);
		if($url.length() > 0)
			builder.setDeepLink(Uri.parse($url));
		if($callToAction.length() > 0)
			builder.setCallToActionText($callToAction);
		if($img.length() > 0)
			builder.setCustomImage(Uri.parse($img));
		if($emailHtmlContent.length() > 0)
			builder.setEmailHtmlContent($emailHtmlContent);
		if($emailSubject.length() > 0)
			builder.setEmailSubject($emailSubject);
		// The client id is applied only with a positive platform value; for zero or a negative
		// value it is ignored.
		if($otherProjectPlatform > 0)
			builder.setOtherPlatformsTargetApplication($otherProjectPlatform, $otherProjectClientId);


		Intent intent = builder.build();
		// The request code lets onActivityResult pick out this activity's result.
		_activity.startActivityForResult(intent, ExConsts.REQUEST_INVITE);
		toTrace("send invitation finished");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		toTrace("onActivityResult");
		// Results carrying any other request code are ignored.
		if (requestCode == ExConsts.REQUEST_INVITE)
		{
			JSONArray arr = new JSONArray();

			// On cancel or failure the array stays empty, so "[]" is dispatched; two sent
			// invitations give a two-element array such as ["a","b"].
			if (resultCode == Activity.RESULT_OK)
			{
				// Get the invitation IDs of all sent messages
				String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);

				for (String id : ids)
				{
					arr.put(id);
				}
			}

			MyExtension.toDispatch(ExConsts.INVITATION_RESULT, arr.toString());
			toTrace("send invitation result > invitation IDs:" + arr.toString());
		}
	}

	private void toTrace(String $msg)
	{
		// Tags each trace with the extension name and the simple class name "AirCommand".
		com.zalvolio.dependency.overrideAir.MyExtension.toTrace(ExConsts.ANE_NAME, this.getClass().getSimpleName(), $msg);
	}
}
