// Stand-in for the OPPO push SDK (com.coloros.mcssdk, under the shrunk names its callers write),
// not served by any registry: the service that the push service hands its messages to. There is no
// OPPO push service on this host, so none arrives; the callbacks are there for the app's service to
// override.
package com.coloros.mcssdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** A command message. */
    public void a(Context context, com.coloros.mcssdk.e.b message) {
    }

    /** A pass-through message. */
    public void a(Context context, com.coloros.mcssdk.e.d message) {
    }

    /** An app message. */
    public void a(Context context, com.coloros.mcssdk.e.a message) {
    }
}
