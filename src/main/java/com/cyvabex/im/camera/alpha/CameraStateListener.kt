/*
 * Callbacks signalling that the camera has started or stopped.
 */
package com.cyvabex.im.camera.alpha

interface CameraStateListener {
    fun onStart()
    fun onStop()
}
