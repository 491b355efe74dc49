package com.cyvabex.im.account.dao;

import android.database.SQLException;

import com.cyvabex.im.account.AccountInfo;
import com.cyvabex.im.library.log.FriendiumLog;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

import java.util.List;

/**
 * Migrator session over the older account cache file (DaoMaster.CACHE_DB_NAME). Its accounts are
 * copied into the current account database when they are loaded.
 */
public class CacheDaoSession {

    private final Database db;
    private final DaoMaster master;

    public CacheDaoSession(Database db, DaoMaster master) {
        this.db = db;
        this.master = master;
    }

    /**
     * Reads the ACCOUNT rows of the older file and stores them in the current database. Returns
     * null when the older file has no ACCOUNT table.
     */
    public List<AccountInfo> loadAccounts() {
        List<AccountInfo> accounts;
        try {
            accounts = new DaoMaster(db).newSession(IdentityScopeType.None).getAccountDao().loadAll();
        } catch (SQLException e) {
            FriendiumLog.error("CacheDaoSession loadAccounts failed: " + e);
            return null;
        }
        if (accounts != null && !accounts.isEmpty()) {
            master.newSession(IdentityScopeType.None).getAccountDao().insertOrReplaceInTx(accounts);
        }
        return accounts;
    }

    public void close() {
        db.close();
    }
}
