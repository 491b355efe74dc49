/*
 * Signs up a user and opens the live square, which shows the server's banners in a pager and its
 * rooms in two fragments, popular and new, each backed by a SquareAdapter. It checks two banners,
 * a laid-out popular list with a visible room name, two popular rooms in a set order with the
 * first one free, and one new room. It then starts LiveRandomActivity, pumps the looper until that
 * screen opens a chat, and checks that it finished and that the chat's group is one of two named
 * rooms.
 */
package com.cyvabex.im.live.ui.square;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.live.adapter.SquareAdapter;
import com.cyvabex.im.live.ui.random.LiveRandomActivity;
import com.mi.milink.sdk.server.GroupArea;
import com.mi.milink.sdk.server.MiLinkServer;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The live square shows the server's banners and rooms, popular and new; a random room opens one on air. */
@RunWith(RobolectricTestRunner.class)
public class LiveSquareTest {
    @Test
    public void squareListsServerRoomsAndRandomOpensOneOnAir() throws Exception {
        Host.signUp("931000001", "Thiri");
        LiveSquareActivity square = (LiveSquareActivity) Host.settle(Host.start(
                new Intent(RuntimeEnvironment.getApplication(), LiveSquareActivity.class)));
        SquareAdapter popular = (SquareAdapter) square.getPopularFragment().recyclerView.getAdapter();
        SquareAdapter fresh = (SquareAdapter) square.getNewFragment().recyclerView.getAdapter();
        assertEquals(2, square.mBanner.getMViewPager().getAdapter().getCount());
        // Heights above zero show that the list and its first row's name were actually laid out,
        // not only that the adapter holds data.
        assertTrue(square.getPopularFragment().recyclerView.getHeight() > 0);
        assertTrue(square.getPopularFragment().recyclerView.getChildAt(0).findViewById(R.id.live_txt_room_name).getHeight() > 0);
        assertEquals(2, popular.getRoomCount());
        assertEquals("Evening songs", popular.getRoom(0).getTitle());
        assertTrue(popular.getRoom(0).isFree());
        assertEquals("Talk corner", popular.getRoom(1).getTitle());
        assertEquals(1, fresh.getRoomCount());
        assertEquals("New voices", fresh.getRoom(0).getTitle());

        // This screen is started without settle, because it opens a chat by itself and finishes.
        LiveRandomActivity random = (LiveRandomActivity) Host.start(
                new Intent(RuntimeEnvironment.getApplication(), LiveRandomActivity.class));
        Intent chat = null;
        // At most 100 rounds of 100 ms looper time, and the loop stops as soon as a start is
        // recorded.
        for (int i = 0; i < 100 && chat == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
            chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertTrue(random.isFinishing());
        // extra_target holds a group id, and the server maps it back to the group's name.
        String room = MiLinkServer.get().area(GroupArea.class).name(chat.getLongExtra("extra_target", 0));
        // Talk corner is not among the allowed names, so the random room must be one of these two;
        // the room name is the failure message.
        assertTrue(room, Arrays.asList("Evening songs", "New voices").contains(room));
    }
}
