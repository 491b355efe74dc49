/*
 * Signs a user up and opens the main screen, then has the MiLink server kick that uin with a
 * device name. The test waits for the alert, checks that its message names the device and that the
 * account is already logged out, then presses OK and expects the main screen to finish and a
 * sign-in page to come to the front.
 */
package com.cyvabex.im.main.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import com.cyvabex.im.Host;
import com.cyvabex.im.account.AccountManager3;
import com.mi.milink.sdk.server.MiLinkServer;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The server kicks the account off (another device signed in): the main screen says so, and OK signs out. */
@RunWith(RobolectricTestRunner.class)
public class KickOffTest {
    @Test
    public void kickedByAnotherDevice() throws Exception {
        long uin = Host.signUp("912051001", "Tun");
        MainActivity main = (MainActivity) Host.launch();

        MiLinkServer.get().kick(uin, "Pixel 7");
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Pixel 7"));
        // The logout follows from the kick alone, before OK is pressed.
        assertFalse(AccountManager3.getInstance().isLoggedIn());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(main::isFinishing);
        Activity front = Host.settle(main);
        assertTrue(front instanceof LoginActivity || front instanceof HistoryAccountActivity);
    }
}
