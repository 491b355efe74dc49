/*
 * Opens the theme hub through the main screen's drawer, then the theme picker, selects the tab at
 * index 5 and confirms with the title bar's right button. The test expects the picker to finish,
 * the locally stored theme mode to equal that tab index, and the server's config for the signed-up
 * uin to reach the same value.
 */
package com.cyvabex.im.main.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.main.ui.MainActivity;
import com.cyvabex.im.util.ThemeUtils;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.UserArea;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Drawer -> Theme -> Theme: picking the night theme and confirming stores it on the phone and on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeTest {
    @Test
    public void pickNightTheme() throws Exception {
        long uin = Host.signUp("912500001", "Ei");
        Activity hub = openThemeHub();
        hub.findViewById(R.id.theme_setting_theme).performClick();
        Activity theme = Host.settle(hub);
        assertEquals(ThemeActivity.class, theme.getClass());

        ((TabLayout) theme.findViewById(R.id.theme_tab)).getTabAt(5).select();
        // The right button is looked up inside the theme_title view, so a title-bar button with
        // the same id elsewhere in the layout is not the one clicked.
        theme.findViewById(R.id.theme_title).findViewById(R.id.base_title_bar_right_btn).performClick();
        assertTrue(theme.isFinishing());
        assertEquals(5, ThemeUtils.getThemeMode());
        UserArea users = MiLinkServer.get().area(UserArea.class);
        Host.waitFor(() -> users.get(uin).config.getTheme() == 5);
    }

    /** Drawer -> Theme. */
    static Activity openThemeHub() {
        // Also called by WallpaperTest; it taps the main screen's back button to open the drawer,
        // fires the theme menu item and asserts the hub opened before returning it.
        MainActivity main = (MainActivity) Host.launch();
        main.findViewById(R.id.activity_main_btn_back).performClick();
        ((NavigationView) main.findViewById(R.id.activity_main_navigationview)).getMenu()
                .performIdentifierAction(R.id.left_theme, 0);
        Activity hub = Host.settle(main);
        assertEquals(ThemeSettingActivity.class, hub.getClass());
        return hub;
    }
}
