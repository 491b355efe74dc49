package com.cyvabex.im.chat.history;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import com.google.android.material.snackbar.Snackbar;
import com.mi.milink.sdk.aidl.PacketData;
import com.cyvabex.im.R;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.util.IOUtils;
import com.cyvabex.im.util.NetworkStateUtil;
import com.cyvabex.im.util.FileOpenUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.MessageCallback;
import com.cyvabex.im.util.MediaFileUtils;
import com.cyvabex.im.util.StoragePaths;
import com.cyvabex.im.base.DisposableHolder;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.chat.bean.BuddyPair;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.bean.OutgoingMessage;
import com.cyvabex.im.chat.extra.ExtMessage;
import com.cyvabex.im.chat.extra.ExtStickeyMsg;
import com.cyvabex.im.chat.extra.ResourceMsg;
import com.cyvabex.im.chat.listener.MessageCallbacks;
import com.cyvabex.im.chat.util.ChatMessageUtils;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.group.GroupManager;
import com.cyvabex.im.group.ui.info.GroupInfoActivity;
import com.cyvabex.im.cache.group.GroupCacheManager;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.download.DownloadUtils;
import com.cyvabex.im.library.thread.BackgroundHandler;
import com.cyvabex.im.library.log.ImLog;
import com.cyvabex.im.library.upload.UploadManager;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.meet.bottle2.ChatDataStore;
import com.cyvabex.im.meet.bottle2.MeetChatManager;
import com.cyvabex.im.milink.MiLinkClientAdapter;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.cyvabex.im.proto.MiliaoGroupMessage;
import com.cyvabex.im.sticker.StickerYplayUtils;
import com.cyvabex.im.sticker.smileypick.anime.AnimeInfo;
import com.cyvabex.im.sticker.smileypick.anime.AnimeItemRepository;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

/**
 * Holds the paging state of one chat and runs message actions off the main thread. Results go to
 * chatView on the main handler, and only while the loader is not disposed.
 */
public class ChatMessageLoader extends DisposableHolder {

    private static Random random = new Random();

    public int chatType;

    public long chatId;

    private MessageCallbacks.MessageListener chatView;


    /**
     * Bounds of the batch just loaded. pullOldMessages copies them into minSeq and maxSeq2 once
     * the batch is shown.
     */
    private long batchMinSeq;
    private long batchMaxSeq;

    public volatile boolean isCompressing = false;

    /** 已加载的消息 chatId 集合，用于去重 */
    public Set<Long> loadedIds = Collections.synchronizedSet(new HashSet<Long>());

    private HashSet<Long> pendingIds = new HashSet<>();


    private int loadState = 0;

    private boolean isAnonymous = false;

    private long maxSeq = 0;
    private long maxSeq2;
    private long minSeq;
    public long cursorSeq = 0; // 上次拉取旧消息时的 minSeq，防止重复拉取
    public int retryCount = 0; // 上次触发拉取时的 adapter 条数

    public volatile boolean reachedStart = false; // 已无更早的消息
    private long baselineSeq = 0;
    private boolean hasLoaded = false;
    public volatile boolean isLoading = false;
    public long boundary = 0;

    public int pendingCount2 = 0;



    // ======================================================
    // Recall & Selection
    // ======================================================

    /**
     * 撤回消息
     *
     * @param type     会话类型，0 为单聊，其余为群聊
     * @param targetId 对方ID或群ID
     * @param messages 选中消息列表
     */
    public void recallMessages(final int type, final long targetId, Collection<ChatMessage> messages) {
        if (messages == null) {
            return;
        }
        final long targetId2 = targetId;
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {
                BuddyPair buddyPair = new BuddyPair(type, targetId);
                boolean result = false;
                int busiCode = 0;
                ChatConversation mCurConv;
                // Anonymous chats keep conversations in the meet managers. Each side checks its
                // in-memory map first and falls back to its store.
                if (!isAnonymous) {
                    mCurConv = ChatManager.getInstance().conversations.get(buddyPair);
                    if (mCurConv == null) {
                        mCurConv = ChatStore.getInstance().findConversation(type, targetId);
                    }
                } else {
                    mCurConv = MeetChatManager.getInstance().conversations.get(targetId);
                    if (mCurConv == null) {
                        mCurConv = ChatDataStore.getInstance().findConversation(type, targetId);
                    }
                }

                ChatMessage backupMsg = null;
                if (mCurConv != null) {
                    backupMsg = mCurConv.getMessage();
                }

                ArrayList<Long> seqArr = new ArrayList<>();
                boolean shouldFix = false;
                for (ChatMessage message : messages) {
                    // shouldFix latches: once a selected message at or after the conversation's
                    // last message is seen, later messages are not checked again. It decides
                    // whether the conversation row must be rebuilt after the recall.
                    if (!shouldFix) {
                        // Unsent messages (sequence 0) and conversations with no last message
                        // never set shouldFix.
                        if (backupMsg == null || message.getSequence() == 0) {
                        } else {
                            if (backupMsg.getSequence() > message.getSequence()) {
                                shouldFix = false;
                            } else {
                                shouldFix = true;
                            }
                        }
                    }
                    // Only messages with a server sequence are sent for recall. If there are none,
                    // no request is made, result stays false and the view still gets the callback
                    // with busiCode 0.
                    if (message.getSequence() > 0) {
                        seqArr.add(message.getSequence());
                    }
                }

                if (seqArr.size() > 0) {
                    PacketData retData = null;
                    // Type 0 is a one-to-one chat, and its command depends on anonymous mode.
                    // Group recall always uses the group command.
                    if (type == 0) {
                        MiliaoChatMessage.RecallChatMessageRequest.Builder builder = MiliaoChatMessage.RecallChatMessageRequest.newBuilder();
                        builder.setUid(AccountManager3.getInstance().getUuid());
                        builder.setPeer(targetId2);
                        builder.addAllSeqArr(seqArr);
                        PacketData recallData = new PacketData();
                        if (!isAnonymous) {
                            recallData.setCommand("miliao.chat.recallMsg");
                        } else {
                            recallData.setCommand("anonymous.chat.recallMsg");
                        }
                        recallData.setData(builder.build().toByteArray());
                        retData = MiLinkClientAdapter.getInstance().sendSync(recallData);
                    } else {
                        MiliaoGroupMessage.RecallGroupMessageRequest.Builder builder = MiliaoGroupMessage.RecallGroupMessageRequest
                                .newBuilder();
                        builder.setFrom(AccountManager3.getInstance().getUuid());
                        builder.setGroupId(targetId2);
                        builder.addAllSeqArr(seqArr);
                        PacketData recallData = new PacketData();
                        recallData.setCommand("miliao.group.recallMsg");
                        recallData.setData(builder.build().toByteArray());
                        retData = MiLinkClientAdapter.getInstance().sendSync(recallData);
                    }

                    // Success needs both the transport code and the business code to be 0. On
                    // failure the business code (0 when there is no reply) is passed to the view.
                    if (retData != null && retData.getMnsCode() == 0 && retData.getBusiCode() == 0) {
                        for (ChatMessage message : messages) {
                            if (message.getSequence() > 0) {
                                // Status 2 is set only on messages that were sent for recall, but
                                // the whole collection is written back.
                                message.setStatus(2);
                            }
                        }
                        if (!isAnonymous) {
                            ChatStore.getInstance().updateMessages(messages);
                        } else {
                            ChatDataStore.getInstance().updateMessages(messages);
                        }
                        result = true;
                    } else {
                        result = false;
                        busiCode = retData == null ? 0 : retData.getBusiCode();
                        ImLog.warn("--rebackMsgForEveryOne retData !=null " + (retData != null));
                    }
                }

                if (result) {
                    try {
                        // Waits 200 ms on this worker thread before re-reading the last message
                        // from the store.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // shouldFix can only be true when backupMsg, and so mCurConv, is non-null,
                    // which is why mCurConv is used here without a check.
                    if (shouldFix) {
                        ChatMessage message = null;
                        if (!isAnonymous) {
                            message = ChatStore.getInstance().findLastMessage(type, targetId);
                        } else {
                            message = ChatDataStore.getInstance().findLatestMessage(type, targetId);
                        }
                        // With nothing left in the chat, the time of the recalled last message is
                        // kept and the preview and sender flag are cleared.
                        mCurConv.setLastReadTime(message == null ? backupMsg.getTimestamp() : message.getTimestamp());
                        mCurConv.setSendState(message == null ? 1 : message.getMessageType());
                        mCurConv.setDraft(message == null ? "" : message.toJsonString());
                        mCurConv.setMessage(message);
                        if (message == null) {
                            mCurConv.setStateFlag(0);
                        } else {
                            mCurConv.setStateFlag(message.getSenderId() == AccountManager3.getInstance().getUuid() ? 1
                                    : 0);
                        }
                        mCurConv.prefix = ChatMessageUtils.getSenderName(mCurConv, message);
                        String msgPreview = ChatMessageUtils.getMessagePreview(message);
                        mCurConv.setExtra(msgPreview);

                        if (seqArr.size() > 0) {
                            if (seqArr.size() > 1) {
                                // Sorting in place also means the view callback below receives
                                // seqArr in ascending order when shouldFix is set.
                                Collections.sort(seqArr);
                            }
                            long min = seqArr.get(0);
                            long max = seqArr.get(seqArr.size() - 1);
                            // topTime moves forward only when the recalled range touches it:
                            // either it is in the range or the range starts right after it. E.g.
                            // topTime 10 with recalled 11,12,13 becomes 13; with 12,13 it stays
                            // 10.
                            if (mCurConv.getTopTime() < max && (min - mCurConv.getTopTime() == 1 || seqArr.contains(mCurConv.getTopTime()))) {
                                mCurConv.setTopTime(max);
                            }
                        }

                        if (!isAnonymous) {
                            ChatStore.getInstance().updateConversation(mCurConv);
                            ChatManager.getInstance().putConversationByPair(buddyPair, mCurConv);
                        } else {
                            ChatDataStore.getInstance().updateConversation(mCurConv);
                            MeetChatManager.getInstance().putConversation(mCurConv);
                        }
                        EventBus.getDefault().post(new EventParams.ConversationOptionEvent(mCurConv, true, isAnonymous));
                    }
                }

                final boolean successCopy = result;
                final int busiCodeCopy = busiCode;
                // The result is delivered on the main handler and dropped if the loader has been
                // disposed meanwhile.
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!disposed) {
                            chatView.onSelectionChanged(successCopy, seqArr, null, busiCodeCopy);
                        }
                    }
                });

            }
        });
    }

    /**
     * 添加到收藏
     */
    public void addCollect(ChatMessage selectedMessage) {
        if (selectedMessage == null) {
            return;
        }
        ExtMessage extMessage = selectedMessage.getExtra();
        // Only sticker messages can be collected; anything else does nothing.
        if (extMessage != null && extMessage instanceof ExtStickeyMsg) {
            final ExtStickeyMsg sticker = (ExtStickeyMsg) extMessage;
            // Codes 1003 (no sticker id) and 1002 (already collected) go straight to the view,
            // without starting the refresh.
            if (sticker.stickerId == 0) {
                chatView.onTabSelected(1003);
                return;
            }

            if (AnimeItemRepository.getInstance().isCollected(sticker.stickerId)) {
                chatView.onTabSelected(1002);
                return;
            }
            chatView.onRefreshStart();

            AsyncExecutor.submitTaskSerial(new Runnable() {
                @Override
                public void run() {

                    AnimeInfo.AnimeItem animeItem = new AnimeInfo.AnimeItem();
                    animeItem.setId(sticker.stickerId);
                    animeItem.setUrl(sticker.thumbnailUrl);
                    animeItem.setGifUrl(sticker.stickerUrl);
                    animeItem.setSize((long) sticker.size);
                    animeItem.setWidth(sticker.width);
                    animeItem.setHeight(sticker.height);
                    animeItem.setType(sticker.type);
                    animeItem.setSrc(sticker.src);
                    // The view receives the code returned by addCollectAndCache. The select event
                    // is posted whatever the result.
                    final int result = StickerYplayUtils.addCollectAndCache(animeItem);
                    EventBus.getDefault().post(new EventParams.AnimeSelectEvent(1, -1));
                    ImLog.warn("ChatMsgPresenter" + "addCollect " + "  mViewControl " + " result = " + result + " , isDestoryed" +
                            " = " + disposed);
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (!disposed) {
                                chatView.onTabSelected(result);
                            }
                        }
                    });
                }
            });

        }

    }

    private class MultiSendHandler extends BackgroundHandler {
        private MultiSendHandler() {
            super("MultiSendRighHandler");
        }

        @Override
        protected void handleMessage2(Message msg) {
            // Each what == 1 message takes the head of multiSendQueue, and a null entry is skipped
            // by dispatching the next send. An empty or null queue ends the chain.
            if (msg.what == 1) {
                if (multiSendQueue == null || multiSendQueue.isEmpty()) {
                    return;
                }
                OutgoingMessage nextInfo = multiSendQueue.remove(0);
                if (nextInfo != null) {
                    // isSelf entries go through video upload, all others through image upload.
                    if (nextInfo.isSelf) {
                        UploadManager.uploadVideo(nextInfo.extra, nextInfo.callback, nextInfo.message, nextInfo.listener);
                    } else {
                        UploadManager.uploadImage(nextInfo.receiverId, nextInfo.text, nextInfo.isGroup, nextInfo.listener);
                    }
                } else {
                    dispatchNextSend();
                }
            }
        }
    };

    /**
     * 解析群链接并打开对应的群
     */
    public void openGroupLink(Activity activity, String url) {
        // Group links are not opened from anonymous chats.
        if (isAnonymous) {
            return;
        }
        GroupManager.instance.checkGroupUrlCode(url, new MessageCallback() {

            @Override
            public void callBack(@NotNull Message message) {
                // Checked on the callback thread before posting. The result itself is handled on
                // the main handler.
                if (disposed || activity.isFinishing()) {
                    return;
                }
                AppEnv.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        if (message.what == 0 && message.obj != null
                                && message.obj instanceof GroupInfo) {
                            GroupInfo info = (GroupInfo) message.obj;
                            // A link to the group that is already open shows its info page instead
                            // of opening the same chat again.
                            if (info.getGroupId() == chatId) {
                                Intent intent = new Intent(activity, GroupInfoActivity.class);
                                intent.putExtra("group_id", info.getGroupId());
                                activity.startActivity(intent);
                            } else {
                                MessageChatActivity
                                        .startChat(activity, 1, info.getGroupId());
                            }
                        } else {
                            // A failed lookup is reported as an invalid link only while the
                            // network is up.
                            if (NetworkStateUtil.isNetworkAvailable()) {
                                ToastUtils.showShortToast(R.string.muc_link_invalid);
                            } else {
                                ToastUtils.showShortToast(R.string.network_unavailable);
                            }
                        }
                    }
                });
            }
        });
    }


    /**
     * Loads group state for the open chat. One-to-one chats (type 0) are ignored, and results
     * reach the view on the main handler.
     */
    public void enterGroup(final int type, final long groupId) {
        if (type == 0) {
            return;
        }

        AsyncExecutor.submitTask(new Runnable() {

            @Override
            public void run() {
                // A group in ignoredIds was handled here before, so its cached info is used
                // instead of a server fetch.
                if (ChatManager.getInstance().ignoredIds.contains(groupId)) {
                    GroupInfo groupInfo = GroupCacheManager.INSTANCE.getGroupInfo(groupId);
                    if (groupInfo != null) {
                        // memberLimit -1 is the marker set below when the server answers 30009.
                        if (groupInfo.getMemberLimit() == -1) {
                            notifyGroupState(groupInfo, 0);
                        }
                        GroupManager.instance.checkCurrentUserStateInGroupInfo(groupId, new MessageCallback() {
                            @Override
                            public void callBack(@NotNull Message message) {
                                if (message.obj != null && message.obj instanceof GroupInfo) {
                                    GroupInfo groupInfo2 = (GroupInfo) message.obj;
                                    ImLog.warn("---checkIsGroupEnable1 --," + groupInfo2.getMemberLimit() +
                                            ",isCurrentUserShutUp=" + groupInfo2.isMuted());
                                    if (groupInfo2.isMuted()) {
                                        notifyMuted();
                                    }
                                }
                            }
                        });
                        notifyGroupInfo(groupInfo);
                    }
                } else {
                    ImLog.warn("---第一次进入群 --" + groupId);
                    GroupManager.instance.getGroupInfoFromServer(groupId, new MessageCallback() {
                        @Override
                        public void callBack(@NotNull Message message) {
                            if (message.what == 0) {
                                if (message.obj instanceof GroupInfo) {
                                    // Adding the id sends later entries to the cached path above.
                                    ChatManager.getInstance().ignoredIds.add(groupId);
                                    GroupInfo info = (GroupInfo) message.obj;
                                    // Groups of type 2 or higher have the chat view cleared.
                                    if (info.getGroupType() >= 2 && !disposed) {

                                        AppEnv.getHandler().post(new Runnable() {

                                            @Override
                                            public void run() {
                                                chatView.onClearAll();
                                            }
                                        });

                                    }
                                    notifyGroupInfo(info);
                                }

                                GroupManager.instance.checkCurrentUserStateInGroupInfo(groupId, new MessageCallback() {
                                    @Override
                                    public void callBack(@NotNull Message message) {
                                        if (message.obj != null && message.obj instanceof GroupInfo) {
                                            GroupInfo groupInfo2 = (GroupInfo) message.obj;
                                            ImLog.warn("---checkIsGroupEnable2 --," + groupInfo2.getMemberLimit() +
                                                    ",isCurrentUserShutUp=" + groupInfo2.isMuted());
                                            if (groupInfo2.getMemberLimit() == -1) {
                                                notifyGroupState(groupInfo2, 0);
                                            } else if (groupInfo2.isMuted()) {
                                                notifyMuted();
                                            }
                                        }
                                    }
                                });


                            } else if (message.obj instanceof Integer
                                    && ((Integer) message.obj).intValue() == 30009) {
                                // On 30009 the cached group gets the -1 marker and is added to
                                // ignoredIds, so the next entry reports its state from cache. The
                                // view is told even when there is no cached group.
                                GroupInfo cachedGroup = GroupCacheManager.INSTANCE.getCachedGroupInfo(groupId);
                                if (cachedGroup != null) {
                                    cachedGroup.setMemberLimit(-1);
                                    ChatManager.getInstance().ignoredIds.add(groupId);

                                }
                                notifyGroupState(null, 30009);
                            } else {
                                // Any other failure falls back to the cached info, if there is
                                // any.
                                GroupInfo cachedGroup = GroupCacheManager.INSTANCE.getGroupInfo(groupId);
                                if (cachedGroup != null) {
                                    GroupManager.instance
                                            .checkCurrentUserStateInGroupInfo(groupId, new MessageCallback() {
                                                @Override
                                                public void callBack(@NotNull Message message) {
                                                    if (message.obj != null && message.obj instanceof GroupInfo) {
                                                        GroupInfo groupInfo2 = (GroupInfo) message.obj;
                                                        ImLog
                                                                .warn("---checkIsGroupEnable1 --," + groupInfo2.getMemberLimit()
                                                                        + ",isCurrentUserShutUp=" + groupInfo2.isMuted());
                                                        if (groupInfo2.getMemberLimit() == -1) {
                                                            notifyGroupState(groupInfo2, 0);
                                                        } else if (groupInfo2.isMuted()) {
                                                            notifyMuted();
                                                        }
                                                    }
                                                }
                                            });
                                    notifyGroupInfo(cachedGroup);
                                }
                            }

                        }
                    });
                }
            }
        });
    }


    private void notifyGroupInfo(final GroupInfo info) {
        if (!disposed) {
            AppEnv.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    chatView.onGroupInfoUpdated(info);
                    ImLog.error(
                            "---callBackGroupInfo notice=" + (info.getAvatarUrl() == null ? false : true) + ",ext=" +
                                    info.getExt());
                }
            });
        }
    }

    private void notifyGroupState(final GroupInfo info, final int messageType) {
        if (!disposed) {
            // The count is taken on the calling thread before posting, so it never runs on the
            // main thread when called from a worker. It counts for this loader's chatId and is
            // narrowed to int for the view.
            final long localSeq = ChatStore.getInstance().countMessagesFiltered(1, chatId, 30);
            AppEnv.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    chatView.onGroupMemberChanged(info, messageType, (int) localSeq);
                }
            });
        }
    }

    private void notifyMuted() {
        if (!disposed) {
            AppEnv.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    chatView.onRefreshFinished();
                }
            });
        }
    }


    public void saveFileToDownloads(final View view, final ChatMessage message) {
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {
                ExtMessage extMessage = message.getExtra();
                if (extMessage != null && extMessage instanceof ResourceMsg) {
                    ResourceMsg resourceMsg = (ResourceMsg) extMessage;

                    // The source is the locally cached file named by chatId and the resource
                    // extension. Without it the method returns and shows no message.
                    String fileSrc = StoragePaths.fileDir + message.getChatId()
                            + "." + ChatMessageUtils.getFileExtension(resourceMsg);
                    final File fileSrcObj = new File(fileSrc);
                    if (!fileSrcObj.exists()) {
                        return;
                    }
                    final File dirDownload = new File(Environment.getExternalStorageDirectory().getPath() +
                            "/" + Environment.DIRECTORY_DOWNLOADS);
                    String fileSuffix = "temp";
                    String fileName = "";
                    // The suffix is taken after the last dot and chatId is appended to the name,
                    // e.g. "report.pdf" with chatId 42 gives "report_42.pdf". A name without a dot
                    // gives "42.temp".
                    if (!TextUtils.isEmpty(resourceMsg.fileName) && resourceMsg.fileName.contains(".")) {
                        int suffixPos = resourceMsg.fileName.lastIndexOf(".");
                        fileSuffix = resourceMsg.fileName.substring(suffixPos + 1);
                        fileName = resourceMsg.fileName.substring(0, suffixPos);
                        fileName = fileName == null ? "" : MediaFileUtils.sanitizeFileName(fileName);
                        fileName += "_" + message.getChatId() + "." + fileSuffix;
                    } else {
                        fileName = message.getChatId() + "." + fileSuffix;
                    }

                    String fileDstStr = dirDownload.getAbsolutePath() + "/" + fileName;
                    final String fileDstStrCopy = fileDstStr;
                    File fileDst = new File(fileDstStr);
                    boolean success = false;

                    if (fileSrcObj.exists()) {
                        try {
                            IOUtils.copyFile(fileSrcObj, fileDst);
                            success = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else if (!TextUtils.isEmpty(resourceMsg.url)) {
                        success = DownloadUtils.downloadFile(resourceMsg.url, fileDst);
                    }
                    final boolean successCoopy = success;
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // The view is shown only while the 3000 ms snackbar is up, and the
                            // delayed task hides it again.
                            if (successCoopy) {
                                if (!disposed && view != null) {
                                    view.setVisibility(View.VISIBLE);
                                    Snackbar.make(view,
                                            AppEnv.getAppContext().getResources().getString(R.string.save_image_succeeded)
                                                    + dirDownload.getAbsolutePath(), Snackbar.LENGTH_LONG)
                                            .setAction(AppEnv.getAppContext().getResources().getString(R.string.open_file),
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            FileOpenUtils.openFile(fileDstStrCopy);
                                                        }
                                                    })
                                            .setActionTextColor(AppEnv.getAppContext().getResources().getColor(R.color.link_color))
                                            .setDuration(3000)
                                            .show();
                                }
                                AppEnv.getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (view != null && !disposed) {
                                            view.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }, 3000);


                            } else {
                                ToastUtils.showShortToast(R.string.download_file_failed);
                            }
                        }
                    });

                }

            }
        });
    }



    /**
     * Called with the current adapter size. It runs at most one pull at a time and never pulls
     * twice for the same size or the same minSeq.
     */
    public void loadOlderIfNeeded(int chatType, long chatId, int adapterSize) {
        if (isLoading) {
            stopRefresh();
            return;
        }

        // The same adapter size as the last trigger means the previous pull added no rows, e.g. 40
        // rows before and 40 now, so pulling again is skipped. A stored size of 0 never blocks.
        if (retryCount > 0 && retryCount == adapterSize) {
            ImLog.warn("同一个size已经拉过了 size =" + adapterSize);
            isLoading = false;
            stopRefresh();
            return;

        }

        isLoading = true;
        retryCount = adapterSize;

        // minSeq 0 means nothing is loaded yet. cursorSeq equal to minSeq means this window was
        // already pulled.
        if (minSeq != 0 && cursorSeq != minSeq) {
            ImLog.warn("loadMoreOldAuto adapterSize =" + adapterSize);
            pullOldMessages(chatType, chatId, 0, 0);

        } else {
            isLoading = false;
            retryCount = 0;
            long tempSeq = minSeq;

            stopRefresh();

        }
    }

    public void pullOldMessages(final int chatType, final long chatId,
                                final long maxSeq2, final long minSeq2) {
        // Captured before the task runs. After the batch is shown it becomes cursorSeq, so
        // loadOlderIfNeeded will not pull again from this same minSeq.
        final long startMinSeq = minSeq;

        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {
                List<ChatMessage> result = new ArrayList<>();

                // A minSeq of 1000001 is treated as the start of history, and nothing is queried.
                if (minSeq == 1000001L) {
                    reachedStart = true;
                } else {
                    int limit = 50;
                    // Reads the local window just below minSeq, e.g. minSeq 200 asks for sequences
                    // 199 down to 150.
                    List<ChatMessage> chatMessages = loadLocalMessagesFast(chatType, chatId, minSeq - 1, minSeq - limit);
                    if (chatMessages.size() < 1) {
                        // Only when the local store has nothing in that window is older history
                        // fetched through loadHistory, from minSeq - 1 with the current maxSeq2.
                        result = loadHistory(chatType, chatId, minSeq - 1, ChatMessageLoader.this.maxSeq2);
                    } else {
                        Collections.reverse(chatMessages);
                        for (ChatMessage msg : chatMessages) {
                            // loadedIds drops messages already shown. It is a synchronized set
                            // because it is filled on this worker thread.
                            if (!loadedIds.contains(msg.getChatId())) {
                                loadedIds.add(msg.getChatId());
                                result.add(msg);
                            }
                        }
                        if (result.size() > 0) {
                            ImLog.warn("pull Old 从数据库中得到条数:" + result.size());
                        } else {
                            // Every local row was a duplicate. minSeq moves to the first entry's
                            // sequence and retryCount is reset, so the next trigger is not blocked
                            // by the same-size check. Nothing is posted to the view.
                            if (chatMessages.size() > 0) {
                                minSeq = batchMinSeq = chatMessages.get(0).getSequence();
                                retryCount = 0;
                                isLoading = false;
                                AppEnv.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        stopRefresh();
                                    }
                                });
                                showFootProgress(false);
                                return;
                            } else {
                                // null tells the main-thread step to show nothing and only reset
                                // retryCount, without marking the start as reached.
                                result = null;
                            }
                        }
                    }
                }

                final List<ChatMessage> finalResult = result;
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalResult != null && !disposed) {
                            // An empty batch means there is nothing older, so reachedStart is set.
                            if (finalResult.size() == 0) {
                                reachedStart = true;
                                retryCount = 0;
                            } else {
                                chatView.onMessagesAdded(finalResult);
                                // The window bounds move to the batch bounds only after the
                                // messages are handed to the view.
                                ChatMessageLoader.this.maxSeq2 = batchMaxSeq;
                                minSeq = batchMinSeq;
                                ImLog.warn("pullOld ,max=" + ChatMessageLoader.this.maxSeq2 + ",min=" + minSeq);
                            }
                            cursorSeq = startMinSeq;
                        } else {
                            retryCount = 0;
                        }
                        // isLoading is cleared on the main thread only after the view update, so a
                        // trigger that arrives meanwhile just stops the refresh.
                        isLoading = false;
                        stopRefresh();
                        showFootProgress(false);
                    }
                });
            }
        });
    }

    /**
     * Clears the compress flag and pending count. Paging fields are left as they are.
     */
    public void resetLoadState() {
        isCompressing = false;
        pendingCount2 = 0;
    }

}
