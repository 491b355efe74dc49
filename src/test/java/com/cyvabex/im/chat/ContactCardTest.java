/*
 * Saves one signed-up peer as a contact with a first and last name and syncs contacts. From a chat
 * with a second peer it opens the attach menu's name card item, runs the picker that the chat
 * starts, and checks that the chosen row is titled with the saved name. Tapping that row must send
 * the second peer a card push of type 6 whose extension carries the same name and the first peer's
 * uid.
 */
package com.cyvabex.im.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.cache.contact.ContactCache;
import com.cyvabex.im.chat.views.InputPanelViewV6;
import com.cyvabex.im.contact.ContactManager;
import com.cyvabex.im.contact.ContactRelationApi;
import com.cyvabex.im.contact.ui.ContactSelectAdapter;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.cyvabex.im.proto.MiliaoMessageCommon;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Name card: a contact saved as "Hla Card" is listed under that name and its card goes out with it. */
@RunWith(RobolectricTestRunner.class)
public class ContactCardTest {
    @Test
    public void savedNameTitlesAndNamesTheCard() throws Exception {
        Host.signUp("912300161", "Aye");
        Peer hla = MiLinkServer.get().signUp("+95", "912300162");
        Peer to = MiLinkServer.get().signUp("+95", "912300163");
        ContactRelationApi.addContact(0L, "912300162", "+95", "Hla", "Card");
        ContactManager.syncContacts(null, true);
        Activity chat = Host.openChat(0, to.uid);

        ((InputPanelViewV6) chat.findViewById(R.id.input_pannel)).getAddBtn().performClick();
        ChatAttachTest.menuItem(chat, R.id.namecard_item).performClick();
        Activity picker = Host.settle(Host.start(shadowOf(chat).getNextStartedActivityForResult().intent));
        RecyclerView rows = picker.findViewById(R.id.activity_select_list);
        // The list only creates view holders once it is measured and laid out; without this,
        // findViewHolderForAdapterPosition would return null.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 1600);
        List<ContactCache> contacts = ((ContactSelectAdapter) rows.getAdapter()).getContacts();
        // The row is found by uid in the adapter's own data, so its position does not depend on
        // the order of the list.
        int row = contacts.indexOf(contacts.stream().filter(c -> c.getUuid() == hla.uid).findFirst().get());
        RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(row);
        assertEquals("Hla Card", ((TextView) holder.itemView.findViewById(R.id.select_contact_item_title)).getText().toString());
        holder.itemView.performClick();

        Host.waitFor(() -> to.received().size() == 1);
        MiliaoChatMessage.ChatMessage card = MiliaoChatMessage.ChatMessagePush.parseFrom(to.received().get(0).getData()).getChatMsg();
        assertEquals(6, card.getMsgType());
        MiliaoMessageCommon.UserCardMessage ext = MiliaoMessageCommon.UserCardMessage.parseFrom(card.getMsgExt());
        assertEquals("Hla Card", ext.getName());
        assertEquals(hla.uid, ext.getUid());
    }
}
