/*
 * Handler registered with the OneSignal SDK that forwards each open result, converted to a JSON
 * string, as the NOTIFICATION_OPENED event.
 */
package com.zalvolio.onesignal;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

public class OpenedHandler implements OneSignal.NotificationOpenedHandler {
    public OpenedHandler() {

    }

    @Override
    public void notificationOpened(OSNotificationOpenResult openResult) {
        MyExtension.toDispatch(ExConsts.NOTIFICATION_OPENED, openResult.toJSONObject().toString());
    }
}
