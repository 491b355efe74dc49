/*
 * Registers an owner who creates a named group on the server, then starts a VIEW intent for a
 * share link carrying the group's code. The test steps the main looper in 100 ms slices, up to 50
 * times, and pops each started activity until one is the chat screen. It then checks the chat's
 * extras and that the group's name reached the group cache.
 */
package com.cyvabex.im.group;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.cyvabex.im.Host;
import com.cyvabex.im.cache.group.GroupCacheManager;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.proto.GroupC2S;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** A shared group link opened from outside looks the group up by its code and opens its chat. */
@RunWith(RobolectricTestRunner.class)
public class GroupLinkTest {
    @Test
    public void linkOpensGroupChat() throws Exception {
        Host.signUp("912340101", "Aye");
        Peer owner = MiLinkServer.get().signUp("+95", "912340102");
        GroupC2S.GroupBaseInfo group = GroupSetup.createGroupAs(owner, "Book club");

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("cyvabex://share/group?groupcode=" + group.getGroupCode()));
        Host.start(view);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent chat = null;
        // The lookup finishes asynchronously, so each pass advances the looper clock by 100 ms,
        // capping the wait at 50 × 100 ms = 5 seconds of looper time; activities started before
        // the chat are popped and dropped, and if none matches, chat stays null and the next line
        // throws.
        for (int i = 0; i < 50 && chat == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = app.getNextStartedActivity();
            chat = next != null && next.getComponent().getClassName().equals(MessageChatActivity.class.getName()) ? next : null;
        }
        assertEquals(1, chat.getIntExtra("extra_buddy_type", 0));
        assertEquals(group.getGroupId(), chat.getLongExtra("extra_target", 0));
        assertEquals("Book club", GroupCacheManager.INSTANCE.getCachedGroupInfo(group.getGroupId()).getGroupName());
    }
}
