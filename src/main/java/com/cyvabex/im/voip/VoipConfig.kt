/*
 * Holds the integer codes and the extra key names used by the call feature: result codes, call-end
 * causes, notification kinds, roles, stages, timeouts and intervals. Most values are var, so any
 * caller can change them at runtime. CallAction reads many of them through getters and so sees
 * such changes. levelLow and callStateActive, by contrast, copy a value once when the object is
 * initialized. CallAction also maps its own names onto these constants, and two of its room types
 * share a code.
 */
package com.cyvabex.im.voip

internal object VoipConfig {

    var versionCode = 4

    var actionKey = "action"

    private val isP2PKey = "isP2P"

    // value Boolean Type
    var isCallerKey = "isCaller"

    // 是否是纯语音通话
    // value Boolean Type
    var isAudioOnlyKey = "isAudioOnly"

    // 创建群通话的用户id
    var roomCreatorIdKey = "roomCreatorId"

    // 待邀请用户id
    var roomInviteIdKey = "roomInviteId"

    // 待邀请id列表
    var roomInviteIdsKey = "roomInviteIds"

    val defaultCode = 0

    var flagTrue = 1

    val mediaTypeNone = 0

    var lineVoice = 1

    var lineVideo = 2

    var lineGroup = 3

    var typeGroup = 4

    var typeVideo = 5

    // 来源-主叫
    var sourceCaller = 1

    // 来源-被叫
    var sourceCallee = 2

    // 来源-服务器转发
    var sourceRelay = 3

    // 来源-服务器
    var sourceServer = 4

    // 请求超时时间
    var timeoutSeconds = 10

    var codeSuccess = 200

    var codeAccepted = 202

    // 延时时间 毫秒
    var delayMillis: Int = 1000

    var codeBusy = 210

    //挂断
    var codeHangup = 211

    var codeReject = 212

    var codeMissed = 213

    var codeCancel = 214

    var codeTimeout = 215

    var intervalMillis = 2000

    var codeRinging = 250

    var codeConnecting = 251

    var codeConnected = 252

    val callStateIdle = 0

    var notifyIncoming = 1

    var notifyMissed = 2

    var notifyEnded = 3

    var notifyBusy = 4

    var notifyTimeout = 10

    //caller  主叫
    var roleCaller = 1

    //callee  被叫
    var roleCallee = 2

    //主持人
    var roleHost = 3

    val stageNone = 0

    var stageOne = 1

    var stageTwo = 2

    var stageThree = 3

    var stageFour = 4

    var stageFive = 5

    var stageSix = 6

    var stageSeven = 7

    var stageEight = 8

    var stageNine = 9

    var stageTen = 10

    var windowSeconds = 20

    var retryLimit = 10

    var notifyIdMissed = 11

    private var incomingCallTitle = "Chatmate incoming call"

    var missedCallTitle = "Chatmate miss call"

    var heartbeatMillis = 100

    var serverPort = 5020

    // 主叫发起通话（VoipActivity 的 action）
    var levelLow = sourceCaller

    var defaultCallType = 0

    var resultOk = -1

    var codeFailed = 216

    /**
     * Copied from codeConnected (252) at initialization; a later change to codeConnected does not
     * update it.
     */
    var callStateActive = codeConnected

    /**
     * Constants of one call: screen actions, room types, answer actions, call states and the end
     * causes of a call record (CallInfo.status) or of a room user (RoomUser.endCause).
     */
    object CallAction {
        // 通话记录的结束原因（服务器的 CallInfo.cause，见 codeBusy..codeTimeout）
        val mediaTypeNone: Int get() = VoipConfig.mediaTypeNone // 正常结束
        /**
         * Each getter returns the VoipConfig value current at the time of the call: roleCallee
         * gives codeHangup, 211, and actionReject gives codeTimeout, 215.
         */
        val roleCallee: Int get() = VoipConfig.codeHangup       // 通话后挂断
        val roleCaller: Int get() = VoipConfig.codeReject       // 被拒绝
        val actionAccept: Int get() = VoipConfig.codeMissed     // 未接
        val actionBusy: Int get() = VoipConfig.codeBusy         // 忙线
        val roleViewer: Int get() = VoipConfig.codeCancel       // 主叫取消
        val actionReject: Int get() = VoipConfig.codeTimeout    // 无人接听
        val actionHandup = 6                                    // 对方版本不支持
        /**
         * Returns actionHandup, so both names give 6.
         */
        val actionHangup: Int get() = actionHandup
        val actionTimeout = 7                                   // 超时
        val actionCancel = 9                                    // 版本不支持
        val actionCallerCanceled = 10                           // 主叫取消（本地）

        val callStateIdle: Int get() = VoipConfig.callStateIdle
        val notifyTimeout: Int get() = VoipConfig.notifyTimeout
        val notifyIdMissed: Int get() = VoipConfig.notifyIdMissed
        val codeRinging: Int get() = VoipConfig.codeRinging
        val codeConnecting: Int get() = VoipConfig.codeConnecting
        val codeConnected: Int get() = VoipConfig.codeConnected

        // 应答
        val reject = 1

        /**
         * acceptAction returns 0 and rejectAction returns reject, which is 1.
         */
        fun acceptAction() = 0

        fun rejectAction() = reject

        fun defaultState() = VoipConfig.callStateIdle

        fun idleState() = VoipConfig.callStateIdle

        fun noneMedia() = VoipConfig.mediaTypeNone

        fun stateConnected() = VoipConfig.codeConnected

        fun stateConnecting() = VoipConfig.codeConnecting

        // 房间类型：语音 / 视频（单人或群组由房间人数决定）
        fun p2pAudio() = VoipConfig.typeGroup

        /**
         * p2pVideo and groupVideo both give typeVideo, 5, in the same way that both audio variants
         * give typeGroup, 4.
         */
        fun p2pVideo() = VoipConfig.typeVideo

        fun groupAudio() = VoipConfig.typeGroup

        fun groupVideo() = VoipConfig.typeVideo

        // VoipActivity 的 action
        fun startCall() = VoipConfig.levelLow

        /**
         * The first four screen actions run from 1 to 4: startCall gives levelLow, then
         * connectCall, acceptCall and endCall give sourceCallee, sourceRelay and sourceServer.
         */
        fun connectCall() = VoipConfig.sourceCallee

        fun acceptCall() = VoipConfig.sourceRelay

        fun endCall() = VoipConfig.sourceServer

        /**
         * Returns timeoutSeconds, 10, so hangupCall changes whenever the request timeout is
         * changed.
         */
        fun hangupCall() = VoipConfig.timeoutSeconds

        fun maxInviteCount() = 4

        /**
         * Returns heartbeatMillis, 100.
         */
        fun requestCode() = VoipConfig.heartbeatMillis
    }
}
