package com.cyvabex.im.notification.offline.meizu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.notification.offline.OfflinePushHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meizu push receiver
 */
public class MeizuPushMessageReceiver extends MzPushMessageReceiver {

    /**
     * Prefix for every log line this receiver writes; the trailing ", " separates it from the
     * message.
     */
    private static final String TAG          = "MeizuPushMessageReceiver , ";

    @Override
    public void onRegister(Context context, String token) {
        FriendiumLog.error(TAG + "onRegister  token = " + token);
        // A null or empty token is not forwarded from here.
        if (!TextUtils.isEmpty(token)) {
            OfflinePushHandler.updateChinaToken(token);
        }
    }

    @Override
    public void onNotificationClicked(Context context, MzPushMessage mzPushMessage) {
        // The base class handles the click before the custom content is parsed.
        super.onNotificationClicked(context, mzPushMessage);
        String content = mzPushMessage.getSelfDefineContentString();
        FriendiumLog.debug(TAG + "onNotificationClicked  content = " + content);
        Intent intent = null;
        try {
            intent = new Intent(Intent.ACTION_VIEW);
            // The content must be a JSON object with an integer "action". A missing or mistyped
            // key throws JSONException, which is caught below, and then no activity starts.
            JSONObject jsonObject = new JSONObject(content);
            int action = jsonObject.getInt("action");
            StringBuilder builder = new StringBuilder();
            builder.append("cyvabex://com.cyvabex.im/notification?action=").append(action);
            if (action == 2) {
                String cmd = jsonObject.getString("cmd");
                String payload = jsonObject.getString("payload");
                builder.append("&").append("cmd").append("=").append(cmd)
                        .append("&").append("payload")
                        .append("=").append(payload);
            } else if (action == 1) {
                int buddyType = jsonObject.getInt("extra_buddy_type");
                long target = jsonObject.getLong("extra_target");
                builder.append("&").append("extra_buddy_type").append("=").append(buddyType)
                        .append("&").append("extra_target").append("=").append(target);
                // If ChatManager reports this buddy type and target as a pending pair, the click
                // handling ends here and no activity is launched.
                if(ChatManager.getInstance().isPendingPair(buddyType, target)) {
                    return;
                }
            } else if (action == 3) {
                int extraType = jsonObject.getInt("extra_type");
                String extraData = jsonObject.getString("extra_data");
                builder.append("&").append("extra_type").append("=").append(extraType)
                        .append("&").append("extra_data").append("=").append(extraData);
            }
            FriendiumLog.verbose(TAG + "uri:" + builder.toString());
            intent.setData(Uri.parse(builder.toString()));
            // startActivity from a receiver's non-Activity Context requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
            FriendiumLog.error(TAG + "onNotificationClicked  JSONException = " + e.getMessage());
        }
    }

    @Override
    public void onNotificationArrived(Context context, MzPushMessage mzPushMessage) {
        super.onNotificationArrived(context, mzPushMessage);
        // Arrival is only logged; the content is not parsed here.
        FriendiumLog.error(TAG + "onNotificationArrived  content = " + mzPushMessage.getSelfDefineContentString());
    }

    @Override
    public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {
    }

    @Override
    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
    }

    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {
    }

    @Override
    public void onUnRegister(Context context, boolean b) {
    }

    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {

    }

    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {

    }


}
