/*
 * Handles Xiaomi push callbacks. Only the registration result does real work: on a successful
 * "register" command, it takes the first command argument as the registration id and passes it to
 * OfflinePushHandler.updateChinaToken. Clicks and arrivals are logged after the base class handles
 * them. Pass-through messages and other command results are only passed to the base class.
 */
package com.cyvabex.im.notification.offline.xiaomi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.notification.offline.OfflinePushHandler;

import java.util.List;

/**
 * 小米 消息接收器
 */
public class MiPushMessageReceiver extends PushMessageReceiver {

    private static final String TAG          = "MiPushMessageReceiver , ";
    /**
     * Last registration id seen by this receiver instance; written only when a register result
     * succeeds.
     */
    private              String mRegId;


    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
        super.onReceivePassThroughMessage(context, miPushMessage);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        super.onNotificationMessageClicked(context, miPushMessage);
        FriendiumLog.error(TAG + "onNotificationMessageClicked  miPushMessage = " + miPushMessage.getContent());
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
        super.onNotificationMessageArrived(context, miPushMessage);
        FriendiumLog.error(TAG + "onNotificationMessageArrived  miPushMessage = " + miPushMessage.getContent());
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        super.onCommandResult(context, miPushCommandMessage);
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        super.onReceiveRegisterResult(context, miPushCommandMessage);
        String command = miPushCommandMessage.getCommand();
        List<String> arguments = miPushCommandMessage.getCommandArguments();
        // The size checks yield null instead of throwing when arguments are absent. With no
        // arguments, a successful register stores and forwards null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            // Result code 0 is the success case. Other codes leave mRegId unchanged and forward
            // nothing.
            if (miPushCommandMessage.getResultCode() == 0L) {
                mRegId = cmdArg1;
                FriendiumLog.warn(TAG + "onReceiveRegisterResult mRegId = " + mRegId);
                // Unlike the other vendor receivers, no emptiness check is made before forwarding.
                OfflinePushHandler.updateChinaToken(mRegId);
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("cyvabex://com.cyvabex.im/notification?extra_buddy_type=0&extra_target=1000015"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String intentStr = intent.toUri(Intent.URI_INTENT_SCHEME);
        FriendiumLog.debug(TAG + "intentStr = " + intentStr);
    }

}
