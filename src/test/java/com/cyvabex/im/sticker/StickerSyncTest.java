/*
 * Checks that a pack the server records as downloaded, but which is absent from the phone, is
 * fetched by the background sync. The test signs up a user, grants storage, makes a connected
 * Wi-Fi network the active one and records pack 2 on the server. It then runs the sync and polls
 * the pack's local state until it reads complete.
 */
package com.cyvabex.im.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvabex.im.Host;
import com.cyvabex.im.sticker.smileypick.AnimemojiManager;
import com.cyvabex.im.sticker.smileypick.anime.AnimeInfoRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** A pack the server lists as mine (downloaded on another phone) is fetched by the background sync on Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class StickerSyncTest {

    @Test
    public void syncDownloadsMyPacks() throws Exception {
        Host.signUp("931000002", "Sync");
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        // The call returns true once the record is stored; pack 2 is still NOT_COLLECT locally, so
        // only the sync can bring it to COMPLETE.
        assertTrue(StickerYplayUtils.uploadDownloadRecord(2));
        assertEquals(AnimemojiManager.PackageState.NOT_COLLECT, AnimemojiManager.getPackageState(app, 2));

        StickerDownloadManager.syncAllStickers();

        Host.waitFor(() -> AnimemojiManager.getPackageState(app, 2) == AnimemojiManager.PackageState.COMPLETE);
        // After the download the repository holds the group's stickers: four for pack 2.
        assertEquals(4, AnimeInfoRepository.getInstance().getGroupInfo(2).getItems().size());
    }
}
