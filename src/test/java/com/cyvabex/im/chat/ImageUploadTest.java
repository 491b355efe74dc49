/*
 * Gives the user a conversation by having a peer write first, then sends a 40x30 PNG into the app
 * through a system share intent aimed at the share activity. A row of that activity's list is
 * chosen and confirmed. The peer's first push must then be type 2, with an image extension whose
 * url answers HTTP 200 with exactly the bytes of the file.
 */
package com.cyvabex.im.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.chat.activity.SystemShareActivity;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.cyvabex.im.proto.MiliaoMessageCommon;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A shared picture is uploaded over HTTP and sent as an image message; the peer downloads the same bytes. */
@RunWith(RobolectricTestRunner.class)
public class ImageUploadTest {
    @Test
    public void sharedImageUploadsAndDownloads() throws Exception {
        long me = Host.signUp("912300041", "Aye");
        Activity main = Host.launch();
        Peer peer = MiLinkServer.get().signUp("+95", "912300042");
        // This incoming message gives the user a conversation with the peer before anything is
        // shared.
        peer.send("miliao.chat.sendMsg", MiliaoChatMessage.SendChatMessageRequest.newBuilder()
                .setMsgType(1).setFrom(peer.uid).setTo(me).setCid(7401).setMsgBody("send me the photo").build());
        Host.settle(main);

        File png = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "shot.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/png");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png));
        share.setClassName(RuntimeEnvironment.getApplication(), SystemShareActivity.class.getName());
        Activity picker = Host.settle(Host.start(share));
        RecyclerView list = picker.findViewById(R.id.activity_select_list);
        // The picker was settled just before, so the holder at position 1 exists; the tap chooses
        // the target and the right title button confirms the send.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        picker.findViewById(R.id.base_title_bar_right_btn).performClick();
        Host.settle(picker);
        Host.waitFor(() -> !peer.received().isEmpty());

        MiliaoChatMessage.ChatMessage got = MiliaoChatMessage.ChatMessagePush.parseFrom(peer.received().get(0).getData()).getChatMsg();
        assertEquals(2, got.getMsgType());
        MiliaoMessageCommon.ImageMessage image = MiliaoMessageCommon.ImageMessage.parseFrom(got.getMsgExt());
        HttpURLConnection connection = (HttpURLConnection) new URL(image.getUrl()).openConnection();
        assertEquals(200, connection.getResponseCode());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            // Reads in 4 KB chunks until read returns -1 (or 0), appending only the n bytes each
            // call actually filled.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        // A byte-for-byte match against the PNG on disk means the upload and the download leave
        // the file unchanged.
        assertArrayEquals(Files.readAllBytes(png.toPath()), body.toByteArray());
    }
}
