/*
 * Keeps a paged, in-memory list of call records for a CallListView and keeps that list in step
 * with the local database and the server. Local rows are read 50 at a time, and newer or older
 * history is pulled from the server. Each server item is resolved through its own
 * CallInfoTransCallback; the last callback to finish saves the batch and calls updateCallList,
 * which reloads from the database, recounts unread missed calls and updates the badge and
 * notification. EventBus events started from elsewhere trigger reloads, unread clearing and row
 * updates, so the instance registers itself on construction and must be unregistered later. The
 * helper classes in this package read and write callList, pulling and view directly, and each
 * entry's state field holds that room's unread missed-call count.
 */
package com.cyvabex.im.call.ui.history

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.cyvabex.im.R
import com.cyvabex.im.account.AccountManager3
import com.cyvabex.im.call.CallManager
import com.cyvabex.im.call.CallModels
import com.cyvabex.im.call.CallRoomCache
import com.cyvabex.im.call.bean.CallInfo
import com.cyvabex.im.call.bean.CallParticipant
import com.cyvabex.im.library.event.EventParams
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.milink.MiLinkClientAdapter
import com.cyvabex.im.proto.VoipC2S
import com.cyvabex.im.util.AsyncExecutor
import com.cyvabex.im.util.MessageCallback
import com.cyvabex.im.util.PreferenceUtils
import com.cyvabex.im.util.ToastUtils
import com.cyvabex.im.voip.VoipConfig
import com.cyvabex.im.voip.VoipNotificationUtils
import com.cyvabex.im.voip.VoipUtils
import com.cyvabex.im.voip.event.VoipType
import kotlin.jvm.internal.Ref
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CallHistoryPresenter(view: CallListView) {
    val logTag = "[CallPresenter]"

    /**
     * Index 0 is treated as the newest record. The list size is also the offset of the next
     * database page. CallInfoRefresher and MissCallReadCallback find and replace entries here by
     * index.
     */
    val callList = mutableListOf<CallInfo>()
    /**
     * Holds the unread missed-call entries of every room, rebuilt by countMissCalls. Its size
     * becomes the stored miss count and chooses the notification path in showUnreadMissCall.
     */
    private val missCallList = mutableListOf<CallInfo>()
    private val loadPageSize = 50
    /**
     * Lets only one loadOldCalls pull run at a time. It is cleared in the server callback and
     * again by CallInfoTransCallback once an old batch is saved.
     */
    var pulling = false
    /**
     * The server pull size equals the database page size, 50.
     */
    val updatePageSize = loadPageSize
    /**
     * The multi-select prompt needs more than 3 unread misses, so 4 or more.
     */
    private val missCallNotifyThreshold = 3
    var view: CallListView? = view
        private set

    /**
     * Registration happens at construction, so each instance needs a matching unregister call or
     * it keeps receiving events.
     */
    init {
        EventBus.getDefault().register(this)
    }

    /**
     * 拉取通话记录
     */
    fun startLoad() {
        FriendiumLog.verbose("$logTag [startLoad]")
        // Reading the database first lets callList.size pick the server direction: with local rows
        // and a logged-in client, newer calls are pulled; with none, the pull starts from the
        // oldest unread call. loadLastReadCall runs in both cases and fetches the read positions
        // that countMissCalls needs.
        AsyncExecutor.submitTask {

            loadCallListFromDb(true)

            if (callList.size != 0) {
                val client = MiLinkClientAdapter.getInstance()
                if (client.isLoggedIn) {
                    loadNewCalls()
                }
            } else {
                loadOldCalls()
            }

            loadLastReadCall()
        }
    }

    /**
     * 加载更多
     */
    fun loadMore() {
        FriendiumLog.verbose("$logTag [loadMore]")
        // Paging only continues an existing list; an empty list is left for startLoad or a server
        // pull to fill.
        if (callList.size == 0) {
            return
        }
        loadCallListFromDb(false)
    }

    /**
     * The stored count and notification are reset before any server report, so the badge clears at
     * once. Each room whose state is above 0 is then reported read by creator, start time and end
     * time, and MissCallReadCallback zeroes that row as each report succeeds.
     */
    private fun clearMissCallCount() {
        FriendiumLog.verbose("$logTag [clearMissCallCount] count:" + PreferenceUtils.getMissCallCount())
        PreferenceUtils.setMissCallCount(0)
        VoipNotificationUtils.cancelMissCallNotification()
        for (callInfo in callList) {
            if (callInfo.state > 0) {
                val roomTag = callInfo.creator
                CallManager.markMissCallRead(roomTag, callInfo.startTime, callInfo.endTime.toInt(), MissCallReadCallback(callInfo, this))
            }
        }
        view?.onDataLoaded()
        missCallList.clear()
    }

    /**
     * 删除通话记录
     */
    fun deleteCallList(list: List<CallInfo>?) {
        FriendiumLog.verbose("$logTag [deleteCallList] list:$list")

        // Loading is hidden again in the callback, or at once through the elvis branch when list
        // is null.
        view?.showLoading()
        list?.let { deleteList ->
            CallManager.deleteCallListWithGroup(deleteList, object : MessageCallback {
                override fun callBack(msg: Message) {
                    view?.hideLoading()
                    when (msg.what) {
                        0 -> {
                            // Each row's state is its unread count, so deleting rows with states 2
                            // and 1 lowers the stored count by 3 from CallManager.unReadCount.
                            var deleteMiss = 0
                            //删除的未读
                            deleteList.forEach {
                                deleteMiss += it.state
                            }
                            PreferenceUtils.setMissCallCount(CallManager.unReadCount - deleteMiss)
                            view?.onDataLoaded()
                            view?.onDeleteSuccess()
                        }
                        1 -> {
                            ToastUtils.showShortToast(R.string.sync_failed)
                            view?.onReset()
                        }
                    }
                }

            })
        } ?: view?.hideLoading()
    }

    /**
     * Reads the page that starts at the current size; for example, with 50 rows loaded it asks for
     * rows 50 to 99. On init an empty page is dropped without telling the view, so the server pull
     * decides what appears. The first page goes to onCallListLoaded and later pages to
     * onCallListRefreshed. updateCallList clears the list first, so its reload always counts as a
     * first page, even when it is empty.
     */
    private fun loadCallListFromDb(isInit: Boolean) {
        FriendiumLog.verbose("$logTag [getCallListFromDb] isInit:$isInit")
        val startIndex = callList.size
        val list = CallManager.getCallListFromDbPage(startIndex, loadPageSize)
        if (isInit && list.size == 0) {
            return
        }
        if (callList.size == 0) {
            view?.onCallListLoaded(list)
        } else {
            view?.onCallListRefreshed(list)
        }
        callList.addAll(list)
    }

    /**
     * 加载老数据
     */
    internal fun loadOldCalls() {
        // The pulling check runs inside the serial task, so a request queued while a pull is in
        // flight returns at once. With no oldest unread call, the pull starts from sequence 0 and
        // 0.
        AsyncExecutor.submitTaskSerial {
            FriendiumLog.verbose("$logTag [getOldCallList]")
            if (pulling) {
                FriendiumLog.verbose("$logTag [getOldCallList] is pull old ing...")
                return@submitTaskSerial
            }
            pulling = true
            var roomSeq: Long = 0
            var roomUserSeq = 0
            CallManager.getOldestUnreadCall()?.let {
                FriendiumLog.verbose("$logTag [getOldestCallInfo] roomSeq:${it.startTime}  userSeq:${it.endTime}")
                roomSeq = it.startTime
                roomUserSeq = it.endTime.toInt()
            }
            CallManager.pullCallListOld(AccountManager3.getInstance().uuid, roomSeq, roomUserSeq, updatePageSize, object : MessageCallback {
                override fun callBack(msg: Message) {
                    when (msg.what) {
                        0 -> {
                            FriendiumLog.verbose("$logTag [getOldCallList] succ")
                            handleCallListResult(msg.obj, false)
                        }
                        1 -> {
                            FriendiumLog.error("$logTag [getOldCallList] error, msg:${msg.obj}")
                            // On error the view still receives the current list.
                            view?.onCallListLoaded(callList)
                        }
                    }
                    // The flag is cleared after either outcome of the server call.
                    pulling = false
                }
            })


        }
    }

    /**
     * 加载最新数据
     */
    internal fun loadNewCalls() {
        // Unlike loadOldCalls there is no in-flight guard, so overlapping event triggers can each
        // start a pull. The newest known call is the anchor, or 0 and 0 when there is none, and
        // errors are only logged.
        AsyncExecutor.submitTaskSerial {
            FriendiumLog.verbose("$logTag [getNewCallList]")
            var roomSeq: Long = 0
            var roomUserSeq: Int = 0
            getFirstCallInfo()?.let {
                roomSeq = it.startTime
                roomUserSeq = it.endTime.toInt()
            }
            CallManager.pullCallListNew(AccountManager3.getInstance().uuid, roomSeq, roomUserSeq, updatePageSize, object : MessageCallback {
                override fun callBack(msg: Message) {
                    when (msg.what) {
                        0 -> {
                            FriendiumLog.verbose("$logTag [pullCallListNew] succ...")
                            handleCallListResult(msg.obj, true)
                        }
                        1 -> {
                            FriendiumLog.error("$logTag [getNewCallList] error, msg:${msg.obj}")
                        }
                    }
                }
            })
        }
    }

    /**
     * 获得列表中第一个通话记录（最新的记录）
     */
    private fun getFirstCallInfo(): CallInfo? {
        if (callList.size == 0) {
            return CallManager.getLatestUnreadCall()
        } else {
            val callId = callList[0].roomId
            return if (callId.startsWith(CallManager.localCallPrefix)) {
                CallManager.getLatestUnreadCall()
            } else {
                callList[0]
            }
        }
    }

    /**
     * Pulling newer calls expects a GetCallListRsp, and pulling older calls expects a
     * SyncCallListRsp. The Ref holders let every per-item callback share one hasMore flag and one
     * uuid. A null item list does nothing, and an empty one hands the view the current list. After
     * an empty pull of newer calls, a status check is first scheduled for the newest pending call.
     */
    private fun handleCallListResult(result: Any, isPullNew: Boolean) {
        FriendiumLog.verbose("$logTag [handleCallListResult] isPullNew:$isPullNew")
        val hasMore = Ref.BooleanRef()
        var callInfoList: List<VoipC2S.CallInfo>? = null
        if (isPullNew) {
            val callListRsp = result as VoipC2S.GetCallListRsp
            callInfoList = callListRsp.callList
            hasMore.element = callListRsp.hasMore()
        } else {
            val callListRsp = result as VoipC2S.SyncCallListRsp
            callInfoList = callListRsp.callList
            hasMore.element = callListRsp.hasMore()
        }
        val uuid = Ref.LongRef()
        uuid.element = AccountManager3.getInstance().uuid
        callInfoList?.let {
            FriendiumLog.verbose("$logTag [handleCallListResult] get callList size:${it.size}")
            if (it.size == 0) {
                if (isPullNew) {
                    checkNewestCallList()
                }
                view?.onCallListLoaded(callList)
                return
            }
            //各回调共享的计数与结果
            val succCount = Ref.IntRef()
            succCount.element = 0
            val finalList = Ref.ObjectRef<MutableList<CallInfo>>()
            finalList.element = mutableListOf()
            // Each server item gets its own callback, but they all share succCount and finalList.
            // The callback whose count reaches it.size writes the whole batch and decides whether
            // to keep paging.
            for (tmpCallInfo in it) {
                CallManager.handleServerCallInfo(tmpCallInfo, 0, CallInfoTransCallback(finalList, succCount, it, this, isPullNew, uuid, hasMore))
            }
        }
    }

    /**
     * Only the first 50 rows are reloaded, so rows paged in by loadMore beyond that are dropped.
     * The recount and notification then run against the fresh list.
     */
    internal fun updateCallList() {
        FriendiumLog.verbose("$logTag [updateCallList]...")
        callList.clear()
        loadCallListFromDb(false)
        countMissCalls()
        showUnreadMissCall()
    }

    /**
     * For each row, the participant entry in CallRoomCache.roomMap keyed by creator supplies the
     * join time and role; both stay 0 when the map is null or has no entry. Those values limit
     * which misses CallManager counts as unread. For example, rooms with 2 and 0 unread get states
     * 2 and 0, and missCallList ends up with 2 entries.
     */
    private fun countMissCalls() {
        FriendiumLog.verbose("$logTag [countMissCallInfo] start ...")
        missCallList.clear()
        for (callInfo in callList) {
            var joinTime: Long = 0
            var role = 0
            CallRoomCache.roomMap?.let {
                if (it.containsKey(callInfo.creator)) {
                    val curParticipant = it[callInfo.creator]
                    if (curParticipant != null) {
                        joinTime = curParticipant.joinTime
                        role = curParticipant.role
                    }
                }
            }
            val unReadMissCallListByRoomTag = CallManager.getUnReadMissCallListByRoomTag(callInfo.creator, joinTime, role)
            FriendiumLog.verbose("$logTag [countMissCallInfo] unReadSize:" + unReadMissCallListByRoomTag.size)
            callInfo.state = unReadMissCallListByRoomTag.size
            view?.updateItem(callList.indexOf(callInfo), callInfo)
            missCallList.addAll(unReadMissCallListByRoomTag)
        }
    }

    /**
     * Takes the first row that getFirstNeedUpdateCallInfo selects and posts a single
     * CallInfoRefresher for it on the main looper after 60000 ms. Nothing here repeats the check
     * after that.
     */
    internal fun checkNewestCallList() {
        FriendiumLog.verbose("$logTag [checkNewestCallList]")
        val latestOne = getFirstNeedUpdateCallInfo()
        latestOne?.let {
            FriendiumLog.verbose("$logTag endTime:" + it.updateTime + "  peers:" + it.users + "  needUpdate:" + it.isVideo)
            if (it.isVideo || it.updateTime == 1L) {
                FriendiumLog.verbose("$logTag stat to update callinfo after 60s..")
                //60s后拉取第一条呼叫的状态
                val runnable = CallInfoRefresher(it, this)
                Handler(Looper.getMainLooper()).postDelayed(runnable, 60000)
            }
        }
    }

    /**
     * 获取room中最后已经已读的位置
     */
    private fun loadLastReadCall() {
        // On success the returned map replaces CallRoomCache.roomMap, and only then are misses
        // recounted and the notification chosen, since the count depends on those join times. A
        // failure is only logged and leaves the previous map and counts as they were.
        FriendiumLog.verbose("$logTag [getLastReadCall]")
        CallManager.getLastReadCall(object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        msg.obj?.let {
                            if (it is Map<*, *>) {
                                CallRoomCache.roomMap = it as HashMap<String, CallParticipant>
                                FriendiumLog.verbose("$logTag [getLastReadCall] size:${CallRoomCache.roomMap?.size}")
                                //统计所有未读的miss call infos
                                countMissCalls()
                                //决定是否显示notification
                                showUnreadMissCall()
                            }

                        }
                    }
                    1 -> {
                        FriendiumLog.verbose("$logTag [getLastReadCall] failed...")
                    }
                }
            }
        })
    }

    /**
     * Stores the miss count and refreshes the view before choosing a notification. The
     * multi-select prompt needs an API level above LOLLIPOP_MR1 (22) and more than 3 misses. The
     * first time it is shown, both tip preferences are set; after that it appears only while
     * canNotifyTips holds. Two or more misses are summed up by MissCallNotifier on the serial
     * executor.
     */
    @Synchronized
    private fun showUnreadMissCall() {
        FriendiumLog.verbose("$logTag [showUnreadMissCall] miss call list size:" + missCallList.size)
        PreferenceUtils.setMissCallCount(missCallList.size)
        view?.onDataLoaded()
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (missCallList.size > missCallNotifyThreshold) {
                if (!PreferenceUtils.isNotifyTipsEverShown()) {//从未显示过
                    view?.onEnterMultiSelect()
                    PreferenceUtils.setNotifyTipsEverShown(true)
                    PreferenceUtils.setCanNotifyTips(true)
                } else if (PreferenceUtils.canNotifyTips()) {
                    view?.onEnterMultiSelect()
                }
            }
        }

        if (missCallList.size == 0) {
            FriendiumLog.verbose("$logTag [showUnreadMissCall] miss call size after check repeat is 0")
            return
        }
        // A single missed call posts its own notification only if isAudioRoomType accepts its
        // callType. Any earlier one is cancelled first.
        if (missCallList.size == 1) {
            val callInfo = missCallList[0]
            if (!VoipUtils.isAudioRoomType(callInfo.callType)) {
                FriendiumLog.verbose("$logTag [showUnreadMissCall] this push has bean show...")
                return
            }
            VoipNotificationUtils.cancelMissCallNotification()
            FriendiumLog.verbose("$logTag show notificatio, roomSeq:" + callInfo.startTime + " roomUserSeq:" + callInfo.endTime)
            VoipNotificationUtils.startNotification(callInfo.duration, callInfo.startTime.toString(),
                    callInfo.endTime.toInt(), callInfo.callType, VoipConfig.CallAction.notifyIdMissed)
            return
        }
        //超过1条
        AsyncExecutor.submitTaskSerial(MissCallNotifier(missCallList, this))
    }

    /**
     * 获得需要确认状态的第一个通话详情
     */
    private fun getFirstNeedUpdateCallInfo(): CallInfo? {
        FriendiumLog.verbose("$logTag [getFirstNeedUpdateCallInfo]")
        if (callList.size == 0) {
            FriendiumLog.verbose("$logTag [getFirstNeedUpdateCallInfo] null ")
            return null
        }
        for (callInfo in callList) {
            if (callInfo.isVideo || callInfo.updateTime == 1L) {
                FriendiumLog.verbose("$logTag [getFirstNeedUpdateCallInfo] room:" + callInfo.startTime + "  roomUserSeq:" + callInfo.endTime)
                return callInfo
            }
        }
        FriendiumLog.verbose("$logTag [getFirstNeedUpdateCallInfo] null ")
        return null
    }

    /**
     * Event type codes: 0 syncs from the server, newer calls if rows exist and older calls
     * otherwise. 1 reloads from the database. 3 pulls newer calls. 10 only redraws. 11 clears all
     * unread misses. Other codes are logged, and a null event is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(voipType: VoipType?) {
        voipType?.let {
            when (it.type) {
                0 -> {
                    FriendiumLog.verbose("$logTag [onEvent] will udpate callhistory from server")
                    if (callList.size > 0) {
                        loadNewCalls()
                    } else {
                        loadOldCalls()
                    }
                }
                1 -> {
                    FriendiumLog.verbose("$logTag [onEvent] will udpate callhistory from local")
                    updateCallList()
                }
                3 -> {
                    FriendiumLog.verbose("$logTag [onEvent] will udpate callhistory from server reconnet")
                    // 拉新列表
                    loadNewCalls()
                }
                10 -> {
                    FriendiumLog.verbose("$logTag [onEvent] miss call push")
                    view?.onDataLoaded()
                }
                11 -> {
                    FriendiumLog.verbose("$logTag [onEvent] will clear miss call push...")
                    clearMissCallCount()
                }
                else -> {
                    FriendiumLog.error("$logTag [onEvent] error type...")
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(signOutEvent: EventParams.LogoutEvent) {
        view?.onThemeChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CallModels.RoomPosition) {
        FriendiumLog.verbose("$logTag [onEvent] CallAvatarChange")
        view?.updateItemAvatar(event.position)
    }

    /**
     * The event position is one higher than the callList index, so position 3 reads callList[2]. A
     * count of 0 goes to onSelectCountChanged; any other count is stored in callMode and the row
     * is redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(position: CallModels.MicPosition) {
        FriendiumLog.verbose("$logTag [onEvent] CallGroupCountChange")
        val realPosition = position.position - 1
        val callInfo = callList[realPosition]
        val aftercheck = CallManager.countCallListByRoomTag(callInfo.creator)
        FriendiumLog.verbose("$logTag [onEvent] CallGroupCountChange count:$aftercheck")
        if (aftercheck == 0) {
            view?.onSelectCountChanged(realPosition)
        } else {
            callInfo.callMode = aftercheck
            view?.updateItem(realPosition, callInfo)
        }
    }


    /**
     * A position of -1, or a row whose creator differs from event.roomTag, means the list and the
     * event disagree, so everything is recounted. Otherwise the room is marked read up to that
     * row's times, and its unread count is subtracted from the total; for example, a total of 7
     * with 2 in this room stores 5. The row's state is then zeroed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CallModels.PositionWithTag) {
        FriendiumLog.verbose("$logTag [onEvent] CallGroupUnreadChange")
        FriendiumLog.verbose("$logTag [onEvent] CallGroupUnreadChange position:" + event.position)
        if (event.position == -1) {
            refreshMissCalls()
            return
        }
        val callInfo = callList[event.position]
        if (callInfo.creator != event.roomTag) {
            refreshMissCalls()
            return
        }
        FriendiumLog.verbose("$logTag [onEvent] CallGroupUnreadChange unreadCount:" + callInfo.state)
        if (callInfo.state == 0) {//无未读miss call
            return
        }
        CallRoomCache.updateRoom(callInfo.creator, callInfo.startTime, callInfo.endTime)
        val missOfthis = callInfo.state
        PreferenceUtils.setMissCallCount(CallManager.unReadCount - missOfthis)
        VoipNotificationUtils.cancelMissCallNotification()
        callInfo.state = 0
        view?.updateItem(event.position, callInfo)
        view?.onDataLoaded()
    }

    /**
     * Recounts and stores the total without running any notification logic.
     */
    private fun refreshMissCalls() {
        countMissCalls()
        PreferenceUtils.setMissCallCount(missCallList.size)
        view?.onDataLoaded()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventParams.UserCacheEvent) {
        FriendiumLog.verbose("$logTag [onEvent] UserCacheChangeEvent")
        view?.onUpdateAll()
    }

    /**
     * Stops event delivery. Until this runs, EventBus keeps a reference to the presenter and its
     * view.
     */
    fun unregister() {
        EventBus.getDefault().unregister(this)
    }
}
