/*
 * Drives a one-to-one voice call from the app against a peer that talks to the in-process server
 * directly, through three outcomes: answered then hung up, refused, and busy. The peer's received
 * packets and the server's room record show what the app signalled, while the manager singleton
 * and the activity on top show the app's side. Each call opens a new room, whose id the peer
 * quotes in every reply.
 */
package com.cyvabex.im.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.proto.VoipC2S;
import com.cyvabex.im.voip.ui.VoipActivity;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import com.zego.zegoliveroom.ZegoLiveRoom;
import com.zego.zegoliveroom.constants.ZegoConstants;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;

/** A voice call to a second user; the peer answers (its voice arrives and "connecting" goes), refuses or is busy
 * through the server and the call screen follows. */
@RunWith(RobolectricTestRunner.class)
public class VoipCallTest {
    /**
     * Names of the packets the server pushed to the peer, in arrival order; the test only checks
     * whether a name is present.
     */
    private static List<String> commands(Peer peer) {
        List<String> out = new ArrayList<>();
        for (PacketData p : peer.received()) {
            out.add(p.getCommand());
        }
        return out;
    }

    /**
     * Asks the server, as the peer, for the room's record: its type and, once the call ends, a
     * nonzero close time.
     */
    private static VoipC2S.RoomInfo roomInfo(Peer peer, String room) throws Exception {
        return VoipC2S.GetRoomInfoRsp.parseFrom(peer.send("voip.signal.getRoomInfo",
                VoipC2S.GetRoomInfoReq.newBuilder().setUid(peer.uid).setRoom(room).build()).getData()).getRoomInfo();
    }

    @Test
    public void callAnswerHangUpAndRefuse() throws Exception {
        // the answer slider's idle animation never rests; frames come only as the clock moves
        ShadowChoreographer.setPaused(true);
        long me = Host.signUp("931000001", "Aye");
        Peer peer = MiLinkServer.get().signUp("+95", "931000002");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity main = Host.launch();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The call screen registers with this sensor, and after hang-up the test checks that the
        // screen's listener is gone.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));

        // the profile's voice-call button
        assertTrue(VoipUtils.startCallP2p(main, true, true, me, peer.uid));
        Activity call = Host.settle(main);
        assertEquals(VoipActivity.class, call.getClass());
        // The room the app opened for this call; every peer message below must name it.
        String room = VoipBusinessManager.INSTANCE.getRoom().getRoomId();
        assertTrue(commands(peer).contains("voip.signal.offerPush"));
        assertEquals(4, roomInfo(peer, room).getType());

        // Action 0 on both messages means the peer acknowledges the ring and then accepts, which
        // moves the manager to the connected state. The refused call sends action 1 on answer, and
        // the busy one sends action 1 on ackOffer.
        peer.send("voip.signal.ackOffer", VoipC2S.AckOfferReq.newBuilder().setUid(peer.uid).setRoom(room).setPeer(me).setAction(0).build());
        peer.send("voip.signal.answer", VoipC2S.AnswerReq.newBuilder().setUid(peer.uid).setRoom(room).setPeer(me).setAction(0).build());
        call = Host.settle(call);
        assertEquals(VoipConfig.INSTANCE.getCodeConnected(), VoipBusinessManager.INSTANCE.getCallState());
        // the peer's phone joins the media room and publishes its voice: the screen no longer says "connecting"
        ZegoLiveRoom peerPhone = new ZegoLiveRoom();
        peerPhone.initSDK(0, new byte[1], null);
        ZegoLiveRoom.setUser(String.valueOf(peer.uid), "peer");
        peerPhone.loginRoom(room, ZegoConstants.RoomRole.Audience, null);
        // The stream is named room id, underscore, peer uid; for room r1 and uid 7 that gives
        // r1_7.
        peerPhone.startPublishing(room + "_" + peer.uid, "", ZegoConstants.PublishFlag.JoinPublish);
        call = Host.settle(call);
        // An empty state label means the connecting text was cleared once the peer's stream
        // appeared.
        assertEquals("", ((TextView) call.findViewById(R.id.txt_voip_state)).getText().toString());
        peerPhone.logoutRoom();

        call.findViewById(R.id.img_voip_hangup).performClick();
        Host.settle(call);
        assertTrue(call.isFinishing());
        assertFalse(VoipBusinessManager.INSTANCE.isInCall());
        // Hanging up shows on the server side in two ways: the peer received hangUpPush, and the
        // room got a close time.
        assertTrue(commands(peer).contains("voip.signal.hangUpPush"));
        assertNotEquals(0, roomInfo(peer, room).getCloseTime());
        // the finished screen leaves the proximity sensor when it pauses and stops
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(call);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(call);
        assertFalse(shadowOf(sensors).hasListener((SensorEventListener) call));

        // a second call: the peer refuses and the screen ends the call
        assertTrue(VoipUtils.startCallP2p(main, true, true, me, peer.uid));
        call = Host.settle(main);
        String room2 = VoipBusinessManager.INSTANCE.getRoom().getRoomId();
        // Each call gets a new room.
        assertNotEquals(room, room2);
        peer.send("voip.signal.answer", VoipC2S.AnswerReq.newBuilder().setUid(peer.uid).setRoom(room2).setPeer(me).setAction(1).build());
        Host.settle(call);
        assertTrue(call.isFinishing());
        assertFalse(VoipBusinessManager.INSTANCE.isInCall());
        assertNotEquals(0, roomInfo(peer, room2).getCloseTime());

        // a third call finds the peer busy: its client refuses the offer and the screen ends the call
        assertTrue(VoipUtils.startCallP2p(main, true, true, me, peer.uid));
        call = Host.settle(main);
        String room3 = VoipBusinessManager.INSTANCE.getRoom().getRoomId();
        // No answer follows; the busy acknowledgement alone must end the call.
        peer.send("voip.signal.ackOffer", VoipC2S.AckOfferReq.newBuilder().setUid(peer.uid).setRoom(room3).setPeer(me).setAction(1).build());
        Host.settle(call);
        assertTrue(call.isFinishing());
        assertFalse(VoipBusinessManager.INSTANCE.isInCall());
    }
}
