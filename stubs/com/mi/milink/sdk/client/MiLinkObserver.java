// Replaces the MiLink SDK's com.mi.milink.sdk.client.MiLinkObserver (connection/login state).
package com.mi.milink.sdk.client;

public abstract class MiLinkObserver {
    public abstract void onSuicideTime(int pid);

    public abstract void onInternalError(int errorCode, String errorMsg);

    public abstract void onServiceConnected(long millis);

    public abstract void onServerStateUpdate(int oldState, int newState);

    public abstract void onLoginStateUpdate(int state);
}
