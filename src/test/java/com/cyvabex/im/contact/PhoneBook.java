/*
 * A ContentProvider that install registers under ContactsContract.AUTHORITY, serving static rows
 * to the app's contact queries. query chooses columns by the uri path: raw_contacts gives id and
 * version, phones gives number, id and display name, and any other path gives the structured name
 * in data2 and data3. The rows live in a static list, so each install replaces what an earlier one
 * put there. getType and insert return null, delete and update return 0, and no write changes the
 * rows.
 */
package com.cyvabex.im.contact;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The phone's own contacts app, as the host has it: raw contacts with one number and a structured name each. */
public class PhoneBook extends ContentProvider {
    /**
     * Each entry is {first, last, number}; its index plus one is its id.
     */
    private static final List<String[]> PEOPLE = new ArrayList<>();

    /** Installs the provider under the contacts authority with the given {first, last, number} rows. */
    public static void install(String[]... people) {
        // Cleared first so rows of an earlier install do not remain.
        PEOPLE.clear();
        for (String[] p : people) {
            PEOPLE.add(p);
        }
        // Robolectric creates the provider instance and registers it for this authority.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Columns follow the caller's projection in order; any column not handled below is null.
        MatrixCursor c = new MatrixCursor(projection);
        String path = uri.getPath();
        for (int i = 0; i < PEOPLE.size(); i++) {
            // Ids start at 1: the first row is "1", the second "2".
            String id = String.valueOf(i + 1);
            // With selection args, the first arg is matched against the id and other rows are
            // skipped; the selection text itself is ignored.
            if (args != null && args.length > 0 && !args[0].equals(id)) {
                continue;
            }
            String[] p = PEOPLE.get(i);
            List<Object> row = new ArrayList<>();
            for (String col : projection) {
                if (path.contains("raw_contacts")) {
                    // Version is 10 plus the index: 10 for the first row, 11 for the second.
                    row.add(col.equals(ContactsContract.RawContacts._ID) ? id : col.equals(ContactsContract.RawContacts.VERSION) ? String.valueOf(10 + i) : null);
                } else if (path.contains("phones")) {
                    row.add(col.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? p[2]
                            : col.equals(ContactsContract.CommonDataKinds.Phone._ID) ? id
                            : col.equals(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) ? p[0] + " " + p[1] : null);
                } else {
                    // In ContactsContract, data2 and data3 hold the structured name's given and
                    // family name.
                    row.add(col.equals("data2") ? p[0] : col.equals("data3") ? p[1] : null);
                }
            }
            c.addRow(row);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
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
