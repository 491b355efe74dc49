/*
 * Registers and unregisters OPPO push through a_2. Both paths do nothing when a_2.a(context)
 * returns false. Registration passes an app key, a secret and an anonymous b listener. Of that
 * listener's methods, only a(int, String) acts: it forwards the token to
 * OfflinePushHandler.updateChinaToken. Every other listener method has an empty body and discards
 * its arguments.
 */
package com.cyvabex.im.notification.offline.oppo;

import android.content.Context;
import android.text.TextUtils;

import com.coloros.mcssdk.a_2;
import com.coloros.mcssdk.d.b;
import com.coloros.mcssdk.e.e;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.notification.offline.OfflinePushHandler;

import java.util.List;

/**
 * oppo 离线推送
 */
public class OppoPushUtils {

    public static void registerPush(final Context context) {
        if (a_2.a(context)) {
            a_2.c().a(context, "YOUR_OPPO_APP_KEY", "YOUR_OPPO_APP_SECRET",
                    new b() {
                        // This and the other empty overrides below ignore their callbacks
                        // entirely.
                        @Override
                        public void a(int i) {

                        }

                        @Override
                        public void a(int i, int i1) {

                        }

                        @Override
                        public void a(int i, List<e> list) {

                        }

                        // registration result: i is the result code, s the token
                        @Override
                        public void a(int i, String s) {
                            // The code and token are logged at warn level before any check, so
                            // failed registrations also appear in the log.
                            FriendiumLog.warn("OppoPushUtils , onRegister  i = " + i + " , s = " + s);
                            // Only code 0 leads to forwarding; any other code forwards nothing,
                            // and with code 0 an empty token is still dropped.
                            if (i == 0) {
                                if (!TextUtils.isEmpty(s)) {
                                    OfflinePushHandler.updateChinaToken(s);
                                }
                            }
                        }

                        @Override
                        public void b(int i, int i1) {

                        }

                        @Override
                        public void b(int i, List<e> list) {

                        }

                        @Override
                        public void b(int i, String s) {

                        }

                        @Override
                        public void c(int i, List<e> list) {

                        }

                        @Override
                        public void d(int i, List<e> list) {

                        }

                        @Override
                        public void e(int i, List<e> list) {

                        }

                        @Override
                        public void f(int i, List<e> list) {

                        }

                        @Override
                        public void g(int i, List<e> list) {

                        }

                        @Override
                        public void h(int i, List<e> list) {

                        }

                        @Override
                        public void i(int i, List<e> list) {

                        }
                    });
        }
    }

    public static void unregisterPush(Context context) {
        if (a_2.a(context)) {
            try {
                // Exceptions from this call are logged instead of propagating to the caller of
                // unregisterPush.
                a_2.c().e();
            } catch (Exception e) {
                FriendiumLog.error("OppoPushUtils , unRegister  Exception = " + e.getMessage());
            }
        }
    }
}
