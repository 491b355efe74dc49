// Stand-in for the Zego LiveRoom SDK (media engine), not served by any registry.
package com.zego.zegoliveroom.callback;

/** Told once the engine has started: 0 when it is ready. */
public interface IZegoInitSDKCompletionCallback {
    void onInitSDK(int errorCode);
}
