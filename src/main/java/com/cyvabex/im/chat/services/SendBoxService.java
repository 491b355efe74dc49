/*
 * Runs a background service that finds unsent messages in two stores, ChatStore for normal chats
 * and ChatDataStore for meet chats, and sends them again, uploading media first when no remote url
 * exists yet. onStartCommand tries to make the service a foreground service, then starts an RxJava
 * interval timer or runs a one-off scan. Each scan (loadPendingMessages) adds new messages to
 * sendQueue, using pendingMessageIds to skip duplicates, and posts WHAT_PROCESS to SendHandler.
 * processNext then drains the queue one message at a time and stops the service once both stores
 * look empty. The timer thread, ad-hoc scan threads and the handler thread all share the queue,
 * the id set and the isSending flag.
 */
package com.cyvabex.im.chat.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.mi.milink.sdk.session.persistent.SessionManager;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.extra.AudioMsg;
import com.cyvabex.im.chat.extra.ExtMessage;
import com.cyvabex.im.chat.extra.ImageMsg;
import com.cyvabex.im.chat.extra.MediaMsg;
import com.cyvabex.im.chat.extra.ResourceMsg;
import com.cyvabex.im.chat.extra.VideoMsg;
import com.cyvabex.im.chat.info.TransferTask;
import com.cyvabex.im.chat.util.ChatMessageUtils;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.library.thread.BackgroundHandler;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.upload.UploadManager;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.meet.bottle2.ChatDataStore;
import com.cyvabex.im.meet.bottle2.MeetChatManager;
import com.cyvabex.im.milink.MiLinkClientAdapter;
import com.cyvabex.im.util.BitmapUtils;
import com.cyvabex.im.util.ImageCompressor;
import com.cyvabex.im.util.NetworkStateUtil;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 计划执行消息发送的 service
 */
public class SendBoxService extends Service {

    /**
     * Chat ids that are queued or being processed. A scan enqueues a message only if its id is
     * absent here, so the 30 s rescans do not queue it twice. processNext removes the id once it
     * has handled that message, so a message still unsent can be queued by a later scan. The set
     * is synchronized because several threads touch it.
     */
    private Set<Long> pendingMessageIds = Collections.synchronizedSet(new HashSet<Long>());
    /**
     * FIFO queue of messages waiting to be sent. loadPendingMessages fills it and processNext
     * polls it on the handler thread.
     */
    private LinkedBlockingQueue<ChatMessage> sendQueue = new LinkedBlockingQueue<>();

    /**
     * Every drain of sendQueue starts from a WHAT_PROCESS message posted to this handler, and runs
     * in its handleMessage2.
     */
    private SendHandler ioHandler = new SendHandler();
    /**
     * Set while processNext is draining. handleMessage2 ignores WHAT_PROCESS while it is true, and
     * onStartCommand skips its extra scan. It is volatile because the handler thread writes it and
     * other threads read it.
     */
    private volatile boolean isSending = false;

    /**
     * 用以轮询扫描发件箱
     */
    private Disposable timerDisposable;
    //是否前台服务
    private volatile boolean isForeground = false;

    @Override
    public void onCreate() {
        super.onCreate();
    }



    /**
     * Only on Android O and later, creates a channel inside a channel group for the current
     * account and promotes the service with startForeground. isForeground becomes true only when
     * startForeground returns normally, so onStartCommand tries again on later starts after a
     * failure or on older versions.
     */
    public void startForegroundNotice(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The group id is the account uuid turned into a string and the group name is the
            // account's encoded name, so each account gets its own group.
            String id = AccountManager3.getInstance().getUuid() + "";
            String name = AccountManager3.getInstance().getEncodedName();
            String cId = "10006";
            String cName = getString(R.string.friendium_general_notifications);
            // Default importance with sound turned off. The vibration pattern {0,150,200,150}
            // means no delay, 150 ms on, 200 ms off, 150 ms on.
            NotificationChannel channel = new NotificationChannel(cId, cName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.setSound(null, null);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{0, 150, 200, 150});
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                // The group is registered and set on the channel before the channel is created, so
                // the channel already belongs to the group when it is created.
                manager.createNotificationChannelGroup(new NotificationChannelGroup(id, name));
                channel.setGroup(id);
                manager.createNotificationChannel(channel);
            }
            Notification notification = new NotificationCompat.Builder(this, cId)
                    .setContentTitle(AppEnv.getAppContext().getResources().getString(R.string.trying_hard_to_send_msg_title))
                    .setContentText(AppEnv.getAppContext().getResources().getString(R.string.trying_hard_to_send_msg_text))
                    .setSubText(AppEnv.getAppContext().getResources().getString(R.string.app_name))
                    .setSmallIcon(R.drawable.notification_logo)
                    .setColor(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_blue))
                    .build();
            // Any exception from startForeground is printed and swallowed. The service keeps
            // running as a normal background service and isForeground stays false.
            try {
                startForeground(1001, notification);
                isForeground = true;
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FriendiumLog.warn("---SendBoxService onStartCommand");
        //尝试变成前台服务
        if(!isForeground){
            startForegroundNotice();
        }

        // With no live timer, a new one is scheduled: the first scan after 1 s, then one every 30
        // s. If a timer already exists and no drain is running, a scan runs once on a new thread
        // so newly stored messages don't wait for the next tick.
        if (timerDisposable == null || timerDisposable.isDisposed()) {
            scheduleSend(1, 30);
        } else {
            if (!isSending) {
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        loadPendingMessages();
                    }
                }.start();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches startForegroundNotice, which only promotes the service on O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
            isForeground = false;
        }

        // Disposing the interval stops all further scans once the service is destroyed.
        cancelTimer();
    }

    /**
     * Cancels any previous timer first, so only one interval drives the scans. Observable.interval
     * ticks on RxJava's computation scheduler, and observeOn moves each tick, and so
     * loadPendingMessages, onto the io scheduler. onSubscribe keeps the Disposable so that
     * cancelTimer can stop it.
     */
    private void scheduleSend(int startDelay, int period) {
        cancelTimer();
        Observable.interval(startDelay, period, TimeUnit.SECONDS)
                .observeOn(Schedulers.io())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        timerDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull Long aLong) {
                        FriendiumLog.warn("---SendBoxService onNext");
                        //扫描发件箱，发送消息
                        loadPendingMessages();
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        e.printStackTrace();
                        FriendiumLog.warn("---SendBoxService onError");
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
    /**
     * 加载待发送的消息
     */
    private void loadPendingMessages() {
        // While logged out the scan does nothing, but the timer keeps ticking and tries again on
        // the next tick.
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return;
        }

        List<ChatMessage> list = null;
        try {
            // A store exception is printed and counted as no messages, so the meet-chat store
            // below is still scanned.
            list = ChatStore.getInstance().filterUnsendMessages(null, null);
        }catch (Exception e){
            e.printStackTrace();
        }
        if (list != null && !list.isEmpty()) {
            FriendiumLog.warn("---SendBoxService 普通聊天条数为="+ list.size());
            for (ChatMessage msg : list) {
                // When countMessagesByKey finds any message with this conversation type, target id
                // and chat id, the unsent copy is deleted and not queued.
                if(ChatStore.getInstance().countMessagesByKey(msg.getConversationType(), msg.getTargetId(), msg.getChatId()) > 0){
                    ChatStore.getInstance().deleteUnsentMessage(msg.getChatId());
                    continue;
                }

                // Queued only if the id is not already pending and not in
                // ChatManager.cancelledIds.
                if (!pendingMessageIds.contains(msg.getChatId())) {
                    if(!ChatManager.getInstance().cancelledIds.contains(msg.getChatId())) {
                        pendingMessageIds.add(msg.getChatId());
                        sendQueue.offer(msg);
                    }
                }
            }
        }

        List<ChatMessage> listmeet =null;
        try {
            // The same filtering as above, applied to the meet-chat store through ChatDataStore.
            listmeet = ChatDataStore.getInstance().loadUnsentMessagesFiltered(null, null);
        }catch (Exception e){
            e.printStackTrace();
        }
        if (listmeet != null && !listmeet.isEmpty()) {
            FriendiumLog.warn("---SendBoxService 音遇聊天条数为="+ listmeet.size());
            for (ChatMessage msg : listmeet) {
                if(ChatDataStore.getInstance().countMessagesByKey(msg.getConversationType(), msg.getTargetId(), msg.getChatId()) > 0){
                    ChatDataStore.getInstance().deleteUnsentMessage(msg.getChatId());
                    continue;
                }

                if (!pendingMessageIds.contains(msg.getChatId())) {
                    if(!ChatManager.getInstance().cancelledIds.contains(msg.getChatId())) {
                        pendingMessageIds.add(msg.getChatId());
                        sendQueue.offer(msg);
                    }
                }
            }
        }

        // One WHAT_PROCESS starts a drain; while a drain is running, handleMessage2 drops it. With
        // nothing queued, stopSelf is posted to the app handler and runs 2 s later.
        if (!sendQueue.isEmpty()) {
            Message message = ioHandler.newMessage();
            message.what = SendHandler.WHAT_PROCESS;
            ioHandler.sendMessage(message);
        } else {//没有待发送的消息
            AppEnv.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopSelf();
                }
            },2000);
            FriendiumLog.warn("---SendBoxService stopSelf 条数为0");
        }
    }

    /**
     * Works when no timer exists, and always leaves timerDisposable null so that onStartCommand's
     * null check schedules a new timer.
     */
    private void cancelTimer() {
        if (timerDisposable != null && !timerDisposable.isDisposed()) {
            timerDisposable.dispose();
        }
        timerDisposable = null;
    }

    public void uploadImage(ChatMessage msg, ImageMsg image) {

        // When needCompress is set, ImageCompressor processes the image first (an IOException is
        // only printed and the upload still goes ahead) and the image is marked not original.
        // Otherwise it is marked original, and the original flag is passed as the third upload
        // argument.
        boolean compress = image.needCompress;
        if (compress) {
            try {
                ImageCompressor.processAttachment(image, 2, 0);
            } catch (IOException e) {
                e.printStackTrace();
            }
            image.isOriginal = false;
        } else {
            image.isOriginal = true;
        }
        // The chat id is stored as cacheTime and given to UploadManager as the upload's first
        // argument.
        image.cacheTime = msg.getChatId();
        UploadManager.uploadImage(image.cacheTime, image.localPath, !compress, new TransferTask() {
            @Override
            public void start() {
                FriendiumLog.warn("发件箱，图片文件上传失败");
            }

            @Override
            public void pause() {

            }

            @Override
            public void cancel() {

            }

            @Override
            public void onProgress(long current, long total, float progress) {

            }

            @Override
            public void onComplete(String downloadUrl, String fingerMd5) {
                // The remote url and md5 are written into the ImageMsg and the message ext is
                // rebuilt from its JSON before sendMessage, so the sent message carries the
                // uploaded location.
                image.url = downloadUrl;
                image.md5 = fingerMd5;
                msg.setExtWithExtra(image.toJson(), image);
                FriendiumLog.warn("发件箱，图片文件上传成功");
                sendMessage(msg, image);

            }
        });
    }

    public void uploadFile(ChatMessage msg, MediaMsg file) {
        // Returns without a second upload when UploadManager reports one running under this chat
        // id string. processNext uses this method for audio messages.
        if(UploadManager.isRunning(String.valueOf(msg.getChatId()))){
            return;
        }
        file.cacheTime = msg.getChatId();
        UploadManager.uploadFile(file.cacheTime, file.localPath, new TransferTask() {
            @Override
            public void start() {
                FriendiumLog.warn("发件箱，File文件上传失败");
            }

            @Override
            public void pause() {

            }

            @Override
            public void cancel() {

            }

            @Override
            public void onProgress(long current, long total, float progress) {
                //进度
            }

            @Override
            public void onComplete(String downloadUrl, String fingerMd5) {
                // Same completion as for images: url and md5 go into the MediaMsg, ext is
                // rewritten, and then the message is sent with whatever extra it holds.
                file.url = downloadUrl;
                file.md5 = fingerMd5;
                msg.setExtWithExtra(file.toJson(), file);
                FriendiumLog.warn("发件箱，File文件上传成功");
                ChatMessage myMsg = msg;
                sendMessage(myMsg, myMsg.getExtra());
            }
        });
    }


    /**
     * 尝试重新发送文件，将msg设置到task
     * @param msg
     * @param file
     */
    public void resendFile(ChatMessage msg, ResourceMsg file) {
        // Skips uploads that are running or were cancelled under this chat id.
        String chatId = String.valueOf(msg.getChatId());
        if (UploadManager.isRunning(chatId)) { //already running
            return;
        }
        if (UploadManager.isCancelled(chatId)) {
            return;
        }
        file.cacheTime = msg.getChatId();

        // Reuses the callback already registered for this chat id, or creates one. Message and
        // helper are attached only when either is missing. The task is stored in the map again
        // before the upload starts, so the progress of an earlier attempt stays on the task.
        TransferTask task = UploadManager.callbacks.get(String.valueOf(msg.getChatId()));
        if (task == null) {
            task = UploadManager.createFileCallback(file, msg);
        }
        if(task.message==null||task.extraHelper==null){
            task.setMessage(msg);
            task.setExtraHelper(file);
        }
        FriendiumLog.warn("发件箱File 重新开始上传 progress="+task.progress);
        UploadManager.callbacks.put(String.valueOf(msg.getChatId()),task);

        UploadManager.uploadFile(file.cacheTime, file.localPath, task);
    }

    public void uploadVideo(ChatMessage msg, VideoMsg video) {

        // The cover starts with the video's remote cover url; only when that is empty does the
        // block below try to make a local thumbnail.
        ImageMsg cover = new ImageMsg();
        cover.mimeType = "image/jpg";
        // When video.coverUrl is empty, a thumbnail is cut from the local file and saved next to it. For
        // example, "/a/v.mp4" becomes "/a/v.mp4thumb.jpg", written as JPEG at quality 80.
        cover.url = video.coverUrl;
        if (TextUtils.isEmpty(cover.url)) {
            String filePath = video.localPath;
            String saveFile = filePath + "thumb.jpg";//保存的封面位置
            // OutOfMemoryError is an Error, so the Exception clause would not catch it; both
            // catches print the failure and leave the cover with no local file.
            try {
                Bitmap image = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
                boolean saveRs = image != null ? BitmapUtils.saveBitmap(image, saveFile, Bitmap.CompressFormat.JPEG, 80) : false;
                File cover_jpg = new File(saveFile);
                if (saveRs) {
                    video.coverLocalPath = saveFile;
                    cover.localPath = saveFile;
                    cover.fileName = cover_jpg.getName();
                    cover.size = cover_jpg.length();
                    cover.localPath = saveFile;
                }
                image.recycle();
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        cover.cacheTime = msg.getChatId();
        video.cacheTime = msg.getChatId();

        // With neither a remote cover url nor a saved thumbnail, a null cover goes to
        // UploadManager.uploadVideo.
        if (TextUtils.isEmpty(cover.url) && cover.localPath == null) {
            cover = null;
        }

        // Reuses or creates the video callback the same way resendFile does, and registers it
        // under the chat id before the upload starts.
        TransferTask task = UploadManager.getCallback(String.valueOf(msg.getChatId()));
        if (task == null) {
            task = UploadManager.createVideoCallback(video, msg);
        }
        if(task.message==null||task.loader==null){
            task.setMessage(msg);
            task.setLoader(video);
        }
        task.cancelled=true;
        FriendiumLog.warn("发件箱Video 重新开始上传 progress="+task.progress);
        UploadManager.callbacks.put(String.valueOf(msg.getChatId()),task);
        UploadManager.uploadVideo(cover, video, msg, task);
    }

    /**
     * Picks the sender by scene type and conversation type. Scene 0 with conversation 0 uses
     * sendChatMessageSync and scene 0 with any other conversation type uses sendGroupMessageSync.
     * A nonzero scene with conversation 0 uses MeetChatManager, and any other combination sends
     * nothing, so sequence stays -1.
     */
    public void sendMessage(ChatMessage myMsg, ExtMessage extra) {
        myMsg.setExtra(extra);

        long sequence = -1;
        if (myMsg.getSceneType() == 0) {
            if (myMsg.getConversationType() == 0) {
                sequence = ChatManager.getInstance().sendChatMessageSync(myMsg, true, true, 0);
            } else {
                sequence = ChatManager.getInstance().sendGroupMessageSync(myMsg,true, true, 0);
            }
        } else {
            if (myMsg.getConversationType() == 0) {
                sequence = MeetChatManager.getInstance().sendMessageSync(myMsg, true ,true, 0);
            }
        }
        // A positive sequence counts as success: it is stored on the message and passed to the
        // conversation update for its scene. Otherwise checkFastPing is called and the failure is
        // logged; this method removes nothing from the stores.
        if (sequence > 0) {
            FriendiumLog.warn("发件箱，CommonMessage发送成功，cid=" + myMsg.getChatId() + ",msgType=" + myMsg.getMessageType());
            myMsg.setSequence(sequence);
            if (myMsg.getSceneType() == 0) {
                ChatManager.getInstance().updateConversationWithMessage(sequence, myMsg);
            } else {
                MeetChatManager.getInstance().onNewMessage(sequence, myMsg);
            }
        } else {
            SessionManager.getInstance().checkFastPing();
            FriendiumLog.warn("发件箱，CommonMessage发送失败，cid=" + myMsg.getChatId());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class SendHandler extends BackgroundHandler {

        public static final int WHAT_PROCESS = 1;

        public SendHandler() {
            // Passes the name "IoSendHandler" to the BackgroundHandler constructor.
            super("IoSendHandler");
        }

        @Override
        protected void handleMessage2(Message msg) {
            switch (msg.what) {
                case WHAT_PROCESS:
                    // A drain starts only if none is running and something is queued; every other
                    // WHAT_PROCESS is dropped.
                    if (!isSending) {
                        if (!sendQueue.isEmpty()) {
                            processNext();
                        }
                    }
                    break;
            }
        }

        /**
         * Needs account login, an available network and a MiLink login. If any is missing,
         * isSending is cleared and the queue is left as it is until a later scan posts
         * WHAT_PROCESS again. Each call polls one message, handles it by type, then either calls
         * itself for the next message or, once the queue is empty, checks the stores again.
         */
        protected void processNext() {
            if (!AccountManager3.getInstance().isLoggedIn()) {
                isSending = false;
                return;
            }

            if (!NetworkStateUtil.isNetworkAvailable()) {
                isSending = false;
                return;
            }

            if (!MiLinkClientAdapter.getInstance().isLoggedIn()) {
                isSending = false;
                return;
            }

            isSending = true;

            ChatMessage message = sendQueue.poll();
            if (message != null) {
                // Checked again because an id can be cancelled after it was queued.
                if(!ChatManager.getInstance().cancelledIds.contains(message.getChatId())) {
                    // Type 1 is sent with a null extra, and types 6, 7, 9, 11, 24 and 61 are sent
                    // with their parsed ext and no upload. Types 3/23, 2, 5 and 10 are uploaded
                    // first when they have no remote url. An extra with neither url nor localPath
                    // has its unsent row deleted from the store for its scene. Other types leave
                    // the queue with no action.
                    switch (message.getMessageType()) {
                        case 1:
                            SendBoxService.this.sendMessage(message, null);
                            break;
                        case 6:
                        case 7:
                        case 9:
                        case 11:
                        case 24:
                        case 61:
                            ExtMessage extra = ChatMessageUtils.parseExtra(message.getExt(), message.getMessageType());
                            message.setExtra(extra);
                            SendBoxService.this.sendMessage(message, extra);
                            break;
                        case 3:
                        case 23:
                            extra = ChatMessageUtils.parseExtra(message.getExt(), message.getMessageType());
                            message.setExtra(extra);
                            // A null extra or one that is not an AudioMsg fails instanceof, so the
                            // message is skipped and not deleted.
                            if(extra!=null && extra instanceof AudioMsg) {
                                AudioMsg audioMsg = (AudioMsg) extra;
                                if (!TextUtils.isEmpty(audioMsg.url)) {
                                    SendBoxService.this.sendMessage(message, audioMsg);
                                } else if (audioMsg.localPath != null) {
                                    uploadFile(message, audioMsg);
                                } else {
                                    //error
                                    if (message.getSceneType() == 0) {
                                        ChatStore.getInstance().deleteUnsentMessage(message.getChatId());
                                    } else {
                                        ChatDataStore.getInstance().deleteUnsentMessage(message.getChatId());
                                    }
                                }
                            }
                            break;
                        case 2:
                            extra = ChatMessageUtils.parseExtra(message.getExt(), message.getMessageType());
                            message.setExtra(extra);
                            if (extra != null) {
                                ImageMsg imageMsg = (ImageMsg) extra;
                                if (!TextUtils.isEmpty(imageMsg.url)) {
                                    SendBoxService.this.sendMessage(message, imageMsg);
                                } else if (imageMsg.localPath != null) {
                                    uploadImage(message, imageMsg);
                                } else {
                                    //error
                                    if (message.getSceneType() == 0) {
                                        ChatStore.getInstance().deleteUnsentMessage(message.getChatId());
                                    } else {
                                        ChatDataStore.getInstance().deleteUnsentMessage(message.getChatId());
                                    }
                                }
                            }
                            break;
                        case 5:
                            //视频仅在 wifi 下重发
                            if (NetworkStateUtil.isWifiAvailable(AppEnv.getAppContext())) {
                                extra = ChatMessageUtils.parseExtra(message.getExt(), message.getMessageType());
                                message.setExtra(extra);

                                if (extra != null) {
                                    VideoMsg videoMsg = (VideoMsg) extra;
                                    // A direct send needs both the video url and the cover url; if
                                    // either is missing, uploadVideo runs when a local path
                                    // exists.
                                    if (!TextUtils.isEmpty(videoMsg.url) && !TextUtils.isEmpty(videoMsg.coverUrl)) {
                                        SendBoxService.this.sendMessage(message, videoMsg);
                                    } else if (videoMsg.localPath != null) {
                                        uploadVideo(message, videoMsg);
                                    } else {
                                        //error
                                        if (message.getSceneType() == 0) {
                                            ChatStore.getInstance().deleteUnsentMessage(message.getChatId());
                                        } else {
                                            ChatDataStore.getInstance().deleteUnsentMessage(message.getChatId());
                                        }
                                    }
                                }
                            }
                            break;
                        case 10:
                            extra = ChatMessageUtils.parseExtra(message.getExt(), message.getMessageType());
                            message.setExtra(extra);
                            if (extra != null) {
                                ResourceMsg resourceMsg = (ResourceMsg) extra;
                                if (!TextUtils.isEmpty(resourceMsg.url)) {
                                    SendBoxService.this.sendMessage(message, resourceMsg);
                                } else if (resourceMsg.localPath != null) {
                                    File file =new File(resourceMsg.localPath);
                                    // 2<<20 is 2,097,152 bytes (2 MiB). The file must exist and be
                                    // readable and, without Wi-Fi, be at most that size; otherwise
                                    // nothing happens and no row is deleted, so a later scan tries
                                    // again.
                                    if(file.exists() && file.canRead() && (NetworkStateUtil.isWifiAvailable(AppEnv.getAppContext()) || file.length() <= 2<<20)) {//check wifi or 文件大小<=2M
                                        resendFile(message, resourceMsg);
                                    }
                                } else {
                                    //error
                                    if (message.getSceneType() == 0) {
                                        ChatStore.getInstance().deleteUnsentMessage(message.getChatId());
                                    } else {
                                        ChatDataStore.getInstance().deleteUnsentMessage(message.getChatId());
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Removed whatever the outcome, even while an upload is still running. uploadFile
                // and resendFile then return early if a later scan queues the message again before
                // the upload ends.
                pendingMessageIds.remove(message.getChatId());
                // When the queue is empty, isSending is cleared and the handler thread sleeps 1 s.
                // It then reads ChatStore, and ChatDataStore only when ChatStore returns nothing.
                // Any rows found lead to a posted WHAT_PROCESS; otherwise the service stops
                // itself.
                if (sendQueue.isEmpty()) {
                    isSending = false;
                    //等待 1 秒后再查一次发件箱
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    List<ChatMessage> list = null;
                    try {
                        list = ChatStore.getInstance().filterUnsendMessages(null, null);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    if (list == null || list.isEmpty()) {
                        try {
                            list = ChatDataStore.getInstance().loadUnsentMessagesFiltered(null, null);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    if (list != null && !list.isEmpty()) {
                        Message mesg = ioHandler.newMessage();
                        mesg.what = WHAT_PROCESS;
                        ioHandler.sendMessage(mesg);
                    }else{
                        stopSelf();
                    }
                } else {
                    // Each remaining message adds one nested call on the handler thread.
                    processNext();
                }
            }else{
                // poll returned null, so the flag is cleared and WHAT_PROCESS is posted again;
                // handleMessage2 acts on it only if the queue has been refilled.
                isSending = false;
                Message mesg = ioHandler.newMessage();
                mesg.what = WHAT_PROCESS;
                ioHandler.sendMessage(mesg);
            }
        }
    }
}
