/*
 * Wraps the MiLink channel client in a lazily created singleton. sendData first fetches the client
 * if needed and switches it into channel mode, then sends through the simple channel with 5000 as
 * the timeout. isLoggedIn reports false until ensureChannel or sendData has fetched the client at
 * least once.
 */
package com.cyvabex.im.milink;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.client.MiLinkChannelClient;

public class MiLinkChannelManager {
    private static MiLinkChannelManager instance = null;
    private MiLinkChannelClient channelClient;

    public static MiLinkChannelManager getInstance() {
        if (instance == null) {
            synchronized (MiLinkChannelManager.class) {
                if (instance == null) {
                    instance = new MiLinkChannelManager();
                }
            }
        }
        return instance;
    }

    public void ensureChannel() {
        if (channelClient == null) {
            channelClient =  MiLinkChannelClient.getInstance();
        }
        // Runs on every call, not only when the client is first fetched.
        channelClient.initUseChannelMode();
    }

    public PacketData sendData(PacketData packet) {
        ensureChannel();
        return channelClient.sendDataBySimpleChannel(packet,5000);
    }

    public boolean isLoggedIn() {
        if (channelClient == null) {
            return false;
        }
        return channelClient.isMiLinkLogined();
    }
}
