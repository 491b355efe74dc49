/*
 * Contract the square presenter drives: banner and room lists, a loading indicator and an
 * all-loaded signal.
 */
package com.cyvabex.im.live.ui.square

import com.cyvabex.im.live.bean.LiveNotice
import com.cyvabex.im.live.bean.LiveRoomConfig

interface SquareView {
    fun showBanners(list: List<LiveNotice>?)
    fun showRooms(list: List<LiveRoomConfig>?)
    fun showFeaturedRooms(list: List<LiveRoomConfig>?)
    fun showLoading()
    fun onAllLoaded()
}
