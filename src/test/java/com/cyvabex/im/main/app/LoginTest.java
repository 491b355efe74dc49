/*
 * Asks for a verification code, tries to register with a captcha that is refused, then signs up
 * with Host.signUp and launches the app; logged-in state and uuid are checked after each step, and
 * the launcher must land on MainActivity.
 */
package com.cyvabex.im.main.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvabex.im.Host;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.main.ui.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A wrong captcha keeps the user out; the right one signs up, and the launcher then opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void phoneAndCaptchaSignUp() throws Exception {
        Host.ready();
        AccountLogin.getVerificationCode("911111111", "+95");
        // The refused registration is told apart by its ts of 3001, and it must leave no account
        // logged in.
        assertEquals(3001, AccountLogin.registerByPhone("911111111", "+95", "x").getTs());
        assertFalse(AccountManager3.getInstance().isLoggedIn());

        long uin = Host.signUp("911111111", "Aye");
        assertTrue(AccountManager3.getInstance().isLoggedIn());
        assertEquals(uin, AccountManager3.getInstance().getUuid());
        assertEquals(MainActivity.class, Host.launch().getClass());
    }
}
