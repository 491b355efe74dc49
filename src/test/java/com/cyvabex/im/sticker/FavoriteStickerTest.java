/*
 * Adds a custom favourite sticker from a picture file, then checks the favourites grid, the stored
 * collection and the saved PNG. A 300 by 300 red PNG is written to the cache directory first. The
 * collection screen's add cell opens the add screen, and the test answers that screen's gallery
 * request with the file instead of running the gallery. Saving on the add screen finishes it. The
 * test then polls the grid, StickerYplayUtils' collection list and the item's PNG path until each
 * reflects the new sticker.
 */
package com.cyvabex.im.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;

import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.camera.gallery.GalleryActivity;
import com.cyvabex.im.camera.gallery.PhotoPickerActivity;
import com.cyvabex.im.sticker.smileypick.anime.AnimeUtils;
import com.cyvabex.im.sticker.ui.ActivityAddSticker;
import com.cyvabex.im.sticker.ui.ActivityStickerCollection;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** A picture from the gallery, cropped and uploaded, becomes a favourite sticker (a sticker someone sent: ReceivedStickerTest). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoriteStickerTest {

    @Test
    public void addCustomSticker() throws Exception {
        Host.signUp("931000003", "Fav");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.png");
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Activity favorites = Host.settle(Host.start(new Intent(RuntimeEnvironment.getApplication(), ActivityStickerCollection.class)));
        GridView grid = favorites.findViewById(R.id.gridview);
        // With no favourites the grid still holds one cell, the add entry, which is the cell
        // clicked at position 0.
        assertEquals(1, grid.getAdapter().getCount());
        Host.waitFor(() -> favorites.findViewById(R.id.retry).getVisibility() == View.VISIBLE); // no favourites yet: the empty state shows
        grid.performItemClick(null, 0, 0);
        // The click only records the intent; Host.start launches it so the add screen actually
        // runs.
        Activity add = Host.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(add instanceof ActivityAddSticker);

        // The add screen asks the gallery for a result by itself; the test takes that pending
        // request and answers it.
        ShadowActivity.IntentForResult gallery = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), gallery.intent.getComponent().getClassName());
        PhotoPickerActivity.CursorItemData item = new PhotoPickerActivity.CursorItemData();
        item.path = picture.getAbsolutePath();
        item.type = 0;
        ArrayList<PhotoPickerActivity.CursorItemData> picked = new ArrayList<>();
        picked.add(item);
        // The result reuses the gallery request's own intent, so the add screen can match it to
        // the request it made.
        shadowOf(add).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("selected_cursor_list", picked));
        Host.settle(add);

        // The title bar's right button saves the cropped picture, and the add screen finishing
        // marks that the save is done.
        add.findViewById(R.id.base_title_bar_right_btn).performClick();
        Host.waitFor(add::isFinishing);

        // Two cells are expected: the add entry and the new sticker.
        Host.waitFor(() -> grid.getAdapter().getCount() == 2);
        assertEquals(1, StickerYplayUtils.getCollectionList().size());
        // The first collection item's stored PNG must exist and be non-empty, so it is polled
        // until written.
        Host.waitFor(() -> new File(AnimeUtils.getItemPngPath(0L, StickerYplayUtils.getCollectionList().get(0))).length() > 0);
    }
}
