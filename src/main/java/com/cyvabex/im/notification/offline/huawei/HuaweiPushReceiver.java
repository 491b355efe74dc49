/*
 * Receives Huawei push callbacks and acts on two of them. A non-empty token is handed to
 * OfflinePushHandler.updateChinaToken. An opened notification is removed by its id before the
 * event is logged. Message callbacks are only logged and then passed to PushReceiver.
 */
package com.cyvabex.im.notification.offline.huawei;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.hms.support.api.push.PushReceiver;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.notification.offline.OfflinePushHandler;

import java.util.Arrays;

public class HuaweiPushReceiver extends PushReceiver {

    @Override
    public void onToken(Context context, String token, Bundle extras) {
        super.onToken(context, token, extras);
        FriendiumLog.error("HuaweiPushReceiver , onToken = " + token +
                "   , extras = " + (extras == null ? "null" : extras.toString()));
        // TextUtils.isEmpty is true for both null and "", so neither value reaches
        // OfflinePushHandler.
        if (!TextUtils.isEmpty(token)) {
            OfflinePushHandler.updateChinaToken(token);
        }
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle extras) {
        FriendiumLog.error("HuaweiPushReceiver , onPushMsg  extras  = " +
                (extras == null ? "null" : extras.toString()));
        return super.onPushMsg(context, msg, extras);
    }


    @Override
    public void onPushMsg(Context context, byte[] msg, String extras) {
        FriendiumLog.error("HuaweiPushReceiver , onPushMsg  ,  msg = " + Arrays.toString(msg));
        super.onPushMsg(context, msg, extras);
    }


    @Override
    public void onEvent(Context context, PushReceiver.Event event, Bundle extras) {
        super.onEvent(context, event, extras);
        // Stays 0 unless an opened-notification event carries "pushNotifyId". Because 0 is also
        // the getInt default, a missing key and an explicit 0 both mean nothing is cancelled.
        int notifyId = 0;
        if (PushReceiver.Event.NOTIFICATION_OPENED.equals(event) && extras != null) {
            notifyId = extras.getInt("pushNotifyId", 0);
            if (0 != notifyId) {
                // Cancels the notification with that id through the system NotificationManager.
                // For extras holding pushNotifyId 5, cancel(5) runs and the closing log reports
                // notifyId = 5.
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notifyId);
            }
            String content = extras.getString("pushMsg");
            FriendiumLog.error("HuaweiPushReceiver , onEvent  , content = " + content);
        } else if (PushReceiver.Event.NOTIFICATION_CLICK_BTN.equals(event)) {
        }

        // Runs for every event type, so any event other than an opened notification with extras
        // logs notifyId = 0.
        FriendiumLog.error("HuaweiPushReceiver , onEvent  , notifyId = " + notifyId + "  , extras = " +
                (extras == null ? " null " : extras.toString()));
    }
}
