/*
 * Keeps attachment download progress in memory, keyed by a resource id, and serves it through one
 * content URI. Callers write progress with insert or update. They read it with query and clear it
 * with delete, passing the id as the selection string in both. Each successful insert, update or
 * delete notifies the URI, and the cursor from query is registered on that URI, so holders of a
 * returned cursor are told to requery. The values live only in this provider instance's map and
 * are lost when the process ends.
 */
package com.cyvabex.im.chat.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;

public class AttachmentDownloadProvider extends ContentProvider {
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    public static final Uri contentUri = Uri.parse("content://com.cyvabex.im.AttachmentDownloadProvider/download_attachment");

    static {
        // Code 1 is the only matched path; every operation throws IllegalArgumentException for any
        // other URI.
        uriMatcher.addURI("com.cyvabex.im.AttachmentDownloadProvider", "download_attachment", 1);
    }

    public AttachmentDownloadProvider() {
    }

    /**
     * Progress per resource id. Insert and update read the id from the "res_id" value, while
     * delete and query take it from the selection argument, so callers must pass the same string
     * in both places.
     */
    public HashMap<String,Long> progressMap = new HashMap<>();

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (uriMatcher.match(uri)) {
            case 1:
                int count = 0;
                // Removing an absent id returns 0, but observers are still notified below.
                if (progressMap.containsKey(selection)) {
                    progressMap.remove(selection);
                    count = 1;
                }
                getContext().getContentResolver().notifyChange(uri, null);
                return count;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.xiaomi.attachment.item";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (uriMatcher.match(uri)) {
            case 1:
                String msgId = values.getAsString("res_id");
                // getAsLong yields a boxed Long, so a missing "progress" entry fails here when it
                // is unboxed instead of storing null.
                long progress = values.getAsLong("progress");
                // put overwrites any earlier value for the same id; the collection URI itself is
                // returned, not a per-row URI.
                progressMap.put(msgId,progress);
                getContext().getContentResolver().notifyChange(uri, null);
                return uri;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (uriMatcher.match(uri)) {
            case 1:
                // Returns null when nothing is stored for the id, so callers must check before
                // reading.
                if (progressMap.get(selection) != null) {
                    Long progress = progressMap.get(selection);
                    if (progress == null) {
                        return null;
                    }

                    // One-row cursor whose only column is "progress". getLong returns the stored
                    // value for any column index, and the other typed getters return zero or null.
                    // As with any AbstractCursor the position starts before the row, so callers
                    // move to the first row before reading.
                    AbstractCursor cursor = new AbstractCursor() {
                        @Override
                        public int getCount() {
                            return 1;
                        }

                        @Override
                        public String[] getColumnNames() {
                            return new String[]{"progress"};
                        }

                        @Override
                        public String getString(int column) {
                            return null;
                        }

                        @Override
                        public short getShort(int column) {
                            return 0;
                        }

                        @Override
                        public int getInt(int column) {
                            return 0;
                        }

                        @Override
                        public long getLong(int column) {
                            return progress;
                        }

                        @Override
                        public float getFloat(int column) {
                            return 0;
                        }

                        @Override
                        public double getDouble(int column) {
                            return 0;
                        }

                        @Override
                        public boolean isNull(int column) {
                            return false;
                        }
                    };

                    // Registers on the same URI that insert, update and delete notify.
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                    return cursor;
                }
                return null;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (uriMatcher.match(uri)) {
            case 1:
                int count = 0;

                String msgId = values.getAsString("res_id");
                long progress = values.getAsLong("progress");
                // 仅仅更新已经存在的progress
                if (progressMap.containsKey(msgId)) {
                    progressMap.put(msgId, progress);
                    count = 1;
                }
                // Notifies even when count is 0 because the id was unknown.
                getContext().getContentResolver().notifyChange(uri, null);
                return count;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }
}
