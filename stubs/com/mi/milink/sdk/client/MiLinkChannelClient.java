// Replaces the MiLink SDK's com.mi.milink.sdk.client.MiLinkChannelClient: the pre-login "simple
// channel" (captcha, register, login, token renewal); packets go to the in-process MiLinkServer
// without a signed-in user.
package com.mi.milink.sdk.client;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.session.simplechannel.SessionManagerForSimpleChannel;

public class MiLinkChannelClient {
    private static final MiLinkChannelClient instance = new MiLinkChannelClient();
    private final SessionManagerForSimpleChannel sessionManager = new SessionManagerForSimpleChannel();
    private volatile boolean open;

    public static MiLinkChannelClient getInstance() {
        return instance;
    }

    public void initUseChannelMode() {
        open = true;
    }

    public PacketData sendDataBySimpleChannel(PacketData packet, int timeout) {
        if (!open) {
            return null;
        }
        return MiLinkServer.get().handle(0, packet);
    }

    public boolean isMiLinkLogined() {
        return open;
    }

    public SessionManagerForSimpleChannel getSessionManagerForSimpleChannel() {
        return sessionManager;
    }
}
