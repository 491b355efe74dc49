// Stand-in for the Zego LiveRoom SDK (media engine), not served by any registry.
package com.zego.zegoliveroom.entity;

/** A stream published in a room, and the user who publishes it. */
public class ZegoStreamInfo {
    public String streamID;
    public String userID;
}
