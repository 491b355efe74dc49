package com.cyvabex.im.chat.history;

import android.os.Message;
import android.text.TextUtils;
import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.DisposableHolder;
import com.cyvabex.im.base.DisposingObserver;
import com.cyvabex.im.cache.group.GroupCacheManager;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.audio.AudioPlayHandler;
import com.cyvabex.im.chat.bean.BuddyPair;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.bean.MessageDto;
import com.cyvabex.im.chat.bean.OutgoingMessage;
import com.cyvabex.im.chat.extra.ExtMessage;
import com.cyvabex.im.chat.extra.ExtStickeyMsg;
import com.cyvabex.im.chat.extra.ResourceMsg;
import com.cyvabex.im.chat.extra.VideoMsg;
import com.cyvabex.im.chat.info.TransferTask;
import com.cyvabex.im.chat.listener.MessageCallbacks;
import com.cyvabex.im.chat.util.ChatMessageUtils;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.group.GroupDbHelper;
import com.cyvabex.im.group.GroupManager;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.thread.BackgroundHandler;
import com.cyvabex.im.library.log.LogUtils;
import com.cyvabex.im.library.upload.UploadManager;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.meet.bottle2.ChatDataStore;
import com.cyvabex.im.meet.bottle2.MeetChatManager;
import com.cyvabex.im.milink.MiLinkClientAdapter;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.cyvabex.im.proto.MiliaoGroupMessage;
import com.cyvabex.im.sticker.smileypick.Animemoji;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.StoragePaths;
import com.cyvabex.im.util.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

/**
 * 处理单聊和群聊消息加载，发送，接收及其它操作。
 */
public class ChatMessageLoader extends DisposableHolder {
  private static Random random = new Random();
  public int chatType;
  private boolean isAnonymous = false; //是否是匿名聊天中的消息
  private long maxSeq2;
  private long minSeq;
  private long batchMaxSeq;
  private long batchMinSeq;
  public volatile boolean loading = false;
  public int pendingCount2 = 0;
  public int retryCount = 0;
  public volatile boolean reachedStart = false;
  public long boundary = 0;
  private HashSet<Long> pendingIds = new HashSet<>();
  private boolean isEnd = false;
  private int loadState = 0;
  private MessageCallbacks.MessageListener chatView;

  private long baselineSeq = 0;

  public void sendEmoji(final int chatType, final long buddyId, final Animemoji webbie,
      final MessageDto replyMessage, boolean isOpen) {
    ExtStickeyMsg extem = new ExtStickeyMsg();
    extem.stickerId = webbie.getStickerId();
    extem.name = webbie.getName();
    extem.packageId = webbie.getPackageId();
    extem.url = webbie.getUrl();
    extem.thumbnail = webbie.getThumbnail();
    extem.width = webbie.getWidth();
    extem.localPath = webbie.getLocalPath();
    extem.height = webbie.getHeight();
    extem.size = webbie.getSize();
    // Stickers are sent as type 61 with empty text; the sticker metadata travels in the extra.
    sendMessage(chatType, buddyId, 61, "", extem, false, replyMessage, isOpen);
  }

  public void sendText(final int chatType, final long buddyId, String text, List<ChatConversation> conversations){
    // Text goes through the same multi-conversation path as a one-element list; the anonymous flag
    // becomes 1 or 0.
    ChatMessage message = buildMessage(chatType,buddyId,1,text,false,isAnonymous ? 1:0);
    sendMessages(chatType,buddyId, Arrays.asList(message),conversations);
  }

  /**
   * 发送多条消息
   */
  public void sendMessages(final int chatType, final long buddyId, final List<ChatMessage> messages, final List<ChatConversation> conversations) {
    // A null conversation list sends nothing.
    if(conversations == null){
      return;
    }
    AsyncExecutor.submitTaskSerial(new Runnable() {
      @Override public void run() {
        // Messages are sent in their natural ordering; a single-item list is left as it is.
        if(messages.size() > 1){
          Collections.sort(messages);
        }

        // Moves the conversation currently on screen to the front so its messages are sent first
        // and shown at once. This reorders the caller's list; a match at index 0 needs no swap.
        int swapPos = -1;
        for(int i = 0;i<conversations.size();i++){
          ChatConversation conversation = conversations.get(i);
          if(conversation.getChatType() == chatType && conversation.getBuddyId() == buddyId){
            if(i > 0) {
              swapPos = i;
            }
            break;
          }
        }
        if(swapPos > 0) {
          Collections.swap(conversations, 0, swapPos);
        }


        for (ChatConversation conversation : conversations) {
          boolean showUI = conversation.getChatType() == chatType
                  && conversation.getBuddyId() == buddyId;
          for (final ChatMessage message : messages) {

            // Only messages that already have a server seq, or text messages, are sent again;
            // other local-only items are skipped.
            if (message.getSeq() != 0L || message.getMsgType() == 1) {
              ChatMessage imessage = buildMessage(conversation.getChatType(), conversation.getBuddyId(), message.getMsgType(), message.getContent(), false, isAnonymous?1:0);
              // Type 11 keeps no extra here and is marked with send state 1 directly.
              if (imessage.getMsgType() == 11){
                imessage.setSendState(1);
              }else {
                ExtMessage extra = ChatMessageUtils.parseExtra(message.getExtra(), message.getMsgType());
                if (extra != null && imessage.getMsgType() == 5) {
                  VideoMsg videoMsg = (VideoMsg) extra;
                  String videoPath = null;
                  // Prefer the extra's own localPath. Otherwise fall back to the cached copy named
                  // <msgId>.mp4 in the video directory, or null if neither file exists.
                  if(!TextUtils.isEmpty(videoMsg.localPath) && new File(videoMsg.localPath).exists()){
                    videoPath = videoMsg.localPath;
                  }else {
                    videoPath = StoragePaths.videoDir + message.getMsgId() + ".mp4";
                    if (!new File(videoPath).exists()){
                      videoPath = null;
                    }
                  }
                  videoMsg.localPath = videoPath;
                  imessage.setExtra(videoMsg.toJson(),videoMsg);
                }else if(extra != null && imessage.getMsgType() == 10){
                  ResourceMsg resourceMsg = (ResourceMsg)extra;
                  File resourceFile = null;
                  if (!TextUtils.isEmpty(resourceMsg.localPath)) {
                    resourceFile = new File(resourceMsg.localPath);
                  }
                  String resourcePath = null;
                  // Same lookup for files: the stored path must exist and be a regular file, else
                  // <msgId>.<extension> in the file directory is tried.
                  if (resourceFile != null && resourceFile.exists() && resourceFile.isFile()) {
                    resourcePath = resourceMsg.localPath;
                  } else {
                    String candidatePath = StoragePaths.fileDir + message.getMsgId() + "." + ChatMessageUtils.getFileExtension(resourceMsg);
                    if(new File(candidatePath).exists()){
                        resourcePath = candidatePath;
                    }
                  }
                  resourceMsg.localPath = resourcePath;
                  imessage.setExtra(resourceMsg.toJson(), resourceMsg);
                }else {
                  imessage.setExtra(message.getExtra(), extra);
                }
              }
              // Stickers (type 61) never carry the forward flag. Any other type is marked
              // forwarded if it already was, or if someone else sent it.
              if (imessage.getMsgType() != 61) {
                if (message.getForwardFlag() == 1) {
                  imessage.setForwardFlag(1);
                } else if (message.getSenderId() != AccountManager3.getInstance().getUid()) {
                  imessage.setForwardFlag(1);
                }
              }

              sendMessage(imessage);
              if (showUI) { // 更新
                AppEnv.getHandler().post(new Runnable() {
                  @Override public void run() {
                    if (!disposed) {
                      chatView.addMessage(imessage);
                    }
                  }
                });
                long retSeq = -1;
                switch (imessage.getMsgType()) {
                  default:
                    if (isAnonymous) {
                      if (conversation.getChatType() == 0){
                        retSeq = MeetChatManager.getInstance().sendChatMessage(imessage, false,false,showUI?0:2);
                      }
                    }else {
                      if (conversation.getChatType() == 0) {
                        retSeq = ChatManager.getInstance().sendChatMessage(imessage, false, false, showUI ? 0 : 2);
                      } else {
                        retSeq = ChatManager.getInstance().sendGroupMessage(imessage, false, false, showUI ? 0 : 2);
                      }
                    }
                    break;
                }
                final long finalRet = retSeq;
                if (finalRet > 0) {
                  imessage.setSeq(finalRet);
                  // If the screen is gone, an event carries the message with its new seq to other
                  // listeners instead of the view.
                  if (disposed) {
                    EventBus.getDefault().post(new EventParams.MessageSelectEvent(imessage, isAnonymous));
                  }else {
                    AppEnv.getHandler().post(new Runnable() {
                      @Override
                      public void run() {
                        if (!disposed) {
                          chatView.onMessageSent(imessage.getSeq(), true, 0, imessage.getMsgId());
                          // The loaded range is extended to the new seq only while the view shows
                          // the newest messages.
                          if (isAtLatest()) {
                            batchMaxSeq = imessage.getSeq();
                            maxSeq2 = batchMaxSeq;
                          }
                        }
                      }
                    });
                  }
                }
              } else { // 不显示UI
                switch (imessage.getMsgType()) {
                  default:
                    if (isAnonymous) {
                      if (conversation.getChatType() == 0) {
                        MeetChatManager.getInstance().sendChatMessage(imessage, false, false, 2, true, null);
                      } else {
                        ChatManager.getInstance().sendGroupMessage(imessage, false, false, 2, true, null);
                      }
                    }else {
                      if (conversation.getChatType() == 0) {
                        ChatManager.getInstance().sendChatMessage(imessage, false, false, 2, true, null);
                      } else {
                        ChatManager.getInstance().sendGroupMessage(imessage, false, false, 2, true, null);
                      }
                    }
                    break;
                }
              }

              // Spaces sends 400 ms apart on the serial executor. With N conversations and M
              // messages the task blocks for about N×M×0.4 s; for example, 3 conversations × 5
              // messages take 6 s.
              try {
                Thread.sleep(400);
              } catch (InterruptedException ex) {
                ex.printStackTrace();
              }
            }
          }
        }

        // Shown once after all conversations are processed, whatever each send returned.
        AppEnv.getHandler().post(new Runnable() {
          @Override public void run() {
            ToastUtils.show(R.string.send_success);
          }
        });
      }
    });
  }

  public void sendMessage(final int chatType, final long buddyId, final ChatMessage message,
      boolean shouldDelay) {
    // A message deleted locally while waiting in the send queue is dropped here. The next queued
    // send is still dispatched so the queue does not stall.
    if (ChatManager.getInstance().deletedLocalIds.contains(message.getMsgId())) {
      dispatchNextSend();
      return;
    }

    // With shouldDelay the bubble is added to the view on the main thread before the send starts.
    if (shouldDelay) {
      AppEnv.getHandler().post(new Runnable() {
        @Override public void run() {
          chatView.addMessage(message);
        }
      });
    }

    // The send runs on an io thread and the result is handled on the main thread.
    Observable.just("").map(new Function<String, Long>() {
      @Override public Long apply(String imMsg) throws Exception {
        long retSeq = -1;

        if (isAnonymous){
          if (chatType == 0) {
            retSeq = MeetChatManager.getInstance().sendChatMessage(message, false);
          }
        }else {
          if (chatType == 0) {
            retSeq = ChatManager.getInstance().sendChatMessage(message, false);
          } else {
            retSeq = ChatManager.getInstance().sendGroupMessage(message, false);
          }
        }
        // Runs whatever the result, before the UI update, so the queue advances even after a
        // failed send. onError does the same when an exception is thrown.
        dispatchNextSend();

        if (retSeq > 0) {
          message.setSeq(retSeq);
          // Same hand-off as in sendMessages, but with a delete event when the view is disposed.
          if (disposed) {
            EventBus.getDefault().post(new EventParams.MessageDeleteEvent(message, isAnonymous));
          }
        }
        return retSeq;
      }
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(new DisposingObserver<Long>() {
          @Override
          protected void onValue(Long retSeq) {
          //完成文件发送
          if (message.getMsgType() == 2 || message.getMsgType() == 5 || message.getMsgType() == 10) {
            TransferTask task = UploadManager.callbacks.get(String.valueOf(message.getMsgId()));
            if (task != null && task.getListener() != null) {
              task.getListener().onFinished(task.filePath);
            }
          }

          if (!ChatMessageLoader.this.disposed) {
            if (retSeq > 0) { // success
              chatView.onMessageSent(retSeq, true, 0, message.getMsgId());
              if (isAtLatest()) {
                batchMaxSeq = message.getSeq();
                maxSeq2 = batchMaxSeq;
              }
            } else if (retSeq == -6014L) {
              chatView.onSendForbidden(message.getMsgId());
            } else if (retSeq == -6600L) {
              chatView.onNotGroupMember(message.getMsgId());
            } else if (retSeq == -6101L) {
              GroupManager.instance.getGroupInfoFromServer(buddyId, null);
              chatView.onGroupInfoChanged(GroupCacheManager.INSTANCE.getCachedGroupInfo(buddyId), 0, 1);
            } else if (retSeq == -6102L) {
              GroupInfo groupInfo = GroupCacheManager.INSTANCE.getCachedGroupInfo(buddyId);
              if (groupInfo != null) groupInfo.setBlocked(true);
              GroupDbHelper.instance.updateGroup(groupInfo);
              chatView.refreshGroupState();
            }
          }
          }

        @Override
        public void onError(Throwable t) {
          super.onError(t);
          dispatchNextSend();
        }
      });
  }

  public void sendComposing(final int chatType, final long buddyId) {
    // Typing notices are sent for one-to-one chats only; a chat type of 1 returns at once.
    if (chatType == 1) return;

    AsyncExecutor.submitTaskSerial(new Runnable() {
      @Override public void run() {
        if (MiLinkClientAdapter.getInstance() == null) {
          return;
        }
        MiliaoChatMessage.SendComposingMessageRequest.Builder builder2 =
            MiliaoChatMessage.SendComposingMessageRequest.newBuilder();
        try {
          builder2.setFrom(AccountManager3.getInstance().getUid());
          builder2.setTo(buddyId);
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }

        PacketData packetData = new PacketData();
        if (!isAnonymous){
          packetData.setCommand("miliao.chat.composing");
        }else {
          packetData.setCommand("anonymous.chat.composing");
        }
        packetData.setData(builder2.build().toByteArray());
        // The reply is not read.
        MiLinkClientAdapter.getInstance().sendSync(packetData);
      }
    });
  }

  public void clearMessages(final int chatType_, final long buddyId_) {
    AsyncExecutor.submitTaskSerial(new Runnable() {
      @Override public void run() {
        boolean success = false;
        PacketData retData = null;
        if (chatType_ == 0) {
          MiliaoChatMessage.ClearChatMessageRequest.Builder builder = MiliaoChatMessage.ClearChatMessageRequest.newBuilder();
          builder.setUid(AccountManager3.getInstance().getUid());
          builder.setPeer(buddyId_);

          PacketData packetData = new PacketData();
          if (!isAnonymous){
            packetData.setCommand("miliao.chat.clearMsg");
          }else {
            packetData.setCommand("anonymous.chat.clearMsg");
          }
          packetData.setData(builder.build().toByteArray());

          retData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        } else {
          MiliaoGroupMessage.ClearGroupMessageRequest.Builder builder = MiliaoGroupMessage.ClearGroupMessageRequest.newBuilder();
          builder.setFrom(AccountManager3.getInstance().getUid());
          builder.setGroupId(buddyId_);
          PacketData packetData = new PacketData();
          packetData.setCommand("miliao.group.clearMsg");
          packetData.setData(builder.build().toByteArray());

          retData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        }
        // Messages, conversation and cache are cleared locally only after the reply has mnsCode 0,
        // so a failed request leaves local data untouched.
        if (retData != null && retData.getMnsCode() == 0) {
          success = true;
        }
        if (success) {
          if (!isAnonymous){
            ChatStore.getInstance().deleteAllMessages(chatType_, buddyId_);
            ChatStore.getInstance().resetConversation(chatType_, buddyId_);
            ChatManager.getInstance().clearChatCache(chatType_, buddyId_);
          }else {
            ChatDataStore.getInstance().deleteAllMessages(chatType_, buddyId_);
            ChatDataStore.getInstance().resetConversation(chatType_, buddyId_);
            MeetChatManager.getInstance().clearChatCache(chatType_,buddyId_);
          }
        }

        final boolean finished = success;
        // The view is told on failure too, with finished false.
        AppEnv.getHandler().post(new Runnable() {
          @Override public void run() {
            if (!disposed) {
              chatView.onMessagesCleared(finished);
            }
          }
        });
      }
    });
  }

  public void deleteMessages(final int chatType, final long buddyId,
                             final ArrayList<ChatMessage> messages) {
    if (messages == null) {
      return;
    }

    AsyncExecutor.submitTaskSerial(new Runnable() {
      @Override public void run() {
        // The conversation comes from the in-memory map first and from the store when absent. The
        // anonymous map is keyed by buddyId alone.
        BuddyPair pair = new BuddyPair(chatType, buddyId);
        ChatConversation conversation;
        if (!isAnonymous){
          conversation = ChatManager.getInstance().conversationMap.get(pair);
          if (conversation == null) conversation = ChatStore.getInstance().getConversation(chatType, buddyId);
        }else {
          conversation = MeetChatManager.getInstance().conversationMap.get(buddyId);
          if (conversation == null) conversation = ChatDataStore.getInstance().getConversation(chatType,buddyId);
        }
        ChatMessage lastMessage = conversation != null ? conversation.getLastMessage() : null;

        boolean success = true;
        ArrayList<Long> serverMsgIds = new ArrayList<>();
        ArrayList<Long> localMsgIds = new ArrayList<>();
        ArrayList<ChatMessage> serverMsgs = new ArrayList<>();
        ArrayList<ChatMessage> audioMsgs = new ArrayList<>();

        boolean isLastReqSeq = false;
        for (ChatMessage msg : messages) {
          // Records whether this batch reaches the conversation's current last message. A local
          // message (seq 0) matches by msgId, a server message by having a seq at or above the
          // last one's. Once true it stays true for the rest of the loop.
          if (!isLastReqSeq && lastMessage != null) {
            if (msg.getSeq() == 0) {
              isLastReqSeq = lastMessage.getMsgId() == msg.getMsgId();
            } else {
              isLastReqSeq = lastMessage.getSeq() <= msg.getSeq();
            }
          }

          // A seq of 0 means the message never reached the server, so it is only removed locally.
          // Any running upload is cancelled for non-text types.
          if (msg.getSeq() == 0) {
            localMsgIds.add(msg.getMsgId());
            String ossJobId = String.valueOf(msg.getMsgId());
            if (msg.getMsgType() != 1 && UploadManager.isUploading(ossJobId)) {
              UploadManager.cancelUpload(ossJobId);
            }
            continue;
          }

          serverMsgs.add(msg);
          serverMsgIds.add(msg.getSeq());

          // Voice messages (types 3 and 23) from others that are still unheard are handed to the
          // audio player.
          if ((msg.getMsgType() == 3 ||
                  msg.getMsgType() == 23) && msg.getSenderId() != AccountManager3.getInstance().getUid()
                  && msg.getListenState() == 0) {
            audioMsgs.add(msg);
          }
        }

        if (serverMsgs.size() > 0) {
          PacketData retData = null;
          if (chatType == 0) {
            MiliaoChatMessage.DeleteChatMessageRequest.Builder builder =
                MiliaoChatMessage.DeleteChatMessageRequest.newBuilder();
            builder.addAllSeqArr(serverMsgIds);
            builder.setUid(AccountManager3.getInstance().getUid());
            builder.setPeer(buddyId);
            PacketData packetData = new PacketData();
            if (!isAnonymous){
              packetData.setCommand("miliao.chat.deleteMsg");
            }else {
              packetData.setCommand("anonymous.chat.deleteMsg");
            }
            packetData.setData(builder.build().toByteArray());
            retData = MiLinkClientAdapter.getInstance().sendSync(packetData);
          } else {
            MiliaoGroupMessage.DelGroupMessageRequest.Builder builder = MiliaoGroupMessage.DelGroupMessageRequest.newBuilder();
            builder.setGroupId(buddyId);
            builder.setUid(AccountManager3.getInstance().getUid());
            builder.addAllSeqs(serverMsgIds);
            PacketData packetData = new PacketData();
            packetData.setCommand("miliao.group.delMsg");
            packetData.setData(builder.build().toByteArray());
            retData = MiLinkClientAdapter.getInstance().sendSync(packetData);
          }
          // A null reply, a non-zero mnsCode or a non-zero busiCode each count as failure; then
          // nothing local changes.
          if (retData == null
              || retData.getMnsCode() != 0
              || retData.getBusiCode() != 0) {
            LogUtils.d("--deleteMessage retData !=null " + (retData != null));
            success = false;
          } else {
            // Server messages are marked with status 2 and kept in the store rather than deleted.
            for (ChatMessage msg : serverMsgs) msg.setStatus(2);
            if (!isAnonymous){
              ChatStore.getInstance().updateMessages(serverMsgs);
            }else {
              ChatDataStore.getInstance().updateMessages(serverMsgs);
            }
          }
        }

        // Local-only rows are removed only if the server delete succeeded or was not needed. Their
        // ids go into deletedLocalIds so a queued sendMessage for them is skipped.
        if (success && localMsgIds.size() > 0) {
          for (Long localId : localMsgIds) {
            if (!isAnonymous){
              ChatStore.getInstance().deleteMessage(localId);
            }else {
              ChatDataStore.getInstance().deleteMessage(localId);
            }
          }
          ChatManager.getInstance().deletedLocalIds.addAll(localMsgIds);
        }

        if (success) {
          if (!audioMsgs.isEmpty()) {
            AudioPlayHandler.getInstance().onMessagesDeleted(audioMsgs);
          }
          //update conversation
          try {
            // Short pause before reading the new last message from the store.
            Thread.sleep(200);
          } catch (InterruptedException ex) {
            ex.printStackTrace();
          }
          // isLastReqSeq can only become true when lastMessage was non-null, which in turn needs a
          // non-null conversation, so both are used here without checks.
          if (isLastReqSeq) {
            ChatMessage newLastMessage;
            if (!isAnonymous){
              newLastMessage = ChatStore.getInstance().getLastMessage(chatType, buddyId);
            }else {
              newLastMessage = ChatDataStore.getInstance().getLastMessage(chatType,buddyId);
            }
            // When nothing is left, the old last timestamp is kept so the conversation keeps its
            // place, with type 1 and empty text.
            if (newLastMessage == null) {
              conversation.setLastMsgTime(lastMessage.getTimestamp());
              conversation.setLastMsgType(1);
            } else {
              conversation.setLastMsgTime(newLastMessage.getTimestamp());
              conversation.setLastMsgType(newLastMessage.getMsgType());
            }
            conversation.setLastMsgText(newLastMessage == null ? "" : newLastMessage.getText());
            conversation.setLastMessage(newLastMessage);

            if (newLastMessage == null) {
              conversation.setSentBySelf(0);
            } else if (newLastMessage.getSenderId() == AccountManager3.getInstance().getUid()) {
              conversation.setSentBySelf(1);
            } else {
              conversation.setSentBySelf(0);
            }

            conversation.senderName = ChatMessageUtils.getSenderName(conversation, newLastMessage);
            conversation.setPreview(ChatMessageUtils.getMessagePreview(newLastMessage));

            if (!isAnonymous){
              ChatStore.getInstance().saveConversation(conversation);
              ChatManager.getInstance().updateConversation(pair, conversation);
            }else {
              ChatDataStore.getInstance().saveConversation(conversation);
              MeetChatManager.getInstance().updateConversation(conversation);
            }
            EventBus.getDefault()
                .post(new EventParams.ConversationOptionEvent(conversation, true, isAnonymous));
          }
        }

        final boolean succeeded = success;
        // The view gets both id lists even when success is false.
        AppEnv.getHandler().post(new Runnable() {
          @Override public void run() {
            if (!disposed) {
              chatView.onMessagesDeleted(succeeded, serverMsgIds, localMsgIds, 0);
            }
          }
        });
      }
    });
  }

  public void deleteGroupThreads(final long groupId, List<Long> threadIds) {
    // Nothing is sent for anonymous chats.
    if (isAnonymous){
      return;
    }
    AsyncExecutor.submitTaskSerial(new Runnable() {
      @Override public void run() {
        MiliaoGroupMessage.DeleteGroupThreadRequest.Builder builder = MiliaoGroupMessage.DeleteGroupThreadRequest.newBuilder();
        builder.setFrom(AccountManager3.getInstance().getUid());
        builder.setGroupId(groupId);
        PacketData packetData = new PacketData();
        packetData.setCommand("miliao.group.deleteGroupThread");
        packetData.setData(builder.build().toByteArray());
        PacketData retData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        boolean success = false;
        if (retData != null) {
          try {
            MiliaoGroupMessage.DeleteGroupThreadResponse response =
                MiliaoGroupMessage.DeleteGroupThreadResponse.parseFrom(retData.getData());
            // Success needs the parsed reply to have ret 0; a parse failure leaves success false.
            if (response != null && response.getRet() == 0) {
              success = true;
            }
          } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
          }
        }
        if (success) {
          // Once the server accepts, the group's unread count is reset and its messages and
          // conversation are dropped locally.
          ChatManager.getInstance().unreadCounts.put(new BuddyPair(1, groupId), 0);
          EventBus.getDefault().post(new EventParams.ItemIdEvent(groupId));

          ChatStore.getInstance().deleteAllMessages(chatType, groupId);
          ChatStore.getInstance().resetConversation(chatType, groupId);
          ChatStore.getInstance().deleteConversation(1, groupId);
        }

        final boolean succeeded = success;
        AppEnv.getHandler().post(new Runnable() {
          @Override public void run() {
            if (!disposed) {
              chatView.onGroupThreadsDeleted(succeeded, groupId);
            }
          }
        });
      }
    });
  }

  /** Takes queued multi-send items and uploads them one at a time. */
  private class MultiSendHandler extends BackgroundHandler {
    private MultiSendHandler() {
      super("MultiSendRighHandler");
    }

    @Override protected void handleMessage2(Message msg) {
      if (msg.what == 1) {
        // An empty queue ends the chain; a null entry skips ahead to the next one.
        if (multiSendQueue == null || multiSendQueue.isEmpty()) {
          return;
        }
        OutgoingMessage sendMsg = multiSendQueue.remove(0);
        if(sendMsg!=null){
          // isSelf items are uploaded as video with their callback, others as images to
          // receiverId.
          if(sendMsg.isSelf)
          {
            UploadManager.uploadVideo(sendMsg.extra,sendMsg.callback,sendMsg.message,sendMsg.listener);
          }else{
            UploadManager.uploadImage(sendMsg.receiverId,sendMsg.text,sendMsg.isGroup,sendMsg.listener);
          }
        }else{
          dispatchNextSend();
        }
      }
    }
  }
}
