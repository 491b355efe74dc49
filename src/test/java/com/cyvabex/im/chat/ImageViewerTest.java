/*
 * Builds chats in which a peer sends PNG photos whose bytes sit at urls served by HttpArea, then
 * works the image viewer from the chat list. One test taps the middle of three photos, checks that
 * the viewer pages over all three, and saves the tapped one into StoragePaths.openAppDir with a
 * toast. Another opens a photo while offline and before its url has content, expects the failure
 * toast, and retries online after publishing the bytes. The third checks that a photo given only a
 * width still gets a visible height. The two helpers send a single photo and open its chat, and
 * run the looper in timed steps.
 */
package com.cyvabex.im.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.camera.gallery.ViewImageActivity;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.cyvabex.im.proto.MiliaoMessageCommon;
import com.cyvabex.im.util.StoragePaths;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import com.mi.milink.sdk.server.http.HttpArea;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Tapping a received photo in the chat opens the viewer on it, between the chat's other photos; "save" downloads the photo into the app's folder and says a photo was saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest {
    @Test
    public void tapPhotoViewsAndSavesIt() throws Exception {
        long me = Host.signUp("912300071", "Aye");
        Application app = RuntimeEnvironment.getApplication();
        Peer peer = MiLinkServer.get().signUp("+95", "912300072");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        for (int n = 1; n <= 3; n++) {
            // Each photo gets its own url but the same PNG bytes; cids 7601 to 7603 and md5s
            // photo1 to photo3 keep the three messages distinct.
            String url = HttpArea.put("photo" + n, png.toByteArray());
            peer.send("miliao.chat.sendMsg", MiliaoChatMessage.SendChatMessageRequest.newBuilder()
                    .setMsgType(2).setFrom(peer.uid).setTo(me).setCid(7600 + n)
                    .setMsgExt(MiliaoMessageCommon.ImageMessage.newBuilder().setMimeType("image/png").setMd5("photo" + n)
                            .setFileName("photo" + n + ".png").setSize(png.size()).setWidth(40).setHeight(30).setUrl(url)
                            .build().toByteString())
                    .build());
        }
        // Twenty steps of 100 ms looper time plus 30 ms of real sleep give about 2 s of posted
        // work and 0.6 s of wall time, so the three pushes can be received before the chat opens.
        idle(20);

        Activity chat = Host.openChat(0, peer.uid);
        RecyclerView list = chat.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // With three messages the list holds positions 0 to 2, so getItemCount() - 2 is the middle
        // one, the photo sent with cid 7602.
        list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 2).itemView.findViewById(R.id.pic_img).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewImageActivity.class.getName(), view.getComponent().getClassName());
        Activity viewer = Host.settle(Host.start(view));
        Host.screenshot(viewer, "view-image");
        assertEquals(3, ((ViewPager) viewer.findViewById(R.id.view_image_pager)).getAdapter().getCount());
        // A positive height shows that the picture view was actually laid out, not only that the
        // pager exists.
        assertTrue(viewer.findViewById(R.id.image_view).getHeight() > 0);

        viewer.findViewById(R.id.view_image_save).performClick();
        File dir = new File(StoragePaths.openAppDir);
        Host.waitFor(() -> dir.list() != null && dir.list().length > 0);
        // The saved name is expected to start with the tapped photo's name and cid, photo2 and
        // 7602, which ties the file to the middle photo and not to another.
        String[] saved = dir.list((d, name) -> name.startsWith("photo2_7602_"));
        assertEquals(1, saved.length);
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(new File(dir, saved[0]).toPath()));
        String said = "Image saved to " + dir.getPath();
        // The toast text is built from the folder path, so it must name exactly the directory the
        // file landed in.
        Host.waitFor(() -> said.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A photo the server does not have yet, opened offline, fails with a toast; once it is there and the phone is online, opening it again fetches it. */
    @Test
    public void photoFetchedAfterOfflineFailure() throws Exception {
        long me = Host.signUp("912300073", "Aye");
        Application app = RuntimeEnvironment.getApplication();
        Peer peer = MiLinkServer.get().signUp("+95", "912300074");
        // Nothing is stored under this url yet; HttpArea.put with the key late fills it later in
        // the test.
        String url = HttpArea.baseUrl() + "/files/late";
        RecyclerView list = chatWithPhoto(me, peer, MiliaoMessageCommon.ImageMessage.newBuilder().setMimeType("image/png")
                .setMd5("late").setFileName("late.png").setSize(100).setWidth(40).setHeight(30).setUrl(url).build());
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        // The original network info is kept so it can be restored below; null makes the
        // connectivity manager report no active network.
        shadowOf(network).setActiveNetworkInfo(null);
        list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView.findViewById(R.id.pic_img).performClick();
        // The viewer is opened and closed at once; the test then waits for the failure toast, not
        // for anything on the viewer.
        Host.settle(Host.start(shadowOf(app).getNextStartedActivity())).finish();
        String failed = app.getString(R.string.download_file_failed);
        Host.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));

        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpArea.put("late", png.toByteArray());
        shadowOf(network).setActiveNetworkInfo(online);
        list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView.findViewById(R.id.pic_img).performClick();
        Host.settle(Host.start(shadowOf(app).getNextStartedActivity()));
        // Success is read from Fresco's cache: a cached file for the url means the second attempt
        // downloaded it.
        Host.waitFor(() -> FrescoUtils.getCachedFile(url) != null);
    }

    @Test
    public void photoWithoutHeightShows() throws Exception {
        long me = Host.signUp("912300073", "Aye");
        Peer peer = MiLinkServer.get().signUp("+95", "912300074");
        // a wide photo whose sender gave no height
        RecyclerView list = chatWithPhoto(me, peer, MiliaoMessageCommon.ImageMessage.newBuilder().setMimeType("image/png")
                .setMd5("wide").setFileName("wide.png").setSize(4).setWidth(5000).setUrl(HttpArea.put("wide", new byte[4])).build());
        assertEquals(1, list.getAdapter().getItemCount());
        // The chat must still give the picture view a positive height despite the 0 in the
        // message.
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pic_img).getHeight() > 0);
    }

    /** The peer sends me one photo; my chat with the peer opens with its list laid out. */
    private static RecyclerView chatWithPhoto(long me, Peer peer, MiliaoMessageCommon.ImageMessage photo) throws InterruptedException {
        peer.send("miliao.chat.sendMsg", MiliaoChatMessage.SendChatMessageRequest.newBuilder()
                .setMsgType(2).setFrom(peer.uid).setTo(me).setCid(7611).setMsgExt(photo.toByteString()).build());
        idle(20);
        RecyclerView list = Host.openChat(0, peer.uid).findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Alternates virtual looper time with a short real sleep, so that both work posted to the main
     * looper and work on other threads can advance.
     */
    private static void idle(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
    }
}
