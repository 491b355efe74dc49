/*
 * Opens the invite page from the main screen's drawer and checks its three entries against the one
 * invite_other_message_yplay string: the link entry puts it on the clipboard, the share entry
 * starts an ACTION_SEND intent aimed at one package with it as EXTRA_TEXT, and the number entry
 * opens InviteFriendsActivity with its permission bar laid out.
 */
package com.cyvabex.im.main.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.contact.ui.invite.InviteFriendsActivity;
import com.cyvabex.im.main.ui.MainActivity;
import com.google.android.material.navigation.NavigationView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drawer -> Invite: the link entry copies the invite text, WhatsApp gets it as a share, "by number" opens the phone-contacts page. */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendTest {
    @Test
    public void inviteByLinkShareAndNumber() throws Exception {
        Host.signUp("912110001", "Su");
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = (MainActivity) Host.launch();
        // The back button is pressed before the drawer's menu action, the same steps the other
        // drawer tests take.
        main.findViewById(R.id.activity_main_btn_back).performClick();
        ((NavigationView) main.findViewById(R.id.activity_main_navigationview)).getMenu()
                .performIdentifierAction(R.id.left_invite, 0);
        Activity invite = Host.settle(main);
        assertEquals(InviteFriendActivity.class, invite.getClass());
        // The expected text is read from resources, so the checks hold for whatever the string is
        // set to.
        String text = app.getString(R.string.invite_other_message_yplay);

        invite.findViewById(R.id.invite_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        invite.findViewById(R.id.invite_whatsapp).performClick();
        // Nothing else is started between the click and this read, so this intent is the one the
        // share entry sent.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));

        invite.findViewById(R.id.invite_number).performClick();
        Activity contacts = Host.settle(invite);
        assertEquals(InviteFriendsActivity.class, contacts.getClass());
        assertTrue(contacts.findViewById(R.id.per_bar_btn).getWidth() > 0); // the contacts permission bar can be answered
    }
}
