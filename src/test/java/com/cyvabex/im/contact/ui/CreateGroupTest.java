/*
 * Drives group creation through three screens against the in-process server. Two accounts are
 * registered and added as contacts, then the main screen's floating button is expected to start a
 * chooser with select_type 0. The chooser's first row is expected to start a picker with
 * select_type 6. The test ticks the rows titled with the two contact names, confirms, and hands
 * the picker's result back to the chooser by hand. It then checks that the chooser returned a
 * group conversation whose target id is a server group owned by the signed-in user, with both
 * peers as members.
 */
package com.cyvabex.im.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.contact.ContactManager;
import com.cyvabex.im.contact.ContactRelationApi;
import com.mi.milink.sdk.server.GroupArea;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Main's start-chat button, the picker's "new group" row, two friends ticked: a group is created on the server and its conversation is handed back. */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupTest {
    @Test
    public void pickTwoFriendsCreatesGroup() throws Exception {
        long me = Host.signUp("912340021", "Aye");
        Peer a = MiLinkServer.get().signUp("+95", "912340022");
        Peer b = MiLinkServer.get().signUp("+95", "912340023");
        // The names given here are the titles the picker loop below matches on to tick these two
        // contacts.
        ContactRelationApi.addContact(0L, "912340022", "+95", "Mya", "");
        ContactRelationApi.addContact(0L, "912340023", "+95", "Hla", "");
        ContactManager.syncContacts(null, true);

        Activity main = Host.launch();
        main.findViewById(R.id.activity_main_floatbtn).performClick();
        // Robolectric records startActivityForResult calls instead of launching them, so each
        // recorded intent is started by the test itself through Host.start.
        ShadowActivity.IntentForResult start = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(0, start.intent.getIntExtra("select_type", -1));
        Activity chats = Host.settle(Host.start(start.intent));
        RecyclerView list = chats.findViewById(R.id.activity_select_list);
        // Position 0 of the chooser has to be the entry whose click starts the select_type 6
        // picker asserted next.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        ShadowActivity.IntentForResult pick = shadowOf(chats).getNextStartedActivityForResult();
        assertEquals(6, pick.intent.getIntExtra("select_type", 0));
        Activity picker = Host.settle(Host.start(pick.intent));
        RecyclerView rows = picker.findViewById(R.id.activity_select_list);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition returns only holders that are laid out; a row
            // beyond the visible area would give null and throw here, so every row must fit on
            // screen.
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            String title = ((TextView) row.findViewById(R.id.select_contact_item_title)).getText().toString();
            if (title.equals("Mya") || title.equals("Hla")) {
                row.performClick();
            }
        }
        picker.findViewById(R.id.base_title_bar_right_btn).performClick();
        assertTrue(picker.isFinishing());

        // Robolectric does not pass results between activities by itself, so the picker's result
        // intent is delivered to the chooser by hand, matched to the original request intent.
        shadowOf(chats).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Host.settle(chats);

        assertTrue(chats.isFinishing());
        // The latest dialog shown during the flow must be closed by the time the chooser finishes.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ArrayList<Parcelable> result = shadowOf(chats).getResultIntent().getParcelableArrayListExtra("select_user_cache");
        ChatConversation conversation = (ChatConversation) result.get(0);
        // The test expects conversation type 1, and the role and membership checks below use its
        // target id as the server group id.
        assertEquals(1, conversation.getConversationType());
        GroupArea groups = MiLinkServer.get().area(GroupArea.class);
        long gid = conversation.getTargetId();
        assertEquals(GroupArea.OWNER, groups.role(gid, me));
        assertTrue(groups.isMember(gid, a.uid) && groups.isMember(gid, b.uid));
    }
}
