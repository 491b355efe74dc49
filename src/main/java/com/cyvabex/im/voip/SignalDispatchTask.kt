/*
 * Runs on the main thread, posted there by dispatchSignal, and routes one pushed signalling packet
 * to the VoipSignalManager handler for its command. A null packet is logged and dropped. Every
 * non-null packet's command is logged at error level before dispatch. Matching uses the public
 * push command strings of VoipSignalManager. A command that matches none of them falls through the
 * when without any action or log line. Each handler parses the packet's data itself.
 */
package com.cyvabex.im.voip

import com.mi.milink.sdk.aidl.PacketData
import com.cyvabex.im.library.log.FriendiumLog

class SignalDispatchTask(private val packetData: PacketData?) : Runnable {

    override fun run() {

        // dispatchSignal only accepts a non-null PacketData, but the constructor allows null, so
        // this guard covers other callers.
        if (packetData == null) {
            FriendiumLog.verbose("${VoipSignalManager.logTag} [dispatchSignal] packetData is null !!!")
            return
        }

        FriendiumLog.error("${VoipSignalManager.logTag} command:${packetData.command}")

        // Handlers parse the data with a VoipC2S parseFrom call, so any exception from a malformed
        // payload is thrown inside run.
        when (packetData.command) {
            VoipSignalManager.offerPushCmd //Offer
            -> VoipSignalManager.handleOffer(packetData)
            VoipSignalManager.ackOfferPushCmd //AckOffer
            -> VoipSignalManager.handleAck(packetData)
            VoipSignalManager.answerPushCmd //Answer
            -> VoipSignalManager.handleAnswer(packetData)
            VoipSignalManager.invitePushCmd //inviteOffer (废弃了)
            -> VoipSignalManager.handleInvite(packetData)
            VoipSignalManager.hangUpPushCmd //HangUp
            -> VoipSignalManager.handleHangUp(packetData)
            VoipSignalManager.mutePushCmd // Mute
            -> VoipSignalManager.handleMuteInfo(packetData)
            VoipSignalManager.recoverPushCmd // recover
            -> VoipSignalManager.handleRecover(packetData)
            VoipSignalManager.videoPushCmd // videoAction
            -> VoipSignalManager.handleVideoAction(packetData)
            VoipSignalManager.ackVideoPushCmd // ackVideo
            -> VoipSignalManager.handleVideoAck(packetData)
            VoipSignalManager.missedCallPushCmd // missedCallPush
            -> VoipSignalManager.handleMissCallPush(packetData)
        }

    }
}
