/*
 * Permission outcome listener; only onCancelled is optional, defaulting to nothing.
 */
package com.cyvabex.im.voip.callback

interface VoipPermissionListener {
    fun onGranted()
    fun onDenied()
    fun onCancelled() {}
}
