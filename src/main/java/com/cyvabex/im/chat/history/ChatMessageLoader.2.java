package com.cyvabex.im.chat.history;

import android.os.Message;
import com.cyvabex.im.base.DisposableHolder;
import com.cyvabex.im.base.DisposingObserver;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.bean.BuddyPair;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.bean.OutgoingMessage;
import com.cyvabex.im.chat.extra.BannerMsg;
import com.cyvabex.im.chat.listener.MessageCallbacks;
import com.cyvabex.im.chat.util.ChatMessageUtils;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.db.core.DbManager;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.log.ImLog;
import com.cyvabex.im.library.thread.BackgroundHandler;
import com.cyvabex.im.library.upload.UploadManager;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.meet.bottle2.ChatDataStore;
import com.cyvabex.im.meet.bottle2.MeetChatManager;
import com.cyvabex.im.milink.MiLinkClientAdapter;
import com.cyvabex.im.util.AsyncExecutor;

import io.reactivex.functions.Function;
import io.reactivex.g_2;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Loads and merges chat message pages for one conversation, tracking shown seq ranges and loaded
 * chat ids for deduplication. Each result is checked against disposed before it reaches chatView.
 */
public class ChatMessageLoader extends DisposableHolder {



    private static Random random = new Random();
    public int chatType;
    /**
     * This is a synchronized set because it is cleared and filled from background query stages,
     * from AsyncExecutor tasks, and from the main thread.
     */
    public Set<Long> loadedIds = Collections.synchronizedSet(new HashSet<Long>());
    public long boundary = 0;// 首次查询的未读消息sequence
    public int pendingCount2 = 0;
    public int retryCount = 0;
    private long firstShowUnreadSeq = 0L;// 首次分页显示未读消息的seq
    private HashSet<Long> pendingIds = new HashSet<>();
    private int loadState = 0;// 同步拉取到的消息数
    /**
     * Stays 0 until the first showMessages post has run.
     */
    private long fromSeq = 0;// 上次展示消息的时间
    private boolean isAnonymous = false;
    // 服务器最大seq
    private long maxSeq = 0;
    // 当前展示的最小seq
    private long minSeq = 0;
    /**
     * The seq range of the load in progress. It is copied to maxSeq2 and minSeq only on the main
     * thread.
     */
    private long batchMaxSeq = 0;
    private long batchMinSeq = 0;
    // 当前展示的最大seq
    private long maxSeq2 = 0;
    // 划线基准线
    private long baselineSeq = 0;
    private int pendingCount = 0;// 分页后显示未读数时的确定
    // 按该seq定位加载消息
    private long anchorSeq = 0;
    private MessageCallbacks.MessageListener chatView;
    /**
     * Loads the first page for one conversation. It tries an anchor load first, then a DB-only
     * load when offline and no sync is needed, then an unread-boundary load, and finally the
     * latest page. loadedIds and pendingCount are cleared first so that ids from an earlier load
     * do not filter this one out. isLoggedIn is read once on the calling thread.
     */
    public void loadFirstPage(final int type, final long id, final boolean needSyncMsg) {
        loadedIds.clear();// clear before load first page
        pendingCount = 0;
        boolean isLoggedIn = MiLinkClientAdapter.getInstance().isLoggedIn();

        g_2.a("")
                .a(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return queryFirstPage((String) o);
                    }

                    public List<ChatMessage> queryFirstPage(String s) throws Exception {
                        ImLog.warn("---getFirstPageMessage firstQueryUnreadSeq=" + boundary + ",needSyncMsg=" + needSyncMsg);
                        // If the anchored load finds nothing, execution falls through to the
                        // latest-page load.
                        if (anchorSeq > 0) {
                            // Case: 请求消息到 anchorSeq
                            List<ChatMessage> messages = loadUnreadMessages(type, id);
                            if (messages != null && messages.size() > 0) {
                                return messages;
                            }
                        } else if (!isLoggedIn && !needSyncMsg) {
                            List<ChatMessage> messages6;
                            if (!isAnonymous) {
                                messages6 = ChatStore.getInstance()
                                        .loadLatestMessagesFiltered(type, id, 20);
                            } else {
                                messages6 = ChatDataStore.getInstance().loadRecentMessagesExcludingTypes(type, id, 20);
                            }

                            if (messages6 != null && !messages6.isEmpty()) {
                                // The store returns newest first, so index 0 holds the max and the
                                // last item the min. For seqs 120 down to 101, max is 120 and min
                                // is 101. The list is then reversed to oldest first.
                                batchMaxSeq = messages6.get(0).getSequence();
                                batchMinSeq = messages6.get(messages6.size() - 1).getSequence();
                                Collections.reverse(messages6);
                            }

                            return messages6;
                        } else if (boundary > 0) {
                            // Case: 首次分页拉取格子内消息
                            List<ChatMessage> messages5;
                            if (!isAnonymous) {
                                messages5 = ChatStore.getInstance()
                                        .loadMessagesAfter(type, id, boundary, 20);
                            } else {
                                messages5 = ChatDataStore.getInstance().loadMessagesSince(type, id, boundary, 20);
                            }
                            if (messages5 != null && messages5.size() > 0) {
                                boolean consistencyGuaranteed = false;
                                batchMinSeq = messages5.get(0).getSequence();
                                // The batch is treated as consistent only when it starts no later
                                // than boundary + 1. With boundary 500, a first seq of 501 passes,
                                // while a first seq of 503 means the messages just after the
                                // boundary are missing.
                                if (batchMinSeq <= boundary + 1) {
                                    consistencyGuaranteed = true;
                                }
                                batchMaxSeq = messages5.get(messages5.size() - 1).getSequence();
                                List<ChatMessage> messages4 = new ArrayList<>();
                                boolean continuous = false;
                                long lastSeq4 = boundary;
                                int index = 0;
                                for (ChatMessage message : messages5) {
                                    // Only the first message may sit at or before boundary + 1;
                                    // every later one must be exactly one above the previous. With
                                    // boundary 500, the run 500, 501, 502 is accepted, but 500,
                                    // 501, 503 stops before 503. Status 2 messages still advance
                                    // lastSeq4 and index, so they keep the chain unbroken even
                                    // though they are not shown.
                                    continuous = (index == 0 && message.getSequence() - lastSeq4 <= 1)
                                            || message.getSequence() - lastSeq4 == 1;
                                    if (continuous) {
                                        if (message.getStatus() != 2) {
                                            messages4.add(message);
                                            if (message.getSequence() >= boundary && message.getMessageType()
                                                    == 1 && message.getExtra() != null) {
                                                BannerMsg bannerMsg = (BannerMsg) message.getExtra();
                                                if (bannerMsg.type == 2 &&
                                                        bannerMsg.data != null) {
                                                    if (bannerMsg.data.unreadCount > 0) {
                                                        // pendingCount takes the unreadCount of the last
                                                        // qualifying banner in the run.
                                                        pendingCount = bannerMsg.data.unreadCount;
                                                    }
                                                }
                                            }
                                        }
                                        lastSeq4 = message.getSequence();
                                        index++;
                                    } else {
                                        break;
                                    }
                                }
                                // 首页未读消息是否足够分页显示，同时保证数据连续
                                boolean needFallback;
                                if (messages4.size() > 0) {
                                    // Fifteen or more continuous messages are returned directly
                                    // only when the batch is also consistent, and the first of
                                    // them becomes firstShowUnreadSeq.
                                    if (messages4.size() >= 15) {
                                        if (consistencyGuaranteed) {
                                            firstShowUnreadSeq = messages4.get(0).getSequence();
                                            return messages4;
                                        }
                                        needFallback = true;
                                    } else if (index >= messages5.size()) {
                                        needFallback = false;
                                    } else {
                                        // Case: 格子内消息不连续
                                        ImLog.warn(
                                                "--第一页未读消息不连续 result.size=" + messages4.size() + ",db.size=" + messages5
                                                        .size());
                                        needFallback = true;
                                    }
                                } else {
                                    needFallback = true;
                                }
                                if (needFallback || needSyncMsg) {
                                    // Fallback[格子内消息不足，补拉最新消息]
                                    loadedIds.clear();
                                    // With 10 or more continuous messages, they are shown starting
                                    // from their own min seq at index 0. With fewer, the latest DB
                                    // page is shown instead.
                                    if (messages4.size() >= 10) {
                                        // 格子消息比较多，显示从分页最小seq开始
                                        long localMinSeq = messages4.get(0).getSequence();
                                        showMessages(messages4, localMinSeq, 0);
                                    } else {
                                        // 格子消息比较少，从数据库拉取最新一页，从第一条未读开始显示
                                        List<ChatMessage> messages2;
                                        if (!isAnonymous) {
                                            messages2 = ChatStore.getInstance()
                                                    .loadLatestMessagesFiltered(type, id, 20);
                                        } else {
                                            messages2 = ChatDataStore.getInstance()
                                                    .loadRecentMessagesExcludingTypes(type, id, 20);
                                        }
                                        if (messages2 != null && !messages2.isEmpty()) {
                                            batchMaxSeq = messages2.get(0).getSequence();
                                            batchMinSeq = messages2.get(messages2.size() - 1).getSequence();
                                            Collections.reverse(messages2);
                                            int showFromIndex = -1;
                                            long showFromSeq = 0L;
                                            // The display starts at the first message at or above
                                            // boundary. If there is none, the index stays -1 and
                                            // the seq stays 0.
                                            for (int i = 0; i < messages2.size(); i++) {
                                                ChatMessage message = messages2.get(i);
                                                if (message.getSequence() < boundary) {
                                                    continue;
                                                }
                                                showFromIndex = i;
                                                showFromSeq = message.getSequence();
                                                break;
                                            }
                                            showMessages(messages2, showFromSeq, showFromIndex);
                                        }
                                    }
                                    // start refresh
                                    startRefresh();
                                    List<ChatMessage> messages3 = null;
                                    if (needSyncMsg) {
                                        List<ChatMessage> syncedMessages = loadMessages(type, id);
                                        loadState = syncedMessages == null ? 0 : syncedMessages.size();
                                    } else {
                                        // 先根据当前 boundary 加载一页
                                        messages3 = loadHistory(type, id, boundary, baselineSeq);
                                    }
                                    // messages3 is set only on the non-sync path. After a sync, or
                                    // when history is empty, the batch range resets to 0 and the
                                    // latest page below is loaded.
                                    if (messages3 != null && messages3.size() > 0) {
                                        ChatMessage lastMessage = messages3.get(messages3.size() - 1);
                                        // baselineSeq only moves forward, to the larger of itself
                                        // and the last loaded seq.
                                        baselineSeq = baselineSeq < lastMessage.getSequence() ?
                                                lastMessage.getSequence() : baselineSeq;
                                        markRead(type, id, lastMessage, baselineSeq, false);
                                        // Only a page of more than 12 is returned here; a smaller
                                        // one falls through to the latest-page load below.
                                        if (messages3.size() > 12) {
                                            batchMinSeq = messages3.get(0).getSequence();
                                            batchMinSeq = messages3.get(messages3.size() - 1).getSequence();
                                            for (int i = messages3.size() - 1; i >= 0; i--) {
                                                ChatMessage message = messages3.get(i);
                                                if (message.getSequence() >= boundary && message.getMessageType() == 1
                                                        && message.getExtra() != null) {
                                                    BannerMsg bannerMsg = (BannerMsg) message.getExtra();
                                                    if (bannerMsg.type == 2 && bannerMsg.data != null
                                                            && bannerMsg.data.unreadCount > 0) {
                                                        pendingCount = bannerMsg.data.unreadCount;
                                                        return messages3;
                                                    }
                                                }
                                            }
                                            return messages3;
                                        }
                                    } else {
                                        batchMaxSeq = 0;
                                        batchMinSeq = 0;
                                    }
                                }
                            }
                        }

                        anchorSeq = 0;
                        loadedIds.clear();
                        List<ChatMessage> messages;
                        if (!isAnonymous) {
                            messages = ChatStore.getInstance().loadLatestMessages(type, id, 20);
                        } else {
                            messages = ChatDataStore.getInstance().loadRecentMessages(type, id, 20);
                        }
                        if (messages != null && messages.size() > 0) {
                            batchMaxSeq = messages.get(0).getSequence();
                            batchMinSeq = messages.get(messages.size() - 1).getSequence();
                            // 消息连续性
                            List<ChatMessage> validMessages = new ArrayList<>();
                            boolean continuous = false;
                            long lastSeq3 = 0;
                            // The DB returns newest first, so continuity here means each seq is
                            // exactly one below the previous one. lastSeq3 == 0 marks the first
                            // item. Status 2 is checked only after continuity, so skipped messages
                            // still count toward the chain.
                            for (ChatMessage message : messages) {
                                if (lastSeq3 == 0) {
                                    continuous = true;
                                    lastSeq3 = message.getSequence();
                                } else {
                                    continuous = lastSeq3 - message.getSequence() == 1;
                                    lastSeq3 = message.getSequence();
                                }
                                if (!continuous) {
                                    break;
                                }
                                if (message.getStatus() == 2) {
                                    continue;
                                }
                                validMessages.add(message);
                            }
                            if (validMessages.size() < 15) {
                                if (validMessages.size() > 0 && messages.size() < 20 && continuous) {
                                    // 实际查出来的数据小于20，又连贯，查询完成
                                    Collections.reverse(validMessages);
                                    return validMessages;
                                } else if (messages.size() >= 20 && batchMinSeq > 1000000 + 1 && continuous) {
                                    // 实际查出来的数据大于等于20，连贯， 继续往前多查一组
                                    long endSeq = batchMinSeq - 1;
                                    long startSeq = batchMinSeq - 20;
                                    List<ChatMessage> list = loadLocalMessages2(type, id, endSeq, startSeq);
                                    for (ChatMessage chatMessage : list) {
                                        validMessages.add(chatMessage);
                                    }
                                }
                            }
                            // Fewer than 12 messages, or a sync request, shows the local page at
                            // once, but only if nothing has been shown yet (fromSeq == 0). A
                            // network refresh follows.
                            if (validMessages.size() < 12 || needSyncMsg) {
                                // start refresh
                                Collections.reverse(validMessages);
                                if (fromSeq == 0) {
                                    showMessages(validMessages, 0L, -1);
                                }
                                startRefresh();
                                // The ids are copied before clearing so that synced messages can
                                // be deduplicated by chat id against what was loaded.
                                HashSet<Long> ids = new HashSet<>(loadedIds);
                                loadedIds.clear();
                                // batchMinSeq never goes below 1000001 before the network loads.
                                if (batchMinSeq < 1000000 + 1) {
                                    batchMinSeq = 1000000 + 1;
                                }
                                if (needSyncMsg) {
                                    messages = loadMessages(type, id);
                                    if (messages != null && !messages.isEmpty()) {
                                        loadState = messages.size();
                                        for (ChatMessage message : messages) {
                                            if (!ids.contains(message.getChatId())) {
                                                ids.add(message.getChatId());
                                                validMessages.add(message);
                                            }
                                        }
                                    }
                                }
                                // When offline, or when the server page is empty, the local list
                                // is returned; a non-empty server page replaces it entirely.
                                List<ChatMessage> onePageMessages = isLoggedIn ? loadOlderMessages(type, id, baselineSeq,
                                        batchMaxSeq) : null;
                                if (onePageMessages == null || onePageMessages.isEmpty()) {
                                    return validMessages;
                                } else {
                                    return onePageMessages;
                                }
                            } else {
                                Collections.reverse(validMessages);
                                return validMessages;
                            }
                        } else {
                            // start refresh
                            startRefresh();
                            // An empty local DB loads history from 1000001. A null result becomes
                            // an empty list so the next stage always gets a list.
                            List<ChatMessage> history = loadHistory(type, id, 1000001, 1000001);
                            return history == null ? new ArrayList<ChatMessage>() : history;
                        }
                    }
                })
                .a(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return mergeLocalMessages((List<ChatMessage>) o);
                    }

                    // 合并未发送和正在发送的消息，并更新会话的最后一条消息
                    public List<ChatMessage> mergeLocalMessages(List<ChatMessage> list) throws Exception {
                        loadedIds.clear();
                        if (list == null) {
                            list = new ArrayList<>();
                        } else {
                            for (ChatMessage message1 : list) {
                                loadedIds.add(message1.getChatId());
                            }
                        }
                        // 断层需要重新拉取
                        if (anchorSeq > 0 && batchMaxSeq < maxSeq) {
                            return list;
                        }
                        // 1.未发送的消息
                        List<ChatMessage> messages;
                        if (!isAnonymous) {
                            messages = ChatStore.getInstance().loadUnsentMessages(type, id);
                        } else {
                            messages = ChatDataStore.getInstance().loadUnsentMessages(type, id);
                        }
                        if (messages != null && !messages.isEmpty()) {
                            for (ChatMessage message : messages) {
                                if (!loadedIds.contains(message.getChatId())) {
                                    loadedIds.add(message.getChatId());
                                    list.add(message);
                                }
                            }
                        }
                        // 2.正在发送的消息
                        if (!isAnonymous) {

                            if (ChatManager.getInstance().pendingSends.size() > 0) {
                                for (Map.Entry<Long, ChatMessage> entry : ChatManager.getInstance().pendingSends.entrySet()) {
                                    ChatMessage message = entry.getValue();
                                    if (message != null && message.getConversationType() == type && message
                                            .getTargetId() == id && !loadedIds.contains(message.getChatId())) {
                                        loadedIds.add(message.getChatId());
                                        list.add(message);
                                    }
                                }
                            }
                        } else {
                            if (MeetChatManager.getInstance().pendingMessages.size() > 0) {
                                for (Map.Entry<Long, ChatMessage> entry : MeetChatManager.getInstance().pendingMessages
                                        .entrySet()) {
                                    ChatMessage message = entry.getValue();
                                    if (message != null && message.getConversationType() == type && message
                                            .getTargetId() == id && !loadedIds.contains(message.getChatId())) {
                                        loadedIds.add(message.getChatId());
                                        list.add(message);
                                    }
                                }
                            }
                        }
                        // fromSeq holds the time of the last showMessages post. If a partial page
                        // was shown less than a second ago, this background thread sleeps a full
                        // second, so the final page does not replace it at once.
                        if (System.currentTimeMillis() - fromSeq < 1000) {
                            // 距上次展示不足1秒时稍候
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // 更新会话的最后一条消息
                        BuddyPair pair =
                                new BuddyPair(type, id);
                        ChatConversation chatConversation = null;
                        if (!isAnonymous) {
                            chatConversation = ChatManager.getInstance().conversations.get(pair);
                            if (chatConversation == null) {
                                chatConversation = ChatStore.getInstance().findConversation(type,
                                        id);
                            }
                        } else {
                            chatConversation = MeetChatManager.getInstance().conversations.get(id);
                            if (chatConversation == null) {
                                chatConversation = ChatDataStore.getInstance().findConversation(type,
                                        id);
                            }
                        }

                        if (chatConversation != null) {
                            ChatMessage conversationLastMessage = chatConversation.getMessage();
                            if (conversationLastMessage != null && conversationLastMessage.getSequence() != 0) {
                                ChatMessage messageInDB = null;

                                if (!isAnonymous) {
                                    messageInDB = ChatStore.getInstance().findMessage(DbManager.getInstance().getDaoSession().getChatMessageDao(),
                                            type, id, conversationLastMessage.getSequence());
                                } else {
                                    messageInDB = ChatDataStore.getInstance().findDuplicateMessage(DbManager.getInstance().getDaoSession().getMeetMessageDao(),
                                            type, id, conversationLastMessage.getSequence());
                                }
                                // When the conversation's last message is stored with status 2,
                                // the preview is rebuilt from the real latest message. If no
                                // latest message exists, the old timestamp is kept, send state
                                // becomes 1 and the draft becomes empty. The event is posted only
                                // in this case.
                                if (messageInDB != null && messageInDB.getStatus() == 2) {
                                    ChatMessage realLastMessage = null;
                                    if (!isAnonymous) {
                                        realLastMessage = ChatStore.getInstance().findLastMessage(
                                                type, id);
                                    } else {
                                        realLastMessage = ChatDataStore.getInstance().findLatestMessage(
                                                type, id);
                                    }
                                    chatConversation.setLastReadTime(realLastMessage == null ?
                                            conversationLastMessage.getTimestamp() : realLastMessage
                                            .getTimestamp());
                                    chatConversation.setSendState(realLastMessage == null ?
                                            1 : realLastMessage
                                            .getMessageType());
                                    chatConversation.setDraft(realLastMessage == null ? "" :
                                            realLastMessage.toJsonString());
                                    chatConversation.setMessage(realLastMessage);
                                    chatConversation.prefix = ChatMessageUtils.getSenderName
                                            (chatConversation, realLastMessage);
                                    chatConversation.setExtra(ChatMessageUtils
                                            .getMessagePreview(realLastMessage));

                                    if (!isAnonymous) {
                                        ChatStore.getInstance().updateConversation(chatConversation);
                                        ChatManager.getInstance().putConversationByPair(pair, chatConversation);
                                    } else {
                                        ChatDataStore.getInstance().updateConversation(chatConversation);
                                        MeetChatManager.getInstance().putConversation(chatConversation);
                                    }
                                    // post update 渲染会话
                                    EventBus.getDefault().post(new EventParams.ConversationFlagEvent(chatConversation,
                                            isAnonymous));
                                }
                            }
                        }
                        return list;
                    }
                })
                .b(io.reactivex.f.a.b())
                .a(io.reactivex.a.b.a.a())// Go back to main thread
                .a(new DisposingObserver<List<ChatMessage>>() {
                    @Override
                    protected void onValue(List<ChatMessage> list) {
                        if (disposed) {
                            return;
                        }
                        batchMinSeq = 0;
                        int firstShowIndex = -1;
                        if (list != null && !list.isEmpty()) {
                            int size = list.size();
                            for (int i = 0; i < size; i++) {
                                ChatMessage message = list.get(i);

                                if (batchMinSeq == 0) {
                                    batchMinSeq = message.getSequence();
                                }
                                if (batchMaxSeq < message.getSequence()) {
                                    batchMaxSeq = message.getSequence();
                                }

                                // 找到首条展示的消息位置
                                if (boundary > 0) {
                                    if (firstShowIndex == -1 && message.getSequence() >= boundary) {
                                        firstShowIndex = i;
                                        firstShowUnreadSeq = message.getSequence();
                                    }
                                } else if (anchorSeq > 0) {
                                    // get unread
                                    if (firstShowIndex == -1 && message.getSequence() == anchorSeq) {
                                        firstShowIndex = i;
                                    }
                                }
                            }
                            // 通知展示多少条未读
                            if (pendingCount > 0) {
                                chatView.onPageChanged(pendingCount);
                                pendingCount = 0;
                            }
                        }
                        // 需要同步但未拉取到消息时延长刷新等待
                        if (needSyncMsg && loadState == 0) {
                            startRefreshWithTimeout();
                        } else {
                            stopRefresh();
                        }
                        maxSeq2 = batchMaxSeq;
                        minSeq = batchMinSeq;

                        ImLog.warn("first ,max=" + maxSeq2 + ",min="
                                + minSeq + ",firstShowUnreadSeq=" +
                                firstShowUnreadSeq + ",firstShowIndex=" + firstShowIndex + "serverMaxSeq=" + maxSeq);
                        chatView.onMessagesPageLoaded(list, firstShowUnreadSeq, firstShowIndex, false, anchorSeq,
                                baselineSeq);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (!disposed) {
                            // stop refresh
                            stopRefresh();
                            chatView.onMessagesPageLoaded(null, 0, -1, false, 0, baselineSeq);
                        }
                    }
                });
    }

    /**
     * Does nothing when disposed or when the list is null or empty. It stamps fromSeq when the
     * post runs on the main thread, and that stamp drives the one-second wait in
     * mergeLocalMessages.
     */
    public void showMessages(List<ChatMessage> list, final long showFromSeq, final int showFromIndex) {
        if (!disposed && list != null && !list.isEmpty()) {
            final List<ChatMessage> result = list;
            //主线程刷新屏幕
            AppEnv.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    fromSeq = System.currentTimeMillis();
                    chatView.onMessagesRangeLoaded(result, showFromSeq, showFromIndex);
                }
            });
        }
    }


    /**
     * Reads forward windows of 20 seqs from anchorSeq, at most 5 of them (100 seqs). It stops at
     * the first empty window or once 20 are collected, so a whole window can push the result past
     * 20. With anchor 500 the windows are 500–519, then 520–539. If fewer than 18 were found,
     * backward windows 480–499, 460–479 and so on are prepended. Status 2 messages and ids already
     * in loadedIds are skipped throughout.
     */
    public List<ChatMessage> loadUnreadMessages(final int type, final long id) {
        List<ChatMessage> result = new ArrayList<>();
        // 先向后查询5*20=100条
        for (int i = 0; i < 5; i++) {
            List<ChatMessage> messages;
            if (!isAnonymous) {
                messages = ChatStore.getInstance().loadMessagesBetween(anchorSeq +
                                i * 20, anchorSeq - 1 + (i + 1) * 20,
                        type, id, 20);
            } else {
                messages = ChatDataStore.getInstance().loadMessagesBetween(anchorSeq +
                                i * 20, anchorSeq - 1 + (i + 1) * 20,
                        type, id, 20);
            }
            if (messages != null && !messages.isEmpty()) {
                if (batchMinSeq == 0) {
                    batchMinSeq = messages.get(0).getSequence();
                }
                batchMaxSeq = messages.get(messages.size() - 1).getSequence();

                for (ChatMessage message : messages) {
                    if (message.getStatus() != 2 &&
                            !loadedIds.contains(message.getChatId())) {
                        result.add(message);
                        loadedIds.add(message.getChatId());
                    }
                }
            } else {
                break;
            }
            if (result.size() >= 20) {
                break;
            }
        }
        if (result.size() < 18) {
            // 不足时向前补齐
            for (int i = 0; i < 5; i++) {
                List<ChatMessage> onceMessages = new ArrayList<>();
                List<ChatMessage> messages;
                if (!isAnonymous) {
                    messages = ChatStore.getInstance().loadMessageRange(anchorSeq - 1 -
                                    i * 20,
                            anchorSeq - (i + 1) * 20,
                            type, id, 20, true);
                } else {
                    messages = ChatDataStore.getInstance().loadMessagesInRange(anchorSeq - 1 -
                                    i * 20,
                            anchorSeq - (i + 1) * 20,
                            type, id, 20, true);
                }
                if (messages != null && !messages.isEmpty()) {
                    batchMaxSeq = messages.get(0).getSequence();
                    if (batchMinSeq == 0) {
                        batchMinSeq = messages.get(messages.size() - 1).getSequence();
                    }
                    for (ChatMessage message : messages) {
                        if (message.getStatus() != 2
                                && !loadedIds.contains(message.getChatId())) {
                            onceMessages.add(message);
                            loadedIds.add(message.getChatId());
                        }
                    }

                    result.addAll(0, onceMessages);
                    if (result.size() >= 20) {
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Runs on AsyncExecutor. If no local messages are returned, a history page around endSeq is
     * loaded and the result is marked as a refresh. If local messages are found but start above
     * startSeq + 1, there is a gap at the low end, which also marks a refresh.
     */
    public void loadMessagesInRange(final int type, final long id, final long startSeq, final long
            endSeq) {
        AsyncExecutor.submitTask(new Runnable() {
            @Override
            public void run() {
                // DB消息连续
                List<ChatMessage> messages = loadOlderBatches(type, id, endSeq, startSeq + 1);
                boolean refresh = false;
                if (messages.isEmpty()) {
                    // DB消息不连续，拉取指定范围消息
                    List<ChatMessage> pageMessages = loadHistoryPage(type, id, endSeq, endSeq, true);
                    if (pageMessages != null) {
                        messages.addAll(pageMessages);
                        refresh = true;
                    }
                } else {
                    Collections.reverse(messages);
                    if (messages.get(0).getSequence() > startSeq + 1) {
                        refresh = true;
                    }
                }
                final List<ChatMessage> result = new ArrayList<>();
                final boolean refreshResult = refresh;
                if (!messages.isEmpty()) {
                    if (refreshResult) {
                        anchorSeq = 0;
                        loadedIds.clear();
                        batchMinSeq = messages.get(0).getSequence();
                    }
                    batchMaxSeq = messages.get(messages.size() - 1).getSequence();
                    for (ChatMessage message : messages) {
                        if (!loadedIds.contains(message.getChatId())) {
                            loadedIds.add(message.getChatId());
                            if (!refreshResult) {
                                result.add(message);
                            }
                        }
                        // In refresh mode anchorSeq and loadedIds were just cleared, and every
                        // message goes into result. Otherwise only chat ids not seen before are
                        // added.
                        if (refreshResult) {
                            result.add(message);
                        }
                    }
                    // 刷新当前会话未读数
                    clearUnread(type, id, getMaxSeq(), messages.get(messages.size() - 1).getChatId(), false);
                }
                //主线程刷新屏幕
                AppEnv.getHandler()
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                if (!disposed && chatView != null) {
                                    maxSeq2 = batchMaxSeq;
                                    minSeq = batchMinSeq;

                                    chatView.onMessagesRefreshed(result, refreshResult);
                                }
                            }
                        });
            }
        });
    }

    /**
     * A what value of 1 takes the head of multiSendQueue. isSelf entries upload video and the
     * others upload an image. A null entry moves on through dispatchNextSend, and an empty queue
     * does nothing. Other what values are ignored.
     */
    private class MultiSendHandler extends BackgroundHandler {

        private MultiSendHandler() {
            super("MultiSendRighHandler");
        }

        @Override
        protected void handleMessage2(Message msg) {
            switch (msg.what) {
                case 1:
                    if (multiSendQueue == null || multiSendQueue.isEmpty()) {
                        return;// 已经全部发送过
                    }
                    OutgoingMessage message = multiSendQueue.remove(0);
                    if (message != null) {
                        if (message.isSelf) {
                            UploadManager.uploadVideo(message.extra, message.callback, message.message, message
                                    .listener);
                        } else {
                            UploadManager.uploadImage(message.receiverId, message.text, message
                                    .isGroup, message.listener);
                        }
                    } else {
                        dispatchNextSend();
                    }
                    break;
            }
        }
    }

}
