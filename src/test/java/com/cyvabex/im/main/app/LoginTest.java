package com.cyvabex.im.main.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyvabex.im.account.AccountManager3;
import com.mi.milink.sdk.server.MiLinkServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J3: sign in with a phone and the captcha the server sent. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void freshServer() {
        MiLinkServer.reset();
    }

    @Test
    public void phoneAndCaptchaSignIn() {
        assertNotNull(AccountLogin.getVerificationCode("911111111", "+95"));
        BubbleState state = AccountLogin.loginByPhone("911111111", "+95", "1234");
        assertNotNull(state);
        assertTrue(AccountManager3.getInstance().isLoggedIn());
    }

    @Test
    public void wrongCaptchaKeepsSignedOut() {
        BubbleState state = AccountLogin.loginByPhone("911111111", "+95", "x");
        assertNotNull(state);
        assertFalse(AccountManager3.getInstance().isLoggedIn());
    }
}
