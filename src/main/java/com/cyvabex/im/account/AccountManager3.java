/*
 * Keeps the signed-in account in memory in one lazily created instance, loaded from the ACCOUNT
 * table through DaoManager's current session, or from the migration session when that table has no
 * rows. Getters read the cached AccountInfo and return fixed defaults ("", 0, -1, true or false)
 * when nothing is loaded. Methods that write a row through AccountDao then call
 * loadAccount(false), so the cached field is re-read from storage rather than edited in place.
 * Because loadAccount keeps only the first row that loadAll returns, what getAccount reports
 * depends on which rows remain in the table.
 */
package com.cyvabex.im.account;

import android.text.TextUtils;

import com.cyvabex.im.account.dao.AccountDao;
import com.cyvabex.im.account.dao.CacheDaoSession;
import com.cyvabex.im.account.dao.DaoManager;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.contact.CountryCodes;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.pinyin.PinyinUtils;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.BidiUtils;
import com.cyvabex.im.util.StringUtils;

import java.util.List;

public class AccountManager3 {
    /**
     * Cached account: null until loadAccount finds a row, and reset to null by clearAccount and
     * replaceAccount.
     */
    private AccountInfo account;
    private static AccountManager3 instance;

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * building an instance.
     */
    public static AccountManager3 getInstance() {
        if (instance == null) {
            synchronized (AccountManager3.class) {
                if (instance == null) {
                    instance = new AccountManager3();
                }
            }
        }
        return instance;
    }

    /**
     * Reads all account rows and keeps the first; with checkFirstName true, an account with an
     * empty first name is dropped from memory and from the table.
     */
    public void loadAccount(boolean checkFirstName) {
        List<AccountInfo> accounts = DaoManager.getInstance().getSession().getAccountDao().loadAll();
        if (accounts == null || accounts.isEmpty()) {
            //当前库没有账号时，从迁移会话读取
            CacheDaoSession migrator = DaoManager.getInstance().getMaster().getMigrator();
            if (migrator != null) {
                accounts = migrator.loadAccounts();
            }
        }
        // Nothing in either source: returns early, leaving the field as it was and the migrator in
        // place.
        if (accounts == null || accounts.isEmpty()) {
            return;
        }
        account = accounts.get(0);
        FriendiumLog.warn("FAccount  init, mAccount=" + account);
        if (checkFirstName) {
            if (TextUtils.isEmpty(account.getFirstName())) {
                FriendiumLog.error("FAccount  init, firstName isEmpty!!!!!!  clear Account!!!!");
                // clearAccount deletes every row, not just this one, so the next load finds
                // nothing unless the migrator supplies an account.
                clearAccount();
            }
        }
        //加载账号之后，清空迁移会话
        DaoManager.getInstance().getMaster().clearMigrator();
    }

    /**
     * 替换用户
     */
    public void replaceAccount(AccountInfo info) {
        if (info == null) {
            return;
        }
        // Cleared first so that, if the reload below finds no rows, no stale account stays cached.
        account = null;
        List<AccountInfo> accounts = DaoManager.getInstance().getSession().getAccountDao().loadAll();
        if (accounts != null && !accounts.isEmpty()) {
            for (AccountInfo accountInfo : accounts) {
                // Every row whose uin differs from info's is deleted, so after the insert the
                // table holds only this account and the reload picks it.
                if (accountInfo.getUin() != info.getUin()) {
                    DaoManager.getInstance().getSession().getAccountDao().delete(accountInfo);
                }
            }
        }
        DaoManager.getInstance().getSession().getAccountDao().insertOrReplace(info);
        loadAccount(false);
    }

    public void storeAccount(AccountInfo info) {
        if (info == null) {
            return;
        }
        // Other rows are not deleted here, so the cached account after the reload is whichever row
        // loadAll returns first, which need not be info.
        DaoManager.getInstance().getSession().getAccountDao().insertOrReplace(info);
        loadAccount(false);
    }

    public void clearAccount() {
        account = null;
        DaoManager.getInstance().getSession().getAccountDao().deleteAll();
    }

    public AccountInfo getAccount() {
        return account;
    }

    public boolean isLoggedIn() {
        if (account == null) {
            return false;
        }
        // Logged in means a token, a key and a positive uin are all present; an account with a
        // missing token counts as logged out.
        return !TextUtils.isEmpty(account.getServiceToken())
                && !TextUtils.isEmpty(account.getSecurityKey())
                && account.getUin() > 0;
    }

    public long getUuid() {
        if (account != null) {
            return account.getUin();
        }
        return 0;
    }

    public long getContactId() {
        if (account != null) {
            // Returns the account's token-expire-time value, which AccountDao stores in the
            // CONTACTID column.
            return account.getTokenExpireTime();
        }
        return 0;
    }

    public String getDisplayName() {
        String name = AppUtils.joinNames(getFirstName(), getLastName());
        // Falls back to the nickname when both name parts join to an empty string.
        return TextUtils.isEmpty(name) ? getUserName() : name;
    }

    public String getFormattedName() {
        if (TextUtils.isEmpty(getFirstName()) && TextUtils.isEmpty(getLastName())) {
            // With no first or last name the pinyin comes from the nickname; an empty nickname
            // gives "".
            return TextUtils.isEmpty(getUserName()) ? "" : PinyinUtils.toPinyin(getUserName());
        }

        return AppUtils.getPinyinJoined(getFirstName(), getLastName());
    }

    public String getEncodedName() {
        // The phone number is formatted for the account's region, then passed to
        // BidiUtils.wrapBidi with 0.
        return BidiUtils.wrapBidi(AppUtils.formatPhoneNumber(getRegion(), getPhoneNumber()), 0);
    }

    public String getUserName() {
        return account != null ? account.getNickname() : "";
    }

    public String getFirstName() {
        return account != null ? account.getFirstName() : "";
    }

    public String getLastName() {
        return account != null ? account.getLastName() : "";
    }

    public String getAvatarUrl() {
        return account != null ? StringUtils.emptyIfNull(account.getAvatar()) : "";
    }

    public int getVoipBlockType() {
        if (account == null) {
            return 0;
        }
        return account.getLevel();
    }

    public boolean isFeatureOneEnabled() {
        if (account == null) {
            return false;
        }
        // getLoginTime is read as bit flags: with value 5 (binary 101), bit 0 is set, so this
        // returns true.
        return (account.getLoginTime() & 0x01) == 0x01;
    }

    public boolean isFeatureTwoDisabled() {
        if (account == null) {
            return false;
        }
        // True when bit 1 is clear: for 5 (binary 101) bit 1 is 0, so this returns true.
        return (account.getLoginTime() & 0x02) == 0;
    }

    /**
     * 钱包是否打开
     *
     * @return
     */
    public boolean isWalletOpen() {
        if (account == null) {
            return false;
        }

        FriendiumLog.debug("isWalletOpen = "+account.getLoginTime());
        // Shifts bit 2 down to bit 0: for 5, 5 >> 2 is 1, and 1 & 1 is 1, so the wallet is open.
        return ((account.getLoginTime() >> 2) & 0x01) == 0x01;
    }

    public String getRegion() {
        return account != null ? account.getRegion() : "";
    }

    public String getPhoneNumber() {
        return account != null ? account.getNumber() : "";
    }

    public boolean isNotificationOn() {
        // With no account, notifications read as on and detail as on, while enter-send reads as
        // off.
        return account != null ? account.isLoggedIn() : true;
    }

    public boolean isNotiDetailOn() {
        return account != null ? account.isMuted() : true;
    }

    public boolean isEnterSendOn() {
        return account != null ? account.isHidden() : false;
    }

    public String getLanguage() {
        return account != null ? account.getTag() : "";
    }

    public String getServiceToken() {
        return account != null ? account.getServiceToken() : "";
    }

    public String getSecurityKey() {
        return account != null ? account.getSecurityKey() : "";
    }

    public long getExpireTime() {
        // -1 marks that no account is loaded, as opposed to a stored expire time.
        return account != null ? account.getExpireTime() : -1;
    }

    public void setFeatureOne(boolean on) {
        if (account == null) {
            return;
        }

        // This flag is stored through setHidden and read back by isEnterSendOn; when the stored
        // value already equals on, the method returns without touching the database.
        if (account.isHidden() && on) {
            return;
        }

        if (!account.isHidden() && !on) {
            return;
        }

        // UUID is a unique column, so at most one row matches.
        AccountInfo target = DaoManager.getInstance().getSession().getAccountDao().queryBuilder()
                .where(AccountDao.Properties.uuidProperty.eq(account.getUin())).unique();
        if (target != null) {
            target.setHidden(on);
            DaoManager.getInstance().getSession().getAccountDao().insertOrReplace(target);
        }
        // Reloads even when no row matched, so the cached account then comes from whatever rows
        // the table holds.
        loadAccount(false);
    }

    public void setNotificationOn(boolean on) {
        if (account == null) {
            return;
        }

        // Same skip-if-unchanged check as setFeatureOne, here on the flag that isNotificationOn
        // reads.
        if (account.isLoggedIn() && on) {
            return;
        }

        if (!account.isLoggedIn() && !on) {
            return;
        }

        AccountInfo target = DaoManager.getInstance().getSession().getAccountDao().queryBuilder()
                .where(AccountDao.Properties.uuidProperty.eq(account.getUin())).unique();
        if (target != null) {
            target.setLoggedIn(on);
            DaoManager.getInstance().getSession().getAccountDao().insertOrReplace(target);
        }
        loadAccount(false);
    }

    public void setNotiDetailOn(boolean on) {
        if (account == null) {
            return;
        }
        // Same check on the flag that isNotiDetailOn reads.
        if (account.isMuted() && on) {
            return;
        }

        if (!account.isMuted() && !on) {
            return;
        }

        AccountInfo target = DaoManager.getInstance().getSession().getAccountDao().queryBuilder()
                .where(AccountDao.Properties.uuidProperty.eq(account.getUin())).unique();
        if (target != null) {
            target.setMuted(on);
            DaoManager.getInstance().getSession().getAccountDao().insertOrReplace(target);
        }
        loadAccount(false);
    }

    public void setLanguage(String language) {
        // There is no comparison with the current value, so any non-empty language is written and
        // reloaded even when unchanged.
        if (account == null || TextUtils.isEmpty(language)) {
            return;
        }

        AccountInfo target = DaoManager.getInstance().getSession().getAccountDao().queryBuilder()
                .where(AccountDao.Properties.uuidProperty.eq(account.getUin())).unique();
        if (target != null) {
            target.setTag(language);
            DaoManager.getInstance().getSession().getAccountDao().insertOrReplace(target);
        }
        loadAccount(false);

    }


    public void setVoipBlockType(int type) {
        if (account == null) {
            return;
        }

        AccountInfo target = DaoManager.getInstance().getSession().getAccountDao().queryBuilder()
                .where(AccountDao.Properties.uuidProperty.eq(account.getUin())).unique();
        if (target != null) {
            // Stored through setLevel, which getVoipBlockType reads back.
            target.setLevel(type);
            DaoManager.getInstance().getSession().getAccountDao().insertOrReplace(target);
        }
        loadAccount(false);
    }

    public boolean hasContact(String contact) {
        // A contact string may split into several region/number pairs; it matches when any one
        // pair equals both the account's region and its phone number.
        List<CountryCodes.RegionNumber> regionNumbers = CountryCodes.splitRegionNumbers(contact);
        if (regionNumbers == null || regionNumbers.isEmpty()) {
            return false;
        }

        for (CountryCodes.RegionNumber regionNumber : regionNumbers) {
            if (TextUtils.equals(regionNumber.region, getRegion()) &&
                    TextUtils.equals(regionNumber.number, getPhoneNumber())) {
                return true;
            }
        }

        return false;
    }

    public UserCache getUserCache() {
        // Builds a new UserCache on each call from the current account, which is null when none is
        // loaded.
        return new UserCache(getAccount());
    }
}
