/*
 * Registers a peer named Thida on the MiLink server before the app launches, then drives the login
 * page twice. A three-digit number must raise the invalid-number dialog and leave the pager on
 * page 0. The peer's number must move the pager to the code page, and once a code is typed the
 * login must finish into that existing account.
 */
package com.cyvabex.im.main.ui.start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.views.edittext.FNumberEditText;
import com.cyvabex.im.main.ui.MainActivity;
import com.cyvabex.im.proto.MixchatCommon;
import com.cyvabex.im.proto.MixchatUser;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** On the login pages a malformed number gets the invalid-number message; a number that has an account signs in to it and its name. */
@RunWith(RobolectricTestRunner.class)
public class SignInPagesTest {
    @Test
    public void malformedThenKnownNumber() throws Exception {
        Host.ready();
        Peer known = MiLinkServer.get().signUp("+95", "923456789");
        // Setting the name on the server before launch lets the final assertion confirm that the
        // client took the first name from the server account.
        known.send("mixchat.user.setuserinfo", MixchatUser.SetUserInfoReq.newBuilder().setUserInfo(MixchatUser.UserInfo.newBuilder()
                .setFullName(MixchatCommon.FullName.newBuilder().setFirstName("Thida").setLastName(""))).build());
        Activity login = Host.launch();
        ViewPager pager = login.findViewById(R.id.activity_login_pager);
        ((EditText) login.findViewById(R.id.login_mobile_numpre)).setText("95");
        EditText number = ((FNumberEditText) login.findViewById(R.id.login_mobile_edittext)).getEditText();

        number.setText("123");
        login.findViewById(R.id.activity_login_next).performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog invalid = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.check_mobile_num_or_area_code),
                ((TextView) invalid.findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, pager.getCurrentItem());
        invalid.dismiss();
        // Idling the main looper after the dismiss lets the dialog's teardown finish before the
        // next tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(400); // the page takes one tap per 0.3 s

        number.setText("923456789");
        login.findViewById(R.id.activity_login_next).performClick();
        Host.waitFor(() -> pager.getCurrentItem() == 1);
        ((EditText) ((ViewGroup) login.findViewById(R.id.login_confirm_edit)).getChildAt(0)).setText("12345");
        Host.waitFor(login::isFinishing);
        assertEquals(MainActivity.class, Host.settle(login).getClass());
        // Matching known.uid shows the login reused the peer's account instead of creating
        // another.
        assertEquals(known.uid, AccountManager3.getInstance().getUuid());
        assertEquals("Thida", AccountManager3.getInstance().getFirstName());
    }
}
