/*
 * Keeps a local table of address-book contacts in step with the device and the server, and answers
 * login-gated queries against it through ContactBuddyDao. uploadContacts takes two lists keyed 0
 * and 1, from diffContacts or loadUpdatedContacts, and sends them to the server in pages of 100.
 * It then writes the returned uids and a per-contact upload flag (mute) back to the table.
 * diffContacts reads that flag on the next run to decide what to resend. syncContacts chains the
 * upload, the friend and block fetches, a user refresh, uid recomputation and cache reloads in a
 * fixed order. All state lives in the database, preferences and the caches, not in fields here.
 */
package com.cyvabex.im.contact;

import android.text.TextUtils;

import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.cache.contact.ContactCacheManager;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.contact.model.ContactBuddy;
import com.cyvabex.im.contact.model.ContactDetail;
import com.cyvabex.im.contact.model.ContactPair;
import com.cyvabex.im.contact.model.UserBuddy;
import com.cyvabex.im.db.core.DbManager;
import com.cyvabex.im.db.dao.ContactBuddyDao;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.ui.search.SearchBuddy;
import com.cyvabex.im.proto.MixchatRelation;
import com.cyvabex.im.proto.MixchatRelation.ContactInfo;
import com.cyvabex.im.proto.MixchatRelation.GetBlockingListResponse;
import com.cyvabex.im.proto.MixchatRelation.GetContactListResponse;
import com.cyvabex.im.proto.MixchatRelation.PhoneContactAction;
import com.cyvabex.im.proto.MixchatRelation.UidPhone;
import com.cyvabex.im.proto.MixchatRelation.UpdatePhoneContactsResponse;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactManager {
    public static List<ContactBuddy> loadSystemContacts() {
        // Returns null rather than an empty list when the permission check fails. diffContacts
        // treats null and empty the same way and stops there.
        if (!PermissionHelper.hasPermission(AppEnv.getAppContext(), 7)) {
            FriendiumLog.warn("ContactManager,  loadAllFromSys no Permisson!");
            return null;
        }
        return CountryCodes.loadAllBuddies();
    }

    public static List<ContactBuddy> loadAllContacts() {
        // Logged out yields an empty list, not null, so refreshContactUids and diffContacts can
        // iterate the result without a null check.
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return new ArrayList<>();
        }
        return DbManager.getInstance().getDaoSession().getContactBuddyDao().loadAll();
    }

    public static int countContacts() {
        // Because of limit(1) the query returns at most one row, so the result is 0 or 1: it tells
        // whether any contact is stored, not how many.
        List<ContactBuddy> list = DbManager.getInstance().getDaoSession()
                .getContactBuddyDao().queryBuilder().limit(1).list();
        if (list == null || list.isEmpty()) {
            return 0;
        }
        return list.size();
    }

    public static List<SearchBuddy> searchContacts(String keyword) {
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return new ArrayList<>();
        }
        // Matches the keyword as a substring of any of the four columns, combined with OR, so one
        // matching column is enough to return the row.
        List<ContactBuddy> list = DbManager.getInstance().getDaoSession()
                .getContactBuddyDao()
                .queryBuilder()
                .whereOr(ContactBuddyDao.Properties.firstName.like("%" + keyword + "%"), ContactBuddyDao.Properties.lastName.like("%" + keyword + "%"), ContactBuddyDao.Properties.originPhone.like("%" + keyword + "%"), ContactBuddyDao.Properties.phone.like("%" + keyword + "%"))
                .list();
        List<SearchBuddy> result = new ArrayList<>();
        if (list != null && !list.isEmpty()) {
            for (ContactBuddy buddy : list) {
                SearchBuddy searchBuddy = new SearchBuddy();
                searchBuddy.contactBuddy = buddy;
                searchBuddy.keyword = keyword;
                searchBuddy.matchUserType = 11;
                searchBuddy.matchType = 1;
                searchBuddy.displayName = AppUtils.getDisplayName(buddy);
                // The first passing check picks the highlight source: display name when region or
                // avatar contains the keyword, else first name, else last name. A row that matched
                // the query only through phone or originPhone, and fails all three checks, keeps
                // SearchBuddy's default highlightText.
                if ((!TextUtils.isEmpty(buddy.getRegion()) && buddy.getRegion().contains(keyword)) ||
                        (!TextUtils.isEmpty(buddy.getAvatar()) && buddy.getAvatar().contains(keyword))) {
                    searchBuddy.highlightText = StringUtils.highlightKeyword(AppUtils.getDisplayName(buddy), keyword);
                } else if (!TextUtils.isEmpty(buddy.getFirstName()) && buddy.getFirstName().contains(keyword)) {
                    searchBuddy.highlightText = StringUtils.highlightKeyword(buddy.getFirstName(), keyword);
                } else if (!TextUtils.isEmpty(buddy.getLastName()) && buddy.getLastName().contains(keyword)) {
                    searchBuddy.highlightText = StringUtils.highlightKeyword(buddy.getLastName(), keyword);
                }
                result.add(searchBuddy);
            }
        }
        return result;
    }


    public static void saveContacts(List<ContactBuddy> buddies) {
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return;
        }
        // Writes the whole list in one transaction, and rows with an existing key are replaced.
        // Logged out, nothing is written and no error is raised.
        DbManager.getInstance().getDaoSession().getContactBuddyDao().insertOrReplaceInTx(buddies);
    }

    public static void saveContact(ContactBuddy buddy) {
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return;
        }
        DbManager.getInstance().getDaoSession().getContactBuddyDao().insertOrReplaceInTx(buddy);
    }

    public static List<ContactBuddy> getContactsByUid(long uid) {
        // Logged out returns null here, unlike loadAllContacts, which returns an empty list, so
        // callers must check for null.
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return null;
        }
        return DbManager.getInstance().getDaoSession().getContactBuddyDao().queryBuilder()
                .where(ContactBuddyDao.Properties.uuid.eq(uid))
                .list();
    }

    public static ContactBuddy findContactByRawId(String rawId) {
        if (TextUtils.isEmpty(rawId)) {
            return null;
        }
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return null;
        }
        // unique() returns null when no row has this rawId. The query assumes at most one row per
        // rawId.
        return DbManager.getInstance().getDaoSession().getContactBuddyDao().queryBuilder()
                .where(ContactBuddyDao.Properties.rawId.eq(rawId))
                .unique();
    }

    public static ContactBuddy findContactByPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return null;
        }
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return null;
        }
        // Tries an exact match on originPhone first. Only when that finds nothing does it
        // normalize the input and try the phone column. When several rows match, the first
        // returned wins.
        List<ContactBuddy> list = DbManager.getInstance().getDaoSession().getContactBuddyDao()
                .queryBuilder()
                .where(ContactBuddyDao.Properties.originPhone.eq(phone))
                .list();
        if (list != null && !list.isEmpty()) {
            return list.get(0);
        }
        String norNumber = CountryCodes.normalizeNumber(phone);
        // An input that normalizes to an empty string skips the second query, and the method
        // returns null.
        if (!TextUtils.isEmpty(norNumber)) {
            list = DbManager.getInstance().getDaoSession().getContactBuddyDao().queryBuilder()
                    .where(ContactBuddyDao.Properties.phone.eq(norNumber))
                    .list();
            if (list != null && !list.isEmpty()) {
                return list.get(0);
            }
        }
        return null;
    }

    public static void refreshContactUids() {
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return;
        }
        // Each stored contact's getFirstName value is used as the phone key for the user lookup. A
        // match takes that user's uuid. Failing that, a contact known to the account gets the
        // account's own uuid. Contacts matching neither keep their current uuid, so nothing is
        // cleared. Only changed rows are written, in one batch.
        List<ContactBuddy> contactBuddies = loadAllContacts();
        List<ContactBuddy> updateBuddies = new ArrayList<>();
        UserBuddy userBuddy = null;
        for (ContactBuddy contactBuddy : contactBuddies) {
            userBuddy = ContactManager2.getUserBuddyByPhone(contactBuddy.getFirstName());
            if (userBuddy != null) {
                contactBuddy.setUuid(userBuddy.getUuid());
                updateBuddies.add(contactBuddy);
            } else if (AccountManager3.getInstance().hasContact(contactBuddy.getFirstName())) {
                contactBuddy.setUuid(AccountManager3.getInstance().getUuid());
                updateBuddies.add(contactBuddy);
            }
        }
        if (!updateBuddies.isEmpty()) {
            saveContacts(updateBuddies);
        }
    }

    /**
     * Compares device contacts with stored ones by getUserName. Returns null when the device gives
     * none, for example when permission is missing. With an empty store it returns key 0 as null
     * and key 1 as all device contacts. Otherwise, key 0 and key 1 both hold lists. Stored
     * contacts absent from the device are never reported here.
     */
    public static Map<Integer, List<ContactBuddy>> diffContacts() {
        List<ContactBuddy> syncContacts = new ArrayList<>();
        List<ContactBuddy> updateContacts = new ArrayList<>();
        Map<Integer, List<ContactBuddy>> updates = new HashMap<>();
        List<ContactBuddy> contactBuddies = loadSystemContacts();
        if (contactBuddies == null || contactBuddies.isEmpty()) {
            return null;
        }
        List<ContactBuddy> oldBuddies = loadAllContacts();
        if (oldBuddies == null || oldBuddies.isEmpty()) {
            updates.put(0, null);
            updates.put(1, contactBuddies);
            return updates;
        }
        Map<String, ContactBuddy> oldBuddiesMap = new HashMap<>();
        for (ContactBuddy oldBuddy : oldBuddies) {
            // If two stored rows share a userName, the later one overwrites the earlier, and only
            // that one is compared.
            oldBuddiesMap.put(oldBuddy.getUserName(), oldBuddy);
        }
        for (ContactBuddy newBuddy : contactBuddies) {
            ContactBuddy oldBuddy = oldBuddiesMap.get(newBuddy.getUserName());
            if (oldBuddy != null) {
                // A known contact is resent when its alias changed or its stored mute is false.
                // uploadContacts sets mute false on contacts whose page failed. For example, a
                // contact with the same alias and mute true is skipped. The same contact with mute
                // false is resent even though nothing changed.
                if (!TextUtils.equals(newBuddy.getAlias(), oldBuddy.getAlias()) || !oldBuddy.isMute()) {
                    FriendiumLog.debug("SyncTest  update  phone = " + oldBuddy.getLastName() + "   sync = " + oldBuddy.getExt());
                    // Stored rows marked "friend_sync" go to key 1; other known rows go to key 0.
                    // uploadContacts clears that mark once the row uploads.
                    if (TextUtils.equals(oldBuddy.getExt(), "friend_sync")) {
                        updateContacts.add(newBuddy);
                    } else {
                        syncContacts.add(newBuddy);
                    }
                }
            } else if (!oldBuddiesMap.containsKey(newBuddy.getUserName())) {
                // A device contact with no stored row goes to key 1. The per-user "raw contact
                // write" preference for the user found by its getFirstName value is reset to
                // false.
                updateContacts.add(newBuddy);
                FriendiumLog.debug("SyncTest  recover  phone = " + newBuddy.getLastName());
                UserBuddy userBuddy = ContactManager2.getUserBuddyByPhone(newBuddy.getFirstName());
                if (userBuddy != null) {
                    PreferenceUtils.setUserBoolean("key_user_raw_contact_write_" + userBuddy.getUuid(), false);
                }
            }
        }
        updates.put(0, syncContacts);
        updates.put(1, updateContacts);
        return updates;
    }

    /**
     * Returns true when logged out or when there is nothing to send. Otherwise it returns true
     * only when no page failed. The boolean passed in selects the source: diffContacts for true,
     * loadUpdatedContacts with the given ids for false.
     */
    public static boolean uploadContacts(List<String> uids, boolean diff) {
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return true;
        }
        boolean result = false;
        final int SYNC_AGENT_LIMIT = 100;
        Map<Integer, List<ContactBuddy>> map;
        if (diff) {
            map = diffContacts();
        } else {
            map = loadUpdatedContacts(uids);
        }
        // A null map comes from diffContacts when the device has no contacts. An empty map comes
        // from loadUpdatedContacts with no ids or when logged out. Both count as nothing to do.
        if (map == null || map.isEmpty()) {
            return true;
        }
        List<ContactBuddy> buddies0 = map.get(0);
        List<ContactBuddy> buddies1 = map.get(1);
        // Holds both groups so the write-back after all pages can cover every contact, whichever
        // group it came from.
        List<ContactBuddy> allBuddies = new ArrayList<>();
        if (buddies0 != null && !buddies0.isEmpty()) {
            allBuddies.addAll(buddies0);
        }
        if (buddies1 != null && !buddies1.isEmpty()) {
            allBuddies.addAll(buddies1);
        }
        List<MixchatRelation.UidPhone> allUidPhones = new ArrayList<>();
        List<ContactBuddy> failedContacts = new ArrayList<>();
        // 一，上传更新部分
        if (buddies0 != null && !buddies0.isEmpty()) {
            FriendiumLog.debug("ContactManager,  uploadContact" + " , 上传更新部分 size = " + buddies0.size());
            // This is a ceiling division. For example, 250 contacts give (250+99)/100 = 3 pages,
            // covering indexes 0-99, 100-199 and 200-249. Math.min keeps the last page within the
            // list size.
            int page = (buddies0.size() + SYNC_AGENT_LIMIT - 1) / SYNC_AGENT_LIMIT;
            for (int i = 0; i < page; i++) {
                ArrayList<PhoneContactAction> actionList = new ArrayList<>();
                List<ContactBuddy> subList = buddies0.subList(i * SYNC_AGENT_LIMIT, Math.min(buddies0.size(), (i + 1) * SYNC_AGENT_LIMIT));
                for (ContactBuddy contactBuddy : subList) {
                    MixchatRelation.PhoneContactAction.Builder action = PhoneContactAction.newBuilder();
                    // The server receives getFirstName as the phone, getAvatar as the first name
                    // and getRegion as the last name. The same mapping is repeated for key 1.
                    action.setPhone(contactBuddy.getFirstName());
                    action.setRegionCode("");
                    action.setFirstname(contactBuddy.getAvatar());
                    action.setLastname(contactBuddy.getRegion());
                    actionList.add(action.build());
                }
                try {
                    // Key-0 contacts are sent with the final argument false; key-1 contacts use
                    // true below. Everything else about the two loops is the same.
                    final UpdatePhoneContactsResponse rsp = ContactRelationApi.updatePhoneContacts(AccountManager3.getInstance().getUuid(), actionList, false);
                    if (rsp != null && rsp.getCode() == 0) {
                        List<UidPhone> uidPhones = rsp.getUserList();
                        FriendiumLog.error("ContactManager,  uploadContact" + " , 上传更新部分" + "  第" + page + "页" + "  success  UidPhones = " + (uidPhones == null ? "null" : uidPhones.size()));
                        if (uidPhones != null && !uidPhones.isEmpty()) {
                            allUidPhones.addAll(uidPhones);
                        }
                    } else {
                        FriendiumLog.error("mm uploadContact " + "上传更新部分 " + "失败：" + (rsp == null ? "rsp = null" : rsp.getCode()) + "   page:" + page);
                        // 返回 3001 时不计入失败
                        if (rsp == null || rsp.getCode() != 3001) {
                            failedContacts.addAll(subList);
                        }
                    }
                } catch (Exception e1) {
                    FriendiumLog.error("uploadContact " + "上传更新部分" + " Exception:"
                            + e1.getMessage() + "   page:" + page);
                    // An exception fails only the current page; the loop continues with the
                    // remaining pages.
                    failedContacts.addAll(subList);
                }
            }
        }
        if (buddies1 != null && !buddies1.isEmpty()) {
            FriendiumLog.debug("ContactManager,  uploadContact" + " , 上传新增部分 size = " + buddies1.size());
            int page1 = (buddies1.size() + SYNC_AGENT_LIMIT - 1) / SYNC_AGENT_LIMIT;
            for (int i = 0; i < page1; i++) {
                ArrayList<PhoneContactAction> actionList = new ArrayList<>();
                List<ContactBuddy> subList = buddies1.subList(i * SYNC_AGENT_LIMIT, Math.min(buddies1.size(), (i + 1) * SYNC_AGENT_LIMIT));
                for (ContactBuddy contactBuddy : subList) {
                    MixchatRelation.PhoneContactAction.Builder action = PhoneContactAction.newBuilder();
                    action.setPhone(contactBuddy.getFirstName());
                    action.setRegionCode("");
                    action.setFirstname(contactBuddy.getAvatar());
                    action.setLastname(contactBuddy.getRegion());
                    actionList.add(action.build());
                }
                try {
                    final UpdatePhoneContactsResponse rsp = ContactRelationApi.updatePhoneContacts(AccountManager3.getInstance().getUuid(), actionList, true);
                    if (rsp != null && rsp.getCode() == 0) {
                        List<UidPhone> uidPhones = rsp.getUserList();
                        FriendiumLog.error("ContactManager,  uploadContact" + " , 上传新增部分" + " 第" + page1 + "页" + "  success, UidPhones = " + (uidPhones == null ? "null" : uidPhones.size()));
                        if (uidPhones != null && !uidPhones.isEmpty()) {
                            allUidPhones.addAll(uidPhones);
                        }
                    } else {
                        FriendiumLog.error("uploadContact " + "上传新增部分 " + "失败：" + (rsp == null ? "rsp = null" : rsp.getCode()) + "   page:" + page1);
                        if (rsp != null && rsp.getCode() == 3001) {
                            // 返回 3001 时不计入失败
                        } else {
                            failedContacts.addAll(subList);
                        }
                    }
                } catch (Exception e1) {
                    FriendiumLog.error("uploadContact " + "上传新增部分" + " Exception:"
                            + e1.getMessage() + "   page:" + page1);
                    failedContacts.addAll(subList);
                }
            }
        }
        // Server results are keyed by phone. If a phone appears twice, the later entry wins.
        Map<String, UidPhone> uidPhoneMap = new HashMap<>();
        for (UidPhone item : allUidPhones) {
            uidPhoneMap.put(item.getPhone(), item);
        }
        Map<String, ContactBuddy> failedContactMap = new HashMap<>();
        for (ContactBuddy item : failedContacts) {
            failedContactMap.put(item.getUserName(), item);
        }
        for (ContactBuddy contact : allBuddies) {
            // A contact takes the uid whose phone equals its getFirstName value. Contacts with no
            // returned entry keep their existing uuid.
            UidPhone uidPhone = uidPhoneMap.get(contact.getFirstName());
            if (uidPhone != null) {
                contact.setUuid(uidPhone.getUid());
            }
            // Failed contacts get mute false, so the next diffContacts resends them. Successful
            // ones get mute true and lose the "friend_sync" mark, so a later change sends them in
            // key 0 instead of key 1.
            if (failedContactMap.containsKey(contact.getUserName())) {
                contact.setMute(false);
            } else {
                contact.setMute(true);
                if (TextUtils.equals(contact.getExt(), "friend_sync")) {
                    contact.setExt("");
                }
            }
        }
        // Every contact is written back, including those in failed pages, so their mute false is
        // stored for the next diff.
        saveContacts(allBuddies);
        FriendiumLog.debug("ContactManager,  uploadContact" + " , insertDb = " + allBuddies.size());
        if (failedContacts.isEmpty()) {
            FriendiumLog.debug("ContactManager,  uploadContact" + " , 上传通讯录成功,  uid个数 size = " + allUidPhones.size() + "   uid = " + Arrays.toString(allUidPhones.toArray()));
            result = true;
        } else {
            FriendiumLog.debug("ContactManager,  uploadContact" + " , 上传通讯录失败, " + " 失败个数 size = " + failedContacts.size());
        }
        return result;
    }

    /**
     * 成功时保存好友并返回其uid，失败时返回null
     */
    private static List<Long> fetchFriendsFromNet() {
        // A successful response with no contacts returns an empty list, not null. syncContacts
        // relies on this to tell success from failure. Deleted entries are removed locally and
        // left out of the returned uids. The rest are saved in one batch.
        try {
            GetContactListResponse res = ContactRelationApi.getContactList(AccountManager3.getInstance().getUuid());
            if (res != null && res.getCode() == 0) {
                FriendiumLog.debug("ContactManager,  getFriendFromNet " + " RESPONSE_SUCCESS");
                List<ContactInfo> contactInfoList = res.getContactsList();
                List<Long> uids = new ArrayList<>();

                if (contactInfoList != null && contactInfoList.size() > 0) {
                    List<ContactDetail> friendBuddies = new ArrayList<>();
                    for (ContactInfo contactInfo : contactInfoList) {
                        if (contactInfo.getDel()) {
                            ContactManager2.deleteFriendBuddy(contactInfo.getUid());
                        } else {
                            ContactDetail contactDetail = new ContactDetail();
                            contactDetail.setUuid(contactInfo.getUid());
                            contactDetail.setName(contactInfo.getFirstname());
                            // The server's first name, last name and phone are stored as the
                            // detail's name, avatar and bio.
                            contactDetail.setAvatar(contactInfo.getLastname());
                            contactDetail.setBio(contactInfo.getPhone());
                            // Called after the three setters above, so any of those fields the
                            // formatter reads are already filled.
                            contactDetail.setRegion(UserInfoHelper.formatContactDetail(contactDetail));
                            friendBuddies.add(contactDetail);
                            uids.add(contactInfo.getUid());
                        }
                    }
                    ContactManager2.saveFriendBuddies(friendBuddies);
                } else {
                    FriendiumLog.warn("ContactManager,  getFriendFromNet no data");
                }
                return uids;
            }
            FriendiumLog.error("ContactManager,  getFriendFromNet" + " fail:" + (res == null ? "rsp = null" : res.toString()));
        } catch (Exception e) {
            FriendiumLog.error("ContactManager,  getFriendFromNet" + " Exception:" + e.getMessage());
        }
        return null;
    }

    /**
     * Follows the same null-versus-empty contract as fetchFriendsFromNet. Deleted entries are only
     * skipped here, never removed locally. Each saved ContactPair carries the blocked uid in its
     * second slot only.
     */
    private static List<Long> fetchBlockListFromNet() {
        try {
            GetBlockingListResponse res = ContactRelationApi.getBlockingList(AccountManager3.getInstance().getUuid());
            if (res != null && res.getCode() == 0) {
                FriendiumLog.error("ContactManager,  getBlockFromNet " + " RESPONSE_SUCCESS");
                List<ContactInfo> contactInfoList = res.getContactsList();
                List<Long> uids = new ArrayList<>();
                if (contactInfoList != null && contactInfoList.size() > 0) {
                    List<ContactPair> blocks = new ArrayList<>();
                    for (ContactInfo contactInfo : contactInfoList) {
                        FriendiumLog.debug("ContactManager,  getBlockFromNet" + " uid:" + contactInfo.getUid() + "    getDel = " + contactInfo.getDel());
                        if (!contactInfo.getDel()) {
                            ContactPair pair = new ContactPair();
                            pair.setSecond(contactInfo.getUid());
                            blocks.add(pair);
                            uids.add(contactInfo.getUid());
                        }
                    }
                    ContactManager2.saveBlockBuddies(blocks);
                } else {
                    FriendiumLog.warn("ContactManager,  getBlockFromNet no data");
                }
                return uids;
            }
            FriendiumLog.error("ContactManager,  getBlockFromNet fail:" + (res == null ? "rsp = null" : res.toString()));
        } catch (Exception e) {
            FriendiumLog.error("ContactManager,  getBlockFromNet Exception:" + e.getMessage());
        }
        return null;
    }

    /**
     * Logged out returns true at once. Upload problems do not stop the rest of the run: its result
     * is ignored, and a ConcurrentModificationException from it is logged. Any other exception
     * escapes to the caller.
     */
    public static boolean syncContacts(List<String> uids, boolean diff) {
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return true;
        }

        try {
            uploadContacts(uids, diff);
        } catch (ConcurrentModificationException e) {
            FriendiumLog.error("ContactManager,  uploadContact" + "   ConcurrentModificationException:" + e.getMessage());
        }
        List<Long> haveUids = new ArrayList<>();
        List<Long> friendUids = fetchFriendsFromNet();
        // Friend and, when the boolean is true, block uids are merged. Then one updateUserFromNet
        // call covers them all. That call is skipped when both fetches return null or empty.
        if (friendUids != null && !friendUids.isEmpty()) {
            haveUids.addAll(friendUids);
        }
        if (diff) {
            // The block list is fetched only on a full diff run, not when specific raw ids are
            // synced.
            List<Long> blockUids = fetchBlockListFromNet();
            if (blockUids != null && !blockUids.isEmpty()) {
                haveUids.addAll(blockUids);
            }
        }
        if (!haveUids.isEmpty()) {
            ContactManager2.updateUserFromNet(haveUids);
        }
        // 更新一次联系人自己的信息
        refreshContactUids();
        // The caches reload only after all database writes above have finished, and the
        // device-side sync request comes last.
        UserCacheManager.loadAll();
        ContactCacheManager.refresh();
        RawContactManager.getInstance().requestSync();
        // The result reflects only the friend fetch: true when it returned a list, even an empty
        // one. Upload failures do not affect it.
        return friendUids == null ? false : true;
    }

    public static Map<Integer, List<ContactBuddy>> loadUpdatedContacts(final List<String> rawIds) {
        // Returns an empty map, never null, for null or empty ids or when logged out.
        // uploadContacts then treats it as nothing to send.
        Map<Integer, List<ContactBuddy>> updates = new HashMap<>();
        if (rawIds == null || rawIds.isEmpty()) {
            FriendiumLog.error("ContactManager,  loadUpdateContact rawIds = null");
            return updates;
        }
        FriendiumLog.debug("ContactManager,  loadUpdateContact rawIds = " + Arrays.toString(rawIds.toArray()));
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return updates;
        }
        List<ContactBuddy> updateBuddies = new ArrayList<>();
        for (String rawId : rawIds) {
            // Raw ids that yield no device contacts are skipped. The others may each add several
            // contacts.
            List<ContactBuddy> newBuddies = CountryCodes.loadBuddiesByRawId(rawId);
            if (newBuddies == null || newBuddies.isEmpty()) {
                continue;
            }
            updateBuddies.addAll(newBuddies);
        }
        List<ContactBuddy> buddies0 = new ArrayList<>();
        List<ContactBuddy> buddies1 = new ArrayList<>();
        for (ContactBuddy buddy : updateBuddies) {
            // Each contact's getUserName value is looked up in the rawId column. A stored match
            // puts it in key 0 and no match puts it in key 1, matching the order uploadContacts
            // sends them in.
            ContactBuddy contact = findContactByRawId(buddy.getUserName());
            if (contact != null) {
                buddies0.add(buddy);
            } else {
                buddies1.add(buddy);
            }
        }
        updates.put(0, buddies0);
        updates.put(1, buddies1);
        return updates;
    }

    public static void deleteContactsByRawId(final String rawId) {
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return;
        }
        // The LIKE on the rawId column only narrows the candidates. The startsWith check below
        // decides what is deleted.
        List<ContactBuddy> deleteList = DbManager.getInstance().getDaoSession().getContactBuddyDao()
                .queryBuilder()
                .where(ContactBuddyDao.Properties.rawId.like("%" + rawId + "%"))
                .list();
        int num = 0;
        FriendiumLog.debug("ContactObserver , " + "rawId = " + rawId);
        if (deleteList != null && !deleteList.isEmpty()) {
            for (ContactBuddy contactBuddy : deleteList) {
                // Only rows whose userName begins with the rawId and an underscore are deleted.
                // For example, with rawId "12", a row with userName "12_3" is deleted, while
                // "112_3" is kept even if the LIKE matched it. Each row is deleted in its own
                // call, not in one transaction.
                if (contactBuddy.getUserName().startsWith(rawId + "_")) {
                    DbManager.getInstance().getDaoSession().getContactBuddyDao().delete(contactBuddy);
                    num++;
                }
            }
        }
        FriendiumLog.debug("ContactObserver , " + "delete num = " + num);
    }

}
