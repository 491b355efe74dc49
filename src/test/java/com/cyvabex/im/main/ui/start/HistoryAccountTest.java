/*
 * Signs up, clears the session, keeps the saved history entry, then logs out from the main screen
 * and checks that the history-account screen lists exactly that account and that tapping it signs
 * back in. The final assertions tie the new session to the saved entry: the same uin, the stored
 * service token, and the server seeing the user online.
 */
package com.cyvabex.im.main.ui.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountHistory;
import com.cyvabex.im.account.AccountManager2;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.main.FriendiumApplication;
import com.cyvabex.im.main.ui.HistoryAccountActivity;
import com.cyvabex.im.main.ui.MainActivity;
import com.mi.milink.sdk.server.MiLinkServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After a logout the launcher lists the saved account; a tap logs in with its stored token and opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class HistoryAccountTest {
    @Test
    public void savedAccountLogsInAgain() throws Exception {
        long uin = Host.signUp("912000021", "Aye");
        FriendiumApplication.clearAccountSession();
        // getHistoryAccounts can still be null right after the session is cleared, so the test
        // polls until it is set before taking entry 0.
        Host.waitFor(() -> AccountManager2.getInstance().getHistoryAccounts() != null);
        AccountHistory saved = AccountManager2.getInstance().getHistoryAccounts().get(0);
        Activity main = Host.launch();
        assertEquals(MainActivity.class, main.getClass());

        AccountManager2.getInstance().logout(main, null, false);
        Host.waitFor(main::isFinishing);
        Activity history = Host.settle(main);
        assertEquals(HistoryAccountActivity.class, history.getClass());
        ListView list = history.findViewById(R.id.history_list);
        assertEquals(1, list.getCount());
        TextView title = list.getChildAt(0).findViewById(R.id.history_item_title);
        assertEquals("Aye", title.getText().toString());
        // Widths above zero mean the switch button and the row's right-hand view were laid out
        // with a size, not merely present in the view tree.
        assertTrue(history.findViewById(R.id.history_switch).getWidth() > 0 && list.getChildAt(0).findViewById(R.id.history_item_right).getWidth() > 0);

        list.getChildAt(0).findViewById(R.id.history_item_root).performClick();
        Host.waitFor(history::isFinishing);
        assertEquals(MainActivity.class, Host.settle(history).getClass());
        assertTrue(AccountManager3.getInstance().isLoggedIn());
        assertEquals(uin, AccountManager3.getInstance().getUuid());
        assertEquals(saved.serviceToken, AccountManager3.getInstance().getServiceToken());
        assertTrue(MiLinkServer.get().isOnline(uin));
    }
}
