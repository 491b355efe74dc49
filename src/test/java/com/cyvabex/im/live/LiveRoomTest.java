/*
 * Runs three tests of live rooms against the in-process MiLinkServer. The first goes live as
 * anchor from the group chat's live card, has a second account apply for a seat through raw signal
 * commands, accepts the request, and ends the live, checking the guest's pushes and the room's
 * close value. The second makes the server fail hang-ups, moves the anchor to another group so the
 * failed hang-up joins the retry list, then registers LiveArea again and reports a reconnect so
 * the retry closes the first room. The third checks FDIndicatorView's dot count and selection. got
 * and closeOf read a peer's received packets and a room's close value.
 */
package com.cyvabex.im.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.cache.group.GroupCacheManager;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.group.ui.creat.LiveCreatPbHelper;
import com.cyvabex.im.live.widget.FDIndicatorView;
import com.cyvabex.im.proto.LiveC2S;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.server.LiveArea;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The owner goes live from the group chat's live card, seats a guest who applied, and ends the live. */
@RunWith(RobolectricTestRunner.class)
public class LiveRoomTest {
    /**
     * Scans the packets the peer has received and returns true at the first one with this command;
     * it returns false when none matches or nothing was received.
     */
    private static boolean got(Peer peer, String command) {
        for (PacketData p : peer.received()) {
            if (p.getCommand().equals(command)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends getRoomInfo as the given peer and returns the room's close value; checked send and
     * parse failures are rethrown as AssertionError, so the method needs no throws clause and
     * fails the test.
     */
    private static long closeOf(Peer peer, long gid) {
        try {
            return LiveC2S.LiveGetRoomInfoRsp.parseFrom(peer.send("live.signal.getRoomInfo", LiveC2S.LiveGetRoomInfoReq
                    .newBuilder().setRoomId(String.valueOf(gid)).build()).getData()).getRoomInfo().getClose();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void anchorGoesLiveSeatsGuestAndEnds() throws Exception {
        Host.signUp("931000006", "Zaw");
        // category 1: the card takes a group of category 0 for a plain group
        long gid = LiveCreatPbHelper.createLiveGroup("Card room", "", "", 1).getGroupId();
        String room = String.valueOf(gid);
        // Audio and storage permissions are granted in advance, so going live is not held up by a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The group's info is fetched into the cache and awaited, so the chat and its card find it
        // when they open; the callback does nothing.
        GroupCacheManager.INSTANCE.fetchGroupInfo(gid, msg -> { });
        Host.waitFor(() -> GroupCacheManager.INSTANCE.getCachedGroupInfo(gid) != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageChatActivity.class);
        intent.putExtra("extra_buddy_type", 1);
        intent.putExtra("extra_target", gid);
        Activity chat = Host.settle(Host.start(intent));
        LiveCardView card = chat.findViewById(R.id.live_cardview);
        // Starting live waits until the card has built its pre-live view.
        Host.waitFor(() -> card.getMBeforeView() != null);

        card.startLive();
        // startLive asks for confirmation first, and the positive button goes ahead.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the manager's living state and the card's main view must be present, which shows
        // that the anchor is on air in both.
        Host.waitFor(() -> LiveBusinessManager.INSTANCE.isLiving() && card.getMMainView() != null);

        // The second account is signed up directly on the server and acts as the guest, with its
        // own connection.
        Peer guest = MiLinkServer.get().signUp("+95", "931000016");
        // The guest applies for seat 1, and the server must answer with code 0.
        assertEquals(0, LiveC2S.ApplyRsp.parseFrom(guest.send("live.signal.apply", LiveC2S.ApplyReq.newBuilder()
                .setRoomId(room).setApplyId(guest.uid).setSeatId(1).build()).getData()).getCode());
        // The apply must reach the anchor's LiveInfo before it can be accepted.
        Host.waitFor(() -> LiveBusinessManager.INSTANCE.getLiveInfo().hasApplyUid(guest.uid));
        LiveBusinessManager.INSTANCE.handleAnchorAckGuestApply(guest.uid, true);
        Host.waitFor(() -> got(guest, "live.signal.ackApplyPush"));

        LiveBusinessManager.INSTANCE.handleAnchorOrGuestEndLive(true, true, 0);
        Host.waitFor(() -> got(guest, "live.signal.hangUpPush") && card.getMEndDialog() != null);
        LiveC2S.LiveGetRoomInfoRsp info = LiveC2S.LiveGetRoomInfoRsp.parseFrom(guest.send("live.signal.getRoomInfo",
                LiveC2S.LiveGetRoomInfoReq.newBuilder().setRoomId(room).build()).getData());
        // A close value above zero marks the room as closed on the server.
        assertTrue(info.getRoomInfo().getClose() > 0);
    }

    @Test
    public void anchorLeavingForAnotherGroupRetriesAFailedHangup() throws Exception {
        Host.signUp("931000007", "Hla");
        long gid = LiveCreatPbHelper.createLiveGroup("Left room", "", "", 1).getGroupId();
        GroupCacheManager.INSTANCE.fetchGroupInfo(gid, msg -> { });
        Host.waitFor(() -> GroupCacheManager.INSTANCE.getCachedGroupInfo(gid) != null);
        LiveBusinessManager live = LiveBusinessManager.INSTANCE;
        live.initLive(gid, 1);
        Host.waitFor(() -> live.getLiveState() == 7);
        // startAnchorLive runs only after the state set up by initLive has been reached.
        live.startAnchorLive();
        Host.waitFor(live::isLiving);
        MiLinkServer server = MiLinkServer.get();
        // The override answers every hang-up with code 500, so the hang-up sent when the anchor
        // leaves this room fails.
        server.on("live.signal.hangUp", call -> LiveC2S.LiveHangUpRsp.newBuilder().setCode(500).build());

        // Initialising live for a second group makes the anchor leave the first, and that failed
        // hang-up is expected in the retry list.
        live.initLive(LiveCreatPbHelper.createLiveGroup("Next room", "", "", 1).getGroupId(), 2);
        Host.waitFor(() -> !live.getRetryList().isEmpty());
        // LiveArea is registered with the server again before the retry, and the retried hang-up
        // is expected to close the room instead of getting the 500 answer.
        server.area(LiveArea.class).register(server);
        // Reporting a network reconnect starts the retry of the queued hang-up.
        live.onNetWorkConnect(0L);
        Peer peer = server.signUp("+95", "931000017");
        // A freshly signed-up account polls the first room until the server marks it closed.
        Host.waitFor(() -> closeOf(peer, gid) > 0);
        assertTrue(closeOf(peer, gid) > 0);
    }

    @Test
    public void indicatorDotsFollowCountAndSelection() {
        // the first count makes its dots
        FDIndicatorView dots = new FDIndicatorView(RuntimeEnvironment.getApplication(), null);
        dots.setViewCount(2, 0);
        assertEquals(2, dots.getChildCount());
        assertTrue(dots.getChildAt(0).isSelected());
        // a shrunk count selects the remaining dot
        dots = new FDIndicatorView(RuntimeEnvironment.getApplication(), null);
        dots.setViewCount(3, 1);
        dots.setViewCount(2, 0);
        assertEquals(2, dots.getChildCount());
        assertTrue(dots.getChildAt(0).isSelected());
        assertFalse(dots.getChildAt(1).isSelected());
        // a grown count with a new dot selected clears the old one
        dots = new FDIndicatorView(RuntimeEnvironment.getApplication(), null);
        dots.setViewCount(2, 1);
        dots.setViewCount(3, 2);
        assertFalse(dots.getChildAt(1).isSelected());
        assertTrue(dots.getChildAt(2).isSelected());
    }
}
