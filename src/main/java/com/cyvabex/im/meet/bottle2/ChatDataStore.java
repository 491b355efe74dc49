/*
 * Stores chat conversations, chat messages and not-yet-sent messages through greenDAO DAOs taken
 * from DbManager's current session on every call. Conversations are matched by conversation type
 * and target; messages by conversation type, target and sequence, with that triple used to spot
 * duplicates before writing. Unsent messages go to a separate table through MUnSendMessageDao,
 * whose rows with status 103 are read and deleted apart from the rest. Most writes and a few reads
 * catch, print and swallow exceptions and return a fallback such as false, 0, null or an empty
 * list, while the query and delete methods let exceptions reach the caller.
 */
package com.cyvabex.im.meet.bottle2;

import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.info.TransferTask;
import com.cyvabex.im.db.core.DaoSession;
import com.cyvabex.im.db.core.DbManager;
import com.cyvabex.im.db.dao.MChatConversationDao;
import com.cyvabex.im.db.dao.MChatMessageDao;
import com.cyvabex.im.db.dao.MUnSendMessageDao;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.upload.UploadManager;
import com.cyvabex.im.library.upload.UploadTask;
import com.cyvabex.im.library.upload.UploadUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.greendao.query.DeleteQuery;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

/**
 * 聊天数据存储层，封装与会话和消息相关的数据库操作。
 */
public class ChatDataStore {

    /**
     * Created lazily by getInstance and kept for the life of the process; the class holds no other
     * state, so every call works directly on the database.
     */
    private static ChatDataStore instance;

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private ChatDataStore() {
    }

    public static ChatDataStore getInstance() {
        // The unlocked check skips synchronization once the instance exists; the second check
        // inside the lock stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (ChatDataStore.class) {
                if (instance == null) {
                    instance = new ChatDataStore();
                }
            }
        }
        return instance;
    }

    // ==================== 会话操作 ====================

    /**
     * 保存或更新单个会话
     */
    public boolean saveConversation(ChatConversation conversation) {
        // The DAO is fetched here, outside the try, so a failure to obtain the session is not
        // caught and reaches the caller.
        MChatConversationDao dao = DbManager.getInstance().getDaoSession().getMChatConversationDao();
        try {
            // greenDAO's insertOrReplace returns the row id, so any non-negative id counts as
            // success; an exception is printed and turns into false.
            long result = dao.insertOrReplace(conversation);
            if (result >= 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 批量保存会话
     */
    public void saveConversations(Collection<ChatConversation> conversations) {
        // Like saveConversation, the DAO lookup sits outside the try and its exceptions propagate.
        MChatConversationDao dao = DbManager.getInstance().getDaoSession().getMChatConversationDao();
        try {
            // All conversations are written in one transaction, and a failure is only printed, so
            // the caller cannot tell whether anything was stored.
            dao.insertOrReplaceInTx(conversations);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取会话总数
     */
    public int getConversationCount() {
        try {
            MChatConversationDao dao = DbManager.getInstance().getDaoSession().getMChatConversationDao();
            // The long count is cast to int; on any exception the method returns 0, which looks
            // the same as an empty table.
            return (int) dao.count();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 加载全部会话
     */
    public List<ChatConversation> loadAllConversations() {
        try {
            MChatConversationDao dao = DbManager.getInstance().getDaoSession().getMChatConversationDao();
            // Returns every stored conversation with no filter or order; on failure the method
            // falls back to a new empty list rather than null.
            return dao.loadAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * 查找单个会话
     */
    public ChatConversation findConversation(int type, long targetId) {
        try {
            MChatConversationDao dao = DbManager.getInstance().getDaoSession().getMChatConversationDao();
            // unique() returns null when no row matches and throws when more than one does; both
            // that exception and any other are caught, so null means "none, several or failed".
            return dao.queryBuilder()
                    .where(MChatConversationDao.Properties.conversationType.eq(type),
                            MChatConversationDao.Properties.target.eq(targetId))
                    .unique();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 删除会话
     */
    public void deleteConversation(int type, long targetId) {
        // Nothing here is caught, so database errors reach the caller.
        MChatConversationDao dao = DbManager.getInstance().getDaoSession().getMChatConversationDao();
        // The delete runs directly in SQL; objects for these rows that were already loaded stay in
        // the session's identity scope instead of being detached.
        dao.queryBuilder()
                .where(MChatConversationDao.Properties.conversationType.eq(type),
                        MChatConversationDao.Properties.target.eq(targetId))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    /**
     * 更新会话
     */
    public void updateConversation(ChatConversation conversation) {
        // A null conversation is ignored; otherwise update writes the row by its key, and any
        // exception from the DAO propagates.
        if (conversation != null) {
            MChatConversationDao dao = DbManager.getInstance().getDaoSession().getMChatConversationDao();
            dao.update(conversation);
        }
    }

    // ==================== 消息简单操作 ====================

    /**
     * 保存单条消息
     */
    public boolean saveMessage(ChatMessage message) {
        MChatMessageDao dao = DbManager.getInstance().getDaoSession().getMChatMessageDao();
        try {
            // Same rule as saveConversation: a non-negative row id is success, an exception prints
            // and yields false.
            long result = dao.insertOrReplace(message);
            if (result >= 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 批量保存消息列表
     * 针对自己发出的类型为5的消息，先查询再插入，避免重复
     */
    public List<ChatMessage> saveMessageList(List<ChatMessage> msgList) {
        // Null or empty input is handed straight back, so the caller gets null for null.
        if (null == msgList || msgList.isEmpty()) {
            return msgList;
        }
        // The list is changed in place and the same reference is returned; each message is written
        // on its own, not inside one transaction, so a failure affects only that message.
        MChatMessageDao dao = DbManager.getInstance().getDaoSession().getMChatMessageDao();
        int size = msgList.size();
        for (int i = 0; i < size; i++) {
            // Only messages of type 5 sent by the current account get the existence check; all
            // other messages are overwritten by insertOrReplace.
            ChatMessage msg = msgList.get(i);
            // 如果是自己发的消息，需要check一下是否已经存在
            if (msg.getMessageType() == 5
                    && msg.getSenderId() == AccountManager3.getInstance().getUuid()) {
                try {
                    // The conversation type, target and sequence fill the type, targetId and seq
                    // parameters in that order. unique() throws when more than one row matches. That exception is
                    // caught, so the message is then neither stored nor swapped.
                    ChatMessage dbMsg = findDuplicateMessage(dao,
                            msg.getConversationType(), msg.getTargetId(), msg.getSequence());
                    // Nothing stored with the same type, target and sequence, so the local message
                    // is inserted as is.
                    if (null == dbMsg) {
                        dao.insertOrReplace(msg);
                    } else {
                        // 修改List中的值为数据库中的值
                        msgList.set(i, dbMsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // An exception here is printed and the loop moves on to the next message.
                try {
                    dao.insertOrReplace(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // For example, given [A, B] where A is the user's own type 5 message already stored as A',
        // the result is [A', B], and only B was written.
        return msgList;
    }

    /**
     * 批量保存消息（事务方式）
     */
    public void saveMessagesInTx(Collection<ChatMessage> messages) {
        MChatMessageDao dao = DbManager.getInstance().getDaoSession().getMChatMessageDao();
        try {
            dao.insertOrReplaceInTx(messages);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存新消息：
     * 1. 标志为2的消息直接插入
     * 2. 其他消息检查重复（同type/target/seq）后插入，并收集新消息
     */
    public List<ChatMessage> saveNewMessages(Collection<ChatMessage> msgList) {
        // Holds only the messages actually inserted by this call, so the caller can tell which
        // ones are new.
        List<ChatMessage> deduplicated = new ArrayList<>();
        MChatMessageDao dao = DbManager.getInstance().getDaoSession().getMChatMessageDao();
        if (msgList != null) {
            // The whole loop sits in one try, so the first exception stops processing and the
            // messages inserted so far are returned.
            try {
                for (ChatMessage msg : msgList) {
                    // Rows with status 2 always overwrite and are never added to the returned
                    // list.
                    if (msg.getStatus() == 2) {
                        dao.insertOrReplace(msg);
                        continue;
                    }
                    // A message whose type, target and sequence already exist is skipped, leaving
                    // the stored row untouched and keeping it out of the result.
                    long count = countDuplicateMessages(dao, msg.getConversationType(), msg.getTargetId(), msg.getSequence());
                    if (count <= 0) {
                        dao.insertOrReplace(msg);
                        deduplicated.add(msg);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Never null: empty for null input, for all-duplicate input, or when the first message
        // fails.
        return deduplicated;
    }

    /**
     * 保存消息，已存在的消息跳过
     */
    public void saveMissingMessages(Collection<ChatMessage> msgList) {
        // As in saveNewMessages, the first exception stops the rest. No status check is made here.
        try {
            if (msgList != null && !msgList.isEmpty()) {
                MChatMessageDao dao = DbManager.getInstance().getDaoSession().getMChatMessageDao();
                for (ChatMessage msg : msgList) {
                    // Existing rows win here: a message that matches a stored type, target and
                    // sequence is not rewritten, so fields already updated in the database
                    // survive.
                    long count = countDuplicateMessages(dao,
                            msg.getConversationType(), msg.getTargetId(), msg.getSequence());
                    if (count > 0) {
                        continue;
                    }
                    dao.insertOrReplace(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 统计重复消息数量（同type/target/seq）
     */
    public long countDuplicateMessages(MChatMessageDao dao, int type, long targetId, long seq) {
        // The DAO is passed in so a caller looping over many messages can reuse one instance; the
        // result counts rows matching all three of conversation type, target and sequence.
        return dao.queryBuilder()
                .where(MChatMessageDao.Properties.conversatTypeProperty.eq(type),
                        MChatMessageDao.Properties.targetProperty.eq(targetId),
                        MChatMessageDao.Properties.sequenceProperty.eq(seq))
                .buildCount()
                .count();
    }

    /**
     * 查找重复消息（同type/target/seq）
     */
    public ChatMessage findDuplicateMessage(MChatMessageDao dao, int type, long targetId, long seq) {
        // Returns null when no row matches, and throws when two or more rows share the same type,
        // target and sequence.
        return dao.queryBuilder()
                .where(MChatMessageDao.Properties.conversatTypeProperty.eq(type),
                        MChatMessageDao.Properties.targetProperty.eq(targetId),
                        MChatMessageDao.Properties.sequenceProperty.eq(seq))
                .build()
                .unique();
    }

    // ==================== 消息查询 ====================

    /**
     * 加载seq在centreSeq前后500以内的消息，仅类型2和5，排除状态为2的消息
     */
    public List<ChatMessage> loadMessagesAround(int type, long targetId, long centreSeq) {
        MChatMessageDao dao = DbManager.getInstance().getDaoSession().getMChatMessageDao();
        // Both bounds are exclusive: for centreSeq 1000 the sequences 501 to 1499 qualify. No
        // order or limit is set, so the result comes in the database's natural order and may be
        // large.
        return dao.queryBuilder()
                .where(MChatMessageDao.Properties.conversatTypeProperty.eq(type),
                        MChatMessageDao.Properties.targetProperty.eq(targetId),
                        MChatMessageDao.Properties.sequenceProperty.gt(centreSeq - 500),
                        MChatMessageDao.Properties.sequenceProperty.lt(centreSeq + 500),
                        MChatMessageDao.Properties.msgTypeProperty.in(2, 5),
                        MChatMessageDao.Properties.statusProperty.notEq(2))
                .list();
    }

    /**
     * 加载seq范围内的消息
     * 不包括状态为105的消息
     */
    public List<ChatMessage> loadMessagesInRange(long maxSeq, long minSeq, int type, long targetId, int limit, boolean asc) {
        MChatMessageDao dao = DbManager.getInstance().getDaoSession().getMChatMessageDao();
        // Both bounds are inclusive; note that maxSeq is the first parameter and minSeq the
        // second.
        QueryBuilder<ChatMessage> queryBuilder = dao.queryBuilder()
                .where(MChatMessageDao.Properties.conversatTypeProperty.eq(type),
                        MChatMessageDao.Properties.targetProperty.eq(targetId),
                        MChatMessageDao.Properties.sequenceProperty.le(maxSeq),
                        MChatMessageDao.Properties.sequenceProperty.ge(minSeq),
                        MChatMessageDao.Properties.statusProperty.notEq(105));
        // The direction picks which end of the range survives the limit: ascending keeps the
        // lowest sequences, descending the highest.
        if (asc) {
            queryBuilder.orderAsc(MChatMessageDao.Properties.sequenceProperty);
        } else {
            queryBuilder.orderDesc(MChatMessageDao.Properties.sequenceProperty);
        }
        return queryBuilder.limit(limit).list();
    }

    /**
     * 加载最新的消息
     * 不包括状态为105的消息
     */
    public List<ChatMessage> loadRecentMessages(int type, long targetId, int limit) {
        MChatMessageDao dao = DbManager.getInstance().getDaoSession().getMChatMessageDao();
        // Newest first by sequence, so the list holds the latest limit messages in reverse order.
        return dao.queryBuilder()
                .where(MChatMessageDao.Properties.conversatTypeProperty.eq(type),
                        MChatMessageDao.Properties.targetProperty.eq(targetId),
                        MChatMessageDao.Properties.statusProperty.notEq(105))
                .orderDesc(MChatMessageDao.Properties.sequenceProperty)
                .limit(limit)
                .list();
    }

    /**
     * 加载状态不为105和2的最新的消息
     */
    public List<ChatMessage> loadRecentMessagesExcludingTypes(int type, long targetId, int limit) {
        MChatMessageDao dao = DbManager.getInstance().getDaoSession().getMChatMessageDao();
        // Same as loadRecentMessages except that status 2 rows are left out as well.
        return dao.queryBuilder()
                .where(MChatMessageDao.Properties.conversatTypeProperty.eq(type),
                        MChatMessageDao.Properties.targetProperty.eq(targetId),
                        MChatMessageDao.Properties.statusProperty.notIn(105, 2))
                .orderDesc(MChatMessageDao.Properties.sequenceProperty)
                .limit(limit)
                .list();
    }

    /**
     * 加载seq之后的消息
     */
    public List<ChatMessage> loadMessagesSince(int type, long targetId, long fromSeq, int limit) {
        MChatMessageDao dao = DbManager.getInstance().getDaoSession().getMChatMessageDao();
        // The start sequence itself is included, and ascending order with the limit yields the
        // oldest messages from that point onward.
        return dao.queryBuilder()
                .where(MChatMessageDao.Properties.conversatTypeProperty.eq(type),
                        MChatMessageDao.Properties.targetProperty.eq(targetId),
                        MChatMessageDao.Properties.sequenceProperty.ge(fromSeq),
                        MChatMessageDao.Properties.statusProperty.notEq(105))
                .orderAsc(MChatMessageDao.Properties.sequenceProperty)
                .limit(limit)
                .list();
    }

    /**
     * 加载seq区间内的消息（闭区间）
     * 不包括状态为105的消息
     */
    public List<ChatMessage> loadMessagesBetween(long startSeq, long endSeq, int type, long targetId, int limit) {
        MChatMessageDao dao = DbManager.getInstance().getDaoSession().getMChatMessageDao();
        // No limit, so the whole inclusive range is returned, for example sequences 10 to 15 give
        // up to six rows.
        return dao.queryBuilder()
                .where(MChatMessageDao.Properties.conversatTypeProperty.eq(type),
                        MChatMessageDao.Properties.targetProperty.eq(targetId),
                        MChatMessageDao.Properties.sequenceProperty.ge(startSeq),
                        MChatMessageDao.Properties.sequenceProperty.le(endSeq),
                        MChatMessageDao.Properties.statusProperty.notEq(105))
                .orderAsc(MChatMessageDao.Properties.sequenceProperty)
                .list();
    }

    /**
     * 加载seq区间内的消息（开区间，不包含边界）
     */
    public List<ChatMessage> loadMessagesBetweenExclusive(long startSeq, long endSeq, int type, long targetId, boolean excludeForward) {
        MChatMessageDao dao = DbManager.getInstance().getDaoSession().getMChatMessageDao();
        // Status 105 is always excluded; status 2 is excluded only when excludeForward is true.
        List<Integer> excludedStatuses = new ArrayList<>();
        excludedStatuses.add(105);
        if (excludeForward) {
            excludedStatuses.add(2);
        }
        // Both ends are exclusive: startSeq 10 and endSeq 15 return sequences 11 to 14 in
        // ascending order, with no limit.
        return dao.queryBuilder()
                .where(MChatMessageDao.Properties.conversatTypeProperty.eq(type),
                        MChatMessageDao.Properties.targetProperty.eq(targetId),
                        MChatMessageDao.Properties.sequenceProperty.gt(startSeq),
                        MChatMessageDao.Properties.sequenceProperty.lt(endSeq),
                        MChatMessageDao.Properties.statusProperty.notIn(excludedStatuses))
                .orderAsc(MChatMessageDao.Properties.sequenceProperty)
                .list();
    }

    // ==================== 消息更新 ====================

    /**
     * 更新单条消息
     */
    public void updateMessage(ChatMessage message) {
        // Null is ignored and update exceptions are printed, so a failed update is invisible to
        // the caller.
        if (message != null) {
            MChatMessageDao dao = DbManager.getInstance().getDaoSession().getMChatMessageDao();
            try {
                dao.update(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 批量更新消息
     */
    public void updateMessages(Collection<ChatMessage> messages) {
        if (messages != null && !messages.isEmpty()) {
            MChatMessageDao dao = DbManager.getInstance().getDaoSession().getMChatMessageDao();
            try {
                // Every message is updated in a single transaction; on failure the exception is
                // only printed.
                dao.updateInTx(messages);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 查找最新的一条消息
     * 不包括状态为2和105的消息
     */
    public ChatMessage findLatestMessage(int type, long targetId) {
        MChatMessageDao dao = DbManager.getInstance().getDaoSession().getMChatMessageDao();
        // Descending order with limit 1 picks the row with the highest sequence among those not in
        // status 2 or 105.
        List<ChatMessage> result = dao.queryBuilder()
                .where(MChatMessageDao.Properties.conversatTypeProperty.eq(type),
                        MChatMessageDao.Properties.targetProperty.eq(targetId),
                        MChatMessageDao.Properties.statusProperty.notIn(2, 105))
                .orderDesc(MChatMessageDao.Properties.sequenceProperty)
                .limit(1)
                .list();
        // Null signals that the conversation has no qualifying message.
        if (result != null && !result.isEmpty()) {
            return result.get(0);
        }
        return null;
    }

    /**
     * 统计未读消息数量
     */
    public int countUnreadMessages(int type, long targetId, long latestCid, long readCid) {
        MChatMessageDao dao = DbManager.getInstance().getDaoSession().getMChatMessageDao();
        QueryBuilder<ChatMessage> qb = dao.queryBuilder();
        // A message counts when its status is 2 or its system message type is 1; this OR is
        // combined with the AND conditions below.
        WhereCondition whereCondition = qb.or(MChatMessageDao.Properties.statusProperty.eq(2),
                MChatMessageDao.Properties.sysMsgTypeProperty.eq(1));
        // The range is half-open on the sequence: above readCid and up to latestCid. For readCid
        // 10 and latestCid 15, sequences 11 to 15 count, minus messages sent by the current
        // account.
        return (int) qb.where(MChatMessageDao.Properties.conversatTypeProperty.eq(type),
                        MChatMessageDao.Properties.targetProperty.eq(targetId),
                        MChatMessageDao.Properties.sequenceProperty.le(latestCid),
                        MChatMessageDao.Properties.sequenceProperty.gt(readCid),
                        MChatMessageDao.Properties.senderIdProperty.notEq(AccountManager3.getInstance().getUuid()),
                        whereCondition)
                .buildCount()
                .count();
    }

    /**
     * 统计指定cid的消息数量
     */
    public int countMessagesByKey(int type, long targetId, long cid) {
        MChatMessageDao dao = DbManager.getInstance().getDaoSession().getMChatMessageDao();
        // Matches the cid column within one conversation; a result above 1 means several rows
        // share that cid, and the long count is cast to int.
        return (int) dao.queryBuilder()
                .where(MChatMessageDao.Properties.conversatTypeProperty.eq(type),
                        MChatMessageDao.Properties.targetProperty.eq(targetId),
                        MChatMessageDao.Properties.cidProperty.eq(cid))
                .buildCount()
                .count();
    }

    // ==================== 消息删除 ====================

    /**
     * 删除指定会话的所有消息
     */
    public void deleteMessages(int type, long targetId) {
        MChatMessageDao dao = DbManager.getInstance().getDaoSession().getMChatMessageDao();
        // Removes every message row of the conversation in one SQL delete, leaving already loaded
        // objects in the identity scope.
        DeleteQuery<ChatMessage> deleteQuery = dao.queryBuilder()
                .where(MChatMessageDao.Properties.conversatTypeProperty.eq(type),
                        MChatMessageDao.Properties.targetProperty.eq(targetId))
                .buildDelete();
        if (deleteQuery != null) {
            deleteQuery.executeDeleteWithoutDetachingEntities();
        }
    }

    // ==================== 未发送消息（MUnSendMessage）操作 ====================

    /**
     * 保存未发送消息到缓存表
     */
    public boolean saveUnsentMessage(ChatMessage message) {
        // A target of 0 reports success without writing anything.
        if (message.getTargetId() == 0) {
            // 目标id为0时不存储
            return true;
        }
        // Writes the ChatMessage into the unsent table, which is separate from the one used by
        // saveMessage.
        MUnSendMessageDao dao = DbManager.getInstance().getDaoSession().getMUnSendMessageDao();
        try {
            long result = dao.insertOrReplace(message);
            // Unlike saveMessage, success here needs a row id greater than 0.
            if (result > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 删除指定消息cid的未发送消息
     */
    public void deleteUnsentMessage(long msgId) {
        MUnSendMessageDao dao = DbManager.getInstance().getDaoSession().getMUnSendMessageDao();
        // Deletes by cid across all conversations; every unsent row with that cid is removed.
        DeleteQuery<ChatMessage> deleteQuery = dao.queryBuilder()
                .where(MUnSendMessageDao.Properties.cidProperty.eq(msgId))
                .buildDelete();
        if (deleteQuery != null) {
            deleteQuery.executeDeleteWithoutDetachingEntities();
        }
    }

    /**
     * 删除指定会话的所有未发送消息缓存
     */
    public void deleteUnsentMessages(int type, long targetId) {
        MUnSendMessageDao dao = DbManager.getInstance().getDaoSession().getMUnSendMessageDao();
        // Clears the unsent rows of one conversation regardless of their status, including those
        // with status 103.
        DeleteQuery<ChatMessage> deleteQuery = dao.queryBuilder()
                .where(MUnSendMessageDao.Properties.conversatTypeProperty.eq(type),
                        MUnSendMessageDao.Properties.targetProperty.eq(targetId))
                .buildDelete();
        if (deleteQuery != null) {
            deleteQuery.executeDeleteWithoutDetachingEntities();
        }
    }

    /**
     * 加载指定会话的未发送消息缓存（排除状态为103的消息）
     */
    public List<ChatMessage> loadUnsentMessages(int type, long targetId) {
        MUnSendMessageDao dao = DbManager.getInstance().getDaoSession().getMUnSendMessageDao();
        // Ascending cid, so rows come back lowest cid first.
        return dao.queryBuilder()
                .where(MUnSendMessageDao.Properties.conversatTypeProperty.eq(type),
                        MUnSendMessageDao.Properties.targetProperty.eq(targetId),
                        MUnSendMessageDao.Properties.statusProperty.notEq(103))
                .orderAsc(MUnSendMessageDao.Properties.cidProperty)
                .list();
    }

    /**
     * 加载指定会话中状态为103的未发送消息缓存
     */
    public List<ChatMessage> loadFailedMessages(int type, long targetId) {
        MUnSendMessageDao dao = DbManager.getInstance().getDaoSession().getMUnSendMessageDao();
        // Only status 103 rows, highest cid first, the reverse order of loadUnsentMessages.
        return dao.queryBuilder()
                .where(MUnSendMessageDao.Properties.conversatTypeProperty.eq(type),
                        MUnSendMessageDao.Properties.targetProperty.eq(targetId),
                        MUnSendMessageDao.Properties.statusProperty.eq(103))
                .orderDesc(MUnSendMessageDao.Properties.cidProperty)
                .list();
    }

    /**
     * 删除指定会话中状态为103的未发送消息
     */
    public void deleteFailedMessages(int type, long targetId) {
        MUnSendMessageDao dao = DbManager.getInstance().getDaoSession().getMUnSendMessageDao();
        // Targets only the status 103 rows of the conversation; other unsent rows remain.
        DeleteQuery<ChatMessage> deleteQuery = dao.queryBuilder()
                .where(MUnSendMessageDao.Properties.conversatTypeProperty.eq(type),
                        MUnSendMessageDao.Properties.targetProperty.eq(targetId),
                        MUnSendMessageDao.Properties.statusProperty.eq(103))
                .buildDelete();
        if (deleteQuery != null) {
            deleteQuery.executeDeleteWithoutDetachingEntities();
        }
    }

    /**
     * 过滤并获取未发送消息缓存
     * 排除状态为103的消息，并按消息类型、上传状态和发送时间移除部分消息。
     */
    public List<ChatMessage> loadUnsentMessagesFiltered(DaoSession daoSession, MUnSendMessageDao unSendMessageDao) {
        // Either argument may be null, in which case the current session and its unsent DAO are
        // used; countUnsentMessages passes both to avoid looking them up twice.
        if (daoSession == null) {
            daoSession = DbManager.getInstance().getDaoSession();
        }
        if (unSendMessageDao == null) {
            unSendMessageDao = daoSession.getMUnSendMessageDao();
        }

        // Rows whose status is 103 never enter this list. loadFailedMessages and
        // deleteFailedMessages handle those rows separately.
        List<ChatMessage> msgList = unSendMessageDao.queryBuilder()
                .where(MUnSendMessageDao.Properties.statusProperty.notEq(103)).list();
        // The query covers every conversation, and rows are removed through the iterator so the
        // list can shrink while it is being walked without a ConcurrentModificationException.
        if (msgList != null && msgList.size() > 0) {
            Iterator<ChatMessage> iterator = msgList.iterator();
            ChatMessage msg;
            while (iterator.hasNext()) {
                msg = iterator.next();
                // 1. 标志为0或2的消息保留
                if (msg.getStatus() == 0
                        || msg.getStatus() == 2) {
                    // Rows with status 0 or 2 are kept whatever their type or age.
                    continue;
                }
                // Ages are the difference from the timestamp in the same unit as currentTimeMillis; 30000 and
                // 10 * 1000 are the 30 s and 10 s windows.
                long currentTime = System.currentTimeMillis();
                // 2. 上传文件相关类型的消息
                if (msg.getMessageType() == 5
                        || msg.getMessageType() == 2
                        || msg.getMessageType() == 10
                        || msg.getMessageType() == 23) {
                    // The upload callback, the cancel flag and the upload record are all keyed by
                    // the decimal string of the chat id, e.g. 123 becomes "123".
                    String clientMsgId = String.valueOf(msg.getChatId());
                    // The callback comes from UploadManager under that id; its presence decides
                    // which of the two removal paths below applies.
                    TransferTask taskCallback = UploadManager.getCallback(clientMsgId);
                    // Without a callback, a row younger than 30 s is dropped. An older row is
                    // dropped only if it is cancelled or its record status is 1001. For example, a timestamp
                    // 20 s ago is dropped, while one 40 s ago with no record is kept.
                    if (taskCallback == null) {
                        // 无上传回调，距发送时间不足30s的移除
                        if ((currentTime - msg.getTimestamp()) < 30000) {
                            iterator.remove();
                        } else {
                            // 已取消的移除
                            if (UploadManager.isCancelled(clientMsgId)) {
                                iterator.remove();
                            } else {
                                UploadTask record = UploadUtils.queryUploadRecord(clientMsgId);
                                // 上传记录状态为1001的移除
                                if (record != null && record.getStatus() == 1001) {
                                    iterator.remove();
                                }
                            }
                        }
                        continue;
                    }
                    // With a callback, a cancelled upload is removed; otherwise the row goes only
                    // if progress has reached 100 and it is younger than 30 s, so an upload in
                    // progress keeps its row.
                    if (UploadManager.isCancelled(clientMsgId)) {
                        iterator.remove();
                    } else {
                        if (taskCallback.progress >= 100) {
                            if ((currentTime - msg.getTimestamp()) < 30000) {
                                iterator.remove();
                            }
                        }
                    }
                    continue;
                }
                // 3. 其他类型（1、11、6除外）距发送时间不足10s的移除
                if (msg.getMessageType() != 1
                        && msg.getMessageType() != 11
                        && msg.getMessageType() != 6
                        && (currentTime - msg.getTimestamp()) < 10 * 1000) {
                    // Types 1, 11 and 6 are never removed on this path. For example, a type 3 row
                    // 4 s old is removed, while one 12 s old is kept.
                    iterator.remove();
                }
            }
        }

        // Returns the same list the query produced, minus the removed rows.
        return msgList;
    }

    /**
     * 获取所有类型未发送消息缓存总数
     */
    public long countUnsentMessages() {
        DaoSession daoSession = DbManager.getInstance().getDaoSession();
        MUnSendMessageDao unSendMessageDao = daoSession.getMUnSendMessageDao();
        // A cheap count query runs first so the filtering pass, which may look up upload state for
        // each row, is skipped when nothing is pending.
        long count = unSendMessageDao.queryBuilder()
                .where(MUnSendMessageDao.Properties.statusProperty.notEq(103)).buildCount().count();
        if (count > 0) {
            // When rows exist, the result is the size of the filtered list, so it can be lower
            // than the raw count of non-103 rows.
            List<ChatMessage> msgList = loadUnsentMessagesFiltered(daoSession, unSendMessageDao);
            if (msgList == null) {
                count = 0;
            } else {
                count = msgList.size();
            }
        }
        // The final count is logged at warn level on every call.
        FriendiumLog.warn("---getAllUnsendCount = " + count);
        return count;
    }

    /**
     * 加载指定会话中类型为2或5的未发送消息，最多200条
     * @param type 会话类型
     * @param targetId 目标id
     * @param startCid 未在查询中使用
     */
    public List<ChatMessage> loadUnsentMessagesOfTypes(int type, long targetId, long startCid) {
        MUnSendMessageDao dao = DbManager.getInstance().getDaoSession().getMUnSendMessageDao();
        // No order is set, so which 200 rows are returned when more exist depends on the database.
        return dao.queryBuilder()
                .where(MUnSendMessageDao.Properties.conversatTypeProperty.eq(type),
                        MUnSendMessageDao.Properties.targetProperty.eq(targetId),
                        MUnSendMessageDao.Properties.msgTypeProperty.in(2, 5))
                .limit(200)
                .list();
    }

}
