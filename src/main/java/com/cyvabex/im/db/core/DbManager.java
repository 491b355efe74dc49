/*
 * Keeps one process-wide database connection for the signed-in user, in a file named after the
 * user id. openUserDatabase switches files when the id changes and builds the open helper,
 * DaoMaster and DaoSession lazily through getDaoSession. closeDatabase and closeUserDatabase clear
 * caches, close the helper and reset every handle. The user id is also set as the AppsFlyer
 * customer id when a user database is opened and cleared to an empty string on close.
 */
package com.cyvabex.im.db.core;

import com.appsflyer.AppsFlyerLib;
import com.cyvabex.im.main.app.AppEnv;

public class DbManager {

    private final String dbPrefix = "cyvabex_";
    private final String dbSuffix = ".db";
    private String databaseName;

    private DaoMaster.OpenHelper openHelper;
    private DaoMaster daoMaster;
    private DaoSession daoSession;

    private static DbManager instance;

    /**
     * init database by userId
     *
     * @param userId
     */
    public synchronized void openUserDatabase(long userId) {
        AppsFlyerLib.getInstance().setCustomerUserId(String.valueOf(userId));
        // For example, userId 42 gives "cyvabex_42.db", so every user gets a separate database
        // file.
        String checkDbName = dbPrefix + String.valueOf(userId) + dbSuffix;
        // Reopens only when the name differs or a handle is missing; calling again with the same
        // id, say 42 twice, keeps the open session and its cache.
        if (!(databaseName != null && databaseName.equals(checkDbName) && daoSession != null && openHelper != null)) {
            daoSession = null;
            daoMaster = null;
            databaseName = dbPrefix + String.valueOf(userId) + dbSuffix;
            getDaoSession();
        }
    }

    /**
     * clear database
     */
    public void closeDatabase() {
        if (daoSession != null) {
            // Identity caches are emptied before closing so no cached entity outlives the
            // connection it came from.
            daoSession.clearAllIdentityScopes();
        }
        if (openHelper != null) {
            openHelper.close();
        }
        daoSession = null;
        daoMaster = null;
        openHelper = null;
        databaseName = null;
        AppsFlyerLib.getInstance().setCustomerUserId("");
    }

    /**
     * close database by userId
     *
     * @param userId
     */
    public void closeUserDatabase(long userId) {
        String checkDbName = dbPrefix + String.valueOf(userId) + dbSuffix;
        // Only closes when the given id matches the open file; for any other id the call does
        // nothing.
        if (databaseName != null && databaseName.equals(checkDbName) && daoSession != null &&
                openHelper != null) {
            if (daoSession != null) {
                daoSession.clearAllIdentityScopes();
            }
            if (openHelper != null && openHelper.getWritableDatabase() != null) {
                openHelper.getWritableDatabase().close();
            }
            if (openHelper != null) {
                openHelper.close();
            }
            daoSession = null;
            daoMaster = null;
            openHelper = null;
            AppsFlyerLib.getInstance().setCustomerUserId("");
            databaseName = null;
        }
    }

    public static DbManager getInstance() {
        // Double-checked creation: the lock is taken only while no instance exists, and the inner
        // check stops two threads from both creating one.
        if (instance == null) {
            synchronized (DbManager.class) {
                if (instance == null) {
                    instance = new DbManager();
                }
            }
        }
        return instance;
    }

    public String getDatabaseName() {
        return databaseName;
    }


    private DbManager() {
    }

    private synchronized DaoMaster getDaoMaster() {
        if (daoMaster == null) {
            // Falls back to a shared "cyvabex_im.db" file when no user database name is set.
            // getWritableDatabase opens the file and runs onCreate or onUpgrade when the stored
            // version differs.
            openHelper = new DaoMaster.DevOpenHelper(AppEnv.getAppContext(), databaseName == null ? "cyvabex_im.db" : databaseName, null);
            daoMaster = new DaoMaster(openHelper.getWritableDatabase());
        }
        return daoMaster;
    }

    /**
     * Returns false when no helper exists; with a helper, getWritableDatabase opens the file if it
     * is not open, so this check can open it as a side effect.
     */
    public boolean isDatabaseOpen() {
        if (openHelper != null && openHelper.getWritableDatabase() != null &&
                openHelper.getWritableDatabase().isOpen()) {
            return true;
        }else {
            return false;
        }
    }

    public synchronized DaoSession getDaoSession() {
        if (daoSession == null) {
            // Builds the master first when absent, which also creates the helper and opens the
            // file named by databaseName.
            if (daoMaster == null) {
                daoMaster = getDaoMaster();
            }
            daoSession = daoMaster.newSession();
        }
        return daoSession;
    }
}
