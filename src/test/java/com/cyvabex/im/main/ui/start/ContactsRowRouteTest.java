/*
 * Registers a ContentProvider as the phone's Contacts under the com.android.contacts authority,
 * stores one data row per tap, and opens a VIEW intent for that row through PushUriRouteTest.open.
 * A row's mimetype ends in the tapped kind, and its data1 column holds the peer's uin, which query
 * hands back to the app. The chat row must open the chat with that peer, and the video row must
 * open a call invitation to the peer that is not audio-only.
 */
package com.cyvabex.im.main.ui.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import com.cyvabex.im.Host;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.voip.ui.VoipActivity;
import com.mi.milink.sdk.server.MiLinkServer;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A signed-in user's tap on the app's row in the phone's Contacts app opens the chat or the call of that row's user (voice and video rows share one path: the video row is tapped). */
@RunWith(RobolectricTestRunner.class)
public class ContactsRowRouteTest {
    /** The phone's Contacts app: data rows by id, each a mimetype and the user's uin (data1). */
    public static class Contacts extends ContentProvider {
        /**
         * Static so that tapRow can fill it before the provider instance that Robolectric creates
         * is queried; entries are keyed by the URI's last path segment and never removed, so each
         * tap uses its own id.
         */
        static final Map<String, Object[]> ROWS = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"mimetype", "data1", "data3", "data4"});
            // An id that was never registered yields an empty cursor, not a row.
            Object[] row = ROWS.get(uri.getLastPathSegment());
            if (row != null) {
                cursor.addRow(new Object[] {row[0], row[1], "", ""});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Unlike query, this expects the id to have been registered by tapRow first.
            return (String) ROWS.get(uri.getLastPathSegment())[0];
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static Activity tapRow(String id, String kind, long uin) throws Exception {
        // For kind "video" this gives vnd.android.cursor.item/vnd.com.cyvabex.im.android.video,
        // the same string used as the intent's type and as the row's mimetype.
        String mime = "vnd.android.cursor.item/vnd.com.cyvabex.im.android." + kind;
        Contacts.ROWS.put(id, new Object[] {mime, uin});
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://com.android.contacts/data/" + id), mime);
        return PushUriRouteTest.open(view);
    }

    @Test
    public void contactsRows() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        Host.signUp("912000041", "Aye");
        long peer = MiLinkServer.get().signUp("+95", "912000042").uid;

        Activity chat = tapRow("11", "chat", peer);
        assertEquals(MessageChatActivity.class, chat.getClass());
        assertEquals(peer, chat.getIntent().getLongExtra("extra_target", 0));

        Activity video = tapRow("13", "video", peer);
        assertEquals(VoipActivity.class, video.getClass());
        assertEquals(peer, video.getIntent().getLongExtra("roomInviteId", 0));
        // The default passed here is true, so the assertion passes only when the intent actually
        // carries isAudioOnly set to false.
        assertFalse(video.getIntent().getBooleanExtra("isAudioOnly", true));
    }
}
