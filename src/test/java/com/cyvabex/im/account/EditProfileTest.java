/*
 * Runs the profile editor against MiLinkServer. It signs the user up, lets a second server user
 * take "takenname", opens the main screen and goes through the drawer header to ActivityEditInfo,
 * then saves three times. A blank first name is refused on the page and a taken user name after
 * the server answers. A free user name finishes the page and lands in the server's UserArea and in
 * AccountManager3.
 */
package com.cyvabex.im.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.contact.ui.ActivityEditInfo;
import com.cyvabex.im.main.ui.MainActivity;
import com.cyvabex.im.proto.MixchatUser;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import com.mi.milink.sdk.server.UserArea;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawer header opens my profile; a blank first name and a taken user name are refused, a free one is saved on the server and in the account. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {
    @Test
    public void editNamesAndUserName() throws Exception {
        long uin = Host.signUp("912040001", "Aye");
        // The second account claims "takenname" before the app starts, so the second save has a
        // name to collide with.
        Peer other = MiLinkServer.get().signUp("+95", "912040002");
        other.send("mixchat.user.setuserinfo", MixchatUser.SetUserInfoReq.newBuilder()
                .setUserInfo(MixchatUser.UserInfo.newBuilder().setUid(other.uid).setUserName("takenname")).build());

        MainActivity main = (MainActivity) Host.launch();
        // The back button is clicked before the drawer's header, since the way to the profile goes
        // through the drawer.
        main.findViewById(R.id.activity_main_btn_back).performClick();
        NavigationView nav = main.findViewById(R.id.activity_main_navigationview);
        nav.getHeaderView(0).performClick();
        Activity edit = Host.settle(main);
        assertEquals(ActivityEditInfo.class, edit.getClass());
        EditText first = edit.findViewById(R.id.edit_info_first_edit);
        assertEquals("Aye", first.getText().toString());

        // A single space counts as blank. The error is checked right after the click with no wait,
        // so the page must set it while handling the click.
        first.setText(" ");
        edit.findViewById(R.id.base_title_bar_right_btn).performClick();
        assertNotNull(((TextInputLayout) edit.findViewById(R.id.edit_info_first_layout)).getError());
        // the error shows under its input, and the title bar has its back button
        assertTrue(edit.findViewById(R.id.edit_info_first_layout).getWidth() > 0 && edit.findViewById(R.id.base_title_bar_back_btn).getWidth() > 0);

        first.setText("Hla");
        ((EditText) edit.findViewById(R.id.edit_info_last_edit)).setText("Min");
        ((EditText) edit.findViewById(R.id.edit_info_username_edit)).setText("takenname");
        edit.findViewById(R.id.base_title_bar_right_btn).performClick();
        TextInputLayout userLayout = edit.findViewById(R.id.edit_info_username_layout);
        // The taken-name error arrives only after the server's reply, hence waitFor. The page
        // stays open and the server still has first name "Aye", so nothing from the refused save
        // was written.
        Host.waitFor(() -> userLayout.getError() != null);
        assertFalse(edit.isFinishing());
        assertEquals("Aye", MiLinkServer.get().area(UserArea.class).get(uin).firstName);

        ((EditText) edit.findViewById(R.id.edit_info_username_edit)).setText("hlamin77");
        edit.findViewById(R.id.base_title_bar_right_btn).performClick();
        // The page finishing is the sign of a successful save. After that the server holds all
        // three fields and the local account has the new first name.
        Host.waitFor(edit::isFinishing);
        UserArea.User me = MiLinkServer.get().area(UserArea.class).get(uin);
        assertEquals("Hla", me.firstName);
        assertEquals("Min", me.lastName);
        assertEquals("hlamin77", me.userName);
        assertEquals("Hla", AccountManager3.getInstance().getFirstName());
    }
}
