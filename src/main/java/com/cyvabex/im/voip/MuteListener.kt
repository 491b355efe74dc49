/*
 * Handles the reply to a mute request. Code 0 calls onMuteSucceeded. A nonzero code, or a failed
 * send, calls onMuteFailed with the code and message. The room, uid and both mute flags are used
 * only to log a successful request and are not passed to the callback.
 */
package com.cyvabex.im.voip

import com.mi.milink.sdk.aidl.PacketData
import com.mi.milink.sdk.client.SendPacketListener
import com.cyvabex.im.library.log.VoipLog
import com.cyvabex.im.proto.VoipC2S
import com.cyvabex.im.voip.callback.VoipCallback

/**
 * mute回调
 */
class MuteListener(private val packet: PacketData, private val roomId: String, private val uid: Long, private val isAudioMute: Boolean, private val isVideoMute: Boolean, private val callBack: VoipCallback) : SendPacketListener {
    override fun onResponse(pkgData: PacketData?) {
        val response = VoipC2S.MuteRsp.parseFrom(pkgData?.data)
        if (response.code == 0) {
            VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, Request--: roomId:${roomId} uid:$uid isAudioMute:${isAudioMute} isVideoMute:${isVideoMute}, Response--:succ")
            // The callback gets no flags; a caller that needs the confirmed mute state must
            // remember what it sent.
            callBack.onMuteSucceeded()
        } else {
            VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, onResponse error: code:${response.code}  msg:${response.msg}")
            callBack.onMuteFailed(response.code, response.msg)
        }
    }

    override fun onFailed(code: Int, desc: String?) {
        VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, onFailed: code:$code  msg:$desc")
        callBack.onMuteFailed(code, desc)
    }
}
