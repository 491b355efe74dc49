/*
 * Bo opens two group rooms (type 4) that offer a call to the user and Cho; Cho answers and both
 * hang up, and the user never answers. Then the test opens the Calls tab and taps the group's row.
 * On CallDetailActivity it checks the member names, the "2 missed calls" tip and a 0s duration,
 * and saves a screenshot. Last, it opens CallMemberActivity and counts its rows. Users and looper
 * idling come from CallFragmentTest's helpers.
 */
package com.cyvabex.im.call.ui.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.call.ui.history.CallFragment;
import com.cyvabex.im.call.ui.history.CallFragmentTest;
import com.cyvabex.im.call.ui.members.CallMemberActivity;
import com.cyvabex.im.proto.VoipC2S;
import com.google.android.material.tabs.TabLayout;
import com.mi.milink.sdk.server.Peer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A group call's record opens from the Calls tab and tells how many calls I missed; its members list shows who took part. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallDetailTest {
    @Test
    public void groupCallDetailAndMembers() throws Exception {
        long me = Host.signUp("934000001", "Aye");
        Peer bo = CallFragmentTest.user("934000002", "Bo");
        Peer cho = CallFragmentTest.user("934000003", "Cho");
        // twice Bo calls Cho and me; Cho talks, I never answer
        for (int i = 0; i < 2; i++) {
            // The room id comes from the createRoom reply's data, and the offer, answer and both
            // hang-ups all name it.
            String room = VoipC2S.CreateRoomRsp.parseFrom(bo.send("voip.signal.createRoom",
                    VoipC2S.CreateRoomReq.newBuilder().setUid(bo.uid).setType(4).build()).getData()).getRoom();
            bo.send("voip.signal.offer", VoipC2S.OfferReq.newBuilder().setUid(bo.uid).setRoom(room).addPeer(me).addPeer(cho.uid).build());
            cho.send("voip.signal.answer", VoipC2S.AnswerReq.newBuilder().setUid(cho.uid).setRoom(room).setPeer(bo.uid).setAction(0).build());
            bo.send("voip.signal.hangUp", VoipC2S.HangUpReq.newBuilder().setUid(bo.uid).setRoom(room).build());
            cho.send("voip.signal.hangUp", VoipC2S.HangUpReq.newBuilder().setUid(cho.uid).setRoom(room).build());
            // Each round lets three seconds of main-looper time pass, so the call's end reaches
            // the app before the next room opens.
            CallFragmentTest.idle(30);
        }

        Activity main = Host.launch();
        ((TabLayout) main.findViewById(R.id.activity_main_bottom_tablayout)).getTabAt(2).select();
        main = Host.settle(main);
        CallFragment calls = (CallFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("mCallFragment");
        RecyclerView list = calls.mRecyclerView;
        // Row 0 of the Calls list holds the tips, so the group's record is row 1. The list fills
        // asynchronously, hence waitFor.
        Host.waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Activity detail = Host.settle(main);
        assertEquals(CallDetailActivity.class, detail.getClass());
        RecyclerView rows = detail.findViewById(R.id.recyclerView);
        // Row 0 of the detail list is its header, with the member names and the unread tip; row 1
        // is a call entry.
        TextView names = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txt_member_name);
        assertTrue(names.getText().toString().contains("Bo"));
        assertTrue(names.getText().toString().contains("Cho"));
        // Both rounds count as missed, because the user answered neither.
        assertEquals("2 missed calls", ((TextView) rows.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.txt_unread_tip)).getText().toString());
        // The user never joined, so the call entry shows a duration of 0s.
        assertEquals("0s", ((TextView) rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_txt_duration)).getText().toString());
        Host.screenshot(detail, "call-detail");

        Thread.sleep(900); // the screen takes one tap per 0.8 s
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txt_member).performClick();
        // settle hands back the activity now in front, here the members page the tap opened.
        Activity members = Host.settle(detail);
        assertEquals(CallMemberActivity.class, members.getClass());
        RecyclerView memberRows = members.findViewById(R.id.recyclerView);
        // the user, Bo and Cho
        assertEquals(3, memberRows.getAdapter().getItemCount());
    }
}
