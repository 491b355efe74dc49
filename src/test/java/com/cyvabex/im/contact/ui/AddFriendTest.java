/*
 * Fills ActivityAddFriend's country code, number and first name, then presses the title bar's
 * right button twice. A signed-up number must become a server contact and bring up
 * ActivityUserInfo for that uid. An unknown number must bring up ActivityInvite with the
 * handle_success toast. Each flow settles the front activity up to five times until the expected
 * screen is in front.
 */
package com.cyvabex.im.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import com.mi.milink.sdk.server.RelationArea;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Adding a user by number makes them a contact on the server and opens their profile; an unknown number opens the invite page. */
@RunWith(RobolectricTestRunner.class)
public class AddFriendTest {
    @Test
    public void addByNumberOpensProfile() throws Exception {
        long me = Host.signUp("912340001", "Aye");
        Peer peer = MiLinkServer.get().signUp("+95", "912340002");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);

        // Permissions are granted first, and the screen is started directly by its class.
        Activity add = Host.start(new Intent(RuntimeEnvironment.getApplication(), ActivityAddFriend.class));
        ((EditText) add.findViewById(R.id.add_friend_numpre)).setText("95");
        ((EditText) add.findViewById(R.id.add_friend_num)).setText("912340002");
        ((EditText) add.findViewById(R.id.add_friend_firtname_edit)).setText("Mya");
        add.findViewById(R.id.base_title_bar_right_btn).performClick();
        // front starts as the add screen and is replaced by whatever Host.settle reports in front.
        Activity front = add;
        // under load the request can outlast one settle
        for (int i = 0; i < 5 && !(front instanceof ActivityUserInfo); i++) {
            front = Host.settle(front);
        }

        // The contact relation is recorded on the server side.
        assertTrue(MiLinkServer.get().area(RelationArea.class).isContact(me, peer.uid));
        assertEquals(ActivityUserInfo.class, front.getClass());
        // The profile receives the peer's uid as key_uin.
        assertEquals(peer.uid, front.getIntent().getLongExtra("key_uin", 0));

        // a number nobody signed up with: the screen answers with the invite page and its own toast
        add = Host.start(new Intent(RuntimeEnvironment.getApplication(), ActivityAddFriend.class));
        ((EditText) add.findViewById(R.id.add_friend_numpre)).setText("95");
        ((EditText) add.findViewById(R.id.add_friend_num)).setText("912340009");
        ((EditText) add.findViewById(R.id.add_friend_firtname_edit)).setText("Hla");
        add.findViewById(R.id.base_title_bar_right_btn).performClick();
        front = add;
        // Same loop, up to five settles, stopping once the invite page is in front.
        for (int i = 0; i < 5 && !(front instanceof ActivityInvite); i++) {
            front = Host.settle(front);
        }
        assertEquals(ActivityInvite.class, front.getClass());
        // A positive width shows the invite button is laid out.
        assertTrue(front.findViewById(R.id.invite_btn).getWidth() > 0);
        // The last toast must match the app's handle_success string.
        assertEquals(add.getString(R.string.handle_success), ShadowToast.getTextOfLatestToast());
    }
}
