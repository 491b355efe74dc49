/*
 * Two Robolectric tests of the contact selection activity. The first seeds a server account and a
 * phone book with one matching and one non-matching entry, then opens the picker with select_type
 * 2 and a limit of one. It finds rows by the phone number in each row's subtitle, taps the
 * friend's row, and checks the returned ContactCache both directly and after the result intent is
 * written to a Parcel and read back. The second reads SyncContactManager's private listeners list
 * by reflection and checks that a full create-to-destroy lifecycle leaves its size unchanged.
 */
package com.cyvabex.im.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.cache.contact.ContactCache;
import com.cyvabex.im.contact.ContactManager;
import com.cyvabex.im.contact.PhoneBook;
import com.cyvabex.im.contact.SyncContactManager;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The picker in contact-card mode (select_type 2) lists friends and phone contacts; a tap on the friend returns that contact. */
@RunWith(RobolectricTestRunner.class)
public class ContactPickerTest {
    @Test
    public void pickContactCard() throws Exception {
        Host.signUp("912340091", "Aye");
        Peer peer = MiLinkServer.get().signUp("+95", "912340092");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        PhoneBook.install(new String[] {"Mya", "Lin", "+95912340092"}, new String[] {"Ko", "Ko", "+95912349999"});
        ContactManager.syncContacts(null, true);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactSelectActivity.class);
        intent.putExtra("select_type", 2);
        intent.putExtra("select_limit", 1);
        Activity picker = Host.settle(Host.start(intent));
        RecyclerView rows = picker.findViewById(R.id.activity_select_list);
        View friendRow = null;
        View otherRow = null;
        // Each row is bound by hand, and the loop keeps the last row whose subtitle contains each
        // number; a row without a subtitle view gets an empty string, so the contains checks never
        // see null.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = rows.getAdapter().createViewHolder(rows, rows.getAdapter().getItemViewType(i));
            rows.getAdapter().bindViewHolder(holder, i);
            View row = holder.itemView;
            TextView phone = row.findViewById(R.id.select_contact_item_sub);
            String number = phone == null ? "" : phone.getText().toString();
            friendRow = number.contains("912340092") ? row : friendRow;
            otherRow = number.contains("912349999") ? row : otherRow;
        }
        assertTrue(friendRow != null && otherRow != null);
        // the title is the contact's name, not its phone
        assertEquals("Ko Ko", ((TextView) otherRow.findViewById(R.id.select_contact_item_title)).getText().toString());
        // The test expects a single tap, with select_limit set to 1, to finish the picker and set
        // a result, which the next lines check.
        friendRow.performClick();

        assertTrue(picker.isFinishing());
        ContactCache picked = shadowOf(picker).getResultIntent().getParcelableExtra("select_user_cache");
        assertEquals(peer.uid, picked.getUuid());
        Parcel sent = Parcel.obtain(); // on a phone the result reaches the chat through a parcel
        shadowOf(picker).getResultIntent().writeToParcel(sent, 0);
        // The read position must be reset to 0 after writing; otherwise createFromParcel would
        // start reading at the end of the written data.
        sent.setDataPosition(0);
        // Reading the intent back through Intent.CREATOR makes the extra go through ContactCache's
        // Parcelable write and read, so the id and first name are checked after that round trip.
        ContactCache delivered = Intent.CREATOR.createFromParcel(sent).getParcelableExtra("select_user_cache");
        assertEquals(peer.uid, delivered.getUuid());
        assertEquals(picked.getFirstName(), delivered.getFirstName());
    }

    /** Opening and closing the picker leaves no sync listener behind that holds the closed screen. */
    @Test
    public void closedPickerLeavesNoSyncListener() throws Exception {
        Host.signUp("912340093", "Aye");
        // The field is private, so setAccessible is needed; the list object obtained is the
        // singleton's live list, so the size read after the lifecycle sees any additions or
        // removals.
        Field f = SyncContactManager.class.getDeclaredField("listeners");
        f.setAccessible(true);
        List<?> listeners = (List<?>) f.get(SyncContactManager.getInstance());
        // The size is taken before the activity exists, so listeners left by sign-up or other
        // setup count as the baseline.
        int before = listeners.size();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactSelectActivity.class);
        // setup() creates, starts and resumes the activity, then pause, stop and destroy end it;
        // the sizes match only if whatever the activity added to the list is gone by the end.
        Robolectric.buildActivity(ContactSelectActivity.class, intent.putExtra("select_type", 2)).setup().pause().stop().destroy();
        assertEquals(before, listeners.size());
    }
}
