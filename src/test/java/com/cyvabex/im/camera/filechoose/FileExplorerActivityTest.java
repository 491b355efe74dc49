/*
 * Checks both routes of the file picker. The first category row opens a list activity that must
 * lay out with a height, and the last non-footer row browses storage through FileChooseActivity.
 * Each started activity is launched by hand from its recorded intent, and the chooser's result is
 * handed back to the explorer with receiveResult. The picked path travels under the extra
 * "category_result_file_path" from the chooser to the explorer and on to the explorer's own
 * caller.
 */
package com.cyvabex.im.camera.filechoose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyvabex.im.Host;
import com.cyvabex.im.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The file picker's category rows open their list; it browses the phone's storage and hands back the file tapped. */
@RunWith(RobolectricTestRunner.class)
public class FileExplorerActivityTest {

    @Test
    public void pickFileFromStorage() throws Exception {
        Host.signUp("931000007", "Files");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A small file at the external storage root gives the chooser a known entry to find by its
        // File.
        File doc = new File(Environment.getExternalStorageDirectory(), "report.pdf");
        try (FileOutputStream out = new FileOutputStream(doc)) {
            out.write("%PDF-1.4 report".getBytes("UTF-8"));
        }

        Activity explorer = Host.settle(Host.start(new Intent(RuntimeEnvironment.getApplication(), FileExplorerActivity.class)));
        ListView categories = explorer.findViewById(R.id.file_list_view);
        // Position getHeaderViewsCount() is the first category row after any header views.
        categories.performItemClick(null, categories.getHeaderViewsCount(), 0);
        Activity category = Host.settle(Host.start(shadowOf(explorer).getNextStartedActivityForResult().intent));
        assertTrue(((ListView) category.findViewById(android.R.id.list)).getHeight() > 0);
        // Adapter positions include headers and footers, so the storage row is the last row before
        // the footers; with 6 rows and no footers it is row 5.
        int storageRow = categories.getAdapter().getCount() - categories.getFooterViewsCount() - 1;
        categories.performItemClick(null, storageRow, storageRow);
        ShadowActivity.IntentForResult browse = shadowOf(explorer).getNextStartedActivityForResult();
        assertEquals(FileChooseActivity.class.getName(), browse.intent.getComponent().getClassName());

        Activity chooser = Host.settle(Host.start(browse.intent));
        ListView files = chooser.findViewById(R.id.file_choose_list_view);
        ListAdapter adapter = files.getAdapter();
        int row = -1;
        // The loop keeps the last FileItem whose file equals doc; row stays -1 if the listing
        // lacks it, which fails the assertion below.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof FileItem && ((FileItem) item).file != null && doc.equals(((FileItem) item).file)) {
                row = i;
            }
        }
        assertTrue(row >= 0);
        files.performItemClick(null, row, row);
        assertTrue(chooser.isFinishing());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(doc.getAbsolutePath(), result.getStringExtra("category_result_file_path"));

        // The chooser's result code and intent are handed to the explorer, which must finish and
        // pass the same path on.
        shadowOf(explorer).receiveResult(browse.intent, shadowOf(chooser).getResultCode(), result);
        assertTrue(explorer.isFinishing());
        assertEquals(doc.getAbsolutePath(), shadowOf(explorer).getResultIntent().getStringExtra("category_result_file_path"));
    }
}
