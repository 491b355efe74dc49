/*
 * Checks the contact list screen end to end against the in-process server. A user is signed up and
 * a second account is registered. The fake phone book holds one entry matching that account and
 * one matching no account, and the phone book is synced. The test starts the list activity, binds
 * every adapter row by hand and collects the friend-name and friend-count texts. It then taps the
 * add button and checks which activity was recorded as started.
 */
package com.cyvabex.im.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.contact.ContactManager;
import com.cyvabex.im.contact.PhoneBook;
import com.mi.milink.sdk.server.MiLinkServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The contacts list shows me and the friend found in the phone book, by name, and their count; "+" opens add friend. */
@RunWith(RobolectricTestRunner.class)
public class ContactListTest {
    @Test
    public void friendsAndPhoneContacts() throws Exception {
        Host.signUp("912340081", "Aye");
        MiLinkServer.get().signUp("+95", "912340082");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Each array is first name, last name and phone, and only the first phone belongs to the
        // account registered above; the expected friend list below leaves the second entry out.
        PhoneBook.install(new String[] {"Mya", "Lin", "+95912340082"}, new String[] {"Ko", "Ko", "+95912349999"});
        ContactManager.syncContacts(null, true);

        Activity list = Host.settle(Host.start(new Intent(RuntimeEnvironment.getApplication(), ContactListActivity.class)));
        RecyclerView rows = list.findViewById(R.id.activity_contact_list);
        List<String> friends = new ArrayList<>();
        String count = null;
        // Rows are created and bound straight through the adapter instead of read from the
        // laid-out list, so rows off screen are covered too; in a row without a given view id,
        // findViewById returns null and the row is skipped for that text.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = rows.getAdapter().createViewHolder(rows, rows.getAdapter().getItemViewType(i));
            rows.getAdapter().bindViewHolder(holder, i);
            TextView friend = holder.itemView.findViewById(R.id.contact_list_friend_name);
            TextView friendCount = holder.itemView.findViewById(R.id.contact_list_friendcount_fcount);
            if (friend != null) {
                friends.add(friend.getText().toString());
            }
            if (friendCount != null) {
                count = friendCount.getText().toString();
            }
        }
        // The signed-in user comes first, followed by the phone-book friend shown as first and
        // last name joined by a space.
        assertEquals(Arrays.asList("Aye", "Mya Lin"), friends);
        // Only checks that the count text contains the digit, and the text itself is the failure
        // message; if no count row was bound, count stays null and this line throws.
        assertTrue(count, count.contains("2"));

        list.findViewById(R.id.activity_contact_add).performClick();
        assertEquals(ActivityAddFriend.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
