// Replaces the MiLink SDK's com.mi.milink.sdk.client.IPacketListener (pushed packets).
package com.mi.milink.sdk.client;

import com.mi.milink.sdk.aidl.PacketData;

import java.util.ArrayList;

public interface IPacketListener {
    void onReceive(ArrayList<PacketData> packets);
}
