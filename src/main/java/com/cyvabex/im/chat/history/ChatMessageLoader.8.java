package com.cyvabex.im.chat.history;

import android.app.Activity;
import android.os.Message;
import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.DisposableHolder;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.chat.bean.BuddyPair;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.bean.OutgoingMessage;
import com.cyvabex.im.chat.callback.HistoryCallback;
import com.cyvabex.im.chat.extra.BannerMsg;
import com.cyvabex.im.chat.listener.MessageListener;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.library.event.ScheduledEvent;
import com.cyvabex.im.library.event.TypedEvent;
import com.cyvabex.im.library.log.AppLog;
import com.cyvabex.im.library.message.MultiSendUtils;
import com.cyvabex.im.library.thread.BackgroundHandler;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.contract.CreateGroupPresenter;
import com.cyvabex.im.main.callback.ChatCallbacks;
import com.cyvabex.im.meet.bottle2.ChatDataStore;
import com.cyvabex.im.meet.bottle2.MeetChatManager;
import com.cyvabex.im.milink.MiLinkClientAdapter;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.cyvabex.im.proto.MiliaoGroupMessage;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Pages chat messages from the local store and the server, drops duplicates by chat id, and
 * updates read and unread state. isAnonymous switches to the Meet managers and ChatDataStore
 * instead of ChatManager and ChatStore.
 */
public class ChatMessageLoader extends DisposableHolder {

    private static final int RETRY_MAX = 5;
    private static final int PAGE_LIMIT = 20;
    private static final int PAGE_SIZE = 50;
    /**
     * Sequence checked to set reachedStart.
     */
    private static final long MSG_START_SEQ = 1000001L;

    private static final int FLAG_RECALL = 2;
    private static final int FLAG_OFFICIAL_BANNER = 1;
    private static final int BANNER_TYPE_BACK_2_NEXT = 2;

    /**
     * Keeps loadNewMessages runs from overlapping. It is cleared from both the worker and the main
     * thread, hence volatile.
     */
    public volatile boolean loading = false;
    /**
     * Last pendingSize accepted by loadNewMessages. Resetting it to 0 lets the same size through
     * again.
     */
    public int pendingCount2 = 0;
    public long cursorSeq = 0L;
    public int retryCount = 0;
    public volatile boolean reachedStart = false;
    public volatile boolean isCompressing = false;
    /**
     * Chat ids of messages already handed out, used to drop duplicates. Synchronized because
     * background tasks touch it.
     */
    public Set<Long> loadedIds = Collections.synchronizedSet(new HashSet<>());

    // 本批消息中最大/最小的 seq
    private long batchMaxSeq;
    private long batchMinSeq;

    private int loadState = 0;

    /**
     * Forward cursor for loadNewMessages, advanced from batchMaxSeq or from the last local
     * message.
     */
    private long maxSeq2;
    private long minSeq;

    private boolean isAnonymous = false;
    /**
     * Lower bound for the recorded read position, and the threshold a banner must exceed to count.
     */
    private long baselineSeq = 0L;
    private boolean hasLoaded = false;
    /**
     * Count from the newest back-to-next banner in the last batch. onPageChanged consumes it once.
     */
    private int pendingCount = 0;

    private MessageListener chatView;
    private ChatMessageLoader.MultiSendHandler sendHandler;

    private HashSet<Long> pendingIds = new HashSet<>();

    /**
     * Sends one queued item per message with what == 1. A null entry taken from the queue ends the
     * batch through finishMultiSend.
     */
    private class MultiSendHandler extends BackgroundHandler {
        private MultiSendHandler() {
            super("MultiSendRighHandler");
        }

        @Override
        protected void processMessage(Message message) {
            if (message.what == 1 && multiSendQueue != null && !multiSendQueue.isEmpty()) {
                OutgoingMessage item = (OutgoingMessage) multiSendQueue.remove(0);
                if (item != null) {
                    if (item.toGroup) {
                        MultiSendUtils.send(item.groupTarget, item.groupPayload, item.groupExtra, item.callback);
                    } else {
                        MultiSendUtils.send(item.userTarget, item.userPayload, item.userExtra, item.callback);
                    }
                } else {
                    finishMultiSend();
                }
            }
        }
    }

    public void loadNewMessages(int chatType, long chatId, long pullSeq, long pullEndSeq, int pendingSize){
        if(loading)
            return;
        // The same pendingSize twice in a row is dropped as a repeat. Every path below except a
        // successful load resets pendingCount2 to 0, so the same size can be retried after a
        // failure.
        if(pendingCount2 == pendingSize){
            AppLog.warn("相同的 itemCount 已经拉取过一次了");
            showFootProgress(false);
            return;
        }

        pendingCount2 = pendingSize;
        // Set before queuing. Each path of the task must clear it, or every later call returns at
        // the guard above.
        loading = true;
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {
                // First tries the next PAGE_LIMIT sequences from the local store. Any gap there
                // yields an empty list, which sends the request to the server.
                List<ChatMessage> localList = loadLocalMessages(chatType, chatId, maxSeq2 + 1L, maxSeq2 + 20L);
                List<ChatMessage> syncList = new ArrayList<>();
                if(localList.isEmpty()){
                    syncList = loadOlderMessages(chatType, chatId, maxSeq2 + 1L, maxSeq2);
                    if(syncList != null && !syncList.isEmpty()){
                        ChatMessage chatMessage = syncList.get(syncList.size() - 1);
                        // Marks read up to batchMaxSeq, which loadOlderMessages has just set to
                        // the highest sequence it fetched.
                        markRead(chatType, chatId, chatMessage, batchMaxSeq, true);
                    }
                } else {
                    for(ChatMessage chatMessage : localList){
                        if(!loadedIds.contains(chatMessage.getChatId())){
                            loadedIds.add(chatMessage.getChatId());
                            syncList.add(chatMessage);
                        }
                    }
                    // Every local message was already shown. The cursor still moves past them, so
                    // the next call reads the following window.
                    if(syncList.size() <= 0){
                        if(localList.size() > 0){
                            maxSeq2 = batchMaxSeq = localList.get(localList.size() -1).getSequence();
                            pendingCount2 = 0;
                            loading = false;
                            showFootProgress(false);
                            return;
                        }
                        syncList = null;
                    }
                }
                List<ChatMessage> list2 = syncList;
                // maxSeq2, minSeq and pendingCount are applied on the main handler, after the
                // batch fields were written by the worker.
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(!disposed){
                            // null means the server fetch failed; an empty list means the server
                            // had nothing newer.
                            if(list2 != null){
                                if(list2.size() == 0) {
                                    isCompressing = true;
                                    pendingCount2 = 0;
                                } else {
                                    chatView.onMessagesRemoved(list2);
                                    maxSeq2 = batchMaxSeq;
                                    minSeq = batchMinSeq;
                                    AppLog.warn("pullNew ,max="+maxSeq2+",min="+minSeq);
                                    // A back-to-next banner found in this batch moves the view by
                                    // its count, once.
                                    if(pendingCount > 0) {
                                        chatView.onPageChanged(pendingCount);
                                        pendingCount = 0;
                                    }
                                }
                            } else {
                                pendingCount2 = 0;
                            }
                        } else {
                            pendingCount2 = 0;
                        }
                        loading = false;
                        showFootProgress(false);
                    }
                });
            }
        });
    }

    public void markRead(int chatType, long chatId, ChatMessage chatMessage, long readSeq, boolean sendReadReceipt){
        ChatConversation conversation;
        BuddyPair chatPair = new BuddyPair(chatType, chatId);
        if(!isAnonymous){
            // The in-memory conversation is preferred. The stored copy is the fallback and is put
            // into the map below.
            conversation = ChatManager.getInstance().conversations.get(chatPair);
            if(conversation == null){
                conversation = ChatStore.getInstance().findConversation(chatType, chatId);
            }
        } else{
            conversation = MeetChatManager.getInstance().conversations.get(chatId);
            if(conversation == null){
                conversation = ChatDataStore.getInstance().findConversation(chatType, chatId);
            }

        }

        // Only moves forward. A readSeq at or below the stored max leaves all state untouched and
        // sends no receipt.
        if(conversation != null && conversation.getMaxMsgSeq() < readSeq) {
            conversation.setMaxMsgSeq(readSeq);
            conversation.setMyReadMsgSeq(readSeq);
            conversation.setSortWeight(0);

            if(!isAnonymous){
                ChatManager.getInstance().unreadCounts.put(chatPair, 0);
                ChatManager.getInstance().lastUnreadCounts.put(chatPair, 0);

                ChatManager.getInstance().conversations.put(chatPair, conversation);
                ChatManager.getInstance().pinnedPairs.remove(chatPair);

                ChatManager.getInstance().updateConversation(chatMessage, chatId, true, false);
            } else{
                MeetChatManager.getInstance().unreadCounts.put(chatId, 0);
                MeetChatManager.getInstance().typedUnreadCounts.put(chatId, 0);
                MeetChatManager.getInstance().conversations.put(chatId, conversation);
                MeetChatManager.getInstance().updateConversation(chatMessage, chatId, true, false);
            }
            if(sendReadReceipt){
                // The receipt is sent from a separate task, not on the calling thread.
                AsyncExecutor.submitTask(new Runnable() {
                    @Override
                    public void run() {
                        if(!isAnonymous){
                            ChatManager.getInstance().sendReadReceipt(chatType, chatId, readSeq, 0L);
                        } else {
                            MeetChatManager.getInstance().sendReadReceipt(chatType, chatId, readSeq, 0L);
                        }
                    }
                });
            }
        }
    }

    public void clearUnread(int chatType, long chatId, long readSeq, long readCid, boolean fromResume) {
        // Runs on the serial executor, so it is ordered with the background work of
        // loadNewMessages.
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {
                ChatConversation conversation;
                BuddyPair chatPair = new BuddyPair(chatType, chatId);

                if(!isAnonymous){
                    conversation = ChatManager.getInstance().conversations.get(chatPair);
                    if(conversation == null){
                        conversation = ChatStore.getInstance().findConversation(chatType, chatId);
                    }
                } else {
                    conversation = MeetChatManager.getInstance().conversations.get(chatId);
                    if(conversation == null){
                        conversation = ChatDataStore.getInstance().findConversation(chatType, chatId);
                    }

                }

                if(conversation == null) {
                    return;
                }

                Integer unreadCount;
                if(!isAnonymous){
                    // Conversations with notify mode 1 take their count from lastUnreadCounts
                    // instead of unreadCounts.
                    if(conversation.getNotifyMode() == 1){
                        unreadCount = ChatManager.getInstance().lastUnreadCounts.get(chatPair);
                    } else{
                        unreadCount = ChatManager.getInstance().unreadCounts.get(chatPair);
                    }
                } else{
                    unreadCount = MeetChatManager.getInstance().unreadCounts.get(chatId);
                }

                // Before the first load, and when not resuming, a conversation with no unread
                // messages is not rewritten. Only the typed event is posted, and a sortWeight of 1
                // is cleared.
                if (!hasLoaded && !fromResume && (unreadCount == null || unreadCount <= 0)) {
                    EventBus.getDefault().post(new TypedEvent(chatType, chatId, isAnonymous));
                    if (!isAnonymous && conversation.getSortWeight() == 1) {
                        conversation.setSortWeight(0);
                        ChatManager.getInstance().setPinned(conversation, false);
                    }
                    return;
                }
                // 已读位置不早于 baselineSeq
                long currentSeq = readSeq;
                // For example, readSeq 100 with baselineSeq 120 records 120; readSeq 130 stays
                // 130.
                if (readSeq <= baselineSeq) {
                    currentSeq = baselineSeq;
                }

                conversation.setDraftState(0);
                conversation.setMyReadMsgSeq(currentSeq);
                conversation.setVisibility(0);
                conversation.setSortWeight(0);

                if(!isAnonymous){
                    // Saved first. Then the in-memory counts are zeroed, and the conversation is
                    // added to the map only if absent, so an existing instance is kept.
                    ChatStore.getInstance().saveConversation(conversation);

                    ChatManager.getInstance().unreadCounts.put(chatPair, 0);
                    ChatManager.getInstance().lastUnreadCounts.put(chatPair, 0);
                    ChatManager.getInstance().pinnedPairs.remove(chatPair);

                    if(!ChatManager.getInstance().conversations.containsKey(chatPair)){
                        ChatManager.getInstance().putConversation(conversation);
                    }
                    EventBus.getDefault().post(new ScheduledEvent(chatType, chatId, currentSeq, isAnonymous));

                    ChatManager.getInstance().sendReadReceipt(chatType, chatId, currentSeq, readCid);
                } else{
                    ChatDataStore.getInstance().saveConversation(conversation);

                    MeetChatManager.getInstance().unreadCounts.put(chatId, 0);
                    MeetChatManager.getInstance().typedUnreadCounts.put(chatId, 0);
                    if(!MeetChatManager.getInstance().conversations.containsKey(chatId)){
                        MeetChatManager.getInstance().putConversation(conversation);
                    }
                    EventBus.getDefault().post(new ScheduledEvent(chatType, chatId, currentSeq, isAnonymous));
                    MeetChatManager.getInstance().sendReadReceipt(chatType, chatId, currentSeq, readCid);
                }

            }
        });
    }

    public void shareMessages(List<UserCache> userCaches, Activity activity){
        // Sharing does nothing in anonymous mode.
        if(isAnonymous){
            return;
        }
        CreateGroupPresenter createGroupPresenter = new CreateGroupPresenter(new ChatCallbacks.ConversationCallback() {
            @Override
            public void onRefresh() {
                if(!disposed && chatView != null){
                    chatView.showLoadingDialog();
                }
            }

            @Override
            public void onConversationChanged(boolean success, GroupInfo groupInfo, ChatConversation conversation) {
                // The callback may arrive after the screen is gone. It is dropped when the loader
                // is disposed or the activity is finishing.
                if(disposed || activity == null || activity.isFinishing())
                    return;

                chatView.dismissLoadingDialog();
                if (success && groupInfo != null) {
                    MessageChatActivity.startChat(activity, 1, groupInfo.getGroupId());
                } else if (!HostResolver.isOnline()) {
                    ToastUtils.showShortToast(R.string.unstable_network_plz_try_later);
                } else {
                    ToastUtils.showShortToast(R.string.handle_failure);
                }
            }
        });
        createGroupPresenter.createGroup(userCaches);
    }

    /**
     * Returns visible local messages only when every window read is contiguous. Also resets
     * pendingCount, may set it from a banner, and sets batchMaxSeq.
     */
    private List<ChatMessage> loadLocalMessages(int chatType, long chatId, long startSeq, long endSeq) {
        List<ChatMessage> localList = new ArrayList<>();
        pendingCount = 0;
        int limit = PAGE_LIMIT;

        int readCount = 0;
        for(int i = 0; i < 5; i++)  {
            List<ChatMessage> list;
            if(!isAnonymous){
                // Each pass shifts the whole window by PAGE_LIMIT. With startSeq 101 and endSeq
                // 120, pass 1 reads 121..140 and pass 4 reads 181..200.
                list = ChatStore.getInstance().loadMessagesBetween(startSeq + i*PAGE_LIMIT, endSeq + i*PAGE_LIMIT, chatType, chatId, limit);
            } else {
                list = ChatDataStore.getInstance().loadMessagesBetween(startSeq + i*PAGE_LIMIT, endSeq + i*PAGE_LIMIT, chatType, chatId, limit);
            }
            if(list == null || list.isEmpty())
                break;
            // Assumes rows come back in ascending sequence. batchMaxSeq is written even if this
            // window is discarded below.
            batchMaxSeq = list.get(list.size() - 1).getSequence();

            // 一页取满视为连续，否则逐条检查 seq 是否连续
            boolean continusSeq = list.size() == limit;
            // Seeded one below the window start, so the first message must sit exactly at startSeq
            // + 20*i to count. For example, window 101..120 holding rows 101, 102 and 104 gives
            // includeSize 2 of 3, so the window counts as having a gap.
            long lastSeq = startSeq + (i*PAGE_LIMIT) - 1;
            int includeSize = 0;
            for(ChatMessage chatItemMessage : list){
                // Recalled rows are left out of the result but still take part in the sequence
                // check below, so a recall does not read as a gap.
                if(chatItemMessage.getStatus() != FLAG_RECALL){
                    if(chatItemMessage.getMessageType() != 99){
                        // 提前解析附加数据
                        chatItemMessage.getExtra();
                    }
                    readCount += 1;
                    localList.add(chatItemMessage);
                    if(chatItemMessage.getSequence() > baselineSeq &&
                            chatItemMessage.getMessageType() == FLAG_OFFICIAL_BANNER &&
                            chatItemMessage.getExtra() != null){
                        BannerMsg current = (BannerMsg) chatItemMessage.getExtra();
                        if(current.type == BANNER_TYPE_BACK_2_NEXT && current.data != null && current.data.count > 0){
                            pendingCount = current.data.count;
                        }
                    }
                }

                if(!continusSeq){
                    if(chatItemMessage.getSequence() - lastSeq == 1L){
                        includeSize++;
                    }
                    lastSeq = chatItemMessage.getSequence();
                }
            }

            if(!continusSeq){
                continusSeq = includeSize == list.size();
            }

            // A gap anywhere discards every message gathered so far, including earlier windows.
            // The method then returns an empty list, and the caller falls back to the server.
            if(!continusSeq){
                localList.clear();
                pendingCount = 0;
                break;
            }
            // Stops after the first contiguous window that yields a visible message. Another
            // window is read only when everything so far was recalled. readCount adds up across
            // windows.
            if(continusSeq && readCount >= 1)
                break;
        }

        return localList;
    }

    public List<ChatMessage> loadHistory(int chatType, long chatId, long startSeq, long endSeq) {
        return loadHistoryPage(chatType, chatId, startSeq, endSeq, false);
    }

    public List<ChatMessage> loadHistoryPage(int chatType, long chatId, long maxSeq, long minSeq, boolean isScrolled) {
        return loadMessages(chatType, chatId, maxSeq, minSeq, isScrolled, PAGE_SIZE, 0L, null);
    }

    /**
     * Pages backward from maxSequence. chatType 0 is private; anything else is a group. Returns
     * messages oldest first.
     */
    public List<ChatMessage> loadMessages(int chatType, long chatId, long maxSequence, long minSequence, boolean isScrolled,
                                                 int batchLimit, long ackSeq, HistoryCallback historyView) {
        List<ChatMessage> pendingList = new ArrayList<>();

        int attempts = 0;
        int page = 0;
        boolean shouldRemove = false;
        while(page < RETRY_MAX) {
            attempts++;
            List<ChatMessage> newMessages;

            if(chatType == 0) {
                // Each extra page lowers the upper bound by one batch: maxSequence 500 with
                // batchLimit 50 asks from 500, 450 and 400 for pages 0, 1 and 2.
                newMessages = pullOldChat(chatType, chatId, maxSequence - (batchLimit*page), minSequence, batchLimit);
            } else {
                newMessages = pullOldGroup(chatId, maxSequence - (page*batchLimit), minSequence, batchLimit);
            }

            if (newMessages == null || newMessages.isEmpty()) {
                if (newMessages == null) {
                    shouldRemove = true;
                }
                break;
            }
            if(newMessages.size() == 1){
                if(!isScrolled) {
                    batchMinSeq = newMessages.get(0).getSequence();
                } else{
                    if(historyView != null){
                        historyView.updateMinSeq(newMessages.get(0).getSequence());
                    }
                }
            } else {
                long beginGroupSeq = newMessages.get(0).getSequence();
                long endGroupSeq = newMessages.get(newMessages.size() - 1).getSequence();
                // Server order is not relied on; whichever end is smaller becomes the batch
                // minimum.
                if(beginGroupSeq > endGroupSeq) {
                    if(!isScrolled) {
                        batchMinSeq = endGroupSeq;
                    } else {
                        if(historyView != null){
                            historyView.updateMinSeq(endGroupSeq);
                        }
                    }
                } else {
                    if(!isScrolled) {
                        batchMinSeq = beginGroupSeq;
                    } else {
                        if(historyView != null){
                            historyView.updateMinSeq(beginGroupSeq);
                        }
                    }

                    // Ascending pages are flipped, so newMessages, and with it pendingList across
                    // pages, runs newest to oldest. The reverse before returning turns it back to
                    // oldest first.
                    Collections.reverse(newMessages);

                }
            }
            // Compares batchMinSeq, which this call only updates when isScrolled is false. In
            // scrolled mode it still holds the value from an earlier call.
            reachedStart = batchMinSeq == MSG_START_SEQ;
            for (ChatMessage newMessage : newMessages) {
                if (newMessage == null)
                    continue;
                if (newMessage.getStatus() != FLAG_RECALL) {
                    if (historyView != null) {
                        // With a history callback, every visible message is returned and recorded
                        // in pendingIds. The loadedIds dedup applies only to the non-scrolled path
                        // without a callback.
                        pendingIds.add(newMessage.getChatId());
                        pendingList.add(newMessage);
                    } else {
                        if(!isScrolled){
                            if(!loadedIds.contains(newMessage.getChatId())){
                                loadedIds.add(newMessage.getChatId());
                                pendingList.add(newMessage);
                            }
                        } else{
                            pendingList.add(newMessage);
                        }
                    }
                } else {
                    // Recalled messages are saved one by one and never returned. An ackSeq of 0
                    // turns off the recall notice.
                    if (ackSeq > 0L && newMessage.getSequence() == ackSeq && historyView != null) {
                        historyView.onAckMessageRecalled(ackSeq);
                    }
                    if(!isAnonymous){
                        ChatStore.getInstance().saveMessage(newMessage);
                    } else {
                        ChatDataStore.getInstance().saveMessage(newMessage);
                    }
                }
            }

            // Keeps paging while a page comes back nearly full (at least batchLimit - 1, e.g. 49
            // of 50) and fewer than 40 messages have been collected. Recalled and duplicate rows
            // do not count toward 40.
            if (newMessages.size() >= batchLimit - 1 && pendingList.size() < 40) {
                page++;
                continue;
            }

            break;
        }
        if (!pendingList.isEmpty()) {
            if(!isAnonymous){
                // The list returned by the store replaces the collected one, so callers get what
                // saveMessages or saveMessageList hand back.
                pendingList = ChatStore.getInstance().saveMessages(pendingList);
            } else {
                pendingList = ChatDataStore.getInstance().saveMessageList(pendingList);
            }
        } else if (shouldRemove || attempts >= 4) {
            return null;
        }
        if(pendingList.size() > 1){
            Collections.reverse(pendingList);
        }
        return pendingList;
    }

    /**
     * Pulls messages from startSeq onward from the server, PAGE_SIZE per request.
     */
    public List<ChatMessage> loadOlderMessages(int chatType, long chatId, long startSeq, long pullStartSeq) {
        List<ChatMessage> pendingList = new ArrayList<>();
        pendingCount = 0;
        int retry = 0;
        boolean shouldRemove = false;
        while(retry < 4) {
            // Walks forward from startSeq one page at a time: startSeq 101 reads from 101, 151,
            // 201 and 251, at most four pages.
            long seq = startSeq + (PAGE_SIZE * retry);
            List<ChatMessage> newMessages;
            if(chatType == 0) {
                newMessages = pullNewChat(chatId, seq, PAGE_SIZE);
            } else {
                newMessages = pullNewGroup(chatId, seq, PAGE_SIZE);
            }
            if (newMessages == null) {
                shouldRemove = true;
                break;
            }
            // An empty page means the server has nothing newer. isCompressing is raised and
            // whatever was already collected is still returned.
            if (newMessages.isEmpty()) {
                isCompressing = true;
                break;
            }
            if(newMessages.size() == 1){
                batchMaxSeq = newMessages.get(0).getSequence();
            } else {
                long beginGroupSeq = newMessages.get(0).getSequence();
                long endGroupSeq = newMessages.get(newMessages.size() - 1).getSequence();
                // Pages are put in ascending order, so the returned list runs oldest to newest and
                // its last element is the newest. batchMaxSeq takes the larger end.
                if(beginGroupSeq > endGroupSeq) {
                    batchMaxSeq = beginGroupSeq;
                    Collections.reverse(newMessages);
                } else {
                    batchMaxSeq = endGroupSeq;
                }
            }
            for (ChatMessage newMessage : newMessages) {
                if (newMessage == null)
                    continue;
                if (newMessage.getStatus() != FLAG_RECALL) {
                    if(!loadedIds.contains(newMessage.getChatId())){
                        loadedIds.add(newMessage.getChatId());
                        pendingList.add(newMessage);
                    }
                    if(newMessage.getSequence() > baselineSeq &&
                            newMessage.getMessageType() == FLAG_OFFICIAL_BANNER &&
                            newMessage.getExtra() != null){
                        BannerMsg current = (BannerMsg) newMessage.getExtra();
                        // The last qualifying banner in the batch wins, and only banners newer
                        // than baselineSeq count.
                        if(current.type == BANNER_TYPE_BACK_2_NEXT && current.data != null && current.data.count > 0){
                            pendingCount = current.data.count;
                        }
                    }
                } else {
                    if(!isAnonymous){
                        ChatStore.getInstance().saveMessage(newMessage);
                    } else {
                        ChatDataStore.getInstance().saveMessage(newMessage);
                    }

                }
            }
            // Continues while a page is nearly full (49 of 50 or more) and fewer than 20 new
            // messages have been collected.
            if (newMessages.size() >= PAGE_SIZE - 1 && pendingList.size() < 20) {
                retry++;
                continue;
            }
            break;
        }

        if(!pendingList.isEmpty()) {
            if(!isAnonymous){
                pendingList = ChatStore.getInstance().saveMessages(pendingList);
            } else {
                pendingList = ChatDataStore.getInstance().saveMessageList(pendingList);
            }
        } else if (shouldRemove) {
            return null;
        }

        return pendingList;
    }

    /**
     * Requests one page of PAGE_LIMIT messages bounded by maxSeq. Returns null when there is no
     * reply, ret is nonzero or parsing fails; an empty list means success with nothing new.
     */
    private List<ChatMessage> syncPrivateMessages(long peer, long maxSeq) {
        MiliaoChatMessage.SyncChatMessageRequest.Builder builder = MiliaoChatMessage.SyncChatMessageRequest.newBuilder();
        builder.setUid(AccountManager3.getInstance().getUuid());
        builder.setPeer(peer);
        builder.setLimit(PAGE_LIMIT);
        builder.setMaxSeq(maxSeq);
        PacketData sendData = new PacketData();
        if(!isAnonymous){
            sendData.setCommand("miliao.chat.syncMsg");
        } else{
            sendData.setCommand("anonymous.chat.syncMsg");
        }
        sendData.setData(builder.build().toByteArray());
        PacketData retData = MiLinkClientAdapter.getInstance().sendSync(sendData);
        if (retData == null) {
            AppLog.error("ChatMsgPresentersyncChatMessage fail , retData == null");
            return null;
        }
        try {
            MiliaoChatMessage.SyncChatMessageResponse rspData = MiliaoChatMessage.SyncChatMessageResponse.parseFrom(retData.getData());
            if (rspData != null && rspData.getRet() == 0) {
                List<ChatMessage> chatMessages = new ArrayList<>();
                List<MiliaoChatMessage.ChatMessage> chatItemMessages = rspData.getChatMessageList();
                List<MiliaoChatMessage.ChatMessage> recallItemMessages = rspData.getRecallMessageList();
                // Recalled messages come first in the result and carry FLAG_RECALL, which the
                // loaders use to keep them out of what they return.
                if (recallItemMessages != null && !recallItemMessages.isEmpty()) {
                    for (MiliaoChatMessage.ChatMessage item : recallItemMessages) {
                        ChatMessage chatMessage;
                        if(!isAnonymous){
                            chatMessage = ChatManager.getInstance().convertChatMessage(item);
                        } else{
                            chatMessage = MeetChatManager.getInstance().parseMessage(item);
                        }
                        if (chatMessage != null) {
                            chatMessage.setStatus(FLAG_RECALL);
                            chatMessages.add(chatMessage);
                        }
                    }
                }
                if(chatItemMessages != null && !chatItemMessages.isEmpty()) {
                    for(MiliaoChatMessage.ChatMessage item : chatItemMessages) {
                        ChatMessage message;
                        if(!isAnonymous){
                            message = ChatManager.getInstance().convertChatMessage(item);
                        } else{
                            message = MeetChatManager.getInstance().parseMessage(item);
                        }
                        if (message != null) {
                            chatMessages.add(message);
                        }
                    }
                }

                // Everything, recalled or not, is saved before returning.
                if(!chatMessages.isEmpty()) {
                    if(!isAnonymous){
                        ChatStore.getInstance().saveMessages(chatMessages);
                    } else {
                        ChatDataStore.getInstance().saveMessageList(chatMessages);
                    }
                }

                return chatMessages;
            } else {
                AppLog.error("ChatMsgPresentersyncChatMessage fail , rspData == "  + (rspData == null ? "null" : rspData.getRet()));
                return null;
            }
        } catch (InvalidProtocolBufferException e) {
            AppLog.error("ChatMsgPresentersyncChatMessage InvalidProtocolBufferException:" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    private List<ChatMessage> syncGroupMessages(long groupId, long maxSeq) {
        // Group sync has no anonymous variant; in that mode it returns null, the same as a
        // failure.
        if(isAnonymous) return null;
        MiliaoGroupMessage.SyncGroupMessageRequest.Builder builder = MiliaoGroupMessage.SyncGroupMessageRequest.newBuilder();
        builder.setFrom(AccountManager3.getInstance().getUuid());
        builder.setGroupId(groupId);
        builder.setLimit(PAGE_LIMIT);
        builder.setMaxSeq(maxSeq);
        builder.setCid(0L);
        PacketData sendData = new PacketData();
        sendData.setCommand("miliao.group.syncMsg");
        sendData.setData(builder.build().toByteArray());
        PacketData retData = MiLinkClientAdapter.getInstance().sendSync(sendData);
        if (retData == null) {
            AppLog.error("ChatMsgPresentersyncChatMessage fail , retData == null");
            return null;
        }
        try {
            MiliaoGroupMessage.SyncGroupMessageResponse rspData = MiliaoGroupMessage.SyncGroupMessageResponse.parseFrom(retData.getData());
            if (rspData != null && rspData.getRet() == 0) {
                List<ChatMessage> receivedMessages = new ArrayList<>();
                List<MiliaoGroupMessage.GroupMessage> messageList = rspData.getGroupMessageList();
                List<MiliaoGroupMessage.GroupMessage> recallItemMessages = rspData.getRecallMessageList();
                if (recallItemMessages != null && !recallItemMessages.isEmpty()) {
                    for (MiliaoGroupMessage.GroupMessage item : recallItemMessages) {
                        ChatMessage chatMessage = ChatManager.getInstance().convertGroupMessage(item);
                        if (chatMessage != null) {
                            chatMessage.setStatus(FLAG_RECALL);
                            receivedMessages.add(chatMessage);
                        }
                    }
                }
                if(messageList != null && !messageList.isEmpty()) {
                    for(MiliaoGroupMessage.GroupMessage groupMessage : messageList) {
                        ChatMessage chatMessage = ChatManager.getInstance().convertGroupMessage(groupMessage);
                        if (chatMessage != null) {
                            receivedMessages.add(chatMessage);
                        }
                    }
                }

                if(!receivedMessages.isEmpty()) {
                    ChatStore.getInstance().saveMessages(receivedMessages);
                }

                return receivedMessages;
            } else {
                AppLog.error("ChatMsgPresentersyncChatMessage fail , rspData == "  + (rspData == null ? "null" : rspData.getRet()));
                return null;
            }
        } catch (InvalidProtocolBufferException e) {
            AppLog.error("ChatMsgPresentersyncChatMessage InvalidProtocolBufferException:" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }
}
