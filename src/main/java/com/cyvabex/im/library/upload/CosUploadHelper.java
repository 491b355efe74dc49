/*
 * Streams a local file to <cdn>/<md5> with an HTTP PUT and reports progress and the outcome to a
 * TransferTask. A shared singleton keeps the message ids whose uploads should stop. pauseUpload
 * adds an id, the upload loop checks for it before each chunk, and a new upload of the same id
 * removes it. Every failure, pause or missing target is reported through callback.start(). Only a
 * 2xx response reaches onComplete with the remote URL.
 */
package com.cyvabex.im.library.upload;

import android.text.TextUtils;

import com.cyvabex.im.chat.info.TransferTask;
import com.cyvabex.im.library.log.FriendiumLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Uploads a file to the object store that the md5 check named (cdn base URL): the file's bytes
 * are PUT to <cdn>/<md5>, which is then its download URL. A failed or paused upload is reported
 * through TransferTask.start(), a finished one through onComplete(url, md5).
 */
public class CosUploadHelper {

    private static final int BUFFER_SIZE = 16 * 1024;

    /**
     * Created lazily under the class lock by getInstance.
     */
    private static CosUploadHelper instance;

    /**
     * Synchronized because pauseUpload can run on another thread while an upload loop reads the
     * set.
     */
    private final Set<String> pausedKeys = Collections.synchronizedSet(new HashSet<String>());

    public static synchronized CosUploadHelper getInstance() {
        if (instance == null) {
            instance = new CosUploadHelper();
        }
        return instance;
    }

    /**
     * Stops the running upload of the task with this message id.
     */
    public void pauseUpload(String key) {
        // Takes effect at the next chunk, before it is written. It has no effect on an upload
        // whose task has no message id.
        pausedKeys.add(key);
    }

    public void upload(String path, UploadTask task, String md5, boolean isContinueToUpload,
                       String region, String bucket, String cdn, TransferTask callback) {
        String key = task == null ? null : task.getMsgId();
        if (key != null) {
            // Clearing an old pause lets a restarted upload of the same message run.
            pausedKeys.remove(key);
        }
        // Without a base URL or an md5 there is no target, so the call reports failure at once.
        if (TextUtils.isEmpty(cdn) || TextUtils.isEmpty(md5)) {
            FriendiumLog.error("[CosUploadHelper] upload, no store for path:" + path + " region:" + region + " bucket:" + bucket);
            callback.start();
            return;
        }
        // A slash is added only when missing. For example, base "store/files" and md5 "abc" give
        // "store/files/abc", and so does "store/files/".
        String remoteUrl = (cdn.endsWith("/") ? cdn : cdn + "/") + md5;
        File file = new File(path);
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            long total = file.length();
            conn = (HttpURLConnection) new URL(remoteUrl).openConnection();
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            // The length is declared up front, so the body streams without being buffered in
            // memory and must match the file's size exactly.
            conn.setFixedLengthStreamingMode(total);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = conn.getOutputStream();
            in = new FileInputStream(file);
            byte[] buffer = new byte[BUFFER_SIZE];
            long sent = 0;
            int len;
            while ((len = in.read(buffer)) != -1) {
                // Checked before each 16 KB chunk. The request is then abandoned, and the finally
                // block closes the file and disconnects.
                if (key != null && pausedKeys.contains(key)) {
                    FriendiumLog.warn("[CosUploadHelper] upload paused, key:" + key);
                    callback.start();
                    return;
                }
                out.write(buffer, 0, len);
                sent += len;
                // The fraction is sent/total. For example, 16384 of 65536 gives 0.25. The total ==
                // 0 test prevents division by zero.
                callback.onProgress(sent, total, total == 0 ? 1f : (float) sent / total);
            }
            out.close();
            int code = conn.getResponseCode();
            // Any 2xx status counts as stored.
            if (code >= 200 && code < 300) {
                callback.onComplete(remoteUrl, md5);
            } else {
                FriendiumLog.error("[CosUploadHelper] upload failed, code:" + code + " url:" + remoteUrl);
                callback.start();
            }
        } catch (Exception e) {
            FriendiumLog.error("[CosUploadHelper] upload failed, url:" + remoteUrl + " " + e.getMessage());
            callback.start();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
