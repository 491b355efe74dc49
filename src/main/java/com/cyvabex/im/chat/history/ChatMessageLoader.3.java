package com.cyvabex.im.chat.history;

import android.os.Message;
import android.text.TextUtils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.DisposableHolder;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.adapter.MessageChatAdapter;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.bean.MessageDto;
import com.cyvabex.im.chat.bean.OutgoingMessage;
import com.cyvabex.im.chat.bean.SyncState;
import com.cyvabex.im.chat.extra.AtMsg;
import com.cyvabex.im.chat.extra.AudioMsg;
import com.cyvabex.im.chat.extra.ExtMessage;
import com.cyvabex.im.chat.extra.UserInfo;
import com.cyvabex.im.chat.info.MessageActionListener;
import com.cyvabex.im.chat.listener.MessageListener;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.library.log.AppLog;
import com.cyvabex.im.library.thread.BackgroundHandler;
import com.cyvabex.im.library.upload.UploadManager;
import com.cyvabex.im.library.pay.ui.gift.bean.Gift;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.meet.bean.MeetBean;
import com.cyvabex.im.meet.bottle2.ChatDataStore;
import com.cyvabex.im.meet.bottle2.MeetChatManager;
import com.cyvabex.im.network.PacketClient;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.CalendarUtils;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.ThemeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class ChatMessageLoader extends DisposableHolder {

    public int chatType;

    public long chatId;
    /**
     * Filled from background tasks in locateMessage and scrollToRange, hence the synchronized
     * wrapper.
     */
    public Set<Long> loadedIds = Collections.synchronizedSet(new HashSet<Long>());
    public long boundary = 0;
    /**
     * A plain set that is cleared and read only inside the locate task.
     */
    private HashSet<Long> pendingIds = new HashSet<>();//当前正在加载

    /**
     * The position saved by locateMessage for scrollToRange to return to; cleared on the main
     * thread when a load finishes.
     */
    private SyncState pendingRange;

    /**
     * minSeq and maxSeq2 bound the loaded range and are only set on the main thread; the batch
     * pair is staged by background tasks and copied over after the view takes the list.
     */
    private long minSeq;
    private long maxSeq2;
    private long batchMinSeq, batchMaxSeq;
    private boolean isEnd = false;
    private long lastLoadedTime = 0;

    /**
     * Selects ChatDataStore and MeetChatManager instead of ChatStore and ChatManager throughout.
     */
    private boolean isAnonymous = false;
    private static Random random = new Random();

    private MessageListener chatView;

    /**
     * Each what 1 message takes the head of multiSendQueue; a self entry uploads video, any other
     * uploads an image.
     */
    private class MultiSendHandler extends BackgroundHandler {

        private MultiSendHandler() {
            super("MultiSendRighHandler");
        }

        @Override
        protected void handleMessage2(Message msg) {
            switch (msg.what) {
                case 1:
                    if (multiSendQueue != null && !multiSendQueue.isEmpty()) {
                        OutgoingMessage outgoingMessage = multiSendQueue.remove(0);
                        if (outgoingMessage != null) {
                            if (outgoingMessage.isSelf) {
                                UploadManager.uploadVideo(outgoingMessage.extra, outgoingMessage.callback, outgoingMessage.message, outgoingMessage.listener);
                            } else {
                                UploadManager.uploadImage(outgoingMessage.receiverId, outgoingMessage.text, outgoingMessage.isGroup, outgoingMessage.listener);
                            }
                        } else {
                            // A null entry is skipped by moving straight on to the next send, so
                            // the queue keeps draining.
                            dispatchNextSend();
                        }
                    }
                    break;
            }
        }
    }

    private List<ChatMessage> loadOlderBatches(int chatType, long chatId, long startSeq2, long minSeq2) {
        long tempSeq = startSeq2 - minSeq2;
        // The first window spans at most 50 sequences, e.g. startSeq2 200 and minSeq2 100 give
        // minSeq2 151; each later batch shifts both ends down by 50.
        if (tempSeq >= 50L) {
            minSeq2 = startSeq2 - 50L + 1L;
        }

        List<ChatMessage> temp = new ArrayList<>();
        int limit = 50;
        //最多加载 5 批
        for (int i = 0; i < 5; i++) {
            List<ChatMessage> list;
            if (!isAnonymous) {
                list = ChatStore.getInstance().loadMessageRange(
                        startSeq2 - i * limit, minSeq2 - i * limit, chatType, chatId, limit, false);
            } else {
                list = ChatDataStore.getInstance().loadMessagesInRange(
                        startSeq2 - i * limit, minSeq2 - i * limit, chatType, chatId, limit, false);
            }
            if (list != null && !list.isEmpty()) {
                long last = list.get(list.size() - 1).getSequence();
                // A full batch is taken to have more behind it and is not checked for gaps.
                boolean hasMore = list.size() == limit;
                // The cursor starts one above the top of this batch, so a first message at
                // startSeq2 - i * 50 counts as consecutive.
                long cursor = startSeq2 - i * limit + 1;
                int distinct = 0;
                for (ChatMessage tmp : list) {
                    // Status 2 messages are left out of the result but still take part in the gap
                    // check below.
                    if (tmp.getStatus() != 2) {
                        if (tmp.getMessageType() != 1 && tmp.getMessageType() != 99) {
                            tmp.getExtra();
                        }
                        temp.add(tmp);
                    }
                    if (!hasMore) {
                        if (cursor - tmp.getSequence() == 1L) {
                            distinct++;
                        }
                        cursor = tmp.getSequence();
                    }
                }
                if (!hasMore) {
                    // A short batch is kept only if every message is exactly one below the
                    // previous, e.g. 200, 199, 198 with startSeq2 200; any gap makes distinct
                    // smaller than the list size.
                    hasMore = (distinct == list.size());
                }
                if (!hasMore) {
                    // A gap in a short batch discards everything gathered so far, including
                    // earlier full batches, so the caller gets an empty list.
                    temp.clear();
                    break;
                }
                if (last > 0 && last <= minSeq2) {
                    //到头了
                    break;
                }
            } else {
                break;
            }
        }
        return temp;
    }

    /**
     * 定位某条消息
     * @param useCache 是否允许使用db缓存的消息
     * @param lastTs 定位前的位置，传0时使用当前最大序号
     * @param version 要定位到哪一条消息
     * @param chatType 聊天类型
     * @param chatId 聊天对象
     * @param keepRange 是否保留当前范围
     */
    public void locateMessage(final boolean useCache, final long lastTs, final long version, final int chatType, final long chatId, final boolean keepRange) {
        showFootProgress(false);
        resetLoadState();
        AsyncExecutor.submitTask(new Runnable() {
            @Override
            public void run() {
                AppLog.warn("---开始查找 min="+minSeq+",max="+maxSeq2);
                //如果当前范围不用保留，则记录当前范围
                if (!keepRange) {
                    // When lastTs is 0, the current maxSeq2 is used as the return point and the
                    // range is marked completed.
                    pendingRange = new SyncState(minSeq, maxSeq2, lastTs == 0 ? maxSeq2 : lastTs, lastTs == 0);
                }
                isEnd = false;
                lastLoadedTime = 0;
                pendingIds.clear();
                boolean reloadBatch = true;

                //距离一批的消息位置距离
                int offerIndex = (int) (minSeq - version);
                if (offerIndex < 90 && offerIndex > 0) {
                    //在范围内，但不需要重新加载一批
                    reloadBatch = false;
                }
                // With keepRange, a target above minSeq is measured from maxSeq2 instead, and
                // anything within 90 after the top is appended. Without keepRange it stays a fresh
                // batch.
                if (offerIndex < 0 && keepRange) {
                    //晚于当前批次
                    offerIndex = (int) (maxSeq2 - version);
                    if (offerIndex > -90) {
                        reloadBatch = false;
                    }
                }

                boolean canUse = useCache;
                int selection = -1;
                if (canUse) {
                    List<ChatMessage> list;
                    Set<Long> ids = new HashSet<>();

                    // Windows: gap fill is version - 5 to minSeq - 1 or maxSeq2 + 1 to version +
                    // 10; a fresh batch is version - 5 to version + 45 when older, or version - 40
                    // to version + 10 otherwise.
                    if (!reloadBatch) {
                        if (offerIndex > 0) {
                            if (!isAnonymous) {
                                list = ChatStore.getInstance().loadMessagesBetween(version - 5, minSeq - 1,
                                        chatType, chatId, 0);
                            } else {
                                list = ChatDataStore.getInstance().loadMessagesBetween(version - 5, minSeq - 1,
                                        chatType, chatId, 0);
                            }
                        } else {
                            if (!isAnonymous) {
                                list = ChatStore.getInstance().loadMessagesBetween(maxSeq2 + 1, version + 10,
                                        chatType, chatId, 0);
                            } else {
                                list = ChatDataStore.getInstance().loadMessagesBetween(maxSeq2 + 1, version + 10,
                                        chatType, chatId, 0);
                            }
                        }
                    } else {
                        if (offerIndex > 0) {
                            if (!isAnonymous) {
                                list = ChatStore.getInstance().loadMessagesBetween(version - 5,
                                        version + 45,
                                        chatType, chatId, 0);
                            } else {
                                list = ChatDataStore.getInstance().loadMessagesBetween(version - 5,
                                        version + 45,
                                        chatType, chatId, 0);
                            }
                        } else {
                            if (!isAnonymous) {
                                list = ChatStore.getInstance().loadMessagesBetween(version - 40,
                                        version + 10,
                                        chatType, chatId, 0);
                            } else {
                                list = ChatDataStore.getInstance().loadMessagesBetween(version - 40,
                                        version + 10,
                                        chatType, chatId, 0);
                            }
                        }
                    }
                    if (list != null && list.size() > 0) {
                        int count = list.size();
                        long first = list.get(0).getSequence();
                        long last = list.get(count - 1).getSequence();
                        List<ChatMessage> msgList = new ArrayList<>();
                        long cursor = 0;
                        for (int i = 0; i < count; i++) {
                            ChatMessage msg = list.get(i);
                            ids.add(msg.getChatId());
                            // Until an anchor is set, older messages are kept as lead-in only when
                            // the target is older; any other message becomes the anchor of the
                            // run.
                            if (cursor == 0) {
                                if (msg.getSequence() == version) {
                                    selection = msgList.size();
                                    cursor = version;
                                    msgList.add(msg);
                                } else if (offerIndex > 0 && msg.getSequence() < version) {
                                    //偏过的情况
                                    if (msg.getStatus() != 2) {
                                        msgList.add(msg);
                                    }
                                } else {
                                    cursor = msg.getSequence();
                                    if (msg.getStatus() != 2) {
                                        msgList.add(msg);
                                    }
                                }
                                continue;
                            }
                            // After the anchor, only strictly consecutive sequences extend the
                            // run.
                            if (msg.getSequence() - cursor == 1) {
                                if (selection == -1 && msg.getSequence() == version) {
                                    selection = msgList.size();
                                }
                                cursor = msg.getSequence();
                                if (msg.getStatus() != 2) {
                                    msgList.add(msg);
                                }
                            } else if (selection == -1 && msgList.size() < 10) {
                                cursor = msg.getSequence();
                                msgList.clear();
                                reloadBatch = true;
                            } else {
                                break;
                            }
                        }
                        //保证消息窗口完整
                        if (cursor >= version && (msgList.size() >= 15
                                || minSeq - last == 1 || first - maxSeq2 == 1)) {
                            boolean isBetweenSeq = false;
                            // A run that does not touch the loaded range replaces it, so loadedIds
                            // is rebuilt rather than extended.
                            if (minSeq - last != 1 && first - maxSeq2 != 1) {
                                isBetweenSeq = true;
                            }
                            if (offerIndex > 0) {
                                batchMinSeq = first;
                            } else {
                                batchMaxSeq = last;
                            }
                            if (isBetweenSeq) {
                                batchMinSeq = first;
                                batchMaxSeq = msgList.get(msgList.size() - 1).getSequence();
                                loadedIds.clear();
                                loadedIds.addAll(ids);
                            } else {
                                loadedIds.addAll(ids);
                            }
                            applyMessages(msgList, selection, isBetweenSeq);
                            return;
                        }
                        // The cache was not enough, so the batch is loaded through loadMessages
                        // below.
                        canUse = false;
                    }
                }
                if (!canUse) {
                    startRefresh();
                    //补一批
                    int limit;
                    long limitSeq;
                    if (offerIndex > 0) {
                        if (reloadBatch) {
                            limit = 50;
                            limitSeq = version - 5 + 50;
                        } else {
                            // Only the gap is requested, e.g. minSeq 1000 and version 950 give 55
                            // messages up to 999; the floor below raises anything under 50 to 50.
                            limit = (int) (minSeq - (version - 5));
                            limitSeq = minSeq - 1;
                        }
                    } else {
                        limit = 50;
                        limitSeq = version + 5;
                        // A newer-side load is always merged, never a replacement.
                        reloadBatch = false;
                    }
                    if (limit < 50) {
                        limit = 50;
                    }
                    List<ChatMessage> messageList = loadMessages(chatType, chatId,
                            limitSeq, maxSeq2, true, limit, version,
                            new MessageActionListener() {
                                // onRead marks the end of history; the value passed to onDelete
                                // becomes batchMinSeq below.
                                @Override
                                public void onRead(long ts) {
                                    isEnd = true;
                                }

                                @Override
                                public void onDelete(long ts) {
                                    lastLoadedTime = ts;
                                }
                            });
                    if (isEnd) {
                        isEnd = false;
                        lastLoadedTime = 0;
                        pendingIds.clear();
                        finishLoad(true, 0);
                        return;
                    }
                    if (messageList == null || messageList.size() == 0) {
                        isEnd = false;
                        lastLoadedTime = 0;
                        pendingIds.clear();
                        finishLoad(false, 0);
                    } else {
                        List<ChatMessage> msgTmpList = new ArrayList<>();
                        // Starts from the selection found in the cache pass, or -1 if none was
                        // found.
                        int messageIndex = selection;
                        for (int i = 0; i < messageList.size(); i++) {
                            // When merging, messages whose chat id is already loaded are skipped.
                            if (!reloadBatch && !loadedIds.contains(messageList.get(i).getChatId())) {
                                msgTmpList.add(messageList.get(i));
                            }
                            if (messageList.get(i).getSequence() == version) {
                                // In reload mode msgTmpList is the whole messageList, so the index
                                // found here is valid for it.
                                if (reloadBatch) {
                                    messageIndex = i;
                                    break;
                                }
                                messageIndex = i;
                            }
                        }
                        if (reloadBatch) {
                            msgTmpList.addAll(messageList);
                        }
                        if (messageIndex >= 0) {
                            boolean betweenSeq = reloadBatch;
                            // A replacement with fewer than 20 messages is treated as a merge
                            // instead.
                            if (betweenSeq && msgTmpList.size() < 20) {
                                betweenSeq = false;
                            }
                            if (betweenSeq) {
                                loadedIds.clear();
                                loadedIds.addAll(pendingIds);
                                batchMinSeq = lastLoadedTime;
                                batchMaxSeq = msgTmpList.get(msgTmpList.size() - 1).getSequence();
                            } else {
                                batchMinSeq = lastLoadedTime;
                                loadedIds.addAll(pendingIds);
                            }
                            pendingIds.clear();
                            applyMessages(msgTmpList, messageIndex, betweenSeq);
                        } else {
                            finishLoad(false, 0);
                        }
                    }
                }
            }
        });
    }

    /**
     * pendingRange is cleared even after dispose, so no stale return point is kept.
     */
    public void finishLoad(boolean hide, int count) {
        AppEnv.getHandler().post(new Runnable() {
            @Override
            public void run() {
                pendingRange = null;
                if (disposed) {
                    return;
                }
                stopRefresh();
                chatView.onStatusChanged(hide, count);
            }
        });
    }

    /**
     * 加载完数据并设置seq id
     * @param msgList
     */
    public void applyMessages(final List<ChatMessage> msgList, final int selection, final boolean betweenSeq) {

        AppEnv.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                if (chatView != null) {
                    stopRefresh();
                    chatView.onMessagesLoaded(msgList, selection, betweenSeq);
                    // The bounds move only when a view is attached to receive the list.
                    maxSeq2 = batchMaxSeq;
                    minSeq = batchMinSeq;
                    AppLog.warn("---跳转结束后 min="+minSeq+",max="+maxSeq2);
                }
            }
        });
    }

    public void scrollToRange(final SyncState range, final RecyclerView view, final MessageChatAdapter adapter) {

        final boolean head = range.completed;
        resetLoadState();

        int index = -1;
        // If the saved version is inside the loaded range, the search starts at the first visible
        // item, with no reload.
        if (minSeq < range.version && maxSeq2 >= range.version) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
            if (layoutManager != null) {
                int first = layoutManager.findFirstVisibleItemPosition();
                int count = layoutManager.getItemCount();
                for (int i = first; i < count; i++) {
                    ChatMessage msg = adapter.getItem(i);
                    if (range.version == msg.getSequence()) {
                        index = i;
                        break;
                    }
                }
                if (index > -1) {
                    // A completed range passes -1, so no single item is targeted.
                    adapter.scrollToAndHighlight(layoutManager, range.completed ? -1 : index, view);
                    pendingRange = null;
                    return;
                }
            }
        }
        if (index == -1) {
            AsyncExecutor.submitTask(new Runnable() {
                @Override
                public void run() {
                    long sequence;
                    long sequenceMax;
                    List<ChatMessage> list;
                    // When the saved range spans at most 100 sequences, it is reloaded whole.
                    if (range.lastTime - range.lastSequence <= 100) {
                        sequence = range.lastSequence;
                        sequenceMax = range.lastTime;
                        if (!isAnonymous) {
                            list = ChatStore.getInstance().loadMessagesBetweenWithTypes(range.lastSequence - 1, range.lastTime + 1, chatType, chatId, true);
                        } else {
                            list = ChatDataStore.getInstance().loadMessagesBetweenExclusive(range.lastSequence - 1, range.lastTime + 1, chatType, chatId, true);
                        }
                    } else {
                        // For wider ranges, a window of about 100 sequences is built around
                        // version, with at most 48 on the shorter side. For example, version 500,
                        // lastSequence 300 and lastTime 520 give sub 200 and add 20, so the window
                        // is 420 to 520.
                        int sub = (int) (range.version - range.lastSequence);
                        int add = (int) (range.lastTime - range.version);
                        if (sub >= add) {
                            if (add > 48) {
                                add = 48;
                            }
                            sequenceMax = range.version + add;
                            sequence = range.version - (100 - add);
                            if (sequence < range.lastSequence) {
                                sequence = range.lastSequence;
                            }
                        } else {
                            if (sub > 48) {
                                sub = 48;
                            }
                            sequence = range.version - sub;
                            sequenceMax = range.version + (100 - sub);
                            if (sequenceMax > range.lastTime) {
                                sequenceMax = range.lastTime;
                            }
                        }
                        if (!isAnonymous) {
                            list = ChatStore.getInstance().loadMessagesBetweenWithTypes(sequence - 1, sequenceMax + 1, chatType, chatId, true);
                        } else {
                            list = ChatDataStore.getInstance().loadMessagesBetweenExclusive(sequence - 1, sequenceMax + 1, chatType, chatId, true);
                        }
                    }
                    int selection = -1;
                    if (list != null && list.size() > 0) {
                        // With no rows, loadedIds and the batch bounds keep their old values, and
                        // found is handed to the view as is.
                        loadedIds.clear();
                        for (int i = 0; i < list.size(); i++) {
                            loadedIds.add(list.get(i).getChatId());
                            if (selection == -1 && list.get(i).getSequence() == range.version) {
                                selection = i;
                            }
                        }
                        batchMinSeq = sequence;
                        batchMaxSeq = sequenceMax;
                    }
                    final int finalSelection = selection;
                    final List<ChatMessage> found = list;
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            pendingRange = null;
                            if (disposed) {
                                return;
                            }
                            // head passes -1 instead of the found position.
                            chatView.onMessagesInserted(found, head ? -1 : finalSelection);
                            minSeq = batchMinSeq;
                            maxSeq2 = batchMaxSeq;
                            AppLog.warn("---原路返回 min="+minSeq+",max="+maxSeq2+",index="+finalSelection);
                        }
                    });
                }
            });
        }
    }

    /**
     * Runs serially; sendMode changes only on a parsed response with ret 0. A null response or a
     * parse failure leaves it as it was.
     */
    public void fetchAnonymousMsgLimit() {
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {

                MiliaoChatMessage.GetNewAnonymousMsgLimitReq.Builder builder =
                        MiliaoChatMessage.GetNewAnonymousMsgLimitReq.newBuilder();
                builder.setUid(AccountManager3.getInstance().getUuid());

                PacketData packet = new PacketData();
                packet.setCommand("anonymous.chat.msgLimit");

                packet.setData(builder.build().toByteArray());

                PacketData response = PacketClient.getInstance().sendSync(packet);
                if (response != null) {
                    try {
                        MiliaoChatMessage.GetNewAnonymousMsgLimitRsp rsp = MiliaoChatMessage.GetNewAnonymousMsgLimitRsp.parseFrom(response.getData());
                        if (rsp != null && rsp.getRet() == 0) {
                            int sendLimit = rsp.getLimit();
                            MeetChatManager.getInstance().sendMode = sendLimit;
                        }
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void showMessageAt(final int conversationType, final long targetId) {
        AsyncExecutor.submitTask(new Runnable() {
            @Override
            public void run() {
                List<ChatMessage> messages;
                if (!isAnonymous) {
                    messages = ChatStore.getInstance().loadFailedMessages(conversationType, targetId);
                } else {
                    messages = ChatDataStore.getInstance().loadFailedMessages(conversationType, targetId);
                }
                if (messages == null || messages.isEmpty()) {
                    return;
                }
                int count = messages.size();
                final ChatMessage message = messages.get(0);
                // Only the second failed message is deleted; the first is shown, and any beyond
                // the second are left.
                if (count > 1) {
                    if (!isAnonymous) {
                        ChatStore.getInstance().deleteUnsentMessage(messages.get(1).getChatId());
                    } else {
                        ChatDataStore.getInstance().deleteUnsentMessage(messages.get(1).getChatId());
                    }

                }
                ExtMessage extMsg = message.getExtra();
                // The extra reaches the view only when it is an AtMsg; otherwise null is passed.
                if (extMsg == null || !(extMsg instanceof AtMsg)) {
                    extMsg = null;
                }
                final AtMsg extra = (AtMsg) extMsg;
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (disposed) {
                            return;
                        }
                        chatView.onMessageExtraUpdated(message, extra);
                    }
                });
            }
        });
    }

    /**
     * Type 26 message whose AudioMsg extra carries the meet profile.
     */
    public ChatMessage createMeetMessage(int chatType, long id, MeetBean meetBean) {
        ChatMessage message = createMessage(chatType, id, 26, "", false);

        AudioMsg msg = new AudioMsg();
        msg.avatar = meetBean.avatar;
        msg.nickname = meetBean.nickname;
        msg.uid = meetBean.uid;
        msg.content = meetBean.content;
        message.setExtra(msg);

        return message;
    }

    public static ChatMessage createMessage(int chatType, long id, int type, String content, boolean disguise) {
        return buildMessage(chatType, id, type, content, disguise, 0);
    }

    /**
     * New messages start with sequence 0 and status 101; disguise sets lock type 2.
     */
    public static ChatMessage buildMessage(int chatType, long id, int type, String content, boolean disguise, int flag) {
        ChatMessage message = new ChatMessage();
        message.setConversationType(chatType);
        message.setTargetId(id);
        message.setMessageType(type);
        message.setSenderId(AccountManager3.getInstance().getUuid());
        message.setChatId(newRequestId());
        message.setSequence(0);
        // This overwrites the sender id set from the account above.
        message.setSenderId(ThemeUtils.getSenderId());
        message.setStatus(101);
        message.setTimestamp(CalendarUtils.currentTimeMillis());
        message.setBody(content);
        message.setKeywords(content);
        message.setParsedContent((MessageDto) null);
        message.setMsgLockType(disguise ? 2 : 0);

        // Every disguised message advances the counter, but only types 1, 11 and 2 trigger the
        // jump. For example, stored 19 plus a type 1 message gives 20, so 30 is saved and this
        // chat id is added to blockedIds.
        if (disguise && flag == 0) {
            boolean useCounter = false;
            if (type == 1 || type == 11 || type == 2) {
                useCounter = true;
            }
            int counter = PreferenceUtils.getUserInt("secret_send_count", 0);
            counter++;

            if (useCounter) {
                if (counter >= 20 && counter <= 29) {
                    counter = 30;
                    ChatManager.getInstance().blockedIds.add(message.getChatId());
                } else if (counter >= 100 && counter <= 109) {
                    counter = 110;
                    ChatManager.getInstance().blockedIds.add(message.getChatId());
                }
            }
            // Values above 110 are never saved, so the stored counter stops at 110 and neither
            // jump fires again.
            if (counter <= 110) {
                PreferenceUtils.setUserInt("secret_send_count", counter);
            }
        }
        // Only chat type 1 carries the sender's avatar and name.
        if (chatType == 1) {
            message.setSenderIcon(AccountManager3.getInstance().getAvatarUrl());
            message.setSenderName(AccountManager3.getInstance().getDisplayName());
        }
        message.setSceneType(flag);
        return message;
    }

    public void updateConversation(ChatMessage message) {
        if (!isAnonymous) {
            ChatManager.getInstance().updateConversation(message, message.getTargetId(), false, true);
        } else {
            MeetChatManager.getInstance().updateConversation(message, message.getTargetId(), false, true);
        }
    }

    public void sendGreeting(final int conversationType, final long targetId, final String msg) {
        UserInfo mUserInfo = new UserInfo();
        mUserInfo.uid = AccountManager3.getInstance().getUuid();
        mUserInfo.firstName = AccountManager3.getInstance().getFirstName();
        mUserInfo.lastName = AccountManager3.getInstance().getLastName();
        mUserInfo.phoneNum = AccountManager3.getInstance().getPhoneNumber();
        mUserInfo.region = AccountManager3.getInstance().getRegion();
        mUserInfo.avatar = AccountManager3.getInstance().getAvatarUrl();
        sendMessage(conversationType, targetId, 24, "", mUserInfo, false, null, false);
        if (!TextUtils.isEmpty(msg)) {
            // The text follows the type 24 profile card after 200 ms, so the card is sent first;
            // it is dropped if the loader is disposed by then.
            AppEnv.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (disposed) {
                        return;
                    }
                    sendMessage(conversationType, targetId, 1, msg, null, false, null, false);
                }
            }, 200L);
        }
    }

    public void sendGift(Gift gift, int balance, boolean internalView, int anim) {
        if (chatView != null) {
            sendGiftMessage(gift, anim, internalView);
            // onGiftSent is reported only outside the internal view, and nothing is sent when no
            // view is attached.
            if (!internalView) {
                chatView.onGiftSent(gift, balance);
            }
        }
    }
}
