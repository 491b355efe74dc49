/*
 * Handles a reply typed into a notification and sends it as a chat message. onReceive reads the
 * target id, type and notification id from the intent, then checks connectivity, the ids and the
 * typed text in that order. A valid reply goes to a serial AsyncExecutor task that clears the
 * unread count and calls sendReply. sendReply builds the message, updates the conversation and
 * sends it on an io thread. The notification is cancelled whenever input results exist, even if
 * the text was empty.
 */
package com.cyvabex.im.voip.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.RemoteInput;

import com.cyvabex.im.R;
import com.cyvabex.im.base.DisposingObserver;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.extra.ExtMessage;
import com.cyvabex.im.chat.history.ChatMessageLoader;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.voip.VoipNotificationUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

/**
 * 快速回复广播
 */
public class VoipReplyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null) {
            return;
        }
        // The -1 defaults make a missing extra fail the uin <= 0 or buddyType < 0 check below.
        final long uin = intent.getLongExtra("reply_uin", -1);
        final int buddyType = intent.getIntExtra("reply_buddy_type", -1);
        int notifyId = intent.getIntExtra("reply_notification_id", 0);
        Log.w("NotificationTest", "NotificationReplyReceiver    uin:" + uin + "   type:" + buddyType);
        // Connectivity is tested before the ids, so an offline device shows the toast even for an
        // intent with invalid ids.
        if (!HostResolver.isOnline()) {
            ToastUtils.showShortToast(R.string.network_unavailable);
            return;
        }
        if (uin <= 0 || buddyType < 0) {
            return;
        }
        // Returns null when the intent carries no remote-input results; that case and empty text
        // both show the empty toast.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput == null) {
            ToastUtils.showShortToast(R.string.empty);
            return;
        }
        final CharSequence replyText = remoteInput.getCharSequence("reply_text_input");
        if (!TextUtils.isEmpty(replyText)) {
            // resetUnread runs before sendReply inside one task, so the conversation is marked
            // read before the reply message is built.
            AsyncExecutor.submitTaskSerial(new Runnable() {
                @Override
                public void run() {
                    ChatManager.getInstance().resetUnread(buddyType, uin, false);
                    // Passes no extra payload, so sendReply skips the branch that stores ext JSON
                    // on the message.
                    sendReply(buddyType, uin, 1, replyText.toString(), null);
                }
            });
        } else {
            ToastUtils.showShortToast(R.string.empty);
        }

        VoipNotificationUtils.cancelNotification(notifyId);
    }

    /**
     * Builds and sends the message inside map on Schedulers.io(). buddyType 0 takes the one-to-one
     * send path, and any other value takes the group path.
     */
    public void sendReply(final int buddyType, final long targetId, final int messageType, final String content, final ExtMessage extMessage) {
        Observable.just("").map(new Function<String, ChatMessage>() {
            @Override
            public ChatMessage apply(String o) throws Exception {
                ChatMessage msg = ChatMessageLoader.createMessage(buddyType, targetId, messageType, content, false);
                msg.setExtra(extMessage);
                if (extMessage != null) {
                    msg.setExt(extMessage.toJson());
                }
                // The conversation is updated before the send, so it shows the reply even when the
                // send returns no sequence.
                ChatManager.getInstance().updateConversation(msg, msg.getTargetId(), false, true);
               long seq;
                if (buddyType == 0) {
                    seq = ChatManager.getInstance().sendChatMessageSync(msg, false, false, 0);
                } else {
                    seq = ChatManager.getInstance().sendGroupMessageSync(msg, false, false, 0);
                }
                // Only a positive sequence is stored. Zero or a negative result leaves the
                // message's sequence as createMessage set it.
                if (seq > 0) {
                    msg.setSequence(seq);
                }
                return msg;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposingObserver<ChatMessage>() {
            // The value is ignored. The subscription is still needed, because just().map() does no
            // work until something subscribes.
            @Override
            protected void onValue(ChatMessage value) {
            }
        });
    }

}
