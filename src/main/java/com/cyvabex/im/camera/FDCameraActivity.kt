/*
 * Runs a full-screen camera that takes a photo or records a short video with the legacy
 * android.hardware.Camera API, then hands the resulting file path back to the caller or passes it
 * on to a crop screen. Each onStart checks permissions and calls openCamera, which configures a
 * Camera in createCamera and shows it in a CameraPreview inside camera_frame; onStop releases the
 * recorder and then the camera. The CameraRecordButton callbacks drive capture: onRecordCancel
 * takes a picture that is rotated and saved on a background task, while onRecordStart and
 * onRecordEnd run a MediaRecorder on the unlocked camera. setViewState switches the controls
 * between the preview, recording and review layouts, and returnResult builds the result intent.
 * Touches on the frame give tap-to-focus, pinch zoom and a drag-down dismiss gesture.
 * Accelerometer readings set the orientation used to rotate photos and to set the video
 * orientation hint.
 */
package com.cyvabex.im.camera

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.CamcorderProfile
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.CheckedTextView
import android.widget.FrameLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView

import butterknife.BindView
import butterknife.OnClick

import com.alibaba.android.arouter.facade.annotation.Route
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.cyvabex.im.R
import com.cyvabex.im.base.BaseActivity
import com.cyvabex.im.base.BaseFragment
import com.cyvabex.im.base.views.CameraPreview
import com.cyvabex.im.base.views.LoadingDialog
import com.cyvabex.im.base.views.VideoTextureView
import com.cyvabex.im.library.event.EventParams
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.library.log.VoipLog
import com.cyvabex.im.main.app.AppEnv
import com.cyvabex.im.sticker.smileypick.anime.AnimeUtils
import com.cyvabex.im.util.AppUtils
import com.cyvabex.im.util.AsyncExecutor
import com.cyvabex.im.util.BitmapUtils
import com.cyvabex.im.util.CalendarUtils
import com.cyvabex.im.util.DisplayUtils
import com.cyvabex.im.util.MediaFileUtils
import com.cyvabex.im.util.PermissionHelper
import com.cyvabex.im.util.ToastUtils
import com.cyvabex.im.voip.event.VoipCommand

import java.io.File
import java.io.IOException
import java.util.ArrayList

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Registered as an ARouter route; the Launcher companion below starts the same screen with an
 * explicit intent instead.
 */
@Route(path = "/cyvabex_frienduim/camera_pic_video")
class FDCameraActivity : BaseActivity(), Camera.PictureCallback, SensorEventListener,
    View.OnTouchListener, CameraRecordButton.RecordListener {

    /**
     * statePreview is 1 and each following state adds one, so the four view states are 1 to 4;
     * setViewState matches on these values.
     */
    private val statePreview = 1
    private val stateConfirm = statePreview + 1 // 2 拍摄成功后，未预览
    private val stateRecording = stateConfirm + 1 // 3 录像中
    private val stateReview = stateRecording + 1 // 4 录像结束后，预览

    /**
     * Message code the handler reacts to by running one autoFocus; it is sent 500 ms after a
     * camera is opened or switched.
     */
    private val autoFocusWhat = 1
    /**
     * 130 dp in pixels, used for two things: the downward drag past which lifting the finger
     * closes the screen, and the pinch distance change that equals the full maxZoom range in
     * distanceToZoom.
     */
    private val dismissDistance = DisplayUtils.dpToPxDefault(130f).toDouble()
    /**
     * These start as the screen's short and long sides, and chooseSize(type 2) overwrites them
     * with the chosen video size swapped; prepareVideoRecorder passes them back as
     * setVideoSize(screenHeight, screenWidth). Example: a 1280x720 video size gives screenWidth
     * 720 and screenHeight 1280, so the recorder gets 1280x720.
     */
    private var screenWidth = AppEnv.getScreenShortSide()
    private var screenHeight = AppEnv.getScreenLongSide()
    /**
     * Filled in the same swapped way by chooseSize(type 0); they set the CameraPreview aspect
     * ratio only when the preview view is first created.
     */
    private var previewWidth = AppEnv.getScreenShortSide()
    private var previewHeight = AppEnv.getScreenLongSide()

    /**
     * True from the start of photo saving until onSaveResult runs; while it is set, the send
     * button shows a loading dialog instead of returning the result.
     */
    private var processing = false
    /**
     * When false, taking a photo shows a loading dialog instead of the send and cancel buttons,
     * and onSaveResult returns the result as soon as the save succeeds.
     */
    private var showConfirm: Boolean = true
    private var goCrop = false
    /**
     * Stays true for a touch sequence until a single-finger move passes the move threshold or a
     * pinch starts; ACTION_UP only focuses while it is still true.
     */
    private var clickGesture = true
    private var pinchDistance: Double = 0.0
    /**
     * Read from the camera parameters in createCamera; while it is 0 every zoom calculation clamps
     * zoomLevel to 0.
     */
    private var maxZoom: Int = 0
    private var zoomLevel = 0
    private var photoPath: String? = null
    private var videoPath: String? = null
    /**
     * 0 for a photo and 1 for a video; set in onPictureTaken's onPreExecute and in onRecordEnd,
     * and sent back as "result_media_type".
     */
    private var resultMediaType = 0
    /**
     * From the intent, default 3. With 0, onRecordStart does nothing (photo only); with 1,
     * onRecordCancel takes no picture; any other value allows both.
     */
    private var mediaType = 3
    /**
     * One of 0, 90, 180 or 270, written by onSensorChanged and read when a photo is rotated and
     * when a recording starts.
     */
    private var orientation = 0
    /**
     * Created while the activity is constructed on the main thread, so messages are handled there;
     * the try/catch covers autoFocus throwing when the camera is released or not previewing.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == autoFocusWhat) {
                try {
                    // camera can be null by the time the delayed message arrives if the screen was
                    // stopped in between.
                    camera?.let {
                        it.autoFocus { success, _ ->
                            FriendiumLog.verbose("$simpleClassName auto foucs succ:$success")
                        }
                    }
                } catch (e: Exception) {
                    FriendiumLog.verbose("$simpleClassName [autoFocus] error,$e")
                }
            }
        }
    }

    /**
     * Raw screen coordinates at ACTION_DOWN; the drag translation is measured from them.
     */
    private var touchDownX = 0f
    private var touchDownY = 0f
    /**
     * Counts the first ACTION_MOVE events of a gesture; the first moveThreshold (6) moves are
     * swallowed so a tap with a slight jitter still counts as a click.
     */
    private var moveCount = 0

    /**
     * Last progress value given to onSlideProgress, so each call applies only the change since the
     * previous one.
     */
    private var lastSlideProgress = 0f
    private val moveThreshold = 6 // 屏蔽掉手触摸的时候轻微滑动的行为
    /**
     * Created once in openCamera and reused across camera switches and reopenings; only its Camera
     * is replaced.
     */
    private var cameraPreview: CameraPreview? = null
    private var loadingDialog: LoadingDialog? = null

    @BindView(R.id.bottom_view)
    @JvmField
    var mBottomView: View? = null

    @BindView(R.id.video_play_view)
    @JvmField
    var mVideoView: VideoTextureView? = null

    @BindView(R.id.camera_frame)
    @JvmField
    var mFrameView: FrameLayout? = null

    @BindView(R.id.record_btn)
    @JvmField
    var mRecordBtn: CameraRecordButton? = null

    @BindView(R.id.img_btn_flash)
    @JvmField
    var mFlashBtn: AppCompatImageView? = null

    @BindView(R.id.img_btn_back)
    @JvmField
    var mBackBtn: AppCompatImageView? = null

    @BindView(R.id.img_btn_switch_camera)
    @JvmField
    var mSwitchBtn: AppCompatImageView? = null

    @BindView(R.id.tip_text)
    @JvmField
    var mTxtTips: View? = null

    @BindView(R.id.camera_high_quality)
    @JvmField
    var mCheckView: CheckedTextView? = null

    @BindView(R.id.root_view)
    @JvmField
    var mRootView: View? = null

    @BindView(R.id.content_view)
    @JvmField
    var mContentView: View? = null

    @BindView(R.id.camera_focus_view)
    @JvmField
    var mFocusView: CameraFocusView? = null

    @BindView(R.id.camera_cancel_btn)
    @JvmField
    var mCancelBtn: FloatingActionButton? = null

    @BindView(R.id.camera_send_btn)
    @JvmField
    var mSendBtn: FloatingActionButton? = null

    private var permissionDialog: Dialog? = null

    private var camera: Camera? = null
    private var mediaRecorder: MediaRecorder? = null
    private var cameraId = Camera.CameraInfo.CAMERA_FACING_BACK
    private var landscape = false
    private var recording = false

    private var flashAvailable = true
    private var flashMode = Camera.Parameters.FLASH_MODE_OFF

    private var focusLocked = false

    override fun initViews() {
        setContentView(R.layout.camera_media)
    }

    /**
     * The frame gets the touch listener here, and the EventBus registration is paired with the
     * unregister in onDestroy.
     */
    override fun initData() {
        mFrameView?.setOnTouchListener(this)
        mRecordBtn?.setListener(this)
        applyFabTheme(mSendBtn)
        mVideoView?.setTouchEnabled(false)
        EventBus.getDefault().register(this)
        if (ImmersionBar.hasNavigationBar(this)) {
            // The cast requires bottom_view to sit in a RelativeLayout; its height is set to the
            // navigation bar height so the controls stay above it.
            val layoutParams = mBottomView?.layoutParams as RelativeLayout.LayoutParams
            layoutParams.height = ImmersionBar.getNavigationBarHeight(this)
            mBottomView?.layoutParams = layoutParams
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Pushes the flash button below the status bar, since onResume hides the status bar
            // and draws the screen under it.
            val params = mFlashBtn?.layoutParams as RelativeLayout.LayoutParams
            params.topMargin = DisplayUtils.getStatusBarHeight()
            mFlashBtn?.layoutParams = params
        }
    }

    override fun initListeners() {

        // A non-empty photo path is where the photo is saved; a non-empty video path is where
        // recording writes. resetCapture deletes whatever file is at these paths, including paths
        // passed in by the caller.
        photoPath = intent.getStringExtra("extra_photo_path")
        videoPath = intent.getStringExtra("extra_video_path")
        mediaType = intent.getIntExtra("extra_media_type", 3)
        showConfirm = intent.getBooleanExtra("extra_show_confirm", true)
        goCrop = intent.getBooleanExtra("extra_go_crop", false)
        // mediaType is handed to the record button here; mediaType 0 (photo only) also hides the
        // tip text.
        mRecordBtn?.setType(mediaType)
        if (mediaType == 0) {
            mTxtTips?.visibility = View.INVISIBLE
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start because onStop releases the camera; this reopens it, or asks for
        // permission.
        checkPermissions(true)
    }

    override fun onResume() {
        super.onResume()
        // The accelerometer listener is active only between onResume and onPause.
        registerSensor()

        ImmersionBar.with(this).transparentBar().hideBar(BarHide.FLAG_HIDE_STATUS_BAR).init()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Closes a loading dialog left over from before the pause.
        loadingDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
        // Uses the same permission type choice as checkPermissions; if permission was granted
        // while the screen was away, the stale permission dialog is closed.
        val curType = if (mediaType == 0) 3 else 6
        if (PermissionHelper.hasPermission(this, curType)) {
            permissionDialog?.let { dialog ->
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        unregisterSensor()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onStop() {
        super.onStop()
        // The recorder is released first because releaseMediaRecorder calls camera.lock(), which
        // needs the camera still open.
        releaseMediaRecorder()
        releaseCamera()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Checks again without showing the dialog; if the permission is still missing,
        // checkPermissions finishes the screen.
        checkPermissions(false)
    }

    override fun onDestroy() {
        permissionDialog?.let { dialog ->
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        }

        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Order matters: cameraId is toggled before updateFlashVisibility and createCamera, because
     * both read it and createCamera only sets a flash mode when flashAvailable is true for the new
     * camera.
     */
    @OnClick(R.id.img_btn_switch_camera)
    fun onClickSwitchCamera() {
        releaseCamera()
        cameraId = if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT)
            Camera.CameraInfo.CAMERA_FACING_BACK
        else
            Camera.CameraInfo.CAMERA_FACING_FRONT
        updateFlashVisibility()
        camera = createCamera()
        camera?.let {
            cameraPreview?.setCamera(it)
        }
        // Drops any pending autofocus aimed at the old camera and schedules one for the new one.
        handler?.removeCallbacksAndMessages(null)
        handler?.sendEmptyMessageDelayed(autoFocusWhat, 500)
    }

    @OnClick(R.id.img_btn_flash)
    fun onClickFlash() {
        toggleFlashMode()
        FriendiumLog.verbose(simpleClassName + " preivew width:" + cameraPreview?.width + "  height:" + cameraPreview?.height)
    }

    @OnClick(R.id.camera_cancel_btn)
    fun onClickReset() {
        FriendiumLog.verbose("$simpleClassName [onClickReset] ")
        resetCapture()
    }

    @OnClick(R.id.camera_send_btn)
    fun onClickSend() {
        // Returns early while AnimeUtils.isRecentCall() reports true.
        if (AnimeUtils.isRecentCall()) return
        // If the photo is still being saved, the dialog shown here is later dismissed by
        // onSaveResult, which then calls returnResult on success, so the send still goes through
        // once saving ends.
        if (processing) {
            // 如果照片正在处理中，跳出加载提示框
            loadingDialog = LoadingDialog.showLoading(this@FDCameraActivity, getString(R.string.processing))

        } else {
            returnResult()
        }

    }

    @OnClick(R.id.img_btn_back)
    fun onClickCancel() {
        mFlashBtn?.visibility = View.GONE
        finish()
    }

    /**
     * A visible cancel button means a captured photo or video is on screen, so back discards it
     * instead of leaving.
     */
    override fun onBackPressed() {
        if (mCancelBtn?.visibility == View.VISIBLE) {
            onClickReset()
        } else {
            super.onBackPressed()
            overridePendingTransition(0, R.anim.activity_exit_down)
        }
    }

    /**
     * Every finish, including result returns, uses the slide-down exit animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, R.anim.activity_exit_down)
    }

    /**
     * Returns to live preview after a discarded capture. videoPath is cleared so the next
     * recording gets a fresh path in prepareVideoRecorder; photoPath keeps its value, so the next
     * photo is saved to the same path.
     */
    private fun resetCapture() {
        mRecordBtn?.resetState()
        mVideoView?.stopPlay()
        MediaFileUtils.deleteFile(videoPath)
        MediaFileUtils.deleteFile(photoPath)
        videoPath = ""
        recording = false
        focusLocked = false
        processing = false
        setViewState(statePreview)
        releaseMediaRecorder()
        // Restarts the preview that onPictureTaken or onRecordEnd stopped.
        camera?.startPreview()
    }

    /**
     * Cycles off, auto, on, back to off and updates the icon; a flash mode outside these three is
     * left as it is. The new mode is then applied, the preview restarted and a focus run started,
     * with any camera error only logged.
     */
    private fun toggleFlashMode() {
        when (flashMode) {
            Camera.Parameters.FLASH_MODE_OFF -> {
                flashMode = Camera.Parameters.FLASH_MODE_AUTO
                mFlashBtn?.setImageResource(R.drawable.camera_flash_auto_svg)
            }
            Camera.Parameters.FLASH_MODE_AUTO -> {
                flashMode = Camera.Parameters.FLASH_MODE_ON
                mFlashBtn?.setImageResource(R.drawable.camera_flash_on_svg)
            }
            Camera.Parameters.FLASH_MODE_ON -> {
                flashMode = Camera.Parameters.FLASH_MODE_OFF
                mFlashBtn?.setImageResource(R.drawable.camera_flash_off_svg)
            }
        }

        try {
            camera?.let {
                val params = it.parameters
                params.flashMode = flashMode
                it.parameters = params
                it.startPreview()
                it.autoFocus(null)
            }
        } catch (e: Exception) {
            FriendiumLog.error("$simpleClassName [toggleFlashMenu] error,$e")
        }
    }

    /**
     * Picks the axis with the larger gravity reading. Examples: held upright, y is about 9.8,
     * giving 0; turned so x is about 9.8, giving 270; x about -9.8 gives 90; upside down with y
     * below -7 gives 180. A tilt below the 4 or 7 limits falls back to 0.
     */
    override fun onSensorChanged(sensorEvent: SensorEvent?) {
        if (sensorEvent == null) return
        if (Sensor.TYPE_ACCELEROMETER != sensorEvent.sensor.type) return

        val sensorX = sensorEvent.values[0]
        val sensorY = sensorEvent.values[1]

        if (Math.abs(sensorX) > Math.abs(sensorY)) {
            if (sensorX > 4) {
                orientation = 270
            } else if (sensorX < -4) {
                orientation = 90
            } else {
                orientation = 0
            }
        } else {
            if (sensorY > 7) {
                orientation = 0
            } else if (sensorY < -7) {
                orientation = 180
            } else {
                orientation = 0
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    /**
     * Returns true for every event except the dismiss release, so the frame keeps receiving the
     * whole gesture.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event == null) {
            return true
        }

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                moveCount = 0
                clickGesture = true
                touchDownX = event.rawX
                touchDownY = event.rawY
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // The starting finger distance is stored when the second finger lands, so pinch
                // zoom is measured from there.
                if (event.pointerCount == 2) {
                    pinchDistance = getPinchDistance(event)
                }
            }
            MotionEvent.ACTION_UP -> {
                FriendiumLog.verbose("$simpleClassName [onTouch] ACTION_UP:$clickGesture")
                // Tap: focuses at the position in view coordinates, using the contact ellipse size
                // for the initial rectangle.
                if (clickGesture) {
                    focusAtTouch(
                        event.x,
                        event.y,
                        event.touchMajor,
                        event.touchMinor
                    )
                } else {
                    mContentView?.let {
                        // Dragged down more than 130 dp: the content slides off the bottom over
                        // 200 ms and the screen finishes with no further transition. Otherwise it
                        // snaps back to its place.
                        if (it.translationY > dismissDistance) {
                            mFlashBtn?.visibility = View.GONE
                            it.animate().translationY(it.height.toFloat()).setDuration(200).setListener(object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    finish()
                                    overridePendingTransition(0, 0)
                                }
                            })
                            return false
                        } else {
                            it.translationY = 0f

                            it.translationX = 0f
                        }
                    }
                }
                updateContentAlpha()
            }

            // A single finger moves the whole content with the finger in both axes once the first
            // six moves have passed; two fingers change the zoom.
            MotionEvent.ACTION_MOVE -> {
                if (event.pointerCount == 1) {
                    if (moveCount < moveThreshold) {
                        moveCount++
                        return true
                    }

                    clickGesture = false

                    mContentView?.translationX = event.rawX - touchDownX.toInt()

                    mContentView?.translationY = event.rawY - touchDownY.toInt()

                    updateContentAlpha()

                } else if (event.pointerCount == 2) {
                    clickGesture = false

                    val newDistance = getPinchDistance(event)
                    // The zoom changes in proportion to the distance change. Example: maxZoom 30,
                    // dismissDistance 390 px, fingers spread 130 px gives 30 * 130 / 390 = 10
                    // steps. toInt truncates each change toward zero, so very small per-event
                    // changes add nothing.
                    zoomLevel += distanceToZoom(newDistance - pinchDistance)
                    if (zoomLevel >= maxZoom) {
                        zoomLevel = maxZoom
                    } else if (zoomLevel <= 0) {
                        zoomLevel = 0
                    }

                    pinchDistance = newDistance

                    applyZoom()
                }
            }
        }
        return true
    }

    /**
     * Fades the root background as the content is dragged down. Example: translationY 300 with a
     * height of 1500 gives alpha 0.8, which is 204 out of 255. Upward drags keep full alpha.
     * mutate() keeps the alpha change on this view's own drawable.
     */
    private fun updateContentAlpha() {
        var alpha = 1f
        mContentView?.let {
            if (it.translationY > 0) {
                alpha = 1 - it.translationY / it.measuredHeight
            }
        }

        mRootView?.background?.mutate()?.apply {
            setAlpha((alpha * 255).toInt())
        }

    }

    private fun distanceToZoom(distance: Double): Int {
        return (maxZoom * distance / dismissDistance).toInt()
    }

    /**
     * Straight-line distance between the first two pointers; 0 unless exactly two are down.
     */
    private fun getPinchDistance(event: MotionEvent): Double {
        if (event.pointerCount != 2) return 0.0
        val deltaX = Math.abs(event.getX(0) - event.getX(1))
        val deltaY = Math.abs(event.getY(0) - event.getY(1))
        return Math.sqrt(Math.pow(deltaX.toDouble(), 2.0) + Math.pow(deltaY.toDouble(), 2.0))
    }

    /**
     * Always returns statePreview (1); returnResult uses it to reset the view when it goes to
     * crop.
     */
    fun getPreviewState(): Int {
        return statePreview
    }

    /**
     * Builds a rectangle centred on the touch from the contact size; applyFocusAreas only uses its
     * centre. The focus indicator is not drawn while focusLocked is set, which happens after a
     * photo is taken.
     */
    private fun focusAtTouch(x: Float, y: Float, touchMajor: Float, touchMinor: Float) {
        val halfWidth = touchMajor / 2
        val halfHeight = touchMinor / 2
        applyFocusAreas(
            Rect((x - halfWidth).toInt(), (y - halfHeight).toInt(), (halfWidth + x).toInt(), (halfHeight + y).toInt())
        )
        val focusView = mFocusView
        if (focusView != null && !focusLocked) {
            focusView.setFocusPoint(x, y)
        }
    }

    fun getAutoFocusWhat(): Int {
        return autoFocusWhat
    }

    /**
     * Only visibility changes here; no camera or recorder calls are made.
     */
    private fun setViewState(state: Int) {
        FriendiumLog.verbose("$simpleClassName [setViewStates] state:$state")
        when (state) {
            statePreview -> {
                mCancelBtn?.visibility = View.GONE
                mSendBtn?.visibility = View.GONE
                mVideoView?.visibility = View.GONE

                mRecordBtn?.visibility = View.VISIBLE
                mSwitchBtn?.visibility = View.VISIBLE
                mBackBtn?.visibility = View.VISIBLE
                mFlashBtn?.visibility = View.VISIBLE
                cameraPreview?.visibility = View.VISIBLE

                // The tip text comes back in preview only when the last result was a video.
                if (resultMediaType != 0) {
                    mTxtTips?.visibility = View.VISIBLE
                }
            }
            // While recording, only the record button and the live preview stay on screen.
            stateRecording -> {
                mBackBtn?.visibility = View.GONE
                mSwitchBtn?.visibility = View.GONE
                mFlashBtn?.visibility = View.GONE
                mCancelBtn?.visibility = View.GONE
                mSendBtn?.visibility = View.GONE
                mVideoView?.visibility = View.GONE
                mTxtTips?.visibility = View.INVISIBLE
                mRecordBtn?.visibility = View.VISIBLE


                cameraPreview?.visibility = View.VISIBLE
            }
            stateConfirm -> {
                mBackBtn?.visibility = View.GONE
                mRecordBtn?.visibility = View.GONE
                mSwitchBtn?.visibility = View.GONE
                mFlashBtn?.visibility = View.GONE
                mVideoView?.visibility = View.GONE
                mTxtTips?.visibility = View.INVISIBLE


                mCancelBtn?.visibility = View.VISIBLE
                mSendBtn?.visibility = View.VISIBLE

                cameraPreview?.visibility = View.VISIBLE
            }
            // The video view is shown over the preview for looped playback; the preview's own
            // visibility is left as it was.
            stateReview -> {
                mCancelBtn?.visibility = View.VISIBLE
                mSendBtn?.visibility = View.VISIBLE
                mVideoView?.visibility = View.VISIBLE

                mBackBtn?.visibility = View.GONE
                mRecordBtn?.visibility = View.GONE
                mSwitchBtn?.visibility = View.GONE
                mFlashBtn?.visibility = View.GONE
                mTxtTips?.visibility = View.INVISIBLE

            }
        }
    }

    /**
     * progress is a fraction of maxZoom. Example: maxZoom 40, last progress 0.25 (10 steps), new
     * progress 0.5 (20 steps) adds 10 to zoomLevel, which is then clamped to 0..maxZoom. A pinch
     * zoom in between is kept because only the difference is applied.
     */
    override fun onSlideProgress(progress: Float) {
        val deltaProgress = (maxZoom * lastSlideProgress).toInt()
        zoomLevel += (maxZoom * progress).toInt() - deltaProgress
        if (zoomLevel < 0) {
            zoomLevel = 0
        }
        if (zoomLevel > maxZoom) {
            zoomLevel = maxZoom
        }
        applyZoom()
        lastSlideProgress = progress
    }

    /**
     * Writes zoomLevel to the camera only when the camera reports zoom support.
     */
    private fun applyZoom() {
        camera?.let {
            val params = it.parameters
            if (params.isZoomSupported) {
                val params = it.parameters
                params.zoom = zoomLevel
                it.parameters = params
            }
        }
    }


    /**
     * Takes a photo unless mediaType is 1; the JPEG bytes arrive in onPictureTaken because this
     * activity is the PictureCallback. A takePicture failure, for example with no preview running,
     * is only logged.
     */
    override fun onRecordCancel() {
        FriendiumLog.verbose(simpleClassName + " [onTakePic] userMediaType:" + mediaType)
        if (AnimeUtils.isRecentCall()) return
        if (mediaType != 1) {
            // 只拍照
            try {
                camera?.takePicture(null, null, this)
            } catch (e: Exception) {
                FriendiumLog.error(simpleClassName + " [onTakePic] error, msg:" + e.message)
            }

        }
    }

    /**
     * Ignored when photo-only or already recording. landscape is captured once here, so the
     * orientation hint and the returned video dimensions follow the orientation at the start of
     * recording.
     */
    override fun onRecordStart() {
        FriendiumLog.verbose("$simpleClassName [onStartVideo] userMediaType:$mediaType")
        if (mediaType == 0) return
        if (recording) return
        setViewState(stateRecording)
        landscape = orientation == 90 || orientation == 270
        // If preparing or starting the recorder fails, resetCapture restores the preview layout
        // and relocks the camera.
        if (prepareVideoRecorder()) {
            FriendiumLog.verbose(simpleClassName + " start to record video ....")
            try {
                mediaRecorder?.start()
                recording = true
            } catch (e: Exception) {
                FriendiumLog.verbose(simpleClassName + " start record error, msg:" + e.message)
                resetCapture()
            }

        } else {
            resetCapture()
        }
    }

    /**
     * Stops the recorder and throws the clip away. If stop itself fails, the full resetCapture is
     * done instead, and the rest is skipped.
     */
    override fun onRecordTooShort() {
        try {
            mediaRecorder?.stop()
        } catch (e: Exception) {
            FriendiumLog.error("$simpleClassName [onVideoFailed] stop record error, msg:" + e.message)
            resetCapture()
            return

        }
        // Unlike resetCapture, this leaves photoPath and the video view alone.
        MediaFileUtils.deleteFile(videoPath)
        videoPath = ""
        recording = false
        focusLocked = false
        processing = false
        mRecordBtn?.resetState()
        setViewState(statePreview)
        releaseMediaRecorder()
        try {
            camera?.startPreview()
        } catch (e: Exception) {
            FriendiumLog.error("$simpleClassName [onVideoFailed] startPreview error, msg:" + e.message)
        }

    }

    /**
     * Does nothing unless a recording actually started. The recorder is stopped and released
     * (which relocks the camera), then the preview is stopped so the review video can play.
     */
    override fun onRecordEnd() {
        FriendiumLog.verbose("$simpleClassName [onEndVideo] isRecording:$recording")
        if (!recording) {
            return
        }
        try {
            mediaRecorder?.stop()
            releaseMediaRecorder()
            camera?.lock()
            camera?.stopPreview()
        } catch (e: Exception) {
            // A failed stop is reported with the too-short message and the capture is reset.
            FriendiumLog.error("$simpleClassName stop record error, msg:" + e.message)
            ToastUtils.showShortToast(R.string.video_record_to_short)
            resetCapture()
            return
        }
        recording = false
        // The review plays only if the output file exists; a missing file resets to preview.
        if (!TextUtils.isEmpty(videoPath) && File(videoPath).exists()) {
            resultMediaType = 1
            setViewState(stateReview)

            mVideoView?.run {
                setLocalPath(videoPath)
                setAutoStart(true)
                setFillScreen(true)
                setLoop(true)
                hideControls()
                init()
            }
        } else {
            FriendiumLog.verbose("$simpleClassName [onEndVideo] file not exists")
            resetCapture()
        }
    }

    /**
     * Work is split across threads: onPreExecute freezes the UI on the main thread, doInBackground
     * decodes, rotates and saves the JPEG on the serial pool, and onPostExecute reports back
     * through onSaveResult.
     */
    override fun onPictureTaken(data: ByteArray?, camera: Camera?) {
        FriendiumLog.verbose("$simpleClassName [onPictureTaken]")

        AsyncExecutor.executeOnSerialPool(@SuppressLint("StaticFieldLeak")
        object : AsyncTask<Any, Any, Any>() {

            override fun doInBackground(vararg params: Any): Any {
                try {

                    val bitmap = BitmapFactory.decodeByteArray(data!!, 0, data.size)
                    val matrix = Matrix()
                    // Adds 90 to the sensor orientation: 0 gives 90, 90 gives 180, 180 gives 270
                    // and 270 gives 0. The front camera rotates by 360 minus that value and then
                    // mirrors horizontally; for example, orientation 0 rotates by 270 and then
                    // flips.
                    val degree = Math.abs(orientation + 90) % 360
                    if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        matrix.setRotate((360 - degree).toFloat())
                        matrix.postScale(-1f, 1f)
                    } else {
                        matrix.setRotate(degree.toFloat())
                    }

                    val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                    var savePath: String? = photoPath

                    // Without a caller path, a timestamped .jpg name is created in the app
                    // directory.
                    if (TextUtils.isEmpty(savePath)) {
                        savePath = AppUtils.getUniqueFilePath(
                            MediaFileUtils.getAppDirectory(),
                            DateFormat.format("yyyyMMdd-hh-mm-ss", System.currentTimeMillis()).toString() + ".jpg"
                        )
                    }

                    FriendiumLog.debug(simpleClassName + "onPictureTaken path = " + savePath)
                    BitmapUtils.saveBitmapToPath(rotatedBitmap, savePath)
                    // Written on the background thread; returnResult reads it later on the main
                    // thread.
                    photoPath = savePath

                    return true
                } catch (e: Exception) {
                    FriendiumLog.error("onTakePic   onPictureTaken  Exception:" + e.cause)

                    // Any failure, including null picture data, reports false, so onSaveResult
                    // shows the failure toast.
                    return false
                }

            }

            override fun onPostExecute(result: Any) {
                onSaveResult(result as Boolean)
            }

            // Runs on the main thread before decoding starts. It sets the photo result type, marks
            // processing, locks the focus indicator and stops the preview so the captured frame
            // stays visible.
            override fun onPreExecute() {
                // 拍照后预览
                mFlashBtn?.visibility = View.GONE
                mSwitchBtn?.visibility = View.GONE
                mBackBtn?.visibility = View.GONE
                mRecordBtn?.visibility = View.GONE
                mTxtTips?.visibility = View.INVISIBLE

                if (showConfirm) {
                    mSendBtn?.visibility = View.VISIBLE
                    mCancelBtn?.visibility = View.VISIBLE
                    mSendBtn?.startAnimation(
                        AnimationUtils.loadAnimation(
                            this@FDCameraActivity,
                            R.anim.pop_audio_show
                        )
                    )
                    mCancelBtn?.startAnimation(
                        AnimationUtils.loadAnimation(
                            this@FDCameraActivity,
                            R.anim.pop_audio_show
                        )
                    )

                    // The quality check view is hidden only when mediaType is not 0.
                    if (mediaType != 0) {
                        mCheckView?.visibility = View.GONE
                    }
                } else {
                    loadingDialog = LoadingDialog.showLoading(this@FDCameraActivity, getString(R.string.saving_image))
                }

                resultMediaType = 0
                processing = true
                focusLocked = true
                this@FDCameraActivity.camera?.stopPreview()
            }
        })
    }

    /**
     * Returns the result automatically only when a loading dialog is showing, which happens when
     * showConfirm is false or the user pressed send during saving; otherwise it waits for the send
     * button. On failure the confirm buttons stay visible and a toast is shown.
     */
    private fun onSaveResult(success: Boolean?) {
        loadingDialog?.run {
            if (isShowing && !isFinishing) {
                dismiss()
                if (success == true) {
                    returnResult()
                }
            }
        }
        processing = false

        if (success != true) {
            ToastUtils.showShortToast(R.string.handle_failure)
        }
    }

    /**
     * A video file that exists takes precedence over the photo; if neither exists the path is
     * empty. The chosen file is passed to the media scanner before anything else.
     */
    private fun returnResult() {
        val resultIntent = Intent()

        var resultPath = if (!TextUtils.isEmpty(photoPath) && File(photoPath).exists()) {
            photoPath
        } else {
            ""
        }

        if (!TextUtils.isEmpty(videoPath) && File(videoPath).exists()) {
            resultPath = videoPath
        }

        MediaFileUtils.scanMediaFile(this, resultPath, true)

        // In crop mode the screen stays open under the crop screen (request code 1001), and the
        // controls are reset to preview after 500 ms; a later TextEvent closes it.
        if (goCrop) {
            CropImage2Activity.start(this@FDCameraActivity, resultPath, 1001)
            mTxtTips?.postDelayed({ setViewState(getPreviewState()) }, 500)
            return
        }

        var durationSeconds = 0
        var mediaWidth = 0
        var mediaHeight = 0
        // Reads the duration and pixel size from the video file. The !! and parseInt calls throw
        // if the file lacks these metadata entries.
        if (resultMediaType == 1) {
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(videoPath)
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            val durationMs = duration!!.toLong()
            durationSeconds = CalendarUtils.toSeconds(durationMs).toInt()

            val mWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            val videoWidth = Integer.parseInt(mWidth)

            val mHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            val videoHeight = Integer.parseInt(mHeight)

            val longSide = if (videoWidth > videoHeight) videoWidth else videoHeight
            val shortSide = if (videoWidth > videoHeight) videoHeight else videoWidth

            // 横屏录制时宽取长边，竖屏时宽取短边
            if (landscape) {
                mediaWidth = longSide
                mediaHeight = shortSide
            } else {
                mediaWidth = shortSide
                mediaHeight = longSide
            }
        }

        // The caller reads these extras by these exact key strings, so any change must be matched
        // on the receiving side.
        resultIntent.putExtra("output_file_path", resultPath)
        resultIntent.putExtra("video_duration", durationSeconds)
        resultIntent.putExtra("result_media_type", resultMediaType)
        resultIntent.putExtra("result_video_widht", mediaWidth)
        resultIntent.putExtra("result_video_height", mediaHeight)
        resultIntent.putExtra("result_need_compress", true)
        finishWithResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    /**
     * @desc 权限检查
     */
    private fun checkPermissions(query: Boolean) {

        // With query true, a missing permission shows the explanation dialog. Its confirm button
        // requests the permission unless the callback reports canceledOnTouchOutside, and its
        // cancel button closes the screen. With query false, which is the path after a permission
        // result, a missing permission just finishes.
        val curType = if (mediaType == 0) 3 else 6

        if (PermissionHelper.checkPermission(this, curType, true)) {
            openCamera()
        } else if (query) {
            permissionDialog = PermissionHelper.showPermissionDialog(
                this,
                PermissionHelper.getPermissionDialogType(curType),
                object : PermissionHelper.PermissionCallback() {
                    override fun onConfirm(canceledOnTouchOutside: Boolean) {
                        if (!canceledOnTouchOutside) {
                            PermissionHelper.requestPermission(this@FDCameraActivity, curType)
                        }
                    }

                    override fun onCancel() {
                        this@FDCameraActivity.finish()
                    }

                })

        } else {
            finish()
        }
    }

    /**
     * Closes the screen when the device reports no cameras. The flash button is refreshed even
     * when a camera is already open, and the early return stops a second Camera.open.
     */
    private fun openCamera() {
        if (Camera.getNumberOfCameras() <= 0) {
            ToastUtils.showContextToast(this, R.string.video_no_camera)
            finish()
            return
        }

        updateFlashVisibility()

        if (camera != null) {
            return
        }
        camera = createCamera()
        val existingPreview = cameraPreview
        if (existingPreview != null) {
            camera?.let {
                existingPreview.setCamera(it)
            }
        } else {
            // The first call builds the preview at full size in the frame; if createCamera failed,
            // no preview view is created and no camera is set.
            cameraPreview = camera?.let {
                CameraPreview(this, it).setAspectRatio(previewWidth, previewHeight)
            }

            cameraPreview?.run {
                mFrameView?.addView(this, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
        }
        // Any pending autofocus is replaced with one 500 ms after opening.
        handler?.removeCallbacksAndMessages(null)
        handler?.sendEmptyMessageDelayed(autoFocusWhat, 500)
    }

    /**
     * CameraHelper.hasFlash is given the camera id as a string.
     */
    private fun updateFlashVisibility() {
        flashAvailable = CameraHelper.hasFlash(this, cameraId.toString())
        mFlashBtn?.visibility = if (flashAvailable) View.VISIBLE else View.GONE
    }

    /**
     * Applies the settings in one setParameters call. The preview size is chosen first; the photo
     * size matches it when CameraHelper accepts it as a picture size, otherwise a separate picture
     * size is chosen. maxZoom is read back after the parameters are set. On any failure, a partly
     * opened camera is released and null is returned.
     */
    private fun createCamera(): Camera? {
        var camera: Camera? = null
        try {
            camera = Camera.open(cameraId)
            camera?.let {
                it.enableShutterSound(false)
                val params = it.parameters
                var size = chooseSize(params.supportedPreviewSizes, 0)
                size?.let { bestSize ->
                    FriendiumLog.verbose(simpleClassName + " preview size: width:" + bestSize.width + "  height:" + bestSize.height)
                    params.setPreviewSize(bestSize.width, bestSize.height)
                }

                if (CameraHelper.isPictureSize(params.previewSize)) {
                    params.setPictureSize(params.previewSize.width, params.previewSize.height)
                } else {
                    size = chooseSize(params.supportedPictureSizes, 1)
                    size?.let { bestSize ->
                        params.setPictureSize(bestSize.width, bestSize.height)
                    }

                }
                if (CameraHelper.containsString(params.supportedFocusModes, Camera.Parameters.FOCUS_MODE_AUTO)) {
                    params.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
                }

                if (CameraHelper.containsInt(params.supportedPictureFormats, ImageFormat.JPEG)) {
                    params.pictureFormat = ImageFormat.JPEG
                    params.jpegQuality = 100
                }

                // Called only to fill screenWidth and screenHeight for the recorder; it falls back
                // to preview sizes when the camera gives no separate video sizes.
                chooseSize(params.supportedVideoSizes ?: params.supportedPreviewSizes, 2)

                params.antibanding = Camera.Parameters.ANTIBANDING_50HZ
                if (flashAvailable) {
                    params.flashMode = flashMode
                }

                it.parameters = params
                val specialParams = it.parameters
                maxZoom = specialParams.maxZoom
                // Rotates the preview for portrait, which is why chooseSize stores sizes with
                // width and height swapped.
                it.setDisplayOrientation(90)
            }
            return camera
        } catch (e: Exception) {
            FriendiumLog.error("$simpleClassName [createCamera] error, msg:" + e.message)
            camera?.release()
        }

        return null
    }

    /**
     * Clears the callback, stops the preview, takes the camera back from any recorder and releases
     * it; the null field lets openCamera create a new one.
     */
    private fun releaseCamera() {
        camera?.run {
            setPreviewCallback(null)
            stopPreview()
            lock()
            release()
        }

        camera = null
    }

    /**
     * The camera is unlocked so MediaRecorder can use it. The setters follow MediaRecorder's
     * required order: camera and sources, then output format, then encoders, rates and size, then
     * output file and preview surface, and finally prepare. Recording stops at 15 s; the video
     * bitrate is 1.3 * 1024 * 1024, which is 1363148 bits per second.
     */
    private fun prepareVideoRecorder(): Boolean {
        FriendiumLog.verbose("$simpleClassName [prepareVideoRecorder]")
        val camera = camera ?: return false

        camera.unlock()
        mediaRecorder = MediaRecorder()
        mediaRecorder?.run {
            reset()
            setCamera(camera)
            setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
            setVideoSource(MediaRecorder.VideoSource.CAMERA)//调用系统摄像头
            setAudioChannels(1)
            setAudioEncodingBitRate(12200)
            setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            setAudioSamplingRate(8000)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setVideoEncoder(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH).videoCodec)
            setVideoEncodingBitRate((1.3 * 1024 * 1024).toInt())
            setVideoFrameRate(30)
            setMaxDuration(15 * 1000)
            setVideoSize(screenHeight, screenWidth)
            FriendiumLog.verbose("$simpleClassName width:$screenWidth  height:$screenHeight")
            updateOrientationHint()
            // A fresh path is only taken when none is set, so a caller-given path or the path of a
            // recording in progress is kept.
            if (TextUtils.isEmpty(videoPath)) {
                videoPath = CameraHelper.newVideoFilePath()
            }
            setOutputFile(videoPath)
            setPreviewDisplay(cameraPreview?.holder?.surface)
            setOnErrorListener(RecordErrorListener(camera, this@FDCameraActivity))
            try {
                prepare()
            } catch (e: IllegalStateException) {
                FriendiumLog.verbose("$simpleClassName [prepareVideoRecorder] error, msg:" + e.message)
                // A failed prepare releases the recorder, which also relocks the camera, and
                // reports false so the caller resets.
                releaseMediaRecorder()
                return false
            } catch (e: IOException) {
                FriendiumLog.verbose("$simpleClassName [prepareVideoRecorder] error, msg:" + e.message)
                releaseMediaRecorder()
                return false
            }

            return true
        }
        return false
    }

    /**
     * Can be called when there is no recorder; it still relocks the camera so the activity keeps
     * control of it after recording.
     */
    private fun releaseMediaRecorder() {
        FriendiumLog.verbose("$simpleClassName [releaseMediaRecorder]")
        mediaRecorder?.run { reset() }
        mediaRecorder?.run { release() }
        mediaRecorder = null
        camera?.lock()
    }

    /**
     * Back camera: 90 in portrait and 0 in landscape. Front camera: 270 in portrait and 0 in
     * landscape, except when CameraHelper.isHtc802t() matches, which forces 90. Landscape covers
     * both the 90 and 270 sensor orientations, so both get the same hint.
     */
    private fun updateOrientationHint() {
        if (CameraHelper.isHtc802t() && cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mediaRecorder?.setOrientationHint(90)
        } else {
            var rotate = 90
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                if (!landscape) {
                    rotate = 270
                } else {
                    rotate = 0
                }
            } else if (landscape) {
                rotate = 0
            }
            FriendiumLog.verbose("$simpleClassName [setOrientationHint] rotate:$rotate")
            mediaRecorder?.setOrientationHint(rotate)
        }
    }


    /**
     * Cancels any focus run in progress, then sets a 300-unit focus area with weight 800 and a
     * 450-unit metering area with weight 1000 around the rectangle's centre, each only when the
     * camera supports such areas. The current flash mode is set again, and a new autoFocus starts.
     * setParameters rejecting a value is caught as a RuntimeException.
     */
    private fun applyFocusAreas(rect: Rect) {
        camera?.run {
            try {
                cancelAutoFocus()
                val params = parameters
                if (params.maxNumFocusAreas > 0) {
                    val area = ArrayList<Camera.Area>()
                    val focusRect =
                        buildFocusRect(((rect.left + rect.right) / 2).toFloat(), ((rect.top + rect.bottom) / 2).toFloat(), 1f)
                    area.add(Camera.Area(focusRect, 800))
                    params.focusAreas = area
                } else {
                    VoipLog.log("$simpleClassName camera focusAreas is 0, camera do not support focus")
                }
                if (params.maxNumMeteringAreas > 0) {
                    val area = ArrayList<Camera.Area>()
                    val meteringRect = buildFocusRect(
                        ((rect.left + rect.right) / 2).toFloat(),
                        ((rect.top + rect.bottom) / 2).toFloat(),
                        1.5f
                    )
                    area.add(Camera.Area(meteringRect, 1000))
                    params.meteringAreas = area
                } else {
                    VoipLog.log("$simpleClassName camera MeteringAreas is 0, camera do not support Metering")
                }
                params.focusMode = Camera.Parameters.FLASH_MODE_AUTO
                params.antibanding = Camera.Parameters.ANTIBANDING_50HZ
                params.flashMode = flashMode
                parameters = params
                autoFocus(null)
            } catch (e: RuntimeException) {
                FriendiumLog.error("$simpleClassName camera foucs error, msg:" + e.message)
            }
        }
    }

    /**
     * Maps a view point to the camera's -1000..1000 area grid, with x scaled by the screen's short
     * side and y by its long side. Example: on a 1080x1920 screen, a tap at (540, 960) maps to (0,
     * 0) and, with coefficient 1, gives the rect (-150, -150, 150, 150); a tap at x 0 maps to
     * -1000, so left is clamped from -1150 to -1000 and the rect spans -1000..-700.
     */
    private fun buildFocusRect(x: Float, y: Float, coefficient: Float): Rect {
        /**focusSize的一般值为300 */
        val focusSize = (300 * coefficient).toInt()
        val pX = (x / AppEnv.getScreenShortSide() * 2000 - 1000).toInt()
        val pY = (y / AppEnv.getScreenLongSide() * 2000 - 1000).toInt()
        // Only left and top are clamped, so a rect near the edge keeps its full size but starts at
        // -1000 or 1000 - focusSize at most, and stays within -1000..1000.
        val left = clamp(pX - focusSize / 2, -1000, 1000 - focusSize)
        val top = clamp(pY - focusSize / 2, -1000, 1000 - focusSize)
        val rf = RectF(left.toFloat(), top.toFloat(), (left + focusSize).toFloat(), (top + focusSize).toFloat())
        return Rect(Math.round(rf.left), Math.round(rf.top), Math.round(rf.right), Math.round(rf.bottom))
    }

    /**
     * The upper bound is tested first, so if min were above max the result would be max.
     */
    private fun clamp(x: Int, min: Int, max: Int): Int {
        if (x > max) {
            return max
        }
        return if (x < min) {
            min
        } else x

    }

    /**
     * type 0 is preview, 1 is picture and 2 is video. Each list is handed to CameraHelper and the
     * next size is taken from it. The preview and video choices are stored with width and height
     * swapped to match the portrait display.
     */
    private fun chooseSize(sizes: List<Camera.Size>, type: Int): Camera.Size? {
        var size: Camera.Size? = null
        if (type == 2) {
            CameraHelper.setVideoSizes(sizes)
            size = CameraHelper.getNextVideoSize()
            if (size != null) {
                screenWidth = size.height
                screenHeight = size.width
            }
        } else if (type == 0) {
            CameraHelper.setPreviewSizes(sizes)
            size = CameraHelper.getNextPreviewSize()
            if (size != null) {
                previewWidth = size.height
                previewHeight = size.width
                FriendiumLog.warn("$simpleClassName SIZE_PREVIEW  mVideoWidth = $previewWidth , mVideoHeight = $previewHeight")
            }
        } else if (type == 1) {
            CameraHelper.setPictureSizes(sizes)
            size = CameraHelper.getNextPictureSize()
        }
        return size
    }

    /**
     * Listens to the accelerometer at the normal rate; the readings arrive in onSensorChanged.
     */
    private fun registerSensor() {
        val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensorManager?.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            SensorManager.SENSOR_DELAY_NORMAL)
    }

    private fun unregisterSensor() {
        val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Removes this listener from every sensor it was registered for.
        sensorManager?.unregisterListener(this)
    }

    /**
     * When the recorder reports an error, the recorder is released and the camera relocked, and
     * recording is cleared so a later onRecordEnd returns at once; the views are not changed.
     */
    private class RecordErrorListener(private val camera: Camera, private val activity: FDCameraActivity) :
        MediaRecorder.OnErrorListener {

        override fun onError(mr: MediaRecorder, what: Int, extra: Int) {
            activity.releaseMediaRecorder()
            activity.recording = false
            FriendiumLog.error("${activity.simpleClassName} record error, what:$what  extra:$extra")
        }
    }

    /**
     * A VoipCommand with action 100 pauses the review playback unless the screen is finishing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: VoipCommand) {
        if (event.action == 100) {
            if (!isFinishing) {
                mVideoView?.pausePlay()
            }
        }
    }

    /**
     * In crop mode the screen was left open behind the crop screen; this TextEvent closes it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventParams.TextEvent) {
        if (isFinishing) {
            return
        }

        if (goCrop) {
            finish()
        }
    }

    /**
     * Entry point for fragments. A non-empty path becomes the photo save path, the call is skipped
     * while AnimeUtils.isRecentCall() is true, and the result comes back through the fragment's
     * startActivityWithResult.
     */
    companion object Launcher {

        @JvmStatic
        fun launch(fragment: BaseFragment, path: String, requestCode: Int) {

            if (AnimeUtils.isRecentCall()) {
                return
            }

            val intent = Intent(fragment.activity, FDCameraActivity::class.java)
            if (!TextUtils.isEmpty(path)) {
                intent.putExtra("extra_photo_path", path)
            }
            fragment.startActivityWithResult(intent, requestCode)

        }
    }


}
