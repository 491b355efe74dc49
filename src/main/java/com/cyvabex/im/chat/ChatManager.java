package com.cyvabex.im.chat;

import android.content.Intent;
import android.os.Build;

import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.chat.bean.BuddyPair;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.history.ChatMessageLoader;
import com.cyvabex.im.chat.services.SendBoxService;
import com.cyvabex.im.chat.util.ChatMessageParser;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.pay.WalletManager;
import com.cyvabex.im.live.LiveSignalManager;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.meet.bottle2.MeetChatManager;
import com.cyvabex.im.milink.MiLinkClientAdapter;
import com.cyvabex.im.milink.PacketDispatcher;
import com.cyvabex.im.notification.NotificationHelper;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.cyvabex.im.proto.MiliaoGroupMessage;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.NetworkStateUtil;
import com.cyvabex.im.voip.VoipSignalManager;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.client.SendPacketListener;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * Hub of 1:1 and group chat: holds the conversations and unread counts in memory, sends messages,
 * and takes every packet PacketDispatcher hands over, passing each push on to the handler of its
 * command.
 */
public class ChatManager implements PacketDispatcher.PacketListener {

    public static final String CMD_CHAT_PUSH = "miliao.chat.pushMsg";
    public static final String CMD_GROUP_PUSH = "miliao.group.pushMsg";
    public static final String CMD_NOTIFY = "miliao.notify.msg";
    public static final String CMD_LOG_SETTING = "miliao.chat.logSetting";
    public static final String CMD_READ_NOTIFY = "miliao.push.chatReadNotify";
    public static final String CMD_READ_MSG = "miliao.chat.readMsg";
    private static final String CMD_PAY_PUSH = "pay.signal.updatePush";

    private static volatile ChatManager instance;

    public final ConcurrentHashMap<BuddyPair, ChatConversation> conversations = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<BuddyPair, Integer> unreadCounts = new ConcurrentHashMap<>();
    /** Unread counts of muted conversations, which are kept out of unreadCounts. */
    public final ConcurrentHashMap<BuddyPair, Integer> lastUnreadCounts = new ConcurrentHashMap<>();
    public final Map<BuddyPair, Integer> unreadCountMap = unreadCounts;
    public final Map<BuddyPair, Integer> mutedUnreadCountMap = lastUnreadCounts;
    /** Conversations marked by hand (sort weight 1) until read. */
    public final Set<BuddyPair> pinnedPairs = ConcurrentHashMap.newKeySet();
    public final Set<Long> groupIds = ConcurrentHashMap.newKeySet();
    public final Set<Long> liveGroupIds = ConcurrentHashMap.newKeySet();
    public final Set<Long> syncIds = ConcurrentHashMap.newKeySet();
    public final Set<Long> ignoredIds = ConcurrentHashMap.newKeySet();
    public final Set<Long> cancelledIds = ConcurrentHashMap.newKeySet();
    public final Set<Long> blockedIds = ConcurrentHashMap.newKeySet();
    public final Set<Long> deletedLocalIds = ConcurrentHashMap.newKeySet();
    public final Set<Long> pendingReadIds = ConcurrentHashMap.newKeySet();
    /** Messages being sent, by chat id (cid). */
    public final ConcurrentHashMap<Long, ChatMessage> pendingSends = new ConcurrentHashMap<>();

    public volatile boolean initialized = false;
    /** The account whose conversations are loaded. */
    public long activePeer = 0;
    public long selfUin = 0;
    /** Group joined as a visitor, left again on exit. */
    public long pendingSeq = 0;

    private final ChatMessageParser parser = new ChatMessageParser();
    private WeakReference<ChatMessageLoader> chatWindow;
    private BuddyPair pendingPair;

    public static ChatManager getInstance() {
        if (instance == null) {
            synchronized (ChatManager.class) {
                if (instance == null) {
                    instance = new ChatManager();
                }
            }
        }
        return instance;
    }

    private ChatManager() {
    }

    //------------------------------------ open chat ------------------------------------------

    public void setChatWindow(ChatMessageLoader loader, int chatType, long chatId) {
        chatWindow = loader == null ? null : new WeakReference<>(loader);
        pendingPair = loader == null ? null : new BuddyPair(chatType, chatId);
    }

    public void removeChatWindow(ChatMessageLoader loader) {
        if (chatWindow != null && chatWindow.get() == loader) {
            chatWindow = null;
            pendingPair = null;
        }
    }

    public ChatMessageLoader getChatWindow() {
        return chatWindow != null ? chatWindow.get() : null;
    }

    public ChatMessageLoader getCurrentLoader() {
        return getChatWindow();
    }

    public BuddyPair getPendingPair() {
        return pendingPair;
    }

    /** Whether the chat of this pair is the open one. */
    public boolean isPendingPair(int chatType, long chatId) {
        BuddyPair pair = pendingPair;
        return pair != null && pair.getBuddyType() == chatType && pair.getUuid() == chatId;
    }

    public boolean isCurrentChat(int chatType, long chatId) {
        return isPendingPair(chatType, chatId) && getChatWindow() != null;
    }

    public boolean isChatOpen(int chatType, long chatId) {
        return isCurrentChat(chatType, chatId);
    }

    //------------------------------------ conversations --------------------------------------

    public void putConversation(ChatConversation conversation) {
        if (conversation != null) {
            conversations.put(new BuddyPair(conversation.getConversationType(), conversation.getTargetId()), conversation);
        }
    }

    public void putConversationByPair(BuddyPair pair, ChatConversation conversation) {
        if (pair != null && conversation != null) {
            conversations.put(pair, conversation);
        }
    }

    public void putConversations(Collection<ChatConversation> list) {
        if (list != null) {
            for (ChatConversation conversation : list) {
                putConversation(conversation.copy());
            }
        }
    }

    public void updateConversation(BuddyPair pair, ChatConversation conversation) {
        putConversationByPair(pair, conversation);
        EventBus.getDefault().post(new EventParams.ConversationOptionEvent(conversation, false, false));
    }

    public ChatConversation createGroupConversation(long groupId, GroupInfo groupInfo) {
        BuddyPair pair = new BuddyPair(1, groupId);
        ChatConversation conversation = conversations.get(pair);
        if (conversation == null) {
            conversation = ChatStore.getInstance().findConversation(1, groupId);
        }
        if (conversation == null) {
            conversation = new ChatConversation();
            conversation.setConversationType(1);
            conversation.setTargetId(groupId);
            conversation.setMsgTimestamp(System.currentTimeMillis());
            if (groupInfo != null) {
                conversation.setSourceName(groupInfo.getDisplayGroupName());
            }
            ChatStore.getInstance().saveConversation(conversation);
        }
        putConversationByPair(pair, conversation);
        EventBus.getDefault().post(new EventParams.ConversationOptionEvent(conversation, false, false));
        return conversation;
    }

    /**
     * Puts the message into its conversation as the last one. countUnread counts a received
     * message as unread unless its chat is open; reset marks a message that is being sent.
     */
    public synchronized void updateConversation(ChatMessage message, long targetId, boolean countUnread, boolean reset) {
        if (message == null || message.getStatus() == 2) {
            return;
        }
        int chatType = message.getConversationType();
        BuddyPair pair = new BuddyPair(chatType, targetId);
        ChatConversation conversation = conversations.get(pair);
        if (conversation == null) {
            conversation = ChatStore.getInstance().findConversation(chatType, targetId);
        }
        boolean isNew = conversation == null;
        if (isNew) {
            conversation = new ChatConversation();
            conversation.setConversationType(chatType);
            conversation.setTargetId(targetId);
        }
        ChatMessage last = conversation.getMessage();
        if (last != null && last.getSequence() != 0 && last.getSequence() > message.getSequence()
                && message.getSequence() != 0) {
            // An older message does not replace the preview.
            return;
        }
        boolean mine = message.getSenderId() == AccountManager3.getInstance().getUuid();
        conversation.setMessage(message);
        conversation.setMsgTimestamp(message.getTimestamp());
        // sendState holds the type of the last message; stateFlag whose it is and how far it got:
        // 0 received, 1 sent, 2 sending, 3 failed.
        conversation.setSendState(message.getMessageType());
        conversation.setStateFlag(reset ? (message.getStatus() == 103 ? 3 : 2) : (mine ? 1 : 0));
        conversation.setVisibility(0);
        if (message.getSequence() > conversation.getMaxMsgSeq()) {
            conversation.setMaxMsgSeq(message.getSequence());
        }
        if (mine && message.getSequence() > conversation.getMyReadMsgSeq()) {
            conversation.setMyReadMsgSeq(message.getSequence());
        }
        if (countUnread && !mine && !isPendingPair(chatType, targetId)) {
            Map<BuddyPair, Integer> counts = conversation.getNotifyMode() == 1 ? lastUnreadCounts : unreadCounts;
            Integer count = counts.get(pair);
            int unread = (count == null ? 0 : count) + 1;
            counts.put(pair, unread);
            conversation.setUnreadCount(unread);
        }
        if (isNew) {
            ChatStore.getInstance().saveConversation(conversation);
        } else {
            ChatStore.getInstance().updateConversation(conversation);
        }
        putConversationByPair(pair, conversation);
        EventBus.getDefault().post(new EventParams.ConversationOptionEvent(conversation, false, false));
    }

    /** After a send: the message gets its sequence and leaves the unsent box. */
    public void updateConversationWithMessage(long seq, ChatMessage message) {
        if (message == null) {
            return;
        }
        if (seq > 0) {
            message.setSequence(seq);
            message.setStatus(0);
            ChatStore.getInstance().deleteUnsentMessage(message.getChatId());
            ChatStore.getInstance().saveMessage(message);
        }
        updateConversation(message, message.getTargetId(), false, false);
        EventBus.getDefault().post(new EventParams.MessageSelectEvent(message, true));
    }

    public void setPinned(ChatConversation conversation, boolean pinned) {
        if (conversation == null) {
            return;
        }
        BuddyPair pair = new BuddyPair(conversation.getConversationType(), conversation.getTargetId());
        conversation.setSortWeight(pinned ? 1 : 0);
        if (pinned) {
            pinnedPairs.add(pair);
        } else {
            pinnedPairs.remove(pair);
        }
        final ChatConversation stored = conversation;
        AsyncExecutor.submitTask(new Runnable() {
            @Override
            public void run() {
                ChatStore.getInstance().updateConversation(stored);
            }
        });
        putConversationByPair(pair, conversation);
    }

    /** Clears the unread count; unless keepOnServer, the server is told the chat is read. */
    public void resetUnreadCount(BuddyPair pair, boolean keepOnServer) {
        unreadCounts.put(pair, 0);
        lastUnreadCounts.put(pair, 0);
        pinnedPairs.remove(pair);
        final ChatConversation conversation = conversations.get(pair);
        if (conversation == null) {
            return;
        }
        conversation.setUnreadCount(0);
        conversation.setSortWeight(0);
        if (conversation.getMaxMsgSeq() > conversation.getMyReadMsgSeq()) {
            conversation.setMyReadMsgSeq(conversation.getMaxMsgSeq());
        }
        final boolean receipt = !keepOnServer;
        AsyncExecutor.submitTask(new Runnable() {
            @Override
            public void run() {
                ChatStore.getInstance().updateConversation(conversation);
                if (receipt) {
                    ChatMessage last = conversation.getMessage();
                    sendReadReceipt(conversation.getConversationType(), conversation.getTargetId(),
                            conversation.getMaxMsgSeq(), last != null ? last.getChatId() : 0);
                }
            }
        });
        EventBus.getDefault().post(new EventParams.ConversationOptionEvent(conversation, false, false));
    }

    public void resetUnread(int chatType, long targetId, boolean keepOnServer) {
        resetUnreadCount(new BuddyPair(chatType, targetId), keepOnServer);
    }

    public int getUnreadCount() {
        int total = 0;
        for (Map.Entry<BuddyPair, Integer> entry : unreadCounts.entrySet()) {
            if (entry.getValue() != null && !ignoredIds.contains(entry.getKey().getUuid())) {
                total += entry.getValue();
            }
        }
        return total;
    }

    /** After the history of a chat was cleared on the server and in the store. */
    public void clearChatCache(int chatType, long targetId) {
        BuddyPair pair = new BuddyPair(chatType, targetId);
        unreadCounts.put(pair, 0);
        lastUnreadCounts.put(pair, 0);
        ChatConversation conversation = conversations.get(pair);
        if (conversation != null) {
            conversation.setMessage(null);
            conversation.setUnreadCount(0);
            EventBus.getDefault().post(new EventParams.ConversationOptionEvent(conversation, false, false));
        }
    }

    //------------------------------------ sending --------------------------------------------

    public long sendChatMessage(ChatMessage message, boolean resend) {
        return sendChatMessageSync(message, resend, false, 0);
    }

    public long sendGroupMessage(ChatMessage message, boolean resend) {
        return sendGroupMessageSync(message, resend, false, 0);
    }

    public long sendChatMessage(ChatMessage message, boolean resend, boolean doNotRecord, int kind) {
        return sendChatMessageSync(message, resend, doNotRecord, kind);
    }

    public long sendGroupMessage(ChatMessage message, boolean resend, boolean doNotRecord, int kind) {
        return sendGroupMessageSync(message, resend, doNotRecord, kind);
    }

    public long sendChatMessage(final ChatMessage message, final boolean resend, final boolean doNotRecord, final int kind,
                                final boolean sendEvent, final SendPacketListener listener) {
        return sendAsync(message, false, resend, doNotRecord, kind, sendEvent, listener);
    }

    public long sendGroupMessage(final ChatMessage message, final boolean resend, final boolean doNotRecord, final int kind,
                                 final boolean sendEvent, final SendPacketListener listener) {
        return sendAsync(message, true, resend, doNotRecord, kind, sendEvent, listener);
    }

    public long sendChatMessageSync(ChatMessage message, boolean resend, boolean doNotRecord, int kind) {
        return sendSync(message, false, resend, doNotRecord, kind);
    }

    public long sendGroupMessageSync(ChatMessage message, boolean resend, boolean doNotRecord, int kind) {
        return sendSync(message, true, resend, doNotRecord, kind);
    }

    private PacketData buildPacket(ChatMessage message, boolean group, boolean resend, int kind) {
        return group ? parser.buildSendGroupMessageData(message, resend, kind)
                : parser.buildSendChatMessageData(message, resend, kind, false);
    }

    /** Keeps a message that could not be sent in the unsent box for SendBoxService. */
    private void keepUnsent(ChatMessage message, boolean doNotRecord) {
        pendingSends.remove(message.getChatId());
        if (!doNotRecord && !cancelledIds.contains(message.getChatId())) {
            message.setStatus(102);
            ChatStore.getInstance().saveUnsentMessage(message);
            startSendBoxService();
        }
    }

    /**
     * Returns the sequence the server gave, -6014/-6600 for a message the server refused for
     * good, or -1 when it was kept to be sent again.
     */
    private long sendSync(ChatMessage message, boolean group, boolean resend, boolean doNotRecord, int kind) {
        if (!NetworkStateUtil.isNetworkAvailable()) {
            keepUnsent(message, doNotRecord);
            return -1;
        }
        PacketData packet = buildPacket(message, group, resend, kind);
        if (packet == null) {
            keepUnsent(message, doNotRecord);
            return -1;
        }
        pendingSends.put(message.getChatId(), message);
        PacketData retData = MiLinkClientAdapter.getInstance().sendSync(packet);
        if (retData == null) {
            retData = MiLinkClientAdapter.getInstance().sendSync(packet);
        }
        return handleSendResult(message, retData, doNotRecord);
    }

    private long handleSendResult(ChatMessage message, PacketData retData, boolean doNotRecord) {
        if (retData == null || retData.getData() == null) {
            FriendiumLog.error("ChatManager sendMsg, retData == null");
            keepUnsent(message, doNotRecord);
            return -1;
        }
        pendingSends.remove(message.getChatId());
        try {
            // Group sends are answered in the same shape (ret, seq, timestamp).
            MiliaoChatMessage.SendChatMessageResponse rsp = MiliaoChatMessage.SendChatMessageResponse.parseFrom(retData.getData());
            if (rsp.getRet() == 0) {
                message.setSequence(rsp.getSeq());
                message.setStatus(0);
                if (rsp.getTimestamp() > 0) {
                    message.setTimestamp(rsp.getTimestamp());
                }
                // localTime is still the unsent box's row key; the message table gives its own
                message.setLocalTime(0);
                ChatStore.getInstance().saveMessage(message);
                ChatStore.getInstance().deleteUnsentMessage(message.getChatId());
                if (!doNotRecord) {
                    updateConversation(message, message.getTargetId(), false, false);
                }
                return rsp.getSeq();
            }
            FriendiumLog.error("ChatManager sendMsg error, ret = " + rsp.getRet());
            if (rsp.getRet() == 6014 || rsp.getRet() == 6600) {
                ChatStore.getInstance().deleteUnsentMessage(message.getChatId());
                return -rsp.getRet();
            }
        } catch (Exception e) {
            FriendiumLog.error("ChatManager sendMsg exception : " + e.getMessage());
        }
        keepUnsent(message, doNotRecord);
        return -1;
    }

    private long sendAsync(final ChatMessage message, boolean group, boolean resend, final boolean doNotRecord, int kind,
                           final boolean sendEvent, final SendPacketListener listener) {
        PacketData packet = NetworkStateUtil.isNetworkAvailable() ? buildPacket(message, group, resend, kind) : null;
        if (packet == null) {
            keepUnsent(message, doNotRecord);
            if (listener != null) {
                listener.onFailed(-1, "");
            }
            return -1;
        }
        pendingSends.put(message.getChatId(), message);
        MiLinkClientAdapter.getInstance().sendAsync(packet, new SendPacketListener() {
            @Override
            public void onResponse(final PacketData retData) {
                AsyncExecutor.submitTaskSerial(new Runnable() {
                    @Override
                    public void run() {
                        long seq = handleSendResult(message, retData, doNotRecord);
                        if (listener != null) {
                            if (seq > 0) {
                                listener.onResponse(retData);
                            } else {
                                listener.onFailed(0, "");
                            }
                        }
                        if (sendEvent) {
                            EventBus.getDefault().post(new EventParams.MessageSelectEvent(message, true));
                        }
                    }
                });
            }

            @Override
            public void onFailed(int code, String msg) {
                keepUnsent(message, doNotRecord);
                if (listener != null) {
                    listener.onFailed(code, msg);
                }
                if (sendEvent) {
                    EventBus.getDefault().post(new EventParams.MessageSelectEvent(message, true));
                }
            }
        });
        return 0;
    }

    public void sendReadReceipt(int chatType, long targetId, long readSeq, long cid) {
        if (chatType != 0 || readSeq <= 0) {
            return;
        }
        MiliaoChatMessage.SendChatReadMessageRequest.Builder builder = MiliaoChatMessage.SendChatReadMessageRequest.newBuilder();
        builder.setUid(AccountManager3.getInstance().getUuid());
        builder.setPeer(targetId);
        builder.setReadSeq(readSeq);
        PacketData packet = new PacketData();
        packet.setCommand(CMD_READ_MSG);
        packet.setData(builder.build().toByteArray());
        MiLinkClientAdapter.getInstance().sendSync(packet);
    }

    public void startSendBoxService() {
        AppEnv.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!NetworkStateUtil.isNetworkAvailable()) {
                    return;
                }
                Intent intent = new Intent(AppEnv.getAppContext(), SendBoxService.class);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        AppEnv.getAppContext().startForegroundService(intent);
                    } else {
                        AppEnv.getAppContext().startService(intent);
                    }
                } catch (Exception e) {
                    FriendiumLog.error("ChatManager startSendBoxService " + e.getMessage());
                }
            }
        }, 500);
    }

    public void resendMessages() {
        startSendBoxService();
    }

    //------------------------------------ receiving ------------------------------------------

    public ChatMessage convertChatMessage(MiliaoChatMessage.ChatMessage message) {
        return parser.parsePushChatMessage(message, null, null, false);
    }

    public ChatMessage convertGroupMessage(MiliaoGroupMessage.GroupMessage message) {
        return parser.parseGroupPushMessage(message, null, null, false);
    }

    @Override
    public boolean onPacket(PacketData packet) {
        if (packet == null || packet.getCommand() == null) {
            return false;
        }
        String command = packet.getCommand();
        if (!CMD_NOTIFY.equals(command)) {
            FriendiumLog.verbose("ChatManager onPacket cmd : " + command);
        }
        try {
            if (command.startsWith("anonymous.")) {
                return MeetChatManager.getInstance().processPacketData(packet);
            } else if (command.startsWith("voip.signal.")) {
                VoipSignalManager.INSTANCE.dispatchSignal(packet);
            } else if (command.startsWith("live.signal.")) {
                LiveSignalManager.INSTANCE.dispatchSignal(packet);
            } else if (CMD_PAY_PUSH.equals(command)) {
                WalletManager.getInstance().onPacketReceived(packet);
            } else if (CMD_CHAT_PUSH.equals(command)) {
                receiveMessage(parser.parsePushChatMessage(null, packet, null, true), true);
            } else if (CMD_GROUP_PUSH.equals(command)) {
                receiveMessage(parser.parseGroupPushMessage(null, packet, null, true), true);
            } else if (CMD_NOTIFY.equals(command)) {
                parser.handleNotifyMessage(packet, true);
            } else if (CMD_LOG_SETTING.equals(command)) {
                parser.handleLogSetting(MiliaoChatMessage.ChatLogSetting.parseFrom(packet.getData()));
            } else if (CMD_READ_NOTIFY.equals(command)) {
                handleReadNotify(MiliaoChatMessage.ChatReadNotify.parseFrom(packet.getData()));
            } else {
                return false;
            }
            return true;
        } catch (Exception e) {
            FriendiumLog.error("ChatManager onPacket " + command + " : " + e.getMessage());
            return false;
        }
    }

    /** A 1:1 message push that came through the offline push channel. */
    public void handleChatPush(MiliaoChatMessage.ChatMessagePush push) {
        handleChatPushMessage(push, true);
    }

    public void handleChatPushMessage(MiliaoChatMessage.ChatMessagePush push, boolean main) {
        receiveMessage(parser.parsePushChatMessage(null, null, push, main), main);
    }

    public void handleGroupPush(MiliaoGroupMessage.GroupMessagePush push) {
        handleGroupPush(push, true);
    }

    public void handleGroupPush(MiliaoGroupMessage.GroupMessagePush push, boolean main) {
        receiveMessage(parser.parseGroupPushMessage(null, null, push, main), main);
    }

    /**
     * Stores a received message, puts it into its conversation, tells the open chat and the list,
     * and shows a notification when its chat is not open.
     */
    private void receiveMessage(ChatMessage message, boolean notify) {
        if (message == null || AccountManager3.getInstance().getUuid() == 0) {
            return;
        }
        boolean saved = ChatStore.getInstance().saveMessage(message);
        if (!saved && message.getSequence() > 0) {
            FriendiumLog.warn("ChatManager receiveMessage, not saved seq:" + message.getSequence());
        }
        long targetId = message.getTargetId();
        boolean open = isPendingPair(message.getConversationType(), targetId);
        updateConversation(message, targetId, true, false);
        EventBus.getDefault().post(new EventParams.ReplyEvent(message));
        if (open) {
            EventBus.getDefault().post(new EventParams.MessageFlagEvent(message, true));
        } else if (notify && message.getNotShowNotification() == 0
                && message.getSenderId() != AccountManager3.getInstance().getUuid()
                && !ignoredIds.contains(targetId)) {
            NotificationHelper.showChatMessage(AppEnv.getAppContext(), message);
        }
    }

    /** The peer read a 1:1 chat up to readSeq. */
    private void handleReadNotify(MiliaoChatMessage.ChatReadNotify notify) {
        long self = AccountManager3.getInstance().getUuid();
        long peer = notify.getPeerUid() == self ? notify.getReceiver() : notify.getPeerUid();
        BuddyPair pair = new BuddyPair(0, peer);
        ChatConversation conversation = conversations.get(pair);
        if (conversation == null) {
            conversation = ChatStore.getInstance().findConversation(0, peer);
        }
        if (notify.getPeerUid() == self) {
            // Read on another device of this account.
            if (conversation != null) {
                resetUnreadCount(pair, true);
            }
        }
        EventBus.getDefault().post(new EventParams.IntervalEvent(0, peer, notify.getReadSeq(), false));
    }
}
