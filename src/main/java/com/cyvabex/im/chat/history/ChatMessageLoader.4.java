package com.cyvabex.im.chat.history;

import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.DisposableHolder;
import com.cyvabex.im.base.DisposingObserver;
import com.cyvabex.im.cache.group.GroupCacheManager;
import com.cyvabex.im.camera.gallery.PhotoPickerActivity;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.bean.MessageDto;
import com.cyvabex.im.chat.bean.OutgoingMessage;
import com.cyvabex.im.chat.extra.AtMsg;
import com.cyvabex.im.chat.extra.AudioMsg;
import com.cyvabex.im.chat.extra.BannerMsg;
import com.cyvabex.im.chat.extra.ExtMessage;
import com.cyvabex.im.chat.extra.GiftMsg;
import com.cyvabex.im.chat.extra.ResourceMsg;
import com.cyvabex.im.chat.history.ui.view.ChatView;
import com.cyvabex.im.chat.info.TransferListener;
import com.cyvabex.im.chat.info.TransferTask;
import com.cyvabex.im.chat.util.ChatMessageUtils;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.group.GroupDbHelper;
import com.cyvabex.im.group.GroupManager;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.thread.BackgroundHandler;
import com.cyvabex.im.library.log.AppLog;
import com.cyvabex.im.library.pay.ui.gift.bean.Gift;
import com.cyvabex.im.library.upload.UploadManager;
import com.cyvabex.im.library.upload.UploadUtils;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.meet.bottle2.ChatDataStore;
import com.cyvabex.im.meet.bottle2.MeetChatManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;

public class ChatMessageLoader extends DisposableHolder {

    /**************static vars**********************/
    private static Random random = new Random();
    /**************vars**********************/
    private CopyOnWriteArrayList<OutgoingMessage> multiSendQueue;
    public int chatType;
    public long chatId;
    private long maxSeq2;
    private long minSeq;
    private long batchMaxSeq;
    public long anchorSeq = 0L;
    public int anchorPosition = 0;
    public long anchorTime = 0L;
    private boolean isAnonymous = false;
    private long lastLoadTime = 0L;
    private ChatView chatView;

    private class MultiSendHandler extends BackgroundHandler {

        private MultiSendHandler() {
            super("MultiSendRighHandler");
        }

        @Override
        protected void handleMessage2(Message msg) {
            // Each message with what 1 takes exactly one item off the head of the queue. A
            // non-null item starts an upload, and nothing in this handler asks for the next one
            // after it. Only a null entry chains straight to the next dispatch.
            if (msg.what == 1 && multiSendQueue != null && !multiSendQueue.isEmpty()) {
                OutgoingMessage wrapper = multiSendQueue.remove(0);
                if (wrapper != null) {
                    // When isSelf is set the item goes to uploadVideo, otherwise to uploadImage.
                    if (wrapper.isSelf) {
                        UploadManager.uploadVideo(wrapper.extra, wrapper.callback, wrapper.message, wrapper.listener);
                    } else {
                        UploadManager.uploadImage(wrapper.receiverId, wrapper.text, wrapper.isGroup,
                                wrapper.listener);
                    }
                } else {
                    dispatchNextSend();
                }
            }
        }
    }

    public void sendMessage(int chatType, long chatId, int type, String content, ExtMessage ext,
                            boolean saveToDb, MessageDto parsedContent, boolean matchAt) {

        // The empty item only triggers the chain. Building, storing and sending run on an io
        // thread, and view changes are posted back to the main handler.
        Observable.just("").map(new Function<Object, ChatMessage>() {
            @Override
            public ChatMessage apply(Object o) throws Exception {

                final ChatMessage message = buildMessage(chatType, chatId, type, content, matchAt,
                        isAnonymous ? 1 : 0);
                message.setExtra(ext);

                message.setParsedContent(parsedContent);

                if (ext != null && ext instanceof BannerMsg && ((BannerMsg) ext).data != null) {
                    BannerMsg bannerMsg = (BannerMsg) ext;
                    // Only a banner whose data type is 6 gets theme style 1047. Any other ext
                    // keeps the default style.
                    if (bannerMsg.data.type == 6) {
                        message.setThemeStyle(1047);
                    }
                }

                // The message is posted to the view before it is sent, so it shows while sending
                // is still pending.
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!disposed) {
                            chatView.onMessageAdded(message);
                        }
                    }
                });

                sendMessage(message);

                if (saveToDb) {
                    if (!isAnonymous) {
                        ChatStore.getInstance().saveUnsentMessage(message);
                    } else {
                        ChatDataStore.getInstance().saveUnsentMessage(message);
                    }
                }

                // The default stays -1 for an anonymous group chat, because no send call is made.
                // It then takes the error path, but it matches none of the codes, so the delayed
                // runnable does nothing.
                long result = -1;
                if (!isAnonymous) {
                    if (chatType == 0) {
                        result = ChatManager.getInstance().sendChatMessage(message, false);
                    } else {
                        result = ChatManager.getInstance().sendGroupMessage(message, false);
                    }
                } else {
                    if (chatType == 0) {
                        result = MeetChatManager.getInstance().sendMessage(message, false);
                    }
                }

                AppLog.debug("---result seq =" + result);

                // A positive result is the server sequence. A result of exactly 0 takes neither
                // branch, so the message keeps no sequence and onValue skips it.
                if (result > 0) {
                    message.setSequence(result);
                    if (disposed) {
                        EventBus.getDefault().post(new EventParams.MessageDeleteEvent(message,
                                isAnonymous));
                    }
                } else if (result < 0) {
                    final long errorCode = result;
                    // Error handling is posted 200 ms later on the main handler. The disposed
                    // check is made at run time, not when the error arrives.
                    AppEnv.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!disposed) {
                                if (errorCode == -6014L) {
                                    chatView.onConversationRemoved(message.getChatId());
                                } else if (errorCode == -6600L) {
                                    chatView.onMessageRead(message.getChatId());
                                } else if (errorCode == -6101L) {
                                    GroupManager.instance.getGroupInfoFromServer(chatId, null);
                                    GroupInfo info = GroupCacheManager.INSTANCE.getCachedGroupInfo(chatId);
                                    chatView.onGroupMemberChanged(info, 0, 1);
                                } else if (errorCode == -6102L) {
                                    GroupInfo info = GroupCacheManager.INSTANCE.getCachedGroupInfo(chatId);
                                    if (info != null) {
                                        info.setMuted(true);
                                    }
                                    GroupDbHelper.instance.updateGroup(info);
                                    chatView.onRefreshFinished();
                                }
                            }

                        }
                    }, 200);
                }

                return message;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposingObserver<ChatMessage>() {
            @Override
            protected void onValue(ChatMessage value) {
                // This runs on the main thread. Only a message that got a positive sequence is
                // reported as sent.
                if (!ChatMessageLoader.this.disposed) {
                    if (value != null && value.getSequence() > 0) {
                        chatView.onMessageSent(value.getSequence(), true, 0, value.getChatId());

                        // maxSeq2 and batchMaxSeq move together, and only while the view is at the
                        // latest messages. Otherwise the loaded range is left as it was.
                        if (isAtLatest()) {
                            maxSeq2 = value.getSequence();
                            batchMaxSeq = maxSeq2;
                        }
                    }
                }
            }
        });
    }

    public void addMessage(ChatMessage message) {
        if (!disposed) {
            chatView.onMessageAdded(message);
            // As in onValue, the sequence bounds only follow new messages while at the latest
            // page, and both are set to the same value.
            if (isAtLatest()) {
                batchMaxSeq = message.getSequence();
                maxSeq2 = batchMaxSeq;

                updateSeq(message.getSequence(), message.getChatId());
            }
        }
    }

    public void sendRichText(int chatType, long chatId, String content, ArrayList<AtMsg.AtUser> atUsers, boolean atAll,
                             MessageDto parsedContent, boolean matchAt) {
        AtMsg atMsg = new AtMsg();
        // atType is 2 when everyone is mentioned and 1 otherwise. A null user list becomes an
        // empty list, so atUsers is never null.
        atMsg.atType = atAll ? 2 : 1;
        atMsg.atUsers = atUsers == null ? new ArrayList<>() : atUsers;
        // Rich text is sent as type 11 and is not saved as unsent before sending.
        sendMessage(chatType, chatId, 11, content, atMsg, false, parsedContent, matchAt);
    }

    /**
     * A gift goes through only when anonymousSend matches the type. Types 3 and up need
     * anonymousSend, and types below 3 need it off. For example, type 3 with anonymousSend false
     * returns here, and type 1 with it false continues.
     */
    public void sendGift(Gift gift, int type, boolean anonymousSend) {
        if (type >= 3 && !anonymousSend) {
            return;
        } else {
            if (anonymousSend && type < 3) {
                return;
            }
        }

        ChatMessage giftMsg = createMessage(1, chatId, 70, "", false);
        GiftMsg giftExtra = buildGiftExtra(gift);
        // buildGiftExtra sets senderCount to 1. The anonymous path overrides it with 2.
        if (anonymousSend) {
            giftExtra.senderCount = 2;
        }
        giftMsg.setExtra(giftExtra);
        // This method only shows the gift locally and may update the conversation. Nothing here
        // sends it to the server.
        if (!disposed) {
            chatView.onMessageAdded(giftMsg);
            // The conversation is only updated for type 1 gifts in a non-anonymous loader.
            if (type == 1 && !isAnonymous) {
                ChatManager.getInstance().updateConversation(giftMsg, giftMsg.getTargetId(), false, true);
            }
        }
    }

    public GiftMsg buildGiftExtra(Gift gift) {
        if (gift == null) {
            return null;
        }
        GiftMsg giftExtra = new GiftMsg();
        giftExtra.gift = gift;
        giftExtra.senderId = AccountManager3.getInstance().getUuid();
        giftExtra.senderName = AccountManager3.getInstance().getDisplayName();
        giftExtra.senderIcon = AccountManager3.getInstance().getAvatarUrl();
        giftExtra.giftId = gift.getGiftId();
        giftExtra.type = gift.getType();
        giftExtra.imgUrl = gift.getImgUrl();
        giftExtra.giftName = gift.getGiftName();
        giftExtra.displayText = gift.getSendText();
        // With no send text, the label is the send string followed directly by the gift name, with
        // no separator.
        if (TextUtils.isEmpty(giftExtra.displayText)) {
            giftExtra.displayText = AppEnv.getAppContext().getResources().getString(R.string.send) + giftExtra.giftName;
        }
        giftExtra.senderCount = 1;
        return giftExtra;
    }

    public void sendFile(final int chatType, final long chatId, final String path,
                         final File file, final MessageDto parsedContent, final boolean matchAt) {

        new Thread() {
            @Override
            public void run() {
                super.run();

                final ResourceMsg resource = new ResourceMsg();
                resource.localPath = path;
                resource.fileName = file.getName();
                resource.size = file.length();
                resource.mimeType = ChatMessageUtils.getMimeType(10, path);

                // An unknown mime type aborts silently. Nothing has been shown, stored or uploaded
                // at this point.
                if (resource.mimeType == null) {
                    return;
                }

                final ChatMessage message = buildMessage(chatType, chatId, 10, "", matchAt,
                        isAnonymous ? 1 : 0);
                message.setParsedContent(parsedContent);
                message.setExt(resource.toJson3());
                // cacheTime holds the message's getChatId value. The same value, as a string, keys
                // the upload callback and running mark below, and is the id passed to uploadFile,
                // so these must stay equal.
                resource.cacheTime = message.getChatId();
                message.setExtra(resource);

                final TransferTask task = new TransferTask() {

                    @Override
                    public void onProgress(final long consumed, final long total, float percentage) {
                        // The percentage from the uploader may round down to 0. In that case the
                        // value is rebuilt from the byte counts: 300 of 1000 bytes gives 30. A
                        // total of 0 always reports 0, and anything above 99 is held at 99.
                        int percent = (int) (percentage * 100.0F);
                        if (total == 0) {
                            percent = 0;
                        } else if (percent == 0) {
                            percent = (int) (100L * consumed / total);
                        }
                        if (percent > 99) {
                            percent = 99;
                        }
                        // The listener is only called when the whole-number percent changes, so a
                        // long upload posts at most about a hundred main-thread updates.
                        if (progress != percent) {
                            progress = percent;

                            final TransferListener transferListener = getListener();
                            final int current = percent;
                            AppEnv.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (transferListener != null) {
                                        transferListener.onProgress(consumed, total, current);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onComplete(String key, String md5) {
                        // Completion reports 99 rather than 100, so the bar never shows done until
                        // the message itself is sent.
                        progress = 99;
                        this.filePath = key;

                        final TransferListener transferListener = getListener();
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (transferListener != null) {
                                    transferListener.onProgress(0, 0, 99f);
                                }
                            }
                        });

                        resource.md5 = md5;
                        resource.url = key;

                        // The ext JSON is rebuilt after url and md5 are set, so the message sent
                        // carries the uploaded location.
                        message.setExtWithExtra(resource.toJson3(), resource);

                        // With a chatId of 0 the message was never saved or sent. It is taken out
                        // of the view instead of being sent.
                        if (chatId != 0) {
                            sendMessage(chatType, chatId, message, false);
                        } else {
                            AppEnv.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!disposed) {
                                        chatView.onMessageRemoved(message);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void start() {

                        final TransferListener transferListener = getListener();
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (transferListener != null) {
                                    transferListener.onStart();
                                }
                            }
                        });

                        // The upload start moves the message to status 102 and stores it again.
                        // The audio path first sets 101 before upload.
                        message.setStatus(102);
                        if (chatId != 0) {
                            if (!isAnonymous) {
                                ChatStore.getInstance().saveUnsentMessage(message);
                            } else {
                                ChatDataStore.getInstance().saveUnsentMessage(message);
                            }
                        } else {
                            AppEnv.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!disposed) {
                                        chatView.onMessageUpdated(message);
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

                task.extraHelper = resource;
                task.chatMessage = message;
                // The task is registered and marked running before uploadFile starts, so the first
                // progress or completion callback can already be matched to this message.
                UploadManager.callbacks.put(String.valueOf(message.getChatId()), task);
                UploadManager.markRunning(String.valueOf(message.getChatId()));

                UploadUtils.saveMessageUploadRecord(message);
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!disposed) {
                            chatView.onMessageAdded(message);
                        }
                    }
                });

                // With a chatId of 0 the message is only shown and uploaded. It is not stored and
                // not sent until the upload completes, which then removes it.
                if (chatId != 0) {
                    if (!isAnonymous) {
                        ChatStore.getInstance().saveUnsentMessage(message);
                    } else {
                        ChatDataStore.getInstance().saveUnsentMessage(message);
                    }

                    sendMessage(message);
                }

                UploadManager.uploadFile(resource.cacheTime, resource.localPath, task);
            }
        }.start();
    }

    /**
     * 发送语音消息
     */
    public void sendAudioFile(final int chatType, final long chatId, final int duration, final String path, final File file,
                              final MessageDto parsedContent, final boolean matchAt) {

        new Thread() {
            @Override
            public void run() {
                super.run();

                final AudioMsg audio = new AudioMsg();
                audio.localPath = path;
                audio.duration = duration;
                audio.fileName = file.getName();
                audio.size = file.length();
                audio.mimeType = ChatMessageUtils.getMimeType(23, path);

                // As with files, an unknown mime type returns before anything is shown or stored.
                if (audio.mimeType == null) {
                    return;
                }

                final ChatMessage message = buildMessage(chatType, chatId, 23, "", matchAt,
                        isAnonymous ? 1 : 0);
                message.setParsedContent(parsedContent);
                audio.cacheTime = message.getChatId();
                message.setExtWithExtra(audio.toJson3(), audio);

                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!disposed) {
                            chatView.onMessageAdded(message);
                        }
                    }
                });

                message.setStatus(101);

                if (chatId != 0) {
                    if (!isAnonymous) {
                        ChatStore.getInstance().saveUnsentMessage(message);
                    } else {
                        ChatDataStore.getInstance().saveUnsentMessage(message);
                    }

                    sendMessage(message);
                }

                TransferTask task = new TransferTask() {

                    @Override
                    public void onComplete(String key, String md5) {

                        audio.url = key;
                        audio.md5 = md5;

                        message.setExtWithExtra(audio.toJson3(), audio);

                        if (chatId != 0) {
                            sendMessage(chatType, chatId, message, false);
                        } else {
                            AppEnv.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!disposed) {
                                        chatView.onMessageRemoved(message);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void start() {
                        message.setStatus(102);
                        if (chatId != 0) {
                            if (!isAnonymous) {
                                ChatStore.getInstance().saveUnsentMessage(message);
                            } else {
                                ChatDataStore.getInstance().saveUnsentMessage(message);
                            }
                        } else {
                            AppEnv.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!disposed) {
                                        chatView.onMessageUpdated(message);
                                    }
                                }
                            });
                        }
                    }

                    // Audio uploads report no progress. Only start and completion change the
                    // message.
                    @Override
                    public void onProgress(long consumed, long total, float percentage) {

                    }

                    @Override
                    public void pause() {

                    }

                    @Override
                    public void cancel() {

                    }
                };

                UploadManager.uploadFile(audio.cacheTime, audio.localPath, task);
            }
        }.start();

    }


    public void sendPhotos(final ArrayList<PhotoPickerActivity.CursorItemData> items, final boolean sendHighQuality,
                           final MessageDto parsedContent, final boolean matchAt) {

        // A null or empty selection sends nothing.
        if (items == null || items.size() < 1) {
            return;
        }

        final int count = items.size();
        if (count == 1) {
            File file = new File(items.get(0).path);
            Uri uri = Uri.fromFile(file);
            // An over-limit item is sent as a plain file, whatever its media type. Otherwise type
            // 0 is an image and type 1 a video, and any other type is dropped.
            if (items.get(0).overLimit) {
                sendFile(chatType, chatId, items.get(0).path, file, parsedContent, matchAt);
            } else {
                if (items.get(0).type == 0) {
                    sendMediaUri(chatType, chatId, sendHighQuality, uri, 2, 0, parsedContent, matchAt);
                } else if (items.get(0).type == 1) {
                    PhotoPickerActivity.CursorItemData data = items.get(0);
                    sendVideoAsync(chatType, chatId, uri, (int) data.duration, data.width, data.height, true,
                            parsedContent, matchAt);
                }
            }
        } else {

            // Oversized items are handed to sendFile at once, each on its own thread. Only images
            // and videos wait in the queue, in picker order.
            if (multiSendQueue == null) {
                multiSendQueue = new CopyOnWriteArrayList<>();
            }
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    for (int i = 0; i < count; i++) {

                        File file = new File(items.get(i).path);
                        Uri uri = Uri.fromFile(file);

                        if (items.get(i).overLimit) {
                            sendFile(chatType, chatId, items.get(i).path, file, parsedContent, matchAt);
                        } else {
                            if (items.get(i).type == 0) {
                                OutgoingMessage wrapper = sendImage(chatType, chatId, sendHighQuality, uri, 2, 0, parsedContent,
                                        matchAt, true);
                                if (wrapper != null) {
                                    multiSendQueue.add(wrapper);
                                }
                            } else if (items.get(i).type == 1) {
                                PhotoPickerActivity.CursorItemData data = items.get(i);
                                OutgoingMessage wrapper =
                                        sendVideo(chatType, chatId, uri, (int) data.duration, data.width, data.height, true,
                                                parsedContent, matchAt, true);
                                if (wrapper != null) {
                                    multiSendQueue.add(wrapper);
                                }
                            }
                        }
                    }

                    // The view is told loading finished once all items are built, before any
                    // queued upload has started.
                    AppEnv.getHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            if (!disposed) {
                                chatView.onLoadFinished();
                            }
                        }
                    });

                    // The handler is created after the whole batch is queued. The first dispatch
                    // therefore always finds every item in place.
                    if (sendHandler == null) {
                        sendHandler = new MultiSendHandler();
                    }
                    dispatchNextSend();
                }
            }.start();

        }
    }

    private MultiSendHandler sendHandler;

    /**
     * This does nothing until sendPhotos has created the handler. Each call queues one what-1
     * message, which handles one queue item.
     */
    private void dispatchNextSend() {
        if (sendHandler != null) {
            Message message = sendHandler.newMessage();
            message.what = 1;
            sendHandler.sendMessage(message);
        }
    }

    /**
     * A single image is uploaded right after it is built, on its own thread, and skips the
     * multi-send queue.
     */
    public void sendMediaUri(final int chatType, final long chatId, final boolean sendHighQuality, final Uri uri,
                             final int source, final int displayTime, final MessageDto parsedContent, final boolean matchAt) {

        new Thread() {
            @Override
            public void run() {
                super.run();
                OutgoingMessage wrapper =
                        sendImage(chatType, chatId, sendHighQuality, uri, source, displayTime, parsedContent, matchAt, false);
                if (wrapper != null) {
                    UploadManager.uploadImage(wrapper.receiverId, wrapper.text, wrapper.isGroup, wrapper.listener);
                }
            }
        }.start();
    }
}
