/*
 * Opens Settings from the main screen's drawer, clears the cache and then logs out, each through
 * its confirmation dialog's positive button. The cache step passes when a file made in
 * StoragePaths.imagesDir disappears while the user stays logged in; the logout step when the
 * settings page finishes, the account manager reports logged out and a sign-in page is in front.
 */
package com.cyvabex.im.main.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.main.ui.HistoryAccountActivity;
import com.cyvabex.im.main.ui.LoginActivity;
import com.cyvabex.im.main.ui.MainActivity;
import com.cyvabex.im.util.StoragePaths;
import com.google.android.material.navigation.NavigationView;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings -> clear cache empties the media folders; Settings -> log out drops the account and goes back to the sign-in pages. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    @Test
    public void clearCacheThenLogOut() throws Exception {
        Host.signUp("912050001", "Mya");
        MainActivity main = (MainActivity) Host.launch();
        main.findViewById(R.id.activity_main_btn_back).performClick();
        NavigationView nav = main.findViewById(R.id.activity_main_navigationview);
        nav.getMenu().performIdentifierAction(R.id.left_setting, 0);
        Activity settings = Host.settle(main);
        assertEquals(ActivitySettings.class, settings.getClass());

        File cached = new File(StoragePaths.imagesDir, "old.jpg");
        // mkdirs makes the images folder exist so createNewFile can work; createNewFile returns
        // false if the file was already there, which fails the check.
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        settings.findViewById(R.id.activity_settings_cache).performClick();
        // The clear-cache click only asks first; the latest alert dialog is that question, and its
        // positive button starts the clearing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> !cached.exists());
        assertTrue(AccountManager3.getInstance().isLoggedIn());

        settings.findViewById(R.id.activity_settings_logout).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(settings::isFinishing);
        assertFalse(AccountManager3.getInstance().isLoggedIn());
        Activity front = Host.settle(settings);
        // Either sign-in page is accepted, as both are places the launcher can send a signed-out
        // user.
        assertTrue(front instanceof LoginActivity || front instanceof HistoryAccountActivity);
    }
}
