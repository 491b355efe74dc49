/*
 * Keeps a process-wide map from user id to MUserBuddy, backed by BuddyStore on disk and by
 * MUserPbHelper for network lookups. initCache fills the map from disk and, when the current
 * account's own entry is absent, retries a refresh of it; initCacheAsync runs the same work on a
 * background pool. Depending on the method, reads try memory, then disk, then network. Each
 * successful getUserInfo result is written to both disk and the map.
 */
package com.cyvabex.im.meet.user.cache;

import android.os.AsyncTask;

import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.meet.user.bean.MUserBuddy;
import com.cyvabex.im.meet.user.buddy.BuddyStore;
import com.cyvabex.im.meet.user.buddy.MUserPbHelper;
import com.cyvabex.im.util.AsyncExecutor;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MeetUserManager {

    private static MeetUserManager instance;
    /**
     * Static, so all callers share the entries; ConcurrentHashMap lets background tasks and other
     * threads read and write it without extra locking.
     */
    private static ConcurrentHashMap<Long, MUserBuddy> buddyMap = new ConcurrentHashMap<>();

    public static MeetUserManager getInstance() {
        if (instance == null) {
            synchronized (MeetUserManager.class) {
                if (instance == null) {
                    instance = new MeetUserManager();
                }
            }
        }
        return instance;
    }

    public void initCache() {
        final List<MUserBuddy> buddyListLoadedFromDisk = BuddyStore.loadAll();
        if (buddyListLoadedFromDisk != null && !buddyListLoadedFromDisk.isEmpty()) {
            for (MUserBuddy buddy : buddyListLoadedFromDisk) {
                buddyMap.put(buddy.getUid(), buddy);
            }
        }
        // Looks up the current account only after the disk entries are loaded, so an own entry
        // already stored on disk avoids the network refresh.
        MUserBuddy meBuddyInCache = buddyMap.get(AccountManager3.getInstance().getUuid());
        final int MAX_TRY_COUNT = 5;
        int success = -1;
        int tryCount = 0;
        if (meBuddyInCache == null) {
            // Calls refreshMyInfo while the last result is -1 and fewer than 5 attempts were made.
            // For example, results -1, -1, 0 stop after 3 calls, and five -1 results stop after 5.
            while (true) {
                if (success == -1 && tryCount < MAX_TRY_COUNT) {
                    success = MUserPbHelper.refreshMyInfo();
                    tryCount++;
                } else {
                    break;
                }
            }
        } else {
            FriendiumLog.warn("【MUserPbHelper】 me 已经存在");
        }
    }

    public void initCacheAsync() {
        // Runs initCache on AsyncExecutor's serial pool instead of blocking the caller on disk and
        // network work.
        AsyncExecutor.executeOnSerialPool(new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... objects) {
                initCache();
                return null;
            }
        });
    }

    public boolean hasSelfBuddy() {
        return getBuddy(AccountManager3.getInstance().getUuid()) != null;
    }

    public void cacheBuddy(MUserBuddy buddy) {
        if (buddy == null) return;
        buddyMap.put(buddy.getUid(), buddy);
    }

    public MUserBuddy getCachedBuddy(long userId) {
        if (buddyMap == null) return null;
        return buddyMap.get(userId);
    }

    /**
     * Stores the entry under the given id, not buddy.getUid(); a null buddy makes
     * ConcurrentHashMap throw NullPointerException.
     */
    public void putBuddy(long userId, MUserBuddy buddy) {
        if (buddyMap == null) return;
        buddyMap.put(userId, buddy);
    }

    /**
     * Checks memory first, then BuddyStore.loadById, and caches a disk hit under its own uid.
     * Makes no network request and returns null when neither source has the user.
     */
    public MUserBuddy getBuddy(long userId) {
        MUserBuddy buddy = getCachedBuddy(userId);
        if (buddy != null) {
            return buddy;
        }
        buddy = BuddyStore.loadById(userId);
        if (buddy != null) {
            buddyMap.put(buddy.getUid(), buddy);
        }
        return buddy;
    }

    /*
     * 如果本地不存在 则也尝试从网络获取信息
     * */
    public MUserBuddy getBuddyOrFetch(long userId) {
        MUserBuddy buddy = getBuddy(userId);
        if (buddy != null) {
            return buddy;
        }
        buddy = MUserPbHelper.getUserInfo(userId);
        if (buddy != null) {
            BuddyStore.save(buddy);
            buddyMap.put(userId, buddy);
        }
        return buddy;
    }

    /**
     * Always queries the network, bypassing both caches; a null result leaves any existing cached
     * entry in place.
     */
    public MUserBuddy fetchRemoteBuddy(long userId) {
        MUserBuddy buddy = MUserPbHelper.getUserInfo(userId);
        if (buddy != null) {
            BuddyStore.save(buddy);
            buddyMap.put(userId, buddy);
        }
        return buddy;
    }

    /**
     * Performs the same lookup as getBuddyOrFetch on the serial pool, then posts the result,
     * possibly null, to AppEnv's handler. tag is handed back unchanged so the caller can tell
     * overlapping requests apart.
     */
    public void fetchBuddyAsync(final long userId, final long tag, final BuddyLoadCallback callback) {
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {
                MUserBuddy buddy = getBuddy(userId);
                if (buddy == null) { //get from server
                    buddy = MUserPbHelper.getUserInfo(userId);
                    if (buddy != null) {
                        BuddyStore.save(buddy);
                        buddyMap.put(userId, buddy);
                    }
                }
                // With no callback the lookup still runs and fills the caches; only the
                // notification is skipped.
                if (callback != null) {
                    final MUserBuddy loaded = buddy;
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onBuddyLoaded(loaded, tag);
                        }
                    });
                }
            }
        });
    }

    public interface BuddyLoadCallback {
        void onBuddyLoaded(MUserBuddy buddy, long tag);
    }
}
