/*
 * Feeds a camera result straight into the chat fragment of a one-to-one chat, as if a short video
 * had been recorded. It then checks from the peer's side that one chat push arrives whose video
 * extension names a url that can be downloaded and whose md5 matches those downloaded bytes.
 */
package com.cyvabex.im.chat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import com.cyvabex.im.Host;
import com.cyvabex.im.chat.fragment.MessageChatFragment;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.cyvabex.im.proto.MiliaoMessageCommon;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Camera item: a recorded video is sent once, after its upload, so the peer gets its url and md5. */
@RunWith(RobolectricTestRunner.class)
public class ChatVideoTest {
    @Test
    public void recordedVideoReachesPeerWithUrl() throws Exception {
        Host.signUp("912300071", "Aye");
        Peer peer = MiLinkServer.get().signUp("+95", "912300072");
        Activity chat = Host.openChat(0, peer.uid);
        MessageChatFragment fragment = ChatAttachTest.chatFragment(chat);
        File clip = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "clip.mp4");
        // A few bytes are enough: the test only compares the md5 the message carries with the
        // bytes fetched back from its url and never plays the clip.
        Files.write(clip.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});

        fragment.onActivityResult(1002, Activity.RESULT_OK, new Intent().putExtra("result_media_type", 1)
                .putExtra("output_file_path", clip.getPath()).putExtra("video_duration", 3)
                .putExtra("result_video_widht", 480).putExtra("result_video_height", 640));
        // The wait is for exactly one push, and index 0 below is then that push.
        Host.waitFor(() -> peer.received().size() == 1);
        MiliaoChatMessage.ChatMessage pushed = MiliaoChatMessage.ChatMessagePush.parseFrom(peer.received().get(0).getData()).getChatMsg();
        MiliaoMessageCommon.VideoMessage video = MiliaoMessageCommon.VideoMessage.parseFrom(pushed.getMsgExt());
        try (InputStream in = new URL(video.getUrl()).openStream()) {
            // The digest is made a positive BigInteger and printed as 32 zero-padded lowercase hex
            // digits, so a digest whose first byte is below 0x10 still yields all 32 characters to
            // compare.
            assertEquals(video.getMd5(), String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(in.readAllBytes()))));
        }
    }
}
