// Stand-in for the vivo push SDK (com.vivo.push), not served by any registry: the receiver whose
// callbacks the push service calls. There is no vivo push service on this host, so no broadcast of
// it arrives; the callbacks are there for the app's receiver to override.
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void onReceiveRegId(Context context, String regId) {
    }

    public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {
    }
}
