/*
 * Listener for call signalling, from connecting and room creation through invites, answering and
 * hang-up. Every method has an empty default body, so an implementer overrides only the events it
 * needs and ignores the rest. Most events come in pairs: a plain notification with a matching
 * Result method carrying a code and message, or a Succeeded method with a Failed twin carrying the
 * error code and message.
 */
package com.cyvabex.im.voip.callback

import com.cyvabex.im.proto.VoipC2S

interface VoipCallback {

    fun onConnect() {}
    /**
     * onConnectResult carries two codes, code and errorCode, unlike the other result methods,
     * which carry one.
     */
    fun onConnectResult(code: Int, errorCode: Int, message: String?) {}

    fun onRoomCreated(roomId: String?) {}

    fun onError(code: Int, message: String?) {}

    fun onInvite(code: Int, userIds: MutableList<Long>, message: String?) {}

    fun onUserStatus(roomId: String, code: Int, statuses:MutableList<VoipC2S.UserCallStatus>) {}
    fun onAudioChanged(isAudio:Boolean) {}

    fun onAccept() {}
    fun onAcceptResult(code: Int, message: String?) {}

    fun onReject() {}
    fun onRejectResult(code: Int, message: String?) {}

    fun onCancel() {}
    fun onCancelResult( code: Int,  message: String?) {}

    fun onTimeout() {}
    fun onTimeoutResult(code: Int, message: String?) {}

    fun onBusy() {}
    fun onBusyResult(code: Int, message: String?) {}

    fun onHangUp() {}
    fun onHangUpResult(code: Int, message: String?) {}

    fun onOtherError(code: Int, message: String?) {}

    fun onRoomCreateFailed(code: Int, message: String?) {}

    fun onOfferSucceeded() {}
    fun onOfferFailed(code: Int, message: String?) {}

    fun onAckOfferSucceeded(acceptAble: Boolean) {}
    fun onAckOfferFailed(code: Int, message: String?) {}

    fun onAnswerSucceeded() {}
    fun onAnswerFailed(code: Int, message: String?) {}

    fun onInviteSucceeded() {}
    fun onInviteFailed(code: Int, peers: List<Long>, message: String?) {}

    fun onRecoverSucceeded(roomId: String, type: Int, users: List<VoipC2S.UserCallStatus>) {}
    fun onRecoverFailed(code: Int, message: String?) {}

    fun onVideoActionSucceeded() {}
    fun onVideoActionFailed(code: Int, type: Int, message: String?) {}

    fun onAckVideoSucceeded() {}
    fun onAckVideoFailed(code: Int, message: String?) {}

    fun onMuteSucceeded() {}
    fun onMuteFailed(code: Int, message: String?) {}

    fun onHangUpSucceeded() {}
    fun onHangUpFailed(code: Int, message: String?) {}
}
