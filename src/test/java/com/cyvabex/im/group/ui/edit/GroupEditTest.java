/*
 * Signs up a user, uses GroupSetup to create a group with two new peers, and opens the edit screen
 * with the cached group info as an extra. The test taps the name row, expects a single-field
 * editor opened with edit_type 2, enters a name padded with spaces and saves. It then checks that
 * both the server and the local group cache hold the trimmed name.
 */
package com.cyvabex.im.group.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.cache.group.GroupCacheManager;
import com.cyvabex.im.group.GroupSetup;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.group.ui.setting.GroupSettingSingleActivity;
import com.mi.milink.sdk.server.GroupArea;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The owner opens "edit group", taps the name row, types a new name and saves it to the server. */
@RunWith(RobolectricTestRunner.class)
public class GroupEditTest {
    @Test
    public void renameGroup() throws Exception {
        Host.signUp("912340061", "Aye");
        List<Peer> peers = new ArrayList<>();
        GroupInfo group = GroupSetup.createGroup(peers, "912340062", "912340063");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupInfoEditActivity.class);
        intent.putExtra("group_info", GroupCacheManager.INSTANCE.getGroupInfo(group.getGroupId()));
        Activity edit = Host.settle(Host.start(intent));
        // A positive height shows the name row is laid out for this user before it is clicked.
        assertTrue(edit.findViewById(R.id.item_group_name).getHeight() > 0);
        edit.findViewById(R.id.item_group_name).performClick();
        Activity single = Host.settle(edit);
        assertEquals(GroupSettingSingleActivity.class, single.getClass());
        assertEquals(2, single.getIntent().getIntExtra("edit_type", 0));
        ((EditText) single.findViewById(R.id.edt_input)).setText("  Tea club ");
        single.findViewById(R.id.base_title_bar_right_btn).performClick();
        Host.settle(single);

        assertTrue(single.isFinishing());
        assertEquals("Tea club", MiLinkServer.get().area(GroupArea.class).name(group.getGroupId()));
        // The local cache must also show the new name, not only the server.
        assertEquals("Tea club", GroupCacheManager.INSTANCE.getGroupInfo(group.getGroupId()).getGroupName());
    }
}
