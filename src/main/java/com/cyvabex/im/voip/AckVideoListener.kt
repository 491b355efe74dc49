/*
 * Handles the reply to an ackVideo request. The AckVideoRsp code picks either onAckVideoSucceeded
 * or onAckVideoFailed, and a transport failure also goes to onAckVideoFailed. The room, uid, peer
 * and action fields are used only in the success log line. Nothing from the request reaches the
 * callback.
 */
package com.cyvabex.im.voip

import com.mi.milink.sdk.aidl.PacketData
import com.mi.milink.sdk.client.SendPacketListener
import com.cyvabex.im.library.log.VoipLog
import com.cyvabex.im.proto.VoipC2S
import com.cyvabex.im.voip.callback.VoipCallback

/**
 * ackVideo回调
 */
class AckVideoListener(private val packet: PacketData, private val roomId: String, private val uid: Long, private val peer: Long, private val action: Int, private val callBack: VoipCallback) : SendPacketListener {

    override fun onResponse(pkgData: PacketData?) {
        // A null pkgData passes null data to parseFrom; any exception from that escapes this
        // method rather than reaching onAckVideoFailed.
        val response = VoipC2S.AckVideoRsp.parseFrom(pkgData?.data)
        if (response.code == 0) {
            VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, Request--: roomId:${roomId} uid:$uid peer:${peer} acceptAction:${action}, Response--:succ")
            callBack.onAckVideoSucceeded()
        } else {
            VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, onResponse error: code:${response.code}  msg:${response.msg}")
            callBack.onAckVideoFailed(response.code, response.msg)
        }

    }

    override fun onFailed(code: Int, desc: String?) {
        VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, onFailed: code:$code  msg:$desc")
        callBack.onAckVideoFailed(code, desc)
    }
}
