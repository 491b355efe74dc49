/*
 * Handles the reply to an offer sent by sendOffer. Response code 0 calls onOfferSucceeded.
 * Anything else calls onOfferFailed with the server code and message, and so does a failed send.
 * The request builder is kept only so the success log can show the peer list that was sent.
 */
package com.cyvabex.im.voip

import com.mi.milink.sdk.aidl.PacketData
import com.mi.milink.sdk.client.SendPacketListener
import com.cyvabex.im.library.log.VoipLog
import com.cyvabex.im.proto.VoipC2S
import com.cyvabex.im.voip.callback.VoipCallback

/**
 * offer回调
 */
class OfferListener(private val packet: PacketData, private val callBack: VoipCallback, private val roomId: String, private val uid: Long, private val builder: VoipC2S.OfferReq.Builder) : SendPacketListener {
    override fun onResponse(pkgData: PacketData?) {
        val offerRsp = VoipC2S.OfferRsp.parseFrom(pkgData?.data)
        if (offerRsp.code == 0) {
            // The peers shown here are the ones sendOffer added, so the current account's own id
            // is not among them.
            VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, Request--:roomId:${roomId} fromId:$uid peers:${builder.peerList}, Response--:succ")
            callBack?.onOfferSucceeded()
        } else {
            VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, onResponse error: code:${offerRsp.code}  msg:${offerRsp.msg}")
            callBack?.onOfferFailed(offerRsp.code, offerRsp.msg)
        }
    }

    override fun onFailed(code: Int, desc: String?) {
        VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, onFailed: code:$code  msg:$desc")
        callBack?.onOfferFailed(code, desc)
    }
}
