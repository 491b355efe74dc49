/*
 * Handles the reply to an offer sent by sendInviteOffer. A response code of 0 calls
 * onInviteSucceeded. A nonzero code, or a failed send, calls onInviteFailed together with the peer
 * list read from the request builder. The caller can then see which invitees the failed request
 * targeted.
 */
package com.cyvabex.im.voip

import com.mi.milink.sdk.aidl.PacketData
import com.mi.milink.sdk.client.SendPacketListener
import com.cyvabex.im.library.log.VoipLog
import com.cyvabex.im.proto.VoipC2S
import com.cyvabex.im.voip.callback.VoipCallback

/**
 * invite回调
 */
class InviteOfferListener(private val packet: PacketData, private val callBack: VoipCallback, private val builder: VoipC2S.OfferReq.Builder, private val roomId: String, private val inviteUid: Long) : SendPacketListener {

    override fun onResponse(pkgData: PacketData?) {
        val offerRsp = VoipC2S.OfferRsp.parseFrom(pkgData?.data)
        if (offerRsp.code == 0) {
            // builder.peerList holds the peers sendInviteOffer added, which leaves out inviteUid
            // itself.
            VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, Request--: roomId:${roomId} inviteUid:$inviteUid peer:${builder.peerList}, Response--:succ")
            callBack?.onInviteSucceeded()
        } else {
            VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, onResponse error: code:${offerRsp.code}  msg:${offerRsp.msg}")
            callBack?.onInviteFailed(offerRsp.code, builder.peerList, offerRsp.msg)
        }
    }

    override fun onFailed(code: Int, desc: String?) {
        VoipLog.log("${VoipSignalManager.logTag} cmd:${packet.command}, onFailed: code:$code  msg:$desc")
        callBack?.onInviteFailed(code, builder.peerList, desc)
    }
}
