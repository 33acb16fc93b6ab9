// Stand-in for the OneSignal 3 push service SDK (its own dependencies aren't served here).
package com.onesignal;

public interface OSSubscriptionObserver {
    void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges);
}
