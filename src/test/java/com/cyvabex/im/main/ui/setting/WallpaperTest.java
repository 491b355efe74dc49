package com.cyvabex.im.main.ui.setting;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.GridView;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.proto.MixchatStickerC2S;
import com.cyvabex.im.util.PreferenceUtils;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.StickerArea;
import com.mi.milink.sdk.server.http.HttpArea;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J50: drawer -> Theme -> Wallpaper: an online wallpaper, once loaded, is set (a class of its own: each test class
 * gets a fresh JVM, so the application's background start can't wipe the next sign-up). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
    @Test
    public void applyOnlineWallpaper() throws Exception {
        Host.signUp("912500002", "Ei");
        MiLinkServer.get().area(StickerArea.class).addBackground(MixchatStickerC2S.Background.newBuilder().setId(41)
                .setUrl(HttpArea.put("wall41.png", HttpArea.picture("circle", "#2E86DE", 360, 640, "png")))
                .setThumbnail(HttpArea.put("wall41s.png", HttpArea.picture("circle", "#2E86DE", 90, 160, "png"))).build());
        Activity hub = ThemeTest.openThemeHub();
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
}
