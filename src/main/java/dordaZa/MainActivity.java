/*
 * An Activity whose onCreate only runs the default Activity setup and sets no view.
 */
package dordaZa;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
