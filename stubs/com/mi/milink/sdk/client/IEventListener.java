// Replaces the MiLink SDK's com.mi.milink.sdk.client.IEventListener (session events).
package com.mi.milink.sdk.client;

public interface IEventListener {
    void onEventKickedByServer(int type, long time, String device);

    void onEventServiceTokenExpired();

    void onEventInvalidPacket();

    void onEventShouldCheckUpdate();

    void onEventGetServiceToken();
}
