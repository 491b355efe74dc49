/*
 * Drives a call screen: it passes the call setup to VoipBusinessManager, then turns manager state
 * and bus events into calls on the optional VoipUiCallback and on the Zego engine. startLoad runs
 * first: it stores call parameters, handles the given call action, and builds remote views for
 * room and invited users. After that, user actions (answer, toggle camera or mic, invite, switch
 * to audio) and EventBus events (VoipAction, VoipStreamInfo) arrive on the main thread. The
 * presenter holds no call state of its own; it reads the shared VoipBusinessManager and
 * ZegoEngineManager on each call. It registers on the default EventBus at construction, so release
 * must be called to unregister it and to clear sticky events.
 */
package com.cyvabex.im.voip.ui

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.alibaba.android.arouter.launcher.ARouter
import com.cyvabex.im.R
import com.cyvabex.im.account.AccountManager3
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.voip.VoipBusinessManager
import com.cyvabex.im.voip.VoipConfig
import com.cyvabex.im.voip.VoipNotificationUtils
import com.cyvabex.im.voip.VoipUtils
import com.cyvabex.im.voip.room.RoomUser
import com.cyvabex.im.voip.event.VoipAction
import com.cyvabex.im.voip.event.VoipStreamInfo
import com.cyvabex.im.zego.ZegoEngineManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * view may be null, and every UI call is skipped when it is; checkPermissionAndPushLocalStream
 * also requires view to be an Activity.
 */
class VoipPresenter(val view: VoipUiCallback?) {
    private val logTag = "[VoipPresenter]"

    /**
     * Set only by startLoad from its action argument.
     */
    private var action = 0

    /**
     * Call order matters: the incoming notification is cancelled and setVoipParams runs before
     * isCaller or any other manager state is read. The when branches compare against function
     * results, and the first branch that matches wins. If no branch matches, only
     * addRoomUserRemoteViews runs.
     */
    fun startLoad(
        action: Int,
        isGroupCall: Boolean,
        isAudioOnly: Boolean,
        activeUid: Long,
        p2pRoomId: Long,
        inviteUsers: ArrayList<String>?
    ) {
        FriendiumLog.verbose("$logTag [startLoad] action:$action")

        VoipNotificationUtils.cancelIncomingNotification()
        this.action = action
        VoipBusinessManager.setVoipParams(
            isGroupCall,
            isAudioOnly,
            activeUid,
            p2pRoomId,
            inviteUsers
        )
        // Read after setVoipParams, so any room change that call makes is seen here.
        val isCaller = VoipBusinessManager.room.isCaller
        when (action) {
            VoipConfig.CallAction.startCall() -> {
                view?.setVideoState(isCaller, VoipBusinessManager.isP2pRoom)
                VoipBusinessManager.startVoipCall()
                // true lets a missing permission trigger a request dialog instead of a silent
                // return.
                checkPermissionAndPushLocalStream(true)
            }

            VoipConfig.CallAction.connectCall() -> {
                view?.setCameraState(isCaller, VoipBusinessManager.isP2pRoom)
                checkPermissionAndPushLocalStream(true)
            }

            VoipConfig.CallAction.hangupCall() -> {
                view?.setAudioEnabled(VoipBusinessManager.isAudioOnly, VoipBusinessManager.isP2pRoom)
                // ActionRunnable sends the accept action 500 ms later on the main looper; nothing
                // in this class cancels the post.
                Handler(Looper.getMainLooper()).postDelayed(ActionRunnable, 500)
            }

            VoipConfig.CallAction.acceptCall() -> {
                view?.setAudioEnabled(isCaller, VoipBusinessManager.isP2pRoom)
                if (!isCaller) {
                    view?.showControls()
                    view?.setSpeakerOn(VoipBusinessManager.currentUser.isVideoOn)
                }
                view?.setLocalMute(VoipBusinessManager.currentUser.isMicOn)
            }

            VoipConfig.CallAction.endCall() -> {
                view?.setAudioEnabled(isAudioOnly, VoipBusinessManager.isP2pRoom)
                if (!isAudioOnly) {
                    view?.showControls()
                }
                // Only the endCall path calls recoverVoipRoom; the other branches either start a
                // call or only adjust the view.
                VoipBusinessManager.recoverVoipRoom()
            }
        }

        // Runs for every action, including one that matched no branch.
        addRoomUserRemoteViews()
    }

    /**
     * Builds one view per remote participant and then has the manager refresh their states.
     * Example: room users A (the local account) and B, audio only, roomType 2, gives A skipped and
     * showUserInfo(B) only. The same room as a video call gives addRemoteView(B) and binds B's
     * stream only if B's state is active.
     */
    private fun addRoomUserRemoteViews() {
        FriendiumLog.verbose("$logTag [addRoomUserRemoteViews]")

        for (entry in VoipBusinessManager.room.roomUsers.entries) {
            FriendiumLog.verbose("$logTag [addRoomUserRemoteViews] [roomUsers] uid:${entry.key}  isAudioOnly:${VoipBusinessManager.isAudioOnly}")
            // The local account is matched by uuid and never gets a remote view.
            if (entry.key == AccountManager3.getInstance().uuid) {
                continue
            }

            if (VoipBusinessManager.isAudioOnly) {
                // audio
                if (VoipBusinessManager.room.roomType == 2) {
                    view?.showUserInfo(entry.value)
                } else {
                    // In an audio room of another type, the info shown is the local user's, and
                    // the remote user gets a view too.
                    view?.showUserInfo(VoipBusinessManager.currentUser)

                    view?.addRemoteView(entry.value, VoipBusinessManager.isAudioOnly)
                }
            } else {
                // video
                view?.addRemoteView(entry.value, VoipBusinessManager.isAudioOnly)
                if (VoipBusinessManager.isActiveState(entry.value.state)) {
                    view?.bindRemoteVideoStream(entry.value)
                }
            }

            // Users with no name yet have their details fetched; the manager is left to notify
            // when they arrive.
            if (TextUtils.isEmpty(entry.value.name)) {
                VoipBusinessManager.getUserInfoDetailAndNotify(entry.key)
            }
        }

        // Invited users are not checked against the local uuid. In video mode their stream is
        // bound without the isActiveState check used for room users.
        for (entry in VoipBusinessManager.room.inviteUsers.entries) {
            FriendiumLog.verbose("$logTag [addRoomUserRemoteViews] [inviteUsers] uid:${entry.key}  isAudioOnly:${VoipBusinessManager.isAudioOnly}")
            if (VoipBusinessManager.isAudioOnly) {
                view?.showUserInfo(VoipBusinessManager.currentUser)
            }

            view?.addRemoteView(entry.value, VoipBusinessManager.isAudioOnly)

            if (!VoipBusinessManager.isAudioOnly) {
                view?.bindRemoteVideoStream(entry.value)
            }

            if (TextUtils.isEmpty(entry.value.name)) {
                VoipBusinessManager.getUserInfoDetailAndNotify(entry.key)
            }
        }

        VoipBusinessManager.updateRemoteUsersState()
    }

    /**
     * Only two paths send the accept action here: video answered with video, and audio answered. A
     * video call answered without video goes through turnVideoToAudio, which does not send an
     * accept from this class. Declining sends the reject action whatever the call type.
     */
    fun answerCall(accept: Boolean, isVideoAnswer: Boolean) {
        FriendiumLog.verbose("$logTag [answerCall] accept:$accept  isVideoAnswer:$isVideoAnswer")
        if (accept) {
            if (!VoipBusinessManager.isAudioOnly) {
                // video call
                if (isVideoAnswer) {
                    view?.setAudioEnabled(false, VoipBusinessManager.isP2pRoom)
                    VoipBusinessManager.sendAcceptOrReject(VoipConfig.CallAction.acceptAction())
                } else {
                    // answer a video call with audio only
                    turnVideoToAudio()
                }
            } else {
                // audio call
                view?.setAudioEnabled(true, VoipBusinessManager.isP2pRoom)
                VoipBusinessManager.sendAcceptOrReject(VoipConfig.CallAction.acceptAction())
            }
        } else {
            VoipBusinessManager.sendAcceptOrReject(VoipConfig.CallAction.rejectAction())
        }
    }

    /**
     * Answers a video-open request: the response goes out first, then the local camera is unmuted
     * or muted to match enabled. When enabled, the speaker setting is forced on and the first room
     * user's view is rebuilt as video (isAudioOnly false).
     */
    fun finishCall(enabled: Boolean) {
        view?.setAudioEnabled(!enabled, VoipBusinessManager.isP2pRoom)
        VoipBusinessManager.sendVideoOpenResponse(true, enabled)
        if (enabled) {
            ZegoEngineManager.unMuteVideo()
            VoipUtils.setVoipSetting(true)
            view?.showControls()

            val user = VoipBusinessManager.room.firstRoomUser
            if (user != null) {
                view?.addRemoteView(user, false)
                view?.bindRemoteVideoStream(user)
            }
        } else {
            ZegoEngineManager.muteVideo()
        }
    }

    /**
     * Example: if maxInviteCount returned 9, with 3 room users and 2 invited, the limit is 4. A
     * uid found in both maps is counted twice, and the limit is passed on without clamping, so it
     * can be zero or negative. The picker result comes back to activity under requestCode.
     */
    fun inviteFriend(activity: Activity) {
        val excludes: ArrayList<Long> = ArrayList()
        for (otherEntry in VoipBusinessManager.room.roomUsers.entries.iterator()) {
            excludes.add(otherEntry.key)
        }

        for (otherEntry in VoipBusinessManager.room.inviteUsers.entries.iterator()) {
            excludes.add(otherEntry.key)
        }

        val limit: Int = VoipConfig.CallAction.maxInviteCount() - excludes.size
        FriendiumLog.verbose("$logTag [inviteFriend] limit:$limit")
        ARouter
            .getInstance()
            .build("/cyvabex_frienduim/select_friend")
            .withInt("select_type", 6)
            .withInt("select_limit", limit)
            .withString("select_title", activity.resources.getString(R.string.invite_to_start_call_text))
            .withSerializable("select_exclude", excludes)
            .navigation(activity, VoipConfig.CallAction.requestCode())
    }

    /**
     * The open request is sent before the view resets and the camera is unmuted.
     */
    fun dismissCall() {
        VoipBusinessManager.requestVideoOpen()
        view?.reset()
        ZegoEngineManager.unMuteVideo()
    }

    /**
     * Mirror of dismissCall: the close request goes out, the camera is muted, and the view
     * switches to audio.
     */
    fun refuseCall() {
        VoipBusinessManager.requestVideoClose()
        ZegoEngineManager.muteVideo()
        view?.setAudioEnabled(true, VoipBusinessManager.isP2pRoom)
    }

    fun setPipMode(isPip: Boolean) {
        FriendiumLog.verbose("$logTag [enterOrExitPIPModel] isAudioOnly:" + VoipBusinessManager.isAudioOnly)
        view?.updateCallLayout(isPip, VoipBusinessManager.isAudioOnly, VoipBusinessManager.isP2pRoom, VoipBusinessManager.callState)
    }

    /**
     * An empty selection is logged and dropped, so addInvitedUsers is never called with an empty
     * list.
     */
    fun invitePerson(users: ArrayList<Long>) {
        if (users.size == 0) {
            FriendiumLog.verbose("$logTag [invitePerson] do not select any person...")
            return
        }

        VoipBusinessManager.addInvitedUsers(users)
    }

    /**
     * isVideoOn picks the engine call before muteOrUnMuteVideo runs, but the view is updated from
     * the value read after it. So the two reads can differ.
     */
    fun toggleCamera() {
        if (VoipBusinessManager.currentUser.isVideoOn) ZegoEngineManager.unMuteVideo() else ZegoEngineManager.muteVideo()
        VoipBusinessManager.muteOrUnMuteVideo()
        view?.setSpeakerOn(VoipBusinessManager.currentUser.isVideoOn)
    }

    /**
     * The negated flag is computed once, so the audio setting, the manager and the view all get
     * the same value.
     */
    fun changeVoiceSpeakOut() {
        val isSpeakOut = !VoipBusinessManager.currentUser.isSpeakOut
        FriendiumLog.verbose("$logTag [changeVoiceSpeakOut] isSpeakOut:$isSpeakOut")
        VoipUtils.setVoipSetting(isSpeakOut)
        VoipBusinessManager.changeVoiceSpeakOut(isSpeakOut)
        view?.setMicState(isSpeakOut)
    }

    /**
     * Reapplies the stored isSpeakerOut flag without changing it; it is called on headset unplug
     * and when a stream is created in an audio-only call.
     */
    fun applyMicState() {
        VoipUtils.setVoipSetting(VoipBusinessManager.isSpeakerOut)
    }

    // 耳机拔出：按当前的扬声器设置重新输出
    fun onHeadsetDisconnected() {
        applyMicState()
    }

    /**
     * isMicOn is read before muteOrUnMuteAudio, and setLocalMute gets the value read after it.
     */
    fun toggleVideo() {
        if (VoipBusinessManager.currentUser.isMicOn) ZegoEngineManager.muteAudio() else ZegoEngineManager.unMuteAudio()
        VoipBusinessManager.muteOrUnMuteAudio()
        view?.setLocalMute(VoipBusinessManager.currentUser.isMicOn)
    }

    /**
     * isAudioOnly is read only after switchToAudioOnly has run, so the view gets the mode that
     * follows the switch.
     */
    fun turnVideoToAudio() {
        // Turn video to audio
        VoipBusinessManager.switchToAudioOnly()

        FriendiumLog.verbose("$logTag [turnVideoToAudio] isAudionOnly:" + VoipBusinessManager.isAudioOnly)
        view?.setAudioEnabled(VoipBusinessManager.isAudioOnly, VoipBusinessManager.isP2pRoom)

        val user = VoipBusinessManager.room.firstRoomUser
        if (user != null) {
            view?.showUserInfo(user)
        }
    }

    fun resetCall() {
        VoipBusinessManager.sendHangupVoip()
    }

    /**
     * Only a String uid is looked up; Long, null or any other type returns false. Example: "42"
     * looks up user 42. A non-numeric string makes toLong throw NumberFormatException.
     */
    fun isVideoEnabled(uid: Any?): Boolean {
        if (uid is String) {
            val roomUser = VoipBusinessManager.getRoomUser(uid.toLong())
            if (roomUser != null) {
                return roomUser.isVideoOn
            }
        }
        return false
    }

    /**
     * When both permissions are missing, it only requests them (if needRequestPermission) and
     * returns. A granted audio permission syncs the mic with currentUser.isMicOn. Video is pushed
     * only for a video call with camera permission. Otherwise, once the engine is ready, the view
     * falls back to audio. Example: a video call with only mic permission takes the else-if path.
     */
    fun checkPermissionAndPushLocalStream(needRequestPermission: Boolean) {
        FriendiumLog.verbose("$logTag [checkPermissionAndPushLocalStream] needRequestPermission:$needRequestPermission ...")
        // view must be a non-null Activity here, or the cast throws.
        val hasAudioPermission = VoipUtils.hasAudioPermission(view as Activity)
        val hasVideoPermission = VoipUtils.hasVideoPermission(view as Activity)

        FriendiumLog.verbose("$logTag hasAudioPermission:$hasAudioPermission  hasVideoPermission:$hasVideoPermission")

        if (!hasAudioPermission && !hasVideoPermission) {
            if (needRequestPermission) VoipUtils.requestPermission(view as Activity, VoipBusinessManager.room.isCaller)
            return
        }

        FriendiumLog.verbose("$logTag [startPushLocalStream]")

        if (hasAudioPermission) {
            view?.setLocalMute(VoipBusinessManager.currentUser.isMicOn)
            if (VoipBusinessManager.currentUser.isMicOn) ZegoEngineManager.unMuteAudio() else ZegoEngineManager.muteAudio()
        }

        if (hasVideoPermission && !VoipBusinessManager.isAudioOnly) {
            // The camera is muted first. It is unmuted again only when isVideoOn is false, so the
            // final engine state follows that flag inverted.
            ZegoEngineManager.muteVideo()
            val callState = VoipBusinessManager.callState
            if (callState == VoipConfig.CallAction.stateConnected() || callState == VoipConfig.CallAction.stateConnecting()) {
                view?.setVideoEnabled(false)
            }
            view?.setSpeakerOn(VoipBusinessManager.currentUser.isVideoOn)
            view?.showControls()
            if (!VoipBusinessManager.currentUser.isVideoOn) ZegoEngineManager.unMuteVideo()
        } else if (VoipBusinessManager.isEngineReady) {
            view?.setAudioEnabled(true, VoipBusinessManager.isP2pRoom)
        }
    }

    /**
     * Sticky, so the latest VoipAction posted with postSticky reaches this instance right at
     * registration. Only stickyUserInfo is handled, and the view call runs 1000 ms later on the
     * main looper. data must be an RoomUser, or the cast throws when the delayed block
     * runs.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEventStick(action: VoipAction?) {
        FriendiumLog.verbose("$logTag [onEventStick] action:" + action?.action)
        val actionType = action?.action
        if (actionType != null && actionType == VoipAction.stickyUserInfo) {
            // The lambda keeps action and view, so it still runs if release is called within the
            // 1000 ms.
            Handler(Looper.getMainLooper()).postDelayed({
                view?.showVideoResponse(action?.data as RoomUser)
            }, 1000)
        }
    }

    /**
     * An if-else chain where the first matching constant wins. Branches that cast data need a
     * RoomUser: callStart, callTimeout, netLost, finish, roomJoin, videoOn and speakerOn.
     * roomLeave needs a Long, and netGood also accepts a null RoomUser. A wrong type throws
     * ClassCastException.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(action: VoipAction?) {
        FriendiumLog.verbose("$logTag [onEvent] action:" + action?.action)
        val actionType = action?.action
        if (actionType == VoipAction.callReset) {
            view?.finishCall()
        } else if (actionType == VoipAction.callConnected) {
            view?.removeRemoteView(VoipBusinessManager.duration)
        } else if (actionType == VoipAction.callStart) {
            view?.showUserInfo(action?.data as RoomUser)
        } else if (actionType == VoipAction.callAccept) {
            view?.setAudioEnabled(VoipBusinessManager.isAudioOnly, VoipBusinessManager.isP2pRoom)
            view?.setMicState(VoipBusinessManager.currentUser.isSpeakOut)
            val user = VoipBusinessManager.room.firstRoomUser
            if (user != null) {
                view?.showUserInfo(user)
            }
        } else if (actionType == VoipAction.callReject) {
            view?.reset()
        } else if (actionType == VoipAction.callBusy) {
            view?.hideAll()
            view?.setAudioEnabled(true, true)
        } else if (actionType == VoipAction.callTimeout) {
            val user = action?.data as RoomUser
            view?.hideAll()
            view?.setAudioEnabled(false, VoipBusinessManager.isP2pRoom)
            view?.addRemoteView(user, false)
            view?.bindRemoteVideoStream(user)
        } else if (actionType == VoipAction.callHangup) {
            ZegoEngineManager.muteVideo()
            view?.hideAll()
            view?.setAudioEnabled(true, VoipBusinessManager.isP2pRoom)
        } else if (actionType == VoipAction.netLost) {
            view?.updateRemoteState(action?.data as RoomUser, VoipBusinessManager.isAudioOnly, VoipBusinessManager.isP2pRoom)
        } else if (actionType == VoipAction.netGood) {
            view?.updateUserInfo(action?.data as RoomUser?, VoipBusinessManager.isAudioOnly)
        } else if (actionType == VoipAction.netBad) {
            view?.updateLocalState(VoipBusinessManager.currentUser, VoipBusinessManager.isAudioOnly, VoipBusinessManager.isP2pRoom)
        } else if (actionType == VoipAction.finish) {
            view?.bindRemoteVideoStream(action?.data as RoomUser)
        } else if (actionType == VoipAction.roomJoin) {
            val roomUser = action?.data as RoomUser
            view?.addRemoteView(roomUser, VoipBusinessManager.isAudioOnly)
            view?.updateRemoteState(roomUser, VoipBusinessManager.isAudioOnly, VoipBusinessManager.isP2pRoom)
            if (!VoipBusinessManager.isAudioOnly) {
                view?.bindRemoteVideoStream(roomUser)
            }
            if (TextUtils.isEmpty(roomUser.name)) {
                VoipBusinessManager.getUserInfoDetailAndNotify(roomUser.uid)
            }
        } else if (actionType == VoipAction.roomLeave) {
            val uid = action?.data as Long
            view?.setSpeaking(uid, VoipBusinessManager.isAudioOnly)
        } else if (actionType == VoipAction.micOff) {
            view?.finishCall()
        } else if (actionType == VoipAction.micOn) {
            // Rebuilds every room and invited user view from manager state.
            addRoomUserRemoteViews()
        } else if (actionType == VoipAction.videoOn) {
            view?.moveUserToGroupRemote(action?.data as RoomUser, VoipBusinessManager.currentUser)
        } else if (actionType == VoipAction.speakerOn) {
            view?.moveUserToSingleTop(action?.data as RoomUser)
        } else if (actionType == VoipAction.speakerOff) {
            view?.showUserInfo(VoipBusinessManager.currentUser)
            view?.setFrontCamera(true)
        } else if (actionType == VoipAction.finishError) {
            view?.dismissDialog()
        } else if (actionType == VoipAction.showRoom) {
            view?.onHangup()
        }
    }

    /**
     * A null event is ignored. type picks a handler: 100 goes to onStreamCreate, 101 to
     * onStreamRemove, 110 and 111 to the first-sample handlers, 120 to onRemoteStreamCreated, 200
     * to setRemoteSpeaking with hasVoice, and any other type is logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(action: VoipStreamInfo?) {
        if (action == null) return
        when (action.type) {
            100 -> {
                onStreamCreate(action.streamId)
            }

            101 -> {
                onStreamRemove(action.streamId)
            }

            110 -> {
                onVideoStreamFirstSample(action.streamId)
            }

            111 -> {
                onAudioStreamFirstSample(action.streamId)
            }

            120 -> {
                // Unlike onStreamCreate, this path neither refreshes the user's state text nor
                // reapplies the speaker setting.
                val user = VoipBusinessManager.room.getUserById(action.streamId)
                view?.onRemoteStreamCreated(user)
            }

            200 -> {
                view?.setRemoteSpeaking(action.streamId, action.hasVoice)
            }

            else -> {
                FriendiumLog.verbose("$logTag [EventVoipEngine] other type:" + action.type)
            }
        }
    }

    /**
     * getUserById can return null, and the view gets that null. The state update is skipped for a
     * null user.
     */
    private fun onStreamCreate(streamId: Long) {
        FriendiumLog.verbose("$logTag [onStreamCreate] streamId:$streamId")
        val user = VoipBusinessManager.room.getUserById(streamId)
        view?.onRemoteStreamCreated(user)
        // The user's stream makes them connected: their state text changes with it.
        user?.let { view?.updateRemoteState(it, VoipBusinessManager.isAudioOnly, VoipBusinessManager.isP2pRoom) }

        // In audio-only calls the speaker setting is applied again each time a remote stream
        // appears.
        if (VoipBusinessManager.isAudioOnly) {
            applyMicState()
        }
    }

    /**
     * Audio-only calls ignore first video frames.
     */
    private fun onVideoStreamFirstSample(streamId: Long) {
        FriendiumLog.verbose("$logTag [onVideoStreamFirstSample] streamId:$streamId")
        if (VoipBusinessManager.isAudioOnly) {
            return
        }

        val user = VoipBusinessManager.room.getUserById(streamId)
        view?.onRemoteVidStreamFirstSample(user)
    }

    /**
     * Only logs; no view or engine change follows.
     */
    private fun onAudioStreamFirstSample(streamId: Long) {
        FriendiumLog.verbose("$logTag [onAudioStreamFirstSample] streamId:$streamId")
    }

    /**
     * The view is told about a removed stream only in audio-only calls; in video calls removal has
     * no effect here.
     */
    private fun onStreamRemove(streamId: Long) {
        FriendiumLog.verbose("$logTag [onStreamRemove] steamId:$streamId")
        if (VoipBusinessManager.isAudioOnly) {
            val user = VoipBusinessManager.room.getUserById(streamId)
            view?.onRemoteStreamRemoved(user)
        }
    }

    /**
     * Removes every sticky event on the default bus, not only VoipAction. A later presenter's
     * sticky subscriber then gets no stale stickyUserInfo.
     */
    fun release() {
        VoipUtils.permissionDialog?.dismiss()
        EventBus.getDefault().removeAllStickyEvents()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs after logTag and action are initialised. Registration here means a pending sticky
     * VoipAction is handed to onEventStick during construction.
     */
    init {
        EventBus.getDefault().register(this)
    }

    // Sends the accept action; posted with a delay from startLoad
    private object ActionRunnable : Runnable {
        /**
         * A single stateless object, so every post from startLoad shares it, and each post sends
         * the accept action once.
         */
        override fun run() {
            VoipBusinessManager.sendAcceptOrReject(VoipConfig.CallAction.acceptAction())
        }
    }
}
