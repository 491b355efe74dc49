/*
 * Persists anime sticker package info and recently used items through DAO sessions. Each AnimeInfo
 * or AnimeItem is kept as the string from AnimeJson in the entity's name field, with its id
 * written via setTimestamp. Package rows go through DbManager's StickerGroupDao, store cache rows
 * through DaoManager's StickerStoreDao, and recent items through the recent sticker DAO. Most
 * methods first check AccountManager3's login state and return false, null, 0 or nothing when
 * logged out. The download filters combine loadInfos with AnimemojiManager's package state, and
 * loadAnimeItems draws on AnimeItemRepository.
 */
package com.cyvabex.im.sticker.smileypick.anime;

import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.account.dao.DaoManager;
import com.cyvabex.im.account.dao.StickerStoreDao;
import com.cyvabex.im.db.core.DbManager;
import com.cyvabex.im.db.dao.StickerGroupDao;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.sticker.data.SortableSticker;
import com.cyvabex.im.sticker.data.StickerGroup;
import com.cyvabex.im.sticker.data.StickerStore;
import com.cyvabex.im.sticker.smileypick.AnimemojiManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AnimeInfoRepository {

    private AnimeInfoRepository() {
    }

    /**
     * Single shared instance, created lazily by getInstance; the private constructor makes that
     * the only way to obtain one.
     */
    private static AnimeInfoRepository instance;

    /**
     * Synchronized on the class, so concurrent first calls still produce a single construction.
     */
    public static synchronized AnimeInfoRepository getInstance() {
        if (instance == null) {
            synchronized (AnimeInfoRepository.class) {
                if (instance == null) {
                    instance = new AnimeInfoRepository();
                }
            }
        }
        return instance;
    }

    /**
     * Returns false without touching the table when logged out, and infoList must not be null.
     * With isClear, the whole group table is deleted first in a call of its own, so an empty list
     * with isClear true leaves the table empty. The rows are then written as one insert-or-replace
     * batch.
     */
    public boolean saveInfos(List<AnimeInfo> infoList, boolean isClear) {
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return false;
        }

        if (isClear) {
            DbManager.getInstance().getDaoSession().getStickerGroupDao().deleteAll();
        }

        List<StickerGroup> list = new ArrayList<>();
        for (AnimeInfo info : infoList) {
            StickerGroup group = new StickerGroup();
            group.setTimestamp(info.getId());
            group.setName(AnimeJson.infoToJson(info));
            list.add(group);
        }
        DbManager.getInstance().getDaoSession().getStickerGroupDao().insertOrReplaceInTx(list);

        return true;
    }

    /**
     * 商店缓存sticker列表
     */
    public void saveStoreInfos(List<AnimeInfo> infoList, boolean isClear) {
        // Unlike saveInfos, this writes through DaoManager's session and has no login check;
        // isClear wipes the store cache before the batch write.
        if (isClear) {
            DaoManager.getInstance().getSession().getStickerStoreDao().deleteAll();
        }

        List<StickerStore> list = new ArrayList<>();
        for (AnimeInfo info : infoList) {
            StickerStore store = new StickerStore();
            store.setTimestamp(info.getId());
            store.setName(AnimeJson.infoToJson(info));
            list.add(store);
        }
        DaoManager.getInstance().getSession().getStickerStoreDao().insertOrReplaceInTx(list);
    }

    /**
     * 获取所有商店缓存数据
     */
    public List<AnimeInfo> loadStoreInfos() {
        List<AnimeInfo> res = new ArrayList<>();
        List<StickerStore> list = DaoManager.getInstance().getSession().getStickerStoreDao().loadAll();

        // A null or empty DAO result yields an empty list, never null.
        if (list == null || list.isEmpty()) {
            return res;
        }

        for (StickerStore sticker : list) {
            AnimeInfo info = AnimeJson.parseInfo(sticker.getName());
            res.add(info);
        }
        // Sorted by AnimeInfo's natural order, so the caller never sees the DAO's row order.
        Collections.sort(res);

        return res;
    }

    /**
     * 获取单个商店缓存数据
     */
    public AnimeInfo getStoreInfo(long groupId) {

        // Logged-out callers get null, the same value as a missing row.
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return null;
        }

        // Matches on the groupId property; unique() yields null when no row matches.
        StickerStore sticker = DaoManager.getInstance()
                .getSession()
                .getStickerStoreDao()
                .queryBuilder()
                .where(StickerStoreDao.Properties.groupId.eq(groupId))
                .unique();

        if (sticker != null) {
            return AnimeJson.parseInfo(sticker.getName());
        }
        return null;
    }

    public List<AnimeInfo> loadInfos() {
        // Returns null when logged out but an empty list when logged in with no rows, so callers
        // can tell the two cases apart.
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return null;
        }

        List<AnimeInfo> res = new ArrayList<>();
        List<StickerGroup> list = DbManager.getInstance().getDaoSession().getStickerGroupDao().loadAll();
        if (list == null || list.isEmpty()) {
            return res;
        }
        for (StickerGroup group : list) {
            AnimeInfo info = AnimeJson.parseInfo(group.getName());
            res.add(info);
        }
        Collections.sort(res);

        return res;
    }

    public List<AnimeInfo> loadDownloadedInfos() {
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return null;
        }

        // Filters the list from loadInfos in place, removing every info whose package state is not
        // COMPLETE. For example, three infos with states COMPLETE, a non-COMPLETE state and
        // COMPLETE leave two.
        List<AnimeInfo> list = loadInfos();
        for (Iterator<AnimeInfo> it = list.iterator(); it.hasNext(); ) {
            AnimeInfo info = it.next();
            if (AnimemojiManager.getPackageState(AppEnv.getAppContext(), info.getId()) !=
                    AnimemojiManager.PackageState.COMPLETE) {
                it.remove();
            }
        }
        return list;
    }

    /**
     * Same lookup as getStoreInfo, but against the group table through DbManager.
     */
    public AnimeInfo getGroupInfo(long groupId) {
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return null;
        }

        StickerGroup group = DbManager.getInstance()
                .getDaoSession()
                .getStickerGroupDao()
                .queryBuilder()
                .where(StickerGroupDao.Properties.groupId.eq(groupId))
                .unique();
        if (group != null) {
            return AnimeJson.parseInfo(group.getName());
        }
        return null;
    }

    /**
     * A null info is rejected before the login check, and the single row is written with
     * insertOrReplace rather than in a batch.
     */
    public boolean saveInfo(AnimeInfo info) {
        if (info == null) {
            return false;
        }

        if (!AccountManager3.getInstance().isLoggedIn()) {
            return false;
        }

        StickerGroup group = new StickerGroup();
        group.setTimestamp(info.getId());
        group.setName(AnimeJson.infoToJson(info));
        DbManager.getInstance().getDaoSession().getStickerGroupDao().insertOrReplace(group);
        return true;
    }

    /**
     * The timestamp argument is matched against the groupId property; nothing happens when no row
     * matches or when logged out.
     */
    public void deleteGroupInfo(long timestamp) {
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return;
        }

        StickerGroup daoGroup = DbManager.getInstance()
                .getDaoSession()
                .getStickerGroupDao()
                .queryBuilder()
                .where(StickerGroupDao.Properties.groupId.eq(timestamp))
                .unique();
        if (daoGroup != null) {
            DbManager.getInstance().getDaoSession().getStickerGroupDao().delete(daoGroup);
        }
    }

    // 目录已下载
    public List<AnimeInfo> loadReadyInfos() {
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return null;
        }

        List<AnimeInfo> res = new ArrayList<>();

        // Builds a new list holding only infos whose package state is COMPLETE and leaves the list
        // from loadInfos untouched; a null result from loadInfos is treated like an empty one.
        List<AnimeInfo> list = getInstance().loadInfos();
        if (list != null && !list.isEmpty()) {
            for (AnimeInfo info : list) {
                AnimemojiManager.PackageState state = AnimemojiManager.getPackageState(
                        AppEnv.getAppContext(), info.getId());
                if (state == AnimemojiManager.PackageState.COMPLETE) {
                    res.add(info);
                }
            }
        }

        return res;
    }

    // 下载完成的AnimeItem的
    public List<AnimeInfo.AnimeItem> loadAnimeItems() {
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return null;
        }

        List<AnimeInfo.AnimeItem> res = new ArrayList<>();

        // Keeps the items from loadAvailableItems for which AnimemojiManager.isItemDownloaded(0,
        // item) returns true; a null source gives an empty list.
        List<AnimeInfo.AnimeItem> list = AnimeItemRepository.getInstance().loadAvailableItems();
        if (list != null && !list.isEmpty()) {
            for (AnimeInfo.AnimeItem item : list) {
                if (AnimemojiManager.isItemDownloaded(0, item)) {
                    res.add(item);
                }
            }
        }

        return res;
    }

    public void saveRecentItem(AnimeInfo.AnimeItem item) {
        if (item == null) {
            return;
        }

        if (!AccountManager3.getInstance().isLoggedIn()) {
            return;
        }

        SortableSticker recent = new SortableSticker();
        recent.setTimestamp(item.getId());
        // sortOrder is the current time in milliseconds, so the most recently saved item carries
        // the largest value.
        recent.setSortOrder(System.currentTimeMillis());
        recent.setName(AnimeJson.itemToJson(item));
        DbManager.getInstance().getDaoSession().getRecentStickerDao().insertOrReplace(recent);
    }

    public List<AnimeInfo.AnimeItem> loadRecentItems() {
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return null;
        }

        List<AnimeInfo.AnimeItem> res = new ArrayList<>();

        List<SortableSticker> recents = DbManager.getInstance().getDaoSession().getRecentStickerDao().loadAll();
        if (recents != null && !recents.isEmpty()) {
            // Rows are sorted by SortableSticker's natural order. The first 30 that parse are
            // returned, and every row reached after that count is deleted from the table.
            Collections.sort(recents);
            for (SortableSticker recent : recents) {
                // Only parsed items count toward 30, so a row whose parse yields null is skipped
                // but not deleted. For example, 35 rows that all parse return 30 items and delete
                // the last 5.
                if (res.size() < 30) {
                    AnimeInfo.AnimeItem item = AnimeJson.parseItem(recent.getName());
                    if (item != null) {
                        res.add(item);
                    }
                } else {
                    DbManager.getInstance().getDaoSession().getRecentStickerDao().delete(recent);
                }
            }
        }

        return res;
    }

    public long countRecent() {
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return 0;
        }

        // Counts raw rows, which can include rows beyond the 30 that loadRecentItems trims on its
        // next call.
        return DbManager.getInstance().getDaoSession().getRecentStickerDao().count();
    }

    public long countInfos() {
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return 0;
        }

        return DbManager.getInstance().getDaoSession().getStickerCollectDao().count();
    }

    public void clearRecent() {
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return;
        }

        // A failure in deleteAll is logged with its message and not rethrown, so callers get no
        // signal that the table was not cleared.
        try {
            DbManager.getInstance().getDaoSession().getRecentStickerDao().deleteAll();
        } catch (Exception e) {
            FriendiumLog.error("clearRecent Exception = " + e.getMessage());
        }
    }
}
