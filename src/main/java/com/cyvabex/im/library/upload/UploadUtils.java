/*
 * Uploads local files to an HTTP upload service and keeps resumable-upload records in a local
 * database. uploadAvatar sends a single multipart POST. uploadFileTask first asks
 * checkFileUploaded whether the file's MD5 is already stored, then sends 512 KB slices through
 * uploadBlock, saving its offset in an UploadTask row so that a cancelled upload can resume from
 * the last accepted slice. uploadFileResumableImpl runs the same existence check but hands the
 * transfer to CosUploadHelper. Results reach the caller's TransferTask, when one is given, either
 * directly or posted through AppEnv.getHandler(); uploadAvatar and uploadFileTask also send their
 * timing in an UploadEvent to AnalyticsUtils.
 */
package com.cyvabex.im.library.upload;

import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.extra.AudioMsg;
import com.cyvabex.im.chat.extra.ExtMessage;
import com.cyvabex.im.chat.extra.ImageMsg;
import com.cyvabex.im.chat.extra.ResourceMsg;
import com.cyvabex.im.chat.extra.VideoMsg;
import com.cyvabex.im.chat.info.TransferTask;
import com.cyvabex.im.chat.util.ChatMessageUtils;
import com.cyvabex.im.db.core.DbManager;
import com.cyvabex.im.db.dao.UploadDataDao;
import com.cyvabex.im.library.download.DownloadUtils;
import com.cyvabex.im.library.http.HttpClientHelper;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.notification.analytics.AnalyticsUtils;
import com.cyvabex.im.notification.analytics.UploadEvent;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.util.IOUtils;
import com.cyvabex.im.util.StringUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so callers share nothing here except the database DAO and the handler
 * from AppEnv.
 */
public class UploadUtils {


    /**
     * Returns the raw response body, or "" when the request throws or the status is not 200; body
     * lines are joined without line breaks. When transferTask is given, the body is also parsed:
     * if code is 0 the call posts onComplete with data.downloadurl, otherwise it posts start().
     * There is no MD5 pre-check and no resume; the MD5 is computed only for the analytics event.
     */
    public static String uploadAvatar(String urlString, File file, final TransferTask transferTask){
        FriendiumLog.debug("UploadUtils, uploadAvatar  start , url = " + urlString + "   file = " + file.getAbsolutePath());

        // Event fields are epoch milliseconds; postStart to postEnd spans the whole call,
        // including the JSON parsing further down.
        UploadEvent event = new UploadEvent();
        event.postStart = System.currentTimeMillis();
        event.fileSize = file.length();
        event.fileMd5 = computeFileMd5(file.getAbsolutePath());
        event.fileType = "image";
        event.serverIp = HostResolver.resolveHostAddress(urlString);

        String end = "\r\n";
        String twoHyphens = "--";
        // The random 16-letter boundary is repeated in the Content-Type header and in the opening
        // and closing delimiter lines, and it must not occur inside the file bytes.
        String boundary = StringUtils.randomLetters(16);
        StringBuffer result = new StringBuffer();
        HttpURLConnection conn  = null;
        try {
            conn = (HttpURLConnection) new URL(urlString).openConnection();
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
            conn.setRequestProperty("Cache-Control","no-cache");        //设置缓存规则
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);

            FileInputStream fileInputStream  = new FileInputStream(file);
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            // The body is "--boundary CRLF, Content-Disposition CRLF, Content-Type CRLF CRLF, file
            // bytes, CRLF, --boundary-- CRLF". The field name filecontent and the image/jpg type
            // are sent whatever the file actually holds.
            dos.writeBytes(twoHyphens + boundary + end);
            dos.writeBytes("Content-Disposition: form-data; name=\"filecontent\"; filename=\"" + file.getName() + "\"" + end);
            dos.writeBytes("Content-Type: image/jpg");
            dos.writeBytes(end);
            dos.writeBytes(end);
            byte[] buffer = new byte[1024];
            int count = -1;
            long writeSize = 0L;
            event.httpConnectTs = System.currentTimeMillis();
            while ((count = fileInputStream.read(buffer)) != -1) {
                dos.write(buffer, 0, count);
                writeSize += count;
                // One progress Runnable is posted for every 1024-byte read, so a 1 MB avatar
                // queues about 1,024 posts. Each Runnable captures its own copy of the running
                // total, so later reads do not change a value that has already been posted.
                if(transferTask != null){
                    final long uploadedSize = writeSize;
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            transferTask.onProgress(uploadedSize, file.length(), uploadedSize / (float) file.length());
                        }
                    });
                }
            }
            // httpTransferTs is taken once the body has been written to the stream; the wait for
            // the server happens later, in getResponseCode.
            event.httpTransferTs = System.currentTimeMillis();
            dos.flush();
            dos.writeBytes(end);
            dos.flush();
            dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
            dos.flush();
            dos.close();
            fileInputStream.close();

            int resCode = conn.getResponseCode();
            event.postRet = resCode;

            FriendiumLog.debug("UploadUtils, uploadAvatar , getResponseCode = " + resCode);
            // Any other status leaves result empty, and the code below handles that the same way
            // as a request that threw.
            if (resCode == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(new HttpClientHelper.HttpResponseReader(is)));
                String line = null;
                while ((line = reader.readLine()) != null) {  //循环读取流,若不到结尾处
                    result.append(line);
                }
            }
        } catch (Exception e) {
            FriendiumLog.error("UploadUtils, uploadAvatar , Exception = " + e.getMessage());
        } finally {
            if(conn != null) {
                conn.disconnect();
            }
        }

        if(transferTask != null){
            String fileUrl = "";
            // TextUtils.isEmpty takes the StringBuffer as a CharSequence, so an empty body skips
            // parsing and leaves fileUrl as "".
            if(!TextUtils.isEmpty(result)){
                try {
                    JSONObject json = new JSONObject(result.toString());
                    // The expected success shape is {"code":0,"data":{"downloadurl":...}}. A
                    // non-zero code or a missing key leaves fileUrl empty, and the call then ends
                    // in start().
                    if(json.getInt("code") == 0){
                        JSONObject data = json.getJSONObject("data");
                        fileUrl = data.getString("downloadurl");
                        event.fileUrl = fileUrl;
                    }
                } catch (JSONException e) {
                    FriendiumLog.error("UploadUtils, uploadAvatar , JSONException = " + e.getMessage());
                }
            }

            if(TextUtils.isEmpty(fileUrl)){
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        transferTask.start();
                    }
                });
            }else{
                final String url = fileUrl;
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        transferTask.onComplete(url, null);
                    }
                });
            }
        }
        // The analytics event is sent whether or not the upload succeeded; postRet holds the HTTP
        // status, or its default if no response arrived.
        event.postEnd = System.currentTimeMillis();
        AnalyticsUtils.uploadEvent(event);
        FriendiumLog.error("UploadUtils, uploadAvatar , result = " + result.toString());
        return result.toString();
    }

    /**
     * Entry point for a fresh upload. It passes false for isContinueToUpload, which only affects
     * the flag handed to UploadManager.removeUpload on cancel.
     */
    public static void uploadFile(String urlString, File file, boolean isPicture, boolean isOriginal, final TransferTask transferTask, final boolean isCallbackSync, final UploadTask task) {
        uploadFileTask(urlString, file, isPicture, isOriginal, transferTask, isCallbackSync, task, false);
    }

    /**
     * Runs the whole upload on the caller's thread and returns nothing; results go only through
     * transferTask. With isCallbackSync true, every callback runs on this thread; otherwise each
     * is posted through AppEnv.getHandler(). The slice loop stops early when the server returns a
     * download URL (onComplete), when the task is cancelled (pause plus a saved record), when a
     * slice stays empty after its retries, or when a reply carries neither "success" nor a URL.
     */
    public static void uploadFileTask(String urlString, File file, boolean isPicture, boolean isOriginal, final TransferTask transferTask, final boolean isCallbackSync, final UploadTask task,
                                  boolean isContinueToUpload) {

        FriendiumLog.warn("UploadUtils, uploadFile , url = " + urlString
                + "   file = " + file.getAbsolutePath()
                + "   isImage = " + isPicture
                + "   isOriginal = " + isOriginal);

        // fileSize, fileType and serverIp are filled before any network work, so the event
        // describes the attempt even if it fails at once.
        UploadEvent event = new UploadEvent();
        event.postStart = System.currentTimeMillis();
        event.fileSize = file.length();
        event.fileType = isPicture ? "image" : "file";
        event.serverIp = HostResolver.resolveHostAddress(urlString);
        event.chatType = DownloadUtils.getMessageId(task==null?"0":task.getMsgId(), true);

        // cancel() is signalled to the caller before the MD5 check and before any bytes are sent.
        if (transferTask != null) {
            if(isCallbackSync){
                transferTask.cancel();
            }else{
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        transferTask.cancel();
                    }
                });
            }
        }


        // Computing the MD5 reads the whole file on this thread before the first request. An
        // unreadable file gives "", checkFileUploaded then returns null, and the upload still goes
        // ahead.
        String md5 = computeFileMd5(file.getAbsolutePath());
        event.fileMd5 = md5;
        // This session key is sent as Session-ID with every slice. The timestamp suffix gives each
        // fresh upload of the same content its own key, for example "<md5>_<millis>".
        String fileKey = md5+"_"+System.currentTimeMillis();
        // A non-empty downloadUrl means the content is already stored, so no bytes are sent and
        // the existing URL is reported together with the MD5.
        Map<String, String> uploaded = checkFileUploaded(md5, isPicture?"image":"file", event);
        String isFileUploaded = "";
        if(uploaded != null){
            isFileUploaded = uploaded.get("downloadUrl");

        }
        FriendiumLog.debug("UploadUtils, uploadFile , isFileUploaded = " + isFileUploaded);
        if (!TextUtils.isEmpty(isFileUploaded)) {
            if (task != null) {
                UploadManager.cancelUpload(task.getMsgId());
            }
            if (transferTask != null) {
                if(isCallbackSync){
                    transferTask.onComplete(isFileUploaded, md5);
                }else{
                    final String url = isFileUploaded;
                    final String finalMd5 = md5;
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            transferTask.onComplete(url, finalMd5);
                        }
                    });
                }
            }

            return;
        }
        // HostResolver.refresh() is reached only when a real transfer follows the check.
        HostResolver.refresh();

        long uploadedSize = 0;
        boolean isFromData = false;
        // Resuming needs both a positive saved offset and a saved session key. The saved key
        // replaces the fresh fileKey, so the remaining slices carry the same Session-ID as the
        // earlier ones.
        if(task != null
                && task.getUploadedSize() > 0
                && !TextUtils.isEmpty(task.getRemoteUrl())){
            uploadedSize = task.getUploadedSize();
            isFromData = true;
            fileKey = task.getRemoteUrl();
        }else{
            uploadedSize = 0;
            isFromData = false;
        }
        FriendiumLog.warn("UploadUtils, uploadFile , uploadSize = " + uploadedSize + " , isFromData = " + isFromData + " , fileKey = " + fileKey);
        String urlRet = "";
        //分片上传
        int blockSize = 512 * 1024;
        long startTransfer = System.currentTimeMillis();
        event.httpTransferTs = startTransfer;
        // Each slice is 512 KB (524,288 bytes), which matches the read buffer in uploadBlock. For
        // a 1,200,000-byte file the slices are 0-524287, 524288-1048575 and 1048576-1199999, and
        // only the third has isEnd true, because 1048576 + 524288 >= 1200000. An empty file never
        // enters the loop, so no request is made.
        while(uploadedSize < file.length()){
            long blockEnd = Math.min(uploadedSize + blockSize, file.length());
            String result = null;
            // isEnd only changes the read timeout that uploadBlock uses for the last slice.
            boolean isEnd =  uploadedSize + blockSize >= file.length();
            int tryTime = 0;
            // retry an empty result until a response arrives, the retries run out or the upload is cancelled
            while (true) {
                result = uploadBlock(urlString, file, uploadedSize, blockEnd, fileKey, isPicture, isOriginal, event, isEnd);
                // tryTime is checked before it is incremented, so a slice is tried at most seven
                // times (tryTime 0 to 6), with no delay between attempts. A cancellation seen
                // after any attempt stops the retries at once.
                if (!TextUtils.isEmpty(result) || tryTime > 5
                        || (task != null && UploadManager.isCancelled(task.getMsgId()))) {
                    break;
                }
                tryTime++;
            }
            FriendiumLog.warn("UploadUtils, uploadFile , 上传一片,  result = "
                    + result
                    + "   tryTime = " + tryTime
                    + " , uploadSize = " + uploadedSize
                    + " , blockEnd = " + blockEnd
                    + " , isEnd = " + isEnd);
            // Cancellation is checked again after the retries, so a cancel that arrives during the
            // last request still takes precedence over that request's result.
            if (task != null && UploadManager.isCancelled(task.getMsgId())) {
                event.postEnd = System.currentTimeMillis();
                if (transferTask != null) {
                    if(isCallbackSync){
                        transferTask.pause();
                    }else{
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                transferTask.pause();
                            }
                        });
                    }
                }
                UploadManager.removeUpload(task.getMsgId(), !isContinueToUpload);
                // The saved offset includes the current slice only if the server answered
                // "success". An offset at or past the file length is reset to 0, which the next
                // call treats as having no resume point. For example, cancelling during the third
                // slice of a 1,200,000-byte file saves 1,048,576, or 0 if that slice was accepted.
                long saveSize = uploadedSize;
                if(!TextUtils.isEmpty(result) && result.startsWith("success")){
                    saveSize = blockEnd;
                }
                if(saveSize >= file.length()){
                    saveSize = 0;
                }
                // The session key is stored in remoteUrl so the resume branch above can reuse it.
                // Status 1001 is written here on cancel, while 1002 is written after each accepted
                // slice.
                task.setUploadedSize(saveSize);
                task.setCreateTime(System.currentTimeMillis());
                task.setRemoteUrl(fileKey);
                task.setStatus(1001);
                saveUploadRecord(task);
                FriendiumLog.warn("UploadUtils, uploadFile , 取消上传" + " " + " saveSize = " + saveSize);
                break;
            }
            // An empty result after all attempts, caused by an exception, a status other than 200
            // or 201, or an empty body, fails the upload.
            if(TextUtils.isEmpty(result)){
                event.postEnd = System.currentTimeMillis();
                // isFromData implies task is non-null. The resume record is dropped only when the
                // network is reachable, so a failure while offline keeps the offset for a later
                // attempt.
                if(isFromData && HostResolver.isNetworkReachable()){
                    deleteUploadRecord(task.getMsgId());
                }
                if (task != null) {
                    UploadManager.cancelUpload(task.getMsgId());
                }

                reportFailure(transferTask, isCallbackSync);
                break;
            }
            // only an accepted block moves on to the next one
            long nextSize = uploadedSize;
            // "success" is produced only by uploadBlock, for status 201. nextSize then moves a
            // full block ahead, even when the accepted slice was a short last one.
            if(result.startsWith("success")){
                nextSize = uploadedSize + blockSize;
                if (transferTask != null) {
                    if(task != null){
                        // Records are written only when both transferTask and task are present. An
                        // intermediate slice saves its end offset as the resume point; a slice
                        // that reaches the end of the file removes the record instead.
                        if(blockEnd < file.length()){
                            task.setUploadedSize(blockEnd);
                            task.setCreateTime(System.currentTimeMillis());
                            task.setRemoteUrl(fileKey);
                            task.setStatus(1002);
                            saveUploadRecord(task);
                        }else{
                            deleteUploadRecord(task.getMsgId());
                        }
                    }

                    // The progress total is file.length(), which is read again on each callback.
                    if(isCallbackSync){
                        transferTask.onProgress(nextSize, file.length(), nextSize / (float) file.length());
                    }else{
                        final long uploadedSize2 = nextSize;
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                transferTask.onProgress(uploadedSize2, file.length(), uploadedSize2 / (float) file.length());
                            }
                        });
                    }
                }
            }
            // A 200 body is parsed here. The "success" marker is not JSON, so its JSONException is
            // only logged and the loop carries on.
            try {
                JSONObject json = new JSONObject(result);
                // Completion needs code 0 and a non-empty data.downloadurl. The resume record and
                // the UploadManager entry are cleared before onComplete, so a later call finds no
                // offset to resume from.
                if(json.getInt("code") == 0){
                    event.postEnd = System.currentTimeMillis();
                    JSONObject data = json.getJSONObject("data");
                    urlRet = data.getString("downloadurl");
                    event.fileUrl = urlRet;
                    if(!TextUtils.isEmpty(urlRet)){
                        if (task != null) {
                            deleteUploadRecord(task.getMsgId());
                            UploadManager.cancelUpload(task.getMsgId());
                        }
                        if (transferTask != null) {
                            if(isCallbackSync){
                                transferTask.onComplete(urlRet, md5);
                            }else{
                                final String url = urlRet;
                                final String finalMd5 = md5;
                                AppEnv.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        transferTask.onComplete(url, finalMd5);
                                    }
                                });
                            }
                        }
                        break;
                    }
                }

            } catch (JSONException e) {
                FriendiumLog.debug("UploadUtils, uploadFile , JSONException = " + e.getMessage());
            }

            // nextSize changes only for a "success" result. A 200 body with a non-zero code, bad
            // JSON or an empty download URL therefore lands here and fails the upload.
            if(nextSize == uploadedSize){
                event.postEnd = System.currentTimeMillis();
                if (task != null) {
                    UploadManager.cancelUpload(task.getMsgId());
                }
                reportFailure(transferTask, isCallbackSync);
                break;
            }
            // The offset always advances by a full block; the Math.min above clamps each slice's
            // end to the file length.
            uploadedSize = nextSize;
        }
        // Sent once after the loop whatever the outcome; only the early return for already-stored
        // content skips it.
        AnalyticsUtils.uploadEvent(event);
    }

    /** Tells the caller that the upload failed (start() is the failure callback), on its own thread or the main one. */
    private static void reportFailure(final TransferTask transferTask, boolean isCallbackSync) {
        if (transferTask != null) {
            if(isCallbackSync){
                transferTask.start();
            }else{
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        transferTask.start();
                    }
                });
            }
        }
    }

    /**
     * Sends bytes [start, end) of the file as one raw POST; the md5 parameter is the session key
     * and may carry a timestamp suffix. Returns the body for 200, "success" for 201, and "" for
     * any other status or any exception.
     */
    private static String uploadBlock(String urlString , File file, long start, long end, String md5, boolean isPicture, boolean isOriginal, UploadEvent event, boolean isFileEnd){
        HttpURLConnection conn  = null;
        OutputStream outputStream = null;
        StringBuffer result = new StringBuffer();
        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(file, "r");
            conn = (HttpURLConnection) new URL(urlString).openConnection();
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // The headers carry the file name, the account uuid and the session key;
            // X-Content-Range uses an inclusive end. For example, start 524288 and end 1048576 on
            // a 1,200,000-byte file give "bytes 524288-1048575/1200000" with Content-Length
            // 524288.
            conn.setRequestProperty("Content-Disposition", "attachment,filename=\"" + file.getName() + "\"");
            conn.setRequestProperty("uin", "" + AccountManager3.getInstance().getUuid());
            conn.setRequestProperty("ObjectName", file.getName());
            conn.setRequestProperty("Session-ID", md5);
            Log.w("uploadTest","   Session-ID:"+md5);
            conn.setRequestProperty("Content-Length", "" + (end - start));
            conn.setRequestProperty("X-Content-Range", "bytes " + (start) + "-" + (end-1) + "/" + file.length());

            conn.setConnectTimeout(5000);
            // The last slice gets a 60 s read timeout; every other slice gets 10 s.
            if(isFileEnd){
                conn.setReadTimeout(60000);
            }else{
                conn.setReadTimeout(10000);
            }

            // Is-Original is sent only for pictures, as "1" or "0".
            if(isPicture){
                conn.setRequestProperty("Is-Original", isOriginal?"1":"0");
                Log.w("PickImageTest", "开始发送-------isOriginal:" + isOriginal);
            }else {
                Log.w("PickImageTest", "开始发送-------attachment == null");
            }
            Log.w("uploadTest"," X-Content-Range:bytes " + (start) + "-" + (end-1) + "/" + file.length());

            /*
             *获取上传的文件流
             */
            randomAccessFile.seek(start);

            outputStream = conn.getOutputStream();
            // A fresh 512 KB buffer is allocated on each call. count holds the bytes still to send
            // and caps each read, so the request body never goes past end; the loop stops at EOF
            // or once count reaches 0.
            byte[] buffer = new byte[512 * 1024];
            int count = -1;
            count = (int) (end - start);
            while (true) {
                int len = randomAccessFile.read(buffer, 0, Math.min(512 * 1024, count));
                if (len == -1) {
                    break;
                }
                outputStream.write(buffer, 0, len);
                count -= len;
                if(count <= 0){
                    break;
                }
            }
            outputStream.flush();

            // postRet is updated for 200 and for statuses other than 201, so a 201 leaves whatever
            // value the event already held.
            int resCode = conn.getResponseCode();
            Log.w("uploadTest","responseCode:"+resCode);
            if (resCode == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(new HttpClientHelper.HttpResponseReader(is)));
                String line = null;
                while ((line = reader.readLine()) != null) {  //循环读取流,若不到结尾处
                    result.append(line);
                }
                event.postRet = resCode;
            } else if (resCode == 201) {
                result.append("success");
            }else{
                event.postRet = resCode;
            }
        } catch (Exception e) {
            // Connect, timeout and IO exceptions are swallowed, and the method returns whatever
            // was appended so far, normally "".
            e.printStackTrace();
            Log.e("uploadTest","Exception:"+e.getMessage());
        }  finally {
            // The output stream, the connection and the file are closed independently, and a
            // failure in one close is only printed.
            if(outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if(conn != null) {
                conn.disconnect();
            }
            if (randomAccessFile != null){
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        Log.w("uploadTest","result:"+result);
        return result.toString();
    }

    public static int getMediaType(Uri sourceUri) {

        int mediaType = 0;
        String [] filePathInfo  = ChatMessageUtils.resolveFilePathInfo(AppEnv.getAppContext(), 10,  sourceUri, false);
        if (filePathInfo != null) {
            String srcFilePath = filePathInfo[0];
            String mimeType = filePathInfo[1];
            if (mimeType != null) {
                if (mimeType.startsWith("image")) {
                    mediaType = 2;
                } else if (mimeType.startsWith("video")) {
                    mediaType = 5;
                } else {
                    mediaType = 10;
                }
            }
        }

        return mediaType;
    }

    /**
     * Resumable entry point with isContinueToUpload set to false; CosUploadHelper performs the
     * actual transfer.
     */
    public static void uploadFileResumable(String urlString, File file, boolean isPicture, boolean isOriginal, final TransferTask transferTask, final boolean isCallbackSync, final UploadTask task) {
        uploadFileResumableImpl(urlString, file, isPicture, isOriginal, transferTask, isCallbackSync, task, false);
    }

    /**
     * Chooses a content key, asks checkFileUploaded whether that content is already stored, and
     * otherwise starts CosUploadHelper.upload with the region, bucket and cdn returned by the
     * check. Whether this call blocks until the transfer ends is decided by CosUploadHelper. No
     * analytics event is built on this path.
     */
    public static void uploadFileResumableImpl(String urlString, File file, boolean isPicture, boolean isOriginal, final TransferTask transferTask, final boolean isCallbackSync, final UploadTask task,
                                            boolean isContinueToUpload) {

        FriendiumLog.warn("UploadUtils, uploadFile , url = " + urlString
                + "   file = " + file.getAbsolutePath()
                + "   isImage = " + isPicture
                + "   isOriginal = " + isOriginal);

        if (transferTask != null) {
            if(isCallbackSync){
                transferTask.cancel();
            }else{
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        transferTask.cancel();
                    }
                });
            }
        }


        // The task's saved remoteUrl is reused as the key only when the file resolves to an image
        // or video, or its name ends in .zip, .ZIP, .rar, .RAR or .opus. Any other file gets a
        // freshly computed MD5; for example, a saved key on report.pdf is discarded unless its
        // MIME type resolves to image or video.
        String md5 = task ==null?null:task.getRemoteUrl();
        if(null != md5){
            int mediaType = UploadUtils.getMediaType(Uri.fromFile(file));
            if(mediaType != 2 && mediaType != 5) {
                String fileName = file.getName();
                if(!fileName.endsWith(".zip") && !fileName.endsWith(".ZIP") && !fileName.endsWith(".rar") && !fileName.endsWith(".RAR") && !fileName.endsWith(".opus")){
                    md5 = null;
                }
            }
        }

        if (null == md5) {
            md5 = computeFileMd5(file.getAbsolutePath());
        }

        // The chosen key is written back into the task, so a later resume reads it from remoteUrl.
        if(task != null){
            task.setRemoteUrl(md5);
        }
        // Passing null as the event skips the md5Start and md5End timing. If uploaded is null,
        // region, bucket and cdn stay "" for CosUploadHelper.
        Map<String, String> uploaded = checkFileUploaded(md5, isPicture?"image":"file", null);
        String isFileUploaded = "";
        String region = "";
        String bucket = "";
        String cdn = "";

        if(uploaded != null){
            isFileUploaded = uploaded.get("downloadUrl");
            region = uploaded.get("region");
            bucket = uploaded.get("bucket");
            cdn = uploaded.get("cdn");
        }
        FriendiumLog.debug("UploadUtils, uploadFile , isFileUploaded = " + isFileUploaded + " , region = " + region + " , bucket = " + bucket + " , cdn = " + cdn);
        if (!TextUtils.isEmpty(isFileUploaded)) {
            if (task != null) {
                UploadManager.cancelUpload(task.getMsgId());
            }
            if (transferTask != null) {
                if(isCallbackSync){
                    transferTask.onComplete(isFileUploaded, md5);
                }else{
                    final String url = isFileUploaded;
                    final String finalMd5 = md5;
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            transferTask.onComplete(url, finalMd5);
                        }
                    });
                }
            }

            return;
        }

        // md5Cpy lets the anonymous callback report the key chosen here in place of whatever md5
        // CosUploadHelper passes back.
        final String md5Cpy = md5;
        // The wrapper relays progress and completion to transferTask, directly or posted according
        // to isCallbackSync. It ignores pause and cancel, and turns start() from the helper into
        // reportFailure.
        CosUploadHelper.getInstance().upload(file.getAbsolutePath(), task,
                md5, isContinueToUpload, region, bucket, cdn, new TransferTask() {
                    @Override
                    public void onProgress(long uploadedSize, long totalSize, float percent) {
                        if (transferTask!=null){
                            if(isCallbackSync){
                                transferTask.onProgress(uploadedSize, totalSize, percent);
                            }else{
                                AppEnv.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        transferTask.onProgress(uploadedSize, totalSize, percent);
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onComplete(String remoteUrl, String md5) {
                        if (transferTask!=null){
                            if(isCallbackSync){
                                transferTask.onComplete(remoteUrl, md5Cpy);
                            }else{
                                AppEnv.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        transferTask.onComplete(remoteUrl, md5Cpy);
                                    }
                                });
                            }
                        }
                    }

                    // pause and cancel from the helper are not passed on to transferTask.
                    @Override
                    public void pause() {

                    }

                    @Override
                    public void cancel() {

                    }

                    @Override
                    public void start() {
                        reportFailure(transferTask, isCallbackSync);
                    }
                });
    }

    /**
     * Posts the form fields md5 and type to the MD5-check endpoint. Returns null for an empty md5,
     * an empty reply, a non-zero code, an IOException or bad JSON. Otherwise it returns a map that
     * always holds region, bucket, cdn and downloadUrl, with downloadUrl set to "" when the
     * content is not yet stored; callers treat a non-empty downloadUrl as already uploaded.
     */
    public static Map<String,String> checkFileUploaded(String md5, String type, UploadEvent uploadEvent) {
        FriendiumLog.debug("isFileUploaded  md5:" + md5 + "   type = " + type);
        if(TextUtils.isEmpty(md5))
            return null;

        if(uploadEvent != null){
            uploadEvent.md5Start = System.currentTimeMillis();
        }

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>();
        BasicNameValuePair md5Param = new BasicNameValuePair("md5", md5);
        BasicNameValuePair md5TypeParam = new BasicNameValuePair("type", type);
        reqParams.add(md5Param);
        reqParams.add(md5TypeParam);
        long beginTS = System.currentTimeMillis();
        try {
            // Runs on the calling thread; when an event is given, it is also passed on to
            // HttpClientHelper.doPost.
            String result = HttpClientHelper.doPost(AppEnv.getAppContext(), "http://md5-check.example/check/md5", reqParams, uploadEvent);
            FriendiumLog.debug("isFileUploaded  result:" + result);
            if(uploadEvent != null){
                uploadEvent.md5End = System.currentTimeMillis();
            }
            if (!TextUtils.isEmpty(result)) {
                JSONObject json = new JSONObject(result);
                // getString throws JSONException for a missing key, so a reply that lacks any of
                // the four fields returns null rather than a partial map.
                if (json.getInt("code") == 0) {
                    String downloadUrl = json.getString("downloadUrl");
                    String region = json.getString("region");
                    String bucket = json.getString("bucket");
                    String cdn = json.getString("cdn");

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("region", region==null?"":region);
                    params.put("bucket", bucket==null?"":bucket);
                    params.put("cdn", cdn==null?"":cdn);
                    if(!TextUtils.isEmpty(downloadUrl)){
                        params.put("downloadUrl", downloadUrl);
                    }else{
                        params.put("downloadUrl", "");
                    }
                    return params;
                }
            }
        } catch (IOException e) {
            FriendiumLog.error("isFileUploaded  IOException:" + e.getMessage());
            e.printStackTrace();
        } catch (JSONException e) {
            FriendiumLog.error("isFileUploaded  JSONException:" + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the hex-encoded MD5 of the file, or "" when IOUtils.computeMd5 returns null.
     */
    private static String computeFileMd5(String sourceFilePath) {
        String fileMd5 = "";
        byte[] md5Bytes = IOUtils.computeMd5(sourceFilePath);
        if (md5Bytes != null) {
            fileMd5 = StringUtils.bytesToHex(md5Bytes);
        }
        return fileMd5;
    }

    /**
     * Creates or refreshes the resume record keyed by the message's chat id, with status 1002,
     * copying local path, size and MD5 from the message's extra. The type codes are 2 for
     * AudioMsg, 4 for VideoMsg, 2 for ResourceMsg and 1 for ImageMsg; any other extra leaves those
     * fields as they were.
     */
    public static void saveMessageUploadRecord(ChatMessage chatMessage){
        if(chatMessage == null) return;
        // An existing record keeps its uploaded size, because none of the fields set below reset
        // it.
        UploadTask task = queryUploadRecord(String.valueOf(chatMessage.getChatId()));
        if(task == null){
            task = new UploadTask();
            task.setMsgId(String.valueOf(chatMessage.getChatId()));
        }
        task.setCreateTime(System.currentTimeMillis());
        task.setStatus(1002);
        ExtMessage extMessage = chatMessage.getExtra();
        if(extMessage instanceof AudioMsg){
            AudioMsg audioMsg = (AudioMsg) extMessage;
            task.setLocalPath(audioMsg.localPath);
            task.setTotalSize(audioMsg.size);
            task.setRemoteUrl(audioMsg.md5);
            task.setType(2);
        }else if(extMessage instanceof VideoMsg){
            VideoMsg videoMsg = (VideoMsg) extMessage;
            task.setLocalPath(videoMsg.localPath);
            task.setTotalSize(videoMsg.size);
            task.setRemoteUrl(videoMsg.md5);
            task.setType(4);
        }else if(extMessage instanceof ResourceMsg){
            ResourceMsg audioMsg = (ResourceMsg) extMessage;
            task.setLocalPath(audioMsg.localPath);
            task.setTotalSize(audioMsg.size);
            task.setRemoteUrl(audioMsg.md5);
            task.setType(2);
        }else if(extMessage instanceof ImageMsg){
            ImageMsg audioMsg = (ImageMsg) extMessage;
            task.setLocalPath(audioMsg.localPath);
            task.setTotalSize(audioMsg.size);
            task.setRemoteUrl(audioMsg.md5);
            task.setType(1);
        }
        saveUploadRecord(task);
    }

    /**
     * Saves with insertOrReplace, and does nothing for null or when no account is logged in. On
     * the main thread the write is handed to AsyncExecutor and this method returns before it
     * finishes; on any other thread the write runs inline.
     */
    public static void saveUploadRecord(final UploadTask record){
        if(record == null) return;
        if (!AccountManager3.getInstance().isLoggedIn()) return;
        if(Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()){
            AsyncExecutor.submitTask(new Runnable() {
                @Override
                public void run() {
                    DbManager.getInstance().getDaoSession().getUploadDataDao().insertOrReplace(record);
                }
            });
        }else{
            DbManager.getInstance().getDaoSession().getUploadDataDao().insertOrReplace(record);
        }

    }

    /**
     * Reads synchronously on the caller's thread, including the main thread, matching the cid
     * column to sessionId; callers in this file pass a message id. Returns null for an empty id or
     * when no account is logged in.
     */
    public static UploadTask queryUploadRecord(String sessionId){
        if(TextUtils.isEmpty(sessionId)){
            return null;
        }
        if (!AccountManager3.getInstance().isLoggedIn()) return null;
        UploadDataDao uploadDao = DbManager.getInstance().getDaoSession().getUploadDataDao();
        return (UploadTask) uploadDao.queryBuilder().where(UploadDataDao.Properties.cidProperty.eq(sessionId)).unique();
    }

    /**
     * Uses the same guards and threading as saveUploadRecord: on the main thread the lookup and
     * delete run on AsyncExecutor, and elsewhere they run inline. A missing record is ignored.
     */
    public static void deleteUploadRecord(final String sessionId){
        if(TextUtils.isEmpty(sessionId)){
            return;
        }
        if (!AccountManager3.getInstance().isLoggedIn()) return;
        if(Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
            AsyncExecutor.submitTask(new Runnable() {
                @Override
                public void run() {
                    UploadTask task = queryUploadRecord(sessionId);
                    if (task != null) {
                        UploadDataDao uploadDao = DbManager.getInstance().getDaoSession().getUploadDataDao();
                        uploadDao.delete(task);
                    }
                }
            });
        }else{
            UploadTask task = queryUploadRecord(sessionId);
            if (task != null) {
                UploadDataDao uploadDao = DbManager.getInstance().getDaoSession().getUploadDataDao();
                uploadDao.delete(task);
            }
        }
    }
}
