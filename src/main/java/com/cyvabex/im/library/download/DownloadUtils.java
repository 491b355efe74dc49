/*
 * Downloads a URL into a file over HttpURLConnection and keeps DownloadData rows in the database.
 * Reads, saves and deletes of those rows, which are looked up by cid, do nothing while no account
 * is logged in. Saves and deletes called on the main thread are handed to AsyncExecutor; on other
 * threads they run at once. refreshProgress rebuilds a task for each stored row, and getMessageId
 * maps a numeric cid to its message's conversation type.
 */
package com.cyvabex.im.library.download;

import android.os.Looper;
import android.text.TextUtils;

import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.db.core.DbManager;
import com.cyvabex.im.db.dao.DownloadDataDao;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.sticker.StorageUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.HostResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class DownloadUtils {

    /**
     * Uses a 10000 ms read timeout; the connect timeout is 5000 ms in either overload.
     */
    public static boolean downloadFile(String currentUrl, File outputFile) {

        return downloadFile(currentUrl, outputFile, 10000);
    }

    public static boolean downloadFile(String currentUrl, File outputFile, int readTimeout) {
        // outputFile must not be null, since its path is logged before any check.
        FriendiumLog.debug("\u3010DownloadUtils\u3011downloadFile currentUrl = " + currentUrl + "  ,  outputFile = " + outputFile.getAbsolutePath());
        // Returns false before touching the file when storage checking is disabled, the device is
        // offline, or the URL is null or empty.
        if (StorageUtils.isStorageCheckDisabled() || !HostResolver.isOnline() || TextUtils.isEmpty(currentUrl)) {
            FriendiumLog.error("\u3010DownloadUtils\u3011downloadFile no Network!!");
            return false;
        }

        boolean succeed = false;

        long time = System.currentTimeMillis();
        HttpURLConnection con = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            // An empty file is created up front; if it cannot be created, the IOException is
            // caught and the method returns false.
            if (!outputFile.exists()) {
                if (!outputFile.getParentFile().exists()) {
                    outputFile.getParentFile().mkdirs();
                }
                outputFile.createNewFile();
            }
            URL url = new URL(currentUrl);
            // This flag is static, so it applies to every HttpURLConnection in the process, not
            // only this one.
            HttpURLConnection.setFollowRedirects(true);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setConnectTimeout(5000);
            con.setReadTimeout(readTimeout);
            con.connect();

            final int statusCode = con.getResponseCode();
            FriendiumLog.debug("\u3010DownloadUtils\u3011downloadFile the response code is " + con.getResponseCode() + ", connected in " + (System.currentTimeMillis() - time));

            // getResponseCode returns -1 when the reply is not valid HTTP. For codes of 400 and
            // above getInputStream throws, the IOException is caught, and the result is false.
            if (statusCode != -1) {

                is = new EndAwareInputStream(con.getInputStream());

                final byte[] buf = new byte[1024 * 10];
                int len;

                // Opened with append false, so any earlier content of the file is overwritten.
                fos = new FileOutputStream(outputFile, false);
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
                // Set only once read has returned -1 with no exception, so a read timeout partway
                // leaves the result false.
                succeed = true;

            }
        } catch (IOException e) {
            FriendiumLog.error("\u3010DownloadUtils\u3011downloadFile IOException:" + e.getMessage());
        } finally {
            // The length logged here may be that of a partial file when the download failed.
            FriendiumLog.debug("downloadFile to " + currentUrl + " cost " + (System.currentTimeMillis() - time) + "ms" + ", total size = " + outputFile.length());

            // A failure to close the input is only logged and does not change the result.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    FriendiumLog.logThrowable(e);
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // A file that could not be closed does not count as downloaded.
                    succeed = false;
                    FriendiumLog.logThrowable(e);
                }
            }

            if (con != null) {
                con.disconnect();
            }
        }

        return succeed;
    }

    public static DownloadData getDownloadData(String cid) {
        if (TextUtils.isEmpty(cid)) {
            return null;
        }

        if (!AccountManager3.getInstance().isLoggedIn()) {
            return null;
        }

        // Returns the single row whose cid matches, or null when none does.
        return DbManager.getInstance().getDaoSession().getDownloadDataDao().queryBuilder().where(DownloadDataDao.Properties.cid.eq(cid)).unique();
    }

    public static void saveDownloadData(final DownloadData data) {
        if (null == data) {
            return;
        }

        if (!AccountManager3.getInstance().isLoggedIn()) {
            return;
        }

        // Looper.myLooper() is null on threads without a looper, and those count as background. On
        // the main thread the caller returns before the row is written.
        if (null != Looper.myLooper() && Looper.myLooper() == Looper.getMainLooper()) {
            AsyncExecutor.submitTaskSerial(new Runnable() {
                @Override
                public void run() {
                    DbManager.getInstance().getDaoSession().getDownloadDataDao().insertOrReplace(data);
                }
            });
        } else {
            DbManager.getInstance().getDaoSession().getDownloadDataDao().insertOrReplace(data);
        }
    }

    public static void deleteDownloadData(final String cid) {
        if (TextUtils.isEmpty(cid)) {
            return;
        }

        if (!AccountManager3.getInstance().isLoggedIn()) {
            return;
        }

        if (null != Looper.myLooper() && Looper.myLooper() == Looper.getMainLooper()) {
            AsyncExecutor.submitTaskSerial(new Runnable() {
                @Override
                public void run() {
                    // The row is looked up when the task runs, not when the delete is requested;
                    // getDownloadData checks login again at that point.
                    DownloadData temp = getDownloadData(cid);
                    if (null != temp) {
                        DbManager.getInstance().getDaoSession().getDownloadDataDao().delete(temp);
                    }
                }
            });
        } else {
            DownloadData temp = getDownloadData(cid);
            if (null != temp) {
                DbManager.getInstance().getDaoSession().getDownloadDataDao().delete(temp);
            }
        }
    }

    /**
     * Runs on AsyncExecutor. Each stored row gets its own new task, with no progress bar,
     * registered under the row's URL.
     */
    public static void refreshProgress() {
        AsyncExecutor.submitTask(new Runnable() {
            @Override
            public void run() {
                List<DownloadData> datas = DbManager.getInstance().getDaoSession().getDownloadDataDao().loadAll();
                if (null != datas && !datas.isEmpty()) {
                    for (DownloadData temp : datas) {
                        DownloadTask task = AppEnv.getCacheManager().createBarListener(null, null, null);
                        int progress = 0;
                        if (temp.getTotalSize() > 0) {
                            // Multiplying by 100L keeps the arithmetic in long: 512 of 2048 gives
                            // 51200 / 2048 = 25. A totalSize of 0 or less leaves progress at 0.
                            progress = (int) (temp.getDownloadedSize() * 100L / temp.getTotalSize());
                        }
                        // Clamped to 0 to 99, so progress restored from a stored row never reads
                        // 100.
                        if (progress >= 100) {
                            progress = 99;
                        }
                        if (progress < 0) {
                            progress = 0;
                        }
                        task.setProgress(progress);
                        FileDownloader.registerListener(temp.getUrl(), task);
                    }
                }
            }
        });
    }

    /**
     * Returns the conversation type of the message whose numeric id is cid, or -1 when cid is
     * empty, not a number, negative, or no such message exists.
     */
    public static int getMessageId(String cid, boolean isForward) {
        int convType = -1;
        if (TextUtils.isEmpty(cid)) {
            return convType;
        }
        long id = -1;
        try {
            // A non-numeric cid such as "abc" throws NumberFormatException here, which is
            // swallowed, so id stays -1 and -1 is returned; "0" passes the check below.
            id = Long.valueOf(cid);
        } catch (Exception e) {

        }
        if (id < 0) {
            return convType;
        }
        ChatMessage msg = ChatStore.getInstance().findMessageById(id, isForward);

        if (null != msg) {
            convType = msg.getConversationType();
        }

        return convType;
    }

}
