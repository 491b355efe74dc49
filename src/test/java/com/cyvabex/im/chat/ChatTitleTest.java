/*
 * Drives one signed-up user through a one-to-one chat and a group chat, clicking the title area of
 * each and checking which screen the started intent names and which id it carries. It then clicks
 * the group chat's back image and checks that the chat finishes.
 */
package com.cyvabex.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.contact.ui.ActivityUserInfo;
import com.cyvabex.im.group.GroupSetup;
import com.cyvabex.im.group.ui.info.GroupInfoActivity;
import com.mi.milink.sdk.server.Peer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A chat's title opens the peer's profile, a group chat's title its group info; the back button leaves the chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatTitleTest {
    @Test
    public void titleOpensProfileOrGroupInfo() throws Exception {
        Host.signUp("912300111", "Aye");
        List<Peer> peers = new ArrayList<>();
        // createGroup fills the empty peers list with the members it signs up, so peers.get(0)
        // below is one of the two numbers given; the returned group id is kept for the group chat.
        long gid = GroupSetup.createGroup(peers, "912300112", "912300113").getGroupId();

        Activity chat = Host.openChat(0, peers.get(0).uid);
        chat.findViewById(R.id.title_container).performClick();
        Intent profile = shadowOf(chat).getNextStartedActivity();
        assertEquals(ActivityUserInfo.class.getName(), profile.getComponent().getClassName());
        // The extra defaults to 0 when absent, so a missing key fails the comparison instead of
        // throwing.
        assertEquals(peers.get(0).uid, profile.getLongExtra("key_uin", 0));

        Activity group = Host.openChat(1, gid);
        group.findViewById(R.id.title_container).performClick();
        Intent info = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GroupInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(gid, info.getLongExtra("group_id", 0));
        // the title bar's back leaves the chat
        group.findViewById(R.id.back_image).performClick();
        assertTrue(group.isFinishing());
    }
}
