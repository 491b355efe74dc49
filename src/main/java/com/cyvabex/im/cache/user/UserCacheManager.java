/*
 * Keeps a process-wide map from uuid to UserCache, together with the functions that fill and patch
 * it. loadAll bulk-loads every stored user with friend and block data, adds a fixed entry and the
 * signed-in user, then triggers loadGroupInfo. Single users come in lazily through getOrLoad,
 * ensureLoaded, getOrFetch or the async loaders, and the last two fall back to
 * UserInfoHelper.searchUser. Mutators such as markBlocked, updateRemarks and clearUser change only
 * cached objects in memory.
 */
package com.cyvabex.im.cache.user;

import android.os.Message;
import android.text.TextUtils;

import com.cyvabex.im.account.AccountInfo;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.contact.ContactManager2;
import com.cyvabex.im.contact.CountryCodes;
import com.cyvabex.im.contact.UserInfoHelper;
import com.cyvabex.im.contact.model.ContactDetail;
import com.cyvabex.im.contact.model.ContactPair;
import com.cyvabex.im.contact.model.UserBuddy;
import com.cyvabex.im.group.GroupManager;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.MessageCallback;
import com.cyvabex.im.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public class UserCacheManager {

    /**
     * ConcurrentHashMap rejects null keys and values, so every put here needs a non-null cache.
     */
    private static ConcurrentHashMap<Long, UserCache> userMap = new ConcurrentHashMap<>();


    /**
     * loaded turns true once loadAll leaves a non-empty map, and allLoaded once loadAll finishes.
     * groupLoading keeps loadGroupInfo from starting twice. clearAll resets none of them.
     */
    public static boolean loaded = false;
    public static boolean allLoaded = false;
    public static boolean groupLoading = false;
    /**
     * Adds to the existing map without clearing it, so users removed from storage stay cached
     * until clearAll.
     */
    public static void loadAll() {
        List<UserCache> caches = new ArrayList<>();

        Map<Long, ContactDetail> friendMap = new HashMap<>();
        Map<Long, ContactPair> blockMap = new HashMap<>();

        // users
        List<UserBuddy> users = ContactManager2.getAllUserBuddies();
        // get all friends
        List<ContactDetail> friends = ContactManager2.getAllFriendBuddies();
        // get all blocks
        List<ContactPair> blocks = ContactManager2.getAllBlockBuddies();

        for (ContactDetail friend : friends) {
            friendMap.put(friend.getUuid(), friend);
        }

        for (ContactPair pair : blocks) {
            // Blocks are keyed by the pair's second value, which is matched against each user's
            // uuid below.
            blockMap.put(pair.getSecond(), pair);
        }

        for (UserBuddy buddy : users) {
            UserCache cache = new UserCache(buddy);
            if (friendMap.containsKey(buddy.getUuid())) {
                cache.setFriend(true);
                cache.setFirstRemark(friendMap.get(buddy.getUuid()).getName());
                cache.setLastRemark(friendMap.get(buddy.getUuid()).getAvatar());
                cache.setOriginalPhone(friendMap.get(buddy.getUuid()).getBio());
            }

            if (blockMap.containsKey(buddy.getUuid())) {
                cache.setBlocked(true);
            }

            caches.add(cache);
        }

        if (!caches.isEmpty()) {
            for (UserCache cache : caches) {
                // A friend entry with neither an original phone nor a phone number is demoted. For
                // example, a friend with a remark but both numbers empty ends up with isFriend
                // false while keeping its remarks.
                if (cache.isFriend() && TextUtils.isEmpty(cache.getOriginalPhone()) && TextUtils.isEmpty(cache.getPhoneNumber())) {
                    cache.setFriend(false);
                }
                userMap.put(cache.getUuid(), cache);
            }
        }

        // This fixed entry is always added, so the map is never empty when loaded is checked
        // below.
        UserCache official = new UserCache();
        official.setUuid(10000L);
        official.setFirstName("Friendium");
        official.setFriend(false);
        userMap.put(10000L, official);

        // Put last, so the account's own data replaces any stored user row under the same uuid.
        UserCache self = buildSelfCache();
        if (self != null) {
            userMap.put(self.getUuid(), self);
        }

        if (!loaded && userMap.size() > 0) loaded = true;
        allLoaded = true;

        loadGroupInfo();
    }

    /**
     * Starts at most one background group-info load. It returns early once the preference marks
     * the load done, before loadAll has run, before ChatManager is initialised, or while a load is
     * in flight. The task waits five seconds, collects the target id of each visible conversation
     * and asks GroupManager for their info. groupLoading is cleared when there are no ids or when
     * the callback arrives.
     */
    public synchronized static void loadGroupInfo() {
        if (PreferenceUtils.getUserBoolean("key_load_all_group_info", false)) return;
        if (!allLoaded) return;
        if (!ChatManager.getInstance().initialized) return;
        if (groupLoading) return;
        groupLoading = true;
        AsyncExecutor.submitTask(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                List<ChatConversation> visibleConversations = ChatStore.getInstance().loadVisibleConversations();
                List<Long> ids = new ArrayList<>();
                for (ChatConversation conversation : visibleConversations) {
                    ids.add(conversation.getTargetId());
                }
                if (ids.size() < 1) {
                    groupLoading = false;
                    return;
                }
                GroupManager.instance.getMultiGroupInfos(ids, new MessageCallback() {
                    @Override
                    public void callBack(@NotNull Message msg) {
                        // The done flag is stored only for result code 0 and only once a contact
                        // timestamp exists, so a failed or early load is tried again on the next
                        // call.
                        if (msg.what == 0 && PreferenceUtils.getUserLong("key_user_contact_ts", 0) > 0) PreferenceUtils.setUserBoolean("key_load_all_group_info", true);
                        groupLoading = false;
                    }
                });
            }
        });
    }

    /**
     * A map lookup only, returning null for an uncached uuid without touching storage.
     */
    public static UserCache getCached(long uuid) {
        return userMap.get(uuid);
    }

    /**
     * Returns null while logged out, even for cached users. On a miss it builds the cache from the
     * stored user row plus the friend and block rows and caches it. Returns null if no user row
     * exists.
     */
    public static UserCache getOrLoad(long uuid) {
        if (!AccountManager3.getInstance().isLoggedIn()) return null;

        UserCache cache = getCached(uuid);
        if (cache == null) {
            UserBuddy buddy = ContactManager2.getUserBuddy(uuid);
            if (buddy != null) {
                cache = new UserCache(buddy);
                ContactDetail detail = ContactManager2.getFriendBuddy(uuid);
                ContactPair pair = ContactManager2.getBlockBuddy(uuid);
                if (detail != null) {
                    cache.setFriend(true);
                    cache.setFirstRemark(detail.getName());
                    cache.setLastRemark(detail.getAvatar());
                    cache.setOriginalPhone(detail.getBio());
                }
                if(pair != null) {
                    cache.setBlocked(true);
                }
                userMap.put(buddy.getUuid(), cache);
            }
        }

        return cache;
    }

    /**
     * Loads the same way as getOrLoad, but without the login check or a return value; a cached
     * entry is left as it is.
     */
    public static void ensureLoaded(long uuid) {
        UserCache cache = getCached(uuid);
        if (cache != null) {
            return;
        }

        UserBuddy buddy = ContactManager2.getUserBuddy(uuid);
        if (buddy == null) {
            return;
        }

        cache = new UserCache(buddy);

        ContactDetail detail = ContactManager2.getFriendBuddy(uuid);
        ContactPair pair = ContactManager2.getBlockBuddy(uuid);
        if (detail != null) {
            cache.setFriend(true);
            cache.setFirstRemark(detail.getName());
            cache.setLastRemark(detail.getAvatar());
            cache.setOriginalPhone(detail.getBio());
        }

        if (pair != null) {
            cache.setBlocked(true);
        }

        userMap.put(buddy.getUuid(), cache);
    }

    /**
     * Returns an unordered snapshot. After loadAll it includes the signed-in user, whose cache is
     * built with isFriend true.
     */
    public static List<UserCache> getFriends() {
        List<UserCache> caches = new ArrayList<>();
        for (UserCache cache : userMap.values()) {
            if (cache.isFriend()) {
                caches.add(cache);
            }
        }
        return caches;
    }

    /*
      not sorted
      include self
     */
    public static List<UserCache> getContactCaches() {
        // Builds fresh caches that are neither taken from nor stored in userMap, and does not
        // apply the blocked flag. Friend rows without a stored user row are skipped.
        List<ContactDetail> details = ContactManager2.getAllFriendBuddies();
        List<UserCache> caches = new ArrayList<>();
        if (details != null && !details.isEmpty()) {
            for (ContactDetail detail : details) {
                UserBuddy buddy = ContactManager2.getUserBuddy(detail.getUuid());
                if (buddy == null) continue;

                UserCache cache = new UserCache(buddy);
                cache.updateFromContact(detail);
                caches.add(cache);
            }
        }

        UserCache self = buildSelfCache();
        if (self != null) caches.add(self);

        return caches;
    }

    /**
     * Returns a new object on each call, or null when logged out.
     */
    public static UserCache buildSelfCache() {
        UserCache cache = null;
        if (!AccountManager3.getInstance().isLoggedIn()) return cache;

        AccountInfo info = AccountManager3.getInstance().getAccount();
        cache = new UserCache(info);
        return cache;
    }

    public static int countBlocked() {
        int result = 0;
        for (UserCache cache : userMap.values()) {
            if (cache.isBlocked()) result ++;
        }
        return result;
    }

    /**
     * Changes only memory, and does nothing for uncached users.
     */
    public static void markBlocked(long uuid) {
        UserCache cache = UserCacheManager.getCached(uuid);
        if (cache != null) {
            cache.setBlocked(true);
        }
    }

    public static void unmarkBlocked(long uuid) {
        UserCache cache = UserCacheManager.getCached(uuid);
        if (cache != null) {
            cache.setBlocked(false);
        }
    }

    /**
     * Drops friend status and both remarks but leaves the blocked flag and the original phone as
     * they were. Returns the cache, or null when the uuid is not cached.
     */
    public static UserCache clearUser(long uuid) {
        UserCache cache = UserCacheManager.getCached(uuid);
        if (cache != null) {
            cache.setFriend(false);
            cache.setFirstRemark("");
            cache.setLastRemark("");
        }
        return cache;
    }

    /**
     * Mirrors the user flag (the mute column) that ContactManager2.enableUserFlag and
     * disableUserFlag store when a one-to-one chat is muted or unmuted.
     */
    public static void markFriend(long uuid) {
        UserCache cache = getCached(uuid);
        if (cache != null) {
            cache.setMute(true);
        }
    }

    public static void unmarkFriend(long uuid) {
        UserCache cache = getCached(uuid);
        if (cache != null) {
            cache.setMute(false);
        }
    }

    /**
     * Without a buddy, only an already cached user is patched from the detail. With a buddy, the
     * cache is created or refreshed from it first, then the detail is applied, and the result is
     * stored under the buddy's uuid.
     */
    public static void updateCache(ContactDetail detail, UserBuddy buddy) {
        if (buddy == null) {
            if (detail != null) {
                UserCache cache = getCached(detail.getUuid());
                if (cache != null) {
                    cache.updateFromContact(detail);
                    userMap.put(detail.getUuid(), cache);
                }
            }
            return;
        }

        UserCache cache = getCached(buddy.getUuid());
        if (cache == null) {
            cache = new UserCache(buddy);
        } else {
            cache.updateFromBuddy(buddy);
        }

        if (detail != null) {
            cache.updateFromContact(detail);
        }

        userMap.put(buddy.getUuid(), cache);
    }

    /**
     * Falls back to UserInfoHelper.searchUser when getOrLoad returns null, including while logged
     * out. The result is cached without friend or block data and, unlike in loadAsyncWithCallback,
     * is not saved through ContactManager2.
     */
    public static UserCache getOrFetch(long uuid) {
        UserCache cache = getOrLoad(uuid);
        if (cache == null) {
            UserBuddy buddy = UserInfoHelper.searchUser(uuid, "");
            if (buddy != null) {
                cache = new UserCache(buddy);
                userMap.put(uuid, cache);
            }
        }

        return cache;
    }

    /**
     * The key need not equal cache.getUuid(), and a null cache throws NullPointerException from
     * ConcurrentHashMap.
     */
    public static void putCache(long uuid, UserCache cache) {
        userMap.put(uuid, cache);
    }

    public static void loadAsync(long uuid, LoadCallback l) {
        loadAsyncWithCallback(uuid, 0, l);
    }

    /**
     * Does the lookup on AsyncExecutor and posts the result to AppEnv's handler. The callback may
     * receive null, and tag is passed back unchanged so callers can match replies to requests.
     */
    public static void loadAsyncWithCallback(long uuid, long tag, LoadCallback l) {
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {
                UserCache cache = getOrLoad(uuid);
                if (cache == null) {
                    UserBuddy buddy = UserInfoHelper.searchUser(uuid, "");
                    ContactManager2.saveUserBuddy(buddy);
                    if (buddy != null) {
                        cache = new UserCache(buddy);
                        userMap.put(cache.getUuid(), cache);
                    }
                }

                if (l != null) {
                    UserCache finalCache = cache;
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            l.onResult(finalCache, tag);
                        }
                    });
                }
            }
        });
    }

    /**
     * Both arguments must be non-empty. The first is trimmed and given a leading plus, so " 44"
     * becomes "+44", then compared with each cache's region. The second is normalised and compared
     * with the phone number. The first match in map iteration order is returned.
     */
    public static UserCache findByPhone(String phoneInE164, String originalNumber) {
        if (TextUtils.isEmpty(phoneInE164) || TextUtils.isEmpty(originalNumber)) return null;

        String e164 = phoneInE164.trim();
        if (!e164.startsWith("+")) e164 = "+" + e164;

        String phone = CountryCodes.normalizeNumber(originalNumber);
        for (UserCache cache : userMap.values()) {
            if (TextUtils.equals(e164, cache.getRegion()) && TextUtils.equals(phone, cache.getPhoneNumber())) {
                return cache;
            }
        }

        return null;
    }

    public interface LoadCallback {
        void onResult(UserCache cache, long tag);
    }

    public static void updateRemarks(long uuid, String first, String last) {
        UserCache cache = getCached(uuid);
        if (cache != null) {
            cache.setFirstRemark(first);
            cache.setLastRemark(last);
        }
    }

    /**
     * Keyed by the cache's own uuid; a null cache is ignored.
     */
    public static void putCache(UserCache cache) {
        if (cache == null) return;
        userMap.put(cache.getUuid(), cache);
    }

    /**
     * The flags stay as they are, so loaded and allLoaded remain true after clearing.
     */
    public static void clearAll() {
        userMap.clear();
    }
}
