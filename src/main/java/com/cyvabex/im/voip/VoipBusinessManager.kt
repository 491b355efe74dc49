/*
 * A single process-wide object that keeps the current call's room, local user and flags, and moves
 * the call through its states in response to local actions, server pushes and media engine
 * callbacks. An outgoing call goes setVoipParams, then startVoipCall (create room, send offer,
 * join engine); an incoming one goes handleVoipOffer, then sendAcceptOrReject. Three runnables on
 * one main-thread Handler cover the ring timeout, the heartbeat and the per-second time update,
 * and clearRoomData cancels all three. Hangup, reject, failure and the last remote user leaving
 * all end in finishCall. Room id and mode are saved to preferences, so recoverVoipRoom can ask the
 * server for the same room later.
 */
package com.cyvabex.im.voip

import android.os.Handler
import android.os.Looper
import com.cyvabex.im.account.AccountManager3
import com.cyvabex.im.call.CallManager
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.library.log.VoipLog
import com.cyvabex.im.proto.VoipC2S
import com.cyvabex.im.util.MessageCallback
import com.cyvabex.im.util.PreferenceUtils
import com.cyvabex.im.voip.callback.VoipCallback
import com.cyvabex.im.voip.event.VoipAction
import com.cyvabex.im.voip.event.VoipStreamInfo
import com.cyvabex.im.voip.event.VoipType
import com.cyvabex.im.voip.room.RoomUser
import com.cyvabex.im.voip.room.VoipRoom
import com.cyvabex.im.zego.ZegoEngineManager
import org.greenrobot.eventbus.EventBus

/**
 * Holds the state of the one call in progress (room, users, call state, media switches) and drives
 * it: the signalling goes through VoipSignalManager, the media through ZegoEngineManager, and the
 * call screen is told through VoipAction / VoipStreamInfo events on EventBus.
 *
 * Call states: callStateIdle, codeConnecting (caller offered), codeRinging (ringing on either
 * side), codeConnected (answered). User states follow VoipActivity: codeBusy dialing, codeHangup
 * ringing, codeReject connecting, codeConnected talking, codeCancel left (with endCause),
 * codeTimeout weak network; the local user is codeAccepted once in the call, codeSuccess when the
 * call ended and delayMillis on a weak network.
 */
object VoipBusinessManager {

    private const val tag = "[VoipBusinessManager]"

    // 无人接听的超时（毫秒）
    private const val ringTimeoutMillis = 60_000L

    // 心跳间隔（毫秒）
    private const val heartBeatMillis = 10_000L

    var callState = VoipConfig.callStateIdle

    var room = VoipRoom()
        private set

    var currentUser = RoomUser()
        private set

    var isAudioOnly = false
        private set

    val isP2pRoom: Boolean
        get() = room.isP2p

    /**
     * notifyTimeout counts as no call, so after a call ends that way a new offer can ring and a
     * new outgoing call can start; startVoipCall checks the same pair.
     */
    val isInCall: Boolean
        get() = callState != VoipConfig.callStateIdle && callState != VoipConfig.notifyTimeout

    var isRoomReady = false
        private set

    var isEngineReady = false
        private set

    var isEngineConnected = false
        private set

    var isSpeakerOut = false
        private set

    var connectMode = 0
        private set

    /**
     * Talk time in milliseconds, 0 until the call is answered.
     */
    val duration: Long
        get() = if (room.startTime == 0L) 0L else System.currentTimeMillis() - room.startTime

    /**
     * 0 when no call is active or no other P2P user is found.
     */
    val toIdWhenP2P: Long
        get() = if (isInCall) room.toUserInfoWhenP2p()?.uid ?: 0L else 0L

    val roomUserCount: Int
        get() = room.totalUserCount()

    // 等待权限后再发起的通话
    private var callPending = false
    /**
     * Invitee ids kept as strings until resetCallParams; setVoipParams takes its own list argument
     * rather than reading this one.
     */
    private var userIds: ArrayList<String>? = null

    private val handler = Handler(Looper.getMainLooper())

    private val myUid: Long
        get() = AccountManager3.getInstance().uuid

    /**
     * Ring timeout, posted when an offer is sent or received. It ends the call only while it is
     * still connecting or ringing, so a run that comes after an answer does nothing.
     */
    private val timeoutTask = Runnable {
        VoipLog.log("$tag [timeout] callState:$callState")
        if (callState == VoipConfig.codeConnecting || callState == VoipConfig.codeRinging) {
            currentUser.endCause = VoipConfig.CallAction.actionTimeout
            sendHangupVoip()
        }
    }

    private val heartBeatTask = object : Runnable {
        override fun run() {
            // Stops rescheduling by itself once the call ends or has no room id; clearRoomData
            // still removes a run that is pending.
            if (!isInCall || room.roomId.isEmpty()) return
            VoipSignalManager.sendHeartBeat(room.roomId, myUid)
            // Each run schedules the next one 10 s later for as long as the check above passes.
            handler.postDelayed(this, heartBeatMillis)
        }
    }

    // 通话计时（悬浮窗）
    private val timeTask = object : Runnable {
        override fun run() {
            // Runs only while connected. onCallConnected removes any pending copy before posting,
            // so one chain of 1 s updates runs at a time.
            if (callState != VoipConfig.codeConnected) return
            EventBus.getDefault().post(VoipAction(VoipAction.timeUpdate))
            handler.postDelayed(this, 1000)
        }
    }

    //-------------------------------------- 通话参数 ----------------------------------------------

    fun isCallPending(): Boolean = callPending

    fun setCallPending(isAudioOnly: Boolean) {
        // Stores the given boolean as the pending flag; the isAudioOnly property is not touched.
        callPending = isAudioOnly
    }

    fun getUserIds(): ArrayList<String>? = userIds

    fun setUserIds(ids: ArrayList<String>?) {
        userIds = ids
    }

    fun resetCallParams() {
        callPending = false
        userIds = null
    }

    fun getCurrentUserEntity(): RoomUser = currentUser

    fun getRoomUser(uid: Long): RoomUser? {
        // The local uid maps straight to currentUser. Other uids go through the room lookup, which
        // gives null for an unknown user.
        if (uid == myUid) return currentUser
        return room.findUser(uid)
    }

    fun isActiveState(state: Int): Boolean {
        return state == VoipConfig.codeConnected || state == VoipConfig.codeAccepted
    }

    /**
     * Sets up a new outgoing call from the call screen's extras. A call already in progress (the
     * screen reopened, or an incoming call) keeps its room.
     */
    fun setVoipParams(isCaller: Boolean, audioOnly: Boolean, creatorId: Long, inviteId: Long, inviteIds: ArrayList<String>?) {
        FriendiumLog.verbose("$tag [setVoipParams] isCaller:$isCaller isAudioOnly:$audioOnly creator:$creatorId invite:$inviteId invites:$inviteIds callState:$callState")
        // Only an idle caller rebuilds the room. clearRoomData below also cancels any pending
        // ring, heartbeat and timer runs.
        if (isInCall || !isCaller) return
        clearRoomData()
        isAudioOnly = audioOnly
        room.isCaller = true
        initCurrentUser(true)
        room.addUser(currentUser)
        if (inviteId != 0L) {
            room.addUserToInvite(newRemoteUser(inviteId, VoipConfig.codeBusy))
        }
        // Each string is parsed with toLong, so a non-numeric entry throws NumberFormatException
        // out of this method. The caller's own uid is skipped.
        inviteIds?.forEach {
            val uid = it.toLong()
            if (uid != myUid) room.addUserToInvite(newRemoteUser(uid, VoipConfig.codeBusy))
        }
        room.setIsAudioOnly(audioOnly)
    }

    private fun initCurrentUser(isCaller: Boolean) {
        currentUser = RoomUser().apply {
            uid = myUid
            name = AccountManager3.getInstance().displayName ?: ""
            avatarUrl = AccountManager3.getInstance().avatarUrl ?: ""
            this.isCaller = isCaller
            state = VoipConfig.codeAccepted
        }
    }

    private fun newRemoteUser(uid: Long, state: Int): RoomUser {
        val user = RoomUser()
        user.uid = uid
        user.state = state
        VoipUtils.getUserInfoFromCache(uid)?.let {
            user.name = it.name
            user.avatarUrl = it.avatarUrl
        }
        return user
    }

    //-------------------------------------- 主叫 --------------------------------------------------

    fun startVoipCall() {
        // Same idle test as isInCall: a second start while connecting or ringing is ignored.
        if (callState != VoipConfig.callStateIdle && callState != VoipConfig.notifyTimeout) {
            FriendiumLog.verbose("$tag [startVoipCall] call already started, state:$callState")
            return
        }
        VoipLog.log("$tag [startVoipCall] roomType:${room.roomType} invites:${room.inviteUsers.keys}")
        // The state changes before the asynchronous create, so a repeat call made before the
        // callback arrives is rejected above.
        callState = VoipConfig.codeConnecting
        VoipSignalManager.createRoom(room.roomType, myUid, object : VoipCallback {
            override fun onRoomCreated(roomId: String?) {
                // Posting puts the room changes on the main looper, the same thread the timeout
                // and heartbeat runnables use.
                handler.post {
                    // If the call was hung up or failed while the room was being created, the late
                    // roomId is dropped instead of reviving the call.
                    if (callState != VoipConfig.codeConnecting) return@post
                    if (roomId == null) {
                        endCall(VoipConfig.codeFailed)
                        return@post
                    }
                    room.roomId = roomId
                    saveState()
                    VoipSignalManager.sendOffer(roomId, myUid, room.inviteUsers, object : VoipCallback {
                        override fun onOfferFailed(code: Int, message: String?) {
                            handler.post { endCall(VoipConfig.codeFailed) }
                        }
                    })
                    // The caller joins the media room before anyone answers; onEngineLoginSucc
                    // then starts publishing its stream.
                    joinEngineRoom()
                    handler.postDelayed(timeoutTask, ringTimeoutMillis)
                    handler.postDelayed(heartBeatTask, heartBeatMillis)
                }
            }

            override fun onRoomCreateFailed(code: Int, message: String?) {
                handler.post { endCall(VoipConfig.codeFailed) }
            }
        })
        // Posted at once, before the room callback, with the local user.
        EventBus.getDefault().post(VoipAction(VoipAction.callStart, currentUser))
    }

    fun addInvitedUsers(users: ArrayList<Long>) {
        val peers = ArrayList<Long>()
        for (uid in users) {
            // Skips the local user and anyone findUser already knows, so picking the same user
            // twice does not add a duplicate.
            if (uid == myUid || room.findUser(uid) != null) continue
            val user = newRemoteUser(uid, VoipConfig.codeBusy)
            room.addUserToInvite(user)
            peers.add(uid)
            EventBus.getDefault().post(VoipAction(VoipAction.roomJoin, user))
        }
        // Without a room id yet, the new users stay in the invite list and have been shown, but no
        // invite is sent from here.
        if (peers.isEmpty() || room.roomId.isEmpty()) return
        VoipSignalManager.sendInviteOffer(room.roomId, myUid, peers, object : VoipCallback {
            override fun onInviteFailed(code: Int, peers: List<Long>, message: String?) {
                handler.post {
                    for (uid in peers) {
                        // Rolls back only the peers that the failure reports.
                        room.removeUser(uid)
                        EventBus.getDefault().post(VoipAction(VoipAction.roomLeave, uid))
                    }
                }
            }
        })
    }

    //-------------------------------------- 被叫 --------------------------------------------------

    /**
     * An offer for this user. Busy (a call or a phone call in progress) answers the offer with a
     * reject; otherwise the call rings: the call screen when the app can show it, else the
     * incoming-call notification.
     */
    fun handleVoipOffer(roomId: String, seq: Int, type: Int, callerId: Long, peers: List<Long>,
                        users: List<VoipC2S.UserCallStatus>, showRoom: Boolean) {
        VoipLog.log("$tag [handleVoipOffer] roomId:$roomId seq:$seq type:$type caller:$callerId peers:$peers showRoom:$showRoom")
        if (isInCall || VoipUtils.isInPhoneCall()) {
            // A repeated offer for the current room is dropped silently; an offer for any other
            // room gets an ack with false.
            if (roomId != room.roomId) {
                VoipSignalManager.sendOfferAck(roomId, callerId, myUid, false, null)
            }
            return
        }
        clearRoomData()
        room.roomId = roomId
        room.seq = seq
        room.isCaller = false
        room.setRoomType(type)
        isAudioOnly = room.isAudioOnly
        initCurrentUser(false)
        room.addUser(currentUser)
        // The caller and the users the server lists go straight into the room as connected; the
        // remaining peers go to the invite list as still ringing.
        room.addUser(newRemoteUser(callerId, VoipConfig.codeConnected).apply { isCaller = true })
        for (status in users) {
            if (status.uid != myUid && status.uid != callerId) {
                room.addUser(newRemoteUser(status.uid, VoipConfig.codeConnected))
            }
        }
        for (peer in peers) {
            if (peer != myUid && room.findUser(peer) == null) {
                room.addUserToInvite(newRemoteUser(peer, VoipConfig.codeHangup))
            }
        }
        room.setIsAudioOnly(isAudioOnly)
        // Ringing is set and saved before the ack is sent, so both the timeout and a later
        // recovery see a ringing call.
        callState = VoipConfig.codeRinging
        saveState()
        VoipSignalManager.sendOfferAck(roomId, callerId, myUid, true, null)
        handler.postDelayed(timeoutTask, ringTimeoutMillis)
        // showRoom chooses between ringing in the app and the notification; vibration happens in
        // both cases.
        if (showRoom) {
            VoipUtils.startRing()
        } else {
            VoipNotificationUtils.startNotification(callerId, roomId, seq, type, VoipConfig.retryLimit)
        }
        VoipUtils.vibratePattern()
    }

    fun handleVoipInviteOffer(callerId: Long, peers: ArrayList<Long>, roomId: String, type: Int,
                              users: List<VoipC2S.UserCallStatus>, showRoom: Boolean) {
        // Invite offers carry no sequence number, so 0 is passed; they go through the same busy
        // check and room setup as a first offer.
        handleVoipOffer(roomId, 0, type, callerId, peers, users, showRoom)
    }

    /**
     * Accepts or rejects the ringing call (VoipConfig.CallAction.acceptAction() / reject).
     */
    fun sendAcceptOrReject(action: Int) {
        VoipLog.log("$tag [sendAcceptOrReject] action:$action callState:$callState")
        // Only the callee of a ringing call can answer, so a tap that comes after a timeout or a
        // hangup does nothing.
        if (callState != VoipConfig.codeRinging || room.isCaller) return
        stopPlayAudio()
        handler.removeCallbacks(timeoutTask)
        VoipNotificationUtils.cancelIncomingNotification()
        val caller = room.otherUserInfo()?.uid ?: 0L
        val accept = action == VoipConfig.CallAction.acceptAction()
        VoipSignalManager.answerOffer(room.roomId, myUid, caller, action, object : VoipCallback {
            override fun onAnswerFailed(code: Int, message: String?) {
                // A failed reject is ignored, because the call is already being finished locally.
                if (accept) handler.post { endCall(VoipConfig.codeFailed) }
            }
        })
        if (accept) {
            // Accepting marks the call connected and joins the engine before the server confirms;
            // a failure reported later ends the call through endCall.
            onCallConnected()
            joinEngineRoom()
            handler.postDelayed(heartBeatTask, heartBeatMillis)
            EventBus.getDefault().post(VoipAction(VoipAction.callAccept))
        } else {
            // A local reject uses the same endCause value that handleVoipAnswer sets when a peer
            // rejects.
            currentUser.endCause = VoipConfig.roleCaller
            finishCall()
        }
    }

    //-------------------------------------- 推送 --------------------------------------------------

    fun handleVoipOfferAck(roomId: String, uid: Long) {
        if (roomId != room.roomId) return
        val user = room.findUser(uid) ?: return
        user.state = VoipConfig.codeHangup
        // The first ack moves the caller from connecting to ringing; later acks only update that
        // user's state.
        if (callState == VoipConfig.codeConnecting) {
            callState = VoipConfig.codeRinging
        }
        EventBus.getDefault().post(VoipAction(VoipAction.callStart, user))
    }

    fun handleVoipAnswer(roomId: String, uid: Long, action: Int) {
        VoipLog.log("$tag [handleVoipAnswer] roomId:$roomId uid:$uid action:$action")
        if (roomId != room.roomId) return
        val user = room.findUser(uid) ?: return
        // An accepting peer moves from the invite list into the room and stops the ring timeout.
        // Only the first acceptance starts the timer and posts callAccept.
        if (action == VoipConfig.CallAction.acceptAction()) {
            user.state = VoipConfig.codeReject
            room.moveUserFromInviteToRoom(user)
            handler.removeCallbacks(timeoutTask)
            if (callState != VoipConfig.codeConnected) {
                onCallConnected()
                EventBus.getDefault().post(VoipAction(VoipAction.callAccept))
            }
            EventBus.getDefault().post(VoipAction(VoipAction.roomJoin, user))
        } else {
            // A rejecting peer is removed. If nobody else is left in the room or the invite list,
            // removeRemoteUser finishes the call.
            user.state = VoipConfig.codeCancel
            user.endCause = VoipConfig.roleCaller
            currentUser.endCause = VoipConfig.roleCaller
            removeRemoteUser(uid)
        }
    }

    fun handleVoipHangup(roomId: String, uid: Long, cause: Int) {
        VoipLog.log("$tag [handleVoipHangup] roomId:$roomId uid:$uid cause:$cause")
        if (roomId != room.roomId) return
        val user = room.findUser(uid) ?: return
        user.state = VoipConfig.codeCancel
        user.endCause = cause
        removeRemoteUser(uid)
    }

    fun handleUserJoinRoom(roomId: String, uid: Long) {
        if (roomId != room.roomId || uid == myUid) return
        // A join from an unknown uid creates the user instead of being ignored.
        val user = room.findUser(uid) ?: newRemoteUser(uid, VoipConfig.codeReject)
        room.moveUserFromInviteToRoom(user)
        EventBus.getDefault().post(VoipAction(VoipAction.roomJoin, user))
    }

    fun handleMuteInfo(uid: Long, isVideoMute: Boolean, isAudioMute: Boolean) {
        val user = room.findUser(uid) ?: return
        user.isMuted = isAudioMute
        user.isVideoOn = isVideoMute
        EventBus.getDefault().post(VoipAction(VoipAction.netGood, user))
    }

    fun handleVideoAction(roomId: String, uid: Long, isVideoOff: Boolean) {
        if (roomId != room.roomId) return
        val user = room.findUser(uid) ?: return
        user.isVideoOn = isVideoOff
        if (isVideoOff) {
            EventBus.getDefault().post(VoipAction(VoipAction.videoOn, user))
        } else {
            // Sticky, so a subscriber that registers later still receives the latest event for
            // this user.
            EventBus.getDefault().postSticky(VoipAction(VoipAction.stickyUserInfo, user))
        }
    }

    fun handleVideoAck(roomId: String, uid: Long, peer: Long, action: Int) {
        if (roomId != room.roomId || peer != myUid) return
        val user = room.findUser(uid) ?: return
        if (action == VoipConfig.CallAction.acceptAction()) {
            isAudioOnly = false
            room.setIsAudioOnly(false)
            EventBus.getDefault().post(VoipAction(VoipAction.finish, user))
        } else {
            EventBus.getDefault().post(VoipAction(VoipAction.callHangup, user))
        }
    }

    //-------------------------------------- 通话中的操作 --------------------------------------------

    fun sendHangupVoip() {
        VoipLog.log("$tag [sendHangupVoip] roomId:${room.roomId} callState:$callState")
        // Without a room id (creation still pending or failed), no hangup reaches the server, but
        // the local call still ends.
        if (room.roomId.isNotEmpty()) {
            VoipSignalManager.sendHangUp(room.roomId, myUid, object : VoipCallback {})
        }
        finishCall()
    }

    fun muteOrUnMuteAudio() {
        currentUser.isMicOn = !currentUser.isMicOn
        sendMuteInfo()
    }

    fun muteOrUnMuteVideo() {
        currentUser.isVideoOn = !currentUser.isVideoOn
        sendMuteInfo()
    }

    private fun sendMuteInfo() {
        if (room.roomId.isEmpty()) return
        // The mic flag sent is the inverse of isMicOn: a mic that is on sends false.
        VoipSignalManager.sendMuteInfo(room.roomId, myUid, !currentUser.isMicOn, currentUser.isVideoOn, object : VoipCallback {})
    }

    fun changeVoiceSpeakOut(isSpeakOut: Boolean) {
        currentUser.isSpeakOut = isSpeakOut
        isSpeakerOut = isSpeakOut
    }

    fun switchToAudioOnly() {
        isAudioOnly = true
        room.setIsAudioOnly(true)
        ZegoEngineManager.muteVideo()
        // Switching a ringing incoming call to audio also answers it.
        if (callState == VoipConfig.codeRinging && !room.isCaller) {
            sendAcceptOrReject(VoipConfig.CallAction.acceptAction())
        } else if (room.roomId.isNotEmpty()) {
            VoipSignalManager.sendVideoAction(room.roomId, myUid, true, object : VoipCallback {})
        }
    }

    fun requestVideoOpen() {
        if (room.roomId.isEmpty()) return
        VoipSignalManager.sendVideoAction(room.roomId, myUid, false, object : VoipCallback {})
    }

    fun requestVideoClose() {
        if (room.roomId.isEmpty()) return
        VoipSignalManager.sendVideoAction(room.roomId, myUid, true, object : VoipCallback {})
    }

    /**
     * Answers a peer's request to turn the call into a video call.
     */
    fun sendVideoOpenResponse(isResponse: Boolean, accept: Boolean) {
        // Needs another user in the room; without one, nothing is sent.
        val peer = room.otherUserInfo()?.uid ?: return
        // Nothing is sent when isResponse is false or before the room exists. The local mode turns
        // to video only on accept.
        if (!isResponse || room.roomId.isEmpty()) return
        if (accept) {
            isAudioOnly = false
            room.setIsAudioOnly(false)
        }
        val action = if (accept) VoipConfig.CallAction.acceptAction() else VoipConfig.CallAction.reject
        VoipSignalManager.sendVideoAck(room.roomId, myUid, peer, action, object : VoipCallback {})
    }

    fun updateRemoteUsersState() {
        for (user in room.roomUsers.values) {
            if (user.uid != myUid) EventBus.getDefault().post(VoipAction(VoipAction.netGood, user))
        }
    }

    fun getUserInfoDetailAndNotify(uid: Long) {
        VoipUtils.fetchUserInfo(uid, object : MessageCallback {
            override fun callBack(msg: android.os.Message) {
                // A non-zero what counts as failure. The user is looked up again after the fetch,
                // so a user who left in the meantime is skipped.
                if (msg.what != 0) return
                val info = msg.obj as RoomUser
                val user = getRoomUser(uid) ?: return
                user.name = info.name
                user.avatarUrl = info.avatarUrl
                EventBus.getDefault().post(VoipAction(VoipAction.netGood, user))
            }
        })
    }

    fun stopPlayAudio() {
        VoipUtils.cancelVibrate()
    }

    /**
     * Reopened after the process lost the call: asks the server for the room again.
     */
    fun recoverVoipRoom() {
        val roomId = PreferenceUtils.getVoipRoomId()
        // With no saved room id there is nothing to recover.
        if (roomId.isNullOrEmpty()) return
        isAudioOnly = PreferenceUtils.isAudioOnly()
        VoipSignalManager.sendRecover(roomId, myUid, object : VoipCallback {
            override fun onRecoverSucceeded(roomId: String, type: Int, users: List<VoipC2S.UserCallStatus>) {
                handler.post {
                    // The room is rebuilt only from the server's list: every remote user in it is
                    // added afresh and earlier room data is dropped.
                    clearRoomData()
                    room.roomId = roomId
                    room.setRoomType(type)
                    initCurrentUser(false)
                    room.addUser(currentUser)
                    for (status in users) {
                        if (status.uid != myUid) room.addUser(newRemoteUser(status.uid, VoipConfig.codeReject))
                    }
                    isAudioOnly = room.isAudioOnly
                    // A recovered call goes straight to connected, with no ring timeout.
                    onCallConnected()
                    joinEngineRoom()
                    handler.postDelayed(heartBeatTask, heartBeatMillis)
                    EventBus.getDefault().post(VoipAction(VoipAction.micOn))
                }
            }

            override fun onRecoverFailed(code: Int, message: String?) {
                handler.post {
                    // A failed recovery clears the saved room, so the same room is not asked for
                    // again.
                    PreferenceUtils.clearVoipPrefs()
                    EventBus.getDefault().post(VoipAction(VoipAction.callReset))
                }
            }
        })
    }

    //-------------------------------------- 引擎回调 -----------------------------------------------

    fun onEngineLoginSucc() {
        VoipLog.log("$tag [onEngineLoginSucc]")
        isEngineReady = true
        currentUser.isInRoom = true
        ZegoEngineManager.startPublishStream()
        // Publishing starts first, then the current audio-only and mic switches are applied to the
        // stream.
        if (isAudioOnly) ZegoEngineManager.muteVideo()
        if (currentUser.isMicOn) ZegoEngineManager.unMuteAudio() else ZegoEngineManager.muteAudio()
    }

    fun onEngineStreamUpdate(isUpdate: Boolean, uid: Long) {
        VoipLog.log("$tag [onEngineStreamUpdate] isUpdate:$isUpdate uid:$uid")
        if (isUpdate) {
            room.findUser(uid)?.let {
                it.isJoined = true
                it.state = VoipConfig.codeConnected
            }
        }
        EventBus.getDefault().post(VoipStreamInfo(if (isUpdate) 100 else 101, uid))
    }

    fun onEngineVideoStreamConnect(uid: Long) {
        onStreamConnect(uid)
        EventBus.getDefault().post(VoipStreamInfo(110, uid))
    }

    fun onEngineAudioStreamConnect(uid: Long) {
        onStreamConnect(uid)
        EventBus.getDefault().post(VoipStreamInfo(111, uid))
    }

    private fun onStreamConnect(uid: Long) {
        // Only the first connected stream sets the ready flags and posts callConnected; every
        // stream connect is reported to the server.
        if (!isEngineConnected) {
            isEngineConnected = true
            isRoomReady = true
            EventBus.getDefault().post(VoipAction(VoipAction.callConnected))
        }
        if (room.roomId.isNotEmpty()) VoipSignalManager.sendStreamConnect(room.roomId, myUid, uid)
    }

    fun updateVoice(uid: Long, hasVoice: Boolean) {
        EventBus.getDefault().post(VoipStreamInfo(200, uid, hasVoice))
    }

    fun updateCurrentUserState(isGood: Boolean) {
        val state = if (isGood) VoipConfig.codeAccepted else VoipConfig.delayMillis
        // Posts only when the state changes, so repeated quality reports of the same kind send no
        // events.
        if (currentUser.state == state) return
        currentUser.state = state
        EventBus.getDefault().post(VoipAction(if (isGood) VoipAction.netGood else VoipAction.netBad, currentUser))
    }

    fun updateRemoteUserState(uid: Long, isGood: Boolean) {
        val user = room.findUser(uid) ?: return
        val state = if (isGood) VoipConfig.codeConnected else VoipConfig.codeTimeout
        // Same rule for remote users: an unchanged state posts nothing.
        if (user.state == state) return
        user.state = state
        EventBus.getDefault().post(VoipAction(VoipAction.netLost, user))
    }

    //-------------------------------------- 结束 --------------------------------------------------

    private fun onCallConnected() {
        callState = VoipConfig.codeConnected
        currentUser.state = VoipConfig.codeAccepted
        // An existing startTime is kept, so a second connect event does not restart the talk time.
        if (room.startTime == 0L) room.startTime = System.currentTimeMillis()
        saveState()
        // Removing first leaves a single chain of time updates even when this runs again for the
        // same call.
        handler.removeCallbacks(timeTask)
        handler.post(timeTask)
    }

    private fun joinEngineRoom() {
        if (room.roomId.isEmpty()) return
        ZegoEngineManager.joinRoom(room.roomId, ZegoEngineManager.VOIP_MODE, true)
    }

    private fun removeRemoteUser(uid: Long) {
        room.removeUser(uid)
        ZegoEngineManager.stopPlayingStream(uid)
        EventBus.getDefault().post(VoipAction(VoipAction.roomLeave, uid))
        var others = 0
        // Counts the remote users still in the room. With self and one peer, removing that peer
        // gives 0, and with an empty invite list the call finishes.
        for (key in room.roomUsers.keys) if (key != myUid) others++
        if (others == 0 && room.inviteUsers.isEmpty()) {
            // A cause already set, such as one from a reject, is kept; only an unset 0 gets the
            // default.
            if (currentUser.endCause == 0) currentUser.endCause = VoipConfig.CallAction.mediaTypeNone
            finishCall()
        }
    }

    private fun endCall(endCause: Int) {
        currentUser.endCause = endCause
        sendHangupVoip()
    }

    private fun finishCall() {
        VoipLog.log("$tag [finishCall] roomId:${room.roomId} endCause:${currentUser.endCause}")
        if (currentUser.endCause == VoipConfig.codeFailed) {
            // 本地记录：呼叫未能发出
            val users = HashMap(room.roomUsers)
            // Works on a copy, so adding the invitees leaves room.roomUsers unchanged.
            users.putAll(room.inviteUsers)
            CallManager.insertCallFailedHistory(room.roomType, VoipConfig.CallAction.actionCallerCanceled, users)
        }
        VoipNotificationUtils.cancelIncomingNotification()
        VoipUtils.exitVoip()
        EventBus.getDefault().post(VoipAction(VoipAction.callReset))
        // 通话记录由服务器生成，结束后刷新通话列表
        EventBus.getDefault().post(VoipType(0))
    }

    fun clearRoomData() {
        // Cancels all three runnables first, so none of them fires against the emptied room.
        handler.removeCallbacks(timeoutTask)
        handler.removeCallbacks(heartBeatTask)
        handler.removeCallbacks(timeTask)
        room.clear()
        currentUser.clear()
        isAudioOnly = false
        isRoomReady = false
        isEngineConnected = false
        // callState and isEngineReady are left as they are here; exitVoip resets those.
        connectMode = 0
    }

    fun exitVoip() {
        VoipLog.log("$tag [exitVoip]")
        stopPlayAudio()
        // Returns to idle and tears down engine, preferences and floating window; the room data
        // stays until clearRoomData runs.
        callState = VoipConfig.callStateIdle
        isEngineReady = false
        ZegoEngineManager.stopPublishStream()
        ZegoEngineManager.leaveRoom()
        PreferenceUtils.clearVoipPrefs()
        VoipFloatWindow.hide()
    }

    private fun saveState() {
        // Called when a room is created, when a call rings and when it connects. The second
        // argument is true every time.
        PreferenceUtils.saveVoipState(room.roomId, true, isAudioOnly, room.isP2p)
    }
}
