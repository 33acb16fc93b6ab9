/*
 * OneSignal receive handler that forwards each arriving notification, converted to a JSON string,
 * as the NOTIFICATION_RECEIVED event.
 */
package com.zalvolio.onesignal;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

public class ReceivedHandler implements OneSignal.NotificationReceivedHandler {
    public ReceivedHandler() {

    }

    @Override
    public void notificationReceived(OSNotification notification) {
        MyExtension.toDispatch(ExConsts.NOTIFICATION_RECEIVED, notification.toJSONObject().toString());
    }
}
