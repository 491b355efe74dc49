/*
 * Starts uploads of avatars, chat images, files, videos with covers, and logs, and tracks each
 * upload under a string key, usually the message id. Each entry point checks the path and
 * registers the caller's TransferTask in callbacks. It marks the key in runningKeys, looks up or
 * saves a persisted UploadTask record, then hands the file to UploadUtils, either on the calling
 * thread or through AsyncExecutor. The two key sets hold shared state: pauseUpload moves a key
 * from running to cancelled, startUpload and the file upload methods move it back, and
 * restoreUploads rebuilds paused entries from the database. createFileCallback and
 * createVideoCallback build callbacks that turn progress into whole percents on the main handler
 * and send the chat message once the upload completes.
 */
package com.cyvabex.im.library.upload;

import android.text.TextUtils;

import com.mi.milink.sdk.session.persistent.SessionManager;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.extra.ImageMsg;
import com.cyvabex.im.chat.extra.ResourceMsg;
import com.cyvabex.im.chat.extra.VideoMsg;
import com.cyvabex.im.chat.history.ChatMessageLoader;
import com.cyvabex.im.chat.info.TransferListener;
import com.cyvabex.im.chat.info.TransferTask;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.db.core.DbManager;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.AsyncExecutor;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class UploadManager {
    /**
     * Callbacks keyed by upload key, so other code can find the TransferTask of a running or
     * restored upload through getCallback. Entries are only ever put here, never removed by this
     * class, and a later put for the same key replaces the earlier callback.
     */
    public static Map<String, TransferTask> callbacks = Collections.synchronizedMap(new HashMap<String, TransferTask>());

    /**
     * Keys whose uploads are active. A thread-safe set is used because callers, AsyncExecutor
     * tasks and restoreUploads touch it from different threads.
     */
    private static CopyOnWriteArraySet<String> runningKeys = new CopyOnWriteArraySet<>();
    /**
     * Keys paused or restored but not resumed. pauseUpload, markCancelled and restoreUploads add
     * keys. clearCancelled, removeUpload with true, startUpload, uploadFileSync and
     * uploadFileInBackground remove them.
     */
    private static CopyOnWriteArraySet<String> cancelledKeys = new CopyOnWriteArraySet<>();

    /**
     * Uploads a personal avatar for uin. A non-positive uin, an empty path, a missing file or a
     * directory only calls the callback's start() and returns. Otherwise the callback is stored
     * under the uin and the transfer runs on a light AsyncExecutor task.
     */
    public static void uploadAvatar(final long uin, String localPath, TransferTask callback) {
        if(uin <= 0 || TextUtils.isEmpty(localPath)) {
            if(callback != null) callback.start();
            return;
        }
        final File file = new File(localPath);
        if(!file.exists() || file.isDirectory()) {
            if(callback != null) callback.start();
            return;
        }

        final TransferTask listener = callback;
        
        if (listener != null) {
           listener.cancel();
            callbacks.put(String.valueOf(uin), listener);
        }
        // The service token is read on the calling thread when the URL is built, not when the
        // queued task runs.
        final String url = String.format(Locale.US,    "http://avatar.example/upload_person.cgi"
                                                        +"?uin=%d"
                                                        +"&servicetoken=%s", uin, AccountManager3.getInstance().getServiceToken());
        
        AsyncExecutor.submitTaskLight(new Runnable() {
            @Override
            public void run() {
                UploadUtils.uploadAvatar(url, file, listener);
            }
        });
    }

    /**
     * Same flow as uploadAvatar for a group, keyed by gin. The queued task goes through
     * uploadToUrl, which ends in the same UploadUtils.uploadAvatar call.
     */
    public static void uploadGroupAvatar(final long gin, String localPath, TransferTask callback) {
        if(gin <= 0 || TextUtils.isEmpty(localPath)) {
            if(callback != null) callback.start();
            return;
        }
        final File file = new File(localPath);
        if(!file.exists() || file.isDirectory()) {
            if(callback != null) callback.start();
            return;
        }

        final TransferTask listener = callback;

        if (listener != null) {
            listener.cancel();
            callbacks.put(String.valueOf(gin), listener);
        }
        final String url = String.format(Locale.US, "http://avatar.example/upload_group.cgi"
                + "?gin=%d"
                + "&servicetoken=%s", gin, AccountManager3.getInstance().getServiceToken());

        AsyncExecutor.submitTaskLight(()->UploadManager.uploadToUrl(url, file, listener));

    }

    private static void uploadToUrl(String url,  File file,  TransferTask listener){

        UploadUtils.uploadAvatar(url, file, listener);
    }




    /**
     * Builds a callback bound to a chat message, with resourceMsg stored as its extra helper. Both
     * arguments may be null, as restoreUploads passes them. In that case completion only sets
     * progress and filePath and sends nothing.
     */
    public static TransferTask createFileCallback(ResourceMsg resourceMsg, ChatMessage message) {
        TransferTask tf = new TransferTask() {
            @Override
            public void onProgress(long uploaded, long total, float percent) {
                // percent arrives as a 0..1 fraction. If it truncates to 0 while total is known,
                // the byte counts are used instead; for example, percent 0 with 30 of 1000 bytes
                // gives 100*30/1000 = 3.
                int currPercent = (int)(100 * percent);
                if(total == 0) {
                    currPercent = 0;
                }
                else if(currPercent == 0) {
                    currPercent = (int)(100 * uploaded / total);
                }
                // Transfer events are capped at 99, and onComplete also stores 99, so no path in
                // this callback reports 100.
                if(currPercent > 99) {
                    currPercent = 99;
                }
                // Posts to the main handler only when the whole percent changes, so there is at
                // most one post per percent step. The listener is read before posting, so the post
                // uses the listener set at this moment.
                if(this.progress != currPercent) {
                    this.progress = currPercent;
                    final TransferListener listener = getListener();
                    final int p = currPercent;
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if(listener != null) {
                                listener.onProgress(uploaded, total, p);
                            }
                        }
                    });
                }
            }

            @Override
            public void onComplete(String localpath, String url) {
                // Completion records 99 and the local path before the message goes out.
                this.progress = 99;
                this.filePath = localpath;


                final TransferListener listener = getListener();
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onProgress(0, 0, 99.0f);
                        }
                    }
                });

                // The completion values are written into the extra helper, which is then
                // reserialised into the message, so the sent message carries them.
                if (extraHelper != null && message != null) {
                    extraHelper.md5 = url;

                    extraHelper.url = localpath;
                    message.setExtWithExtra(extraHelper.toJson(), extraHelper);
                }

                // With an open chat window, the window sends the message. Otherwise it is sent
                // synchronously on this thread: as a single chat when the conversation type is 0,
                // and as a group message for any other type.
                ChatMessageLoader chatWindow = ChatManager.getInstance().getChatWindow();
                if (message != null) {
                    if(chatWindow != null) {
                        chatWindow.sendMessage(message.getConversationType(), message.getTargetId(), message, false);
                    }
                    else {
                        long seq;
                        if (message.getConversationType() == 0) {
                            seq = ChatManager.getInstance().sendChatMessageSync(message, true, true, 0);
                        }
                        else {
                            seq = ChatManager.getInstance().sendGroupMessageSync(message, true, true, 0);
                        }

                        // A positive sequence counts as success: the message takes the sequence
                        // and the conversation is updated. Zero or negative triggers checkFastPing
                        // on the session manager.
                        if (seq > 0L) {
                            FriendiumLog.warn("发件箱，CommonMessage发送成功，cid=" + message.getChatId() + ",msgType=" + message.getMessageType());
                            message.setSequence(seq);
                            ChatManager.getInstance().updateConversationWithMessage(seq, message);
                        } else {
                            SessionManager.getInstance().checkFastPing();
                            FriendiumLog.warn("发件箱，CommonMessage发送失败，cid=" + message.getChatId());
                        }
                    }
                }
            }

            @Override
            public void start() {
                // Notifies onStart on the main handler. When a message is bound, its status is set
                // to 102 and it is saved as unsent. The upload methods also call start() when
                // their input is invalid.
                final TransferListener listener = getListener();
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onStart();
                        }
                    }
                });
                if (message != null) {
                    message.setStatus(102);
                    ChatStore.getInstance().saveUnsentMessage(message);
                }
            }

            @Override
            public void pause() {

            }

            @Override
            public void cancel() {

            }
        };
        tf.setExtraHelper(resourceMsg);
        tf.setMessage(message);
        return tf;
    }

    /**
     * Same as createFileCallback, except the extra is a VideoMsg stored as loader and progress is
     * split between cover and video using the cancelled and paused flags.
     */
    public static TransferTask createVideoCallback(VideoMsg videoMsg, ChatMessage message) {
        TransferTask tf = new TransferTask() {
            @Override
            public void onProgress(long uploaded, long total, float percent) {
                int currPercent = (int)(100 * percent);
                if(total == 0) {
                    currPercent = 0;
                }
                else if(currPercent == 0) {
                    currPercent = (int)(100 * uploaded / total);
                }
                // 封面占前10%，视频占后90%
                if (cancelled) {
                    // Reached only when cancelled is set. paused true maps the raw percent into
                    // 10..99, so 50 becomes 45+10 = 55; paused false maps it into 0..10, so 50
                    // becomes 5. With cancelled clear, the raw percent is kept.
                    if (paused) {
                        currPercent = (int)(currPercent * 0.9) + 10;
                    }else {
                        currPercent = (int)(currPercent * 0.1);
                    }
                }
                if(currPercent > 99) {
                    currPercent = 99;
                }
                if(this.progress != currPercent) {
                    this.progress = currPercent;
                    final TransferListener listener = getListener();
                    final int p = currPercent;
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if(listener != null) {
                                listener.onProgress(uploaded, total, p);
                            }
                        }
                    });
                }
            }

            @Override
            public void onComplete(String localpath, String url) {
                // Same completion and send flow as createFileCallback, without the log lines, with
                // the VideoMsg loader as the extra.
                this.progress = 99;
                this.filePath = localpath;


                final TransferListener listener = getListener();
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onProgress(0, 0, 99.0f);
                        }
                    }
                });

                if (loader != null && message != null) {
                    loader.md5 = url;
                    loader.url = localpath;
                    message.setExtWithExtra(loader.toJson(), loader);
                }

                ChatMessageLoader chatWindow = ChatManager.getInstance().getChatWindow();
                if (message != null) {
                    if(chatWindow != null) {
                        chatWindow.sendMessage(message.getConversationType(), message.getTargetId(), message, false);
                    }
                    else {
                        long seq;
                        if (message.getConversationType() == 0) {
                            seq = ChatManager.getInstance().sendChatMessageSync(message, true, true, 0);
                        }
                        else {
                            seq = ChatManager.getInstance().sendGroupMessageSync(message, true, true, 0);
                        }

                        if (seq > 0L) {
                            message.setSequence(seq);
                            ChatManager.getInstance().updateConversationWithMessage(seq, message);
                        } else {
                            SessionManager.getInstance().checkFastPing();
                        }
                    }
                }
            }

            @Override
            public void start() {
                final TransferListener listener = getListener();
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onStart();
                        }
                    }
                });
                if (message != null) {
                    message.setStatus(102);
                    ChatStore.getInstance().saveUnsentMessage(message);
                }
            }

            @Override
            public void pause() {

            }

            @Override
            public void cancel() {

            }
        };
        tf.setLoader(videoMsg);
        tf.setMessage(message);
        return tf;
    }

    /**
     * Uploads a chat image keyed by msgId on the calling thread. An existing persisted record for
     * the key is reused. Otherwise a type-1 record with the full size and zero uploaded bytes is
     * saved first, so the upload can be found again later.
     */
    public static void uploadImage(long msgId, final String localPath, boolean original, TransferTask callback) {
        if(msgId <= 0 || TextUtils.isEmpty(localPath)) {
            if(callback != null) callback.start();
            return;
        }
        final File file = new File(localPath);
        if(!file.exists() || file.isDirectory()) {
            if(callback != null) callback.start();
            return;
        }

        final TransferTask listener = callback;

        if (listener != null) {
            callbacks.put(String.valueOf(msgId), listener);
        }
        runningKeys.add(String.valueOf(msgId));
        UploadTask ut = UploadUtils.queryUploadRecord(String.valueOf(msgId));
        if (ut == null) {
            ut = new UploadTask();
            ut.setMsgId(String.valueOf(msgId));
            ut.setTotalSize(file.length());
            ut.setUploadedSize(0);
            ut.setLocalPath(localPath);
            ut.setCreateTime(System.currentTimeMillis());
            ut.setType(1);
            UploadUtils.saveUploadRecord(ut);
        }

        UploadUtils.uploadFile("http://image.example/upload/upload/image", file, true, original, listener, true, ut);
    }

    /**
     * Validates and logs msgId but registers no callback, marks nothing running and passes no
     * persisted record to UploadUtils.
     */
    public static void uploadVideoCover(long msgId, final String localPath, boolean original, TransferTask callback) {
        FriendiumLog.warn(" 准备上传视频封面 msgId="+msgId+",localPath="+localPath);
        if(msgId <= 0 || TextUtils.isEmpty(localPath)) {
            if(callback != null) callback.start();
            return;
        }
        final File file = new File(localPath);
        if(!file.exists() || file.isDirectory()) {
            if(callback != null) callback.start();
            return;
        }

        final TransferTask listener = callback;

        UploadUtils.uploadFileTask("http://image.example/upload/upload/image", file, true, original, listener, true, null, true);
    }

    /**
     * Uploads a video in two phases, cover then video, reporting both through transfer. transfer
     * must be non-null on every path, because its fields are written directly before
     * prepareVideoUpload.
     */
    public static void uploadVideo(final ImageMsg imageMsg, final VideoMsg videoMsg, final ChatMessage chatMessage, final TransferTask transfer) {

        if (imageMsg != null) {
            // Only a cover without a url is uploaded, and its cacheTime serves as the id that
            // uploadVideoCover checks.
            if (TextUtils.isEmpty(imageMsg.url)) {
                // The wrapper forwards cover progress. On completion it stores the cover results
                // in the VideoMsg, saves the message as unsent and switches transfer to the video
                // phase.
                uploadVideoCover(imageMsg.cacheTime, imageMsg.localPath, false, new TransferTask() {
                    @Override
                    public void onProgress(long uploaded, long total, float percent) {
                        FriendiumLog.warn(" 视频封面 onUploaded："+"percent" + percent);
                        if (transfer != null) {
                            transfer.onProgress(uploaded, total, percent);
                        }
                    }

                    @Override
                    public void onComplete(String localPath, String url) {
                        imageMsg.url = localPath;
                        videoMsg.coverUrl = localPath;
                        videoMsg.coverMd5 = url;
                        chatMessage.setExtra(videoMsg);
                        ChatStore.getInstance().saveUnsentMessage(chatMessage);
                        // paused=true selects the video range in createVideoCallback's mapping.
                        // The 0.1f call arrives with total 0, so the raw percent is 0, and it
                        // becomes 10 (the cover share) when cancelled is set.
                        transfer.paused = true;
                        if (transfer.progress < 10){
                            transfer.onProgress(0, 0, 0.1f);
                        }
                        FriendiumLog.warn("---上传视频  封面成功="+System.currentTimeMillis());
                        prepareVideoUpload(videoMsg, chatMessage, transfer);
                        FriendiumLog.warn("---上传视频  视频成功="+System.currentTimeMillis());
                    }

                    @Override
                    public void start() {
                        // uploadVideoCover calls start() on invalid cover input, so the video is
                        // still uploaded without a cover.
                        transfer.paused = true;
                        if (transfer.progress < 10){
                            transfer.onProgress(0, 0, 0.1f);
                        }
                        prepareVideoUpload(videoMsg, chatMessage, transfer);
                    }

                    @Override
                    public void pause() {
                        transfer.pause();
                    }

                    @Override
                    public void cancel() {

                    }
                });
            } else {
                // A cover that already has a url is not uploaded again, and the video phase starts
                // at once.
                FriendiumLog.warn("---上传视频 封面已经成功");
                transfer.paused = true;
                if (transfer.progress < 10){
                    transfer.onProgress(0, 0, 0.1f);
                }
                prepareVideoUpload(videoMsg, chatMessage, transfer);
            }
        }else {
            // Without a cover, the upload also goes straight to the video phase.
            FriendiumLog.warn("---上传视频 ImageMsg= null");
            transfer.paused = true;
            if (transfer.progress < 10){
                transfer.onProgress(0, 0, 0.1f);
            }
            prepareVideoUpload(videoMsg, chatMessage, transfer);
        }
        
    }

    /**
     * Runs uploadVideo on AsyncExecutor, because uploadVideo does its record lookup and upload
     * call on the thread that runs it.
     */
    public static void uploadVideoAsync(final ImageMsg imageMsg, final VideoMsg videoMsg, final ChatMessage chatMessage, final TransferTask transfer) {
        AsyncExecutor.submitTask(new Runnable() {
            @Override
            public void run() {
                uploadVideo(imageMsg, videoMsg, chatMessage, transfer);
            }
        });
    }

    /**
     * Starts the video phase keyed by the message's chat id, as a type-4 record through
     * uploadFileSync. chatMessage and videoMsg must be non-null.
     */
    public static void prepareVideoUpload(VideoMsg videoMsg, ChatMessage chatMessage, TransferTask transfer) {
        FriendiumLog.warn("---准备上传视频");

        transfer.paused = true;

        uploadFileSync(chatMessage.getChatId(), videoMsg.localPath, transfer, true);
    }

    /**
     * Marks a key active and drops its cancelled mark, reversing what pauseUpload does to the
     * sets.
     */
    public static void startUpload(String key) {
        runningKeys.add(key);
        clearCancelled(key);
    }



    /**
     * Uploads a non-video file on the calling thread, so the record is created with type 2.
     */
    public static void uploadFile(long msgId, final String localPath, TransferTask callback) {
        uploadFileSync(msgId, localPath, callback, false);
    }

    /**
     * Shared path for files and videos. It checks the input, registers the callback, marks the key
     * running and not cancelled, and reuses or saves a persisted record before the resumable
     * upload, all on the caller's thread. isVideo only chooses the type of a newly created record:
     * 4 for video, 2 for files.
     */
    public static void uploadFileSync(long msgId, final String localPath, TransferTask callback, boolean isVideo) {
        if(msgId <= 0 || TextUtils.isEmpty(localPath)) {
            if(callback != null) callback.start();
            FriendiumLog.warn("UploadManager , uploadFileSync  msgId <=0  localPath = " + localPath);
            return;
        }
        final File file = new File(localPath);
        if(!file.exists() || file.isDirectory()) {
            if(callback != null) callback.start();
            FriendiumLog.warn("UploadManager , uploadFileSync  file not exists ");
            return;
        }

        final TransferTask listener = callback;
        if (listener != null) {
            callbacks.put(String.valueOf(msgId), listener);
        }
        runningKeys.add(String.valueOf(msgId));
        clearCancelled(String.valueOf(msgId));

        FriendiumLog.warn("---uploadFileSync isVideo=" + isVideo);

        UploadTask ut = UploadUtils.queryUploadRecord(String.valueOf(msgId));
        if (ut == null) {
            ut = new UploadTask();
            ut.setMsgId(String.valueOf(msgId));
            ut.setTotalSize(file.length());
            ut.setUploadedSize(0);
            ut.setLocalPath(localPath);
            ut.setCreateTime(System.currentTimeMillis());
            ut.setType(isVideo ? 4 : 2);
            UploadUtils.saveUploadRecord(ut);
        }

        UploadUtils.uploadFileResumable("http://file.example/upload/upload/file", file, false, false, listener, true, ut);
    }


    /**
     * Same as uploadFile, except the record lookup and upload run on a light AsyncExecutor task
     * and the last flag to uploadFileResumable is false instead of true. The key is marked running
     * before the task is queued, so isRunning is true at once.
     */
    public static void uploadFileInBackground(final long msgId, final String localPath, TransferTask callback) {
        if(msgId <= 0 || TextUtils.isEmpty(localPath)) {
            if(callback != null) callback.start();
            return;
        }
        final File file = new File(localPath);
        if(!file.exists() || file.isDirectory()) {
            if(callback != null) callback.start();
            return;
        }

        final TransferTask listener = callback;
        if (listener != null) {
            callbacks.put(String.valueOf(msgId), listener);
        }
        runningKeys.add(String.valueOf(msgId));
        clearCancelled(String.valueOf(msgId));

        AsyncExecutor.submitTaskLight(new Runnable() {
            @Override
            public void run() {
                UploadTask ut = UploadUtils.queryUploadRecord(String.valueOf(msgId));
                if (ut == null) {
                    ut = new UploadTask();
                    ut.setMsgId(String.valueOf(msgId));
                    ut.setTotalSize(file.length());
                    ut.setUploadedSize(0);
                    ut.setLocalPath(localPath);
                    ut.setCreateTime(System.currentTimeMillis());
                    ut.setType(2);
                    UploadUtils.saveUploadRecord(ut);
                }
                UploadUtils.uploadFileResumable("http://file.example/upload/upload/file", file, false, false, listener, false, ut);
            }
        });
    }

    /**
     * Uploads a log file under a key taken from the current time in milliseconds, so each call
     * normally finds no record and saves a fresh type-3 one. The key is not returned; only the
     * callback stored in callbacks holds it.
     */
    public static void uploadLogs(final String localPath, TransferTask callback) {
        if(TextUtils.isEmpty(localPath)) {
            if(callback != null) callback.start();
            return;
        }
        final File file = new File(localPath);
        if(!file.exists() || file.isDirectory()) {
            if(callback != null) callback.start();
            return;
        }

        final TransferTask listener = callback;

        final long id = System.currentTimeMillis();
        if (listener != null) {
            callbacks.put(String.valueOf(id), listener);
        }
        runningKeys.add(String.valueOf(id));
        AsyncExecutor.submitTaskLight(new Runnable() {
            @Override
            public void run() {
                UploadTask ut = UploadUtils.queryUploadRecord(String.valueOf(id));
                if (ut == null) {
                    ut = new UploadTask();
                    ut.setMsgId(String.valueOf(id));
                    ut.setTotalSize(file.length());
                    ut.setUploadedSize(0);
                    ut.setLocalPath(localPath);
                    ut.setCreateTime(System.currentTimeMillis());
                    ut.setType(3);
                    UploadUtils.saveUploadRecord(ut);
                }
                UploadUtils.uploadFileResumable("http://logs.example/upload/upload/logs", file, false, false, listener, false, ut);
            }
        });
    }

    public static TransferTask getCallback(String key) {
        return callbacks.get(key);
    }

    /**
     * Forgets a key completely: afterwards it is neither running nor cancelled.
     */
    public static void cancelUpload(String key) {
        removeUpload(key, true);
    }

    /**
     * With clearCancelled false, a paused mark survives, so isCancelled still reports true.
     */
    public static void removeUpload(String key, boolean clearCancelled) {
        runningKeys.remove(key);
        if (clearCancelled) {
            cancelledKeys.remove(key);
        }
    }

    public static void markRunning(String key) {
        runningKeys.add(key);
    }

    public static boolean isRunning(String key) {
        return runningKeys.contains(key);
    }

    /**
     * Only a running key is paused: it moves from running to cancelled, and CosUploadHelper is
     * asked to pause it. For a key that is not running, nothing happens.
     */
    public static void pauseUpload(String key) {
        if (isRunning(key)) {
            cancelledKeys.add(key);
            runningKeys.remove(key);

            CosUploadHelper.getInstance().pauseUpload(key);
        }
    }

    public static void markCancelled(String key) {
        cancelledKeys.add(key);
    }

    public static void clearCancelled(String key) {
        cancelledKeys.remove(key);
    }

    public static boolean isCancelled(String key) {
        return cancelledKeys.contains(key);
    }

    /**
     * Loads every persisted record on AsyncExecutor and registers a callback for each under its
     * msgId, with no message bound: a video callback for type 4 and a file callback otherwise.
     * Each key is marked cancelled, so it shows as paused until startUpload or an upload method
     * clears the mark.
     */
    public static void restoreUploads() {
        AsyncExecutor.submitTask(new Runnable() {
            @Override
            public void run() {
                List<UploadTask> tasks = DbManager.getInstance().getDaoSession().getUploadDataDao().loadAll();
                if (tasks != null && !tasks.isEmpty()) {
                    for (UploadTask task : tasks) {
                        TransferTask tf;
                        if (task.getType() == 4) {
                            tf = createVideoCallback(null, null);
                        }else {
                            tf = createFileCallback(null, null);
                        }
                        long totalSize = task.getTotalSize();
                        // Percent from stored bytes, clamped to 0..99; for example, 512 of 1024
                        // gives 50. A zero or negative total gives 0.
                        int percent = totalSize > 0 ? (int)(task.getUploadedSize() * 100 / totalSize) : 0;
                        if(percent >= 100) {
                            percent = 99;
                        }
                        if (percent < 0) {
                            percent = 0;
                        }
                        tf.setProgress(percent);
                        markCancelled(String.valueOf(task.getMsgId()));
                        callbacks.put(task.getMsgId(), tf);
                    }
                }
            }
        });
    }

}
