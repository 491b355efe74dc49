/*
 * Follows the Chats tab's floating button into ContactSelectActivity and back to a chat. Me adds
 * peer as a contact on the server before launch, so the picker shows the friend by the given first
 * name. The picker is started from the recorded intent, a row is clicked, and its result is handed
 * back to the main activity by hand, which then starts MessageChatActivity. Robolectric does not
 * pass results between activities on its own, hence the manual receiveResult.
 */
package com.cyvabex.im.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.contact.ui.ContactSelectActivity;
import com.cyvabex.im.proto.MixchatRelation;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The Chats tab's button opens the friend picker; picking one friend opens the chat with him. */
@RunWith(RobolectricTestRunner.class)
public class StartChatTest {
    @Test
    public void pickOneFriendOpensChat() throws Exception {
        long me = Host.signUp("912300061", "Aye");
        Peer peer = MiLinkServer.get().signUp("+95", "912300062");
        MiLinkServer.get().as(me).send("mixchat.relation.addContact", MixchatRelation.AddContactRequest.newBuilder()
                .setUid(me).setContactId(peer.uid).setFirstname("Mya").build());
        Activity main = Host.launch();

        main.findViewById(R.id.activity_main_floatbtn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ContactSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The button asks for select_type 0; only the value is compared.
        assertEquals(0, pick.intent.getIntExtra("select_type", -1));
        Activity picker = Host.settle(Host.start(pick.intent));
        RecyclerView list = picker.findViewById(R.id.activity_select_list);
        // Exact specs give the list a real 480 by 1600 size so rows are bound; the friend's row is
        // at position 2, after two earlier positions.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        View row = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Mya", ((TextView) row.findViewById(R.id.select_contact_item_title)).getText().toString());

        row.performClick();
        Host.settle(picker);
        // Delivers the picker's result code and intent to main as if the picker had finished.
        shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat intent names the peer's uid in extra_target.
        assertEquals(peer.uid, chat.getLongExtra("extra_target", 0));
    }
}
