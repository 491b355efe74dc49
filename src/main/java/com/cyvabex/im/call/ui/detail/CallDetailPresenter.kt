/*
 * Drives a call-detail screen. It takes the call passed in; when none is given, it loads the call
 * from the database on a background task and falls back to a CallManager update. It then shows the
 * call and pages its history into the view. Unread missed calls are marked read through
 * CallManager, and success updates the room cache, posts a position event and cancels the
 * missed-call notification. Registration with EventBus happens at construction, so the owner must
 * call unregisterEvents.
 */
package com.cyvabex.im.call.ui.detail

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.alibaba.android.arouter.launcher.ARouter
import com.cyvabex.im.R
import com.cyvabex.im.call.CallManager
import com.cyvabex.im.call.CallModels
import com.cyvabex.im.call.CallRoomCache
import com.cyvabex.im.call.bean.CallInfo
import com.cyvabex.im.library.event.EventParams
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.util.AsyncExecutor
import com.cyvabex.im.util.MessageCallback
import com.cyvabex.im.util.ToastUtils
import com.cyvabex.im.voip.VoipNotificationUtils
import com.cyvabex.im.voip.event.VoipCommand
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CallDetailPresenter(val view: CallDetailView) {

    private val minCount = 100          // 暂不采用
    /**
     * Pages loaded so far. It stays null until the first load, which is how getCallListFromDb
     * chooses between starting at offset 0 and appending.
     */
    private var callInfoList: MutableList<CallInfo>? = null
    /**
     * Rows per database page. The next offset is the current list size, so after two full pages
     * the third query starts at 100.
     */
    private val pageSize = 50           // 分页大小

    var callInfo: CallInfo? = null
    var userId: String? = null
    var callType: Int = 0
    var position: Int = 0
    var unreadCount: Int = 0
    /**
     * Decides whether a list-update event reports unread state at once or only sets
     * pendingRefresh.
     */
    var isActivityVisible: Boolean = true
    /**
     * True when an unread report was skipped because the screen was hidden. It is cleared by
     * refreshIfPending or by the next visible list update.
     */
    private var pendingRefresh = false

    val logTag = "[CallDetailPresenter]"

    init {
        // Registering immediately lets the onEvent handlers receive events from construction until
        // unregisterEvents.
        EventBus.getDefault().register(this)
    }

    fun bindCall(callInfo: CallInfo?, userId: String?, callType: Int, position: Int, unreadCount: Int) {
        this.callInfo = callInfo
        this.userId = userId
        this.callType = callType
        this.position = position
        this.unreadCount = unreadCount

        // A call passed in reports unread only when unreadCount is positive. The lookup path
        // always reports, through handleCallInfoWithPush.
        if (this.callInfo != null) {
            if (this.unreadCount > 0) {
                reportUnreadInfo()
            }

            view.showCallInfo(this.callInfo, unreadCount, this.position)
            getCallListFromDb()

        } else {
            // The lookup runs off the main thread. userId must be non-null and numeric, or the
            // task throws.
            AsyncExecutor.submitTask(Runnable {
                this.callInfo = CallManager.getCallInfoFromDb(userId!!.toLong(), callType)

                if (this.callInfo != null) {
                    // Moves back to the main looper because handleCallInfoWithPush updates the
                    // view.
                    Handler(Looper.getMainLooper()).post { handleCallInfoWithPush() }

                } else {
                    // On code 0, obj carries the updated CallInfo. Code 1 means failure.
                    CallManager.updateCallInfo(userId.toLong(), callType, object : MessageCallback {
                        override fun callBack(msg: Message) {
                            when (msg.what) {
                                0 -> {
                                    FriendiumLog.verbose("$logTag [updateCallInfo] succ")
                                    this@CallDetailPresenter.callInfo = msg.obj as CallInfo
                                    handleCallInfoWithPush()
                                }
                                1 -> {
                                    FriendiumLog.verbose("$logTag [updateCallInfo] failed")
                                    view.onUpdateFailed()
                                }
                                else -> {}
                            }
                        }
                    })
                }
            })
        }
    }

    private fun handleCallInfoWithPush() {
        FriendiumLog.verbose("$logTag [handleCallInfoWithPush]")
        // Unread is reported without checking unreadCount.
        view.showCallInfo(this.callInfo!!, unreadCount, position)
        getCallListFromDb()

        reportUnreadInfo()
    }

    fun loadMore() {
        FriendiumLog.verbose("$logTag [loadMore]")
        // Paging starts only after the first load returned rows. An unloaded or empty list fetches
        // nothing.
        if (callInfoList != null && callInfoList!!.size != 0) {
            getCallListFromDb()
        }
    }

    fun syncCallInfoList(list: List<CallInfo>?) {
        if (list != null) {
            CallManager.deleteCallList(list, true, object : MessageCallback {
                override fun callBack(msg: Message) {
                    when (msg.what) {
                        0 -> {
                            view.onSyncSucceeded()
                            // Success tells listeners this screen's position through a MicPosition
                            // event.
                            EventBus.getDefault().post(CallModels.MicPosition(position))
                        }

                        1 -> {
                            ToastUtils.showShortToast(R.string.sync_failed)
                            view.onSyncFailed()
                        }
                        else -> {}
                    }
                }
            })
        }
    }

    /**
     * Performs a report that the list-update handler deferred while hidden, then clears the flag.
     */
    fun refreshIfPending() {
        if (pendingRefresh) {
            reportUnreadInfo()
            pendingRefresh = false
        }
    }

    private fun reportUnreadInfo() {
        FriendiumLog.verbose("$logTag [reportUnreadInfo]")
        // callInfo must be set here. endTime is narrowed to Int for this request but passed whole
        // to the room cache.
        CallManager.markMissCallRead(callInfo!!.creator, callInfo!!.startTime, callInfo!!.endTime.toInt(), object : MessageCallback {
            override fun callBack(msg: Message) {
                if (msg.what == 0) {
                    FriendiumLog.verbose("$logTag [reportUnreadInfo] succ, start to notify main call list ...")
                    // Only code 0 is handled. Any other result leaves unreadCount and the
                    // notification unchanged.
                    unreadCount = 0
                    CallRoomCache.updateRoom(callInfo!!.creator, callInfo!!.startTime, callInfo!!.endTime)
                    EventBus.getDefault().post(CallModels.PositionWithTag(position, callInfo!!.creator))

                    VoipNotificationUtils.cancelMissCallNotification()
                }
            }
        })
    }

    private fun getCallListFromDb() {
        FriendiumLog.verbose("$logTag [getCallListFromDb]")
        // The first call fetches offset 0 and replaces the view's list. Later calls fetch from the
        // current size and append, so with 50 rows loaded the next query starts at 50.
        if (callInfoList == null) {
            callInfoList = CallManager.getCallListFromDbByRoomTag(callInfo!!.creator, 0, pageSize)
            view.showCallInfoList(callInfoList)

        } else {
            val list = CallManager.getCallListFromDbByRoomTag(callInfo!!.creator, callInfoList!!.size, pageSize)
            // A null page leaves both the list and the view unchanged.
            if (list != null) {
                callInfoList!!.addAll(list)
                view.appendCallInfo(list)
            }
        }
    }

    fun openChat() {
        // Opens a chat with the call's first user. Nothing happens when the call has no users.
        if (callInfo?.users != null && callInfo!!.users.size > 0) {
            ARouter.getInstance().build("/cyvabex_frienduim/chat")
                    .withInt("extra_buddy_type", 0)
                    .withLong("extra_target", callInfo!!.users[0].uuid)
                    .navigation()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventParams.UserCacheEvent) {
        FriendiumLog.verbose("$logTag [onEvent] UserCacheChangeEvent")
        // Re-renders the header so that changed user data is shown.
        view.showCallInfo(callInfo, unreadCount, position)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CallModels.EmptyMarker) {
        FriendiumLog.verbose("$logTag [onEvent] CallListUpdateFinish")
        // Without a loaded first row there is no anchor for fetching newer rows.
        if (callInfoList == null || callInfoList!!.size == 0) {
            return
        }

        val callInfo = callInfoList!![0]
        if (callInfo != null) {
            // Fetches rows relative to the current head and inserts them at the top of both the
            // list and the view. The new first row becomes callInfo, so later unread reports
            // target it.
            val callInfoListFromDb = CallManager.getCallListFromDbByRoomTagAndItem(callInfo)
            // 1.1 往头部插入
            callInfoList?.addAll(0, callInfoListFromDb)
            view.prependCallInfo(callInfoListFromDb)
            this.callInfo = callInfoList!![0]
        }

        FriendiumLog.verbose("$logTag [onEvent] [UserCacheChangeEvent] is isActivityVisibility:$isActivityVisible")
        if (isActivityVisible) {
            // 1.2 可见时直接上报未读，否则等待下次刷新
            reportUnreadInfo()
            pendingRefresh = false
        } else {
            pendingRefresh = true
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: VoipCommand) {
        FriendiumLog.verbose("$logTag [VoipEvent] action:" + event.action)
        // Action codes other than 100 and 101 are ignored.
        when (event.action) {
            100 -> view.onCallConnected()
            101 -> view.onCallEnded()
            else -> {}
        }
    }

    /**
     * Until this is called, EventBus keeps a reference to this presenter and keeps delivering
     * events to it and its view.
     */
    fun unregisterEvents() {
        EventBus.getDefault().unregister(this)
    }
}
