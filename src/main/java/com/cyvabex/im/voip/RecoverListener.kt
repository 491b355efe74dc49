/*
 * Handles the reply to a recover request. On code 0 it reads the returned roomInfo and calls
 * onRecoverSucceeded with its room id, room type and user list, which lets the caller rebuild the
 * room state. A nonzero code, or a failed send, calls onRecoverFailed.
 */
package com.cyvabex.im.voip

import com.mi.milink.sdk.aidl.PacketData
import com.mi.milink.sdk.client.SendPacketListener
import com.cyvabex.im.library.log.VoipLog
import com.cyvabex.im.proto.VoipC2S
import com.cyvabex.im.voip.callback.VoipCallback

/**
 * recover回调
 */
class RecoverListener(private val packet: PacketData, private val roomId: String, private val uid: Long, private val callBack: VoipCallback) : SendPacketListener {

    override fun onResponse(pkgData: PacketData?) {
        val recoverRsp = VoipC2S.RecoverRsp.parseFrom(pkgData?.data)
        if (recoverRsp.code == 0) {
            VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, Request--: roomId:${roomId} uid:$uid, Response--:succ")
            // The room id comes from the server's roomInfo, not from the roomId field, so the two
            // may differ.
            callBack?.onRecoverSucceeded(recoverRsp.roomInfo.roomId, recoverRsp.roomInfo.type, recoverRsp.roomInfo.usersList)
        } else {
            VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, onResponse error: code:${recoverRsp.code}  msg:${recoverRsp.msg}")
            callBack?.onRecoverFailed(recoverRsp.code, recoverRsp.msg)
        }
    }

    override fun onFailed(code: Int, desc: String?) {
        VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, onFailed: code:$code  msg:$desc")
        callBack?.onRecoverFailed(code, desc)
    }
}
