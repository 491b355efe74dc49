/*
 * Mutes and unmutes the music stream for video playback through one process-wide flag. Assigning
 * isPlaySilent, either directly or through the toggle and reset helpers, immediately pushes the
 * new state to AudioManager. If the mute adjustment throws, the volume is set by hand instead, and
 * the level before muting is remembered so it can be restored.
 */
package com.cyvabex.im.camera.gallery

import android.content.Context
import android.media.AudioManager
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.main.app.AppEnv

object VideoPlayControl {
    private val TAG = "[VideoPlayControl] "
    private val audioManager: AudioManager = AppEnv.getAppContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private var savedVolume: Int = 0    //恢复静音前音量

    /**
     * Captured when the object is first accessed, so a fallback unmute before any mute restores
     * the level from that moment.
     */
    init {
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
    }

    var isPlaySilent: Boolean = false
    set(value){
        field = value
        adjustVolume(value)
    }


    fun togglePlaySilent(){
        isPlaySilent = !isPlaySilent
    }

    fun resetPlaySilent(){
        isPlaySilent = false
    }

    private fun adjustVolume(muteFlag: Boolean){
        FriendiumLog.verbose("$TAG [setPlaySilent] isPlaySilent:${muteFlag}")
        try {
            audioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    if (muteFlag) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE,
                    0
            )
        }catch (e: Exception){
            FriendiumLog.error("$TAG [adjustStreamVolume] error,$e")
            val curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            // Skipping zero keeps the remembered level. For example, muting at volume 7 stores 7
            // and sets 0. A later failing unmute then reads 0, keeps 7 and sets 7 back.
            if (curVolume != 0) {
                savedVolume = curVolume //记录恢复用静音前音量
            }
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, if (muteFlag) 0 else savedVolume, 0)
        }
    }
}
