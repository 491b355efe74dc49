package com.cyvabex.im.account.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cyvabex.im.main.app.AppEnv;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of the account database. It also hands out the migrator: a session over the older
 * account cache file, read once when the account table is still empty.
 */
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    /**
     * The older file whose ACCOUNT rows are carried over into this database.
     */
    public static final String CACHE_DB_NAME = "cyvabex_cache.db";

    private CacheDaoSession migrator;

    public static void createAllTables(Database db, boolean ifNotExists) {
        AccountDao.createTable(db, ifNotExists);
        ThemeItemDao.createTable(db, ifNotExists);
        GroupInfoDetailDao.createTable(db, ifNotExists);
        StickerStoreDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(Database db, boolean ifExists) {
        AccountDao.dropTable(db, ifExists);
        ThemeItemDao.dropTable(db, ifExists);
        GroupInfoDetailDao.dropTable(db, ifExists);
        StickerStoreDao.dropTable(db, ifExists);
    }

    /**
     * Creates the tables on first open and rebuilds them empty on a version change.
     */
    public static class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(AccountDao.class);
        registerDaoClass(ThemeItemDao.class);
        registerDaoClass(GroupInfoDetailDao.class);
        registerDaoClass(StickerStoreDao.class);
    }

    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Returns the session over the older account cache file, or null when there is no such file.
     */
    public synchronized CacheDaoSession getMigrator() {
        if (migrator == null) {
            Context context = AppEnv.getAppContext();
            if (context.getDatabasePath(CACHE_DB_NAME).exists()) {
                SQLiteDatabase cacheDb = SQLiteDatabase.openDatabase(context.getDatabasePath(CACHE_DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
                migrator = new CacheDaoSession(new StandardDatabase(cacheDb), this);
            }
        }
        return migrator;
    }

    /**
     * Closes the migrator and deletes the older file, so its accounts are read only once.
     */
    public synchronized void clearMigrator() {
        if (migrator != null) {
            migrator.close();
            migrator = null;
        }
        AppEnv.getAppContext().deleteDatabase(CACHE_DB_NAME);
    }

}
