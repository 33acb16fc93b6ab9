/*
 * Shared constants for the package: two string names and three integer codes, all held as static
 * fields.
 */
package dordaZa;

public class ExConsts {
    public static String ANE_NAME = "com.zalvolio.air.extensions.firebase.remoteConfig";

    public static String FETCH_RESULT = "onFetchResult";

    /**
     * The three codes 0, 1 and 2 are distinct, so code can switch on them.
     */
    public static final int AS_BOOLEAN = 0;
    public static final int AS_NUMBER = 1;
    public static final int AS_STRING = 2;
}
