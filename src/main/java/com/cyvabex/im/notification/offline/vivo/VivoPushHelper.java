/*
 * Switches vivo push on and off for this device. Turning it on first initializes the client, then
 * asks it to enable push. The state comes back asynchronously in a listener, and only then is the
 * registration id read and handed to OfflinePushHandler. Turning push off only logs the returned
 * state.
 */
package com.cyvabex.im.notification.offline.vivo;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.notification.offline.OfflinePushHandler;

/**
 * vivo 离线推送. The token also arrives later through VivoPushMessageReceiver.onReceiveRegId.
 */
public class VivoPushHelper {

    public static void registerPush(final Context context) {
        // Initialization runs before turnOnPush on the same client instance.
        PushClient.getInstance(context).initialize();
        PushClient.getInstance(context).turnOnPush(new IPushActionListener() {
            @Override
            public void onStateChanged(int state) {
                FriendiumLog.warn("VivoPushHelper , turnOnPush  state = " + state);
                // Only state 0 leads to reading the id; any other state is logged and no token is
                // passed on from this callback.
                if (state == 0) {
                    String token = PushClient.getInstance(context).getRegId();
                    // An empty registration id is not passed on.
                    if (!TextUtils.isEmpty(token)) {
                        OfflinePushHandler.updateChinaToken(token);
                    }
                }
            }
        });
    }

    public static void unregisterPush(Context context) {
        // No token is cleared here; the result is only written to the log.
        PushClient.getInstance(context).turnOffPush(new IPushActionListener() {
            @Override
            public void onStateChanged(int state) {
                FriendiumLog.warn("VivoPushHelper , turnOffPush  state = " + state);
            }
        });
    }
}
