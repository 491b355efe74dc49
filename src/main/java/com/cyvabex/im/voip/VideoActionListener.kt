package com.cyvabex.im.voip

import com.mi.milink.sdk.aidl.PacketData
import com.mi.milink.sdk.client.SendPacketListener
import com.cyvabex.im.library.log.VoipLog
import com.cyvabex.im.proto.VoipC2S
import com.cyvabex.im.voip.callback.VoipCallback

/**
 *  videoAction回调
 */
class VideoActionListener(private val packet: PacketData, private val roomId: String, private val uid: Long, private val isVideoOff: Boolean, private val callBack: VoipCallback) : SendPacketListener {

    /**
     * Code 0 means the video toggle was accepted. isVideoOff appears only in the log.
     */
    override fun onResponse(pkgData: PacketData?) {
        val response = VoipC2S.VideoRsp.parseFrom(pkgData?.data)
        if (response.code == 0) {
            VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, Request--: roomId:${roomId} uid:$uid isVideoOff:${isVideoOff} , Response--:succ")
            callBack.onVideoActionSucceeded()
        } else {
            VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, onResponse error: code:${response.code}  msg:${response.msg}")
            // Server errors also pass response.type through to the callback.
            callBack.onVideoActionFailed(response.code, response.type, response.msg)
        }
    }

    /**
     * Send failures have no response, so type is passed as 0.
     */
    override fun onFailed(code: Int, desc: String?) {
        VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, onFailed: code:$code  msg:$desc")
        callBack.onVideoActionFailed(code, 0, desc)
    }
}
