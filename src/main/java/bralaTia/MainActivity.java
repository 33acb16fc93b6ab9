/*
 * Bare Activity that adds no behavior beyond the superclass onCreate call.
 */
package bralaTia;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
