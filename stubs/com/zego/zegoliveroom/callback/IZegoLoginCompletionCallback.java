// Stand-in for the Zego LiveRoom SDK (media engine), not served by any registry.
package com.zego.zegoliveroom.callback;

import com.zego.zegoliveroom.entity.ZegoStreamInfo;

/** Told when a room login ends: 0 and the streams already published in the room, or an error. */
public interface IZegoLoginCompletionCallback {
    void onLoginCompletion(int errorCode, ZegoStreamInfo[] streamList);
}
