/*
 * Tests the Calls tab. Bo calls the user and hangs up unanswered, then the user calls Cho, who
 * declines. The tab must list both newest first, with the missed call's title in the missed-call
 * color and an unread tag on it. Deleting the made call through a long press and the confirm
 * dialog must remove it from the adapter and from the server's call list. The offer, user and idle
 * helpers are public or static so that CallDetailTest can reuse them.
 */
package com.cyvabex.im.call.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.proto.MixchatCommon;
import com.cyvabex.im.proto.MixchatUser;
import com.cyvabex.im.proto.VoipC2S;
import com.google.android.material.tabs.TabLayout;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The Calls tab lists finished calls, one row per peer: a call the user missed and one the user made. */
@RunWith(RobolectricTestRunner.class)
public class CallFragmentTest {
    /**
     * Creates a type-4 room as from and offers it to one peer. It returns the room id, which the
     * later answer and hang-up need and which the server also reports as the call's numeric
     * roomSN.
     */
    private static String offer(Peer from, long to) throws Exception {
        String room = VoipC2S.CreateRoomRsp.parseFrom(from.send("voip.signal.createRoom",
                VoipC2S.CreateRoomReq.newBuilder().setUid(from.uid).setType(4).build()).getData()).getRoom();
        from.send("voip.signal.offer", VoipC2S.OfferReq.newBuilder().setUid(from.uid).setRoom(room).addPeer(to).build());
        return room;
    }

    /** A second user with a first name, as the server keeps it. */
    public static Peer user(String phone, String name) throws Exception {
        // Signs the user up in region "+95" and stores a first name with an empty last name, which
        // is the name the call rows show.
        Peer p = MiLinkServer.get().signUp("+95", phone);
        p.send("mixchat.user.setuserinfo", MixchatUser.SetUserInfoReq.newBuilder().setUserInfo(MixchatUser.UserInfo
                .newBuilder().setUid(p.uid).setFullName(MixchatCommon.FullName.newBuilder().setFirstName(name)
                        .setLastName(""))).build());
        return p;
    }

    /**
     * Each step moves the main looper's clock on by 100 ms and then sleeps 10 ms of real time so
     * other threads can post to it. 30 steps give 3 s of looper time in about 0.3 s of real time.
     */
    public static void idle(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    @Test
    public void callTabListsMissedAndMadeCalls() throws Exception {
        long me = Host.signUp("933000001", "Aye");
        Peer bo = user("933000002", "Bo");
        Peer cho = user("933000003", "Cho");
        // Bo calls and gives up before an answer; then a call of mine to Cho that Cho declines
        String missed = offer(bo, me);
        bo.send("voip.signal.hangUp", VoipC2S.HangUpReq.newBuilder().setUid(bo.uid).setRoom(missed).build());
        idle(30);
        // as(me) sends for the signed-up user, so this offer is a call the user makes.
        String made = offer(MiLinkServer.get().as(me), cho.uid);
        cho.send("voip.signal.answer", VoipC2S.AnswerReq.newBuilder().setUid(cho.uid).setRoom(made).setPeer(me).setAction(1).build());
        idle(30);

        Activity main = Host.launch();
        ((TabLayout) main.findViewById(R.id.activity_main_bottom_tablayout)).getTabAt(2).select();
        main = Host.settle(main);
        CallFragment calls = (CallFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("mCallFragment");
        RecyclerView list = calls.mRecyclerView;
        // Row 2 exists only once the tips row and both calls are bound.
        Host.waitFor(() -> list.findViewHolderForAdapterPosition(2) != null);
        // row 0 holds the tips; the newest call comes first
        View made_ = list.findViewHolderForAdapterPosition(1).itemView;
        View missed_ = list.findViewHolderForAdapterPosition(2).itemView;
        // The missed-call color is read from resources, so the check follows the theme's value
        // rather than a fixed number.
        int red = ContextCompat.getColor(main, R.color.voip_call_item_title_misscall);
        TextView madeTitle = made_.findViewById(R.id.item_txt_title);
        TextView missedTitle = missed_.findViewById(R.id.item_txt_title);
        assertEquals("Cho", madeTitle.getText().toString());
        assertEquals("Bo", missedTitle.getText().toString());
        assertEquals(red, missedTitle.getCurrentTextColor());
        assertNotEquals(red, madeTitle.getCurrentTextColor());
        // Only the missed call carries the unread tag; the user's own call has none.
        assertEquals(View.VISIBLE, missed_.findViewById(R.id.item_unread_tag).getVisibility());
        assertEquals(View.GONE, made_.findViewById(R.id.item_unread_tag).getVisibility());

        // a long press selects the call to Cho; the delete button and its dialog remove it here and on the server
        made_.performLongClick();
        // The delete button acts on the row the long press selected, and its confirm dialog is the
        // latest one shown.
        main.findViewById(R.id.delete_img).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete finishes off the main thread, so the test waits for the adapter to hold one
        // call.
        Host.waitFor(() -> calls.getAdapter().getDataCount() == 1);
        VoipC2S.GetCallListRsp left = VoipC2S.GetCallListRsp.parseFrom(MiLinkServer.get().as(me).send(
                "voip.signal.getCallList", VoipC2S.GetCallListReq.newBuilder().setUid(me).build()).getData());
        assertEquals(1, left.getCallCount());
        // The call that is left on the server is Bo's missed one, and its room id string parses to
        // that call's roomSN.
        assertEquals(Long.parseLong(missed), left.getCall(0).getRoomSN());
    }
}
