/*
 * Handles the reply to a hangUp request. Response code 0 calls onHangUpSucceeded. A nonzero code,
 * or a send that failed, calls onHangUpFailed with the code and message from the server or the
 * transport. The room and uid are used only in the success log line.
 */
package com.cyvabex.im.voip

import com.mi.milink.sdk.aidl.PacketData
import com.mi.milink.sdk.client.SendPacketListener
import com.cyvabex.im.library.log.VoipLog
import com.cyvabex.im.proto.VoipC2S
import com.cyvabex.im.voip.callback.VoipCallback

/**
 * hangUp回调
 */
class HangUpListener(private val packet: PacketData, private val callBack: VoipCallback, private val roomId: String, private val uid: Long) : SendPacketListener {
    override fun onFailed(code: Int, desc: String?) {
        VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, onFailed: code:$code  msg:$desc")
        callBack.onHangUpFailed(code, desc)
    }

    override fun onResponse(pkgData: PacketData?) {
        val response = VoipC2S.HangUpRsp.parseFrom(pkgData?.data)
        if (response.code == 0) {
            VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, Request--: roomId:${roomId} uid:$uid, Response--:succ")
            // Success is decided only by response.code; no other field of HangUpRsp is read.
            callBack.onHangUpSucceeded()
        } else {
            VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, onResponse error: code:${response.code}  msg:${response.msg}")
            callBack.onHangUpFailed(response.code, response.msg)
        }
    }
}
