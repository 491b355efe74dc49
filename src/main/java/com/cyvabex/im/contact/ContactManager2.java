/*
 * Static helpers that read and write the logged-in account's relationship tables (users, friends,
 * block list) through the shared DbManager DAO session and keep UserCacheManager and
 * ContactCacheManager in step with those writes. Nearly every method first checks that an account
 * is logged in. When none is, getters return null or an empty list and writers do nothing. Logic
 * operations such as removeFriend, addBlockBuddy and updateFriendRemark write or delete a table
 * row and then update the in-memory caches, so the database and the caches agree. Search reads
 * both tables and wraps each hit in a SearchBuddy built from the cached user.
 */
package com.cyvabex.im.contact;

import android.text.TextUtils;

import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.cache.contact.ContactCacheManager;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.contact.model.ContactBuddy;
import com.cyvabex.im.contact.model.ContactDetail;
import com.cyvabex.im.contact.model.ContactPair;
import com.cyvabex.im.contact.model.UserBuddy;
import com.cyvabex.im.db.core.DbManager;
import com.cyvabex.im.db.dao.BlockBuddyDao;
import com.cyvabex.im.db.dao.FriendBuddyDao;
import com.cyvabex.im.db.dao.UserBuddyDao;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.ui.search.SearchBuddy;
import com.cyvabex.im.proto.MixchatUser;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * 关系链管理类
 */

public class ContactManager2 {

    //--------------- 获取 ------------------------
    // 获取用户
    public static UserBuddy getUserBuddy(long uuid) {
        // Every method guarded this way returns before touching DbManager, so no DAO session is
        // read while no account is logged in.
        if (!AccountManager3.getInstance().isLoggedIn()){
            return null;
        }
        // greenDAO's unique() returns null when no row matches and throws if more than one row has
        // this uuid.
        return (UserBuddy) DbManager.getInstance().getDaoSession().getUserBuddyDao().queryBuilder()
                .where(UserBuddyDao.Properties.uuid.eq(uuid)).unique();
    }

    /**
     * 通过电话号码查找用户
     */
    public static UserBuddy getUserBuddyByPhone(String phone) {
        if (!AccountManager3.getInstance().isLoggedIn()){
            return null;
        }
        // One phone string can split into several region/number candidates, and each is tried in
        // order until one finds a stored user.
        List<CountryCodes.RegionNumber> list = CountryCodes.splitRegionNumbers(phone);
        if (list == null || list.isEmpty()) {
            return null;
        }
        for (CountryCodes.RegionNumber regionNumber : list) {
            List<UserBuddy> tempList = null;
            try {
                //有些在通讯录时没有归属地
                boolean isUsePhoneRegion = !TextUtils.isEmpty(regionNumber.region);
                // The number must match exactly. The region is added as a second condition only
                // when the candidate has one, so a candidate with no region matches that number in
                // any region.
                QueryBuilder<UserBuddy> queryBuilder = DbManager.getInstance().getDaoSession().getUserBuddyDao().queryBuilder()
                        .where(UserBuddyDao.Properties.phoneNumber.eq(regionNumber.number));
                if (isUsePhoneRegion) {
                    queryBuilder = queryBuilder.where(UserBuddyDao.Properties.region.eq(regionNumber.region));
                }
                tempList = queryBuilder.list();
            } catch (Exception e) {
                FriendiumLog.error("UserManager,  getUserBuddyByPhone  Exception = " + e.getMessage());
            }
            if (tempList != null && !tempList.isEmpty()) {
                // If several users share the number, the first row the query returns wins.
                return tempList.get(0);
            }
        }
        return null;
    }

    // 获取好友
    public static ContactDetail getFriendBuddy(long uuid) {
        if (!AccountManager3.getInstance().isLoggedIn()){
            return null;
        }
        return (ContactDetail) DbManager.getInstance().getDaoSession().getFriendBuddyDao().queryBuilder().where(FriendBuddyDao.Properties.uuid.eq(uuid)).unique();
    }

    // 删除好友
    public static void deleteFriendBuddy(long uuid) {
        if (!AccountManager3.getInstance().isLoggedIn()){
            return;
        }
        // Goes through getFriendBuddy so the lookup and the delete use the same uuid match. A uuid
        // with no friend row is a no-op.
        ContactDetail contactDetail = getFriendBuddy(uuid);
        if (contactDetail != null){
            DbManager.getInstance().getDaoSession().getFriendBuddyDao().delete(contactDetail);
        }
    }

    // 查找屏蔽
    public static ContactPair getBlockBuddy(long uuid) {
        if (!AccountManager3.getInstance().isLoggedIn()){
            return null;
        }
        return (ContactPair) DbManager.getInstance().getDaoSession().getBlockBuddyDao().queryBuilder().where(BlockBuddyDao.Properties.uuid.eq(uuid)).unique();
    }

    // 获取所有的用户
    public static List<UserBuddy> getAllUserBuddies() {
        if (!AccountManager3.getInstance().isLoggedIn()){
            // The list getters return a new empty list, never null, so callers can iterate without
            // a null check.
            return new ArrayList<UserBuddy>();
        }
        try {
            // Any DAO failure falls through to the empty list below, so a read error looks the
            // same as an empty table.
            return DbManager.getInstance().getDaoSession().getUserBuddyDao().loadAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return new ArrayList<UserBuddy>();
    }

    // 获取所有的黑名单列表
    public static List<ContactPair> getAllBlockBuddies() {
        if (!AccountManager3.getInstance().isLoggedIn()){
            return new ArrayList<ContactPair>();
        }
        return DbManager.getInstance().getDaoSession().getBlockBuddyDao().loadAll();
    }

    // 获取所有的好友列表
    public static List<ContactDetail> getAllFriendBuddies() {
        if (!AccountManager3.getInstance().isLoggedIn()){
            return new ArrayList<ContactDetail>();
        }
        return DbManager.getInstance().getDaoSession().getFriendBuddyDao().loadAll();
    }


    //------------------ 保存 -------------------
    public static void saveFriendBuddy(ContactDetail contactDetail) {
        // The null check comes before the login check, so a null argument is ignored in every
        // case.
        if (contactDetail == null) {
            return;
        }
        if (!AccountManager3.getInstance().isLoggedIn()){
            return;
        }
        // insertOrReplace overwrites an existing row with the same key, so this both adds new
        // friends and updates existing ones.
        DbManager.getInstance().getDaoSession().getFriendBuddyDao().insertOrReplace(contactDetail);
    }

    public static void saveUserBuddy(UserBuddy userBuddy) {
        if (userBuddy == null) {
            return;
        }
        if (!AccountManager3.getInstance().isLoggedIn()){
            return;
        }
        DbManager.getInstance().getDaoSession().getUserBuddyDao().insertOrReplace(userBuddy);
    }

    public static void saveBlockBuddy(ContactPair contactPair) {
        if (contactPair == null) {
            return;
        }
        if (!AccountManager3.getInstance().isLoggedIn()){
            return;
        }
        DbManager.getInstance().getDaoSession().getBlockBuddyDao().insertOrReplace(contactPair);
    }

    /**
     * An empty list returns early, so no empty transaction is opened.
     */
    public static void saveFriendBuddies(List<ContactDetail> ContactDetailList) {
        if ((ContactDetailList == null) || ContactDetailList.isEmpty()) {
            return;
        }
        if (!AccountManager3.getInstance().isLoggedIn()){
            return;
        }
        // The InTx variant writes the whole list in one transaction.
        DbManager.getInstance().getDaoSession().getFriendBuddyDao().insertOrReplaceInTx(ContactDetailList);
    }

    public static void saveUserBuddies(List<UserBuddy> userBuddyList) {
        if ((userBuddyList == null) || userBuddyList.isEmpty()) {
            return;
        }
        if (!AccountManager3.getInstance().isLoggedIn()){
            return;
        }
        DbManager.getInstance().getDaoSession().getUserBuddyDao().insertOrReplaceInTx(userBuddyList);
    }

    public static void saveBlockBuddies(List<ContactPair> contactPairList) {
        if ((contactPairList == null) || contactPairList.isEmpty()) {
            return;
        }
        
        if (!AccountManager3.getInstance().isLoggedIn()){
            return;
        }
        DbManager.getInstance().getDaoSession().getBlockBuddyDao().insertOrReplaceInTx(contactPairList);
    }

    //--------------------- 从网络更新用户 ---------------
    public static void updateUserFromNet(List<Long> uuidList) {
        // A null uuidList is logged as the text "null" rather than failing on toArray().
        FriendiumLog.debug("UserManager,  updateUserFromNet  list = " + (uuidList == null ? "null" : Arrays.toString(uuidList.toArray())));
        try {
            // The request carries the logged-in user's uuid along with the uuids to fetch.
            MixchatUser.MutiGetUserInfoRsp rsp = UserInfoHelper.getMutiUserInfo(AccountManager3.getInstance().getUuid(), uuidList);
            // A retCode other than 0 counts as failure and nothing is saved.
            if (rsp == null || rsp.getRetCode() != 0) {
                FriendiumLog.error("UserManager,  updateUserFromNet fail, rsp = " + (rsp == null ? "null" : rsp.toString()));
                return;
            }
            List<MixchatUser.UserInfo> userInfoList = rsp.getUserInfoList();
            if (userInfoList == null || userInfoList.isEmpty()) {
                FriendiumLog.warn("UserManager,  updateUserFromNet no data");
                return;
            }

            // Every returned UserInfo is converted and the batch is saved in one transaction
            // through saveUserBuddies, which also applies the login check.
            List<UserBuddy> list =  new ArrayList<>();
            for (MixchatUser.UserInfo userInfo : userInfoList) {
                UserBuddy userBuddy = UserInfoHelper.toUserBuddy(userInfo);
                list.add(userBuddy);
            }
            saveUserBuddies(list);
        } catch (Exception e) {
            FriendiumLog.error("UserManager,  updateUserFromNet Exception = " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    //--------------------- 逻辑操作 ---------------
    // 添加到黑名单
    public static void addBlockBuddy(long uuid) {
        // Only the second field of the pair is set from the uuid before the row is saved.
        ContactPair contactPair = new ContactPair();
        contactPair.setSecond(uuid);
        saveBlockBuddy(contactPair);
        // The cache is marked blocked even if saveBlockBuddy skipped the write because no account
        // is logged in.
        UserCacheManager.markBlocked(uuid);
    }

    // 从黑名单删除
    public static void removeBlockBuddy(long uuid) {
        if (!AccountManager3.getInstance().isLoggedIn()){
            return;
        }
        ContactPair contactPair = (ContactPair) DbManager.getInstance().getDaoSession().getBlockBuddyDao().queryBuilder()
                .where(BlockBuddyDao.Properties.uuid.eq(uuid)).unique();
        if (contactPair != null) {
            DbManager.getInstance().getDaoSession().getBlockBuddyDao().delete(contactPair);
        }
        // The blocked mark is cleared from the cache whether or not a block row existed.
        UserCacheManager.unmarkBlocked(uuid);
    }

    // 从好友删除
    public static void removeFriend(long uuid) {
        if (!AccountManager3.getInstance().isLoggedIn()){
            return;
        }
        // 从表中删除
        ContactDetail contactDetail = (ContactDetail) DbManager.getInstance().getDaoSession().getFriendBuddyDao().queryBuilder()
                .where(FriendBuddyDao.Properties.uuid.eq(uuid)).unique();
        if (contactDetail != null) {
            DbManager.getInstance().getDaoSession().getFriendBuddyDao().delete(contactDetail);
        }
        // 解除通讯录中的关联
        List<ContactBuddy> contactBuddyList = ContactManager.getContactsByUid(uuid);
        if (contactBuddyList != null && !contactBuddyList.isEmpty()) {
            for (ContactBuddy contact : contactBuddyList) {
                contact.setUuid(0);
            }
            ContactManager.saveContacts(contactBuddyList);
        }
        // 清除缓存
        UserCache cache = UserCacheManager.clearUser(uuid);
        EventBus.getDefault().post(new EventParams.UserCacheEvent(cache));
    }

    // 好友关系打开
    public static void enableUserFlag(long uuid) {
        if (!AccountManager3.getInstance().isLoggedIn()){
            return;
        }
        // Loads the stored user, sets its mute flag to true and writes it back. A uuid with no
        // user row is skipped, but the friend mark below still goes into the cache.
        UserBuddy userBuddy = (UserBuddy) DbManager.getInstance().getDaoSession().getUserBuddyDao().queryBuilder().where(UserBuddyDao.Properties.uuid.eq(uuid)).unique();
        if (userBuddy != null) {
            userBuddy.setMute(true);
            DbManager.getInstance().getDaoSession().getUserBuddyDao().insertOrReplace(userBuddy);
        }
        UserCacheManager.markFriend(uuid);
    }

    // 好友关系删除
    public static void disableUserFlag(long uuid) {
        if (!AccountManager3.getInstance().isLoggedIn()){
            return;
        }
        // Mirror of enableUserFlag: sets the mute flag to false on the stored user if one exists,
        // then clears the friend mark in the cache.
        UserBuddy userBuddy = (UserBuddy) DbManager.getInstance().getDaoSession().getUserBuddyDao().queryBuilder().where(UserBuddyDao.Properties.uuid.eq(uuid)).unique();
        if (userBuddy != null) {
            userBuddy.setMute(false);
            DbManager.getInstance().getDaoSession().getUserBuddyDao().insertOrReplace(userBuddy);
        }
        UserCacheManager.unmarkFriend(uuid);
    }
    
    // 更新好友备注
    public static void updateFriendRemark(long uuid, String firstRemark, String lastRemark) {
        if (!AccountManager3.getInstance().isLoggedIn()){
            return;
        }
        // 好友表
        ContactDetail contactDetail = (ContactDetail) DbManager.getInstance().getDaoSession().getFriendBuddyDao().queryBuilder()
                .where(FriendBuddyDao.Properties.uuid.eq(uuid)).unique();
        // The friend row is changed only if one exists, but both caches below are updated
        // regardless. An in-memory remark can therefore exist for a uuid that has no friend row.
        if (contactDetail != null) {
            contactDetail.setName(firstRemark);
            contactDetail.setAvatar(lastRemark);
            DbManager.getInstance().getDaoSession().getFriendBuddyDao().insertOrReplace(contactDetail);
        }
        // 用户缓存
        UserCacheManager.updateRemarks(uuid, firstRemark, lastRemark);
        // 通讯录缓存
        ContactCacheManager.updateRemark(uuid, firstRemark, lastRemark);
    }

    //-------------- 缓存操作 -------------
    // 更新到缓存
    public static UserCache cacheUserBuddy(UserBuddy userBuddy) {
        if (userBuddy == null) {
            return null;
        }
        // Merges into any existing cache entry so state held only in the cache survives an update
        // built from fresh server data.
        UserCache cache = UserCacheManager.getOrLoad(userBuddy.getUuid());
        if (cache == null) {
            cache = new UserCache(userBuddy);
        } else {
            cache = cache.updateFromBuddy(userBuddy);
            //保证每次更新缓存后数据库里面时通一个数据
            userBuddy.setMute(cache.isMute());
        }
        // The buddy is saved after its mute flag has been synced from the cache, so the row
        // written matches the cache entry put next. putCache runs even if the save is skipped
        // while logged out.
        saveUserBuddy(userBuddy);
        UserCacheManager.putCache(cache);
        return cache;
    }
    
    //---------------  搜索 -----------------
    // 搜索,返回匹配的用户 id
    public static List<Long> searchUserIds(String text) {
        if (!AccountManager3.getInstance().isLoggedIn()){
            return new ArrayList<>();
        }
        // Collects uuids from the friend table (remarks, original phone, search key) and then from
        // the user table (search key, phone). A uuid that matches in both tables is added twice.
        List<Long> uidList  = new ArrayList<>();
        
        // The search text is wrapped as "%text%" for a substring LIKE match on each column.
        List<ContactDetail> contactDetailList = DbManager.getInstance().getDaoSession().getFriendBuddyDao().queryBuilder()
                .whereOr(FriendBuddyDao.Properties.firstRemark.like("%" + text + "%"),
                        FriendBuddyDao.Properties.lastRemark.like("%" + text + "%"),
                        FriendBuddyDao.Properties.originalPhone.like("%" + text + "%"),
                        FriendBuddyDao.Properties.searchKey.like("%" + text + "%"))
                .list();
        if (contactDetailList != null && !contactDetailList.isEmpty()) {
            for (ContactDetail cachePair : contactDetailList) {
                uidList.add(cachePair.getUuid());
            }
        }

        List<UserBuddy> userBuddies = DbManager.getInstance().getDaoSession().getUserBuddyDao().queryBuilder()
                .whereOr(UserBuddyDao.Properties.searchKey.like("%" + text + "%"),
                        UserBuddyDao.Properties.phoneNumber.like("%" + text + "%"))
                .list();
        if (userBuddies != null && userBuddies.size() > 0) {
            for (UserBuddy contactPair : userBuddies) {
                uidList.add(contactPair.getUuid());
            }
        }

        return uidList;
    }
    
    /**
     * Splits the query on single spaces and runs several match passes for one token at a time.
     * Each match becomes a SearchBuddy whose matchUserType records which pass found it.
     * searchedUidMap keeps a uuid from being added twice across passes. After a token's passes,
     * the method returns if anything matched at all; otherwise it tries the next token.
     */
    public static List<SearchBuddy> searchBuddies(String text) {
        // An empty or null query returns null, while a logged-out call returns an empty list, so
        // callers must handle both.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        if (!AccountManager3.getInstance().isLoggedIn()){
            return new ArrayList<>();
        }
        
        // Two spaces in a row, or a leading space, produce an empty token. Its pattern "%%"
        // matches every non-null value in the queried columns.
        final String[] datas = text.split(" ");
        Map<Long, Integer> searchedUidMap = new HashMap<>();
        List<SearchBuddy> searchBuddies = new ArrayList<>();

        for (String data : datas) {

            // Pass 0 covers the friend table's remarks and original phone number. A hit needs a
            // cache entry from getOrLoad, otherwise it is skipped and its uuid stays unmarked for
            // later passes.
            List<ContactDetail> contactDetailList = DbManager.getInstance().getDaoSession().getFriendBuddyDao().queryBuilder()
                    .whereOr(FriendBuddyDao.Properties.firstRemark.like("%" + data + "%"),
                            FriendBuddyDao.Properties.lastRemark.like("%" + data + "%"),
                            FriendBuddyDao.Properties.originalPhone.like("%" + data + "%"))
                    .list();
            if (contactDetailList != null && !contactDetailList.isEmpty()) {
                for (ContactDetail contactDetail : contactDetailList) {
                    if (!searchedUidMap.containsKey(contactDetail.getUuid())) {
                        UserCache userCache = UserCacheManager.getOrLoad(contactDetail.getUuid());
                        if (userCache != null) {
                            // If the token occurs in the cached original phone, that phone is
                            // highlighted. Otherwise the joined first and last remarks are, so the
                            // highlight follows the field most likely to have matched.
                            boolean isHitOriginalPhone = !TextUtils.isEmpty(userCache.getOriginalPhone()) && userCache.getOriginalPhone().contains(data);
                            searchedUidMap.put(contactDetail.getUuid(), 0);

                            SearchBuddy searchBuddy = new SearchBuddy();
                            searchBuddy.matchUserType = 0;
                            searchBuddy.matchType = 1;
                            // keyword and the highlight use the full query text, not the token
                            // that matched.
                            searchBuddy.keyword = text;
                            searchBuddy.displayName = userCache.getDisplayName();
                            if (isHitOriginalPhone) {
                                searchBuddy.highlightText = StringUtils.highlightKeyword(userCache.getOriginalPhone(), text);
                            } else {
                                searchBuddy.highlightText = StringUtils.highlightKeyword(AppUtils.joinNames(userCache.getFirstRemark(), userCache.getLastRemark()), text);
                            }
                            searchBuddy.avatar = userCache.getAvatar();
                            searchBuddy.userCache = userCache;
                            searchBuddies.add(searchBuddy);
                        }
                    }
                }
            }

            // Pass 1 matches users by first or last name.
            List<UserBuddy> userBuddies = DbManager.getInstance().getDaoSession().getUserBuddyDao().queryBuilder()
                    .whereOr(UserBuddyDao.Properties.firstName.like("%" + data + "%"),
                            UserBuddyDao.Properties.lastName.like("%" + data + "%"))
                    .list();
            if (userBuddies != null && !userBuddies.isEmpty()) {
                for (UserBuddy userBuddy : userBuddies) {
                    if (!searchedUidMap.containsKey(userBuddy.getUuid())) {

                        UserCache userCache = UserCacheManager.getOrLoad(userBuddy.getUuid());
                        if (userCache != null) {
                            // A user who has a remark is left out here, so a name match is not
                            // shown for someone the user already knows under a remark.
                            if (TextUtils.isEmpty(userCache.getFirstRemark()) && TextUtils.isEmpty(userCache.getLastRemark())) {
                                searchedUidMap.put(userBuddy.getUuid(), 1);

                                SearchBuddy searchBuddy = new SearchBuddy();
                                searchBuddy.matchUserType = 1;
                                searchBuddy.matchType = 1;
                                searchBuddy.keyword = text;
                                searchBuddy.displayName = userCache.getDisplayName();
                                searchBuddy.highlightText = StringUtils.highlightKeyword(AppUtils.joinNames(userBuddy.getFirstName(), userBuddy.getLastName()), text);
                                searchBuddy.avatar = userBuddy.getAvatar();
                                searchBuddy.userCache = userCache;
                                searchBuddies.add(searchBuddy);
                            }
                        }
                    }
                }
            }

            // Pass 2 matches the user name, and the user name is what gets highlighted.
            List<UserBuddy> userNameMatches = DbManager.getInstance().getDaoSession().getUserBuddyDao().queryBuilder()
                    .where(UserBuddyDao.Properties.userName.like("%" + data + "%"))
                    .list();
            if (userNameMatches != null && !userNameMatches.isEmpty()) {
                for (UserBuddy userBuddy : userNameMatches) {
                    if (!searchedUidMap.containsKey(userBuddy.getUuid())) {
                        UserCache userCache = UserCacheManager.getOrLoad(userBuddy.getUuid());
                        if (userCache != null) {
                            searchedUidMap.put(userBuddy.getUuid(), 2);

                            SearchBuddy searchBuddy = new SearchBuddy();
                            searchBuddy.matchUserType = 2;
                            searchBuddy.matchType = 1;
                            searchBuddy.keyword = text;
                            searchBuddy.displayName = userCache.getDisplayName();
                            searchBuddy.highlightText = StringUtils.highlightKeyword(userBuddy.getUserName(), text);
                            searchBuddy.avatar = userBuddy.getAvatar();
                            searchBuddy.userCache = userCache;
                            searchBuddies.add(searchBuddy);
                        }
                    }
                }
            }

            // Pass 3 matches the stored phone number and highlights the display name from
            // AppUtils.getDisplayName.
            List<UserBuddy> phoneMatches = DbManager.getInstance().getDaoSession().getUserBuddyDao().queryBuilder()
                    .where(UserBuddyDao.Properties.phoneNumber.like("%" + data + "%"))
                    .list();
            if (phoneMatches != null && !phoneMatches.isEmpty()) {
                for (UserBuddy userBuddy : phoneMatches) {
                    if (!searchedUidMap.containsKey(userBuddy.getUuid())) {
                        UserCache userCache = UserCacheManager.getOrLoad(userBuddy.getUuid());
                        if (userCache != null) {
                            searchedUidMap.put(userBuddy.getUuid(), 3);

                            SearchBuddy searchBuddy = new SearchBuddy();
                            searchBuddy.matchUserType = 3;
                            searchBuddy.matchType = 1;
                            searchBuddy.keyword = text;
                            searchBuddy.userCache = userCache;
                            searchBuddy.displayName = userCache.getDisplayName();
                            searchBuddy.highlightText = StringUtils.highlightKeyword(AppUtils.getDisplayName(userBuddy), text);
                            searchBuddy.avatar = userBuddy.getAvatar();
                            searchBuddies.add(searchBuddy);
                        }
                    }
                }
            }

            // Pass on the search key. The uuid is recorded with value 3 either way, but
            // matchUserType is 3 when the token occurs in the formatted cached phone and 1
            // otherwise.
            List<UserBuddy> searchKeyMatches = DbManager.getInstance().getDaoSession().getUserBuddyDao().queryBuilder()
                    .where(UserBuddyDao.Properties.searchKey.like("%" + data + "%"))
                    .list();
            if (searchKeyMatches != null && !searchKeyMatches.isEmpty()) {
                for (UserBuddy userBuddy : searchKeyMatches) {
                    if (!searchedUidMap.containsKey(userBuddy.getUuid())) {
                        UserCache userCache = UserCacheManager.getOrLoad(userBuddy.getUuid());
                        if (userCache != null) {
                            // formatCachePhone's result decides which text is highlighted: the
                            // display name for a phone hit, the joined first and last names for
                            // anything else.
                            boolean isRemarkPhone = UserInfoHelper.formatCachePhone(userCache).contains(data);
                            searchedUidMap.put(userBuddy.getUuid(), 3);

                            SearchBuddy searchBuddy = new SearchBuddy();
                            searchBuddy.matchUserType = isRemarkPhone ? 3 : 1;
                            searchBuddy.matchType = 1;
                            searchBuddy.keyword = text;
                            searchBuddy.userCache = userCache;
                            searchBuddy.displayName = userCache.getDisplayName();
                            if (isRemarkPhone) {
                                searchBuddy.highlightText = StringUtils.highlightKeyword(AppUtils.getDisplayName(userBuddy), text);
                            } else {
                                searchBuddy.highlightText = StringUtils.highlightKeyword(AppUtils.joinNames(userBuddy.getFirstName(), userBuddy.getLastName()), text);
                            }
                            searchBuddy.avatar = userBuddy.getAvatar();
                            searchBuddies.add(searchBuddy);
                        }
                    }
                }
            }
            

            // 匹配自己
            if (!searchedUidMap.containsKey(AccountManager3.getInstance().getUuid())) {
                String userName = UserInfoHelper.formatCachePhone(AccountManager3.getInstance().getUserCache());
                if (userName.contains(data)) {
                    searchedUidMap.put(AccountManager3.getInstance().getUuid(), 0);

                    SearchBuddy searchBuddy = new SearchBuddy();
                    searchBuddy.matchUserType = 0;
                    searchBuddy.matchType = 1;
                    searchBuddy.keyword = text;
                    searchBuddy.displayName = AccountManager3.getInstance().getDisplayName();
                    searchBuddy.highlightText = StringUtils.highlightKeyword(AppUtils.getUserAlias(AccountManager3.getInstance().getUserCache()), text);
                    searchBuddy.avatar = AccountManager3.getInstance().getUserCache().getAvatar();
                    searchBuddy.userCache = AccountManager3.getInstance().getUserCache();
                    searchBuddies.add(searchBuddy);
                }
            }

            // For example, with "ann 138", if "ann" hits any pass the method returns those results
            // and "138" is never queried. Only when "ann" finds nothing is "138" tried.
            if (searchedUidMap.isEmpty()) {
                continue;
            } else {
                return searchBuddies;
            }
        }
        // Reached only when no token matched anything, so the list is empty.
        return searchBuddies;
    }
}
