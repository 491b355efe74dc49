/*
 * Builds VoIP signalling requests and sends them over the MiLink long link, and routes pushed
 * signals to VoipBusinessManager and the notification code. Each send method fills a VoipC2S
 * request builder and serializes it into a PacketData whose command names the signal. It then
 * passes that packet and a per-request listener to sendPacket, which wraps the listener in a
 * RetryingListener. sendHeartBeat sends directly with a timeout instead. Incoming pushes enter
 * through dispatchSignal, which posts a SignalDispatchTask to the main thread. The task picks a
 * handle method by command, and that method parses the matching push message, logs it, and acts on
 * its fields.
 */
package com.cyvabex.im.voip

import android.os.Handler
import android.os.Looper
import com.mi.milink.sdk.aidl.PacketData
import com.mi.milink.sdk.client.SendPacketListener
import com.cyvabex.im.account.AccountManager3
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.library.log.VoipLog
import com.cyvabex.im.main.FriendiumApplication
import com.cyvabex.im.milink.MiLinkClientAdapter
import com.cyvabex.im.proto.VoipC2S
import com.cyvabex.im.util.MessageCallback
import com.cyvabex.im.voip.callback.VoipCallback
import com.cyvabex.im.voip.event.VoipType
import com.cyvabex.im.voip.room.RoomUser
import org.greenrobot.eventbus.EventBus

/**
 * A singleton object, so its command strings and logTag are shared by SignalDispatchTask and by
 * every listener in this package.
 */
object VoipSignalManager {

    /**
     * Prefixes the log lines written here and by the listeners, so one search finds the whole
     * signalling trace.
     */
    val logTag = "[VoipSignalManager] "

    /**
     * The private command strings name outgoing requests. The public ...Push strings name incoming
     * pushes and are compared by SignalDispatchTask, so they must match the server's command names
     * exactly.
     */
    private val createRoomCmd = "voip.signal.createRoom"

    private val offerCmd = "voip.signal.offer"
    /**
     * Most requests have a push with the same base name followed by "Push".
     */
    val offerPushCmd = "voip.signal.offerPush"

    private val ackOfferCmd = "voip.signal.ackOffer"
    val ackOfferPushCmd = "voip.signal.ackOfferPush"

    private val answerCmd = "voip.signal.answer"
    val answerPushCmd = "voip.signal.answerPush"

    private val inviteCmd = "voip.signal.invite" // deprecated
    val invitePushCmd = "voip.signal.invitePush"

    private val heartBeatCmd = "voip.signal.heartBeat"

    private val hangUpCmd = "voip.signal.hangUp"
    val hangUpPushCmd = "voip.signal.hangUpPush"

    private val muteCmd = "voip.signal.mute"
    val mutePushCmd = "voip.signal.mutePush"

    private val recoverCmd = "voip.signal.recover"
    val recoverPushCmd = "voip.signal.recoverPush"

    private val videoCmd = "voip.signal.video"
    val videoPushCmd = "voip.signal.videoPush"

    private val ackVideoCmd = "voip.signal.ackVideo"
    val ackVideoPushCmd = "voip.signal.ackVideoPush"

    private val signalV1Cmd = "voip.signal.v1"
    private val signalV1PushCmd = "voip.signal.v1Push"

    private val getRoomInfoCmd = "voip.signal.getRoomInfo"

    /**
     * Has no matching request; the server only pushes it.
     */
    val missedCallPushCmd = "voip.signal.missedCallPush"

    private val connectedCmd = "voip.signal.connected"

    // 获取配置
    private val getConfigCmd = "voip.signal.getConfig"

    //--------------------------------------分发---------------------------------------------------

    fun dispatchSignal(data: PacketData) {
        // A new main-looper Handler is created per call. The task runs later, in posting order, so
        // handlers are not called on the network thread.
        Handler(Looper.getMainLooper()).post(SignalDispatchTask(data))
    }

    //--------------------------------------接收longlink消息的具体处理-----------------------------------------------------

    internal fun handleMissCallPush(data: PacketData) {
        FriendiumLog.verbose("$logTag [handleVoipMissCallPush]")
        // Parsing uses the packet's raw bytes; a malformed payload throws here on the main thread.
        val mPush = VoipC2S.MissedCallPush.parseFrom(data.data)

        val fromId = mPush.caller
        val room = mPush.room
        val seq = mPush.seq
        FriendiumLog.verbose("$logTag callerId:$fromId  roomId:$room seq:$seq")
        VoipLog.log("$logTag cmd:${data.command} callerId:${mPush.caller} roomId:${mPush.room} seq:${mPush.seq}")

        // 判断是否为重复的未接来电
        if (VoipNotificationUtils.isRepeatMissCall(room, seq)) {
            // A room and seq pair that VoipNotificationUtils reports as already seen is dropped
            // before the push time is saved, so no second notification is shown.
            return
        }

        // 判断是否为旧的消息
        if (VoipUtils.saveLastPushTime(mPush.time)) {

            // Runs only when saveLastPushTime returns true. Subscribers to VoipType receive a
            // VoipType built with 0 just before the missed-call notification is started.
            EventBus.getDefault().post(VoipType(0))

            // Uses the fixed notification id VoipConfig.notifyIdMissed for missed calls.
            VoipNotificationUtils.startNotification(fromId, room, seq, mPush.type, VoipConfig.notifyIdMissed)
        }

    }

    internal fun handleVideoAck(data: PacketData) {
        FriendiumLog.verbose("$logTag [handleVoipVideoAck]")
        val mPush = VoipC2S.AckVideoPush.parseFrom(data.data)
        VoipLog.log("$logTag cmd:${data.command} roomId:${mPush.roomId} uid:${mPush.uid} peer:${mPush.peer} action:${mPush.action}")
        // The push fields pass through unchanged; the action value is not checked here.
        VoipBusinessManager.handleVideoAck(mPush.roomId, mPush.uid, mPush.peer, mPush.action)
    }

    internal fun handleVideoAction(data: PacketData) {
        FriendiumLog.verbose("$logTag [handleVoipVideoAction]")
        val mPush = VoipC2S.VideoPush.parseFrom(data.data)
        VoipLog.log("$logTag cmd:${data.command} roomId:${mPush.roomId} uid:${mPush.uid} isVideoOff:${mPush.off}")
        // mPush.off is true when the remote side turned its video off, matching the isVideoOff
        // flag that sendVideoAction sends.
        VoipBusinessManager.handleVideoAction(mPush.roomId, mPush.uid, mPush.off)
    }

    internal fun handleRecover(data: PacketData) {
        FriendiumLog.verbose("$logTag [handleVoipRecover]")
        val mPush = VoipC2S.RecoverPush.parseFrom(data.data)
        VoipLog.log("$logTag cmd:${data.command} roomId:${mPush.roomId} uid:${mPush.uid}")

        // A recover push is treated as the user joining the room again, so
        // VoipBusinessManager.handleUserJoinRoom handles it.
        VoipBusinessManager.handleUserJoinRoom(mPush.roomId, mPush.uid)
    }

    internal fun handleMuteInfo(data: PacketData) {
        FriendiumLog.verbose("$logTag [handleVoipMuteInfo]")
        val mute = VoipC2S.MutePush.parseFrom(data.data)
        VoipLog.log("$logTag cmd:${data.command} uid:${mute.uid} isVideoMute:${mute.video} isAudioMute:${mute.audio}")
        // The order here is video then audio, the reverse of sendMuteInfo's parameters, so a
        // caller has to match the business manager's signature.
        VoipBusinessManager.handleMuteInfo(mute.uid, mute.video, mute.audio)
    }

    internal fun handleOffer(data: PacketData) {
        // The screen-lock and foreground states are logged here and read again below, so the
        // values that are logged and the values that are used can differ.
        FriendiumLog.verbose("$logTag [handleVoipOffer] isPhoneLock:${VoipUtils.isScreenLocked()}  isAPpFroeground:${FriendiumApplication.isInForeground()}")
        val offer = VoipC2S.OfferPush.parseFrom(data.data)
        val seq = offer.seq

        VoipLog.log("---------------------------------------------------------------------------")
        VoipLog.log("$logTag cmd:${data.command} roomId:${offer.roomInfo.roomId} seq:${offer.seq} roomType:${offer.roomInfo.type} uid:${offer.uid} " +
                "peerList:${offer.peerList} userList:${offer.roomInfo.usersList}")

        val roomId = offer.roomInfo.roomId
        // A room and seq pair already reported as an incoming call stops here, so a resent offer
        // push does not ring twice.
        val isRepeat = VoipNotificationUtils.isRepeatIncomingCall(roomId, seq)
        if (isRepeat) {
            return
        }

        val isPhoneLocked = VoipUtils.isScreenLocked()
        val appIsInForGround = FriendiumApplication.isInForeground()

        // The final flag is false only when the phone is unlocked and the app is in the
        // background. With a locked screen or a foreground app it is true. For example, locked
        // with the app in the background gives true.
        if (!isPhoneLocked && !appIsInForGround) {
            VoipBusinessManager.handleVoipOffer(offer.roomInfo.roomId, seq, offer.roomInfo.type, offer.uid, offer.peerList, offer.roomInfo.usersList, false)
        } else {
            VoipBusinessManager.handleVoipOffer(offer.roomInfo.roomId, seq, offer.roomInfo.type, offer.uid, offer.peerList, offer.roomInfo.usersList, true)
        }

    }

    internal fun handleAck(data: PacketData) {
        FriendiumLog.verbose("$logTag [handleVoipAck]")
        val mAckPush = VoipC2S.AckOfferPush.parseFrom(data.data)
        VoipLog.log("$logTag cmd:${data.command} roomid:${mAckPush.room} uid:${mAckPush.uid} action:${mAckPush.action}")

        // The push's action is logged but not forwarded; the business manager receives only the
        // room and uid.
        VoipBusinessManager.handleVoipOfferAck(mAckPush.room, mAckPush.uid)
    }

    internal fun handleAnswer(data: PacketData) {
        FriendiumLog.verbose("$logTag [handleVoipAnswer]")
        val mAnswerPush = VoipC2S.AnswerPush.parseFrom(data.data)
        VoipLog.log("$logTag cmd:${data.command} roomid:${mAnswerPush.room} uid:${mAnswerPush.uid} action:${mAnswerPush.action}")

        // Unlike the ack, the answer's action is forwarded, so accept and reject reach the
        // business manager.
        VoipBusinessManager.handleVoipAnswer(mAnswerPush.room, mAnswerPush.uid, mAnswerPush.action)
    }

    internal fun handleInvite(data: PacketData) {
        FriendiumLog.verbose("$logTag [handleVoipInvite]")
        val mInvPush = VoipC2S.InvitePush.parseFrom(data.data)

        // Copies the protobuf peer list into a mutable ArrayList, the type handleVoipInviteOffer
        // takes.
        val peerList = ArrayList<Long>()
        for (peer in mInvPush.peerList) {
            peerList.add(peer)
        }

        val roomId = mInvPush.roomInfo.roomId
        VoipLog.log("$logTag cmd:${data.command} this api is deprecated...")

        val isPhoneLocked = VoipUtils.isScreenLocked()
        val appIsInForGround = FriendiumApplication.isInForeground()

        // The same lock and foreground rule as handleOffer decides the final flag.
        if (!isPhoneLocked && !appIsInForGround) {
            VoipBusinessManager.handleVoipInviteOffer(mInvPush.uid, peerList, mInvPush.roomInfo.roomId, mInvPush.roomInfo.type, mInvPush.roomInfo.usersList, false)
        } else {
            VoipBusinessManager.handleVoipInviteOffer(mInvPush.uid, peerList, mInvPush.roomInfo.roomId, mInvPush.roomInfo.type, mInvPush.roomInfo.usersList, true)
        }
    }

    internal fun handleHangUp(data: PacketData) {
        FriendiumLog.verbose("$logTag [handleVoipHangup]")
        val mHangupPush = VoipC2S.HangUpPush.parseFrom(data.data)
        VoipLog.log("$logTag cmd:${data.command} room:${mHangupPush.room}  uid:${mHangupPush.uid}  cause:${mHangupPush.cause}")
        // cause comes from the server and is passed through; outgoing hang-ups set it to 0.
        VoipBusinessManager.handleVoipHangup(mHangupPush.room, mHangupPush.uid, mHangupPush.cause)
    }

    //-------------------------------------发送signal具体实现--------------------------------------------

    fun createRoom(roomType: Int, fromId: Long, callBack: VoipCallback) {
        // The separator line opens a log block that CreateRoomListener closes on failure.
        VoipLog.log("---------------------------------------------------------------------------")
        VoipLog.log("$logTag [createRoom]...fromId:$fromId,roomType:$roomType")

        val mRmReqSb: VoipC2S.CreateRoomReq.Builder = VoipC2S.CreateRoomReq.newBuilder()
        mRmReqSb.uid = fromId
        mRmReqSb.type = roomType

        val packet = PacketData().apply {
            command = createRoomCmd
            data = mRmReqSb.build().toByteArray()
        }

        // Goes through sendPacket, so a transport failure is retried before CreateRoomListener
        // hears of it.
        sendPacket(packet, CreateRoomListener(callBack, packet))

    }

    fun getRoomInfo(roomId: String, uid: Long, callback: MessageCallback) {
        FriendiumLog.verbose("$logTag [getRoomInfo] roomId:$roomId uid:$uid")
        val mRoomInfoReq = VoipC2S.GetRoomInfoReq.newBuilder()
        mRoomInfoReq.uid = uid
        mRoomInfoReq.room = roomId

        val packet = PacketData().apply {
            command = getRoomInfoCmd
            data = mRoomInfoReq.build().toByteArray()
        }

        // The result reaches the MessageCallback as what 0 or 1, not through a VoipCallback.
        sendPacket(packet, GetRoomInfoListener(packet, uid, roomId, callback))
    }

    //[1]SubCmdOffer
    fun sendOffer(roomId: String, uid: Long, peers: HashMap<Long, RoomUser>?, callBack: VoipCallback) {
        FriendiumLog.verbose("$logTag[sendVoipOffer]...")
        val mOfferReqSb = VoipC2S.OfferReq.newBuilder()
        mOfferReqSb.uid = uid
        mOfferReqSb.room = roomId
        // A null map adds no peers. The current account's uuid is skipped, not the uid argument,
        // so the two differ when uid is someone else. For example, with peers {1, 2, 3} and uuid
        // 2, the offer targets 1 and 3.
        peers?.forEach {
            if (it.key != AccountManager3.getInstance().uuid) {
                FriendiumLog.verbose("$logTag add peer:${it.key}")
                mOfferReqSb.addPeer(it.key)
            }
        }

        val packet = PacketData().apply {
            command = offerCmd
            data = mOfferReqSb.build().toByteArray()
        }
        // The builder is passed on after build() only so the listener can log its peer list.
        sendPacket(packet, OfferListener(packet, callBack, roomId, uid, mOfferReqSb))
    }

    //[2]SubCmdAckOffer
    fun sendOfferAck(roomId: String, peer: Long, uid: Long, acceptAble: Boolean, callBack: VoipCallback?) {
        FriendiumLog.verbose("$logTag [sendVoipOfferAck]..uid:$uid, roomId:$roomId, peer:${peer.toString()}")

        val mAckReqSb = VoipC2S.AckOfferReq.newBuilder()
        mAckReqSb.uid = uid
        mAckReqSb.room = roomId
        mAckReqSb.peer = peer
        // Encodes the choice for the server: true becomes action 0 and false becomes action 1.
        val result = if (acceptAble) 0 else 1
        mAckReqSb.action = result

        val packet = PacketData().apply {
            command = ackOfferCmd
            data = mAckReqSb.build().toByteArray()
        }
        sendPacket(packet, AckOfferListener(packet, callBack, roomId, peer, uid, acceptAble))
    }

    //[2]SubCmdAnswer
    fun answerOffer(roomId: String, uid: Long, peer: Long, action: Int, callBack: VoipCallback) {
        FriendiumLog.verbose("$logTag [answerVoipOffer]...")
        val mAnswerReqSb = VoipC2S.AnswerReq.newBuilder()
        mAnswerReqSb.uid = uid
        mAnswerReqSb.room = roomId
        // action is sent as given; its meaning is defined by the server protocol, not here.
        mAnswerReqSb.action = action
        mAnswerReqSb.peer = peer

        val packet = PacketData().apply {
            command = answerCmd
            data = mAnswerReqSb.build().toByteArray()
        }
        sendPacket(packet, AnswerResponseListener(packet, callBack, roomId, uid, peer, action))
    }

    /**
     * Sends under offerCmd, the same command as sendOffer, so the server sees an ordinary offer.
     * Only the listener differs: failures also report the peer list.
     */
    fun sendInviteOffer(roomId: String, inviteUid: Long, users: ArrayList<Long>, callBack: VoipCallback) {
        FriendiumLog.verbose("$logTag [sendInviteOffer]...roomId:$roomId  inviteUid:$inviteUid")
        val offerSb = VoipC2S.OfferReq.newBuilder()
        offerSb.uid = inviteUid
        for (pid in users) {
            // Leaves out the inviter and keeps duplicates in users, so a uid listed twice is added
            // twice.
            if (pid != inviteUid) {
                offerSb.addPeer(pid)
                FriendiumLog.verbose("$logTag [sendInviteOffer]  add peer:$pid")
            }
        }
        offerSb.room = roomId
        val packet = PacketData().apply {
            command = offerCmd
            data = offerSb.build().toByteArray()
        }
        sendPacket(packet, InviteOfferListener(packet, callBack, offerSb, roomId, inviteUid))
    }

    fun sendRecover(roomId: String, uid: Long, callBack: VoipCallback) {
        VoipLog.log("$logTag [sendVoipRecover] roomid:${roomId}  uid:$uid")
        val mRecoverReqSb = VoipC2S.RecoverReq.newBuilder()
        // RecoverReq uses roomId, while several other requests name the same value room; the field
        // names follow each VoipC2S message.
        mRecoverReqSb.roomId = roomId
        mRecoverReqSb.uid = uid

        val packet = PacketData().apply {
            command = recoverCmd
            data = mRecoverReqSb.build().toByteArray()
        }
        // A successful response returns the server's room info, which the callback uses to rebuild
        // the room.
        sendPacket(packet, RecoverListener(packet, roomId, uid, callBack))
    }

    fun sendVideoAction(roomId: String, uid: Long, isVideoOff: Boolean, callBack: VoipCallback) {
        FriendiumLog.verbose("$logTag [sendVoipVideoAction] roomid:${roomId}  uid:$uid  isVideoOff:$isVideoOff")
        val mVideoReqSb = VoipC2S.VideoReq.newBuilder()
        mVideoReqSb.roomId = roomId
        mVideoReqSb.uid = uid
        // true asks the server to mark this user's video as off; peers receive it as the off field
        // of VideoPush.
        mVideoReqSb.off = isVideoOff

        val packet = PacketData().apply {
            command = videoCmd
            data = mVideoReqSb.build().toByteArray()
        }
        sendPacket(packet, VideoActionListener(packet, roomId, uid, isVideoOff, callBack))
    }

    fun sendVideoAck(roomId: String, uid: Long, peer: Long, action: Int, callBack: VoipCallback) {
        FriendiumLog.verbose("$logTag [sendViopVideoAck] roomId:$roomId uid:$uid  peer$peer action:$action")
        val mAckVideoSb = VoipC2S.AckVideoReq.newBuilder()
        mAckVideoSb.roomId = roomId
        mAckVideoSb.uid = uid
        mAckVideoSb.peer = peer
        // action is forwarded unchanged; peers receive it in AckVideoPush and handleVideoAck
        // passes it on.
        mAckVideoSb.action = action

        val packet = PacketData().apply {
            command = ackVideoCmd
            data = mAckVideoSb.build().toByteArray()
        }
        sendPacket(packet, AckVideoListener(packet, roomId, uid, peer, action, callBack))
    }

    fun sendMuteInfo(roomId: String, uid: Long, isAudioMute: Boolean, isVideoMute: Boolean, callBack: VoipCallback) {
        FriendiumLog.verbose("$logTag [sendMuteInfo] isAudioMute:$isAudioMute  isVideoMute:$isVideoMute  roomId:$roomId  uid:$uid")

        val mMuteReqSb = VoipC2S.MuteReq.newBuilder()
        mMuteReqSb.uid = uid
        mMuteReqSb.room = roomId
        // Both flags are always sent together, so a change to one must still resend the current
        // value of the other.
        mMuteReqSb.audio = isAudioMute
        mMuteReqSb.video = isVideoMute

        val packet = PacketData().apply {
            command = muteCmd
            data = mMuteReqSb.build().toByteArray()
        }
        sendPacket(packet, MuteListener(packet, roomId, uid, isAudioMute, isVideoMute, callBack))
    }

    fun sendHeartBeat(roomId: String, uid: Long) {
        FriendiumLog.verbose("$logTag [sendHeartBeat]...")
        val heartBeatSb = VoipC2S.HeartBeatReq.newBuilder()
        heartBeatSb.uid = uid
        heartBeatSb.room = roomId
        // Status is fixed at 0 for every heartbeat.
        heartBeatSb.status = 0

        val packet = PacketData().apply {
            command = heartBeatCmd
            data = heartBeatSb.build().toByteArray()
        }
        // Skips sendPacket and RetryingListener and passes 5000 as the timeout, so a failure goes
        // straight to HeartBeatListener, which only logs it.
        MiLinkClientAdapter.getInstance().sendAsyncWithTimeout(packet, HeartBeatListener(packet, roomId, uid), 5000)//心跳不发重传
    }

    fun sendStreamConnect(roomId: String, uid: Long, peer: Long) {
        VoipLog.log("$logTag [sendStreamConnect] roomid:${roomId} uid:$uid peer:$peer")
        val connectedReqSb = VoipC2S.ConnectedReq.newBuilder()
        connectedReqSb.roomId = roomId
        connectedReqSb.uid = uid
        connectedReqSb.peer = peer

        val packet = PacketData().apply {
            command = connectedCmd
            data = connectedReqSb.build().toByteArray()
        }

        // Sent with retries, but StreamConnectListener only logs the result, so the caller never
        // learns of a failure.
        sendPacket(packet, StreamConnectListener(packet, roomId, uid, peer))
    }

    fun sendHangUp(roomId: String, uid: Long, callBack: VoipCallback) {
        VoipLog.log("$logTag [sendVoipHangUp]...roomId:$roomId  sendUid:$uid")
        val mHangupSb = VoipC2S.HangUpReq.newBuilder()
        mHangupSb.uid = uid
        mHangupSb.room = roomId
        // Outgoing hang-ups set cause to 0; handleHangUp passes on whatever cause the server
        // pushes.
        mHangupSb.cause = 0

        val packet = PacketData().apply {
            command = hangUpCmd
            data = mHangupSb.build().toByteArray()
        }
        sendPacket(packet, HangUpListener(packet, callBack, roomId, uid))
    }

    //--------------------------------------------核心--------------------------------------------------

    private fun sendPacket(packet: PacketData, listener: SendPacketListener) {
        // All retried requests share a limit of 3, which allows up to four sends in all.
        sendPacketWithRetry(packet, 3, listener)
    }

    private fun sendPacketWithRetry(packet: PacketData, retryLimit: Int, listener: SendPacketListener) {

        // A new RetryingListener per packet gives each request its own attempt counter, so one
        // request's failures never use up another's retries.
        val retryingListener = RetryingListener(listener, retryLimit, packet)

        MiLinkClientAdapter.getInstance().sendAsync(packet, retryingListener)

    }

}
