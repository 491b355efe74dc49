// Stand-in for the Huawei HMSAgent kit (HMS push glue kept in the app's package), not served by any
// registry. There is no HMS on this host: every call reports HMS_MISSING to its callback, on the
// main thread, and no token ever arrives.
package com.cyvabex.im.notification.offline.huawei;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.cyvabex.im.notification.offline.huawei.common.callback.ConnectHandler;
import com.cyvabex.im.notification.offline.huawei.push.callback.NormalMsgCallback;
import com.cyvabex.im.notification.offline.huawei.push.callback.NotifyMsgCallback;
import com.cyvabex.im.notification.offline.huawei.push.callback.TokenCallback;
import com.cyvabex.im.notification.offline.huawei.push.callback.TokenResultCallback;

import java.util.function.IntConsumer;

public final class HMSAgent {

    /** The result code of every call: HMS is not on this device. */
    public static final int HMS_MISSING = -1;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static Application application;

    private HMSAgent() {
    }

    public static void init(Application app) {
        application = app;
    }

    public static void destroy() {
        application = null;
    }

    public static void connect(Activity activity, final ConnectHandler handler) {
        if (handler == null) {
            return;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                handler.onConnect(HMS_MISSING);
            }
        });
    }

    private static void report(final IntConsumer onResult) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                onResult.accept(HMS_MISSING);
            }
        });
    }

    public static final class Push {

        private Push() {
        }

        /** Deletes the push token. */
        public static void a(String token, TokenResultCallback callback) {
            if (callback != null) {
                report(callback::onResult);
            }
        }

        /** Asks for a push token. */
        public static void a(TokenCallback callback) {
            if (callback != null) {
                report(callback::onResult);
            }
        }

        /** Switches notification messages on or off. */
        public static void a(boolean enable, NotifyMsgCallback callback) {
            if (callback != null) {
                report(callback::onResult);
            }
        }

        /** Switches pass-through messages on or off. */
        public static void a(boolean enable, NormalMsgCallback callback) {
            if (callback != null) {
                report(callback::onResult);
            }
        }
    }
}
