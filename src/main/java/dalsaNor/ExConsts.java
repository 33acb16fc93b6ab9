/*
 * Holds the invites extension name, its activity request code and its result event name.
 */
package dalsaNor;

public class ExConsts {
	public static String ANE_NAME = "com.zalvolio.air.extensions.firebase.invites";

	public static int REQUEST_INVITE = 11011;

	public static String INVITATION_RESULT = "onInvitationResult";
}
