/*
 * Keeps the gift catalogue. It compares a stored version number with the server's, then either
 * reuses the cached JSON list or fetches and persists a new one, and it queues zip downloads for
 * gift resources that are missing or outdated. The list lives in main preferences as JSON. An
 * in-memory map keyed by gift id is rebuilt whenever that list is parsed or saved, so getGift only
 * sees gifts after one of those calls. Two flags track whether a load is running and whether the
 * last one succeeded, and a ResetEvent goes on the event bus after a new list is stored.
 */
package com.cyvabex.im.library.pay;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvabex.im.library.download.DownloadTask;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.pay.ui.gift.GiftUtils;
import com.cyvabex.im.library.pay.ui.gift.bean.Gift;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.IOUtils;
import com.cyvabex.im.util.MediaFileUtils;
import com.cyvabex.im.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

public class GiftManager {

    private static GiftManager instance;

    /**
     * Maps gift id to the converted gift (its static or animated form when the converter returns
     * one); loadCachedGifts and saveGifts clear and refill it, and getGift reads it.
     */
    private ConcurrentHashMap<Long, Gift> giftMap = new ConcurrentHashMap<>();
    /**
     * initializing blocks a second load while one runs; initialized holds whether the last load
     * succeeded and starts true, so refreshGiftsIfNeeded does nothing until a load has failed.
     */
    private boolean initializing = false;
    private boolean initialized = true;

    /**
     * Lazily creates the single shared instance with double-checked locking.
     */
    public static GiftManager getInstance() {
        if (instance == null) {
            synchronized (GiftManager.class) {
                if (instance == null) {
                    instance = new GiftManager();
                }
            }
        }
        return instance;
    }

    public void initGifts() {
        // Returns early while a load is in progress; onPreExecute sets the flag and onPostExecute
        // clears it.
        if (initializing) {
            return;
        }
        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                initializing = true;
            }

            @Override
            protected Boolean doInBackground(Object... objects) {
                // This is -1 when no version has been stored, so on the first run any server
                // version of 0 or more forces a fetch.
                int oldVersion = PreferenceUtils.getMainInt("key_live_gift_version", -1);
                int newVersion = PayPbHelper.getGiftVersion();
                FriendiumLog.debug("【GiftManager】initGift oldVersion = " + oldVersion + " , newVersion = " + newVersion);

                // Reads the previous list before anything is saved so that each gift's old version
                // can be compared below; this call also rebuilds giftMap from the cache.
                List<Gift> oldList = loadCachedGifts();
                Map<Long, Integer> idVerMap = new HashMap<>();
                if (oldList != null && !oldList.isEmpty()) {
                    for (Gift gift : oldList) {
                        idVerMap.put(gift.getGiftId(), gift.getVersion());
                    }
                }

                List<Gift> newList;
                boolean success;
                boolean updated = false;
                // Reuses the cache only when the server version is not newer and the cache holds
                // gifts. Example: stored 3, server 3 and 10 cached gifts reuses them; server 4
                // fetches the list for version 4, and an empty cache with server 3 fetches for
                // version 3.
                if (newVersion <= oldVersion && oldList != null && !oldList.isEmpty()) {
                    success = true;
                    newList = oldList;
                } else {
                    newList = PayPbHelper.getGiftList(newVersion);
                    // A null or empty fetch counts as failure and leaves the stored list and
                    // version untouched, so the next attempt fetches again.
                    if (newList != null && !newList.isEmpty()) {
                        success = true;
                        updated = true;
                        saveGifts(newList);
                        // The version is written after the list is saved, so an interruption
                        // between the two leads to a refetch rather than a newer version paired
                        // with an old list.
                        PreferenceUtils.setMainInt("key_live_gift_version", newVersion);
                    } else {
                        success = false;
                    }
                }

                if (newList != null && !newList.isEmpty()) {
                    for (Gift gift : newList) {
                        // Only gifts with pos above 0 get resources, the same rule
                        // getAvailableGifts uses to list them.
                        if (gift.getPos() > 0) {
                            boolean verChanged = false;
                            // Example: cached gift 12 at version 2 and new gift 12 at version 3
                            // sets verChanged; a gift absent from the old list is fetched only if
                            // its files are missing.
                            if (idVerMap.containsKey(gift.getGiftId()) && idVerMap.get(gift.getGiftId()) < gift.getVersion()) {
                                verChanged = true;
                            }
                            // download again when the resources are missing or the cached version is outdated
                            if (!GiftUtils.isDownloaded(gift.getGiftId(), gift.getType()) || verChanged) {
                                // The zip is saved in the gift's directory as <id>.zip and
                                // unpacked into the <id>/ subfolder of that directory.
                                String zipPath = GiftUtils.getGiftDir(gift.getGiftId()) + gift.getGiftId() + ".zip";
                                String key = "gift_download_" + gift.getGiftId();
                                AppEnv.getCacheManager().downloadFile(key, gift.getDownloadUrl(), zipPath, new DownloadTask() {
                                    @Override
                                    public void onStart() {}

                                    @Override
                                    public void onProgress(long current, long total) {}

                                    @Override
                                    public void onComplete(String localPath) {
                                        FriendiumLog.debug("【GiftManager】initGift  下载ZIP成功 ,  localPath = " + localPath);
                                        if (!TextUtils.isEmpty(localPath)) {
                                            String outputDir = GiftUtils.getGiftDir(gift.getGiftId()) + gift.getGiftId() + "/";
                                            // Unpacks from zipPath; the downloaded file is deleted
                                            // only after a successful unzip, so a failed unzip
                                            // leaves it on disk.
                                            if (IOUtils.unzipFile(zipPath, outputDir)) {
                                                MediaFileUtils.deleteFile(localPath);
                                            } else {
                                                FriendiumLog.error("【GiftManager】initGift  unZipByZipFile fail!!  localPath = " + localPath + " , giftId = " + gift.getGiftId());
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFinish() {
                                        FriendiumLog.error("【GiftManager】initGift  下载ZIP失败!!    id = " + gift.getGiftId() + " , url = " + gift.getDownloadUrl());
                                    }
                                });
                            }
                        }
                    }
                }

                // Posted only when a new list was fetched and saved, not when the cache was
                // reused.
                if (updated) {
                    EventBus.getDefault().post(new EventParams.ResetEvent());
                }

                return success;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // A failed load leaves initialized false, so refreshGiftsIfNeeded will start
                // another.
                initialized = success;
                initializing = false;
            }
        });
    }

    public void refreshGiftsIfNeeded() {
        // Starts a load only after a failed one, and never while one is running.
        if (!initializing && !initialized) {
            initGifts();
        }
    }

    /**
     * Returns null when nothing is stored. Otherwise it returns the parsed gifts, with types 0 and
     * 1 replaced by their static or animated form when the converter gives one and other types
     * passed through, and replaces giftMap with the same gifts.
     */
    public List<Gift> loadCachedGifts() {
        String json = PreferenceUtils.getMainString("key_live_gift_list", "");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        List<Gift> list = new Gson().fromJson(json, new TypeToken<List<Gift>>(){}.getType());
        List<Gift> giftList = new ArrayList<>();
        if (list != null) {
            // The map is cleared only when parsing yields a list, so a null parse leaves the
            // previous map in place.
            giftMap.clear();
            for (Gift gift : list) {
                if (gift.getType() == 0) {
                    Gift staticGift = GiftUtils.toStaticGift(gift);
                    giftMap.put(gift.getGiftId(), staticGift != null ? staticGift : gift);
                    giftList.add(staticGift != null ? staticGift : gift);
                } else if (gift.getType() == 1) {
                    Gift animeGift = GiftUtils.toAnimatedGift(gift);
                    giftMap.put(gift.getGiftId(), animeGift != null ? animeGift : gift);
                    giftList.add(animeGift != null ? animeGift : gift);
                } else {
                    giftMap.put(gift.getGiftId(), gift);
                    giftList.add(gift);
                }
            }
        }
        return giftList;
    }

    /**
     * Re-reads and reparses the stored list on each call, then drops gifts with pos 0 or below;
     * returns null when nothing is cached.
     */
    public List<Gift> getAvailableGifts() {
        List<Gift> list = loadCachedGifts();
        if (list != null) {
            Iterator<Gift> iterator = list.iterator();
            while (iterator.hasNext()) {
                Gift gift = iterator.next();
                if (gift.getPos() <= 0) {
                    iterator.remove();
                }
            }
        }
        return list;
    }

    public Gift getGift(long giftId) {
        // Returns null for an unknown id, or until loadCachedGifts or saveGifts has filled the
        // map.
        return giftMap.get(giftId);
    }

    /**
     * Null or empty input is ignored. The map receives converted gifts while the stored JSON is
     * the list as passed in, so loadCachedGifts converts again on each read.
     */
    public void saveGifts(List<Gift> list) {
        if (list != null && !list.isEmpty()) {
            giftMap.clear();
            for (Gift gift : list) {
                if (gift.getType() == 0) {
                    Gift staticGift = GiftUtils.toStaticGift(gift);
                    giftMap.put(gift.getGiftId(), staticGift != null ? staticGift : gift);
                } else if (gift.getType() == 1) {
                    Gift animeGift = GiftUtils.toAnimatedGift(gift);
                    giftMap.put(gift.getGiftId(), animeGift != null ? animeGift : gift);
                } else {
                    giftMap.put(gift.getGiftId(), gift);
                }
            }
            String json = new Gson().toJson(list);
            PreferenceUtils.setMainString("key_live_gift_list", json);
        }
    }
}
