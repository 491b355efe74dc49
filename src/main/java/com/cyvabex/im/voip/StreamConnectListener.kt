package com.cyvabex.im.voip

import com.mi.milink.sdk.aidl.PacketData
import com.mi.milink.sdk.client.SendPacketListener
import com.cyvabex.im.library.log.VoipLog
import com.cyvabex.im.proto.VoipC2S

/**
 * connected回调
 */
class StreamConnectListener(private val packet: PacketData, private val roomId: String, private val uid: Long, private val peer: Long) : SendPacketListener {
    /**
     * A failure is only logged; no callback exists, so the caller never learns the outcome.
     */
    override fun onFailed(code: Int, desc: String?) {
        VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, onFailed: code:$code  msg:$desc")
    }

    /**
     * Code 0 and an error code are both only logged here. Neither changes any state.
     */
    override fun onResponse(pkgData: PacketData?) {
        val response = VoipC2S.ConnectedRsp.parseFrom(pkgData?.data)
        if (response.code == 0) {
            VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, Request--: roomId:${roomId} uid:$uid peer:${peer}, Response--:succ")
        } else {
            VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, onResponse error: code:${response.code}  msg:${response.msg}")
        }
    }
}
