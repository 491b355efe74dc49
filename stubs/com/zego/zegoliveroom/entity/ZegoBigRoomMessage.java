// Stand-in for the Zego LiveRoom SDK (media engine), not served by any registry.
package com.zego.zegoliveroom.entity;

/** Named by the callbacks only; this engine never hands one out. */
public class ZegoBigRoomMessage {
}
