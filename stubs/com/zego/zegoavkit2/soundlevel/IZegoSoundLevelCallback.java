// Stand-in for the Zego LiveRoom SDK (media engine), not served by any registry.
package com.zego.zegoavkit2.soundlevel;

public interface IZegoSoundLevelCallback {
    void onSoundLevelUpdate(ZegoSoundLevelInfo[] soundLevelList);

    void onCaptureSoundLevelUpdate(ZegoSoundLevelInfo soundLevel);
}
