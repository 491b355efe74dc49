/*
 * Checks that a chat message arriving with no chat screen open posts a notification, and that
 * tapping it would open that chat with the sender. A later message in the same chat arrives
 * through the Firebase messaging service and must update that notification rather than add a
 * second one. The first message travels from a peer through the in-process MiLink server. The
 * second is a ChatMessagePush encoded into the FCM data payload and handed straight to the
 * service.
 */
package com.cyvabex.im.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import com.cyvabex.im.Host;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.notification.offline.MixFirebaseMessagingService;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.google.firebase.messaging.RemoteMessage;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A message pushed over MiLink while no chat is open posts a notification; one from the offline push service adds to it. */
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
        // The post arrives asynchronously, so it is polled first; exactly one notification is then
        // required.
        Host.waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("wake up"));
        // The content PendingIntent's saved intent shows where a tap leads: the chat activity,
        // aimed at the sender's uid.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MessageChatActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(peer.uid, tap.getLongExtra("extra_target", 0));

        // The same chat's next message comes through the offline push service (FCM data message).
        MiliaoChatMessage.ChatMessagePush push = MiliaoChatMessage.ChatMessagePush.newBuilder()
                .setChatMsg(MiliaoChatMessage.ChatMessage.newBuilder().setMsgType(1).setFrom(peer.uid).setTo(me)
                        .setSeq(2).setCid(7202).setTimestamp(System.currentTimeMillis()).setMsgBody("still asleep?"))
                .build();
        // The service is built and created through Robolectric and onMessageReceived is called
        // directly, so no real push connection is needed.
        MixFirebaseMessagingService service = Robolectric.buildService(MixFirebaseMessagingService.class).create().get();
        // The payload carries the push as Base64 text of its protobuf bytes under pushData, beside
        // fcmType "1".
        service.onMessageReceived(new RemoteMessage.Builder("push@example").addData("fcmType", "1")
                .addData("pushData", Base64.encodeToString(push.toByteArray(), Base64.DEFAULT)).build());
        Host.waitFor(() -> String.valueOf(shadowOf(nm).getAllNotifications().get(0).extras
                .getCharSequence(Notification.EXTRA_TEXT)).contains("still asleep?"));
        // The count is still one: the second message replaced the first message's text instead of
        // adding an entry.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }
}
