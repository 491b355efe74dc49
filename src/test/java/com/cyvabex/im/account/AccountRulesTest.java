/*
 * Checks two stored-account rules through the account singletons. The first test feeds
 * AccountManager3.replaceAccount accounts that each lack a token, a key or a nonzero uin, and
 * expects them not to count as logged in; a complete one does, and it is the only row left in the
 * account table. The second test fills AccountManager2's history with one expired and six fresh
 * entries and expects the four newest unexpired uins, newest first.
 */
package com.cyvabex.im.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvabex.im.Host;
import com.cyvabex.im.account.dao.DaoManager;
import com.cyvabex.im.util.AsyncExecutor;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stored-account rules that login, logout and the saved-account page rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    /**
     * Name and number derive from the uin: uin 11 gives first name "U11" and number "911".
     * expireTime is passed through as is, so 1 is a moment long past.
     */
    private static AccountInfo account(long uin, String token, String key, long expireTime) {
        AccountInfo info = new AccountInfo();
        info.setUin(uin);
        info.setFirstName("U" + uin);
        info.setRegion("+95");
        info.setNumber("9" + uin);
        info.setServiceToken(token);
        info.setSecurityKey(key);
        info.setExpireTime(expireTime);
        return info;
    }

    @Test
    public void loginNeedsTokenKeyAndUinAndReplaceKeepsOneUin() {
        Host.ready();
        AccountManager3 manager = AccountManager3.getInstance();
        // These three calls each leave out one part (an empty key, an empty token, then uin 0),
        // and each must leave the manager logged out.
        manager.replaceAccount(account(11, "token", "", 0));
        assertFalse(manager.isLoggedIn());
        manager.replaceAccount(account(11, "", "key", 0));
        assertFalse(manager.isLoggedIn());
        manager.replaceAccount(account(0, "token", "key", 0));
        assertFalse(manager.isLoggedIn());
        manager.replaceAccount(account(12, "token", "key", 0));
        assertTrue(manager.isLoggedIn());

        // The earlier replacements for uins 11 and 0 must not stay behind; only uin 12 remains.
        List<AccountInfo> rows = DaoManager.getInstance().getSession().getAccountDao().loadAll();
        assertEquals(1, rows.size());
        assertEquals(12, rows.get(0).getUin());
    }

    @Test
    public void historyKeepsFourNewestAndDropsExpired() throws Exception {
        Host.ready();
        // login work that an earlier test queued on the serial executor writes the same list
        AsyncExecutor.submitTaskSerial(() -> { }).get();
        AccountManager2 history = AccountManager2.getInstance();
        // An hour ahead keeps these entries unexpired for the whole test, while uin 21 with expire
        // time 1 must be dropped.
        long future = System.currentTimeMillis() + 3_600_000;
        history.addHistoryAccount(account(21, "t", "k", 1));
        for (long uin = 22; uin <= 26; uin++) {
            // The 5 ms pauses space the additions in time, so each one is newer than the one
            // before.
            Thread.sleep(5);
            history.addHistoryAccount(account(uin, "t", "k", future));
        }
        Thread.sleep(5);
        // Adding uin 23 again must move it to the front, not add a second copy.
        history.addHistoryAccount(account(23, "t", "k", future));

        List<AccountHistory> saved = history.getHistoryAccounts();
        // Of 22 to 26 plus the repeated 23, the four newest distinct uins are 23, 26, 25 and 24;
        // 22 falls off the end and 21 has expired.
        assertEquals(4, saved.size());
        assertEquals(23, saved.get(0).uin);
        assertEquals(26, saved.get(1).uin);
        assertEquals(25, saved.get(2).uin);
        assertEquals(24, saved.get(3).uin);
    }
}
