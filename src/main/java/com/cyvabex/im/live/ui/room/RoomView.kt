package com.cyvabex.im.live.ui.room

import com.cyvabex.im.live.bean.LiveNotice
import com.cyvabex.im.live.bean.LiveRoomConfig

/**
 * A room grid page of the Discover tab; RoomPresenter pushes banners and rooms to it.
 */
interface RoomView {
    val logTag: String
        get() = "[RoomView]"

    fun showLoading()
    fun hideLoading()
    fun setBanners(banners: MutableList<LiveNotice>?)
    fun setRooms(rooms: MutableList<LiveRoomConfig>?)
}
