/*
 * Stores collected anime sticker items in the sticker collect DAO, one StickerItem per AnimeItem,
 * with the id set via setTimestamp and the string from AnimeJson.itemToJson in the name field.
 * saveItems writes them in a batch and loadItems parses them back. loadAvailableItems narrows that
 * list to the items AnimemojiManager reports as downloaded. isCollected and removeCollected look
 * rows up by the itemId property, and every path goes through a login check.
 */
package com.cyvabex.im.sticker.smileypick.anime;

import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.db.core.DbManager;
import com.cyvabex.im.db.dao.StickerCollectDao;
import com.cyvabex.im.sticker.data.StickerItem;
import com.cyvabex.im.sticker.smileypick.AnimemojiManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AnimeItemRepository {

    private AnimeItemRepository() {
    }

    /**
     * Lazily created single instance, returned by the synchronized getInstance.
     */
    private static AnimeItemRepository instance;

    public static synchronized AnimeItemRepository getInstance() {
        if (instance == null) {
            synchronized (AnimeItemRepository.class) {
                if (instance == null) {
                    instance = new AnimeItemRepository();
                }
            }
        }
        return instance;
    }

    /**
     * When logged out, returns false before any delete; itemList must not be null. isClear empties
     * the table first, so isClear with an empty list removes all collected items.
     */
    public boolean saveItems(List<AnimeInfo.AnimeItem> itemList, boolean isClear) {
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return false;
        }

        if (isClear) {
            DbManager.getInstance().getDaoSession().getStickerCollectDao().deleteAll();
        }

        List<StickerItem> list = new ArrayList<>();
        for (AnimeInfo.AnimeItem item : itemList) {
            StickerItem daoItem = new StickerItem();
            daoItem.setTimestamp(item.getId());
            daoItem.setName(AnimeJson.itemToJson(item));
            list.add(daoItem);
        }
        DbManager.getInstance().getDaoSession().getStickerCollectDao().insertOrReplaceInTx(list);
        return true;
    }

    public List<AnimeInfo.AnimeItem> loadItems() {
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return null;
        }

        List<AnimeInfo.AnimeItem> res = new ArrayList<>();
        List<StickerItem> list = DbManager.getInstance().getDaoSession().getStickerCollectDao().loadAll();
        if (list == null || list.isEmpty()) {
            return res;
        }
        // Rows keep DAO order, unlike the sorted loads in AnimeInfoRepository, and the parse
        // result is added as returned.
        for (StickerItem sticker : list) {
            AnimeInfo.AnimeItem item = AnimeJson.parseItem(sticker.getName());
            res.add(item);
        }

        return res;
    }

    public List<AnimeInfo.AnimeItem> loadAvailableItems() {
        List<AnimeInfo.AnimeItem> list = loadItems();
        // Null here means logged out and is passed on to the caller.
        if (list == null) {
            return null;
        }
        // Removes in place each item for which isItemDownloaded, called with 0 as its first
        // argument, returns false.
        for (Iterator<AnimeInfo.AnimeItem> iterator = list.iterator(); iterator.hasNext(); ) {
            AnimeInfo.AnimeItem item = iterator.next();
            if (!AnimemojiManager.isItemDownloaded(0, item)) {
                iterator.remove();
            }
        }
        return list;
    }

    //是否已收藏
    public boolean isCollected(long id) {
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return false;
        }

        long stickerCollects = DbManager.getInstance()
                .getDaoSession()
                .getStickerCollectDao()
                .queryBuilder()
                .where(StickerCollectDao.Properties.itemId.eq(id))
                .buildCount()
                .count();
        // Any count of one or more means collected, so duplicate rows still yield true.
        return stickerCollects >= 1;
    }

    //根据id删除收藏
    public void removeCollected(long id) {
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return;
        }

        StickerItem stickerCollect = DbManager.getInstance()
                .getDaoSession()
                .getStickerCollectDao()
                .queryBuilder()
                .where(StickerCollectDao.Properties.itemId.eq(id))
                .unique();

        // A missing row is ignored; only the row returned by unique() is deleted.
        if (stickerCollect != null){
            DbManager.getInstance().getDaoSession().getStickerCollectDao().delete(stickerCollect);
        }
    }

}
