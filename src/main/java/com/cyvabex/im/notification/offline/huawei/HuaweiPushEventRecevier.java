/*
 * Logs each Huawei push callback it overrides and otherwise leaves the work to PushReceiver's own
 * handling. For events the base handler runs before the log, and for messages it runs after the
 * log.
 */
package com.cyvabex.im.notification.offline.huawei;

import android.content.Context;
import android.os.Bundle;

import com.huawei.hms.support.api.push.PushReceiver;
import com.cyvabex.im.library.log.FriendiumLog;

import java.util.Arrays;

public class HuaweiPushEventRecevier extends PushReceiver {


    @Override
    public void onEvent(Context context, PushReceiver.Event event, Bundle extras) {
        super.onEvent(context, event, extras);
        FriendiumLog.error("HuaweiPushReceiver , onEvent  ,  extras = " + (extras == null ? " null " : extras.toString()));
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle extras) {
        FriendiumLog.error("HuaweiPushReceiver , onPushMsg  Event,  extras = " + (extras == null ? " null " : extras.toString()));
        return super.onPushMsg(context, msg, extras);
    }


    @Override
    public void onPushMsg(Context context, byte[] msg, String extras) {
        // Arrays.toString prints the payload as a bracketed list of signed byte values, so text
        // content appears as numbers rather than characters.
        FriendiumLog.error("HuaweiPushReceiver , onPushMsg  Event,  msg = " + Arrays.toString(msg));
        super.onPushMsg(context, msg, extras);
    }
}
