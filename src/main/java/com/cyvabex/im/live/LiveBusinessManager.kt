/*
 * Runs the client side of a group live room. It holds the current LiveRoom, the user's role in it
 * and a small state machine (liveState), and sends requests through LiveSignalManager. It turns
 * the replies and server pushes into EventBus events and ZegoEngineManager calls. initLive creates
 * a LiveRequestCallback and asks for room info; the callback ignores replies once it is no longer
 * the current callback or the room has changed. handleRoomInfo then joins the engine room, seats
 * guests and starts the heartbeat and timer loops on a main-looper handler. exitLive, exitGroup,
 * resetLive and the role-check timeout tear state down through clearAll or resetForce.
 */
package com.cyvabex.im.live

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import com.cyvabex.im.R
import com.cyvabex.im.account.AccountManager3
import com.cyvabex.im.cache.group.GroupCacheManager
import com.cyvabex.im.cache.user.UserCache
import com.cyvabex.im.cache.user.UserCacheManager
import com.cyvabex.im.chat.ChatManager
import com.cyvabex.im.group.GroupServerHelper
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.library.log.VoipLog
import com.cyvabex.im.live.bean.LiveRoom
import com.cyvabex.im.live.bean.LiveUserInfo
import com.cyvabex.im.live.bean.RewardInfo
import com.cyvabex.im.live.listener.LiveEventListener
import com.cyvabex.im.live.signal.LiveGroupEvents.ApplyResult
import com.cyvabex.im.live.signal.LiveGroupEvents.GroupIdHolder
import com.cyvabex.im.live.signal.LiveGroupEvents.GroupRef
import com.cyvabex.im.live.signal.LiveGroupEvents.KickEvent
import com.cyvabex.im.live.signal.LiveGroupEvents.LiveEndEvent
import com.cyvabex.im.live.signal.LiveGroupEvents.LiveGroupState
import com.cyvabex.im.live.signal.LiveGroupEvents.LiveProfit
import com.cyvabex.im.live.signal.LiveGroupEvents.LiveStartEvent
import com.cyvabex.im.live.signal.LiveGroupEvents.LiveStateChange
import com.cyvabex.im.live.signal.LiveGroupEvents.LiveTimeHolder
import com.cyvabex.im.live.signal.LiveGroupEvents.MicOffEvent
import com.cyvabex.im.live.signal.LiveGroupEvents.MuteEvent
import com.cyvabex.im.live.signal.LiveGroupEvents.NullableGroupId
import com.cyvabex.im.live.signal.LiveGroupEvents.OperatorHolder
import com.cyvabex.im.live.signal.LiveGroupEvents.RejectFlag
import com.cyvabex.im.live.signal.LiveGroupEvents.SeatChange
import com.cyvabex.im.live.signal.LiveGroupEvents.SeatIdHolder
import com.cyvabex.im.live.signal.LiveGroupEvents.SeatIndexHolder
import com.cyvabex.im.live.signal.LiveGroupEvents.SeatJoinEvent
import com.cyvabex.im.live.signal.LiveGroupEvents.SeatLeaveEvent
import com.cyvabex.im.live.signal.LiveGroupEvents.SeatVoice
import com.cyvabex.im.main.app.AppEnv
import com.cyvabex.im.proto.LiveC2S
import com.cyvabex.im.util.AsyncExecutor
import com.cyvabex.im.util.ToastUtils
import com.cyvabex.im.voip.VoipBusinessManager
import com.cyvabex.im.voip.VoipUtils
import com.cyvabex.im.zego.ZegoEngineManager
import org.greenrobot.eventbus.EventBus

object LiveBusinessManager {
    val TAG = "[LiveBusinessManager]"
    /**
     * Handler message codes for the three loops in init: the 5 s heartbeat, the 1 s live timer and
     * the delayed role check that resets the room.
     */
    val MSG_HEARTBEAT = 100
    val MSG_LIVE_TIMER = 101
    val MSG_ROLE_CHECK = 110
    /**
     * Period of the heartbeat loop: each MSG_HEARTBEAT sends one heartbeat and schedules the next
     * one 5000 ms later.
     */
    val RETRY_DELAY = 5000L
    /**
     * A successful heartbeat arriving more than 120000 ms after the previous success makes
     * onStatus fetch room info again.
     */
    val HEARTBEAT_TIMEOUT = 2 * 60 * 1000L
    /**
     * 120000 + 10000 = 130000 ms: the delay after a failed heartbeat before MSG_ROLE_CHECK fires
     * and calls resetForce, unless a later success cancels it.
     */
    val HEARTBEAT_INTERVAL = HEARTBEAT_TIMEOUT + 10000L
    /**
     * getRoleOf checks the roles in this order: anchor, then seated guest, then applicant, and
     * audience when none matches.
     */
    val ROLE_ANCHOR = 0
    private val ROLE_GUEST = 1
    private val ROLE_APPLY = 2
    private val ROLE_AUDIENCE = 3
    /**
     * handleAnchorAckGuestApply refuses to accept more applicants once seatCount reaches this
     * value.
     */
    private val maxGuests = 4
    /**
     * Passed to getRoomInfo and echoed back to onDetail. connectCheckType marks a recheck after
     * reconnecting or a heartbeat gap; initCheckType marks the first fetch from initLive.
     */
    val connectCheckType = 1
    val initCheckType = 2
    /**
     * Only the instance stored here acts on replies: every LiveRequestCallback method returns
     * early unless it is this object. Setting it to null therefore drops all replies still in
     * flight.
     */
    var callback: LiveEventListener? = null
        private set

    /**
     * Null until the post in init runs on the main looper, so before that every handler?.send call
     * does nothing.
     */
    var handler: Handler? = null

    /**
     * Last online flag reported per uid. updateVoice uses it to post SeatVoice only when a user's
     * flag changes.
     */
    private val userOnlineMap = HashMap<Long, Boolean>()

    // 记录engine服务心跳更新时间
    var heartbeatTime = 0L

    // liveId ---- same as groupId
    var liveInfo: LiveRoom? = null
        private set

    /**
     * Stamp given by the caller of initLive. exitLive ignores any request whose hashCode differs,
     * so a stale exit from an earlier initLive cannot tear down a newer session.
     */
    var groupHashCode = 0
        private set

    /**
     * Hangups that failed, queued by LiveRequestCallback and LeaveHangupCallback. Each RewardInfo
     * holds the roomId in name, the uid in timestamp and the uptime of the failure in count.
     */
    val retryList: MutableList<RewardInfo> = ArrayList()

    /**
     * Scratch collections reused by handlePushAnchorGetGuestApply, which clears them at the start
     * of each call under its lock.
     */
    private val applyUidSet: MutableSet<Long> = LinkedHashSet()
    private val removedUids: MutableList<Long> = ArrayList()

    // 状态机，6为直播中
    var liveState = 0
        private set

    // 0: 主播，1: 非主播，2: 未知
    var currentLiveRoleInGroup = 2
    private var resetPending = false
    /**
     * Set while a connect-type room info request is pending. initCallback, clearAll and onDetail
     * reset it.
     */
    private var networkConnected = false

    // 获取当前用户在群中角色
    val currentRoleInGroup: Int
        get() = getRoleOf(currentUid)

    // 获取申请连麦列表
    val applyList: List<LiveUserInfo>?
        get() = liveInfo?.applyList

    val isLiving: Boolean
        get() = liveState == 6

    val isAnchorOrGuest: Boolean
        get() {
            val role = currentRoleInGroup
            return role == ROLE_ANCHOR || role == ROLE_GUEST
        }

    val isLivingByEngine: Boolean
        get() = ZegoEngineManager.isInEngineRoom && ZegoEngineManager.roomType == ZegoEngineManager.LIVE_MODE

    val isPublishStreamSucc: Boolean
        get() = ZegoEngineManager.isSpeakerOn

    /**
     * Falls back to 0 when AccountManager3 has no instance.
     */
    private val currentUid: Long
        get() {
            val account = AccountManager3.getInstance()
            return account?.uuid ?: 0
        }

    /**
     * False whenever liveInfo is null, so every reply gated on this check is dropped after the
     * room is gone.
     */
    fun isCurrentRoom(roomId: String): Boolean {
        return liveInfo?.roomIdText == roomId
    }

    // 初始化直播组件
    fun initLive(groupId: Long, newGlobalHashCode: Int) {
        // Order matters here. The hash code is stored first, so the exitLive call below passes its
        // own check. A live session in another group is left before a new LiveRoom is made. The
        // new callback is installed before the room info request, so that request's reply is
        // accepted.
        VoipLog.log(TAG + " [init] groupId:" + groupId + "  liveInfo groupId:" + liveInfo?.roomId + " isLiving:" + isLiving + " versin:2.0.0.2")

        groupHashCode = newGlobalHashCode
        // exitLive ends in clearAll, which sets liveState to 0, so the !isLiving branch below then
        // builds a fresh LiveRoom for groupId. If the session is already live in this same group,
        // liveInfo is kept.
        liveInfo?.let { live-> if (live.roomId != groupId && isLiving) {
            exitLive(live.roomId, groupHashCode)
        } }
        if (!isLiving) {
            liveInfo = LiveRoom().also { it.roomId = groupId }
            GroupCacheManager.getCachedGroupInfo(groupId)?.let { groupInfo->
                liveInfo?.ownerId = groupInfo.ownerId
            }
        }
        initCallback()
        // Marks the room as loading; onDetail later overwrites this with 2, 6 or 7 from the
        // response code.
        liveState = 1

        if (isInLivePlayingSet(groupId)) {
            VoipLog.log("$TAG [init] livePlayingSet has this groupId:$groupId, start show liveBefore")
            EventBus.getDefault().post(NullableGroupId(groupId))
        }

        // The reply reaches onDetail with initCheckType. That path also triggers
        // checkCurrentUserRole and, when room data is present, handleRoomInfo.
        LiveSignalManager.getRoomInfo(liveInfo!!.roomIdText, initCheckType, callback)
    }

    @Synchronized
    fun onNetWorkConnect(roomId: Long) {
        VoipLog.log(TAG + " [onNetWorkConnect] groupId:" + roomId)
        // The flag stays true from here until onGetRoomInfoResult, initLive or clearAll clears
        // it. Repeated connect events while that request is pending are ignored.
        if (networkConnected) {
            return  // 防止本地重复处理
        }
        // Queued hangups are resent before the guard below, so they go out even when the reconnect
        // is for another room or liveInfo is null.
        checkHangupRetry()
        // Only a reconnect for the current, nonzero room sends a connect-type recheck; its reply
        // goes through onDetail's connectCheckType branch.
        liveInfo?.let { live->
            if (roomId == live.roomId && live.roomId != 0L) {
                networkConnected = true
                LiveSignalManager.getRoomInfo(live.roomIdText, connectCheckType, callback)
            }
        }
    }

    // 在有网络的情况下恢复挂断请求
    private fun checkHangupRetry() {
        // Resends hangups queued within the last 30 s and drops older ones.
        VoipLog.log(TAG + " [checkHangupRetry] retry List:" + retryList.size)
        if (retryList.size == 0) {
            return
        }
        // The list is copied and cleared before resending, so failures re-queued by the callbacks
        // during this loop are not resent again in the same pass.
        val temp: MutableList<RewardInfo> = ArrayList()
        temp.addAll(retryList)
        retryList.clear()
        for (hangup in temp) {
            // count holds the uptime at queueing. Queued at 100000 ms and checked at 125000 ms
            // gives 25000, so it is resent; checked at 140000 ms gives 40000, so it is dropped.
            if (SystemClock.uptimeMillis() - hangup.count > 30 * 1000) continue

            LiveSignalManager.sendHangUp(hangup.name, hangup.timestamp, callback)
        }
    }

    // 更新当前直播收益
    @Synchronized
    fun updateCoins(addCoin: Long) {
        VoipLog.log(TAG + " [updateCoins] addCoin:" + addCoin)
        // Adds addCoin to the room's running lastEventTime right away. At most once a minute it
        // also asks the server for the real total, which onValue writes over the local sum.
        // handleRoomInfo calls this with 0 just to trigger that sync.
        liveInfo?.let { live->
            live.lastEventTime += addCoin
            // 每1min强制同步一次
            if (SystemClock.uptimeMillis() - live.lastActiveTime > 1000 * 60) {
                LiveSignalManager.getLiveProfit(live.roomIdText, callback)
                live.lastActiveTime = SystemClock.uptimeMillis()
            }
        }
    }

    // 获取房间信息后处理当前状态
    private fun handleCurrentUserAnchorResult(resultCode: Int, respData: Any?) {
        // Handles the reply to checkCurrentUserRole. It sets currentLiveRoleInGroup (0 for anchor,
        // 1 for not anchor, 2 for unknown) and may post NullableGroupId for the pre-live view.
        VoipLog.log(TAG + " [handleCurrentUserAnchorResult] code:" + resultCode + " data:" + respData)
        when (resultCode) {
            -1 -> {
                currentLiveRoleInGroup = 2
                val live = liveInfo
                if (live != null && !isLiving && isInLivePlayingSet(live.roomId)) {
                    VoipLog.log(TAG + " [handleCurrentUserAnchorResult] start show beforeEvent 11 ")
                    EventBus.getDefault().post(NullableGroupId(live.roomId))
                }
            }
            0 -> {
                // For code 0, respData must be a Boolean: true makes the user the anchor (0),
                // false makes them a non-anchor (1).
                currentLiveRoleInGroup = if (!(respData  as Boolean)) {
                    1
                } else {
                    0
                }
                // Parsed as (!isLiving && anchor) || liveState == 2. So the pre-live event is
                // posted for an anchor of a room that is not live, and for anyone when the room
                // info reply had code -1.
                if (!isLiving && currentLiveRoleInGroup == 0 || liveState == 2) {
                    VoipLog.log("$TAG [handleCurrentUserAnchorResult] start show beforeEvent 11 ")
                    EventBus.getDefault().post(NullableGroupId(liveInfo?.roomId))
                }
            }
            30009 -> {
                currentLiveRoleInGroup = 1
                val live = liveInfo
                if (live != null && !isLiving && isInLivePlayingSet(live.roomId)) {
                    VoipLog.log("$TAG [handleCurrentUserAnchorResult] start show beforeEvent 22 ")
                    EventBus.getDefault().post(NullableGroupId(live.roomId))
                }
            }
            // Marks the user as non-anchor and posts LiveGroupState(false, roomId). liveInfo must
            // be set here.
            30102 -> {
                currentLiveRoleInGroup = 1
                EventBus.getDefault().post(LiveGroupState(false, liveInfo!!.roomId))
            }
        }
    }

    // 检查用户在群组中角色
    fun checkCurrentUserRole() {
        VoipLog.log(TAG + " [checkCurrentUserRole] currentUid:" + currentUid + " liveInfo:" + liveInfo)
        // The reply arrives in LiveRequestCallback.onObject, which hands it to
        // handleCurrentUserAnchorResult. liveInfo must be non-null before this is called.
        GroupServerHelper.checkIsLiveAnchor(liveInfo!!.roomId, currentUid, callback)
    }

    // 是否可以进入直播间
    fun canEnterLive(): Boolean {
        // Returns false when the current user is the anchor, holds a seat or has a pending
        // application. With no liveInfo at all it returns true.
        liveInfo?.let { live->
            if (live.isAnchor(currentUid)) {
                return false
            }
            // 如果申请了或者已经是连麦用户，就不允许再进入
            if (live.isSeated(currentUid)) {
                return false
            }
            if (live.hasApplyUid(currentUid)) {
                return false
            }
        }
        return true
    }

    // 设置engine模块
    fun setEngineFlag(needSpeaker: Boolean) {
        ZegoEngineManager.enableSpeaker(needSpeaker)
    }

    // 判断groupId是否在livePlayingSet中
    fun isInLivePlayingSet(groupId: Long): Boolean {
        return ChatManager.getInstance().syncIds.contains(groupId)
    }

    // 退出直播间
    fun exitLive(groupId: Long?, hashCode: Int) {
        // Exits only when groupId matches the current nonzero room and hashCode matches
        // groupHashCode. A null groupId is refused unless the room id is 0.
        VoipLog.log(TAG + " [exitLive] isLiving:" + isLiving + " isVoiping:" + VoipBusinessManager.isInCall + " groupId:" + groupId + "  liveInfo:" + liveInfo?.roomId)
        liveInfo?.let { live->
            val roomId = live.roomId
            if ((groupId == null || roomId != groupId) && live.roomId != 0L) {
                VoipLog.log(TAG + " [exitLive] wrong groupId， groupId:" + groupId + " current groupId:" + liveInfo?.roomId)
                return
            }
        }
        // Example: initLive(A, 5) followed by a late exitLive(A, 4) logs and returns, leaving the
        // newer session running.
        if (hashCode != groupHashCode) {
            VoipLog.log(TAG + " [exitLive] wrong group hashcode, new:" + hashCode + "  old:" + groupHashCode + " groupId:" + groupId)
            return
        }

        // 观众不需要挂断
        if (currentRoleInGroup != ROLE_AUDIENCE) {
            // The anchor's hangup goes out with LeaveHangupCallback because clearAll runs right
            // after. Guests and applicants send a plain hangup.
            startHangup(currentRoleInGroup == ROLE_ANCHOR)
        }
        // The engine room is kept while a VoIP call is active, since that call may be using the
        // same engine.
        if (!VoipBusinessManager.isInCall) {
            ZegoEngineManager.leaveRoom()
        }

        // Nulling the callback before clearAll drops every reply to requests already in flight.
        // An anchor's failed hangup is still queued for retry by LeaveHangupCallback.
        callback = null

        clearAll()
    }

    // 暂时离开直播间，不发送任何业务指令
    fun holdLiveForWhile() {
        // Pauses the live without leaving the group. The anchor and guests hang up through
        // handleAnchorOrGuestEndLive, an applicant withdraws the application, and the audience
        // only leaves the engine room. Heartbeats are stopped in every case, and resumeLive can
        // rejoin later.
        VoipLog.log(TAG + " [holdLiveForWhile] isLiving:" + isLiving)
        if (!isLiving) return
        liveInfo?.let { live->
            when (currentRoleInGroup) {
                ROLE_ANCHOR -> {
                    // For the anchor this sends a hangup and leaves the RTC room; the anchor has
                    // no seat to clear.
                    handleAnchorOrGuestEndLive(true, true, 0)
                }
                ROLE_GUEST -> {
                    // Needs AccountManager3 to be available. The seat is cleared locally and UI
                    // events are posted after the hangup.
                    handleAnchorOrGuestEndLive(false, true, live.getSeatIndex(AccountManager3.getInstance()!!.uuid))
                }
                ROLE_APPLY -> {
                    cancelApplyList()
                    ZegoEngineManager.leaveRoom()
                }
                ROLE_AUDIENCE -> {
                    if (!VoipBusinessManager.isInCall) {
                        ZegoEngineManager.leaveRoom()
                    }
                }
            }
        }
        stopSendHeartBeat()
        // Turns the speaker back on once publishing has stopped.
        setEngineFlag(true)
    }

    // 非退出群组恢复加入
    fun resumeLive() {
        VoipLog.log("$TAG [resumeLive]")
        if (!isLiving) return
        // The task keeps a reference to the LiveRoom as it is now and joins its engine room after
        // a 1 s delay on the app handler. It does not check again whether the live is still going.
        liveInfo?.let { live-> AppEnv.getHandler().postDelayed(ResumeLiveTask(live), 1000) }
    }

    fun onAccountLogout() {
        VoipLog.log("$TAG [accountLogout]")
        // Leaves the engine room even during a VoIP call, then goes through the same teardown as
        // leaving the group.
        ZegoEngineManager.leaveRoom()
        exitGroup()
    }

    // 离开群组 or 解散群组
    fun exitGroup() {
        VoipLog.log(TAG + " [exitGroup] isLiving:" + isLiving + " currentUserRole:" + currentRoleInGroup)
        // Only a live room with a non-audience role needs a hangup; the anchor's goes out with
        // LeaveHangupCallback.
        if (isLiving && currentRoleInGroup != ROLE_AUDIENCE) {
            startHangup(currentRoleInGroup == ROLE_ANCHOR)
        }
        // Setting the role to non-anchor before resetForce keeps resetForce from posting
        // NullableGroupId for the pre-live view.
        currentLiveRoleInGroup = 1
        resetForce()
    }

    // resetState
    @Synchronized
    fun resetLive(groupId: Long) {
        VoipLog.log("$TAG [reset] currentLiveRoleINGroup:$currentLiveRoleInGroup groupid:$groupId currentGroupid:${liveInfo?.roomId}")
        // Does nothing when liveInfo is null or belongs to another group.
        liveInfo?.let { live->
            if (live.roomId != groupId) {
                return
            }
            resetForce()
        }
    }

    // reset业务
    private fun resetForce() {
        // Unlike clearAll, this keeps callback and liveInfo's identity, so later replies for the
        // same room are still handled. It sets liveState to 7 and cancels every pending handler
        // message (heartbeat, timer, role check).
        VoipLog.log(TAG + " [resetForce] currentLiveRoleINGroup:" + currentLiveRoleInGroup + " isVoiping:" + VoipBusinessManager.isInCall)
        liveState = 7
        resetPending = false
        liveInfo?.reset()
        // Passing null removes all messages, so the heartbeat, the live timer and any pending
        // MSG_ROLE_CHECK all stop together.
        handler?.removeCallbacksAndMessages(null)
        heartbeatTime = 0
        if (!VoipBusinessManager.isInCall) {
            ZegoEngineManager.leaveRoom()
        }
        EventBus.getDefault().post(KickEvent())
        // Only a user the server confirmed as anchor is sent back to the pre-live view.
        if (currentLiveRoleInGroup == 0) {
            EventBus.getDefault().post(NullableGroupId(liveInfo?.roomId))
        }
    }

    // 清除所有数据
    fun clearAll() {
        // Full wipe used on exit. liveState goes to 0, the role goes back to unknown, callback is
        // dropped so no reply is handled, and all handler messages are cancelled. Unlike
        // resetForce, it leaves the engine room untouched and posts no events.
        VoipLog.log("$TAG [clear]...")
        liveState = 0
        resetPending = false
        networkConnected = false
        currentLiveRoleInGroup = 2
        liveInfo?.clear()
        callback = null
        handler?.removeCallbacksAndMessages(null)
        heartbeatTime = 0
    }

    // 获取用户角色（群组中角色）
    fun getRoleOf(uid: Long): Int {
        // Derived only from local LiveRoom state. A uid that is both anchor and seated counts as
        // anchor; with no liveInfo every uid is audience.
        liveInfo?.let { live->
            if (live.isAnchor(uid)) return ROLE_ANCHOR
            if (live.isSeated(uid)) return ROLE_GUEST
            if (live.hasApplyUid(uid)) return ROLE_APPLY
        }
        return ROLE_AUDIENCE
    }

    // 初始化接口返回值
    private fun initCallback() {
        // A new instance makes any reply still owed to the previous callback fail the identity
        // check. It also ends a pending reconnect check, so the next connect event is handled.
        callback = LiveRequestCallback()
        networkConnected = false
    }

    // 请求开播
    fun startAnchorLive() {
        VoipLog.log(TAG + " [startAnchorLive] liveInfo:" + liveInfo)
        // The owner id is refreshed from the group cache when available, otherwise the stored
        // ownerId is used. The result arrives in onText, which calls handleAnchorStartLiveSucc on
        // code 0 and sets liveState to 7 otherwise.
        liveInfo?.let { live->
            liveState = 1

            GroupCacheManager.getCachedGroupInfo(live.roomId)?.let { groupInfo ->
                live.ownerId = groupInfo.ownerId
            }
            LiveSignalManager.startLive(live.ownerId, live.roomIdText, callback)
        }
    }

    // 连麦申请
    fun startGuestLiveRequest(seatId: Int) {
        VoipLog.log(TAG + " [startGuestLiveRequest] seatId:" + seatId)
        // The reply reaches LiveRequestCallback.onError; on code 0 it calls handleGuestApplySucc,
        // which adds the user to the apply list and starts heartbeats.
        liveInfo?.let { live-> LiveSignalManager.guestApply(live.roomIdText, seatId, callback) }
    }

    // 主播回复申请连麦
    fun handleAnchorAckGuestApply(applyId: Long, accept: Boolean) {
        VoipLog.log(TAG + " [handleAnchorAckGuestApply] uid:" + applyId + " accept:" + accept + " applyIdSet:" + liveInfo?.applyMap?.keys)
        // With 4 seats taken, the answer is not sent at all: a toast is shown and ApplyResult is
        // posted as handled, so the UI closes the request either way.
        liveInfo?.let { live->
            val onLineCnt = live.seatCount
            if (onLineCnt >= maxGuests) {
                ToastUtils.showShortToast(R.string.guest_limit_toast)
                EventBus.getDefault().post(ApplyResult(applyId, accept, true, ""))
                return
            }

            // An applicant missing from applyMap has already withdrawn. No request is sent, and
            // the toast is shown only when the anchor was accepting.
            val isUseInApplyList = live.hasApplyUid(applyId)
            VoipLog.log("$TAG [handleAnchorAckGuestApply] applyIdSet:${live.applyMap.keys} uid:$applyId  isUseInApplyList:$isUseInApplyList")
            if (isUseInApplyList) {
                LiveSignalManager.anchorApplyAck(live.roomIdText, applyId, accept, callback)
            } else {
                if (accept) {
                    ToastUtils.showShortToast(R.string.he_canceled_joining_live)
                }
                EventBus.getDefault().post(ApplyResult(applyId, accept, true, ""))
            }
        }
    }

    // 接收到回复
    private fun handleAnchorAckResult(isSucc: Boolean, applyId: Long, accept: Boolean, seatId: Int) {
        VoipLog.log(TAG + " [handleAnchorAckResult]succ:" + isSucc + " uid:" + applyId + " accept:" + accept + " seatId:" + seatId + " applyList:" + liveInfo?.applyList)
        // A failed server answer keeps the applicant in the list and posts ApplyResult with false.
        if (!isSucc) {
            ToastUtils.showShortToast(R.string.temp_server_error)
            EventBus.getDefault().post(ApplyResult(applyId, accept, false, ""))
            return
        }
        // On success, an accepted applicant is seated at the seat id returned by the server
        // through getUserInfo. Accepted or rejected, the applicant is then removed from the apply
        // list. If the applicant is no longer listed, only ApplyResult is posted.
        liveInfo?.let { live->
            val userInfo = live.getApplyUser(applyId)
            if (userInfo != null) {
                if (accept) {
                    if (liveInfo != null) {
                        val user = LiveUserInfo(applyId, seatId)
                        getUserInfo(user)
                    }
                }
                liveInfo?.removeApplyUser(userInfo)
            }
        }
        EventBus.getDefault().post(ApplyResult(applyId, accept, true, ""))
    }

    // 取消申请连麦
    fun cancelApplyList() {
        VoipLog.log("$TAG [cancelApplyList]")
        // Stops the heartbeat, tells the server the current user leaves, and drops the user's own
        // uid from the apply list. The server's reply is handled by onAnchorProfit.
        stopSendHeartBeat()
        liveInfo?.let { live->
            LiveSignalManager.sendHangUp(live.roomIdText, currentUid, callback)
            EventBus.getDefault().post(RejectFlag(false))
            live.removeApplyUid(currentUid)
        }
    }

    // 通知挂断. An anchor leaving the live (exitLive, exitGroup) passes leaving: the room is
    // cleared or reset right after, so the callback can no longer queue a failed hangup.
    private fun startHangup(leaving: Boolean = false) {
        VoipLog.log("$TAG [startHangup]")
        // Always sends a hangup for the current user only; startKickOut is used for other uids.
        liveInfo?.let { live-> LiveSignalManager.sendHangUp(live.roomIdText, currentUid, if (leaving) LeaveHangupCallback(callback) else callback) }
    }

    /*
     * Anchor发送KickOut
     */
    private fun startKickOut(uid: Long) {
        VoipLog.log(TAG + " [startKickOut] uid:" + uid)
        // Sends the hangup for another user and stops playing their stream locally. Nothing is
        // done when liveInfo is null.
        liveInfo?.let { live->
            LiveSignalManager.sendHangUp(live.roomIdText, uid, callback)
            ZegoEngineManager.stopPlayingStream(uid)
        }
    }

    fun startKickOutForce(roomId: String, uid: Long) {
        VoipLog.log(TAG + " [startKickOutForce] roomId:" + roomId + " uid:" + uid)
        // Works on any room id, with no check against the current room or role.
        LiveSignalManager.sendHangUp(roomId, uid, callback)
        ZegoEngineManager.stopPlayingStream(uid)
    }

    fun startKickOutAnchor(roomId: String, uid: Long) {
        VoipLog.log(TAG + " [startKickOutAnchor] roomId:" + roomId + " uid:" + uid)
        // Kicks only when roomId is the current room and uid is its anchor by getRoleOf.
        liveInfo?.let { live->
            if (live.roomIdText != roomId) return
            if (getRoleOf(uid) == ROLE_ANCHOR) {
                startKickOutForce(roomId, uid)
            }
        }
    }

    /*
    * 观看 处理点击主播事件
    */
    fun handleClickAnchor() {
        FriendiumLog.verbose(TAG + " [handleClickAnchor]")
        // The anchor tapping their own seat gets SeatChange with the last two flags true right
        // away. Anyone else triggers a background member lookup.
        liveInfo?.let { live->
            when {
                live.isAnchor(currentUid) -> {
                    VoipLog.log(TAG + " [handleClickAnchor] anchor click...")
                    EventBus.getDefault().post(SeatChange(currentUid, 0, true, true))
                }
                else -> {
                    // GroupCacheManager.getMember runs inside the task submitted to AsyncExecutor
                    // instead of on the caller's thread.
                    AsyncExecutor.submitTask(AnchorClickTask(live))
                }
            }
        }
    }

    /*
     * 处理观看 点击座位
     */
    fun handleClickSeat(seatId: Int) {
        FriendiumLog.verbose(TAG + " [handleClickSeat] seatId:" + seatId)
        // Branches on the current user's standing: anchor, seated guest, or anyone else.
        liveInfo?.let { live->
            when {
                live.isAnchor(currentUid) -> {
                    // The anchor gets a SeatChange for an occupied seat. The seat must have a
                    // user, or the !! throws.
                    if (!live.isSeatEmpty(seatId)) {
                        EventBus.getDefault().post(SeatChange(live.getSeat(seatId)!!.uid, seatId, false, false))
                    }
                }
                live.isSeated(currentUid) -> {
                    when {
                        // A guest tapping their own seat gets SeatChange with the last flag true.
                        // An empty seat only shows a toast, since a seated guest cannot take a
                        // second one.
                        live.isUidInSeat(seatId, currentUid) -> {
                            EventBus.getDefault().post(SeatChange(live.getSeat(seatId)!!.uid, seatId, false, true))
                        }
                        live.isSeatEmpty(seatId) -> {
                            ToastUtils.showShortToast(R.string.you_cannot_join_live_again)
                        }
                        else -> {
                            // An occupied seat, tapped by a guest who is not in it, goes through
                            // the member role check.
                            handleSeatApply(seatId)
                        }
                    }
                }
                else -> {
                    when {
                        live.isSeatEmpty(seatId) -> {
                            // An empty seat opens the apply flow through SeatIndexHolder, unless
                            // the user already has a pending application.
                            if (live.hasApplyUid(currentUid)) {
                                ToastUtils.showShortToast(R.string.you_cannot_join_live_again)
                            } else {
                                EventBus.getDefault().post(SeatIndexHolder(seatId))
                            }
                        }
                        else -> {
                            handleSeatApply(seatId)
                        }
                    }
                }
            }
        }
    }

    // 用户点击座位进行身份区分处理
    private fun handleSeatApply(seatId: Int) {
        // Posts SeatChange for the seat's user only if the current user's group member role is 3
        // or more.
        liveInfo?.let { live-> AsyncExecutor.submitTask(SeatClickTask(live, seatId)) }
    }

    // 主播强制挂断观众的连麦 Or 连麦用户主动挂断 --
    // 主播首先挂断观众的推流
    // 连麦用户挂断自己的推流
    fun handleAnchorOrGuestEndLive(isAnchor: Boolean, bySelf: Boolean, seatId: Int) {
        VoipLog.log(TAG + " [handleAnchorOrGuestEndLive] isAnchor:" + isAnchor + " bySelf:" + bySelf + " seadId:" + seatId)
        // Covers four cases: the anchor stopping their own live, a kick of the anchor, a guest
        // leaving, and the anchor removing a guest. Only the two guest cases clear the seat
        // locally and post SeatIdHolder.
        liveInfo?.let { live->
            if (isAnchor) {
                if (bySelf) {
                    /* 主播挂断直播 */
                    // 1、 通知服务器挂断
                    startHangup()
                    // 2、 离开RTC房间
                    ZegoEngineManager.leaveRoom()
                } else {
                    /* 踢出主播 */
                    live.anchor?.let { anchorUser->
                        startKickOut(anchorUser.uid)
                    }
                }
            } else {
                if (bySelf) {
                    /* 自己挂断连麦，停止推流 */
                    startHangup()
                    ZegoEngineManager.stopPublishStream()
                } else {
                    // 主播挂断连麦用户，并将其从seatlist中移除
                    live.getSeat(seatId)?.let { seatUser->
                        startKickOut(seatUser.uid)
                    }
                }
                // Runs for both guest cases, so the seat is freed locally before any server push
                // confirms the hangup.
                live.removeSeat(seatId)
                if (bySelf) {
                    EventBus.getDefault().post(MuteEvent())
                }
                EventBus.getDefault().post(SeatIdHolder(seatId))
            }
        }
    }

    // 主播推送返回还能申请连麦用户
    @Synchronized
    fun handlePushAnchorGetGuestApply(roomId: String, applyUsers: List<LiveC2S.LiveUser>) {
        // Makes the local apply list match the server's list for this room. New uids are added and
        // their profiles loaded; uids the server no longer lists are removed. Example: local {1,
        // 2} and server [2, 3] adds 3 and removes 1.
        liveInfo?.let { live->
            if (live.roomIdText != roomId) {
                FriendiumLog.verbose(TAG + " [handlePushAnchorGetGuestApply] wrong roomId" + " current roomId:" + live.roomIdText)
                return
            }

            // Both scratch collections are shared fields, cleared here under the method's lock
            // before reuse.
            applyUidSet.clear()
            removedUids.clear()
            for (user in applyUsers) {
                applyUidSet.add(user.uid)
                if (live.applyMap.containsKey(user.uid)) {
                    continue
                }
                live.addApplyUid(user.uid)
                getUserInfo(LiveUserInfo(user.uid))
            }
            // Stale keys are collected first and removed after the loop, so applyMap is not
            // changed while its keys are being iterated.
            for (key in live.applyMap.keys) {
                if (!applyUidSet.contains(key)) {
                    removedUids.add(key)
                }
            }
            // MicOffEvent is posted even when nothing changed, so the anchor's list view refreshes
            // on every push.
            live.removeApplyUids(removedUids)
            EventBus.getDefault().post(MicOffEvent())
        }
    }

    // 观众收到主播同意连麦推送
    fun handlePushGuestGetApplyAck(roomId: String, applyId: Long, seatId: Int) {
        VoipLog.log("$TAG [handlePushGuestGetApplyAck] roomId:$roomId applyId:$applyId seatId:$seatId")
        liveInfo?.let { live ->
            val isRoomValid = live.roomIdText == roomId
            val isMe: Boolean = applyId == currentUid
            // Acts only when the push is for the current room and the current user. getUserInfo
            // seats the user first, so later role checks and onEngineLoginSucc see them as a
            // guest.
            if (isRoomValid && isMe) {
                val userInfo = LiveUserInfo(applyId, seatId)
                getUserInfo(userInfo)
                ZegoEngineManager.enableSpeaker(true)
                // If already in the engine's live room, publishing starts at once; otherwise the
                // user joins with publishing enabled.
                if (isLivingByEngine) {
                    ZegoEngineManager.startPublishStream()
                } else {
                    // 加入房间
                    ZegoEngineManager.joinRoom(live.roomKey, ZegoEngineManager.LIVE_MODE, true)
                }
                EventBus.getDefault().post(RejectFlag(false))
                // The user now holds a seat, so the pending application is dropped;
                // RejectFlag(false) closes the apply UI without a rejection.
                live.removeApplyUid(currentUid)
            } else {
                FriendiumLog.verbose(TAG + " [handlePushGuestGetApplyAck] wrong roomId or is not me, " +
                        "current roomid:" + live.roomIdText + " uid:" + currentUid + " ")
            }
        }
    }

    // 收到挂断推送
    fun handlePushHangup(groupId: String, uid: Long, operator: Long, cause: Int, push: LiveC2S.AnchorProfitPush) {
        val liveProfit = push.liveProfit
        VoipLog.log("$TAG [handlePushHangup] roomId:$groupId uid:$uid operator:$operator cause:$cause profit:${liveProfit.profit}  liveInfo:$liveInfo")
        // Pushes for another room are logged and ignored. The current role is read once, before
        // any seat or apply state changes below.
        liveInfo?.let { live->
            if (live.roomIdText != groupId) {
                VoipLog.log(TAG + " [handlePushHangup] wrong roomId" + " current roomId:" + live.roomIdText)
                return
            }

            val currentRole = currentRoleInGroup

            VoipLog.log("$TAG [handlePushHangup] currentUid:$currentUid currentRole:$currentRole applyIdSet:${live.applyMap.keys}")
            when {
                // 主播挂断
                live.isAnchor(uid) -> {
                    // Only the anchor's own client records the open and close times and shows the
                    // profit summary; other clients do nothing for this push.
                    if (currentRole == ROLE_ANCHOR) {
                        live.timeEnd = push.close
                        live.timeStart = push.open

                        EventBus.getDefault().post(LiveProfit(live.roomId, live.liveTime, operator, push.liveProfit.profit))
                    }
                }
                // 直播结束
                cause == 7 -> {
                    // For non-anchor uids, cause 7 is only logged, with no state change.
                    VoipLog.log(TAG + " [handlePushHangup] roomId:" + groupId + " live close...")
                }
                else -> {
                    // 连麦用户挂断
                    if (currentRole == ROLE_ANCHOR) {
                        // 只有在主播界面更新申请连麦用户列表操作
                        if (getRoleOf(uid) == ROLE_APPLY) {
                            // On the anchor's client a hangup from an applicant removes them from
                            // the apply list; hangups from seated guests leave the seat list
                            // unchanged here.
                            removeUserFromApplyList(uid)
                        }
                    } else if (uid == currentUid) {
                        /* 当前用户触发 */
                        if (currentRole == ROLE_GUEST) {
                            VoipLog.log("$TAG [handlePushHangup] current is guest user, change guest to audience...")
                            // The seat index is read before the seat is removed, so the UI event
                            // below can name the seat that was freed.
                            val seatId = live.getSeatIndex(uid)
                            // 当前连麦用户被取消
                            live.removeSeatByUid(uid)

                            // notify UI 移除自己连麦界面
                            EventBus.getDefault().post(SeatIdHolder(seatId))

                            // notify ui
                            if (cause == 2 || cause == 3) {
                                // Only causes 2 and 3 post the operator's uid to the UI.
                                EventBus.getDefault().post(OperatorHolder(operator))
                            }
                            // 停止推流
                            ZegoEngineManager.stopPublishStream()
                        } else if (currentRole == ROLE_APPLY) {
                            // notify UI 操作  关闭申请
                            VoipLog.log("$TAG [handlePushHangup] current is apply user, dismiss apply view")
                            EventBus.getDefault().post(RejectFlag(true))
                            live.removeApplyUid(currentUid)
                        }
                    }
                }
            }
        }
    }

    // 监听推流直播登录成功
    fun onEngineLoginSucc() {
        VoipLog.log("$TAG [onEngineLoginSucc]...")
        // Every engine login starts with video muted and audio on. Only the anchor or a seated
        // guest publishes and starts heartbeats; applicants and the audience just listen.
        ZegoEngineManager.muteVideo()
        ZegoEngineManager.unMuteAudio()
        liveInfo?.let { live->
            if (live.isAnchor(currentUid) || live.isSeated(currentUid)) {
                VoipLog.log(TAG + " [onEngineLoginSucc] current is Anchor or guest." +
                        ".start to publish")
                ZegoEngineManager.startPublishStream()
                startSendHeartBeat()
            }
        }
    }

    // 流更新
    fun onEngineStreamUpdate(add: Boolean, userId: Long) {
        FriendiumLog.verbose(TAG + " [onEngineStreamUpdate] isAdd:" + add + "  uid:" + userId)
        // A new remote stream is bound by uid string. A removed stream marks that uid offline
        // through updateVoice; nothing here marks it online again.
        if (add) {
            ZegoEngineManager.bindRemoteAudioStream(userId.toString())
        } else {
            updateVoice(userId, false)
        }
    }

    // 监听推流直播连接成功
    fun onEngineStreamConnect(userId: Long) {
        FriendiumLog.verbose("$TAG [onEngineStreamConnect] uid:$userId")
    }

    // 推流成功，通知服务器
    fun onEnginePublishSucc() {
        FriendiumLog.verbose(TAG + " [onEnginePublishSucc]")
        // Reports the successful publish to the server for every role; only the anchor also posts
        // GroupRef.
        liveInfo?.let { live->
            LiveSignalManager.sendEngineConnect(live.roomIdText, callback)
            if (currentRoleInGroup == ROLE_ANCHOR) {
                EventBus.getDefault().post(GroupRef(live.roomId))
            }
        }
    }

    // 设置用户在线状态，高亮显示
    fun updateVoice(uid: Long, isOnline: Boolean) {
        // A repeated report of the same state is skipped, so SeatVoice is posted only when a uid's
        // flag changes, including its first report.
        if (userOnlineMap.containsKey(uid) && userOnlineMap[uid] == isOnline) {
            return
        }
        userOnlineMap[uid] = isOnline
        liveInfo?.let { live-> EventBus.getDefault().post(SeatVoice(live.getSeatIndex(uid), isOnline)) }
    }

    // 主机开播成功
    private fun handleAnchorStartLiveSucc() {
        VoipLog.log(TAG + " [handleAnchorStartLiveSucc] liveInfo:" + liveInfo)
        // Called on a successful start reply. It sets liveState to 6 (live) and fills the anchor
        // from the account, using seat 0 for the anchor. It then joins the engine room and starts
        // the 1 s live timer; publishing and heartbeats follow in onEngineLoginSucc.
        liveInfo?.let { live->
            liveState = 6
            val owner = LiveUserInfo(currentUid, 0)
            owner.userName = AccountManager3.getInstance().displayName
            owner.avatar = AccountManager3.getInstance().avatarUrl
            live.anchor = owner
            EventBus.getDefault().post(LiveEndEvent())
            ZegoEngineManager.joinRoom(live.roomKey, ZegoEngineManager.LIVE_MODE, true)
            setEngineFlag(true)
            // notify UI
            EventBus.getDefault().post(SeatIdHolder(0))
            // 启动直播计时
            handler?.sendEmptyMessage(MSG_LIVE_TIMER)
        }
    }

    // 普通观众连麦申请成功
    private fun handleGuestApplySucc() {
        VoipLog.log("$TAG [handleGuestApplySucc]")
        // The applicant's own profile comes from the account, not from UserCacheManager. The uid
        // goes into applyMap and the user into the apply list, so hasApplyUid and getRoleOf report
        // ROLE_APPLY from now on.
        val userInfo = LiveUserInfo(currentUid)
        userInfo.avatar = AccountManager3.getInstance().avatarUrl
        userInfo.userName = AccountManager3.getInstance().displayName
        liveInfo?.addApplyUid(userInfo.uid)
        liveInfo?.addApplyUser(userInfo)
        EventBus.getDefault().post(SeatJoinEvent())

        // 启动心跳流程
        startSendHeartBeat()
    }

    // 确认连麦体信息处理 观众处理
    fun handleGuestEnterOrLeave(uid: Long, seatId: Int, isEnter: Boolean) {
        VoipLog.log(TAG + " [handleGuestEnterOrLeave] uid:" + uid + " seatId:" + seatId + " isEnter:" + isEnter)
        // On enter, the guest is seated through getUserInfo. On leave, the seat is freed: the
        // current user stops publishing, and for any other user the client stops playing that
        // user's stream.
        liveInfo?.let { live->
            if (isEnter) {
                /* 连麦用户加入 */
                val user = LiveUserInfo(uid, seatId)
                getUserInfo(user)
            } else {
                /* 连麦用户离开 */
                live.removeSeatByUid(uid)
                EventBus.getDefault().post(SeatIdHolder(seatId))
                if (uid == currentUid) {
                    // 自己 停止推流
                    ZegoEngineManager.stopPublishStream()
                    // notify UI
                    EventBus.getDefault().post(MuteEvent())
                } else {
                    // 停止拉其他用户
                    ZegoEngineManager.stopPlayingStream(uid)
                }
            }
        }
    }

    // 处理房间信息
    private fun handleRoomInfo(role: Int, checkType: Int, roomInfo: LiveC2S.LiveRoomInfo) {
        VoipLog.log(TAG + " [handleRoomInfo] isLiving:" + isLiving + "  liveInfo:" + liveInfo)
        // When live, local state is rebuilt from the server snapshot. When not live, a
        // connect-type check resets the room, and both check types post GroupIdHolder.
        if (isLiving) {
            liveInfo?.let { live->
                live.seq = roomInfo.seq
                live.ownerId = roomInfo.owner
                live.timeStart = roomInfo.open
                live.timeEnd = roomInfo.close

                // Read before the guests below are seated, because getUserInfo changes seats at
                // once and would change the role.
                val lastCurrentRole: Int = currentRoleInGroup
                val anchorUid = roomInfo.anchor.uid
                val user = LiveUserInfo(anchorUid, 0)

                // 获取头像昵称，放入缓存
                live.anchor = user
                getUserInfo(user)
                EventBus.getDefault().post(LiveStateChange(true, live.roomId))
                // Seats 1 to 4 start as candidates to clear. Each guest's seat is removed from the
                // list, so the seats left over are empty on the server. Example: guests on seats 2
                // and 4 clear seats 1 and 3.
                val seatIds: MutableList<Int> = mutableListOf(1, 2, 3, 4)
                for (guestUser in roomInfo.guestList) {
                    getUserInfo(LiveUserInfo(guestUser.uid, guestUser.seatId))
                    seatIds.remove(guestUser.seatId)
                }

                // 清除空出的座位信息
                for (id in seatIds) {
                    live.removeSeat(id)
                    EventBus.getDefault().post(SeatIdHolder(id))
                }

                VoipLog.log(TAG + " [handleRoomInfo] is livingByEngine:" + isLivingByEngine + " isVoiping:" + VoipBusinessManager.isInCall + " currentRole:" + role + " isPublishStreamSucc:" + ZegoEngineManager.isPublishing)

                // During a VoIP or phone call the engine steps below are skipped, along with the
                // timer, coin sync and role handling.
                if (VoipBusinessManager.isInCall) {
                    return
                }
                if (VoipUtils.isInPhoneCall()) {
                    VoipLog.log(TAG + " [handleRoomInfo] isTelephonyCalling...")
                    return
                }

                // 用户进入直播间，如果未通推流SDK进入过房间
                if (!isLivingByEngine) {
                    // A user outside the engine room joins first; publishing and heartbeats then
                    // start from onEngineLoginSucc. A user already inside who is anchor or guest
                    // restarts heartbeats and publishes unless already publishing.
                    ZegoEngineManager.joinRoom(live.roomKey, ZegoEngineManager.LIVE_MODE, true)
                } else if (role == ROLE_ANCHOR || role == ROLE_GUEST) {
                    startSendHeartBeat()
                    // 主播或连麦用户开启推流
                    if (!ZegoEngineManager.isPublishing) {
                        ZegoEngineManager.startPublishStream()
                    }
                }
                if (role == ROLE_ANCHOR) {
                    // The timer restarts from the server's elapsed live time.
                    live.duration = live.liveTime

                    // 启动直播计时
                    handler?.sendEmptyMessage(MSG_LIVE_TIMER)
                    // Adding 0 changes no coins; the call only triggers a profit fetch if the last
                    // one was over a minute ago.
                    updateCoins(0)
                } else if (role == ROLE_APPLY) {
                    handleGuestApplySucc()
                } else {
                    VoipLog.log("$TAG [handleRoomInfo] lastCurrentRole:$lastCurrentRole  currentRoleFromServer:$role")
                    // If the server no longer sees the user in the role held locally before this
                    // refresh, the user is handled as a guest leaving their seat.
                    if (lastCurrentRole != role) {
                        handleGuestEnterOrLeave(currentUid, live.getSeatIndex(currentUid), false)
                    }
                }
            }
        } else {
            // Only a connect-type check resets the room; an init check of a room that is not live
            // keeps the local state.
            if (checkType == connectCheckType) {
                liveInfo?.let { live-> EventBus.getDefault().post(LiveStateChange(false, live.roomId)) }
                resetForce()
            }

            liveInfo?.let { live-> EventBus.getDefault().post(GroupIdHolder(live.roomId)) }
        }
    }

    // 开始发送心跳
    private fun startSendHeartBeat() {
        VoipLog.log("$TAG '[startSendHeartBeat]")
        // Starts the loop in init, which resends every RETRY_DELAY until stopSendHeartBeat or a
        // handler clear.
        handler?.sendEmptyMessage(MSG_HEARTBEAT)
    }

    // 停止发送心跳
    private fun stopSendHeartBeat() {
        VoipLog.log("$TAG '[stopSendHeartBeat]")
        // Stops only the heartbeat loop; the live timer and any pending role check keep running.
        handler?.removeMessages(MSG_HEARTBEAT)
    }

    // 发送心跳请求
    private fun sendHeartBeatRequest() {
        // Replies go to onStatus, which tracks heartbeat gaps and schedules or cancels the
        // role-check reset.
        liveInfo?.let { live-> LiveSignalManager.sendHeartBeat(live.roomIdText, currentUid, callback) }
    }

    // 获取用户信息 放入座位中
    private fun getUserInfo(user: LiveUserInfo) {
        FriendiumLog.verbose(TAG + " [getUserInfo] uid:" + user.uid)
        // 放到连麦座位上
        if (user.seatId > 0) {
            // The seat is filled right away with the bare user, so role checks work before the
            // profile loads. UserInfoCallback fills it in again with avatar and name.
            liveInfo?.putSeat(user.seatId, user)
        }

        // The callback holds this same LiveUserInfo object and files it by seatId once the profile
        // loads.
        UserCacheManager.loadAsync(user.uid, UserInfoCallback(user))
    }

    // 添加到申请连麦用户列表
    private fun addUserToApplyList(userInfo: LiveUserInfo?) {
        VoipLog.log("$TAG [addUserToApplyList] userInfo:$userInfo applyList:${liveInfo?.applyList}")
        // A null user is ignored. Only the anchor's view is told to refresh the apply list.
        if (userInfo != null) {
            liveInfo?.addApplyUser(userInfo)
            if (currentRoleInGroup == ROLE_ANCHOR) {
                EventBus.getDefault().post(MicOffEvent())
            }
        }
    }

    // 删除
    private fun removeUserFromApplyList(uid: Long) {
        VoipLog.log("$TAG [removeUserFromApplyList] uid:$uid applyList:${liveInfo?.applyList}")
        // Does nothing unless uid has a pending application; only the anchor's view is told to
        // refresh.
        liveInfo?.let { live->
            if (live.hasApplyUid(uid)) {
                live.removeApplyUid(uid)
                if (currentRoleInGroup == ROLE_ANCHOR) {
                    EventBus.getDefault().post(MicOffEvent())
                }
            }
        }
    }

    // 获取用户信息后处理
    private class UserInfoCallback(private val userInfo: LiveUserInfo) : UserCacheManager.LoadCallback {
        /**
         * Files a loaded profile by seatId: 0 becomes the anchor, a positive id goes into that
         * seat, and any other value joins the apply list. A null cache result is dropped, so that
         * user keeps any bare entry already made.
         */
        override fun onResult(cache: UserCache?, uid: Long) {
            if (cache != null) {
                userInfo.avatar = cache.avatar ?: ""
                userInfo.userName = cache.displayName ?: ""

                if (userInfo.seatId == 0) {
                    liveInfo?.anchor = userInfo
                    // 主播信息获取完成，展示直播信息；
                    EventBus.getDefault().post(SeatIdHolder(userInfo.seatId))
                } else if (userInfo.seatId > 0) {
                    liveInfo?.putSeat(userInfo.seatId, userInfo)
                    if (userInfo.uid == currentUid) {
                        EventBus.getDefault().post(MuteEvent())
                    }
                    EventBus.getDefault().post(SeatIdHolder(userInfo.seatId))
                } else {
                    // 添加到申请连麦用户列表
                    addUserToApplyList(userInfo)
                }
            }
        }
    }

    // 恢复直播，重新加入房间
    private class ResumeLiveTask(private val roomInfo: LiveRoom) : Runnable {
        /**
         * Rejoins with the LiveRoom captured when resumeLive posted the task, then tells the UI
         * the live has started.
         */
        override fun run() {
            ZegoEngineManager.joinRoom(roomInfo.roomKey, ZegoEngineManager.LIVE_MODE, true)
            EventBus.getDefault().post(LiveStartEvent())
        }
    }

    // 异步检测主播是否在线
    private class AnchorClickTask(private val live: LiveRoom) : Runnable {
        override fun run() {
            // Runs on AsyncExecutor. SeatChange for the anchor is posted only when the current
            // user's group member role is 3 or more; liveInfo's anchor must be set, or the !!
            // throws.
            val member = GroupCacheManager.getMember(live.roomId, currentUid)
            if (member != null) {
                VoipLog.log("$TAG [handleClickAnchor] other person click anchor...role:${member.role}")
                if (member.role >= 3) {
                    EventBus.getDefault().post(SeatChange(live.anchor!!.uid, 0, true, false))
                }
            }
        }
    }

    // 异步检测用户当前座位
    private class SeatClickTask(private val live: LiveRoom, private val seatId: Int) : Runnable {
        override fun run() {
            val member = GroupCacheManager.getMember(live.roomId, currentUid)
            // Same member role check as AnchorClickTask, for a seat that must be occupied when the
            // task runs.
            if (member != null && member.role >= 3) {
                EventBus.getDefault().post(SeatChange(live.getSeat(seatId)!!.uid, seatId, false, false))
            }
        }
    }

    // Queues the anchor's failed hangup for checkHangupRetry, as LiveRequestCallback does while
    // the room is current, then hands the reply on to the callback it was sent with.
    private class LeaveHangupCallback(private val listener: LiveEventListener?) : LiveEventListener by LiveRequestCallback() {
        /**
         * Every method inherited by delegation goes to a fresh LiveRequestCallback that is never
         * stored in callback, so those methods return at their identity check. Only this override
         * does work. Responses 0, 6006 and 6011 are not queued.
         */
        override fun onAnchorProfit(roomId: String, uid: Long, bySelf: Boolean, push: LiveC2S.AnchorProfitPush?, respCode: Int, errInfo: String?) {
            if (respCode != 0 && respCode != 6006 && respCode != 6011) {
                retryList.add(RewardInfo().apply {
                    name = roomId
                    timestamp = uid
                    count = SystemClock.uptimeMillis()
                })
            }
            listener?.onAnchorProfit(roomId, uid, bySelf, push, respCode, errInfo)
        }
    }

    /**
     * Receives every request reply. Each method first checks that this instance is still the
     * current callback and that roomId is the current room.
     */
    class LiveRequestCallback : LiveEventListener {
        override fun onStatus(roomId: String, respCode: Int) {
            // Heartbeat reply. Successes update heartbeatTime and cancel the pending role check;
            // failures schedule one.
            if (callback !== this) {
                return
            }

            if (!isCurrentRoom(roomId)) {
                VoipLog.log("$TAG [onSendHeartBeatResult] group has change...")
                return
            }

            VoipLog.log("$TAG [onSendHeartBeatResult] resp code:$respCode roomId:$roomId")
            if (respCode == 0) {
                val now = SystemClock.uptimeMillis()
                // The first success only seeds heartbeatTime, so it cannot count as a gap.
                if (0L == heartbeatTime) {
                    heartbeatTime = now
                }
                // 心跳间隔过长，重新获取房间信息
                if (now - heartbeatTime > HEARTBEAT_TIMEOUT) {
                    // Example: last success at 10000 ms and this one at 140000 ms gives a gap of
                    // 130000 > 120000, so the room is rechecked as after a reconnect.
                    VoipLog.log(TAG + " lost hear beat time:" + (now - heartbeatTime) + " start to get roomInfo")
                    LiveSignalManager.getRoomInfo(roomId, connectCheckType, this)
                }
                heartbeatTime = SystemClock.uptimeMillis()
                // Cancels every queued MSG_ROLE_CHECK, however many failures scheduled one.
                handler?.removeMessages(MSG_ROLE_CHECK)
            } else {
                // Each failure adds another delayed check, so the first failure of a run sets when
                // the reset happens, unless a success comes first.
                handler?.sendEmptyMessageDelayed(MSG_ROLE_CHECK, HEARTBEAT_INTERVAL)
            }
        }

        override fun onDetail(roomId: String, role: Int, checkType: Int, respCode: Int, errInfo: String?, respData: Any?) {
            if (callback !== this) {
                return
            }

            if (!isCurrentRoom(roomId)) {
                VoipLog.log("$TAG [onGetRoomInfoResult] group has change...")
                return
            }

            // Any room info reply for the current room ends the pending reconnect guard, so the
            // next connect event can recheck.
            networkConnected = false
            // respCode -1 maps to 2, 0 maps to 6 (live), and anything else maps to 7. isLiving
            // depends only on this value being 6.
            liveState = if (respCode != -1) {
                if (respCode != 0) 7 else 6
            } else {
                2
            }
            VoipLog.log(TAG + " [onGetRoomInfoResult] liveState:" + liveState + " checkType:" + checkType)

            // The init path always asks for the user's anchor status, even without room data. The
            // connect path resets the room when it is not live.
            if (checkType == initCheckType) {
                /* 获取当前用户在群组中角色 */
                checkCurrentUserRole()
                /* 处理房间信息 */
                if (respData is LiveC2S.LiveRoomInfo) {
                    handleRoomInfo(role, checkType, respData)
                }
            } else if (checkType == connectCheckType) {
                if (isLiving) {
                    if (respData is LiveC2S.LiveRoomInfo) {
                        handleRoomInfo(role, checkType, respData)
                    }
                } else {
                    resetForce()
                    // roomId is text; toLong throws for non-numeric ids, which is caught so the
                    // reset above still stands.
                    try {
                        val groupId = roomId.toLong()
                        EventBus.getDefault().post(LiveStateChange(false, groupId))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        override fun onObject(roomId: String, respCode: Int, respData: Any?) {
            if (callback !== this) {
                return
            }
            if (!isCurrentRoom(roomId)) {
                VoipLog.log("$TAG [onGetRoomInfoResult] group has change...")
                return
            }
            VoipLog.log(TAG + " [onGetUserRoleCheckResult] roomId:" + roomId + " code:" + respCode + " data:" + respData)
            // Role check reply; see handleCurrentUserAnchorResult for how each code sets
            // currentLiveRoleInGroup.
            handleCurrentUserAnchorResult(respCode, respData)
        }

        override fun onText(roomId: String, respCode: Int, errInfo: String?) {
            if (callback !== this) {
                return
            }

            if (!isCurrentRoom(roomId)) {
                VoipLog.log("$TAG [onAnchorStartResult] group has change...")
                return
            }

            // Start-live reply. Only code 0 makes the room live; every other code sets liveState
            // to 7. Codes 6001 and 6011 also show toasts, and 6011 marks the user non-anchor.
            when (respCode) {
                0 -> {
                    handleAnchorStartLiveSucc()
                }
                6001 -> {
                    ToastUtils.showShortToast(R.string.someone_is_hosting_live_toast)
                    liveState = 7
                }
                6011 -> {
                    ToastUtils.showShortToast(R.string.no_permission_plz_check)
                    currentLiveRoleInGroup = 1
                    EventBus.getDefault().post(MuteEvent())
                    liveState = 7
                }
                else -> {
                    liveState = 7
                }
            }
        }

        override fun onEvent(roomId: String, uid: Long, accept: Boolean, seatId: Int, respCode: Int, errInfo: String?) {
            if (callback !== this) {
                return
            }

            if (!isCurrentRoom(roomId)) {
                VoipLog.log("$TAG [onAnchorAnswerApplyResult] group has change...")
                return
            }
            // Any nonzero code counts as failure in handleAnchorAckResult.
            handleAnchorAckResult(0 == respCode, uid, accept, seatId)
        }

        override fun onError(roomId: String, respCode: Int, errInfo: String?) {
            if (callback !== this) {
                return
            }

            if (!isCurrentRoom(roomId)) {
                VoipLog.log("$TAG [onGuestApplyResult] group has change...")
                return
            }

            // Guest apply reply. Codes other than 0, 6007 and 6008 are ignored.
            when (respCode) {
                0 -> {
                    handleGuestApplySucc()
                }
                6007 -> {
                    ToastUtils.showShortToast(R.string.you_cannot_join_live_again)
                }
                6008 -> {
                    ToastUtils.showShortToast(R.string.request_join_live_limit_toast)
                }
            }
        }

        override fun onAnchorProfit(roomId: String, uid: Long, bySelf: Boolean, push: LiveC2S.AnchorProfitPush?, respCode: Int, errInfo: String?) {
            if (callback !== this) {
                return
            }

            if (!isCurrentRoom(roomId)) {
                VoipLog.log("$TAG [onHangupResult] group has change...")
                return
            }

            VoipLog.log(TAG + " [onHangupResult] code:" + respCode + " [roomId]" + roomId + " uid:" + uid + " bySelf:" + bySelf + " coins:" + push?.liveProfit?.profit)
            // Hangup reply. The role is read from local state, so this assumes the uid's seat or
            // anchor entry has not been cleared yet.
            val role = getRoleOf(uid)
            val currentRole: Int = currentRoleInGroup

            when (respCode) {
                0 -> {
                    // On success the anchor's own client takes the server's times and profit,
                    // shows the summary and resets. Guests and applicants change nothing here.
                    if (role == ROLE_ANCHOR) {
                        if (push != null) {
                            liveInfo?.timeStart = push.open
                            liveInfo?.timeEnd = push.close
                            liveInfo?.lastEventTime = push.liveProfit.profit
                        }
                        liveInfo?.let { live->
                            if (currentRole == ROLE_ANCHOR) {
                                EventBus.getDefault().post(LiveProfit(live.roomId, live.liveTime, currentUid, live.lastEventTime))
                                // 重置房间信息
                                resetForce()
                            }
                        }
                    }
                }
                // 6006 is accepted with no action, and 6011 only shows a toast; neither is queued
                // for retry.
                6006 -> {
                }
                6011 -> {
                    ToastUtils.showShortToast(R.string.no_permission_plz_check)
                }
                else -> {
                    // Any other code counts as failure. Only the anchor's client queues it for
                    // checkHangupRetry; when the uid is the anchor's own, it still shows the
                    // summary and resets locally without waiting for the server.
                    if (currentRole == ROLE_ANCHOR) {
                        // 记录挂断请求，网络恢复后重试
                        val info = RewardInfo().apply {
                            name = roomId
                            timestamp = uid
                            count = SystemClock.uptimeMillis()
                        }
                        retryList.add(info)
                        liveInfo?.let { live->
                            if (currentRole == ROLE_ANCHOR && uid == AccountManager3.getInstance().uuid) {
                                EventBus.getDefault().post(LiveProfit(live.roomId, live.liveTime, currentUid, live.lastEventTime))
                                resetForce()
                            }
                        }
                    }
                }
            }
        }

        override fun onNotice(roomId: String, respCode: Int, respInfo: String?) {
            if (callback !== this) {
                return
            }
            // Reply to sendEngineConnect; beyond the gate checks nothing is done with it.
            if (!isCurrentRoom(roomId)) {
                VoipLog.log("$TAG [onReportConnectResult] group has change...")
                return
            }
        }

        override fun onValue(roomId: String, respCode: Int, coins: Long) {
            if (callback !== this) {
                return
            }

            if (!isCurrentRoom(roomId)) {
                VoipLog.log("$TAG [onGetRoomInfoResult] group has change...")
                return
            }

            VoipLog.log("$TAG [onGetRoomProfit] roomId:$roomId code:$respCode profit:$coins")

            // A failed profit fetch zeroes lastActiveTime, so the next updateCoins call fetches
            // again instead of waiting a minute.
            if (respCode != 0) {
                liveInfo?.lastActiveTime = 0
                return
            }

            // The server total replaces the locally summed coins, and the sync time is stamped.
            liveInfo?.let { live->
                live.lastEventTime = coins
                EventBus.getDefault().post(SeatLeaveEvent())
                live.lastActiveTime = SystemClock.uptimeMillis()
            }
        }
    }

    init {
        // The handler is built inside a post to the main looper, so Handler() binds to the main
        // thread's looper, and every loop below runs on the main thread.
        Handler(Looper.getMainLooper()).post { handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                when (msg?.what) {
                    MSG_HEARTBEAT -> {
                        sendHeartBeatRequest()
                        // Removing before rescheduling keeps one pending heartbeat, even if
                        // startSendHeartBeat is called while the loop is already running.
                        removeMessages(MSG_HEARTBEAT)
                        sendEmptyMessageDelayed(MSG_HEARTBEAT, RETRY_DELAY)
                    }
                    MSG_LIVE_TIMER -> {
                        // Posts the current duration, then adds one, so a timer starting at 0
                        // shows 0, 1, 2 at one-second steps. With no liveInfo the loop stops.
                        liveInfo?.let { live->
                            EventBus.getDefault().post(LiveTimeHolder(live.duration.toInt()))
                            live.duration++
                            removeMessages(MSG_LIVE_TIMER)
                            sendEmptyMessageDelayed(MSG_LIVE_TIMER, 1000)
                        }
                    }
                    // Reached when no heartbeat succeeded in the 130 s after a failure; the room
                    // is reset if one exists.
                    MSG_ROLE_CHECK -> {
                        liveInfo?.let {
                            resetForce()
                        }
                    }
                }
            }
        } }
    }
}
