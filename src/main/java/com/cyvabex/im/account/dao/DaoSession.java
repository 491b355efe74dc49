/*
 * Builds the per-session DAOs of the account database from the configs a DaoMaster registered, one
 * for each of the four tables. Each session clones those configs and gives them its own identity
 * scope, so the IdentityScopeType passed in decides entity caching per session. The DAOs are
 * created once in the constructor and handed out through getters. Registering them by entity class
 * lets the base session's generic calls find the right DAO.
 */
package com.cyvabex.im.account.dao;

import com.cyvabex.im.account.AccountInfo;
import com.cyvabex.im.main.app.ThemeItem;
import com.cyvabex.im.main.ui.bean.GroupInfoDetail;
import com.cyvabex.im.sticker.data.StickerStore;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Session of the account database: the stored account, bubble themes, wallpapers and the sticker
 * store cache, kept apart from the per-user chat database of DbManager.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig accountDaoConfig;
    private final DaoConfig themeItemDaoConfig;
    private final DaoConfig groupInfoDetailDaoConfig;
    private final DaoConfig stickerStoreDaoConfig;

    private final AccountDao accountDao;
    private final ThemeItemDao themeItemDao;
    private final GroupInfoDetailDao groupInfoDetailDao;
    private final StickerStoreDao stickerStoreDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope apart from the shared config in the master's
        // map and from other sessions. With IdentityScopeType.None, no entity cache is kept.
        accountDaoConfig = daoConfigMap.get(AccountDao.class).clone();
        accountDaoConfig.initIdentityScope(type);

        themeItemDaoConfig = daoConfigMap.get(ThemeItemDao.class).clone();
        themeItemDaoConfig.initIdentityScope(type);

        groupInfoDetailDaoConfig = daoConfigMap.get(GroupInfoDetailDao.class).clone();
        groupInfoDetailDaoConfig.initIdentityScope(type);

        stickerStoreDaoConfig = daoConfigMap.get(StickerStoreDao.class).clone();
        stickerStoreDaoConfig.initIdentityScope(type);

        accountDao = new AccountDao(accountDaoConfig, this);
        themeItemDao = new ThemeItemDao(themeItemDaoConfig, this);
        groupInfoDetailDao = new GroupInfoDetailDao(groupInfoDetailDaoConfig, this);
        stickerStoreDao = new StickerStoreDao(stickerStoreDaoConfig, this);

        // Maps each entity class to its DAO, which the base session uses for its class-based
        // insert, update, delete and load calls.
        registerDao(AccountInfo.class, accountDao);
        registerDao(ThemeItem.class, themeItemDao);
        registerDao(GroupInfoDetail.class, groupInfoDetailDao);
        registerDao(StickerStore.class, stickerStoreDao);
    }

    /**
     * Drops the cached entities in each scope so the next loads read fresh rows. It has no effect
     * on a DAO whose scope is None.
     */
    public void clearAllIdentityScopes() {
        accountDaoConfig.clearIdentityScope();
        themeItemDaoConfig.clearIdentityScope();
        groupInfoDetailDaoConfig.clearIdentityScope();
        stickerStoreDaoConfig.clearIdentityScope();
    }

    public AccountDao getAccountDao() {
        return accountDao;
    }

    public ThemeItemDao getThemeItemDao() {
        return themeItemDao;
    }

    public GroupInfoDetailDao getGroupInfoDetailDao() {
        return groupInfoDetailDao;
    }

    public StickerStoreDao getStickerStoreDao() {
        return stickerStoreDao;
    }

}
