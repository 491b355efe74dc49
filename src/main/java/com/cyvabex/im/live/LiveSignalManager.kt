/*
 * Builds live-room, live-square, contract and payment requests as protobuf messages, wraps each in
 * a PacketData tagged with a command string, and sends it through MiLinkClientAdapter. Nearly
 * every request goes through sendPacket, which wraps the caller's listener in a RetryingListener
 * so that transport failures are resent after a delay; the heartbeat alone uses a single timed
 * send. The nested listener classes parse the matching response type and report to either a
 * LiveEventListener or a MessageCallback. Server-initiated pushes come in through dispatchSignal,
 * which moves them to the main thread and routes them to LiveBusinessManager by command.
 */
package com.cyvabex.im.live

import android.os.Handler
import android.os.Looper
import com.mi.milink.sdk.aidl.PacketData
import com.mi.milink.sdk.client.SendPacketListener
import com.cyvabex.im.R
import com.cyvabex.im.account.AccountManager3
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.library.log.VoipLog
import com.cyvabex.im.live.listener.LiveEventListener
import com.cyvabex.im.milink.MiLinkClientAdapter
import com.cyvabex.im.proto.LiveC2S
import com.cyvabex.im.proto.LiveSquare
import com.cyvabex.im.proto.MiliaoContractC2S
import com.cyvabex.im.proto.PayC2S
import com.cyvabex.im.util.AppUtils
import com.cyvabex.im.util.MessageCallback
import com.cyvabex.im.util.ToastUtils

object LiveSignalManager {
    /**
     * Prefix for every log line written from this object, including those of the nested listener
     * classes, which reach it through the enclosing object.
     */
    private val TAG = "[LiveSignalManager] "

    /**
     * Request command names. Each send method stores one of these in PacketData.command, and the
     * listener logs it back from the request packet.
     */
    private val startCommand = "live.signal.start"
    private val connectedCommand = "live.signal.connected"
    private val applyCommand = "live.signal.apply"
    /**
     * The push command names are not private, so code outside this object can match them too;
     * dispatchSignal compares incoming packets against them with plain string equality.
     */
    val applyPushCommand = "live.signal.applyPush"
    private val ackApplyCommand = "live.signal.ackApply"
    val ackApplyPushCommand = "live.signal.ackApplyPush"
    private val hangUpCommand = "live.signal.hangUp"
    val hangUpPushCommand = "live.signal.hangUpPush"
    private val mergeOffCommand = "live.signal.mergeOff"
    val profitPushCommand = "live.signal.profitPush"
    private val seatOffCommand = "live.signal.seatOff"
    private val heartBeatCommand = "live.signal.heartBeat"
    private val getRoomStateCommand = "live.signal.getRoomState"
    private val getRoomInfoCommand = "live.signal.getRoomInfo"
    private val getRoomLiveListCommand = "live.signal.getRoomLiveList"
    private val getAnchorLiveListCommand = "live.signal.getAnchorLiveList"
    private val getRoomGiftListCommand = "live.signal.getRoomGiftList"
    private val getUserLiveGroupCommand = "live.v2.signal.getUserLiveGroup"
    /**
     * Used by getContractList. It shares no prefix with the live.* commands around it.
     */
    private val multiGetCommand = "miliao.contract.multiget"
    private val noticeCommand = "live.v2.signal.notice"
    private val bannerCommand = "live.v2.signal.banner"
    private val roomListCommand = "live.v2.signal.roomList"
    private val roomRandomCommand = "live.v2.signal.roomRandom"

    /**
     * Payment commands used by getCreditInfo, withdrawMoney and getLiveIncome.
     */
    private val getCreditCommand = "pay.signal.getCredit"
    private val withdrawMoneyCommand = "pay.signal.withdrawMoney"
    private val getPayDetailByTimeCommand = "pay.signal.getPayDetailByTime"

    /**
     * Decorates another SendPacketListener so that a transport failure resends the same request
     * packet instead of failing at once. Successful responses and the final failure pass through
     * to the wrapped listener, which may be null, in which case they are dropped.
     */
    class RetryingListener(private val listener: SendPacketListener?, private val maxRetry: Int, private val requestPacket: PacketData) : SendPacketListener {

        /**
         * Counts attempts already made and lives on this instance. The resend in onFailed passes
         * the same instance, so the count carries across every attempt of one request.
         */
        private var retryCount = 1 //初始为1，表示第一次

        /**
         * Any delivered response is forwarded, even one whose body carries a non-zero error code;
         * only onFailed can trigger a retry.
         */
        override fun onResponse(packet: PacketData?) {
            listener?.onResponse(packet)
        }

        override fun onFailed(errCode: Int, errMsg: String?) {

            // With maxRetry 3 as set by sendPacket: failures with retryCount 1, 2 and 3 each
            // schedule a resend and bump the count to 2, 3 and 4. The fourth failure sees 4 > 3
            // and is forwarded. That gives four attempts in all, and the caller only sees the last
            // error.
            if (retryCount > maxRetry) {
                listener?.onFailed(errCode, errMsg)
            } else {
                VoipLog.log("$TAG, send signal：${requestPacket.command}  failed,code:${errCode}..msg:$errMsg , retry count:$retryCount")
                retryCount++
                Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                    override fun run() {
                        MiLinkClientAdapter.getInstance().sendAsync(requestPacket, this@RetryingListener)
                    }
                }, 500)
            }
        }
    }

    //入会上报
    class EngineConnectedListener(private val requestPacket: PacketData, private val roomId: String, private val listener: LiveEventListener?) : SendPacketListener {
        /**
         * Reports the connected-request result through onNotice. The code is forwarded whether it
         * is 0 or not, so the listener decides what an error means.
         */
        override fun onResponse(packet: PacketData?) {
            val response = LiveC2S.LiveConnectedRsp.parseFrom(packet?.data)
            // The success check only chooses which log line is written; the listener is called the
            // same way in both branches.
            if (response.code == 0) {
                VoipLog.log("$TAG cmd:${requestPacket.command}, request--roomId:${roomId}  uid:${AccountManager3.getInstance().uuid} onResponse succ")
            } else {
                VoipLog.log("$TAG cmd:${requestPacket.command}, onResponse error: code:${response.code}  msg:${response.msg}")
            }
            listener?.onNotice(roomId, response.code, response.msg)
        }

        override fun onFailed(errCode: Int, errMsg: String?) {
            VoipLog.log("$TAG cmd:${requestPacket.command}, onFailed: code:$errCode  msg:$errMsg")
            // A transport error code of 0 is replaced by -1 so it cannot look like success. For
            // example, errCode 0 becomes -1, while errCode 5 is passed on as 5. The same mapping
            // appears in most listeners here.
            listener?.onNotice(roomId, if (errCode == 0) -1 else errCode, errMsg)
        }
    }

    //用户申请上麦
    class GuestApplyListener(private val requestPacket: PacketData, private val roomId:String, private val seatId:Int, private val listener: LiveEventListener?) : SendPacketListener {
        /**
         * The apply result goes to onError in both cases, including success with code 0. The
         * listener has to check the code, not the fact that it was called.
         */
        override fun onResponse(packet: PacketData?) {
            val response = LiveC2S.ApplyRsp.parseFrom(packet?.data)
            if (response.code == 0) {
                VoipLog.log("$TAG cmd:${requestPacket.command}, request--roomId:${roomId} seatId:${seatId} onResponse succ")
            } else {
                VoipLog.log("$TAG cmd:${requestPacket.command}, onResponse error: code:${response.code}  msg:${response.msg}")
            }
            listener?.onError(roomId, response.code, response.msg)
        }

        override fun onFailed(errCode: Int, errMsg: String?) {
            VoipLog.log("$TAG cmd:${requestPacket.command}, onFailed: code:$errCode  msg:$errMsg")
            // Unlike EngineConnectedListener and RoomInfoListener, this failure path also shows a
            // network toast before notifying the listener.
            ToastUtils.showShortToast(R.string.unstable_network_plz_try_later)
            listener?.onError(roomId, if (errCode == 0) -1 else errCode, errMsg)
        }
    }

    //主播同意上麦
    class AckApplyListener(private val requestPacket: PacketData,
                           private val roomId: String,
                           private val applyId: Long,
                           private val accept: Boolean,
                           private val listener: LiveEventListener?) : SendPacketListener {
        override fun onResponse(packet: PacketData?) {
            val response = LiveC2S.AckApplyRsp.parseFrom(packet?.data)
            if (response.code == 0) {
                VoipLog.log("$TAG cmd:${requestPacket.command}, request--roomId:${roomId} applyId:$applyId accept:$accept onResponse succ")
            } else {
                VoipLog.log("$TAG cmd:${requestPacket.command}, onResponse error: code:${response.code}  msg:${response.msg}")
            }
            // The seat actually granted comes from the response, not from the request, so it may
            // differ from the seat the guest asked for.
            listener?.onEvent(roomId, applyId, accept, response.seatId, response.code, response.msg)
        }

        override fun onFailed(errCode: Int, errMsg: String?) {
            VoipLog.log("$TAG cmd:${requestPacket.command}, onFailed: code:$errCode  msg:$errMsg")
            ToastUtils.showShortToast(R.string.unstable_network_plz_try_later)
            // No response exists here, so seatId is reported as -1 next to the mapped error code.
            listener?.onEvent(roomId, applyId, accept, -1, if (errCode == 0) -1 else errCode, errMsg)
        }
    }

    //挂断
    class HangUpListener(private val requestPacket: PacketData,
                         private val roomId: String,
                         private val uid: Long,
                         private val listener: LiveEventListener?) : SendPacketListener {
        override fun onResponse(packet: PacketData?) {
            val response = LiveC2S.LiveHangUpRsp.parseFrom(packet?.data)
            if (response.code == 0) {
                VoipLog.log("$TAG cmd:${requestPacket.command}, request--roomId:${roomId} uid:$uid onResponse succ")
            } else {
                VoipLog.log("$TAG cmd:${requestPacket.command}, onResponse error: code:${response.code}  msg:${response.msg}")
            }
            // The third argument is true only when the uid that was hung up is the signed-in
            // account. The same listener therefore serves both hanging up oneself and an operator
            // hanging up someone else.
            listener?.onAnchorProfit(roomId, uid, uid == AccountManager3.getInstance().uuid, response.profitPush, response.code, response.msg)
        }

    override fun onFailed(errCode: Int, errMsg: String?) {
            VoipLog.log("$TAG cmd:${requestPacket.command}, onFailed: code:$errCode  msg:$errMsg")
            ToastUtils.showShortToast(R.string.unstable_network_plz_try_later)
            // On transport failure there is no profit push to report, so null is passed. Listeners
            // must accept a null profit value.
            listener?.onAnchorProfit(roomId, uid, uid == AccountManager3.getInstance().uuid, null, if (errCode == 0) -1 else errCode, errMsg)
        }
    }

 //查房
    class RoomInfoListener(private val requestPacket: PacketData, private val roomId: String, private val listener: LiveEventListener?, private val checkType: Int) : SendPacketListener {
        override fun onResponse(packet: PacketData?) {
            val response = LiveC2S.LiveGetRoomInfoRsp.parseFrom(packet?.data)
            if (response.code == 0) {
                VoipLog.log("$TAG cmd:${requestPacket.command}, request--roomId:${roomId}  onResponse succ")
            } else {
                VoipLog.log("$TAG cmd:${requestPacket.command}, onResponse error: code:${response.code}  msg:${response.msg}")
            }
            // checkType is never sent to the server; it is only carried from getRoomInfo to
            // onDetail so the caller can tell its lookups apart.
            listener?.onDetail(roomId, response.role, checkType, response.code, response.msg, response.roomInfo)
        }

        override fun onFailed(errCode: Int, errMsg: String?) {
            VoipLog.log("$TAG cmd:${requestPacket.command}, onFailed: code:$errCode  msg:$errMsg")
            // The failure path ignores errCode and always reports -1, with role 0 and a null
            // roomInfo. errMsg is the only transport detail that reaches the listener.
            listener?.onDetail(roomId, 0, checkType, -1, errMsg, null)
        }
    }

    //查询分账
    class LiveProfitListener(private val requestPacket: PacketData, private val roomId: String, private val listener: LiveEventListener?) : SendPacketListener {
        override fun onResponse(packet: PacketData?) {
            // It parses LiveGetRoomInfoRsp because getLiveProfit sends the room-info command. This
            // listener and RoomInfoListener differ only in which parts of the same response they
            // forward.
            val response = LiveC2S.LiveGetRoomInfoRsp.parseFrom(packet?.data)
            if (response.code == 0) {
                VoipLog.log("$TAG cmd:${requestPacket.command}, request--roomId:${roomId}  onResponse succ")
            } else {
                VoipLog.log("$TAG cmd:${requestPacket.command}, onResponse error: code:${response.code}  msg:${response.msg}")
            }
            // The server code is passed as is, 0 on success. The profit value comes from
            // roomInfo.liveProfit.
            listener?.onValue(roomId, response.code, response.roomInfo.liveProfit.profit)
        }

        override fun onFailed(errCode: Int, errMsg: String?) {
            VoipLog.log("$TAG cmd:${requestPacket.command}, onFailed: code:$errCode  msg:$errMsg")
            // A failed request reports a profit of 0. Callers need the code, not the value, to
            // tell a real zero apart from a failure.
            listener?.onValue(roomId, if (errCode == 0) -1 else errCode, 0)
        }
    }

    //PUSH 申请信息
    private fun onApplyPush(data: PacketData) {
        // Parses the apply push and hands the room id and full apply list to LiveBusinessManager;
        // this method makes no decision of its own.
        val push = LiveC2S.ApplyPush.parseFrom(data.data)
        VoipLog.log("$TAG cmd:${data.command} roomId:${push.roomId} apply list size:${push.applyList.size}")
        LiveBusinessManager.handlePushAnchorGetGuestApply(push.roomId, push.applyList)
    }

    //PUSH 申请信息确认
    private fun onAckApplyPush(data: PacketData) {
        // Only roomId, applyId and seatId go on to LiveBusinessManager. anchorId and applySeat
        // appear in the log alone.
        val push = LiveC2S.AckApplyPush.parseFrom(data.data)
        VoipLog.log("$TAG cmd:${data.command} roomId:${push.roomId} anchorId:${push.anchorId} applyId:${push.applyId} applySeatId:${push.applySeat}l seatId:${push.seatId}")
        LiveBusinessManager.handlePushGuestGetApplyAck(push.roomId, push.applyId, push.seatId)
    }

    //PUSH 挂断
    private fun onHangUpPush(data: PacketData) {
        // Every field of the hang-up push, including its profit part, is passed on unchanged.
        val push = LiveC2S.LiveHangUpPush.parseFrom(data.data)
        VoipLog.log("$TAG cmd:${data.command} roomId:${push.roomId} uid:${push.uid} operator:${push.operator} cause:${push.cause} profit:${push.profitPush}")
        LiveBusinessManager.handlePushHangup(push.roomId, push.uid, push.operator, push.cause, push.profitPush)
    }

    //在主线程按命令分发推送
    fun dispatchSignal(data: PacketData) {
        // Parsing and routing run inside this Runnable, so they happen on the main thread even
        // when a push arrives on a network thread.
        val runnable = Runnable {
            if (data == null) {
                FriendiumLog.verbose("$TAG [dispatchSignal] packetData is null !!!")
                return@Runnable
            }
            FriendiumLog.error("$TAG command:${data.command}")
            // Commands not listed here fall through the when and are dropped without a log entry
            // beyond the one above.
            when (data.command) {
                applyPushCommand -> onApplyPush(data)
                ackApplyPushCommand -> onAckApplyPush(data)
                hangUpPushCommand -> onHangUpPush(data)
                profitPushCommand -> onProfitPush(data)
            }
        }
        // post rather than a direct call means the push is handled only after the current
        // main-thread work finishes, even if dispatchSignal is already on the main thread.
        Handler(Looper.getMainLooper()).post(runnable)
    }

    /**
     * All MessageCallback listeners from here on share one rule: what 0 with a payload on a zero
     * response code, and what 1 with no payload for a non-zero code or a transport failure.
     */
    class ContractListListener(private val callback: MessageCallback?) : SendPacketListener{
        override fun onResponse(packet: PacketData?) {
            val response = MiliaoContractC2S.GetContractListRsp.parseFrom(packet?.data)
            if (response.retCode == 0) {
                FriendiumLog.verbose("$TAG [getContractList] get contract list succ")
                // Unlike the other callback listeners, this one passes the whole response object
                // rather than a list taken from it.
                AppUtils.dispatchWhat(callback, 0, response)
            } else {
                AppUtils.dispatchWhat(callback, 1)
                FriendiumLog.warn("$TAG [getContractList] onResponse error: code:${response.retCode}  msg:${response.message}")
            }
        }

        override fun onFailed(errCode: Int, errMsg: String?) {
            AppUtils.dispatchWhat(callback, 1)
            FriendiumLog.warn("$TAG [getContractList] onFailed: code:$errCode  msg:$errMsg")
        }

    }

    /**
     * On success only the notices list is delivered; the response code and message are not.
     */
    class ContractNoticeListener(private val callback: MessageCallback?) : SendPacketListener{
        override fun onResponse(pkgData: PacketData?) {
            val response = LiveSquare.LiveNoticeRsp.parseFrom(pkgData?.data)
            if (response.code == 0) {
                FriendiumLog.verbose("$TAG [getContractNotices] get contract notice succ")
                AppUtils.dispatchWhat(callback, 0, response.noticesList)
            } else {
                AppUtils.dispatchWhat(callback, 1)
                FriendiumLog.warn("$TAG [getContractNotices] onResponse error: code:${response.code}  msg:${response.msg}")
            }
        }

        override fun onFailed(errCode: Int, errMsg: String?) {
            AppUtils.dispatchWhat(callback, 1)
            FriendiumLog.warn("$TAG [getContractList] onFailed: code:$errCode  msg:$errMsg")
        }

    }

    /**
     * Success delivers the groups list from LiveGroupRsp.
     */
    class UserLiveGroupListener(private val callback: MessageCallback?) : SendPacketListener{

        override fun onResponse(packet: PacketData?) {
            val response = LiveSquare.LiveGroupRsp.parseFrom(packet?.data)
            if (response.code == 0) {
                FriendiumLog.verbose("$TAG [getUserLiveGroup] succ")
                AppUtils.dispatchWhat(callback, 0, response.groupsList)
            } else {
                AppUtils.dispatchWhat(callback, 1)
                FriendiumLog.warn("$TAG [getUserLiveGroup] onResponse error: code:${response.code}  msg:${response.msg}")
            }
        }

        override fun onFailed(errCode: Int, errMsg: String?) {
            AppUtils.dispatchWhat(callback, 1)
            FriendiumLog.warn("$TAG [getUserLiveGroup] onFailed: code:$errCode  msg:$errMsg")
        }

    }

    /**
     * Success delivers the single room message from the response, not a list.
     */
    class RandomRoomListener(private val callback: MessageCallback?) : SendPacketListener{

        override fun onResponse(packet: PacketData?) {
            val response = LiveSquare.LiveRoomRandomRsp.parseFrom(packet?.data)
            if (response.code == 0) {
                FriendiumLog.verbose("$TAG [getRandomRoom] get randomRom succ")
                AppUtils.dispatchWhat(callback, 0, response.room)
            } else {
                AppUtils.dispatchWhat(callback, 1)
                FriendiumLog.warn("$TAG [getRandomRoom] onResponse error: code:${response.code}  msg:${response.msg}")
            }
        }

        override fun onFailed(errCode: Int, errMsg: String?) {
            AppUtils.dispatchWhat(callback, 1)
            FriendiumLog.warn("$TAG [getRandomRoom] onFailed: code:$errCode  msg:$errMsg")
        }

    }

    class SquareBannerListener(private val callback: MessageCallback?) : SendPacketListener{

        override fun onResponse(packet: PacketData?) {
            val response = LiveSquare.LiveBannerRsp.parseFrom(packet?.data)
            if (response.code == 0) {
                FriendiumLog.verbose("$TAG [getSquareBanners] get bannerSucc")
                AppUtils.dispatchWhat(callback, 0, response.bannersList)
            } else {
                AppUtils.dispatchWhat(callback, 1)
                FriendiumLog.warn("$TAG [getSquareBanners] onResponse error: code:${response.code}  msg:${response.msg}")
            }
        }

        override fun onFailed(errCode: Int, errMsg: String?) {
            AppUtils.dispatchWhat(callback, 1)
            FriendiumLog.warn("$TAG [getSquareBanners] onFailed: code:$errCode  msg:$errMsg")
        }

    }

    /**
     * pageIndex and type are kept only so they can be logged with the response; they do not affect
     * what is dispatched.
     */
    class SquareRoomListListener(private val pageIndex:Int,
                                 private val type: Int,
                                 private val callback: MessageCallback?) : SendPacketListener{

        override fun onResponse(packet: PacketData?) {
            val response = LiveSquare.LiveRoomListRsp.parseFrom(packet?.data)
            if (response.code == 0) {
                // The more flag is only logged. The callback gets just the room list, so a caller
                // paging through rooms cannot read hasMore from it.
                FriendiumLog.verbose("$TAG [getSquareRooms] get get room list succ, index:$pageIndex type:$type size:${response.roomsList.size} hasMore:${response.more}")
                response.roomsList
                AppUtils.dispatchWhat(callback, 0, response.roomsList)
            } else {
                AppUtils.dispatchWhat(callback, 1)
                FriendiumLog.warn("$TAG [getSquareRooms] onResponse error: code:${response.code}  msg:${response.msg}")
            }
        }

        override fun onFailed(errCode: Int, errMsg: String?) {
            AppUtils.dispatchWhat(callback, 1)
            FriendiumLog.warn("$TAG [getSquareRooms] onFailed: code:$errCode  msg:$errMsg")
        }

    }

    /**
     * Success delivers the credits list of the pay-detail response.
     */
    class LiveIncomeListener(private val callback: MessageCallback?) : SendPacketListener{

        override fun onResponse(pkgData: PacketData?) {
            val response = PayC2S.GetPayDetailByTimeRsp.parseFrom(pkgData?.data)
            if (response.code == 0) {
                FriendiumLog.verbose("$TAG [getLiveIncom] succ")
                AppUtils.dispatchWhat(callback, 0, response.creditsList)
            } else {
                AppUtils.dispatchWhat(callback, 1)
                FriendiumLog.warn("$TAG [getLiveIncom] onResponse error: code:${response.code}  msg:${response.msg}")
            }
        }

        override fun onFailed(errCode: Int, errMsg: String?) {
            AppUtils.dispatchWhat(callback, 1)
            FriendiumLog.warn("$TAG [getLiveIncom] onFailed: code:$errCode  msg:$errMsg")
        }

    }

    class CreditInfoListener(private val callback: MessageCallback?) : SendPacketListener{

        override fun onResponse(pkgData: PacketData?) {
            val response = PayC2S.GetCreditRsp.parseFrom(pkgData?.data)
            if (response.code == 0) {
                FriendiumLog.verbose("$TAG [getCreditInfo] succ")
                // The credit response is not passed raw; it is first converted by
                // LiveUtils.transCreditRsp, and the callback gets whatever that returns.
                AppUtils.dispatchWhat(callback, 0, LiveUtils.transCreditRsp(response))
            } else {
                AppUtils.dispatchWhat(callback, 1)
                FriendiumLog.warn("$TAG [getCreditInfo] onResponse error: code:${response.code}  msg:${response.msg}")
            }
        }

        override fun onFailed(errCode: Int, errMsg: String?) {
            AppUtils.dispatchWhat(callback, 1)
            FriendiumLog.warn("$TAG [getCreditInfo] onFailed: code:$errCode  msg:$errMsg")
        }

    }

    class WithdrawMoneyListener(private val callback: MessageCallback?) : SendPacketListener{

        override fun onResponse(pkgData: PacketData?) {
            val response = PayC2S.WithdrawMoneyRsp.parseFrom(pkgData?.data)
            if (response.code == 0) {
                FriendiumLog.verbose("$TAG [withdrawMoney] succ")
                // A successful withdrawal dispatches what 0 with no payload, since nothing from
                // the response is needed.
                AppUtils.dispatchWhat(callback, 0)
            } else {
                AppUtils.dispatchWhat(callback, 1)
                FriendiumLog.warn("$TAG [withdrawMoney] onResponse error: code:${response.code}  msg:${response.msg}")
            }
        }

        override fun onFailed(errCode: Int, errMsg: String?) {
            AppUtils.dispatchWhat(callback, 1)
            FriendiumLog.warn("$TAG [withdrawMoney] onFailed: code:$errCode  msg:$errMsg")
        }

    }

// 查询分账
    fun getLiveProfit(roomId: String, listener: LiveEventListener?) {
        // Sends the same room-info request as getRoomInfo; only the attached LiveProfitListener
        // differs, and it keeps just the profit value.
        FriendiumLog.verbose("$TAG [getLiveProfit] roomId:$roomId （user get roomInfo api）")
        val reqBuilder = LiveC2S.LiveGetRoomInfoReq.newBuilder()
        reqBuilder.uid = AccountManager3.getInstance().uuid
        reqBuilder.roomId = roomId
        val pkgData = PacketData()
        pkgData.command = getRoomInfoCommand
        pkgData.data = reqBuilder.build().toByteArray()
        // Goes through sendPacket, so transport failures are retried before
        // LiveProfitListener.onFailed reports a profit of 0.
        sendPacket(pkgData, LiveProfitListener(pkgData, roomId, listener))
    }

    //查房
    fun getRoomInfo(roomId: String, checkType:Int, listener: LiveEventListener?) {
        FriendiumLog.verbose("$TAG [getRoomInfo] roomId:$roomId")
        val reqBuilder = LiveC2S.LiveGetRoomInfoReq.newBuilder()
        reqBuilder.uid = AccountManager3.getInstance().uuid
        reqBuilder.roomId = roomId
        val pkgData = PacketData()
        pkgData.command = getRoomInfoCommand
        pkgData.data = reqBuilder.build().toByteArray()
        // The request holds only uid and roomId; checkType travels in the listener instead.
        sendPacket(pkgData, RoomInfoListener(pkgData, roomId, listener, checkType))
    }

    //主播端一直到开播消息回应
    class LiveStartListener(private val requestPacket: PacketData, private val listener: LiveEventListener?, private val roomId: String) : SendPacketListener {

        /**
         * Reports the start-live result through onText with the server code and message, whether
         * or not the code is 0.
         */
        override fun onResponse(packet: PacketData?) {
            val response = LiveC2S.LiveStartRsp.parseFrom(packet?.data)
            if (response.code == 0) {
                VoipLog.log("$TAG cmd:${requestPacket.command}, onResponse Succ")
            } else {
                VoipLog.log("$TAG cmd:${requestPacket.command}, onResponse error: code:${response.code}  msg:${response.msg}")
            }
            listener?.onText(roomId, response.code, response.msg)
        }

        override fun onFailed(errCode: Int, errMsg: String?) {
            VoipLog.log("$TAG cmd:${requestPacket.command}, onFailed: code:$errCode  msg:$errMsg")
            ToastUtils.showShortToast(R.string.unstable_network_plz_try_later)
            listener?.onText(roomId, if (errCode == 0) -1 else errCode, errMsg)
        }
    }

    private fun onProfitPush(pkgData: PacketData?) {
    }

    /**
     * Neither path logs nor shows a toast. The heartbeat response code goes to onStatus as is, and
     * a transport failure goes through the usual 0 to -1 mapping.
     */
    class HeartBeatListener(private val listener: LiveEventListener?, private val roomId: String) : SendPacketListener{
        override fun onFailed(errCode: Int, errMsg: String?) {
            listener?.onStatus(roomId, if (errCode == 0) -1 else errCode)
        }

        override fun onResponse(pkgData: PacketData?) {
            val response = LiveC2S.LiveHeartBeatRsp.parseFrom(pkgData?.data)
            listener?.onStatus(roomId, response.code)
        }

    }

    fun getSquareBanners(callback: MessageCallback?) {
        FriendiumLog.verbose("$TAG [getSquareBanners] uid:${AccountManager3.getInstance().uuid}")
        // A uid of 0 ends the call before anything is sent, and the callback is never invoked, so
        // a caller waiting on it gets no reply. The same guard appears in every MessageCallback
        // request method below.
        if (AccountManager3.getInstance().uuid == 0L) {
            return
        }

        val reqBuilder = LiveSquare.LiveBannerReq.newBuilder()
        reqBuilder.uid = AccountManager3.getInstance().uuid

        val pkgData = PacketData()
        pkgData.command = bannerCommand
        pkgData.data = reqBuilder.build().toByteArray()
        sendPacket(pkgData, SquareBannerListener(callback))
    }

    //分页获取空间Room List
    fun getSquareRooms(type:Int, pageIndex:Int, limit:Int, callback: MessageCallback?) {
        // type, pageIndex and limit are copied into the request unchanged. Paging arithmetic is
        // left to the server and the caller.
        FriendiumLog.verbose("$TAG [getSquareRooms] uid:${AccountManager3.getInstance().uuid} pageIndex:$pageIndex limit:$limit type:$type")
        if (AccountManager3.getInstance().uuid == 0L) {
            return
        }

        val reqBuilder = LiveSquare.LiveRoomListReq.newBuilder()
        reqBuilder.uid = AccountManager3.getInstance().uuid
        reqBuilder.type = type
        reqBuilder.index = pageIndex
        reqBuilder.limit = limit

        val pkgData = PacketData()
        pkgData.command = roomListCommand
        pkgData.data = reqBuilder.build().toByteArray()
        sendPacket(pkgData, SquareRoomListListener(pageIndex, type, callback))
    }

    /**
     * Fetches square notices for the signed-in uid; the result is delivered as a notices list.
     */
    fun getContractNotices(callback: MessageCallback?) {
        FriendiumLog.verbose("$TAG [getContractNotices] uid:${AccountManager3.getInstance().uuid}")
        if (AccountManager3.getInstance().uuid == 0L) {
            return
        }
        val reqBuilder = LiveSquare.LiveNoticeReq.newBuilder()
        reqBuilder.uid = AccountManager3.getInstance().uuid
        val pkgData = PacketData()
        pkgData.command = noticeCommand
        pkgData.data = reqBuilder.build().toByteArray()
        sendPacket(pkgData, ContractNoticeListener(callback))
    }

    /**
     * type goes into the request and is logged, but it is not handed to the listener.
     */
    fun getUserLiveGroup(type:Int, callback: MessageCallback?) {
        FriendiumLog.verbose("$TAG [getUserLiveGroup] type:$type")
        if (AccountManager3.getInstance().uuid == 0L) {
            return
        }
        val reqBuilder = LiveSquare.LiveGroupReq.newBuilder()
        reqBuilder.uid = AccountManager3.getInstance().uuid
        reqBuilder.type = type
        val pkgData = PacketData()
        pkgData.command = getUserLiveGroupCommand
        pkgData.data = reqBuilder.build().toByteArray()
        sendPacket(pkgData, UserLiveGroupListener(callback))
    }

    /**
     * Uses the miliao.contract.multiget command and the MiliaoContractC2S messages rather than the
     * live-square ones.
     */
    fun getContractList(groupId:Long, type: Int, callback: MessageCallback?) {
        FriendiumLog.verbose("$TAG [getContractList] uid:${AccountManager3.getInstance().uuid} groupId:$groupId type:$type")
        if (AccountManager3.getInstance().uuid == 0L) {
            return
        }

        val reqBuilder = MiliaoContractC2S.GetContractListReq.newBuilder()
        reqBuilder.uid = AccountManager3.getInstance().uuid
        reqBuilder.groupId = groupId
        reqBuilder.type = type

        val pkgData = PacketData()
        pkgData.command = multiGetCommand
        pkgData.data = reqBuilder.build().toByteArray()
        sendPacket(pkgData, ContractListListener(callback))
    }

    /**
     * Requests one random room for the signed-in uid.
     */
    fun getRandomRoom(callback: MessageCallback?) {
        FriendiumLog.verbose("$TAG [getRandomRoom] uid:${AccountManager3.getInstance().uuid}")
        if (AccountManager3.getInstance().uuid == 0L) {
            return
        }
        val reqBuilder = LiveSquare.LiveRoomRandomReq.newBuilder()
        reqBuilder.uid = AccountManager3.getInstance().uuid
        val pkgData = PacketData()
        pkgData.command = roomRandomCommand
        pkgData.data = reqBuilder.build().toByteArray()
        sendPacket(pkgData, RandomRoomListener(callback))
    }

    //主播开播
    fun startLive(ownerId: Long, roomId: String, listener: LiveEventListener?) {
        // ownerId comes from the caller, while anchorId is always the signed-in account. The
        // caller can start a room owned by someone else, but the anchor is always this account.
        val log = "[anchorStartLive] groupOwnerId:$ownerId roomId:$roomId"
        FriendiumLog.verbose("$TAG $log")
        val reqBuilder = LiveC2S.LiveStartReq.newBuilder()
        reqBuilder.ownerId = ownerId
        reqBuilder.roomId = roomId
        reqBuilder.anchorId = AccountManager3.getInstance().uuid
        // The request type is fixed at 1 for every start sent from here.
        reqBuilder.type = 1
        val pkgData = PacketData()
        pkgData.command = startCommand
        pkgData.data = reqBuilder.build().toByteArray()
        sendPacket(pkgData, LiveStartListener(pkgData, listener, roomId))
    }

    //入会上报
    fun sendEngineConnect(roomId: String, listener: LiveEventListener?) {
        FriendiumLog.verbose("$TAG [sendEngineConnect] roomId:$roomId")
        // Reports that the signed-in user joined roomId; the result goes back through onNotice.
        val reqBuilder = LiveC2S.LiveConnectedReq.newBuilder()
        reqBuilder.uid = AccountManager3.getInstance().uuid
        reqBuilder.roomId = roomId
        val pkgData = PacketData()
        pkgData.command = connectedCommand
        pkgData.data = reqBuilder.build().toByteArray()
        sendPacket(pkgData, EngineConnectedListener(pkgData, roomId, listener))
    }

    //用户申请上麦
    fun guestApply(roomId: String, seatId:Int, listener: LiveEventListener?) {
        FriendiumLog.verbose("$TAG [guestApply] roomId:$roomId seatId:$seatId")
        val reqBuilder = LiveC2S.ApplyReq.newBuilder()
        // The applicant's own uid is sent in the applyId field; there is no separate applicant
        // field in this request.
        reqBuilder.applyId = AccountManager3.getInstance().uuid
        reqBuilder.roomId = roomId
        reqBuilder.seatId = seatId
        val pkgData = PacketData()
        pkgData.command = applyCommand
        pkgData.data = reqBuilder.build().toByteArray()
        sendPacket(pkgData, GuestApplyListener(pkgData, roomId, seatId, listener))
    }

    //主播确认上麦
    fun anchorApplyAck(roomId: String, applyId:Long, accept:Boolean, listener: LiveEventListener?) {
        VoipLog.log("$TAG [anchorApplyAck] roomId:$roomId applyId:$applyId accept:$accept")
        val reqBuilder = LiveC2S.AckApplyReq.newBuilder()
        reqBuilder.anchorId = AccountManager3.getInstance().uuid
        reqBuilder.roomId = roomId
        reqBuilder.applyId = applyId
        // The action value inverts the flag: accept true sends 0, and accept false sends 1.
        reqBuilder.action = if (accept) 0 else 1
        val pkgData = PacketData()
        pkgData.command = ackApplyCommand
        pkgData.data = reqBuilder.build().toByteArray()
        sendPacket(pkgData, AckApplyListener(pkgData, roomId, applyId, accept, listener))
    }

    //挂断
    fun sendHangUp(roomId: String, uid:Long, listener: LiveEventListener?) {
        FriendiumLog.verbose("$TAG [sendHangup] roomId:$roomId uid:$uid")
        val reqBuilder = LiveC2S.LiveHangUpReq.newBuilder()
        // uid is the member being hung up, while operator is always the signed-in account; they
        // are equal when a user hangs up themselves.
        reqBuilder.uid = uid
        reqBuilder.roomId = roomId
        reqBuilder.operator = AccountManager3.getInstance().uuid
        val pkgData = PacketData()
        pkgData.command = hangUpCommand
        pkgData.data = reqBuilder.build().toByteArray()
        sendPacket(pkgData, HangUpListener(pkgData, roomId, uid, listener))
    }

    //心跳，不重发，超时5000毫秒
    fun sendHeartBeat(roomId: String, uid:Long, listener: LiveEventListener?) {
        // Built and sent inline rather than through sendPacket, so there is no retry. The status
        // is fixed at 0 and the room id goes in a field named room.
        val reqBuilder = LiveC2S.LiveHeartBeatReq.newBuilder()
        reqBuilder.uid = uid
        reqBuilder.room = roomId
        reqBuilder.status = 0
        val pkgData = PacketData()
        pkgData.command = heartBeatCommand
        pkgData.data = reqBuilder.build().toByteArray()
        // A single 5000 ms timed send; a timeout or failure reaches HeartBeatListener.onFailed
        // straight away.
        MiLinkClientAdapter.getInstance().sendAsyncWithTimeout(pkgData, HeartBeatListener(listener, roomId), 5000)
    }

    /**
     * Queries credit for the signed-in uid only; nothing else is sent in the request.
     */
    fun getCreditInfo(callback: MessageCallback?) {
        FriendiumLog.verbose("$TAG [getCreditInfo] uid:${AccountManager3.getInstance().uuid}")
        if (AccountManager3.getInstance().uuid == 0L) {
            return
        }

        val reqBuilder = PayC2S.GetCreditReq.newBuilder()
        reqBuilder.uid = AccountManager3.getInstance().uuid

        val pkgData = PacketData()
        pkgData.command = getCreditCommand
        pkgData.data = reqBuilder.build().toByteArray()
        sendPacket(pkgData, CreditInfoListener(callback))
    }

    /**
     * phone and type are passed into the request unchanged; the uid guard below still applies.
     */
    fun withdrawMoney(phone: String, type: Int, callback: MessageCallback?) {
        FriendiumLog.verbose("$TAG [withdrawMoney] phone:$phone type:$type")
        if (AccountManager3.getInstance().uuid == 0L) {
            return
        }

        val reqBuilder = PayC2S.WithdrawMoneyReq.newBuilder()
        reqBuilder.uid = AccountManager3.getInstance().uuid
        reqBuilder.phone = phone
        reqBuilder.type = type

        val pkgData = PacketData()
        pkgData.command = withdrawMoneyCommand
        pkgData.data = reqBuilder.build().toByteArray()
        sendPacket(pkgData, WithdrawMoneyListener(callback))
    }

    /**
     * userType, incomeType and the start..end range are forwarded as given; the server interprets
     * them.
     */
    fun getLiveIncome(userType: Int, incomeType: Int, start: Long, end: Long, callback: MessageCallback?) {
        FriendiumLog.verbose("$TAG [getLiveIncom] userType:$userType  incomType:$incomeType start:$start end:$end")
        if (AccountManager3.getInstance().uuid == 0L) {
            return
        }

        val reqBuilder = PayC2S.GetPayDetailByTimeReq.newBuilder()
        reqBuilder.uid = AccountManager3.getInstance().uuid
        reqBuilder.userType = userType
        reqBuilder.detailType = incomeType
        reqBuilder.start = start
        reqBuilder.end = end

        val pkgData = PacketData()
        pkgData.command = getPayDetailByTimeCommand
        pkgData.data = reqBuilder.build().toByteArray()
        sendPacket(pkgData, LiveIncomeListener(callback))
    }

    //  发送数据包
    private fun sendPacket(pkgData: PacketData, listener: SendPacketListener?) {
        // Fixes the retry budget at 3 resends, so up to four attempts in all, for every request
        // that uses this helper.
        sendPacketWithRetry(pkgData, 3, listener)

    }

    //  重发机制
    private fun sendPacketWithRetry(pkgData: PacketData, maxRetry: Int, listener: SendPacketListener?) {
        // Each send makes a new RetryingListener, so retry counts never carry over from one
        // request to the next.
        MiLinkClientAdapter.getInstance().sendAsync(pkgData, RetryingListener(listener, maxRetry, pkgData))
    }
}
