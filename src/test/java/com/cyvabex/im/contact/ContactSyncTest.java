/*
 * Starts a full sync through SyncContactManager against a PhoneBook holding one signed-up number
 * and one unknown number. It waits until syncing is over and the peer's user cache exists. Then it
 * checks the server relation, the cached friend's remark and every contact loaded locally.
 */
package com.cyvabex.im.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.cyvabex.im.Host;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.contact.model.ContactBuddy;
import com.cyvabex.im.util.AppUtils;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import com.mi.milink.sdk.server.RelationArea;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A full sync uploads the phone book; a number that belongs to a user becomes a friend named as in the phone book, and every number is kept with its name. */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {
    @Test
    public void phoneBookMakesFriends() throws Exception {
        long me = Host.signUp("912340041", "Aye");
        Peer peer = MiLinkServer.get().signUp("+95", "912340042");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        PhoneBook.install(new String[] {"Mya", "Lin", "+95912340042"}, new String[] {"Ko", "Ko", "+95912349999"});

        SyncContactManager.getInstance().requestSync();
        // Both conditions are needed: the test reads the sync result and the peer's cache right
        // after.
        Host.waitFor(() -> !SyncContactManager.getInstance().isSyncing() && UserCacheManager.getCached(peer.uid) != null);

        assertTrue(MiLinkServer.get().area(RelationArea.class).isContact(me, peer.uid));
        UserCache friend = UserCacheManager.getCached(peer.uid);
        assertTrue(friend.isFriend());
        // The remark is the phone-book first name.
        assertEquals("Mya", friend.getFirstRemark());
        List<ContactBuddy> book = ContactManager.loadAllContacts();
        assertEquals(2, book.size());
        for (ContactBuddy b : book) {
            // Only the signed-up number gets the peer's uid; the other keeps 0.
            assertEquals(b.getLastName().equals("+95912340042") ? peer.uid : 0L, b.getUuid());
            // Every loaded contact is muted.
            assertTrue(b.isMute());
            // The matched friend shows first and last name joined; the unknown one shows its
            // phone-book name.
            assertEquals(b.getUuid() > 0 ? "Mya Lin" : "Ko Ko", AppUtils.getDisplayName(b));
        }
    }
}
