/*
 * Push service subclass whose three a overrides each call the base implementation first. The
 * second and third overrides also log the value returned by e.a(), each under its own label.
 */
package com.cyvabex.im.notification.offline.oppo;

import android.content.Context;

import com.coloros.mcssdk.PushService;
import com.coloros.mcssdk.e.b;
import com.coloros.mcssdk.e.d;
import com.cyvabex.im.library.log.FriendiumLog;

public class OppoPushService extends PushService {

    @Override
    public void a(Context context, b e) {
        super.a(context, e);

    }

    @Override
    public void a(Context context, d e) {
        super.a(context, e);
        FriendiumLog.error("【OppoPushService】透传消息 = " + e.a());
    }

    @Override
    public void a(Context context, com.coloros.mcssdk.e.a e) {
        super.a(context, e);
        FriendiumLog.error("【OppoPushService】普通应用消息 = " + e.a());

    }
}
