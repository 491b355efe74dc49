package com.cyvabex.im.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.cyvabex.im.Host;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J52: a message pushed over MiLink while no chat is open posts a notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    @Test
    public void pushedMessageNotifies() throws Exception {
        long me = Host.signUp("912300021", "Aye");
        Peer peer = MiLinkServer.get().signUp("+95", "912300022");
        peer.send("miliao.chat.sendMsg", MiliaoChatMessage.SendChatMessageRequest.newBuilder()
                .setMsgType(1).setFrom(peer.uid).setTo(me).setCid(7201).setMsgBody("wake up").build());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 100 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("wake up"));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MessageChatActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(peer.uid, tap.getLongExtra("extra_target", 0));
    }
}
