/*
 * Exercises both call notifications while the app stays in the background. An incoming call is
 * refused from its first action, and a missed video call is answered with a text through its reply
 * action. The peer creates and offers rooms directly on the server, and the test reads the outcome
 * from the notification manager, the call manager and the packets pushed to the peer.
 */
package com.cyvabex.im.voip.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import com.cyvabex.im.Host;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.cyvabex.im.proto.VoipC2S;
import com.cyvabex.im.voip.VoipBusinessManager;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Refuse an incoming call from its notification; answer a missed call's notification with a text. */
@RunWith(RobolectricTestRunner.class)
public class CallNotificationTest {
    /**
     * Advances the main looper's clock 100 ms at a time, 30 times, for about 3 s of main-thread
     * time. It sleeps 10 ms of real time between steps so worker threads can post their results.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /**
     * Creates a room of the given type as the peer, offers it to one user and returns its id. The
     * first call uses type 4, and the video call below uses type 5.
     */
    private static String call(Peer peer, long to, int type) throws Exception {
        String room = VoipC2S.CreateRoomRsp.parseFrom(peer.send("voip.signal.createRoom",
                VoipC2S.CreateRoomReq.newBuilder().setUid(peer.uid).setType(type).build()).getData()).getRoom();
        peer.send("voip.signal.offer", VoipC2S.OfferReq.newBuilder().setUid(peer.uid).setRoom(room).addPeer(to).build());
        return room;
    }

    @Test
    public void refuseFromNotificationAndReplyToMissedCall() throws Exception {
        long me = Host.signUp("932000001", "Aye");
        Peer peer = MiLinkServer.get().signUp("+95", "932000002");
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // the app is in the background: an incoming call rings through the notification
        String room = call(peer, me, 4);
        // Notification id 101010 holds the ringing call, and 101011 holds the missed one.
        Host.waitFor(() -> shadowOf(nm).getNotification(101010) != null);
        Notification incoming = shadowOf(nm).getNotification(101010);
        assertEquals(2, incoming.actions.length);
        incoming.actions[0].actionIntent.send();
        idle();
        assertNull(shadowOf(nm).getNotification(101010));
        assertFalse(VoipBusinessManager.INSTANCE.isInCall());
        // The refusal is the last packet the peer received: an answerPush carrying action 1, the
        // same value a refusing peer sends in the call test.
        PacketData answer = peer.received().get(peer.received().size() - 1);
        assertEquals("voip.signal.answerPush", answer.getCommand());
        assertEquals(1, VoipC2S.AnswerPush.parseFrom(answer.getData()).getAction());
        VoipC2S.RoomInfo info = VoipC2S.GetRoomInfoRsp.parseFrom(peer.send("voip.signal.getRoomInfo",
                VoipC2S.GetRoomInfoReq.newBuilder().setUid(peer.uid).setRoom(room).build()).getData()).getRoomInfo();
        assertNotEquals(0, info.getCloseTime());

        // a video call the peer cancels: the missed-call notification offers call back and reply
        String room2 = call(peer, me, 5);
        Host.waitFor(() -> shadowOf(nm).getNotification(101010) != null);
        // The peer hangs up while the ring is still showing, which turns it into a missed call.
        peer.send("voip.signal.hangUp", VoipC2S.HangUpReq.newBuilder().setUid(peer.uid).setRoom(room2).build());
        Host.waitFor(() -> shadowOf(nm).getNotification(101011) != null);
        Notification missed = shadowOf(nm).getNotification(101011);
        assertEquals(2, missed.actions.length);
        Notification.Action reply = missed.actions[1];
        Intent text = new Intent();
        Bundle results = new Bundle();
        // The reply text goes in under the remote input's own result key, the way the system fills
        // the intent.
        results.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "call me later");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), text, results);
        reply.actionIntent.send(app, 0, text);
        MiliaoChatMessage.ChatMessage sent = null;
        // Polls for up to ten idle rounds, about 30 s of looper time. A later pushMsg overwrites
        // an earlier one, since the scan does not stop at the first match.
        for (int i = 0; i < 10 && sent == null; i++) {
            idle();
            for (PacketData p : peer.received()) {
                if (p.getCommand().equals("miliao.chat.pushMsg")) {
                    sent = MiliaoChatMessage.ChatMessagePush.parseFrom(p.getData()).getChatMsg();
                }
            }
        }
        assertNotNull(sent);
        assertEquals(me, sent.getFrom());
        assertEquals("call me later", sent.getMsgBody());
        // Sending the reply also clears the missed-call notification.
        assertNull(shadowOf(nm).getNotification(101011));
    }
}
