/*
 * Signs up the owner, creates a group with two other members, and registers the first peer as a
 * live anchor before opening the live-management screen for that group. The screen's host row must
 * then read one. Turning the live switch on and settling must make the server list the group among
 * live groups and mark the local cached group info as flagged. Each step reads state that the
 * previous step left in process-wide singletons, so the order sign-up, create, add anchor, open
 * must be kept.
 */
package com.cyvabex.im.group.ui.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.base.views.FPreference;
import com.cyvabex.im.cache.group.GroupCacheManager;
import com.cyvabex.im.group.GroupManager;
import com.cyvabex.im.group.GroupSetup;
import com.cyvabex.im.group.bean.GroupInfo;
import com.mi.milink.sdk.server.GroupArea;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The owner's live management shows the server's host count; switching live on turns the group live on the server. */
@RunWith(RobolectricTestRunner.class)
public class GroupLiveManageTest {
    @Test
    public void hostsAndLiveSwitch() throws Exception {
        Host.signUp("912340071", "Aye");
        List<Peer> peers = new ArrayList<>();
        GroupInfo group = GroupSetup.createGroup(peers, "912340072", "912340073");
        // The anchor is added before the activity starts, so the host count the screen loads when
        // it opens already includes this peer; the trailing arguments are passed as given.
        GroupManager.INSTANCE.addLiveAnchor(group.getGroupId(), peers.get(0).uid, 1, null);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupLiveMangeActivity.class);
        intent.putExtra("group_id", group.getGroupId());
        // settle lets the activity's startup work finish, so the host row is read after it has
        // loaded.
        GroupLiveMangeActivity manage = (GroupLiveMangeActivity) Host.settle(Host.start(intent));
        FPreference hosts = manage.findViewById(R.id.live_host_manage);
        assertEquals("1", ((TextView) hosts.findViewById(R.id.base_preference_right_text)).getText().toString());

        ((FPreference) manage.findViewById(R.id.live_open_switch)).setChecked(true);
        Host.settle(manage);
        // live starts false and is OR-ed once per listed group, so the check passes if any entry
        // has this id, whatever order the server returns them in.
        boolean live = false;
        for (com.cyvabex.im.proto.GroupC2S.GroupBaseInfo g : MiLinkServer.get().area(GroupArea.class).groupsWhere(0, true)) {
            live |= g.getGroupId() == group.getGroupId();
        }
        assertTrue(live);
        // The cached flag is checked as well, so the switch must update the local cache and not
        // only the server.
        assertTrue(GroupCacheManager.INSTANCE.getCachedGroupInfo(group.getGroupId()).isFlagSet());
    }
}
