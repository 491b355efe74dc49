package com.cyvabex.im.meet.bottle2;

import android.content.Intent;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.client.SendPacketListener;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.bean.BuddyPair;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.extra.AtMsg;
import com.cyvabex.im.chat.history.ChatMessageLoader;
import com.cyvabex.im.chat.services.SendBoxService;
import com.cyvabex.im.chat.util.ChatMessageParser;
import com.cyvabex.im.chat.util.ChatMessageUtils;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.db.core.DbManager;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.thread.BackgroundHandler;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.meet.user.bean.MUserBuddy;
import com.cyvabex.im.meet.user.cache.MeetUserManager;
import com.cyvabex.im.milink.MiLinkClientAdapter;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.cyvabex.im.sticker.StickerTextHelper;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.CalendarUtils;
import com.cyvabex.im.util.NetworkStateUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

public class MeetChatManager {

    private static MeetChatManager instance;

    public WeakReference<ChatMessageLoader> chatPage;

    public int state;

    // how many new anonymous chats a day may start (anonymous.chat.msgLimit); 0 until fetched
    public int sendMode;

    public ConcurrentHashMap<Long, ChatMessage> pendingMessages = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Long, Integer> unreadCounts = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Long, Integer> typedUnreadCounts = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Long, ChatConversation> conversations = new ConcurrentHashMap<>();
    public HashSet<Long> dirtyConversationIds = new HashSet<>();

    private BuddyPair buddyPair;
    private boolean buddyPairActive = false;
    private Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            if (!dirtyConversationIds.isEmpty()) {
                AsyncExecutor.submitTask(new Runnable() {
                    @Override
                    public void run() {
                        for (long cid : dirtyConversationIds) {
                            ChatConversation conversation = conversations.get(cid);
                            if (conversation != null) {
                                EventBus.getDefault().post(
                                        new EventParams.ConversationSelectEvent(conversation, true));
                                ChatDataStore.getInstance().updateConversation(
                                        conversation);
                            }
                        }
                    }
                });
            }
        }
    };
    private ChatMessageParser packetBuilder = new ChatMessageParser();
    private ChatProcessor processor = new ChatProcessor();

    public static MeetChatManager getInstance() {
        if (instance == null) {
            synchronized (MeetChatManager.class) {
                if (instance == null) {
                    instance = new MeetChatManager();
                }
            }
        }
        return instance;
    }

    private MeetChatManager() {

    }

    public void setChatPage(ChatMessageLoader chatPage) {
        if (chatPage == null) {
            this.chatPage = null;
        } else {
            this.chatPage = new WeakReference<>(chatPage);
        }
    }

    public void removeChatPage(int chatType, long uuid) {
        if (chatPage != null && chatPage.get() != null) {
            ChatMessageLoader page = chatPage.get();
            if (page.chatType == chatType && page.chatId == uuid) {
                chatPage.clear();
                chatPage = null;
            }
        }
    }

    public ChatMessageLoader getChatPage() {
        return chatPage != null ? chatPage.get() : null;
    }

    public void setBuddyPair(BuddyPair buddyPair, boolean setCurrent) {
        this.buddyPair = buddyPair;
        buddyPairActive = setCurrent;
    }

    public void clearBuddyPair(int chatType, long uuid) {
        if (buddyPair != null && buddyPair.getBuddyType() == chatType && buddyPair.getUuid() == uuid) {
            buddyPair = null;
            buddyPairActive = false;
        }
    }

    public boolean isBuddyPair(int chatType, long uuid) {
        return buddyPair != null && buddyPair.getBuddyType() == chatType && buddyPair.getUuid() == uuid;
    }

    public boolean isBuddyPairActive(int chatType, long uuid) {
        return buddyPair != null && buddyPairActive && buddyPair.getBuddyType() == chatType && buddyPair.getUuid() == uuid;
    }

    public void markConversationRead(long uuid, boolean keepCount) {
        unreadCounts.put(uuid, 0);
        typedUnreadCounts.put(uuid, 0);
        if (!keepCount) {
            sendHandlerMessage(CHAT_MSG_READ_CONFIRM, new BuddyPair(MESSAGE_CHAT_PRIVATE, uuid));
        }
    }

    public void saveConversation(final ChatConversation conversation, boolean sortTop) {
        conversation.setSortWeight(sortTop ? 1 : 0);
        conversations.put(conversation.getTargetId(), conversation);
        AsyncExecutor.submitTask(new Runnable() {
            @Override
            public void run() {
                ChatDataStore.getInstance().updateConversation(conversation);
            }
        });
    }

    public void putConversation(ChatConversation conversation) {
        if (conversation != null) {
            this.conversations.put(conversation.getTargetId(), conversation);
        }
    }

    public void putConversations(Collection<ChatConversation> c) {
        if (c != null) {
            for (ChatConversation conversation : c) {
                putConversation(conversation.copy());
            }
        }
    }

    public synchronized void savePendingMessages() {
        if (pendingMessages.size() > 0) {
            final Collection<ChatMessage> values = pendingMessages.values();
            AsyncExecutor.submitTaskSerial(new Runnable() {
                @Override
                public void run() {
                    for (ChatMessage m : values) {
                        ChatDataStore.getInstance().saveUnsentMessage(m);
                    }
                }
            });
        }
    }

    public boolean processPacketData(PacketData packetData) {
        if (packetData != null) {
            if (!PROTO_METHOD_EVENT.equals(packetData.getCommand())) {
                FriendiumLog.error("MeetChatManager processPacketData  cmd : " + packetData.getCommand());
            }
            if (PROTO_METHOD_PUSHMSG.equals(packetData.getCommand())) {
                sendHandlerMessage(MEET_MSG_CHAT_PUSH, packetData);
            } else if (PROTO_METHOD_NOTIFY.equals(packetData.getCommand())) {
                sendHandlerMessage(MEET_MSG_CHAT_NOTIFY, packetData);
            } else if (PROTO_METHOD_PUSH_READ.equals(packetData.getCommand())) {
                sendHandlerMessage(MEET_MSG_CHAT_PUSH_READ, packetData);
            }
        }
        return false;
    }

    public void sendTextMessage(final String content, final int chatType, final long uuid, final ArrayList<AtMsg.AtUser> userList, final boolean cleanAt) {
        ChatMessage cm = null;
        if (!TextUtils.isEmpty(content)) {
            String text = StickerTextHelper.getInstance().filterText(content, 1).toString();
            ChatConversation chatConversation = MeetChatManager.getInstance().conversations.get(
                    uuid);
            if (chatConversation != null) {
                ChatMessage lastMessage = chatConversation.getMessage();
                if (lastMessage != null && lastMessage.getStatus() == 103 && text.equals(lastMessage.getBody())) {
                    return;
                }
            }
            cm = ChatMessageLoader.buildMessage(chatType, uuid, 1, text, false, 1);
            cm.setStatus(103);
        }
        ChatMessage finalCm = cm;
        AsyncExecutor.submitTask(new Runnable() {
            @Override
            public void run() {
                ChatDataStore.getInstance().deleteFailedMessages(chatType, uuid);
                if (finalCm != null) {
                    getInstance().updateConversation(finalCm, uuid, false, true);
                    ChatDataStore.getInstance().saveUnsentMessage(finalCm);
                } else {
                    resetConversationLastMessage(chatType, uuid);
                }
            }
        });
    }

    public synchronized void onNewMessage(long seq, ChatMessage message) {
        EventBus.getDefault().post(new EventParams.MessageDeleteEvent(message, true));
        ChatDataStore.getInstance().deleteUnsentMessage(message.getChatId());

        ChatConversation chatConversation = MeetChatManager.getInstance().conversations.get(
                message.getTargetId());
        if (chatConversation == null) {
            chatConversation = ChatDataStore.getInstance().findConversation(
                    message.getConversationType(), message.getTargetId());
        }
        boolean isConversationUpdated = false;
        if (chatConversation != null) {
            if (chatConversation.getStateFlag() != 0) {
                ChatMessage lastMessage = chatConversation.getMessage();
                if (lastMessage != null && lastMessage.getChatId() <= message.getChatId()) {
                    if (lastMessage.getSenderId() == AccountManager3.getInstance().getUuid()) {
                        isConversationUpdated = true;
                    }
                }
            } else if (chatConversation.getMaxMsgSeq() < message.getSequence()) {
                isConversationUpdated = true;
            }
        }
        if (isConversationUpdated) {
            chatConversation.setMessage(message);
            chatConversation.setExtra(message.getBody());
            if (chatConversation.getMyReadMsgSeq() < seq) {
                chatConversation.setMyReadMsgSeq(seq);
            }
            if (chatConversation.getMaxMsgSeq() < seq) {
                chatConversation.setMaxMsgSeq(seq);
            }
            chatConversation.setStateFlag(1);
            chatConversation.prefix = ChatMessageUtils.getSenderName(chatConversation, message);
            chatConversation.setExtra(ChatMessageUtils.getMessagePreview(message));
            if (!conversations.containsKey(chatConversation.getTargetId())) {
                putConversation(chatConversation);
            }
            dirtyConversationIds.add(chatConversation.getTargetId());
            AppEnv.getHandler().removeCallbacks(flushTask);
            AppEnv.getHandler().postDelayed(flushTask, 300L);
        }
    }

    private void receiveMessage(ChatMessage message) {
        receiveMessageCommon(message, true);
    }

    private void receiveMessageCommon(ChatMessage message, boolean saveMessage) {
        if (message != null && AccountManager3.getInstance().getUuid() != 0) {
            FriendiumLog.error("MeetChatManager receive MeetMessage  seq : " + message.getSequence() + ",cid=" + message
                    .getChatId());
            long buddyId = message.getSenderId() == AccountManager3.getInstance().getUuid() ?
                    message.getTargetId() : message.getSenderId();
            if (saveMessage) {
                if (!ChatDataStore.getInstance().saveMessage(message)) {
                    FriendiumLog.error("---receiveMessageCommon but saveMessage failed seq:" + message.getSequence());
                }
            }
            updateConversation(message, buddyId, true, false);
            EventBus.getDefault().post(new EventParams.ReplyEvent(message));
            if (isBuddyPair(message.getConversationType(), buddyId)) {
                EventBus.getDefault().post(new EventParams.MessageFlagEvent(message, true));
            }
        }
    }

    public void clearConversation(int chatType, long buddyUuid) {
        ChatConversation conversation = conversations.get(buddyUuid);
        if (conversation == null) {
            conversation = ChatDataStore.getInstance().findConversation(
                    chatType, buddyUuid);
        }
        if (conversation == null) {
            return;
        }
        conversation.setSendState(0);
        conversation.setVisibility(0);
        conversation.setExtra("");
        conversation.setStateFlag(0);
        conversation.prefix = "";
        conversation.setExtra("");
        MeetChatManager.getInstance().unreadCounts.put(
                buddyUuid, 0);
        MeetChatManager.getInstance().typedUnreadCounts.put(buddyUuid, 0);
        if (!conversations.containsKey(buddyUuid)) {
            putConversation(conversation);
        }
        ChatDataStore.getInstance().updateConversation(conversation);
        EventBus.getDefault().post(new EventParams.ConversationOptionEvent(conversation, true));
    }

    public void resetConversationLastMessage(int chatType, long buddyUuid) {
        ChatConversation conversation = conversations.get(buddyUuid);
        if (conversation == null) {
            conversation = ChatDataStore.getInstance().findConversation(
                    chatType, buddyUuid);
        }
        if (conversation == null) {
            return;
        }
        ChatMessage lastMessage = conversation.getMessage();
        if (lastMessage != null && lastMessage.getStatus() == 103) {
            ChatMessage chatMessage = ChatDataStore.getInstance().findLatestMessage(
                    chatType, buddyUuid);
            conversation.setMsgTimestamp(chatMessage == null ? CalendarUtils.currentTimeMillis() : chatMessage.getTimestamp());
            conversation.setSendState(chatMessage == null ? 1 : chatMessage.getMessageType());
            conversation.setVisibility(conversation.getNotifyMode() == 1 ? 1 : 0);
            conversation.setExtra(chatMessage == null ? "" : chatMessage.getBody());
            conversation.setMessage(chatMessage);
            conversation.setStateFlag(chatMessage != null && chatMessage.getSenderId() == AccountManager3.getInstance().getUuid() ? 1 : 0);
            if (chatMessage != null) {
                if (chatMessage.getSequence() > conversation.getMaxMsgSeq()) {
                    conversation.setMaxMsgSeq(chatMessage.getSequence());
                }
            }
            conversation.prefix = ChatMessageUtils.getSenderName(conversation, chatMessage);
            conversation.setExtra(ChatMessageUtils.getMessagePreview(chatMessage));
            if (!conversations.containsKey(buddyUuid)) {
                putConversation(conversation);
            }
            ChatDataStore.getInstance().updateConversation(conversation);
            EventBus.getDefault().post(
                    new EventParams.ConversationOptionEvent(conversation, true, true));
        }
    }

    public void updateConversationLastMessage(int chatType, long buddyUuid) {
        ChatConversation conversation = conversations.get(buddyUuid);
        if (conversation == null) {
            return;
        }
        final ChatMessage chatMessage = ChatDataStore.getInstance().findLatestMessage(
                chatType, buddyUuid);
        conversation.setMsgTimestamp(chatMessage == null ? CalendarUtils.currentTimeMillis() : chatMessage.getTimestamp());
        conversation.setSendState(chatMessage == null ? 1 : chatMessage.getMessageType());
        conversation.setVisibility(0);
        conversation.setExtra(chatMessage == null ? "" : chatMessage.getBody());
        conversation.setMessage(chatMessage);
        conversation.setStateFlag(chatMessage != null && chatMessage.getSenderId() == AccountManager3.getInstance().getUuid() ? 1 : 0);
        if (chatMessage != null) {
            if (chatMessage.getSequence() > conversation.getMaxMsgSeq()) {
                conversation.setMaxMsgSeq(chatMessage.getSequence());
            }
        }
        conversation.prefix = ChatMessageUtils.getSenderName(conversation, chatMessage);
        conversation.setExtra(ChatMessageUtils.getMessagePreview(chatMessage));
        ChatDataStore.getInstance().updateConversation(conversation);
        EventBus.getDefault().post(
                new EventParams.ConversationOptionEvent(conversation, true, true));
    }

    public void updateConversation(final ChatMessage message, long buddyUuid, boolean countUnread, boolean reset) {
        if (message.getStatus() == 2) {
            return;
        }
        boolean isConversationUpdated = true;
        ChatConversation chatConversation = conversations.get(buddyUuid);
        if (chatConversation == null) {
            chatConversation = ChatDataStore.getInstance().findConversation(message.getConversationType(),
                    buddyUuid);
        }
        if (chatConversation != null) {
            ChatMessage lastMessage = chatConversation.getMessage();
            if (lastMessage != null) {
                if (lastMessage.getSequence() != 0 && lastMessage.getSequence() >= message.getSequence()) {
                    isConversationUpdated = false;
                }
            }
            if (lastMessage != null) {
                if (lastMessage.getSequence() > message.getSequence()) {
                    if (message.getStatus() != 101 &&
                            message.getStatus() != 103) {
                        return;
                    }
                }
            }
            chatConversation.setMsgTimestamp(message.getTimestamp());
            chatConversation.setSendState(message.getMessageType());
            chatConversation.setVisibility(0);
            if (message.getSenderId() == AccountManager3.getInstance().getUuid()) {
                if (chatConversation.getMyReadMsgSeq() < message.getSequence()) {
                    chatConversation.setMyReadMsgSeq(message.getSequence());
                }
            }
            chatConversation.setExtra(message.getBody());
            if (chatConversation.getMyReadMsgSeq() == 0 && message.getSequence() > 0) {
                chatConversation.setMyReadMsgSeq(message.getSequence() - 1);
            }
            chatConversation.setMessage(message);
            chatConversation.prefix = ChatMessageUtils.getSenderName(chatConversation, message);
            chatConversation.setExtra(ChatMessageUtils.getMessagePreview(message));
            if (reset) {
                if (message.getStatus() == 103) {
                    chatConversation.setStateFlag(3);
                } else {
                    chatConversation.setStateFlag(2);
                }
            } else {
                chatConversation.setStateFlag(message.getSenderId() == AccountManager3.getInstance().getUuid() ? 1 : 0);
            }
            if (message.getSequence() > chatConversation.getMaxMsgSeq()) {
                chatConversation.setMaxMsgSeq(message.getSequence());
            }
            if (countUnread) {
                if (chatConversation.getMyReadMsgSeq() <= message.getSequence()) {
                    Integer unreadCount;
                    if (chatConversation.getNotifyMode() == 1) {
                        unreadCount = getInstance().typedUnreadCounts.get(
                                buddyUuid);
                    } else {
                        unreadCount = getInstance().unreadCounts.get(buddyUuid);
                    }
                    if (unreadCount == null) {
                        int capacity = ChatDataStore.getInstance().countUnreadMessages(
                                chatConversation.getConversationType(), chatConversation.getTargetId(),
                                chatConversation.getMaxMsgSeq(), chatConversation.getMyReadMsgSeq());
                        unreadCount = (int) (chatConversation.getMaxMsgSeq() - chatConversation.getMyReadMsgSeq()) - capacity;
                        if (unreadCount < 0 || (unreadCount > 1000 && chatConversation.getMyReadMsgSeq() == 0)) {
                            unreadCount = 0;
                        }
                    } else {
                        if (message.getSenderId() != AccountManager3.getInstance().getUuid()
                                && !isBuddyPairActive(
                                chatConversation.getConversationType(),
                                chatConversation.getTargetId()) && isConversationUpdated) {
                            unreadCount = unreadCount + 1;
                        }
                    }
                    if (chatConversation.getNotifyMode() == 1) {
                        getInstance().unreadCounts.put(
                                buddyUuid, 0);
                        getInstance().typedUnreadCounts.put(
                                buddyUuid, unreadCount);
                    } else {
                        getInstance().unreadCounts.put(
                                buddyUuid, unreadCount);
                    }
                    chatConversation.setUnreadCount(unreadCount);

                    chatConversation.setSortWeight(0);
                }
            }
            ChatDataStore.getInstance().updateConversation(chatConversation);
        } else {
            chatConversation = new ChatConversation();
            chatConversation.setConversationId(0L);
            chatConversation.setConversationType(message.getConversationType());
            chatConversation.setTargetId(buddyUuid);
            chatConversation.setSendState(message.getMessageType());
            chatConversation.setMsgTimestamp(message.getTimestamp());
            chatConversation.setMaxMsgSeq(message.getSequence());
            chatConversation.setVisibility(0);
            if (message.getSenderId() == AccountManager3.getInstance().getUuid()) {
                if (chatConversation.getMyReadMsgSeq() < message.getSequence()) {
                    chatConversation.setMyReadMsgSeq(message.getSequence());
                }
            }
            if (message.getSequence() > 0) {
                chatConversation.setMyReadMsgSeq(message.getSequence() - 1);
            }
            if (reset) {
                if (message.getStatus() == 103) {
                    chatConversation.setStateFlag(3);
                } else {
                    chatConversation.setStateFlag(2);
                }
            } else {
                chatConversation.setStateFlag(message.getSenderId() == AccountManager3.getInstance().getUuid() ? 1 : 0);
            }
            chatConversation.setExtra(message.getBody());
            chatConversation.setMessage(message);
            MUserBuddy buddy = MeetUserManager.getInstance().getBuddy(buddyUuid);
            if (buddy != null) {
                chatConversation.setSourceName(buddy.getNickname());
                chatConversation.setHeadImage(buddy.getAvatar());
            }
            chatConversation.prefix = ChatMessageUtils.getSenderName(chatConversation, message);
            chatConversation.setExtra(ChatMessageUtils.getMessagePreview(message));
            chatConversation.setSortWeight(0);

            if (countUnread) {
                if (chatConversation.getMyReadMsgSeq() <= message.getSequence()) {
                    int capacity = ChatDataStore.getInstance().countUnreadMessages(
                            chatConversation.getConversationType(), chatConversation.getTargetId(),
                            chatConversation.getMaxMsgSeq(), chatConversation.getMyReadMsgSeq());
                    int count = (int) (chatConversation.getMaxMsgSeq() - chatConversation.getMyReadMsgSeq()) - capacity;
                    if (count < 0 || (count > 1000 && chatConversation.getMyReadMsgSeq() == 0)) {
                        count = 0;
                    }
                    if (chatConversation.getNotifyMode() == 1) {
                        getInstance().unreadCounts.put(buddyUuid, 0);
                        getInstance().typedUnreadCounts.put(buddyUuid, count);
                    } else {
                        getInstance().unreadCounts.put(buddyUuid, count);
                    }
                    chatConversation.setUnreadCount(count);
                }
            }

            ChatDataStore.getInstance().saveConversation(chatConversation);
        }
        if (!conversations.containsKey(buddyUuid)) {
            putConversation(chatConversation);
        }
        EventBus.getDefault().post(new EventParams.ConversationOptionEvent(chatConversation, true));
    }

    public long sendMessage(ChatMessage cm, boolean online) {
        return sendMessageSync(cm, online, false, 0);
    }

    public void startSendBoxService() {
        AppEnv.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!NetworkStateUtil.isNetworkAvailable()) {
                    return;
                }
                Intent sendBoxService = new Intent(AppEnv.getAppContext(), SendBoxService
                        .class);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        AppEnv.getAppContext().startForegroundService
                                (sendBoxService);
                    } else {
                        AppEnv.getAppContext().startService(sendBoxService);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);
    }

    public void saveMessageAsync(final ChatMessage msg) {
        processor.post2(new Runnable() {
            @Override
            public void run() {
                // localTime may still be the unsent box's row key; the message table gives its own
                msg.setLocalTime(0);
                ChatDataStore.getInstance().saveMessage(msg);
                ChatDataStore.getInstance().deleteUnsentMessage(msg.getChatId());
            }
        });
    }

    public long sendMessageSync(ChatMessage cm, boolean online, boolean doNotRecord, int waitSeconds) {
        if (!NetworkStateUtil.isNetworkAvailable()) {
            cm.setStatus(102);
            ChatDataStore.getInstance().saveUnsentMessage(cm);
            startSendBoxService();
            return -1;
        }
        PacketData packetData = packetBuilder.buildSendChatMessageData(cm, false, waitSeconds, true);
        if (packetData == null) {
            cm.setStatus(102);
            ChatDataStore.getInstance().saveUnsentMessage(cm);
            startSendBoxService();
            return -1;
        }

        if (!doNotRecord) {
            pendingMessages.put(cm.getChatId(), cm);
            Message msg = processor.newMessage();
            msg.what = CHAT_MSG_SEND_SAVE_MESSAGE;
            msg.obj = cm.getChatId();
            processor.sendMessageDelayed(msg, 1500);
        }

        PacketData retData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        if (retData == null) {
            retData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        }
        if (retData != null) {
            pendingMessages.remove(cm.getChatId());
            try {
                MiliaoChatMessage.SendChatMessageResponse rspData = MiliaoChatMessage
                        .SendChatMessageResponse.parseFrom(retData.getData());
                if (rspData != null && rspData.getRet() == 0) {
                    cm.setSequence(rspData.getSeq());
                    cm.setStatus(0);
                    if (rspData.getTimestamp() > 0) {
                        cm.setTimestamp(rspData.getTimestamp());
                    }
                    saveMessageAsync(cm);
                    if (cm.getTargetId() == AccountManager3.getInstance().getUuid()) {
                        ChatConversation chatConversation = conversations.get(
                                cm.getTargetId());
                        if (chatConversation != null) {
                            if (chatConversation.getTopTime() < rspData.getSeq()) {
                                chatConversation.setTopTime(rspData.getSeq());
                            }
                        }
                    }
                    if (!doNotRecord) {
                        updateConversation(cm, cm.getTargetId(), false, false);
                    }
                    return rspData.getSeq();
                } else {
                    if (rspData != null) {
                        FriendiumLog.error("MeetChatManager chat.sendMsg error, rspData.getRet() = " +
                                rspData.getRet());
                        if (rspData.getRet() == 6014) {
                            updateConversationLastMessage(MESSAGE_CHAT_PRIVATE, cm.getTargetId());
                            ChatDataStore.getInstance().deleteUnsentMessage(cm.getChatId());
                            return -6014;
                        } else if (rspData.getRet() == 6600) {
                            updateConversationLastMessage(MESSAGE_CHAT_PRIVATE, cm.getTargetId());
                            ChatStore.getInstance().deleteUnsentMessage(cm.getChatId());
                            return -6600;
                        }
                    } else {
                        FriendiumLog.error("MeetChatManager chat.sendMsg error, rspData == null");
                    }
                    if (!doNotRecord && !ChatManager.getInstance().cancelledIds.contains(cm.getChatId())) {
                        cm.setStatus(102);
                        ChatDataStore.getInstance().saveUnsentMessage(cm);
                    }
                }
            } catch (InvalidProtocolBufferException ie) {
                FriendiumLog.error("MeetChatManager chat.sendMsg exception : "
                        + ie.getMessage());
                if (!doNotRecord && !ChatManager.getInstance().cancelledIds.contains(cm.getChatId())) {
                    cm.setStatus(102);
                    ChatDataStore.getInstance().saveUnsentMessage(cm);
                }
            }
        } else {
            pendingMessages.remove(cm.getChatId());
            if (!doNotRecord && !ChatManager.getInstance().cancelledIds.contains(cm.getChatId())) {
                cm.setStatus(102);
                ChatDataStore.getInstance().saveUnsentMessage(cm);
            }
            FriendiumLog.error("MeetChatManager chat.sendMsg, retData == null");
        }

        startSendBoxService();
        return -1;
    }

    public long sendMessageAsync(final ChatMessage cm, boolean online, final boolean doNotRecord, int waitSeconds, final boolean sendEvent, final SendPacketListener sendPacketListener) {
        if (!NetworkStateUtil.isNetworkAvailable()) {
            cm.setStatus(102);
            ChatDataStore.getInstance().saveUnsentMessage(cm);
            startSendBoxService();
            return -1;
        }
        PacketData packetData = packetBuilder.buildSendChatMessageData(cm, false, waitSeconds, true);
        if (packetData == null) {
            cm.setStatus(102);
            ChatDataStore.getInstance().saveUnsentMessage(cm);
            startSendBoxService();
            return -1;
        }

        ChatDataStore.getInstance().saveUnsentMessage(cm);

        MiLinkClientAdapter.getInstance().sendAsync(packetData, new SendPacketListener() {
            @Override
            public void onResponse(PacketData retData) {
                if (retData != null) {
                    try {
                        MiliaoChatMessage.SendChatMessageResponse rspData = MiliaoChatMessage
                                .SendChatMessageResponse.parseFrom(retData.getData());
                        if (rspData != null && rspData.getRet() == 0) {
                            cm.setSequence(rspData.getSeq());
                            cm.setStatus(0);
                            if (rspData.getTimestamp() > 0) {
                                cm.setTimestamp(rspData.getTimestamp());
                            }
                            saveMessageAsync(cm);
                            if (!doNotRecord) {
                                updateConversation(cm, cm.getTargetId(), false, false);
                            }
                            if (sendPacketListener != null) {
                                sendPacketListener.onResponse(retData);
                            }
                            if (sendEvent) {
                                EventBus.getDefault().post(new EventParams.MessageSelectEvent(cm, true));
                            }
                            return;
                        } else {
                            if (sendPacketListener != null) {
                                sendPacketListener.onFailed(0, "");
                            }
                            if (rspData != null) {
                                FriendiumLog.error("MeetChatManager chat.sendMsg error, rspData.getRet() = " +
                                        rspData.getRet());
                                if (rspData.getRet() == 6014) {
                                    updateConversationLastMessage(MESSAGE_CHAT_PRIVATE, cm.getTargetId());
                                    ChatDataStore.getInstance().deleteUnsentMessage(cm.getChatId());
                                    return;
                                } else if (rspData.getRet() == 6600) {
                                    updateConversationLastMessage(MESSAGE_CHAT_PRIVATE, cm.getTargetId());
                                    ChatStore.getInstance().deleteUnsentMessage(cm.getChatId());
                                    return;
                                }
                            } else {
                                FriendiumLog.error("MeetChatManager chat.sendMsg error, rspData == null");
                            }
                            if (!doNotRecord) {
                                cm.setStatus(102);
                                ChatDataStore.getInstance().saveUnsentMessage(cm);
                            }
                            if (sendEvent) {
                                EventBus.getDefault().post(new EventParams.MessageSelectEvent(cm, true));
                            }
                        }
                    } catch (InvalidProtocolBufferException ie) {
                        FriendiumLog.error("MeetChatManager chat.sendMsg exception : "
                                + ie.getMessage());
                        if (!doNotRecord) {
                            cm.setStatus(102);
                            ChatDataStore.getInstance().saveUnsentMessage(cm);
                        }
                    }

                    startSendBoxService();
                } else {
                    if (sendPacketListener != null) {
                        sendPacketListener.onFailed(0, "");
                    }
                    if (sendEvent) {
                        EventBus.getDefault().post(new EventParams.MessageSelectEvent(cm, true));
                    }
                }
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                if (!doNotRecord) {
                    cm.setStatus(102);
                    ChatDataStore.getInstance().saveUnsentMessage(cm);
                    startSendBoxService();
                }

                if (sendPacketListener != null) {
                    sendPacketListener.onFailed(errCode, errMsg);
                }
                if (sendEvent) {
                    EventBus.getDefault().post(new EventParams.MessageSelectEvent(cm, true));
                }
            }
        });

        return 0;
    }

    public void sendReadReceipt(int chatType, long buddyUuid, long readSeq, long messageId) {
        switch (chatType) {
            case MESSAGE_CHAT_PRIVATE: {
                MiliaoChatMessage.SendChatReadMessageRequest.Builder builder =
                        MiliaoChatMessage.SendChatReadMessageRequest.newBuilder();
                builder.setUid(AccountManager3.getInstance().getUuid());
                builder.setPeer(buddyUuid);
                builder.setReadSeq(readSeq);
                PacketData packetData = new PacketData();
                packetData.setCommand(PROTO_METHOD_SENDREADMSG);
                packetData.setData(builder.build().toByteArray());
                MiLinkClientAdapter.getInstance().sendSync(packetData);
                break;
            }
        }
    }

    public void updateReadSeq(int chatType, long buddyId, long readSeq) {
        ChatConversation conversation = getInstance().conversations.get(buddyId);
        if (conversation == null) {
            conversation = ChatDataStore.getInstance().findConversation(
                    chatType, buddyId);
        }
        if (conversation != null) {
            if (readSeq > conversation.getTopTime()) {
                conversation.setTopTime(readSeq);
                EventBus.getDefault().post(new EventParams.IntervalEvent(chatType, buddyId, readSeq, true));
                ChatDataStore.getInstance().updateConversation(conversation);

                if (!conversations.containsKey(buddyId)) {
                    putConversation(conversation);
                }
            }
        }
    }

    public ChatMessage parseMessage(MiliaoChatMessage.ChatMessage serverMessage) {
        return packetBuilder.parsePushChatMessage(serverMessage, null, null, false);
    }

    private void sendHandlerMessage(int msg, Object obj) {
        Message message = processor.newMessage();
        message.what = msg;
        message.obj = obj;
        processor.sendMessage(message);
    }

    private class ChatProcessor extends BackgroundHandler {

        public ChatProcessor() {
            super("MeetChatProcessor");
        }

        @Override
        protected void handleMessage2(Message msg) {
            switch (msg.what) {
                case MEET_MSG_CHAT_PUSH: {
                    PacketData packetData = (PacketData) msg.obj;
                    final ChatMessage chatMessage = packetBuilder.parsePushChatMessage(
                            (MiliaoChatMessage.ChatMessage) null, packetData, (MiliaoChatMessage.ChatMessagePush) null,
                            true);
                    chatMessage.setSceneType(1);
                    try {
                        receiveMessage(chatMessage);
                    } catch (Exception e) {
                        e.getMessage();
                        // Retry once later when the database was not open yet
                        if (!DbManager.getInstance().isDatabaseOpen()) {
                            processor.mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        receiveMessage(chatMessage);
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            }, 1000);
                        }
                    }
                    break;
                }
                case MEET_MSG_CHAT_PUSH_READ: {
                    MiliaoChatMessage.ChatReadNotify chatReadNotify;
                    try {
                        PacketData packetData = (PacketData) msg.obj;
                        chatReadNotify = MiliaoChatMessage.ChatReadNotify.parseFrom(
                                packetData.getData());
                        if (chatReadNotify.getPeerUid() == AccountManager3.getInstance().getUuid()) {
                            BuddyPair buddyPair = new BuddyPair(MESSAGE_CHAT_PRIVATE, chatReadNotify.getReceiver());
                            ChatConversation conversation = conversations.get(buddyPair.getUuid());
                            if (conversation == null) {
                                conversation = ChatDataStore.getInstance().findConversation(
                                        MESSAGE_CHAT_PRIVATE, chatReadNotify.getReceiver());
                            }
                            if (conversation != null) {
                                if (conversation.getMyReadMsgSeq() < chatReadNotify.getReadSeq()) {
                                    conversation.setUnreadCount(0);
                                    conversation.setMyReadMsgSeq(chatReadNotify.getReadSeq());
                                    conversation.setVisibility(0);

                                    ChatDataStore.getInstance().saveConversation(conversation);

                                    if (!conversations.containsKey(buddyPair.getUuid())) {
                                        putConversation(conversation);
                                    }
                                    int unreadCount = 0;
                                    if (conversation.getMyReadMsgSeq() < conversation.getMaxMsgSeq()) {
                                        int capacity = ChatDataStore.getInstance().countUnreadMessages(
                                                conversation.getConversationType(), conversation.getTargetId(),
                                                conversation.getMaxMsgSeq(), conversation.getMyReadMsgSeq());

                                        unreadCount = (int) (conversation.getMaxMsgSeq() - conversation.getMyReadMsgSeq()) - capacity;
                                        if (unreadCount < 0 || (unreadCount > 1000 && conversation.getMyReadMsgSeq() == 0)) {
                                            unreadCount = 0;
                                        }
                                    }

                                    if (conversation.getNotifyMode() == 1) {
                                        getInstance().unreadCounts.put(
                                                buddyPair.getUuid(), 0);
                                        getInstance().typedUnreadCounts.put(buddyPair.getUuid(), unreadCount);
                                    } else {
                                        getInstance().unreadCounts.put(
                                                buddyPair.getUuid(), unreadCount);
                                    }

                                    EventBus.getDefault().post(new EventParams.ScheduledEvent(
                                            MESSAGE_CHAT_PRIVATE,
                                            chatReadNotify.getReceiver(), chatReadNotify.getReadSeq(), true));
                                }
                            }
                        } else {
                            long peer = chatReadNotify.getPeerUid() == AccountManager3.getInstance().getUuid() ?
                                    chatReadNotify.getReceiver() : chatReadNotify.getPeerUid();
                            updateReadSeq(MESSAGE_CHAT_PRIVATE,
                                    peer,
                                    chatReadNotify.getReadSeq());
                        }
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case MEET_MSG_CHAT_NOTIFY: {
                    PacketData packetData = (PacketData) msg.obj;
                    packetBuilder.handleNotifyMessage(packetData, true);
                    break;
                }
                case CHAT_MSG_SEND_SAVE_MESSAGE: {
                    if (msg.obj != null && msg.obj instanceof Long) {
                        long msgId = (long) msg.obj;
                        if (pendingMessages.containsKey(msgId)) {
                            ChatMessage cm = pendingMessages.get(msgId);
                            if (cm != null) {
                                ChatDataStore.getInstance().saveUnsentMessage(cm);
                            }
                        }
                    }
                    break;
                }
                case CHAT_MSG_READ_CONFIRM: {
                    if (msg.obj != null && msg.obj instanceof BuddyPair) {
                        BuddyPair data = (BuddyPair) msg.obj;
                        ChatConversation conversation = conversations.get(data.getUuid());
                        if (conversation == null) {
                            conversation = ChatDataStore.getInstance().findConversation(
                                    data.getBuddyType(), data.getUuid());
                        }
                        if (conversation != null) {
                            conversation.setUnreadCount(0);
                            conversation.setVisibility(0);
                            conversation.setSortWeight(0);
                            conversation.setMyReadMsgSeq(conversation.getMaxMsgSeq());
                            EventBus.getDefault().post(new EventParams.ScheduledEvent(
                                    conversation.getConversationType(), conversation.getTargetId(),
                                    conversation.getMaxMsgSeq(), true));
                            ChatDataStore.getInstance().saveConversation(conversation);

                            ChatMessage lastMessage = conversation.getMessage();
                            if (!conversations.containsKey(data.getUuid())) {
                                putConversation(conversation);
                            }
                            sendReadReceipt(conversation.getConversationType(), conversation.getTargetId(), conversation.getMaxMsgSeq(),
                                    lastMessage != null ? lastMessage.getChatId() : 0);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    public static final int MESSAGE_CHAT_PRIVATE = 0;
    /**
     * 消息推送
     */
    private static final int MEET_MSG_CHAT_PUSH = 0x005;
    /**
     * 消息推送已读
     */
    private static final int MEET_MSG_CHAT_PUSH_READ = 0x006;
    /**
     * 消息推送通知
     */
    private static final int MEET_MSG_CHAT_NOTIFY = 0x007;
    /**
     * 消息保存Unsent
     */
    private static final int CHAT_MSG_SEND_SAVE_MESSAGE = 0x008;
    /**
     * 消息已读确认
     */
    private static final int CHAT_MSG_READ_CONFIRM = 0x009;

    private static final String PROTO_METHOD_SENDREADMSG = "anonymous.chat.readMsg";
    private static final String PROTO_METHOD_EVENT = "miliao.notify.msg";
    private static final String PROTO_METHOD_PUSHMSG = "anonymous.chat.pushMsg";
    private static final String PROTO_METHOD_PUSH_READ = "anonymous.push.chatReadNotify";
    private static final String PROTO_METHOD_NOTIFY = "anonymous.notify.msg";

}
