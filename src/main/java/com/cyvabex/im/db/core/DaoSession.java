/*
 * Holds one DAO per table for a single database connection, built from the configuration map that
 * DaoMaster prepared. For each table the constructor copies the DaoConfig, gives the copy an
 * identity scope of the requested type, creates the DAO over that copy, and registers it against
 * an entity class so the generic session methods can find it. Callers reach tables through the
 * typed getters. clearAllIdentityScopes empties every copy's cache at once, which DbManager does
 * before closing the database. Sessions share the database, but each session owns its config
 * copies and so keeps its own entity cache.
 */
package com.cyvabex.im.db.core;

import com.cyvabex.im.call.bean.CallInfo;
import com.cyvabex.im.call.bean.CallParticipant;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.contact.model.ContactBuddy;
import com.cyvabex.im.contact.model.ContactDetail;
import com.cyvabex.im.contact.model.ContactPair;
import com.cyvabex.im.contact.model.UserBuddy;
import com.cyvabex.im.db.dao.BlockBuddyDao;
import com.cyvabex.im.db.dao.CallInfoDao;
import com.cyvabex.im.db.dao.CallInfoTagDao;
import com.cyvabex.im.db.dao.ChatConversationDao;
import com.cyvabex.im.db.dao.ChatMessageDao;
import com.cyvabex.im.db.dao.ContactBuddyDao;
import com.cyvabex.im.db.dao.DownloadDataDao;
import com.cyvabex.im.db.dao.FriendBuddyDao;
import com.cyvabex.im.db.dao.GroupInfoDao;
import com.cyvabex.im.db.dao.GroupMemberDao;
import com.cyvabex.im.db.dao.MChatConversationDao;
import com.cyvabex.im.db.dao.MChatMessageDao;
import com.cyvabex.im.db.dao.MUnSendMessageDao;
import com.cyvabex.im.db.dao.MUserBuddyDao;
import com.cyvabex.im.db.dao.StickerCollectDao;
import com.cyvabex.im.db.dao.StickerGroupDao;
import com.cyvabex.im.db.dao.StickerRecentDao;
import com.cyvabex.im.db.dao.UnSendMessageDao;
import com.cyvabex.im.db.dao.UploadDataDao;
import com.cyvabex.im.db.dao.UserBuddyDao;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.group.bean.GroupMember;
import com.cyvabex.im.library.download.DownloadData;
import com.cyvabex.im.library.upload.UploadTask;
import com.cyvabex.im.meet.user.bean.MUserBuddy;
import com.cyvabex.im.sticker.data.SortableSticker;
import com.cyvabex.im.sticker.data.StickerGroup;
import com.cyvabex.im.sticker.data.StickerItem;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of DaoMaster's configurations; each carries the table metadata plus this
     * session's identity scope, so clearing them never touches another session.
     */
    private final DaoConfig chatMessageDaoConfig;
    private final DaoConfig unSendMessageDaoConfig;
    private final DaoConfig chatConversationDaoConfig;
    private final DaoConfig blockBuddyDaoConfig;
    private final DaoConfig contactBuddyDaoConfig;
    private final DaoConfig friendBuddyDaoConfig;
    private final DaoConfig userBuddyDaoConfig;
    private final DaoConfig stickerCollectDaoConfig;
    private final DaoConfig stickerGroupDaoConfig;
    private final DaoConfig groupInfoDaoConfig;
    private final DaoConfig groupMemberDaoConfig;
    private final DaoConfig callInfoDaoConfig;
    private final DaoConfig downloadDataDaoConfig;
    private final DaoConfig uploadDataDaoConfig;
    private final DaoConfig callInfoTagDaoConfig;
    private final DaoConfig stickerRecentDaoConfig;
    private final DaoConfig mChatMessageDaoConfig;
    private final DaoConfig mChatConversationDaoConfig;
    private final DaoConfig mUnSendMessageDaoConfig;
    private final DaoConfig mUserBuddyDaoConfig;

    /**
     * One DAO per table, created once in the constructor and returned as-is by the getters for the
     * whole life of the session.
     */
    private final ChatMessageDao chatMessageDao;
    private final ChatConversationDao chatConversationDao;
    private final UnSendMessageDao unSendMessageDao;
    private final BlockBuddyDao blockBuddyDao;
    private final ContactBuddyDao contactBuddyDao;
    private final FriendBuddyDao friendBuddyDao;
    private final UserBuddyDao userBuddyDao;
    private final StickerCollectDao stickerCollectDao;
    private final StickerGroupDao stickerGroupDao;
    private final GroupInfoDao groupInfoDao;
    private final GroupMemberDao groupMemberDao;
    private final CallInfoDao callInfoDao;
    private final DownloadDataDao downloadDataDao;
    private final UploadDataDao uploadDataDao;
    private final CallInfoTagDao callInfoTagDao;
    private final StickerRecentDao stickerRecentDao;
    private final MChatMessageDao mChatMessageDao;
    private final MChatConversationDao mChatConversationDao;
    private final MUnSendMessageDao mUnSendMessageDao;
    private final MUserBuddyDao mUserBuddyDao;

    /**
     * The map must hold an entry for every DAO class used below, as the DaoMaster constructor
     * fills it; a missing key makes get return null and the clone call throw.
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        // Stores the database that every DAO below reads and writes through.
        super(db);

        // Cloning keeps the master map free of identity scopes, so a second session made by
        // newSession starts with an empty cache instead of sharing this one.
        chatMessageDaoConfig = daoConfigMap.get(ChatMessageDao.class).clone();
        // With IdentityScopeType.Session this creates a keyed cache of loaded entities; with None
        // no cache is made and every load builds a new object.
        chatMessageDaoConfig.initIdentityScope(type);

        // The clone-then-init pair repeats for every table; a new table needs both lines here,
        // plus a field, a DAO construction and a registration below.
        unSendMessageDaoConfig = daoConfigMap.get(UnSendMessageDao.class).clone();
        unSendMessageDaoConfig.initIdentityScope(type);

        chatConversationDaoConfig = daoConfigMap.get(ChatConversationDao.class).clone();
        chatConversationDaoConfig.initIdentityScope(type);

        blockBuddyDaoConfig = daoConfigMap.get(BlockBuddyDao.class).clone();
        blockBuddyDaoConfig.initIdentityScope(type);

        contactBuddyDaoConfig = daoConfigMap.get(ContactBuddyDao.class).clone();
        contactBuddyDaoConfig.initIdentityScope(type);

        friendBuddyDaoConfig = daoConfigMap.get(FriendBuddyDao.class).clone();
        friendBuddyDaoConfig.initIdentityScope(type);

        userBuddyDaoConfig = daoConfigMap.get(UserBuddyDao.class).clone();
        userBuddyDaoConfig.initIdentityScope(type);

        stickerCollectDaoConfig = daoConfigMap.get(StickerCollectDao.class).clone();
        stickerCollectDaoConfig.initIdentityScope(type);

        stickerGroupDaoConfig = daoConfigMap.get(StickerGroupDao.class).clone();
        stickerGroupDaoConfig.initIdentityScope(type);

        groupInfoDaoConfig = daoConfigMap.get(GroupInfoDao.class).clone();
        groupInfoDaoConfig.initIdentityScope(type);

        groupMemberDaoConfig = daoConfigMap.get(GroupMemberDao.class).clone();
        groupMemberDaoConfig.initIdentityScope(type);

        callInfoDaoConfig = daoConfigMap.get(CallInfoDao.class).clone();
        callInfoDaoConfig.initIdentityScope(type);

        downloadDataDaoConfig = daoConfigMap.get(DownloadDataDao.class).clone();
        downloadDataDaoConfig.initIdentityScope(type);

        uploadDataDaoConfig = daoConfigMap.get(UploadDataDao.class).clone();
        uploadDataDaoConfig.initIdentityScope(type);

        callInfoTagDaoConfig = daoConfigMap.get(CallInfoTagDao.class).clone();
        callInfoTagDaoConfig.initIdentityScope(type);

        stickerRecentDaoConfig = daoConfigMap.get(StickerRecentDao.class).clone();
        stickerRecentDaoConfig.initIdentityScope(type);

        mChatMessageDaoConfig = daoConfigMap.get(MChatMessageDao.class).clone();
        mChatMessageDaoConfig.initIdentityScope(type);

        // The order of these pairs does not matter, since each config is looked up by its own DAO
        // class key.
        mUnSendMessageDaoConfig = daoConfigMap.get(MUnSendMessageDao.class).clone();
        mUnSendMessageDaoConfig.initIdentityScope(type);

        mChatConversationDaoConfig = daoConfigMap.get(MChatConversationDao.class).clone();
        mChatConversationDaoConfig.initIdentityScope(type);

        mUserBuddyDaoConfig = daoConfigMap.get(MUserBuddyDao.class).clone();
        mUserBuddyDaoConfig.initIdentityScope(type);

        // DAOs are built only after every config has its identity scope, and each DAO keeps a
        // reference to this session.
        chatMessageDao = new ChatMessageDao(chatMessageDaoConfig, this);
        chatConversationDao = new ChatConversationDao(chatConversationDaoConfig, this);
        unSendMessageDao = new UnSendMessageDao(unSendMessageDaoConfig, this);
        blockBuddyDao = new BlockBuddyDao(blockBuddyDaoConfig, this);
        contactBuddyDao = new ContactBuddyDao(contactBuddyDaoConfig, this);
        friendBuddyDao = new FriendBuddyDao(friendBuddyDaoConfig, this);
        userBuddyDao = new UserBuddyDao(userBuddyDaoConfig, this);
        stickerCollectDao = new StickerCollectDao(stickerCollectDaoConfig, this);
        stickerGroupDao = new StickerGroupDao(stickerGroupDaoConfig, this);
        groupInfoDao = new GroupInfoDao(groupInfoDaoConfig, this);
        groupMemberDao = new GroupMemberDao(groupMemberDaoConfig, this);
        callInfoDao = new CallInfoDao(callInfoDaoConfig, this);
        downloadDataDao = new DownloadDataDao(downloadDataDaoConfig, this);
        uploadDataDao = new UploadDataDao(uploadDataDaoConfig, this);
        callInfoTagDao = new CallInfoTagDao(callInfoTagDaoConfig, this);
        stickerRecentDao = new StickerRecentDao(stickerRecentDaoConfig, this);
        mChatMessageDao = new MChatMessageDao(mChatMessageDaoConfig, this);
        mChatConversationDao = new MChatConversationDao(mChatConversationDaoConfig, this);
        mUnSendMessageDao = new MUnSendMessageDao(mUnSendMessageDaoConfig, this);
        mUserBuddyDao = new MUserBuddyDao(mUserBuddyDaoConfig, this);

        // registerDao maps an entity class to one DAO for the generic session methods such as
        // insert or load by class; a later call for the same class replaces the earlier entry.
        registerDao(ChatMessage.class, chatMessageDao);
        registerDao(ChatConversation.class, chatConversationDao);
        // ChatMessage is registered four times and ChatConversation twice, so generic calls with
        // those classes go to the last DAO registered, mUnSendMessageDao and mChatConversationDao;
        // the typed getters reach the others.
        registerDao(ChatMessage.class, unSendMessageDao);
        // Entity and DAO names differ for several tables, for example ContactPair goes to
        // BlockBuddyDao and SortableSticker to StickerRecentDao, so the entity class alone does
        // not name the table.
        registerDao(ContactPair.class, blockBuddyDao);
        registerDao(ContactBuddy.class, contactBuddyDao);
        registerDao(ContactDetail.class, friendBuddyDao);
        registerDao(UserBuddy.class, userBuddyDao);
        registerDao(StickerItem.class, stickerCollectDao);
        registerDao(StickerGroup.class, stickerGroupDao);
        registerDao(GroupInfo.class, groupInfoDao);
        registerDao(GroupMember.class, groupMemberDao);
        registerDao(CallInfo.class, callInfoDao);
        registerDao(DownloadData.class, downloadDataDao);
        registerDao(UploadTask.class, uploadDataDao);
        registerDao(CallParticipant.class, callInfoTagDao);
        registerDao(SortableSticker.class, stickerRecentDao);
        registerDao(ChatMessage.class, mChatMessageDao);
        registerDao(ChatConversation.class, mChatConversationDao);
        registerDao(ChatMessage.class, mUnSendMessageDao);
        registerDao(MUserBuddy.class, mUserBuddyDao);
    }

    /**
     * Empties the cached entities of every table in this session, so later loads read rows from
     * the database instead of returning previously loaded objects.
     */
    public void clearAllIdentityScopes() {
        // The table list here must match the constructor's; a config left out of it keeps its
        // cache through this call.
        chatMessageDaoConfig.clearIdentityScope();
        chatConversationDaoConfig.clearIdentityScope();
        unSendMessageDaoConfig.clearIdentityScope();
        blockBuddyDaoConfig.clearIdentityScope();
        contactBuddyDaoConfig.clearIdentityScope();
        friendBuddyDaoConfig.clearIdentityScope();
        userBuddyDaoConfig.clearIdentityScope();
        stickerCollectDaoConfig.clearIdentityScope();
        stickerGroupDaoConfig.clearIdentityScope();
        groupInfoDaoConfig.clearIdentityScope();
        groupMemberDaoConfig.clearIdentityScope();
        callInfoDaoConfig.clearIdentityScope();
        downloadDataDaoConfig.clearIdentityScope();
        uploadDataDaoConfig.clearIdentityScope();
        callInfoTagDaoConfig.clearIdentityScope();
        stickerRecentDaoConfig.clearIdentityScope();
        mChatMessageDaoConfig.clearIdentityScope();
        mChatConversationDaoConfig.clearIdentityScope();
        mUnSendMessageDaoConfig.clearIdentityScope();
        mUserBuddyDaoConfig.clearIdentityScope();
    }

    /**
     * Each getter returns the single DAO made in the constructor, which reads and writes through
     * this session's database and identity scope.
     */
    public ChatMessageDao getChatMessageDao() {
        return chatMessageDao;
    }

    public UnSendMessageDao getUnSendMessageDao() {
        return unSendMessageDao;
    }

    public ChatConversationDao getChatConversationDao() {
        return chatConversationDao;
    }

    public BlockBuddyDao getBlockBuddyDao() {
        return blockBuddyDao;
    }

    public ContactBuddyDao getContactBuddyDao() {
        return contactBuddyDao;
    }

    public FriendBuddyDao getFriendBuddyDao() {
        return friendBuddyDao;
    }

    public UserBuddyDao getUserBuddyDao() {
        return userBuddyDao;
    }

    public StickerCollectDao getStickerCollectDao() {
        return stickerCollectDao;
    }

    public StickerGroupDao getStickerGroupDao() {
        return stickerGroupDao;
    }

    public GroupInfoDao getGroupInfoDao() {
        return groupInfoDao;
    }

    public GroupMemberDao getGroupMemberDao() {
        return groupMemberDao;
    }

    public CallInfoDao getCallInfoDao() {
        return callInfoDao;
    }

    public DownloadDataDao getDownloadDataDao() {
        return downloadDataDao;
    }

    public UploadDataDao getUploadDataDao() {
        return uploadDataDao;
    }

    public CallInfoTagDao getCallInfoTagDao() {
        return callInfoTagDao;
    }

    /**
     * The getter name differs from the field and class names, but it returns the same
     * StickerRecentDao instance.
     */
    public StickerRecentDao getRecentStickerDao() {
        return stickerRecentDao;
    }

    /**
     * The getters for the four M-prefixed DAOs follow the same pattern; each returns its own
     * instance, distinct from the unprefixed DAO of similar name.
     */
    public MUserBuddyDao getMUserBuddyDao() {
        return mUserBuddyDao;
    }

    public MChatMessageDao getMChatMessageDao() {
        return mChatMessageDao;
    }

    public MUnSendMessageDao getMUnSendMessageDao() {
        return mUnSendMessageDao;
    }

    /**
     * Together the getters expose all twenty DAOs, matching the twenty registrations in DaoMaster.
     */
    public MChatConversationDao getMChatConversationDao() {
        return mChatConversationDao;
    }

}
