/*
 * Two tests of the profile screen and the name editor. The first adds a registered account as a
 * contact and opens its profile by uid. It checks the name and that the phone row has a height,
 * then uses the popup's rename item to reach the editor and saves a new first name. It verifies
 * the name on the server's contact list and feeds a result back so the profile shows the new name.
 * The second starts the editor directly with the extras a contact without a remark gets, and
 * checks that both fields are prefilled from the plain first and last names.
 */
package com.cyvabex.im.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.contact.ContactManager;
import com.cyvabex.im.contact.ContactRelationApi;
import com.cyvabex.im.proto.MixchatRelation;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** A friend's profile shows the name and its rows; "add remark" saves a remark on the server and shows it. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {
    @Test
    public void remarkFriend() throws Exception {
        long me = Host.signUp("912340011", "Aye");
        Peer peer = MiLinkServer.get().signUp("+95", "912340012");
        ContactRelationApi.addContact(0L, "912340012", "+95", "Mya", "");
        ContactManager.syncContacts(null, true);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityUserInfo.class);
        intent.putExtra("key_uin", peer.uid);
        Activity info = Host.settle(Host.start(intent));
        assertEquals("Mya", ((TextView) info.findViewById(R.id.nickname_text)).getText().toString());
        // A positive height means the row was measured and laid out; a view that is GONE would
        // report 0.
        assertTrue(info.findViewById(R.id.ll_phone_number).getHeight() > 0);

        info.findViewById(R.id.more_btn).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem rename = popup.getMenu().findItem(R.id.user_info_menu_rename);
        // The popup's listener is called directly with the menu item instead of through a click on
        // the shown menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(rename);
        // settle is expected to hand back the activity the menu item started, which the next line
        // checks by class.
        Activity edit = Host.settle(info);
        assertEquals(ActivityEditName.class, edit.getClass());
        ((EditText) edit.findViewById(R.id.edit_name_firtname_edit)).setText("Cousin");
        edit.findViewById(R.id.base_title_bar_right_btn).performClick();
        Host.settle(edit);

        assertTrue(edit.isFinishing());
        // The server's contact list for the signed-in user is read back; index 0 is the contact
        // added above, the only one this test creates.
        MixchatRelation.GetContactListResponse list = ContactRelationApi.getContactList(me);
        assertEquals("Cousin", list.getContacts(0).getFirstname());
        // The profile started the editor for a result, so the recorded request intent is answered
        // with RESULT_OK and no data; the profile is expected to show the saved name afterwards.
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Host.settle(info);
        assertEquals("Cousin", ((TextView) info.findViewById(R.id.nickname_text)).getText().toString());
    }

    @Test
    public void renameWithoutRemarkShowsBothNames() throws Exception {
        Host.signUp("912340013", "Aye");
        // what the profile's rename item sends for a contact that has no remark yet
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityEditName.class);
        intent.putExtra("extra_first", "John");
        // The remark is empty while extra_last is set, so the last-name field can only be filled
        // from extra_last.
        intent.putExtra("extra_last_remark", "");
        intent.putExtra("extra_last", "Smith");
        intent.putExtra("extra_uin", 42L);
        Activity edit = Host.settle(Host.start(intent));
        assertEquals("John", ((EditText) edit.findViewById(R.id.edit_name_firtname_edit)).getText().toString());
        assertEquals("Smith", ((EditText) edit.findViewById(R.id.edit_name_lastname_edit)).getText().toString());
    }
}
