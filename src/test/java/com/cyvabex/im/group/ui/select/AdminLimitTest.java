/*
 * Builds a group of the signed-up owner and eleven peers and makes nine peers admins through
 * GroupManager. It then opens the member-select screen in add-admin mode (select_type 3), promotes
 * a tenth admin through the confirm dialog, and polls the server until the admin count reaches the
 * limit. A second tap must then show the limit toast, open no dialog and leave the count
 * unchanged. The admins helper counts peers whose role on the server is ADMIN and serves both as
 * the polling condition and as the final check.
 */
package com.cyvabex.im.group.ui.select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.group.GroupConfig;
import com.cyvabex.im.group.GroupManager;
import com.cyvabex.im.group.GroupSetup;
import com.cyvabex.im.group.bean.GroupInfo;
import com.mi.milink.sdk.server.GroupArea;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Rule: "add admin" lets the owner fill the group's admin limit (10) and refuses the next one with a toast. */
@RunWith(RobolectricTestRunner.class)
public class AdminLimitTest {
    @Test
    public void adminLimitStopsTheEleventh() throws Exception {
        Host.signUp("912340061", "Aye");
        List<Peer> peers = new ArrayList<>();
        // The eleven numbers share one prefix followed by 10 + i, so i = 0 gives a suffix of 10
        // and i = 10 gives 20, and every number is distinct.
        String[] phones = new String[11];
        for (int i = 0; i < phones.length; i++) {
            phones[i] = "9123401" + (10 + i);
        }
        GroupInfo group = GroupSetup.createGroup(peers, phones);
        List<Long> nine = new ArrayList<>();
        // Nine admins leave exactly one slot under the limit, so a single promotion through the UI
        // fills it.
        for (int i = 0; i < 9; i++) {
            nine.add(peers.get(i).uid);
        }
        AtomicBoolean done = new AtomicBoolean();
        GroupManager.INSTANCE.addOrRemoveAdmins(group.getGroupId(), nine, GroupConfig.INSTANCE.getStateActive(), msg -> done.set(true));
        // addOrRemoveAdmins reports through its callback, and waiting on the flag keeps the screen
        // from opening before the server holds all nine admins.
        Host.waitFor(done::get);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupMemberSelectActivity.class);
        intent.putExtra("group_id", group.getGroupId());
        intent.putExtra("select_type", 3);
        Activity select = Host.settle(Host.start(intent));
        RecyclerView list = select.findViewById(R.id.recyclerView);
        // Nine of the eleven peers are already admins, which leaves two, and the list is expected
        // to offer exactly that many rows.
        assertEquals(2, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.findViewById(R.id.txt_btn_right).performClick();
        GroupArea area = MiLinkServer.get().area(GroupArea.class);
        // The promotion reaches the server asynchronously, so the role count is polled instead of
        // being asserted right after the click.
        Host.waitFor(() -> admins(area, group, peers) == GroupArea.ADMIN_LIMIT);
        Host.settle(select);

        // Clearing the recorded dialog means the null check below shows that the second tap opened
        // nothing, rather than finding the first confirm.
        ShadowDialog.reset();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // idleFor runs the main-looper tasks that fall due within 500 ms, so a posted toast exists
        // before its text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(select.getString(R.string.group_admin_max_), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowDialog.getLatestDialog());

        // The count is read again from the server to confirm that the refused tap changed nothing
        // there.
        assertEquals(GroupArea.ADMIN_LIMIT, admins(area, group, peers));
    }

    /**
     * Adds one for each entry of peers whose server role is ADMIN; an empty list gives 0.
     */
    private static int admins(GroupArea area, GroupInfo group, List<Peer> peers) {
        int admins = 0;
        for (Peer p : peers) {
            admins += area.role(group.getGroupId(), p.uid) == GroupArea.ADMIN ? 1 : 0;
        }
        return admins;
    }
}
