/*
 * Drives the anonymous-profile wizard through its three pages and then the edit screen, checking
 * both the local Meet cache and what the server stored. One next button moves the wizard on, and
 * the test expects it to stay disabled until the current page has input. A second account then
 * reads the profile back with anonymous.user.getinfo. That same peer reads it again after the edit
 * screen saves, so both reads use one connection and the uid from sign-up.
 */
package com.cyvabex.im.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.meet.user.cache.MeetUserManager;
import com.cyvabex.im.meet.user.ui.MUserCreateActivity;
import com.cyvabex.im.meet.user.ui.MUserEditActivity;
import com.cyvabex.im.meet.user.ui.view.FEditPreference;
import com.cyvabex.im.proto.AnonymousUser;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The three steps (name, gender, birthday) create the anonymous profile on the server; the edit screen renames it. */
@RunWith(RobolectricTestRunner.class)
public class MUserCreateTest {
    @Test
    public void wizardCreatesProfileAndEditRenamesIt() throws Exception {
        // This uid is the key for every later lookup: the server query targets it, and the local
        // buddy cache is read by it.
        long me = Host.signUp("932000001", "Mya");
        Activity create = Host.start(new Intent(RuntimeEnvironment.getApplication(), MUserCreateActivity.class));
        Host.settle(create);
        // The same button serves every page, so one reference is kept and its enabled state is
        // checked again after each page change.
        android.view.View next = create.findViewById(R.id.user_creat_next);
        assertFalse("next works before a name is typed", next.isEnabled());

        ((EditText) create.findViewById(R.id.name_edit)).setText("Moon");
        assertTrue(next.isEnabled());
        next.performClick();
        Host.settle(create);
        // After the first click the wizard is on the gender page, where next is expected to be
        // disabled again until a choice is made.
        assertFalse("next works before a gender is chosen", next.isEnabled());
        // A height above zero shows the female option was really laid out, not just present in the
        // view tree, before it is tapped.
        assertTrue(create.findViewById(R.id.female_img).getHeight() > 0);
        create.findViewById(R.id.female_img).performClick();
        next.performClick();
        Host.settle(create);
        // Nothing is entered on the birthday page; this click accepts its preset value, which the
        // later check requires to be greater than zero.
        next.performClick();
        Host.settle(create);

        assertTrue(create.isFinishing());
        assertTrue(MeetUserManager.getInstance().hasSelfBuddy());
        // A separate account reads the profile, so the checks reflect what the server stored, not
        // what the creating client cached.
        Peer peer = MiLinkServer.get().signUp("+95", "932000002");
        AnonymousUser.AnonymousInfo info = AnonymousUser.GetAnonymousInfoRsp.parseFrom(peer.send("anonymous.user.getinfo",
                AnonymousUser.GetAnonymousInfoReq.newBuilder().setUid(me).build()).getData()).getInfo();
        assertEquals("Moon", info.getUsername());
        // The test expects the female choice to be stored as 2.
        assertEquals(2, info.getGender());
        assertTrue(info.getBirthday() > 0);

        Activity edit = Host.settle(Host.start(new Intent(RuntimeEnvironment.getApplication(), MUserEditActivity.class)));
        FEditPreference name = edit.findViewById(R.id.m_edit_name);
        assertEquals("Moon", name.getEdit().getText().toString());
        name.getEdit().setText("Moonlight");
        // The title bar's right button saves; the new name is then confirmed on the server and in
        // MeetUserManager's buddy cache.
        edit.findViewById(R.id.base_title_bar_right_btn).performClick();
        Host.settle(edit);
        info = AnonymousUser.GetAnonymousInfoRsp.parseFrom(peer.send("anonymous.user.getinfo",
                AnonymousUser.GetAnonymousInfoReq.newBuilder().setUid(me).build()).getData()).getInfo();
        assertEquals("Moonlight", info.getUsername());
        assertEquals("Moonlight", MeetUserManager.getInstance().getBuddy(me).getNickname());
    }
}
