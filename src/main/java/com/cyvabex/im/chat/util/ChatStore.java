/*
 * Stores chat conversations and messages in a local greenDAO database and reads them back through
 * filtered queries. A single lazily created instance fetches the DAO session from DbManager on
 * every call, so the class keeps no other state between calls. Conversations are looked up by
 * conversation type plus target, and messages by type, target and sequence. A separate unsent
 * table is keyed by chat id. Most save methods and a few reads catch exceptions, print them and
 * return false, zero, null or an empty list, while most other queries let exceptions propagate.
 * The unsent-table filter asks UploadManager and stored upload records which pending messages
 * still count as unsent.
 */
package com.cyvabex.im.chat.util;

import android.text.TextUtils;

import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.info.TransferTask;
import com.cyvabex.im.db.core.DaoSession;
import com.cyvabex.im.db.core.DbManager;
import com.cyvabex.im.db.dao.ChatConversationDao;
import com.cyvabex.im.db.dao.ChatMessageDao;
import com.cyvabex.im.db.dao.UnSendMessageDao;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.upload.UploadManager;
import com.cyvabex.im.library.upload.UploadTask;
import com.cyvabex.im.library.upload.UploadUtils;
import com.cyvabex.im.util.CalendarUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.greendao.query.DeleteQuery;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

/**
 * Singleton that holds no fields besides its own instance, so every method works directly against
 * the current DAO session.
 */
public class ChatStore {
    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static ChatStore instance;

    private ChatStore() {
    }

    /**
     * The second null check inside the class lock stops a thread that was waiting on the lock from
     * creating another instance after the first thread has already made one.
     */
    public static ChatStore getInstance() {
        if (instance == null) {
            synchronized (ChatStore.class) {
                if (instance == null) {
                    instance = new ChatStore();
                }
            }
        }

        return instance;
    }

    /**
     * insertOrReplace returns the row id, and any non-negative id counts as success. An exception
     * is printed and turned into false.
     */
    public boolean saveConversation(ChatConversation conversation) {
        ChatConversationDao conversationDao = DbManager.getInstance().getDaoSession().getChatConversationDao();

        try {
            long ret = conversationDao.insertOrReplace(conversation);
            if (ret >= 0) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Writes the whole collection in one transaction. A failure is printed and not reported back
     * to the caller.
     */
    public void saveConversations(Collection<ChatConversation> conversations) {
        ChatConversationDao conversationDao = DbManager.getInstance().getDaoSession().getChatConversationDao();

        try {
            conversationDao.insertOrReplaceInTx(conversations);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The long row count is cast to int. A database error yields 0.
     */
    public int countConversations() {
        try {
            ChatConversationDao conversationDao = DbManager.getInstance().getDaoSession().getChatConversationDao();
            long count = conversationDao.count();
            return (int) count;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Returns every conversation row in no stated order, or a new empty list if loading fails.
     */
    public List<ChatConversation> loadAllConversations() {
        try {
            ChatConversationDao conversationDao = DbManager.getInstance().getDaoSession().getChatConversationDao();
            return conversationDao.loadAll();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    /**
     * Only conversations with conversatType 1 are returned, newest timeStamp first. Exceptions are
     * not caught here.
     */
    public List<ChatConversation> loadVisibleConversations() {
        ChatConversationDao conversationDao = DbManager.getInstance().getDaoSession().getChatConversationDao();
        QueryBuilder<ChatConversation> queryBuilder = conversationDao.queryBuilder()
                .where(ChatConversationDao.Properties.conversatType.eq(1));
        queryBuilder.orderDesc(ChatConversationDao.Properties.timeStamp);

        return queryBuilder.list();
    }

    /**
     * minCount is passed to limit, so it caps the number of rows returned, taken newest timeStamp
     * first across all types.
     */
    public List<ChatConversation> loadRecentConversations(int minCount) {
        ChatConversationDao conversationDao = DbManager.getInstance().getDaoSession().getChatConversationDao();
        QueryBuilder<ChatConversation> queryBuilder = conversationDao.queryBuilder();
        queryBuilder.orderDesc(ChatConversationDao.Properties.timeStamp);

        return queryBuilder.limit(minCount).list();
    }

    /**
     * unique() throws when more than one row shares the type and target. That exception is caught
     * here, so duplicates and a missing row both produce null.
     */
    public ChatConversation findConversation(int type, long target) {
        try {
            ChatConversationDao conversationDao = DbManager.getInstance().getDaoSession().getChatConversationDao();
            QueryBuilder<ChatConversation> queryBuilder = conversationDao.queryBuilder()
                    .where(ChatConversationDao.Properties.conversatType.eq(type), ChatConversationDao.Properties.target.eq(target));

            ChatConversation conversation = queryBuilder.unique();
            if (conversation != null) {
                return conversation;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Deletes the rows without detaching them, so entities already loaded into the session's
     * identity scope stay cached.
     */
    public void deleteConversation(int type, long target) {
        FriendiumLog.e("---deleteConversation target=" + target);
        ChatConversationDao conversationDao = DbManager.getInstance().getDaoSession().getChatConversationDao();
        conversationDao.queryBuilder()
                .where(ChatConversationDao.Properties.conversatType.eq(type), ChatConversationDao.Properties.target.eq(target))
                .buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /**
     * After the messages of a chat were cleared: the conversation keeps its place but loses its
     * last message and unread count.
     */
    public void resetConversation(int type, long target) {
        ChatConversation conversation = findConversation(type, target);
        if (conversation != null) {
            conversation.setDraft("");
            conversation.setUnreadCount(0);
            // Setting the read mark to the highest sequence leaves no sequence above it, for
            // example maxMsgSeq 40 gives myReadMsgSeq 40.
            conversation.setMyReadMsgSeq(conversation.getMaxMsgSeq());
            updateConversation(conversation);
        }
    }

    /**
     * Null is ignored. update writes by the entity's key and is not wrapped in a try, so a failure
     * reaches the caller.
     */
    public void updateConversation(ChatConversation conversation) {
        if (conversation != null) {
            ChatConversationDao conversationDao = DbManager.getInstance().getDaoSession().getChatConversationDao();
            conversationDao.update(conversation);
        }
    }

    /**
     * Looks up the single matching conversation and changes only its state flag. A missing
     * conversation makes this a no-op, and duplicates make unique() throw.
     */
    public void setConversationState(int type, long target, int state) {
        ChatConversationDao conversationDao = DbManager.getInstance().getDaoSession().getChatConversationDao();
        ChatConversation conversation = conversationDao.queryBuilder()
                .where(ChatConversationDao.Properties.conversatType.eq(type), ChatConversationDao.Properties.target.eq(target))
                .unique();
        if (conversation != null) {
            conversation.setStateFlag(state);
            conversationDao.update(conversation);
        }
    }

    /**
     * topLevel 0 clears topTime to 0, and any other value stamps the current time, so topLevel 1
     * sets topTime to now even if the conversation was already pinned.
     */
    public void updateConversationStatus(int type, long target, int topLevel) {
        ChatConversationDao conversationDao = DbManager.getInstance().getDaoSession().getChatConversationDao();
        ChatConversation conversation = conversationDao.queryBuilder()
                .where(ChatConversationDao.Properties.conversatType.eq(type), ChatConversationDao.Properties.target.eq(target))
                .unique();
        if (conversation != null) {
            conversation.setTopLevel(topLevel);
            if (topLevel == 0) {
                conversation.setTopTime(0L);
            } else {
                conversation.setTopTime(CalendarUtils.currentTimeMillis());
            }
            conversationDao.update(conversation);
        }
    }

    /**
     * Same contract as saveConversation: a non-negative row id means true, and an exception means
     * false.
     */
    public boolean saveMessage(ChatMessage message) {
        ChatMessageDao messageDao = DbManager.getInstance().getDaoSession().getChatMessageDao();

        try {
            long ret = messageDao.insertOrReplace(message);
            if (ret >= 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the same list object. An element may be swapped for the row already stored, and null
     * or empty input comes back unchanged.
     */
    public List<ChatMessage> saveMessages(List<ChatMessage> messageList) {
        if (messageList == null || messageList.isEmpty()) {
            return messageList;
        }

        ChatMessageDao messageDao = DbManager.getInstance().getDaoSession().getChatMessageDao();
        int size = messageList.size();

        // size is read once; set() never changes the length, so the bound stays correct.
        for (int i = 0; i < size; ++i) {
            ChatMessage message = messageList.get(i);
            // Only messages of type 5 sent by the current account go through the existence check.
            // All other messages are inserted or replaced directly.
            if (message.getMessageType() == 5 && message.getSenderId() == AccountManager3.getInstance().getUuid()) {
                // own messages of type 5 are only inserted when no row with the same type, target and seq exists
                try {
                    // findMessage uses unique(), so two stored rows with the same key throw. The
                    // catch then leaves this element neither saved nor replaced.
                    ChatMessage temp = findMessage(messageDao, message.getConversationType(), message.getTargetId(), message.getSequence());
                    if (temp == null) {
                        messageDao.insertOrReplace(message);
                    } else {
                        // The caller then sees the stored row, with its local id, instead of the
                        // incoming copy.
                        messageList.set(i, temp);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    messageDao.insertOrReplace(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return messageList;
    }

    /**
     * All rows go in one transaction. A failure is printed and swallowed.
     */
    public void saveMessagesInTx(Collection<ChatMessage> messageList) {
        ChatMessageDao messageDao = DbManager.getInstance().getDaoSession().getChatMessageDao();

        try {
            messageDao.insertOrReplaceInTx(messageList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
      返回本次实际保存到db的新消息集合
   */
    public List<ChatMessage> saveNewMessages(Collection<ChatMessage> messageList) {
        // Only messages that were actually new end up in this list. Status 2 messages are written
        // but never reported as new.
        List<ChatMessage> newMessages = new ArrayList<>();
        ChatMessageDao messageDao = DbManager.getInstance().getDaoSession().getChatMessageDao();

        try {
            if (messageList != null) {
                for (ChatMessage message : messageList) {
                    // Status 2 messages always overwrite. For other messages, for example three
                    // incoming ones where one has status 2 and one has a sequence already stored,
                    // only the third is written as new and returned.
                    if (message.getStatus() == 2) {
                        messageDao.insertOrReplace(message);

                    } else if (countMessage(messageDao, message.getConversationType(), message.getTargetId(), message.getSequence()) <= 0) {
                        messageDao.insertOrReplace(message);
                        newMessages.add(message);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return newMessages;
    }

    /**
     * Inserts only messages whose type, target and sequence are not stored yet. An exception stops
     * the remaining inserts but keeps those already made.
     */
    public void saveMissingMessages(Collection<ChatMessage> messageList) {
        try {
            if (messageList == null || messageList.isEmpty()) {
                return;
            }

            ChatMessageDao messageDao = DbManager.getInstance().getDaoSession().getChatMessageDao();
            for (ChatMessage message : messageList) {
                if (countMessage(messageDao, message.getConversationType(), message.getTargetId(), message.getSequence()) > 0) {
                    continue;
                }

                messageDao.insertOrReplace(message);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The DAO is passed in so that loops can reuse one DAO for each lookup.
     */
    public long countMessage(ChatMessageDao messageDao, int type, long target, long seq) {
        QueryBuilder<ChatMessage> queryBuilder = messageDao.queryBuilder()
                .where(ChatMessageDao.Properties.conversatType.eq(type),
                        ChatMessageDao.Properties.target.eq(target),
                        ChatMessageDao.Properties.sequence.eq(seq));

        return queryBuilder.buildCount().count();
    }

    /**
     * unique() returns null when nothing matches and throws when several rows share the type,
     * target and sequence.
     */
    public ChatMessage findMessage(ChatMessageDao messageDao, int type, long target, long seq) {
        QueryBuilder<ChatMessage> queryBuilder = messageDao.queryBuilder()
                .where(ChatMessageDao.Properties.conversatType.eq(type),
                        ChatMessageDao.Properties.target.eq(target),
                        ChatMessageDao.Properties.sequence.eq(seq));

        return queryBuilder.build().unique();
    }

    /**
     * When isUnSendTable is set, the unsent table is tried first, and there unique() throws if
     * several rows match. Otherwise, or on a miss, the main table is searched by chat id, and the
     * first of any matches is returned without an ordering.
     */
    public ChatMessage findMessageById(long chatId, boolean isUnSendTable) {
        ChatMessage findMsg = null;
        if (isUnSendTable) {
            findMsg = (ChatMessage) DbManager.getInstance().getDaoSession().getUnSendMessageDao().queryBuilder()
                    .where(UnSendMessageDao.Properties.cidProperty.eq(chatId)).build().unique();
        }
        if (findMsg == null) {
            List<ChatMessage> resultList = DbManager.getInstance().getDaoSession().getChatMessageDao().queryBuilder()
                    .where(ChatMessageDao.Properties.cid.eq(chatId)).build().list();
            if (resultList != null && resultList.size() > 0) {
                findMsg = resultList.get(0);
            }
        }
        return findMsg;
    }

    /**
     * The ids in idList are matched against the sequence column, not the chat id.
     */
    public List<ChatMessage> findMessagesByIds(int type, long target, List<Long> idList) {
        ChatMessageDao messageDao = DbManager.getInstance().getDaoSession().getChatMessageDao();
        QueryBuilder<ChatMessage> queryBuilder = messageDao.queryBuilder()
                .where(ChatMessageDao.Properties.conversatType.eq(type),
                        ChatMessageDao.Properties.target.eq(target),
                        ChatMessageDao.Properties.sequence.in(idList));

        return queryBuilder.list();
    }

    /**
     * The window is exclusive at both ends, so seq 1000 covers 501 to 1499. Only msgType 2 or 5
     * with status other than 2 is kept, and no order is applied.
     */
    public List<ChatMessage> loadMessagesAround(int type, long target, long seq) {
        ChatMessageDao messageDao = DbManager.getInstance().getDaoSession().getChatMessageDao();
        QueryBuilder<ChatMessage> queryBuilder = messageDao.queryBuilder().
                where(ChatMessageDao.Properties.conversatType.eq(type),
                        ChatMessageDao.Properties.target.eq(target),
                        ChatMessageDao.Properties.sequence.gt(seq - 500L),
                        ChatMessageDao.Properties.sequence.lt(seq + 500L),
                        ChatMessageDao.Properties.msgType.in(2, 5),
                        ChatMessageDao.Properties.status.notEq(2));

        return queryBuilder.list();
    }

    /**
     * The sequence range is inclusive and status 105 is excluded. The sort direction decides which
     * end the limit keeps.
     */
    public List<ChatMessage> loadMessageRange(long max, long min, int type, long targetId, int limit, boolean superTutor) {
        ChatMessageDao messageDao = DbManager.getInstance().getDaoSession().getChatMessageDao();

        QueryBuilder<ChatMessage> queryBuilder = messageDao.queryBuilder().where(
                ChatMessageDao.Properties.conversatType.eq(type),
                ChatMessageDao.Properties.target.eq(targetId),
                ChatMessageDao.Properties.sequence.le(max),
                ChatMessageDao.Properties.sequence.ge(min),
                ChatMessageDao.Properties.status.notEq(105));

        // For example, min 1, max 100 and limit 20 with every row present gives 1 to 20 when
        // superTutor is set, and 100 down to 81 otherwise.
        if (superTutor) {
            queryBuilder.orderAsc(ChatMessageDao.Properties.sequence);
        } else {
            queryBuilder.orderDesc(ChatMessageDao.Properties.sequence);
        }
        return queryBuilder.limit(limit).list();
    }

    /**
     * Newest limit messages by sequence, descending, excluding status 105.
     */
    public List<ChatMessage> loadLatestMessages(int type, long target, int limit) {
        ChatMessageDao messageDao = DbManager.getInstance().getDaoSession().getChatMessageDao();
        QueryBuilder<ChatMessage> queryBuilder = messageDao.queryBuilder()
                .where(ChatMessageDao.Properties.conversatType.eq(type),
                        ChatMessageDao.Properties.target.eq(target),
                        ChatMessageDao.Properties.status.notEq(105))
                .orderDesc(ChatMessageDao.Properties.sequence).limit(limit);

        return queryBuilder.list();
    }

    /**
     * Like loadLatestMessages, but status 2 is excluded as well as 105.
     */
    public List<ChatMessage> loadLatestMessagesFiltered(int type, long target, int limit) {
        ChatMessageDao messageDao = DbManager.getInstance().getDaoSession().getChatMessageDao();
        QueryBuilder<ChatMessage> queryBuilder = messageDao.queryBuilder()
                .where(ChatMessageDao.Properties.conversatType.eq(type),
                        ChatMessageDao.Properties.target.eq(target),
                        ChatMessageDao.Properties.status
                                .notIn(105, 2))
                .orderDesc(ChatMessageDao.Properties.sequence).limit(limit);

        return queryBuilder.list();
    }

    /**
     * Counts the rows that loadLatestMessagesFiltered selects before its ordering, namely those
     * with status neither 105 nor 2.
     */
    public long countMessagesFiltered(int type, long target, int limit) {
        ChatMessageDao messageDao = DbManager.getInstance().getDaoSession().getChatMessageDao();
        QueryBuilder<ChatMessage> queryBuilder = messageDao.queryBuilder()
                .where(ChatMessageDao.Properties.conversatType.eq(type),
                        ChatMessageDao.Properties.target.eq(target),
                        ChatMessageDao.Properties.status
                                .notIn(105, 2));

        return queryBuilder.limit(limit).buildCount().count();
    }

    /**
     * Sequence seq itself is included. Results come in ascending order, and the first limit rows
     * are kept.
     */
    public List<ChatMessage> loadMessagesAfter(int type, long target, long seq, int limit) {
        ChatMessageDao messageDao = DbManager.getInstance().getDaoSession().getChatMessageDao();
        QueryBuilder<ChatMessage> queryBuilder = messageDao.queryBuilder()
                .where(ChatMessageDao.Properties.conversatType.eq(type),
                        ChatMessageDao.Properties.target.eq(target),
                        ChatMessageDao.Properties.sequence.ge(seq),
                        ChatMessageDao.Properties.status.notEq(105))
                .orderAsc(ChatMessageDao.Properties.sequence).limit(limit);

        return queryBuilder.list();
    }

    /**
     * Both bounds are inclusive and there is no limit, so a wide range returns every matching row
     * in ascending order.
     */
    public List<ChatMessage> loadMessagesBetween(long start, long end, int type, long target, int limit) {
        ChatMessageDao messageDao = DbManager.getInstance().getDaoSession().getChatMessageDao();
        QueryBuilder<ChatMessage> queryBuilder = messageDao.queryBuilder()
                .where(ChatMessageDao.Properties.conversatType.eq(type),
                        ChatMessageDao.Properties.target.eq(target),
                        ChatMessageDao.Properties.sequence.ge(start),
                        ChatMessageDao.Properties.sequence.le(end),
                        ChatMessageDao.Properties.status.notEq(105))
                .orderAsc(ChatMessageDao.Properties.sequence);

        return queryBuilder.list();
    }

    /**
     * Both bounds are exclusive, so min 10 and max 20 covers 11 to 19. Despite its name, types
     * holds status values to exclude.
     */
    public List<ChatMessage> loadMessagesBetweenWithTypes(long min, long max, int type, long targetId, boolean superTutor) {
        ChatMessageDao messageDao = DbManager.getInstance().getDaoSession().getChatMessageDao();
        List<Integer> types = new ArrayList<>();
        types.add(105);

        // Status 105 is always excluded, and status 2 is excluded only when superTutor is set.
        if (superTutor) {
            types.add(2);
        }

        QueryBuilder<ChatMessage> queryBuilder = messageDao.queryBuilder()
                .where(ChatMessageDao.Properties.conversatType.eq(type),
                        ChatMessageDao.Properties.target.eq(targetId),
                        ChatMessageDao.Properties.sequence.gt(min),
                        ChatMessageDao.Properties.sequence.lt(max),
                        ChatMessageDao.Properties.status.notIn(types))
                .orderAsc(ChatMessageDao.Properties.sequence);

        return queryBuilder.list();
    }

    /**
     * Null is ignored. An update failure is printed and not rethrown.
     */
    public void updateMessage(ChatMessage message) {
        if (message != null) {
            ChatMessageDao messageDao = DbManager.getInstance().getDaoSession().getChatMessageDao();
            try {
                messageDao.update(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null or empty input returns early. Otherwise all updates run in one transaction.
     */
    public void updateMessages(Collection<ChatMessage> messageList) {
        if (messageList == null || messageList.isEmpty()) return;

        ChatMessageDao messageDao = DbManager.getInstance().getDaoSession().getChatMessageDao();
        try {
            messageDao.updateInTx(messageList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Highest-sequence message whose status is neither 2 nor 105, or null if none exists.
     */
    public ChatMessage findLastMessage(int type, long target) {
        ChatMessageDao messageDao = DbManager.getInstance().getDaoSession().getChatMessageDao();
        QueryBuilder<ChatMessage> queryBuilder = messageDao.queryBuilder()
                .where(ChatMessageDao.Properties.conversatType.eq(type),
                        ChatMessageDao.Properties.target.eq(target),
                        ChatMessageDao.Properties.status.notIn(2, 105))
                .orderDesc(ChatMessageDao.Properties.sequence).limit(1);

        List<ChatMessage> messageList = queryBuilder.list();
        if (messageList != null && !messageList.isEmpty()) {
            return messageList.get(0);
        }

        return null;
    }

    /**
     * Same as findLastMessage, but only msgType 1 counts and the row at exceptSeq is skipped.
     */
    public ChatMessage findLastOtherMessage(int type, long target, long exceptSeq) {
        ChatMessageDao messageDao = DbManager.getInstance().getDaoSession().getChatMessageDao();
        QueryBuilder<ChatMessage> queryBuilder = messageDao.queryBuilder()
                .where(ChatMessageDao.Properties.conversatType.eq(type),
                        ChatMessageDao.Properties.target.eq(target),
                        ChatMessageDao.Properties.sequence.notEq(exceptSeq),
                        ChatMessageDao.Properties.status.notIn(2, 105),
                        ChatMessageDao.Properties.msgType.eq(1))
                .orderDesc(ChatMessageDao.Properties.sequence).limit(1);

        List<ChatMessage> messageList = queryBuilder.list();
        if (messageList != null && !messageList.isEmpty()) {
            return messageList.get(0);
        }

        return null;
    }

    /**
     * Counts messages with seq in (mySeq, maxSeq] that were not sent by the current account and
     * have status 2 or sysMsgType 1. For example, mySeq 10 and maxSeq 15 covers seqs 11 to 15.
     */
    public int countUnreadMessages(int type, long target, long maxSeq, long mySeq) {
        ChatMessageDao messageDao = DbManager.getInstance().getDaoSession().getChatMessageDao();
        QueryBuilder<ChatMessage> queryBuilder = messageDao.queryBuilder();

        // The OR condition is built first and passed as the last where argument, so it is ANDed
        // with the conversation, range and sender filters.
        WhereCondition tagConverCondition = queryBuilder.or(ChatMessageDao.Properties.status.eq(2),
                ChatMessageDao.Properties.sysMsgType.eq(1));
        queryBuilder.where(ChatMessageDao.Properties.conversatType.eq(type),
                ChatMessageDao.Properties.target.eq(target),
                ChatMessageDao.Properties.sequence.le(maxSeq),
                ChatMessageDao.Properties.sequence.gt(mySeq),
                ChatMessageDao.Properties.senderId.notEq(AccountManager3.getInstance().getUuid()),
                tagConverCondition);


        return (int) queryBuilder.buildCount().count();
    }

    /**
     * Counts rows in one conversation with this chat id. More than one means the id appears
     * several times.
     */
    public int countMessagesByKey(int chatType, long target, long chatId) {
        ChatMessageDao messageDao = DbManager.getInstance().getDaoSession().getChatMessageDao();

        QueryBuilder<ChatMessage> queryBuilder = messageDao.queryBuilder()
                .where(ChatMessageDao.Properties.conversatType.eq(chatType),
                        ChatMessageDao.Properties.target.eq(target),
                        ChatMessageDao.Properties.cid.eq(chatId));
        return (int) queryBuilder.buildCount().count();
    }

    /**
     * Deletes by primary key. A null key is ignored.
     */
    public void deleteMessage(Long localId) {
        if (localId != null) {
            DbManager.getInstance().getDaoSession().getChatMessageDao().deleteByKey(localId);
        }
    }

    /**
     * Removes every message of the conversation, whatever its status, without detaching cached
     * entities.
     */
    public void deleteMessages(int type, long target) {
        ChatMessageDao messageDao = DbManager.getInstance().getDaoSession().getChatMessageDao();

        QueryBuilder<ChatMessage> queryBuilder = messageDao.queryBuilder()
                .where(ChatMessageDao.Properties.conversatType.eq(type), ChatMessageDao.Properties.target.eq(target));
        DeleteQuery<ChatMessage> deleteQuery = queryBuilder.buildDelete();

        if (deleteQuery != null) {
            deleteQuery.executeDeleteWithoutDetachingEntities();
        }
    }

    /**
     * Returns null for null or empty input, and an empty list when nothing matches. Keywords are
     * split on single spaces and tried in order. The loop stops at the first keyword that matches
     * any unlocked message, so later keywords add nothing to the result.
     */
    public List<ChatMessage> searchMessages(String keywords) {
        if (TextUtils.isEmpty(keywords)) {
            return null;
        }

        // Doubled or leading spaces produce empty keywords. An empty keyword builds the pattern
        // %%, which matches every unlocked message with a non-null body.
        final String[] keywordArray = keywords.split(" ");
        List<ChatMessage> messageList = new ArrayList<>();

        for (String k : keywordArray) {
            QueryBuilder<ChatMessage> queryBuilder = DbManager.getInstance().getDaoSession().getChatMessageDao().queryBuilder()
                    .where(ChatMessageDao.Properties.msgLockType.eq(0),
                            ChatMessageDao.Properties.msgBody.like("%" + k + "%"));

            List<ChatMessage> query = queryBuilder.list();
            if (query != null && !query.isEmpty()) {
                messageList.addAll(query);
            }

            if (!messageList.isEmpty()) {
                break;
            }
        }

        return messageList;
    }

    //===================UNSENT TABLE==============================

    public boolean saveUnsentMessage(ChatMessage message) {
        // A message with target 0 is reported as saved without being written.
        if (message.getTargetId() == 0L) {
            return true;
        }

        UnSendMessageDao unSendMessageDao = DbManager.getInstance().getDaoSession().getUnSendMessageDao();
        try {
            long ret = unSendMessageDao.insertOrReplace(message);
            // Here only a positive row id counts as success, unlike the >= 0 check in the
            // main-table saves.
            if (ret > 0) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Removes unsent rows with this chat id, whatever their status.
     */
    public void deleteUnsentMessage(long chatId) {
        UnSendMessageDao unSendMessageDao = DbManager.getInstance().getDaoSession().getUnSendMessageDao();
        QueryBuilder<ChatMessage> queryBuilder = unSendMessageDao.queryBuilder()
                .where(UnSendMessageDao.Properties.cidProperty.eq(chatId));
        DeleteQuery<ChatMessage> deleteQuery = queryBuilder.buildDelete();
        if (deleteQuery != null) {
            deleteQuery.executeDeleteWithoutDetachingEntities();
        }
    }

    /**
     * Removes every unsent row of the conversation, including those with status 103.
     */
    public void deleteUnsentMessages(int type, long target) {
        UnSendMessageDao unSendMessageDao = DbManager.getInstance().getDaoSession().getUnSendMessageDao();
        QueryBuilder<ChatMessage> queryBuilder = unSendMessageDao.queryBuilder()
                .where(UnSendMessageDao.Properties.conversatTypeProperty.eq(type),
                        UnSendMessageDao.Properties.targetProperty.eq(target));
        DeleteQuery<ChatMessage> deleteQuery = queryBuilder.buildDelete();

        if (deleteQuery != null) {
            deleteQuery.executeDeleteWithoutDetachingEntities();
        }
    }

    /**
     * Uses the same condition as deleteUnsentMessages, so it removes the same rows.
     */
    public void clearUnsentMessages(int type, long target) {
        DeleteQuery<ChatMessage> deleteQuery = DbManager.getInstance().getDaoSession().getUnSendMessageDao().queryBuilder()
                .where(UnSendMessageDao.Properties.conversatTypeProperty.eq(type), UnSendMessageDao.Properties.targetProperty.eq(target)).buildDelete();

        if (deleteQuery != null) {
            deleteQuery.executeDeleteWithoutDetachingEntities();
        }
    }

    /**
     * Pending rows, that is status other than 103, sorted by chat id ascending.
     */
    public List<ChatMessage> loadUnsentMessages(int type, long target) {
        return DbManager.getInstance().getDaoSession().getUnSendMessageDao().queryBuilder()
                .where(UnSendMessageDao.Properties.conversatTypeProperty.eq(type),
                        UnSendMessageDao.Properties.targetProperty.eq(target),
                        UnSendMessageDao.Properties.statusProperty.notEq(103))
                .orderAsc(UnSendMessageDao.Properties.cidProperty).list();
    }

    /**
     * Rows with status 103 only, newest chat id first.
     */
    public List<ChatMessage> loadFailedMessages(int type, long target) {
        return DbManager.getInstance().getDaoSession().getUnSendMessageDao().queryBuilder()
                .where(UnSendMessageDao.Properties.conversatTypeProperty.eq(type),
                        UnSendMessageDao.Properties.targetProperty.eq(target),
                        UnSendMessageDao.Properties.statusProperty.eq(103))
                .orderDesc(UnSendMessageDao.Properties.cidProperty).list();
    }

    /**
     * Deletes only the status 103 rows of the conversation and leaves other unsent rows in place.
     */
    public void deleteFailedMessages(int type, long target) {
        DeleteQuery<ChatMessage> deleteQuery = DbManager.getInstance().getDaoSession().getUnSendMessageDao()
                .queryBuilder().where(UnSendMessageDao.Properties.conversatTypeProperty.eq(type),
                        UnSendMessageDao.Properties.targetProperty.eq(target),
                        UnSendMessageDao.Properties.statusProperty.eq(103)).buildDelete();

        if (deleteQuery != null) {
            deleteQuery.executeDeleteWithoutDetachingEntities();
        }
    }

    /**
     * Either argument may be null and is then taken from the current session. Starting from rows
     * with status other than 103, the loop removes those the rules below treat as still in
     * progress and returns the remainder.
     */
    public List<ChatMessage> filterUnsendMessages(DaoSession session, UnSendMessageDao unSendMessageDao) {
        if (session == null) {
            session = DbManager.getInstance().getDaoSession();
        }

        if (unSendMessageDao == null) {
            unSendMessageDao = session.getUnSendMessageDao();
        }

        QueryBuilder<ChatMessage> qb = unSendMessageDao.queryBuilder().where(UnSendMessageDao.Properties.statusProperty.notEq(103));
        List<ChatMessage> resultList = qb.list();
        if (resultList != null && resultList.size() > 0) {
            FriendiumLog.d("---getAllUnsendCount list size= " + resultList.size());
            Iterator<ChatMessage> resultIterator = resultList.iterator();
            while (resultIterator.hasNext()) {
                ChatMessage uploadingBean = resultIterator.next();
                // messages in state 0 or 2 always stay in the list
                if (uploadingBean.getStatus() == 0 || uploadingBean.getStatus() == 2) {
                    continue;
                }
                // Message ages below are measured against the device clock, in milliseconds.
                long nowTime = System.currentTimeMillis();
                if (uploadingBean.getMessageType() == 5
                        || uploadingBean.getMessageType() == 2
                        || uploadingBean.getMessageType() == 10
                        || uploadingBean.getMessageType() == 23) {
                    // messages with an upload: decided by the upload task's state
                    String unSendRequestTagOrEtag = String.valueOf(uploadingBean.getChatId());
                    TransferTask transferTask = UploadManager.getCallback(unSendRequestTagOrEtag);
                    // Without a callback, the row is dropped if it is younger than 30 seconds, if
                    // its upload is running, or if its upload record has status 1001. Otherwise it
                    // stays.
                    if (transferTask == null) {

                        if (nowTime - uploadingBean.getTimestamp() < 30000) {
                            resultIterator.remove();
                            continue;
                        }
                        if (UploadManager.isRunning(unSendRequestTagOrEtag)) {
                            resultIterator.remove();
                            continue;
                        }
                        UploadTask uploadTaskInfo = UploadUtils.queryUploadRecord(unSendRequestTagOrEtag);
                        if (uploadTaskInfo != null && uploadTaskInfo.getStatus() == 1001) {
                            resultIterator.remove();
                        }
                    } else {
                        // With a callback, the row is dropped if its upload is running, or if
                        // progress has reached 100 and the row is younger than 30 seconds.
                        if (UploadManager.isRunning(unSendRequestTagOrEtag)) {
                            resultIterator.remove();
                            continue;
                        }
                        if (transferTask.progress >= 100
                                && nowTime - uploadingBean.getTimestamp() < 30000) {
                            resultIterator.remove();
                        }
                    }
                } else {
                    // Types 1, 11 and 6 always stay. Any other type is dropped while younger than
                    // 10 seconds, so a type 3 row stamped 4 seconds ago is dropped, but at 12
                    // seconds it stays.
                    if (uploadingBean.getMessageType() != 1
                            && uploadingBean.getMessageType() != 11
                            && uploadingBean.getMessageType() != 6
                            && nowTime - uploadingBean.getTimestamp() < 10000) {
                        resultIterator.remove();
                    }
                }
            }
        }
        return resultList;
    }

    /**
     * The cheap count is done first, and the full filter runs only when it is positive. The
     * filtered size returned can be lower than the raw count.
     */
    public long countAllUnsentMessages() {
        DaoSession daoSession = DbManager.getInstance().getDaoSession();
        UnSendMessageDao unSendMessageDao = daoSession.getUnSendMessageDao();
        QueryBuilder<ChatMessage> queryBuilder = unSendMessageDao.queryBuilder()
                .where(UnSendMessageDao.Properties.statusProperty.notEq(103));
        long count = queryBuilder.buildCount().count();
        if (count > 0) {
            List<ChatMessage> realList = filterUnsendMessages(daoSession, unSendMessageDao);
            count = (realList == null ? 0 : realList.size());
        }
        FriendiumLog.d("---getAllUnsendCount = " + count);
        return count;
    }

    /**
     * At most 200 rows of msgType 2 or 5 for the conversation, in no stated order and with any
     * status.
     */
    public List<ChatMessage> loadUnsentMessagesByType(int type, long target, long maxSeq) {
        return DbManager.getInstance().getDaoSession().getUnSendMessageDao().queryBuilder()
                .where(UnSendMessageDao.Properties.conversatTypeProperty.eq(type),
                        UnSendMessageDao.Properties.targetProperty.eq(target),
                        UnSendMessageDao.Properties.msgTypeProperty.in(2, 5))
                .limit(200).list();
    }
}
