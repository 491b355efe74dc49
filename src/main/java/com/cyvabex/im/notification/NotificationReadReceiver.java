package com.cyvabex.im.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyvabex.im.chat.ChatManager;

/**
 * The "read" action of a chat notification: the conversation's unread count is reset (with a read
 * receipt) and its notification removed.
 */
public class NotificationReadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        long uin = intent.getLongExtra("reply_uin", 0);
        int buddyType = intent.getIntExtra("reply_buddy_type", 0);
        ChatManager.getInstance().resetUnread(buddyType, uin, false);
        NotificationHelper.removeNotification(buddyType, uin);
    }
}
