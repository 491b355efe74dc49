/*
 * Reads the conversation's id and type from the intent extras, takes the typed reply from the
 * RemoteInput results, builds a message from it and sends it by the group or the one-to-one path.
 * The unread reset and the notification removal come after that, whether or not any text was sent.
 */
package com.cyvabex.im.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.RemoteInput;

import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.history.ChatMessageLoader;

/**
 * The direct-reply action of a chat notification: the typed text is sent as a text message to the
 * conversation, which then counts as read.
 */
public class NotificationReplyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives 0 here and reaches every call below unchanged.
        long uin = intent.getLongExtra("reply_uin", 0);
        int buddyType = intent.getIntExtra("reply_buddy_type", 0);
        // RemoteInput.getResultsFromIntent returns null when the intent carries no RemoteInput
        // results; the text is then null and nothing is sent.
        Bundle input = RemoteInput.getResultsFromIntent(intent);
        CharSequence text = input == null ? null : input.getCharSequence("reply_text_input");
        if (!TextUtils.isEmpty(text)) {
            ChatMessage message = ChatMessageLoader.createMessage(buddyType, uin, 1, text.toString(), false);
            // Only buddyType 1 takes the group path; any other value, including the default 0, is
            // sent as a one-to-one chat message.
            if (buddyType == 1) {
                ChatManager.getInstance().sendGroupMessage(message, false);
            } else {
                ChatManager.getInstance().sendChatMessage(message, false);
            }
        }
        // This step also runs when the text was empty, so an empty reply still clears the
        // conversation and its notification.
        ChatManager.getInstance().resetUnread(buddyType, uin, false);
        NotificationHelper.removeNotification(buddyType, uin);
    }
}
