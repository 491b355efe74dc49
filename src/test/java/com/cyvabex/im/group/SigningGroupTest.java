/*
 * Builds a group on the server whose owner adds the signed-in user as a member, sets its live
 * status to 1 and records a contract offer from the owner to that user. The test opens the pending
 * list, taps its first row to reach the per-group screen and declines the contract shown in row 1.
 * It then checks the row's text and the status the server returns to the owner.
 */
package com.cyvabex.im.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.main.ui.activity.PendingChildActivity;
import com.cyvabex.im.main.ui.activity.PendingMsgActivity;
import com.cyvabex.im.proto.GroupC2S;
import com.cyvabex.im.proto.MiliaoContractC2S;
import com.mi.milink.sdk.server.ContractArea;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A live group whose owner invited me to sign as host is listed; I open it and decline the contract. */
@RunWith(RobolectricTestRunner.class)
public class SigningGroupTest {
    @Test
    public void declineContract() throws Exception {
        long me = Host.signUp("912340111", "Aye");
        Peer owner = MiLinkServer.get().signUp("+95", "912340112");
        // The signed-in uid is passed as the only member besides the owner.
        long gid = GroupSetup.createGroupAs(owner, "Night radio", me).getGroupId();
        owner.send("mixchat.groupmanage.setlivegroup", GroupC2S.SetLiveGroupReq.newBuilder().setGid(gid).setStatus(1).build());
        // The last argument is a timestamp one day, 86,400,000 ms, after the current time.
        MiLinkServer.get().area(ContractArea.class).offer(gid, owner.uid, me, 0.6, 0.4, System.currentTimeMillis() + 86400000L);

        Activity list = Host.settle(Host.start(new Intent(RuntimeEnvironment.getApplication(), PendingMsgActivity.class)));
        RecyclerView groups = list.findViewById(R.id.recyclerView);
        View row = groups.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Night radio", ((TextView) row.findViewById(R.id.txt_groupname)).getText().toString());
        row.performClick();
        Activity child = Host.settle(list);
        assertEquals(PendingChildActivity.class, child.getClass());

        RecyclerView contracts = child.findViewById(R.id.recyclerView);
        // The contract is read from position 1; both the agree and decline images must have a
        // width, meaning they were laid out before the decline is tapped.
        View contract = contracts.findViewHolderForAdapterPosition(1).itemView;
        assertTrue(contract.findViewById(R.id.agree_img).getWidth() > 0 && contract.findViewById(R.id.disagree_img).getWidth() > 0);
        contract.findViewById(R.id.disagree_img).performClick();
        Host.settle(child);

        assertEquals(child.getString(R.string.already_declined), ((TextView) contract.findViewById(R.id.prove_txt)).getText().toString());
        // The owner queries the contract list for the group, and the first contract's status is
        // expected to be 6 after the decline.
        MiliaoContractC2S.GetContractListRsp rsp = MiliaoContractC2S.GetContractListRsp.parseFrom(owner.send("miliao.contract.multiget",
                MiliaoContractC2S.GetContractListReq.newBuilder().setGroupId(gid).build()).getData());
        assertEquals(6, rsp.getContract(0).getStatus());
    }
}
