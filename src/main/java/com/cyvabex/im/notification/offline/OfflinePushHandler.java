/*
 * Turns offline push payloads into chat, group, call and notification actions, and registers,
 * refreshes and clears the device's push tokens. dispatchPushMap reads three keys from a push data
 * map and routes the Base64 payload by its numeric type to one handler. Each handler
 * Base64-decodes the payload, parses a protobuf message and passes it to ChatManager, VoipUtils or
 * NotificationHelper, or builds its own notification. The setup methods always start FCM and pick
 * at most one vendor push SDK from the AppUtils device checks. New tokens go to MiAccountManager,
 * followed by a SessionManager first-init heartbeat.
 */
package com.cyvabex.im.notification.offline;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.account.manager.MiAccountManager;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.base.Global;
import com.mi.milink.sdk.base.os.info.DeviceDash;
import com.mi.milink.sdk.data.ClientAppInfo;
import com.mi.milink.sdk.session.persistent.SessionManager;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.AsyncExecutor;
import android.util.Base64;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.StringUtils;
import com.cyvabex.im.cache.group.GroupCacheManager;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.ui.MainActivity;
import com.cyvabex.im.notification.NotificationHelper;
import com.cyvabex.im.notification.offline.huawei.HuaweiPushUtils;
import com.cyvabex.im.notification.offline.meizu.MeizuPushUtils;
import com.cyvabex.im.notification.offline.oppo.OppoPushUtils;
import com.cyvabex.im.notification.offline.vivo.VivoPushHelper;
import com.cyvabex.im.notification.offline.xiaomi.MiPushUtils;
import com.cyvabex.im.proto.AnonymousBottle;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.cyvabex.im.proto.MiliaoGroupMessage;
import com.cyvabex.im.proto.MiliaoMessageCommon;
import com.cyvabex.im.voip.VoipUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class OfflinePushHandler {
    /**
     * 分发推送数据
     *
     * @param message 推送的总数据
     */
    public static void dispatchPushMap(Map<String, String> message) {
        if (message == null) {
            return;
        }
        if (message.isEmpty()) {
            return;
        }
        int type = 0;
        String pushData = "";
        String cmd = "";
        try {
            // Keys are read in the map's own iteration order; other keys are ignored, and a
            // missing "pushData" or "cmd" leaves an empty string.
            for (String key : message.keySet()) {
                String value = message.get(key);
                if (TextUtils.equals(key, "fcmType")) {
                    // A non-numeric fcmType throws here and ends the loop, so keys not yet visited
                    // stay at their defaults; if type never parsed it stays 0 and the switch below
                    // matches no case.
                    type = Integer.valueOf(value);
                } else if (TextUtils.equals(key, "pushData")) {
                    pushData = value;
                } else if (TextUtils.equals(key, "cmd")) {
                    cmd = value;
                }
            }
        } catch (Exception e) {
            FriendiumLog.error("showNotification  Exception:" + e.getMessage());
        }
        // The Runnable captures final copies because an anonymous class can only read effectively
        // final locals.
        final int finalType = type;
        final String finalPushData = pushData;
        final String finalCmd = cmd;
        // Example: {"fcmType":"2","pushData":"<base64>"} gives type 2 and runs handleGroupData
        // with that payload inside the submitted task.
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {
                switch (finalType) {
                    case 1:
                        handleChatData(finalPushData);
                        break;
                    case 2:
                        handleGroupData(finalPushData);
                        break;
                    case 3:
                        handleVoipData(finalCmd, finalPushData);
                        break;
                    case 4:
                        handleLongChat(finalPushData);
                        break;
                    case 5:
                        handleLongGroup(finalPushData);
                        break;
                    case 6:
                        showCommonNotification(finalPushData);
                        break;
                    case 7:
                        handleGroupDiscover(finalPushData);
                        break;
                    case 8:
                        handleLiveNotify(finalPushData);
                        break;
                }
            }
        });
    }

    /**
     * 处理单聊数据
     */
    public static void handleChatData(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            // Base64.DEFAULT tolerates line breaks; malformed input throws
            // IllegalArgumentException, and a bad protobuf throws InvalidProtocolBufferException;
            // both are caught below and only logged.
            byte[] decode = Base64.decode(data, Base64.DEFAULT);
            MiliaoChatMessage.ChatMessagePush message = MiliaoChatMessage.ChatMessagePush.parseFrom(decode);
            if (message != null) {
                // 处理接收到的单聊数据
                ChatManager.getInstance().handleChatPush(message);
            }
        } catch (Exception e) {
            FriendiumLog.warn("handleChatData  Exception:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 处理群聊数据
     */
    public static void handleGroupData(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            byte[] decode = Base64.decode(data, Base64.DEFAULT);
            MiliaoGroupMessage.GroupMessagePush groupPush = MiliaoGroupMessage.GroupMessagePush.parseFrom(decode);
            if (groupPush != null) {
                // 处理接收到的群聊数据
                ChatManager.getInstance().handleGroupPush(groupPush);
            }
        } catch (Exception e) {
            FriendiumLog.warn("handleGroupData  Exception:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 处理音视频数据
     */
    public static void handleVoipData(String cmd, String data) {
        // Logged before the empty check, so an empty payload is still recorded.
        FriendiumLog.verbose("FirebaseUtils"+"cmd:"+cmd+" [handleVoipData] data:" + data);
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            byte[] decode = Base64.decode(data, Base64.DEFAULT);
            PacketData packetData = new PacketData();
            // The command comes from the push map's "cmd" key and may be an empty string if that
            // key was absent.
            packetData.setCommand(cmd);
            packetData.setData(decode);
            VoipUtils.dispatchOfflinePush(packetData);
        } catch (Exception e) {
            FriendiumLog.error("handleVoipData Exception:" + e.getMessage());
        }
    }

    /**
     * 长连接接收下线时单聊
     */
    public static void handleLongChat(String data) {
        FriendiumLog.warn("FirebaseUtils , handleLongChat  data = " + data);
        if (TextUtils.isEmpty(data)) {
            return;
        }

        try {
            byte[] decode = Base64.decode(data, Base64.DEFAULT);
            MiliaoChatMessage.ChatMessagePush message = MiliaoChatMessage.ChatMessagePush.parseFrom(decode);
            if (message != null) {
                // 处理接收到的单聊数据
                ChatManager.getInstance().handleChatPushMessage(message, false);
            }
        } catch (Exception e) {
            FriendiumLog.error("FirebaseUtils , handleLongChat  Exception:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 长连接接收下线时群聊
     */
    public static void handleLongGroup(String data) {
        FriendiumLog.warn("FirebaseUtils , handleLongGroup  data = " + data);
        if (TextUtils.isEmpty(data)) {
            return;
        }

        try {
            byte[] decode = Base64.decode(data, Base64.DEFAULT);
            MiliaoGroupMessage.GroupMessagePush groupPush = MiliaoGroupMessage.GroupMessagePush.parseFrom(decode);
            if (groupPush != null) {
                // 处理接收到的群聊数据
                ChatManager.getInstance().handleGroupPush(groupPush, false);
            }
        } catch (Exception e) {
            FriendiumLog.warn("FirebaseUtils , handleLongGroup  Exception:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 显示通知
     */
    public static void showCommonNotification(String data) {
        FriendiumLog.warn("FirebaseUtils , handleOpen  data = " + data);
        if (TextUtils.isEmpty(data)) {
            return;
        }

        try {
            byte[] decode = Base64.decode(data, Base64.DEFAULT);
            AnonymousBottle.CommonPush message = AnonymousBottle.CommonPush.parseFrom(decode);
            if (message != null) {

                // Skipped entirely when both title and content are empty; one of them is enough to
                // show a notification.
                if (!TextUtils.isEmpty(message.getTitle()) || !TextUtils.isEmpty(message.getContent())) {
                    // Channel "10005" must match the channel id created below on Android O and
                    // later.
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(AppEnv.getAppContext(), "10005");
                    mBuilder.setContentTitle(message.getTitle())
                            .setContentText(message.getContent())
                            .setWhen(System.currentTimeMillis());

                    // Lollipop (API 21) and newer take the drawable icon, older releases the PNG
                    // version.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mBuilder.setSmallIcon(R.drawable.notification_logo);//设置通知小图标
                    } else {
                        mBuilder.setSmallIcon(R.drawable.notification_logo_png);
                    }

                    mBuilder.setColor(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_blue));
                    mBuilder.setAutoCancel(true);
                    mBuilder.setTicker(message.getTitle());

                    // 使用通用 deeplink
                    int extraType = message.getExtraType();
                    // Example: extraType 2 and url "x" yield
                    // ...notification?action=3&extra_type=2&extra_data={"url":"x"}; the url is
                    // inserted as it is.
                    String extraData = "{\"url\":\"" + message.getUrl() + "\"}";
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("cyvabex://com.cyvabex.im/notification?action=3&extra_type=" + extraType + "&extra_data=" + extraData));
                    // NEW_TASK is needed because the activity is started from the application
                    // context, outside any activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Request code 10 with FLAG_UPDATE_CURRENT means a matching pending intent
                    // already held by the system has its extras replaced, not duplicated.
                    mBuilder.setContentIntent(PendingIntent.getActivity(AppEnv.getAppContext(), 10, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT));

                    NotificationManager manager = (NotificationManager) AppEnv.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

                    if (manager != null) {
                        // From Android O a notification needs an existing channel, so the group
                        // and channel are (re)created before each notify; creating an existing id
                        // again leaves most user-changed settings as they are.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // The channel group id is the account uuid as a string, with the
                            // encoded account name as its label.
                            String chatGroupId = "" + AccountManager3.getInstance().getUuid();
                            String groupName = AccountManager3.getInstance().getEncodedName();
                            // 群组渠道
                            NotificationChannelGroup chatGroup = new NotificationChannelGroup(chatGroupId, groupName);
                            manager.createNotificationChannelGroup(chatGroup);

                            String channelId = "10005";
                            String channelName = AppEnv.getAppContext().getString(R.string.friendium_message_notifications);
                            int importance = NotificationManager.IMPORTANCE_HIGH;
                            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
                            channel.enableLights(true);
                            channel.setLightColor(Color.GREEN);
                            AudioAttributes.Builder audioAttrBuilder = new AudioAttributes.Builder();
                            audioAttrBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
                            audioAttrBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION);
                            channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttrBuilder.build());//设置通知声音
                            channel.enableVibration(true);
                            // Pattern: wait 0 ms, vibrate 150 ms, pause 200 ms, vibrate 150 ms.
                            channel.setVibrationPattern(new long[]{0, 150, 200, 150});
                            channel.setGroup(chatGroupId);
                            manager.createNotificationChannel(channel);
                        }
                        // Only two notification ids are used: extra type 11223344 posts under its
                        // own id, all others share 11223345, so a later push of the same kind
                        // replaces the earlier one.
                        if (message.getExtraType() == 11223344) {
                            manager.notify(11223344, mBuilder.build());
                        } else {
                            manager.notify(11223345, mBuilder.build());
                        }
                    }
                }
            }
        } catch (Exception e) {
            FriendiumLog.warn("FirebaseUtils , handleOpen  Exception:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 处理群聊广场数据
     */
    public static void handleGroupDiscover(String data) {
        FriendiumLog.warn("FirebaseUtils , handleGroupDiscover  data = " + data);
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            byte[] decode = Base64.decode(data, Base64.DEFAULT);
            MiliaoMessageCommon.MsgFlowNotify notify = MiliaoMessageCommon.MsgFlowNotify.parseFrom(decode);
            if (notify != null) {
                Intent intent = new Intent(AppEnv.getAppContext(), MainActivity.class);
                intent.putExtra("intent_page_index", 1);
                intent.putExtra("discover_id", notify.getMsgId());
                NotificationHelper.showFlowNotify(notify, intent);
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理直播间通知
     */
    public static void handleLiveNotify(String data) {
        FriendiumLog.warn("FirebaseUtils , handleLiveNotify  data = " + data);
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            byte[] decode = Base64.decode(data, Base64.DEFAULT);
            MiliaoMessageCommon.LiveNotify notify = MiliaoMessageCommon.LiveNotify.parseFrom(decode);
            if (notify != null) {
                GroupInfo cachedGroupInfo = GroupCacheManager.INSTANCE.getCachedGroupInfo(notify.getGroupId());
                // When the group is not cached, a minimal GroupInfo with type 2 is stored first,
                // so the chat screen opened from the notification finds the group in
                // GroupCacheManager.
                if(cachedGroupInfo == null) {
                    cachedGroupInfo = new GroupInfo();
                    cachedGroupInfo.setGroupId(notify.getGroupId());
                    // The group avatar string is stored as the introduction; both avatar and name
                    // are turned into empty strings when null.
                    cachedGroupInfo.setIntroduction(StringUtils.emptyIfNull(notify.getGroupAvatar()));
                    cachedGroupInfo.setGroupName(StringUtils.emptyIfNull(notify.getGroupName()));
                    cachedGroupInfo.setGroupType(2);
                    GroupCacheManager.INSTANCE.putGroupInfo(cachedGroupInfo);
                }
                Intent intent = new Intent(AppEnv.getAppContext(), MessageChatActivity.class);
                // Buddy type 1 with the group id as target; "live_square" true marks the chat as
                // opened from the live notification.
                intent.putExtra("extra_buddy_type", 1);
                intent.putExtra("extra_target", notify.getGroupId());
                intent.putExtra("extra_is_offline", false);
                intent.putExtra("live_square", true);
                intent.putExtra("extra_is_search", false);
                // The group id is recorded in ChatManager.groupIds before the notification is
                // shown.
                ChatManager.getInstance().groupIds.add(notify.getGroupId());
                NotificationHelper.showSimple(notify.getTitle(), notify.getContent(), intent);
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts Firebase and fetches the instance-ID token asynchronously; the token is registered
     * from the completion listener, not on return.
     */
    public static void initFcm() {
        FirebaseApp app = FirebaseApp.initializeApp(AppEnv.getAppContext());
        // FirebaseApp.initializeApp returns null when no default Firebase options can be loaded,
        // and then nothing else runs.
        if (app != null) {
            // Auto-init keeps FCM refreshing its token automatically on later launches.
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            // A failed task only logs; the token is not retried here.
                            if (!task.isSuccessful()) {
                                FriendiumLog.error("onTokenRefresh  initFCM error");
                                return;
                            }
                            try {
                                // Get new Instance ID token
                                InstanceIdResult result = task.getResult();
                                if (result != null) {
                                    String token = result.getToken();

                                    FriendiumLog.warn("onTokenRefresh  initFCM success");
                                    registerDeviceToken(token);
                                }
                            } catch (Exception e) {
                                FriendiumLog.error("onTokenRefresh  initFCM Exception:" + e.getMessage());
                            }

                        }
                    });
        }
    }

    /**
     * Empty or null tokens are ignored, so the stored token is never cleared through this path.
     */
    public static void registerDeviceToken(String newToken) {
        if (TextUtils.isEmpty(newToken)) {
            return;
        }
        // The token is stored before the heartbeat so that the heartbeat can carry it.
        MiAccountManager.getInstance().setDeviceToken(newToken);
        SessionManager.getInstance().sendFirstInitHeartbeat();
    }

    /**
     * Returns true unconditionally, with no check of settings or tokens.
     */
    public static boolean isPushEnabled() {
        return true;
    }

    /**
     * deleteInstanceId blocks on network I/O, which is why it is run as a submitted task; an
     * IOException there is only printed.
     */
    public static void clearFcmInstanceId() {
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * FCM is always initialised; after that, at most one of the Xiaomi, Oppo, Vivo and Meizu SDKs
     * is started, checked in that order. Huawei is handled separately by initHuaweiPush.
     */
    public static void initOfflinePush(Application application) {
        OfflinePushHandler.initFcm();
        if (AppUtils.isXiaomi()) {
            MiPushUtils.initPush(application);
        } else if (AppUtils.isOppo()) {
            OppoPushUtils.registerPush(application);
        } else if (AppUtils.isVivo()) {
            VivoPushHelper.registerPush(application);
        } else if (AppUtils.isMeizu()) {
            MeizuPushUtils.registerPush(application);
        }
    }

    public static void initHuaweiPush(Application application) {
        if (AppUtils.isHuawei()) {
            HuaweiPushUtils.register(application);
        }
    }

    /**
     * The FCM instance ID is deleted in a submitted task, while the vendor unregister and the
     * preference wipe run on the calling thread.
     */
    public static void clearPushTokens(Context context) {
        clearFcmInstanceId();
        if (AppUtils.isXiaomi()) {
            MiPushUtils.unregisterPush(context);
        } else if (AppUtils.isHuawei()) {
            // On Huawei devices this branch calls bindToken rather than an unregister method.
            HuaweiPushUtils.bindToken();
        } else if (AppUtils.isOppo()) {
            OppoPushUtils.unregisterPush(context);
        } else if (AppUtils.isVivo()) {
            VivoPushHelper.unregisterPush(context);
        } else if (AppUtils.isMeizu()) {
            MeizuPushUtils.unregisterPush();
        }
        // commit writes the cleared "google_push_token_pre" file synchronously, so it is empty
        // when this method returns.
        SharedPreferences token = AppEnv.getAppContext().getSharedPreferences("google_push_token_pre", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = token.edit();
        edit.clear();
        edit.commit();
    }

    /**
     * Returns an empty string; the value saved by updateChinaToken under "key_china_token" is not
     * read here.
     */
    public static String getChinaToken() {
        return "";
    }

    /**
     * 国内push token更新
     */
    public static void updateChinaToken(String token) {
        Log.d("ChinaTokenTest", "updateChinaToken");
        PreferenceUtils.setMainString("key_china_token", token);
        ClientAppInfo clientAppInfo = Global.getClientAppInfo();
        if (clientAppInfo != null) {
            clientAppInfo.setPush(token);
        }
        MiAccountManager.getInstance().setChinaToken(token);
        DeviceDash.getInstance().updateDeviceInfo();
        SessionManager.getInstance().sendFirstInitHeartbeat();
    }

    /**
     * Xiaomi and Meizu clear notifications through their own SDKs; every other device falls back
     * to NotificationHelper.dismissAllViewOnly.
     */
    public static void stopPush(Context context) {
        if (AppUtils.isXiaomi()) {
            MiPushUtils.clearNotification(context);
        } else if (AppUtils.isMeizu()) {
            MeizuPushUtils.clearNotification(context);
        } else {
            NotificationHelper.dismissAllViewOnly();
        }
    }

    /**
     * Same as stopPush but without the fallback, so devices other than Xiaomi and Meizu are left
     * unchanged.
     */
    public static void stopVendorPush(Context context) {
        if (AppUtils.isXiaomi()) {
            MiPushUtils.clearNotification(context);
        } else if (AppUtils.isMeizu()) {
            MeizuPushUtils.clearNotification(context);
        }
    }
}
