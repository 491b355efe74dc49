/*
 * Declares the schema of the local database: one version number and twenty entity tables, each
 * created, dropped and registered through its own DAO class. OpenHelper creates all tables when a
 * file is first opened. DevOpenHelper handles a version change by resetting per-user sync
 * preferences, dropping every table and recreating them empty, so stored rows do not survive an
 * upgrade. Constructing DaoMaster registers each DAO's configuration, and newSession hands that
 * configuration map to a DaoSession that does the actual reads and writes.
 */
package com.cyvabex.im.db.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cyvabex.im.account.AccountManager3;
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
import com.cyvabex.im.util.PreferenceUtils;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * The version passed to the open helper; a file stored at a lower version goes through
     * DevOpenHelper.onUpgrade, which wipes and recreates all tables.
     */
    public static final int SCHEMA_VERSION = 17;

    /**
     * 创建表
     */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // Each DAO issues its own CREATE TABLE; with ifNotExists true an existing table is left
        // alone instead of raising an error.
        ChatMessageDao.createTable(db, ifNotExists);
        ChatConversationDao.createTable(db, ifNotExists);
        UnSendMessageDao.createTable(db, ifNotExists);
        BlockBuddyDao.createTable(db, ifNotExists);
        ContactBuddyDao.createTable(db, ifNotExists);
        FriendBuddyDao.createTable(db, ifNotExists);
        UserBuddyDao.createTable(db, ifNotExists);
        StickerCollectDao.createTable(db, ifNotExists);
        StickerGroupDao.createTable(db, ifNotExists);
        GroupInfoDao.createTable(db, ifNotExists);
        GroupMemberDao.createTable(db, ifNotExists);
        CallInfoDao.createTable(db, ifNotExists);
        DownloadDataDao.createTable(db, ifNotExists);
        UploadDataDao.createTable(db, ifNotExists);
        CallInfoTagDao.createTable(db, ifNotExists);
        StickerRecentDao.createTable(db, ifNotExists);
        MChatMessageDao.createTable(db, ifNotExists);
        MChatConversationDao.createTable(db, ifNotExists);
        MUnSendMessageDao.createTable(db, ifNotExists);
        MUserBuddyDao.createTable(db, ifNotExists);
    }

    /**
     * 删除表
     */
    public static void dropAllTables(Database db, boolean ifExists) {
        // Mirrors createAllTables table for table, so a table added to one list must also be added
        // to the other and to the constructor's registrations.
        ChatMessageDao.dropTable(db, ifExists);
        ChatConversationDao.dropTable(db, ifExists);
        UnSendMessageDao.dropTable(db, ifExists);
        BlockBuddyDao.dropTable(db, ifExists);
        ContactBuddyDao.dropTable(db, ifExists);
        FriendBuddyDao.dropTable(db, ifExists);
        UserBuddyDao.dropTable(db, ifExists);
        StickerCollectDao.dropTable(db, ifExists);
        StickerGroupDao.dropTable(db, ifExists);
        GroupInfoDao.dropTable(db, ifExists);
        GroupMemberDao.dropTable(db, ifExists);
        CallInfoDao.dropTable(db, ifExists);
        DownloadDataDao.dropTable(db, ifExists);
        UploadDataDao.dropTable(db, ifExists);
        CallInfoTagDao.dropTable(db, ifExists);
        StickerRecentDao.dropTable(db, ifExists);
        MChatMessageDao.dropTable(db, ifExists);
        MChatConversationDao.dropTable(db, ifExists);
        MUnSendMessageDao.dropTable(db, ifExists);
        MUserBuddyDao.dropTable(db, ifExists);
    }

    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            // Pins the schema version so the framework can compare it with the version stored in
            // the file and choose between create and upgrade.
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // onCreate runs for a file with no schema yet, so ifNotExists is false and any table
            // that already exists surfaces as an SQL error.
            createAllTables(db, false);
        }
    }

    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // For example, a file stored at version 16 opened by this helper at 17 passes both
            // tests, so the three thread timestamps and the contact sync timestamp and flag are
            // reset before the wipe.
            if (oldVersion < SCHEMA_VERSION && newVersion == SCHEMA_VERSION) {
                // Reset stored sync timestamps before the tables are recreated
                PreferenceUtils.setMainLongValue("key_chat_thread" + AccountManager3.getInstance().getUuid(), 0L);
                PreferenceUtils.setMainLongValueAlt("key_group_thread" + AccountManager3.getInstance().getUuid(), 0L);
                PreferenceUtils.setMainLongValue("key_meetchat_thread" + AccountManager3.getInstance().getUuid(), 0L);
                PreferenceUtils.setUserLong("key_user_contact_ts", 0L);
                PreferenceUtils.setUserBoolean("key_user_synced_contact", false);
            }
            // Dropping with ifExists true tolerates tables missing from the old schema; every row
            // is lost, and onCreate then rebuilds the full current set of tables.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        // Wraps the raw Android database in greenDAO's Database interface and delegates to the
        // main constructor.
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        // Each registration builds a DaoConfig from the DAO class and stores it in daoConfigMap
        // under that class, the same keys DaoSession later uses for its lookups.
        super(db, SCHEMA_VERSION);
        registerDaoClass(ChatMessageDao.class);
        registerDaoClass(ChatConversationDao.class);
        // The raw Class cast only bridges generic typing for this DAO; registration works the same
        // as for the others.
        registerDaoClass((Class) UnSendMessageDao.class);
        registerDaoClass(BlockBuddyDao.class);
        registerDaoClass(ContactBuddyDao.class);
        registerDaoClass(FriendBuddyDao.class);
        registerDaoClass(UserBuddyDao.class);
        registerDaoClass(StickerCollectDao.class);
        registerDaoClass(StickerGroupDao.class);
        registerDaoClass(GroupInfoDao.class);
        registerDaoClass(GroupMemberDao.class);
        registerDaoClass(CallInfoDao.class);
        registerDaoClass(DownloadDataDao.class);
        registerDaoClass((Class) UploadDataDao.class);
        registerDaoClass(CallInfoTagDao.class);
        registerDaoClass(StickerRecentDao.class);
        registerDaoClass(MChatMessageDao.class);
        registerDaoClass(MChatConversationDao.class);
        registerDaoClass(MUnSendMessageDao.class);
        registerDaoClass(MUserBuddyDao.class);
    }

    public DaoSession newSession() {
        // The default session uses a session-wide identity scope, so loading the same key twice in
        // one session returns the same cached entity object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        // Lets the caller pick the scope, for example IdentityScopeType.None to skip entity
        // caching.
        return new DaoSession(db, type, daoConfigMap);
    }

}
