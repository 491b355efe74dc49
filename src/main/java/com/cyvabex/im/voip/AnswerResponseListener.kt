/*
 * Handles the reply to an answer request. A server code of 0 calls onAnswerSucceeded. A nonzero
 * code, or a failed send, calls onAnswerFailed with that code and message. The room, uid, peer and
 * action values are used only for logging. The peer value appears in the log as roomCreateId.
 */
package com.cyvabex.im.voip

import com.mi.milink.sdk.aidl.PacketData
import com.mi.milink.sdk.client.SendPacketListener
import com.cyvabex.im.library.log.VoipLog
import com.cyvabex.im.proto.VoipC2S
import com.cyvabex.im.voip.callback.VoipCallback

/**
 * answerOffer回调
 */
class AnswerResponseListener(private val packet: PacketData, private val callBack: VoipCallback, private val roomId: String, private val uid: Long, private val peer: Long, private val answerAction: Int) : SendPacketListener {

    override fun onResponse(pkgData: PacketData?) {
        val answerRsp = VoipC2S.AnswerRsp.parseFrom(pkgData?.data)
        if (answerRsp.code == 0) {
            VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, Request--: roomId:${roomId} uid:$uid roomCreateId:$peer answerAction:${answerAction}, Response--:Succ")
            // The success path uses a safe call and the failure path a plain call, but both reach
            // the same non-null callback.
            callBack?.onAnswerSucceeded()
        } else {
            VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, onResponse error: code:${answerRsp.code}  msg:${answerRsp.msg}")
            callBack.onAnswerFailed(answerRsp.code, answerRsp.msg)
        }
    }

    override fun onFailed(code: Int, desc: String?) {
        VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, onFailed: code:$code  msg:$desc")
        callBack.onAnswerFailed(code, desc)
    }
}
