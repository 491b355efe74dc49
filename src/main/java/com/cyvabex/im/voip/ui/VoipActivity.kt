/*
 * Runs the full-screen voice and video call screen, which a presenter drives through the
 * VoipUiCallback methods. An incoming intent is turned into call parameters and handed to a
 * VoipPresenter. The presenter then calls back here to switch between ringing, in-call, audio and
 * video layouts, and to attach or detach per-user render cells. Those cells live in two maps keyed
 * by the user's uid as a string, and the large TextureView's tag marks which uid it currently
 * shows. A main-thread Handler schedules auto-hiding of the video controls and a check after
 * entering picture-in-picture. The proximity sensor drives a screen-off wake lock during audio
 * calls. Minimizing goes either to picture-in-picture or to a floating window, and a one-shot flag
 * makes sure cleanup runs only once whether it starts in onPause or in onDestroy.
 */
package com.cyvabex.im.voip.ui

import android.app.Activity
import android.app.Dialog
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.PowerManager
import android.text.TextUtils
import android.util.Rational
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick
import butterknife.Unbinder

import com.alibaba.android.arouter.facade.annotation.Route
import com.gyf.immersionbar.ImmersionBar
import com.cyvabex.im.R
import com.cyvabex.im.account.AccountManager3
import com.cyvabex.im.cache.avatar.AvatarCache
import com.cyvabex.im.cache.user.UserCache
import com.cyvabex.im.library.fresco.FrescoUtils
import com.cyvabex.im.library.fresco.MLDraweeView
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.library.log.VoipLog
import com.cyvabex.im.live.LiveBusinessManager
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils
import com.cyvabex.im.util.ClickThrottle
import com.cyvabex.im.util.DisplayUtils
import com.cyvabex.im.util.LocaleUtils
import com.cyvabex.im.util.MessageCallback
import com.cyvabex.im.util.PermissionHelper
import com.cyvabex.im.voip.VoipAnimUtils
import com.cyvabex.im.voip.VoipBusinessManager
import com.cyvabex.im.voip.VoipConfig
import com.cyvabex.im.voip.VoipFloatWindow
import com.cyvabex.im.voip.VoipUtils
import com.cyvabex.im.voip.callback.SlideCallback
import com.cyvabex.im.voip.callback.SlideMoveCallback
import com.cyvabex.im.voip.callback.VoipPermissionListener
import com.cyvabex.im.voip.dialog.VoipDialog
import com.cyvabex.im.voip.VoipPhoneStateManager
import com.cyvabex.im.voip.room.RoomUser
import com.cyvabex.im.voip.widget.RemoteAudioView
import com.cyvabex.im.voip.widget.RemoteVideoView
import com.cyvabex.im.voip.widget.ScaleImageView
import com.cyvabex.im.voip.widget.ScaleTextView
import com.cyvabex.im.voip.widget.SlideAnswerView
import com.cyvabex.im.voip.widget.TrumpetVoiceView
import com.cyvabex.im.zego.ZegoEngineManager

import java.util.Locale

import kotlin.jvm.JvmField

/**
 * Reached through the ARouter path below. The activity is also its own sensor listener, click and
 * touch listener and slide-answer callback, so every one of these events lands in this class.
 */
@Route(path = "/cyvabex_frienduim/voip")
class VoipActivity : AppCompatActivity(), SensorEventListener, View.OnClickListener, View.OnTouchListener, SlideCallback, VoipUiCallback {

    /**
     * Taken in onCreate and set back to null in destroyResources; the sensor stays null on devices
     * without a proximity sensor, which stops onStart from registering.
     */
    private var sensorManager: SensorManager? = null
    private var proximitySensor: Sensor? = null
    /**
     * A proximity screen-off wake lock that is acquired and released only from onSensorChanged and
     * destroyResources.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var powerManager: PowerManager? = null
    private val logTag = "[VoipActivity] "
    /**
     * Set once destroyResources has run, so a second call from onDestroy after a finishing onPause
     * does nothing.
     */
    private var mFlagIsDestroyed = false
    /**
     * Time in milliseconds, 10 seconds, that the video controls stay visible before the hide
     * message fires.
     */
    private val hideControlDelay: Long = 10000
    /**
     * The Message.what codes handled by the Handler built in initViews.
     */
    val hideControlMsg = 100
    val pipCheckMsg = 110
    private var handler: Handler? = null
    /**
     * Holds the latest switch-video dialog so hideAll can dismiss it before a new one replaces it.
     */
    private var callDialog: VoipDialog? = null
    /**
     * Small video cells keyed by uid string. onClick moves an entry to a new key when a cell and
     * the large view swap streams, so a key names the stream a cell shows, not the view it was
     * created for.
     */
    val remoteVideoViews = HashMap<String, RemoteVideoView?>()
    /**
     * Audio cells keyed by uid string, added in addRemoteView and removed in setSpeaking.
     */
    val remoteAudioViews = HashMap<String, RemoteAudioView?>()
    /**
     * Both lists are filled in initViews. Several views sit in both lists, so
     * setVideoModeVisibility must hide one list before showing the other.
     */
    private val audioModeViews = ArrayList<View>()
    private val videoModeViews = ArrayList<View>()
    /**
     * Records whether the duration text is meant to be on screen; removeRemoteView only reveals
     * the text while this is true.
     */
    private var durationVisible = false
    /**
     * Slide distance worked out by closeVideoControl and reused by showVideoControl so the top
     * views return by the same amount; it stays 0 until the controls have been hidden once.
     */
    private var controlTranslation: Float = 0.toFloat()

    /**
     * Used only to post the delayed phone-state setup from onCreate onto the main thread.
     */
    @JvmField @BindView(R.id.root_view) var mRootView: View? = null

    // top state view
    @JvmField @BindView(R.id.img_avatar_target) var mImgAvatar: MLDraweeView? = null
    @JvmField @BindView(R.id.trupmet_voice_view) var mImgVoiceView: TrumpetVoiceView? = null
    /**
     * Its tag holds the uid of the user shown at the top, set in showUserInfo and compared in
     * setRemoteSpeaking.
     */
    @JvmField @BindView(R.id.txt_name_target) var mTxtNameView: TextView? = null
    @JvmField @BindView(R.id.txt_voip_state) var mTxtLargeStateView: TextView? = null
    @JvmField @BindView(R.id.img_zoom) var mImgZoom: AppCompatImageView? = null

    // audio view
    @JvmField @BindView(R.id.layout_audio_remote) var mLayoutAudioRemoteView: LinearLayout? = null
    @JvmField @BindView(R.id.audio_dependon_view) var mLayoutAudioDependView: View? = null

    // video  view
    @JvmField @BindView(R.id.txt_voip_duration) var mTxtDuration: TextView ?= null
    @JvmField @BindView(R.id.img_large_avatar) var mLargeAvatar: MLDraweeView ?= null
    @JvmField @BindView(R.id.img_large_cameraoff) var mLargeCameraOff: ImageView ?= null
    @JvmField @BindView(R.id.shadow_top) var mShadowTop: View? = null
    @JvmField @BindView(R.id.shadow_bottom) var mShadowBottom: View? = null
    @JvmField @BindView(R.id.shadow_full) var mShadowFull: View? = null
    @JvmField @BindView(R.id.layout_render_remote) var mLayoutVideoRemoteView: LinearLayout? = null
    /**
     * Large render surface. Its tag is read as a uid in numeric string form, and either the local
     * preview or one remote stream is bound to it; releaseRenderViews sets it to null.
     */
    @JvmField @BindView(R.id.video_stream_caller) var mVideoStreamCallerView: TextureView? = null

    // bottom common view
    @JvmField @BindView(R.id.img_add_person) var mImgAddPerson: AppCompatImageView? = null

    // answer view
    @JvmField @BindView(R.id.layout_ring_action) var mLayoutRing: View? = null
    @JvmField @BindView(R.id.txt_swipe_down) var mTxtSwipeDown: TextView? = null
    @JvmField @BindView(R.id.txt_swipe_up) var mTxtSwipeUp: ScaleTextView? = null
    @JvmField @BindView(R.id.slide_answer_video) var mSlideAnswerView: SlideAnswerView? = null
    @JvmField @BindView(R.id.slide_shadow) var mSlideVideoShadow: View? = null
    @JvmField @BindView(R.id.img_answer_by_audio) var mAnswerByAudioBg: ScaleImageView? = null
    @JvmField @BindView(R.id.txt_answer_by_audio) var mAnswerByAudio: ScaleTextView? = null

    // audio control view
    @JvmField @BindView(R.id.layout_audio_control) var mLayoutAudioControl: View? = null
    @JvmField @BindView(R.id.img_audio_turn_video_on) var mImgAudioOpenCamera: ImageView? = null
    @JvmField @BindView(R.id.img_audio_mute_microphone) var mImgAudioMuteAudio: AppCompatImageView? = null
    @JvmField @BindView(R.id.img_audio_voice_loud) var mImgAudioLoudVoice: AppCompatImageView? = null

    // video control view
    @JvmField @BindView(R.id.layout_video_control) var mLayoutVideoControl: View? = null
    @JvmField @BindView(R.id.img_video_mute_audio) var mImgVideoMuteAudio: AppCompatImageView? = null
    @JvmField @BindView(R.id.img_video_mute_video) var mImgVideoMuteVideo: View? = null

    // bottom common view
    @JvmField @BindView(R.id.img_voip_hangup) var mImgHangupView: View? = null

    /**
     * Set when a slide-answer had no permission yet; onResume and onRequestPermissionsResult then
     * retry the answer.
     */
    private var mFlagNeedAnswerAuto = false
    /**
     * Set when minimizing had to show a permission dialog; checkNeedZoomAuto clears it and tries
     * once more without prompting.
     */
    private var mFlagNeedZoomAuto = false
    /**
     * Set by onNewIntent so the following onResume skips the automatic minimize once, then cleared
     * there.
     */
    private var mFlagIsNewIntent = false

    /**
     * Created on the first dispatched intent and kept for later intents; other classes may read it
     * but only this class assigns it.
     */
    var presenter: VoipPresenter? = null
        private set
    private var unbinder: Unbinder? = null
    /**
     * The overlay or picture-in-picture permission dialog; onStart dismisses it once either
     * permission is present.
     */
    private var floatPermissionDialog: Dialog? = null
    /**
     * While true, leaving through Home minimizes the call. Set to false before leaving on purpose
     * (the friend picker, settings) and back to true in onStart, onActivityResult and
     * onRequestPermissionsResult.
     */
    var isUserLeaveWork: Boolean = true
        set(userLeaveHint) {
            field = userLeaveHint
        }
    /**
     * Result of the last picture-in-picture check. When false, minimizeVoip offers the overlay
     * dialog instead of entering picture-in-picture again; answering a call sets it back to true.
     */
    var isPipEnable = true

    /**
     * The steps run in order: engine, window flags, layout and view binding, views, sensors,
     * receiver, and the intent last, so presenter callbacks started by the intent find views,
     * Handler and sensor fields ready.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        FriendiumLog.verbose("$logTag [init]...:$this")
        super.onCreate(savedInstanceState)
        // The call engine is initialised before anything else so the presenter can use it as soon
        // as the intent is dispatched.
        ZegoEngineManager.init(application)
        // Keeps the screen on and lets the call show over the lock screen and wake the display.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            (getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                    "chatapp:voip")
        }
        setContentView(R.layout.voip_activity)
        // Binding must come before initViews, which casts every bound view to a non-null View; a
        // view missing from the layout makes those casts throw.
        unbinder = ButterKnife.bind(this)
        setStatusBarStyle(false)
        initViews()
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        proximitySensor = sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // This is the wake lock onSensorChanged acquires when something covers the sensor during
        // an audio call.
        wakeLock = powerManager?.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "com.example.im:audio")
        // Phone-state setup runs 500 ms later on the main thread through the root view's queue; it
        // does not run if the root view was not bound.
        mRootView?.postDelayed({
            VoipPhoneStateManager.init(this, true, true) }, 500)
        // Paired with unregisterHeadsetReceiver in destroyResources, which the destroyed flag
        // keeps to a single call.
        registerHeadsetReceiver()
        dispatchCallIntent(intent)
    }

    /**
     * The same activity instance takes a new call intent; the flag makes the next onResume skip
     * the automatic minimize meant for the previous call.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        FriendiumLog.verbose("$logTag [onNewIntent]")
        mFlagIsNewIntent = true
        if (intent != null) {
            dispatchCallIntent(intent)
        }
    }
    
    private fun registerHeadsetReceiver() {
        registerReceiver(mHeadsetReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
    }

    private fun unregisterHeadsetReceiver() {
        unregisterReceiver(mHeadsetReceiver)
    }

    /**
     * Clears the previous call's parameters before reading new ones. Missing extras fall back to
     * defaultCallType for the action, false for both flags, 0 for both ids and null for the invite
     * list, and the presenter is reused if it already exists.
     */
    private fun dispatchCallIntent(intent: Intent) {
        VoipBusinessManager.resetCallParams()
        if (presenter == null) {
            presenter = VoipPresenter(this)
        }
        val action = intent.getIntExtra(VoipConfig.actionKey, VoipConfig.defaultCallType)
        val isCaller: Boolean = intent.getBooleanExtra(VoipConfig.isCallerKey, false)
        val isAudioOnly: Boolean = intent.getBooleanExtra(VoipConfig.isAudioOnlyKey, false)
        val roomCreatorId: Long = intent.getLongExtra(VoipConfig.roomCreatorIdKey, 0)
        val roomInviteId: Long = intent.getLongExtra(VoipConfig.roomInviteIdKey, 0)
        val roomInviteIds: ArrayList<String>? = intent.getStringArrayListExtra(VoipConfig.roomInviteIdsKey)
        presenter!!.startLoad(action, isCaller, isAudioOnly, roomCreatorId, roomInviteId, roomInviteIds)
    }

    /**
     * true gives a white status bar with dark icons, false a transparent bar. Callers pass the
     * audio-only or one-mode flag, so the audio layout gets the white bar, while onCreate starts
     * with the transparent one.
     */
    private fun setStatusBarStyle(isVideoLayout: Boolean) {
        if (isVideoLayout) {
            ImmersionBar.with(this).statusBarColor(R.color.white).statusBarDarkFont(true, 0.2f).init()
        } else {
            ImmersionBar.with(this).statusBarColor(R.color.transparent).init()
        }
    }

    /**
     * Needs ButterKnife binding to have run, because each list entry is cast to non-null View.
     */
    private fun initViews() {
        if (mSlideAnswerView != null) {
            mSlideAnswerView!!.setSlideCallback(this)
        }
        // The camera mute button stays disabled until updateLocalState sees the local user
        // accepted.
        mImgVideoMuteVideo!!.isEnabled = false
        audioModeViews.add(mImgAvatar as View)
        audioModeViews.add(mImgVoiceView as View)
        audioModeViews.add(mTxtNameView as View)
        audioModeViews.add(mImgZoom as View)
        audioModeViews.add(mTxtLargeStateView as View)
        audioModeViews.add(mImgAddPerson as View)
        audioModeViews.add(mLayoutRing as View)
        audioModeViews.add(mLayoutAudioControl as View)
        audioModeViews.add(mLayoutAudioRemoteView as View)
        audioModeViews.add(mLayoutAudioDependView as View)
        audioModeViews.add(mImgHangupView as View)
        audioModeViews.add(mSlideAnswerView as View)
        videoModeViews.add(mImgZoom as View)
        videoModeViews.add(mImgAddPerson as View)
        videoModeViews.add(mTxtLargeStateView as View)
        videoModeViews.add(mLayoutRing as View)
        videoModeViews.add(mLayoutVideoControl as View)
        videoModeViews.add(mLayoutVideoRemoteView as View)
        videoModeViews.add(mShadowTop as View)
        videoModeViews.add(mShadowBottom as View)
        videoModeViews.add(mShadowFull as View)
        videoModeViews.add(mVideoStreamCallerView as View)
        videoModeViews.add(mLargeAvatar as View)
        videoModeViews.add(mLargeCameraOff as View)
        videoModeViews.add(mImgHangupView as View)
        videoModeViews.add(mSlideAnswerView as View)
        videoModeViews.add(mAnswerByAudio as View)
        // Both camera buttons start dimmed to alpha 0.2 and disabled.
        setCameraButtonsEnabled(false)
        // Offset is the slider's vertical displacement, negative while dragging up. With
        // acceptDistance 200, minOffset is -120; the swipe-down hint fades as |offset| grows and
        // reaches alpha 0 at 40 px, so at offset -20 its alpha is 0.5.
        mSlideAnswerView?.setSlidMoveCallBack(object : SlideMoveCallback {
            override fun onSlideMove(offset: Float, isSlideUp: Boolean) {
                mSlideVideoShadow?.translationY = offset
                // minOffset is minus 60% of the accept distance, or 0 when the slider view is
                // missing.
                val minOffset: Int = mSlideAnswerView?.acceptDistance?.times(0.6)?.times(-1)?.toInt() ?: 0
                val mMaxSize: Float = 40f
                var mOffsetScale: Float = Math.abs(offset) / mMaxSize
                if (mOffsetScale > 1) {
                    mOffsetScale = 1f
                }
                val alphaModify: Float = 1f - mOffsetScale
                mTxtSwipeDown?.alpha = alphaModify
                // A downward drag hides the up hint and the answer-by-audio option entirely.
                if (offset > 0) {
                    mTxtSwipeUp?.alpha = 0f
                    mAnswerByAudio?.alpha = 0f
                    mAnswerByAudioBg?.alpha = 0f
                    return
                }
                mTxtSwipeUp?.alpha = 1f
                mAnswerByAudio?.alpha = 1f
                if (isSlideUp) {
                    // Less than 60% of the way up: the up hint follows the finger at full size.
                    if (offset > minOffset) {
                        resetSlideViews()
                        mTxtSwipeUp?.translationY = offset
                    } else {
                        // Past 60%, scale drops linearly to 0 at the accept distance. With
                        // acceptDistance 200 and offset -160, scale is 40 / 80 = 0.5; clamping
                        // keeps it between 0 and 1.
                        var scale = (mSlideAnswerView!!.acceptDistance - Math.abs(offset)) / (mSlideAnswerView!!.acceptDistance - Math.abs(minOffset))
                        if (scale > 1) {
                            scale = 1f
                        }
                        if (scale < 0) {
                            scale = 0f
                        }
                        mAnswerByAudio?.setScale(scale)
                        mAnswerByAudio?.alpha = scale
                        mAnswerByAudio?.translationY = 0f
                        mAnswerByAudioBg?.setScale(scale)
                        mAnswerByAudioBg?.alpha = scale
                        mAnswerByAudioBg?.translationY = 0f
                        mTxtSwipeUp?.alpha = scale
                        mTxtSwipeUp?.setScale(scale)
                        // Beyond minOffset the hint moves at half the finger's speed; at offset
                        // -160 it sits at -120 + (-40 / 2) = -140.
                        mTxtSwipeUp?.translationY = minOffset + ((offset - minOffset) / 2)
                    }
                } else {
                    // Moving back down restores full size, shows the audio option again when it
                    // applies and lets the up hint follow the finger.
                    resetSlideViews()
                    if (canAnswerByAudio) {
                        mAnswerByAudio?.visibility = View.VISIBLE
                    }
                    mTxtSwipeUp?.visibility = View.VISIBLE
                    mTxtSwipeUp?.translationY = offset
                }
            }
        })
        // Touches on the large view toggle the video controls through onTouch.
        mVideoStreamCallerView?.setOnTouchListener(this)
        // The no-argument Handler takes the looper of the thread that builds it, which is the main
        // thread here because initViews runs from onCreate.
        handler = object: Handler() {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    hideControlMsg -> {
                        closeVideoControl()
                    }
                    // Fires 2 s after entering picture-in-picture. If the activity is not in that
                    // mode by then, isPipEnable becomes false and the next minimize shows the
                    // overlay dialog instead.
                    pipCheckMsg -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            FriendiumLog.verbose("$logTag check pip is succ ?? $isInPictureInPictureMode")
                            isPipEnable = isInPictureInPictureMode
                        }
                    }
                }
            }
        }
    }

    /**
     * Restores full scale and alpha of the answer hints; it does not touch the up hint's
     * translation, which each caller sets itself.
     */
    private fun resetSlideViews() {
        mAnswerByAudio?.setScale(1f)
        mAnswerByAudio?.alpha = 1f
        mAnswerByAudio?.translationY = 0f
        mAnswerByAudioBg?.setScale(1f)
        mAnswerByAudioBg?.alpha = 1f
        mAnswerByAudioBg?.translationY = 0f
        mTxtSwipeUp?.setScale(1f)
        mTxtSwipeUp?.alpha = 1f
    }

    /**
     * The uid goes into the name view's tag for setRemoteSpeaking. An empty avatar URL uses the
     * cached default avatar. The audio spacer and open-camera button are hidden until the room is
     * ready.
     */
    override fun showUserInfo(userInfo: RoomUser) {
        mTxtNameView?.tag = userInfo.uid
        EmojiUtils.setEmojiText(userInfo.name, mTxtNameView)
        if (TextUtils.isEmpty(userInfo.avatarUrl)) {
            mImgAvatar?.setImageBitmap(AvatarCache.getInstance().getUserAvatar(true))
        } else {
            FrescoUtils.loadAvatarUrl(userInfo.avatarUrl, mImgAvatar)
        }
        setFrontCamera(!VoipBusinessManager.isRoomReady)
    }

    /**
     * Writes the formatted call duration on every call, but shows the text only while
     * durationVisible is true, so hidden controls stay hidden.
     */
    override fun removeRemoteView(duration: Long) {
        mTxtDuration?.text = VoipUtils.formatDuration(duration)
        if (durationVisible){
            mTxtDuration?.visibility = View.VISIBLE
        }
    }

    /**
     * isOneMode selects the audio layout. Both branches hide the ringing actions, and the video
     * branch also hides the large camera-off overlay.
     */
    override fun setVideoState(isOneMode: Boolean, isp2p: Boolean) {
        mTxtDuration?.visibility = View.VISIBLE
        durationVisible = true
        setVideoModeVisibility(!isOneMode)
        updateTextColors(isOneMode)
        setImageAddPersonSrc(isOneMode, true)
        if (isOneMode) {
            mLayoutRing?.visibility = View.GONE
            setFrontCamera(!VoipBusinessManager.isRoomReady)
        } else {
            mLayoutRing?.visibility = View.GONE
            mLargeCameraOff?.visibility = View.GONE
            mLargeAvatar?.visibility = View.GONE
        }
        setStatusBarStyle(isOneMode)
    }

    /**
     * Wrapped in runOnUiThread so the presenter may call it from any thread. true gives the camera
     * button the half-white background, false clears it; the current user's render overlay is then
     * refreshed.
     */
    override fun setSpeakerOn(isSpeakerOn: Boolean) {
        FriendiumLog.verbose("$logTag [setLocalVideoMute] isMute:$isSpeakerOn")
        runOnUiThread {
            if (isSpeakerOn) {
                mImgVideoMuteVideo?.setBackgroundResource(R.drawable.bg_round_white_half_btn)
            } else {
                mImgVideoMuteVideo?.setBackgroundColor(0)
            }
            setRemoteMuteInfo(VoipBusinessManager.currentUser)
        }
    }

    /**
     * Builds the ringing layout, the one updateCallLayout picks for the ringing state.
     * Answer-by-audio is offered only for a one-to-one video call; controls, hangup and zoom are
     * hidden so only the slider remains, and only the audio icon rotates.
     */
    override fun setCameraState(isAudioOnly: Boolean, isp2p: Boolean) {
        FriendiumLog.verbose("$logTag  [showIncomingView] isAudioOnly $isAudioOnly isp2p2:$isp2p")
        setVideoModeVisibility(!isAudioOnly)
        updateTextColors(isAudioOnly)
        canAnswerByAudio = !isAudioOnly && isp2p
        mAnswerByAudio?.visibility = if (canAnswerByAudio) View.VISIBLE else View.GONE
        mImgZoom?.visibility = View.GONE
        setImageAddPersonSrc(isAudioOnly, true)
        if (isAudioOnly) {
            mLayoutAudioControl?.visibility = View.GONE
            mImgHangupView?.visibility = View.GONE
            mSlideAnswerView?.setIconBitmapRes(R.drawable.ic_answer_audio_white)?.setIconBitmapAboveRes(R.drawable.ic_answer_audio_green)?.setRotatable(true)
        } else {
            mLayoutVideoControl?.visibility = View.GONE
            mImgHangupView?.visibility = View.GONE
            mLargeCameraOff?.visibility = View.GONE
            mLargeAvatar?.visibility = View.GONE
            mSlideAnswerView?.setIconBitmapRes(R.drawable.ic_answer_video_white)?.setIconBitmapAboveRes(R.drawable.ic_answer_video_green)?.setRotatable(false)
        }
        setStatusBarStyle(isAudioOnly)
    }

    /**
     * Read by the slide callback to decide whether the answer-by-audio text may reappear.
     */
    var canAnswerByAudio = true
        private set

    /**
     * Builds the in-call layout. The add-person button keeps the disabled logo until the current
     * user has accepted. In video mode every small cell's render surface is shown and the
     * auto-hide countdown starts.
     */
    override fun setAudioEnabled(isAudioOnly: Boolean, isp2p: Boolean) {
        FriendiumLog.verbose("$logTag [showVoipingView] isAudioOnly:$isAudioOnly isp2p:$isp2p")
        setVideoModeVisibility(!isAudioOnly)
        updateTextColors(isAudioOnly)
        mTxtDuration?.visibility = View.VISIBLE
        adjustStateViewMargin()
        durationVisible = true
        mImgHangupView?.visibility = View.VISIBLE
        setImageAddPersonSrc(isAudioOnly, VoipBusinessManager.currentUser.state != VoipConfig.codeAccepted)
        if (VoipBusinessManager.currentUser.state == VoipConfig.codeAccepted) {
            mImgAddPerson?.visibility = View.VISIBLE
        }
        if (isAudioOnly) {
            mLayoutRing?.visibility = View.GONE
            setFrontCamera(!VoipBusinessManager.isRoomReady)
        } else {
            mLayoutRing?.visibility = View.GONE
            mLargeCameraOff?.visibility = View.GONE
            mLargeAvatar?.visibility = View.GONE
            setVideoEnabled(false)
            for ((_, value) in remoteVideoViews) {
                value?.setRenderVisibility(View.VISIBLE)
            }
            restartHideControlTimer()
        }
        setStatusBarStyle(isAudioOnly)
    }

    /**
     * In logo mode the button is disabled and shows a grey or coloured logo. Otherwise only the
     * icon changes, and refreshAddPersonEnable decides whether it is enabled.
     */
    private fun setImageAddPersonSrc(isAudioOnly: Boolean, isLogoShow: Boolean) {
        FriendiumLog.verbose("$logTag [setImageAddPersonSrc] isAudioOnly:$isAudioOnly isLogoShow:$isLogoShow")
        if (isLogoShow) {
            mImgAddPerson?.isEnabled = false
            if (isAudioOnly) {
                mImgAddPerson?.setImageResource(R.drawable.voip_app_logo_grey_svg)
            } else {
                mImgAddPerson?.setImageResource(R.drawable.voip_app_logo_svg)
            }
        } else {
            if (isAudioOnly) {
                mImgAddPerson?.setImageResource(R.drawable.voip_add_person_audio_select)
            } else {
                mImgAddPerson?.setImageResource(R.drawable.voip_add_person_video_select)
            }
        }
    }

    /**
     * Hides one list and then shows the other, so views in both lists end visible. For video, the
     * zoom button is hidden with the audio list and shown again with the video list; reversing the
     * order would leave it hidden.
     */
    private fun setVideoModeVisibility(isVideoShow: Boolean) {
        FriendiumLog.verbose("$logTag [showVideoView] isVideoShow:$isVideoShow")
        if (isVideoShow) {
            setViewsVisibility(false, audioModeViews)
            setViewsVisibility(true, videoModeViews)
        } else {
            setViewsVisibility(false, videoModeViews)
            setViewsVisibility(true, audioModeViews)
        }
        setVideoEnabled(false)
    }

    private fun setViewsVisibility(isViewShow: Boolean, showViews: ArrayList<View>) {
        FriendiumLog.verbose("$logTag [setViewsVisibility] isViewShow:$isViewShow")
        for (v in showViews) {
            v.visibility = if (isViewShow) View.VISIBLE else View.GONE
        }
    }

    /**
     * Runs on the UI thread. Muting gives the audio-layout button a grey round background and the
     * muted icon, and the video-layout button a half-white background; unmuting clears both.
     */
    override fun setLocalMute(isLocalMute: Boolean) {
        runOnUiThread {
            if (isLocalMute) {
                mImgVideoMuteAudio?.setBackgroundResource(R.drawable.bg_round_white_half_btn)
                mImgAudioMuteAudio?.setBackgroundResource(R.drawable.bg_round_grey_btn)
                mImgAudioMuteAudio?.setImageResource(R.drawable.ic_micro_mute_svg)
            } else {
                mImgAudioMuteAudio?.setBackgroundColor(0)
                mImgAudioMuteAudio?.setImageResource(R.drawable.ic_micro_unmute_svg)
                mImgVideoMuteAudio?.setBackgroundColor(0)
            }
        }
    }

    /**
     * Touches views directly with no runOnUiThread, so it must be called on the main thread.
     */
    override fun setMicState(isLoudVoice: Boolean) {
        if (isLoudVoice) {
            mImgAudioLoudVoice?.setBackgroundResource(R.drawable.bg_round_grey_btn)
            mImgAudioLoudVoice?.setImageResource(R.drawable.ic_voice_loud_true_svg)
        } else {
            mImgAudioLoudVoice?.setBackgroundColor(0)
            mImgAudioLoudVoice?.setImageResource(R.drawable.ic_voice_loud_false_svg)
        }
    }

    /**
     * Nothing is done in audio-only calls or for a null user. A uid present in the small-cell map
     * is handled as a small cell; any other uid is treated as the one in the large view.
     */
    override fun setRemoteMuteInfo(userInfo: RoomUser?) {
        FriendiumLog.verbose("$logTag [setRemoteMuteInfo] ....uid:${userInfo?.uid}")
        if (VoipBusinessManager.isAudioOnly){
            return
        }
        var isExit : Boolean
        userInfo?.apply {
            isExit = remoteVideoViews.containsKey(uid.toString())
            setRenderViewState(isExit, uid.toString(), isVideoOn, avatarUrl)
        }
    }

    /**
     * The small-cell path does nothing until the engine is ready and the engine reports this
     * stream as rendered; it then clears the cell and shows the camera-off avatar when the flag is
     * true. The large path shows or hides the overlay and avatar together and loads the blurred
     * avatar when shown.
     */
    private fun setRenderViewState(isSmallRenderView: Boolean, keyTag : String, isVideoMute: Boolean, avatarUrl: String?) {
        FriendiumLog.verbose("$logTag [setRenderViewState] isSmallRenderView:$isSmallRenderView keyTag:$keyTag isVideoMute:$isVideoMute")
        if (isSmallRenderView) {
            if(!VoipBusinessManager.isEngineReady){
                return
            }
            if (!ZegoEngineManager.isRenderedStream(keyTag)){
                return
            }
            val renderView = remoteVideoViews.get(keyTag)
            renderView?.clearState()
            if (isVideoMute) {
                renderView?.showCameraOff(avatarUrl)
            }
        }
        else {
            val visibility = if (isVideoMute) View.VISIBLE else View.GONE
            mLargeCameraOff?.visibility = visibility
            mLargeAvatar?.visibility = visibility
            if (isVideoMute) {
                loadLargeAvatar(avatarUrl)
            }
        }
    }

    /**
     * Whatever the argument, this only hides the full-screen shadow.
     */
    override fun setVideoEnabled(enable: Boolean) {
        mShadowFull?.visibility = View.GONE
    }

    /**
     * Shows the dialog for a video request this side started; its cancel button calls refuseCall.
     * The audio controls go INVISIBLE rather than GONE, so they keep their space. The local camera
     * is unmuted and bound through showControls to preview in the video view.
     */
    override fun reset() {
        FriendiumLog.verbose("$logTag [showVideoRequest]")
        hideAll()
        callDialog = VoipDialog.Builder(this)
                .title(resources.getString(R.string.call_switch_video_initiative))
                .negative(resources.getString(R.string.cancel), View.OnClickListener {
                    presenter?.refuseCall()
                })
                .build()
        callDialog?.show()
        setViewsVisibility(false, audioModeViews)
        mLayoutAudioControl?.visibility = View.INVISIBLE
        mImgHangupView?.visibility = View.GONE
        mTxtDuration?.visibility = View.GONE
        durationVisible = false
        mVideoStreamCallerView?.visibility = View.VISIBLE
        ZegoEngineManager.unMuteVideo()
        showControls()
    }

    /**
     * Shows the dialog for a video request from the other side. Switching needs the video
     * permission; once granted the switch goes ahead, and a denial changes nothing. The layout is
     * prepared the same way as in reset.
     */
    override fun showVideoResponse(userInfo: RoomUser) {
        FriendiumLog.verbose("$logTag [showVideoResponse] isFinishing:$isFinishing")
        // A finishing activity cannot show the dialog and never stops finishing, so the request is
        // dropped.
        if (isFinishing){
            return
        }
        hideAll()
        val message = String.format(resources.getString(R.string.call_switch_video_passive), userInfo.name)
        callDialog = VoipDialog.Builder(this)
                .title(message)
                .negative(resources.getString(R.string.cancel), View.OnClickListener { presenter?.finishCall(false) })
                .positive(resources.getString(R.string.switch_uppercase_button), View.OnClickListener {
                    if (VoipUtils.hasCallPermission(this@VoipActivity, false)) {
                        presenter?.finishCall(true)
                    } else {
                        VoipUtils.requestPermission(this@VoipActivity, false, object : VoipPermissionListener {
                            override fun onGranted() {
                                presenter?.finishCall(true)
                            }

                            override fun onDenied() {}
                        })
                    }
                })
                .build()
        callDialog?.show()
        setViewsVisibility(false, audioModeViews)
        mLayoutAudioControl?.visibility = View.INVISIBLE
        mImgHangupView?.visibility = View.GONE
        mTxtDuration?.visibility = View.GONE
        durationVisible = false
        mVideoStreamCallerView?.visibility = View.VISIBLE
        ZegoEngineManager.unMuteVideo()
        showControls()
    }

    /**
     * Dismisses only a showing dialog and keeps the reference, so a later call on a closed dialog
     * does nothing.
     */
    override fun hideAll() {
        val dialog = callDialog
        if (dialog != null && dialog.isShowing) {
            dialog.dismiss()
        }
    }

    /**
     * Always passes a null user to the state writers, so the text ends up in the large state
     * label. Acceptance enables the camera buttons and activates add-person, which stays hidden in
     * picture-in-picture. The other recognised states produce an end-cause or unstable-network
     * text, and any other state clears the label.
     */
    override fun updateLocalState(userInfo: RoomUser, isAudioOnly: Boolean, isp2p: Boolean) {
        FriendiumLog.verbose("$logTag [updateLocalState] state:${userInfo.state}"+
                "  endCause:${userInfo.endCause} isp2pWithInviteUser:$isp2p")
        updateTextColors(isAudioOnly)
        var stateStr = ""
        if (userInfo.state == VoipConfig.codeAccepted) {
            setCameraButtonsEnabled(true)
            setVideoEnabled(false)
            setImageAddPersonSrc(isAudioOnly, false)
            mImgAddPerson?.visibility = View.VISIBLE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode) {
                mImgAddPerson?.visibility = View.GONE
            }
        } else if (userInfo.state == VoipConfig.codeSuccess) {
            stateStr = getCallStateText(userInfo.endCause, isp2p)
        } else if (userInfo.state == VoipConfig.delayMillis) {
            stateStr = LocaleUtils.getLocalizedString(this, if (isp2p) R.string.your_network_unstable else R.string.unstable_network_note)
        }
        if (isAudioOnly) {
            updateRemoteAudioState(null, stateStr, isp2p)
        } else {
            updateRemoteVideoState(null, stateStr, isp2p)
        }
    }

    /**
     * Each recognised state code maps to one localized string. codeConnected and codeMissed leave
     * the text empty; codeMissed also enables the camera buttons, and codeCancel brings back the
     * video controls and takes its text from the end cause. An unrecognised state writes an empty
     * text.
     */
    override fun updateRemoteState(userInfo: RoomUser, isAudioOnly: Boolean, isp2p: Boolean) {
        FriendiumLog.verbose("$logTag [updateRemoteState] state:${userInfo.state} isAudioOnly:$isAudioOnly isp2p"+
                "WithInviteUser:$isp2p")
        var stateStr = ""
        if (userInfo.state == VoipConfig.codeBusy) {
            stateStr = LocaleUtils.getLocalizedString(this, R.string.call_state_dialing)
        } else if (userInfo.state == VoipConfig.codeHangup) {
            stateStr = LocaleUtils.getLocalizedString(this, R.string.call_state_ringing)
        } else if (userInfo.state == VoipConfig.codeConnected) {
        } else if (userInfo.state == VoipConfig.codeReject) {
            stateStr = LocaleUtils.getLocalizedString(this, R.string.call_state_connecting)
        } else if (userInfo.state == VoipConfig.codeMissed) {
            setCameraButtonsEnabled(true)
        } else if (userInfo.state == VoipConfig.codeCancel) {
            showVideoControl()
            stateStr = getCallStateText(userInfo.endCause, isp2p)
        } else if (userInfo.state == VoipConfig.codeTimeout) {
            stateStr = LocaleUtils.getLocalizedString(this, if (isp2p) R.string.this_person_network_unstable else R.string.unstable_network_note)
        }
        if (isAudioOnly) {
            updateRemoteAudioState(userInfo, stateStr, isp2p)
        } else {
            updateRemoteVideoState(userInfo, stateStr, isp2p)
        }
    }

    /**
     * Comparisons run in order and the first match wins. An end cause that matches none of them
     * shows the system-busy toast and returns an empty string, which clears the label.
     */
    private fun getCallStateText(endCause: Int, isp2p: Boolean): String {
        var stateStr: String
        if (endCause == VoipConfig.roleCaller) {
            stateStr = LocaleUtils.getLocalizedString(this, R.string.calllog_declined_type)
        } else if (endCause == VoipConfig.mediaTypeNone) {
            stateStr = LocaleUtils.getLocalizedString(this, R.string.call_state_disconnected)
        } else if (endCause == VoipConfig.roleCallee) {
            stateStr = LocaleUtils.getLocalizedString(this, R.string.call_state_disconnected)
        } else if (endCause == VoipConfig.codeFailed) {
            stateStr = LocaleUtils.getLocalizedString(this, R.string.call_state_failed)
        } else if (endCause == VoipConfig.CallAction.roleViewer) {
            stateStr = LocaleUtils.getLocalizedString(this, R.string.call_state_active)
        } else if (endCause == VoipConfig.CallAction.actionAccept) {
            stateStr = LocaleUtils.getLocalizedString(this, R.string.call_state_unavailable)
        } else if (endCause == VoipConfig.CallAction.actionReject) {
            stateStr = LocaleUtils.getLocalizedString(this, R.string.call_state_unanswered)
        } else if (endCause == VoipConfig.CallAction.actionHangup) {
            stateStr = LocaleUtils.getLocalizedString(this, if (isp2p) R.string.this_person_version_not_support else R.string.unsupported)
        } else if (endCause == VoipConfig.CallAction.actionBusy) {
            stateStr = LocaleUtils.getLocalizedString(this, R.string.call_state_disconnected)
        } else if (endCause == VoipConfig.CallAction.actionTimeout) {
            stateStr = LocaleUtils.getLocalizedString(this, R.string.call_state_unanswered)
        } else if (endCause == VoipConfig.CallAction.actionCancel) {
            stateStr = LocaleUtils.getLocalizedString(this, if (isp2p) R.string.version_not_support else R.string.version_not_support_groupcall)
        } else if (endCause == VoipConfig.windowSeconds) {
            stateStr = LocaleUtils.getLocalizedString(this, R.string.call_state_failed)
        } else {
            VoipUtils.showSystemBusyToast()
            stateStr = ""
        }
        return stateStr
    }

    /**
     * In a group call with a known uid, the text goes to that user's small cell, and only while
     * the current user is in the room or the call is active; otherwise it is dropped and logged.
     * In a one-to-one call, or with no user, it goes to the large label, whose margin is then
     * adjusted.
     */
    private fun updateRemoteVideoState(userInfo: RoomUser?, stateStr: String, isp2p: Boolean) {
        FriendiumLog.verbose("$logTag [updateRemoteVideoState] userInfo:${userInfo?.uid} stateStr:$stateStr"+
                " isp2pWithInviteUser:$isp2p")
        var uid = ""
        if (userInfo != null) {
            uid = userInfo.uid.toString()
        }
        if (!isp2p && !TextUtils.isEmpty(uid)) {
            // show state to remote user
            if (remoteVideoViews.containsKey(uid)) {
                if (VoipBusinessManager.currentUser.isInRoom || VoipBusinessManager.callState == VoipConfig.callStateActive) {
                    val renderView = remoteVideoViews.get(uid)
                    renderView?.setState(stateStr)
                }
            } else {
                FriendiumLog.verbose("$logTag [updateRemoteVideoState] did not find remoteView to set state...")
            }
        } else {
            // show state to current user
            mTxtLargeStateView?.text = stateStr
            adjustStateViewMargin()
        }
    }

    /**
     * Works like updateRemoteVideoState, except that a cancelled user's text is written to the
     * cell whatever the room or call state.
     */
    private fun updateRemoteAudioState(userInfo: RoomUser?, stateStr: String, isp2p: Boolean) {
        FriendiumLog.verbose("$logTag [updateRemoteAudioState] userInfo:${userInfo?.uid} stateStr:$stateStr")
        var uid = ""
        if (userInfo != null) {
            uid = userInfo.uid.toString()
        }
        if (!isp2p && !TextUtils.isEmpty(uid)) {
            // show state to remote user
            if (remoteAudioViews.containsKey(uid)) {
                if (userInfo != null && userInfo.state == VoipConfig.codeCancel) {
                    remoteAudioViews.get(uid)?.setState(stateStr)
                } else if (VoipBusinessManager.currentUser.isInRoom || VoipBusinessManager.callState == VoipConfig.callStateActive) {
                    remoteAudioViews.get(uid)?.setState(stateStr)
                    FriendiumLog.verbose("$logTag [updateRemoteAudioState] set remoteView state:$stateStr")
                }
            } else {
                FriendiumLog.verbose("$logTag [updateRemoteAudioState] did not find remoteView to set state...")
            }
        } else {
            // show state to current user
            mTxtLargeStateView?.text = stateStr
            adjustStateViewMargin()
        }
    }

    // hides an empty duration text and moves the state text down to take its place
    private fun adjustStateViewMargin() {
        // The cast needs the state label to be bound and laid out in a RelativeLayout; otherwise
        // it throws before any margin is set.
        val params = mTxtLargeStateView?.layoutParams as RelativeLayout.LayoutParams
        if (TextUtils.isEmpty(mTxtDuration?.text.toString())){
            mTxtDuration?.visibility = View.GONE
            params.topMargin = DisplayUtils.dpToPxDefault(20f)
        } else {
            params.topMargin = 0
        }
    }

    /**
     * Audio and video layouts use different text colours. The duration label's top margin is 0 for
     * audio and 20 dp for video, and the zoom icon switches between black and white. The cast
     * needs the duration label inside a RelativeLayout.
     */
    private fun updateTextColors(isAudioOnly: Boolean) {
        val txtDurationColor = ContextCompat.getColor(this, if (isAudioOnly) R.color.voip_audio_txt_color else R.color.voip_video_txt_color)
        val nameColor = ContextCompat.getColor(this, if (isAudioOnly) R.color.voip_audio_name_color else R.color.voip_audio_txt_color)
        mTxtNameView?.setTextColor(nameColor)
        mTxtLargeStateView?.setTextColor(txtDurationColor)
        mTxtDuration?.setTextColor(txtDurationColor)
        val swipeTipsColor = ContextCompat.getColor(this, if (isAudioOnly) R.color.swipe_tips else R.color.swipe_tips_video)
        mTxtSwipeUp?.setTextColor(swipeTipsColor)
        mTxtSwipeDown?.setTextColor(swipeTipsColor)
        val params = mTxtDuration?.layoutParams as RelativeLayout.LayoutParams
        if (isAudioOnly){
            params.topMargin = 0
            mImgZoom?.setImageResource(R.drawable.ic_zoom_black_svg)
        } else {
            params.topMargin = DisplayUtils.dpToPxDefault(20f)
            mImgZoom?.setImageResource(R.drawable.ic_zoom_white_svg)
        }
    }

    /**
     * Null users are ignored; others are handed to a RemoteViewUpdate posted to the UI thread.
     */
    override fun updateUserInfo(userInfo: RoomUser?, isAudionOnly: Boolean) {
        FriendiumLog.verbose("$logTag [updateUserInfo] userInfo:${userInfo?.uid} isAudionOnly:$isAudionOnly ")
        if (userInfo != null) {
            runOnUiThread(RemoteViewUpdate(userInfo, this, isAudionOnly))
        }
    }

    /**
     * When the uid matches the top user's tag, that user's speaker animation is switched and
     * nothing else. Otherwise the matching audio cell, if any, is switched. An animation is
     * started or stopped only when its state changes, so repeated reports do not restart it.
     */
    override fun setRemoteSpeaking(cacheUid: Long, active: Boolean) {
        if (mTxtNameView?.tag == cacheUid) {
            mImgVoiceView?.apply {
                if (active){
                    if (!isActive){
                        start()
                    }
                } else {
                    if (isActive){
                        stop()
                    }
                }
            }
            return
        }
        if (remoteAudioViews.containsKey(cacheUid.toString())){
            val renderView = remoteAudioViews.get(cacheUid.toString())
            renderView?.apply {
                if (active){
                    if (!isVoiceActive()){
                        startVoice()
                    }
                } else {
                    if (isVoiceActive()){
                        stopVoice()
                    }
                }
            }
        }
    }

    /**
     * Chooses where the local preview goes. With no tag, or a tag equal to the own uid, it binds
     * to the large view. Another string tag means the large view shows a remote user, so the
     * preview goes to the small cell keyed by that tag. A tag that is not a String binds nothing.
     * A string tag must be numeric, or toLong throws.
     */
    override fun showControls() {
        FriendiumLog.verbose("$logTag [bindLocalVideoStream]...")
        runOnUiThread {
            val tag = mVideoStreamCallerView?.tag
            if (tag != null) {
                if (tag is String) {
                    if (tag.toLong() == AccountManager3.getInstance().uuid) {
                        FriendiumLog.verbose("$logTag [bindLocalVideoStream]...in large view")
                        ZegoEngineManager.bindLocalRenderView(mVideoStreamCallerView)
                    } else {
                        FriendiumLog.verbose("$logTag [bindLocalVideoStream]...in small view")
                        val renderView = remoteVideoViews.get(tag)
                        ZegoEngineManager.bindLocalRenderView(renderView?.renderView)
                    }
                }
                return@runOnUiThread
            }
            FriendiumLog.verbose("$logTag [bindLocalVideoStream]...in large view ------")
            ZegoEngineManager.bindLocalRenderView(mVideoStreamCallerView)
        }
    }

    /**
     * Adds the target user as an audio cell and shows the other user at the top. With the audio
     * spacer and open-camera button hidden, the layout fits a group.
     */
    override fun moveUserToGroupRemote(targetUser: RoomUser, user: RoomUser) {
        FriendiumLog.verbose("$logTag [moveUserToGroupRemote]")
        addRemoteView(targetUser, true)
        showUserInfo(user)
        setFrontCamera(true)
    }

    /**
     * setSpeaking with the audio flag set removes this user's audio cell. The user then moves to
     * the top slot, and the spacer and open-camera button come back.
     */
    override fun moveUserToSingleTop(userInfo: RoomUser) {
        FriendiumLog.verbose("$logTag [moveUserToSingleTop]")
        setSpeaking(userInfo.uid, true)
        showUserInfo(userInfo)
        setFrontCamera(false)
    }

    /**
     * true hides the audio spacer and the open-camera button; false shows them.
     */
    override fun setFrontCamera(isGroupRemote: Boolean) {
        FriendiumLog.verbose("$logTag [moveAudioControl] toBootom:$isGroupRemote")
        mLayoutAudioDependView?.visibility = if (isGroupRemote) View.GONE else View.VISIBLE
        mImgAudioOpenCamera?.visibility = if (isGroupRemote) View.GONE else View.VISIBLE
    }

    override fun dismissDialog() {
        refreshAddPersonEnable()
    }

    /**
     * Enabled only while the engine is connected and the room has fewer than 4 users: with 3 users
     * it is enabled, with 4 it is disabled.
     */
    private fun refreshAddPersonEnable() {
        FriendiumLog.verbose("$logTag [checkAndSetAddPersonEnable] is current user connecting:${VoipBusinessManager.isEngineConnected}"+
                " total user:${VoipBusinessManager.roomUserCount}")
        if (!VoipBusinessManager.isEngineConnected) {
            mImgAddPerson?.isEnabled = false
            return
        }
        mImgAddPerson?.isEnabled = VoipBusinessManager.roomUserCount < 4
    }

    /**
     * Switches add-person to the active icon and re-checks whether it can be used. While the
     * ringing actions are visible nothing else changes. In the video layout the duration shows if
     * the controls are up, and a hide is scheduled.
     */
    override fun onHangup() {
        FriendiumLog.verbose("$logTag [onRoomConnectWithEngine]")
        setImageAddPersonSrc(VoipBusinessManager.isAudioOnly, false)
        refreshAddPersonEnable()
        if (mLayoutRing?.visibility == View.VISIBLE) {
            return
        }
        if (mLayoutAudioControl?.visibility == View.GONE) {
            if (mLayoutVideoControl?.visibility == View.VISIBLE) {
                mTxtDuration?.visibility = View.VISIBLE
                durationVisible = true
            }
            handler?.sendEmptyMessageDelayed(hideControlMsg, hideControlDelay)
        }
    }

    /**
     * Returns the existing view rather than adding a duplicate: the audio cell, the large view
     * when its tag matches, or the small cell. Because uid.toString() runs on a nullable value, a
     * null user is keyed as the string "null". Audio cells get a -25 dp top margin. null comes
     * back when the target container is not bound.
     */
    override fun addRemoteView(userInfo: RoomUser?, isAudioOnly: Boolean): View? {
        VoipLog.log("$logTag [addRemoteView] isAudioOnly:$isAudioOnly uid:${userInfo?.uid}")
        var renderView: View? = null
        if (isAudioOnly) {
            if (mLayoutAudioRemoteView != null) {
                if (remoteAudioViews.containsKey(userInfo?.uid.toString())) {
                    FriendiumLog.verbose("$logTag [addRemoteView] audio remoteView has exist ...")
                    return remoteAudioViews.get(userInfo?.uid.toString())
                }
                FriendiumLog.verbose("$logTag [addRemoteView] add audio view")
                val remoteAudioView = RemoteAudioView(this)
                remoteAudioView.visibility = View.VISIBLE
                remoteAudioViews.put(userInfo?.uid.toString(), remoteAudioView)
                val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParams.topMargin = DisplayUtils.dpToPxDefault(-25f)
                renderView = remoteAudioView
                mLayoutAudioRemoteView?.addView(remoteAudioView, layoutParams)
                remoteAudioView.setAvatar(userInfo?.avatarUrl)
            }
        } else if (mLayoutVideoRemoteView != null) {
            if (isSameViewTag(mVideoStreamCallerView?.tag, userInfo?.uid)) {
                FriendiumLog.verbose("$logTag [addRemoteView] video remoteView has exist ...big bg view")
                return mVideoStreamCallerView
            }
            if (remoteVideoViews.containsKey(userInfo?.uid.toString())) {
                FriendiumLog.verbose("$logTag [addRemoteView] video remoteView has exist ...small remote view")
                return remoteVideoViews.get(userInfo?.uid.toString())
            }
            FriendiumLog.verbose("$logTag [addRemoteView] add video view")
            val remoteVideoView = createVideoRemoteView()
            remoteVideoView.visibility = View.VISIBLE
            remoteVideoViews.put(userInfo?.uid.toString(), remoteVideoView)
            remoteVideoView.clearState()
            remoteVideoView.setAvatar(userInfo?.avatarUrl)
            renderView = remoteVideoView
        }
        refreshAddPersonEnable()
        return renderView
    }

    /**
     * Removes a user's cell, and only while a call is in progress. Audio cells are animated out
     * and dropped from the map right away. Video removal runs 500 ms later on the main looper; if
     * the uid has no small cell, the user was in the large view, so the local preview is bound
     * back there.
     */
    override fun setSpeaking(cacheUid: Long, isAudioOnly: Boolean){
        FriendiumLog.verbose("$logTag [removeRemoteView] uid:$cacheUid  isAudioOnly:$isAudioOnly isVoiping:${VoipBusinessManager.isInCall}")
        if (!VoipBusinessManager.isInCall) {
            return
        }
        if (isAudioOnly) {
            if (mLayoutAudioRemoteView != null && remoteAudioViews.containsKey(cacheUid.toString())) {
                val remoteView = remoteAudioViews.get(cacheUid.toString())
                VoipAnimUtils.dismissAudioView(remoteView, mLayoutAudioRemoteView)
                remoteAudioViews.remove(cacheUid.toString())
            }
        } else {
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                if (mLayoutVideoRemoteView != null) {
                    if (remoteVideoViews.containsKey(cacheUid.toString())) {
                        removeVideoRemoteView(cacheUid.toString())
                    } else {
                        removeVideoRemoteView("")
                        ZegoEngineManager.bindLocalRenderView(mVideoStreamCallerView)
                    }
                }
            }, 500)
        }
        refreshAddPersonEnable()
    }

    /**
     * The render is released before the cell animates out, and only then is the key removed; an id
     * with no cell changes nothing.
     */
    private fun removeVideoRemoteView(id: String) {
        if (remoteVideoViews.containsKey(id)) {
            val remoteView = remoteVideoViews.get(id)
            remoteView?.releaseRender()
            VoipAnimUtils.dismissVideoView(remoteView, mLayoutVideoRemoteView)
            remoteVideoViews.remove(id)
        }
    }

    /**
     * Cells are square, a third of the screen width less 40 dp: with a 1080 px screen at density
     * 3, (1080 - 120) / 3 = 320 px. A tap on a cell reaches onClick. The cell is added to the
     * container here, but the caller puts it in the map.
     */
    private fun createVideoRemoteView(): RemoteVideoView {
        FriendiumLog.verbose("$logTag [createAndAddVideoRemoteView]")
        val screenSize: Int = DisplayUtils.getRealScreenSize(this).x - DisplayUtils.dpToPxDefault(40f)
        val cellSize: Int = screenSize / 3
        val remoteVideoView = RemoteVideoView(this, cellSize, cellSize)
        val layoutParams = LinearLayout.LayoutParams(cellSize, cellSize)
        layoutParams.marginEnd = DisplayUtils.dpToPxDefault(10f)
        remoteVideoView.setOnRenderClickListener(this)
        mLayoutVideoRemoteView?.addView(remoteVideoView, layoutParams)
        return remoteVideoView
    }

    /**
     * Binds the remote stream to the user's small cell, or to the large view if its tag matches
     * the uid, or else to a new cell stored under the uid. A bind to an existing cell for a user
     * in codeMissed state also clears the cell's status text.
     */
    override fun bindRemoteVideoStream(remoteUser: RoomUser) {
        FriendiumLog.verbose("$logTag [bindRemoteVideoStream] uid:${remoteUser.uid}  mLayoutVideoRemoteView:$mLayoutVideoRemoteView")
        val uid = remoteUser.uid.toString()
        if (mLayoutVideoRemoteView != null) {
            if (remoteVideoViews.containsKey(uid)) {
                val remoteView = remoteVideoViews.get(uid)
                FriendiumLog.verbose("$logTag [bindRemoteVideoStream] bind to smallView uid:$uid to  renderView:${remoteView?.renderView}")
                ZegoEngineManager.bindRemoteRenderView(remoteView?.renderView, uid)
                if (remoteUser.state == VoipConfig.codeMissed) {
                    FriendiumLog.verbose("$logTag [bindRemoteVideoStream] clear remote state")
                    remoteView?.clearState()
                }
            } else {
                if (isSameViewTag(mVideoStreamCallerView?.tag, remoteUser.uid)) {
                    FriendiumLog.verbose("$logTag [bindRemoteVideoStream] bind to largeView uid:$uid to renderView:$mVideoStreamCallerView")
                    ZegoEngineManager.bindRemoteRenderView(mVideoStreamCallerView, uid)

                } else {
                    val remoteVideoView = createVideoRemoteView()
                    remoteVideoView.setAvatar(remoteUser.avatarUrl)
                    FriendiumLog.verbose("$logTag has no videoStreamview to bind uid:$uid, create new renderView to bind:${remoteVideoView.renderView}")
                    remoteVideoView.visibility = View.VISIBLE
                    setVideoEnabled(false)
                    remoteVideoViews.put(uid, remoteVideoView)
                    ZegoEngineManager.bindRemoteRenderView(remoteVideoView.renderView, uid)
                }
            }
        }
    }

    /**
     * In audio-only calls the engine binds the audio stream by uid string. For video the same
     * three targets are tried as in bindRemoteVideoStream, with addRemoteView creating the cell.
     * The large view is dereferenced with !!, so this must not run after releaseRenderViews.
     */
    override fun onRemoteStreamCreated(userInfo: RoomUser?) {
        VoipLog.log("$logTag [onRemoteStreamCreated] uid:${userInfo?.uid}")
        if (VoipBusinessManager.isAudioOnly) {
            ZegoEngineManager.bindRemoteAudioStream(userInfo?.uid?.toString())
        } else {
            if (mLayoutVideoRemoteView != null) {
                if (remoteVideoViews.containsKey(userInfo?.uid.toString())) {
                    FriendiumLog.verbose("$logTag [onRemoteStreamCreated] small render view")
                    val renderView = remoteVideoViews.get(userInfo?.uid.toString())
                    if (renderView != null) {
                        ZegoEngineManager.bindRemoteRenderView(renderView.renderView, userInfo?.uid?.toString())
                    }
                } else {
                    if (isSameViewTag(mVideoStreamCallerView!!.tag, userInfo?.uid)) {
                        FriendiumLog.verbose("$logTag [onRemoteStreamCreated] large render view")
                        ZegoEngineManager.bindRemoteRenderView(mVideoStreamCallerView, userInfo?.uid?.toString())
                    } else {
                        val renderView = addRemoteView(userInfo, false)
                        if (renderView != null && renderView is RemoteVideoView) {
                            ZegoEngineManager.bindRemoteRenderView(renderView.renderView, userInfo?.uid?.toString())
                        }
                    }
                }
            }
        }
    }

    /**
     * Only a String tag can match. Tag "42" with uid 42 gives true, while a Long tag or a null uid
     * gives false. A non-numeric string tag makes toLong throw.
     */
    private fun isSameViewTag(tagV: Any?, cacheUid: Long?): Boolean {
        var isSameView = false
        if (tagV != null && tagV is String && cacheUid != null) {
            val tagValue = tagV.toLong()
            if (tagValue == cacheUid) {
                isSameView = true
            }
        }
        return isSameView
    }

    /**
     * When the first video frame arrives, a small cell's status is cleared. Once the room is
     * ready, the cell is passed to onClick, which swaps it into the large view. For the large view
     * the avatar overlay is hidden, and an unknown user gets a new cell.
     */
    override fun onRemoteVidStreamFirstSample(userInfo: RoomUser?) {
        VoipLog.log("$logTag [onRemoteVidStreamFirstSample] uid:${userInfo?.uid}")
        if (mLayoutVideoRemoteView != null) {
            if (remoteVideoViews.containsKey(userInfo?.uid.toString())) {
                FriendiumLog.verbose("$logTag [onRemoteVidStreamFirstSample] small render view")
                val renderView = remoteVideoViews.get(userInfo?.uid.toString())
                if (renderView != null) {
                    renderView.clearState()
                    if (VoipBusinessManager.isRoomReady) {
                        onClick(renderView.renderView)
                    }
                }
            } else {
                if (isSameViewTag(mVideoStreamCallerView?.tag, userInfo?.uid)) {
                    FriendiumLog.verbose("$logTag [onRemoteVidStreamCreated] large render view")
                    mLargeAvatar?.visibility = View.GONE
                    mLargeCameraOff?.visibility = View.GONE
                } else {
                    val renderView = addRemoteView(userInfo, false)
                    if (renderView != null && renderView is RemoteVideoView){
                        renderView.clearState()
                    }
                }
            }
        }
    }

    /**
     * Ignored in audio-only calls. The controls come back and the user's avatar replaces the lost
     * video, either on the small cell or blurred on the large view.
     */
    override fun onRemoteStreamRemoved(userInfo: RoomUser?) {
        VoipLog.log("$logTag [onRemoteStreamRemoved] streamId:${userInfo?.uid}")
        if (VoipBusinessManager.isAudioOnly) {
            return
        }
        showVideoControl()
        if (mLayoutVideoRemoteView != null) {
            if (remoteVideoViews.containsKey(userInfo?.uid.toString())) {
                remoteVideoViews.get(userInfo?.uid.toString())?.setAvatar(userInfo?.avatarUrl)
            } else {
                if (isSameViewTag(mVideoStreamCallerView?.tag, userInfo?.uid)) {
                    loadLargeAvatar(userInfo?.avatarUrl)
                } else {
                    FriendiumLog.verbose("$logTag [onRemoteStreamRemoved] there is no video view")
                }
            }
        }
    }

    /**
     * An empty or null URL shows the default square avatar; otherwise Fresco loads a blurred
     * version.
     */
    private fun loadLargeAvatar(url: String?) {
        if (TextUtils.isEmpty(url)) {
            mLargeAvatar?.setImageResource(R.drawable.all_avatar_user_default_rect)
        } else {
            FrescoUtils.applyBlur(mLargeAvatar, url, 3, 15)
        }
    }

    /**
     * The answer is retried before the minimize, and the minimize is skipped when this resume came
     * from a new intent. The flag is then cleared, and the presenter re-checks permissions to
     * publish the local stream.
     */
    override fun onResume() {
        super.onResume()
        checkPermissionAndAcceptCall()
        if (!mFlagIsNewIntent) {
            checkNeedZoomAuto()
        }
        mFlagIsNewIntent = false
        presenter?.checkPermissionAndPushLocalStream(false)
    }

    private fun checkNeedZoomAuto() {
        FriendiumLog.verbose("$logTag [checkNeedZoomAuto] mFlagNeedZoomAuto:$mFlagNeedZoomAuto")
        if (!mFlagNeedZoomAuto) {
            return
        }
        mFlagNeedZoomAuto = false
        minimizeVoip(false)
    }

    /**
     * Does nothing unless a slide-answer is pending. The permission group depends on audio-only.
     * If it is granted, the permission dialog closes and the slide-answer is replayed through
     * onSlideAnswer.
     */
    private fun checkPermissionAndAcceptCall() {
        FriendiumLog.verbose("$logTag [checkPermissionAndAcceptCallAuto] mFlagNeedAnswerAuto:$mFlagNeedAnswerAuto")
        if (!mFlagNeedAnswerAuto) {
            return
        }
        // The two permission-type values are passed to PermissionHelper as they are.
        val permissionType = if (VoipBusinessManager.isAudioOnly) 4 else 6
        if (PermissionHelper.hasPermission(this, permissionType)) {
            VoipUtils.dismissPermissionDialog()
            if (mSlideAnswerView != null) {
                onSlideAnswer(mSlideAnswerView!!)
            }
        }
    }

    /**
     * Coming back to the foreground turns the minimize-on-leave behaviour back on. If the user
     * granted overlay or picture-in-picture permission elsewhere, the request dialog is closed.
     */
    override fun onStart() {
        super.onStart()
        isUserLeaveWork = true
        if (proximitySensor != null && sensorManager != null) {
            sensorManager!!.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL)
        }
        if (VoipUtils.canDrawOverlays(this) || VoipUtils.canPictureInPicture(this)) {
            if (floatPermissionDialog != null) {
                floatPermissionDialog!!.dismiss()
            }
        }
    }

    /**
     * The sensor listener lives from onStart to onStop, so the screen is not switched off while
     * the activity is in the background.
     */
    override fun onStop() {
        super.onStop()
        sensorManager?.unregisterListener(this)
    }

    /**
     * A reading of 0 counts as near. The wake lock is acquired only in audio-only calls, never
     * while ringing, and from Android N on not in picture-in-picture. Any non-zero reading
     * releases a held lock.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) {
            return
        }
        val value = event.values[0]
        if (value == 0.0f) {
            if (wakeLock == null) {
                return
            }
            if (VoipBusinessManager.callState == VoipConfig.codeRinging) {
                return
            }
            if (VoipBusinessManager.isAudioOnly && !wakeLock!!.isHeld()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (!isInPictureInPictureMode) {
                        wakeLock!!.acquire()
                    }
                    return
                }
                // Below Android N there is no picture-in-picture check, so the lock is taken
                // directly.
                wakeLock!!.acquire()
            }
        } else {
            if (wakeLock?.isHeld() == true) {
                wakeLock!!.release()
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    /**
     * Whatever the result, the pending steps are retried in the same order as in onResume:
     * publishing the local stream, answering, then minimizing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        FriendiumLog.verbose("$logTag [onRequestPermissionsResult]...")
        isUserLeaveWork = true
        presenter?.checkPermissionAndPushLocalStream(false)
        checkPermissionAndAcceptCall()
        checkNeedZoomAuto()
    }

    /**
     * A mode change means the pending picture-in-picture check is no longer needed, so it is
     * dropped. The app language is forced on the new configuration before super sees it. The
     * auto-hide timer is cancelled, and the presenter then rebuilds the layout for the new mode.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FriendiumLog.verbose(logTag + " [onPictureInPictureModeChanged] isInPictureInPictureMode:" + isInPictureInPictureMode
                    + "  activity isInPictureInPictureMode..:" + this.isInPictureInPictureMode)
        }
        handler?.removeMessages(pipCheckMsg)
        newConfig?.setLocale(Locale(LocaleUtils.getLanguageOrDefault(this)))
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        handler?.removeMessages(hideControlMsg)
        presenter?.setPipMode(isInPictureInPictureMode)
    }

    /**
     * Puts the app's chosen language back on both the resources and the new configuration after a
     * change.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        resources.configuration.setLocale(Locale(LocaleUtils.getLanguageOrDefault(this)))
        newConfig.setLocale(Locale(LocaleUtils.getLanguageOrDefault(this)))
        FriendiumLog.verbose(logTag + " [onConfigurationChanged] config:" + newConfig.locale + "  xxxxxx " + LocaleUtils.getLanguageOrDefault(this))
    }

    /**
     * In picture-in-picture every view is hidden except the avatar and state text for audio, or
     * the large video for video. Leaving picture-in-picture rebuilds the ringing or in-call layout
     * from the state. Audio cells stop their voice animation, and video schedules an auto-hide
     * once the engine is ready.
     */
    override fun updateCallLayout(isInPIP: Boolean, isAudioOnly: Boolean, isp2p: Boolean, state: Int) {
        FriendiumLog.verbose("$logTag [showViewInPIP] isInPIP:$isInPIP" + "  isAudioOnly:$isAudioOnly isp2p:$isp2p state:$state")
        if (isInPIP) {
            VoipUtils.dismissPermissionDialog()
            setViewsVisibility(false, audioModeViews)
            setViewsVisibility(false, videoModeViews)
            val views = remoteVideoViews.values
            for (remoteView in views) {
                remoteView?.renderView?.visibility = View.GONE
            }
            if (isAudioOnly){
                mImgAvatar?.visibility = View.VISIBLE
                mTxtLargeStateView?.visibility = View.VISIBLE
            } else {
                mVideoStreamCallerView?.visibility = View.VISIBLE
            }
            FriendiumLog.verbose("$logTag [showViewInPIP] visibility:${mLayoutVideoRemoteView?.visibility}")
        } else {
            if (state == VoipConfig.codeRinging) {
                setCameraState(isAudioOnly, isp2p)
            } else {
                setAudioEnabled(isAudioOnly, isp2p)
                if (isAudioOnly) {
                    for ((_,value) in remoteAudioViews) {
                        value?.stopVoice()
                    }
                } else {
                    if (VoipBusinessManager.isEngineReady){
                        handler?.sendEmptyMessageDelayed(hideControlMsg, hideControlDelay)
                    }
                }
            }
        }
        // Runs in both branches and shows the large camera-off overlay whenever the presenter's
        // check on the large view's tag returns true.
        if (presenter?.isVideoEnabled(mVideoStreamCallerView?.tag) == true) {
            mLargeAvatar?.visibility = View.VISIBLE
            mLargeCameraOff?.visibility = View.VISIBLE
        }
    }

    /**
     * With permission, the call is answered as is. Without it the slider snaps back, the
     * auto-answer flag is set and permission is requested; onResume or onRequestPermissionsResult
     * finishes the answer later.
     */
    override fun onSlideAnswer(view: View) {
        LiveBusinessManager.holdLiveForWhile()
        if (VoipUtils.hasCallPermission(this, VoipBusinessManager.isAudioOnly)) {
            isPipEnable = true
            if (presenter != null) {
                presenter!!.answerCall(true, true)
            }
        } else {
            (view as SlideAnswerView).resetSlide()
            mFlagNeedAnswerAuto = true
            VoipUtils.requestPermission(this, VoipBusinessManager.isAudioOnly)
        }
    }

    override fun onSlideReject(view: View) {
        if (presenter != null) {
            presenter!!.answerCall(false, true)
        }
    }

    /**
     * Swaps a tapped small cell with the large view. Both views need tags, and the tapped view
     * must be a TextureView. With a cell tagged "7" and the large view tagged "9", the engine
     * swaps the bindings, and the same cell moves from key "7" to key "9". The overlays of both
     * users are then refreshed.
     */
    override fun onClick(renderView: View?) {
        FriendiumLog.verbose("$logTag [onClick] start to change bind view...")
        val tagV = renderView?.tag
        val tagCaller = mVideoStreamCallerView?.tag
        if (tagV != null && tagCaller != null && renderView is TextureView) {
            ZegoEngineManager.changeRenderBind(renderView, tagV.toString(), mVideoStreamCallerView, tagCaller.toString())
            val viewCaller = remoteVideoViews.get(tagV)
            remoteVideoViews.remove(tagV)
            remoteVideoViews.put(tagCaller.toString(), viewCaller)
            setRemoteMuteInfo(VoipBusinessManager.getRoomUser(tagV.toString().toLong()))
            setRemoteMuteInfo(VoipBusinessManager.getRoomUser(tagCaller.toString().toLong()))
            return
        }
        FriendiumLog.verbose("$logTag [onClick] return ... tagV:$tagV  tagCaller:$tagCaller  tagv !is String:${tagV !is String}"+
                " tagCaller !is String:${tagCaller !is String}  renderView !is TextureView:${renderView !is TextureView}")
    }

    /**
     * Pressing Home during a call minimizes it, prompting for permission if needed, unless an
     * intended navigation turned the flag off.
     */
    override fun onUserLeaveHint() {
        FriendiumLog.verbose("$logTag [onUserLeaveHint] mFlagIsUserLeaveWork:" + isUserLeaveWork)
        if (isUserLeaveWork) {
            minimizeVoip(true)
        }
    }

    @OnClick(R.id.img_zoom)
    fun onClickZoom() {
        if (!ClickThrottle.shouldAllowAction()) {
            return
        }
        minimizeVoip(true)
    }

    /**
     * From Android O, without overlay permission: picture-in-picture is entered if allowed and not
     * known to fail; otherwise the overlay dialog is offered. Without picture-in-picture
     * permission the matching dialog is offered. Otherwise the overlay window replaces this
     * activity. needRequestPermission false never shows a dialog.
     */
    private fun minimizeVoip(needRequestPermission: Boolean) {
        FriendiumLog.verbose("$logTag [handleZoomClick] start to minimize voip ... needRequestPermission:$needRequestPermission")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !VoipUtils.canDrawOverlays(this)) {
            if (VoipUtils.canPictureInPicture(this)) {
                FriendiumLog.verbose("$logTag [handleZoomClick] has pip permission...start to enter pip mode\u3002\u3002 isPIPEnable:$isPipEnable")
                if (isPipEnable) {
                    val point = DisplayUtils.getRealScreenSize(this)
                    var rational = Rational(point.x, point.y)
                    // The ratio is kept between 1:2 and 2:1. A 1080x2340 screen gives about 0.46
                    // and is used as is, while 720x1800 gives 0.4 and becomes 1:2.
                    if (rational.toFloat() < 0.42) {
                        rational = Rational(1, 2)
                    }
                    if (rational.toFloat() > 2.38) {
                        rational = Rational(2, 1)
                    }
                    VoipLog.log("$logTag [handleZoomClick] start to enter pip mode.. rational:" + rational.toFloat())
                    enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(rational).build())
                    // Two seconds later the Handler checks whether picture-in-picture actually
                    // started and updates isPipEnable.
                    handler?.sendEmptyMessageDelayed(pipCheckMsg, 2000)
                    return
                }
                if (needRequestPermission) {
                    mFlagNeedZoomAuto = true
                    floatPermissionDialog = VoipUtils.showOverlayPermissionDialog(this, object : MessageCallback {
                        override fun callBack(msg: Message) {
                            handleZoomPermissionRequest("float", msg)
                            isUserLeaveWork = false
                        }
                    })
                }
                return
            }
            if (!needRequestPermission) {
                return
            }
            FriendiumLog.verbose("$logTag [handleZoomClick] do not has pip permission... start to show permission request dialog")
            mFlagNeedZoomAuto = true
            floatPermissionDialog = VoipUtils.showPipPermissionDialog(this, object : MessageCallback {
                override fun callBack(msg: Message) {
                    handleZoomPermissionRequest("PictureInPicture", msg)
                }
            })
            return
        }
        FriendiumLog.verbose("$logTag [handleZoomClick] system version: ${Build.VERSION.SDK_INT}")
        if (VoipUtils.canDrawOverlays(this)) {
            FriendiumLog.verbose("$logTag [handleZoomClick] start to show voip window ...")
            // The activity finishes before the floating window opens; the window gets the
            // application context, and the finishing pause releases this screen's resources.
            finish()
            VoipFloatWindow.show(applicationContext)
        } else {
            if (!needRequestPermission) {
                return
            }
            FriendiumLog.verbose("$logTag [handleZoomClick] has no float permssion, start to request ")
            mFlagNeedZoomAuto = true
            floatPermissionDialog = VoipUtils.showOverlayPermissionDialog(this, object : MessageCallback {
                override fun callBack(msg: Message) {
                    handleZoomPermissionRequest("float", msg)
                    isUserLeaveWork = false
                }
            })
        }
    }

    /**
     * Message what 0 means the user went to settings, so leaving is not taken as a minimize
     * request. 1 means declined, which clears the pending minimize and restores the flag. Other
     * values are ignored.
     */
    private fun handleZoomPermissionRequest(tag: String, msg: Message) {
        when (msg.what) {
            0 -> {
                VoipLog.log("$logTag [handleZoomPermissionRequest] [$tag] go to setting ...")
                isUserLeaveWork = false
            }
            1 -> {
                mFlagNeedZoomAuto = false
                isUserLeaveWork = true
                VoipLog.log("$logTag [handleZoomPermissionRequest] [$tag] decline ...")
            }
        }
    }

    /**
     * Answering by audio needs only the audio permission. Without it, permission is requested and
     * nothing is answered until the user taps again.
     */
    @OnClick(R.id.txt_answer_by_audio)
    fun onClickAnswerByAudio() {
        if (VoipUtils.hasCallPermission(this, true)) {
            if (presenter != null) presenter!!.answerCall(true, false)
        } else {
            VoipUtils.requestPermission(this, true)
        }
    }

    /**
     * The flag is cleared first so that opening the picker does not minimize the call; the
     * selection comes back in onActivityResult.
     */
    @OnClick(R.id.img_add_person)
    fun onClickAddPerson() {
        FriendiumLog.verbose("$logTag [onClickAddPerson]")
        if (!ClickThrottle.shouldAllowAction()) return
        isUserLeaveWork = false
        presenter?.inviteFriend(this)
    }

    @OnClick(R.id.img_video_change_camera)
    fun onClickChangeCamera() {
        FriendiumLog.verbose(logTag + " change Camera...")
        ZegoEngineManager.switchCamera()
        // Any control interaction restarts the 10-second hide countdown.
        restartHideControlTimer()
    }

    @OnClick(R.id.img_video_mute_video)
    fun onClickMuteCamera() {
        if (presenter != null) {
            presenter!!.toggleVideo()
        }
        restartHideControlTimer()
    }

    @OnClick(R.id.img_audio_voice_loud)
    fun onClickAudioSpeakOut() {
        if (presenter != null) {
            presenter!!.changeVoiceSpeakOut()
        }
    }

    /**
     * Asks the presenter to turn the call to video, but only once the video permission is present;
     * otherwise it only requests the permission.
     */
    @OnClick(R.id.img_audio_turn_video_on)
    fun onClickOpenCamera() {
        if (VoipUtils.hasCallPermission(this, false)) {
            if (presenter != null) {
                presenter!!.dismissCall()
            }
        } else {
            VoipUtils.requestPermission(this, false)
        }
    }

    /**
     * The same handler serves the mute buttons in both layouts; only the video layout has an
     * auto-hide timer to restart.
     */
    @OnClick(R.id.img_video_mute_audio, R.id.img_audio_mute_microphone)
    fun onClickMuteMicrophone() {
        if (presenter != null) {
            presenter!!.applyMicState()
        }
        if (!VoipBusinessManager.isAudioOnly) {
            restartHideControlTimer()
        }
    }

    /**
     * Consumes every event so the large view gets the whole gesture, and only a finger lift
     * toggles the controls.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (event?.actionMasked) {
            MotionEvent.ACTION_UP -> {
                toggleControlsVisibility()
            }
        }
        return true
    }

    /**
     * Ignored while the ringing actions show, and in the audio layout, where the audio controls
     * are visible. Hiding also cancels the pending hide; showing schedules a new one.
     */
    fun toggleControlsVisibility() {
        if (mLayoutRing?.visibility == View.VISIBLE) {
            return
        }
        if (mLayoutAudioControl?.visibility == View.GONE) {
            if (mLayoutVideoControl?.visibility == View.VISIBLE) {
                closeVideoControl()
                handler?.removeMessages(hideControlMsg)
            } else {
                showVideoControl()
                handler?.sendEmptyMessageDelayed(hideControlMsg, hideControlDelay)
            }
        }
    }

    // restarts the countdown that hides the video controls
    private fun restartHideControlTimer() {
        // Removing the pending message first leaves only one hide scheduled. Before the engine is
        // ready, nothing is scheduled.
        if (!VoipBusinessManager.isEngineReady) {
            return
        }
        handler?.removeMessages(hideControlMsg)
        handler?.sendEmptyMessageDelayed(hideControlMsg, hideControlDelay)
    }

    /**
     * Does nothing if the controls and hangup are already gone. Otherwise the bottom controls and
     * remote cells slide out over 400 ms and the top views fade out. The fullscreen flag then
     * hides the status bar.
     */
    private fun closeVideoControl() {
        FriendiumLog.verbose("$logTag [closeVideoControl] videoControl visibility:${mLayoutVideoControl?.visibility}")
        if (mLayoutVideoControl?.visibility == View.GONE && mImgHangupView?.visibility == View.GONE) {
            return
        }
        controlTranslation = VoipAnimUtils.computeTranslateDistance(mLayoutVideoControl, false)
        VoipAnimUtils.animateViewsOut(this, mutableListOf<View?>(mLayoutVideoControl, mImgHangupView), mutableListOf<View?>(mLayoutVideoRemoteView), controlTranslation, 400)
        VoipAnimUtils.animateOutView(mImgZoom, 400, true)
        VoipAnimUtils.animateOutView(mImgAddPerson, 400, true)
        VoipAnimUtils.animateOutView(mTxtLargeStateView, 400, true)
        VoipAnimUtils.animateOutView(mTxtDuration, 400, true)
        durationVisible = false
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /**
     * Skipped if the controls are already shown, or if the ringing or audio layout is up. The
     * duration stays hidden while the room is ready and the duration is still 0. The bottom
     * controls slide in from a 500 px offset, and the status bar returns.
     */
    private fun showVideoControl() {
        FriendiumLog.verbose("$logTag [showVideoControl]")
        if (mLayoutVideoControl!!.visibility == View.VISIBLE) {
            return
        }
        if (mLayoutRing?.getVisibility() == View.VISIBLE) {
            return
        }
        if (mLayoutAudioControl!!.getVisibility() == View.VISIBLE) {
            return
        }
        val showViews = mutableListOf<View?>(mImgAddPerson, mImgZoom, mTxtLargeStateView)

        if (VoipBusinessManager.isRoomReady && 0L == VoipBusinessManager.duration){
            mTxtDuration?.visibility = View.GONE
            durationVisible = false
        } else {
            mTxtDuration?.visibility = View.VISIBLE
            showViews.add(mTxtDuration)
            durationVisible = true
        }

        VoipAnimUtils.animateViewsIn(showViews, controlTranslation, 400, true)
        VoipAnimUtils.animateViewsIn(mutableListOf<View?>(mLayoutVideoControl, mImgHangupView, mLayoutVideoRemoteView), 500.0f, 400, false)
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /**
     * Throttled so a double tap does not end the call twice, with a short vibration as feedback.
     */
    @OnClick(R.id.img_voip_hangup)
    fun onClickHangup() {
        if (!ClickThrottle.shouldAllowAction()) return
        VoipUtils.vibrateBriefly()
        if (presenter != null) {
            presenter!!.resetCall()
        }
    }

    override fun finishCall() {
        FriendiumLog.verbose("$logTag [exit]")
        finish()
    }

    /**
     * Back never closes the call; it minimizes only while the zoom button is visible and is
     * otherwise ignored.
     */
    override fun onBackPressed() {
        if (mImgZoom != null && mImgZoom!!.visibility == View.VISIBLE) {
            minimizeVoip(true)
        }
    }

    /**
     * Any result turns minimize-on-leave back on. For the friend picker's request code, an OK
     * result with data sends the picked user ids to the presenter, and the add-person button is
     * then re-checked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        FriendiumLog.verbose("$logTag [onActivityResult] requestCode:$requestCode  resultCode:$resultCode data:$data")
        isUserLeaveWork = true
        when (requestCode) {
            VoipConfig.heartbeatMillis -> {
                if (resultCode != Activity.RESULT_OK) {
                    return
                }
                if (data == null) {
                    return
                }
                val selectedUserCacheList = data.getParcelableArrayListExtra<UserCache>("select_user_cache") as List<UserCache>
                val inviteIds = ArrayList<Long>()
                for (cache in selectedUserCacheList) {
                    inviteIds.add(cache.id)
                }
                if (presenter != null) {
                    presenter!!.invitePerson(inviteIds)
                }
                refreshAddPersonEnable()
            }
        }
    }

    /**
     * Disabled buttons are dimmed to alpha 0.2 as well as disabled.
     */
    private fun setCameraButtonsEnabled(isEnable: Boolean) {
        mImgAudioOpenCamera?.alpha = if (isEnable) 1.0f else 0.2f
        mImgVideoMuteVideo?.alpha = if (isEnable) 1.0f else 0.2f
        mImgAudioOpenCamera?.isEnabled = isEnable
        mImgVideoMuteVideo?.isEnabled = isEnable
    }

    /**
     * The large view's local render is cleared before the reference is dropped. The early return
     * comes after that step, so the large view is released even when no small cells exist;
     * otherwise each cell's render is released and the map is emptied.
     */
    fun releaseRenderViews() {
        FriendiumLog.verbose("$logTag [releaseRender]...")
        ZegoEngineManager.clearLocalRenderView(mVideoStreamCallerView)
        mVideoStreamCallerView = null
        if (remoteVideoViews.size == 0) {
            return
        }
        val views = remoteVideoViews.values
        for (renderView in views) {
            renderView?.releaseRender()
        }
        remoteVideoViews.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        FriendiumLog.verbose("$logTag [onDestroy]...$this")
        destroyResources()
    }

    /**
     * Cleanup starts as soon as a finishing activity pauses, rather than waiting for onDestroy;
     * the destroyed flag stops onDestroy from repeating it.
     */
    override fun onPause() {
        super.onPause()
        FriendiumLog.verbose("$logTag [onPause] isFinishing:$isFinishing")
        if (isFinishing) {
            destroyResources()
        }
    }

    /**
     * Pending messages are removed first so no delayed hide or check touches released views.
     * Render views are released before unbinding because releasing reads the bound large view. The
     * wake lock is released if held, and the sensor listener removed.
     */
    private fun destroyResources() {
        FriendiumLog.verbose("$logTag start destroy, mFlagIsDestroyed:$mFlagIsDestroyed")
        if (mFlagIsDestroyed) {
            return
        }
        handler?.removeCallbacksAndMessages(null)
        unregisterHeadsetReceiver()
        mSlideAnswerView?.release()
        releaseRenderViews()
        unbinder?.unbind()
        unbinder = null
        presenter?.release()
        if (wakeLock?.isHeld == true) {
            wakeLock!!.release()
        }
        wakeLock = null
        powerManager = null
        sensorManager?.unregisterListener(this)
        sensorManager = null
        proximitySensor = null
        mFlagIsDestroyed = true
    }
    
    /**
     * Built when the activity object is constructed, before onCreate registers it. An
     * audio-becoming-noisy broadcast, sent when headphones are unplugged, is forwarded to the
     * presenter.
     */
    private val mHeadsetReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && AudioManager.ACTION_AUDIO_BECOMING_NOISY == intent.action) {
                VoipLog.log("$logTag [mHeadsetReceiver] headset disconnect..")
                presenter?.onHeadsetDisconnected()
            }
        }
    }
}
