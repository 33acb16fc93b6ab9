/*
 * Empty Activity whose onCreate only calls the platform's own onCreate.
 */
package brasaVio;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
