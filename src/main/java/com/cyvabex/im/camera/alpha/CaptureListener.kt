/*
 * Single callback for a photo capture, carrying no arguments.
 */
package com.cyvabex.im.camera.alpha

/**
 * 拍照回调
 */
interface CaptureListener {
    fun onCapture()
}
