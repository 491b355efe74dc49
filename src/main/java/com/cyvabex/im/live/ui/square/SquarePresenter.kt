/*
 * Loads the live square's banners, a main room list (type 1) and a featured room list (type 2)
 * through LiveSignalManager and pushes them to a SquareView. Each room list keeps its own page
 * counter, accumulated list and exclusion set, which the response callbacks update. A shared
 * counter collects the banner and type 1 responses so the view gets onAllLoaded once both have
 * answered; featured responses are not counted.
 */
package com.cyvabex.im.live.ui.square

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

class SquarePresenter(view: SquareView) : LifecycleAware, DefaultLifecycleObserver {

    companion object {
        private val logTag = "[SquarePresenter]"
    }

    /**
     * Nullable so onDestroy can drop it; callbacks reach the view through ?. and become no-ops
     * after that.
     */
    private var view: SquareView? = view
    private val banners = mutableListOf<LiveNotice>()
    private val rooms = mutableListOf<LiveRoomConfig>()
    /**
     * Next type 1 page to request; a reset response sets it to 0 and each successful page adds 1.
     */
    private var roomPage = 0
    private val excludedIds = mutableSetOf<Long>()
    private val featuredRooms = mutableListOf<LiveRoomConfig>()
    private var featuredPage = 0
    private val featuredExcludedIds = mutableSetOf<Long>()

    fun refresh() {
        // Restarts the counter before the requests go out, so this round's banner and type 1
        // responses bring it to 2.
        pendingLoads = 0
        loadBanners()
        // reset false, so the type 1 request continues from roomPage instead of page 0.
        loadRoomList(false)
        loadFeaturedList(false)
    }

    fun loadMore() {
        pendingLoads = 0
        loadBanners()
        // reset true requests page 0, and the response clears the stored list, page and exclusion
        // set before appending.
        loadRoomList(true)
        loadFeaturedList(true)
    }

    private var pendingLoads = 0
    // Notifies the view once both the banners and the room list have finished loading.
    @Synchronized
    fun onLoadTaskDone() {
        // Example: banner response makes 1, type 1 response makes 2 and fires onAllLoaded; a third
        // call gives 3 and does not fire again.
        pendingLoads++
        if (pendingLoads == 2) {
            view?.onAllLoaded()
        }
    }

    private fun loadBanners() {
        LiveSignalManager.getSquareBanners(object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        banners.clear()
                        val result = msg.obj as MutableList<LiveSquare.Banner>
                        for (bannerInfo in result) {
                            val info: LiveNotice = LiveUtils.transBannerInfo(bannerInfo)
                            banners.add(info)
                        }
                        view?.showBanners(banners)
                        onLoadTaskDone()
                    }
                    // Any other what value is ignored and never counted.
                    1 -> {
                        onLoadTaskDone()
                    }
                }
            }
        })
    }

    fun loadMoreRooms() {
        // An empty list means no first page has arrived, so paging and the loading indicator are
        // skipped.
        if (rooms.size == 0) return
        view?.showLoading()
        loadRoomList(false)
    }

    fun loadMoreFeatured() {
        if (featuredRooms.size == 0) return
        view?.showLoading()
        loadFeaturedList(false)
    }

    /**
     * type 1 indexes rooms and type 2 featuredRooms; other types leave config null and nothing
     * happens, and an out-of-range position throws from the list lookup.
     */
    fun gotoLiveRoom(position: Int, type: Int) {
        FriendiumLog.verbose("$logTag [gotoLiveRoom] position:$position type:$type")
        var config: LiveRoomConfig? = null
        if (type == 1) {
            config = rooms[position]
        } else if (type == 2) {
            config = featuredRooms[position]
        }
        config?.let {
            LiveUtils.saveGroupInfo(it.liveId, it.cover, it.title)
            ChatManager.getInstance().groupIds.add(it.liveId)

            ARouter.getInstance()
                    .build("/cyvabex_frienduim/chat")
                    .withInt("extra_buddy_type", 1)
                    .withLong("extra_target", it.liveId)
                    .withBoolean("extra_is_offline", false)
                    .withBoolean("live_square", true)
                    .withBoolean("extra_is_search", true)
                    .navigation()
        }
    }

    private fun loadRoomList(reset: Boolean) {
        requestRooms(1, if (reset) 0 else roomPage, reset)
    }

    private fun loadFeaturedList(reset: Boolean) {
        requestRooms(2, if (reset) 0 else featuredPage, reset)
    }

    /**
     * Example: with roomPage 2 and reset false, page 2 is requested and success appends it and
     * sets roomPage to 3; with reset true, page 0 is requested, state is cleared first and
     * roomPage ends at 1.
     */
    private fun requestRooms(type: Int, page: Int, reset: Boolean) {
        LiveSignalManager.getSquareRooms(type, page, 0, object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        // Clearing happens when the response arrives, so the old list stays shown
                        // until then.
                        if (reset) {
                            if (type == 1) {
                                roomPage = 0
                                rooms.clear()
                                excludedIds.clear()
                            } else if (type == 2) {
                                featuredPage = 0
                                featuredRooms.clear()
                                featuredExcludedIds.clear()
                            }
                        }
                        val result = msg.obj as MutableList<LiveSquare.SquareRoom>
                        val newRooms = mutableListOf<LiveRoomConfig>()
                        for (roomInfo in result) {
                            val excluded = if (type == 1) {
                                excludedIds.contains(roomInfo.groupId)
                            } else {
                                type == 2 && featuredExcludedIds.contains(roomInfo.groupId)
                            }
                            if (excluded) continue

                            newRooms.add(LiveUtils.transRoomInfo(roomInfo))
                        }
                        // Only the type 1 branch calls onLoadTaskDone, matching the counter's
                        // target of 2.
                        if (type == 1) {
                            rooms.addAll(newRooms)
                            view?.showRooms(rooms)
                            roomPage++
                            onLoadTaskDone()
                        } else if (type == 2) {
                            featuredRooms.addAll(newRooms)
                            view?.showFeaturedRooms(featuredRooms)
                            featuredPage++
                        }
                    }
                    // Page and list stay unchanged and the current list is shown again; type 1
                    // still counts toward onAllLoaded.
                    1 -> {
                        if (type == 1) {
                            view?.showRooms(rooms)
                            onLoadTaskDone()
                        } else if (type == 2) {
                            view?.showFeaturedRooms(featuredRooms)
                        }
                    }
                }
            }
        })
    }

    override fun onCreate(owner: LifecycleOwner) {
    }

    override fun onResume(owner: LifecycleOwner) {
    }

    override fun onDestroy(owner: LifecycleOwner) {
        view = null
    }
}
