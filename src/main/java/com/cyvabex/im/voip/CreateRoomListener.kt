/*
 * Reports the result of a createRoom request. Code 0 hands the room id from the CreateRoomRsp to
 * onRoomCreated. Otherwise, and also when the send itself fails, onRoomCreateFailed gets the code
 * and message, followed by a log line and a separator line. Here the callback runs before the
 * logging, unlike most sibling listeners.
 */
package com.cyvabex.im.voip

import com.mi.milink.sdk.aidl.PacketData
import com.mi.milink.sdk.client.SendPacketListener
import com.cyvabex.im.library.log.VoipLog
import com.cyvabex.im.proto.VoipC2S
import com.cyvabex.im.voip.callback.VoipCallback

/**
 *  creatRoom回调
 */
class CreateRoomListener(private val callBack: VoipCallback, private val packet: PacketData) : SendPacketListener {

    override fun onResponse(pkgData: PacketData?) {
        val crRsp = VoipC2S.CreateRoomRsp.parseFrom(pkgData?.data)
        if (crRsp.code == 0) {
            val rspData = VoipC2S.CreateRoomRsp.parseFrom(pkgData?.data)
            // The room id reported to the caller is whatever the server put in the response's room
            // field; this listener does not check it.
            val roomId = rspData?.room
            VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, onResponse: roomId:$roomId")
            callBack?.onRoomCreated(roomId)
        } else {
            // The separator line written after a failure closes the log block that createRoom
            // opened with the same dashed line.
            callBack.onRoomCreateFailed(crRsp.code, crRsp.msg)
            VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, onResponse error: code:${crRsp.code}  msg:${crRsp.msg}")
            VoipLog.log("---------------------------------------------------------------------------")
        }
    }

    override fun onFailed(code: Int, desc: String?) {
        callBack?.onRoomCreateFailed(code, desc)
        VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, onFailed: code:$code  msg:$desc")
        VoipLog.log("---------------------------------------------------------------------------")
    }
}
