/*
 * Captures either a still photo or a clip of up to 15 seconds with the legacy
 * android.hardware.Camera API and a MediaRecorder, then returns the file path and media details to
 * the caller as an activity result. Once permission is granted, initCameraViews wires the views.
 * surfaceCreated then opens the camera after a short delay and sizes the preview.
 * CameraRecordButton callbacks drive takePicture on a tap, or startRecording and stopRecording on
 * a hold, and the send button ends in returnResult. The flags recording, recorded, photoTaken and
 * processing are shared across these steps and decide which controls show and whether the camera
 * is reopened, while accelerometer readings in deviceOrientation steer both the recorder's
 * orientation hint and the photo rotation. The camera must be open before prepareMediaRecorder
 * runs, because the recorder is bound to that camera instance.
 */
package com.cyvabex.im.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.base.views.VideoPlayView;
import com.cyvabex.im.camera.alpha.FrameListener;
import com.cyvabex.im.chat.views.RelativePopupWindow;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.sticker.smileypick.anime.AnimeUtils;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.BitmapUtils;
import com.cyvabex.im.util.CalendarUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.MediaFileUtils;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.voip.event.VoipCommand;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MLCameraActivity extends BaseActivity implements Camera.PictureCallback,
        SensorEventListener, SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener, CameraRecordButton.RecordListener, FrameListener {
    /**
     * Start as the screen's short and long sides; chooseSize overwrites them with the preview size
     * CameraHelper picks, and layoutPreview reads them to size the SurfaceView. Being static, the
     * values are shared by every instance of this activity.
     */
    public static int previewHeight = AppEnv.getScreenShortSide();
    public static int previewWidth = AppEnv.getScreenLongSide();

    /**
     * Start as the screen sides and are replaced by chooseSize(SIZE_VIDEO) or by
     * selectRecordSize's fallback; prepareMediaRecorder passes them to setVideoSize, and
     * layoutPreview uses their ratio to size the playback view.
     */
    public int recordHeight = AppEnv.getScreenShortSide();
    public int recordWidth = AppEnv.getScreenLongSide();

    private TextView timeText;
    private TextView tipText;
    private TextView fileSizeText;
    private ImageView redPoint;
    private CameraFocusView focusView;
    private View timeContainer;
    private CameraRecordButton recordButton;
    private SurfaceView surfaceView;
    private VideoPlayView videoPlayView;
    private ImageView backButton;
    private ImageView switchButton;
    private AppCompatImageView flashButton;
    private FloatingActionButton sendButton;
    private FloatingActionButton cancelButton;
    private LoadingDialog loadingDialog;
    private CheckedTextView highQualityButton;
    private MediaRecorder mediaRecorder;
    private String photoPath;
    private String videoPath;
    private Camera camera;
    private Animation recordAnim;
    private CountDownTimer countdownTimer;
    private RelativePopupWindow flashMenu;
    /**
     * Filled from the recorded file's metadata by getVideoDurationMs, swapped to match the
     * landscape flag, and sent back in returnResult.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Set to 0 when a photo starts saving and to 1 when a clip stops; getVideoDurationMs returns 0
     * unless it is 1, so the order of these assignments matters.
     */
    private int resultMediaType; // 0: 图片, 1: 视频
    /**
     * Remembered so that submitFocusArea, and openCamera for a front camera with flash, can apply
     * it again after parameters are rebuilt.
     */
    private String flashMode = Camera.Parameters.FLASH_MODE_OFF;
    /**
     * recording is true from startRecording until stopRecording; recorded becomes true once a clip
     * is stopped and then blocks further recording, focusing and camera reopening in
     * surfaceCreated; photoTaken hides the focus indicator after a shot.
     */
    private boolean recording = false;
    private boolean recorded = false;
    private boolean photoTaken = false;
    /**
     * Toggled between back and front by switchCamera and passed to Camera.open.
     */
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Wall-clock start used by the countdown ticks to compute elapsed seconds; the stop time is
     * stamped in stopRecording.
     */
    private long recordStartTime = 0;
    private long recordStopTime = 0;

    /**
     * Written only by onSensorChanged, so it holds one of 0, 90, 180 or 270.
     */
    private int deviceOrientation = 0;
    /**
     * Snapshot of deviceOrientation taken when recording starts; setRecordOrientation and
     * getVideoDurationMs both read it, so the hint and the reported size agree for that clip.
     */
    private boolean landscape;
    private int userMediaType = 3; // 0: 只拍照, 1: 只录像, 3: 拍照和录像
    /**
     * While true, a send click shows a loading dialog, and the photo task's onPostExecute sees
     * that dialog and returns the result itself.
     */
    private boolean processing = false;// true—处理中
    private boolean pending = false;
    /**
     * Set when the permission dialog sends the user elsewhere; onResume then checks the permission
     * once and clears it.
     */
    private boolean resumeCheck = false;//权限检查
    private boolean previewPaused = true;
    /**
     * When false, taking a photo shows a saving dialog instead of send and cancel, so the result
     * is returned as soon as saving ends.
     */
    private boolean showConfirm = true; //是否展示确认按钮
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 设置status bar为透明，要在setContentView前设置
        setDarkStatusBar(true);
        setStatusBarColorRes(R.color.transparent);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_activity);
        // One permission set is checked when only photos are allowed (userMediaType 0) and another
        // otherwise; views are built right away only if it is already held.
        if (PermissionHelper.hasPermission(this, userMediaType == 0 ? 3 : 6)) {
            initCameraViews();
        } else {
            // The inverted ternary maps the same way as the one above: 3 for photo-only, 6 for
            // everything else.
            PermissionHelper.showPermissionDialog(this, PermissionHelper.getPermissionDialogType(userMediaType != 0 ? 6 : 3), new PermissionHelper.PermissionCallback() {

                @Override
                protected void onConfirm(boolean isAccessView) {
                    // When isAccessView is false the system request is shown and its answer
                    // arrives in onRequestPermissionsResult; when it is true, only resumeCheck is
                    // set so that onResume checks again on return.
                    if (!isAccessView) {
                        PermissionHelper.requestPermission(MLCameraActivity.this, userMediaType == 0 ? 3 : 6);
                    } else {
                        resumeCheck = true;
                    }
                }

                @Override
                protected void onCancel() {
                    // 用户没有同意权限，退出
                    finish();
                }
            });
        }
        // Paired with the unregister in onDestroy; it lets onEvent receive VoipCommand on the main
        // thread.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListeners() {
        // Empty paths are filled in later: videoPath by CameraHelper.newVideoFilePath in
        // prepareMediaRecorder, and the photo path from a timestamp in onPictureTaken.
        photoPath = getIntent().getStringExtra("extra_photo_path");
        videoPath = getIntent().getStringExtra("extra_video_path");
        userMediaType = getIntent().getIntExtra("extra_media_type", 3);
        showConfirm = getIntent().getBooleanExtra("extra_show_confirm", true);
    }

    @Override
    protected void onResume() {
        // Registered before super.onResume and removed in onPause, so deviceOrientation only
        // changes while the screen is in front.
        registerSensor(this);
        super.onResume();
        applyFabTheme(sendButton);
        if (resumeCheck) {
            // 从授权页回来，没有获得权限则退出
            if (PermissionHelper.hasPermission(this, userMediaType == 0 ? 3 : 6)) {
                // surfaceCreated is called by hand so that the camera opens now instead of waiting
                // for a surface callback.
                initCameraViews();
                surfaceCreated(surfaceView.getHolder());
            } else {
                finish();
            }
        }
        // Cleared on every resume, so the check runs only on the first return after the permission
        // dialog.
        resumeCheck = false;

        // sendButton is null until initCameraViews has run, meaning the permission is not granted yet.
        if (sendButton != null) {
            // A finished clip restores the review layout with playback, send and cancel; in any
            // other case the capture controls are shown again.
            if (recorded) {
                sendButton.setVisibility(View.VISIBLE);
                videoPlayView.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                highQualityButton.setVisibility(View.GONE);

                backButton.setVisibility(View.GONE);
                switchButton.setVisibility(View.GONE);
                flashButton.setVisibility(View.GONE);

                recordButton.setVisibility(View.GONE);
            } else {
                sendButton.setVisibility(View.GONE);
                videoPlayView.setVisibility(View.GONE);

                highQualityButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);

                backButton.setVisibility(View.VISIBLE);
                switchButton.setVisibility(View.VISIBLE);
                flashButton.setVisibility(View.VISIBLE);

                recordButton.setVisibility(View.VISIBLE);
            }
        }

        // Immersive sticky fullscreen is set again on each resume because the system can clear
        // these flags while the activity is in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // requestCode and grantResults are not read; the permission is queried again, and the
        // camera is opened at once through surfaceCreated.
        if (PermissionHelper.hasPermission(this, userMediaType == 0 ? 3 : 6)) {
            initCameraViews();
            surfaceCreated(surfaceView.getHolder());
        } else {
            // 用户没有同意权限，退出
            ToastUtils.showContextText(this, getString(R.string.group_member_no_permission));
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stopRecording(true) turns a clip in progress into a finished one, or otherwise just
        // frees the camera, without reopening it.
        stopRecording(true);
        unregisterSensor(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @SuppressLint("NewApi")
    private void initCameraViews() {
        // With no camera the screen closes before any view field is set, which is why onResume
        // tests sendButton for null.
        if (Camera.getNumberOfCameras() <= 0) {
            ToastUtils.showContextToast(this, R.string.video_no_camera);
            finish();
            return;
        }

        // The button gets this activity as its listener and the media type; through the callbacks
        // below a tap becomes a photo and a hold becomes a clip.
        recordButton = (CameraRecordButton) findViewById(R.id.record_btn);
        recordButton.setListener(this);
        recordButton.setType(userMediaType);
        focusView = (CameraFocusView) findViewById(R.id.camera_focus_view);
        tipText = (TextView) findViewById(R.id.tip_text);

        recordButton.setTipTxt(tipText);


        surfaceView = (SurfaceView) findViewById(R.id.sv_view);
        videoPlayView = (VideoPlayView) findViewById(R.id.video_play_view);
        videoPlayView.setShowController(false);
        timeText = (TextView) findViewById(R.id.time);
        redPoint = (ImageView) findViewById(R.id.red_point);
        timeContainer = findViewById(R.id.time_container);
        fileSizeText = (TextView) findViewById(R.id.file_size_view);
        // Adding the callback here makes surface creation open the camera through surfaceCreated.
        surfaceView.getHolder().addCallback(this);

        backButton = (ImageView) findViewById(R.id.title_back_btn);
        switchButton = (ImageView) findViewById(R.id.title_switch_btn);
        flashButton = (AppCompatImageView) findViewById(R.id.title_flash_btn);
        sendButton = (FloatingActionButton) findViewById(R.id.camera_send_btn);
        cancelButton = (FloatingActionButton) findViewById(R.id.camera_cancel_btn);
        highQualityButton = (CheckedTextView) findViewById(R.id.camera_high_quality);

        backButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        highQualityButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Steps run in order: drop the preview callback, stop the preview, lock to take the camera
     * back from MediaRecorder after the unlock in startRecording, then release. camera is set to
     * null only if all of these succeed.
     */
    private void releaseCamera() {
        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.lock();
                camera.release();
                camera = null;
            } catch (Exception e) {
                FriendiumLog.error("onTakePic   releaseCamera  Exception:" + e.getMessage());
            }
        }
    }

    private static int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    private static Rect calculateFocusRect(float x, float y, float coefficient) {
        // coefficient scales the box side; with 1.0, as submitFocusArea passes, the box is 300
        // units square.
        int focusAreaSize = Float.valueOf(300.0F * coefficient).intValue();
        // Maps screen pixels onto the camera's -1000..1000 focus coordinate space. On a 1080-wide
        // screen, x = 540 gives centerX = 0, and a 300-unit box at that point spans left -150 to
        // right 150. Only left and top are clamped, so that the box, always focusAreaSize wide,
        // stays within -1000..1000.
        int centerX = (int) (x / AppEnv.getScreenShortSide() * 2000 - 1000);
        int centerY = (int) (y / AppEnv.getScreenLongSide() * 2000 - 1000);
        int left = clamp(centerX - focusAreaSize / 2, -1000, 1000 - focusAreaSize);
        int top = clamp(centerY - focusAreaSize / 2, -1000, 1000 - focusAreaSize);
        // The corners are already whole numbers, so rounding through RectF keeps them unchanged.
        RectF rectF = new RectF(left, top, left + focusAreaSize, top + focusAreaSize);
        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
    }

    @SuppressLint("NewApi")
    private void submitFocusArea(Rect rect) {
        // Once a clip is recorded the review is shown and taps no longer focus.
        if (recorded) {
            return;
        }
        if (flashMenu != null && flashMenu.isShowing()) {
            flashMenu.dismiss();
        }
        if (camera != null) {
            try {
                // Any pending autofocus is cancelled first so the new area replaces it rather than
                // racing with it.
                camera.cancelAutoFocus();
                Camera.Parameters parameters = camera.getParameters();
                // A device that reports zero focus areas gets no change, and the parameters are
                // left as they were.
                if (parameters.getMaxNumFocusAreas() == 0) {
                    return;
                }
                ArrayList<Camera.Area> areas = new ArrayList<>();
                // Only the centre of the touch rectangle is used; its size is dropped and the
                // focus box is always the fixed size from calculateFocusRect.
                int x = (rect.left + rect.right) / 2;
                int y = (rect.top + rect.bottom) / 2;
                Rect focusRect = calculateFocusRect(x, y, 1.0f);
                // Weight 800 lies within Camera.Area's 1 to 1000 range; since there is a single
                // area the weight has nothing to compete with.
                areas.add(new Camera.Area(focusRect, 800));
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

                FriendiumLog.info("!+++++++antiband:" + parameters.getAntibanding());
                // Antibanding and the stored flash mode are written again with the focus area so
                // that this setParameters call keeps them.
                parameters.setAntibanding("50hz");
                parameters.setFocusAreas(areas);
                parameters.setFlashMode(flashMode);
                camera.setParameters(parameters);
                camera.autoFocus(null);
            } catch (RuntimeException e) {
                FriendiumLog.error("onTakePic  submitFocusAreaRect RuntimeException: " + e.getMessage());
            }
        }
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only ACTION_DOWN triggers focusing; the touch ellipse's major and minor axes give the
        // rectangle's width and height around the finger.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();
            float touchMajor = event.getTouchMajor();
            float touchMinor = event.getTouchMinor();
            Rect touchRect = new Rect((int) (x - touchMajor / 2), (int) (y - touchMinor / 2), (int) (x + touchMajor / 2), (int) (y + touchMinor / 2));
            submitFocusArea(touchRect);
            if (focusView != null && !photoTaken) {
                focusView.setFocusPoint(x, y);
            }
        }
        // Returning false leaves the event unconsumed, so later actions of the same gesture are
        // not delivered to this listener.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera_cancel_btn:
                // 取消并退出
                confirmExit();
                break;
            case R.id.camera_high_quality: {
                highQualityButton.setChecked(!highQualityButton.isChecked());
                break;
            }
            case R.id.camera_send_btn:
                // When AnimeUtils.isRecentCall() reports true the click is dropped, which stops a
                // repeated send.
                if (AnimeUtils.isRecentCall()) {
                    return;
                }
                // If a photo is still saving, a loading dialog is shown and nothing is returned
                // yet; onPostExecute finds the dialog showing and calls returnResult when saving
                // ends.
                if (processing) {
                    loadingDialog = LoadingDialog.showLoading(this, getString(R.string.processing));
                    processing = true;
                    // 图片保存完毕的回调中会接着返回结果
                } else {
                    // 返回图片和视频地址
                    returnResult();
                }
                break;
            case R.id.title_back_btn:
                // 取消并退出
                confirmExit();
                break;
            case R.id.title_flash_btn:
                // 切换闪光灯模式
                if (flashMenu == null) {
                    showFlashMenu(true);
                } else {
                    showFlashMenu(!flashMenu.isShowing());
                }
                break;
            case R.id.title_switch_btn:
                // 切换照相机
                if (!recording && !AnimeUtils.isRecentCall()) {
                    setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    switchCamera();
                }
                break;
            case R.id.flash_menu_auto:
                // 选择auto闪光灯模式
                showFlashMenu(false);
                setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                break;
            case R.id.flash_menu_on:
                // 闪光灯常亮
                showFlashMenu(false);
                // The "on" choice uses torch mode, so the light stays lit during preview and
                // recording rather than flashing once.
                setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                break;
            case R.id.flash_menu_off:
                // 闪光灯关闭
                showFlashMenu(false);
                setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                break;
            case R.id.record_btn:
                // Clicking the record button toggles the clip; starting goes through
                // focusAndStartRecord so that focusing comes first.
                if (recording) {
                    stopRecording(false);
                } else {
                    focusAndStartRecord();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Reopening is skipped while recording or reviewing a clip. The 50 ms post runs on the
        // main thread after the surface is in place, and the method is also called by hand after
        // permission and from stopRecording.
        if (!recorded && !recording) {
            surfaceView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openCamera(cameraFacing);
                    layoutPreview();
                }
            }, 50);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void focusAndStartRecord() {
        // Without the autofocus feature recording starts at once; otherwise it starts inside the
        // autofocus callback whether or not focusing succeeded, and nothing happens if camera is
        // null.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
            // 手机不支持自动对焦，直接开始录制
            startRecording();
        } else {
            if (camera != null) {
                camera.cancelAutoFocus();
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        // 自动对焦结束后才开始录制视频
                        startRecording();
                    }
                });
            }
        }
    }

    private void selectRecordSize() {
        // Used as the fallback when startRecording throws: the failing size is marked as used, the
        // next candidate from CameraHelper is tried by calling startRecording again, and this
        // repeats until a size works or none are left.
        CameraHelper.recordUsedSize(recordWidth, recordHeight);
        Camera.Size nextSize = CameraHelper.getNextVideoSize();
        if (nextSize != null) {
            recordHeight = nextSize.height;
            recordWidth = nextSize.width;
            startRecording();
        } else {
            ToastUtils.showShortToast(R.string.video_record_wrong);
            // With no size left, stopRecording(false) finds recording false, so it only frees the
            // camera, reopens it and resets the button.
            stopRecording(false);
        }
    }

    @SuppressLint("NewApi")
    private void startRecording() {
        // A second start is ignored while a clip is running or already recorded.
        if (recording || recorded) {
            return;
        }
        try {
            recordButton.setEnabled(false);
            // For 1500 ms the button is disabled, so presses in that window are ignored right
            // after recording begins.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    recordButton.setEnabled(true);
                }
            }, 1500);
            // The camera must be unlocked before MediaRecorder can use it; releaseCamera locks it
            // again.
            camera.unlock();
            //横屏 在屏幕左边为90度，在屏幕右边为270
            landscape = deviceOrientation == 90 || deviceOrientation == 270;
            // openCamera normally has a recorder ready already, so only the orientation hint is
            // refreshed here; that is still before prepare runs on the thread below.
            if (mediaRecorder == null) {
                prepareMediaRecorder();
            } else {
                setRecordOrientation();
            }
            showRecordTime(0);
            recordStartTime = System.currentTimeMillis();
            // The timer runs 17000 ms with 1 s ticks and shows elapsed wall-clock seconds, e.g. a
            // tick at 7.4 s shows 7. The recorder's 15000 ms limit usually stops the clip first,
            // and onRecordFinished cancels the timer; if onFinish still runs it shows 15.
            countdownTimer = new CountDownTimer(17000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    int second = (int) ((System.currentTimeMillis() - recordStartTime) / 1000);
                    showRecordTime(second);
                }

                @Override
                public void onFinish() {
                    showRecordTime(15);
                }
            };
            countdownTimer.start();
            recording = true;
            timeContainer.setVisibility(View.GONE);
            recordAnim = AnimationUtils.loadAnimation(this, R.anim.video_recording);
            // The recording animation repeats 15 times.
            recordAnim.setRepeatCount(15);
            redPoint.startAnimation(recordAnim);
            switchButton.setEnabled(false);
            backButton.setVisibility(View.GONE);
            // prepare and start run off the main thread. Failures there are only logged, while
            // exceptions in the surrounding block go to selectRecordSize; recording is already
            // true before start actually runs.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        mediaRecorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
                        mediaRecorder.prepare();
                        Thread.sleep(50); // 给mediaRecorder一点时间
                        mediaRecorder.start();
                    } catch (Exception e) {
                        FriendiumLog.warn("startTest  start Exception1 = " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }.start();



        } catch (Exception e) {
            FriendiumLog.warn("startTest  start Exception2 = " + e.getMessage());
            e.printStackTrace();
            selectRecordSize();
        }
    }

    private void prepareMediaRecorder() {
        // MediaRecorder setters must follow its state order: camera and sources first, then the
        // output format, then encoders, sizes and the output file, and only after that prepare.
        mediaRecorder = new MediaRecorder();
        mediaRecorder.reset();
        mediaRecorder.setCamera(camera);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // 取高质量配置的视频编码格式
        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);

        // Audio is mono AAC at 8000 Hz and 12200 bit/s inside a 3GPP container; video runs at
        // about 1.36 million bit/s and 30 frames per second.
        mediaRecorder.setAudioChannels(1); //设置所录制的声音通道个数
        mediaRecorder.setAudioEncodingBitRate(12200);  //设置所录制的声音的编码比特率
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);//设置所录制的视频文件的输出格式
        mediaRecorder.setAudioSamplingRate(8000); //设置所录制的声音采样率
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); //设置所录制的声音的编码格式
        mediaRecorder.setVideoEncoder(profile.videoCodec);//设置所录制影片图像的编码格式。
        mediaRecorder.setVideoEncodingBitRate(1363148);//设置所编码的视频比特流的比率（越高的比特率将会拥有更高的视频质量，但也相应的会增加档案大小）。
        mediaRecorder.setVideoFrameRate(30);//设置要扑获的视频帧速率。

        // 15000 ms must stay in step with the 15 shown in showRecordTime and the 15 s timer
        // label. When it is reached, the info listener below receives MEDIA_RECORDER_INFO_MAX_DURATION_REACHED.
        mediaRecorder.setMaxDuration(15000);
        FriendiumLog.warn("prepareMediaRecorder   width = " + recordHeight + "   , RECORD_HEIGHT = " + recordWidth);
        mediaRecorder.setVideoSize(recordWidth, recordHeight);
        setRecordOrientation();
        // A path from the caller or from an earlier prepare is reused, so rebuilding the recorder
        // after a camera switch writes to the same file.
        if (TextUtils.isEmpty(videoPath)) {
            videoPath = CameraHelper.newVideoFilePath();
        }
        mediaRecorder.setOutputFile(videoPath);
        mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mediaRecorder, int what, int extra) {
                // Any recorder error releases the recorder, clears recording and closes the whole
                // screen with a toast.
                if (MLCameraActivity.this.mediaRecorder != null) {
                    MLCameraActivity.this.mediaRecorder.release();
                }
                MLCameraActivity.this.mediaRecorder = null;
                recording = false;
                ToastUtils.showContextToast(MLCameraActivity.this, R.string.video_record_wrong);
                finish();
            }
        });
        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
                // Reaching the maximum duration finishes the clip exactly as a manual stop would.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    // 录制视频达到最长时长，自动停止
                    stopRecording(false);
                    ToastUtils.showContextToast(MLCameraActivity.this, R.string.video_record_max);
                }
            }
        });
    }

    private void showRecordTime(int second) {
        // The string is formatted with the elapsed seconds and the fixed 15-second maximum.
        timeText.setText(getResources().getString(R.string.video_record_time, second, 15));
    }

    /**
     * isClose is true only from onPause. In that case the camera is released without being
     * reopened, and onResume brings it back through surfaceCreated only after a permission return.
     */
    private void stopRecording(boolean isClose) {

        FriendiumLog.warn("startTest    stop  isRecording = " + recording + "   isClose = " + isClose);
        // MediaRecorder.stop throws if no valid data was captured, e.g. right after start; the
        // finally block still releases the recorder and moves to the recorded state.
        // onRecordFinished runs before the camera is released and may itself finish the screen.
        if (recording) {
            try {
                mediaRecorder.stop();
            } catch (Exception e) {
                FriendiumLog.warn("startTest    stop  Exception = " + e.getMessage());
            } finally {
                mediaRecorder.release();
                mediaRecorder = null;
                recording = false;
                recorded = true;
                recordStopTime = System.currentTimeMillis();
                onRecordFinished();
                releaseCamera();
            }
        } else {
            // Nothing was recording: the camera is freed, and unless the screen is closing it is
            // reopened through surfaceCreated (a no-op once recorded) and the button is reset.
            releaseCamera();
            if (!isClose) {
                if (surfaceView != null) {
                    surfaceCreated(surfaceView.getHolder());
                }
                if (recordButton != null) {
                    recordButton.resetState();
                }
            }
        }
    }

    private void switchCamera() {
        // Only the back and front constants are toggled; any other value keeps the current facing.
        switch (cameraFacing) {
            case Camera.CameraInfo.CAMERA_FACING_BACK:
                cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                break;
            case Camera.CameraInfo.CAMERA_FACING_FRONT:
                cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
                break;
            default:
                break;
        }
        // The old recorder is reset and dropped so that openCamera builds a new one bound to the
        // newly opened camera.
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder = null;
        }
        openCamera(cameraFacing);
        layoutPreview();
    }

    @SuppressLint("NewApi")
    private void setRecordOrientation() {
        // Hints in degrees: back camera in portrait 90, front camera in portrait 270, either
        // camera in landscape 0. For example, deviceOrientation 270 makes landscape true and gives
        // 0; a device matched by isHtc802t gets 90 for the front camera whatever the orientation.
        boolean hasBug = isHtc802t();
        int rotate = -1;
        if (hasBug && cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mediaRecorder.setOrientationHint(90);
        } else {
            if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                rotate = landscape ? 0 : 270;
            } else {
                rotate = landscape ? 0 : 90;
            }
            FriendiumLog.warn("---isRecordVideoLandscape" + landscape + ",rotate=" + rotate + ",angel=" + deviceOrientation);
            mediaRecorder.setOrientationHint(rotate);
        }
    }

    // 厂商为htc且型号不在列表中时返回true
    private static boolean isHtc802t() {
        // The model is compared exactly, after lowercasing, against the array; the manufacturer
        // must equal the lowercase name exactly.
        boolean isHtc = false;
        String manf = Build.MANUFACTURER.toLowerCase();
        String model = Build.MODEL.toLowerCase();
        String[] devices = {
                "htc 802t",
        };
        for (String s : devices) {
            if (s.equals(model)) {
                isHtc = true;
                break;
            }
        }
        if (!isHtc && "htc".equals(manf)) {
            return true;
        } else {
            return false;
        }
    }

    @SuppressLint("NewApi")
    private void openCamera(int cameraFacing) {
        // Only one camera can be held open, so any previous one is released before Camera.open.
        releaseCamera();
        try {
            camera = Camera.open(cameraFacing);
            camera.enableShutterSound(false);
            previewPaused = false;
            Camera.Parameters parameters = camera.getParameters();
            // chooseSize also updates the preview and record fields as a side effect; if
            // CameraHelper returns null, reading size.width throws and the catch below logs it.
            Camera.Size size = chooseSize(parameters.getSupportedPreviewSizes(), SIZE_PREVIEW);
            Camera.Size pictureSize = null;
            parameters.setPreviewSize(size.width, size.height);
            pictureSize = chooseSize(parameters.getSupportedPictureSizes(), SIZE_PICTURE);
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
            if (containsString(parameters.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            // JPEG at quality 100 is set only when the device lists JPEG among its picture
            // formats.
            if (containsInt(parameters.getSupportedPictureFormats(), ImageFormat.JPEG)) {
                parameters.setPictureFormat(ImageFormat.JPEG);
                parameters.setJpegQuality(100);
            }
            // The return value is ignored; this call is made only to let chooseSize set
            // recordWidth and recordHeight.
            chooseSize(parameters.getSupportedVideoSizes(), SIZE_VIDEO);
            parameters.setAntibanding("50hz");
            // The facing constant, turned into a string, is used as the camera2 camera id.
            boolean haveFlash = hasFlash(String.valueOf(cameraFacing));
            // A front camera with flash gets the stored mode and a visible button, a front camera
            // without flash hides the button, and a back camera shows it without reapplying the
            // mode here.
            if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT && haveFlash) {
                parameters.setFlashMode(flashMode);
                flashButton.setVisibility(View.VISIBLE);
            } else if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT && !haveFlash) {
                flashButton.setVisibility(View.GONE);
            } else {
                flashButton.setVisibility(View.VISIBLE);
            }

            camera.setParameters(parameters);
            // A fixed 90° display rotation matches the portrait-only layout that layoutPreview
            // assumes.
            camera.setDisplayOrientation(90);
            try {
                camera.setPreviewDisplay(surfaceView.getHolder());
            } catch (IOException e) {
                e.printStackTrace();
            }
            camera.startPreview();
            camera.autoFocus(null);
            // The recorder is built after the new camera is open, so it is bound to the current
            // camera. An existing recorder is still bound to the camera released above, so it is
            // released and built again.
            if (mediaRecorder != null) {
                mediaRecorder.release();
            }
            prepareMediaRecorder();
        } catch (Exception e) {
            FriendiumLog.error("onTakePic    setCamera Exception:" + e.getMessage());

            e.printStackTrace();
        }
    }

    /**
     * Returns 0 for photos. For a clip it reads duration, width and height, then swaps the
     * dimensions so that portrait clips report height ≥ width and landscape clips width ≥ height;
     * e.g. a portrait 1280×720 file becomes 720×1280. Each call overwrites videoWidth and
     * videoHeight, and a missing duration or any exception gives 0.
     */
    public int getVideoDurationMs() {
        if (resultMediaType != 1) {
            return 0;
        }
        String duration = "";
        try {
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            media.setDataSource(videoPath);
            duration = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String width = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (!TextUtils.isEmpty(width)) {
                videoWidth = Integer.valueOf(width);
            }
            if (!TextUtils.isEmpty(height)) {
                videoHeight = Integer.valueOf(height);
            }
            int max = videoWidth >= videoHeight ? videoWidth : videoHeight;
            if (!landscape) {
                if (max == videoWidth) {
                    videoWidth = videoHeight;
                    videoHeight = max;
                }
            } else {
                if (max == videoHeight) {
                    videoHeight = videoWidth;
                    videoWidth = max;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FriendiumLog.error("MLCameraActivity   getDurationMS   Exception:" + e.getMessage());
        }
        return TextUtils.isEmpty(duration) ? 0 : Integer.valueOf(duration);
    }

    public int getVideoDurationSeconds() {
        return CalendarUtils.toSeconds(getVideoDurationMs());
    }

    private void confirmExit() {
        // Only a clip being recorded or already recorded asks for confirmation; a photo or an
        // empty screen exits at once. Both paths report RESULT_CANCELED.
        if (recording || recorded) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.video_cancel_confirm_msg);
            builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    private void returnResult() {
        Intent intent = new Intent();
        String filePath = "";
        // The video path wins when both files exist; videoPath is usually set once the camera
        // opens, but the file only appears after recording writes it.
        if (!TextUtils.isEmpty(photoPath) && new File(photoPath).exists()) {
            filePath = photoPath;
        }
        if (!TextUtils.isEmpty(videoPath) && new File(videoPath).exists()) {
            filePath = videoPath;
        }
        intent.putExtra("output_file_path", filePath);
        intent.putExtra("video_duration", getVideoDurationSeconds());
        intent.putExtra("result_media_type", resultMediaType);
        // The extra keys, spelling included, must match what callers read.
        intent.putExtra("result_video_widht", videoWidth);
        intent.putExtra("result_video_height", videoHeight);
        intent.putExtra("result_need_compress", true);
        finishWithResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void showFlashMenu(boolean show) {
        // Built on first use; its three items send their clicks back to onClick. The popup is
        // 100×180 dp with a transparent background, anchored to the flash button.
        if (flashMenu == null) {
            View alterView = View.inflate(this, R.layout.camera_flash_menu_layout, null);
            View alterAuto = alterView.findViewById(R.id.flash_menu_auto);
            View alterOn = alterView.findViewById(R.id.flash_menu_on);
            View alterOff = alterView.findViewById(R.id.flash_menu_off);

            alterAuto.setOnClickListener(this);
            alterOff.setOnClickListener(this);
            alterOn.setOnClickListener(this);

            flashMenu = new RelativePopupWindow(alterView);
            flashMenu.setWidth(DisplayUtils.dpToPxDefault(100));
            flashMenu.setHeight(DisplayUtils.dpToPxDefault(180));
            flashMenu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Showing or hiding is skipped when the menu is already in that state, so repeated calls
        // are harmless.
        if (show) {
            if (!flashMenu.isShowing()) {
                flashMenu.showOnAnchor(flashButton, 2, 0, true);
            }
        } else {
            if (flashMenu.isShowing()) {
                flashMenu.dismiss();
            }
        }
    }

    private void setFlashMode(String mode) {
        // With no camera the mode is neither stored nor applied, and the icon stays as it was.
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            // The mode is stored before setParameters, so it is remembered even if applying it
            // throws. The preview and autofocus are then restarted, and the icon is updated either
            // way.
            flashMode = mode;
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
            camera.startPreview();
            camera.autoFocus(null);
        } catch (Exception e) {
			FriendiumLog.error("onTakePic  setFlash   Exception:" + e.getMessage());
        }
        if (Camera.Parameters.FLASH_MODE_AUTO.equals(mode)) {
            flashButton.setImageResource(R.drawable.camera_flash_auto_svg);
        } else if (Camera.Parameters.FLASH_MODE_OFF.equals(mode)) {
            flashButton.setImageResource(R.drawable.camera_flash_off_svg);
        } else if (Camera.Parameters.FLASH_MODE_TORCH.equals(mode)) {
            flashButton.setImageResource(R.drawable.camera_flash_on_svg);
        }
    }

    @SuppressLint("NewApi")
    private void onRecordFinished() {
        // Animation and timer are stopped so that no more ticks write the time text after the clip
        // ends.
        if (recordAnim != null) {
            recordAnim.cancel();
            recordAnim = null;
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        timeContainer.setVisibility(View.GONE);
        recordButton.setEnabled(false);
        // Must be set before getVideoDurationMs, which returns 0 unless the media type is video.
        resultMediaType = 1;
        // A clip shorter than 1000 ms is deleted and the screen closes with a toast, leaving no
        // result.
        if (getVideoDurationMs() < 1000) {
            FriendiumLog.warn("startTest  doEndRecord showToast");
            ToastUtils.showContextToast(this, R.string.video_record_to_short);
            deleteVideoFile();
            finish();
            return;
        }
        flashButton.setVisibility(View.GONE);
        switchButton.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);

        sendButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pop_audio_show));
        cancelButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pop_audio_show));

        recordButton.setVisibility(View.GONE);

        videoPlayView.setVisibility(View.VISIBLE);
        // The clip plays back looping in the review view and is then handed to the media scanner
        // through saveToGallery.
        videoPlayView.setVideoPath(videoPath, true, this);
        videoPlayView.setLoop(true);

        saveToGallery(videoPath);
    }

    /**
     * Select which CameraHelper list chooseSize fills and which fields it updates.
     */
    private static final int SIZE_PREVIEW = 0;
    private static final int SIZE_PICTURE = 1;
    private static final int SIZE_VIDEO = 2;

    /**
     * Hands the supported sizes to CameraHelper and takes its next candidate. Preview and video
     * picks also set the static preview fields or the record fields; a picture pick only returns
     * the size. The result is null if CameraHelper offers none.
     */
    private Camera.Size chooseSize(List<Camera.Size> sizes, int type) {
        Camera.Size size = null;
        if (type == SIZE_VIDEO) {

            CameraHelper.setVideoSizes(sizes);
            size = CameraHelper.getNextVideoSize();
            if (size != null) {
                recordHeight = size.height;
                recordWidth = size.width;
            }
        } else if (type == SIZE_PREVIEW) {
            CameraHelper.setPreviewSizes(sizes);
            size = CameraHelper.getNextPreviewSize();
            if (size != null) {
                previewHeight = size.height;
                previewWidth = size.width;
                FriendiumLog.warn("MLCameraActivity ,  SIZE_PREVIEW  VIDEO_WIDTH = " + previewHeight + " , VIDEO_HEIGHT = " + previewWidth);
            }
        } else if (type == SIZE_PICTURE) {
            CameraHelper.setPictureSizes(sizes);
            size = CameraHelper.getNextPictureSize();
        }
        return size;
    }

    private boolean hasFlash(String cameraId) {
        boolean available = false;
        // Below Lollipop the camera2 lookup is not available, so flash is reported absent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            // If the characteristic is null, unboxing it throws and the catch treats the flash as
            // absent.
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        } catch (Exception e) {
            available = false;
            e.printStackTrace();
        }
        return available;
    }

    @Override
    public void onSlideProgress(float ratio) {

    }

    @Override
    public void onFrame(int second, int width, int height, long length) {
        // The length is shown in MiB, e.g. 3145728 bytes gives 3.0; the label and the preview
        // surface are both set to GONE here.
        fileSizeText.setText(getString(R.string.video_size, length / 1024f / 1024f));
        fileSizeText.setVisibility(View.GONE);
        surfaceView.setVisibility(View.GONE);
    }

    @Override
    public void onRecordCancel() {

        FriendiumLog.debug("MLCameraActivity , onTakePic  mUserMediaType = " + userMediaType);
        if (AnimeUtils.isRecentCall()) {
            return;
        }
        if (userMediaType == 1) {
            return;
        }
        if (flashMenu != null && flashMenu.isShowing()) {
            flashMenu.dismiss();
        }
        takePicture();
    }

    @Override
    public void onRecordTooShort() {
        // A hold too short to count is handled like any other release.
        onRecordEnd();
    }

    @Override
    public void onRecordStart() {
        FriendiumLog.debug("MLCameraActivity , onStartVideo  mUserMediaType = " + userMediaType);
        // Photo-only screens ignore holds, so no clip can start.
        if (userMediaType == 0) {
            return;
        }
        if (flashMenu != null && flashMenu.isShowing()) {
            flashMenu.dismiss();
        }
        startRecording();
    }

    @Override
    public void onRecordEnd() {

        FriendiumLog.debug("MLCameraActivity , onEndVideo  mUserMediaType = " + userMediaType);
        // Photo-only screens never start a clip, so there is nothing to stop.
        if (userMediaType == 0) {
            return;
        }
        stopRecording(false);
    }

    private void takePicture() {
        boolean errorInTake = false;
        try {
            if (camera == null) {
                // After onPause or a failed stop the camera may be released, so it is reopened
                // before the shot.
                openCamera(cameraFacing);
            }
            // Shutter and raw callbacks are null; only the JPEG data reaches onPictureTaken. A
            // throw here or in openCamera shows a failure toast.
            camera.takePicture(null, null, this);
        } catch (Exception e) {
            errorInTake = true;
            FriendiumLog.error("onTakePic  takePic:" + e.getMessage());
        }
        if (errorInTake) {
            // 拍照失败
            ToastUtils.showShortToast(R.string.handle_failure);
        }
    }

    @Override
    public void onPictureTaken(final byte[] data, final Camera camera) {
		FriendiumLog.debug("MLCameraActivity , onPictureTaken ");

        // onPreExecute runs on the main thread and switches to the review layout and stops the
        // preview; decoding, rotating and saving run on the serial pool; onPostExecute may return
        // the result.
        AsyncExecutor.executeOnSerialPool(new AsyncTask<Object, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... objects) {
                boolean noException = true;
                try {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    Matrix m = new Matrix();
                    // Rotation is deviceOrientation + 90 modulo 360: upright portrait gives 90 and
                    // deviceOrientation 270 gives 0. The front camera rotates by 360 minus that
                    // value and is then mirrored horizontally, e.g. 270 then flip for upright
                    // portrait.
                    int orientation = Math.abs(deviceOrientation + 90) % 360;
                    if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        m.setRotate(360 - orientation);
                        m.postScale(-1, 1);
                    } else {
                        m.setRotate(orientation);
                    }
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                    String path = photoPath;
                    if (TextUtils.isEmpty(path)) {
                        // Without a caller path, a timestamped .jpg name inside the app directory
                        // is made unique by AppUtils.getUniqueFilePath.
                        String fileName = DateFormat.format("yyyyMMdd-hh-mm-ss", System.currentTimeMillis()).toString() + ".jpg";
                        path = AppUtils.getUniqueFilePath(MediaFileUtils.getAppDirectory(), fileName);
                    }
                    FriendiumLog.debug("MLCameraActivity , onPictureTaken path = " + path);

                    BitmapUtils.saveBitmapToPath(bitmap, path);
                    saveToGallery(path);
                    // Set only after the file is written, so returnResult picks it up only once
                    // the save has succeeded.
                    photoPath = path;
                } catch (Exception e) {
					FriendiumLog.error("onTakePic   onPictureTaken  Exception:" + e.getCause());
                    noException = false;
                }
                return noException;
            }

            @Override
            protected void onPreExecute() {
                flashButton.setVisibility(View.GONE);
                switchButton.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
                recordButton.setVisibility(View.GONE);
                // With confirmation, send and cancel appear and the user decides; without it a
                // saving dialog appears, and onPostExecute returns the result as soon as the save
                // ends.
                if (showConfirm) {
                    sendButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    sendButton.startAnimation(AnimationUtils.loadAnimation(MLCameraActivity.this, R.anim.pop_audio_show));
                    cancelButton.startAnimation(AnimationUtils.loadAnimation(MLCameraActivity.this, R.anim.pop_audio_show));

                    if (userMediaType != 0) {
                        highQualityButton.setVisibility(View.GONE);
                    }
                }else {
                    loadingDialog = LoadingDialog.showLoading(MLCameraActivity.this, getString(R.string.saving_image));
                }
                resultMediaType = 0;
                processing = true;
                photoTaken = true;
                try {
                    camera.stopPreview();
                } catch (Exception e) {
                    FriendiumLog.error("onPictureTaken  stopPreview  Exception:" + e.getMessage());
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // The result is returned here only when a loading dialog is showing, either
                // because confirmation is off or because send was pressed during processing;
                // otherwise the send button returns it later.
                if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
                    loadingDialog.dismiss();
                    if (aBoolean) {
                        // 保存图片后继续处理
                        returnResult();
                    }
                }
                processing = false;
                if (!aBoolean) {
                    ToastUtils.showShortToast(R.string.handle_failure);
                }

            }

        });
    }

    private void registerSensor(Context context) {
        SensorManager sensorMgr = (SensorManager) context.getSystemService(SENSOR_SERVICE);
        if (sensorMgr != null) {
            // The accelerometer at normal rate is the only sensor used; onSensorChanged rejects
            // events of any other type.
            sensorMgr.registerListener(this, sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    private void unregisterSensor(Context context) {
        SensorManager sensorMgr = (SensorManager) context.getSystemService(SENSOR_SERVICE);
        if (sensorMgr != null) {
            sensorMgr.unregisterListener(this);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (Sensor.TYPE_ACCELEROMETER != event.sensor.getType()) {
            return;
        }
        float x = event.values[SensorManager.DATA_X];
        float y = event.values[SensorManager.DATA_Y];
        float absx = Math.abs(x);
        float absy = Math.abs(y);
        //横屏 在屏幕左边为90度，在屏幕右边为270
        if (absx > absy) {
            if (x > 4) {
                // Landscape
                deviceOrientation = 270;
            } else if (x < -4) {
                deviceOrientation = 90;
            } else {
                deviceOrientation = 0;
            }
        } else {
            if (y > 7) {
                // Portrait
                deviceOrientation = 0;
            } else if (y < -7) {
                deviceOrientation = 180;
            } else {
                deviceOrientation = 0;
            }
        }
    }


    /**
     * Linear search using key.equals, so the key must not be null; a null list throws.
     */
    public boolean containsString(List<String> list, String key) {
        for (int i = 0; i < list.size(); i++) {
            if (key.equals(list.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each element is unboxed for the comparison, so a null element throws.
     */
    public boolean containsInt(List<Integer> list, int key) {
        for (int i = 0; i < list.size(); i++) {
            if (key == list.get(i).intValue()) {
                return true;
            }
        }
        return false;
    }

    private void saveToGallery(String filePath) {
        MediaFileUtils.scanMediaFile(this, filePath, true);
    }

    /**
     * Scales the preview to fill the screen while keeping its aspect ratio, cropping what
     * overflows. On a 1080×2340 screen (ratio 2.167) with a 1920×1080 preview (1.778), the height
     * stays 2340 and the width becomes 1080×2340/1920 = 1316, centred with left = (1080−1316)/2 =
     * −118.
     */
    private void layoutPreview() {
        int width;
        int height;
        int top;
        int left;
        float screenWidth;
        float screenHeight;
        float aspectRatio;
        screenWidth = AppEnv.getScreenShortSide();
        screenHeight = AppEnv.getScreenLongSide();
        aspectRatio = screenHeight / screenWidth;
        if (aspectRatio > (float) previewWidth / previewHeight) {
            height = (int) screenHeight;
            width = (int) (previewHeight * screenHeight / previewWidth);
            left = ((int) screenWidth - width) / 2;
            top = 0;
        } else {
            height = (int) (previewWidth * screenWidth / previewHeight);
            top = ((int) screenHeight - height) / 2;
            left = 0;
            width = (int) screenWidth;
        }

        FriendiumLog.warn("MLCameraActivity ,   screenWidth = " + screenWidth + " , screenHeight = " + screenHeight + " , width = " + width + " , height = "
                + height + " , top = " + top + " , left = " + left);
        RelativeLayout.LayoutParams prevLayoutParams = new RelativeLayout.LayoutParams(
                width, height);
        prevLayoutParams.setMargins(left, top, 0, 0);
        surfaceView.setLayoutParams(prevLayoutParams);

        // The surface buffer is fixed to the chosen preview size, so it does not follow the view's
        // scaled size.
        surfaceView.getHolder().setFixedSize(previewWidth, previewHeight);

        // The touch listener is attached here, so tap-to-focus works only after the first layout.
        surfaceView.setOnTouchListener(this);

        // The playback view gets the same fill rule using the record size, but its left margin is
        // always 0, so an overflowing width is not centred.
        if (aspectRatio > (float) recordWidth / recordHeight) {
            height = (int) screenHeight;
            width = (int) (screenHeight * recordHeight / recordWidth);
            top = 0;
        } else {
            height = (int) (screenWidth * recordWidth / recordHeight);
            top = ((int) screenHeight - height) / 2;
            width = (int) screenWidth;
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                width, height);
        params.setMargins(0, top, 0, 0);
        videoPlayView.setLayoutParams(params);
    }

    private void deleteVideoFile() {
        if (TextUtils.isEmpty(videoPath)) {
            return;
        }
        File videoFile = new File(videoPath);
        // Only a regular file is deleted; a missing path or a directory is left alone.
        if (videoFile.exists() && videoFile.isFile()) {
            videoFile.delete();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VoipCommand command) {
        // When the command's action equals 100 and the screen is not finishing, review playback is
        // paused.
        if (command.getAction() == 100 && !isFinishing()) {
            if (videoPlayView != null) {
                videoPlayView.pause();
            }
        }
    }


}
