/*
 * Wraps one ZegoLiveRoom engine to run voice and video rooms in two modes, VOIP and live, and
 * sends each engine event to VoipBusinessManager or LiveBusinessManager depending on roomType.
 * init must run once to create the engine and register the publisher, player, room, IM and
 * sound-level callbacks. joinRoom then logs in, and loginCallback records the streams already in
 * the room and tells the business layer about them. Three shared sets track streams: announced in
 * the room, started playing by this client, and first video frame rendered; leaveRoom and a
 * retried disconnect empty all three. Failed logins and disconnects rejoin through a main-thread
 * Handler after retryDelay, unless VoipErrorHandler stops the retry.
 */
package com.cyvabex.im.zego

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import android.view.TextureView
import com.cyvabex.im.account.AccountManager3
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.library.log.VoipLog
import com.cyvabex.im.live.LiveBusinessManager
import com.cyvabex.im.voip.VoipBusinessManager
import com.zego.zegoavkit2.soundlevel.IZegoSoundLevelCallback
import com.zego.zegoavkit2.soundlevel.ZegoSoundLevelInfo
import com.zego.zegoavkit2.soundlevel.ZegoSoundLevelMonitor
import com.zego.zegoliveroom.ZegoLiveRoom
import com.zego.zegoliveroom.callback.IZegoInitSDKCompletionCallback
import com.zego.zegoliveroom.callback.IZegoLivePlayerCallback2
import com.zego.zegoliveroom.callback.IZegoLivePublisherCallback
import com.zego.zegoliveroom.callback.IZegoLoginCompletionCallback
import com.zego.zegoliveroom.callback.IZegoRoomCallback
import com.zego.zegoliveroom.callback.im.IZegoIMCallback
import com.zego.zegoliveroom.constants.ZegoConstants
import com.zego.zegoliveroom.entity.AuxData
import com.zego.zegoliveroom.entity.ZegoBigRoomMessage
import com.zego.zegoliveroom.entity.ZegoConversationMessage
import com.zego.zegoliveroom.entity.ZegoPlayStreamQuality
import com.zego.zegoliveroom.entity.ZegoPublishStreamQuality
import com.zego.zegoliveroom.entity.ZegoRoomMessage
import com.zego.zegoliveroom.entity.ZegoStreamInfo
import com.zego.zegoliveroom.entity.ZegoUserState

/**
 * A singleton, so every caller and every SDK callback shares the same engine, room id, room type
 * and stream sets.
 */
object ZegoEngineManager {

    /**
     * roomType is compared against these two values in every dispatch. A type passed to joinRoom
     * that matches neither makes all business notifications skip silently.
     */
    val VOIP_MODE = 0
    var LIVE_MODE = 1
        private set

    /**
     * The only message code that retryHandler acts on. leaveRoom removes every pending message,
     * which cancels a scheduled retry.
     */
    var RETRY_MESSAGE_WHAT = 100
        private set


//    zego appId、appSignKey
    private const val appId:Long = 0L

    /**
     * Passed together with appId to initSDK in init.
     */
    private val appSignKey : ByteArray = ByteArray(32)

    private const val TAG = "[ZegoEngineManager] "

    /**
     * Set only inside the asynchronous onInitSDK callback, and only when the result is 0. A failed
     * result leaves it false, so a later init call runs the whole setup again.
     */
    private var sdkInitialized: Boolean = false

    /**
     * Null until init runs. Every use goes through ?., so engine calls made before init do
     * nothing.
     */
    private var liveRoom: ZegoLiveRoom? = null
    /**
     * The room from the last joinRoom call. Retries reuse it, and toStreamId uses it as the prefix
     * of every stream id.
     */
    private var roomId:String? = null
    var roomType:Int = VOIP_MODE
        private set

    /**
     * Toggled by switchCamera. Because it starts false, the first switch asks the engine for the
     * front camera.
     */
    private var frontCamera: Boolean = false
    /**
     * Becomes true after a successful login. leaveRoom logs out only while this is true, and a
     * retried disconnect resets it to false.
     */
    var isInEngineRoom: Boolean = false
        private set
    /**
     * Becomes true in onPublishStateUpdate on success. It is reset by stopPublishStream, and by
     * leaveRoom only when that call passes its in-room guard.
     */
    var isPublishing: Boolean = false
    /**
     * joinStartTime and leaveTime are uptime stamps compared in loginCallback. For example, with a
     * join at 1000 and a leave at 1500, a login that completes later sees 1500 > 1000 and logs
     * straight back out.
     */
    var joinStartTime:Long = 0
        private set
    var leaveTime:Long = 0
        private set
    /**
     * Mirrors the last argument given to enableSpeaker. setSpeaker does not change it.
     */
    var isSpeakerOn: Boolean =false
        private set
    /**
     * Set by joinRoom, where it is logged as isAudioOnly. When false, local capture sound levels
     * are ignored.
     */
    private var isCaptureSoundEnabled: Boolean = true
//    语音检测阈值
    var soundLevelThreshold: Int = 1
        /**
         * Levels strictly greater than this count as speaking. With the default of 1, a level of
         * exactly 1 is reported as silent.
         */
        private set

//    正在播放的stream id
    var playingStreamIds: MutableSet<String> = mutableSetOf<String>()
        /**
         * Added to by the bind methods before they start playback, so a second bind for the same
         * stream uses updatePlayView instead of restarting playback. Entries are removed on a VOIP
         * play failure, on stream deletion and by stopPlayingStream.
         */
        private set

//    远端采集设备工作的stream id
    var remoteStreamIds: MutableSet<String> = mutableSetOf<String>()
        /**
         * Filled from the login stream list and from Added stream updates. The bind methods refuse
         * any id not in this set, and onPlayStateUpdate ignores failures for such ids.
         */
        private set

//    已渲染的stream id
    var renderedStreamIds: MutableSet<String> = mutableSetOf<String>()
        /**
         * Filled by onRenderRemoteVideoFirstFrame and read only through isRenderedStream.
         */
        private set

    /**
     * Stays null until the main looper runs RetryHandlerFactory. Retries requested before then are
     * dropped, because every send goes through ?..
     */
    private var retryHandler : Handler? = null

    /**
     * The delay, in milliseconds, before each retry message is handled. Both the login-failure
     * path and the disconnect path use it.
     */
    var retryDelay: Long = 3000
        private set

    /**
     * The object initializer can run on whatever thread first touches ZegoEngineManager. Posting
     * the factory to the main looper makes sure the retry Handler is built on the main thread.
     */
    init {
        val handler = Handler(Looper.getMainLooper())
        handler.post(RetryHandlerFactory)
    }

//    在主线程创建重试登录房间的Handler
    private object RetryHandlerFactory : Runnable {
        /**
         * Handler() with no looper argument binds to the current thread's looper, and this run
         * executes on the main thread, so retries run there.
         */
        override fun run() {
            retryHandler = object : Handler(){
                override fun handleMessage(msg: Message) {
                    if(msg != null){
                        val what = msg.what
                        when(what){
                            RETRY_MESSAGE_WHAT -> {
                                // Rejoins with the stored roomId, roomType and capture flag.
                                // joinRoom stamps a new joinStartTime, so the outcome of the retry
                                // is judged against the most recent leaveRoom.
                                joinRoom(roomId, roomType, isCaptureSoundEnabled)
                            }
                            else -> {}
                        }
                    }
                }
            }
        }

    }

//    设置音量监听类，提供用户声音大小变化
    private val soundLevelCallback = object : IZegoSoundLevelCallback{
//        远端声音监听
        override fun onSoundLevelUpdate(soundLevelList: Array<ZegoSoundLevelInfo>?) {
            // Each entry is a remote stream. Its uid is parsed from the stream id, and its level
            // is turned into a speaking or silent flag using soundLevelThreshold.
            soundLevelList?.forEach {
//                远端的声音大小，根据StreamId找到用户
                val remoteStreamId = it.streamID
                if(remoteStreamId != null){
                    val level = it.soundLevel
                    if(roomType == VOIP_MODE){
                        VoipBusinessManager.updateVoice(parseUid(remoteStreamId), level > soundLevelThreshold)
                    }else if(roomType == LIVE_MODE){
                        LiveBusinessManager.updateVoice(parseUid(remoteStreamId), level > soundLevelThreshold)
                    }
                }
            }

        }

//        获取本地设备采集的音频数据的音量值
        override fun onCaptureSoundLevelUpdate(soundLevel: ZegoSoundLevelInfo?) {
            // Local levels are dropped entirely when joinRoom was called with
            // isCaptureSoundEnabled false.
            if(!isCaptureSoundEnabled){
                return
            }

            // A null or empty stream id is rejected here, before parseUid would turn it into uid
            // 0.
            if(TextUtils.isEmpty(soundLevel?.streamID)){
                return
            }

            soundLevel?.let {
//                本地的声音大小
                val levelStreamId : String? = it.streamID
                if(levelStreamId != null){
                    val level = it.soundLevel
                    if(roomType == VOIP_MODE){
                        VoipBusinessManager.updateVoice(parseUid(levelStreamId), level > soundLevelThreshold)
                    }else if(roomType == LIVE_MODE){
                        LiveBusinessManager.updateVoice(parseUid(levelStreamId), level > soundLevelThreshold)
                    }
                }
            }
        }

    }

    /**
     * Registered in init. In these callbacks only publish quality and publish state have effects;
     * the other methods are empty.
     */
    private val publisherCallback = object : IZegoLivePublisherCallback{
//        推流质量监控
        override fun onPublishQualityUpdate(
            streamId: String?,
            quality: ZegoPublishStreamQuality?
        ) {
            quality?.let {
                // In VOIP mode, a quality value of exactly 3 marks the current user as having no
                // signal, and any other value marks them as having one. Live mode ignores quality.
                if(roomType == VOIP_MODE){
                    //                判断用户是否有信号
                    if(it.quality == 3){
                        VoipBusinessManager.updateCurrentUserState( false)
                    }else{
                        VoipBusinessManager.updateCurrentUserState( true)
                    }
                } else if(roomType == LIVE_MODE){

                }

            }
        }

//        发布推流后的回调
        override fun onPublishStateUpdate(stateCode: Int, streamId: String?, streamInfo: HashMap<String, Any>?) {
            // A state code of 0 means publishing succeeded. Any other code is handed to
            // VoipErrorHandler, whose return value is not used here, so a publish failure
            // schedules no retry.
            if(stateCode == 0){
//                推流成功
                isPublishing = true
                VoipLog.log("$TAG [onPublishStateUpdate] publish stream succ streamId:$streamId")

                if(roomType == LIVE_MODE){
//                    自己发布成功，通知直播业务
                    LiveBusinessManager.onEnginePublishSucc()
                }

            }else{
                VoipLog.log("$TAG [onPublishStateUpdate] publish stream failed, streamId:$streamId")
                VoipErrorHandler.checkRetryAndShowErrorInfoWithToast(stateCode)
            }

        }

        override fun onJoinLiveRequest(
            seq: Int,
            fromUserID: String?,
            fromUserName: String?,
            roomID: String?
        ) {
        }

        // Returning null gives the engine no auxiliary audio data.
        override fun onAuxCallback(dataLen: Int): AuxData? {
            return null
        }

        override fun onCaptureAudioFirstFrame() {

        }

        override fun onCaptureVideoSizeChangedTo(width: Int, height: Int) {
        }

        override fun onCaptureVideoFirstFrame() {
        }

        override fun onMixStreamConfigUpdate(
            errorCode: Int,
            mixStreamID: String?,
            streamInfo: HashMap<String, Any>?
        ) {
        }

    }

    private val playerCallback = object : IZegoLivePlayerCallback2 {

        override fun onRenderRemoteVideoFirstFrame(streamId: String?) {
//            渲染音视频帧成功，说明渲染用户的音视频有正常数据
            VoipLog.log("$TAG [onRenderRemoteVideoFirstFrame] streamId:$streamId")
            if(streamId != null){
                // Recording the id here is what lets isRenderedStream report this stream as drawn.
                // VOIP is told the video connected; live gets its generic stream-connect call.
                renderedStreamIds.add(streamId)
                if(roomType == VOIP_MODE){
                    VoipBusinessManager.onEngineVideoStreamConnect(parseUid(streamId))
                }else if(roomType == LIVE_MODE){
                    LiveBusinessManager.onEngineStreamConnect(parseUid(streamId))
                }
            }
        }

//        远端摄像头工作状态更新
        override fun onRemoteCameraStatusUpdate(streamId: String?, status: Int) {
            VoipLog.log("$TAG [onRemoteCameraStatusUpdate] streamId:$streamId status:$status")
        }

//        远端麦克风工作状态更新
        override fun onRemoteMicStatusUpdate(streamId: String?, status: Int) {
            VoipLog.log("$TAG [onRemoteMicStatusUpdate] streamId:$streamId status:$status")
        }

        override fun onInviteJoinLiveRequest(
            seq: Int,
            fromUserID: String?,
            fromUserName: String?,
            roomID: String?
        ) {
        }

//        接受第一个音频帧
        override fun onRecvRemoteAudioFirstFrame(streamId: String?) {
            VoipLog.log("$TAG [onRecvRemoteAudioFirstFrame] streamId:$streamId")
            // In live mode, the first audio frame triggers the same onEngineStreamConnect as the
            // first rendered video frame, so a stream with both can report twice.
            if(streamId != null){
                if(roomType == VOIP_MODE){
                    VoipBusinessManager.onEngineAudioStreamConnect(parseUid(streamId))
                }else if(roomType == LIVE_MODE){

                    LiveBusinessManager.onEngineStreamConnect(parseUid(streamId))
                }

            }
        }

        override fun onRecvRemoteVideoFirstFrame(streamId: String?) {
            VoipLog.log("$TAG [onRecvRemoteVideoFirstFrame] streamId:$streamId")
        }

        override fun onRecvEndJoinLiveCommand(fromUserID: String?, fromUserName: String?, roomID: String?) {
        }

        override fun onVideoSizeChangedTo(streamId: String?, width: Int, height: Int) {
            VoipLog.log("$TAG [onVideoSizeChangedTo] streamId:$streamId width:$width height:$height")
        }

        override fun onPlayStateUpdate(code: Int, streamId: String?) {
            VoipLog.log("$TAG [onPlayStateUpdate] streamId:$streamId code:$code")
            // Code 0 means playback succeeded. Failures are handled only for streams that
            // remoteStreamIds still lists; deleted or unknown streams are ignored.
            if(code == 0){
//                play succ
                return
            }
            if(streamId == null || !remoteStreamIds.contains(streamId)){
                return
            }
            if(roomType == VOIP_MODE){
//                voip播放失败，移除掉播放集合即可
                playingStreamIds.remove(streamId)
                dispatchStreamChange(true, parseUid(streamId))

            }else if(roomType == LIVE_MODE){
//                live播放失败，重新播放即可
                val liveRoom = ZegoEngineManager.liveRoom
                // Playback restarts right away with a null view, while the id stays in
                // playingStreamIds. A later bindRemoteRenderView therefore attaches its view
                // through updatePlayView.
                liveRoom?.startPlayingStream(streamId , null)
            }

        }

//        播放质量监控
        override fun onPlayQualityUpdate(streamId: String?, quality: ZegoPlayStreamQuality?) {
            quality?.let {

                // The stream id is needed to work out which remote user's state to update.
                if(streamId == null) return
                val uid : Long= parseUid(streamId)
                if(roomType == VOIP_MODE){
                    // As with publish quality, a value of 3 marks this remote uid as having no
                    // signal, and any other value marks it as having one.
                    if(quality.quality == 3){
                        VoipBusinessManager.updateRemoteUserState( uid, false)
                    }else{

                        VoipBusinessManager.updateRemoteUserState( uid, true)
                    }
                }else if(roomType == LIVE_MODE){

                }
            }


        }
    }

    private val roomCallback = object : IZegoRoomCallback{

        override fun onKickOut(code: Int, roomID: String?) {
            // Being kicked out only reports the code through VoipErrorHandler. It neither clears
            // stream state nor schedules a rejoin.
            VoipLog.log("$TAG [mRoomCallBack] [onKickOut] roomId:$roomID reason:$code")

//          强制退出，去处理
            VoipErrorHandler.checkRetryAndShowErrorInfoWithToast(code)
        }

        override fun onDisconnect(code: Int, dicRoomId: String?) {
            // VoipErrorHandler decides whether to retry. If it says stop, nothing changes except
            // the log line.
            if(!VoipErrorHandler.checkRetryAndShowErrorInfoWithToast(code)){
                VoipLog.log("$TAG joinRoom failed  errorCode:$code, stop retry, retry count:${VoipErrorHandler.getRetryCount(code)}")
            }else{
                VoipLog.log("$TAG [mRoomCallBack] [onDisconnect] roomId:$dicRoomId errorCode:$code" +
                        ", start to retry after $retryDelay ms, retry count:${VoipErrorHandler.getRetryCount(code)}")

                // All three sets and the in-room flag are cleared before the rejoin, because a
                // successful login fills remoteStreamIds again from its infoList.
                playingStreamIds.clear()
                remoteStreamIds.clear()
                renderedStreamIds.clear()
                isInEngineRoom = false
                retryHandler?.sendEmptyMessageDelayed(RETRY_MESSAGE_WHAT, retryDelay)
            }

        }
        override fun onReconnect(errorCode: Int, roomID: String?) {
            // Reconnects and temporary breaks are only logged and change no state.
            VoipLog.log("$TAG [mRoomCallBack] [onReconnect] roomId:$roomID reason:$errorCode")
        }

        override fun onTempBroken(errorCode: Int, roomID: String?) {
            VoipLog.log("$TAG [mRoomCallBack] [onTempBroken] roomId:$roomID reason:$errorCode")
        }

//        监听远端流的新增和删除
        override fun onStreamUpdated(type: Int, streamInfos: Array<out ZegoStreamInfo>?, roomId: String?) {
            VoipLog.log("$TAG [onStreamUpdated]")

            streamInfos?.forEach {
                // The userID of each stream is parsed with toLong, so a non-numeric user id throws
                // NumberFormatException.
                if (type == ZegoConstants.StreamUpdateType.Added) {
//          当前房间有音视频流可以拉
                    VoipLog.log("$TAG [onStreamUpdated] stream create streamId:${it.streamID} userId:${it.userID}")
                    // The stream is only recorded and announced here; playback waits until the
                    // business layer calls a bind method.
                    remoteStreamIds.add(it.streamID)
                    dispatchStreamChange(true, it.userID.toLong())
                } else if (type == ZegoConstants.StreamUpdateType.Deleted) {

//                    流销毁的场景，需要移除流的集合调用stop playing即可
                    VoipLog.log("$TAG [onStreamUpdated] stream remove streamId:${it.streamID} userId:${it.userID}")

                    // A deleted stream is removed from all three sets and stopped in the engine,
                    // and its uid is dispatched with false.
                    if(playingStreamIds.contains(it.streamID)) { playingStreamIds.remove(it.streamID) }
                    if(remoteStreamIds.contains(it.streamID)) { remoteStreamIds.remove(it.streamID) }
                    if(renderedStreamIds.contains(it.streamID)) { renderedStreamIds.remove(it.streamID) }

                    liveRoom?.stopPlayingStream(it.streamID)
                    dispatchStreamChange( false, it.userID.toLong())

                }
            }
        }



        // Stream extra-info updates and custom commands are received but ignored.
        override fun onStreamExtraInfoUpdated(streamList: Array<out ZegoStreamInfo>?, roomID: String?) {
        }

        override fun onRecvCustomCommand(
            userID: String?,
            userName: String?,
            content: String?,
            roomID: String?
        ) {
        }

    }

    /**
     * Registered in init so the engine has an IM listener, but every handler is empty.
     */
    private val imCallback = object : IZegoIMCallback {
        override fun onUserUpdate(userList: Array<ZegoUserState?>?, updateType: Int) {
        }

        override fun onRecvConversationMessage(
            roomID: String?,
            conversationID: String?,
            message: ZegoConversationMessage?
        ) {
        }

        override fun onUpdateOnlineCount(roomID: String?, onlineCount: Int) {
        }

        override fun onRecvRoomMessage(roomID: String?, messageList: Array<out ZegoRoomMessage>?) {
        }

        override fun onRecvBigRoomMessage(roomID: String?, messageList: Array<out ZegoBigRoomMessage>?) {
        }

    }


    /**
     * Synchronized so concurrent callers do not build two engines at once. Note that
     * sdkInitialized only turns true later, inside the async callback.
     */
    @Synchronized
    fun init(app: Application) {

        if(sdkInitialized) return

        // The SDK context is set before the ZegoLiveRoom instance is created below.
        val sdkContext: ZegoLiveRoom.SDKContext = SdkContextProvider(app)
        //        初始化zegoLive的app context
        ZegoLiveRoom.setSDKContext(sdkContext)
        ZegoLiveRoom.setVerbose(false)
        ZegoLiveRoom.setAudioDeviceMode(3)
        FriendiumLog.verbose("$TAG start to init sdk...")

//        创建ZegoLiveRoom
        liveRoom = ZegoLiveRoom()
//        初始化ZegoLiveRoom
        liveRoom?.initSDK(appId, appSignKey, object:IZegoInitSDKCompletionCallback{

            override fun onInitSDK(result: Int) {

                FriendiumLog.verbose("$TAG zego init result:$result")

                // Only result 0 counts as initialized.
                sdkInitialized = (result == 0)
            }
        })

        liveRoom?.setRoomConfig(true, true)
        liveRoom?.enableTrafficControl(5, true)



//        设置音频码率
        val audioBitrate = 12 * 1000
        // 12 * 1000 gives an audio bitrate of 12000.
        liveRoom?.setAudioBitrate(audioBitrate)
//        自动增益
        liveRoom?.enableAGC(true)
//        回音消除  AEC
        liveRoom?.enableAEC(true)
//        噪音抑制
        liveRoom?.enableNoiseSuppress(true)
//        检测到耳机时也打开回音消除
        liveRoom?.enableAECWhenHeadsetDetected(true)


//        ZegoLiveRoom设置回调
        liveRoom?.setZegoLivePublisherCallback(publisherCallback)
        liveRoom?.setZegoLivePlayerCallback(playerCallback)
        liveRoom?.setZegoRoomCallback(roomCallback)
        liveRoom?.setZegoIMCallback(imCallback)

        // The monitor callback is attached now, but monitoring only starts after a successful
        // login and stops in leaveRoom.
        ZegoSoundLevelMonitor.getInstance().setCallback(soundLevelCallback)

//      设置监控时间间隔 -- 300毫秒
        ZegoSoundLevelMonitor.getInstance().setCycle(300)
    }

    /**
     * Provides the engine with the Application. The library path and log path both return null.
     */
    private class SdkContextProvider(val app : Application): ZegoLiveRoom.SDKContext {

        override fun getSoFullPath(): String? {
            return null
        }

        override fun getLogPath(): String? {
            return null
        }


        override fun getAppContext(): Application {
            return app
        }
    }

    /**
     * Stamps joinStartTime before login so that loginCallback can tell whether leaveRoom happened
     * in between. It also stores the arguments that the retry handler reuses.
     */
    fun joinRoom(roomId: String?, type: Int, isCaptureSoundEnabled: Boolean) {
        joinStartTime = SystemClock.uptimeMillis()
        ZegoEngineManager.roomId = roomId
        ZegoEngineManager.roomType = type
        ZegoEngineManager.isCaptureSoundEnabled = isCaptureSoundEnabled
        val userId = AccountManager3.getInstance().uuid
        VoipLog.log("$TAG [joinRoom] userId:$userId roomId:$roomId isAudioOnly:$isCaptureSoundEnabled" )
        // The engine user id is the account uuid as text. This is the same number that toStreamId
        // puts after the underscore in this user's stream id.
        ZegoLiveRoom.setUser(userId.toString(), AccountManager3.getInstance().displayName)
        // Logs in with the Audience role. Sending media still needs a separate startPublishStream
        // call, and the result arrives in loginCallback.
        liveRoom?.loginRoom(roomId, ZegoConstants.RoomRole.Audience, loginCallback)
    }

    private val loginCallback = object : IZegoLoginCompletionCallback {
        override fun onLoginCompletion(errorCode: Int, infoList: Array<ZegoStreamInfo>?) {
            // A login that finishes after the latest leaveRoom is undone at once, whatever its
            // error code.
            if(leaveTime > joinStartTime){
                VoipLog.log("$TAG [onLoginCompletion] login succ, but user has execut leaveRoom")
                // Set to true only so that leaveRoom passes its in-room guard and actually logs
                // out.
                isInEngineRoom = true
                leaveRoom()
                return
            }

            if (errorCode != 0) {
                // A retry is scheduled only when VoipErrorHandler allows it. Either way, the final
                // log line records the failure.
                if(VoipErrorHandler.checkRetryAndShowErrorInfoWithToast(errorCode)) {
                    VoipLog.log("$TAG joinRoom failed errorCode:$errorCode, start to retry after " +
                            "$retryDelay ms, retry count:${VoipErrorHandler.getRetryCount(errorCode)}")
                    retryHandler?.sendEmptyMessageDelayed(RETRY_MESSAGE_WHAT, retryDelay)
                }else{
                    VoipLog.log("$TAG joinRoom failed  errorCode:$errorCode, stop retry, retry count:${VoipErrorHandler.getRetryCount(errorCode)}")
                }
                VoipLog.log("$TAG joinRoom failed, errorCode:$errorCode")
            } else {
//                到这里表示可以开始推流了
                VoipLog.log("$TAG joinRoom succ")
                // The business layer hears about the login before any existing streams are
                // dispatched. Its login handler therefore runs with remoteStreamIds still empty.
                if(roomType == VOIP_MODE){
                    VoipBusinessManager.onEngineLoginSucc()
                }else if(roomType == LIVE_MODE){
                    LiveBusinessManager.onEngineLoginSucc()
                }
                liveRoom?.setPlayVolume(100)
                ZegoSoundLevelMonitor.getInstance().start()
                isInEngineRoom = true
//                获取当前存在的所有流列表
                infoList?.forEach {
                    remoteStreamIds.add(it.streamID)
                    VoipLog.log("$TAG [onLoginCompletion] found streamInfo... streamId:${it.streamID} userId:${it.userID}")
                    dispatchStreamChange(true, it.userID.toLong())
                }
            }
        }
    }

    fun leaveRoom() {
        VoipLog.log("$TAG [leaveRoom].......................[END] isInEngineRoom:$isInEngineRoom")
        // Stamping leaveTime lets a login still in progress detect this leave and log out when it
        // completes.
        leaveTime = SystemClock.uptimeMillis()
        retryHandler?.removeCallbacksAndMessages(null)
//          关闭麦克风、扬声器和摄像头
        liveRoom?.enableMic(false)
        enableSpeaker(false)
        liveRoom?.enableCamera(false)
//          清空播放流ID集合
        playingStreamIds.clear()
        remoteStreamIds.clear()
        renderedStreamIds.clear()
        ZegoSoundLevelMonitor.getInstance().stop()
//          关闭预览
        liveRoom?.stopPreview()
        // Logout and the reset of the publishing flag happen only after a completed login.
        if(!isInEngineRoom) return
//        登出房间
        liveRoom?.logoutRoom()
//        还原条件标识
        isInEngineRoom = false
        isPublishing = false
    }

    fun startPublishStream() {
        val userId = AccountManager3.getInstance().uuid
        // The stream id is roomId_uuid. For example, room "r1" and uuid 42 give "r1_42". Before
        // any joinRoom, roomId is null and the id becomes "null_42".
        val streamId = toStreamId(userId.toString())
        VoipLog.log("$TAG [startPublishStream] streamId:$streamId")
        liveRoom?.startPublishing(streamId, AccountManager3.getInstance().displayName, ZegoConstants.PublishFlag.JoinPublish)
        // Capture volume is set after publishing starts.
        liveRoom?.setCaptureVolume(100)
    }

    fun stopPublishStream() {
        VoipLog.log("$TAG [stopPublishStream]")
        liveRoom?.stopPublishing()
        // The flag is cleared straight away rather than waiting for a callback.
        isPublishing = false
    }

    /**
     * isUpdate true means the user's stream appeared or became playable again; false means it was
     * removed.
     */
    private fun dispatchStreamChange(isUpdate: Boolean, uid : Long) {
        if(roomType == VOIP_MODE){
            VoipBusinessManager.onEngineStreamUpdate(isUpdate, uid)
        }else if(roomType == LIVE_MODE){
            LiveBusinessManager.onEngineStreamUpdate(isUpdate, uid)
        }
    }

    fun stopPlayingStream(uid: Long){
        VoipLog.log("$TAG [stopPlayingStream] uid:$uid")
        // The uid becomes roomId_uid. The stream stays in remoteStreamIds, so a later bind call
        // can play it again.
        var streamId = uid.toString()
        streamId = toStreamId(streamId)
        liveRoom?.stopPlayingStream(streamId)
        playingStreamIds.remove(streamId)
    }

//    是否已经渲染了stream
    fun isRenderedStream(streamId: String?) : Boolean{
        // Accepts either a bare uid or a full stream id, because toStreamId adds the room prefix
        // only when there is no underscore.
        if(streamId != null){
            val newStreamId = toStreamId(streamId)
            if(renderedStreamIds.contains(newStreamId)){

                return true
            }
        }
        return false
    }

//    开始播放远端音频流(不需要渲染)
    fun bindRemoteAudioStream(userId: String?) {
        // Plays audio only, with a null view. For a stream already playing, updatePlayView with
        // null detaches any attached view instead of restarting playback.
        VoipLog.log("$TAG [bindRemoteAudioStream] userId:$userId")
        if(userId != null){
            val streamId = toStreamId(userId)
            if(!remoteStreamIds.contains(streamId)){
                VoipLog.log("[bindRemoteAudioStream] there is no such streamId:$streamId")
                return
            }

            if(playingStreamIds.contains(streamId)){
                liveRoom?.updatePlayView(streamId, null)

            }else{
                playingStreamIds.add(streamId)
                liveRoom?.startPlayingStream(streamId, null)
            }
        }
    }

    fun bindRemoteRenderView(renderView: TextureView?, userId: String?){
        VoipLog.log("$TAG [bindRemoteRenderView] userId:$userId")
        if(renderView == null){
            FriendiumLog.warn("$TAG [bindRemoteRenderView] renderView is null")
            return
        }

        if(userId != null){
            // The tag is set before the stream check, so the view is labelled with this user even
            // when no stream is available yet.
            renderView.tag = userId
            val streamId = toStreamId(userId)
            if(!remoteStreamIds.contains(streamId)){
                VoipLog.log("$TAG [bindRemoteRenderView] there is no such stream, streamId:$streamId")
                return
            }

            if(playingStreamIds.contains(streamId)){
                VoipLog.log("$TAG [bindRemoteRenderView] update play view streamId:$streamId")
                // The old view is detached with null before the new view is attached.
                liveRoom?.updatePlayView(streamId, null)
                liveRoom?.updatePlayView(streamId, renderView)

            }else{
                VoipLog.log("$TAG [bindRemoteRenderView] start play view streamId:$streamId")
                playingStreamIds.add(streamId)
                liveRoom?.startPlayingStream(streamId, renderView)
            }
            // Aspect-fill applies on both paths, for a fresh play and for a rebind.
            liveRoom?.setViewMode(ZegoConstants.ViewMode.AspectFill, streamId)
        }
    }


    fun bindLocalRenderView(renderView: TextureView?){
        VoipLog.log("$TAG [bindLocalRenderView]")
        if(renderView != null){
            // Local views are tagged with the uuid number, while remote views are tagged with the
            // userId string.
            renderView.tag = AccountManager3.getInstance().uuid
            // The preview is cleared first and then pointed at the new view before it starts.
            liveRoom?.setPreviewView(null)
            liveRoom?.setPreviewView(renderView)
            liveRoom?.setPreviewViewMode(ZegoConstants.ViewMode.AspectFill)
            liveRoom?.startPreview()
        }

    }

    fun changeRenderBind(renderViewA: TextureView?,
                         userIdA: String?,
                         renderViewB: TextureView?,
                         userIdB: String?){
        VoipLog.log("$TAG [changeRenderBind]")
        // Nothing happens when any of the four arguments is null; the call is only logged.
        if(renderViewA != null
            && userIdA != null
            && renderViewB != null
            && userIdB != null){
//            A,B 两渲染切换
            val streamIdA = toStreamId(userIdA)
            val streamIdB = toStreamId(userIdB)
            // Both user ids must be plain numeric uids, because each is converted with toLong. A
            // full stream id such as "r1_42" would throw.
            if(userIdA.toLong() == AccountManager3.getInstance().uuid){
                // If A is the local user, the preview moves to view B and B's remote stream moves
                // to view A. The next branch is the mirror case.
                swapPlayView(renderViewA, renderViewB, streamIdB)
            }else if(userIdB.toLong() == AccountManager3.getInstance().uuid){
                swapPlayView(renderViewB, renderViewA, streamIdA)
            }else{
                // When neither user is local, the two remote streams trade views, each detached
                // before being reattached.
                liveRoom?.updatePlayView(streamIdA, null)
                liveRoom?.updatePlayView(streamIdA, renderViewB)
                liveRoom?.setViewMode(ZegoConstants.ViewMode.AspectFill, streamIdA)

                liveRoom?.updatePlayView(streamIdB, null)
                liveRoom?.updatePlayView(streamIdB, renderViewA)
                liveRoom?.setViewMode(ZegoConstants.ViewMode.AspectFill, streamIdB)
            }
//            A、B 的tag 换一下
            renderViewA.tag = userIdB
            renderViewB.tag = userIdA
        }else{
            VoipLog.log("$TAG [changeRenderBind] renderViewA:$renderViewA " +
                    " userIdA:$userIdA " +
                    " renderViewB:$renderViewB " +
                    " userIdB:$userIdB")
        }
    }

    /**
     * renderViewA currently shows the local preview and renderViewB the remote stream. They trade
     * places.
     */
    private fun swapPlayView(renderViewA: TextureView, renderViewB: TextureView, streamId: String){
//        A是自己 B是别人
        liveRoom?.setPreviewView(null)
        liveRoom?.setPreviewView(renderViewB)

        liveRoom?.setPreviewViewMode(ZegoConstants.ViewMode.AspectFill)

        liveRoom?.updatePlayView(streamId, null)
        liveRoom?.updatePlayView(streamId, renderViewA)
        liveRoom?.setViewMode(ZegoConstants.ViewMode.AspectFill, streamId)

    }

    fun muteVideo(){
        VoipLog.log("$TAG [muteVideo]")
        // The mute and unmute methods only switch the engine's camera or mic; no flag records the
        // state.
        liveRoom?.enableCamera(false)
    }

    fun muteAudio(){
        VoipLog.log("$TAG [muteAudio]")
        liveRoom?.enableMic(false)
    }

    fun unMuteVideo(){
        VoipLog.log("$TAG [unMuteVideo]")
        liveRoom?.enableCamera(true)
    }

    fun unMuteAudio(){
        VoipLog.log("$TAG [unMuteAudio]")
        liveRoom?.enableMic(true)
    }

    fun enableSpeaker(enable: Boolean) {
        // Both the engine and isSpeakerOn are updated, so leaveRoom's enableSpeaker(false) also
        // clears the flag.
        liveRoom?.enableSpeaker(enable)
        ZegoEngineManager.isSpeakerOn = enable
    }

    fun setSpeaker(outputToSpeaker: Boolean) {
        // Bluetooth headset state is only logged, not acted on, and isSpeakerOn is left unchanged.
        VoipLog.log("$TAG [setSpeaker] speakerOut:$outputToSpeaker  isBluetoothScoOn:${isBluetoothScoOn()}")
        liveRoom?.setBuiltInSpeakerOn(outputToSpeaker)
    }

    private fun isBluetoothScoOn() : Boolean {
        // With no Bluetooth adapter, the result is false.
        val bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ?: return false
        val state = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)
        // Any headset profile state other than disconnected counts as on, including connecting and
        // disconnecting.
        return state != BluetoothAdapter.STATE_DISCONNECTED
    }

    fun switchCamera(){
        // The flag is flipped before the call, so each switch asks the engine for the opposite
        // camera from the last request.
        frontCamera = !frontCamera
        liveRoom?.setFrontCam(frontCamera)
    }

    fun clearLocalRenderView(localView: TextureView?){
    }

    private fun toStreamId(s: String): String {
        // Adds the current room as a prefix. For example, with roomId "r1", "42" becomes "r1_42",
        // while "r1_42" stays as it is.
        return if (s.contains("_")) s else "${roomId}_$s"
    }

//    streamId 格式为 roomId_uid，取出其中的uid
    private fun parseUid(s: String): Long {
        // Returns the digits after the first underscore, so "r1_42" gives 42, "42" gives 42 and an
        // empty string gives 0. A roomId that itself contains "_" leaves non-digits in the
        // substring, and toLong then throws.
        return if (TextUtils.isEmpty(s)) 0 else if (!s.contains("_")) s.toLong() else s.substring(s.indexOf("_") + 1).toLong()
    }

}
