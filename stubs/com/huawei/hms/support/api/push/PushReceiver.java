// Stand-in for Huawei HMS push 2.x (com.huawei.hms.support.api.push), not served by any registry:
// the receiver whose callbacks the push service calls. There is no HMS on this host, so no
// broadcast of it arrives; the callbacks are there for the app's receivers to override.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class PushReceiver extends BroadcastReceiver {

    /** What happened to a notification of the push service. */
    public enum Event {
        NOTIFICATION_OPENED,
        NOTIFICATION_CLICK_BTN
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    /** A push token was issued. */
    public void onToken(Context context, String token, Bundle extras) {
    }

    /** A pass-through message; true when it was handled. */
    public boolean onPushMsg(Context context, byte[] msg, Bundle extras) {
        return false;
    }

    public void onPushMsg(Context context, byte[] msg, String extras) {
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }
}
