/*
 * Builds a striped 720x1280 PNG and picks it as wallpaper through the settings screen's gallery
 * path, answering the picker's result by hand. It confirms the preview and waits for the user
 * preference to change. It then opens a chat and sends one text so the chat has content. Last, it
 * checks that the window background is a bitmap matching the saved wallpaper file in width and in
 * one sampled pixel.
 */
package com.cyvabex.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.camera.gallery.PhotoPickerActivity;
import com.cyvabex.im.chat.views.InputPanelViewV6;
import com.cyvabex.im.main.ui.setting.WallpaperActivity;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.StoragePaths;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A wallpaper chosen from the gallery in Settings shows behind the messages of a chat. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatWallpaperTest {
    @Test
    public void chosenWallpaperShowsInChat() throws Exception {
        Host.signUp("912300141", "Aye");
        Peer peer = MiLinkServer.get().signUp("+95", "912300142");
        File png = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "wall.png");
        // At the xhdpi qualifier the 360x640dp screen is 720x1280 pixels, the same size as this
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 1280; y++) {
            for (int x = 0; x < 720; x++) {
                // Diagonal bands 80 pixels wide alternate between two colours, so pixels in
                // different places differ; at (200, 300), (500 / 80) % 2 is 6 % 2 = 0, the first
                // colour.
                bitmap.setPixel(x, y, (x + y) / 80 % 2 == 0 ? 0xffcc8833 : 0xff3388cc);
            }
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity settings = Host.start(new Intent(RuntimeEnvironment.getApplication(), WallpaperActivity.class));
        settings.findViewById(R.id.wallpaper_gallery).performClick();
        PhotoPickerActivity.CursorItemData item = new PhotoPickerActivity.CursorItemData();
        item.path = png.getPath();
        ArrayList<PhotoPickerActivity.CursorItemData> picked = new ArrayList<>();
        picked.add(item);
        // The picker activity is never run; its pending request is answered directly with a
        // one-item list naming the PNG.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("selected_cursor_list", picked));
        Activity preview = Host.settle(settings);
        preview.findViewById(R.id.base_title_bar_right_btn).performClick();
        // The preview's right title button confirms the choice; the test polls until the
        // preference reads -1001, and -1 is only the default for a missing key.
        Host.waitFor(() -> PreferenceUtils.getUserLong("key_user_wallpaper", -1) == -1001L);

        Activity chat = Host.openChat(0, peer.uid);
        InputPanelViewV6 panel = chat.findViewById(R.id.input_pannel);
        panel.getTextEditor().setText("on the wallpaper");
        panel.getSendBtn().performClick();
        Host.waitFor(() -> peer.received().size() == 1);
        Host.settle(chat);
        Drawable background = chat.getWindow().getDecorView().getBackground();
        assertTrue(background instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) background).getBitmap();
        Bitmap saved = BitmapFactory.decodeFile(StoragePaths.wallpaperFile);
        assertEquals(saved.getWidth(), shown.getWidth());
        // Comparing the bitmap decoded from StoragePaths.wallpaperFile with the shown one checks
        // that the chat draws the saved copy, not just any bitmap.
        assertEquals(saved.getPixel(200, 300), shown.getPixel(200, 300));
        Host.screenshot(chat, "chat-wallpaper");
    }
}
