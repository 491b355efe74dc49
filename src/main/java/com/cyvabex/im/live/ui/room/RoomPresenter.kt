/*
 * Presents one list of live rooms to a RoomView and loads it one page at a time. Type 1 also loads
 * banners. refresh requests page 0 and loadMore requests the next page; each callback appends the
 * converted rooms and pushes the whole list to the view. openRoom stores the room's info and opens
 * the chat screen for it. onDestroy drops the view, so later callbacks update only the presenter's
 * own lists.
 */
package com.cyvabex.im.live.ui.room

import android.os.Message
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.alibaba.android.arouter.launcher.ARouter
import com.cyvabex.im.base.LifecycleAware
import com.cyvabex.im.chat.ChatManager
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.live.LiveSignalManager
import com.cyvabex.im.live.LiveUtils
import com.cyvabex.im.live.bean.LiveNotice
import com.cyvabex.im.live.bean.LiveRoomConfig
import com.cyvabex.im.proto.LiveSquare
import com.cyvabex.im.util.MessageCallback

/**
 * Loads one room list of the square (type 1 popular, with banners; type 2 new) page by page for a
 * RoomView.
 */
class RoomPresenter(view: RoomView) : LifecycleAware, DefaultLifecycleObserver {

    private val logTag = "[RoomPresenter]"
    /**
     * Nullable so that callbacks arriving after onDestroy reach no view.
     */
    private var view: RoomView? = view
    private var listType = 1
    /**
     * The next page to request; it becomes 1 after a successful refresh.
     */
    private var page = 0
    private val banners = mutableListOf<LiveNotice>()
    private val rooms = mutableListOf<LiveRoomConfig>()

    /**
     * Changing the type always reloads from the first page.
     */
    fun setListType(type: Int) {
        listType = type
        refresh()
    }

    fun refresh() {
        // Only list type 1 has banners.
        if (listType == 1) {
            loadBanners()
        }
        loadRooms(true)
    }

    fun loadMore() {
        // Ignored until a first page has loaded.
        if (rooms.size == 0) return
        view?.showLoading()
        loadRooms(false)
    }

    fun openRoom(position: Int) {
        FriendiumLog.verbose("$logTag [openRoom] position:$position type:$listType")
        // A position outside the list does nothing.
        val config = rooms.getOrNull(position) ?: return
        LiveUtils.saveGroupInfo(config.liveId, config.cover, config.title)
        // The live id is registered in the chat manager's group ids before the chat screen opens.
        ChatManager.getInstance().groupIds.add(config.liveId)
        ARouter.getInstance()
                .build("/cyvabex_frienduim/chat")
                .withInt("extra_buddy_type", 1)
                .withLong("extra_target", config.liveId)
                .withBoolean("extra_is_offline", false)
                .withBoolean("live_square", true)
                .withBoolean("extra_is_search", true)
                .navigation()
    }

    private fun loadBanners() {
        LiveSignalManager.getSquareBanners(object : MessageCallback {
            override fun callBack(msg: Message) {
                if (msg.what == 0) {
                    banners.clear()
                    for (banner in msg.obj as List<LiveSquare.Banner>) {
                        banners.add(LiveUtils.transBannerInfo(banner))
                    }
                    view?.setBanners(banners)
                }
            }
        })
    }

    private fun loadRooms(reset: Boolean) {
        // A reset asks for page 0, but page and rooms are cleared only when that response
        // succeeds, so a failed refresh keeps the old list.
        LiveSignalManager.getSquareRooms(listType, if (reset) 0 else page, 0, object : MessageCallback {
            override fun callBack(msg: Message) {
                if (msg.what == 0) {
                    if (reset) {
                        page = 0
                        rooms.clear()
                    }
                    for (room in msg.obj as List<LiveSquare.SquareRoom>) {
                        rooms.add(LiveUtils.transRoomInfo(room))
                    }
                    // Advances on every successful response, even an empty one. For example, after
                    // a refresh page is 1, so loadMore asks for page 1 and then 2.
                    page++
                }
                // Runs on failure too, so the view gets the current list and the loading indicator
                // always hides.
                view?.setRooms(rooms)
                view?.hideLoading()
            }
        })
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Releasing the view keeps the presenter from holding a destroyed screen.
        view = null
    }
}
