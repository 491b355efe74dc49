/*
 * Keeps one shared OpusPlayer for the whole process and routes play, pause, resume, seek, stop and
 * mode changes to it. The player is created lazily by prepare(). Until then, every query method
 * returns false and every control call does nothing. The player's events go to the internal
 * playerCallback. That object passes each one on to whichever AudioPlayerListener was registered
 * last. getDuration does not touch the player; it reads the length through a separate OpusTool
 * instance.
 */
package com.cyvabex.im.audio

import android.text.TextUtils
import android.util.Log
import com.cyvabex.im.audio.listener.AudioPlayerListener
import java.io.File

object OpusPlayManager {
    private var prefix: String = "[OpusPlayManager]"  //打印日志前缀
    private var logTag: String = "ImApp"  //日志分类标签

    /**
     * Only one listener is kept, and setListener replaces it. playerCallback reads this field at
     * the time of each event, so a new listener applies to later events, and while it is null,
     * events are dropped.
     */
    private var listener: AudioPlayerListener? = null//播放监听器
    private var player: OpusPlayer? = null

    /**
     * The same instance serves every getDuration call, and each call opens a new file on it.
     */
    private var opusTool: OpusTool = OpusTool();//获取opus文件时长

    @JvmStatic
    fun getDuration(file: File?): Long {
        // A null or missing file returns 0 instead of reaching OpusTool.
        if (file != null && file.exists()) {
            opusTool.openFile(file.absolutePath)
            return opusTool.getTotalDuration()
        }
        return 0L
    }

    //为播放做准备
    @JvmStatic
    fun prepare() {
        log("audioTrack:${player?.toString()}")
        // The player is built only once, and the callback is attached only at that point. After
        // that the same instance is reused.
        if (player == null) {
            player = OpusPlayer()
            player!!.setListener(playerCallback)

        }
        // Runs on every call, including for a player that already exists, so each playWithMode
        // prepares again before playing.
        player!!.prepare();
    }

    /**
     * 播放音频文件
     */
    @JvmStatic
    fun play(filePath: String, contactId: Long) {
        // Plays with type 0.
        playWithMode(filePath, contactId, 0)

    }

    @JvmStatic
    fun playWithMode(filePath: String, contactId: Long, type: Int) {
        prepare()
        // The `!!` cannot fail here, because prepare() has just made sure the player exists.
        player!!.play(filePath, contactId, type)
    }

    @JvmStatic
    fun setListener(listener: AudioPlayerListener) {
        this.listener = listener
    }


    /**
     * 重新定位到播放位置
     */
    @JvmStatic
    fun seekTo(progress: Int) {
        log("[seekTo] progress:$progress");
        player?.seekTo(progress)
    }


    /**
     * 暂停播放
     */
    @JvmStatic
    fun pause() {
        log("[pause]");
        player?.pause()
    }


    /**
     * 恢复播放
     */
    @JvmStatic
    fun resume() {
        log("[resume]");
        player?.resume()
    }

    /**
     * 停止播放
     */
    @JvmStatic
    fun stop() {
        log("[stop]");
        // stop is only forwarded while the player is playing or paused. In any other state, this
        // call only logs.
        if (player != null && (player!!.isPlaying() || player!!.isPaused())) {
            player!!.stop()
        }
    }

    @JvmStatic
    fun isPlaying():Boolean{
        player?.let {
            return it.isPlaying();
        }

        return false
    }

    @JvmStatic
    fun isCurrentFile(filepath:String): Boolean {
        player?.let {
            return it.isCurrentFile(filepath);
        }
        return false;
    }

    @JvmStatic
    fun isPreparedFile(filepath: String, type: Long): Boolean {
        player?.let {
            return it.isPreparedFile(filepath, type);
        }
        return false;
    }

    @JvmStatic
    fun isPaused(): Boolean {
        player?.let {
            return it.isPaused()
        }
        return false;
    }

    @JvmStatic
    fun isReady(): Boolean {
        player?.let {
            return it.isReady()
        }

        return  false;
    }

    @JvmStatic
    fun switchMode(mode: Int) {
        log("[switchMode]");
        player?.switchMode(mode);
    }

    /**
     * 日志打印
     */
    private fun log(s: String?) {
        // Null or empty messages are not logged.
        if (TextUtils.isEmpty(s)) {
            return
        }
        Log.v(logTag, prefix + " " + s);
    }


    /**
     * Attached to the player once, in prepare(). Because this fixed object forwards to the
     * `listener` field, the outer listener can be swapped without touching the player.
     */
    private var playerCallback: AudioPlayerListener = object : AudioPlayerListener {


        override fun onStart(file: String?) {
            listener?.onStart(file);
        }

        override fun onPause(file: String?) {
            listener?.onPause(file);
        }

        override fun onResume(file: String?) {
            listener?.onResume(file);
        }

        override fun onStop(file: String?) {
            listener?.onStop(file);
        }

        override fun onProgress(file: String?, position: Long, duration: Long) {
            listener?.onProgress(file, position, duration);
        }

        override fun onStateChanged(file: String?, state: Int, bytesCount: Int) {
            listener?.onStateChanged(file, state, bytesCount);
        }

        override fun onComplete(file: String?) {
            listener?.onComplete(file);
        }

        override fun onError(filepath: String?) {
            listener?.onError(filepath)
        }

    }


}
