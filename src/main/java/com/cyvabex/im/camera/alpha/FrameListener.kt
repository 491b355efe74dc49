/*
 * Receives a frame's size, rotation and timestamp, without pixel data.
 */
package com.cyvabex.im.camera.alpha

/**
 *  回调相机采集帧
 */
interface FrameListener {
    fun onFrame(width: Int, height: Int, rotation: Int, timestamp: Long)
}
