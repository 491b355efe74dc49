// Replaces the MiLink SDK's persistent SessionManager; the session is MiLinkClientIpc's login at
// the in-process server, so heartbeats and pings have nothing to do.
package com.mi.milink.sdk.session.persistent;

import com.mi.milink.sdk.client.ipc.MiLinkClientIpc;

public class SessionManager {
    private static final SessionManager instance = new SessionManager();

    public static SessionManager getInstance() {
        return instance;
    }

    public boolean isMiLinkLogined() {
        return MiLinkClientIpc.isMiLinkLogined();
    }

    public void setFastLoginOff() {
        MiLinkClientIpc.dropSession();
    }

    public String getCurrentIP() {
        return "127.0.0.1";
    }

    public void sendHeartBeat() {
    }

    public void sendFirstInitHeartbeat() {
    }

    public void checkFastPing() {
    }
}
