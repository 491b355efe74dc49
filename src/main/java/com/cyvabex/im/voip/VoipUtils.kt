/*
 * Routes VoIP call signalling and call-screen entry points for the app, keeping no call state of
 * its own beyond a cached vibrator, a recovery flag and the last permission dialog. Offline pushes
 * and push clicks are parsed into offers or missed calls, checked against the server's room info,
 * and then handed to VoipBusinessManager or the notification helpers. Outgoing calls pass
 * checkVoipEnable and then open the call screen, either through an ARouter postcard or a plain
 * Intent, with extras chosen from VoipBusinessManager.callState. When a permission is missing, the
 * call parameters are stored first; checkPermissionAndCallAuto later reads them back, starts the
 * call and clears them. Formatting, vibration, dialog, screen-wake and floating-indicator helpers
 * complete the set.
 */
package com.cyvabex.im.voip

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.AppOpsManager
import android.app.Dialog
import android.app.KeyguardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Message
import android.os.PowerManager
import android.os.Vibrator
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.launcher.ARouter
import com.mi.milink.sdk.aidl.PacketData
import com.mi.milink.sdk.base.Global
import com.cyvabex.im.R
import com.cyvabex.im.account.AccountManager3
import com.cyvabex.im.cache.user.UserCache
import com.cyvabex.im.cache.user.UserCacheManager
import com.cyvabex.im.call.CallPrefKeys
import com.cyvabex.im.zego.ZegoEngineManager
import com.cyvabex.im.live.LiveBusinessManager
import com.cyvabex.im.main.app.AppEnv
import com.cyvabex.im.proto.VoipC2S
import com.cyvabex.im.util.AppUtils
import com.cyvabex.im.util.AsyncExecutor
import com.cyvabex.im.util.HostResolver
import com.cyvabex.im.util.LocaleUtils
import com.cyvabex.im.util.MessageCallback
import com.cyvabex.im.util.PermissionHelper
import com.cyvabex.im.util.PreferenceUtils
import com.cyvabex.im.util.ToastUtils
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.library.log.VoipLog
import com.cyvabex.im.voip.callback.VoipPermissionListener
import com.cyvabex.im.voip.event.VoipMissed
import com.cyvabex.im.voip.event.VoipUtil
import com.cyvabex.im.voip.room.RoomUser
import com.cyvabex.im.voip.ui.VoipActivity

import org.greenrobot.eventbus.EventBus

/**
 * Every member is reached through this single object, so the fields below are process-wide and
 * shared by all callers.
 */
object VoipUtils {
    /**
     * Prefix placed on every log line written from this object.
     */
    val tag = "[VoipUtils]"

    /**
     * Created lazily from the application context by vibrate or vibratePattern and reused
     * afterwards, so cancelVibrate stops whichever pattern was started through this same instance.
     */
    private var vibrator: Vibrator? = null

    // 是否正在检测本地房间是否已关闭
    private var recoverChecking = false

    /**
     * Holds the most recent dialog from requestPermission, so that dismissPermissionDialog can
     * close it after permission has been granted elsewhere.
     */
    var permissionDialog: Dialog? = null
        private set

    /**
     * Handles a push received while offline. For an offer it checks that the room is still open
     * and then passes the offer to VoipBusinessManager. For a missed call addressed to this
     * account it posts VoipMissed and shows a notification. Duplicate room/seq pairs and pushes
     * that are not newer than the saved push time are dropped. Any other command is only logged.
     */
    @JvmStatic
    fun dispatchOfflinePush(packet: PacketData) {
        var retryLimit: Int? = VoipConfig.retryLimit
        retryLimit = 0
        FriendiumLog.verbose("$tag [dispatchOfflinePush] cmd:${packet.command}")
        if (packet.command == VoipSignalManager.offerPushCmd) {
            // Read synchronously, before the asynchronous room check, so the lock state passed to
            // handleVoipOffer is the state at the moment the push arrived.
            val screenLocked = VoipUtils.isScreenLocked()
            val offerPush = VoipC2S.OfferPush.parseFrom(packet.data)
            val uid = offerPush.uid
            val roomType = offerPush.roomInfo?.type
            val roomId = offerPush.roomInfo.roomId
            VoipLog.log("$tag offlinePush cmd:${packet.command} roomId:${offerPush.roomInfo.roomId} seq:${offerPush.seq} roomType:${offerPush.roomInfo.type} inviteUid:${offerPush.uid}")
            // Returns early when this room and seq were already treated as an incoming call, so a
            // repeated push never starts a second ring.
            if (VoipNotificationUtils.isRepeatIncomingCall(roomId, offerPush.seq)) return
            // Only result 0 (room open) goes on to handle the offer. Result 1 (closed or query
            // error) is just logged, so a stale offer is ignored without any notification.
            checkRoomAvailable(roomId, offerPush.seq, object : MessageCallback {
                override fun callBack(msg: Message) {
                    when (msg.what) {
                        0 -> {
                            FriendiumLog.verbose("$tag room is avaible..")
                            VoipBusinessManager.handleVoipOffer(offerPush.roomInfo.roomId, offerPush.seq,
                                    offerPush.roomInfo.type, offerPush.uid, offerPush.peerList,
                                    offerPush.roomInfo.usersList, screenLocked)
                        }
                        1 -> {
                            FriendiumLog.verbose("$tag room is unavaible")
                        }
                    }
                }
            })
        } else if (packet.command == VoipSignalManager.missedCallPushCmd) {
            val notifyId = VoipConfig.notifyIdMissed
            val missCallPush = VoipC2S.MissedCallPush.parseFrom(packet.data)
            val inviteId = missCallPush.caller
            val toId = missCallPush.callee

            FriendiumLog.verbose("$tag [dispatchOfflinePush] hasAccount:${AccountManager3.getInstance().isLoggedIn}" +
                    "  uin:${AccountManager3.getInstance().uuid} toUid:$toId")
            VoipLog.log("offlinePush cmd:${packet.command} roomId:${missCallPush.room} seq:${missCallPush.seq} roomType:${missCallPush.type} inviteUid:${missCallPush.caller}  toUid:${missCallPush.callee}")

            // Missed-call pushes can name another callee, for example after an account switch; any
            // callee other than the logged-in uuid is discarded.
            if (toId != AccountManager3.getInstance().uuid) {
                FriendiumLog.verbose("$tag [dispatchOfflinePush] miss call push, wrong toUid:$toId  local Uid:${AccountManager3.getInstance().uuid}")
                return
            }
            val roomType = missCallPush.type
            val roomId = missCallPush.room
            val missRoomSeq = missCallPush.seq
            // Duplicate missed calls for the same room and seq are dropped before the push time is
            // saved.
            if (VoipNotificationUtils.isRepeatMissCall(roomId, missRoomSeq)) return
            // Also guards ordering: a push whose time is not strictly newer than the saved one is
            // dropped, so a missed call is announced at most once.
            if (!saveLastPushTime(missCallPush.time)) {
                return
            }
            // Observers are notified of the missed call before the notification is posted.
            EventBus.getDefault().post(VoipMissed(0))
            VoipNotificationUtils.startNotification(inviteId, roomId, missRoomSeq, roomType, notifyId)
        }
    }

    /**
     * Keeps a monotonically increasing push time in preferences and returns true only for a
     * strictly newer time. With 100 saved, a time of 100 returns false and 101 stores 101 and
     * returns true.
     */
    fun saveLastPushTime(time: Long): Boolean {
        val savedLast = PreferenceUtils.getLastPushTime()
        if (time > savedLast) {
            PreferenceUtils.setLastPushTime(time)
            return true
        }
        return false
    }

    /**
     * Reacts to a tap on a VoIP push. An offer opens the main screen and then, if the room is
     * still open, handles the offer as if the screen were locked. A missed call for this account
     * opens the call detail page keyed by room id and seq. Any other command only opens the main
     * screen.
     */
    @JvmStatic
    fun handleVoipPushClick(packet: PacketData) {
        FriendiumLog.verbose("$tag [handleVoipPushClick] cmd:${packet.command}")
        if (packet.command == VoipSignalManager.offerPushCmd) {
            val offerPush = VoipC2S.OfferPush.parseFrom(packet.data)
            val roomId = offerPush.roomInfo.roomId
            val seq = offerPush.seq
            if (VoipNotificationUtils.isRepeatIncomingCall(roomId, seq)) return
            // The main screen is opened before the asynchronous room check, so the user lands in
            // the app even when the room turns out to be closed.
            ARouter.getInstance().build("/cyvabex_frienduim/main").navigation()
            checkRoomAvailable(roomId, seq, object : MessageCallback {
                override fun callBack(msg: Message) {
                    when (msg.what) {
                        0 -> {
                            FriendiumLog.verbose("$tag room is avaible..")
                            VoipBusinessManager.handleVoipOffer(offerPush.roomInfo.roomId, offerPush.seq,
                                    offerPush.roomInfo.type, offerPush.uid, offerPush.peerList,
                                    offerPush.roomInfo.usersList, true)
                        }
                        1 -> {
                            FriendiumLog.verbose("$tag room is unavaible")
                        }
                    }
                }
            })
        } else if (packet.command == VoipSignalManager.missedCallPushCmd) {
            val missCallPush = VoipC2S.MissedCallPush.parseFrom(packet.data)
            val toId = missCallPush.callee

            // The same callee filter as for offline pushes: a tap on a missed call meant for
            // another uid is ignored.
            if (toId != AccountManager3.getInstance().uuid) {
                FriendiumLog.verbose("$tag [dispatchOfflinePush] miss call push, wrong toUid:$toId  local Uid:${AccountManager3.getInstance().uuid}")
                return
            }
            val roomId = missCallPush.room
            val missRoomSeq = missCallPush.seq
            // The detail page gets the room id under roomSeqKey and the seq under roomUserSeqKey.
            ARouter.getInstance().build("/cyvabex_frienduim/voip_call_detail")
                    .withString(CallPrefKeys.roomSeqKey, roomId).withInt(CallPrefKeys.roomUserSeqKey, missRoomSeq).navigation()
        } else {
            FriendiumLog.verbose("$tag do not handle this cmd...:${packet.command}")
            ARouter.getInstance().build("/cyvabex_frienduim/main").navigation()
        }
    }


    /**
     * Asks the server for the room info and reports what 0 when its closeTime is 0 (still open),
     * or what 1 when it has closed or the query failed. A null roomId, or a successful reply with
     * no object, leads to no callback at all, so callers must not depend on always getting an
     * answer.
     */
    fun checkRoomAvailable(roomId: String?, seq: Int?, callback: MessageCallback) {
        FriendiumLog.verbose("$tag [checkRoomIsAvaible] roomId:$roomId roomSeq:$seq")
        roomId?.let {
            VoipSignalManager.getRoomInfo(it, AccountManager3.getInstance().uuid, object : MessageCallback {
                override fun callBack(msg: Message) {
                    when (msg.what) {
                        0 -> {
                            msg.obj?.let {
                                val roomInfo = msg.obj as VoipC2S.RoomInfo
                                // A closeTime of 0 is read as "never closed"; any other value
                                // means the room has ended.
                                if (roomInfo.closeTime == 0L) {
                                    FriendiumLog.verbose("$tag room is still open..., incoming is still avaible...")
                                    AppUtils.dispatchWhat(callback, 0)
                                } else {
                                    FriendiumLog.verbose("$tag room has closed....")
                                    AppUtils.dispatchWhat(callback, 1)
                                }
                            }
                        }
                        1 -> {
                            FriendiumLog.verbose("$tag getRoomInfo error:${msg.obj}")
                            AppUtils.dispatchWhat(callback, 1)
                        }
                    }
                }
            })
        }
    }

    /**
     * Called from the room-info callback to release the guard that prevents checkRecoverRoom from
     * issuing overlapping queries.
     */
    fun setRecoverChecking(check: Boolean) {
        this.recoverChecking = check
    }

    /**
     * When the local call state is neither idle nor notifyTimeout, this confirms with the server
     * that the current room is still open. If the server reports a closeTime, the local call is
     * torn down through exitVoip. Query errors are only logged and leave the call running.
     */
    fun checkRecoverRoom() {
        // Skipped while a previous query has not yet answered, so repeated triggers send only one
        // request at a time.
        if (recoverChecking) return
        if (VoipBusinessManager.callState != VoipConfig.callStateIdle
                && VoipBusinessManager.callState != VoipConfig.notifyTimeout) {
            recoverChecking = true
            VoipSignalManager.getRoomInfo(VoipBusinessManager.room.roomId, AccountManager3.getInstance().uuid, object : MessageCallback {
                override fun callBack(msg: Message) {
                    // The guard is cleared first, on success and on error alike, so that the next
                    // check can run.
                    setRecoverChecking(false)
                    when (msg.what) {
                        0 -> {
                            if (msg.obj != null) {
                                val room = msg.obj as VoipC2S.RoomInfo
                                FriendiumLog.verbose("$tag [checkAndHandleRoomStatus] room closeTime:${room.closeTime}")
                                if (room.closeTime != 0L) {
                                    exitVoip()
                                }
                            }
                        }
                        1 -> {
                            FriendiumLog.verbose("$tag getRoomInfo error:${msg.obj}")
                        }
                    }
                }
            })
        }
    }


    /**
     * Shows an OK-only dialog and returns false when isRecordDisabled reports true; otherwise it
     * returns true and shows nothing.
     */
    @JvmStatic
    fun checkRecordPermission(activity: Activity): Boolean {
        if (VoipUtils.isRecordDisabled()) {
            AlertDialog.Builder(activity)
                    .setMessage(R.string.voip_record_camera_voice_invalid)
                    .setPositiveButton(R.string.tip_OK_button, null)
                    .show()
            return false
        }
        return true
    }

    /**
     * A new call can start only while no call is in progress (else the same dialog as
     * checkRecordPermission).
     */
    @JvmStatic
    fun canStartCall(activity: Activity): Boolean {
        return checkRecordPermission(activity)
    }

    /**
     * Clears the stored room data and then asks VoipBusinessManager to leave the call.
     */
    fun exitVoip() {
        FriendiumLog.verbose("$tag [exitVoip]")
        VoipBusinessManager.clearRoomData()
        VoipBusinessManager.exitVoip()
    }

    /**
     * Runs RecoverTask on AsyncExecutor, so the preference reads and the room query stay off the
     * calling thread.
     */
    @JvmStatic
    fun checkRecover() {
        FriendiumLog.verbose("$tag [checkRecover]...")
        AsyncExecutor.submitTask(RecoverTask)
    }

    /**
     * Detects a call that preferences still mark as active while the in-memory user state is idle,
     * for example after the process restarted. It queries the saved room id and posts a VoipUtil
     * event only when the room is still open; closed rooms and errors are only logged.
     */
    private val RecoverTask = Runnable {
        // Both conditions must hold: the persisted flag and the idle state of the current user
        // entity.
        if (PreferenceUtils.isVoiping() && VoipBusinessManager.getCurrentUserEntity().state == VoipConfig.callStateIdle) {
            FriendiumLog.verbose("$tag start to send voip recover ...")
            VoipSignalManager.getRoomInfo(PreferenceUtils.getVoipRoomId(),
                    AccountManager3.getInstance().uuid, object : MessageCallback {
                override fun callBack(msg: Message) {
                    when (msg.what) {
                        0 -> {
                            msg.obj?.let {
                                val roomInfo = msg.obj as VoipC2S.RoomInfo
                                if (roomInfo.closeTime == 0L) {
                                    FriendiumLog.verbose("$tag room is still open...")
                                    EventBus.getDefault().post(VoipUtil())
                                } else {
                                    FriendiumLog.verbose("$tag room has closed....")
                                }
                            }
                        }
                        1 -> {
                            FriendiumLog.verbose("$tag getRoomInfo error:${msg.obj}")
                        }
                    }
                }
            })
        }
    }


    /**
     * One user means a one-to-one call to that user's id. Any other count, including zero, takes
     * the group path with the current account's id filtered out of the invite list.
     */
    @JvmStatic
    fun startCall(activity: Activity, users: List<UserCache>, isAudioOnly: Boolean) {
        FriendiumLog.verbose("$tag [startCall] usersize:${users.size} isAudioOnly:$isAudioOnly")
        if (users.size == 1) {
            startCallP2p(activity, isAudioOnly, true, AccountManager3.getInstance().uuid, users.get(0).id)
        } else {
            val userIds = arrayListOf<String>()
            for (user in users) {
                if (user.id != AccountManager3.getInstance().uuid) userIds.add(user.id.toString())
            }
            startGroupCall(activity, isAudioOnly, true, AccountManager3.getInstance().uuid, userIds)
        }
    }

    /**
     * Entry point for a one-to-one call that always asks for permission when it is missing.
     */
    @JvmStatic
    fun startCallP2p(activity: Activity?, isAudioOnly: Boolean, isCaller: Boolean, fromId: Long, toId: Long): Boolean {
        return startP2pCall(activity, isAudioOnly, isCaller, fromId, toId, true)
    }

    /**
     * Starts or resumes a one-to-one call and returns whether the call screen was opened. Once
     * checkVoipEnable passes, a busy state (connected, ringing or connecting) only reopens the
     * existing screen when toId is the peer already in the call, and otherwise returns false. Idle
     * or notifyTimeout starts a new call with the caller, media and id extras. Any other state
     * opens nothing but still returns true.
     */
    @JvmStatic
    fun startP2pCall(activity: Activity?, isAudioOnly: Boolean, isCaller: Boolean, fromId: Long, toId: Long,
                     needpermission: Boolean): Boolean {
        FriendiumLog.verbose("$tag [startCallp2p]..")
        val userIds = arrayListOf<String>()
        userIds.add(toId.toString())
        // userIds holds only toId, so a call blocked by permission is stored for
        // checkPermissionAndCallAuto with this single peer.
        if (!checkVoipEnable(activity, isAudioOnly, userIds, needpermission)) return false
        FriendiumLog.verbose("$tag [startCallp2p]  isAudioOnly:$isAudioOnly isCaller:$isCaller fromId:$fromId toId:$toId currentUser statue:${VoipBusinessManager.callState}")
        vibrateBriefly()
        var inP2pCall = false
        // Matching toIdWhenP2P means the same person is already in a call, which lets the busy
        // branches bring that call back to the front.
        if (toId == VoipBusinessManager.toIdWhenP2P) {
            // 正在和同一个人 call
            inP2pCall = true
        }
        VoipFloatWindow.hide()
        LiveBusinessManager.holdLiveForWhile()
        // Each busy state reopens the screen with its own action value: sourceRelay when
        // connected, sourceCallee when ringing, levelLow when connecting.
        when (VoipBusinessManager.callState) {
            VoipConfig.codeConnected -> {
                FriendiumLog.verbose("$tag in voip connecting ...")
                if (!inP2pCall) {
                    return false
                }
                buildVoipPostcard().withInt(VoipConfig.actionKey, VoipConfig.sourceRelay).navigation()
            }
            VoipConfig.codeRinging -> {
                FriendiumLog.verbose("$tag in voip ringing...")
                if (!inP2pCall) {
                    return false
                }
                buildVoipPostcard().withInt(VoipConfig.actionKey, VoipConfig.sourceCallee).navigation()
            }
            VoipConfig.codeConnecting -> {
                // 在呼叫中
                FriendiumLog.verbose("$tag in voip calling...")
                if (!inP2pCall) {
                    return false
                }
                buildVoipPostcard().withInt(VoipConfig.actionKey, VoipConfig.levelLow).navigation()
            }
            VoipConfig.callStateIdle, VoipConfig.notifyTimeout -> {
                // 既不是呼叫中，也不是转圈，也不是连接中， 那么就可以发起下一单
                FriendiumLog.verbose("$tag start a new call ...")
                buildVoipPostcard().withBoolean(VoipConfig.isCallerKey, isCaller)
                        .withBoolean(VoipConfig.isAudioOnlyKey, isAudioOnly)
                        .withLong(VoipConfig.roomCreatorIdKey, fromId)
                        .withLong(VoipConfig.roomInviteIdKey, toId)
                        .withInt(VoipConfig.actionKey, VoipConfig.levelLow)
                        .navigation()
            }
        }
        return true
    }

    /**
     * The same state dispatch as startP2pCall, using an explicit Intent to VoipActivity instead of
     * ARouter. Because checkVoipEnable gets no activity, no dialog is shown and no permission
     * check or request happens here; only the phone-call and network checks apply. The device
     * vibrates before those checks run. A null context makes startActivity a no-op, yet the method
     * can still return true.
     */
    fun startP2pCallWithoutRouter(context: Context?, isAudioOnly: Boolean, isCaller: Boolean, fromId: Long, toId: Long): Boolean {
        FriendiumLog.verbose("$tag [startCallp2pWithoutARouter]..")
        vibrateBriefly()
        if (!checkVoipEnable(null, isAudioOnly, null, false)) return false
        FriendiumLog.verbose("$tag [startCallp2pWithoutARouter]  isAudioOnly:$isAudioOnly isCaller:$isCaller fromId:$fromId toId:$toId currentUser statue:${VoipBusinessManager.callState}")
        var inP2pCall = false
        if (toId == VoipBusinessManager.toIdWhenP2P) {
            // 正在和同一个人 call
            inP2pCall = true
        }
        VoipFloatWindow.hide()
        val intent = Intent(context, VoipActivity::class.java)
        // NEW_TASK allows the activity to start from a context that is not an Activity, such as
        // the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        when (VoipBusinessManager.callState) {
            VoipConfig.codeConnected -> {
                FriendiumLog.verbose("$tag in voip connecting ...")
                if (!inP2pCall) {
                    return false
                }
                intent.putExtra(VoipConfig.actionKey, VoipConfig.sourceRelay)
                context?.startActivity(intent)
            }
            VoipConfig.codeRinging -> {
                FriendiumLog.verbose("$tag in voip ringing...")
                if (!inP2pCall) {
                    return false
                }
                intent.putExtra(VoipConfig.actionKey, VoipConfig.sourceCallee)
                context?.startActivity(intent)
            }
            VoipConfig.codeConnecting -> {
                // 在呼叫中
                FriendiumLog.verbose("$tag in voip calling...")
                if (!inP2pCall) {
                    return false
                }
                intent.putExtra(VoipConfig.actionKey, VoipConfig.levelLow)
                context?.startActivity(intent)
            }
            VoipConfig.callStateIdle, VoipConfig.notifyTimeout -> {
                // 既不是呼叫中，也不是转圈，也不是连接中， 那么就可以发起下一单
                FriendiumLog.verbose("$tag start a new call ...context:$context")
                intent.putExtra(VoipConfig.actionKey, VoipConfig.levelLow)
                intent.putExtra(VoipConfig.isCallerKey, isCaller)
                intent.putExtra(VoipConfig.isAudioOnlyKey, isAudioOnly)
                intent.putExtra(VoipConfig.roomCreatorIdKey, fromId)
                intent.putExtra(VoipConfig.roomInviteIdKey, toId)
                context?.startActivity(intent)
            }
        }
        return true
    }

    /**
     * Vibrates before the enable check, so the device buzzes even when the call is then refused. A
     * refused call returns silently; when permission is missing, the invitees are stored for an
     * automatic retry.
     */
    @JvmStatic
    fun startGroupCall(activity: Activity, isAudioOnly: Boolean, isCaller: Boolean, fromId: Long, userIds: ArrayList<String>?) {
        vibrateBriefly()
        if (!checkVoipEnable(activity, isAudioOnly, userIds, true)) return
        FriendiumLog.verbose("$tag [startCallGroup]...users:$userIds")
        LiveBusinessManager.holdLiveForWhile()
        buildVoipPostcard().withBoolean(VoipConfig.isCallerKey, isCaller)
                .withBoolean(VoipConfig.isAudioOnlyKey, isAudioOnly)
                .withLong(VoipConfig.roomCreatorIdKey, fromId)
                .withStringArrayList(VoipConfig.roomInviteIdsKey, userIds)
                .withInt(VoipConfig.actionKey, VoipConfig.levelLow)
                .navigation()
    }

    /**
     * Saves what a blocked call needs to resume later. The flag stored by setCallPending is the
     * audio-only choice, and it is read back through isCallPending.
     */
    @JvmStatic
    fun setCallState(isAudioOnly: Boolean, userIds: ArrayList<String>?) {
        VoipBusinessManager.setCallPending(isAudioOnly)
        VoipBusinessManager.setUserIds(userIds)
    }

    /**
     * Resumes a call that was stored by setCallState, once the matching permission is present.
     * Synchronized so that two quick callbacks cannot both start the call before the stored
     * parameters are reset.
     */
    @Synchronized
    @JvmStatic
    fun checkPermissionAndCallAuto(activity: Activity) {
        FriendiumLog.verbose("$tag [checkPermissionAndCallAuto] isAudioOnly:${VoipBusinessManager.isCallPending()}" +
                "  users size:${VoipBusinessManager.getUserIds()?.size}")
        if (VoipBusinessManager.getUserIds() != null) {
            // Permission type 4 is used for audio-only calls and 6 for video, the same mapping as
            // in requestPermission.
            val permissionType = if (VoipBusinessManager.isCallPending()) 4 else 6
            // Without permission it returns and keeps the stored parameters, so a later call to
            // this method can retry.
            if (!PermissionHelper.checkPermission(activity, permissionType, true)) return
            VoipUtils.dismissPermissionDialog()
            val isAudioOnly = VoipBusinessManager.isCallPending()
            val list = arrayListOf<String>()
            // The current account's id is skipped, so the caller never invites itself. Ids must be
            // numeric strings for toLong to succeed.
            for (userId in VoipBusinessManager.getUserIds()!!) {
                if (userId.toLong() == AccountManager3.getInstance().uuid) continue
                list.add(userId)
            }
            // Every resumed call goes through startGroupCall, including a stored one-to-one call,
            // which arrives here as a single id.
            startGroupCall(activity, isAudioOnly, true, AccountManager3.getInstance().uuid, list)
            // Cleared after the start, so the stored request is replayed only once.
            VoipBusinessManager.resetCallParams()
        }

    }

    /**
     * Gatekeeper for every outgoing call, checked in this order: an ongoing cellular call (dialog
     * only when an activity is given), no network (toast), then missing permission. The permission
     * check runs only when an activity is given; with needpermission the request is stored and a
     * permission dialog is shown. Any failed check returns false.
     */
    private fun checkVoipEnable(activity: Activity?, isAudioOnly: Boolean, userIds: ArrayList<String>?, needpermission: Boolean): Boolean {
        FriendiumLog.verbose("$tag [checkVoipEnable]")
        // Both OFFHOOK and RINGING count as an active phone call, as isInPhoneCall reports.
        if (isInPhoneCall()) {
            if (activity != null) {
                AlertDialog.Builder(activity)
                        .setMessage(R.string.cannot_make_friendium_call_in_phone_call)
                        .setPositiveButton(R.string.tip_OK_button, null)
                        .show()
            }
            return false
        }
        // 检测联网状态
        if (!HostResolver.isOnline()) {
            ToastUtils.showShortToast(R.string.unstable_network_to_make_call)
            return false
        }

        if (activity != null && !hasCallPermission(activity, isAudioOnly)) {
            if (needpermission) {
                setCallState(isAudioOnly, userIds)
                requestPermission(activity, isAudioOnly)
            }
            return false
        }
        return true
    }

    fun showSystemBusyToast() {
        ToastUtils.showShortText(LocaleUtils.getLocalizedString(AppEnv.getAppContext(), R.string.system_busy_toast))
    }

    /**
     * Brings the call screen back from the floating window according to the current state, then
     * re-checks the room and exits the call if the server reports it closed or the query fails.
     * The room check also runs when the state matched no branch.
     */
    @JvmStatic
    fun showVoip() {
        FriendiumLog.verbose("$tag start to show voip...")
        VoipFloatWindow.hide()
        when (VoipBusinessManager.callState) {
            VoipConfig.codeConnecting, VoipConfig.codeConnected -> {
                FriendiumLog.verbose("$tag in voip call or connecting ...")
                LiveBusinessManager.holdLiveForWhile()
                buildVoipPostcard().withInt(VoipConfig.actionKey, VoipConfig.sourceRelay).navigation()
            }
            VoipConfig.codeRinging -> {
                FriendiumLog.verbose("$tag in voip ringing...")
                LiveBusinessManager.holdLiveForWhile()
                buildVoipPostcard().withInt(VoipConfig.actionKey, VoipConfig.sourceCallee).navigation()
            }
        }
        // Only result 1 is handled; an open room leaves the call untouched.
        checkRoomAvailable(VoipBusinessManager.room.roomId, VoipBusinessManager.room.seq, object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    1 -> {
                        exitVoip()
                    }
                }
            }
        })
    }

    /**
     * Opens the call screen as the callee through ARouter and then turns the screen on.
     */
    @JvmStatic
    fun startRing() {
        FriendiumLog.verbose("$tag [startRing]")
        LiveBusinessManager.holdLiveForWhile()
        buildVoipPostcard().withInt(VoipConfig.actionKey, VoipConfig.sourceCallee).navigation()
        wakeScreen()
    }

    /**
     * Intent-based counterpart of startRing for contexts where ARouter is not used. A null context
     * skips the launch but still wakes the screen.
     */
    fun startRingWithoutRouter(context: Context?) {
        FriendiumLog.verbose("$tag [startRingWithoutARouter]")
        val intent = Intent(context, VoipActivity::class.java)
        intent.putExtra(VoipConfig.actionKey, VoipConfig.sourceCallee)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context?.startActivity(intent)
        wakeScreen()
    }

    /**
     * Launches VoipActivity with VoipConfig.timeoutSeconds as the action value, then runs the
     * room-closure check and wakes the screen.
     */
    fun startRingAndAcceptAuto(context: Context?) {
        FriendiumLog.verbose("$tag [startRingAndAcceptAuto]")
        val intent = Intent(context, VoipActivity::class.java)
        intent.putExtra(VoipConfig.actionKey, VoipConfig.timeoutSeconds)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context?.startActivity(intent)
        checkRecoverRoom()
        wakeScreen()
    }

    /**
     * A 40 ms pulse used as tactile feedback when a call is started.
     */
    fun vibrateBriefly() {
        vibrate(40)
    }


    fun vibrate(time: Long) {
        val context = AppEnv.getAppContext()
        if (vibrator == null) {
            vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        vibrator?.vibrate(time)
    }

    /**
     * 来电震动，持续时间1秒。间隔时间为1秒，循环。
     */
    fun vibratePattern() {
        // Repeat index 0 makes the pattern loop until cancelVibrate runs. The first value is the
        // delay before vibrating and the second is the time the vibration stays on.
        val context = AppEnv.getAppContext()
        if (vibrator == null) {
            vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        val time: LongArray = longArrayOf(1000, 1000)
        vibrator?.vibrate(time, 0)
    }

    /**
     * Stops whichever one-shot or looping vibration was started through the cached vibrator; it
     * does nothing if no vibration has been started yet.
     */
    fun cancelVibrate() {
        vibrator?.cancel()
    }

    /**
     * A dialog that cannot be cancelled by tapping outside. Only the positive button acts,
     * resuming the call through startRecover.
     */
    @JvmStatic
    fun showBackToCallDialog(activity: Activity) {
        AlertDialog.Builder(activity)
                .setMessage(R.string.back_to_call_after_suspension)
                .setPositiveButton(R.string.back_uppercase_btn, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        startRecover()
                    }
                }).setNegativeButton(R.string.cancel, null).setCancelable(false)
                .create().show()
    }

    /**
     * Reopens the call screen with action sourceServer, using the audio-only flag saved in
     * preferences rather than in-memory state.
     */
    @JvmStatic
    fun startRecover() {
        val isAudioOnly = PreferenceUtils.isAudioOnly()
        FriendiumLog.verbose("$tag [startRecover] isAudioOnly:$isAudioOnly")
        LiveBusinessManager.holdLiveForWhile()
        buildVoipPostcard().withInt(VoipConfig.actionKey, VoipConfig.sourceServer)
                .withBoolean(VoipConfig.isAudioOnlyKey, isAudioOnly)
                .navigation()
    }


    /**
     * A cache hit is delivered at once with what 0 and a RoomUser. A miss is handed to the server
     * path, which answers later with what 0 or what 1.
     */
    fun fetchUserInfo(userId: Long, callback: MessageCallback) {
        val roomUser = getUserInfoFromCache(userId)
        if (roomUser == null) {
            fetchUserInfoFromServer(userId, callback)
        } else {
            AppUtils.dispatchWhat(callback, 0, roomUser)
        }
    }

    // 从缓存获取
    fun getUserInfoFromCache(userId: Long): RoomUser? {
        // A missing display name or avatar becomes an empty string, so callers never get null
        // fields. Returns null when the cache has no entry.
        FriendiumLog.verbose("$tag [getUserInfoFromCacheByUid]")
        UserCacheManager.getOrLoad(userId)?.let {
            val roomUser = RoomUser()
            roomUser.uid = userId
            roomUser.name = it.displayName ?: ""
            roomUser.avatarUrl = it.avatar ?: ""
            return roomUser
        }
        return null
    }

    // 从服务器端获取
    fun fetchUserInfoFromServer(userId: Long, callback: MessageCallback) {
        // Runs on VoipBackgroundQueue, so the callback arrives from that queue. It reports what 0
        // with a RoomUser when getOrFetch returns an entry and what 1 with no object when it does
        // not.
        FriendiumLog.verbose("$tag [getUserInfoFromServerByUid]")
        VoipBackgroundQueue.post(Runnable {
            UserCacheManager.getOrFetch(userId)?.let {
                FriendiumLog.verbose("$tag [getUserInfoFromServerByUid] succ...")
                val roomUser = RoomUser()
                roomUser.uid = userId
                roomUser.name = it.displayName ?: ""
                roomUser.avatarUrl = it.avatar ?: ""
                AppUtils.dispatchWhat(callback, 0, roomUser)
                return@Runnable
            }
            FriendiumLog.verbose("$tag [getUserInfoFromServerByUid] failed...")
            AppUtils.dispatchWhat(callback, 1)

        })

    }

    /**
     * Converts milliseconds to a clock string with zero-padded seconds and, when hours are
     * present, zero-padded minutes. For 3725000 ms: 3725 s, hour 1, minute 62 % 60 = 2, second 5,
     * giving "1:02:05". For 65000 ms the result is "1:05"; minutes under an hour are not padded.
     */
    fun formatDuration(time: Long): String {
        var time = time
        time = time / 1000
        val hour: Long
        val minute: Long
        val second: Long
        // 计算时分秒
        hour = time / 3600
        minute = time / 60 % 60
        second = time % 60
        return if (hour > 0) "" + hour + ":" + (if (minute % 60 < 10) "0" + minute % 60 else minute % 60) + ":" + (if (second < 10) "0" + second else second)
        else "" + minute + ":" + (if (second < 10) "0" + second else second)
    }

    /**
     * Chooses one of three localized formats by magnitude. Minutes are reduced modulo 60 only in
     * the hour format. For 3725000 ms the arguments are "1", "2", "5" in voip_talk_time_h_m_s; for
     * 125000 ms they are "2", "5" in voip_talk_time_m_s; for 9000 ms only "9" is used.
     */
    fun formatTalkTime(mContext: Context, talkTime: Long): String {
        var time = talkTime
        time = time / 1000
        val hour: Long
        val minute: Long
        val second: Long
        // 计算时分秒
        hour = time / 3600
        minute = time / 60
        second = time % 60

        return if (hour > 0) String.format(mContext.resources.getString(R.string.voip_talk_time_h_m_s), hour.toString(), (minute % 60).toString(), second.toString())
        else if (minute > 0) String.format(mContext.resources.getString(R.string.voip_talk_time_m_s), minute.toString(), second.toString())
        else String.format(mContext.resources.getString(R.string.voip_talk_time_s), second.toString())
    }

    // 权限类型：4 用于语音通话，6 用于视频通话
    fun checkCallPermission(isAudioOnly: Boolean): Boolean {
        // Uses the application context instead of an activity, so it can be called where no
        // activity is available.
        if (isAudioOnly) {
            if (PermissionHelper.checkPermission(AppEnv.getAppContext(), 4, true)) {
                return true
            }
        } else {
            if (PermissionHelper.checkPermission(AppEnv.getAppContext(), 6, true)) {
                return true
            }
        }
        return false
    }

    /**
     * Before API 23 the overlay permission was granted with installation, so the check is skipped
     * there.
     */
    fun canDrawOverlays(context: Context): Boolean {
        // sdk23系统以下，默认可以
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }
        // sdk23系统及以上，进行判断
        return Settings.canDrawOverlays(context)
    }

    /**
     * Reads the picture-in-picture app-op for this app's uid. Only MODE_ALLOWED counts, and API
     * levels below 26 always return false.
     */
    fun canPictureInPicture(context: Activity): Boolean {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val mode = appOpsManager.checkOpNoThrow("android:picture_in_picture",
                    context.applicationInfo.uid, context.packageName)
            return mode == AppOpsManager.MODE_ALLOWED
        } else return false
    }

    /**
     * The positive button reports 0 and then opens the system overlay-permission settings; the
     * negative button reports 1. The dialog is already shown when it is returned, so the caller
     * can dismiss it.
     */
    fun showOverlayPermissionDialog(context: Context, callback: MessageCallback?): Dialog {
        val dialog = AlertDialog.Builder(context)
                .setMessage(R.string.display_over_apps_permission)
                .setPositiveButton(R.string.setting_option_button,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                AppUtils.dispatchWhat(callback, 0)
                                context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION))
                            }
                        }).setNegativeButton(R.string.cancel, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        AppUtils.dispatchWhat(callback, 1)
                    }
                }).create()
        dialog.show()
        return dialog
    }

    /**
     * Type 4 is checked for audio-only calls and 6 for video calls.
     */
    fun hasCallPermission(activity: Activity, isAudioOnly: Boolean): Boolean {
        if (!PermissionHelper.checkPermission(activity,
                        if (isAudioOnly) 4 else 6, true)) {
            return false
        }
        return true
    }

    fun hasAudioPermission(activity: Activity): Boolean {
        if (PermissionHelper.checkPermission(activity, 4, true)) {
            return true
        }
        return false
    }

    fun hasVideoPermission(activity: Activity): Boolean {
        if (PermissionHelper.checkPermission(activity, 6, true)) {
            return true
        }
        return false
    }

    /**
     * Shorthand for the three-argument form with no listener.
     */
    @SuppressLint("NewApi")
    fun requestPermission(activity: Activity, isAudioOnly: Boolean) {
        requestPermission(activity, isAudioOnly, null)
    }

    /**
     * Shows the app's explanation dialog for permission type 4 or 6 and stores it in
     * permissionDialog.
     */
    @SuppressLint("NewApi")
    fun requestPermission(activity: Activity, isAudioOnly: Boolean, callback: VoipPermissionListener?) {
        FriendiumLog.verbose("$tag [requestPermission] isAudiOnly:$isAudioOnly")
        val permissionType = if (isAudioOnly) 4 else 6
        permissionDialog = PermissionHelper.showPermissionDialog(activity, PermissionHelper.getPermissionDialogType(permissionType), object : PermissionHelper.PermissionCallback() {
            override fun onConfirm(noAskAgain: Boolean) {
                // When noAskAgain is false the system permission request is started; when it is
                // true no request is made and the listener's onGranted is called instead.
                if (!noAskAgain) {
                    PermissionHelper.requestPermission(activity, permissionType)
                } else {
                    callback?.onGranted()
                }

            }

            override fun onCancel() {
                callback?.onCancelled()
            }

        })
    }

    /**
     * Closes the last stored dialog. The reference is kept, so later calls dismiss the same dialog
     * again.
     */
    fun dismissPermissionDialog() {
        permissionDialog?.dismiss()
    }

    /**
     * The positive button reports 0 and opens this app's details page in system settings, where
     * picture-in-picture can be turned on; the negative button reports 1.
     */
    fun showPipPermissionDialog(activity: Activity, callback: MessageCallback): Dialog {
        val dialog = AlertDialog.Builder(activity)
                .setMessage(R.string.pip_permission)
                .setPositiveButton(R.string.setting_option_button,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                AppUtils.dispatchWhat(callback, 0)
                                val intent = Intent()
                                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                intent.data = Uri.fromParts("package", activity.packageName, null)
                                activity.startActivity(intent)
                            }
                        }).setNegativeButton(R.string.cancel, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        AppUtils.dispatchWhat(callback, 1)
                    }
                }).create()
        dialog.show()
        return dialog
    }

    /**
     * Returns VoipBusinessManager.isInCall. checkRecordPermission and canStartCall use it to block
     * starting a call.
     */
    @JvmStatic
    fun isRecordDisabled(): Boolean {
        return VoipBusinessManager.isInCall
    }

    /**
     * Returns VoipBusinessManager.isEngineReady unchanged.
     */
    fun isVoipStateBlocked(): Boolean {
        return VoipBusinessManager.isEngineReady
    }

    /**
     * Shows the small floating indicator, labels it as an audio or video call, and starts a
     * breathing animation on the image.
     */
    @JvmStatic
    fun showFloatSmall(context: Context, ivBreathing: ImageView?, tvTime: TextView?, layoutFloat: View?) {
        FriendiumLog.verbose("$tag [showVoipFloatSmall] context:$context ")
        layoutFloat?.visibility = View.VISIBLE
        if (VoipBusinessManager.isAudioOnly) {
            tvTime?.setText(R.string.audio_call)
        } else {
            tvTime?.setText(R.string.video_call)
        }
        val animIn = AnimationUtils.loadAnimation(context, R.anim.voip_breathe_in)
        val animOut = AnimationUtils.loadAnimation(context, R.anim.voip_breathe_out)
        // Each animation starts the other when it ends, so in and out alternate without end until
        // dismissFloatSmall clears the animation.
        animIn.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {
                ivBreathing?.startAnimation(animOut)
            }

            override fun onAnimationStart(animation: Animation?) {
            }

        })
        animOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {
                ivBreathing?.startAnimation(animIn)
            }

            override fun onAnimationStart(animation: Animation?) {
            }

        })
        ivBreathing?.startAnimation(animIn)
    }

    /**
     * Undoes showFloatSmall: stops the breathing loop, clears the label and removes the layout
     * from layout.
     */
    @JvmStatic
    fun dismissFloatSmall(ivBreathing: ImageView?, tvTime: TextView?, layoutFloat: View?) {
        FriendiumLog.verbose("$tag [dismissVoipFloatSmall] ")
        ivBreathing?.clearAnimation()
        tvTime?.setText("")
        layoutFloat?.visibility = View.GONE
    }

    /**
     * Shared builder for the call-screen route with slide-from-bottom transitions. NEW_TASK lets
     * navigation succeed from callers without an activity context.
     */
    private fun buildVoipPostcard(): Postcard {
        return ARouter.getInstance().build("/cyvabex_frienduim/voip")
                .withTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_out)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /**
     * Returns true when roomType equals VoipConfig.typeGroup or VoipConfig.versionCode, and false
     * for any other value.
     */
    @JvmStatic
    fun isAudioRoomType(roomType: Int?): Boolean {
        if (roomType == VoipConfig.typeGroup || roomType == VoipConfig.versionCode) {
            return true
        }
        return false
    }

    /**
     * Full teardown: leaves the call, then removes both the incoming-call notification and the
     * missed-call notification.
     */
    @JvmStatic
    fun releaseVoip() {
        exitVoip()
        VoipNotificationUtils.cancelIncomingNotification()
        VoipNotificationUtils.cancelMissCallNotification()
    }

    /**
     * Disables the keyguard and wakes the screen. ACQUIRE_CAUSES_WAKEUP turns the display on when
     * the lock is acquired, so the lock can be released immediately afterwards without undoing the
     * wake.
     */
    fun wakeScreen() {
        val km = AppEnv.getAppContext()
                .getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        km.newKeyguardLock("unLock").disableKeyguard()
        val pm = AppEnv.getAppContext().getSystemService(
                Context.POWER_SERVICE) as PowerManager
        val flag = PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.SCREEN_DIM_WAKE_LOCK
        val pwl = pm.newWakeLock(flag, "com.cyvabex.im:bright")
        pwl.acquire()
        pwl.release()
    }

    /**
     * Treats the device as locked when the keyguard restricts input or the screen is off.
     * dispatchOfflinePush uses this to tell handleVoipOffer how the call arrived.
     */
    @JvmStatic
    fun isScreenLocked(): Boolean {
        val km = AppEnv.getAppContext().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val pm = AppEnv.getAppContext().getSystemService(Context.POWER_SERVICE) as PowerManager
        return km.inKeyguardRestrictedInputMode() or !pm.isScreenOn
    }

    /**
     * Reads the telephony call state through the MiLink Global application context. OFFHOOK and
     * RINGING count as busy; IDLE does not.
     */
    fun isInPhoneCall(): Boolean {
        val tm: TelephonyManager = Global.getApplicationContext().getSystemService(Activity.TELEPHONY_SERVICE) as TelephonyManager
        val state: Int = tm.callState
        return state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING
    }

    /**
     * Only writes a log line; no other action is taken.
     */
    @JvmStatic
    fun onSettingLayoutClick() {
        FriendiumLog.verbose("$tag [clickSettingLayout]")
    }

    /**
     * Forwards the speaker on/off choice straight to the Zego engine manager.
     */
    fun setVoipSetting(isSpeaker: Boolean) {
        ZegoEngineManager.setSpeaker(isSpeaker)
    }


}
