/*
 * Callback with the new zoom value and whether the user caused it.
 */
package com.cyvabex.im.camera.alpha

/**
 * 变焦回调
 */
interface ZoomListener {
    fun onZoom(zoom: Float, fromUser: Boolean)
}
