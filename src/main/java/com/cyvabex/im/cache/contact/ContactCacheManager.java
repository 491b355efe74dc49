/*
 * Builds the contact list from two static maps. idCache holds registered friends and the signed-in
 * user, keyed by uuid. nameCache holds address-book contacts that match no user by phone, keyed by
 * alias. refresh rebuilds both maps from ContactManager and ContactManager2, getAll returns their
 * union, and updateRemark patches one id entry in place.
 */
package com.cyvabex.im.cache.contact;

import android.text.TextUtils;

import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.contact.ContactManager;
import com.cyvabex.im.contact.ContactManager2;
import com.cyvabex.im.contact.model.ContactBuddy;
import com.cyvabex.im.contact.model.ContactDetail;
import com.cyvabex.im.contact.model.UserBuddy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContactCacheManager {

    private static ConcurrentHashMap<String, ContactCache> nameCache = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<Long, ContactCache> idCache = new ConcurrentHashMap<>();

    /**
     * Both maps are cleared before reloading, so a getAll running during refresh can see a partial
     * list.
     */
    public static void refresh() {
        idCache.clear();
        nameCache.clear();

        // get all contacts
        List<ContactBuddy> contacts = ContactManager.loadAllContacts();
        // get all users
        List<UserBuddy> friends = ContactManager2.getAllUserBuddies();

        // merge
        Map<Long, ContactDetail> friendMap = new HashMap<>();
        for (UserBuddy friend : friends) {
            // Only friends with a phone number and a stored friend detail are kept. The detail's
            // name and avatar become the sort phone and the sort remark.
            if (!TextUtils.isEmpty(friend.getPhoneNumber()) && !friendMap.containsKey(friend.getUuid())) {
                ContactCache cache = new ContactCache(friend);
                ContactDetail detail = ContactManager2.getFriendBuddy(friend.getUuid());
                if (detail != null) {
                    cache.setSortPhone(detail.getName());
                    cache.setSortRemark(detail.getAvatar());
                    idCache.put(friend.getUuid(), cache);
                }
            }
        }

        UserCache self = UserCacheManager.buildSelfCache();
        if (self != null) {
            ContactCache cache = new ContactCache(self);
            idCache.put(self.getUuid(), cache);
        }

        for (ContactBuddy buddy : contacts) {
            // Contacts with a positive uuid are skipped. The rest are kept only when their first
            // name finds no user through the phone lookup.
            if (buddy.getUuid() > 0) continue;
            UserBuddy friend = ContactManager2.getUserBuddyByPhone(buddy.getFirstName());
            if (friend == null && buddy.getAlias() != null) {
                ContactCache cache = new ContactCache(buddy);
                // Entries with the same alias overwrite each other. Entries with a null alias are
                // skipped because ConcurrentHashMap rejects null keys.
                nameCache.put(buddy.getAlias(), cache);
            }
        }
    }

    /**
     * Alias entries come first, then id entries, each in map iteration order. The list is
     * unsorted, so callers sort it through compareTo if needed.
     */
    public static List<ContactCache> getAll() {
        List<ContactCache> list = new ArrayList<>();
        list.addAll(nameCache.values());
        list.addAll(idCache.values());
        return list;
    }

    /**
     * Ignores uuids with no id entry, so the remark only changes for friends loaded by the last
     * refresh.
     */
    public static void updateRemark(long uuid, String first, String second) {
        if (idCache == null || !idCache.containsKey(uuid)) return;
        ContactCache cache = idCache.get(uuid);
        if (cache != null) {
            cache.setSortPhone(first);
            cache.setSortRemark(second);
            idCache.put(uuid, cache);
        }
    }
}
