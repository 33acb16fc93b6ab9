package belraNix;

public class ExConsts {
	// START : SETTINGS OF THE EXTENSION
	public static String ANE_NAME = "com.zalvolio.air.extensions.firebase.crashlytics";
	public static String TAG = "CRASHLYTICS_ANE";
	/**
	 * DEBUGGING starts false; like the others it is not final.
	 */
	public static boolean DEBUGGING = false;
	// END : SETTINGS OF THE EXTENSION
}
