/*
 * Changes a chat's do-not-disturb setting on the server and, on success, mirrors it into local
 * state. updateMuteSetting submits one task to AsyncExecutor. For type 0 the task builds a
 * user-setting request, and for any other type a group-setting request; it then sends it with
 * sendSync. If the response has a zero MNS code, the task updates contact flags, the cached
 * conversation, the unread counters and ChatStore. Unless fromServer is true, it also posts a
 * MessageCountEvent. In every case the stored ProgressListener, if any, then receives the result
 * through AppEnv's handler.
 */
package com.cyvabex.im.chat.history;

import com.mi.milink.sdk.aidl.PacketData;
import com.cyvabex.im.base.DisposableHolder;
import com.cyvabex.im.chat.bean.BuddyPair;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.listener.ProgressCallbacks;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.contact.ContactManager2;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.milink.MiLinkClientAdapter;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.proto.GroupC2S;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.cyvabex.im.proto.MiliaoMessageCommon;

import org.greenrobot.eventbus.EventBus;

public class MuteSettingHelper extends DisposableHolder {
    private ProgressCallbacks.ProgressListener listener;

    public MuteSettingHelper(ProgressCallbacks.ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Only muteStatus 1 turns do-not-disturb on; every other value takes the unmute path below.
     * For type 0, target is sent as the peer of a user setting; for any other type it is sent as a
     * group id.
     */
    public void updateMuteSetting(final boolean fromServer, final int type, final long target, final int muteStatus) {
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {

                boolean success = true;

                PacketData data = new PacketData();

                if (type == 0) {
                    MiliaoMessageCommon.ChatUserSetting.Builder settingBuilder = MiliaoMessageCommon.ChatUserSetting.newBuilder();
                    settingBuilder.setNotDisturb(muteStatus == 1);

                    MiliaoChatMessage.SetChatUserSettingRequest.Builder requestBuilder = MiliaoChatMessage.SetChatUserSettingRequest.newBuilder();
                    requestBuilder.setPeer(target);
                    requestBuilder.setUid(AccountManager3.getInstance().getUuid());
                    requestBuilder.setSetting(settingBuilder);

                    data.setCommand("miliao.chat.setUserSetting");
                    data.setData(requestBuilder.build().toByteArray());

                } else {
                    GroupC2S.UpdateGroupSettingReq.Builder request = GroupC2S.UpdateGroupSettingReq.newBuilder();
                    request.setNotDisturb(muteStatus == 1);
                    request.setUserId(AccountManager3.getInstance().getUuid());
                    request.setGroupId(target);

                    data.setCommand("mixchat.groupmanage.updateGroupSetting");
                    data.setData(request.build().toByteArray());
                }

                PacketData response = MiLinkClientAdapter.getInstance().sendSync(data);
                // A null response or any non-zero MNS code counts as failure, and then no local
                // state is changed.
                if (response != null && response.getMnsCode() == 0) {

                    // Contact flags apply only to type 0; group chats skip this step.
                    if (type == 0) {
                        if (muteStatus == 1) {
                            ContactManager2.enableUserFlag(target);
                        } else {
                            ContactManager2.disableUserFlag(target);
                        }
                    }

                    // 更新本地缓存
                    BuddyPair key = new BuddyPair(type, target);
                    ChatConversation conversation = ChatManager.getInstance().conversations.get(key);
                    // The conversation may not be cached. The counters and the store below are
                    // updated anyway.
                    if (conversation != null) {
                        conversation.setNotifyMode(muteStatus);
                    }
                    // 统计数变更
                    if (muteStatus == 1) {
                        // Worked example: with 5 unread, muting sets unreadCounts to 0 and saves 5
                        // in lastUnreadCounts. Unmuting later puts 5 back and resets the saved
                        // count to 0. A missing entry is taken as 0.
                        Integer count = ChatManager.getInstance().unreadCounts.get(key);
                        if (count == null) {
                            count = 0;
                        }
                        ChatManager.getInstance().unreadCounts.put(key, 0);
                        ChatManager.getInstance().lastUnreadCounts.put(key, count);
                    } else {
                        Integer count = ChatManager.getInstance().lastUnreadCounts.get(key);
                        if (count == null) {
                            count = 0;
                        }
                        ChatManager.getInstance().unreadCounts.put(key, count);
                        ChatManager.getInstance().lastUnreadCounts.put(key, 0);
                    }

                    // The new mode is written to ChatStore as well as to the in-memory
                    // conversation.
                    ChatStore.getInstance().setConversationState(type, target, muteStatus);

                    // 发送事件
                    if (!fromServer) {
                        // Only changes with fromServer false post the event; a server-reported
                        // change updates state without it.
                        EventBus.getDefault().post(new EventParams.MessageCountEvent(type, target, muteStatus));
                    }
                } else {
                    success = false;
                    FriendiumLog.info("handleMute Failed =  , target = " + target + " , muteStatus = " + muteStatus);
                }

                // The value is copied into a local that is never reassigned, because the anonymous
                // Runnable can capture only effectively final variables.
                boolean finalSuccess = success;
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // listener is read when the posted task runs, so a listener set to null in
                        // the meantime gets no call. Both success and failure reach it.
                        if (listener != null) {
                            listener.onProgressChanged(finalSuccess, type, target, muteStatus);
                        }
                    }
                });
            }
        });
    }
}
