// Replaces the MiLink SDK's com.mi.milink.sdk.client.SendPacketListener (answer callback).
package com.mi.milink.sdk.client;

import com.mi.milink.sdk.aidl.PacketData;

public interface SendPacketListener {
    void onResponse(PacketData packet);

    void onFailed(int errCode, String errMsg);
}
