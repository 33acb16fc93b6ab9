// Stand-in for the Adobe AIR runtime (the host, not to be had here): a listener for the results
// of activities started from the AIR application's activity.
package com.adobe.air;

import android.content.Intent;

public interface ActivityResultCallback {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
