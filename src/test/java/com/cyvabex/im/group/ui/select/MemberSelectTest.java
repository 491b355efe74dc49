/*
 * Drives GroupMemberSelectActivity three times against one group made of the owner and two peers,
 * changing its mode through the select_type extra on a single intent. First it promotes the first
 * listed row to admin and counts admins on the server. Next it removes a member other than the
 * owner and checks that the remaining peer received new pushes. Last it transfers ownership to
 * that remaining peer. Each step works on the membership the previous step left on the server, so
 * the steps must run in this order.
 */
package com.cyvabex.im.group.ui.select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.group.GroupSetup;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.group.bean.GroupMember;
import com.mi.milink.sdk.server.GroupArea;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The owner makes a member admin (select_type 3), removes a member (6) and transfers ownership (10); the server and the other member see it. */
@RunWith(RobolectricTestRunner.class)
public class MemberSelectTest {
    @Test
    public void addAdmin() throws Exception {
        // me keeps the owner's user id, so the owner's row can be skipped when choosing a member
        // to remove.
        long me = Host.signUp("912340051", "Aye");
        List<Peer> peers = new ArrayList<>();
        GroupInfo group = GroupSetup.createGroup(peers, "912340052", "912340053");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupMemberSelectActivity.class);
        intent.putExtra("group_id", group.getGroupId());
        intent.putExtra("select_type", 3);
        Activity select = Host.settle(Host.start(intent));
        RecyclerView list = select.findViewById(R.id.recyclerView);
        // Two rows are expected for a group of the owner and two peers.
        assertEquals(2, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The dialog's right button accepts the change, and settle waits for the resulting call to
        // finish.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_btn_right).performClick();
        Host.settle(select);

        GroupArea area = MiLinkServer.get().area(GroupArea.class);
        int admins = 0;
        for (Peer p : peers) {
            admins += area.role(group.getGroupId(), p.uid) == GroupArea.ADMIN ? 1 : 0;
        }
        // A single promotion must leave exactly one admin among the two peers.
        assertEquals(1, admins);

        // the owner removes a member from the member list (select_type 6); the other member is told
        intent.putExtra("select_type", 6);
        // The same intent is reused; putExtra replaces select_type while group_id stays.
        select = Host.settle(Host.start(intent));
        List<GroupMember> members = ((GroupMemberSelectActivity) select).getPresenter().getMembers();
        // If the owner is listed first, row 1 is used, so the removed member is never the owner;
        // for example, members [owner, A, B] give pos 1 and remove A.
        int pos = members.get(0).getUserId() == me ? 1 : 0;
        long gone = members.get(pos).getUserId();
        // stays is whichever of the two peers was not removed.
        Peer stays = peers.get(0).uid == gone ? peers.get(1) : peers.get(0);
        // The push count is taken before the removal, so the later comparison counts only messages
        // that follow it.
        int pushes = stays.received().size();
        list = select.findViewById(R.id.recyclerView);
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        // the confirm asks no text: its input is hidden with its frame
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.edt_input).isShown());
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_btn_right).performClick();
        Host.settle(select);
        assertFalse(area.isMember(group.getGroupId(), gone));
        assertTrue(stays.received().size() > pushes);

        // the owner hands the group to the remaining member (select_type 10)
        intent.putExtra("select_type", 10);
        select = Host.settle(Host.start(intent));
        // The push count is taken again, so the next check sees only pushes caused by the
        // transfer.
        pushes = stays.received().size();
        list = select.findViewById(R.id.recyclerView);
        // Only the owner and the remaining peer are left now, and the owner assertion below
        // expects row 0 to be that peer.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_btn_right).performClick();
        Host.settle(select);
        assertEquals(stays.uid, area.owner(group.getGroupId()));
        assertTrue(stays.received().size() > pushes);
    }
}
