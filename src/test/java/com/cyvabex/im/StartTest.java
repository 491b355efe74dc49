package com.cyvabex.im;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.ui.LoginActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts and, with no account stored, the launcher routes to sign-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherRoutesToLoginWithoutAccount() {
        // the language the user chose before is the one the start takes
        RuntimeEnvironment.getApplication().getSharedPreferences("share_pre_name_yplay", Context.MODE_PRIVATE)
                .edit().putString("key_language_setting", "fr-FR").commit();
        Activity front = Host.launch();
        assertEquals(LoginActivity.class, front.getClass());
        assertEquals("fr-FR", AppEnv.languageSetting);
    }
}
