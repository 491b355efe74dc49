/*
 * Drives hold-to-record voice messages in a chat screen. A touch listener on the input panel's
 * record button checks permission, meet-chat quota, storage, VoIP and live-mode state, then starts
 * an AudioRecorder on press. On release the recording is sent, cancelled or locked, depending on
 * where the finger lifts. As the recorder's listener, the class shows or hides an overlay inflated
 * once from a ViewStub, while a main-thread Handler updates the elapsed-time label every second
 * and stops recording at 300 s. bindChat or bindMeetChat must run before any touch, because the
 * handlers use the views, fragment and sender they store.
 */
package com.cyvabex.im.chat.audio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.cyvabex.im.R;
import com.cyvabex.im.audio.AudioRecorder;
import com.cyvabex.im.audio.listener.AudioRecordListener;
import com.cyvabex.im.base.DebouncedClickListener;
import com.cyvabex.im.chat.bean.BuddyPair;
import com.cyvabex.im.chat.bean.MessageDto;
import com.cyvabex.im.chat.fragment.MessageChatFragment;
import com.cyvabex.im.chat.history.ChatMessageLoader;
import com.cyvabex.im.chat.views.InputPanelViewV6;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.live.LiveUtils;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.meet.activity.MeetChatFragment;
import com.cyvabex.im.sticker.StorageUtils;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.DrawableUtils;
import com.cyvabex.im.util.ImageCompressor;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.voip.VoipUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 录音帮助类
 */
public class AudioRecordHelper implements AudioRecordListener {

    /**
     * Weak so the helper does not keep the screen alive; release nulls it, and after that a press
     * returns before recording.
     */
    private WeakReference<Activity> activityRef;// 上下文

    /**
     * Only one of the two fragment references is set, by bindChat or bindMeetChat; inMeetChat
     * tells which one the rest of the code reads.
     */
    private WeakReference<MessageChatFragment> chatFragmentRef;
    private WeakReference<MeetChatFragment> meetFragmentRef;
    /**
     * chatType and chatId are only passed through to audioSender.sendAudioFile when a recording is
     * sent.
     */
    private int chatType;
    private long chatId;
    /**
     * Holds the last dialog shown by permissionDialogTask, so another press while it is showing
     * does not queue a second one; release and dismissPermissionDialog close it.
     */
    private Dialog permissionDialog = null;
    /**
     * Shared by the VoIP and live-mode branches of the touch listener to run their checks at most
     * once per 3000 ms.
     */
    private long lastTapTime = 0;

    /**
     * Pixel values converted from dp in the constructor: the finger circle is sized between
     * minCircleSize and maxCircleSize, and only tracks the finger within cancelRadius of the
     * button centre.
     */
    private int maxCircleSize;
    private int minCircleSize;
    private int cancelRadius;
    private int lockRadius;

    /**
     * Base overlay colours; normalColor or secretColor is blended toward cancelColor as the finger
     * moves up.
     */
    private int normalColor;
    private int cancelColor;
    private int secretColor;

    /**
     * Overlay views, all null until ensureViews inflates the stub for the first time.
     */
    protected View rootView;
    protected View audioRecordView; // view for audio record preview
    protected View recorderRoot; // root element of audioRecordView
    protected MLDraweeView audioAnim; // 录音动效
    protected TextView audioTime;
    protected ImageView audioButton;
    protected TextView lockText;
    protected ImageView audioLock; // 录音状态
    protected FrameLayout cancelLayout;
    protected LinearLayout lockLayout;
    protected View circleSmall; // 手指悬浮元素
    protected Vibrator vibrator;

    private AudioRecorder recorder;
    /**
     * Set when the finger lifts in the lock area; while true, updateCirclePosition leaves the
     * circle alone and the cancel and button clicks become active.
     */
    public boolean locked = false;
    private ChatMessageLoader audioSender;
    /**
     * Static, so its value is shared by every instance; set on press and cleared on release,
     * error, reset, cancel and release().
     */
    public static boolean recording; // 开始录音时立即阻塞聊天
    /**
     * Chosen on each press from the fragment's quote or reply state; it picks the secret
     * background colour and the secret send icon.
     */
    public boolean secretMode = false;

    private boolean inMeetChat = false;
    /**
     * The caller's handler, kept weakly; resetRecordingView only removes message 3 from it, and
     * the class's own timerHandler handles everything else.
     */
    private WeakReference<Handler> handlerRef;

    private RecyclerView messageList;
    private InputPanelViewV6 inputPanel;
    private ViewGroup chatContainer;
    private View parentView;

    /**
     * Creates the recorder and registers this helper as its listener, so the onRecord* callbacks
     * below drive the UI; pixel sizes and colours are computed once here.
     */
    public AudioRecordHelper(Context context, @NonNull Handler handler, BuddyPair param) {
        handlerRef = new WeakReference<>(handler);

        recorder = new AudioRecorder(context);
        recorder.setListener(this);

        vibrator = (Vibrator) AppEnv.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);

        maxCircleSize = DisplayUtils.dpToPxDefault(180.0F);
        minCircleSize = DisplayUtils.dpToPxDefault(50.0F);
        cancelRadius = DisplayUtils.dpToPxDefault(200.0F);
        lockRadius = DisplayUtils.dpToPxDefault(400.0F);

        normalColor = Color.parseColor("#35DFB4");
        cancelColor = Color.parseColor("#DDff300f");
        secretColor = AppEnv.getAppContext().getResources().getColor(R.color.top_input_secret_color);
    }

    /**
     * For outside callers to end an in-progress recording and keep the audio; it does nothing
     * unless recording is set, and it needs a bind call first because it reads messageList and
     * inputPanel.
     */
    public void resetRecordState() {
        if (recorder != null && recording) {
            recording = false;
            messageList.setEnabled(true);
            messageList.setFocusable(true);
            inputPanel.setEnabled(true);
            inputPanel.getTextEditor().setEnabled(true);
            inputPanel.getAddBtn().setEnabled(true);
            inputPanel.getAudioRecordBtn().setSelected(false);
            stopRecord();
            stopTimer();
        }
    }

    /**
     * Binds the meet-chat variant: it stores the views and sender, puts the touch listener on the
     * record button, and marks inMeetChat so later lookups read meetFragmentRef.
     */
    public void bindMeetChat(Activity activity, MeetChatFragment fragment, View view, View parentView, ViewGroup chatContainer, @NonNull final InputPanelViewV6 inputPanel,
                             RecyclerView messageList, ChatMessageLoader audioSender, int chatType, long chatId) {
        rootView = view;
        this.parentView = parentView;
        this.chatContainer = chatContainer;
        this.inputPanel = inputPanel;
        this.messageList = messageList;
        this.inputPanel.getAudioRecordBtn().setOnTouchListener(touchListener);
        activityRef = new WeakReference<>(activity);
        meetFragmentRef = new WeakReference<>(fragment);
        inMeetChat = true;

        this.audioSender = audioSender;
        this.chatType = chatType;
        this.chatId = chatId;

        // Views are inflated 1000 ms later; a press before then still works, because ACTION_DOWN
        // calls ensureViews itself.
        AppEnv.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ensureViews();
            }
        }, 1000);
    }

    /**
     * Same wiring as bindMeetChat for the regular chat fragment; inMeetChat stays false, so
     * chatFragmentRef is the one read later.
     */
    public void bindChat(Activity activity, MessageChatFragment fragment, View view, View parentView, ViewGroup chatContainer, @NonNull final InputPanelViewV6 inputPanel,
                         RecyclerView messageList, ChatMessageLoader audioSender, int chatType, long chatId) {
        rootView = view;
        this.parentView = parentView;
        this.chatContainer = chatContainer;
        this.inputPanel = inputPanel;
        this.messageList = messageList;
        this.inputPanel.getAudioRecordBtn().setOnTouchListener(touchListener);
        activityRef = new WeakReference<>(activity);
        chatFragmentRef = new WeakReference<>(fragment);

        this.audioSender = audioSender;
        this.chatType = chatType;
        this.chatId = chatId;

        AppEnv.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ensureViews();
            }
        }, 1000);
    }

    /**
     * Inflates the overlay and attaches its click and layout listeners only the first time, since
     * later calls find audioRecordView set. Each call recomputes the root's bottom margin from the
     * active fragment, which must still be reachable.
     */
    protected final void ensureViews() {
        if (rootView == null) {
            return;
        }
        if (audioRecordView == null) {
            // After the stub is inflated it is no longer found by its id, so the inflated root is
            // always looked up by its own tag id.
            ViewStub stub = rootView.findViewById(R.id.audio_record_view);
            if (stub != null) {
                stub.inflate();
            }
            audioRecordView = rootView.findViewById(R.id.audio_record_view_tag);
            recorderRoot = audioRecordView.findViewById(R.id.recoder_root);
            audioAnim = audioRecordView.findViewById(R.id.audio_anim);
            circleSmall = audioRecordView.findViewById(R.id.circle_small);
            audioButton = audioRecordView.findViewById(R.id.audio_button);
            audioTime = audioRecordView.findViewById(R.id.audio_time);
            audioLock = audioRecordView.findViewById(R.id.audio_lock);
            lockText = audioRecordView.findViewById(R.id.audio_lock_text);
            cancelLayout = audioRecordView.findViewById(R.id.audio_cancel_layout);
            lockLayout = audioRecordView.findViewById(R.id.audio_lock_layout);

            // Starts hidden; only showRecordingUi makes it visible.
            audioRecordView.setVisibility(View.GONE);
            // Tapping cancel matters only in locked mode, where the finger is already up; it
            // discards the recording and leaves locked mode.
            cancelLayout.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    if (recorder != null) {
                        if (locked) {
                            cancelRecord();
                            locked = false;
                            return;
                        }
                        return;
                    }
                }
            });
            // In locked mode the big button ends the recording through stopRecord, the same path
            // as an ordinary release outside the cancel area.
            audioButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    if (recorder != null) {
                        if (locked) {
                            stopRecord();
                            locked = false;
                            return;
                        }
                        return;
                    }
                }
            });

            // Registered once, together with the inflation, to follow chatContainer height
            // changes.
            parentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }

        // Raises the overlay above the smiley picker: for example, a picker 800 px tall that is
        // showing gives a margin of 800, otherwise 0.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        if (!inMeetChat) {
            layoutParams.bottomMargin = chatFragmentRef.get().isSmileyOrEmptyShowing() ? chatFragmentRef.get().getSmileyPickerHeight() : 0;
        } else {
            layoutParams.bottomMargin = meetFragmentRef.get().isSmileyOrEmptyShown() ? meetFragmentRef.get().getSmileyPickerHeight() : 0;
        }
    }

    /**
     * True only when neither fragment reference is set or reachable; handleTouch returns early in
     * that case.
     */
    private boolean hasNoFragment() {
        return (chatFragmentRef == null || chatFragmentRef.get() == null) &&
                (meetFragmentRef == null || meetFragmentRef.get() == null);

    }

    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ensureViews();

                if (activityRef == null || activityRef.get() == null) {
                    return true;
                }
                FriendiumLog.error("----event.getAction() = MotionEvent.ACTION_DOWN");
                // With permission missing, the dialog task is reposted 300 ms later and any
                // pending copy is removed first, so quick repeated presses produce one dialog.
                boolean hasPermission = PermissionHelper.checkPermission(activityRef.get(), 4, true);
                if (!hasPermission) {
                    FriendiumLog.error("----判断是否有权限，结果为 false");
                    // 显示请求权限的弹窗
                    if (permissionDialog == null || !permissionDialog.isShowing()) {
                        AppEnv.getHandler().removeCallbacks(permissionDialogTask);
                        AppEnv.getHandler().postDelayed(permissionDialogTask, 300);
                    }
                    return true;
                }

                // In meet chat a press is refused when checkPrivateMsgQuota returns false.
                if (inMeetChat && meetFragmentRef != null && meetFragmentRef.get() != null) {
                    if (!meetFragmentRef.get().checkPrivateMsgQuota()) {
                        return true;
                    }
                }

                // A removed card, disabled storage check or low storage each shows a toast and
                // consumes the press without recording.
                if (StorageUtils.isExternalStorageRemoved() || StorageUtils.isStorageCheckDisabled()) {
                    ToastUtils.showShortText(AppEnv.getAppContext().getResources().getString(R.string.SDcard_tip_when_send_voice));
                    return true;
                }
                if (StorageUtils.isStorageLow()) {
                    ToastUtils.showShortToast(R.string.SDcard_tip_is_full_when_voice);
                    return true;
                }

                AudioPlayHelper.getInstance().togglePlay();
            }

            // Runs for every action, not just DOWN, and always consumes the event. For example, a
            // tap at 0 ms runs the permission check, a tap at 2000 ms skips it, and one at 3500 ms
            // runs it again.
            if (VoipUtils.isRecordDisabled()) {
                long now = System.currentTimeMillis();
                if (lastTapTime == 0 || now - lastTapTime > 3000) {
                    lastTapTime = now;
                    if (!VoipUtils.checkRecordPermission(activityRef.get())) {
                        return true;
                    }
                }
                return true;
            }
            // In live mode the check prompt is throttled the same way, but touches reach
            // handleTouch only while isMicCameraFree is true.
            if (LiveUtils.isLiveMode()) {
                long now = System.currentTimeMillis();
                if (lastTapTime == 0 || now - lastTapTime > 3000) {
                    lastTapTime = now;
                    if (!LiveUtils.checkMicCameraUsable(activityRef.get())) {
                        return true;
                    }
                }
                if (!LiveUtils.isMicCameraFree()) {
                    return true;
                }
            }
            handleTouch(v, event);
            return true;
        }
    };

    /**
     * Shows the permission dialog; when confirmed with checked false it requests the permission,
     * and cancel does nothing.
     */
    private Runnable permissionDialogTask = new Runnable() {
        @Override
        public void run() {
            if (activityRef != null && activityRef.get() != null) {
                permissionDialog = PermissionHelper.showPermissionDialog(activityRef.get(), PermissionHelper.getPermissionDialogType(4), new PermissionHelper.PermissionCallback() {
                    @Override
                    protected void onConfirm(boolean checked) {
                        if (!checked) {
                            PermissionHelper.requestPermission(activityRef.get(), 4);
                        }
                    }

                    @Override
                    protected void onCancel() {

                    }
                });
            }
        }
    };

    /**
     * Gesture state machine. shouldCancel starts true, and MOVE and lock-release set it false, so
     * the block at the end only starts or stops the recorder on the other actions. DOWN locks the
     * input, RELEASE re-enables it, unless the lift was in the lock area.
     */
    private void handleTouch(View view, MotionEvent event) {
        if (hasNoFragment()) {
            return;
        }
        boolean shouldCancel = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // step 1. 设置状态
                inputPanel.getAddBtn().setEnabled(false);
                inputPanel.getAudioRecordBtn().setSelected(true);
                recording = true;

                // step 2. 拦截事件的分发
                messageList.requestDisallowInterceptTouchEvent(true);
                messageList.setEnabled(false);
                messageList.setFocusable(false);

                // step 3. 是否密聊模式
                if (!inMeetChat) {
                    // A quote mode or reply count above zero records in secret mode.
                    setSecret(chatFragmentRef.get().getQuoteMode() > 0);
                } else {
                    setSecret(meetFragmentRef.get().getReplyCount() > 0);
                }
                // step 4. 录音准备
                updateCirclePosition((int) event.getRawX(), (int) event.getRawY(), false);
                onRecordIdle();
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                // step 2. 只更新位置状态
                updateCirclePosition((int) event.getRawX(), (int) event.getRawY(), false);
                shouldCancel = false;
            }
            break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // step 1. 判断是否锁定或者取消
                if (isInLockArea((int) event.getRawX(), (int) event.getRawY())) {
                    shouldCancel = false;
                    showLockAnimation();
                } else {
                    // step 2. 重置录音picker 状态
                    recording = false;
                    messageList.setEnabled(true);
                    messageList.setFocusable(true);
                    inputPanel.setEnabled(true);
                    inputPanel.getTextEditor().setEnabled(true);
                    inputPanel.getAddBtn().setEnabled(true);
                    inputPanel.getAudioRecordBtn().setSelected(false);

                    // step 3. 是否进行取消
                    if (isInCancelArea((int) event.getRawX(), (int) event.getRawY())) {
                        cancelRecord();
                    } else {
                        stopRecord();
                    }
                }
                // step 4. 刷新ui
                updateCirclePosition((int) event.getRawX(), (int) event.getRawY(), true);
                messageList.requestDisallowInterceptTouchEvent(false);
            }
            break;
            case MotionEvent.ACTION_POINTER_UP: {
                updateCirclePosition((int) event.getRawX(), (int) event.getRawY(), false);
            }
            break;
        }
        if (shouldCancel) { // 未锁定时结束或开始录音
            if (event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_POINTER_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL) {
                stopRecord();
            } else if (!recorder.isRecording() && event.getAction() == MotionEvent.ACTION_DOWN) {
                startRecord();
            }
        }
    }

    /**
     * The live microphone is suspended before recording and resumed after stop or cancel, so each
     * start is paired with one resume.
     */
    private void startRecord() {
        LiveUtils.suspendMic();
        recorder.startRecording(createAudioFilePath());
    }

    private void stopRecord() {
        recorder.stopRecording();
        LiveUtils.resumeMic();
    }

    private void cancelRecord() {
        recorder.cancelRecording();
        LiveUtils.resumeMic();
    }

    /**
     * Like resetRecordState, but it discards the audio through cancelRecord instead of stopping
     * and keeping it.
     */
    public void cancelRecordState() {
        if(null !=recorder && recording) {
            recording = false;
            messageList.setEnabled(true);
            messageList.setFocusable(true);
            inputPanel.setEnabled(true);
            inputPanel.getTextEditor().setEnabled(true);
            inputPanel.getAddBtn().setEnabled(true);
            inputPanel.getAudioRecordBtn().setSelected(false);
            cancelRecord();
        }
    }

    /**
     * Swaps the big button to the send icon, with a secret variant, between a hide and a show
     * animation. It hides the circle, shows the unlock label and sets locked. The chat input stays
     * disabled until hideRecordingUi re-enables it.
     */
    private void showLockAnimation() {
        Animation animation = AnimationUtils.loadAnimation(AppEnv.getAppContext(), R.anim.pop_audio_hide);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (secretMode) {
                    audioButton.setImageDrawable(DrawableUtils.getDrawable(R.drawable.send_audio_secret));
                } else {
                    audioButton.setImageDrawable(DrawableUtils.getDrawable(R.drawable.send_audio_white));
                }
                audioButton.startAnimation(AnimationUtils.loadAnimation(AppEnv.getAppContext(), R.anim.pop_audio_show));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        audioButton.startAnimation(animation);

        if (circleSmall.getVisibility() != View.INVISIBLE) {
            circleSmall.setVisibility(View.INVISIBLE);
        }
        lockText.setText(AppEnv.getAppContext().getResources().getString(R.string.input_recording_unlock));
        audioLock.setImageDrawable(DrawableUtils.getDrawable(R.drawable.input_audio_lock));
        locked = true;

        inputPanel.setEnabled(false);
        messageList.setEnabled(false);
        messageList.setFocusable(false);
        inputPanel.getTextEditor().setEnabled(false);
    }

    // 是否在cancel区域中
    protected final boolean isInCancelArea(int x, int y) {
        int width = cancelLayout.getWidth();
        int height = cancelLayout.getHeight();

        int[] position = new int[2];
        cancelLayout.getLocationOnScreen(position);

        return x > position[0] && y < position[1] + height;
    }

    // 是否在lock区域中
    protected final boolean isInLockArea(int x, int y) {
        int width = lockLayout.getWidth();
        int height = lockLayout.getHeight();

        int[] position = new int[2];
        lockLayout.getLocationOnScreen(position);

        return x < position[0] + width && y > position[1];
    }

    public void setSecret(boolean secret) {
        secretMode = secret;
    }

    // 在这里处理position的变化
    protected final void updateCirclePosition(int x, int y, boolean up) {
        if (inputPanel == null || audioRecordView == null) {
            return;
        }
        if (circleSmall == null) {
            return;
        }
        // 已锁定的情况下， circle无任何变化
        if (locked) {
            return;
        }
        if (circleSmall.getVisibility() != View.VISIBLE) {
            circleSmall.setVisibility(View.VISIBLE);
        }
        int startY = inputPanel.getAudioRecordBtn().getHeight();
        int startX = inputPanel.getAudioRecordBtn().getWidth();
        int[] location = new int[2];
        inputPanel.getAudioRecordBtn().getLocationOnScreen(location);
        int centerY = location[1] + startY / 2;
        int centerX = location[0] + startX / 2;

        // The overlay root's background must be a GradientDrawable for this cast and the setColor
        // calls.
        GradientDrawable drawable = (GradientDrawable) recorderRoot.getBackground();

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) circleSmall.getLayoutParams();
        int top = 0;
        int right = 0;
        int size = maxCircleSize;
        int radius = cancelRadius;
        boolean isIn = false;

        // Above the centre, the colour is blended toward cancelColor in proportion to height,
        // clamped at half the short screen side. For example, with a 1080 px short side and
        // centreY 1800, topY is 1260: y=1530 gives mul 0.5, and y=1000 clamps to 1260, giving mul
        // 1, the full cancel colour.
        if (y < centerY) {
            float mul = 0;
            int topY = centerY - AppEnv.getScreenShortSide() / 2;
            float offsetY = (y < topY) ? topY : y;
            mul = 2 * (centerY - offsetY) / (float) (AppEnv.getScreenShortSide());
            drawable.setColor(blendColor(!secretMode ? normalColor : secretColor, cancelColor, mul));
        } else {
            drawable.setColor(!secretMode ? normalColor : secretColor);
        }

        // x, y 与按钮中心的差值
        right = x - centerX;
        top = y - centerY;

        // Within cancelRadius, the size shrinks linearly with distance d: size = min + (max - min)
        // * (1 - d/radius). With radius 600, min 150, max 540 and d 300, that gives 345. Beyond
        // the radius only the colour changes.
        if ((right * right + top * top) <= (radius * radius)) {
            float mul = 1 - (float) Math.sqrt(right * right + top * top) / radius;
            size = (int) (minCircleSize + (maxCircleSize - minCircleSize) * mul);
            if (up) {
                // 手指松开
                params.rightMargin = 0;
                params.bottomMargin = 0;
                size = maxCircleSize;
            } else {
                // The margins are the offset from the finger back to the button centre, so the
                // circle follows the finger.
                params.rightMargin = centerX - x;
                params.bottomMargin = centerY - y;
            }
            isIn = true;
        }

        if (!isIn) {
            return;
        }

        params.width = size;
        params.height = size;

        circleSmall.setLayoutParams(params);
        if (up) {
            Animation animation = AnimationUtils.loadAnimation(activityRef.get(), R.anim.pop_audio_show);
            circleSmall.startAnimation(animation);
        }
    }

    /**
     * Builds the file name from a yyyyMMdd stamp plus ".opus" in the media directory, passed
     * through AppUtils.getUniqueFilePath.
     */
    private String createAudioFilePath() {
        String ds = new SimpleDateFormat("yyyyMMdd", Locale.US)
                .format(new Date(System.currentTimeMillis()));
        String fileName = ds + ".opus";
        File dir = ImageCompressor.getMediaDir(23);

        return AppUtils.getUniqueFilePath(dir, fileName);
    }

    /**
     * On a recorder error it hides the overlay and shows a failure toast. The second hide inside
     * resetRecordingView does nothing, because the overlay is already gone.
     */
    @Override
    public void onRecordError(String filePath, final int err, final String msg) {
        FriendiumLog.error("----onRecordException");
        hideRecordingUi();
        messageList.setEnabled(true);
        messageList.setFocusable(true);
        resetRecordingView();
        ToastUtils.showShortToast(R.string.group_member_operation_failed);
    }

    /**
     * Shows the overlay, which also starts the timer, and gives an 80 ms vibration as the
     * recording begins.
     */
    @Override
    public void onRecordStart(String filePath) {
        if (timerHandler == null) {
            return;
        }
        FriendiumLog.error("----onStartRecord");
        showRecordingUi();
        vibrator.vibrate(80);
    }

    /**
     * A normal stop sends the file first through sendRecording, then clears the overlay.
     */
    @Override
    public void onRecordStop(String filePath) {
        sendRecording();
        messageList.setEnabled(true);
        messageList.setFocusable(true);
        resetRecordingView();
    }

    /**
     * A cancel hides the overlay and re-enables the list without sending anything.
     */
    @Override
    public void onRecordCancel(final String filePath) {
        hideRecordingUi();
        messageList.setEnabled(true);
        messageList.setFocusable(true);
    }

    /**
     * Does nothing once the caller's handler has been collected.
     */
    public void resetRecordingView() {
        if (handlerRef.get() == null) {
            return;
        }
        hideRecordingUi();
        handlerRef.get().removeMessages(3);
    }

    // 开始录音
    private void showRecordingUi() {
        ensureViews();
        if (audioRecordView.getVisibility() != View.VISIBLE) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rootView.getLayoutParams();
            if (!inMeetChat) {
                layoutParams.bottomMargin = chatFragmentRef.get().isSmileyOrEmptyShowing() ? chatFragmentRef.get().getSmileyPickerHeight() : 0;
            } else {
                layoutParams.bottomMargin = meetFragmentRef.get().isSmileyOrEmptyShown() ? meetFragmentRef.get().getSmileyPickerHeight() : 0;
            }
            rootView.setLayoutParams(layoutParams);
            GradientDrawable drawable = (GradientDrawable) recorderRoot.getBackground();
            drawable.setColor(!secretMode ? normalColor : secretColor);
            // step 1. 显示audioRecordView
            audioRecordView.setVisibility(View.VISIBLE);
            audioButton.setImageDrawable(DrawableUtils.getDrawable(R.drawable.send_record_voice_icon));
            lockText.setText(R.string.input_recording_lock);
            audioTime.setText("0:00");
            audioTime.setTextColor(Color.WHITE);
            audioTime.clearAnimation();
            audioLock.setImageDrawable(DrawableUtils.getDrawable(R.drawable.input_unlock));

            // step 2. 显示动画
            com.facebook.drawee.controller.AbstractDraweeController controller = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().
                    setAutoPlayAnimations(true).
                    setUri(buildResUri(AppEnv.getAppContext(), R.drawable.audio_anim)).build();
            audioAnim.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            audioAnim.setController(controller);

            animateRecordButton(true, recorderRoot, inputPanel.getAudioRecordBtn(), AppEnv.getScreenShortSide());
            // step3. 录音就绪
            startTimer();
            // 重置参数
            locked = false;
        }
    }

    // 结束录音
    private void hideRecordingUi() {
        ensureViews();
        if (audioRecordView.getVisibility() == View.VISIBLE) {
            audioRecordView.setVisibility(View.GONE);
            animateRecordButton(false, recorderRoot, inputPanel.getAudioRecordBtn(), AppEnv.getScreenShortSide());
            stopTimer();
            // 重置参数
            locked = false;
            inputPanel.getAddBtn().setEnabled(true);
            inputPanel.setEnabled(true);
            messageList.setEnabled(true);
            inputPanel.getTextEditor().setEnabled(true);
            inputPanel.getAudioRecordBtn().setEnabled(true);
            recording = false;
        }
    }

    // 8: 录音计时消息
    private void startTimer() {
        timerHandler.sendEmptyMessage(8);
    }

    private void stopTimer() {
        timerHandler.removeMessages(8);
    }

    /**
     * Hook called on each press before recording starts; it does nothing.
     */
    protected final void onRecordIdle() {
        // do nothing
    }

    // 停止录音，发送 && 释放资源 （正常情况下的录制结束）
    protected final void sendRecording() {
        // step 1. 检查音频文件
        int audioLen = (int) recorder.getElapsedTime();
        FriendiumLog.verbose("audioLen:" + audioLen + "  filePath:" + recorder.getFilePath());
        if (audioLen < MAX_INTERVAL) {	// 录音小于1秒钟，直接丢弃
            deleteRecordFile();
            ToastUtils.showShortToast(R.string.audio_too_short);
            return;
        }
        File mp3File = new File(recorder.getFilePath());
        if (!mp3File.exists()) {
            ToastUtils.showShortToast(R.string.audio_too_short);
            return;
        }
        if (mp3File.length() < 1000) {
            if (mp3File.length() > 0) {
                FriendiumLog.info("small recording file");
            }
            mp3File.delete();
            return;
        }
        if (AppEnv.isRingerOn()) {
            playDingSound();
        }

        // step 2. 检查引用模式并发送
        MessageDto extras = null;
        boolean secret = false;

        if (!inMeetChat) {
            if (chatFragmentRef != null && chatFragmentRef.get() != null) {
                extras = chatFragmentRef.get().takeQuoteExtra();
                secret = chatFragmentRef.get().consumeQuoteMode();
            }
        } else {
            if (meetFragmentRef != null && meetFragmentRef.get() != null) {
                extras = meetFragmentRef.get().takeReplyBean();
                secret = meetFragmentRef.get().takeSecretFlag();
            }
        }
        // The duration goes in whole seconds by integer division: 2999 ms becomes 2.
        audioSender.sendAudioFile(chatType, chatId, audioLen / 1000, recorder.getFilePath(), mp3File, extras, secret);
    }

    /**
     * Builds a single-stream SoundPool on each call and plays the ding at 0.6 volume, once, at
     * normal rate, only after the load completes with status 0.
     */
    public void playDingSound() {
        // 提示音播放
        SoundPool soundPool;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(1);
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            builder.setAudioAttributes(attrBuilder.build());
            soundPool = builder.build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }

        final int soundId = soundPool.load(AppEnv.getAppContext(), R.raw.audio_ding, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                if (status == 0) {
                    soundPool.play(soundId, 0.60f, 0.60f, 1, 0, 1f);
                }
            }
        });
    }

    /**
     * Deletes the recorder's current file if it has a non-empty path.
     */
    protected final void deleteRecordFile() {
        if (!TextUtils.isEmpty(recorder.getFilePath())) {
            new File(recorder.getFilePath()).delete();
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 3:
                    break;
                case 5:
                    stopRecord();
                    break;
                case 8: {
                    if (audioTime == null || recorder == null) {
                        return;
                    }
                    long duration = recorder.getElapsedTime();
                    // From 290000 ms each tick turns the label red and plays a one-second fade
                    // from 1.0 to 0.2 that reverses once.
                    if (duration >= 290 * 1000) { // 4分50秒时开始显示红色计时
                        audioTime.setTextColor(Color.RED);
                        Animation animation = new AlphaAnimation(1.0F, 0.2F);
                        animation.setDuration(1000);
                        animation.setInterpolator(new LinearInterpolator());
                        animation.setRepeatCount(1);
                        animation.setRepeatMode(Animation.REVERSE);
                        audioTime.startAnimation(animation);
                    }
                    // At 300000 ms the recording is stopped; for example, at 295000 ms the label
                    // only blinks red.
                    if (duration >= 300 * 1000) { // 5分钟，强制发送
                        stopRecord();
                    }
                    audioTime.setText(formatDuration(duration, false));
                    timerHandler.sendEmptyMessageDelayed(8, 1000);
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * When millis is false the value is divided by 1000; otherwise it is used as seconds as given.
     * For example, 65000 with false gives "1:05", and 3725 with true gives "1:02:05".
     */
    public static String formatDuration(long elapsedTime, boolean millis) {
        if (!millis) {
            elapsedTime = elapsedTime / 1000;
        }
        String text;
        if (elapsedTime < 3600) {
            text = String.format(Locale.US, "%1$d:%2$02d",
                    elapsedTime / 60, elapsedTime % 60);
        } else {
            text = String.format(Locale.US, "%1$d:%2$02d:%3$02d",
                    elapsedTime / 3600, elapsedTime % 3600 / 60, elapsedTime % 60);
        }
        return text;
    }

    /**
     * 0 means no height has been recorded yet.
     */
    private int lastLayoutHeight = 0;

    /**
     * The first layout only records the height; each later change, such as a keyboard opening,
     * re-initializes AppEnv's screen size, and layouts at the same height are ignored.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            int height = chatContainer.getHeight();
            if (lastLayoutHeight == 0) {
                lastLayoutHeight = height;
            } else if (height != lastLayoutHeight) {
                lastLayoutHeight = height;

                AppEnv.initScreenSize(AppEnv.getAppContext());
            }
        }
    };

    // 缩放动画
    public static void animateRecordButton(boolean zoomOut, View panel, View btn, int startX) {
        if (panel == null) {
            return;
        }
        Animation animation = null;
        if (zoomOut) {
            animation = AnimationUtils.loadAnimation(panel.getContext(), R.anim.pop_audio_show);
        } else {
            animation = AnimationUtils.loadAnimation(panel.getContext(), R.anim.pop_audio_hide);
        }
        panel.startAnimation(animation);
    }

    public static Uri buildResUri(Context context, @DrawableRes int resId) {
        StringBuilder builder = new StringBuilder().append("res://").append(context.getPackageName()).append("/").append(resId);
        return Uri.parse(builder.toString());
    }

    /**
     * Linear blend of each ARGB channel, with +0.5 rounding: red from 0 to 255 at ratio 0.5 gives
     * 128. The ratio is not clamped, so callers pass values from 0 to 1.
     */
    public int blendColor(int from, int to, float ratio) {
        final int r = (int) (Color.red(from) + ((Color.red(to) - Color.red(from)) * ratio + .5));
        final int b = (int) (Color.blue(from) + ((Color.blue(to) - Color.blue(from)) * ratio + .5));
        final int g = (int) (Color.green(from) + ((Color.green(to) - Color.green(from)) * ratio + .5));
        final int a = (int) (Color.alpha(from) + ((Color.alpha(to) - Color.alpha(from)) * ratio + .5));
        return Color.argb(a, r, g, b);
    }

    // 退出组件生命周期
    public void release() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        recording = false;
        timerHandler.removeCallbacksAndMessages(null);
        activityRef = null;
    }

    /**
     * Closes the dialog only once the permission has been granted.
     */
    public void dismissPermissionDialog() {
        if (PermissionHelper.hasPermission(AppEnv.getAppContext(), 4)) {
            if(permissionDialog != null && permissionDialog.isShowing()) {
                permissionDialog.dismiss();
            }
        }
    }

    /**
     * Minimum recording length in milliseconds; sendRecording deletes shorter recordings.
     */
    private static final int MAX_INTERVAL = 1000;		// 1s
}
