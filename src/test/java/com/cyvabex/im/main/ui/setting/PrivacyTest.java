/*
 * Has the user block a second server user through ContactRelationApi and waits for the server's
 * RelationArea to record it, then walks drawer, Settings, Privacy, Blocked users. The list must
 * fill with that one entry, whose right-hand item reads remove_from_blacklist; pressing it must
 * clear the block on the server and then empty the list.
 */
package com.cyvabex.im.main.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.contact.ContactRelationApi;
import com.cyvabex.im.contact.ui.BlockListActivity;
import com.cyvabex.im.main.ui.MainActivity;
import com.google.android.material.navigation.NavigationView;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import com.mi.milink.sdk.server.RelationArea;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings -> Privacy -> Blocked users lists a blocked user; its unblock button frees it on the server and empties the list. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {
    @Test
    public void blockedUserIsListedAndUnblocked() throws Exception {
        long uin = Host.signUp("912490001", "Win");
        Peer other = MiLinkServer.get().signUp("+95", "912490002");
        RelationArea relations = MiLinkServer.get().area(RelationArea.class);
        MainActivity main = (MainActivity) Host.launch();
        ContactRelationApi.blockUserAsync(main, uin, other.uid, null);
        // The block is in place on the server before the list page opens, so the page has an entry
        // to load.
        Host.waitFor(() -> relations.isBlocked(uin, other.uid));

        main.findViewById(R.id.activity_main_btn_back).performClick();
        ((NavigationView) main.findViewById(R.id.activity_main_navigationview)).getMenu()
                .performIdentifierAction(R.id.left_setting, 0);
        Activity settings = Host.settle(main);
        settings.findViewById(R.id.activity_settings_privacy).performClick();
        Activity privacy = Host.settle(settings);
        assertEquals(PrivacyActivity.class, privacy.getClass());
        privacy.findViewById(R.id.activity_privacy_block).performClick();
        Activity blocked = Host.settle(privacy);
        assertEquals(BlockListActivity.class, blocked.getClass());

        ListView list = blocked.findViewById(R.id.activity_block_list);
        // The adapter can still be unset when the page opens, so the wait checks for null before
        // counting.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals(blocked.getString(R.string.remove_from_blacklist), ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.block_list_item_right)).getText().toString());
        // getView with no view to reuse builds a row fresh from the adapter, and its right-hand
        // item carries the unblock click.
        list.getAdapter().getView(0, null, list).findViewById(R.id.block_list_item_right).performClick();
        Host.waitFor(() -> !relations.isBlocked(uin, other.uid));
        // The list is only checked after the server shows the block gone, so an empty list follows
        // from the unblock.
        Host.waitFor(() -> list.getAdapter().getCount() == 0);
    }
}
