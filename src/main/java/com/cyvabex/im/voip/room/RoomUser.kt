/*
 * Mutable per-user state for one participant of a call room: identity, call state, media type and
 * flags for mic, mute, video, speaker and room presence.
 */
package com.cyvabex.im.voip.room

import com.cyvabex.im.voip.VoipConfig

class RoomUser {
    var uid = 0L;
    var state = VoipConfig.CallAction.defaultState() // requestwaiting, requesting, responding, connected,
    var mediaType = 0
    var isCaller = false // 此次会话呼叫发起者标识
    var isJoined = false
    var name = "";
    var avatarUrl = "";

    var isActive = true // 用户是否正常（为真值，说明在服务器存在房间信息）
    private var isHidden = false //用户信息是否隐藏（无 RoomsMedia 信息事件通知之前，设置为隐藏，这里要注意并不是说 roomUsers/inviteUsers 中不需要该用户相关信息，而是指在状态栏中该用户不需要显示）
    var isMuted = false
    var isVideoOn = false

    var endCause = 0 // 结束原因
    var isMicOn = true
    var isSpeakOut = false
    var isInRoom = false // 已进入媒体房间

    /**
     * Compares only state; any value other than VoipConfig.callStateIdle counts as having a state.
     */
    fun hasState() = state != VoipConfig.callStateIdle

    /**
     * Resets identity, state, media and join flags but leaves isMuted, isVideoOn, endCause,
     * isMicOn, isSpeakOut and isInRoom untouched; isActive becomes false although a new instance
     * starts true.
     */
    fun clear() {
        this.uid = 0
        this.state = VoipConfig.CallAction.idleState()
        this.mediaType = VoipConfig.CallAction.noneMedia()
        this.isCaller = false
        this.isJoined = false
        this.name = ""
        this.avatarUrl = ""
        this.isActive = false
        this.isHidden = false
    }
}
