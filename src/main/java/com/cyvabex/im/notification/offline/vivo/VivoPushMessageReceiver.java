package com.cyvabex.im.notification.offline.vivo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.notification.offline.OfflinePushHandler;

public class VivoPushMessageReceiver extends OpenClientPushMessageReceiver {

    private static final String TAG          = "VivoPushMessageReceiver , ";

    @Override
    public void onReceiveRegId(Context context, String regId) {
        FriendiumLog.warn(TAG + "onReceiveRegId  token = " + regId);
        // A null or empty registration id is not forwarded.
        if(!TextUtils.isEmpty(regId)) {
            OfflinePushHandler.updateChinaToken(regId);
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage msg) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // A missing or non-numeric "action" param makes Integer.valueOf throw; the catch below
            // swallows it, so no activity starts.
            int action = Integer.valueOf(msg.getParams().get("action"));
            StringBuilder builder = new StringBuilder();
            builder.append("cyvabex://com.cyvabex.im/notification?action=").append(action);
            if (action == 2) {
                String cmd = msg.getParams().get("cmd");
                String payload = msg.getParams().get("payload");
                builder.append("&").append("cmd").append("=").append(cmd)
                        .append("&").append("payload")
                        .append("=").append(payload);
            } else if (action == 1) {
                // Unlike the Meizu receiver, no pending-pair check is made, so action 1 launches
                // the activity whenever parsing succeeds.
                int buddyType = Integer.valueOf(msg.getParams().get("extra_buddy_type"));
                long target = Long.valueOf(msg.getParams().get("extra_target"));
                builder.append("&").append("extra_buddy_type").append("=").append(buddyType)
                        .append("&").append("extra_target").append("=").append(target);
            } else if (action == 3) {
                int extraType = Integer.valueOf(msg.getParams().get("extra_type"));
                String extraData = msg.getParams().get("extra_data");
                builder.append("&").append("extra_type").append("=").append(extraType)
                        .append("&").append("extra_data").append("=").append(extraData);
            }
            FriendiumLog.verbose(TAG + "uri:" + builder.toString());
            intent.setData(Uri.parse(builder.toString()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }catch (Exception e) {
            FriendiumLog.verbose(TAG + "[onNotificationMessageClicked] error," + e.getMessage());
        }
    }
}
