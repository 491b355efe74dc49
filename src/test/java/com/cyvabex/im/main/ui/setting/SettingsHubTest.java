/*
 * Drives a signed-in user through the main screen's drawer: Settings, then its Chat screen, where
 * one tap flips the enter-to-send flag, then Language, where picking a row must update both the
 * server's user config and the phone's stored language setting before the app returns to the main
 * screen. The main activity stays open the whole time, so the same NavigationView reference is
 * used to reach the drawer a second time.
 */
package com.cyvabex.im.main.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.main.ui.MainActivity;
import com.google.android.material.navigation.NavigationView;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.UserArea;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drawer -> Settings -> Chat toggles Enter-to-send; drawer -> Language switches to French on the phone and the server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHubTest {
    @Test
    public void chatSettingAndLanguage() throws Exception {
        // The returned uin is kept so this user's record on the server can be looked up at the
        // end.
        long uin = Host.signUp("912470001", "Hla");
        MainActivity main = (MainActivity) Host.launch();
        main.findViewById(R.id.activity_main_btn_back).performClick();
        NavigationView nav = main.findViewById(R.id.activity_main_navigationview);
        nav.getMenu().performIdentifierAction(R.id.left_setting, 0);
        Activity settings = Host.settle(main);
        assertEquals(ActivitySettings.class, settings.getClass());

        settings.findViewById(R.id.activity_settings_chat).performClick();
        Activity chat = Host.settle(settings);
        assertEquals(ChatSettingActivity.class, chat.getClass());
        // Reading the flag before the tap lets the assertion hold whatever value the account
        // starts with: if it was off, one tap must turn it on, and the other way round.
        boolean before = AccountManager3.getInstance().isEnterSendOn();
        chat.findViewById(R.id.activity_chat_setting_enter).performClick();
        assertEquals(!before, AccountManager3.getInstance().isEnterSendOn());

        // Running two seconds of main-looper time lets pending UI work drain before the drawer is
        // used again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(400); // the drawer takes one tap per 0.3 s
        nav.getMenu().performIdentifierAction(R.id.left_language, 0);
        Activity language = Host.settle(main);
        assertEquals(ActivityLanguage.class, language.getClass());
        ListView list = language.findViewById(R.id.activity_language_list);
        int french = 9; // the order ActivityLanguage lists: ..., English, Finnish, French, ...
        // A fresh row view is built from the adapter with no recycled view, so the click works
        // whether or not row 9 is laid out on screen.
        list.getAdapter().getView(french, null, list).performClick();
        UserArea users = MiLinkServer.get().area(UserArea.class);
        Host.waitFor(() -> users.get(uin).config.getPushLanguage() == 5);
        assertEquals("fr-", RuntimeEnvironment.getApplication()
                .getSharedPreferences("share_pre_name_yplay", Context.MODE_PRIVATE).getString("key_language_setting", ""));
        assertEquals(MainActivity.class, Host.settle(language).getClass());
    }
}
