// Stand-in for the vivo push SDK (not served by any registry). No vivo push service exists here:
// switching push on or off answers a failure state and there is no registration id.
package com.vivo.push;

import android.content.Context;

public class PushClient {
    private static final int STATE_NO_SERVICE = 101;
    private static PushClient instance;

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) {
            instance = new PushClient();
        }
        return instance;
    }

    public void initialize() {
    }

    public void turnOnPush(IPushActionListener listener) {
        listener.onStateChanged(STATE_NO_SERVICE);
    }

    public void turnOffPush(IPushActionListener listener) {
        listener.onStateChanged(STATE_NO_SERVICE);
    }

    public String getRegId() {
        return null;
    }
}
