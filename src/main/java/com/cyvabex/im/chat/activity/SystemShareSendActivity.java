/*
 * Takes content picked in the system share sheet, as SystemShareBean objects in the intent, sends
 * it to the chosen conversations, then opens either the chat screen or the main screen. A single
 * text or contact-card bean is sent straight to each target. A single rich bean is sent once
 * through this activity's messageLoader, and that loader's listener forwards the resulting message
 * to every target. Several beans are queued in pendingBeans and drained on the ShareRichHandler
 * background thread, which uploads attachments itself and forwards each uploaded message through
 * sendMessageToConversations. Each path of handleIntent that sends or stops with an empty
 * selection ends in finishShare, which posts navigation and finish() to the main handler.
 */
package com.cyvabex.im.chat.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.bean.SystemShareBean;
import com.cyvabex.im.chat.extra.ExtContactCard;
import com.cyvabex.im.chat.extra.ExtMessage;
import com.cyvabex.im.chat.extra.ExtUserCardMsg;
import com.cyvabex.im.chat.extra.ImageMsg;
import com.cyvabex.im.chat.extra.ResourceMsg;
import com.cyvabex.im.chat.extra.VideoMsg;
import com.cyvabex.im.chat.history.ChatMessageLoader;
import com.cyvabex.im.chat.listener.DefaultMessageListener;
import com.cyvabex.im.chat.info.TransferTask;
import com.cyvabex.im.chat.util.ChatMessageUtils;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.thread.BackgroundHandler;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.upload.UploadManager;
import com.cyvabex.im.library.upload.UploadUtils;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.ui.MainActivity;
import com.cyvabex.im.util.BitmapUtils;
import com.cyvabex.im.util.ImageCompressor;
import com.cyvabex.im.util.MediaFileUtils;
import com.cyvabex.im.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.greenrobot.eventbus.EventBus;

//用于处理通过系统分享面板转发消息

public class SystemShareSendActivity extends BaseActivity {
    /**
     * Beans read from the "system_share_select" extra; replaced each time a new intent is handled.
     */
    private ArrayList<SystemShareBean> selectedBeans;
    /**
     * Created lazily by startShareHandler, and only on the several-bean path; it stays null
     * otherwise.
     */
    private ShareRichHandler shareHandler;
    /**
     * Non-cancelable dialog shown while rich content is sending; it is dismissed by the listener
     * callbacks, by finishShare and by onDestroy.
     */
    private LoadingDialog loadingDialog;
    /**
     * Set only when a single rich bean is sent through sendLocalFile, so the removed callback
     * forwards a message only on that path.
     */
    private boolean waitingRichSend = false;
    /**
     * Filled on the main thread in handleIntent and polled on the handler thread, so a thread-safe
     * queue is used.
     */
    private LinkedBlockingQueue<SystemShareBean> pendingBeans = new LinkedBlockingQueue<>();
    /**
     * Loader owned by this activity. It sends whenever no matching chat window is found, and its
     * listener reacts to the single rich send.
     */
    private ChatMessageLoader messageLoader = new ChatMessageLoader(new DefaultMessageListener() {
        @Override
        public void onMessageAdded(ChatMessage message) {

        }

        // Used here as the success signal for the attachment send. The first such message, while a
        // single rich bean is pending, is stored in sentMessage and forwarded to every target, so
        // later callbacks don't forward it again.
        @Override
        public void onMessageRemoved(ChatMessage message) {
            // Callbacks can arrive after finishShare has already called finish(); returning here
            // avoids a second navigation.
            if (isFinishing()) {
                return;
            }

            FriendiumLog.warn("---上传附件成功");
            if (sentMessage == null && waitingRichSend) {
                sentMessage = message;

                if (targetConversations != null) {
                    for (ChatConversation conversation : targetConversations) {
                        forwardMessage(conversation, message);
                    }

                    ToastUtils.showShortText(getString(R.string.share_send_success));
                }
            }

            // Runs whether or not the message was forwarded, so any removed callback closes the
            // share.
            loadingDialog.dismiss();

            finishShare(false);
        }

        @Override
        public void onMessageUpdated(ChatMessage message) {
            // Used here as the failure signal: the failure toast shows and the share closes
            // without the success toast.
            if (isFinishing()) {
                return;
            }
            FriendiumLog.warn("---上传附件失败");
            ToastUtils.showShortText(getString(R.string.failed_to_send));

            loadingDialog.dismiss();

            finishShare(false);
        }

        @Override
        public void onMessageSent(long chatId, boolean success, int code, long msgId) {

        }
    });

    /**
     * Read from "select_user_cache"; used on both the main and the handler thread, and by
     * finishShare to choose where to go next.
     */
    private List<ChatConversation> targetConversations;
    /**
     * Non-null after the first rich message has been forwarded; this guards against forwarding it
     * twice.
     */
    private ChatMessage sentMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before handleIntent because intent handling may show it at once.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);

        handleIntent(getIntent());
    }

    /**
     * The content view is only a full-screen image, since the activity stays up just while
     * sending.
     */
    @Override
    protected void initViews() {
        ImageView imageView = new ImageView(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(params);
        imageView.setImageResource(R.drawable.none);
        setContentView(imageView);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a still-showing dialog from staying attached to the destroyed
        // window.
        loadingDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Picks one of three paths from the bean count and kind. Example: one bean with isRich false,
     * type 1 and text "hi", plus two targets, runs sendTextTo twice and then finishShare(true).
     * One rich bean with a path goes to sendLocalFile, and the loader listener closes later. Three
     * beans are all queued, and message code 1 goes to ShareRichHandler.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Intents without the selection extra are ignored, and the activity stays open.
        if (!intent.hasExtra("system_share_select")) {
            return;
        }

        selectedBeans = intent.getParcelableArrayListExtra("system_share_select");

        // Nothing to send, so the share closes at once without the success toast.
        if (selectedBeans == null || selectedBeans.isEmpty()) {
            finishShare(false);
        } else {
            if (intent.hasExtra("select_user_cache")) {
                targetConversations = intent.getParcelableArrayListExtra("select_user_cache");
            } else {
                // Without the target extra the method returns, and the activity stays as it is.
                return;
            }
            if (targetConversations == null || targetConversations.isEmpty()) {
                finishShare(false);
            } else {
                if (selectedBeans.size() == 1) {
                    SystemShareBean bean = selectedBeans.get(0);
                    if (!bean.isRich) {
                        // Text wins over a contact card when both are present, because the loop
                        // checks textFlag first.
                        boolean textFlag = bean.type == 1 && !TextUtils.isEmpty(bean.text);
                        boolean contactFlag = bean.contactCard != null;
                        if (textFlag || contactFlag) {
                            for (ChatConversation conversation : targetConversations) {
                                if (textFlag) {
                                    sendTextTo(conversation, bean.text);
                                    FriendiumLog.warn("---分享文本");
                                } else {
                                    sendContactCard(conversation, bean.contactCard);
                                    FriendiumLog.warn("---分享联系人");
                                }
                            }
                        }
                        // Reached for every single non-rich bean, whether or not either flag was
                        // set.
                        finishShare(true);
                    } else {
                        if (!TextUtils.isEmpty(bean.path)) {
                            // Must be set before the send, so the removed callback for this
                            // message forwards it.
                            waitingRichSend = true;
                            sendLocalFile(bean.type, bean.path);
                            // Shown after sending starts; the listener callbacks or finishShare
                            // dismiss it.
                            loadingDialog.show();
                            FriendiumLog.warn("---分享 RichMsg");
                        } else {
                            FriendiumLog.warn("---分享 null");
                            finishShare(false);
                        }
                    }

                } else {
                    // With several beans, all are queued and the background handler sends them one
                    // at a time; message code 1 starts the drain.
                    loadingDialog.show();
                    pendingBeans.addAll(selectedBeans);
                    // Reuses the handler if an earlier intent already created one.
                    startShareHandler();
                    Message msg = shareHandler.newMessage();
                    msg.what = 1;
                    shareHandler.sendMessage(msg);
                }
            }
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        // A new share delivered to the running instance goes through the same handling.
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Posts to the main handler so it can be called from the background handler thread or from
     * loader callbacks. With exactly one non-null target it opens that chat; with none, several or
     * a null entry it opens MainActivity with CLEAR_TOP. It then posts a LoginEvent, dismisses the
     * dialog and finishes. Each call posts its own runnable.
     */
    public void finishShare(final boolean showSuccess) {
        AppEnv.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (showSuccess)
                    ToastUtils.showShortText(getString(R.string.share_send_success));

                boolean openChat = false;
                if (targetConversations != null && targetConversations.size() == 1) {
                    ChatConversation conversation = targetConversations.get(0);
                    if (conversation != null) {
                        MessageChatActivity.startChatFromConversation(SystemShareSendActivity.this, conversation);
                        openChat = true;
                    }
                }
                if (!openChat) {
                    Intent intent = new Intent(SystemShareSendActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                // Posted on every exit path, whether or not sending succeeded.
                EventBus.getDefault().post(new EventParams.LoginEvent());

                loadingDialog.dismiss();

                finish();
            }
        });
    }

    public void startShareHandler() {
        if (shareHandler == null)
            shareHandler = new ShareRichHandler();
    }

    /**
     * When the chat manager reports this conversation as the pending pair and a chat-window loader
     * exists, the text goes through that window's loader; otherwise it goes through this
     * activity's loader. Message type 1 is the same code the share beans use for text. A null
     * conversation or text sends nothing.
     */
    public void sendTextTo(ChatConversation conversation, String text) {
        if (conversation == null || text == null)
            return;

        boolean handled = false;
        if (ChatManager.getInstance().isPendingPair(conversation.getConversationType(),
                conversation.getTargetId())) {
            // The window getter is called twice; the inner null check covers a change between the
            // two calls.
            if (ChatManager.getInstance().getChatWindow() != null) {
                ChatMessageLoader messageLoader = ChatManager.getInstance()
                        .getChatWindow();

                if (messageLoader != null) {
                    handled = true;
                    messageLoader.sendMessage(conversation.getConversationType(),
                            conversation.getTargetId(), 1, text,
                            null, true, null, false);
                }
            }
        }
        if (!handled)
            messageLoader.sendMessage(conversation.getConversationType(),
                    conversation.getTargetId(), 1, text,
                    null, true, null, false);
    }

    /**
     * Starred cards become an ExtUserCardMsg sent as type 6, with the name parts, the first phone,
     * organization copied into icon and timestamp into uid. Unstarred cards go out as the raw
     * ExtContactCard with type 9. Routing follows the same rule as sendTextTo. contactCard must be
     * non-null whenever conversation is, because starred is read without a check.
     */
    public void sendContactCard(ChatConversation conversation, ExtContactCard contactCard) {
        if (conversation == null)
            return;

        ExtUserCardMsg extUserCardMsg = null;
        if (contactCard.starred) {
            extUserCardMsg = new ExtUserCardMsg();
            extUserCardMsg.name = contactCard.name;
            extUserCardMsg.firstName = contactCard.firstName;
            extUserCardMsg.lastName = contactCard.lastName;
            extUserCardMsg.icon = contactCard.organization;
            extUserCardMsg.phone = contactCard.getFirstPhone();
            extUserCardMsg.uid = contactCard.timestamp;
        }

        boolean handled = false;
        if (ChatManager.getInstance().isPendingPair(conversation.getConversationType(),
                conversation.getTargetId())) {
            if (ChatManager.getInstance().getChatWindow() != null) {
                ChatMessageLoader messageLoader = ChatManager.getInstance()
                        .getChatWindow();

                if (messageLoader != null) {
                    handled = true;
                    messageLoader.sendMessage(conversation.getConversationType(),
                            conversation.getTargetId(),
                            extUserCardMsg == null ? 9 : 6,
                            "", extUserCardMsg == null ? contactCard : extUserCardMsg, true,
                            null, false);
                }
            }
        }
        if (!handled)
            messageLoader.sendMessage(conversation.getConversationType(),
                    conversation.getTargetId(),
                    extUserCardMsg == null ? 9 : 6,
                    "", extUserCardMsg == null ? contactCard : extUserCardMsg, true,
                    null, false);
    }

    /**
     * Sends one local file through this activity's loader by bean type: 2 as a media URI, 5 as a
     * video with metadata, 10 as a generic file, and 3 or 23 as audio. A null path, a missing file
     * or any other type sends nothing.
     */
    public void sendLocalFile(int type, String localPath) {
        if (localPath == null)
            return;
        File file = new File(localPath);
        if (!file.exists()) {
            return;
        }
        if (type == 2) {
            // Type 2 goes to sendMediaUri with the compression flag set to true.
            Uri uri = Uri.fromFile(file);
            messageLoader.sendMediaUri(0, 0, true, uri, 2, 0, null,
                    false);
        } else if (type == 5) {
            Uri uri = Uri.fromFile(file);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(localPath);
                String widthStr = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String heightStr = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                // 获取时长
                String duration = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // Parsing throws when metadata is missing, and the catch below then reports
                // failure and closes.
                int durationInt = Integer.parseInt(duration);
                // 避免某些视频获取到的时长是毫秒的
                if (durationInt > 15 * 60) {
                    durationInt /= 1000;
                }
                messageLoader.sendVideoAsync(0, 0, uri,
                        durationInt, Integer.parseInt(widthStr), Integer.parseInt(heightStr), true,
                        null, false);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.showShortText(getString(R.string.failed_to_send));
                // A video failure closes here directly, because nothing was handed to the loader.
                finishShare(false);
            }

        } else if (type == 10) {
            if (file.exists()) {
                // Oversized files only show the size toast, formatted with "1GB", and nothing is
                // sent.
                if (MediaFileUtils.isFileTooLarge(file)) {
                    String text = String.format(getString(
                            R.string.offline_file_size_exceed_threshold) , "1GB");
                    ToastUtils.showShortText(text);
                } else {
                    messageLoader.sendFile(0, 0, localPath, file, null, false);
                }
            }
        } else if (type == 3 || type == 23) {
            // Duration stays 0 if metadata can't be read, so the audio is still sent with duration
            // 0.
            int duration = 0;
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(localPath);
                // 获取时长
                String durationStr = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                duration = Integer.parseInt(durationStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The metadata duration is in milliseconds, and integer division gives whole seconds:
            // 65432 becomes 65.
            messageLoader.sendAudioFile(0, 0, duration / 1000, localPath, file, null, false);
        }
    }

    /**
     * Builds a new message for the target with the source message's type and body. It then pairs
     * the source ext JSON with an extra parsed from the new message's own ext, so attachment
     * fields already in the source ext, such as url and md5, carry over. Sends through the
     * chat-window loader when the target is the pending pair, and through this activity's loader
     * otherwise.
     */
    public void forwardMessage(ChatConversation conversation, ChatMessage message) {
        if (conversation == null || message == null)
            return;

        // This local variable shadows the field; only the pending-pair case replaces it with the
        // chat window's loader.
        ChatMessageLoader messageLoader = this.messageLoader;
        int forwardType = conversation.getConversationType();
        if (ChatManager.getInstance().isPendingPair(conversation.getConversationType(), conversation.getTargetId())) {
            if (ChatManager.getInstance().getChatWindow() != null) {
                ChatMessageLoader chatWindow = ChatManager.getInstance().getChatWindow();
                if (chatWindow != null) {
                    messageLoader = chatWindow;
                }
            }
        }

        ChatMessage newMsg = ChatMessageLoader.createMessage(conversation.getConversationType(),
                conversation.getTargetId(),
                message.getMessageType(), message.getBody(), false);
        ExtMessage newExtra = ChatMessageUtils.parseExtra(newMsg.getExt(), newMsg.getMessageType());
        newMsg.setExtWithExtra(message.getExt(), newExtra);
        messageLoader.sendMessage(forwardType, conversation.getTargetId(), newMsg, true);
    }

    /**
     * Runs on a background thread named "ShareRichHandler" and handles only message code 1, which
     * starts processNextBean; that call chain drains the whole queue. The blocking sleeps here
     * therefore never block the UI thread.
     */
    private class ShareRichHandler extends BackgroundHandler {
        public ShareRichHandler() {
            super("ShareRichHandler");
        }

        @Override
        protected void handleMessage2(Message msg) {
            switch (msg.what) {
                case 1: // deal with richMsg
                    // An empty queue at the start closes the share without the success toast.
                    if (!pendingBeans.isEmpty()) {
                        processNextBean();
                    } else {
                        finishShare(false);
                    }
                    break;
            }
        }

        /**
         * Takes one bean, sends it, then sleeps 200 ms and calls itself again until the queue is
         * empty, ending with the success toast. Non-rich beans go to sendBean. Rich beans are
         * split by type: 2 as image, 5 as video, 10 through sendLocalAudio. Beans with a missing
         * file, and oversized type 10 beans, move straight on to the next bean. Uploads started
         * here finish asynchronously and forward through their TransferTask, so finishShare can
         * run before they complete.
         */
        private void processNextBean() {
            if (targetConversations == null || targetConversations.isEmpty()) {
                finishShare(false);
                return;
            }

            // On an empty queue the success close is posted here, poll then returns null, and the
            // bean branch is skipped.
            if (pendingBeans.isEmpty()) {
                finishShare(true);
            }
            SystemShareBean bean = pendingBeans.poll();
            if (bean != null) {
                if (!bean.isRich) {
                    sendBean(bean, true);
                } else {
                    if (!TextUtils.isEmpty(bean.path)) {
                        if (bean.path == null) {
                            processNextBean();
                            return;
                        }
                        File file = new File(bean.path);
                        if (!file.exists()) {
                            processNextBean();
                            return;
                        }
                        if (bean.type == 2) {
                            Uri uri = Uri.fromFile(new File(bean.path));
                            // Image beans are compressed (needZip true) unless sendLocalImage
                            // finds a GIF mime.
                            sendLocalImage(0, 0, true, uri, 2, 0);
                        } else if (bean.type == 5) {
                            Uri uri = Uri.fromFile(new File(bean.path));
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            try {
                                retriever.setDataSource(bean.path);
                                String widthStr = retriever
                                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                String heightStr = retriever
                                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                                // 获取时长
                                String duration = retriever
                                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                int durationInt = Integer.parseInt(duration);
                                // 避免某些视频获取到的时长是毫秒的
                                if (durationInt > 15 * 60) {
                                    durationInt /= 1000;
                                }
                                sendLocalVideo(0, 0, uri,
                                        durationInt, Integer.parseInt(widthStr), Integer.parseInt(heightStr), true);
                            } catch (Exception e) {
                                // A failed metadata read skips this video and moves on to the next
                                // bean.
                                e.printStackTrace();
                            }

                        } else if (bean.type == 10) {
                            if (file.exists()) {
                                if (MediaFileUtils.isFileTooLarge(file)) {
                                    // The toast is posted to the main handler because this code
                                    // runs on the background thread.
                                    AppEnv.getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String text = String.format(getString(
                                                    R.string.offline_file_size_exceed_threshold), "1GB");
                                            ToastUtils.showShortText(text);
                                        }
                                    });
                                    processNextBean();
                                    return;
                                } else {
                                    // Type 10 is built here as a ResourceMsg and uploaded as a
                                    // file.
                                    sendLocalAudio(0, 0, bean.path, file);
                                }
                            }
                        }
                    }
                }
            }

            if (pendingBeans.isEmpty()) {
                finishShare(true);
            } else {
                try {
                    // Spaces sends 200 ms apart between beans.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                processNextBean();
            }
        }

        /**
         * Sends a text or contact-card bean to each target, text first as in handleIntent, and
         * sleeps 200 ms after each target when isDelay is set. Any other non-rich bean sends
         * nothing.
         */
        public void sendBean(SystemShareBean bean, boolean isDelay) {
            boolean textFlag = bean.type == 1 && !TextUtils.isEmpty(bean.text);
            boolean contactCardFlag = bean.contactCard != null;
            if (textFlag || contactCardFlag) {
                for (ChatConversation conversation : targetConversations) {
                    if (textFlag) {
                        sendTextTo(conversation, bean.text);
                    } else {
                        sendContactCard(conversation, bean.contactCard);
                    }
                    if (isDelay) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        /**
         * Called from onComplete of the upload tasks below; it forwards the uploaded message to
         * every target, 200 ms apart when isDelay is set.
         */
        public void sendMessageToConversations(ChatMessage message, boolean isDelay) {
            for (ChatConversation conversation : targetConversations) {
                forwardMessage(conversation, message);

                if (isDelay) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * getFilePathInfo resolves the URI into a path (index 0) and a mime (index 1), and a null
         * result or empty path stops here. It builds an ImageMsg with sizes decoded from the
         * header only, creates the message, compresses it when needZip is set, and uploads it with
         * UploadManager.uploadImage. onComplete then writes url and md5 into the ext and forwards
         * the message to all targets.
         */
        public void sendLocalImage(int type, long folderId, boolean needZip,
                                   Uri uri, int mediaType, int rotation) {
            String[] result = ChatMessageUtils.getFilePathInfo(
                    AppEnv.getAppContext(), mediaType, uri);
            if (result == null) {
                return;
            }
            if (TextUtils.isEmpty(result[0])) {
                return;
            }

            boolean isOriginal = false;
            if (!TextUtils.isEmpty(result[1])) {
                String mime = result[1];
                // GIFs are marked original and never compressed.
                if (mime.startsWith("image/gif")) {
                    isOriginal = true;
                    needZip = false;
                }
            }

            String localPath = result[0];
            String mime = result[1];
            boolean gif = isOriginal;

            // Mime types that map to message type 5 or 0 are not sent as images.
            int msgType = ChatMessageUtils.getTypeFromMime(mime);
            if (msgType == 5
                    || msgType == 0)
                return;

            final ImageMsg attachment = new ImageMsg();
            File file = new File(localPath);
            // 到底这个高宽有没有用，看一下需求
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes only the header, so no pixel memory is allocated.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(localPath, options);
                attachment.width = options.outWidth;
                attachment.height = options.outHeight;
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            String fileName = file.getName();
            attachment.mimeType = mime;
            attachment.fileName = fileName;
            attachment.size = file.length();
            attachment.localPath = localPath;

            final ChatMessage message = ChatMessageLoader
                    .createMessage(type, folderId, mediaType, "", false);

            // The ext is set before cacheTime and needCompress are assigned, so this first JSON
            // lacks them; onComplete writes it again.
            message.setExt(attachment.toJson());

            // The message's chat id also serves as the attachment's cache key and upload id.
            attachment.cacheTime = message.getChatId();

            attachment.needCompress = needZip;

            message.setExtra(attachment);

            // 处理压缩有无变化
            if (needZip) {
                try {
                    // A compression failure is only logged, and the flag below still marks the
                    // image as not original.
                    ImageCompressor.processAttachment(attachment,
                            mediaType, rotation);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                attachment.isOriginal = false;
            } else {
                attachment.isOriginal = true;
                if (gif) {
                    BitmapFactory.Options info = new BitmapFactory.Options();
                    info.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(attachment.localPath, info);
                    // The decoded dimensions replace the earlier ones only when both are positive.
                    if (info.outWidth > 0 && info.outHeight > 0) {
                        attachment.width = info.outWidth;
                        attachment.height = info.outHeight;
                    }
                }
            }

            TransferTask task = new TransferTask() {
                @Override
                public void onComplete(String url, String md5) {
                    attachment.url = url;
                    attachment.md5 = md5;
                    message.setExtWithExtra(attachment.toJson(), attachment);
                    sendMessageToConversations(message, true);
                }

                @Override
                public void cancel() {

                }

                @Override
                public void start() {
                    message.setStatus(102);
                    // Only a nonzero folderId saves the unsent message; processNextBean passes 0.
                    if (folderId != 0) {
                        ChatStore.getInstance().saveUnsentMessage(message);
                    }
                }

                @Override
                public void onProgress(long current, long total, float percent) {

                }

                @Override
                public void pause() {

                }
            };
            task.message = message;
            // The third argument is true when not compressing, which means the original file is
            // uploaded.
            UploadManager.uploadImage(attachment.cacheTime, attachment.localPath, !needZip, task);
        }

        /**
         * Resolves path and mime with media type 5 and fills a VideoMsg. It uses the given
         * dimensions unless either is 0, in which case it reads them from metadata. It then saves
         * a JPEG thumbnail beside the video as the cover and uploads both through uploadVideo.
         * onComplete forwards the message to all targets.
         */
        public void sendLocalVideo(int type, long folderId, Uri uri, int duration, int width, int height, boolean needAdjust) {
            String[] result = ChatMessageUtils.getFilePathInfo(
                    AppEnv.getAppContext(), 5,
                    uri);
            if (result == null) {
                return;
            }
            String localPath = result[0];
            String mime = result[1];
            if (!TextUtils.isEmpty(localPath)) {
                File file = new File(localPath);
                String fileName = file.getName();

                final VideoMsg videoAttachment = new VideoMsg();
                videoAttachment.mimeType = mime;
                videoAttachment.fileName = fileName;
                videoAttachment.size = file.length();
                videoAttachment.localPath = localPath;
                videoAttachment.duration = duration;
                if (width != 0 && height != 0) {
                    videoAttachment.width = width;
                    videoAttachment.height = height;
                } else {
                    try {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(localPath);
                        String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        if (!TextUtils.isEmpty(widthStr)) {
                            videoAttachment.width = Integer.valueOf(widthStr);
                        }
                        if (!TextUtils.isEmpty(heightStr)) {
                            videoAttachment.height = Integer.valueOf(heightStr);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The cover path is the video path with "thumb.jpg" appended: /a/v.mp4 becomes
                // /a/v.mp4thumb.jpg.
                final String coverPath = videoAttachment.localPath + "thumb.jpg";
                Bitmap bitmap = null;
                boolean saveSuccessful = false;
                try {
                    bitmap = ThumbnailUtils.createVideoThumbnail(videoAttachment.localPath, MediaStore.Video.Thumbnails.MINI_KIND);
                    if (bitmap == null) {
                        saveSuccessful = false;
                    } else {
                        // Turns the stored size to match the thumbnail's orientation: a 1920x1080
                        // video with a portrait thumbnail becomes width 1080, height 1920.
                        if (needAdjust) {
                            FriendiumLog.warn("---w=" + bitmap.getWidth() + ",h=" + bitmap.getHeight());
                            boolean isVertical = bitmap.getWidth() < bitmap.getHeight();
                            int left = Math.max(videoAttachment.width, videoAttachment.height);
                            int right = Math.min(videoAttachment.width, videoAttachment.height);
                            if (isVertical) {
                                videoAttachment.height = left;
                                videoAttachment.width = right;
                            } else {
                                videoAttachment.width = left;
                                videoAttachment.height = right;
                            }
                        }
                        // JPEG quality 80; the cover path is recorded only if the save succeeded.
                        saveSuccessful = BitmapUtils.saveBitmap(bitmap, coverPath, Bitmap.CompressFormat.JPEG, 80);
                        if (saveSuccessful) {
                            videoAttachment.coverLocalPath = coverPath;
                        }
                        // Recycled once saved, to free the bitmap's memory.
                        bitmap.recycle();
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final ChatMessage message = ChatMessageLoader
                        .createMessage(type, folderId, 5,
                                "", false);

                message.setExt(videoAttachment.toJson());

                videoAttachment.cacheTime = message.getChatId();

                message.setExtra(videoAttachment);

                final ImageMsg coverAttachment;
                File coverFile = null;
                Uri coverPathUri = null;
                // coverAttachment stays null unless the cover was saved, exists and resolves to a
                // non-empty path; uploadVideo then gets null.
                if (saveSuccessful) {
                    if (!TextUtils.isEmpty(coverPath)) {
                        coverFile = new File(coverPath);
                        coverPathUri = Uri.fromFile(coverFile);
                    }
                    if (coverPathUri == null || !coverFile.exists()) {
                        coverAttachment = null;
                    } else {
                        String[] imageInfo = ChatMessageUtils.getFilePathInfo(
                                AppEnv.getAppContext(),
                                2, coverPathUri);
                        if (imageInfo == null) {
                            coverAttachment = null;
                        } else {
                            String coverMime = imageInfo[1];
                            String coverLocalPath = imageInfo[0];
                            if (TextUtils.isEmpty(coverLocalPath)) {
                                coverAttachment = null;
                            } else {
                                coverAttachment = new ImageMsg();
                                coverAttachment.mimeType = coverMime;
                                coverAttachment.fileName = coverFile.getName();
                                coverAttachment.size = coverFile.length();
                                coverAttachment.localPath = coverPath;
                                coverAttachment.cacheTime = message.getChatId();
                            }
                        }
                    }
                } else {
                    coverAttachment = null;
                }

                TransferTask task = new TransferTask() {
                    @Override
                    public void onComplete(String url, String md5) {
                        videoAttachment.url = url;
                        videoAttachment.md5 = md5;
                        message.setExtWithExtra(videoAttachment.toJson(), videoAttachment);
                        sendMessageToConversations(message, true);
                    }

                    @Override
                    public void cancel() {

                    }

                    @Override
                    public void start() {
                        message.setStatus(102);
                    }

                    @Override
                    public void onProgress(long current, long total, float percent) {

                    }

                    @Override
                    public void pause() {

                    }
                };
                task.cancelled = true;
                task.message = message;
                // Registered under the chat id string, as in sendLocalAudio, and the upload record
                // is saved before the upload starts.
                UploadManager.callbacks.put(String.valueOf(message.getChatId()), task);
                UploadUtils.saveMessageUploadRecord(message);
                UploadManager.uploadVideo(coverAttachment, videoAttachment, message, task);
            }
        }

        /**
         * Builds a ResourceMsg for a local file, with the mime taken from getMimeType(10, path); a
         * null mime sends nothing. It creates a type 10 message, registers the task and the upload
         * record, and uploads through uploadFile. onComplete forwards the message to every target.
         * type and folderId are passed only to createMessage.
         */
        public void sendLocalAudio(final int type, final long folderId, String localPath, File file) {
            final ResourceMsg attachment = new ResourceMsg();
            attachment.localPath = localPath;
            attachment.fileName = file.getName();
            attachment.size = file.length();

            attachment.mimeType = ChatMessageUtils.getMimeType(
                    10, localPath);
            if (attachment.mimeType == null) {
                return;
            }

            final ChatMessage message = ChatMessageLoader
                    .createMessage(type, folderId,
                            10, "", false);
            message.setExt(attachment.toJson());

            attachment.cacheTime = message.getChatId();

            message.setExtra(attachment);

            TransferTask task = new TransferTask() {
                @Override
                public void onComplete(String url, String md5) {
                    attachment.url = url;
                    attachment.md5 = md5;
                    message.setExtWithExtra(attachment.toJson(), attachment);
                    sendMessageToConversations(message, true);
                }

                @Override
                public void cancel() {

                }

                @Override
                public void start() {
                    message.setStatus(102);
                }

                @Override
                public void onProgress(long current, long total, float percent) {

                }

                @Override
                public void pause() {

                }
            };
            task.message = message;
            UploadManager.callbacks.put(String.valueOf(message.getChatId()), task);
            UploadUtils.saveMessageUploadRecord(message);
            UploadManager.uploadFile(attachment.cacheTime, attachment.localPath, task);
        }
    }
}
