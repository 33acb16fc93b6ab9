package dalvaTo;

public class ExConsts {

	public static String APP_INSTANCE_ID = "onAppInstanceID";
	
	// START : SETTINGS OF THE EXTENSION
	public static String ANE_NAME = "com.zalvolio.air.extensions.firebase.analytics";
	public static String TAG = "FIREBASE_ANE_ANALYTICS";
	/**
	 * DEBUGGING starts false; like the others it is not final.
	 */
	public static boolean DEBUGGING = false;
	// END : SETTINGS OF THE EXTENSION
}
