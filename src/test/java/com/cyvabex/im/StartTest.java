package com.cyvabex.im;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import com.cyvabex.im.main.ui.LoginActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1, J2: the app starts and, with no account stored, the launcher routes to sign-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherRoutesToLoginWithoutAccount() {
        Activity front = Host.launch();
        assertEquals(LoginActivity.class, front.getClass());
    }
}
