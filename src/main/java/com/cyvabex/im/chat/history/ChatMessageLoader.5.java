package com.cyvabex.im.chat.history;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.cyvabex.im.base.DisposableHolder;
import com.cyvabex.im.cache.contact.ContactCache;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.camera.gallery.GalleryData;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.bean.MessageDto;
import com.cyvabex.im.chat.bean.OutgoingMessage;
import com.cyvabex.im.chat.extra.ExtContactCard;
import com.cyvabex.im.chat.extra.ExtLocationMsg;
import com.cyvabex.im.chat.extra.ExtUserCardMsg;
import com.cyvabex.im.chat.extra.ImageMsg;
import com.cyvabex.im.chat.extra.VideoMsg;
import com.cyvabex.im.chat.listener.MessageListener;
import com.cyvabex.im.chat.info.TransferListener;
import com.cyvabex.im.chat.info.TransferTask;
import com.cyvabex.im.chat.util.ChatMessageUtils;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.library.thread.BackgroundHandler;
import com.cyvabex.im.library.image.GifUtils;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.upload.UploadManager;
import com.cyvabex.im.library.upload.UploadUtils;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.meet.bottle2.ChatDataStore;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.BitmapUtils;
import com.cyvabex.im.util.ImageCompressor;
import com.cyvabex.im.util.StoragePaths;
import com.cyvabex.im.util.StringUtils;
import com.cyvabex.im.video.VideoCompressor;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

// Builds and sends image, video, user card, contact card and location messages,
// and drains the multi-send upload queue.
public class ChatMessageLoader extends DisposableHolder {

    /**
     * Shared by every loader instance; it is static, so it is created once per process.
     */
    private static Random random = new Random();

    /**
     * Drains multiSendQueue one entry per message. The start() callbacks of the upload tasks call
     * dispatchNextSend, so the next entry is handled only after the current upload has started.
     */
    private class MultiSendHandler extends BackgroundHandler {

        private MultiSendHandler() {
            super("MultiSendRighHandler");
        }

        @Override
        protected void handleMessage2(Message msg) {
            // Only message code 1 triggers a send. A missing or empty queue is a no-op, so extra
            // dispatches are harmless.
            if(msg.what != 1 || multiSendQueue == null || multiSendQueue.isEmpty()){
                return;
            }

            // The head is removed before it is sent. A failed upload is not put back in the queue.
            OutgoingMessage outgoingMessage = multiSendQueue.remove(0);
            if (outgoingMessage != null) {
                // isSelf entries carry a prepared message and callback and go through the
                // synchronous file upload. Other entries are uploaded as images by receiver, text
                // and group flag.
                if (outgoingMessage.isSelf) {
                    UploadManager.uploadFileSync(outgoingMessage.extra, outgoingMessage.callback, outgoingMessage.message, outgoingMessage.listener);
                } else {
                    UploadManager.uploadImage(outgoingMessage.receiverId, outgoingMessage.text, outgoingMessage.isGroup, outgoingMessage.listener);
                }
            }else {
                // A null entry uploads nothing. Dispatching again keeps the queue moving past it.
                dispatchNextSend();
            }
        }
    }

    private MultiSendHandler sendHandler;

    public int chatType;
    public long chatId;
    private long batchMinSeq;
    private long minSeq;

    public long cursorSeq = 0L;
    public int retryCount = 0;
    public volatile boolean isCompressing = false;

    /**
     * Synchronized because several threads may add to or check this set.
     */
    public Set<Long> loadedIds = Collections.synchronizedSet(new HashSet<>());

    public long boundary = 0L;
    private boolean isAnonymous = false;

    private MessageListener chatView;

    /*消息发送功能*/


    public OutgoingMessage sendImage(final int chatType, final long chatId, boolean compress, Uri uri, int from, int processTarget, MessageDto parsedContent, boolean isStrange, boolean isAsync){
        // Returns null when the path cannot be resolved or the file type is rejected. Otherwise it
        // returns the entry used by the multi-send queue.
        OutgoingMessage outgoingMessage = null;
        String[] filePathInfo = ChatMessageUtils.getFilePathInfo(AppEnv.getAppContext(), from, uri);
        if (filePathInfo != null && !TextUtils.isEmpty(filePathInfo[0])) {
            boolean isGif = false;
            boolean isOriginal = false;//表示是否为原图
            // GIFs are never compressed, whatever the caller asked for. They are processed by
            // GifUtils further down.
            if (!TextUtils.isEmpty(filePathInfo[1]) && filePathInfo[1].startsWith("image/gif")) {
                compress = false;
                isGif = true;
            }

            int fileType = ChatMessageUtils.getTypeFromMime(filePathInfo[1]);
            // Only types other than 5 and 0 go on; those two return null before any UI callback is
            // posted.
            if (!(fileType != 5 && fileType != 0)) {
                return outgoingMessage;
            }

            final ImageMsg imageMsg = new ImageMsg();

            File extFile = new File(filePathInfo[0]);
            final String fileName = extFile.getName();
            // Async callers manage their own loading indicator, so start/finish events are posted
            // only for synchronous sends.
            if(!isAsync){
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!disposed) {
                            chatView.onStartLoading();
                        }
                    }
                });
            }

            try {
                // rotate the picture to the correct orientation if possible
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // A bounds-only decode gives the size without allocating pixels. The width and
                // height stay valid if the rotation below fails.
                opt.inJustDecodeBounds = true; // 只获得纯图的宽高等属性
                BitmapFactory.decodeFile(filePathInfo[0], opt);
                imageMsg.width = opt.outWidth; imageMsg.height = opt.outHeight;
                // The EXIF rotation is only checked when the MIME type ends in jpg or jpeg.
                if(filePathInfo[1].endsWith("jpg") || filePathInfo[1].endsWith("jpeg")){
                    final ExifInterface exifInterface = GalleryData.createExifInterface(filePathInfo[0]);
                    if(exifInterface != null){
                        int orientation = GalleryData.toRotationDegrees(exifInterface);
                        // Only right-angle rotations are applied, and only when a full decode fits
                        // under BitmapUtils' size limit.
                        if ((orientation == 90 || orientation == 180 || orientation == 270) && !BitmapUtils.isOverMaxBitmapSize(opt.outWidth, opt.outHeight)) {
                            Matrix matrix3 = new Matrix();
                            matrix3.postRotate((float) orientation);
                            opt.inJustDecodeBounds = false;
                            // RGB_565 halves the memory of the full decode compared with
                            // ARGB_8888.
                            opt.inPreferredConfig = Bitmap.Config.RGB_565;
                            Bitmap sourceBitmap4 = BitmapFactory.decodeFile(filePathInfo[0], opt);
                            if (sourceBitmap4 != null) {
                                Bitmap rotatedBitmap = Bitmap.createBitmap(sourceBitmap4, 0, 0, opt.outWidth, opt.outHeight, matrix3, true);
                                if (rotatedBitmap != null) {
                                    sourceBitmap4.recycle();
                                    // Quality is 70 when compressing and 100 otherwise. The path
                                    // switches to the rotated copy only if the save succeeded, so
                                    // a failed save keeps the original file.
                                    if(BitmapUtils.saveBitmap(rotatedBitmap, filePathInfo[0]+"_rotate.jpg", Bitmap.CompressFormat.JPEG, compress?70:100)){
                                        filePathInfo[0] = filePathInfo[0]+"_rotate.jpg";
                                        extFile = new File(filePathInfo[0]);
                                        // The size is taken from the rotated bitmap, so 90 and 270
                                        // swap the sides: 4000x3000 becomes 3000x4000.
                                        imageMsg.width = rotatedBitmap.getWidth(); imageMsg.height = rotatedBitmap.getHeight();
                                    }
                                    rotatedBitmap.recycle();
                                }
                            }
                        }
                    }

                }
            }catch (OutOfMemoryError e){
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            imageMsg.mimeType = filePathInfo[1];
            imageMsg.fileName = fileName;
            // Read after rotation, so the size matches the file that will be uploaded.
            imageMsg.size = extFile.length();
            imageMsg.localPath = filePathInfo[0];

            final ChatMessage chatMessage = buildMessage(chatType, chatId, from, "", isStrange, isAnonymous ? 1 : 0);
            chatMessage.setParsedContent(parsedContent);
            chatMessage.setExt(imageMsg.toJson3());
            // The message id serves as the cache key. The same value keys the upload callback
            // below.
            imageMsg.cacheTime = chatMessage.getChatId();
            imageMsg.needCompress = compress;
            chatMessage.setExtra(imageMsg);

            if(compress) {
                try {
                    ImageCompressor.processAttachment(imageMsg , from, processTarget);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                imageMsg.isOriginal = false;
            }else {
                imageMsg.isOriginal = true;
            }
            TransferTask fileCallback = new TransferTask() {

                @Override
                public void onProgress(final long current, final long total, float percent) {
                    // percent is a 0..1 fraction. When it is 0 but the byte totals are known, the
                    // value is taken from the bytes: 512 of 2048 gives 25.
                    int percentValue = (int) (percent * 100.0F);
                    if(total == 0){
                        percentValue = 0;
                    }else if(percentValue == 0){
                        percentValue = (int) (100L * current / total);
                    }
                    // Capped at 99 so the bar does not look finished before onComplete.
                    if(percentValue > 99)
                        percentValue = 99;
                    // The listener is posted only when the rounded value changes, so the main
                    // thread gets at most about 100 posts per upload.
                    if(progress != percentValue) {
                        progress = percentValue;
                        final TransferListener listener = getListener();
                        final int finalPercent = percentValue;
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onProgress(current, total, finalPercent);
                                }
                            }
                        });
                    }

                }

                @Override
                public void onComplete(String url, String md5) {
                    // Reports 99, not 100, on finish. The message send that follows settles the
                    // final state.
                    this.progress = 99;
                    this.filePath = url;
                    final TransferListener listener = getListener();
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onProgress(0, 0, 99f);
                            }
                        }
                    });
                    imageMsg.url = url;
                    imageMsg.md5 = md5;
                    chatMessage.setExtWithExtra(imageMsg.toJson3(), imageMsg);
                    // With no chat id there is no conversation to send into, so the placeholder is
                    // removed from the view.
                    if(chatId != 0L){
                        sendMessage(chatType, chatId, chatMessage, false);
                    }else{
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (!disposed) {
                                    chatView.onMessageRemoved(chatMessage);
                                }
                            }
                        });
                    }
                }
                @Override
                public void start() {
                    final TransferListener listener = getListener();
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onStart();
                            }
                        }
                    });

                    // Starting an upload releases the next multi-send entry.
                    ChatMessageLoader.this.dispatchNextSend();

                    // Status 102 is saved before the upload result, so an interrupted send still
                    // has a stored record.
                    chatMessage.setStatus(102);
                    if(chatId != 0L){
                        if(!isAnonymous){
                            ChatStore.getInstance().saveUnsentMessage(chatMessage);
                        }else{
                            ChatDataStore.getInstance().saveUnsentMessage(chatMessage);
                        }
                    }else{
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (!disposed) {
                                    chatView.onMessageUpdated(chatMessage);
                                }
                            }
                        });
                    }
                    if (getListener() != null) {
                        getListener().onStart();
                    }
                }

                @Override
                public void pause() {

                }
                @Override
                public void cancel() {

                }



            };
            // Starts at 1 rather than 0, so a first progress report of 0 still differs from the
            // stored value and is posted.
            fileCallback.progress = 1;
            // Must be registered before the message is shown or sent, because upload events are
            // looked up by this id.
            UploadManager.callbacks.put(String.valueOf(chatMessage.getChatId()), fileCallback);

            UploadUtils.saveMessageUploadRecord(chatMessage);

            AppEnv.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!disposed) {
                        chatView.onMessageAdded(chatMessage);
                    }
                }
            });
            // A message is stored and sent only for a real chat id. With chat id 0 it is only
            // shown in the view and left to the multi-send queue.
            if(chatId != 0L){
                //如果是会话图片发送直接调用发消息，而不走上传队列
                if(!isAnonymous){
                    ChatStore.getInstance().saveUnsentMessage(chatMessage);
                }else{
                    ChatDataStore.getInstance().saveUnsentMessage(chatMessage);
                }
                sendMessage(chatMessage);
            }

            if(isGif){
                GifUtils.GifInfo result = GifUtils.process(imageMsg.localPath);
                // The path is replaced by the processed GIF. The width and height are kept from
                // before unless GifUtils reports positive values.
                imageMsg.localPath =  result.path;
                if (result.width > 0 && result.height > 0) {
                    imageMsg.width = result.width;
                    imageMsg.height = result.height;
                }
            }

            if(!isAsync) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!disposed) {
                            chatView.onLoadFinished();
                        }
                    }
                });
            }

            // The fourth argument is true exactly when compression is off, because isOriginal is
            // never set to true here.
            return new OutgoingMessage(false, imageMsg.cacheTime, imageMsg.localPath, !compress?true:isOriginal, chatMessage, imageMsg, null, fileCallback);
        }

        return outgoingMessage;
    }

    /**
     * Returns null when the video path cannot be resolved. Type 5 is used both to resolve the file
     * and to build the message.
     */
    public OutgoingMessage sendVideo(final int chatType, final long chatId, Uri uri, int duration, int width, int height, boolean compress, final MessageDto parsedContent, boolean isStrange, boolean isAsync){
        OutgoingMessage outgoingMessage = null;
        String[] filePathInfo = ChatMessageUtils.getFilePathInfo(AppEnv.getAppContext(), 5, uri);
        if (filePathInfo != null && !TextUtils.isEmpty(filePathInfo[0])) {
            File extFile = new File(filePathInfo[0]);
            final String fileName = extFile.getName();

            VideoMsg videoMsg = new VideoMsg();
            videoMsg.mimeType = filePathInfo[1];
            videoMsg.fileName = fileName;
            videoMsg.size = extFile.length();
            videoMsg.localPath = filePathInfo[0];
            videoMsg.duration = duration;
            // If either given side is 0, both sides come from the file metadata. A parse or read
            // failure leaves the VideoMsg defaults.
            if(width == 0 || height == 0) {
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(filePathInfo[0]);
                    String w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String h = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    if (!TextUtils.isEmpty(w)) {
                        videoMsg.width = Integer.valueOf(w);
                    }
                    if (!TextUtils.isEmpty(h)) {
                        videoMsg.height = Integer.valueOf(h);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                videoMsg.width = width;
                videoMsg.height = height;
            }
            // the video thumbnail is saved next to the video as its cover
            String cover = videoMsg.localPath+"thumb.jpg";
            boolean coverGened = false;
            try {
                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoMsg.localPath, MediaStore.Images.Thumbnails.MINI_KIND);
                if (thumb == null) {
                    coverGened = false;
                }else{
                    if (compress) {
                        FriendiumLog.warn("---w=" + thumb.getWidth() + ",h=" + thumb.getHeight());
                        // When compressing, the orientation comes from the thumbnail. A portrait
                        // thumbnail turns 1920x1080 metadata into 1080x1920.
                        boolean needSwap = thumb.getWidth() < thumb.getHeight();
                        int maxLen = Math.max(videoMsg.width, videoMsg.height);
                        int minLen = Math.min(videoMsg.width, videoMsg.height);
                        if (needSwap) {
                            videoMsg.width = minLen;
                            videoMsg.height = maxLen;
                        } else {
                            videoMsg.width = maxLen;
                            videoMsg.height = minLen;
                        }
                    }
                    if(thumb == null){
                        coverGened = false;
                    }else{
                        // The cover is saved as JPEG at quality 80. coverLocalPath is set only if
                        // the save succeeded.
                        coverGened = BitmapUtils.saveBitmap(thumb, cover, Bitmap.CompressFormat.JPEG, 80);
                    }
                    if(coverGened){
                        videoMsg.coverLocalPath = cover;
                    }
                    thumb.recycle();
                }
            }catch (OutOfMemoryError e){
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            final ChatMessage chatMessage = buildMessage(chatType, chatId, 5, "", isStrange, isAnonymous ? 1 : 0);
            chatMessage.setParsedContent(parsedContent);
            chatMessage.setExt(videoMsg.toJson3());
            videoMsg.cacheTime = chatMessage.getChatId();
            chatMessage.setExtra(videoMsg);
            String fileCoverName = null;
            ImageMsg coverMsg = null;
            // coverMsg stays null unless the cover was saved, still exists and its path resolves.
            // Callers must accept a null cover.
            if(coverGened) {
                File coverFile = null;
                Uri coverUri = null;
                if(!TextUtils.isEmpty(cover)){
                    coverFile = new File(cover);
                    coverUri = Uri.fromFile(coverFile);
                }
                if(coverUri != null && coverFile.exists()) {
                    String[] filePathInfoCover = ChatMessageUtils.getFilePathInfo(AppEnv.getAppContext(), 2, coverUri);
                    if (filePathInfoCover != null && !TextUtils.isEmpty(filePathInfoCover[0])) {
                        fileCoverName = coverFile.getName();
                        coverMsg = new ImageMsg();
                        coverMsg.mimeType = filePathInfoCover[1];
                        coverMsg.fileName = fileCoverName;
                        coverMsg.size = coverFile.length();
                        coverMsg.localPath = cover;
                        coverMsg.cacheTime = chatMessage.getChatId();
                    }
                }
            }

            TransferTask coverTask = new TransferTask() {
                @Override
                public void onProgress(final long current, final long total, float percent) {
                    int percentValue = (int) (percent * 100.0F);
                    if(total == 0){
                        percentValue = 0;
                    }else if(percentValue == 0){
                        percentValue = (int) (100L * current / total);
                    }
                    // With cancelled set below and paused unset, progress is scaled into 0..9.
                    // With paused set it is scaled into 10..99. For example, 50 becomes 5 or 55.
                    if (cancelled) {
                        if (paused) {
                            percentValue = (int) (percentValue * 0.9) + 10;
                        } else {
                            percentValue = (int) (percentValue * 0.1);
                        }
                    }
                    if(percentValue > 99)
                        percentValue = 99;
                    if(progress != percentValue) {
                        progress = percentValue;
                        final TransferListener listener = getListener();
                        final int finalPercent = percentValue;
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onProgress(current, total, finalPercent);
                                }
                            }
                        });
                    }

                }

                @Override
                public void onComplete(String url, String md5) {
                    this.progress = 99;
                    this.filePath = url;
                    final TransferListener listener = getListener();
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onProgress(0, 0, 99f);
                            }
                        }
                    });
                    videoMsg.url = url;
                    videoMsg.md5 = md5;
                    chatMessage.setExtWithExtra(videoMsg.toJson3(), videoMsg);
                    if(chatId != 0L){
                        sendMessage(chatType, chatId, chatMessage, false);
                    }else{
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (!disposed) {
                                    chatView.onMessageRemoved(chatMessage);
                                }
                            }
                        });
                    }
                }
                @Override
                public void start() {
                    final TransferListener listener = getListener();
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onStart();
                            }
                        }
                    });

                    ChatMessageLoader.this.dispatchNextSend();

                    chatMessage.setStatus(102);
                    if(chatId != 0L){
                        if(!isAnonymous){
                            ChatStore.getInstance().saveUnsentMessage(chatMessage);
                        }else{
                            ChatDataStore.getInstance().saveUnsentMessage(chatMessage);
                        }
                    }else{
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (!disposed) {
                                    chatView.onMessageUpdated(chatMessage);
                                }
                            }
                        });
                    }
                }

                @Override
                public void pause() {

                }
                @Override
                public void cancel() {

                }

            };
            // This flag selects the scaled progress mapping in onProgress above.
            coverTask.cancelled = true;
            coverTask.loader = videoMsg;
            coverTask.message = chatMessage;
            // Registered and marked running under the message id before startUpload, which looks
            // the task up by that id.
            UploadManager.callbacks.put(String.valueOf(chatMessage.getChatId()), coverTask);
            UploadManager.markRunning(String.valueOf(chatMessage.getChatId()));

            if(chatId != 0L){
                if(!isAnonymous){
                    ChatStore.getInstance().saveUnsentMessage(chatMessage);
                }else{
                    ChatDataStore.getInstance().saveUnsentMessage(chatMessage);
                }
                sendMessage(chatMessage);
            }

            // Upload starts before compression below. Compression replaces localPath and size only
            // after this call.
            UploadManager.startUpload(String.valueOf(chatMessage.getChatId()));


            AppEnv.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!disposed) {
                        chatView.onMessageAdded(chatMessage);
                    }
                }
            });
            if (compress) {
                if(!isAsync) {
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (!disposed) {
                                chatView.onStartLoading();
                            }
                        }
                    });
                }
                // The output name uses the current time so repeated compressions do not overwrite
                // each other.
                String dest = StoragePaths.openAppDir + System.currentTimeMillis() + "compress.mp4";
                String destPath =  VideoCompressor.compress(AppEnv.getAppContext(), videoMsg.localPath, dest, null);
                // If compression returns no path, the original file stays as the upload source.
                if(!TextUtils.isEmpty(destPath)) {
                    videoMsg.localPath = destPath;
                    videoMsg.size = new File(videoMsg.localPath).length();
                    chatMessage.setExtra(videoMsg);
                }
                // The upload record is saved only after compression, so it holds the compressed
                // path and size when there is one.
                UploadUtils.saveMessageUploadRecord(chatMessage);
                if(!isAsync) {
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (!disposed) {
                                chatView.onLoadFinished();
                            }
                        }
                    });
                }
            }

            // The cover goes where sendImage puts the image extra, and the video goes in the next
            // slot.
            outgoingMessage = new OutgoingMessage(true, chatMessage.getChatId(), null, false, chatMessage, coverMsg, videoMsg, coverTask);
        }

        return outgoingMessage;
    }

    /**
     * Runs on a new thread because sendVideo decodes, compresses and then uploads synchronously
     * here. isAsync is false, so loading events are still posted.
     */
    public void sendVideoAsync(final int chatType, final long chatId, final Uri uri, final int duration, final int width, final int height, final boolean compress, final MessageDto parsedContent, final boolean isStrange){
        new Thread(){
            @Override
            public void run() {
                super.run();

                OutgoingMessage outgoingMessage = sendVideo(chatType, chatId, uri, duration, width, height, compress, parsedContent, isStrange, false);
                // Nothing is uploaded when the video path could not be resolved.
                if(outgoingMessage != null){
                    UploadManager.uploadFileSync(outgoingMessage.extra, outgoingMessage.callback, outgoingMessage.message, outgoingMessage.listener);
                }
            }
        }.start();
    }


    /**
     * contactCache must not be null. The card is sent as type 6 with empty text.
     */
    public void sendContactUserCard(int chatType, long chatId, ContactCache contactCache, MessageDto parsedContent, boolean isStrange) {
        String name = AppUtils.getDisplayName(contactCache);
        ExtUserCardMsg extMessage = new ExtUserCardMsg();
        extMessage.name = name;
        extMessage.uid = contactCache.getUid();
        extMessage.icon = contactCache.getSortName();
        extMessage.phone = contactCache.getPhone();
        extMessage.firstName = contactCache.getFirstName();
        extMessage.lastName = contactCache.getLastName();
        sendMessage(chatType, chatId, 6, "", extMessage, false, parsedContent, isStrange);
    }

    /**
     * This is the same type 6 card, built from a user cache with no parsed content and the
     * non-strange flag.
     */
    public void sendUserCardFromCache(int chatType, long chatId, UserCache userCache) {
        String name = AppUtils.getDisplayName(userCache);
        ExtUserCardMsg extMessage = new ExtUserCardMsg();
        extMessage.name = name;
        extMessage.uid = userCache.getUid();
        extMessage.icon = userCache.getIcon();
        extMessage.phone = AppUtils.getUserAlias(userCache);
        extMessage.firstName = userCache.getFirstName();
        extMessage.lastName = userCache.getLastName();
        sendMessage(chatType, chatId, 6, "", extMessage, false, null, false);
    }

    /**
     * Sent as type 9. The phone list always has exactly one entry, and a null phone becomes an
     * empty string.
     */
    public void sendContactCard(int chatType, long chatId, ContactCache contactCache, MessageDto parsedContent, boolean isStrange) {
        String name = AppUtils.getDisplayName(contactCache);
        ExtContactCard extMessage = new ExtContactCard();
        extMessage.name = name;
        extMessage.phones = new String[]{StringUtils.emptyIfNull(contactCache.getPhone())};
        extMessage.firstName = contactCache.getFirstName();
        extMessage.lastName =  contactCache.getLastName();
        sendMessage(chatType, chatId, 9, "", extMessage, false, parsedContent, isStrange);
    }

    /**
     * latLng must not be null. The location is sent as type 7, and null content becomes empty
     * text.
     */
    public void sendLocation(int chatType, long chatId, LatLng latLng, String content, MessageDto parsedContent, String title, String detail, boolean isStrange){
        ExtLocationMsg extLocationMsg = new ExtLocationMsg();
        extLocationMsg.sender = "google";
        extLocationMsg.longitude = latLng.longitude;
        extLocationMsg.latitude = latLng.latitude;
        extLocationMsg.locationName = title;
        extLocationMsg.locationDetail = detail;
        sendMessage(chatType, chatId, 7, StringUtils.emptyIfNull(content), extLocationMsg, false, parsedContent, isStrange);
    }
}
