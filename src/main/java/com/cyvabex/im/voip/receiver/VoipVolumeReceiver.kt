/*
 * Stops VoIP audio playback when the user changes any of several watched system stream volumes. At
 * construction, the receiver snapshots the volume of each stream. On each volume-changed
 * broadcast, it compares current levels against that snapshot; the first stream found different
 * updates its stored level and triggers VoipBusinessManager.stopPlayAudio. pauseVolumeCheck lets
 * callers suppress this for half a second, after which the snapshot is taken again so that changes
 * made during the pause are not reported.
 */
package com.cyvabex.im.voip.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.main.app.AppEnv
import com.cyvabex.im.voip.VoipBusinessManager

class VoipVolumeReceiver : BroadcastReceiver() {

    private val tag: String = "[VoipVolumeReceiver]"

    companion object {
        /**
         * The action string the system broadcasts when a volume changes; onReceive ignores intents
         * with any other action.
         */
        private val VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION"

        fun getVolumeChangedAction(): String  {
            return VOLUME_CHANGED_ACTION
        }
    }

    private val streamTypes = arrayListOf(
        AudioManager.STREAM_MUSIC,    // 3
        AudioManager.STREAM_RING,//2
        AudioManager.STREAM_ALARM,//4
        AudioManager.STREAM_NOTIFICATION,//5
        AudioManager.STREAM_VOICE_CALL,//0
        AudioManager.STREAM_SYSTEM,//1
        AudioManager.STREAM_ACCESSIBILITY//10
    )

    private var volumeEnabled = true
    /**
     * Holds the last seen volume per stream type. A stream whose read failed is missing here, and
     * a missing entry counts as changed on the next broadcast.
     */
    private val lastVolumes = HashMap<Int, Int>()
    /**
     * Obtained from the app context when the receiver is constructed, so AppEnv must already hold
     * a context at that point.
     */
    private val audioManager = AppEnv.getAppContext()
        .getSystemService(Context.AUDIO_SERVICE) as AudioManager

    init {
        //读音量
        readStreamVolumes()
    }

    /**
     * A failing read is logged and skipped, which leaves that stream's previous entry, if any,
     * unchanged.
     */
    private fun readStreamVolumes() {
        for (streamType in streamTypes) {
            try {
                val curVolume = audioManager.getStreamVolume(streamType)
                lastVolumes[streamType] = curVolume
            } catch (e: Exception) {
                FriendiumLog.error("$tag get stream volume error, error:${e.message}")
            }
        }
    }

    fun pauseVolumeCheck() {
        volumeEnabled = false
        // After 500 ms on the main thread, the snapshot is refreshed before checks resume, so
        // volume changes made during the pause become the new baseline. Calling this again before
        // the delay ends schedules another refresh.
        Handler(Looper.getMainLooper()).postDelayed({
            readStreamVolumes()
            volumeEnabled = true
        }, 500)

    }

    override fun onReceive(context: Context?, intent: Intent?) {
        FriendiumLog.verbose("$tag [onReceive]...action:${intent?.action} currentMode:${audioManager.mode} " +
                "mFlagIsVoiceEnable:$volumeEnabled")
        // While paused, broadcasts are dropped entirely and the stored levels are not touched.
        if (!volumeEnabled) {
            return
        }

        if (intent != null && VOLUME_CHANGED_ACTION == intent.action) {
            for (streamType in streamTypes) {
                try {
                    val curVolume = audioManager.getStreamVolume(streamType)
                    val lastVolume = lastVolumes[streamType]
                    // The loop stops at the first differing stream, so any other stream that
                    // changed at the same time keeps its old stored level until a later broadcast
                    // compares it.
                    if (lastVolume == null || lastVolume != curVolume) {
                        FriendiumLog.verbose("$tag [onReceive] volume change, type:$streamType " +
                                    "last:${lastVolumes[streamType]} curr:$curVolume")
                        lastVolumes[streamType] = curVolume
                        VoipBusinessManager.stopPlayAudio()
                        break
                    }
                } catch (e: Exception) {
                    FriendiumLog.error("$tag get stream volume error, error:${e.message}")
                }
            }
        }
    }


}
