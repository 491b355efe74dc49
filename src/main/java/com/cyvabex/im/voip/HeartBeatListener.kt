/*
 * Logs the reply to a room heartbeat. It calls no callback, so success, a nonzero server code and
 * a failed send all end in a log line. sendHeartBeat uses this listener directly, without a
 * RetryingListener.
 */
package com.cyvabex.im.voip

import com.mi.milink.sdk.aidl.PacketData
import com.mi.milink.sdk.client.SendPacketListener
import com.cyvabex.im.library.log.VoipLog
import com.cyvabex.im.proto.VoipC2S

/**
 * 房间心跳回调
 */
class HeartBeatListener(private val packet: PacketData, private val roomId: String, private val uid: Long) : SendPacketListener {
    /**
     * A failure here is final for this heartbeat; nothing resends it.
     */
    override fun onFailed(code: Int, desc: String?) {
        VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, onFailed: code:$code  msg:$desc")
    }

    override fun onResponse(pkgData: PacketData?) {
        val response = VoipC2S.HeartBeatRsp.parseFrom(pkgData?.data)
        if (response.code == 0) {
            VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, Request--: roomId:${roomId} uid:$uid, Response--:succ")
        } else {
            VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, onResponse error: code:${response.code}  msg:${response.msg}")
        }
    }
}
