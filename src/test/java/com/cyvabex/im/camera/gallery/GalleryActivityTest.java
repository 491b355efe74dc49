/*
 * Serves media-store queries from an in-memory SQLite provider registered under
 * MediaStore.AUTHORITY, so the gallery's album queries see only the one row the test inserts. The
 * test writes a real 200x150 JPEG into Pictures/Trip and records it in the images table under
 * bucket "Trip". It then opens GalleryActivity, taps the album, launches the recorded
 * PhotoPickerActivity intent by hand, ticks the photo and confirms. The picker's result goes back
 * to the gallery through receiveResult, and the gallery must finish with RESULT_OK.
 */
package com.cyvabex.im.camera.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;

import com.cyvabex.im.Host;
import com.cyvabex.im.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The gallery lists the phone's albums; an album opens the photo picker, whose pick comes back to the caller. */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /** The phone's media store (the host has none): one table each for images and videos. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Set in onCreate; the tables live only as long as this provider instance.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) opens an in-memory database with the default cursor factory; both
            // tables share one column list, so image and video rows have the same shape.
            db = SQLiteDatabase.create(null);
            String columns = "(_id INTEGER PRIMARY KEY, _data TEXT, bucket_id TEXT, bucket_display_name TEXT, _size INTEGER,"
                    + " mime_type TEXT, date_modified INTEGER, width INTEGER, height INTEGER, duration INTEGER)";
            db.execSQL("CREATE TABLE images " + columns);
            db.execSQL("CREATE TABLE video " + columns);
            return true;
        }

        /**
         * Any URI whose path holds "/video/" goes to the video table; every other URI, the images
         * content URI included, goes to images.
         */
        private String table(Uri uri) {
            return uri.getPath().contains("/video/") ? "video" : "images";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // like the phone's provider, the selection goes into WHERE (...)
            return db.query(table(uri), projection, selection == null ? null : "(" + selection + ")", args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the caller's URI; SQLiteDatabase.insert returns -1 on
            // failure, which would come back as a URI ending in -1.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Unlike query, delete and update pass the selection through without wrapping it in
            // parentheses.
            return db.delete(table(uri), selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(table(uri), values, selection, args);
        }
    }

    @Test
    public void pickPhotoFromAlbum() throws Exception {
        Host.signUp("931000009", "Gallery");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registering under MediaStore.AUTHORITY routes the app's resolver calls on media URIs,
        // such as EXTERNAL_CONTENT_URI below, to this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/Trip");
        dir.mkdirs();
        File photo = new File(dir, "beach.jpg");
        Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.CYAN);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues row = new ContentValues();
        row.put("_data", photo.getAbsolutePath());
        row.put("bucket_id", "42");
        row.put("bucket_display_name", "Trip");
        row.put("_size", photo.length());
        row.put("mime_type", "image/jpeg");
        // date_modified is stored in seconds, so the file's millisecond timestamp is divided by
        // 1000.
        row.put("date_modified", photo.lastModified() / 1000);
        row.put("width", 200);
        row.put("height", 150);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);

        Activity gallery = Host.settle(Host.start(new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class)));
        AbsListView albums = gallery.findViewById(R.id.gallery_gridview);
        assertEquals(2, albums.getAdapter().getCount()); // "all media", then the album
        assertTrue(albums.getHeight() > 0);
        // Position 1 is the album row, after the "all media" row at 0.
        int trip = 1;
        albums.performItemClick(null, trip, trip);
        ShadowActivity.IntentForResult open = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(PhotoPickerActivity.class.getName(), open.intent.getComponent().getClassName());
        // The picker must be titled with the album's bucket_display_name.
        assertEquals("Trip", open.intent.getStringExtra("extra_title"));

        Activity picker = Host.settle(Host.start(open.intent));
        // findFirst passes over hidden views with this id, so the tick that gets clicked is one
        // that is showing.
        View check = findFirst(picker.getWindow().getDecorView(), R.id.check);
        check.performClick();
        picker.findViewById(R.id.title_ok_img).performClick();
        assertTrue(picker.isFinishing());
        Intent picked = shadowOf(picker).getResultIntent();
        ArrayList<String> paths = picked.getStringArrayListExtra("selected_photo");
        assertEquals(photo.getAbsolutePath(), paths.get(0));

        // The picker's result is delivered to the gallery here, with RESULT_OK and the intent the
        // picker set.
        shadowOf(gallery).receiveResult(open.intent, Activity.RESULT_OK, picked);
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
    }

    /**
     * Searches depth-first, visiting each view before its children, for the first view with the id
     * that is itself VISIBLE. A hidden match is skipped but its children are still searched, and
     * the method returns null when no view qualifies.
     */
    private static View findFirst(View root, int id) {
        if (root.getId() == id && root.getVisibility() == View.VISIBLE) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findFirst(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
