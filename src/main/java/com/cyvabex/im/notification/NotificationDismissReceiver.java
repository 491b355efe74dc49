package com.cyvabex.im.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The user swiped a chat notification away: its held messages are dropped, so the next message
 * starts a new notification.
 */
public class NotificationDismissReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        long uin = intent.getLongExtra("dismiss_uin", 0);
        int buddyType = intent.getIntExtra("dismiss_type", 0);
        NotificationHelper.removeNotification(buddyType, uin);
    }
}
