/*
 * Opens a local file in another app through ACTION_VIEW, shared as a FileProvider content URI with
 * a read grant instead of a raw path. The MIME type comes from the lower-cased extension, or a
 * wildcard when it is unknown. A missing file or any failure to start the viewer is logged, not
 * thrown.
 */
package com.cyvabex.im.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;

import java.io.File;
import java.util.Locale;

/**
 * Opens a local file in another app that views its type.
 */
public class FileOpener {

    /**
     * Must match a declared FileProvider authority whose paths cover the file, or getUriForFile
     * throws and the failure is only logged.
     */
    private static final String AUTHORITY = "com.cyvabex.im.selfupdate.fileprovider";

    public static void openFile(String path) {
        // The application context has no activity task, which is why FLAG_ACTIVITY_NEW_TASK is
        // added below.
        Context context = AppEnv.getAppContext();
        File file = new File(path);
        if (!file.exists()) {
            FriendiumLog.warn("[FileOpener] openFile, no such file:" + path);
            return;
        }
        String mimeType = null;
        int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase(Locale.US));
        }
        if (mimeType == null) {
            mimeType = "*/*";
        }
        try {
            Uri uri = FileProvider.getUriForFile(context, AUTHORITY, file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Exception e) {
            FriendiumLog.error("[FileOpener] openFile failed, path:" + path + " " + e.getMessage());
        }
    }
}
