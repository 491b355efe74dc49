/*
 * Handles broadcasts fired from VoIP call notifications. An accept-call intent either answers or
 * rejects the incoming call, and an open-room intent reopens the call screen. The extras are read
 * under the string keys and action codes that the companion exposes through getters, so whatever
 * builds the notification intent must use those same values. An answer is only taken when no phone
 * call is active, the VoIP state is not blocked, and the intent's room id and sequence match the
 * current room in VoipBusinessManager. Every non-null intent ends by cancelling the notification
 * whose id it carries.
 */
package com.cyvabex.im.voip.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.cyvabex.im.account.AccountManager3
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.voip.VoipBusinessManager
import com.cyvabex.im.voip.VoipConfig
import com.cyvabex.im.voip.VoipNotificationUtils
import com.cyvabex.im.voip.VoipUtils
import com.cyvabex.im.voip.event.VoipType
import org.greenrobot.eventbus.EventBus

class VoipNotifyReceiver : BroadcastReceiver() {

    private val tag: String = "[VoipNotifyReceiver]"
    override fun onReceive(context: Context?, intent: Intent?) {
        FriendiumLog.verbose("$tag [onReceive]...")
        if (intent != null) {
            // A missing action extra defaults to accept-call, so an intent without it goes down
            // the answer-or-reject branch.
            val action = intent.getIntExtra(extraAction, actionAcceptCall)
            // Defaults to 0 when absent; this is the id cancelled at the end, whichever branch
            // ran.
            val id = intent.getIntExtra(extraNotificationId, 0)
            if (action == actionAcceptCall) {
                // False, which is also the default when the extra is missing, means the user
                // declined and leads to a reject.
                val answerAction = intent.getBooleanExtra(extraAnswerAction, false)
                val roomId = intent.getStringExtra(extraRoomId)
                val roomSeq = intent.getIntExtra(extraRoomSeq,0)
                FriendiumLog.verbose("$tag  accept: $answerAction")
                if (answerAction) {
                    val isAudioOnly = intent.getBooleanExtra(extraIsAudioOnly, false)

                    // Both room id and sequence must equal the current room, so a notification
                    // left over from an earlier call answers nothing.
                    if ((!VoipUtils.isInPhoneCall() && !VoipUtils.isVoipStateBlocked()
                                && roomId.equals(VoipBusinessManager.room.roomId) && roomSeq == VoipBusinessManager.room.roomSeq)) {
                        FriendiumLog.verbose("$tag start to check permisson...")
                        // With permission, the ring flow accepts automatically; without it,
                        // startRingWithoutRouter is used, which the log describes as showing the
                        // incoming room.
                        val checkResult =
                            VoipUtils.checkCallPermission(isAudioOnly)
                        if (checkResult) {
                            FriendiumLog.verbose("$tag has permission, send accept and show voiping room")
                            VoipUtils.startRingAndAcceptAuto(context)
                        } else {
                            FriendiumLog.verbose("$tag has no permission, show incoming room")
                            VoipUtils.startRingWithoutRouter(context)
                        }

                    } else {
                        FriendiumLog.verbose("$tag is voiping...or phone calling")
                    }
                    
                } else {
                    // The reject is sent without comparing the room id or sequence against the
                    // current room.
                    VoipBusinessManager.sendAcceptOrReject(VoipConfig.CallAction.reject)
                }
            } else if (action == actionOpenRoom) {
                // Posts VoipType(11) before the room is reopened.
                EventBus.getDefault().post(VoipType(11))
                //show room
                val isAudioOnly = intent.getBooleanExtra(extraIsAudioOnly, false)
                val callerUin = intent.getLongExtra(extraCallerUin, 0)
                    // Passes the current account's uuid and the caller uin, which is 0 when the
                    // extra is absent; the third argument is always true here.
                    VoipUtils.startP2pCallWithoutRouter(context,isAudioOnly, true, AccountManager3.getInstance().uuid,callerUin)
            }

            // Also runs for an unrecognised action code, so any non-null intent removes its
            // notification.
            VoipNotificationUtils.cancelNotification(id)
        }
    }

    companion object {
        /**
         * These keys are private and reachable only through the getters below, so senders must
         * read them from here.
         */
        private var extraAction = "intent_action"
        private var extraAnswerAction = "intent_answer_action"
        private var extraIsAudioOnly = "intent_is_audio_only"
        private var extraCallerUin = "intent_caller_uin"
        private var extraNotificationId = "intent_notification_id"
        private var extraRoomId = "intent_room_id"
        private var extraRoomSeq = "intent_room_seq"

        fun getExtraAction():String{
            return extraAction
        }
        fun getExtraAnswerAction():String{
            return extraAnswerAction
        }
        fun getExtraIsAudioOnly():String{
            return extraIsAudioOnly
        }
        fun getExtraCallerUin():String{
            return extraCallerUin
        }
        fun getExtraNotificationId():String{
            return extraNotificationId
        }
        fun getExtraRoomId():String{
            return extraRoomId
        }
        fun getExtraRoomSeq():String{
            return extraRoomSeq
        }

        /**
         * The open-room code is 100 and accept-call is 101; the sender puts one of these under the
         * action extra.
         */
        private var actionOpenRoom = 100
        private var actionAcceptCall = 101
        fun getActionOpenRoom():Int{
            return actionOpenRoom
        }
        fun getActionAcceptCall():Int{
            return actionAcceptCall
        }
    }
}
