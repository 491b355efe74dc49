/*
 * Video recording callbacks: ready, result with success flag, cancelled, failed.
 */
package com.cyvabex.im.camera.alpha

/**
 * 视频录制事件回调
 */
interface RecordCallback {
    fun onReady()
    fun onResult(success: Boolean)
    fun onCancel()
    fun onError()
}
