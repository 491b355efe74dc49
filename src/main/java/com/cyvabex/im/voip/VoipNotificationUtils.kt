package com.cyvabex.im.voip

import android.view.View
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Message
import android.provider.Settings
import android.text.SpannableString
import android.text.style.ForegroundColorSpan

import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput

import com.mi.milink.sdk.base.Global
import com.cyvabex.im.R
import com.cyvabex.im.account.AccountManager3
import com.cyvabex.im.call.CallPrefKeys
import com.cyvabex.im.cache.user.UserCache
import com.cyvabex.im.call.ui.detail.CallDetailActivity
import com.cyvabex.im.library.fresco.FrescoUtils
import com.cyvabex.im.library.fresco.UriLoadCallback
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.main.app.AppEnv
import com.cyvabex.im.main.ui.MainActivity
import com.cyvabex.im.util.AsyncExecutor
import com.cyvabex.im.util.BidiUtils
import com.cyvabex.im.util.MessageCallback
import com.cyvabex.im.voip.room.RoomUser
import com.cyvabex.im.voip.receiver.VoipNotifyReceiver
import com.cyvabex.im.voip.receiver.VoipReplyReceiver
import com.cyvabex.im.voip.ui.VoipActivity

import java.io.Serializable

object VoipNotificationUtils {
    var TAG = "[VoipNotificationUtils]"
        private set

    private val missCallKeys = mutableListOf<String>()
    private val incomingCallKeys = mutableListOf<String>()

    val missedCallUsers = mutableListOf<RoomUser>()

    fun isRepeatMissCall(roomId: String?, seq: Int?): Boolean {
        FriendiumLog.verbose("$TAG [checkMissCallRepeat] roomId:$roomId seq:$seq")
        val key = roomId + seq
        return if (missCallKeys.contains(key)) {
            FriendiumLog.verbose("$TAG repeat misscall push, room:$roomId seq:$seq")
            true
        } else {
            missCallKeys.add(key)
            false
        }
    }

    fun addMissedCallUser(cache: UserCache?) {
        if (null != cache) {
            val roomUser = RoomUser().apply {
                this.uid = cache.id
                this.name = cache.displayName ?: ""
                this.avatarUrl = cache.avatar ?: ""
            }
            missedCallUsers.add(roomUser)
        }
    }

    fun isRepeatIncomingCall(roomId: String?, seq: Int?): Boolean {
        FriendiumLog.verbose("$TAG [checkIncommingRepeat] roomId:$roomId seq:$seq")
        val key = roomId + seq
        return if (incomingCallKeys.contains(key)) {
            FriendiumLog.verbose("$TAG repeat incomming...")
            true
        } else {
            incomingCallKeys.add(key)
            false
        }
    }

    fun startNotification(uid: Long, roomId: String?, callStatus: Int?, roomType: Int?, pushType: Int) {
        FriendiumLog.verbose("$TAG [startNotification] start to get userInfo, uid:$uid roomtType:$roomType pushType:$pushType")
        VoipUtils.fetchUserInfo(uid, object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        FriendiumLog.verbose("$TAG [startNotification] get user info succ")
                        val roomUser = msg.obj as RoomUser
                        roomUser.uid = uid
                        startGetLargeIcon(roomUser, roomId, callStatus, roomType, pushType)
                    }
                    1 -> FriendiumLog.verbose("$TAG [startNotification] getUserInfoFromServerByUid failed, error:${msg.obj}")
                }
            }
        })
    }

    private fun startGetLargeIcon(roomUser: RoomUser, roomId: String?, callStatus: Int?, roomType: Int?, pushType: Int) {
        FriendiumLog.verbose("$TAG [startGetLargeIcon]")
        FrescoUtils.loadBitmap("", roomUser.avatarUrl, object :
            UriLoadCallback<Bitmap> {
            override fun onSuccess(uri: Uri?, bitmap: Bitmap?) {
                showNotification(roomUser, roomId, callStatus, roomType, pushType, bitmap)
            }

            override fun onFailure(uri: Uri?, error: Throwable?) {
                showNotification(roomUser, roomId, callStatus, roomType, pushType, null)
            }

            override fun onCancelled(uri: Uri?) {
                showNotification(roomUser, roomId, callStatus, roomType, pushType, null)
            }
        })
    }

    private fun showNotification(roomUser: RoomUser, roomId: String?, callStatus: Int?, roomType: Int?, pushType: Int, bitmap: Bitmap?) {
        FriendiumLog.verbose("$TAG [showNotification] uid:${roomUser.uid}  userName:${roomUser.name}  roomType:$roomType  pushType:$pushType")
        AsyncExecutor.submitTaskSerial(object : Runnable {
            override fun run() {
                val name = roomUser.name
                val callTitle = getCallTitle(pushType, roomType)
                val tvName: String
                val tvTitle: String
                if (BidiUtils.isRtlLayout(AppEnv.getAppContext())) {
                    tvName = BidiUtils.wrapBidi(name, View.LAYOUT_DIRECTION_RTL)
                    tvTitle = BidiUtils.wrapBidi(callTitle, View.LAYOUT_DIRECTION_RTL)
                } else {
                    tvName = BidiUtils.wrapBidi(name, View.LAYOUT_DIRECTION_LTR)
                    tvTitle = BidiUtils.wrapBidi(callTitle, View.LAYOUT_DIRECTION_LTR)
                }
                val builder = createBaseBuilder(tvName, tvTitle)
                val notifyId: Int

                if (pushType == VoipConfig.retryLimit) {
                    notifyId = 101010
                    fillIncomingCallNotification(builder, tvName, tvTitle, roomType, roomId, callStatus, bitmap)
                    VoipUtils.wakeScreen()
                } else {
                    if (pushType == VoipConfig.notifyIdMissed) {
                        missedCallUsers.add(roomUser)
                        FriendiumLog.verbose("$TAG [mMissCallUserInfo] after add size:${missedCallUsers.size}  addUser:$roomUser")
                        notifyId = 101011
                        fillMissedCallNotification(builder, roomUser, roomType, roomId, callStatus, bitmap)
                    } else {
                        notifyId = 0
                    }
                }

                val notification = builder.build()
                val manager = Global.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                FriendiumLog.verbose("$TAG start to show notification ...notifiyId:$notifyId ")
                manager.notify(notifyId, notification)
            }
        })

    }

    fun showMissedCallNotification(title: String?, content: String?) {
        val builder = createBaseBuilder(title, content)
        builder.setChannelId(VoipNotificationUtils.createMissedCallChannel())
            .setCategory(Notification.CATEGORY_MESSAGE)

        val appContext = Global.getApplicationContext()
        val intent = Intent(appContext, MainActivity::class.java)
        builder.setContentIntent(PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)

        val notification = builder.build()
        val manager = Global.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        FriendiumLog.verbose("$TAG start to show miss calls notification ...notifiyId:101011 ")
        manager.notify(101011, notification)
    }

    // 信息内容
    private fun createBaseBuilder(title: String?, content: String?) = NotificationCompat.Builder(Global.getApplicationContext())
        .setContentTitle(title)
        .setContentText(content)
        .setAutoCancel(true)
        .setTicker(content)
        .setColor(0xFF2CA5E0.toInt())
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setWhen(System.currentTimeMillis()).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setSmallIcon(R.drawable.notification_logo)
            } else {
                setSmallIcon(R.drawable.notification_logo_png)
            }
            setPriority(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                NotificationManager.IMPORTANCE_HIGH
            else
                NotificationCompat.PRIORITY_MAX)
            setVibrate(longArrayOf(50L, 200L, 50L, 200L))
            setLights(Color.GREEN, 1000, 1000)
        }

    private fun fillMissedCallNotification(builder: NotificationCompat.Builder,
                                           roomUser: RoomUser,
                                           roomType: Int?,
                                           roomId: String?,
                                           callStatus: Int?,
                                           bitmap: Bitmap?) {
        builder.setChannelId(VoipNotificationUtils.createMissedCallChannel())
            .setCategory(Notification.CATEGORY_MESSAGE)
        // 多人通知
        if (missedCallUsers.size > 1) {
            val contextInstance = AppEnv.getAppContext()
            val titleTemplate = contextInstance.resources.getString(R.string.missed_calls_notification)
            val contentTitle = String.format(titleTemplate, missedCallUsers.size)
            builder.setContentTitle(contentTitle)
            val stringBuilder = StringBuilder()
            val filterUid = mutableListOf<Long>()
            missedCallUsers.forEach {
                if (filterUid.contains(it.uid)) {
                    return@forEach
                }
                stringBuilder.append(it.name).append(",")
                filterUid.add(it.uid)
            }
            // 拼接字符串
            val content = stringBuilder.toString()
            val builderContent = content.substring(0, stringBuilder.toString().length - 1)
            builder.setContentText(builderContent)
            val openPageAction = Intent(Global.getApplicationContext(), MainActivity::class.java).apply {
                putExtra("intent_page_index", 2)
            }
            builder.setContentIntent(PendingIntent.getActivity(Global.getApplicationContext(), 0, openPageAction, PendingIntent.FLAG_UPDATE_CURRENT))
            builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
        } else {// 单人通知
            builder.setLargeIcon(bitmap)
            // 打开通话详情
            val displayIntent = Intent(Global.getApplicationContext(), CallDetailActivity::class.java).apply {
                putExtra(CallPrefKeys.roomSeqKey, roomId)
                putExtra(CallPrefKeys.roomUserSeqKey, callStatus as Serializable?)
            }
            builder.setContentIntent(PendingIntent.getActivity(Global.getApplicationContext(), 0, displayIntent, PendingIntent.FLAG_UPDATE_CURRENT))
            builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
            val unreadConvBuilder = NotificationCompat.CarExtender.UnreadConversation.Builder(VoipConfig.missedCallTitle)
            val recallAction = Intent(Global.getApplicationContext(), VoipNotifyReceiver::class.java).apply {
                putExtra(VoipNotifyReceiver.getExtraAction(), VoipNotifyReceiver.getActionOpenRoom())
                putExtra(VoipNotifyReceiver.getExtraIsAudioOnly(), VoipUtils.isAudioRoomType(roomType))
                putExtra(VoipNotifyReceiver.getExtraCallerUin(), roomUser.uid)
                putExtra(VoipNotifyReceiver.getExtraNotificationId(), 101011)
            }
            val hangUpPI = PendingIntent.getBroadcast(Global.getApplicationContext(), 12, recallAction, PendingIntent.FLAG_UPDATE_CURRENT)
            builder.addAction(NotificationCompat.Action(0, AppEnv.getAppContext().getString(R.string.call_back_action_btn), hangUpPI))
            unreadConvBuilder.setReadPendingIntent(PendingIntent.getBroadcast(AppEnv.getAppContext(), roomUser.uid.toInt(), recallAction, PendingIntent.FLAG_UPDATE_CURRENT))

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val replyAction = Intent(AppEnv.getAppContext(), VoipReplyReceiver::class.java).apply {
                    putExtra("reply_uin", roomUser.uid)
                    putExtra("reply_buddy_type", 0)
                    putExtra("reply_notification_id", 101011)
                }
                val replyIntent = PendingIntent.getBroadcast(AppEnv.getAppContext(), roomUser.uid.toInt(), replyAction, PendingIntent.FLAG_UPDATE_CURRENT)
                val replyRemoteInput = RemoteInput.Builder("reply_text_input")
                    .setLabel(AppEnv.getAppContext().getString(R.string.reply_action_btn))
                    .build()
                builder.addAction(NotificationCompat.Action.Builder(0, AppEnv.getAppContext().getString(R.string.reply_action_btn), replyIntent)
                    .setAllowGeneratedReplies(true)
                    .addRemoteInput(replyRemoteInput)
                    .build())
                unreadConvBuilder.setReplyAction(PendingIntent.getBroadcast(AppEnv.getAppContext(), roomUser.uid.toInt(), replyAction, PendingIntent.FLAG_UPDATE_CURRENT)
                    , replyRemoteInput)
            }
            builder.extend(
                NotificationCompat.CarExtender()
                    .setUnreadConversation(unreadConvBuilder.build()))
        }
    }

    private fun fillIncomingCallNotification(builder: NotificationCompat.Builder,
                                             title: String?,
                                             content: String?,
                                             roomType: Int?,
                                             roomId: String?,
                                             callStatus: Int?,
                                             bitmap: Bitmap?) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(createIncomingChannel())
                .setCategory(Notification.CATEGORY_CALL)
        }
        val largeIcon = bitmap ?: BitmapFactory.decodeResource(Global.getApplicationContext().resources, R.drawable.all_avatar_user_default)
        builder.setLargeIcon(largeIcon)

        val appContext = Global.getApplicationContext()
        val callActivityIntent = Intent(appContext, VoipActivity::class.java).apply {
            putExtra(VoipConfig.actionKey, VoipConfig.sourceCallee)
        }
        val activityPI = PendingIntent.getActivity(Global.getApplicationContext(), 0, callActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        builder.setContentIntent(activityPI)
        builder.setFullScreenIntent(activityPI, true)

        val refuseBroadcast = Intent(Global.getApplicationContext(), VoipNotifyReceiver::class.java).apply {
            putExtra(VoipNotifyReceiver.getExtraAction(), VoipNotifyReceiver.getActionAcceptCall())
            putExtra(VoipNotifyReceiver.getExtraAnswerAction(), false)
            putExtra(VoipNotifyReceiver.getExtraNotificationId(), 101010)
        }
        val hangUpPI = PendingIntent.getBroadcast(Global.getApplicationContext(), 11, refuseBroadcast, PendingIntent.FLAG_UPDATE_CURRENT)
        val red = AppEnv.getAppContext().resources.getString(R.string.decline_uppercase_button)
        val refuseSpannable = SpannableString(red)
        val refuseColor = Color.parseColor("#F44336")
        refuseSpannable.setSpan(ForegroundColorSpan(refuseColor), 0, refuseSpannable.length, 0)
        builder.addAction(R.drawable.ic_notify_hangup, refuseSpannable, hangUpPI)

        val replyBroadcast = Intent(Global.getApplicationContext(), VoipNotifyReceiver::class.java).apply {
            putExtra(VoipNotifyReceiver.getExtraAction(), VoipNotifyReceiver.getActionAcceptCall())
            putExtra(VoipNotifyReceiver.getExtraNotificationId(), 101010)
            putExtra(VoipNotifyReceiver.getExtraIsAudioOnly(), VoipUtils.isAudioRoomType(roomType))
            putExtra(VoipNotifyReceiver.getExtraRoomId(), roomId)
            putExtra(VoipNotifyReceiver.getExtraRoomSeq(), callStatus as Serializable?)
            putExtra(VoipNotifyReceiver.getExtraAnswerAction(), true)
        }
        val replyPI = PendingIntent.getBroadcast(Global.getApplicationContext(), 10, replyBroadcast, PendingIntent.FLAG_UPDATE_CURRENT)
        val green = AppEnv.getAppContext().resources.getString(R.string.answer_uppercase_button)
        val replySpannable = SpannableString(green)
        val replyColor = Color.parseColor("#00AA00")
        replySpannable.setSpan(ForegroundColorSpan(replyColor), 0, replySpannable.length, 0)
        builder.addAction(R.drawable.ic_notify_answer, replySpannable, replyPI)
    }

    fun createIncomingChannel(): String {
        val name = AppEnv.getAppContext().getString(R.string.friendium_incoming_call_notifications)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return "10010"
        }
        val notificationChannelManager = AppEnv.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationChannelId = AccountManager3.getInstance().uuid.toString()
        val notificationChannelName = AccountManager3.getInstance().encodedName
        notificationChannelManager.createNotificationChannelGroup(NotificationChannelGroup(notificationChannelId, notificationChannelName))
        val channel = NotificationChannel("10010", name,
            NotificationManager.IMPORTANCE_HIGH).apply {
            enableLights(true)
            lightColor = Color.GREEN
            setSound(null, null)
            enableVibration(true)
            vibrationPattern = longArrayOf(50L, 200L, 50L, 200L)
            group = notificationChannelId
        }
        notificationChannelManager.createNotificationChannel(channel)
        return "10010"
    }

    fun createMissedCallChannel(): String {
        val name = AppEnv.getAppContext().getString(R.string.friendium_missed_call_notifications)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return "10011"
        }
        val notificationChannelManager = AppEnv.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationChannelId = AccountManager3.getInstance().uuid.toString()
        val notificationChannelName = AccountManager3.getInstance().encodedName
        notificationChannelManager.createNotificationChannelGroup(NotificationChannelGroup(notificationChannelId, notificationChannelName))
        val channel = NotificationChannel("10011", name,
            NotificationManager.IMPORTANCE_HIGH).apply {
            enableLights(true)
            lightColor = Color.GREEN
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setSound(Settings.System.DEFAULT_NOTIFICATION_URI,
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build())
            }
            enableVibration(true)
            vibrationPattern = longArrayOf(50L, 200L, 50L, 200L)
            group = notificationChannelId
        }
        notificationChannelManager.createNotificationChannel(channel)
        return "10011"
    }

    private fun getCallTitle(type: Int, roomType: Int?): String {
        return when (type) {
            VoipConfig.retryLimit -> if (VoipUtils.isAudioRoomType(roomType)) {
                Global.getApplicationContext().resources.getString(R.string.incoming_voice_call)
            } else {
                Global.getApplicationContext().resources.getString(R.string.incoming_video_call)
            }
            VoipConfig.notifyIdMissed -> if (VoipUtils.isAudioRoomType(roomType)) {
                Global.getApplicationContext().resources.getString(R.string.missed_voice_call)
            } else {
                Global.getApplicationContext().resources.getString(R.string.missed_video_call)
            }
            else -> ""
        }
    }

    @JvmStatic
    fun cancelNotification(id: Int) {
        val manager = Global.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(id)
    }

    fun cancelIncomingNotification() {
        FriendiumLog.verbose("$TAG [cancelIncommingNotify]")
        VoipNotificationUtils.cancelNotification(101010)
    }

    fun cancelMissCallNotification() {
        FriendiumLog.verbose("$TAG [cancelMissCallNotifiy]")
        VoipNotificationUtils.cancelNotification(101011)
        missedCallUsers.clear()
    }
}
