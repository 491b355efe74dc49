package com.cyvabex.im.chat.history;

import android.os.Message;
import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager;
import com.cyvabex.im.base.DisposableHolder;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.bean.OutgoingMessage;
import com.cyvabex.im.chat.history.contract.view.ChatMessageView;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.group.GroupManager;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.library.event.ChatFlagEvent;
import com.cyvabex.im.library.thread.BackgroundHandler;
import com.cyvabex.im.library.log.LogUtil;
import com.cyvabex.im.library.upload.UploadManager;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.meet.bottle2.ChatDataStore;
import com.cyvabex.im.meet.bottle2.MeetChatManager;
import com.cyvabex.im.milink.MiLinkClientAdapter;
import com.cyvabex.im.proto.GroupC2S;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.cyvabex.im.proto.MiliaoGroupMessage;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.CalendarUtils;
import com.cyvabex.im.util.MessageCallback;
import com.cyvabex.im.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

/**
 * Loads chat history from the local stores and the server, manages visitor join and exit for
 * groups, stores fetched messages, and drains the multi-send queue. Background work checks
 * disposed before it touches state or the view.
 */
public class ChatMessageLoader extends DisposableHolder {

    // 快速加载本地消息时每页的数量
    private static final int INITIAL_LOCAL_LIMIT = 50;
    // 条件匹配的消息不足一屏幕，按照15条计算
    private static final int MIN_VALID_LOCAL_LIMIT = 15;
    // 分页每次加载消息数量  这里一次分页加载消息很多 但一屏幕不一定能填充这么多消息，所以有些根据分页请求将继续分页请求
    private static final int PAGE_SIZE = 20;
    // 分页最大迭代次数
    private static final int MAX_PAGE_ITERATIONS = 5;
    // 会话第一条消息的序列号
    private static final long MIN_SEQ_VALUE = 1000001L;

    private static Random random = new Random();

    public long chatId;
    public int chatType;
    // 统计已经加载的消息id(用于排重)
    public Set<Long> loadedIds = Collections.synchronizedSet(new HashSet<>());
    public long boundary = 0;
    // 访客身份加入的群id
    public long visitorGroupId = 0;
    /**
     * Volatile because it is written by loading code and may be read on another thread.
     */
    public volatile boolean reachedStart = false;

    private int pendingCount = 0;
    private boolean isAnonymous = false;
    // 多条消息发送队列
    private CopyOnWriteArrayList<OutgoingMessage> multiSendQueue;
    // 视图监听
    private ChatMessageView chatView;
    // 已存储消息的最小和最大序列号
    private long minSeq;
    private long maxSeq2;
    // 当前批次加载消息的最小和最大序列号
    private long batchMinSeq;
    private long batchMaxSeq;

    /**
     * 分批加载本地消息，序列号不连续时返回空列表
     */
    private List<ChatMessage> loadLocalMessages(int chatType, long chatId, long anchor, long endSeq) {
        List<ChatMessage> results = new ArrayList<>();
        int filteredCount = 0;

        // Walks back from the anchor in windows of PAGE_SIZE, at most MAX_PAGE_ITERATIONS times,
        // so it covers at most 100 sequences. An anchor of 1000200 gives windows starting at
        // 1000200, 1000180, …, 1000120.
        for (int i = 0; i < MAX_PAGE_ITERATIONS; i++) {
            List<ChatMessage> page;
            if (!isAnonymous) {
                page = ChatStore.getInstance().loadMessageRange(
                        anchor - i * PAGE_SIZE,
                        endSeq - i * PAGE_SIZE,
                        chatType, chatId,
                        PAGE_SIZE, false);
            } else {
                page = ChatDataStore.getInstance().loadMessagesInRange(
                        anchor - i * PAGE_SIZE,
                        endSeq - i * PAGE_SIZE,
                        chatType, chatId,
                        PAGE_SIZE, false);
            }
            if (page == null || page.isEmpty()) {
                break;
            }
            // Records the lowest sequence of the latest page, even when that page is later
            // rejected as non-contiguous.
            batchMinSeq = page.get(page.size() - 1).getSequence();
            // Only a short page is checked for gaps. A full page of PAGE_SIZE is accepted as
            // contiguous without looking at its sequences.
            boolean isValid = page.size() == PAGE_SIZE;
            // Pages are read newest first. Each message must be exactly one below the one before
            // it, starting just under the window's anchor. For example, with anchor 1000100 and i
            // = 1, the first message must be 1000080, then 1000079, and so on.
            long expectedSeq = anchor - i * PAGE_SIZE + 1;
            int validCount = 0;
            for (ChatMessage msg : page) {
                // Messages with status 2 are left out of the results and out of filteredCount, but
                // they still take part in the continuity check below.
                if (msg.getStatus() != 2) {
                    filteredCount++;
                    results.add(msg);
                }
                if (!isValid) {
                    // 检查连续性：期望的序列号与实际序列号相差1
                    if (expectedSeq - msg.getSequence() == 1) {
                        validCount++;
                    }
                    expectedSeq = msg.getSequence();
                }
            }

            if (!isValid) {
                isValid = validCount == page.size();
            }

            if (!isValid) {
                // 如果不连续，清空结果并退出
                results.clear();
                return results;
            } else if (isValid && filteredCount >= MIN_VALID_LOCAL_LIMIT) {
                // 如果连续，并且结果限制够了 退出分页请求
                break;
            }
        }
        return results;
    }

    /**
     * 快速加载本地消息，拿到一条有效消息就停止
     */
    private List<ChatMessage> loadLocalMessagesFast(int chatType, long chatId, long anchor, long endSeq) {
        List<ChatMessage> results = new ArrayList<>();
        int filteredCount = 0;

        // Same walk as loadLocalMessages, but with pages of INITIAL_LOCAL_LIMIT and a cap of 4
        // pages, so it covers at most 200 sequences.
        for (int i = 0; i < 4; i++) {
            List<ChatMessage> page;
            if (!isAnonymous) {
                page = ChatStore.getInstance().loadMessageRange(
                        anchor - i * INITIAL_LOCAL_LIMIT,
                        endSeq - i * INITIAL_LOCAL_LIMIT,
                        chatType, chatId,
                        INITIAL_LOCAL_LIMIT, false);
            } else {
                page = ChatDataStore.getInstance().loadMessagesInRange(
                        anchor - i * INITIAL_LOCAL_LIMIT,
                        endSeq - i * INITIAL_LOCAL_LIMIT,
                        chatType, chatId,
                        INITIAL_LOCAL_LIMIT, false);
            }
            if (page == null || page.isEmpty()) {
                break;
            }
            batchMinSeq = page.get(page.size() - 1).getSequence();
            // 本页从会话第一条消息开始
            reachedStart = page.get(0).getSequence() == MIN_SEQ_VALUE;
            boolean isValid = page.size() == INITIAL_LOCAL_LIMIT;
            long expectedSeq = anchor - i * INITIAL_LOCAL_LIMIT + 1;
            int validCount = 0;
            for (ChatMessage msg : page) {
                if (msg.getStatus() != 2) {
                    filteredCount++;
                    if (msg.getMessageType() != 99) {
                        // The return value is discarded. The call is made only for its effect
                        // inside getExtra, and type 99 messages skip it.
                        msg.getExtra();
                    }
                    results.add(msg);
                }
                if (!isValid) {
                    // 检查连续性：期望的序列号与实际序列号相差1
                    if (expectedSeq - msg.getSequence() == 1) {
                        validCount++;
                    }
                    expectedSeq = msg.getSequence();
                }
            }

            if (!isValid) {
                isValid = validCount == page.size();
            }

            if (!isValid) {
                // 如果不连续，清空结果并退出
                results.clear();
                return results;
            } else if (isValid && filteredCount >= 1) {
                // 如果连续，并且结果限制够了 退出分页请求
                break;
            }
        }
        return results;
    }

    /**
     * 拉取新的聊天消息(私聊)
     */
    private List<ChatMessage> pullNewChat(long peerUid, long start, int limit) {
        // A peer id of 0 returns null before any network call.
        if (peerUid == 0) {
            return null;
        }
        List<ChatMessage> messageJsonData = new ArrayList<>();
        MiliaoChatMessage.PullNewChatMessageRequest.Builder builder = MiliaoChatMessage.PullNewChatMessageRequest.newBuilder();
        builder.setUid(AccountManager.getInstance().getUuid());

        builder.setPeer(peerUid);
        builder.setStartSeq(start);
        builder.setLimit(limit);
        builder.setFlag(1);
        PacketData packetData = new PacketData();
        // Anonymous sessions use a different command and are parsed by MeetChatManager instead of
        // ChatManager.
        if (!isAnonymous) {
            packetData.setCommand("miliao.chat.pullNew");
        } else {
            packetData.setCommand("anonymous.chat.pullNew");
        }
        packetData.setData(builder.build().toByteArray());
        PacketData retData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        if (retData == null) {
            LogUtil.error("ChatMsgPresenter" + "pullNewChat fail , retData == null");
            return null;
        }
        MiliaoChatMessage.PullNewChatMessageResponse rspData = null;
        try {
            rspData = MiliaoChatMessage.PullNewChatMessageResponse.parseFrom(retData.getData());
            if (rspData != null && rspData.getRet() == 0) {
                List<MiliaoChatMessage.ChatMessage> messageList = rspData.getChatMessageList();
                if (messageList != null && !messageList.isEmpty()) {
                    for (MiliaoChatMessage.ChatMessage message : messageList) {
                        ChatMessage msg = null;
                        if (!isAnonymous) {
                            msg = ChatManager.getInstance().convertChatMessage(message);
                        } else {
                            msg = MeetChatManager.getInstance().parseMessage(message);
                        }
                        if (msg != null) {
                            messageJsonData.add(msg);
                        }
                    }
                } else {
                    LogUtil.error("ChatMsgPresenter" + "pullNewChat no data");
                }
            } else {
                LogUtil.error("ChatMsgPresenter" + "pullNewChat fail , rspData == " + (rspData == null ? "null" : rspData.getRet()));
                return null;
            }
            // Returns null for any failure: no reply, a non-zero ret, or a parse error. It returns
            // an empty list when the call succeeded but there were no messages, so callers must
            // tell the two apart.
            return messageJsonData;
        } catch (InvalidProtocolBufferException e) {
            LogUtil.error("ChatMsgPresenter" + "pullNewChat InvalidProtocolBufferException:" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 拉取新的群聊消息
     */
    private List<ChatMessage> pullNewGroup(long gid, long startSeq, int limit) {
        // Anonymous sessions have no group pull, so this returns null without sending anything.
        if (gid == 0 || isAnonymous) {
            return null;
        }

        List<ChatMessage> messageJsonData = new ArrayList<>();
        MiliaoGroupMessage.PullNewGroupMessageRequest.Builder builder = MiliaoGroupMessage.PullNewGroupMessageRequest.newBuilder();
        builder.setFrom(AccountManager.getInstance().getUuid());
        builder.setGroupId(gid);
        // The group request sends one below startSeq, while the private-chat request sends its
        // start unchanged. A startSeq of 1000050 is sent as 1000049.
        builder.setStartSeq(startSeq - 1);
        builder.setLimit(limit);
        PacketData packetData = new PacketData();
        packetData.setCommand("miliao.group.pullNew");
        packetData.setData(builder.build().toByteArray());
        PacketData retData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        if (retData == null) {
            LogUtil.error("ChatMsgPresenter" + "pullNewGroup fail,  retData = null ");
            return null;
        }
        MiliaoGroupMessage.PullNewGroupMessageResponse rspData = null;
        try {
            rspData = MiliaoGroupMessage.PullNewGroupMessageResponse.parseFrom(retData.getData());
            if (rspData != null && rspData.getRet() == 0) {
                List<MiliaoGroupMessage.GroupMessage> messageList = rspData.getGroupMessageList();
                if (messageList != null && !messageList.isEmpty()) {
                    for (MiliaoGroupMessage.GroupMessage message : messageList) {
                        ChatMessage msg = ChatManager.getInstance().convertGroupMessage(message);
                        if (msg != null) {
                            messageJsonData.add(msg);
                        }
                    }
                } else {
                    LogUtil.error("ChatMsgPresenter" + "pullNewGroup,  no data ");
                }
            } else {
                LogUtil.error("ChatMsgPresenter" + "pullNewGroup fail,  rspData = " + (rspData == null ? " null " : rspData.getRet()));
                return null;
            }
            return messageJsonData;
        } catch (InvalidProtocolBufferException e) {
            LogUtil.error("ChatMsgPresenter" + "pullNewGroup,  InvalidProtocolBufferException: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 拉取旧的聊天消息(私聊)
     */
    private List<ChatMessage> pullOldChat(int chatType, long peerUid, long start, long end, int limit) {
        if (peerUid == 0) {
            return null;
        }
        List<ChatMessage> messageJsonData = new ArrayList<>();
        MiliaoChatMessage.PullOldChatMessageRequest.Builder builder = MiliaoChatMessage.PullOldChatMessageRequest.newBuilder();
        builder.setUid(AccountManager.getInstance().getUuid());
        builder.setPeer(peerUid);
        builder.setStartSeq(start);
        int direction = 1;
        builder.setFlag(direction);
        builder.setLimit(limit);
        PacketData packetData = new PacketData();
        if (!isAnonymous) {
            packetData.setCommand("miliao.chat.pullOld");
        } else {
            packetData.setCommand("anonymous.chat.pullOld");
        }
        packetData.setData(builder.build().toByteArray());
        PacketData retData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        if (retData == null) {
            LogUtil.error("ChatMsgPresenter" + "pullOldChat fail , retData == null");
            return null;
        }
        MiliaoChatMessage.PullOldChatMessageResponse rspData = null;
        try {
            rspData = MiliaoChatMessage.PullOldChatMessageResponse.parseFrom(retData.getData());
            if (rspData != null && rspData.getRet() == 0) {
                List<MiliaoChatMessage.ChatMessage> messageList = rspData.getChatMessageList();
                if (messageList != null && !messageList.isEmpty()) {
                    for (MiliaoChatMessage.ChatMessage message : messageList) {
                        ChatMessage msg = null;
                        if (!isAnonymous) {
                            msg = ChatManager.getInstance().convertChatMessage(message);
                        } else {
                            msg = MeetChatManager.getInstance().parseMessage(message);
                        }
                        if (msg != null) {
                            messageJsonData.add(msg);
                        }
                    }
                } else {
                    LogUtil.error("ChatMsgPresenter" + "pullOldChat no data");
                }
            } else {
                LogUtil.error("ChatMsgPresenter" + "pullOldChat fail , rspData == " + (rspData == null ? "null" : rspData.getRet()));
                return null;
            }
            return messageJsonData;
        } catch (InvalidProtocolBufferException e) {
            LogUtil.error("ChatMsgPresenter" + "pullOldChat InvalidProtocolBufferException:" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 拉取旧的群聊消息
     */
    private List<ChatMessage> pullOldGroup(long gid, long startSeq, long endSeq, int limit) {
        if (gid == 0 || isAnonymous) {
            return null;
        }
        List<ChatMessage> messageJsonData = new ArrayList<>();
        MiliaoGroupMessage.PullOldGroupMessageRequest.Builder builder = MiliaoGroupMessage.PullOldGroupMessageRequest.newBuilder();
        builder.setFrom(AccountManager.getInstance().getUuid());
        builder.setGroupId(gid);
        builder.setStartSeq(startSeq);
        int direction = 1;
        builder.setFlag(direction);
        builder.setLimit(limit);
        PacketData packetData = new PacketData();
        packetData.setCommand("miliao.group.pullOld");
        packetData.setData(builder.build().toByteArray());
        PacketData retData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        if (retData == null) {
            LogUtil.error("ChatMsgPresenter" + "pullOldGroup fail,  retData = null ");
            return null;
        }
        MiliaoGroupMessage.PullOldGroupMessageResponse rspData = null;
        try {
            rspData = MiliaoGroupMessage.PullOldGroupMessageResponse.parseFrom(retData.getData());
            if (rspData != null && rspData.getRet() == 0) {
                List<MiliaoGroupMessage.GroupMessage> messageList = rspData.getGroupMessageList();
                if (messageList != null && !messageList.isEmpty()) {
                    for (MiliaoGroupMessage.GroupMessage message : messageList) {
                        ChatMessage msg = ChatManager.getInstance().convertGroupMessage(message);
                        if (msg != null) {
                            messageJsonData.add(msg);
                        }
                    }
                } else {
                    LogUtil.error("ChatMsgPresenter" + "pullOldGroup,  no data ");
                }
            } else {
                LogUtil.error("ChatMsgPresenter" + "pullOldGroup fail,  rspData = " + (rspData == null ? " null " : rspData.getRet()));
                return null;
            }
            return messageJsonData;
        } catch (InvalidProtocolBufferException e) {
            LogUtil.error("ChatMsgPresenter" + "pullOldGroup,  InvalidProtocolBufferException: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 以秒级时间戳乘以1000再加上随机数生成的id
     */
    public static long generateTimeBasedId() {
        // nextInt(999) yields 0..998, so the last three digits never reach 999. At 5 seconds the
        // id falls in 5000..5998. Two calls in the same second differ only by the random part.
        return CalendarUtils.currentTimeSeconds() * 1000L + random.nextInt(999);
    }

    /**
     * 访客加入群聊
     */
    public void visitJoinGroup(long groupId, final int type) {
        AsyncExecutor.submitTaskSerial(new Runnable() {
            public void run() {
                GroupC2S.VisitorJoinGroupReq.Builder builder = GroupC2S.VisitorJoinGroupReq.newBuilder();
                builder.setGid(groupId);
                builder.setUid(AccountManager.getInstance().getUuid());
                PacketData packetData = new PacketData();
                packetData.setCommand("mixchat.groupmanage.visitorJoinGroup");
                packetData.setData(builder.build().toByteArray());
                PacketData retData = MiLinkClientAdapter.getInstance().sendSync(packetData);
                GroupC2S.VisitorJoinGroupRsp rspData = null;
                // Both the transport code and the business code must be 0 before the body is
                // parsed.
                if (retData == null || retData.getMnsCode() != 0 || retData.getBusiCode() != 0) {
                    LogUtil.error("ChatMsgPresenter" + "visitJoinGroup fail , retData == " + (retData == null ? "null" : retData.getBusiCode()));
                    return;
                }
                try {
                    rspData = GroupC2S.VisitorJoinGroupRsp.parseFrom(retData.getData());
                    if (rspData != null && rspData.getRetCode() == 0) {
                        //加入群聊成功
                        if (!disposed) {
                            visitorGroupId = groupId;
                            ChatManager.getInstance().visitorGroupId = visitorGroupId;
                            // This queues a second serial task, which runs after the current one
                            // returns.
                            loadRecentMessages(type);
                        }
                    } else {
                        LogUtil.error("ChatMsgPresenter" + "visitJoinGroup fail , rspData == " + (rspData == null ? "null" : rspData.getRetCode()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 访客退出群聊
     */
    public void visitExitGroup(long groupId) {
        // This does nothing unless a visitor join has succeeded, so it is safe to call after a
        // normal join.
        if (visitorGroupId == 0) {
            return;
        }
        AsyncExecutor.submitTaskSerial(new Runnable() {
            public void run() {
                GroupC2S.VisitorExitGroupReq.Builder builder = GroupC2S.VisitorExitGroupReq.newBuilder();
                builder.setGid(groupId);
                builder.setUid(AccountManager.getInstance().getUuid());
                PacketData packetData = new PacketData();
                packetData.setCommand("mixchat.groupmanage.visitorExitGroup");
                packetData.setData(builder.build().toByteArray());
                PacketData retData = MiLinkClientAdapter.getInstance().sendSync(packetData);
                GroupC2S.VisitorExitGroupRsp rspData = null;
                if (retData == null || retData.getMnsCode() != 0 || retData.getBusiCode() != 0) {
                    LogUtil.error("ChatMsgPresenter" + "visitExitGroup fail , retData == " + (retData == null ? "null" : retData.getBusiCode()));
                } else {
                    try {
                        rspData = GroupC2S.VisitorExitGroupRsp.parseFrom(retData.getData());
                        if (rspData != null && rspData.getRetCode() == 0) {
                            //退出群聊成功
                            if (!disposed) {
                                // Cleared only when the loader is still live, so a disposed loader
                                // keeps its last visitor group id.
                                visitorGroupId = 0;
                            }
                        } else {
                            LogUtil.error("ChatMsgPresenter" + "visitExitGroup fail , rspData == " + (rspData == null ? "null" : rspData.getRetCode()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Runs on the calling thread right away, before the exit request completes and whatever
        // its outcome. The loader's own visitorGroupId is cleared only when the server reports
        // success.
        ChatManager.getInstance().visitorGroupId = 0;
    }

    public void enterGroup(final long groupId) {
        GroupManager.instance.joinGroupBySelf(groupId, new MessageCallback() {
            @Override
            public void callBack(@NotNull Message message) {
                switch (message.what) {
                    case 0:
                        if (message.obj instanceof GroupInfo) {
                            // The event is posted even when the loader is already disposed. Only
                            // the view refresh is skipped.
                            EventBus.getDefault().post(new ChatFlagEvent(groupId, true));

                            if (!disposed) {
                                AppEnv.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        chatView.onDataChanged();
                                    }
                                });
                            }
                            // After a real join, the visitor membership is dropped.
                            visitExitGroup(groupId);
                        }
                        break;
                    case 1:
                        // Failure code 30005 shows the member_is_full toast, and every other
                        // failure shows the generic one. Message codes other than 0 and 1 are
                        // ignored.
                        if (message.obj instanceof Integer && (Integer) message.obj == 30005) {
                            ToastUtils.showShortToast(R.string.muc_setting_member_is_full);
                        } else {
                            ToastUtils.showShortToast(R.string.handle_failure);
                        }
                        break;
                }
            }
        });
    }

    public void loadRecentMessages(final int type) {
        AsyncExecutor.submitTaskSerial(new Runnable() {
            public void run() {
                // Only type 0 loads anything. Other types submit a task that does nothing.
                if (type == 0) {
                    final List<ChatMessage> list = pullVisitorOldGroup(chatId, 50);
                    // Sorted only when there are at least two entries. The list may also be null.
                    if (list != null && list.size() > 1) {
                        Collections.sort(list);
                    }

                    if (!disposed) {
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the main handler. The view receives null when the pull
                                // failed.
                                chatView.onMessagesUpdated(list);
                            }
                        });
                    }
                }
            }
        });
    }

    private List<ChatMessage> pullVisitorOldGroup(long gid, int limit) {
        if (gid == 0 || isAnonymous) {
            return null;
        }
        List<ChatMessage> messageJsonData = new ArrayList<>();
        MiliaoGroupMessage.PullOldGroupMessageRequest.Builder builder = MiliaoGroupMessage.PullOldGroupMessageRequest.newBuilder();
        builder.setFrom(AccountManager.getInstance().getUuid());
        builder.setGroupId(gid);
        // The visitor pull starts at sequence 0 with flag 0 and uses its own visitor command.
        builder.setStartSeq(0);
        int direction = 0;
        builder.setFlag(direction);
        builder.setLimit(limit);
        PacketData packetData = new PacketData();
        packetData.setCommand("miliao.group.visitorPullOld");
        packetData.setData(builder.build().toByteArray());
        PacketData retData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        if (retData == null) {
            LogUtil.error("ChatMsgPresenter" + "visitPullOldGroup fail,  retData = null ");
            return null;
        }
        MiliaoGroupMessage.PullOldGroupMessageResponse rspData = null;
        try {
            rspData = MiliaoGroupMessage.PullOldGroupMessageResponse.parseFrom(retData.getData());
            if (rspData != null && rspData.getRet() == 0) {
                List<MiliaoGroupMessage.GroupMessage> messageList = rspData.getGroupMessageList();
                // An empty reply still returns an empty list, not null.
                if (messageList == null || messageList.isEmpty()) {
                    LogUtil.error("ChatMsgPresenter" + "visitPullOldGroup,  no data ");
                } else {
                    ChatMessage msg;
                    for (MiliaoGroupMessage.GroupMessage message : messageList) {
                        msg = ChatManager.getInstance().convertGroupMessage(message);
                        if (msg != null && msg.getStatus() != 2) {
                            // Marked as read so that storeMessages will keep these messages.
                            msg.readState = 1;
                            // loadedIds removes duplicates across calls, and nothing here takes
                            // ids back out of it.
                            if (!loadedIds.contains(msg.getMessageId())) {
                                messageJsonData.add(msg);
                                loadedIds.add(msg.getMessageId());
                            }
                        }
                    }
                }
            } else {
                LogUtil.error("ChatMsgPresenter" + "visitPullOldGroup fail,  rspData = " + (rspData == null ? " null " : rspData.getRet()));
                return null;
            }
            return messageJsonData;
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 过滤掉没有序列号或 readState 为0的消息后存储
     */
    public void storeMessages(final List<ChatMessage> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }

        // This uses submitTask, not the serial queue, so stores may run in parallel with the
        // visitor join/exit tasks.
        AsyncExecutor.submitTask(new Runnable() {
            @Override
            public void run() {
                // The copy is made inside the task, so the caller must not change the list until
                // the task has run. Filtering the copy leaves the caller's list untouched.
                List<ChatMessage> msgs = new ArrayList<>(messages);
                Iterator<ChatMessage> iterator = msgs.iterator();
                while (iterator.hasNext()) {
                    ChatMessage message = iterator.next();
                    // A message with no sequence, or with readState 0, is not stored.
                    if (message.getSequence() == 0 || message.readState == 0) {
                        iterator.remove();
                    }
                }
                if (!msgs.isEmpty()) {
                    // A minSeq at or below MIN_SEQ_VALUE counts as not yet set, so only the first
                    // stored batch fixes it. Later batches leave it alone.
                    if (minSeq <= MIN_SEQ_VALUE) {
                        // Takes the first element as the minimum and the last as the maximum,
                        // which holds only when the list is sorted by ascending sequence. For
                        // example, [1000005, 1000009] gives minSeq 1000005 and maxSeq2 1000009. A
                        // later batch [1000010..1000012] keeps minSeq and moves maxSeq2 to
                        // 1000012.
                        minSeq = msgs.get(0).getSequence();
                    }
                    // Overwritten by every batch, even when that batch's last sequence is lower
                    // than the current value.
                    maxSeq2 = msgs.get(msgs.size() - 1).getSequence();
                    ChatStore.getInstance().saveMessages(msgs);
                }
            }
        });
    }

    private class MultiSendHandler extends BackgroundHandler {

        private MultiSendHandler() {
            super("MultiSendRighHandler");
        }

        @Override
        protected void processMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The queue may be null before anything has been queued, and an empty or null
                    // queue is a no-op.
                    if (multiSendQueue == null || multiSendQueue.isEmpty()) {
                        return;
                    }
                    // The queue is first-in first-out, and each what = 1 message sends exactly one
                    // entry.
                    OutgoingMessage outgoingMessage = multiSendQueue.remove(0);
                    if (outgoingMessage != null) {
                        if (outgoingMessage.isSelf) {
                            UploadManager.uploadVideo(outgoingMessage.extra, outgoingMessage.callback, outgoingMessage.message, outgoingMessage.listener);
                        } else {
                            UploadManager.uploadImage(outgoingMessage.receiverId, outgoingMessage.text, outgoingMessage.isGroup, outgoingMessage.listener);
                        }
                    } else {
                        // A null entry is not uploaded. Instead, the next send is dispatched.
                        dispatchNextSend();
                    }
                    break;
            }
        }
    }
}
