/*
 * Turns the server's reply to an ackOffer request into VoipCallback calls, logging each outcome
 * under the manager's log tag. A transport failure and an AckOfferRsp with a nonzero code both go
 * to onAckOfferFailed. Only code 0 reaches onAckOfferSucceeded. The callback is nullable; when it
 * is null, only the log line is written.
 */
package com.cyvabex.im.voip

import com.mi.milink.sdk.aidl.PacketData
import com.mi.milink.sdk.client.SendPacketListener
import com.cyvabex.im.library.log.VoipLog
import com.cyvabex.im.proto.VoipC2S
import com.cyvabex.im.voip.callback.VoipCallback

/**
 * ackOffer回调
 */
class AckOfferListener(private val packet: PacketData, private val callBack: VoipCallback?, private val roomId: String, private val peer: Long, private val uid: Long, private val acceptAble: Boolean) : SendPacketListener {
    override fun onFailed(code: Int, desc: String?) {
        VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, onFailed: code:$code  msg:$desc")
        callBack?.onAckOfferFailed(code, desc)
    }

    override fun onResponse(pkgData: PacketData?) {
        val ackOfferRsp = VoipC2S.AckOfferRsp.parseFrom(pkgData?.data)
        if (ackOfferRsp.code == 0) {
            VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, Request--: roomId:${roomId} fromId:${peer} toId:$uid acceptAble:${acceptAble}, Response--:succ")
            // acceptAble is passed back so the caller learns which choice the server confirmed;
            // the request carried it as action 0 for accept and 1 for decline.
            callBack?.onAckOfferSucceeded(acceptAble)
        } else {
            VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, onResponse error: code:${ackOfferRsp.code}  msg:${ackOfferRsp.msg}")
            callBack?.onAckOfferFailed(ackOfferRsp.code, ackOfferRsp.msg)
        }
    }
}
