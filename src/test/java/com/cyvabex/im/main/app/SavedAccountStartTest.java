/*
 * Runs the saved-account start twice on one signed-up user: first with the stored expire time far
 * in the past and the MiLink connection dropped, then with the first name blanked. Each run edits
 * the AccountInfo, stores it and only then calls loadAccount(true), so the load sees the edited
 * account.
 */
package com.cyvabex.im.main.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvabex.im.Host;
import com.cyvabex.im.account.AccountInfo;
import com.cyvabex.im.account.AccountManager2;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.account.dao.DaoManager;
import com.cyvabex.im.main.FriendiumApplication;
import com.cyvabex.im.main.ui.HistoryAccountActivity;
import com.mi.milink.sdk.server.MiLinkServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Start with a saved account: the start's account steps (loadAccount(true), then the login tasks)
 * renew an expired service token and log MiLink in; a saved account without a first name is wiped
 * and the launcher goes to the sign-in pages.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedAccountStartTest {
    @Test
    public void expiredTokenRenewedAndNamelessAccountWiped() throws Exception {
        long uin = Host.signUp("912000011", "Aye");
        AccountInfo info = AccountManager3.getInstance().getAccount();
        String oldToken = info.getServiceToken();
        // An expire time of 1000 ms after the epoch is long past System.currentTimeMillis, so the
        // loaded account counts as expired and its service token must be renewed.
        info.setExpireTime(1000);
        AccountManager3.getInstance().storeAccount(info);
        // Dropping the connection lets the wait below show that the login tasks logged MiLink in
        // again.
        MiLinkServer.get().disconnect(uin);

        AccountManager3.getInstance().loadAccount(true);
        FriendiumApplication.clearAccountSession();
        // The wait needs both the server seeing uin online and a history list to exist, since the
        // checks below read the first history entry's token.
        Host.waitFor(() -> MiLinkServer.get().isOnline(uin) && AccountManager2.getInstance().getHistoryAccounts() != null);
        assertFalse(oldToken.equals(AccountManager3.getInstance().getServiceToken()));
        assertTrue(AccountManager3.getInstance().getExpireTime() > System.currentTimeMillis());
        assertEquals(AccountManager3.getInstance().getServiceToken(),
                AccountManager2.getInstance().getHistoryAccounts().get(0).serviceToken);

        info = AccountManager3.getInstance().getAccount();
        // An empty first name makes loadAccount(true) wipe the account: the getter then gives
        // null, the account table holds no rows and the launcher opens HistoryAccountActivity.
        info.setFirstName("");
        AccountManager3.getInstance().storeAccount(info);
        AccountManager3.getInstance().loadAccount(true);
        assertNull(AccountManager3.getInstance().getAccount());
        assertTrue(DaoManager.getInstance().getSession().getAccountDao().loadAll().isEmpty());
        assertEquals(HistoryAccountActivity.class, Host.launch().getClass());
    }
}
