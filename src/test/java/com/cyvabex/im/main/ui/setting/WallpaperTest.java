package com.cyvabex.im.main.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.GridView;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.group.GroupSetup;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.live.ui.square.LiveSquareActivity;
import com.cyvabex.im.proto.MixchatStickerC2S;
import com.cyvabex.im.util.PreferenceUtils;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import com.mi.milink.sdk.server.StickerArea;
import com.mi.milink.sdk.server.http.HttpArea;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

/** Drawer -> Theme -> Wallpaper: an online wallpaper, once loaded, is set and shows behind the chat of an
 * ordinary group I am in, but not of a live-square group (a class of its own: each test class gets a fresh JVM, so
 * the application's background start can't wipe the next sign-up). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
    @Test
    public void applyOnlineWallpaper() throws Exception {
        long me = Host.signUp("912500002", "Ei");
        Peer owner = MiLinkServer.get().signUp("+95", "912500003");
        long gid = GroupSetup.createGroupAs(owner, "Friends", me).getGroupId();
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

        // a plain member of the ordinary group sees it behind the group chat, whose menu offers it
        Activity group = Host.openChat(1, gid);
        assertTrue(group.getWindow().getDecorView().getBackground() instanceof BitmapDrawable);
        Host.screenshot(group, "group_chat_wallpaper");
        group.findViewById(R.id.right_more_image).performClick();
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.chats_menu_wallpaper).isVisible());
        // a live-square group's chat keeps the default background
        LiveSquareActivity square = (LiveSquareActivity) Host.settle(Host.start(
                new Intent(RuntimeEnvironment.getApplication(), LiveSquareActivity.class)));
        square.getPopularFragment().recyclerView.getChildAt(0).performClick();
        assertTrue(Host.settle(square).getWindow().getDecorView().getBackground() instanceof ColorDrawable);
    }
}
