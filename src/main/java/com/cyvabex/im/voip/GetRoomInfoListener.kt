/*
 * Reports the result of a getRoomInfo request through a MessageCallback rather than a
 * VoipCallback. Every outcome goes through AppUtils.dispatchWhat. On success it passes what 0 and
 * the room info object. On a server error or a failed send it passes what 1 and a text of the form
 * "code:X  msg:Y". A receiver tells the two cases apart by the what value.
 */
package com.cyvabex.im.voip

import com.mi.milink.sdk.aidl.PacketData
import com.mi.milink.sdk.client.SendPacketListener
import com.cyvabex.im.library.log.VoipLog
import com.cyvabex.im.proto.VoipC2S
import com.cyvabex.im.util.AppUtils
import com.cyvabex.im.util.MessageCallback

/**
 * 获取房间信息
 */
class GetRoomInfoListener(private val packet: PacketData, private val uid: Long, private val roomId: String, private val callback: MessageCallback) : SendPacketListener {


    override fun onResponse(pkgData: PacketData?) {
        val response = VoipC2S.GetRoomInfoRsp.parseFrom(pkgData?.data)
        if (response.code == 0) {
            // This log line reads roomInfo fields before the null check on the next line.
            VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, Request--: uid:$uid roomId:$roomId, Response--: roomId:${response.roomInfo.roomId}  closeTime:${response.roomInfo.closeTime}")
            // takeIf passes roomInfo when it is non-null and null otherwise, so a receiver of what
            // 0 has to handle a null object.
            AppUtils.dispatchWhat(callback, 0, response.roomInfo.takeIf { response.roomInfo != null })
        } else {
            VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, onResponse error: code:${response.code}  msg:${response.msg}")
            AppUtils.dispatchWhat(callback, 1, "code:${response.code}  msg:${response.msg}")
        }

    }

    override fun onFailed(code: Int, desc: String?) {
        VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, onFailed: code:$code  msg:$desc")
        AppUtils.dispatchWhat(callback, 1, "code:$code  msg:$desc")
    }
}
