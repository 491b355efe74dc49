/*
 * Callback telling whether the front lens is active after switching.
 */
package com.cyvabex.im.camera.alpha

/**
 * 相机镜头切换回调
 */
interface SwitchListener {
    fun onSwitch(isFront: Boolean)
}
