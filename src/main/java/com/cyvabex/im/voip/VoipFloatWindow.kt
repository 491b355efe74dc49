/*
 * Shows a small draggable overlay window during an active call, holding either two video previews
 * or an icon with the call status text, and removes it again. show checks the call state and
 * overlay permission, builds the window manager and layout params once, inflates a new view on
 * every call, adds it and registers for bus events. dismiss removes the view and unregisters, so
 * the two calls must alternate, and isShowing enforces that pairing. While the window is shown,
 * time events refresh the duration text, FloatTouchListener moves the window by editing the shared
 * layoutParams, and a tap opens the call screen.
 */
package com.cyvabex.im.voip

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Point
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.cyvabex.im.R
import com.cyvabex.im.base.views.VectorCompatTextView
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.util.DisplayUtils
import com.cyvabex.im.util.DrawableUtils
import com.cyvabex.im.voip.event.VoipAction
import com.cyvabex.im.zego.ZegoEngineManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@SuppressLint("StaticFieldLeak")
object VoipFloatWindow {
    val tag = "[VoipWindowManager]"

    var isShowing = false
        private set
    private var appContext: Context? = null
    /**
     * Filled once in initWindow and used only to place the first x position near the right edge.
     */
    private val screenSize = Point()

    var windowManager: WindowManager? = null
        private set
    /**
     * Shared with FloatTouchListener. Because initWindow runs only once, the x and y values set by
     * dragging persist, so a later show puts the window back where it was last left.
     */
    var layoutParams: WindowManager.LayoutParams? = null
        private set
    var rootView: View? = null
        private set
    private var bigVideoView: TextureView? = null
    private var smallVideoView: TextureView? = null
    private var infoText: VectorCompatTextView? = null

    private fun initWindow(context: Context) {
        FriendiumLog.verbose("$tag [init] start to init...")
        // Returns when both objects already exist, so the default position below is applied only
        // on the first init.
        if (windowManager != null && layoutParams != null) return
        appContext = context.applicationContext

        windowManager = context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        layoutParams = WindowManager.LayoutParams()
        layoutParams?.apply {
            // Android 8.0 (API 26) and later require TYPE_APPLICATION_OVERLAY for app overlays;
            // older versions use TYPE_PHONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            }else{
                type = WindowManager.LayoutParams.TYPE_PHONE
            }

            format = PixelFormat.TRANSLUCENT
            // 不获取焦点，保持屏幕常亮，并可在锁屏时点亮屏幕
            flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                        or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    )
            // With TOP|LEFT gravity, x and y are offsets from the top-left corner, which the drag
            // arithmetic in FloatTouchListener relies on.
            gravity = Gravity.TOP or Gravity.LEFT
            width = ViewGroup.LayoutParams.WRAP_CONTENT
            height = ViewGroup.LayoutParams.WRAP_CONTENT
        }

        windowManager?.defaultDisplay?.getSize(screenSize)
        FriendiumLog.verbose("$tag x:${layoutParams?.x}")

        layoutParams?.y = DisplayUtils.dpToPxDefault(58f)
        // For example, if 85 dp converts to 255 px on a 1080 px-wide screen, x is 825, so the
        // window starts 255 px from the right edge.
        layoutParams?.x = screenSize.x - DisplayUtils.dpToPxDefault(85f)
        FriendiumLog.verbose("$tag 11111 x:${layoutParams?.x}")

    }

    fun show(context: Context) {
        FriendiumLog.verbose("$tag [show]...")

        if (isShowing) {
            FriendiumLog.verbose("$tag [show] float is showing...")
            return
        }
        // The window is shown only while callState is neither idle nor notifyTimeout; otherwise
        // show just logs and returns.
        if (VoipBusinessManager.callState != VoipConfig.CallAction.callStateIdle
            && VoipBusinessManager.callState != VoipConfig.CallAction.notifyTimeout) {

            if (!VoipUtils.canDrawOverlays(context)) {
                FriendiumLog.verbose("$tag [show] has no float permission...")
                return
            }
            if (windowManager == null || layoutParams == null) {
                initWindow(context)
            }
            val isAudioOnly = VoipBusinessManager.isAudioOnly

            // Video previews appear only for a non-audio, point-to-point call that is already in
            // progress. The local stream renders in the big view, and the peer toIdWhenP2P renders
            // in the small one.
            if (!isAudioOnly && VoipBusinessManager.isP2pRoom
                && VoipBusinessManager.isInCall) {
                initView(true)
                FriendiumLog.verbose("$tag bindVideoStream big")
                ZegoEngineManager.bindLocalRenderView(bigVideoView)
                FriendiumLog.verbose("$tag bindVideoStream small, uid:${VoipBusinessManager.toIdWhenP2P}")
                ZegoEngineManager.bindRemoteRenderView(smallVideoView, VoipBusinessManager.toIdWhenP2P.toString())
            } else {
                initView(false)
                val leftDrawable = DrawableUtils.getDrawable(if (VoipBusinessManager.isAudioOnly) R.drawable.voip_item_sign_audio_svg else R.drawable.voip_item_sign_video_svg)
                // The icon is passed in the second (top) slot, so it sits above the status text.
                infoText?.setCompoundDrawablesWithIntrinsicBounds(null, leftDrawable, null, null)

                // Any other state leaves the text as defined in the layout.
                when (VoipBusinessManager.callState) {
                    VoipConfig.CallAction.codeConnecting -> infoText?.setText(R.string.call_state_dialing)
                    VoipConfig.CallAction.codeRinging -> infoText?.setText(R.string.call_state_ringing)
                    VoipConfig.CallAction.codeConnected -> infoText?.text = VoipUtils.formatDuration(VoipBusinessManager.duration)
                }
            }

            FriendiumLog.verbose("$tag [show] WindowManager start to add view...x:${layoutParams?.x} y:${layoutParams?.y} width:$${layoutParams?.width}  height:${layoutParams?.height}")
            // rootView is the tree inflated by initView during this call, so each show adds a new
            // view.
            windowManager?.addView(rootView, layoutParams)

            isShowing = true

            // Registration happens only after a successful addView, so it pairs with the
            // unregister in dismiss.
            EventBus.getDefault().register(this)
        } else {
            FriendiumLog.verbose("$tag [show] currentState is not voiping...")
        }
    }

    fun dismiss() {
        FriendiumLog.verbose("$tag [dismiss] ...")

        if (!isShowing) {
            return
        }
        windowManager?.removeView(rootView)
        isShowing = false
        EventBus.getDefault().unregister(this)
    }

    fun hide() {
        dismiss()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: VoipAction?) {
        // Null events and every action other than timeUpdate are ignored. The text still updates
        // in video mode, where infoText is hidden.
        if (event?.action == VoipAction.timeUpdate) {
            FriendiumLog.verbose("$tag [updateTime] ...")
            infoText?.text = (VoipUtils.formatDuration(VoipBusinessManager.duration))
        }
    }

    /**
     * Drags the window: ACTION_DOWN records the finger and window positions, and each ACTION_MOVE
     * applies the finger's offset to the stored window start.
     */
    class FloatTouchListener : View.OnTouchListener {
        private var downTime = 0L
        private var downRawX = 0
        private var downRawY = 0
        private var startX = 0
        private var startY = 0

        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    downTime = System.currentTimeMillis()
                    //记录按下时的坐标，包括了通知栏高度
                    downRawX = event.rawX.toInt()
                    downRawY = event.rawY.toInt()
                    // initView attaches this listener only after initWindow has set layoutParams,
                    // so these non-null assertions hold.
                    startX = layoutParams?.x!!
                    startY = layoutParams?.y!!
                }
                MotionEvent.ACTION_MOVE -> {
                    // For example, with startX 825 and a press at rawX 500, moving to rawX 450
                    // gives x = 825 + 450 − 500 = 775.
                    layoutParams?.x = (startX + event.rawX - downRawX).toInt()
                    layoutParams?.y = (startY + event.rawY - downRawY).toInt()
                    windowManager?.updateViewLayout(rootView, layoutParams)
                }
                MotionEvent.ACTION_UP -> {
                    // 按住超过300ms视为拖动，消费事件以不触发点击
                    return System.currentTimeMillis() - downTime > 300
                }
            }
            // Returning false for DOWN and MOVE lets the view's own touch handling keep tracking
            // the press, so a short tap still reaches FloatClickListener.
            return false
        }
    }

    class FloatClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            FriendiumLog.verbose("$tag rootview onclick ...")
            VoipUtils.showVoip()
        }
    }

    private fun initView(isVideoShow: Boolean) {
        FriendiumLog.verbose("$tag [initView] isVideoShow:$isVideoShow")

        // A new tree is inflated with no parent on every show. The window's layout params, not a
        // parent, set its size and position.
        rootView = LayoutInflater.from(appContext).inflate(R.layout.voip_float, null)

        infoText = rootView?.findViewById(R.id.txt_voip_info)
        bigVideoView = rootView?.findViewById(R.id.video_stream_big)
        smallVideoView = rootView?.findViewById(R.id.video_stream_small)
        rootView?.setOnTouchListener(FloatTouchListener())
        rootView?.setOnClickListener(FloatClickListener())
        // Only one mode is visible at a time: in video mode both TextureViews are shown and the
        // text is hidden, and the reverse otherwise.
        infoText?.visibility = if (isVideoShow) View.GONE else View.VISIBLE
        smallVideoView?.visibility = if (isVideoShow) View.VISIBLE else View.GONE
        bigVideoView?.visibility = if (isVideoShow) View.VISIBLE else View.GONE
    }
}
