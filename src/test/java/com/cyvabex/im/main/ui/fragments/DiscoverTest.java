/*
 * Seeds a second server user's Discover post through MiLink, then has the signed-up user send a
 * photo post with a caption through DiscoverSendActivity. After the send page finishes, the
 * Discover tab is selected and the groups page inside DiscoverFragment must list at least two
 * items. Native graphics and a fixed screen size let the last wait check real measured heights and
 * widths.
 */
package com.cyvabex.im.main.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.live.bean.DiscoverInfo;
import com.cyvabex.im.live.ui.square.DiscoverSendActivity;
import com.cyvabex.im.live.view.GroupDiscoverFragment;
import com.cyvabex.im.main.ui.MainActivity;
import com.cyvabex.im.proto.MsgFlowC2S;
import com.google.android.material.tabs.TabLayout;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A photo shared to Discover reaches the server; the Discover tab's groups page lists it beside another user's post. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DiscoverTest {
    @Test
    public void shareAndListDiscoverPosts() throws Exception {
        long uin = Host.signUp("912080001", "Thu");
        // The other user is signed up on the server directly, so only the test user goes through
        // the app.
        Peer other = MiLinkServer.get().signUp("+95", "912080002");
        other.send("msgflow.signal.addMsg", MsgFlowC2S.MsgFlowAddReq.newBuilder().setUid(other.uid)
                .setMsgType(1).setMsgTitle("Rain").build());
        MainActivity main = (MainActivity) Host.launch();

        // The photo is described by URL, file name and a 100 by 80 size, with type 1 like the
        // seeded post and the test user's uid, instead of being picked in the app.
        DiscoverInfo photo = new DiscoverInfo();
        photo.msgType = 1;
        photo.userId = uin;
        photo.msgUrl = "http://files.example/p.jpg";
        photo.fileName = "p.jpg";
        photo.width = 100;
        photo.height = 80;
        photo.timestamp = System.currentTimeMillis();
        DiscoverSendActivity.start(main, photo);
        Activity send = Host.settle(main);
        assertEquals(DiscoverSendActivity.class, send.getClass());
        ((EditText) send.findViewById(R.id.edit_input)).setText("Sunset");
        send.findViewById(R.id.gallery_title_send).performClick();
        // Waiting on isFinishing holds the tab checks until the send page is done.
        Host.waitFor(send::isFinishing);

        TabLayout tabs = main.findViewById(R.id.activity_main_bottom_tablayout);
        tabs.getTabAt(1).select();
        Host.settle(main);
        DiscoverFragment discover = (DiscoverFragment) main.getSupportFragmentManager().findFragmentByTag("mDiscoverFragment");
        GroupDiscoverFragment groups = null;
        // The groups page is a child fragment of DiscoverFragment, found by type; if none is
        // there, groups stays null and the next line throws.
        for (Fragment f : discover.getChildFragmentManager().getFragments()) {
            if (f instanceof GroupDiscoverFragment) {
                groups = (GroupDiscoverFragment) f;
            }
        }
        RecyclerView list = groups.getView().findViewById(R.id.recyclerView);
        // At least two items: the seeded post and the one just sent.
        Host.waitFor(() -> list.getAdapter().getItemCount() >= 2);
        // the Popular page shows its entry buttons and each room's name
        Host.waitFor(() -> main.findViewById(R.id.live_txt_room_name) != null
                && main.findViewById(R.id.live_txt_room_name).getHeight() > 0 && main.findViewById(R.id.txt_btn_random).getWidth() > 0);
    }
}
