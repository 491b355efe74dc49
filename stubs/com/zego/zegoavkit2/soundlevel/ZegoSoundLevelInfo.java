// Stand-in for the Zego LiveRoom SDK (media engine), not served by any registry.
package com.zego.zegoavkit2.soundlevel;

public class ZegoSoundLevelInfo {
    public String streamID;
    public float soundLevel;
}
