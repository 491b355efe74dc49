package com.cyvabex.im.main.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.GridView;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.main.ui.MainActivity;
import com.cyvabex.im.proto.MixchatStickerC2S;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.ThemeUtils;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.StickerArea;
import com.mi.milink.sdk.server.UserArea;
import com.mi.milink.sdk.server.http.HttpArea;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J50: drawer -> Theme -> Theme: picking the night theme and confirming stores it on the phone and on the server;
 * Theme -> Wallpaper: an online wallpaper, once loaded, is set. */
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
        theme.findViewById(R.id.theme_title).findViewById(R.id.base_title_bar_right_btn).performClick();
        assertTrue(theme.isFinishing());
        assertEquals(5, ThemeUtils.getThemeMode());
        UserArea users = MiLinkServer.get().area(UserArea.class);
        Host.waitFor(() -> users.get(uin).config.getTheme() == 5);
    }

    @Test
    public void applyOnlineWallpaper() throws Exception {
        Host.signUp("912500002", "Ei");
        MiLinkServer.get().area(StickerArea.class).addBackground(MixchatStickerC2S.Background.newBuilder().setId(41)
                .setUrl(HttpArea.put("wall41.png", HttpArea.picture("circle", "#2E86DE", 360, 640, "png")))
                .setThumbnail(HttpArea.put("wall41s.png", HttpArea.picture("circle", "#2E86DE", 90, 160, "png"))).build());
        Activity hub = openThemeHub();
        hub.findViewById(R.id.theme_setting_wallpaper).performClick();
        Activity walls = Host.settle(hub);
        GridView grid = walls.findViewById(R.id.wallpaper_gridview);
        Host.waitFor(() -> grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, 0);
        Activity preview = Host.settle(walls);
        assertEquals(WallpaperPreviewActivity.class, preview.getClass());
        MLDraweeView picture = preview.findViewById(R.id.wallpaper_preview_fresco);
        Host.waitFor(() -> picture.getHierarchy().hasImage());
        assertEquals(preview.findViewById(R.id.wallpaper_preview_viewpager).getHeight(), picture.getHeight()); // the wallpaper fills the page
        Host.screenshot(preview, "wallpaper_preview");
        preview.findViewById(R.id.wallpaper_preview_title).findViewById(R.id.base_title_bar_right_btn).performClick();
        Host.waitFor(preview::isFinishing);
        assertEquals(41, PreferenceUtils.getUserLong("key_user_wallpaper", 0));
    }

    /** Drawer -> Theme. */
    private static Activity openThemeHub() {
        MainActivity main = (MainActivity) Host.launch();
        main.findViewById(R.id.activity_main_btn_back).performClick();
        ((NavigationView) main.findViewById(R.id.activity_main_navigationview)).getMenu()
                .performIdentifierAction(R.id.left_theme, 0);
        Activity hub = Host.settle(main);
        assertEquals(ThemeSettingActivity.class, hub.getClass());
        return hub;
    }
}
