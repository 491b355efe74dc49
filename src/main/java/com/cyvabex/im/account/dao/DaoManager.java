package com.cyvabex.im.account.dao;

import com.cyvabex.im.main.app.AppEnv;

/**
 * Holds the account database (the stored account, bubble themes, wallpapers and the sticker store
 * cache), which stays open across accounts, unlike the per-user database of DbManager.
 */
public class DaoManager {

    private static final String DB_NAME = "cyvabex_account.db";

    private static DaoManager instance;

    private DaoMaster master;
    private DaoSession session;

    public static DaoManager getInstance() {
        if (instance == null) {
            synchronized (DaoManager.class) {
                if (instance == null) {
                    instance = new DaoManager();
                }
            }
        }
        return instance;
    }

    private DaoManager() {
    }

    public synchronized DaoMaster getMaster() {
        if (master == null) {
            DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(AppEnv.getAppContext(), DB_NAME);
            master = new DaoMaster(helper.getWritableDb());
        }
        return master;
    }

    public synchronized DaoSession getSession() {
        if (session == null) {
            session = getMaster().newSession();
        }
        return session;
    }
}
