package com.cyvabex.im.live

import android.app.Activity

/**
 * Interface for Live Activity
 */
interface LiveRoomHost {
    /**
     * Identifies the live group this host shows.
     */
    val groupId: Long

    fun startLive()

    /**
     * Nullable, so callers must handle a host with no Activity attached.
     */
    val activity: Activity?
}
