package com.cyvabex.im.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.sticker.smileypick.AnimemojiManager;
import com.cyvabex.im.sticker.smileypick.anime.AnimeInfo;
import com.cyvabex.im.sticker.smileypick.anime.activity.AnimeDetailActivity;
import com.cyvabex.im.sticker.smileypick.anime.activity.AnimeListActivity;
import com.cyvabex.im.sticker.ui.ActivityMySticker;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J39: the store lists the server's groups; a pack downloads from its detail page and shows in my stickers. */
@RunWith(RobolectricTestRunner.class)
public class StickerStoreTest {

    @Test
    public void storeDownloadShowsInMyStickers() throws Exception {
        Host.signUp("931000001", "Sticker");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Activity store = Host.settle(Host.start(new Intent(RuntimeEnvironment.getApplication(), AnimeListActivity.class)));
        ListView list = store.findViewById(R.id.listview);
        assertEquals(3, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        Activity detail = Host.settle(store);
        assertTrue(detail instanceof AnimeDetailActivity);
        long groupId = ((AnimeInfo) detail.getIntent().getParcelableExtra("anime")).getId();

        detail.findViewById(R.id.bottom_layout).performClick();
        waitFor(() -> AnimemojiManager.getPackageState(detail, groupId) == AnimemojiManager.PackageState.COMPLETE);

        Activity mine = Host.settle(Host.start(new Intent(RuntimeEnvironment.getApplication(), ActivityMySticker.class)));
        ListView myList = mine.findViewById(R.id.listview);
        boolean shown = false;
        for (int i = 0; i < myList.getAdapter().getCount(); i++) {
            Object item = myList.getAdapter().getItem(i);
            shown |= item instanceof AnimeInfo && ((AnimeInfo) item).getId() == groupId;
        }
        assertTrue(shown);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
