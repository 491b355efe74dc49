/*
 * Installs a two-row PhoneBook, one row with the peer's number written with spaces and dashes and
 * one unknown number, and runs ContactManager.syncContacts. It then scans every
 * ContactCacheManager entry: the peer must appear exactly once, and every other entry except me is
 * listed as display name slash last name.
 */
package com.cyvabex.im.contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.cyvabex.im.Host;
import com.cyvabex.im.cache.contact.ContactCache;
import com.cyvabex.im.cache.contact.ContactCacheManager;
import com.cyvabex.im.util.AppUtils;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rule: a phone-book number written with spaces and dashes still matches its user, who is listed once; other numbers are listed by their phone-book name. */
@RunWith(RobolectricTestRunner.class)
public class ContactMatchTest {
    @Test
    public void formattedNumberMatchesUserOnce() throws Exception {
        long me = Host.signUp("912340081", "Aye");
        Peer peer = MiLinkServer.get().signUp("+95", "912340082");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // The first row's number differs from the peer's signed-up number only by spaces and
        // dashes.
        PhoneBook.install(new String[] {"Mya", "Lin", "+95 9-1234-0082"}, new String[] {"Ko", "Ko", "+95912349999"});
        ContactManager.syncContacts(null, true);

        List<String> others = new ArrayList<>();
        int friend = 0;
        // Counting instead of a single lookup makes a duplicate entry show as 2.
        for (ContactCache c : ContactCacheManager.getAll()) {
            if (c.getUuid() == peer.uid) {
                friend++;
            } else if (c.getUuid() != me) {
                others.add(AppUtils.getDisplayName(c) + "/" + c.getLastName());
            }
        }
        assertEquals(1, friend);
        // The unknown number keeps its phone-book name and has the raw number as its last name.
        assertEquals(List.of("Ko Ko/+95912349999"), others);
    }
}
